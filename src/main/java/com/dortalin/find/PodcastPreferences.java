/*
 * Reads the player type from the app's default shared preferences, giving STREAM when nothing is
 * stored under player_type.
 */
package com.dortalin.find;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the app's default preferences.
 */
public class PodcastPreferences {

	private static final String KEY_PLAYER_TYPE = "player_type";

	public static PlayerType getPlayerType( Context context ) {
		// A stored string that names no PlayerType constant makes valueOf throw
		// IllegalArgumentException.
		return PlayerType.valueOf( PreferenceManager.getDefaultSharedPreferences( context )
				.getString( KEY_PLAYER_TYPE, PlayerType.STREAM.name() ) );
	}
}
