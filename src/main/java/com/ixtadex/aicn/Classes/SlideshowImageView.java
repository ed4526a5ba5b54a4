/*
 * Gives an image view the full height it is offered and a width that keeps the drawable's aspect
 * ratio.
 */
package com.ixtadex.aicn.Classes;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SlideshowImageView extends ImageView {

	public SlideshowImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec) {
	    Drawable img = getDrawable();
	    if (img != null) {
	        float imageAspect = (float)img.getIntrinsicWidth() / img.getIntrinsicHeight();
	        int viewHeight = MeasureSpec.getSize(heightMeasureSpec);
	        // The offered width is ignored. For example, a 400x300 drawable gives an aspect of
	        // 1.333; with a height of 600, the width is ceil(800) = 800.
	        setMeasuredDimension((int)Math.ceil(imageAspect*viewHeight), viewHeight);
	    } else {
	        // With no drawable there is no aspect ratio, so normal ImageView measuring applies.
	        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    }
	}


}
