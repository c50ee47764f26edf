/*
 * doInBackground deletes paths[0]. onPostExecute passes the result to the callback on the main
 * thread. A file that was already missing counts as deleted, so deleting the same path twice gives
 * true both times.
 */
package com.mivorio.dev614087.app991435;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports on the main thread whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String,Void,Boolean>
{
	public interface FileDeleteCallback
	{
		void onFileDeleted(boolean success);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(final FileDeleteCallback callback)
	{
		this.callback=callback;
	}

	@Override
	protected Boolean doInBackground(final String... paths)
	{
		final File file=new File(paths[0]);
		return file.delete() || !file.exists();
	}

	@Override
	protected void onPostExecute(final Boolean deleted)
	{
		this.callback.onFileDeleted(deleted);
	}
}
