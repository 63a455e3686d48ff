/*
 * Runnable for the failure path of a Radio258182 track-info lookup; the owner hosts the dialog and
 * is the toast's Context, and no field is changed.
 */
package com.dortalin.find;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows the failure message.
 */
final class Radio258182ErrorToast implements Runnable
{
    final Radio258182 radio;

    Radio258182ErrorToast(Radio258182 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
