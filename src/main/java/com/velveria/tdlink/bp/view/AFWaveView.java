/*
 * Draws a sampled waveform across three page widths. It adds a dashed grid, yellow marker lines at
 * selected peaks in a band along the top, and each peak's formatted value centred in the zone that
 * ends at it. setWidthInOnePage fixes the page width and sizes the layout to three pages. setData
 * then builds the grid, wave and marker paths and the label points from the data and the current
 * bounds. While the surface exists, a background thread repaints it once a second from those
 * cached objects.
 */
package com.velveria.tdlink.bp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import app.pulse.WaveDataSet;
import app.pulse.Peak;
import format.ValueFormatter;

import java.util.ArrayList;

/**
 * Shows a wave across three page widths.
 */
public class AFWaveView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Repaint loop for this view. It draws inside a lock on the view, which setData also takes, so
     * a frame never uses paths that are only partly rebuilt.
     */
    public final class WaveDrawThread extends Thread {

        public final int intervalMs = 1000;
        public final AFWaveView view;
        public final SurfaceHolder holder;
        /**
         * Volatile so that the stop request from surfaceDestroyed is seen here; the loop exits at
         * its next check, after the current sleep.
         */
        public volatile boolean running = true;

        public WaveDrawThread() {
            super();
            view = AFWaveView.this;
            holder = view.getHolder();
        }

        @Override
        public final void run() {
            while (running) {
                Canvas canvas = null;
                try {
                    canvas = holder.lockCanvas();
                    synchronized (view) {
                        view.draw(canvas);
                    }
                } catch (Exception e) {
                    // Drawing errors are only printed; the loop tries again after the interval.
                    e.printStackTrace();
                } finally {
                    // Only a canvas that was actually locked is unlocked and posted.
                    if (canvas != null) {
                        holder.unlockCanvasAndPost(canvas);
                    }
                }
                try {
                    sleep(intervalMs);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public int pageWidth;
    public Paint gridPaint;
    public Paint wavePaint;
    public Paint markerPaint;
    public Paint textPaint;
    public Rect graphRect;
    /**
     * Band along the top that holds the marker lines and the value labels.
     */
    public Rect labelRect;
    /**
     * Area between the label band and graphRect where the wave is drawn.
     */
    public Rect waveRect;
    public Path gridPath;
    public Path wavePath;
    public Path markerPath;
    public ArrayList labelPoints;
    public WaveDataSet data;
    public WaveDrawThread drawThread;

    public AFWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
        gridPaint = getCommonPaint();
        markerPaint = getCommonPaint();
        textPaint = getCommonPaint();
        wavePaint = getCommonPaint();
        markerPaint.setColor(Color.YELLOW);
        textPaint.setColor(Color.GREEN);
        wavePaint.setColor(Color.WHITE);
        textPaint.setTextSize(35);
        textPaint.setStrokeWidth(1);
        gridPaint.setPathEffect(new DashPathEffect(new float[] { 10, 10, 20, 10 }, 0));
        wavePaint.setStyle(Style.STROKE);
        markerPaint.setStyle(Style.STROKE);

        drawThread = new WaveDrawThread();
    }

    private Paint getCommonPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Style.FILL_AND_STROKE);
        paint.setStrokeWidth(5);
        paint.setColor(Color.BLACK);
        return paint;
    }

    @Override
    public final void draw(Canvas canvas) {
        super.draw(canvas);
        // Before setData runs, graphRect is null and only the background is drawn.
        if (graphRect != null && gridPaint != null) {
            canvas.drawPath(gridPath, gridPaint);
            canvas.drawPath(wavePath, wavePaint);
            canvas.drawPath(markerPath, markerPaint);
            // There is one label per zone between consecutive markers. labelPoints therefore holds
            // points.size() - 1 entries; a zone shows the interval that ends at its right marker.
            for (int i = 0; i < data.points.size() - 1; i++) {
                Peak point = data.points.get(i + 1);
                PointF labelPoint = (PointF) labelPoints.get(i);
                canvas.drawText(ValueFormatter.format(point.value, null), labelPoint.x, labelPoint.y,
                        textPaint);
            }
        }
    }

    @Override
    public int getSuggestedMinimumWidth() {
        // Three pages wide; onMeasure and setWidthInOnePage both use this as the minimum width.
        return pageWidth * 3;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(Math.max(getSuggestedMinimumWidth(), MeasureSpec.getSize(widthMeasureSpec)),
                MeasureSpec.getSize(heightMeasureSpec));
    }

    /**
     * Needs pageWidth and the view's top and bottom to be set. data.samples must not be empty,
     * because sample 0 starts the wave. Synchronized with the draw thread's lock on this view.
     */
    public synchronized void setData(WaveDataSet dataSet) {
        data = dataSet;

        Rect textSize = new Rect();
        textPaint.getTextBounds("0.000", 0, 5, textSize);

        // Band 50 px above the bottom, three "0.000" text heights tall; here it only bounds the
        // wave area from below.
        graphRect = new Rect(50, getBottom() - 50 - textSize.height() * 3, pageWidth * 3 - 50, getBottom() - 50);
        labelRect = new Rect(graphRect.left, getTop() + 50, graphRect.right,
                getTop() + 50 + textSize.height() * 3);
        waveRect = new Rect(graphRect.left, labelRect.bottom, graphRect.right, graphRect.top);

        gridPath = new Path();

        float yc = getBottom() / 5;
        for (int i = 1; i < 5; i++) {
            gridPath.moveTo(0, i * yc);
            gridPath.lineTo(pageWidth * 3, i * yc);
        }
        float xc = pageWidth * 3 / 12;
        for (int i = 1; i < 12; i++) {
            gridPath.moveTo(i * xc, 0);
            gridPath.lineTo(i * xc, getBottom());
        }

        // Samples are spread evenly across waveRect, so 600 samples over 3000 px lie 5 px apart.
        float spaceX = ((float) waveRect.width()) / data.samples.size();
        // A span of 3000 levels fills waveRect's height. With the offset below, y = bottom -
        // (level - 500) * yScale, so level 500 lies on the bottom edge. For example, a height of
        // 300 gives yScale 0.1 and puts level 1500 100 px above the bottom.
        float yScale = ((float) waveRect.height()) / 3000;

        // vertical offset of 500 sample units
        float yOffset = 500 * yScale;
        wavePath = new Path();
        wavePath.moveTo(waveRect.left, waveRect.bottom - data.samples.get(0).level * yScale + yOffset);
        for (int i = 1; i < data.samples.size(); i++) {
            wavePath.lineTo(waveRect.left + i * spaceX, waveRect.bottom - data.samples.get(i).level * yScale + yOffset);
        }

        labelPoints = new ArrayList();

        markerPath = new Path();
        // draw a separating line at every data point and split the label row into zones
        RectF zoneRect = new RectF();
        for (int i = 0; i < data.points.size(); i++) {
            Peak point = data.points.get(i);
            // point.index is a sample position, so each marker lines up with the wave at that
            // sample.
            float x = waveRect.left + point.index * spaceX;
            markerPath.moveTo(x, labelRect.top);
            markerPath.lineTo(x, labelRect.bottom);

            // the first line only opens the first zone
            if (i == 0) {
                zoneRect.left = x;
                zoneRect.top = labelRect.top;
                zoneRect.bottom = labelRect.bottom;
            } else {
                zoneRect.right = x;
                // The label is centred in the zone by the "0.000" width, with its baseline half a
                // text height below the zone's middle. For example, markers at x 100 and 300 with
                // 80 px text put the label at x 160.
                labelPoints.add(new PointF(zoneRect.left + (zoneRect.width() - textSize.width()) / 2,
                        zoneRect.top + zoneRect.height() / 2 + textSize.height() / 2));
                // The right marker becomes the next zone's left edge, so n markers give n - 1
                // zones and labels.
                zoneRect.left = zoneRect.right;
            }
        }
    }

    public void setWidthInOnePage(int width) {
        // Only the first non-zero width takes effect; the layout then becomes three pages wide at
        // the current height.
        if (pageWidth == 0) {
            pageWidth = width;
            setLayoutParams(new FrameLayout.LayoutParams(getSuggestedMinimumWidth(), getHeight()));
        }
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        // A new thread replaces the one dropped by surfaceDestroyed, since a Thread can be started
        // only once.
        if (drawThread == null) {
            drawThread = new WaveDrawThread();
        }
        drawThread.start();
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        if (drawThread != null) {
            // The thread is not joined; it exits on its own after its current frame and sleep.
            drawThread.running = false;
            drawThread = null;
        }
    }
}
