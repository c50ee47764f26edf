/*
 * Builds the custom views inside a Robolectric activity, measures them with exact specs and checks
 * the sizes they choose, their colour filters and how they drop their adapter. It also checks that
 * Glide's manifest parser finds GlideConfiguration and that Glide then prefers ARGB_8888 decoding.
 */
package com.mivorio.dev614087.app991435;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;
import java.lang.reflect.Method;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The custom views and the Glide module: AspectRatioImageView, TintableImageView, DetachingRecyclerView, GlideConfiguration. */
@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * Sets the adjust attribute, and optionally a parent id of android:id/content with a width
	 * ratio, then gives the view a 200x100 bitmap at the display density so that its aspect ratio
	 * is 2:1, with 10 px padding on every side (20 per dimension).
	 */
	private AspectRatioImageView aspectView(String adjust, String parentRatio) {
		Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
		if (parentRatio != null) {
			attrs.addAttribute(R.attr.parentId, "@android:id/content").addAttribute(R.attr.parentWidthRatio, parentRatio);
		}
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
		BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
		drawable.setTargetDensity(activity.getResources().getDisplayMetrics().densityDpi);
		view.setImageDrawable(drawable);
		view.setPadding(10, 10, 10, 10);
		return view;
	}

	/**
	 * Both specs are EXACTLY, yet the assertions show the view choosing other sizes along its
	 * adjusted axis.
	 */
	private static void measure(View view, int width, int height) {
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
	}

	@Test
	public void aspectRatioImageViewFollowsItsDrawableForEachAdjustFlag() {
		// "width" keeps the width: 320 - 20 = 300 px of content gives a 150 px image, plus 20
		// padding = 170.
		AspectRatioImageView width = aspectView("width", null);
		measure(width, 320, 500);
		assertEquals(320, width.getMeasuredWidth());
		assertEquals(150 + 20, width.getMeasuredHeight());

		// "height" keeps the height: 170 - 20 = 150 px of content gives a 300 px image width, plus
		// 20 padding = 320.
		AspectRatioImageView height = aspectView("height", null);
		measure(height, 500, 170);
		assertEquals(300 + 20, height.getMeasuredWidth());
		assertEquals(170, height.getMeasuredHeight());

		// With both flags and a 320x320 spec, the result matches the width case: 320x170.
		AspectRatioImageView both = aspectView("width|height", null);
		measure(both, 320, 320);
		assertEquals(320, both.getMeasuredWidth());
		assertEquals(170, both.getMeasuredHeight());
	}

	@Test
	public void aspectRatioImageViewIsCappedByItsParentLimit() {
		// The parent is 400 px wide and carries the id that the view's parentId attribute points
		// to.
		FrameLayout parent = new FrameLayout(activity);
		parent.setId(android.R.id.content);
		parent.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		AspectRatioImageView view = aspectView("width|height", "0.5");
		parent.addView(view);
		measure(view, 320, 320);
		// 400 * 0.5 - 20 padding leaves 180 for the drawable: 180x90 plus padding
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(110, view.getMeasuredHeight());
	}

	@Test
	public void tintableImageViewTakesTheColourOfTheCurrentState() {
		// A tintColor attribute alone already sets an SRC_IN filter in that colour.
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.tintColor, "#FF00FF00").build();
		TintableImageView view = new TintableImageView(activity, attrs);
		assertEquals(new PorterDuffColorFilter(0xFF00FF00, PorterDuff.Mode.SRC_IN), view.getColorFilter());

		// A ColorStateList takes the first state set that matches, and the empty set matches
		// anything, so blue applies until the view is pressed.
		ColorStateList states = new ColorStateList(
				new int[][] { { android.R.attr.state_pressed }, {} }, new int[] { Color.RED, Color.BLUE });
		view.setTintList(states, PorterDuff.Mode.SRC_IN);
		assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN), view.getColorFilter());
		view.setPressed(true);
		assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), view.getColorFilter());
	}

	@Test
	public void detachingRecyclerViewDropsItsAdapter() {
		// Adding the recycler to a window and removing it again detaches it, after which its
		// adapter is gone.
		DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
		recycler.setLayoutManager(new LinearLayoutManager(activity));
		recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) { return new RecyclerView.ViewHolder(new View(activity)) {}; }
			@Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {}
			@Override public int getItemCount() { return 1; }
		});
		FrameLayout root = new FrameLayout(activity);
		activity.setContentView(root);
		root.addView(recycler);
		root.removeView(recycler);
		assertNull(recycler.getAdapter());
	}

	@Test
	public void glideFindsTheModuleInTheManifestAndDecodesArgb8888() throws Exception {
		// Exactly one GlideModule is declared in the manifest, and it is GlideConfiguration.
		List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
		assertEquals(1, modules.size());
		assertTrue(modules.get(0) instanceof GlideConfiguration);

		// getDecodeFormat is not public, so it is reached by reflection on the Glide singleton for
		// the application.
		Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
		getDecodeFormat.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(Glide.get(RuntimeEnvironment.getApplication())));
	}
}
