/*
 * Runnable that removes the dialog with id 3 from radio and shows a long toast saying track info
 * could not be fetched.
 */
package com.dortalin.find;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    
    final Radio258185 radio;
    
    TrackInfoErrorTask(final Radio258185 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }

}
