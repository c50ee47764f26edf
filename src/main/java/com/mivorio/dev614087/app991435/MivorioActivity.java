/*
 * Page setup runs in a fixed order: the subclass's setContentView() hook, then the toolbar lookup
 * and the Up arrow in onCreate, then the toolbar colour callback in onPostCreate after the
 * subclass's own onCreate, and last onDelayedAdLoad from a post to the decor view. Up presses go
 * through one static ParentHelper, which reads getParentClassNamesArray() from the page and keeps
 * no state of its own. The parent it finds is brought back with clear-top flags, and this page
 * finishes. Subclasses must supply the abstract hooks and may override the empty ones.
 */
package com.mivorio.dev614087.app991435;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every page. onCreate sets the page's content view through the setContentView() hook,
 * makes the layout's toolbar the action bar and shows the Up arrow when the parent (the first
 * reachable class of getParentClassNamesArray()) can be started. Once the page has built its views
 * it reports the toolbar colour to onToolbarSwatchReady; once it is shown it calls onDelayedAdLoad.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/**
	 * Stateless, so one instance serves every page.
	 */
	private static ParentHelper upHelper = new ParentHelper();

	private Toolbar toolbar;

	/**
	 * Finds the Up target of a page: the first class of its getParentClassNamesArray() that is an
	 * activity of this app. The theme name is the look the caller asks for; this app has one
	 * theme, so it does not change the answer.
	 */
	public static class ParentHelper {

		public ParentHelper() {
		}

		public boolean isReachable(Activity activity, String themeName) {
			return findParent(activity) != null;
		}

		ComponentName findParent(Activity activity) {
			// The cast needs activity to be a MivorioActivity; names are tried in array order, so
			// with {"A", "B"} and only B declared the result is B.
			for (String className : ((MivorioActivity)activity).getParentClassNamesArray()) {
				ComponentName parent = new ComponentName(activity, className);
				try {
					// Used only as an existence check: it throws NameNotFoundException for a class
					// not declared as an activity of this package, and the loop then tries the
					// next name.
					activity.getPackageManager().getActivityInfo(parent, 0);
					return parent;
				} catch (PackageManager.NameNotFoundException e) {
				}
			}
			// With no declared parent, onOptionsItemSelected falls through to the default
			// handling.
			return null;
		}
	}

	public MivorioActivity() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before findViewById below, which searches the view this sets.
		setContentView();

		toolbar = isToolbarEnabled() ? findViewById(R.id.toolbar) : null;
		if (toolbar != null)
			setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null && isParentReachable())
			actionBar.setDisplayHomeAsUpEnabled(true);

		// Runs once the window is attached, i.e. when the page is shown.
		getWindow().getDecorView().post(new Runnable() {

			@Override
			public void run() {
				onDelayedAdLoad();
			}
		});
	}

	/**
	 * The page's own onCreate has built its views, and its service connection has not arrived yet:
	 * the page's indicator updates then paint over the swatch's plain colours.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Stays -1 when the toolbar is off or its background is not a plain colour, such as an
		// image or gradient drawable.
		int swatch = -1;
		Drawable background = toolbar != null ? toolbar.getBackground() : null;
		if (background instanceof ColorDrawable)
			swatch = ((ColorDrawable)background).getColor();
		// -1 as text colour: the page takes it from the toolbar theme.
		onToolbarSwatchReady(swatch, -1);
	}

	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	public void onDelayedAdLoad() {
	}

	/** swatchColor is the toolbar's colour, -1 when it has none; textColor -1 = the theme's. */
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/** The base has no menu items of its own, so there is nothing to add for addCommonItems. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			ComponentName parent = upHelper.findParent(this);
			if (parent != null) {
				// Back to the parent's instance below this page, not a new one on top.
				Intent intent = new Intent().setComponent(parent);
				// CLEAR_TOP finishes the pages above the parent; SINGLE_TOP hands the intent to
				// that existing parent through onNewIntent instead of recreating it.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				// CLEAR_TOP only removes this page when the parent sits below it in the task;
				// finishing also covers the case where it did not.
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}
}
