/*
 * Int codes 0 to 3 for the interstitial ad's states, compared as plain numbers rather than as an
 * enum.
 */
package com.mivorio.dev459376.app653025;

/**
 * States of the interstitial ad, as InterstitialHelperBase.getState reports them.
 */
public final class AdStatus {
	public static final int IDLE = 0;
	public static final int LOADING = 1;
	public static final int LOADED = 2;
	public static final int SHOWING = 3;
}
