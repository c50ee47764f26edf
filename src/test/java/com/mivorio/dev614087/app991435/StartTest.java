/*
 * Robolectric checks of the home list and the Website748664 page, each on a fresh activity. The
 * helpers build the page from an intent, reach the shadow of its WebView, and ask the page's
 * WebViewClient whether a URL is handled outside the page. Results are read back from what the
 * shadows record: started intents, toasts, dialogs and the last URL loaded. getNextStartedActivity
 * consumes intents one at a time, so each test takes them in the order they were started.
 */
package com.mivorio.dev614087.app991435;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The home screen and the website page. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private static final String START_PAGE = "file:///android_asset/Website748664/index.html";
	private static final String ABOUT_PAGE = "file:///android_asset/Website748664/about.html";

	private Website748664 website(Intent intent) {
		// setup() takes the activity through create, start, resume and becoming visible, so its
		// layout, toolbar and options menu exist before any assertion.
		return Robolectric.buildActivity(Website748664.class, intent).setup().get();
	}

	private static ShadowWebView web(Website748664 page) {
		// The cast selects Robolectric's WebView shadow, which records loads and back calls and
		// holds the client and download listener the page installed.
		return shadowOf((WebView)page.findViewById(R.id.webView1));
	}

	private static boolean route(Website748664 page, String url) {
		// True means the page handled the URL itself, by starting an activity or toasting; false
		// leaves the WebView to load it in place.
		return web(page).getWebViewClient().shouldOverrideUrlLoading(page.webView, url);
	}

	// Home

	@Test
	public void homeListsEveryPageByTitleAndOpensTheOneTapped() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertEquals(home.getString(R.string.app_name), ((Toolbar)home.findViewById(R.id.toolbar)).getTitle().toString());
		ListView list = (ListView)home.findViewById(R.id.pages);
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			labels.add(list.getAdapter().getItem(i).toString());
		List<String> titles = new ArrayList<String>();
		// Seven audio pages and then the website; comparing the lists checks count and order, so a
		// page added to or moved in the home list must change here too.
		for (int id : new int[] {R.string.Audio548851_activity_title, R.string.Audio549032_activity_title, R.string.Audio549050_activity_title,
				R.string.Audio549058_activity_title, R.string.Audio549064_activity_title, R.string.Audio549079_activity_title,
				R.string.Audio549083_activity_title, R.string.Website748664_activity_title})
			titles.add(home.getString(id));
		assertEquals(titles, labels);

		int position = labels.indexOf(home.getString(R.string.Website748664_activity_title));
		// performItemClick needs the row's view, built here by getView with nothing to recycle;
		// the position doubles as the id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		// The page is then built from this very intent, so any extras the click put in reach it.
		Intent opened = shadowOf(home).getNextStartedActivity();
		assertEquals(Website748664.class.getName(), opened.getComponent().getClassName());
		Website748664 page = website(opened);
		assertEquals(page.getString(R.string.Website748664_activity_title), ((Toolbar)page.findViewById(R.id.toolbar)).getTitle().toString());
		assertTrue((page.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
	}

	@Test
	public void upFromAPageReturnsToTheHomeBelowIt() {
		Website748664 page = website(null);
		assertTrue(shadowOf(page).clickMenuItem(android.R.id.home));
		Intent up = shadowOf(page).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
		// Masking ignores other flags; both bits must be set so an existing home is brought back
		// with what lies above it cleared, not started again.
		int noDuplicate = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
		assertEquals(noDuplicate, up.getFlags() & noDuplicate);
		assertTrue(page.isFinishing());
	}

	// Website748664

	@Test
	public void websiteShowsItsShippedStartPageWithTheSpinnerWhileLoading() throws Exception {
		Website748664 page = website(null);
		assertEquals(START_PAGE, web(page).getLastLoadedUrl());
		InputStream in = page.getAssets().open("Website748664/index.html");
		in.close();

		WebViewClient client = web(page).getWebViewClient();
		// refreshItem comes from the options menu that setup() built; the spinner is its expanded
		// action view, open between onPageStarted and onPageFinished.
		assertNotNull(page.refreshItem);
		client.onPageStarted(page.webView, START_PAGE, null);
		assertTrue(page.refreshItem.isActionViewExpanded());
		client.onPageFinished(page.webView, START_PAGE);
		assertFalse(page.refreshItem.isActionViewExpanded());
	}

	@Test
	public void websiteOpensTheRequestedSubPage() {
		Website748664 page = website(new Intent().putExtra("com.mivorio.dev614087.app991435.NAVIGATION_PAGE", "/about.html"));
		assertEquals(ABOUT_PAGE, web(page).getLastLoadedUrl());
	}

	@Test
	public void websiteSendsEachSchemeToItsAppAndLoadsWebLinksInPlace() {
		Website748664 page = website(null);
		String[][] routes = {
				{"tel:+15550100", Intent.ACTION_DIAL, "tel:+15550100"},
				{"tel://+15550100", Intent.ACTION_DIAL, "tel:+15550100"},
				{"sms:+15550100", Intent.ACTION_SENDTO, "sms:+15550100"},
				{"mailto:support@example.com", Intent.ACTION_VIEW, "mailto:support@example.com"},
				{"geo:0,0?q=Main+Street+1", Intent.ACTION_VIEW, "geo:0,0?q=Main+Street+1"},
				{"market://details?id=com.mivorio.dev614087.app991435", Intent.ACTION_VIEW, "market://details?id=com.mivorio.dev614087.app991435"},
				{"vnd.youtube:abc123", Intent.ACTION_VIEW, "vnd.youtube:abc123"}};
		for (String[] r : routes) {
			assertTrue(r[0], route(page, r[0]));
			Intent sent = shadowOf(page).getNextStartedActivity();
			assertEquals(r[0], r[1], sent.getAction());
			assertEquals(r[0], r[2], sent.getDataString());
		}

		// The app's own scheme names a page then a path: mivorio:Website748664/about.html opens
		// Website748664 with /about.html as its NAVIGATION_PAGE extra.
		assertTrue(route(page, "mivorio:Website748664/about.html"));
		Intent appLink = shadowOf(page).getNextStartedActivity();
		assertEquals(Website748664.class.getName(), appLink.getComponent().getClassName());
		assertEquals("/about.html", appLink.getStringExtra("com.mivorio.dev614087.app991435.NAVIGATION_PAGE"));

		assertFalse(route(page, "https://www.example.com/"));
		assertFalse(route(page, ABOUT_PAGE));
		// Web and asset URLs stay in the WebView; the null also shows the loop consumed every
		// intent it caused.
		assertNull(shadowOf(page).getNextStartedActivity());
	}

	@Test
	public void websiteToastsWhenNoAppTakesALink() {
		// With this on, starting an activity nothing resolves throws ActivityNotFoundException;
		// none are registered, so every link fails and must end in a toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Website748664 page = website(null);
		String[][] toasts = {
				{"tel:+15550100", page.getString(R.string.dialer_not_available)},
				{"sms:+15550100", page.getString(R.string.no_app_found_to_open_url)},
				{"mailto:support@example.com", page.getString(R.string.no_email_clients_configured)},
				{"geo:0,0?q=Main+Street+1", page.getString(R.string.no_app_found_to_open_map_location)},
				{"market://details?id=x", page.getString(R.string.no_app_found_to_open_market_link)},
				{"vnd.youtube:abc123", page.getString(R.string.no_app_found_to_open_url)},
				{"mivorio:NoSuchPage", page.getString(R.string.failed_to_open_url, "mivorio:NoSuchPage")}};
		for (String[] t : toasts) {
			assertTrue(t[0], route(page, t[0]));
			// Only the latest toast is read, so each link must show its own or the previous
			// message would be compared.
			assertEquals(t[0], t[1], ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void websiteHandsADownloadToAViewerOfItsTypeElseToTheBrowser() throws Exception {
		Website748664 page = website(null);
		String url = "https://www.example.com/guide.pdf";
		// Arguments are URL, user agent, content disposition, MIME type and length; activities
		// aren't checked yet, so the first, typed intent is the one started.
		web(page).getDownloadListener().onDownloadStart(url, "", "", "application/pdf", 1000);
		Intent viewer = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals(url, viewer.getDataString());
		assertEquals("application/pdf", viewer.getType());

		// No viewer for the type: only a browser is there.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// The browser's filter has scheme https and no MIME type, so it matches an untyped VIEW of
		// the URL but not the application/pdf one.
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
		IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
		links.addCategory(Intent.CATEGORY_DEFAULT);
		links.addDataScheme("https");
		shadowOf(page.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(page.getPackageManager()).addIntentFilterForActivity(browser, links);
		web(page).getDownloadListener().onDownloadStart(url, "", "", "application/pdf", 1000);
		Intent opened = shadowOf(page).getNextStartedActivity();
		// filterEquals compares action, data, type, package, component and categories but not
		// extras, so only a plain untyped VIEW passes.
		assertTrue(String.valueOf(opened), opened.filterEquals(new Intent(Intent.ACTION_VIEW, Uri.parse(url))));
	}

	@Test
	public void websiteRefreshReloadsTheCurrentPage() {
		Website748664 page = website(null);
		// The WebView loaded START_PAGE, but the client last saw ABOUT_PAGE start, and the reload
		// goes to that one.
		web(page).getWebViewClient().onPageStarted(page.webView, ABOUT_PAGE, null);
		assertTrue(shadowOf(page).clickMenuItem(R.id.refresh));
		assertEquals(ABOUT_PAGE, web(page).getLastLoadedUrl());
	}

	@Test
	public void websiteBackGoesThroughItsHistoryThenCloses() {
		Website748664 page = website(null);
		web(page).setCanGoBack(true);
		pressBack(page);
		assertEquals(1, web(page).getGoBackInvocations());
		assertFalse(page.isFinishing());

		web(page).setCanGoBack(false);
		pressBack(page);
		// Still one: with no history Back skips goBack and finishes the page.
		assertEquals(1, web(page).getGoBackInvocations());
		assertTrue(page.isFinishing());

		// once its renderer has died the page has no web view: Back closes it
		page = website(null);
		web(page).getWebViewClient().onRenderProcessGone(page.webView, null);
		pressBack(page);
		assertTrue(page.isFinishing());
	}

	private static void pressBack(Website748664 page) {
		// Activity acts on Back at the key-up of a press whose key-down it saw, so both events are
		// sent.
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void websiteOffersRetryWhenTheCurrentPageFailsToLoad() {
		Website748664 page = website(null);
		WebViewClient client = web(page).getWebViewClient();
		client.onPageStarted(page.webView, ABOUT_PAGE, null);

		// A failing resource of another URL is no reason for the dialog.
		client.onReceivedError(page.webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", "https://www.example.com/logo.png");
		assertNull(ShadowDialog.getLatestDialog());

		// The failing URL equals the current page, so the page loads about:blank over the error
		// and shows the retry dialog.
		client.onReceivedError(page.webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", ABOUT_PAGE);
		assertEquals("about:blank", web(page).getLastLoadedUrl());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The English title assumes the default locale; alertTitle is the title view of the
		// AppCompat dialog layout.
		assertEquals("No Internet connection", ((TextView)dialog.findViewById(R.id.alertTitle)).getText().toString());
		((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The button's click is handled through the main looper; idling runs it, and the retry
		// reloads the failed URL.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ABOUT_PAGE, web(page).getLastLoadedUrl());
	}
}
