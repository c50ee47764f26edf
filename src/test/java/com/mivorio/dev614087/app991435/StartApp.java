/*
 * Launches the app under Robolectric for a look at one screen. It fixes the media info for every
 * source, creates one AudioService and answers bindService with its binder, then builds the chosen
 * activity. runStartedServices then hands each started intent to its service before the screen is
 * read. The decor view is walked to print visible texts and drawn into a bitmap written as a PNG;
 * NATIVE graphics mode makes draw produce real pixels, at the size given by the w360dp-h640dp
 * qualifier.
 */
package com.mivorio.dev614087.app991435;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start command, not a test (its name does not end in Test, so test runs leave it out):
 * starts the manifest's launcher activity, or the page named by -Dpage=NAME, with Robolectric as
 * its host, prints the texts on the screen and writes a picture of it to target/start-NAME.png.
 *
 *   mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dpage=Website748664]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

	@Test
	public void start() throws Exception {
		// Robolectric's media player plays only sources it knows: every source is a 3-minute track.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));

		Application app = RuntimeEnvironment.getApplication();
		// Robolectric answers every bindService with one binder: that of the service the pages bind,
		// the player, created as Android would create it.
		AudioService player = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				player.onBind(new Intent()));
		String page = System.getProperty("page", "");
		// Without -Dpage the manifest's launch intent is used; otherwise NAME is a class in the
		// app's package, so -Dpage=Website748664 opens the app package plus ".Website748664".
		Intent intent = page.isEmpty() ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
				: new Intent().setClassName(app, app.getPackageName() + "." + page);
		// Throws if the name is not a class or not an Activity, ending the run.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup takes the activity through create, start and resume and makes it visible.
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		// Called after setup, since the activity starts its services while it comes up.
		runStartedServices(app, player);

		View screen = activity.getWindow().getDecorView();
		System.out.println("Screen of " + type.getSimpleName() + ":");
		printTexts(screen);
		// The decor view has its laid-out size by now; a width or height of 0 would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// A relative path, so the file lands under target in the working directory.
		File png = new File("target", "start-" + type.getSimpleName() + ".png");
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + png.getAbsolutePath());
	}

	/**
	 * Robolectric runs no started service: each intent the app starts goes to its service, as
	 * Android would hand it over. The bound player takes its own; another service (a playlist
	 * manager) is created and started, and its worker is given up to a minute in all to finish.
	 * The main looper runs in between, so that the page gets the services' broadcasts.
	 */
	private static void runStartedServices(Application app, AudioService player) throws Exception {
		// One deadline for all services: a minute in all, not one each.
		long end = System.currentTimeMillis() + 60000;
		shadowOf(Looper.getMainLooper()).idle();
		// Idling after each intent lets broadcasts be delivered and further starts queue up; the
		// loop ends when no started intent is left.
		for (Intent intent; null != (intent = shadowOf(app).getNextStartedService()); shadowOf(Looper.getMainLooper()).idle()) {
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			if (AudioService.class == type) {
				// The same instance whose binder bindService returns, so bound calls and started
				// intents reach one player.
				player.onStartCommand(intent, 0, 1);
			} else {
				Service service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().startCommand(0, 1).get();
				// Polls every 50 ms until the service stops itself or the deadline passes; a
				// service that never stops only uses up the time left.
				while (!shadowOf(service).isStoppedBySelf() && (System.currentTimeMillis() < end))
					Thread.sleep(50);
			}
		}
	}

	private static void printTexts(View view) {
		// isShown is false for a hidden view or any view under a hidden parent, so a hidden
		// subtree is skipped whole.
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView)view).getText().length() > 0)
			System.out.println("  " + ((TextView)view).getText());
		// Robolectric draws no web content: name what the page shows instead.
		if (view instanceof WebView)
			System.out.println("  [web page " + shadowOf((WebView)view).getLastLoadedUrl() + "]");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				printTexts(((ViewGroup)view).getChildAt(i));
	}
}
