/*
 * Hands SetRingtoneService an intent that names an asset AudioItem and the notification ringtone
 * type, and runs the service's work directly on the test thread. It then checks that the default
 * notification sound now points at content as large as the asset, and that the default alarm sound
 * was left unset.
 */
package com.dortalin.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    @Test
    public void anAssetBecomesTheNotificationSound() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AudioItem jingle = new AudioItem("radio258181_jingle.mp3", "Jingle", null, AudioItem.TrackType.ASSET);
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, jingle)
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        // Calling onHandleIntent directly does the work at once, so the assertions below see its
        // result without waiting for a worker thread.
        Robolectric.buildIntentService(SetRingtoneService.class).create().get().onHandleIntent(intent);

        // A null here would mean the service never set the default for the type it was given.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        assertNotNull(sound);
        InputStream copy = context.getContentResolver().openInputStream(sound);
        InputStream asset = context.getAssets().open("radio258181_jingle.mp3");
        // This compares the byte counts that available() reports for the two streams, not their
        // contents.
        assertEquals(asset.available(), copy.available());
        // Only the type named in the intent may change, so the alarm default stays null.
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
