/*
 * Runs the deletions on AsyncTask's background thread and hands the combined result to the UI
 * thread.
 */
package com.galvavio.capaldi.aslam;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread and tells the callback, on the main thread, whether
 * every file is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		void onDeleteResult(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean success = true;
		for (String path : paths)
		{
			File file = new File(path);
			// A missing file counts as deleted, and &= keeps any failure: one undeletable file
			// among three gives false; no paths at all gives true.
			success &= file.delete() || !file.exists();
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		// The callback is optional.
		if (callback != null)
			callback.onDeleteResult(success);
	}
}
