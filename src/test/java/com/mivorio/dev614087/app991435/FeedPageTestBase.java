/*
 * A base for the feed page tests: before each test it starts an HTTP server on port 8765 and a
 * real AudioService whose binder the shadow application hands to any bindService call for it.
 * Subclasses open their page with open() in their own @Before, which JUnit runs after this
 * class's, and plug in their playlist manager with useManager(). The shadow application only
 * records started services, so deliver() routes each recorded intent to the service or to the
 * manager, idling between them. Every opened page is kept in `pages` and torn down after the test,
 * and the two shared tests assume that pages.get(0) is the page the subclass opened.
 */
package com.mivorio.dev614087.app991435;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import radio.RadioServer;

/**
 * Runs a feed page (Audio549050, Audio549083) against the stand-in radio server on port 8765 (its
 * track arrays name it), its own playlist manager and the real AudioService, bound to the page;
 * deliver() hands them what the page starts, as the system would. Managed dialogs are Android's,
 * so that a recreate() brings them back.
 */
@Config(shadows = RealManagedDialogs.class, instrumentedPackages = RealManagedDialogs.SANDBOX)
abstract class FeedPageTestBase {
	final Application app = RuntimeEnvironment.getApplication();
	/** Actions of the started services delivered so far. */
	final List<String> delivered = new ArrayList<>();
	/**
	 * One instance per test, shared by every page that binds, so the tests can check it directly.
	 */
	AudioService service;
	private HttpServer radio;
	/**
	 * Set by the subclass; deliver() sends every non-AudioService intent to it, so it must be set
	 * before a page starts anything else.
	 */
	private Consumer<Intent> manager;
	private final List<ActivityController<?>> pages = new ArrayList<>();

