/*
 * The host sets the page width and the two lists, then calls refresh; setData alone neither
 * remeasures nor redraws. onMeasure widens the view so the points sit step() pixels apart, and
 * onDraw draws the pressure curve first, so the amplitude curve lies on top.
 */
package com.velveria.tdlink.bp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A stored reading's measurement curve: the cuff pressure (DC) and the pulse amplitude (AD) of
 * its pulse-wave points, one point after another from left to right, each on its own scale. One
 * page (the width of the scroll view around it) holds POINTS_PER_PAGE points; a longer curve makes
 * the view wider, to be scrolled.
 */
public class BPMeasureView2 extends View {
    public static final int POINTS_PER_PAGE = 20;

    /**
     * Until it is set, step() is 0, the view measures 0 wide and every point sits at x 0.
     */
    public int widthInOnePage;
    public List<Integer> amplitudes = new ArrayList<Integer>();
    public List<Integer> pressures = new ArrayList<Integer>();
    public final Paint pressurePaint;
    public final Paint amplitudePaint;

    public BPMeasureView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        pressurePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pressurePaint.setStyle(Paint.Style.STROKE);
        pressurePaint.setStrokeWidth(2.0F);
        pressurePaint.setColor(Color.WHITE);
        amplitudePaint = new Paint(pressurePaint);
        amplitudePaint.setColor(Color.RED);
    }

    public final void setWidthInOnePage(int width) {
        widthInOnePage = width;
    }

    /** Null lists count as empty. */
    public final void setData(List<Integer> amplitudeValues, List<Integer> pressureValues) {
        // The lists are kept, not copied, so later changes to them show at the next draw.
        amplitudes = amplitudeValues != null ? amplitudeValues : new ArrayList<Integer>();
        pressures = pressureValues != null ? pressureValues : new ArrayList<Integer>();
    }

    /** Sizes the view to the data set last and draws it again. */
    public final void refresh() {
        requestLayout();
        invalidate();
    }

    public final float step() {
        // The width given to one point: an 800px page gives 40px.
        return (float) widthInOnePage / POINTS_PER_PAGE;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int points = Math.max(amplitudes.size(), pressures.size());
        // Never narrower than one page; 50 points at 40px make 2000px.
        int width = Math.max(widthInOnePage, (int) Math.ceil(points * step()));
        setMeasuredDimension(width, getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawCurve(canvas, pressures, pressurePaint);
        drawCurve(canvas, amplitudes, amplitudePaint);
    }

    /** The largest value reaches the top; fewer than two values draw nothing. */
    public final void drawCurve(Canvas canvas, List<Integer> values, Paint paint) {
        // max starts at 0, so a list of only zero or negative values draws nothing.
        int max = 0;
        for (Integer value : values) {
            max = Math.max(max, value);
        }
        if (values.size() < 2 || max == 0) {
            return;
        }
        // y = height - value * scaleY puts 0 on the bottom edge: height 400 and max 200 put 100 at
        // y 200.
        float scaleY = (float) getHeight() / max;
        float step = step();
        for (int i = 0; i + 1 < values.size(); i++) {
            // Each point sits in the middle of its slot, so point 0 is at step / 2.
            canvas.drawLine(i * step + step / 2, getHeight() - values.get(i) * scaleY,
                    (i + 1) * step + step / 2, getHeight() - values.get(i + 1) * scaleY, paint);
        }
    }
}
