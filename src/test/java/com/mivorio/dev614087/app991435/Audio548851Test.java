/*
 * Robolectric tests of the Audio548851 page with a real AudioService bound to it.
 * bindRealAudioService must run before open, and settle then delivers the page's startService
 * intents to that service, or keeps the others in started, idling the main looper between them.
 * The helpers drive rows, the row context menu, the toolbar menu and the track-info lookup, and
 * read the resulting views back. The tests cover playback controls, remembered shuffle and repeat
 * modes, rotation, sharing, track info from an asset, a remote file and a Shoutcast status page,
 * and the permission steps before SetRingtoneService is started.
 */
package com.mivorio.dev614087.app991435;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import radio.RadioServer;

/**
 * The audio page Audio548851 (two tagged tone assets, a remote file and a live stream of the radio
 * stand-in) with the real AudioService bound to it: the jobs of the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealManagedDialogs.class, instrumentedPackages = RealManagedDialogs.SANDBOX)
public class Audio548851Test {

	/**
	 * Matches the prefix of SetRingtoneService's private extra keys, so the started intents'
	 * extras can be read; both literals must change together.
	 */
	private static final String RINGTONE = "com.mivorio.dev614087.app991435.SetRingtoneService.";
	/** Every track lasts a minute under Robolectric's media player. */
	private static final int DURATION = 60000;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Kept so that tearDown can destroy the service after every test.
	 */
	private ServiceController<AudioService> serviceController;
	private AudioService service;
	/** Started-service intents of the page that are not for AudioService. */
	private final List<Intent> started = new ArrayList<>();
	private ActivityController<Audio548851> controller;
	private Audio548851 page;
	/**
	 * Null unless startRadio ran; tearDown stops it so that port 8765 is free for the next test.
	 */
	private HttpServer station;

	/**
	 * Robolectric connects no bindService by itself: the real AudioService is created here and its
	 * binder answers every bindService of the page, as Android would hand it over.
	 */
	@Before
	public void bindRealAudioService() {
		// The second MediaInfo argument is the preparation delay; zero lets a track be prepared as
		// soon as the looper idles, and every track reports 60000 ms, which gives "1:00" as the
		// total and the seek bar maximum.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		serviceController = Robolectric.buildService(AudioService.class).create();
		service = serviceController.get();
		// The binder is registered before any page opens, because the page's bindService during
		// setup is answered from this mapping.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioService.class), service.onBind(new Intent()));
	}

	@After
	public void tearDown() {
		serviceController.destroy();
		if (station != null)
			station.stop(0);
	}

	private static void idle() {
		// Runs every task queued on the main looper, such as posted broadcasts and service
		// callbacks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands the page's startService intents to AudioService (others are kept) and lets the broadcasts arrive. */
	private void settle() {
		idle();
		// getNextStartedService removes the intent it returns, so the loop ends once the queue is
		// empty; an idle after each intent lets that intent's broadcasts, and any intents it
		// started, arrive before the next one is taken.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
			// Expects explicit intents; an intent without a component would throw here.
			if (AudioService.class.getName().equals(intent.getComponent().getClassName()))
				service.onStartCommand(intent, 0, 1);
			else
				started.add(intent);
		}
	}

	private void open(Intent intent) {
		// setup runs create, start, postCreate, resume and visible, and settle then delivers the
		// bind and the first service broadcasts.
		controller = Robolectric.buildActivity(Audio548851.class, intent).setup();
		page = controller.get();
		settle();
	}

	private View row(int position) {
		RecyclerView recycler = page.findViewById(R.id.recycler);
		// The row must be scrolled into place and laid out by the idle, or no view holder exists
		// and the next line throws.
		recycler.scrollToPosition(position);
		idle();
		return recycler.findViewHolderForAdapterPosition(position).itemView;
	}

	/** Long-presses a row and picks an entry of the context menu the page builds for it. */
	private void chooseFromRowMenu(int position, int titleRes) {
		// performLongClick is true only when the row handled the press; the menu shows as the
		// latest AlertDialog, with MenuItem entries matched by their title text.
		assertTrue(row(position).performLongClick());
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (((MenuItem)items.getItem(i)).getTitle().toString().equals(page.getString(titleRes))) {
				shadowOf(menu).clickOnItem(i);
				settle();
				return;
			}
		}
		// Reached only when no entry has the requested title.
		fail("no row menu entry " + page.getString(titleRes));
	}

	private void click(int id) {
		page.findViewById(id).performClick();
		settle();
	}

	private void chooseFromOptionsMenu(int id) {
		((Toolbar)page.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
		settle();
	}

	private boolean isChecked(int id) {
		// The menu is invalidated and the looper idled first, so that onPrepareOptionsMenu sets
		// the check marks from the current modes.
		page.invalidateOptionsMenu();
		idle();
		return ((Toolbar)page.findViewById(R.id.toolbar)).getMenu().findItem(id).isChecked();
	}

	private String text(int id) {
		return ((TextView)page.findViewById(id)).getText().toString();
	}

	private int visibility(int id) {
		return page.findViewById(id).getVisibility();
	}

	private String sharedText() {
		// Takes the next started activity off the queue, so each share is read exactly once.
		Intent share = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		return share.getStringExtra(Intent.EXTRA_TEXT);
	}

	/** Runs the page's track-info lookup to its end and returns the shown track-info dialog. */
	private Dialog trackInfo(int position) throws Exception {
		chooseFromRowMenu(position, R.string.audio_context_menu_track_info);
		// metadataTask is null when the page answers without a lookup; otherwise the test thread
		// waits up to 10 s for the background work, and settle then runs what it posted to the
		// main thread.
		if (page.metadataTask != null)
			page.metadataTask.get(10, TimeUnit.SECONDS);
		settle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private static String field(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		// Hidden fields read as null, so a test can assert that a field is absent.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	/** The radio stand-in at the address of the page's arrays (port 8765; waits while another test holds it). */
	private void startRadio() throws Exception {
		// Retries every 100 ms and gives up on the 601st failed bind, about a minute later.
		for (int tries = 0; station == null; tries++) {
			try {
				station = RadioServer.start(8765);
			} catch (BindException busy) {
				if (tries == 600)
					throw busy;
				Thread.sleep(100);
			}
		}
	}

	@Test
	public void playlistShowsAndTheControlsDriveTheService() {
		open(new Intent(app, Audio548851.class));

		// The page title and the row titles come from the page's own playlist arrays.
		assertEquals("Tones and Radio", page.getTitle().toString());
		assertEquals("Tone A", ((TextView)row(0).findViewById(R.id.row_title)).getText().toString());
		assertEquals("Radio Stream", ((TextView)row(3).findViewById(R.id.row_title)).getText().toString());
		assertEquals(4, ((RecyclerView)page.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals(page.getString(R.string.no_track), text(R.id.track_title));
		// The hardware volume keys adjust the music stream while the page is shown.
		assertEquals(AudioManager.STREAM_MUSIC, page.getVolumeControlStream());
		// nothing to expand: no refresh
		assertNull(((Toolbar)page.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
		// controls tinted from the toolbar theme once the toolbar colour is known
		assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN),
				((ImageButton)page.findViewById(R.id.play)).getColorFilter());

		// a tap plays that track
		row(1).performClick();
		settle();
		assertTrue(service.isPlaying());
		assertEquals("Tone B", service.getCurrentItem().title);
		assertEquals(View.VISIBLE, visibility(R.id.pause));
		assertEquals(View.GONE, visibility(R.id.play));
		assertEquals("Tone B", text(R.id.track_title));
		// 60000 ms from the media info gives 60 s, so the total reads "1:00".
		assertEquals("1:00", text(R.id.time_total));
		assertEquals("Playing", row(1).findViewById(R.id.row_state).getContentDescription());

		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, visibility(R.id.play));
		click(R.id.play);
		assertTrue(service.isPlaying());
		assertEquals("Tone B", service.getCurrentItem().title);

		click(R.id.next);
		assertEquals("Remote Track", service.getCurrentItem().title);
		assertTrue(service.isPlaying());
		click(R.id.prev);
		assertEquals("Tone B", service.getCurrentItem().title);

		// a drag of the seek bar seeks
		SeekBar seekBar = page.findViewById(R.id.seekbar);
		assertEquals(DURATION, seekBar.getMax());
		// fromUser true makes the listener seek; 30000 ms shows as "0:30".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		settle();
		assertEquals(30, service.getCurrentPosition() / 1000);
		assertEquals("0:30", text(R.id.time_current));

		// Stopping resets the seek bar to 0 and the time to "0:00", clears the title and brings
		// back the play button.
		chooseFromOptionsMenu(R.id.stop);
		assertTrue(service.isStopped());
		assertEquals(0, seekBar.getProgress());
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("", text(R.id.track_title));
		assertEquals(View.VISIBLE, visibility(R.id.play));
	}

	@Test
	public void shuffleAndRepeatFromTheButtonsAndTheMenuAreRemembered() {
		open(new Intent(app, Audio548851.class));
		// The modes are stored in the file named after AudioActivity, not after this page, which
		// is why a second page opens with them.
		SharedPreferences prefs = app.getSharedPreferences("com.mivorio.dev614087.app991435.AudioActivity", Context.MODE_PRIVATE);
		assertTrue(isChecked(R.id.shuffle_mode_off));

		click(R.id.indicator_shuffle);
		assertEquals(page.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		// Stored by name(), so the enum constants' spelling is part of the saved format.
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertTrue(isChecked(R.id.shuffle_mode_on));
		chooseFromOptionsMenu(R.id.shuffle_mode_off);
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());

		// the button goes off -> one -> all -> off
		String[] toasts = {page.getString(R.string.repeating_current_song), page.getString(R.string.repeating_all_songs),
				page.getString(R.string.repeat_is_off)};
		Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
		for (int i = 0; i < modes.length; i++) {
			click(R.id.indicator_repeat);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i], service.getRepeatMode());
			assertEquals(modes[i].name(), prefs.getString("REPEAT_MODE", null));
		}
		// With nothing playing, jumping to the current track only shows a toast.
		chooseFromOptionsMenu(R.id.goto_current_track);
		assertEquals(page.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		chooseFromOptionsMenu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertTrue(isChecked(R.id.repeat_mode_all));

		// another page of the app opens with the remembered modes
		ActivityController<Audio548851> second = Robolectric.buildActivity(Audio548851.class).setup();
		page = second.get();
		settle();
		assertTrue(isChecked(R.id.repeat_mode_all));
		assertTrue(isChecked(R.id.shuffle_mode_off));
		second.pause().stop().destroy();
	}

	@Test
	public void theIndicatorsShowTheModesAfterARotation() {
		open(new Intent(app, Audio548851.class));
		click(R.id.indicator_shuffle);
		chooseFromOptionsMenu(R.id.repeat_mode_all);
		// Recreating rebuilds the views, so the tint has to be set again from the service's modes.
		controller.recreate();
		page = controller.get();
		settle();
		// White with SRC_IN is the "on" tint, the same filter the play button gets from the
		// toolbar theme.
		PorterDuffColorFilter on = new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		assertEquals(on, ((ImageButton)page.findViewById(R.id.indicator_shuffle)).getColorFilter());
		assertEquals(on, ((ImageButton)page.findViewById(R.id.indicator_repeat)).getColorFilter());
	}

	@Test
	public void shareTellsWhatIsPlayingOrTheChosenTrack() {
		open(new Intent(app, Audio548851.class));

		// nothing played yet: the app's name
		chooseFromOptionsMenu(R.id.share);
		// Before anything has played, the app name is shared.
		assertEquals("Listening to " + app.getString(R.string.app_name), sharedText());

		// a remote track is shared with its address
		row(2).performClick();
		settle();
		chooseFromOptionsMenu(R.id.share);
		// A remote track is shared with its address after its title.
		assertEquals("Listening to Remote Track http://localhost:8765/track.wav", sharedText());

		// The row menu shares the row it was opened on, not the track that is playing.
		chooseFromRowMenu(0, R.string.audio_context_menu_share);
		assertEquals("Listening to Tone A", sharedText());
	}

	@Test
	public void trackInfoOfAnAssetARemoteFileAndAStream() throws Exception {
		// The Shoutcast status and the remote file are fetched from port 8765, so the server must
		// be up before the lookups.
		startRadio();
		open(new Intent(app, Audio548851.class));

		// tags of a bundled tone
		Dialog info = trackInfo(0);
		assertEquals("Tone A", field(info, R.id.title_text));
		assertEquals("Test Signal Ensemble", field(info, R.id.artist_text));
		assertEquals("Reference Tones", field(info, R.id.album_text));
		assertEquals("2021", field(info, R.id.year_text));
		assertEquals("A short tone bundled with the app.", field(info, R.id.description_text));
		assertNull(field(info, R.id.shoutcast_text));
		// button1 is the dialog's positive button.
		info.getWindow().getDecorView().findViewById(android.R.id.button1).performClick();
		settle();

		// tags of the remote file, read over HTTP
		info = trackInfo(2);
		assertEquals("Remote Track", field(info, R.id.title_text));
		assertEquals("Test Signal Ensemble", field(info, R.id.artist_text));
		assertEquals("2021", field(info, R.id.year_text));
		info.cancel();
		settle();

		// the stream's Shoutcast status page
		info = trackInfo(3);
		String nl = System.getProperty("line.separator");
		// For a stream, the title is its name, a blank line and the song title from 7.html, joined
		// with the platform line separator.
		assertEquals("Radio Stream" + nl + nl + "Test Signal Ensemble - Tone A", field(info, R.id.title_text));
		assertTrue(field(info, R.id.shoutcast_text), field(info, R.id.shoutcast_text).startsWith(
				"Stream is online" + nl + "Listeners: "));
		assertTrue(field(info, R.id.shoutcast_text).endsWith("Bitrate: 64 kbps"));
		assertNull(field(info, R.id.artist_text));
		assertEquals("The live stream of the radio server.", field(info, R.id.description_text));
		info.cancel();
		settle();

		// a stream whose status page cannot be had is not asked again: empty info at once
		station.removeContext("/7.html");
		info = trackInfo(3);
		assertEquals("Radio Stream", field(info, R.id.title_text));
		assertNull(field(info, R.id.shoutcast_text));
		assertEquals("http://localhost:8765/stream", page.lastBadHtml);
		info.cancel();
		settle();
		chooseFromRowMenu(3, R.string.audio_context_menu_track_info);
		assertNull(page.metadataTask);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().cancel();
		settle();

		// nothing pending to show: the progress goes and a toast says so
		page.showDialog(3);
		settle();
		assertEquals(page.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void setAsRingtoneNotificationOrAlarmAsksForThePermissionsFirst() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager appOps = (AppOpsManager)app.getSystemService(Context.APP_OPS_SERVICE);
		// MODE_ERRORED makes Settings.System.canWrite false, so the page must send the user to the
		// write-settings screen first.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		assertFalse(Settings.System.canWrite(app));
		open(new Intent(app, Audio548851.class));

		// the write-settings screen first, after the page says why
		chooseFromRowMenu(0, R.string.audio_context_menu_ringtone);
		// The explanation dialog is a support AlertDialog, unlike the platform row menu.
		android.support.v7.app.AlertDialog why = (android.support.v7.app.AlertDialog)ShadowDialog.getLatestDialog();
		assertEquals(page.getString(R.string.write_settings_permission_request),
				((TextView)why.findViewById(android.R.id.message)).getText().toString());
		why.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		ShadowActivity.IntentForResult screen = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.intent.getAction());
		assertEquals("package:com.mivorio.dev614087.app991435", screen.intent.getDataString());
		// Nothing is started while a permission is missing.
		assertTrue(started.isEmpty());

		// allowed there: then the storage permission is asked for
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// receiveResult stands for the user coming back from the settings screen; the storage
		// permission is requested only after that.
		shadowOf(page).receiveResult(screen.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest ask = shadowOf(page).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, ask.requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The result callback is called directly, with the permission already granted on the
		// application.
		page.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		settle();

		// with both, each choice starts SetRingtoneService at once
		chooseFromRowMenu(1, R.string.audio_context_menu_notification_sound);
		chooseFromRowMenu(1, R.string.audio_context_menu_alarm_sound);
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] uris = {"audio/tone_a.wav", "audio/tone_b.wav", "audio/tone_b.wav"};
		assertEquals(3, started.size());
		for (int i = 0; i < types.length; i++) {
			Intent intent = started.get(i);
			assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
			assertEquals(types[i], intent.getIntExtra(RINGTONE + "RINGTONE_TYPE", -1));
			assertEquals(uris[i], ((AudioItem)intent.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).uri);
			// The empty folder string is what the page sends for its assets.
			assertEquals("", intent.getStringExtra(RINGTONE + "AUDIO_FOLDER"));
		}

		// a live stream is refused
		chooseFromRowMenu(3, R.string.audio_context_menu_alarm_sound);
		// A stream is refused with a toast before any service starts, so the count stays at 3.
		assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
		assertEquals(3, started.size());
	}

	@Test
	public void stateSurvivesARotation() throws Exception {
		// asked to play track 1 on opening
		open(new Intent(app, Audio548851.class).putExtra("AutoPlayTrack", 1));
		assertTrue(service.isPlaying());
		assertEquals("Tone B", service.getCurrentItem().title);
		// One tap sets ONE_TRACK, which the menu shows as repeat_mode_single after the rotation.
		click(R.id.indicator_repeat);
		// The dialog is left open so that the rotation has to restore it.
		Dialog info = trackInfo(0);

		Audio548851 before = page;
		controller.recreate();
		page = controller.get();
		settle();

		// recreate builds a new activity instance, while the service keeps playing.
		assertNotSame(before, page);
		assertTrue(service.isPlaying());
		assertEquals("Tone B", service.getCurrentItem().title);
		assertEquals(View.VISIBLE, visibility(R.id.pause));
		assertEquals("Tone B", text(R.id.track_title));
		assertEquals("Playing", row(1).findViewById(R.id.row_state).getContentDescription());
		assertTrue(isChecked(R.id.repeat_mode_single));
		Dialog restored = ShadowDialog.getLatestDialog();
		// The restored dialog is a new object, filled with the tags again.
		assertNotSame(info, restored);
		assertTrue(restored.isShowing());
		assertEquals("Test Signal Ensemble", field(restored, R.id.artist_text));
		assertNotNull(field(restored, R.id.description_text));
	}
}
