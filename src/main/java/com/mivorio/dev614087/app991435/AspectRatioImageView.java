package com.mivorio.dev614087.app991435;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Adjusts the measured width and/or height of a view that extends {@link ImageView} such that the aspect ratio
 * of the image is maintained so the image is not distorted. The image can be resized to be as large as (or larger
 * than) the measured width and/or height, or it can be resized to be as small as (or smaller than) the measured
 * height and/or width. Optionally, the maximum available width and/or height can be limited by a specified (effective)
 * *display* aspect ratio for this view or for one of its ancestors. 
 */
public class AspectRatioImageView extends ImageView {

	/**
	 * Bit 0 of the styled flag sets adjustWidth and bit 1 sets adjustHeight, so a value of 3
	 * adjusts both and 0 measures like a plain ImageView.
	 */
	private final boolean adjustHeight;
	private final boolean adjustWidth;

	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;
	
	/**
	 * Construct a new instance.
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Construct a new instance.
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // int value, where bit 0 means adjust-width and bit 1 means adjust-height
        int adjustDimensions = a.getInt(R.styleable.AspectRatioImageView_adjust, 0);
        adjustWidth = (adjustDimensions & 0x01) == 0x01;
        adjustHeight = (adjustDimensions & 0x02) == 0x02;
        // -1 means no ancestor is looked up, whatever the two ratios are.
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_parentWidthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_parentHeightRatio, 1.0f);
        a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int dW = getPaddingLeft() + getPaddingRight();
		int dH = getPaddingTop() + getPaddingBottom();

		// Sizes exclude padding so the scale applies to the drawable alone; padding is added back
		// when the exact specs are built.
		double d_widthSize = (double)MeasureSpec.getSize(widthMeasureSpec) - (double)dW;
		double d_heightSize = (double)MeasureSpec.getSize(heightMeasureSpec) - (double)dH;
		
		// constrain by the parent view's width and height (if a parent view with a valid size is found in the
		// view hierarchy) multiplied by the parent-width-ratio and parent-height-ratio
		if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			ViewParent par = getParent();
			// Stops at the first ancestor with the given id, or at the root, whose parent is not a
			// View.
			while (par instanceof View) {
				View parV = (View)par;
				if (parV.getId() == parentId) {
					ViewGroup.LayoutParams layoutParams = parV.getLayoutParams();
					if (layoutParams != null) {
						// A fixed layout width is preferred to the measured one, e.g. 400px * 0.5
						// - 20px padding leaves 180px.
						double parentWidth = (layoutParams.width > 0 ? (double)layoutParams.width : (double)parV.getMeasuredWidth()) * widthRatio - (double)dW;
						double parentHeight = (layoutParams.height > 0 ? (double)layoutParams.height : (double)parV.getMeasuredHeight()) * heightRatio - (double)dH;

						// The ancestor only ever shrinks the space; a non-positive limit, such as
						// from an ancestor not yet measured, is ignored.
						if (parentWidth > 0.0 && d_widthSize > parentWidth) {
							d_widthSize = parentWidth;
						}
						if (parentHeight > 0.0 && d_heightSize > parentHeight) {
							d_heightSize = parentHeight;
						}
					}
					break;
				}
				par = parV.getParent();
			}
		}
		
		Drawable d = getDrawable();
		if (d != null) {
			// ADJUST_VIEW_BOUNDS bits
			if (adjustWidth && adjustHeight) {
				double dW2 = (double) d.getIntrinsicWidth();
				double dH2 = (double) d.getIntrinsicHeight();
				// Drawables with no intrinsic size report -1 (colors, for example) and fall back
				// to normal measuring.
				if (dW2 > 0.0 && dH2 > 0.0) {
					// The smaller scale keeps both sides inside the space: a 200x100 image in
					// 300x300 gives min(1.5, 3) = 1.5, so 300x150 plus padding.
					double scale = Math.min(Math.abs(d_widthSize / dW2), Math.abs(d_heightSize / dH2));
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int)(0.5 + dW2 * scale) + dW, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int)(0.5 + dH2 * scale) + dH, MeasureSpec.EXACTLY));
				} else {
					// make no assumptions
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustWidth) {
				double dW2 = (double) d.getIntrinsicWidth();
				if (dW2 > 0.0) {
					double dH2 = (double) d.getIntrinsicHeight();
					// Height follows the available width, e.g. 300 wide for a 200x100 image gives
					// 150 plus vertical padding.
					double preferredHeight = d_widthSize * dH2 / dW2;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(0.5 + preferredHeight) + dH, MeasureSpec.EXACTLY));
				} else {
					// make no assumptions
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustHeight) {
				double dH2 = (double) d.getIntrinsicHeight();
				if (dH2 > 0.0) {
					double dW2 = (double) d.getIntrinsicWidth();
					// Width follows the available height, e.g. 150 high for a 200x100 image gives
					// 300 plus horizontal padding.
					double preferredWidth = d_heightSize * dW2 / dH2;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(0.5 + preferredWidth) + dW, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					// make no assumptions
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				// ADJUST_VIEW_BOUNDS not specified
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
