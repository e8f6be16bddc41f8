/*
 * Drives the pie, the trend chart, the AF and measure views and WaveDetailFragment's wave level on
 * Robolectric. Results are read through fields, returned labels, or Canvas subclasses that capture
 * what would be drawn. Readings are inserted through RecordDao into the app database and persist
 * within a test, so later store calls add to earlier ones.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.v4.app.f_2;
import android.view.View;

import app.data.DataLayerTest;
import app.data.RecordDao;
import app.meter.bluetooth.PieChartView;
import app.meter.bluetooth.PieSlice;
import app.model.BpRecord;
import app.model.MeasureRecord;
import app.model.PlottedRecord;
import app.pulse.Peak;
import app.pulse.Sample;
import app.pulse.WaveDataSet;
import app.util.DatabaseHelper;
import app.util.PreferenceStore;

import com.velveria.tdlink.bp.view.AFPPView;
import com.velveria.tdlink.bp.view.AFWaveView;
import com.velveria.tdlink.bp.view.BPMeasureView;
import com.velveria.tdlink.bp.view.BPTrendChartView2;

import host.AppHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J19-J21, J17: the pie's labels, the trend chart's y axis, the pulse-wave level and the chart views' plots. */
@RunWith(RobolectricTestRunner.class)
public class AnalysisChartsTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AppHost.newProcess();
    }

    /** The percent labels the pie draws for normal, low and high counts. */
    private static int labelSum(f_2 activity, double normal, double low, double high) {
        // Slices are added in the order normal, low, high, each percent holding the raw count.
        // total is their sum, so the pie works out the shares itself.
        ArrayList<PieSlice> slices = new ArrayList<>();
        for (double count : new double[]{normal, low, high}) {
            PieSlice slice = new PieSlice();
            slice.percent = count;
            slices.add(slice);
        }
        PieChartView pie = new PieChartView(activity);
        pie.bounds = new RectF(0, 0, 200, 200);
        pie.slices = slices;
        pie.total = normal + low + high;
        pie.state = 1;
        pie.setDrawPercentText(true);
        final int[] sum = {0};
        // Every drawn text is parsed as an integer after "%" is stripped, so any other text drawn
        // here would throw NumberFormatException.
        pie.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                sum[0] += Integer.parseInt(text.replace("%", ""));
            }
        });
        return sum[0];
    }

    @Test
    public void pieLabelsAddUpTo100() {
        f_2 activity = Robolectric.buildActivity(f_2.class).create().get();
        // 33 + 33 + 33 would leave 1 over; the low slice takes it.
        assertEquals(100, labelSum(activity, 1, 1, 1));
        // Without low readings the high slice takes the remainder: 67 + 33.
        assertEquals(100, labelSum(activity, 2, 0, 1));
    }

    private void store(double... systolics) {
        ArrayList<MeasureRecord> rows = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        for (double sys : systolics) {
            // Each reading is a day older than the last, starting yesterday; the other values are
            // fixed.
            calendar.add(Calendar.DATE, -1);
            rows.add(DataLayerTest.reading(calendar.getTimeInMillis(), sys, 80, 70, 0));
        }
        RecordDao.getInstance(DatabaseHelper.getInstance(context).getWritableDatabase()).recordTable.insertRecords(rows);
    }

    private String[] yLabels() {
        // The cached RecordDao.instance is cleared before each new chart is built.
        RecordDao.instance = null;
        return new BPTrendChartView2(context, Robolectric.buildAttributeSet().build()).getYLabels();
    }

    @Test
    public void trendChartYAxisTop() {
        // No readings: the full 300 scale.
        assertEquals("300", yLabels()[0]);
        // 143 + 20 = 163, up to 180, in seven labels down to 0.
        store(120, 143);
        // 180 over six steps gives 30 between labels.
        assertEquals(Arrays.asList("180", "150", "120", "90", "60", "30", "0"), Arrays.asList(yLabels()));
        // A reading of 290 would need 320: capped at 300.
        store(290);
        // 290 joins the 120 and 143 already stored: 290 + 20 = 310, above the cap.
        assertEquals("300", yLabels()[0]);
    }

    @Test
    public void trendChartYAxisReachesTheTarget() {
        // 100 + 20 = 120 is under the systolic target 140, which rounds up to 160.
        store(100);
        assertEquals("160", yLabels()[0]);
    }

    @Test
    public void pieArcPointsLieOnTheEllipse() {
        // A 200 x 100 pie: 90 degrees is the bottom of the ellipse, 180 its left end.
        RectF wide = new RectF(0, 0, 200, 100);
        // The centre is (100, 50) with radii 100 and 50. Angles run clockwise from the right
        // because y grows downward, so 90 gives (100, 50 + 50).
        assertEquals(new android.graphics.Point(100, 100), PieChartView.getArcPoint(wide, 90));
        assertEquals(new android.graphics.Point(0, 50), PieChartView.getArcPoint(wide, 180));
    }

    /**
     * Only the date and hour are set; minutes and seconds keep the current time. isMorning is set
     * on the row separately from the hour.
     */
    private static MeasureRecord reading(int daysAgo, int hour, int morning) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -daysAgo);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        MeasureRecord row = DataLayerTest.reading(calendar.getTimeInMillis(), 120, 80, 70, 0);
        row.isMorning = morning;
        return row;
    }

    private BPTrendChartView2 trendChart(boolean morning) {
        RecordDao.instance = null;
        BPTrendChartView2 chart = new BPTrendChartView2(context, Robolectric.buildAttributeSet().build());
        chart.setIsMorning(morning);
        chart.setScaleDay(app.model.ScaleDay.Foruteen);
        // A zero width spec is UNSPECIFIED, so the chart picks its own width while the height is
        // exactly 400. layout then uses the measured width.
        chart.measure(0, View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, chart.getMeasuredWidth(), 400);
        return chart;
    }

    @Test
    public void trendChartMorningFilterAndHiddenRecords() {
        // A morning and an evening reading of yesterday, and a morning one of 98 days ago.
        RecordDao.getInstance(DatabaseHelper.getInstance(context).getWritableDatabase()).recordTable.insertRecords(
                new ArrayList<>(Arrays.asList(reading(98, 8, 1), reading(1, 8, 1), reading(1, 20, 0))));
        BPTrendChartView2 chart = trendChart(false);
        // With the morning filter off, all three readings become records, including the one off
        // the left edge.
        assertEquals(3, chart.records.size());
        // At two days a column the old reading lies left of the chart: it is not drawn in the corner.
        PlottedRecord old = java.util.Collections.min(chart.records, (x, y) -> x.record.date.compareTo(y.record.date));
        assertTrue(old.sysX < 0 && old.diaX < 0 && old.pulseX < 0);
        // Set to mornings after construction, the evening reading is left out.
        assertEquals(2, trendChart(true).records.size());
    }

    @Test
    public void afAndMeasureViewsPlotInsideTheirRects() {
        // All PP intervals equal: the line lies on the plot's bottom, with numbers for coordinates.
        WaveDataSet data = new WaveDataSet(context);
        // Three peaks over a flat stream of 100 samples at level 2000.
        data.points = new ArrayList<>(Arrays.asList(new Peak(0, 0, 0, 0), new Peak(0, 0, 50, 0), new Peak(0, 0, 99, 0)));
        data.samples = new ArrayList<>();
        for (int i = 0; i < 100; i++) {
            data.samples.add(new Sample(i, 2000, 0));
        }
        AFPPView pp = new AFPPView(context, null);
        pp.pageWidth = 900;
        pp.layout(0, 0, 900, 1200);
        pp.setData(data);
        PointF value = (PointF) pp.valuePoints.get(1);
        // A NaN y fails both comparisons, so this also checks that the coordinate is a number.
        assertTrue(value.y >= pp.plotRect.top && value.y <= pp.plotRect.bottom);

        // 100 samples, 8 px apart, run from the wave's left edge to within its right one.
        AFWaveView wave = new AFWaveView(context, null);
        wave.pageWidth = 300;
        wave.layout(0, 0, 900, 1200);
        wave.setData(data);
        RectF bounds = new RectF();
        wave.wavePath.computeBounds(bounds, true);
        assertEquals(wave.waveRect.left, bounds.left, 0.01);
        assertTrue(bounds.right <= wave.waveRect.right);
        wave.markerPath.computeBounds(bounds, true);
        assertEquals(wave.waveRect.left, bounds.left, 0.01);

        // Range 1000..3000 on 300 px: 3000 is the top, 1000 the bottom.
        BPMeasureView measure = new BPMeasureView(context, Robolectric.buildAttributeSet()
                .addAttribute(com.velveria.tdlink.bp.R.attr.measureMin, "1000").build());
        measure.layout(0, 0, 300, 300);
        measure.values.add(3000);
        measure.values.add(1000);
        final float[] ys = new float[2];
        // drawLine overwrites ys on each call, so the assertions see the last line drawn, from the
        // first value's y to the second's.
        measure.onDraw(new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                ys[0] = startY;
                ys[1] = stopY;
            }
        });
        assertEquals(0f, ys[0], 0.01);
        assertEquals(300f, ys[1], 0.01);
    }

    private static BpRecord wave(int[] pressures, int[] amplitudes, double systolic) {
        // Pressures go to xValues and amplitudes to yValues pairwise; baseline holds the systolic
        // value.
        BpRecord record = new BpRecord();
        record.xValues = new ArrayList<>();
        record.yValues = new ArrayList<>();
        for (int i = 0; i < pressures.length; i++) {
            record.xValues.add(pressures[i]);
            record.yValues.add(amplitudes[i]);
        }
        record.baseline = systolic;
        return record;
    }

    @Test
    public void waveLevelFromScore() {
        f_2 activity = Robolectric.buildActivity(f_2.class).create().get();
        // The birth year is derived from the current year, so the age stays 30 whenever the test
        // runs.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // AGE holds the birth year: 30 years old.
        PreferenceStore.putPreference(activity, "AGE", String.valueOf(year - 30));

        // Age 30, first pressure 92, systolic 120, no wide bands: score 0, level 0.
        BpRecord neutral = wave(new int[]{92, 110}, new int[]{50, 200}, 120);
        // computeMaxPressure derives the third argument from the record itself; the later age-60
        // call passes 200 directly.
        assertEquals(0, WaveDetailFragment.computeLevel(activity, neutral, WaveDetailFragment.computeMaxPressure(neutral)));

        // Bands 90% over 100 mmHg, 80% over 60, 70% over 40: (500 + 180 + 80) / 140 = 5.4, level 5.
        BpRecord wide = wave(new int[]{92, 60, 100, 160, 70, 90, 130, 80, 100, 120, 110},
                new int[]{50, 190, 185, 195, 170, 165, 175, 150, 145, 155, 200}, 120);
        assertEquals(5, WaveDetailFragment.computeLevel(activity, wide, WaveDetailFragment.computeMaxPressure(wide)));

        // At 60 the age term is -1; a negative score is level 0, below the scores above 1.
        PreferenceStore.putPreference(activity, "AGE", String.valueOf(year - 60));
        assertEquals(0, WaveDetailFragment.computeLevel(activity, neutral, 200));

        // A null record gives -1, kept apart from level 0.
        assertEquals(-1, WaveDetailFragment.computeLevel(activity, null, 0));
    }
}
