/*
 * Tints an ImageView's image with a colour filter picked from a ColorStateList for the view's
 * current drawable state. The list comes from the tintColor attribute at inflation or from
 * setTintList later, and drawableStateChanged re-applies it so states such as pressed or focused
 * get their own colour.
 */
package com.mivorio.dev614087.app991435;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

	private ColorStateList tintList;
	/**
	 * SRC_IN keeps the image's alpha and replaces its colour with the tint, so transparent pixels
	 * stay transparent.
	 */
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
	
	public TintableImageView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		loadAttributes(ctx, attrs, 0);
	}

	public TintableImageView(Context ctx, AttributeSet attrs, int defStyle) {
		super(ctx, attrs, defStyle);
		loadAttributes(ctx, attrs, defStyle);
	}    
	
	private void applyTint() {
		if (tintList != null)
		{
	    	// Transparent is the fallback when no entry in the list matches the current drawable
	    	// state.
	    	int color = tintList.getColorForState(getDrawableState(), Color.TRANSPARENT);
	    	setColorFilter(color, tintMode);
		}
	}
	
	private void loadAttributes(Context context, AttributeSet set, int styleId) {
		if (context == null)
			return;
		try {
			TintTypedArray arr = TintTypedArray.obtainStyledAttributes(context, set, R.styleable.TintableImageView, styleId, 0);
	    
		    int resourceId = arr.getResourceId(R.styleable.TintableImageView_tintColor, 0);
		    // A resource reference is resolved through AppCompatResources so colour state list XML
		    // works on older platforms; otherwise an inline colour value is read.
		    if (resourceId != 0)
		    	tintList = AppCompatResources.getColorStateList(context, resourceId);
		    else
		    	tintList = arr.getColorStateList(R.styleable.TintableImageView_tintColor);
		    
		    arr.recycle();
	    
		    applyTint();
		} catch (Resources.NotFoundException e) {
		}

	}
	
	public final void setTintList(ColorStateList newTintList, PorterDuff.Mode newTintMode) {
		tintList = newTintList;
		tintMode = newTintMode;
		
		// A null list clears any existing filter instead of tinting.
		if (newTintList != null) {
	    	int color = newTintList.getColorForState(getDrawableState(), Color.TRANSPARENT);
	    	super.setColorFilter(color, newTintMode);
	    	invalidate();
		}
		else
			super.clearColorFilter();
	}
	
	@Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Colour filter needs to change state to match
        if (tintList != null && tintList.isStateful())
            applyTint();
    }
	
}
