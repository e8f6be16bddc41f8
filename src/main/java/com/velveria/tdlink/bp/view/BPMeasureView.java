/*
 * Draws a polyline of integer readings on an ImageView, with entry 0 at the right edge, scaled
 * between a minimum and maximum read from styled attributes. The constructor reads the stroke
 * width, colour, range and visible count and builds one paint from them. onDraw then connects each
 * pair of neighbouring entries in values.
 */
package com.velveria.tdlink.bp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.ArrayList;

import format.ValueFormatter;

public class BPMeasureView extends ImageView {

    public float strokeWidth;
    public int measureMin;
    public int measureMax;
    public int color;
    public int visibleCount;
    public ArrayList samples, values;
    public Paint paint;

    public BPMeasureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Indices into ValueFormatter.ATTRS: 0 is the colour, 1 the stroke width, 2 the max, 3 the
        // min and 4 the visible count. The given defaults apply when an attribute is not set.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, ValueFormatter.ATTRS, 0, 0);
        try {
            strokeWidth = a.getDimension(1, 2.0F);
            color = a.getColor(0, Color.WHITE);
            measureMin = a.getInt(3, 0);
            measureMax = a.getInt(2, 3000);
            visibleCount = a.getInt(4, 300);

        } finally {
            // The TypedArray is recycled even if one of the reads throws.
            a.recycle();
        }
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Style.FILL_AND_STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        samples = new ArrayList();
        values = new ArrayList();
    }

    public int getMeasureMax() {
        return measureMax;
    }

    public int getMeasureMin() {
        return measureMin;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (values != null) {
            // Index 0 is drawn at the right edge and each later entry one step further left.
            // Entries past visibleCount fall left of x = 0. A height of 300 with range 0..3000
            // gives scaleY 0.1, so 1200 sits 120 px above the bottom; values count up from min.
            float scaleX = ((float) getWidth()) / visibleCount;
            float scaleY = ((float) getHeight()) / (measureMax - measureMin);
            // end is the last index that still has a successor, so n values draw n - 1 segments
            // and fewer than two draw nothing.
            int end = values.size() - 2;
            for (int i = 0; i < values.size(); i++) {
                if (values.size() >= 2 && i <= end) {
                    // Each entry is cast to int, so values must hold Integer objects.
                    canvas.drawLine((float) getWidth() - i * scaleX,
                            (float) getHeight() - ((int) values.get(i) - measureMin) * scaleY,
                            (float) getWidth() - (i + 1) * scaleX,
                            (float) getHeight() - ((int) values.get(i + 1) - measureMin) * scaleY, paint);
                }
            }
        }
    }
}
