package com.ixtadex.aicn.ordering;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtadex.aicn.Classes.AppUtils;

/**
 * Draws a red diagonal band over the top-right area and lays a rotated label over it. The label
 * lives in the container, not in this view.
 */
public class RibbonView extends View
{
    private RelativeLayout container;
    private TextView label;
    private Path path;
    private Paint paint;
    private String text;
    private RelativeLayout.LayoutParams layoutParams;
    private boolean small;

    public RibbonView(Context context, String text, RelativeLayout container, boolean small)
    {
        this(context);

        this.container = container;
        this.text = text;
        this.small = small;

        this.setBackgroundColor(Color.TRANSPARENT);
        // The view adds itself to the container, so callers must not add it again.
        this.container.addView(this);
    }

    public RibbonView(Context context)
    {
        super(context);
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        int w = this.getWidth();
        int h = this.getHeight();

        if(paint == null) {
            paint = new Paint();
        }

        if (path == null) {
            path = new Path();
        }

        // Fill the ribbon band in a fixed red.
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(AppUtils.parseHexColor("E74C3C"));
        paint.setStrokeWidth(1.0f);
        paint.setPathEffect(null);

        // The band runs from 30%–60% along the top edge to 40%–70% down the right edge. For
        // example, w = h = 100 gives (30,0), (100,70), (100,40), (60,0). The path is emptied
        // first, so each draw holds only the band for the current size.
        path.reset();
        path.moveTo(0.3f * w, 0); // Top Left
        path.lineTo(w, 0.7f * h); // Top Right
        path.lineTo(w, 0.4f * h); // Base Right
        path.lineTo(0.6f * w, 0); // Base Left
        path.lineTo(0.3f * w, 0); // Top Left
        path.close();

        // Draw the path
        canvas.drawPath(path, paint);

        // onDraw can run many times, so the label is detached before being re-added; the container
        // never holds it twice.
        if(label != null) {
            container.removeView(label);
        }

        if(label == null) {
            label = new TextView(container.getContext());
        }

        // Setup the text that we want to display on the ribbon
        label.setBackgroundColor(Color.TRANSPARENT);

        label.setTextColor(AppUtils.parseHexColor("ECF0F1"));
        label.setText(text);

        // Customize the text size according to our preference
        label.setTextSize(small ? 6.0f : 10.0f);
        label.setSingleLine(true);
        label.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        label.setGravity(Gravity.CENTER);

        // With w = h = 100 the label is 60×30 at left 40, top 13, turned 45° along the band. Its
        // size is fixed at the first draw, and later draws only move the margins.
        Double topMargin = 0.13 * h, leftMargin = 0.4 * w, layoutHeight = 0.3 * h, layoutWidth = 0.6 * w;
        if(layoutParams == null) {
            layoutParams = new RelativeLayout.LayoutParams(layoutWidth.intValue(), layoutHeight.intValue());
        }

        layoutParams.topMargin = topMargin.intValue();
        layoutParams.leftMargin = leftMargin.intValue();

        label.setLayoutParams(layoutParams);

        // Rotate the text 45 degrees so it follows the diagonal ribbon.
        label.setRotation(45);

        // Add the text view to the original relative layout
        container.addView(label);
    }

}
