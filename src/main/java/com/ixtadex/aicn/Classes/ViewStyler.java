/*
 * Builds background drawables for views and applies them. It covers flat fills, vertical two-color
 * gradients, per-corner radii, button state lists for pressed and enabled, and a colored scrollbar
 * thumb. The gradient methods first clamp each RGB channel to 16..223, so the -16 and +32 offsets
 * they add stay inside 0..255. They also scale alpha from a 0..1 fraction by 255. Every background
 * goes through setBackgroundCompat, which picks the setter by API level.
 */
package com.ixtadex.aicn.Classes;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ViewStyler {
	/**
	 * Passes null radii, so the gradient keeps square corners.
	 */
	public static void applyBackground(View view, int color, float alpha) {
		applyBackground(view, color, alpha, null);
	}
	
	public static void applyBackground(View view, int color, float alpha, float[] corners) {
		Drawable drawable = createGradientDrawable(view, color, alpha, corners);
		setBackgroundCompat(view, drawable);
	}
	
	/**
	 * Radii come as four (x, y) pairs in the order top-left, top-right, bottom-right, bottom-left;
	 * here all eight are equal.
	 */
	public static void applyRoundedBackground(View view, int color, int corners, float alpha) {
		GradientDrawable shape = new GradientDrawable();
		shape.setCornerRadii(new float[] {
				corners, corners, 
				corners, corners, 
				corners, corners,
				corners, corners
		});
		shape.setColor(AppUtils.colorWithAlpha(alpha, color));
		setBackgroundCompat(view, shape);
	}
	
	/**
	 * top rounds both top corners and bottom rounds both bottom corners. For example, top true,
	 * bottom false and corners 8 give {8,8,8,8,0,0,0,0}.
	 */
	public static void applyHalfRoundedBackground(View view, int color, int corners, float alpha, boolean top, boolean bottom) {
		GradientDrawable shape = new GradientDrawable();
		shape.setCornerRadii(new float[] {
				top ? corners : 0, top ? corners : 0, 
				top ? corners : 0, top ? corners : 0, 
				bottom ? corners : 0, bottom ? corners : 0,
				bottom ? corners : 0, bottom ? corners : 0
		});
		shape.setColor(AppUtils.colorWithAlpha(alpha, color));
		setBackgroundCompat(view, shape);
	}
	
	/**
	 * setBackground exists only from Jelly Bean on, so older versions use setBackgroundDrawable
	 * and the lint check is suppressed.
	 */
	@SuppressLint("NewApi")
	public static void setBackgroundCompat(View view, Drawable drawable) {	
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackground(drawable);
		} else {
			view.setBackgroundDrawable(drawable);
		}
	}

	/**
	 * Radius 0 gives square corners whatever the corner flags are.
	 */
	public static void styleButton(Button button, int color, int textColor, float alpha) {
		styleButtonStates(button, color, textColor, 0, alpha, false, false, false, false);
	}

	/**
	 * Normal state runs from base+16 at the top to base-16 at the bottom. Pressed runs lighter,
	 * from base+32 to base. For example, a red channel of 250 is clamped to 223, giving 239 to 207
	 * normally and 255 to 223 when pressed.
	 */
	public static void styleButtonStates(Button button, int color, int textColor, int corners, float alpha,
			boolean topLeft, boolean topRight, boolean bottomLeft, boolean bottomRight)
	{
		int r = Color.red(color);
		int g = Color.green(color);
		int b = Color.blue(color);
		// Without this clamp, a channel of 240 would give 272 at +32, outside the 0..255 range a
		// color channel can hold.
		if(r > 223){ r = 223; }
		if(r < 16){ r = 16; }
		if(g > 223){ g = 223; }
		if(g < 16){ g = 16; }
		if(b > 223){ b = 223; }
		if(b < 16){ b = 16; }

		StateListDrawable drawable = new StateListDrawable();
		// Each flag controls one corner's (x, y) pair, laid out in setCornerRadii order;
		// bottom-right comes before bottom-left.
		float[] drawCorners = new float[] {								
				topLeft ? corners : 0,  topLeft ? corners : 0,
				topRight ? corners : 0,  topRight ? corners : 0,
				bottomRight ? corners : 0,  bottomRight ? corners : 0,
				bottomLeft ? corners : 0,  bottomLeft ? corners : 0
			};
		GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
				Color.argb((int)(alpha * 255.0), r + 16, g + 16, b + 16), 
				Color.argb((int)(alpha * 255.0), r - 16, g - 16, b - 16)              
			});
		gradient.setCornerRadii(drawCorners);
		// A stroke of width 0 draws no visible border; its color just matches the gradient's top.
		gradient.setStroke(0, Color.rgb(r + 16, g + 16, b + 16));
		
		GradientDrawable gradientPressed = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
				Color.argb((int)(alpha * 255.0), r + 32, g + 32, b + 32), 
				Color.argb((int)(alpha * 255.0), r, g, b)                                   
			});
		gradientPressed.setCornerRadii(drawCorners);
		gradientPressed.setStroke(0, Color.rgb(r + 32, g + 32, b + 32));
		// A StateListDrawable uses the first state that matches, so pressed must be added before
		// enabled. Otherwise a pressed, enabled button would match enabled first. A disabled
		// button matches neither and shows no background.
		drawable.addState(new int[] { android.R.attr.state_pressed }, gradientPressed);
		drawable.addState(new int[] { android.R.attr.state_enabled }, gradient);

		setBackgroundCompat(button, drawable.getConstantState().newDrawable());
		button.setTextColor(textColor);
	}

	/**
	 * Same clamping, radii and two-state gradients as styleButtonStates, but the text color is
	 * left alone.
	 */
	public static void styleImageButton(ImageButton button, int color, int corners, float alpha,
			boolean topLeft, boolean topRight, boolean bottomLeft, boolean bottomRight)
	{
		int r = Color.red(color);
		int g = Color.green(color);
		int b = Color.blue(color);
		if(r > 223){ r = 223; }
		if(r < 16){ r = 16; }
		if(g > 223){ g = 223; }
		if(g < 16){ g = 16; }
		if(b > 223){ b = 223; }
		if(b < 16){ b = 16; }

		StateListDrawable drawable = new StateListDrawable();
		float[] drawCorners = new float[] {								
				topLeft ? corners : 0,  topLeft ? corners : 0,
				topRight ? corners : 0,  topRight ? corners : 0,
				bottomRight ? corners : 0,  bottomRight ? corners : 0,
				bottomLeft ? corners : 0,  bottomLeft ? corners : 0
			};
		GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
				Color.argb((int)(alpha * 255.0), r + 16, g + 16, b + 16), 
				Color.argb((int)(alpha * 255.0), r - 16, g - 16, b - 16)              
			});
		gradient.setCornerRadii(drawCorners);
		gradient.setStroke(0, Color.rgb(r + 16, g + 16, b + 16));
		
		GradientDrawable gradientPressed = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
				Color.argb((int)(alpha * 255.0), r + 32, g + 32, b + 32), 
				Color.argb((int)(alpha * 255.0), r, g, b)                                   
			});
		gradientPressed.setCornerRadii(drawCorners);
		gradientPressed.setStroke(0, Color.rgb(r + 32, g + 32, b + 32));
		drawable.addState(new int[] { android.R.attr.state_pressed }, gradientPressed);
		drawable.addState(new int[] { android.R.attr.state_enabled }, gradient);

		setBackgroundCompat(button, drawable.getConstantState().newDrawable());
	}

	/**
	 * Turns off fading so the bar stays visible, and from Jelly Bean on sets a 10 dp bar width.
	 */
	@SuppressLint("NewApi")
	public static void setScrollbarColor(ScrollView view, int color) {
		view.setScrollbarFadingEnabled(false);
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setScrollBarSize(AppUtils.dpToPx(view.getContext(), 10));
		}
		
		// The thumb drawable is only reachable through the hidden scroll cache
		try {
			// The chain goes from View's private mScrollCache to its scrollBar field, then calls
			// setVerticalThumbDrawable. A missing field or method, or a null cache, throws and is
			// printed here, and the thumb keeps its default look.
			Field f = View.class.getDeclaredField("mScrollCache");
			f.setAccessible(true);
			Object scrollabilityCache = f.get(view);

			Field fScrollBar = scrollabilityCache.getClass().getDeclaredField("scrollBar");
			fScrollBar.setAccessible(true);
			Object scrollBar = fScrollBar.get(scrollabilityCache);

			Method mScrollBarDrawable = scrollBar.getClass().getDeclaredMethod("setVerticalThumbDrawable", Drawable.class);
			mScrollBarDrawable.setAccessible(true);
			
			// The thumb gets the color as given, with no alpha scaling or clamping.
			ColorDrawable d = new ColorDrawable();
			d.setColor(color);
			mScrollBarDrawable.invoke(scrollBar, d);

		} catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Square-cornered background whose gradient fades to fully transparent at the bottom.
	 */
	public static void applyTextBackground(TextView view, int color, float alpha) {
		applyTabBackground(view, color, 0, alpha, true);        
	}
	
	/**
	 * Flat fill with square corners plus the text color, done through applyTopCornerText with
	 * radius 0.
	 */
	public static void applyTextStyle(TextView view, int color, int textColor, float alpha) {
		applyTopCornerText(view, color, textColor, 0, alpha);        
	}

	/**
	 * Runs from base+16 at alpha down to base, either at the same alpha or at alpha 0 when
	 * lastTransparent is set.
	 */
	public static void applyTabBackground(TextView view, int color, int corners, float alpha, boolean lastTransparent) {
		int r = Color.red(color);
		int g = Color.green(color);
		int b = Color.blue(color);
		if(r > 223){ r = 223; }
		if(r < 16){ r = 16; }
		if(g > 223){ g = 223; }
		if(g < 16){ g = 16; }
		if(b > 223){ b = 223; }
		if(b < 16){ b = 16; }

		GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 
				Color.argb((int)(alpha * 255.0), r + 16, g + 16, b + 16), 
				lastTransparent ? Color.argb(0, r, g, b) : Color.argb((int)(alpha * 255.0), r, g, b) 
			});

		// Only the two top corners are rounded; the bottom pair stays square.
		gradient.setCornerRadii(new float[] {
				corners, corners,
				corners, corners, 
				0, 0,
				0, 0
			});
		
		setBackgroundCompat(view, gradient.getConstantState().newDrawable());
	}
	
	/**
	 * Flat fill with the top two corners rounded, then the text color. It produces the same result
	 * as applyTopCornerText.
	 */
	public static void applyTopCornerBackground(TextView view, int color, int textColor, int corners, float alpha) {		
		GradientDrawable shape = new GradientDrawable();
		shape.setCornerRadii(new float[] { 
				corners, corners, 
				corners, corners, 
				0, 0,
				0, 0
			});
		shape.setColor(AppUtils.colorWithAlpha(alpha, color));
		setBackgroundCompat(view, shape);
		view.setTextColor(textColor);
	}
	
	/**
	 * strokeAlpha applies only to the border and alpha only to the fill, so each can fade on its
	 * own.
	 */
	public static void applyStrokedBackground(TextView view, int backgroundColor, int strokeColor, int strokeSize, int corners, float alpha, float strokeAlpha) {		
		GradientDrawable shape =  new GradientDrawable();
		shape.setStroke(strokeSize, AppUtils.colorWithAlpha(strokeAlpha, strokeColor));
		shape.setCornerRadii(new float[] {
				corners, corners, 
				corners, corners, 
				corners, corners,
				corners, corners
			});
		shape.setColor(AppUtils.colorWithAlpha(alpha, backgroundColor));
		setBackgroundCompat(view, shape);
	}

	/**
	 * Gradient from base+32 at the top to base at the bottom, both at the same alpha.
	 */
	public static Drawable createGradientDrawable(View view, int color, float alpha, float[] corners) {
		int r = Color.red(color);
		int g = Color.green(color);
		int b = Color.blue(color);
		if(r > 223){ r = 223; }
		if(r < 16){ r = 16; }
		if(g > 223){ g = 223; }
		if(g < 16){ g = 16; }
		if(b > 223){ b = 223; }
		if(b < 16){ b = 16; }

		GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 
			Color.argb((int)(alpha * 255.0), r + 32, g + 32, b + 32), 
			Color.argb((int)(alpha * 255.0), r, g, b) 
		});
		
		// corners must follow setCornerRadii's eight-value layout; null leaves the corners square.
		if(corners != null) {
			gradient.setCornerRadii(corners);
		}
		
		return gradient.getConstantState().newDrawable();
	}
	
	/**
	 * Flat fill with the top two corners rounded and the bottom square, then the text color.
	 */
	public static void applyTopCornerText(TextView view, int color, int textColor, int corners, float alpha) {		
		GradientDrawable shape = new GradientDrawable();
		shape.setCornerRadii(new float[] { 
				corners, corners, 
				corners, corners, 
				0, 0,
				0, 0
			});
		shape.setColor(AppUtils.colorWithAlpha(alpha, color));
		setBackgroundCompat(view, shape);
		view.setTextColor(textColor);
	}
	
	/**
	 * Flat fill with all four corners rounded by the same radius, then the text color.
	 */
	public static void applyAllCornerText(TextView view, int color, int textColor, int corners, float alpha) {		
		GradientDrawable shape = new GradientDrawable();
		shape.setCornerRadii(new float[] { 
				corners, corners, 
				corners, corners, 
				corners, corners,
				corners, corners
			});
		shape.setColor(AppUtils.colorWithAlpha(alpha, color));
		setBackgroundCompat(view, shape);
		view.setTextColor(textColor);
	}
}
