/*
 * Tests the Audio549050 page, with its playlist built through Audio549050_PlaylistManager and
 * played by the service from FeedPageTestBase. Before the page opens, setup creates the real
 * manager service and sends the manager's intents to its onHandleIntent, so `delivered` lists
 * every action in the order it was sent. The first open of a page expands the feed and saves it. A
 * later open only loads the saved file. The tests then check playback controls, refresh and the
 * track-info dialogs built by the page's metadataTask.
 */
package com.mivorio.dev614087.app991435;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Audio549050: its feed playlist through Audio549050_PlaylistManager, playback, refresh, track info. */
@RunWith(RobolectricTestRunner.class)
public class Audio549050Test extends FeedPageTestBase {
	/**
	 * Action names are appended to these prefixes so whole strings can be compared with the
	 * entries in `delivered`.
	 */
	private static final String MANAGER = "com.mivorio.dev614087.app991435.Audio549050.PlaylistManager.action.";
	private static final String PLAYER = "com.mivorio.dev614087.app991435.audio.action.";

	private ActivityController<Audio549050> controller;
	private Audio549050 page;

	/**
	 * The manager must be wired in before open(), because the page sends its LOAD and EXPAND while
	 * it is being created, and the first test checks them straight after setup.
	 */
	@Before
	public void open() {
		Audio549050_PlaylistManager manager =
			Robolectric.buildService(Audio549050_PlaylistManager.class).create().get();
		useManager(manager::onHandleIntent);
		controller = open(Audio549050.class);
		page = controller.get();
	}

	/**
	 * Hands the base class the loader that this page keeps in metadataTask.
	 */
	@Override
	MetadataLoader lookup(MivorioActivity page) {
		return ((Audio549050)page).metadataTask;
	}

	private String text(int id) {
		return ((TextView)page.findViewById(id)).getText().toString();
	}

	/**
	 * Only VISIBLE counts as shown, so both INVISIBLE and GONE give false.
	 */
	private boolean visible(int id) {
		return View.VISIBLE == page.findViewById(id).getVisibility();
	}

	@Test
	public void playlistIsExpandedFromTheFeedThenLoadedFromItsFile() {
		// On a first open LOAD comes before EXPAND, and the expansion leaves the status at SAVED.
		assertEquals(Arrays.asList(MANAGER + "LOAD", MANAGER + "EXPAND"), delivered);
		assertEquals(PlaylistStatus.SAVED, Audio549050_PlaylistManager.readStatus(page));
		// the tone, the feed's three episodes, the stream
		assertEquals(5, list(page).getAdapter().getItemCount());
		// Row 0 is the tone, rows 1 to 3 are the episodes and row 4 is the stream, so row 3 holds
		// the third episode.
		assertEquals("Tone A", rowTitle(page, 0));
		assertEquals("Tone C", rowTitle(page, 3));
		assertEquals("Radio Stream", rowTitle(page, 4));

		// After a close and reopen, only LOAD is sent and the status is FRESH, yet the same five
		// rows come back from the saved file.
		close(controller);
		delivered.clear();
		page = open(Audio549050.class).get();
		assertEquals(Arrays.asList(MANAGER + "LOAD"), delivered);
		assertEquals(PlaylistStatus.FRESH, Audio549050_PlaylistManager.readStatus(page));
		assertEquals(5, list(page).getAdapter().getItemCount());
		assertEquals("Tone B", rowTitle(page, 2));
	}

	@Test
	public void aTappedRowPlaysAndTheControlsPlayPauseAndMove() {
		assertEquals(page.getString(R.string.no_track), text(R.id.track_title));
		// Row 2 is the second episode.
		tapRow(page, 2);
		deliver();
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals("http://localhost:8765/episodes/2.wav", service.getCurrentItem().uri);
		assertTrue(visible(R.id.pause));
		assertFalse(visible(R.id.play));
		assertEquals("Tone B", text(R.id.track_title));

		page.findViewById(R.id.pause).performClick();
		deliver();
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
		assertTrue(visible(R.id.play));
		assertFalse(visible(R.id.pause));

		page.findViewById(R.id.play).performClick();
		deliver();
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals("Tone B", text(R.id.track_title));

		page.findViewById(R.id.next).performClick();
		deliver();
		assertEquals("Tone C", text(R.id.track_title));
		page.findViewById(R.id.prev).performClick();
		page.findViewById(R.id.prev).performClick();
		deliver();
		// subList(2, …) skips the LOAD and EXPAND sent during setup. Tapping row 2, pressing next
		// (index 3) and pressing previous twice leaves the index at 1.
		assertEquals(Arrays.asList(PLAYER + "PLAY", PLAYER + "PAUSE", PLAYER + "PLAY", PLAYER + "NEXT",
			PLAYER + "PREVIOUS", PLAYER + "PREVIOUS"), delivered.subList(2, delivered.size()));
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
	}

	@Test
	public void refreshExpandsThePlaylistAgain() {
		// While the refresh runs, its action view stays expanded. It collapses once the EXPAND has
		// been delivered.
		MenuItem refresh = refreshItem(page);
		assertFalse(refresh.isActionViewExpanded());
		// Cleared so that only the intents caused by the refresh are counted.
		delivered.clear();

		assertTrue(page.onOptionsItemSelected(refresh));
		assertTrue(refresh.isActionViewExpanded());
		deliver();
		assertEquals(Arrays.asList(MANAGER + "EXPAND"), delivered);
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(5, list(page).getAdapter().getItemCount());
	}

	@Test
	public void trackInfoOfAnAssetARemoteFileAndAStream() throws Exception {
		chooseTrackInfo(page, 0);
		Dialog info = finishLookup(page.metadataTask);
		assertTrue(info.isShowing());
		assertEquals("Tone A", section(info, R.id.title_text));
		assertEquals("Test Signal Ensemble", section(info, R.id.artist_text));
		assertEquals("2021", section(info, R.id.year_text));
		assertEquals("A short tone bundled with the app.", section(info, R.id.description_text));
		assertNull(section(info, R.id.shoutcast_text));
		info.dismiss();	// OK

		chooseTrackInfo(page, 3);	// the third episode, read over http
		info = finishLookup(page.metadataTask);
		assertEquals("Tone C", section(info, R.id.title_text));
		assertEquals("Harmonic Bells", section(info, R.id.artist_text));
		assertEquals("Chime Studies", section(info, R.id.album_text));
		info.dismiss();	// OK

		chooseTrackInfo(page, 4);
		info = finishLookup(page.metadataTask);
		assertEquals("Radio Stream", section(info, R.id.title_text));
		assertNull(section(info, R.id.artist_text));
		String stream = section(info, R.id.shoutcast_text);
		// For a stream, the text starts with the song line and the online status, and ends with
		// the bitrate line for 64.
		assertTrue(stream, stream.startsWith("Test Signal Ensemble - Tone A\n" + page.getString(R.string.metadata_status_online)));
		assertTrue(stream, stream.endsWith(page.getString(R.string.metadata_bitrate, 64)));
	}

	@Test
	public void theProgressDialogWithNoTrackPendingEndsWithAToast() {
		// as when Android restores it after its lookup had ended
		page.showDialog(3);
		// With nothing to look up, idling the looper is enough to show the toast and take the
		// progress dialog down.
		idle();
		assertEquals(page.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());	// removed
	}
}
