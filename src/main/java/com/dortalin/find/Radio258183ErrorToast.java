/*
 * Runnable for the failure path of a Radio258183 track-info lookup; it changes no track-info
 * field, and the owner serves as the toast's Context.
 */
package com.dortalin.find;

import android.widget.Toast;

final class Radio258183ErrorToast implements Runnable {
    Radio258183ErrorToast(final Radio258183 radio) {
    	super();
    	this.radio = radio;
    }

	final Radio258183 radio;
    
	@Override
	public final void run() {
        // Dialog 3 is removed before the toast reports that track info could not be obtained.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
