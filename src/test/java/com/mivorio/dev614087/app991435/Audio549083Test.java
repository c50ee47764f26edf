/*
 * Drives Audio549083 under Robolectric with a real Audio549083_PlaylistManager whose
 * onHandleIntent is handed to the base class, so each intent the page sends is recorded in
 * delivered and then handled. One test checks the intents across two openings and plays a kept
 * row; the other waits on the page's metadataTask for three kinds of row.
 */
package com.mivorio.dev614087.app991435;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio549083: its feed playlist through Audio549083_PlaylistManager, and its own track-info fields
 * (tag title beside the track's, address). Controls and refresh are AudioPage's, tested with Audio549050.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio549083Test extends FeedPageTestBase {
	/**
	 * Full action names in delivered are this prefix plus LOAD or EXPAND.
	 */
	private static final String MANAGER = "com.mivorio.dev614087.app991435.Audio549083.PlaylistManager.action.";

	private ActivityController<Audio549083> controller;
	private Audio549083 page;

	@Before
	public void open() {
		Audio549083_PlaylistManager manager =
			Robolectric.buildService(Audio549083_PlaylistManager.class).create().get();
		// Registered before the page opens, because opening already sends LOAD and EXPAND.
		useManager(manager::onHandleIntent);
		controller = open(Audio549083.class);
		page = controller.get();
	}

	@Override
	MetadataLoader lookup(MivorioActivity page) {
		return ((Audio549083)page).metadataTask;
	}

	@Test
	public void playlistIsExpandedThenLoadedAndATappedRowPlays() {
		// On the first opening LOAD comes before EXPAND, and afterwards the status is SAVED with
		// five rows.
		assertEquals(Arrays.asList(MANAGER + "LOAD", MANAGER + "EXPAND"), delivered);
		assertEquals(PlaylistStatus.SAVED, Audio549083_PlaylistManager.readStatus(page));
		assertEquals(5, list(page).getAdapter().getItemCount());

		close(controller);
		// Cleared so only the second opening's intents are compared: that opening sends LOAD alone
		// and reads FRESH, so the expanded playlist outlived the closed page.
		delivered.clear();
		page = open(Audio549083.class).get();
		assertEquals(Arrays.asList(MANAGER + "LOAD"), delivered);
		assertEquals(PlaylistStatus.FRESH, Audio549083_PlaylistManager.readStatus(page));
		assertEquals("Tone C", rowTitle(page, 3));

		tapRow(page, 4);
		// The tap only queues an intent, so deliver() must run before the service state is read;
		// row 4 is the stream, hence streaming and the 'Radio Stream' title.
		deliver();
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertTrue(service.isStreaming());
		assertEquals("Radio Stream", ((TextView)page.findViewById(R.id.track_title)).getText().toString());
	}

	@Test
	public void trackInfoShowsItsOwnFieldsForAnAssetARemoteFileAndAStream() throws Exception {
		chooseTrackInfo(page, 0);
		Dialog info = finishLookup(page.metadataTask);
		// For row 0 the title section holds the tag title and the track's title separated by a
		// blank line, and the description shows the asset path under the address heading.
		assertEquals("Bundled tone\n\nTone B", section(info, R.id.title_text));
		assertEquals("Test Signal Ensemble", section(info, R.id.artist_text));
		assertEquals("Reference Tones", section(info, R.id.album_text));
		assertNull(section(info, R.id.year_text));
		assertEquals(page.getString(R.string.Audio549083_track_info_address),
			((TextView)info.findViewById(R.id.description_heading)).getText().toString());
		assertEquals("audio/tone_b.wav", section(info, R.id.description_text));
		info.dismiss();	// OK

		chooseTrackInfo(page, 2);	// the second episode, read over http
		info = finishLookup(page.metadataTask);
		assertEquals("Tone B", section(info, R.id.title_text));
		assertEquals("http://localhost:8765/episodes/2.wav", section(info, R.id.description_text));
		info.dismiss();	// OK

		chooseTrackInfo(page, 4);
		info = finishLookup(page.metadataTask);
		assertEquals("Radio Stream", section(info, R.id.title_text));
		assertNull(section(info, R.id.artist_text));
		// The stream row has no artist, and its shoutcast section names 32 as the listener limit.
		assertTrue(section(info, R.id.shoutcast_text).contains(page.getString(R.string.metadata_max_listeners, 32)));
		assertEquals("http://localhost:8765/stream", section(info, R.id.description_text));

		page.showDialog(3);	// nothing pending any more
		idle();
		assertEquals(page.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
