/*
 * Runs a fixed order of steps for each screen. onCreate calls the subclass's setContentView hook,
 * then shows the toolbar's Up arrow only when the screen allows reaching a parent and lists one
 * other than itself. onPostCreate reads the theme's colorPrimary, passes it to
 * onToolbarSwatchReady, then posts onDelayedAdLoad to run later on the main thread unless the
 * screen is finishing by then. Pressing Up starts the chosen parent and finishes this screen.
 * Subclasses change behaviour by overriding the boolean and string hooks.
 */
package com.dortalin.find;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * The base of the app's screens: it sets the screen's layout and toolbar, offers Up to the parent
 * screen, hands the toolbar colour on, and gives the screen its delayed ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether an activity uses a theme of the given style family, by the name of its theme.
	 */
	public static class ThemeChecker {
		public boolean check( Activity activity, String style ) {
			try {
				// A theme id of 0 is checked before the name lookup, which would throw for it; any
				// lookup failure counts as no match.
				int theme = activity.getPackageManager().getActivityInfo( activity.getComponentName(), 0 ).getThemeResource();
				// The match is a case-insensitive substring test, so style "dark" matches a theme
				// entry named "MyDarkTheme".
				return 0 != theme && activity.getResources().getResourceEntryName( theme ).toLowerCase( Locale.US )
						.contains( style.toLowerCase( Locale.US ) );
			} catch( PackageManager.NameNotFoundException | RuntimeException e ) {
				return false;
			}
		}
	}

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		// The same getParentClassName lookup later decides whether onOptionsItemSelected handles
		// home, so the arrow and its handling agree.
		if( isToolbarEnabled() && null != actionBar ) {
			actionBar.setDisplayHomeAsUpEnabled( isParentReachable() && null != getParentClassName() );
		}
	}

	@Override
	protected void onPostCreate( Bundle savedInstanceState ) {
		super.onPostCreate( savedInstanceState );
		TypedArray a = obtainStyledAttributes( new int[] { R.attr.colorPrimary } );
		// -1 is returned when the theme has no colorPrimary, the same value the hook reads as the
		// theme's own colour; recycle must follow the read because the TypedArray is pooled.
		int toolbarColor = a.getColor( 0, -1 );
		a.recycle();
		onToolbarSwatchReady( toolbarColor, -1 );
		// Posting defers the ad load until the main thread handles this message, after the current
		// setup has finished; a screen that finished meanwhile skips it.
		getWindow().getDecorView().post( new Runnable() {
			@Override
			public void run() {
				if( !isFinishing() ) {
					onDelayedAdLoad();
				}
			}
		} );
	}

	/**
	 * The screen sets its layout here; it is called from onCreate.
	 */
	protected void setContentView() {
	}

	protected void setToolbarTitle( int resId ) {
		setTitle( resId );
		ActionBar actionBar = getSupportActionBar();
		if( null != actionBar ) {
			actionBar.setTitle( resId );
		}
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected String getActivityTypeForAnalytics() {
		return "";
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf( getTitle() );
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isParentReachable() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	/**
	 * The first parent screen that is not this one, or null.
	 */
	private String getParentClassName() {
		// Skipping this class's own name keeps a screen from being its own parent; with the
		// default empty array the result is null and Up stays off.
		for( String name : getParentClassNamesArray() ) {
			if( !name.equals( getClass().getName() ) ) {
				return name;
			}
		}
		return null;
	}

	/**
	 * Runs once the screen is shown, for its ads.
	 */
	public void onDelayedAdLoad() {
	}

	/**
	 * The toolbar's colour and the text colour for controls beside it; -1 for either means the theme's.
	 */
	protected void onToolbarSwatchReady( int toolbarColor, int textColor ) {
	}

	/**
	 * Finishes the options menu that the screen inflated with the given inflater. The base has no
	 * items of its own to add, so the flag changes nothing.
	 */
	public boolean onCreateOptionsMenu( MenuInflater inflater, Menu menu, boolean addOwnItems ) {
		return super.onCreateOptionsMenu( menu );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		String parent = getParentClassName();
		// Only home with a known parent is handled here; every other item, and home without a
		// parent, falls through to the default handling.
		if( android.R.id.home == item.getItemId() && null != parent ) {
			// CLEAR_TOP with SINGLE_TOP brings an existing parent forward and drops the screens
			// above it instead of stacking a new copy; finish then removes this screen as well.
			startActivity( new Intent().setComponent( new ComponentName( this, parent ) )
					.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP ) );
			finish();
			return true;
		}
		return super.onOptionsItemSelected( item );
	}
}
