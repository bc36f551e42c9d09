/*
 * A single self-reposting Runnable drives the blinking, and the running flag both guards start
 * against double posting and ends the chain.
 */
package com.mivorio.dev459376.app653025;

import android.os.Handler;

/**
 * Runs a task every half second on the main thread, from half a second after start until stop,
 * for a blinking view.
 */
public class BlinkController {
	private static final long INTERVAL = 500;
	private final Handler handler = new Handler();
	private final Runnable task;
	private boolean running;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			// A tick that was already dequeued when stop ran sees false here, so it neither runs
			// the task nor reposts itself.
			if(running) {
				task.run();
				handler.postDelayed(this, INTERVAL);
			}
		}
	};

	public BlinkController(Runnable task) {
		this.task = task;
	}

	public void start() {
		if(!running) {
			running = true;
			handler.postDelayed(tick, INTERVAL);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
