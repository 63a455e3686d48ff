package com.dortalin.find;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows the failure message.
 */
final class Radio258182$18 implements Runnable
{
    final Radio258182 $this;

    Radio258182$18(Radio258182 radio)
    {
        $this = radio;
    }

    @Override
    public final void run()
    {
        $this.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText($this, R.string.unable_to_get_track_info, 1).show();
    }
}
