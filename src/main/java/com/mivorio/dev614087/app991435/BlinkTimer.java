/*
 * While running, loop calls tick and reposts itself every 500 ms; the first tick comes one
 * interval after start(). stop() clears the flag and removes the queued loop. A loop already
 * dequeued sees running false and does not repost.
 */
package com.mivorio.dev614087.app991435;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second from start() until stop(); the pages blink the
 * paused time with it. start() while running changes nothing.
 */
public class BlinkTimer {
	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			if (!running) return;
			tick.run();
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	public BlinkTimer(Runnable tick) {
		this.tick = tick;
	}

	public void start() {
		if (running) return;
		running = true;
		handler.postDelayed(loop, INTERVAL_MS);
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(loop);
	}
}
