package com.mivorio.dev614087.app991435;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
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
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import radio.RadioServer;

/**
 * Runs a feed page (Audio549050, Audio549083) against the stand-in radio server on port 8765 (its
 * track arrays name it), its own playlist manager and the real AudioService, bound to the page;
 * deliver() hands them what the page starts, as the system would.
 */
abstract class FeedPageTestBase {
	final Application app = RuntimeEnvironment.getApplication();
	/** Actions of the started services delivered so far. */
	final List<String> delivered = new ArrayList<>();
	AudioService service;
	private HttpServer radio;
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
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100000, 0));
		service = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
			service.onBind(new Intent()));
	}

	@After
	public void closePagesAndRadio() {
		for (ActivityController<?> page : pages)
			page.pause().stop().destroy();
		radio.stop(0);
	}

	/** Opens the page and delivers what it starts. */
	<A extends MivorioActivity> ActivityController<A> open(Class<A> page) {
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
		for (Intent intent; null != (intent = shadowOf(app).getNextStartedService()); idle()) {
			if ("com.mivorio.dev614087.app991435.audio.action.START".equals(intent.getAction()))
				continue;	// the page's bindService, recorded as a start
			delivered.add(intent.getAction());
			if (AudioService.class.getName().equals(intent.getComponent().getClassName()))
				service.onStartCommand(intent, 0, 1);
			else
				manager.accept(intent);
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	static RecyclerView list(MivorioActivity page) {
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
		ContextMenuBuilder menu = new ContextMenuBuilder(page);
		list(page).findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
		MenuItem item = menu.findItem(position);
		assertTrue(page.onContextItemSelected(item));
	}

	/** Waits for the lookup task, lets it deliver, and returns the dialog then shown. */
	static Dialog finishLookup(MetadataLoader task) throws Exception {
		task.get(10, TimeUnit.SECONDS);
		idle();
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * OK on dialog 2. Android prepares a managed dialog on every showDialog, Robolectric only when
	 * it creates it: removed, the next lookup's dialog 2 is created and prepared anew.
	 */
	static void closeInfo(MivorioActivity page, Dialog info) {
		info.dismiss();
		page.removeDialog(2);
	}

	/** Text of a dialog-2 section; null when the section is hidden. */
	static String section(Dialog dialog, int textId) {
		TextView text = (TextView)dialog.findViewById(textId);
		return (View.VISIBLE == text.getVisibility()) ? text.getText().toString() : null;
	}
}
