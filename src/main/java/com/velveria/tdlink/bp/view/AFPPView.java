/*
 * Draws a series of peak values as a line plot on a SurfaceView. The plot has a dashed grid, two
 * yellow dashed limit lines, a 1-based index under every other point and that point's formatted
 * value above it. setWidthInOnePage fixes the page width first. setData then builds every path and
 * label position from the data and the laid-out bounds. While the surface exists, a background
 * thread repaints it once a second from those cached objects.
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
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import app.pulse.WaveDataSet;
import app.pulse.Peak;
import format.ValueFormatter;

import java.util.ArrayList;

public class AFPPView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Repaint loop for this view. It draws while holding a lock on the view, and setData is
     * synchronized on the same object, so a frame never reads paths or label lists that are only
     * partly rebuilt.
     */
    public final class PlotDrawThread extends Thread {

        public final int intervalMs = 1000;
        public final AFPPView view;
        public final SurfaceHolder holder;
        /**
         * Volatile so that a stop request from surfaceDestroyed on another thread is seen here;
         * the loop exits at its next check, after the current draw and sleep.
         */
        public volatile boolean running = true;

        public PlotDrawThread() {
            super();
            view = AFPPView.this;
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
                    // Any exception from locking or drawing is only printed; the loop keeps
                    // running and tries again after the interval.
                    e.printStackTrace();
                } finally {
                    // The canvas is posted only when lockCanvas returned one, so a failed lock is
                    // never unlocked.
                    if (canvas != null) {
                        holder.unlockCanvasAndPost(canvas);
                    }
                }
                try {
                    // The view repaints once per second, so new data appears on the next frame, up
                    // to a second after setData.
                    sleep(intervalMs);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Width of one page in pixels; it stays zero until setWidthInOnePage sets it, and setData
     * needs it because every rectangle and limit line is sized from it.
     */
    public int pageWidth;
    public Paint gridPaint;
    public Paint dataPaint;
    public Paint limitPaint;
    public Paint indexTextPaint;
    public Paint valueTextPaint;
    public Rect graphRect;
    public Rect plotRect;
    public Path gridPath;
    public Path dataPath;
    public Path limitPath;
    public WaveDataSet data;
    public PlotDrawThread drawThread;
    /**
     * Raw lists of PointF with one entry per data point, in the same order as data.points; draw
     * casts the entries back to PointF.
     */
    public ArrayList indexLabelPoints, valuePoints;

    public AFPPView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
        gridPaint = getCommonPaint(); // 網格
        dataPaint = getCommonPaint(); // 資料
        indexTextPaint = getCommonPaint(); // 計數文字
        limitPaint = getCommonPaint(); // 上下界線
        valueTextPaint = getCommonPaint(); // 數值
        dataPaint.setColor(Color.WHITE);
        limitPaint.setColor(Color.YELLOW);
        valueTextPaint.setColor(Color.GREEN);
        indexTextPaint.setColor(Color.WHITE);
        valueTextPaint.setTextSize(25);
        valueTextPaint.setStrokeWidth(1);
        indexTextPaint.setTextSize(35);
        indexTextPaint.setStrokeWidth(1);
        gridPaint.setPathEffect(new DashPathEffect(new float[] { 10, 10, 20, 10 }, 0));
        limitPaint.setPathEffect(new DashPathEffect(new float[] { 10, 10, 20, 10 }, 0));
        dataPaint.setStyle(Style.STROKE);
        limitPaint.setStyle(Style.STROKE);

        // The first thread is only created here; surfaceCreated starts it.
        drawThread = new PlotDrawThread();
    }

    /**
     * Base for all five paints: anti-aliased, black, fill and stroke, width 5. The constructor
     * then sets colour, text size and style for each role.
     */
    private Paint getCommonPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Style.FILL_AND_STROKE);
        paint.setStrokeWidth(5);
        paint.setColor(Color.BLACK);
        return paint;
    }

    @Override
    public final void draw(Canvas canvas) {
        // Paints the view's background before the plot layers are drawn on top.
        super.draw(canvas);
        // graphRect stays null until setData runs, so frames drawn before it show only the
        // background.
        if (graphRect != null && gridPaint != null) {
            canvas.drawPath(gridPath, gridPaint); // 網格
            canvas.drawPath(limitPath, limitPaint); // 上下界線
            canvas.drawPath(dataPath, dataPaint); // 資料
            // Only even indices are labelled, so seven points show the labels 1, 3, 5 and 7; i
            // picks the point and both of its cached label positions.
            for (int i = 0; i < data.points.size(); i += 2) {
                Peak point = data.points.get(i);
                PointF p1 = (PointF) indexLabelPoints.get(i);
                PointF p2 = (PointF) valuePoints.get(i);
                canvas.drawText(String.valueOf(i + 1), p1.x, p1.y, indexTextPaint); // index
                canvas.drawText(ValueFormatter.format(point.value, null), p2.x, p2.y, valueTextPaint); // 數值
            }
        }
    }

    @Override
    public int getSuggestedMinimumWidth() {
        return pageWidth;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is at least one page even when the parent offers less; the height is taken
        // from the spec unchanged.
        setMeasuredDimension(Math.max(getSuggestedMinimumWidth(), MeasureSpec.getSize(widthMeasureSpec)),
                MeasureSpec.getSize(heightMeasureSpec));
    }

    /**
     * Needs layout to be done (getTop, getBottom) and pageWidth to be set. Synchronized with the
     * draw thread's lock on this view.
     */
    public synchronized void setData(WaveDataSet dataSet) {
        data = dataSet;
        Rect textSize = new Rect();
        valueTextPaint.getTextBounds("0.000", 0, 5, textSize);
        // Label band 50 px above the bottom with 50 px side margins, three "0.000" text heights
        // tall; its vertical middle holds the index labels.
        graphRect = new Rect(50, getBottom() - 50 - textSize.height() * 3, pageWidth - 50, getBottom() - 50);
        plotRect = new Rect(graphRect.left, getTop() + 100, graphRect.right, graphRect.bottom - 100); // 資料
        // getBottom() / 5 is integer division, so a bottom of 1003 gives rows every 200 px; the
        // four lines split the height into fifths.
        float yc = getBottom() / 5;
        gridPath = new Path();
        for (int i = 1; i < 5; i++) {
            gridPath.moveTo(0, i * yc);
            gridPath.lineTo(pageWidth * 3, i * yc);
        }
        // pageWidth * 3 / 12 is a quarter page, so the eleven vertical lines reach 2.75 page
        // widths; lines past the surface's width are clipped.
        float xc = pageWidth * 3 / 12;
        for (int i = 1; i < 12; i++) {
            gridPath.moveTo(i * xc, 0);
            gridPath.lineTo(i * xc, getBottom());
        }
        // topValue only rises from 0 and bottomValue only falls from 99. Values 0.8, 1.0 and 1.2
        // give 1.2 and 0.8, but all-negative data keeps the top at 0, and data entirely above 99
        // keeps the bottom at 99.
        float topValue = 0;
        float bottomValue = 99;
        for (int i = 0; i < data.points.size(); i++) {
            double value = data.points.get(i).value;
            if (value > topValue) {
                topValue = (float) value;
            }
            if (value < bottomValue) {
                bottomValue = (float) value;
            }
        }
        // 計數文字之矩形區域(一位數)
        Rect indexTextSize = new Rect();
        indexTextPaint.getTextBounds("0", 0, 1, indexTextSize);
        // 計數文字之矩形區域(二位數)
        Rect indexTextSizeTwo = new Rect();
        indexTextPaint.getTextBounds("00", 0, 2, indexTextSizeTwo);

        dataPath = new Path();
        float spaceX = plotRect.width() - textSize.width(); // 數值文字[0.000]與圖之寬度差
        // Each point gets an equal slot. With no points this float division is infinite, but the
        // loops below then never run.
        float xStep = spaceX / data.points.size(); // 水平間隔
        // Maps bottomValue to plotRect.bottom and topValue to plotRect.top; equal values lie on
        // plotRect.bottom.
        float yScale = topValue > bottomValue ? plotRect.height() / (topValue - bottomValue) : 0; // 縮放比例
        limitPath = new Path();
        // The limit lines mark plotRect's top and bottom, where the largest and smallest values
        // land, across one page width.
        limitPath.moveTo(0, plotRect.top);
        limitPath.lineTo(pageWidth, plotRect.top);
        limitPath.moveTo(0, plotRect.bottom);
        limitPath.lineTo(pageWidth, plotRect.bottom);
        indexLabelPoints = new ArrayList();
        valuePoints = new ArrayList();
        for (int i = 0; i < data.points.size(); i++) {
            Peak currentPoint = data.points.get(i);
            // The first point sits half a "0.000" width in from plotRect.left, which leaves room
            // to centre its value text.
            float x = plotRect.left + textSize.width() / 2 + i * xStep;
            // The first point opens the line at its value.
            if (i == 0) {
                // Example: a plotRect from y 100 to 500 with values 0.8 to 1.2 gives yScale 1000,
                // so a value of 1.0 is drawn at y 500 - 200 = 300.
                dataPath.moveTo(x, plotRect.bottom - (float) ((currentPoint.value - bottomValue) * yScale));
            } else {
                dataPath.lineTo(x, plotRect.bottom - (float) ((currentPoint.value - bottomValue) * yScale));
            }
            // From the tenth point on, the label has two digits, so the two-digit width is used to
            // centre it under the point; i = 9 shows "10".
            if (i + 1 > 9) {
                indexLabelPoints.add(
                        new PointF(plotRect.left + textSize.width() / 2 + i * xStep - indexTextSizeTwo.width() / 2,
                                graphRect.bottom - graphRect.height() / 2));
            } else {
                indexLabelPoints.add(
                        new PointF(plotRect.left + textSize.width() / 2 + i * xStep - indexTextSize.width() / 2,
                                graphRect.bottom - graphRect.height() / 2));
            }
            // The value text starts half a "0.000" width left of the point, which centres it, and
            // its baseline sits one text height above the point.
            valuePoints.add(new PointF(plotRect.left + i * xStep,
                    plotRect.bottom - (float) ((currentPoint.value - bottomValue) * yScale + textSize.height())));
        }
    }

    public void setWidthInOnePage(int width) {
        // Only the first non-zero width takes effect; later calls leave pageWidth and the layout
        // params unchanged.
        if (pageWidth == 0) {
            pageWidth = width;
            // The layout becomes one page wide and keeps the current height.
            setLayoutParams(new FrameLayout.LayoutParams(getSuggestedMinimumWidth(), getHeight()));
        }
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        // surfaceDestroyed drops the thread, and a Thread can be started only once, so a recreated
        // surface gets a new one.
        if (drawThread == null) {
            drawThread = new PlotDrawThread();
        }
        drawThread.start();
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        if (drawThread != null) {
            // The old thread is not joined; it may still finish one frame and its sleep before it
            // exits.
            drawThread.running = false;
            drawThread = null;
        }
    }
}