	@Before
	public void startRadioAndPlayer() throws Exception {
		// the port is fixed by the track arrays: wait while another run holds it
		for (long end = System.currentTimeMillis() + 180000; null == radio; Thread.sleep(200)) {
			try {
				radio = RadioServer.start(8765);
			} catch (BindException busy) {
				if (System.currentTimeMillis() > end)
					throw busy;
			}
		}
		// Every source lasts 100000 ms and is prepared without delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100000, 0));
		service = Robolectric.buildService(AudioService.class).create().get();
		// Any bindService call for AudioService gets this service's binder, so every page talks to
		// the same instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
			service.onBind(new Intent()));
	}

	/** The page's running lookup (its metadataTask). */
	abstract MetadataLoader lookup(MivorioActivity page);

	/**
	 * A rotation brings back dialog 2 filled, restarts a lookup in progress, shows the spinner
	 * while the manager is still expanding, and paints the player bar again.
	 */
	@Test
	public void trackInfoAndTheRefreshSpinnerSurviveARotation() throws Exception {
		ActivityController<?> controller = pages.get(0);	// the page the test opened
		MivorioActivity page = (MivorioActivity)controller.get();
		chooseTrackInfo(page, 4);	// the stream
		// The stream's text is read from the dialog that is shown once the lookup has finished.
		String stream = section(finishLookup(lookup(page)), R.id.shoutcast_text);
		// recreate() replaces the activity, so the page is fetched again from the controller after
		// each one.
		controller.recreate();
		deliver();	// its playlist loaded
		page = (MivorioActivity)controller.get();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Radio Stream", section(info, R.id.title_text));
		assertEquals(stream, section(info, R.id.shoutcast_text));
		info.dismiss();	// OK

		chooseTrackInfo(page, 0);	// the asset, rotated before its lookup ends
		controller.recreate();
		page = (MivorioActivity)controller.get();
		assertEquals("Test Signal Ensemble", section(finishLookup(lookup(page)), R.id.artist_text));

		// After refresh, the stored status is forced to EXPANDING so that the recreated page finds
		// an expansion still running.
		page.onOptionsItemSelected(refreshItem(page));
		app.getSharedPreferences("com.mivorio.dev614087.app991435." + page.getClass().getSimpleName() +
			".PlaylistManager", Context.MODE_PRIVATE).edit().putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
		controller.recreate();
		idle();
		page = (MivorioActivity)controller.get();
		assertTrue(refreshItem(page).isActionViewExpanded());
		// Delivering runs the manager's pending request, which ends the expansion and collapses
		// the spinner.
		deliver();
		assertFalse(refreshItem(page).isActionViewExpanded());

		// The music controls take the toolbar's colour, and the play icon is tinted white.
		int bar = ((ColorDrawable)page.findViewById(R.id.toolbar).getBackground()).getColor();
		assertEquals(bar, ((ColorDrawable)page.findViewById(R.id.music_controls).getBackground()).getColor());
		assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN),
			((ImageView)page.findViewById(R.id.play)).getColorFilter());
	}

	/** The player bar of a recreated page matches the service once its playlist is back. */
	@Test
	public void thePlayerBarShowsThePlayingTrackAfterARotation() {
		ActivityController<?> controller = pages.get(0);
		// Tapping row 2 starts a PLAY; deliver() hands it to the service before the rotation.
		tapRow((MivorioActivity)controller.get(), 2);
		deliver();
		controller.recreate();
		deliver();
		MivorioActivity page = (MivorioActivity)controller.get();
		assertEquals("Tone B", ((TextView)page.findViewById(R.id.track_title)).getText().toString());
		assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.play).getVisibility());
	}

	@After
	public void closePagesAndRadio() {
		// Pages closed with close() have already been removed from the list, so none is destroyed
		// twice.
		for (ActivityController<?> page : pages)
			page.pause().stop().destroy();
		// Stops the server without waiting for exchanges in progress.
		radio.stop(0);
	}

	/** Opens the page and delivers what it starts. */
	<A extends MivorioActivity> ActivityController<A> open(Class<A> page) {
		// setup() takes the page through create, start and resume before its started services are
		// delivered.
		ActivityController<A> controller = Robolectric.buildActivity(page).setup();
		pages.add(controller);
		deliver();
		return controller;
	}

	void close(ActivityController<?> page) {
		pages.remove(page);
		page.pause().stop().destroy();
	}

	/** manager: the page's PlaylistManager handling one request on its worker. */
	void useManager(Consumer<Intent> manager) {
		this.manager = manager;
	}

	/** Lets the main thread run (frames included), then delivers the started services' intents until none is left. */
	void deliver() {
		idle();
		// Loops until no recorded start is left, idling after each one so that its broadcasts and
		// follow-up starts appear before the next is taken.
		for (Intent intent; null != (intent = shadowOf(app).getNextStartedService()); idle()) {
			if ("com.mivorio.dev614087.app991435.audio.action.START".equals(intent.getAction()))
				continue;	// the page's bindService, recorded as a start
			delivered.add(intent.getAction());
			// Intents are routed by their component's class name: the AudioService gets
			// onStartCommand, and everything else goes to the manager.
			if (AudioService.class.getName().equals(intent.getComponent().getClassName()))
				service.onStartCommand(intent, 0, 1);
			else
				manager.accept(intent);
		}
	}

	static void idle() {
		// 50 ms of looper time lets posted work and frames run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	static RecyclerView list(MivorioActivity page) {
		// Measuring and laying out at 480x2000 makes the RecyclerView bind its rows, so
		// findViewHolderForAdapterPosition can return them.
		RecyclerView list = (RecyclerView)page.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		return list;
	}

	static String rowTitle(MivorioActivity page, int position) {
		View row = list(page).findViewHolderForAdapterPosition(position).itemView;
		return ((TextView)row.findViewById(R.id.row_title)).getText().toString();
	}

	static void tapRow(MivorioActivity page, int position) {
		list(page).findViewHolderForAdapterPosition(position).itemView.performClick();
	}

	static MenuItem refreshItem(MivorioActivity page) {
		return ((Toolbar)page.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
	}

	/** Long-press menu of the row, item "Track info" chosen. */
	static void chooseTrackInfo(MivorioActivity page, int position) {
		// The row builds its context menu into this builder; the "Track info" item is found by an
		// id equal to the row position.
		ContextMenuBuilder menu = new ContextMenuBuilder(page);
		list(page).findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
		MenuItem item = menu.findItem(position);
		assertTrue(page.onContextItemSelected(item));
	}

	/** Waits for the lookup task (null: it has ended), lets it deliver, and returns the dialog then shown. */
	static Dialog finishLookup(MetadataLoader task) throws Exception {
		// Waits at most 10 s for the task's result; the idle afterwards lets its result reach the
		// main thread and show the dialog.
		if (null != task)
			task.get(10, TimeUnit.SECONDS);
		idle();
		return ShadowDialog.getLatestDialog();
	}

	/** Text of a dialog-2 section; null when the section is hidden. */
	static String section(Dialog dialog, int textId) {
		TextView text = (TextView)dialog.findViewById(textId);
		// A hidden section reads as null, which tells it apart from one that is shown but empty.
		return (View.VISIBLE == text.getVisibility()) ? text.getText().toString() : null;
	}
}
