/*
 * Plain static fields, so every reader sees one process-wide pair of limits.
 */
package com.mivorio.dev459376.app653025;

/**
 * The canvas's maximum bitmap size, recorded by MaxTextureSizeLinearLayout; 0 until recorded.
 */
public final class TextureLimits {
	public static int maxWidth;
	public static int maxHeight;
}
