/*
 * Runnable for the failure path of a Radio258179 track-info lookup; it changes no track-info
 * field, and the owner also serves as the toast's Context.
 */
package com.dortalin.find;

import android.widget.Toast;

final class Radio258179ErrorToast implements Runnable
{
	final Radio258179 radio;

	Radio258179ErrorToast(Radio258179 owner)
	{
		this.radio = owner;
	}

	@Override
	public final void run()
	{
		// Closes dialog 3 and shows a long toast instead of dialog 2.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
