/*
 * Holds the placement values passed to AdHelper.loadAds, where CONTENT is the only one.
 */
package com.mivorio.dev459376.app653025;

/**
 * Where a screen places its ads.
 */
public final class AdSettings {

	public enum Placement {
		CONTENT
	}
}
