/*
 * Gives screens static ad calls that return at once: loadAd leaves the given layout untouched and
 * resume does nothing.
 */
package com.dortalin.find;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: it loads no ad and leaves the ad
 * layout empty.
 */
public class AdHelper {

	public static void loadAd( Activity activity, LinearLayout adLayout ) {
	}

	public static void resume() {
	}
}
