/*
 * Creates one InterstitialHelper on first use from any screen, loads it, and keeps it in a static
 * field. Banner loading and interstitial showing both go through init first, so either can be the
 * first call. reload and onActivityRestart only reload an interstitial that already exists, and
 * onActivityStop unregisters through InterstitialHelperBase with the application context.
 */
package com.mivorio.dev459376.app653025;

import android.app.Activity;
import android.widget.LinearLayout;

import adnetwork.Banner;

/**
 * The screens' way to the ad network: banners in a screen's ad layout and one interstitial shared
 * by all screens.
 */
public final class AdHelper {
	/**
	 * Shared by every activity and null until init runs.
	 */
	private static InterstitialHelper interstitial;

	private static void init(Activity activity) {
		if(interstitial == null) {
			// The application context is stored before the helper is built, so neither keeps this
			// activity alive.
			InterstitialHelperBase.appContext = activity.getApplicationContext();
			interstitial = new InterstitialHelper(InterstitialHelperBase.appContext);
			interstitial.load();
		}
	}

	public static void loadBanner(Activity activity, LinearLayout layout) {
		loadAds(activity, layout, AdSettings.Placement.CONTENT);
	}

	public static void loadAds(Activity activity, LinearLayout layout, AdSettings.Placement placement) {
		init(activity);
		if(layout != null) {
			Banner banner = new Banner(activity);
			layout.addView(banner);
			banner.load();
		}
	}

	public static void showInterstitial(Activity activity, Runnable action) {
		init(activity);
		interstitial.show(activity, action);
	}

	public static void reload() {
		if(interstitial != null) {
			interstitial.load();
		}
	}

	public static void onActivityRestart() {
		reload();
	}

	public static void onActivityStop(Activity activity) {
		InterstitialHelperBase.unregisterReceiver(activity.getApplicationContext());
	}
}
