/*
 * Each request runs on the IntentService's worker thread. onHandleIntent opens the track from the
 * app's assets or from its URL. copyToSharedStorage writes it into the public folder for the
 * requested sound type and registers it with the media store. The Uri it returns then becomes the
 * system default for that type. The outcome goes out as a local broadcast whose action is
 * RINGTONE_SET on success and ERROR otherwise.
 */
package com.mivorio.dev442382.app434403;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

// Copies a track to shared storage and makes it the default ringtone, notification sound or alarm.
public class SetRingtoneService extends IntentService
{
	/**
	 * Extra keys and broadcast actions share this class-name prefix, which keeps them apart from
	 * other components' names.
	 */
	private static final String PREFIX = "com.mivorio.dev442382.app434403.SetRingtoneService.";
	static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
	static final String ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		String folder = intent.getStringExtra(AUDIO_FOLDER);
		// With no type in the Intent, the phone ringtone is set.
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// Stays ERROR unless every step below succeeds, including setting the default.
		String result = ERROR;
		try {
			// An asset name is taken relative to the folder when one is given, e.g. folder
			// "Audio54753" and uri "a.mp3" open "Audio54753/a.mp3".
			InputStream in = item.isAsset()
					? getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri)
					: new URL(item.uri).openStream();
			try {
				// Writing the default is a system setting; a SecurityException from it is caught
				// below and ERROR is sent.
				RingtoneManager.setActualDefaultRingtoneUri(this, type, copyToSharedStorage(in, item, type));
				result = RINGTONE_SET;
			} finally {
				in.close();
			}
		} catch (IOException | SecurityException e) {
			e.printStackTrace();
		}
		// Sent on success and on failure alike, so a listening screen always hears back.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
	}

	// Writes the audio into the shared folder of its type and gives its media-store Uri.
	private Uri copyToSharedStorage(InputStream in, AudioItem item, int type) throws IOException {
		// Notification and alarm types get their own folders; any other type value goes to the
		// ringtones folder.
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		// The shared file is named after the last path segment of the track's uri, e.g.
		// "x/song.mp3" gives "song.mp3".
		String name = Uri.parse(item.uri).getLastPathSegment();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		// For the three known types exactly one of these flags is true; any other type sets none.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		ContentResolver resolver = getContentResolver();
		Uri uri = null;
		File file = null;
		OutputStream out;
		// From Android 10 the row is inserted first with a relative path, and the media store
		// returns a stream to fill.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri == null) {
				throw new IOException("Media store refused " + name);
			}
			out = resolver.openOutputStream(uri);
		} else {
			// Before Android 10 the file is written directly and then registered by its path.
			file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
			// If the folder cannot be made, the FileOutputStream below throws.
			file.getParentFile().mkdirs();
			out = new FileOutputStream(file);
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		}
		try {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
		} finally {
			out.close();
		}
		// The older path registers only after the bytes are written, so the DATA path names a
		// complete file.
		if (file != null) {
			uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			if (uri == null) {
				throw new IOException("Media store refused " + name);
			}
		}
		return uri;
	}
}
