package com.ixtadex.aicn.Classes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Image view with one-finger pan and two-finger pinch zoom. The total scale is baseScale (finished
 * pinches) times pinchScale (the pinch in progress).
 */
public class ZoomPanImage extends ImageView {
	
	private Bitmap bitmap;
	private float viewWidth;
	private float viewHeight;
	private float translateX;
	private float translateY;
	private float downX;
	private float downY;
	private float midX;
	private float midY;
	private double initialSpan;
	private float pinchScale = 1.0f;
	private float baseScale = 1.0f;
	private float imageAspect;
	private float viewAspect;
	private float overflowX;
	private float overflowY;

	public ZoomPanImage(Context context) {
		super(context);
	}

	public ZoomPanImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ZoomPanImage(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void onDraw(Canvas canvas) { 

		canvas.save();
		
		if(bitmap != null){
			
			float scale = pinchScale * baseScale;
			
			// Translation is clamped so the image keeps covering the view. The bounds treat the
			// image as height-fitted and centred, hiding overflowX on each side.
			if(imageAspect > viewAspect){
				//translateX && scale
			
				//Max right position
				float xMax = viewWidth - (viewHeight * imageAspect) * scale + overflowX * scale;
				if(translateX < xMax)
					translateX = xMax;
				
				float yMax = viewHeight - viewHeight * scale;
				if(translateY < yMax)
					translateY = yMax;
				
				//Max left position
				if(translateX > overflowX * scale)
					translateX = overflowX * scale;
				
				if(translateY > 0)
					translateY = 0;
				
			}else{
				
				//Max right position
				float xMax = viewWidth - viewWidth * scale;
				if(translateX < xMax)
					translateX = xMax;
				
				float yMax = viewHeight - (viewWidth / imageAspect) * scale + overflowY * scale;
				if(translateY < yMax)
					translateY = yMax;
				
				//Max left position
				if(translateX > 0)
					translateX = 0;
				
				if(translateY > overflowY * scale)
					translateY = overflowY * scale;
				
			}
			
			canvas.translate(translateX, translateY);
			if (scale != 1.0)
			    canvas.scale(scale, scale, 0, 0);
		}
		super.onDraw(canvas);
		
		canvas.restore();   
	}	

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Masking strips the pointer index, so the pointer actions match whichever finger moved.
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		int pointerCount = event.getPointerCount();
		
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downY = event.getY();
				break;
				
			case MotionEvent.ACTION_POINTER_DOWN:
				// Only the second finger starts a pinch. Its midpoint and span are the reference
				// for later moves.
				if (pointerCount == 2) {
					float x0 = event.getX(0);
				    float x1 = event.getX(1);
				    float y0 = event.getY(0);
				    float y1 = event.getY(1);
					
					midX = (x0 + x1) / 2;
			        midY = (y0 + y1) / 2;
			        
			        float spanX = x1 - x0;
			        float spanY = y1 - y0;
			        initialSpan = Math.sqrt(spanX * spanX + spanY * spanY);
				}
				break;
				
			case MotionEvent.ACTION_MOVE:
				// Panning  mode with one finger
				if(pointerCount == 1){
					float pointerX = event.getX();
					float pointerY = event.getY();
					
					//translate the canvas
					translateX += pointerX - downX;
					translateY += pointerY - downY;
					
					downX = pointerX;
					downY = pointerY;
					
					//Redraw the canvas
					invalidate();
					
				// Zooming mode with two finger pinch
				}else if(pointerCount == 2){
					
					//Get positions of the two fingers
					float x0 = event.getX(0);
				    float x1 = event.getX(1);
				    float y0 = event.getY(0);
				    float y1 = event.getY(1);
				    
				    //Get the center point between the two fingers
				    float middleX = (x0 + x1) / 2;
				    float middleY = (y0 + y1) / 2;
				    
				    //Move the canvas by M (difference between midpoints last time and now)
				    translateX += middleX - midX;
				    translateY += middleY - midY;

				    //Set the new mid point as the old one (for next time)
			        midX = middleX;
			        midY = middleY;
			        
			        // calculate the distance (span) between the two fingers
			        float spanX = x1 - x0;
			        float spanY = y1 - y0;
			        double newDist = Math.sqrt(spanX * spanX + spanY * spanY);
			        
			        //Calculate the newScale
			        float newScale = (float) (newDist / initialSpan);
			        
			        //Do not zoom out below the original size
			        if(baseScale * newScale < 1)
			        	newScale = 1 / baseScale;
				    
			        //Compensate for scale
			        float changeX = midX - (midX - translateX) * (newScale / pinchScale);
			        float changeY = midY - (midY - translateY) * (newScale / pinchScale);
			        
			        //Set new values
			        translateX = changeX;
			        translateY = changeY;
			        pinchScale = newScale;
			        
			        //Redraw the canvas
			        invalidate();
				}
				
				break;
		
			case MotionEvent.ACTION_POINTER_UP:
				// handle a pinch that lifted a finger
				if (pointerCount == 2) {
					int upIndex = event.getActionIndex();
					// With two pointers the indices are 0 and 1, so XOR gives the finger still
					// down. It becomes the pan anchor to avoid a jump.
					int downIndex = upIndex ^ 1;
					float x = event.getX(downIndex);
					float y = event.getY(downIndex);
					
					downX = x;
					downY = y;
					// Folds the finished pinch into baseScale so the next pinch starts from 1.
					baseScale *= pinchScale;
					pinchScale = 1.0f;
				}
				break;
				
			default:
				break;
		} // switch

		return true;
	}	
	
	
@Override
public void setImageBitmap(Bitmap bm) {
	super.setImageBitmap(bm);
	
	// Must follow layout, since the view size is captured here and not updated on resize. A null
	// bitmap throws here.
	imageAspect = (float) bm.getWidth() / (float) bm.getHeight();
    viewAspect = (float) getWidth() / (float) getHeight();
    
    viewWidth = getWidth();
    viewHeight = getHeight();
    
    //Calculate how much overflow in x and y direction based on current scale
    overflowX = ((imageAspect * viewHeight) - viewWidth) / 2;
    overflowY = ((viewWidth / imageAspect) - viewHeight) / 2;
	
	this.bitmap  = bm; 
}	
	
}
