/*
 * Holds an activity and an intent so that starting that intent can be passed around as a Runnable
 * and done later; each run starts it again.
 */
package com.mivorio.dev459376.app653025;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an intent from an activity when run, e.g. after an interstitial closes.
 */
public class ActivityStarter implements Runnable {
	private final Activity activity;
	private final Intent intent;

	public ActivityStarter(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void run() {
		activity.startActivity(intent);
	}
}
