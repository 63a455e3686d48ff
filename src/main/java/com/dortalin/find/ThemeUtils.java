/*
 * Static helpers around a process-wide cache: getToolbarStyle must run for a style before
 * getTextColor or getSecondaryColor asks for it, because those two read only the cache.
 */
package com.dortalin.find;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.SparseArray;
import android.util.TypedValue;

/**
 * Colours of a toolbar theme: resolve the theme attribute, read the style once, then ask for its
 * colours by the style's resource id.
 */
public class ThemeUtils {

	/**
	 * The text colours of each style read so far: primary, then secondary (0 when the style has none).
	 */
	private static final SparseArray<int[]> styles = new SparseArray<int[]>();

	/**
	 * @return the resource the theme gives the attribute, 0 when it gives none.
	 */
	public static int getThemeAttribute( Context context, int attr ) {
		TypedValue value = new TypedValue();
		// resolveAttribute returns false when the theme lacks the attribute, which gives 0.
		return context.getTheme().resolveAttribute( attr, value, true ) ? value.resourceId : 0;
	}

	/**
	 * Reads the toolbar style's text colours.
	 *
	 * @return the style, for getTextColor and getSecondaryColor.
	 */
	public static int getToolbarStyle( Context context, int styleRes ) {
		TypedArray a = context.obtainStyledAttributes( styleRes,
				new int[] { android.R.attr.textColorPrimary, android.R.attr.textColorSecondary } );
		// Indexes 0 and 1 follow the attribute array above; the primary colour falls back to
		// 0xDFFFFFFF and the secondary to 0, which getSecondaryColor treats as absent. Calling
		// again for the same style replaces its entry.
		styles.put( styleRes, new int[] { a.getColor( 0, 0xDFFFFFFF ), a.getColor( 1, 0 ) } );
		a.recycle();
		return styleRes;
	}

	public static int getTextColor( int style ) {
		// Throws NullPointerException when getToolbarStyle never read this style.
		return styles.get( style )[0];
	}

	public static int getSecondaryColor( int style, int fallback ) {
		int color = styles.get( style )[1];
		// A secondary colour of 0, whether absent or defined as fully transparent black, gives the
		// fallback.
		return 0 == color ? fallback : color;
	}
}
