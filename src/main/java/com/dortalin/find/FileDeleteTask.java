/*
 * doInBackground deletes every path passed to execute, and onPostExecute hands the combined result
 * to the callback.
 */
package com.dortalin.find;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports on the main thread whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onResult( boolean result );
	}

	private final DeleteCallback callback;

	public FileDeleteTask( DeleteCallback callback ) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground( String... paths ) {
		boolean deleted = true;
		for( String path : paths ) {
			File file = new File( path );
			// A path counts when deleted or already absent; one failure makes the result false,
			// and an empty path list gives true.
			deleted &= file.delete() || !file.exists();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute( Boolean result ) {
		callback.onResult( result );
	}
}
