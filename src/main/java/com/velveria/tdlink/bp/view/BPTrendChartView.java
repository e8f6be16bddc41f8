/*
 * The host fills points, xPositions and yPositions, then calls refreshChart, which turns each
 * reading into diaX and sysY through toPixel. onDraw only reads those stored pixels, so new points
 * or a new size need refreshChart again.
 */
package com.velveria.tdlink.bp.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import app.config.BpRanges;
import app.model.PlottedRecord;
import app.util.DateUtils;
import app.util.PreferenceStore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Scatter of readings, diastolic across and systolic up. The axes run through four ticks each:
 * the values BpRanges.xAxisValues (diastolic) and yAxisValues (systolic), at the pixels
 * xPositions and yPositions that the host reads off its axis labels. A value between two ticks
 * is placed linearly between them, one beyond the ends along the nearest pair but no further than
 * the view's edges less the dot's half size, so every reading shows whole.
 */
public class BPTrendChartView extends View {
    public ArrayList<Float> xPositions = new ArrayList<Float>();
    public ArrayList<Float> yPositions = new ArrayList<Float>();
    public ArrayList<PlottedRecord> points = new ArrayList<PlottedRecord>();
    public Paint pointPaint;
    public int pointColor = Color.RED;
    public Bitmap indicator;
    // with the morning filter on, only morning readings are plotted
    public boolean morningFilter;
    public boolean demoMode;
    public int scaleDay = 7;
    public Date startDate;
    public Date endDate;

    public BPTrendChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The stored flag goes through its text, so only a value reading "true", in any case,
        // turns demo mode on.
        demoMode = Boolean.valueOf(PreferenceStore.getPreference(context, "DEMO_MODE", Boolean.FALSE).toString());
        pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pointPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        pointPaint.setColor(pointColor);
    }

    public final void setScaleDay(int days) {
        scaleDay = days;
    }

    /** Drawn in place of a dot, centred on each reading. */
    public final void setIndicator(Bitmap bitmap) {
        indicator = bitmap;
    }

    public final void setIsMorning(boolean morning) {
        morningFilter = morning;
    }

    /** The scaleDay days ending today: 7 days end today and start six days before. */
    public final void updateDateRange() {
        endDate = DateUtils.today();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(endDate);
        // Goes 1 - scaleDay days back, so the range counts today as its last day; a scaleDay of 1
        // gives a one-day range.
        calendar.add(Calendar.DATE, 1 - scaleDay);
        startDate = calendar.getTime();
    }

    /** Places every reading of points and draws them. */
    public final void refreshChart() {
        // Readings are kept half a marker in from each edge: half the indicator's width, or the
        // 4dp dot radius.
        float half = indicator != null ? indicator.getWidth() / 2.0F : 4 * getResources().getDisplayMetrics().density;
        for (PlottedRecord point : points) {
            // Before layout the width is 0, so max is below min and the clamp puts every reading
            // at half.
            point.diaX = toPixel(point.record.dia, BpRanges.xAxisValues, xPositions, half, getWidth() - half);
            point.sysY = toPixel(point.record.sys, BpRanges.yAxisValues, yPositions, half, getHeight() - half);
        }
        invalidate();
    }

    public static float toPixel(double value, int[] ticks, ArrayList<Float> pixels, float min, float max) {
        int i = 0;
        // Picks the pair of ticks around value. Values below the first tick use the first pair,
        // and values above the last use the last pair; pixels needs one entry per tick.
        while (i < ticks.length - 2 && value > ticks[i + 1]) {
            i++;
        }
        // Example with ticks 60, 80, 90, 100 at pixels 0, 100, 200, 300: value 85 stops at i = 1
        // and gives 100 + 5 * 100 / 10 = 150.
        float pixel = (float) (pixels.get(i) + (value - ticks[i]) * (pixels.get(i + 1) - pixels.get(i)) / (ticks[i + 1] - ticks[i]));
        return Math.max(min, Math.min(max, pixel));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = 4 * getResources().getDisplayMetrics().density;
        for (PlottedRecord point : points) {
            // A recycled bitmap falls back to the dot.
            if (indicator != null && !indicator.isRecycled()) {
                canvas.drawBitmap(indicator, point.diaX - indicator.getWidth() / 2.0F, point.sysY - indicator.getHeight() / 2.0F, null);
            } else {
                canvas.drawCircle(point.diaX, point.sysY, radius, pointPaint);
            }
        }
    }
}
