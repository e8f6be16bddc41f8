/*
 * Launches the app's activity through AppHost over five imported readings. It checks the Analysis
 * tab's 7, 14 and 30 day summaries, the More dialog, the landscape trend fragment and demo mode.
 * Each click is followed by draining the main looper, since views are read only after queued work
 * has run. Settings changes made on tab 4 take effect once an alert dialog is confirmed with its
 * positive button.
 */
package app.ui;

import static app.ui.DataTabTest.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;

import app.series.BloodPressureRecord;
import app.util.DatabaseHelper;

import com.velveria.tdlink.bp.TDLinkActivity;

import java.util.ArrayList;

import host.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** J19-J21: the Analysis tab's summary, its "More" dialog and the landscape trend chart. */
@RunWith(RobolectricTestRunner.class)
public class AnalysisTabTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AppHost.newProcess();
        // Readings of 1, 2 and 4 days ago (normal, low, high), 10 days ago (high), 20 days ago (normal).
        DataTabTest.importMemory(context,
                new BloodPressureRecord(new ArrayList<int[]>(), at(1, 8, 30), 132, 84, 80, false, 1),
                new BloodPressureRecord(new ArrayList<int[]>(), at(2, 7, 45), 85, 55, 48, false, 3),
                new BloodPressureRecord(new ArrayList<int[]>(), at(4, 8, 0), 165, 100, 72, false, 1),
                new BloodPressureRecord(new ArrayList<int[]>(), at(10, 9, 0), 150, 96, 71, false, 1),
                new BloodPressureRecord(new ArrayList<int[]>(), at(20, 20, 0), 118, 76, 66, false, 1));
    }

    private static void idle() {
        // Runs everything queued on the main looper, such as fragment changes posted by clicks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the Analysis tab. */
    static AnalysisFragment analysisTab(TDLinkActivity activity) {
        // Tab 2 is the Analysis tab; idle lets the switch finish before the fragment is read.
        activity.tabHost.getTabWidget().getChildAt(2).performClick();
        idle();
        return (AnalysisFragment) activity.p().a("FRAGMENT_ANALYSIS_STACK").g().a("FRAGMENT_ANALYSIS");
    }

    private static String summary(AnalysisFragment analysis) {
        // Text order: count, then the high/normal/low counts, then average, unit and pulse.
        return analysis.countView.getText() + " " + analysis.highView.getText() + "/" + analysis.normalView.getText() + "/"
                + analysis.lowView.getText() + " " + analysis.avgView.getText() + " " + analysis.unitView.getText() + " "
                + analysis.pulseView.getText();
    }

    @Test
    public void summaryFor7And14And30Days() {
        TDLinkActivity activity = AppHost.<TDLinkActivity>launch().get();
        AnalysisFragment analysis = analysisTab(activity);
        java.text.SimpleDateFormat date = new java.text.SimpleDateFormat("M/d/yy", java.util.Locale.US);
        // The 7-day span runs from six days ago to today, in US M/d/yy form.
        assertEquals(date.format(at(6, 0, 0)) + "~" + date.format(at(0, 0, 0)), analysis.durationView.getText().toString());
        org.junit.Assert.assertNotNull(((android.graphics.drawable.BitmapDrawable) analysis.pieView.getDrawable()).getBitmap());
        // Seven days hold the readings of 1, 2 and 4 days ago: systolic 382/3 ≈ 127, diastolic
        // 239/3 ≈ 80, pulse 200/3 ≈ 67.
        assertEquals("3 1/1/1 127/80 mmHg 67", summary(analysis));
        analysis.fourteenDayButton.performClick();
        // Adding 150/96/71 gives 532/4 = 133, 335/4 ≈ 84 and 271/4 ≈ 68, plus a second high.
        assertEquals("4 2/1/1 133/84 mmHg 68", summary(analysis));
        analysis.thirtyDayButton.performClick();
        // Adding 118/76/66 gives 650/5 = 130, 411/5 ≈ 82 and 337/5 ≈ 67, plus a second normal.
        assertEquals("5 2/2/1 130/82 mmHg 67", summary(analysis));

        // kPa, saved on leaving Settings for the Analysis tab; the tab opens on 7 days again.
        activity.tabHost.getTabWidget().getChildAt(4).performClick();
        idle();
        ((SettingFragment) activity.p().a("FRAGMENT_SETTING")).kpaButton.performClick();
        // Leaving Settings raises a dialog; its positive button confirms the change before the tab
        // is read.
        activity.tabHost.getTabWidget().getChildAt(2).performClick();
        idle();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // 17.0/10.6 fits 382/3 and 239/3 mmHg times 0.133322, rounded to one place (16.98 and
        // 10.62). Pulse stays 67 because it has no unit.
        assertEquals("3 1/1/1 17.0/10.6 kPa 67", summary(analysisTab(activity)));
    }

    @Test
    public void moreDialog() {
        TDLinkActivity activity = AppHost.<TDLinkActivity>launch().get();
        AnalysisFragment analysis = analysisTab(activity);
        analysis.thirtyDayButton.performClick();
        analysis.moreButton.performClick();
        idle();
        AnalysisMoreFragment more = (AnalysisMoreFragment) analysis.g().a("FRAGMENT_FAQ_DIALOG");
        assertEquals("5 2/2/1", more.countText.getText() + " " + more.highText.getText() + "/" + more.normalText.getText() + "/" + more.lowText.getText());
        // All five readings fall in the 30-day window, one point each.
        assertEquals(5, more.trendChart.points.size());
        // The 20-days-ago reading (76 dia, 118 sys) sits between the ticks of 60 and 80 and of 90 and 120.
        app.model.PlottedRecord oldest = more.trendChart.points.get(0);
        // Diastolic runs along x and systolic along y. Since y grows downward, a higher systolic
        // has a smaller sysY.
        assertTrue(oldest.diaX > more.xAxisLabel0.getRight() && oldest.diaX < more.xAxisLabel1.getRight());
        assertTrue(oldest.sysY < more.yAxisLabel0.getBottom() && oldest.sysY > more.yAxisLabel1.getBottom());
        // Readings past the end ticks (85/55, 165/100) still lie inside the chart.
        for (app.model.PlottedRecord point : more.trendChart.points) {
            assertTrue(point.diaX >= 0 && point.diaX <= more.trendChart.getWidth() && point.sysY >= 0 && point.sysY <= more.trendChart.getHeight());
        }
        more.exitButton.performClick();
        idle();
        // After exit, no FRAGMENT_FAQ_DIALOG fragment remains.
        assertNull(analysis.g().a("FRAGMENT_FAQ_DIALOG"));
    }

    @Test
    public void landscapeTrendChartAndItsScroll() {
        // A reading at the current time, so today's column has a point.
        DataTabTest.store(context, System.currentTimeMillis(), 124, 78, 70, 0, 0);
        TDLinkActivity activity = AppHost.<TDLinkActivity>launch().get();
        analysisTab(activity);
        RuntimeEnvironment.setQualifiers("+land");
        activity.onConfigurationChanged(activity.getResources().getConfiguration());
        // idleFor advances the looper clock three seconds, letting delayed work from the
        // configuration change finish.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        // The labels below step by 200 / 6 ≈ 33.3, shown rounded.
        TrendFragment trend = (TrendFragment) activity.p().a("FRAGMENT_ANALYSIS_TREND");
        // Highest systolic 165 + 20, up to 200; the record panel has collapsed to its bar.
        assertEquals("200,167,133,100,67,33,0", String.join(",", trend.yAxisView.yLabels));
        assertEquals(trend.recordBarImage.getWidth(), trend.mRecordImage.getWidth());
        // The chart opens on the latest days: today's reading is in view.
        float newest = java.util.Collections.max(trend.trendChart.getRecords(), (a, b) -> a.record.date.compareTo(b.record.date)).sysX;
        assertTrue(newest > trend.scrollView.getScrollX() && newest < trend.scrollView.getScrollX() + trend.scrollView.getWidth());
        String first = trend.mDurationText.getText().toString();
        String today = "~" + app.util.DateUtils.formatDate(activity, trend.locale, app.util.DateUtils.today(), false);
        assertTrue(first, first.endsWith(today));

        // Scrolled a week back, the summary covers the week before: the reading of 10 days ago.
        float dayWidth = trend.trendChart.getXGridInterval() / trend.trendChart.getIntervalDays();
        // dayWidth is pixels per day: the grid interval divided by its days. Subtracting the
        // viewport width puts the viewport's right edge seven days left of plotRight.
        trend.scrollView.scrollTo(Math.round(trend.trendChart.plotRight - 7 * dayWidth) - trend.scrollView.getWidth(), 0);
        idle();
        assertEquals("150/96 71", trend.mAvgText.getText() + " " + trend.mPulseText.getText());
        org.junit.Assert.assertNotEquals(first, trend.mDurationText.getText().toString());

        // The bar opens the record panel again.
        trend.recordBarImage.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        // Open again, the panel is back to its full mRecordImageWidth.
        assertEquals(trend.mRecordImageWidth, trend.mRecordImage.getWidth());
        // On 30 days, once the bar has closed the panel, the summary still ends today.
        trend.btnDay30.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        // On 30 days the bar is clicked once more to collapse the panel before the duration is
        // checked.
        trend.recordBarImage.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertTrue(trend.mDurationText.getText().toString(), trend.mDurationText.getText().toString().endsWith(today));
    }

    private int demoRows(int days) {
        java.util.Calendar from = java.util.Calendar.getInstance();
        // The window starts days - 1 days before today, so demoRows(7) covers today and the six
        // days before it, like the tab's span.
        from.setTime(app.util.DateUtils.today());
        from.add(java.util.Calendar.DATE, 1 - days);
        // Only isdemo = 1 rows count, so the expected values leave out the readings imported in
        // setUp.
        android.database.Cursor cursor = DatabaseHelper.getInstance(context).getWritableDatabase().rawQuery(
                "SELECT COUNT(*) FROM medical_record WHERE isdemo = 1 AND m_datetime >= ?", new String[]{String.valueOf(from.getTimeInMillis())});
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    @Test
    public void demoModeShowsTheDemoReadings() {
        TDLinkActivity activity = AppHost.<TDLinkActivity>launch().get();
        activity.tabHost.getTabWidget().getChildAt(4).performClick();
        idle();
        ((SettingFragment) activity.p().a("FRAGMENT_SETTING")).demoButton.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        AnalysisFragment analysis = analysisTab(activity);
        assertEquals(String.valueOf(demoRows(7)), analysis.countView.getText().toString());
        analysis.thirtyDayButton.performClick();
        analysis.moreButton.performClick();
        idle();
        AnalysisMoreFragment more = (AnalysisMoreFragment) analysis.g().a("FRAGMENT_FAQ_DIALOG");
        assertEquals(demoRows(30), more.trendChart.points.size());
        more.exitButton.performClick();
        idle();

        RuntimeEnvironment.setQualifiers("+land");
        activity.onConfigurationChanged(activity.getResources().getConfiguration());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        TrendFragment trend = (TrendFragment) activity.p().a("FRAGMENT_ANALYSIS_TREND");
        // The landscape trend chart holds 100 days of demo rows.
        assertEquals(demoRows(100), trend.trendChart.records.size());
    }
}
