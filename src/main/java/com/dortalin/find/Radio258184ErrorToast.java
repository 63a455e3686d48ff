/*
 * Runnable for the failure path of a Radio258184 lookup: dialog 3 is removed, then a long toast
 * reports it, with the Radio258184 as its Context.
 */
package com.dortalin.find;

import android.widget.Toast;

final class Radio258184ErrorToast implements Runnable
{
    final Radio258184 outer;
    
    Radio258184ErrorToast(final Radio258184 outer) {
        this.outer = outer;
    }
    
    @Override
    public void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
