/*
 * Draws one polyline through points, in list order, using paint; onDraw reads no other field.
 */
package com.velveria.tdlink.bp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import app.model.BpRecord;

import java.util.ArrayList;

/**
 * Pulse amplitude against cuff pressure for one reading. WaveDetailFragment sets every field and
 * computes the points once the layout has sizes; this view joins them in order.
 */
public class BPWaveView extends View {
    public ArrayList<Float> xLabelPositions;
    public ArrayList<Float> yLabelPositions;
    public BpRecord record;
    public int minX;
    public int maxX;
    public int maxPressure;
    public Paint paint;
    public int lineColor = Color.BLACK;
    public float verticalScale;
    public float horizontalScale;
    /**
     * Coordinates are in view pixels, and onDraw draws them exactly as given, with no scaling of
     * its own.
     */
    public ArrayList<PointF> points;

    public BPWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn before the fragment has computed the points.
        if (points == null) {
            return;
        }
        // Each pass joins point i-1 to point i, so n points give n-1 segments, and a list with one
        // point or none draws nothing. paint must be set before points, since every segment is
        // drawn with it.
        for (int i = 1; i < points.size(); i++) {
            PointF from = points.get(i - 1);
            PointF to = points.get(i);
            canvas.drawLine(from.x, from.y, to.x, to.y, paint);
        }
    }
}
