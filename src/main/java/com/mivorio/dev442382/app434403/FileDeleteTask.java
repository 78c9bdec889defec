package com.mivorio.dev442382.app434403;

import android.os.AsyncTask;

import java.io.File;

// Deletes a file in the background and reports on the main thread whether it went.
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		void onDeleteComplete(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		this.callback.onDeleteComplete(deleted);
	}
}
