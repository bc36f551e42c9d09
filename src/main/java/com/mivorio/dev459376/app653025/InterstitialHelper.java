/*
 * Keeps its own AdStatus in step with the network's interstitial: load moves IDLE to LOADING, the
 * listener moves it to LOADED or back to IDLE, and showAd moves it to SHOWING. Only IDLE allows a
 * new load, so repeated calls never stack requests.
 */
package com.mivorio.dev459376.app653025;

import android.app.Activity;
import android.content.Context;

import adnetwork.Interstitial;

/**
 * Joins the ad network's interstitial to InterstitialHelperBase and tracks its AdStatus.
 */
public class InterstitialHelper extends InterstitialHelperBase {
	private final Interstitial interstitial;
	private int state = AdStatus.IDLE;

	InterstitialHelper(Context context) {
		interstitial = new Interstitial(context);
		interstitial.setListener(new Interstitial.Listener() {
			@Override
			public void onLoaded() {
				state = AdStatus.LOADED;
			}

			@Override
			public void onFailedToLoad() {
				// Only a failure reported while SHOWING reaches onAdFailed; any failure returns to
				// IDLE so load can try again.
				if(state == AdStatus.SHOWING) {
					onAdFailed();
				}
				state = AdStatus.IDLE;
			}

			@Override
			public void onClosed() {
				onAdDismissed();
				state = AdStatus.IDLE;
			}
		});
	}

	void load() {
		if(state == AdStatus.IDLE) {
			state = AdStatus.LOADING;
			interstitial.load();
		}
	}

	@Override
	protected int getState() {
		return state;
	}

	@Override
	protected boolean isLoaded() {
		return interstitial.isLoaded();
	}

	@Override
	protected boolean canShow(Activity visibleActivity) {
		return enabled && visibleActivity != null && !visibleActivity.isFinishing();
	}

	@Override
	protected boolean showAd(Activity activity) {
		if(!canShow(activity) || !isLoaded()) {
			return false;
		}
		// onPrepare runs before show; a show that returns false resets the state to IDLE and
		// reports false.
		onPrepare(activity);
		state = AdStatus.SHOWING;
		if(!interstitial.show(activity)) {
			state = AdStatus.IDLE;
			return false;
		}
		return true;
	}
}
