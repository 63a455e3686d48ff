package com.dortalin.find;

import android.os.AsyncTask;

/**
 * A lookup of what is known about a track, run off the main thread; a screen keeps the one it runs
 * so that it can cancel it.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
