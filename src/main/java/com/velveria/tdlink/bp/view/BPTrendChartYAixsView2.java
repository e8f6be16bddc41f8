/*
 * setYLabels supplies the labels top to bottom and redraws. The labels are spaced evenly, the
 * first at the top of that span and the last at its bottom.
 */
package com.velveria.tdlink.bp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.util.AttributeSet;
import android.view.View;

import format.ValueFormatter;

/**
 * The fixed y-axis strip beside the scrolling trend chart. It reads the chart's attributes and
 * places its labels as BPTrendChartView2 places its y grid lines: half a text height below the
 * top padding down to one and a half text heights above the bottom padding.
 */
public class BPTrendChartYAixsView2 extends View {
    public String[] yLabels;
    public Paint textPaint;
    public float topPadding;
    public float bottomPadding;

    public BPTrendChartYAixsView2(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Same indices and defaults as BPTrendChartView2.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                ValueFormatter.BP_TREND_CHART_ATTRS, 0, 0);
        // recycle runs in finally, so the TypedArray is returned even if a read fails.
        try {
            textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            textPaint.setColor(a.getColor(7, 0xff000000));
            textPaint.setTextSize(a.getDimension(9, 10f));
            textPaint.setTextAlign(Align.RIGHT);
            // The defaults of 10 are raw pixels, since getDimension returns its default unchanged.
            topPadding = a.getDimension(15, 10f);
            bottomPadding = a.getDimension(0, 10f);
        } finally {
            a.recycle();
        }
    }

    public void setYLabels(String[] labels) {
        yLabels = labels;
        invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (yLabels == null) {
            return;
        }
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // ascent is negative, so this is the ascent height less the descent: ascent -20 and
        // descent 5 give 15.
        float textHeight = Math.abs(fm.ascent + fm.descent);
        float topY = topPadding + textHeight * 0.5f;
        float plotBottom = getHeight() - bottomPadding - textHeight * 1.5f;
        // Height 400, paddings of 10 and textHeight 12 give topY 16 and plotBottom 372, and five
        // labels then sit 89 apart.
        float spacing = (plotBottom - topY) / (yLabels.length - 1);
        // Each label is centred on its grid line, against the strip's right edge.
        for (int i = 0; i < yLabels.length; i++) {
            float y = topY + i * spacing;
            // The label's baseline is y + textHeight / 2, half its height below the line.
            canvas.drawText(yLabels[i], getWidth() - getPaddingRight(), y + textHeight / 2, textPaint);
        }
    }
}
