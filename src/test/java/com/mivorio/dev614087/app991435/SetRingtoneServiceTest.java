/*
 * Drives SetRingtoneService by hand. setSound puts the item, the asset folder "audio" and the
 * sound type in an intent, creates the service through Robolectric and calls onHandleIntent on the
 * test thread. It then idles the main looper so that the service's local broadcasts reach the
 * receiver from listen. That receiver records the action of each RINGTONE_SET or ERROR reply, and
 * each test expects exactly one.
 */
package com.mivorio.dev614087.app991435;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;

/** Setting a track as the ringtone, notification or alarm sound. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/**
	 * Every extra and action name is this prefix plus a suffix.
	 */
	private static final String PREFIX = "com.mivorio.dev614087.app991435.SetRingtoneService.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> replies = new ArrayList<>();

	@Before
	public void listen() {
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				replies.add(intent.getAction());
			}
		}, filter);
	}

	private void setSound(AudioItem item, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(PREFIX + "AUDIO_ITEM", item);
		intent.putExtra(PREFIX + "AUDIO_FOLDER", "audio");
		intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
		SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().get();
		service.onHandleIntent(intent);
		// LocalBroadcastManager delivers on the main looper; without idling, replies stays empty
		// when the asserts run.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void assetBecomesTheDefaultRingtone() throws Exception {
		// The row the test expects the service's MediaStore insert to create.
		Uri expected = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		ShadowContentResolver resolver = Shadows.shadowOf(app.getContentResolver());
		// Capturing the stream opened on that URI lets the written bytes be compared with the
		// asset below.
		resolver.registerOutputStream(expected, copy);

		setSound(new AudioItem("tone_b.wav", "Tone B", "", AudioItem.Type.ASSET), RingtoneManager.TYPE_RINGTONE);

		assertEquals(List.of(PREFIX + "RINGTONE_SET"), replies);
		ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(0);
		assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, insert.getUri());
		ContentValues row = insert.getContentValues();
		assertEquals("tone_b.wav", row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
		// The asset must go in as a ringtone under Ringtones/, keeping its own file name.
		assertEquals("Ringtones/", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
		assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
		try (InputStream asset = app.getAssets().open("audio/tone_b.wav")) {
			assertArrayEquals(asset.readAllBytes(), copy.toByteArray());
		}
		// The new row must become the default ringtone, not just be inserted.
		assertEquals(expected, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void missingFileIsReportedAsError() {
		// A path that does not exist must give one ERROR reply and leave the alarm default unset.
		setSound(new AudioItem("/no/such/file.wav", "Gone", "", AudioItem.Type.FILE), RingtoneManager.TYPE_ALARM);

		assertEquals(List.of(PREFIX + "ERROR"), replies);
		assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}
}
