/*
 * Closes dialog 3 on radio and shows a long toast saying track info could not be retrieved.
 */
package com.dortalin.find;

import android.widget.Toast;

final class Radio258181ErrorToast implements Runnable {

	final Radio258181 radio;

	Radio258181ErrorToast( Radio258181 radio ) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog( 3 );
		Toast.makeText( radio, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG )
				.show();
	}
}
