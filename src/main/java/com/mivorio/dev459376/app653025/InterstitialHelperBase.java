/*
 * Base class for interstitial ad helpers. Subclasses report the ad state and show the ad, while
 * show and the dismiss and fail callbacks decide when to run the caller's pending action and ask
 * AdHelper to reload. A static receiver listens for audio-service state changes; while
 * awaitingItem is set, a Paused state stores the reported item in currentItem. registerReceiver
 * and unregisterReceiver share one static receiver, so they should be called in pairs with the
 * same context.
 */
package com.mivorio.dev459376.app653025;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
	boolean enabled = true;
	static boolean shown;
	static Context appContext;
	private static AudioServiceReceiver audioStateReceiver;
	static AudioItem currentItem;
	static boolean awaitingItem;

	public static class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent != null && "com.mivorio.dev459376.app653025.broadcast.STATE_CHANGED".equals(intent.getAction())) {
				String stateVal = intent.getStringExtra("com.mivorio.dev459376.app653025.extra.STATE");
				switch(AudioService.PlaybackState.valueOf(stateVal)) {
					case Paused:
						// Only the first Paused broadcast after awaitingItem is set fills
						// currentItem, because the flag is cleared here.
						if(awaitingItem) {
							currentItem = intent.getParcelableExtra("com.mivorio.dev459376.app653025.extra.CURRENT_ITEM");
							awaitingItem = false;
						}
						break;
				}
			}
		}
	}

	protected abstract int getState();

	protected abstract boolean isLoaded();

	protected abstract boolean canShow(Activity visibleActivity);

	protected void onPrepare(Activity visibleActivity) {}

	protected abstract boolean showAd(Activity activity);

	private Runnable pendingAction;

	/**
	 * The action runs at most once because runPendingAction clears it. When the state is IDLE, or
	 * showAd fails, or the state is LOADING, it runs here; otherwise it waits for onAdDismissed or
	 * onAdFailed.
	 */
	public final boolean show(Activity activity, Runnable action) {
		pendingAction = action;
		if(getState() == AdStatus.IDLE) {
			runPendingAction();
			AdHelper.reload();
		}
		boolean shown = showAd(activity);
		if(!shown || getState() ==AdStatus.LOADING) {
			runPendingAction();
			AdHelper.reload();
		}
		return shown;
	}

	private void runPendingAction() {
		if(pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
	}

	protected final void onAdDismissed() {
		// The action runs only if an ad was loaded or showing, but a reload is always requested.
		if(getState() == AdStatus.LOADED || getState() == AdStatus.SHOWING) {
			runPendingAction();
		}
		AdHelper.reload();
	}


	protected final void onAdFailed() {
		if(getState() == AdStatus.SHOWING) {
			runPendingAction();
		}
		AdHelper.reload();
	}

	static void registerReceiver(Context context) {
		// A second call while registered does nothing, so the receiver is never registered twice.
		if(audioStateReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev459376.app653025.broadcast.STATE_CHANGED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioStateReceiver = new AudioServiceReceiver();
			context.registerReceiver(audioStateReceiver, filter);
		}
	}

	static void unregisterReceiver(Context context) {
		if(audioStateReceiver != null) {
			try {
				context.unregisterReceiver(audioStateReceiver);
			} catch (IllegalArgumentException exc) {
				exc.printStackTrace();
			}
			audioStateReceiver = null;
		}
	}
}
