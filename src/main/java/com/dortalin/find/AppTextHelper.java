/*
 * Looks up texts through the given context; getDefaultId gives the app label's string resource,
 * which getText can then resolve.
 */
package com.dortalin.find;

import android.content.Context;

/**
 * The app's name, for texts that have nothing better to name.
 */
public class AppTextHelper {

	/**
	 * @return the string resource of the app's label.
	 */
	public static int getDefaultId( Context context ) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getText( Context context, int id ) {
		return context.getString( id );
	}
}
