package com.mivorio.dev459376.app653025;

/**
 * Resource ids the app's own controls read their attributes through.
 */
public final class ResourceIds {

	public static final class StyleableIds {
		public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
		public static final int[] SlidingPanel = R.styleable.SlidingPanel;
		public static final int[] TintableImageView = R.styleable.TintableImageView;
	}
}
