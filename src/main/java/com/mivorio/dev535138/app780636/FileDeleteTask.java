package com.mivorio.dev535138.app780636;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files in the background; the listener is told on the main thread whether
 * every file was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface FileDeleteListener {
		void onDeleteFinished(boolean result);
	}

	private final FileDeleteListener listener;

	public FileDeleteTask(FileDeleteListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean result = true;
		for(String path : paths) {
			// A failed delete does not stop the loop: the remaining files are still tried and the
			// result becomes false. No paths gives true.
			if(!new File(path).delete()) result = false;
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// The listener may be null; the result is then dropped.
		if(listener != null) listener.onDeleteFinished(result);
	}
}
