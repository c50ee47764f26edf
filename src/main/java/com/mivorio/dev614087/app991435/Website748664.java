/*
 * Shows a web page in a WebView on an app screen, loading a bundled asset page named by an intent
 * extra, restored state, or a default URL. NavigationClient decides per link whether the WebView
 * loads it or an outside app opens it, remembers the last URL for recovery, and on load errors
 * blanks the page and offers a retry dialog. ChromeClient grants database quota and routes page
 * location requests through the runtime permission flow, whose answer arrives in
 * onRequestPermissionsResult. Lifecycle callbacks forward pause and resume to the WebView and
 * cookie syncing, and the resumed flag gates dialogs.
 */
package com.mivorio.dev614087.app991435;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website748664 extends MivorioActivity {
	
	/**
	 * -1 means not yet set; onCreate then takes the theme from AppInfo.
	 */
	int themeId = -1;
	WebView webView;
	MenuItem refreshItem;
	
	/**
	 * URL of the page last started, never about:blank, so refresh and retry can return to the real
	 * page after an error blanks the view.
	 */
	private String currentUrl;
	/**
	 * resumed gates the offline dialog; pageLoading lets a menu created mid-load still show the
	 * loading action view.
	 */
	private boolean resumed, pageLoading;
	private int pendingCode = -1;
	
	private static String[] locationPermissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	private boolean customSchemeHandling = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Pending page location request, held while the runtime permission request is in flight;
	 * onRequestPermissionsResult clears both after answering.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	
	private final class NavigationClient extends WebViewClient {
		
		/**
		 * Last URL seen by handleUri, used to recover when the page asks for about:blank.
		 */
		String lastUrl = "";
		
		/**
		 * Records the URI, then starts the intent built for it; returns false and shows a toast if
		 * building or starting throws, such as when no app handles it.
		 */
		private boolean launchIntentForUri(Uri uri, String scheme) {
			
			lastUrl = uri.toString();

			try {
				Intent intent = IntentLauncher.buildIntent(uri, scheme);
				startActivity(intent);
			} catch (Exception ex) {
				Toast toast = Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT);
				toast.show();
				return false;
			}
			
			return true;
		}
		
		/**
		 * Same as above for a plain action plus URI; a messageId of 0 suppresses the failure
		 * toast.
		 */
		private boolean launchExternal(String action, Uri uri, int messageId) {
			
			lastUrl = uri.toString();

			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
			} catch (Exception ex) {
				if (messageId != 0) {
					Toast toast = Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT);
					toast.show();
				}
				return false;
			}
			
			return true;
		}
		
		/**
		 * Returns true when the link is handled here and the WebView must not load it, false to
		 * let the WebView load it. Checks run in order: app links, then fixed schemes each sent to
		 * an outside app, then the custom scheme branch, then the asset and about:blank cases.
		 */
		private boolean handleUri(WebView view, Uri uri) {
			final String scheme = uri.getScheme();
			String urlString = uri.toString();
			
			if (UriChecks.isAppLink(uri)) {
				if (!IntentLauncher.openAppLink(Website748664.this, uri)) {
					Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.describe(uri)), Toast.LENGTH_SHORT);
					toast.show();
				}
				lastUrl = uri.toString();
				return true;
			}

			if ("tel".equals(scheme)) {
				launchExternal(Intent.ACTION_DIAL, UriIntents.withOptions(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			// SMS links come here only when custom scheme handling is off; otherwise they fall
			// through to the branch below.
			if (!customSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchIntentForUri(UriIntents.withOptions(uri, 5432), scheme);
				return true;
			}
			if ("mailto".equals(scheme)) {
				launchExternal(Intent.ACTION_VIEW, UriIntents.withOptions(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			if ("geo".equals(scheme)) {
				launchExternal(Intent.ACTION_VIEW, UriIntents.withOptions(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			if ("market".equals(scheme)) {
				launchExternal(Intent.ACTION_VIEW, UriIntents.withOptions(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			if ("vnd.youtube".equals(scheme)) {
				launchExternal(Intent.ACTION_VIEW, UriIntents.withOptions(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			
			// Web URIs still load in the WebView; any other URI is converted and opened outside.
			// If anything throws, the toast names the converted URI when conversion succeeded,
			// else the original one.
			if (customSchemeHandling) {
				Uri launchUri = null;
				try {
					if (UriChecks.isWebUri(uri)) {
						lastUrl = urlString;
						return false;
					}
					launchUri = UriIntents.toLaunchUri(uri);
					urlString = launchUri.toString();
					try {
						IntentLauncher.openUrl(view.getContext(), urlString);
					} catch (ActivityNotFoundException e) {
						Toast toast = Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT);
						toast.show();
					}
					lastUrl = urlString;
					return true;
				} catch (Exception e) {
					String message;
					String failedUrl = uri.toString();
					if (UriChecks.isWebUri(uri))
						message = getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.describe(uri)));
					else if (launchUri != null) {
						message = getString(R.string.failed_to_open_url, UriChecks.describe(launchUri));
						failedUrl = urlString;
					} else
						message = getString(R.string.failed_to_open_url, UriChecks.describe(uri));
					Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
					toast.show();
					lastUrl = failedUrl;
					return true;
				}
			}
			
			if ("file:///android_asset/webkit/".equals(urlString))
				return false;
			
			// On about:blank, re-direct back to the last URL.
			if ("about:blank".equalsIgnoreCase(urlString)) {
				// Example: after a mailto link opened a mail app, a later about:blank request
				// reruns handleUri on that mailto URI; for an http page it reloads that page in
				// the WebView instead.
				Uri previousUri = Uri.parse(lastUrl);
				boolean schemeArbitrary = false;
				if (previousUri != null) {
					String previousScheme = previousUri.getScheme();
					schemeArbitrary = "mivorio".equals(previousScheme) || "tel".equals(previousScheme) || "mailto".equals(previousScheme) || "geo".equals(previousScheme)
							|| "market".equals(previousScheme) || "vnd.youtube".equals(previousScheme) || "sms".equals(previousScheme) || "smsto".equals(previousScheme);
				}
				if (schemeArbitrary)
					handleUri(view, previousUri);
				else
					view.loadUrl(lastUrl);
				return true;
			}
			
			lastUrl = urlString;
			return false;
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Null or empty URLs are consumed so the WebView loads nothing.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			
			Uri uri = Uri.parse(url);
			return handleUri(view, uri);
		}
		
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
			return handleUri(view, uri);
		}
		
		private void showOfflineDialog(final WebView view, String url) {
			// Only errors for the page itself count; a failing sub-resource whose URL differs from
			// currentUrl is ignored.
			if (currentUrl == null || !currentUrl.equals(url))
				return;

			// Blank the view first
			view.loadUrl("about:blank");
			
			// Show dialog only when app on screen
			if (resumed && !isFinishing()) {
				android.support.v7.app.AlertDialog.Builder dlg = new android.support.v7.app.AlertDialog.Builder(Website748664.this);
				dlg.setTitle("No Internet connection");
				dlg.setMessage("Please check your connection and try again.");
				DialogInterface.OnClickListener retryHandler = new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Retries currentUrl because the view now shows about:blank.
						if (currentUrl != null)
							view.loadUrl(currentUrl);
					}
				};
				DialogInterface.OnClickListener cancelHandler = new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				};
				dlg.setPositiveButton("Retry", retryHandler);
				dlg.setNegativeButton("Cancel", cancelHandler);
				dlg.create().show();
			}
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showOfflineDialog(view, failingUrl);
		}
		
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			showOfflineDialog(view, request.getUrl().toString());
		}
		
		@TargetApi(Build.VERSION_CODES.O)
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Returning true keeps the app running after the renderer dies; the dead WebView is
			// destroyed and the field nulled, which the null checks elsewhere rely on.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		@Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }	
		
		@Override public void onLoadResource(WebView view, String url) { }
		@Override
		public void onPageFinished(WebView view, String url) {
			// Collapsing the refresh item ends the loading indicator that updateRefreshItem
			// expanded in onPageStarted.
			pageLoading = false;
			if (refreshItem != null)
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			CookieSyncManager.getInstance().sync();
			
			// Once the blank page from an error finishes, history is cleared so back does not step
			// through it.
			if (url.equals("about:blank"))
				view.clearHistory();
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (!url.equals("about:blank"))
				currentUrl = url;

			pageLoading = true;
			updateRefreshItem();
		}
		
	}
	
	private final class ChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url,
				String databaseIdentifier, long currentQuota,
				long estimatedSize, long totalUsedQuota,
				WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, for example 10 MB for a 5 MB estimate.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// The third argument false means the decision is not retained, so the page is asked
			// about again next time.
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}
			if (ContextCompat.checkSelfPermission(Website748664.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
			    && ContextCompat.checkSelfPermission(Website748664.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				callback.invoke(origin, true, false);
				return;
			}
			
			// Keep callback reference for later permission request
			geoCallback = callback;
			geoOrigin = origin;
			
			boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(Website748664.this, Manifest.permission.ACCESS_FINE_LOCATION)
				|| ActivityCompat.shouldShowRequestPermissionRationale(Website748664.this, Manifest.permission.ACCESS_COARSE_LOCATION);
			// With no rationale to show, ask straight away; request code 1 is what
			// onRequestPermissionsResult matches.
			if (!showRationale) {
		        ActivityCompat.requestPermissions(Website748664.this, locationPermissions, 1);
				return;
			}

			// Do the ask dance. Explain why the permission is needed, then ask.
			String msg = getString(R.string.location_permission_request);
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
				        ActivityCompat.requestPermissions(Website748664.this, locationPermissions, 1);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						geoCallback.invoke(geoOrigin, false, false);
						break;
					}
				}
			};
			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					// Dismissing the dialog without a button denies the request.
					geoCallback.invoke(geoOrigin, false, false);
				}
			};
			
			(new android.support.v7.app.AlertDialog.Builder(Website748664.this)).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
		}
	}
	
	public Website748664() {
	}
	
	/**
	 * Calls a public no-argument WebView method by name through reflection; lookup or invocation
	 * failures are ignored, and nothing happens once webView is null.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Method m = WebView.class.getMethod(methodName);
				m.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) { 
			} catch (InvocationTargetException e) { 
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		
		invokeWebViewMethod("onPause");
		
		CookieSyncManager.getInstance().stopSync();
		// Clearing resumed stops the offline dialog from showing while the screen is paused.
		resumed = false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		invokeWebViewMethod("onResume");

		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null)
			webView.saveState(outState);
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	private static MivorioActivity.ParentHelper reachabilityHelper = new MivorioActivity.ParentHelper();
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable() {
		return reachabilityHelper.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website748664_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.load(this, findViewById(R.id.contentAdLayout));
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (themeId == -1)
			themeId = AppInfo.getThemeId(this);		
		setToolbarTitle(R.string.Website748664_activity_title);

		// Must run before the getInstance calls in onResume, onPause and onPageFinished, which
		// fail if no instance was created.
		CookieSyncManager.createInstance(this);
		
		webView = findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new NavigationClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		
		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		String dbPath = "/data/data/" + getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(dbPath);
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed content mode and third-party cookie settings exist only from Lollipop on.
		if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// Downloads are offered to an app that views the MIME type; if none exists the URL is
		// passed to IntentLauncher.openUrl instead.
		webView.setDownloadListener(new DownloadListener() {
			
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
			        long contentLength) {

				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch(ActivityNotFoundException ex) {
					IntentLauncher.openUrl(webView.getContext(), url);
				}

			}
		});
		
		// Check for sub-Url being requested
		String initUrl = "";
		Intent intent = getIntent();
		if (intent != null) {
			String pageUrl = intent.getStringExtra("com.mivorio.dev614087.app991435.NAVIGATION_PAGE");
			if (pageUrl != null && !pageUrl.equals(""))
				initUrl = "file:///android_asset/Website748664" + pageUrl;
		}

		// Precedence: an asset page from the extra, then saved WebView state, then the default URL
		// resource.
		if (initUrl != null && !initUrl.equals("")) {
			// Load specific page
			webView.loadUrl(initUrl);
		} else if (savedInstanceState != null) {
			// Restore state
	        webView.restoreState(savedInstanceState);
		} else {
			// Load default URL
			String url = getString(R.string.Website748664_webview_content);
			webView.loadUrl(url);
		}
		
		// Load adverts
		AdLoader.load(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		
		refreshItem = menu.findItem(R.id.refresh);
		// The menu can be built after a load already started, so the loading indicator is applied
		// now.
		if (pageLoading)
			updateRefreshItem();

		return super.onCreateOptionsMenu(menu);
	}
	
	protected final void updateRefreshItem() { if (refreshItem != null) android.support.v4.view.MenuItemCompat.expandActionView(refreshItem); };

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Intercept back key
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId())
		{
		case R.id.refresh:
			if (webView != null)
			{
				// Load specific page
				if (currentUrl != null)
					webView.loadUrl(currentUrl);
				else
					webView.reload();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
		// Other request codes, or results with no pending page request, go to the superclass.
		if (code != 1 || geoCallback == null || geoOrigin == null) {
			super.onRequestPermissionsResult(code, permissions, grantResults);
			return;
		}
		
		boolean granted = false;
		// Granted only if every result is granted; an empty result array, as on an interrupted
		// request, counts as denied. Example: granted then denied gives false.
		if (grantResults.length > 0) {
			granted = false;
			for (int result : grantResults) {
				if (result == PackageManager.PERMISSION_GRANTED)
					granted = true;
				else {
					granted = false;
					break;
				}
			}
		}
		
		// Location permission result
		geoCallback.invoke(geoOrigin, granted, false);
		geoCallback = null;
		geoOrigin = null;
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

}
