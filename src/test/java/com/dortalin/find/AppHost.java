/*
 * Prepares a Robolectric test host for the app and drives it the way a device would. The
 * constructor mounts storage, runs AsyncTasks inline and gives every media source a fixed length.
 * It also creates one AudioService and one AudioCacheService and registers them so that
 * bindService reaches them. Screens are launched and tapped through the helpers. Each helper then
 * calls run(), which idles the main looper and hands every started service intent to a service
 * until the queue is empty. close tears a screen down and destroys both services, in that order.
 */
package com.dortalin.find;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

/**
 * The host's part, which a device would do and Robolectric does not: mounted storage, a media
 * player that prepares every source at once, the two bound services created and bound, and each
 * service that the app starts run until none is left.
 */
public class AppHost {

    /**
     * Each test gets a fresh application from Robolectric, so a new AppHost starts with no started
     * services left over.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    public final AudioService audioService;
    public final AudioCacheService cacheService;

    public AppHost() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask work runs on the calling thread as soon as the task executes, so results are
        // already delivered when a test checks them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every source reports 600000 ms (ten minutes) with no preparation delay, so playback
        // never reaches its end during a test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        // This is done before either service is created, so the cache service sees it from
        // onCreate on.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // These two instances are the only ones the app reaches. Both binding and run() route to
        // them, so their state carries across calls.
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        ComponentName player = new ComponentName(app, AudioService.class);
        ComponentName cache = new ComponentName(app, AudioCacheService.class);
        // A bindService call to the player component receives this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(player, audioService.onBind(new Intent()));
        // The cache binding matches only an intent with this START action and component.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.dortalin.find.AudioCache.action.START")
                .setComponent(cache), cache, cacheService.onBind(new Intent()));
    }

    /** Opens a screen through its launcher entry, as the launcher would; run() lets it go on. */
    public <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        // Only activities that answer MAIN with the LAUNCHER category in this package qualify.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(main, 0)) {
            if (entry.activityInfo.name.equals(screen.getName())) {
                // setup() takes the screen through create, start and resume, so it is visible and
                // interactive on return.
                return Robolectric.buildActivity(screen, new Intent(main).setClassName(app, entry.activityInfo.name)).setup();
            }
        }
        // A screen without a launcher entry cannot be opened this way, and the test fails at once.
        throw new IllegalArgumentException(screen + " has no launcher entry");
    }

    /** Runs what is queued on the main thread and every started service, until nothing is left. */
    public void run() {
        // Idling first lets posted work that starts services run before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Intents are taken in the order they were started, until getNextStartedService returns
        // null.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                Class<?> type = Class.forName(next.getComponent().getClassName());
                // The two long-lived services get the intent on their existing instance, so
                // nothing is recreated.
                if (type == AudioService.class || type == AudioCacheService.class) {
                    Service running = type == AudioService.class ? audioService : cacheService;
                    running.onStartCommand(next, 0, 1);
                } else if (IntentService.class.isAssignableFrom(type)) {
                    IntentService service = Robolectric.buildIntentService(type.asSubclass(IntentService.class), next).create().get();
                    Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, next);
                }
            } catch (ReflectiveOperationException e) {
                // A reflection failure ends the test as an assertion error, not a checked
                // exception.
                throw new AssertionError(e);
            }
            // Idling after each intent delivers its broadcasts and posts, which can queue more
            // started services for the loop.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The titles in the screen's track list. */
    public static String titles(Activity screen) {
        PlaylistAdapter tracks = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tracks.getItemCount(); i++) {
            // Titles are joined with ", ". An empty list gives an empty string.
            titles.append(i == 0 ? "" : ", ").append(tracks.getItem(i).title);
        }
        return titles.toString();
    }

    /** Picks an item of a track's context menu: its group is the action, its id the track. */
    public void contextItem(Activity screen, int group, int position) {
        // The menu item's id carries the track position, and its group carries the action.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        run();
    }

    /** Taps the shuffle indicator once and the repeat indicator three times: the toasts they show. */
    public String tapModeIndicators(Activity screen) {
        StringBuilder toasts = new StringBuilder();
        for (int id : new int[] {R.id.indicator_shuffle, R.id.indicator_repeat, R.id.indicator_repeat, R.id.indicator_repeat}) {
            screen.findViewById(id).performClick();
            run();
            // The latest toast is read after each tap. A tap that shows none repeats the previous
            // text.
            toasts.append(toasts.length() == 0 ? "" : ", ").append(ShadowToast.getTextOfLatestToast());
        }
        return toasts.toString();
    }

    /** The screen's track list, laid out on a 480 by 800 screen. */
    public RecyclerView layoutTrackList(Activity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Measuring and laying out at 480 by 800 px makes the list create view holders for the
        // rows that fit.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** Taps a row of the screen's track list. */
    public void tapTrack(Activity screen, int position) {
        // The position must be a row that fits on the laid-out screen, or no view holder is found.
        layoutTrackList(screen).findViewHolderForAdapterPosition(position).itemView.performClick();
        run();
    }

    public void close(ActivityController<?> screen) {
        // The screen is torn down and its queued work is run before the services are destroyed, so
        // that work still reaches live services.
        screen.pause().stop().destroy();
        run();
        audioService.onDestroy();
        cacheService.onDestroy();
    }
}
