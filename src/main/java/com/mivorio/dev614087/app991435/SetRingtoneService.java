/*
 * An IntentService that runs each request on its worker thread, one request at a time.
 * onHandleIntent reads the item, folder and sound type from the extras, store copies the audio
 * into shared storage and registers it with MediaStore, and RingtoneManager then points the chosen
 * default at the returned uri. The reply always goes out as a local broadcast, RINGTONE_SET on
 * success or ERROR otherwise. open picks the source stream, and copy writes it out and closes the
 * output.
 */
package com.mivorio.dev614087.app991435;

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
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies the asset, file or
 * remote file into the shared Ringtones/Notifications/Alarms folder, adds it to MediaStore with
 * the matching flag, sets it through RingtoneManager and broadcasts RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {
	private static final String TAG = "SetRingtoneService";
	/**
	 * The extra keys and reply actions are built from this prefix, and the page tests rebuild the
	 * same keys from the literal, so changing it breaks both sides.
	 */
	private static final String PREFIX = "com.mivorio.dev614087.app991435.SetRingtoneService.";
	private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	private static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	private static final String ACTION_ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type extra falls back to TYPE_RINGTONE.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// The reply starts as ERROR and switches only after the default has been set, so a null
		// uri or any caught failure still sends ERROR.
		String action = ACTION_ERROR;
		try {
			Uri uri = store(item, folder, type);
			if (null != uri) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				action = ACTION_RINGTONE_SET;
			}
		} catch (IOException | RuntimeException e) {
			Log.w(TAG, "unable to set sound " + type, e);
		}
		// Goes through LocalBroadcastManager, so only receivers in this process get it; the
		// default category lets filters that list CATEGORY_DEFAULT match.
		Intent reply = new Intent(action);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	/** The MediaStore uri of the stored copy, null if it could not be added. */
	private Uri store(AudioItem item, String folder, int type) throws IOException {
		// The file name is the last path segment of the item's uri; for example "audio/tone_a.wav"
		// gives "tone_a.wav", which is used both as the display name and as the on-disk name.
		String name = Uri.parse(item.uri).getLastPathSegment();
		// guessContentTypeFromName returns null for an unknown extension, which the check further
		// down handles.
		String mimeType = URLConnection.guessContentTypeFromName(name);
		String directory;
		String flag;
		// The type picks both the public folder and the MediaStore flag. Any value other than
		// notification or alarm, including an unexpected int, is treated as a ringtone.
		if (RingtoneManager.TYPE_NOTIFICATION == type) {
			directory = Environment.DIRECTORY_NOTIFICATIONS;
			flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
		} else if (RingtoneManager.TYPE_ALARM == type) {
			directory = Environment.DIRECTORY_ALARMS;
			flag = MediaStore.Audio.AudioColumns.IS_ALARM;
		} else {
			directory = Environment.DIRECTORY_RINGTONES;
			flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
		}

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		// Without a title on the item, the file name is shown.
		values.put(MediaStore.MediaColumns.TITLE, null != item.title ? item.title : name);
		if (null != mimeType)	// else MediaStore takes it from the name
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		values.put(flag, true);

		ContentResolver resolver = getContentResolver();
		InputStream in = open(item, folder);
		try {
			// From Android Q the file is placed through RELATIVE_PATH: the row is inserted first,
			// and the audio is then written into the stream MediaStore opens for it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
				Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				// A null uri from insert means nothing was stored; onHandleIntent then leaves the
				// reply as ERROR.
				if (null == uri) return null;
				copy(in, resolver.openOutputStream(uri));
				return uri;
			}
			// Before Q the file is written straight into the public folder; mkdirs is harmless
			// when the folder already exists.
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			File file = new File(dir, name);
			copy(in, new FileOutputStream(file));
			// the same file set again replaces its old row
			resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			return resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		} finally {
			in.close();
		}
	}

	private InputStream open(AudioItem item, String folder) throws IOException {
		// Assets are opened by the path Playlist.assetPath builds from the folder and the item
		// uri, remote items by an HTTP stream, and anything else as a local file.
		if (item.isAsset())
			return getAssets().open(Playlist.assetPath(folder, item.uri));
		if (item.isRemote())
			return new URL(item.uri).openStream();
		// A "file:" uri is reduced to its path, while a bare path is used as it is.
		return new FileInputStream(item.uri.startsWith("file:") ?
			Uri.parse(item.uri).getPath() : item.uri);
	}

	/**
	 * Copies in 8 KB chunks until read returns -1 at the end of the stream, and closes the output
	 * even when a read or write fails.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
		} finally {
			out.close();
		}
	}
}
