/*
 * The constructor's wrapper calls the tick and then posts itself again, which keeps one chain
 * going; stop clears the flag and removes the pending post.
 */
package com.dortalin.find;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread twice a second until stopped; starting it again while it runs
 * changes nothing.
 */
public class BlinkTimer {

	private static final long PERIOD_MILLIS = 500;

	private final Handler handler = new Handler( Looper.getMainLooper() );
	private final Runnable tick;
	private boolean running;

	public BlinkTimer( final Runnable tick ) {
		this.tick = new Runnable() {
			@Override
			public void run() {
				tick.run();
				handler.postDelayed( this, PERIOD_MILLIS );
			}
		};
	}

	public void start() {
		if( !running ) {
			running = true;
			// The first tick comes one period after start, not at once.
			handler.postDelayed( tick, PERIOD_MILLIS );
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks( tick );
	}
}
