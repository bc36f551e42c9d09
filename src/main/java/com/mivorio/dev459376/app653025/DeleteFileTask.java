/*
 * Deletes on a background thread and hands the combined result to the optional callback on the
 * main thread.
 */
package com.mivorio.dev459376.app653025;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths and reports whether all were deleted.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onComplete(boolean fileDeleted);
	}

	private final DeleteCallback callback;

	public DeleteFileTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Starts false when there are no paths, so an empty call reports failure; one failed
		// delete makes the result false, but the remaining paths are still tried.
		boolean deleted = paths.length > 0;
		for(String path : paths) {
			if(!new File(path).delete()) deleted = false;
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if(callback != null) callback.onComplete(result);
	}
}
