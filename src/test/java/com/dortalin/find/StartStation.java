/*
 * Starts the station server on port 8000, then turns the station system property into an Activity
 * class and launches it through AppHost. After the host has run, it taps the first track and
 * prints the screen's title, every playlist entry, the title in the track view and the state of
 * the host's audio service. The server is stopped in the finally block, even when a step fails.
 */
package com.dortalin.find;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import station.StationServer;

/**
 * The start command: a station screen under Robolectric, with the stand-in station server.
 * mvn -q test -Dtest=StartStation -Dstation=Radio258180 (Radio258178 by default)
 * It opens the screen through its launcher entry, taps its first track, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartStation {

    @Test
    public void start() throws Exception {
        // Port 8000 is the same port that StationServerRule uses.
        StationServer server = StationServer.start(8000);
        try {
            AppHost host = new AppHost();
            // A property that names no class fails here with ClassNotFoundException, and one that
            // names a non-Activity class fails with ClassCastException. Either way, nothing has
            // been launched yet.
            Class<? extends Activity> screen = Class.forName("com.dortalin.find." + System.getProperty("station", "Radio258178"))
                    .asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = host.launch(screen);
            host.run();
            Activity activity = controller.get();
            host.tapTrack(activity, 0);

            System.out.println("Screen: " + activity.getTitle());
            // These casts require the view with id recycler to be a RecyclerView that holds a
            // PlaylistAdapter. Anything else throws ClassCastException.
            PlaylistAdapter tracks = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
            for (int i = 0; i < tracks.getItemCount(); i++) {
                // Tracks are printed from 1, while the adapter is indexed from 0.
                System.out.println("Track " + (i + 1) + ": " + tracks.getItem(i).title + " - " + tracks.getItem(i).description);
            }
            System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
            System.out.println("Player: " + host.audioService.getState());
            // This call sits inside the try, so it is skipped when an earlier step throws, while
            // server.stop below always runs.
            host.close(controller);
        } finally {
            server.stop();
        }
    }
}
