/*
 * Binds a three-track playlist, whose track at index 1 is paused, through PlaylistAdapter into a
 * RecyclerView, then checks the row texts, the state marker on the current row only, and that a
 * tap and a long press report the row's position.
 */
package com.mivorio.dev614087.app991435;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The list rows of the audio pages: one per track, the current one marked, tap and long press reported with the position. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

	@Test
	public void rowsShowTheTracksAndReportTapsAndLongPresses() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Playlist playlist = new Playlist.Builder("page", "Tones").addTracks(
				new String[]{"audio/tone_a.wav", "audio/tone_b.wav", "audio/tone_c.wav"},
				new String[]{"A", "B", "C"}, new String[]{"first", "second", "third"},
				new String[]{"asset", "asset", "asset"}).build();
		// The current index and playback state decide which row shows row_state, and its content
		// description is the state's name.
		playlist.setCurrentIndex(1);
		playlist.playbackState = AudioService.PlaybackState.Paused;

		List<Integer> taps = new ArrayList<>();
		List<Integer> menus = new ArrayList<>();
		RecyclerView recycler = new RecyclerView(activity);
		recycler.setLayoutManager(new LinearLayoutManager(activity));
		// Taps go straight into `taps`; the menu creator records the position and adds an item
		// whose id is that position.
		recycler.setAdapter(new PlaylistAdapter(activity, taps::add, (menu, position) -> {
			menus.add(position);
			menu.add(4, position, 0, "Share");
		}, playlist, R.layout.audio_list_row_audio548851));
		activity.setContentView(recycler);
		// Idling the main looper lets the layout pass create all three rows.
		Shadows.shadowOf(Looper.getMainLooper()).idle();

		assertEquals(3, recycler.getChildCount());
		View second = recycler.getChildAt(1);
		assertEquals("B", ((TextView)second.findViewById(R.id.row_title)).getText().toString());
		assertEquals("second", ((TextView)second.findViewById(R.id.row_description)).getText().toString());
		View state = second.findViewById(R.id.row_state);
		assertEquals(View.VISIBLE, state.getVisibility());
		assertEquals("Paused", state.getContentDescription());
		// Rows that are not current keep their state view INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, recycler.getChildAt(0).findViewById(R.id.row_state).getVisibility());

		recycler.getChildAt(0).performClick();
		assertEquals(List.of(0), taps);
		// The long press is handled, and the menu creator runs with position 2.
		assertTrue(recycler.getChildAt(2).performLongClick());
		assertEquals(List.of(2), menus);
	}
}
