/*
 * Draws a pie chart of the given slices and total onto a new square, transparent ARGB_8888 bitmap
 * whose side is size pixels. The PieChartView is never shown; its size, bounds, paddings and data
 * are set by hand, and it is then drawn straight into a Canvas over the bitmap.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.widget.FrameLayout;

import java.util.ArrayList;

import app.meter.bluetooth.PieChartView;

public final class BitmapRenderer {
    public static Bitmap renderToBitmap(android.support.v4.app.f_2 activity, int size, ArrayList slices, double total) {
        int bgcolor;

        Bitmap out;
        Canvas c;
        PieChartView chart;

        bgcolor = activity.getResources().getColor(android.R.color.transparent);

        out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        chart = new PieChartView(activity);
        chart.setLayoutParams(new FrameLayout.LayoutParams(size, size));
        chart.gapWidth = size;
        chart.gapHeight = size;
        chart.paddingTop = 0;
        chart.paddingRight = 0;
        chart.paddingBottom = 0;
        chart.paddingLeft = 0;
        // With every padding 0 the bounds cover the whole square, e.g. size 200 gives a RectF of
        // (0, 0, 200, 200).
        chart.bounds = new RectF(chart.paddingTop, chart.paddingBottom, chart.gapWidth - chart.paddingRight, chart.gapHeight - chart.paddingLeft);
        chart.setSkinParams(bgcolor);
        chart.slices = slices;
        chart.total = total;
        chart.state = 1;
        chart.setDrawPercentText(true);
        chart.invalidate();

        // The canvas writes into out, so what the view draws here is what the caller gets back.
        c = new Canvas(out);
        chart.draw(c);

        return out;
    }
}
