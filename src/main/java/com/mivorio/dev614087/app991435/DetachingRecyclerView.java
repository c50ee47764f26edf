/*
 * A RecyclerView that drops its adapter whenever it leaves the window, so a detached list keeps no
 * adapter reference.
 */
package com.mivorio.dev614087.app991435;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
{
	public DetachingRecyclerView(final Context context)
	{
		super(context);
	}

	public DetachingRecyclerView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
	}

	public DetachingRecyclerView(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();

		// Passing true makes the swap remove and recycle the current item views; after
		// re-attaching, the view has no adapter until one is set again.
		swapAdapter(null, true);
	}
}
