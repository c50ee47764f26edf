/*
 * Hands showDialog, dismissDialog and removeDialog of every activity in its sandbox back to
 * Activity's own code in place of ShadowActivity's list. Each override builds a reflector over the
 * real activity and calls the matching @Direct method, which runs the framework method itself.
 */
package com.mivorio.dev614087.app991435;

import android.app.Activity;
import android.os.Bundle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

/**
 * Android's own managed dialogs for the page tests (not a test). Robolectric's ShadowActivity keeps
 * them in a list of its own: it prepares a dialog only when it creates it, removeDialog does not
 * dismiss, and none is saved across recreate(). This shadow leaves showDialog, dismissDialog and
 * removeDialog to Activity's code. Use it as
 * {@code @Config(shadows = RealManagedDialogs.class, instrumentedPackages = RealManagedDialogs.SANDBOX)}:
 * an Activity shadow only holds in a sandbox where every activity was made with it, and the
 * (empty) package named by SANDBOX gives the classes that use it a sandbox of their own.
 */
@Implements(Activity.class)
public class RealManagedDialogs extends ShadowActivity {
	/**
	 * The name of a package with no classes; listing it as instrumented gives the test classes
	 * that use this shadow a sandbox of their own.
	 */
	public static final String SANDBOX = "com.mivorio.dev614087.app991435.realdialogs";

	@RealObject
	private Activity real;

	@ForType(Activity.class)
	interface ActivityDialogs {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		return Reflector.reflector(ActivityDialogs.class, real).showDialog(id, args);
	}

	@Implementation
	@Override
	protected void dismissDialog(int id) {
		Reflector.reflector(ActivityDialogs.class, real).dismissDialog(id);
	}

	@Implementation
	@Override
	protected void removeDialog(int id) {
		Reflector.reflector(ActivityDialogs.class, real).removeDialog(id);
	}
}
