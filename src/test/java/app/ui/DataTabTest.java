/*
 * Drives the app under Robolectric to check the Data tab. Each test starts a new host process,
 * then seeds the database. It does so either directly through RecordDao (store), or as the import
 * and measurement services do through RecordManager.saveRecords (importMemory, importReadings). It
 * then launches the activity and reaches the pager by a tab click and fragment tags (dataTab).
 * page() selects a pager position and returns that page's RecordFragment, whose views most
 * assertions read. Fragment transactions, dialogs and animations run on the main looper, so every
 * UI action is followed by idling it, and yes() confirms the latest alert dialog.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

import app.data.DataLayerTest;
import app.data.RecordDao;
import app.data.RecordManager;
import app.model.Frame;
import app.model.MeasureRecord;
import app.pulse.WaveDataSet;
import app.series.BloodPressureRecord;
import app.series.RowSeries;
import app.util.DatabaseHelper;

import com.velveria.tdlink.bp.R;
import com.velveria.tdlink.bp.TDLinkActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

import host.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * J13-J18: the Data tab pages the stored readings (values, unit, icons, colour band, arrows,
 * swipe), deletes them, lists them in landscape, and opens a reading's pulse findings, its FAQ
 * pages, the pulse-wave level and the AF detail.
 */
@RunWith(RobolectricTestRunner.class)
public class DataTabTest {
    private Context context;

    @Before
    public void setUp() {
        // The application context is what the seeding helpers write through; a fresh AppHost
        // process follows before anything is stored or launched.
        context = RuntimeEnvironment.getApplication();
        AppHost.newProcess();
    }

    /**
     * Today's date and time minus the given days, with milliseconds cleared: daysAgo(1) at
     * 14:05:30.250 gives yesterday 14:05:30.000.
     */
    private static long daysAgo(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -days);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Builds a reading through DataLayerTest.reading, puts score in value4 and inserts it as a
     * one-row list straight into the record table, without RecordManager. The demo flag is passed
     * through, so a demo and a normal reading can share one time.
     */
    static void store(Context context, long time, double sys, double dia, double pulse, int score, int demo) {
        MeasureRecord record = DataLayerTest.reading(time, sys, dia, pulse, demo);
        record.value4 = score;
        ArrayList<MeasureRecord> rows = new ArrayList<>();
        rows.add(record);
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        RecordDao.getInstance(db).recordTable.insertRecords(rows);
    }

    /**
     * Wraps DataLayerTest.at's milliseconds in a Date, the form BloodPressureRecord takes.
     */
    static Date at(int daysAgo, int hour, int minute) {
        return new Date(DataLayerTest.at(daysAgo, hour, minute));
    }

    /** The meter row an import registers for the stand-in meter's user 1. */
    static Frame meterRow(RecordManager records) {
        // Registers the meter for user 1, then returns the first row findByMac gives back for its
        // address, cast to Frame; importMemory and importReadings both go through it.
        records.insertDevice("00:11:22:33:44:55", 1, "3140", "0000000000000000");
        return (Frame) records.findByMac(-1, "00:11:22:33:44:55").get(0);
    }

    /** The meter's memory, newest first, stored as the import service stores it. */
    static void importMemory(Context context, RowSeries... newestFirst) {
        // A RecordManager on the same writable database the rest of the test reads. saveRecords
        // gets the rows in the given newest-first order, an empty map, no wave lists and zeros for
        // every wave figure.
        RecordManager records = new RecordManager(DatabaseHelper.getInstance(context).getWritableDatabase(), false, 11);
        records.saveRecords(context, new ArrayList<>(Arrays.asList(newestFirst)), meterRow(records), new java.util.HashMap(), false,
                null, null, null, null, null, null, null, null, null, 0, 0, 0.0, 0, 0.0, 0.0);
    }

    /**
     * Readings of four days stored as the import service stores the meter's memory (newest first,
     * through RecordManager.saveRecords), and, as the measurement service stores a live one, an
     * AF reading with its pulse wave: the meter stream's frame numbers, beat flags and samples of
     * irregular beats, and per beat the cuff pressure and the pulse amplitude.
     */
    private void importReadings() {
        // Readings of two, three and four days ago, newest first: 85/55 with pulse 48, 125/80 with
        // pulse 115 and the true flag, and 165/100. browseImportedReadings expects the yellow
        // band, the average icon and the red band on them.
        importMemory(context, new BloodPressureRecord(new ArrayList<int[]>(), at(2, 7, 45), 85, 55, 48, false, 3),
                new BloodPressureRecord(new ArrayList<int[]>(), at(3, 21, 10), 125, 80, 115, true, 3),
                new BloodPressureRecord(new ArrayList<int[]>(), at(4, 8, 0), 165, 100, 72, false, 1));
        RecordManager records = new RecordManager(DatabaseHelper.getInstance(context).getWritableDatabase(), false, 11);
        Frame meter = meterRow(records);

        List<Integer> sequence = new ArrayList<>(), flags = new ArrayList<>(), samples = new ArrayList<>();
        List<Integer> cuff = new ArrayList<>(), index = new ArrayList<>(), pressures = new ArrayList<>(), amplitudes = new ArrayList<>();
        // Seeded, so the beat lengths, and with them the interval count, mean and SD that
        // afDetailDialog expects, are the same on every run.
        Random random = new Random(7);
        int n = 0;
        for (int beat = 0; beat < 30; beat++) {
            // Each beat lasts 64 to 141 samples, since nextInt(78) gives 0 to 77.
            int length = 64 + random.nextInt(78);
            for (int i = 0; i < length; i++, n++) {
                // The frame number advances every second sample and wraps after 127: samples 0 and
                // 1 get 0, sample 255 gets 127 and sample 256 gets 0 again.
                sequence.add((n / 2) & 0x7f);
                // Two flagged samples per beat, its second and its twenty-seventh.
                flags.add(i == 1 || i == 26 ? 1 : 0);
                // Rises by 50 from 1500 to 2500 at sample 20, then falls linearly toward 1500 at
                // the beat's end. For length 100, sample 60 gives 2500 - 40*1000/80 = 2000.
                samples.add(i <= 20 ? 1500 + i * 50 : 2500 - (i - 20) * 1000 / (length - 20));
                // Counts across all beats: 1 mmHg lower every 40 samples, starting at 160.
                cuff.add(160 - n / 40);
            }
            index.add(beat);
            // Per-beat cuff pressure 150, 147 and so on down to 63 at beat 29, the 150-to-60 range
            // waveLevelDialog reads off the axis.
            pressures.add(150 - beat * 3);
            // A bell around 100 mmHg: beat 0 at 150 mmHg gives 200*exp(-4) = 3, and beat 17 at 99
            // mmHg gives 200*exp(-0.0016) = 199.
            amplitudes.add((int) (200 * Math.exp(-Math.pow((150 - beat * 3 - 100) / 25.0, 2))));
        }
        WaveDataSet wave = new WaveDataSet(context);
        // detectBeats works on the same three lists; the confidence, beat count, mean interval and
        // interval SD it leaves on wave are passed to saveRecords below.
        wave.detectBeats(sequence, flags, samples);
        ArrayList<RowSeries> measured = new ArrayList<>();
        // The newest reading, yesterday at 8:30, 132/84 with pulse 80. The tests find it with the
        // AF icon and the wave data.
        measured.add(new BloodPressureRecord(new ArrayList<int[]>(), at(1, 8, 30), 132, 84, 80, false, 1, 0));
        // Unlike importMemory, this call passes every wave list and detectBeats' figures. The
        // reading then carries what the findings, wave-level and AF dialogs draw.
        records.saveRecords(context, measured, meter, null, false, sequence, flags, cuff, samples, index,
                pressures, amplitudes, Arrays.asList(30), Arrays.asList(100), 1, 0, wave.confidence,
                wave.beatCount, wave.meanInterval, wave.intervalStdDev);
    }

    /** Launches the app and taps the Data tab. */
    private RecordViewPagerFragment openDataTab() {
        return dataTab(AppHost.<TDLinkActivity>launch().get());
    }

    /** Taps the Data tab of the running app. */
    private static RecordViewPagerFragment dataTab(TDLinkActivity activity) {
        // Tab 1 is Data. Its fragment transaction runs only once the main looper is idled, so the
        // lookups come after the idle.
        activity.tabHost.getTabWidget().getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The pager is a child of the record stack fragment, so it is found through the stack's
        // child fragment manager.
        RecordPagerFragment stack = (RecordPagerFragment) activity.getFragmentManager().findFragmentByTag("FRAGMENT_RECORD_STACK");
        return (RecordViewPagerFragment) stack.getChildFragmentManager().findFragmentByTag("FRAGMENT_RECORD_VIEW_PAGER");
    }

    private static RecordFragment page(RecordViewPagerFragment pager, int position) {
        // Pages are created as the pager moves, so it selects the position and idles first. The
        // pager holds more than one page, hence the match on the RECORD_POSITION argument; a
        // missing page fails the test.
        pager.viewPager.setCurrentItem(position);
        shadowOf(Looper.getMainLooper()).idle();
        for (android.app.Fragment fragment : pager.getChildFragmentManager().getFragments()) {
            if (fragment instanceof RecordFragment && fragment.getArguments().getInt("RECORD_POSITION") == position) {
                return (RecordFragment) fragment;
            }
        }
        throw new AssertionError("no page " + position);
    }

    private static int resourceOf(android.graphics.drawable.Drawable drawable) {
        // Robolectric keeps the resource id a drawable was created from, so icons and backgrounds
        // can be compared with R.drawable ids.
        return shadowOf(drawable).getCreatedFromResId();
    }

    /** Runs the main looper until the condition holds, for at most thirty seconds. */
    private static void await(String what, java.util.function.BooleanSupplier condition) {
        // Measured on the wall clock. Each round idles the main looper and yields, so threads
        // outside the looper, such as the import connection, can progress; after 30000 ms it fails
        // with the given label.
        long start = System.currentTimeMillis();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() - start > 30000L) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }

    @Test
    public void afterAnImportTheDataTabOpensOnTheLastImportedReading() {
        // A reading of yesterday is stored; the meter holds two older ones, newest first.
        store(context, daysAgo(1), 123, 73, 63, 0, 0);
        // The host meter holds two older readings with distinct values, so each page can be told
        // apart. It is closed in finally even when an assertion fails.
        host.BpMeter meter = new host.BpMeter("00:11:22:33:44:55", "VELVERIA TD3140");
        meter.readings.add(new host.BpMeter.Reading(at(2, 9, 7), 122, 72, 62));
        meter.readings.add(new host.BpMeter.Reading(at(3, 21, 30), 121, 71, 61));
        try {
            org.robolectric.android.controller.ActivityController<TDLinkActivity> app = AppHost.<TDLinkActivity>launch();
            TDLinkActivity activity = app.get();
            // Runs the service starts the launch queued before Settings, tab 4, is opened.
            AppHost.deliverServiceStarts();
            activity.tabHost.getTabWidget().getChildAt(4).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Cleared so that the next started activity peeked below can only be the one the
            // import button starts.
            shadowOf(activity).clearNextStartedActivities();

            // Settings' import button: the only bonded meter is imported over SPP.
            ((SettingFragment) activity.p().a("FRAGMENT_SETTING")).importButton.performClick();
            await("the import to start", () -> shadowOf(activity).peekNextStartedActivity() != null);
            // Makes ImportMeterRecordService bindable before ImportActivity is built from the
            // intent the app started, so the import screen's service can be reached.
            AppHost.bindable(com.velveria.tdlink.bp.ImportMeterRecordService.class);
            com.velveria.tdlink.bp.ImportActivity importing = Robolectric.buildActivity(
                    com.velveria.tdlink.bp.ImportActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
            // The main activity goes to the background, as it would behind the import screen.
            app.pause().stop();
            app.config.MeterLink link = importing.service.meterConnection;
            // Waits for connection state 3 and a connected thread, whose socket the meter then
            // serves.
            await("the app's connection", () -> link.getConnectionState() == 3 && link.connectedThread != null);
            meter.serve(link.connectedThread.socket);
            await("the import screen to close", importing::isFinishing);

            // Back in the app, the Data tab shows the three readings, oldest first, on the last imported one.
            app.newIntent(shadowOf(importing).getNextStartedActivity()).restart().resume();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("TAB_DATA", activity.tabHost.getCurrentTabTag());
            RecordPagerFragment stack = (RecordPagerFragment) activity.getFragmentManager().findFragmentByTag("FRAGMENT_RECORD_STACK");
            RecordViewPagerFragment pager = (RecordViewPagerFragment) stack.getChildFragmentManager().findFragmentByTag("FRAGMENT_RECORD_VIEW_PAGER");
            // Three readings plus an empty page at each end give five pages. Position 2 is the
            // newer imported reading, 122/72, between 121/71 and yesterday's 123/73.
            assertEquals(5, pager.pagerAdapter.getCount());
            assertEquals(2, pager.viewPager.getCurrentItem());
            assertEquals("122/72", page(pager, 2).bpText.getText().toString());
            assertEquals("121/71", page(pager, 1).bpText.getText().toString());
            assertEquals("123/73", page(pager, 3).bpText.getText().toString());
            // The empty end pages bounce back to the nearest reading.
            pager.viewPager.setCurrentItem(4);
            // Selecting empty page 4 leaves the pager on page 3, yesterday's reading.
            assertEquals(3, pager.viewPager.getCurrentItem());
        } finally {
            meter.close();
        }
    }

    @Test
    public void deleteRemovesOnlyTheReadingWithThatTimeAndDemoFlag() {
        // daysAgo already clears milliseconds, so this is a whole-second time shared by the normal
        // reading and the demo reading below.
        long time = daysAgo(1) / 1000 * 1000;
        store(context, daysAgo(2), 120, 80, 70, 0, 0);
        store(context, time, 130, 85, 75, 0, 0);
        store(context, time, 140, 90, 80, 0, 1);

        RecordViewPagerFragment pager = openDataTab();
        // The pager lists the two normal readings oldest first, so page 2 is the 130/85 one that
        // shares its time with the demo row.
        page(pager, 2).deleteButton.performClick();
        yes();

        RecordManager records = RecordManager.getInstance(DatabaseHelper.getInstance(context).getWritableDatabase(), false);
        // Only the normal reading at that time is gone: 120/80 and the demo row remain, and the
        // pager is down to one reading plus its two end pages.
        assertEquals(1, records.countRecords(false));
        assertEquals(120.0, records.getRecords(false).get(0).sys, 0.0);
        assertEquals(1, records.countRecords(true));
        assertEquals(3, pager.pagerAdapter.getCount());
    }

    /** A finger drag across the pager, from fromX to toX. */
    private static void swipe(View pager, float fromX, float toX) {
        // Ten moves 10 ms apart from fromX to toX at mid-height, then the lift at 110 ms. The idle
        // lets the pager settle on its new page.
        long now = android.os.SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        pager.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + i * 10, android.view.MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, y, 0));
        }
        pager.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 110, android.view.MotionEvent.ACTION_UP, toX, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void browseImportedReadings() {
        importReadings();
        TDLinkActivity activity = AppHost.<TDLinkActivity>launch().get();
        RecordViewPagerFragment pager = dataTab(activity);
        // Four readings give six pages, and the pager opens on position 4, the newest.
        assertEquals(6, pager.pagerAdapter.getCount());
        assertEquals(4, pager.viewPager.getCurrentItem());
        RecordFragment newest = page(pager, 4);
        // Formatted with the same M/d/yy US pattern, not hard-coded, because at() is relative to
        // today.
        assertEquals(new java.text.SimpleDateFormat("M/d/yy", java.util.Locale.US).format(at(1, 8, 30)), newest.dateText.getText().toString());
        assertEquals("8:30 AM", newest.timeText.getText().toString());
        assertEquals("132/84", newest.bpText.getText().toString());
        assertEquals("mmHg", newest.unitText.getText().toString());
        assertEquals("80", newest.pulseText.getText().toString());
        assertEquals(R.drawable.af, resourceOf(newest.pulseDetailIcon.getDrawable()));
        assertEquals(R.drawable.green, resourceOf(newest.recordLayout.getBackground()));
        // The newest page shows an arrow only toward older readings.
        assertEquals(View.VISIBLE, newest.leftArrow.getVisibility());
        org.junit.Assert.assertNotNull(newest.leftArrow.getDrawable());
        assertEquals(View.INVISIBLE, newest.rightArrow.getVisibility());

        // A drag to the right shows the reading before.
        int width = pager.viewPager.getWidth();
        // A rightward drag from 20% to 80% of the width brings the reading before.
        swipe(pager.viewPager, width * 0.2f, width * 0.8f);
        assertEquals(3, pager.viewPager.getCurrentItem());
        RecordFragment low = page(pager, 3);
        assertEquals("85/55", low.bpText.getText().toString());
        assertEquals("48", low.pulseText.getText().toString());
        assertEquals(R.drawable.analysis_icon_lo, resourceOf(low.pulseDetailIcon.getDrawable()));
        assertEquals(R.drawable.yello, resourceOf(low.recordLayout.getBackground()));
        assertEquals(View.VISIBLE, low.rightArrow.getVisibility());
        RecordFragment average = page(pager, 2);
        assertEquals(View.VISIBLE, average.avgIcon.getVisibility());
        assertEquals(R.drawable.analysis_icon_hi, resourceOf(average.pulseDetailIcon.getDrawable()));
        RecordFragment oldest = page(pager, 1);
        assertEquals(R.drawable.red, resourceOf(oldest.recordLayout.getBackground()));
        // The oldest page shows no pulse icon and no arrow toward older readings.
        assertEquals(View.INVISIBLE, oldest.pulseDetailIcon.getVisibility());
        assertEquals(View.INVISIBLE, oldest.leftArrow.getVisibility());

        // Settings: kPa, saved on leaving for the Data tab.
        activity.tabHost.getTabWidget().getChildAt(4).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((SettingFragment) activity.p().a("FRAGMENT_SETTING")).kpaButton.performClick();
        // Leaving Settings asks to save the unit change, and yes() confirms it before the pager is
        // fetched again.
        activity.tabHost.getTabWidget().getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        yes();
        RecordViewPagerFragment kpa = dataTab(activity);
        RecordFragment inKpa = page(kpa, kpa.viewPager.getCurrentItem());
        // The current page is still the newest: 132 x 0.13332 = 17.6 and 84 x 0.13332 = 11.2.
        assertEquals("17.6/11.2", inKpa.bpText.getText().toString());
        assertEquals("kPa", inKpa.unitText.getText().toString());
    }

    /**
     * Presses the positive button of the most recent alert dialog, then idles so the work it
     * starts is done before the next assertion.
     */
    private static void yes() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deleteOneThenTheLastLeavesNoData() {
        // Two readings, one and two days ago. After the first delete, page 2 (128/85) is gone and
        // page 1 holds 118/76.
        importMemory(context, new BloodPressureRecord(new ArrayList<int[]>(), at(1, 8, 0), 128, 85, 72, false, 1),
                new BloodPressureRecord(new ArrayList<int[]>(), at(2, 21, 30), 118, 76, 66, false, 1));
        TDLinkActivity activity = AppHost.<TDLinkActivity>launch().get();
        RecordViewPagerFragment pager = dataTab(activity);

        page(pager, 2).deleteButton.performClick();
        yes();
        assertEquals(3, pager.pagerAdapter.getCount());
        RecordFragment left = page(pager, 1);
        assertEquals("118/76", left.bpText.getText().toString());

        // Deleting the last reading replaces the record stack with the no-data fragment.
        left.deleteButton.performClick();
        yes();
        assertEquals(0, RecordManager.getInstance(DatabaseHelper.getInstance(context).getWritableDatabase(), false).countRecords(false));
        assertTrue(activity.p().a("FRAGMENT_NO_DATA") instanceof NoDataFragment);
        assertNull(activity.p().a("FRAGMENT_RECORD_STACK"));
    }

    @Test
    public void landscapeListAndSingleReading() {
        importReadings();
        TDLinkActivity activity = AppHost.<TDLinkActivity>launch().get();
        dataTab(activity);
        // Switches the resource qualifiers to landscape and hands the new configuration to the
        // activity, which then shows the record list.
        RuntimeEnvironment.setQualifiers("+land");
        activity.onConfigurationChanged(activity.getResources().getConfiguration());
        shadowOf(Looper.getMainLooper()).idle();

        RecordListFragment list = (RecordListFragment) activity.p().a("FRAGMENT_RECORD_LIST");
        android.widget.ListView rows = list.listView;
        // Ten rows for four readings, so the list is padded with empty rows. It runs newest first:
        // row 0 is 132/84 and row 3 is 165/100.
        assertEquals(10, rows.getAdapter().getCount());
        RecordListFragment.ViewHolder first = (RecordListFragment.ViewHolder) rows.getChildAt(0).getTag();
        assertEquals("132/84", first.bpText.getText().toString());
        assertEquals(R.drawable.af, resourceOf(first.irbDetailIcon.getDrawable()));
        RecordListFragment.ViewHolder last = (RecordListFragment.ViewHolder) rows.getChildAt(3).getTag();
        assertEquals("165/100", last.bpText.getText().toString());
        assertEquals(View.INVISIBLE, last.irbDetailIcon.getVisibility());

        // Tapping a reading's row opens the single-reading fragment tagged FRAGMENT_ALERT_DIALOG.
        rows.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecordSingleFragment single = (RecordSingleFragment) list.g().a("FRAGMENT_ALERT_DIALOG");
        assertEquals("132/84", single.bpText.getText().toString());
        assertEquals("80", single.pulseText.getText().toString());
        assertEquals("mmHg", single.bpUnitText.getText().toString());
        // The reading on the SYS/DIA chart, between the ticks of 80 and 90 and of 120 and 140, and its wave curve.
        assertEquals(1, single.chartView.points.size());
        // DIA runs along x and SYS along y, with y growing downward. So 84 lies between the 80 and
        // 90 ticks, and 132 lies above the 120 tick's bottom and below the 140 tick's.
        float x = single.chartView.points.get(0).diaX;
        float y = single.chartView.points.get(0).sysY;
        assertTrue(x > single.xAxisText1.getRight() && x < single.xAxisText2.getRight());
        assertTrue(y < single.yAxisText1.getBottom() && y > single.yAxisText2.getBottom());
        // One amplitude per beat, the thirty stored by importReadings.
        assertEquals(30, single.measureView.amplitudes.size());
        // Tool 2 shows the curve's panel; tool 1 stays in reach and brings the chart back.
        single.tool2Icon.performClick();
        assertTrue(single.tool2Layout.isShown() && !single.tool1Layout.isShown() && single.tool1Icon.isShown());
        single.tool1Icon.performClick();
        assertTrue(single.tool1Layout.isShown() && !single.tool2Layout.isShown());
        single.exitButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(list.g().a("FRAGMENT_ALERT_DIALOG"));

        // A reading's row view reused for an empty row (fewer than ten readings) opens nothing.
        android.widget.ListAdapter adapter = rows.getAdapter();
        // Position 5 is past the four readings. It is given row 0's view as convertView, so the
        // empty row reuses a view once bound to a reading.
        View padding = adapter.getView(5, adapter.getView(0, null, rows), rows);
        padding.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(list.g().a("FRAGMENT_ALERT_DIALOG"));
    }

    /** Taps the wave chart of the newest reading (the AF one): its pulse findings open. */
    private RecordFragment pulseFindings(TDLinkActivity activity) {
        RecordViewPagerFragment pager = dataTab(activity);
        // With six pages, position 4 is the newest, the AF reading. The chart click sets the
        // page's detailFragment, which callers read.
        RecordFragment newest = page(pager, 4);
        newest.trendChart.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return newest;
    }

    @Test
    public void pulseFindingsAndTheirFaqPages() {
        importReadings();
        TDLinkActivity activity = AppHost.<TDLinkActivity>launch().get();
        RecordFragment page = pulseFindings(activity);
        PulseDetailFragment findings = page.detailFragment;
        assertTrue(findings.b0.isShowing());
        assertEquals(View.VISIBLE, findings.mAFButton.getVisibility());
        assertEquals(R.drawable.analysis_ok002, resourceOf(findings.mAFResultImage.getDrawable()));
        assertEquals(R.drawable.analysis_error002, resourceOf(findings.mHiResultImage.getDrawable()));
        assertEquals(R.drawable.analysis_error002, resourceOf(findings.mLowResultImage.getDrawable()));
        assertEquals(R.drawable.analysis_ok002, resourceOf(findings.mIHBResultImage.getDrawable()));
        assertEquals("0", findings.mWaveResultText.getText().toString());

        // Low, Hi, IHB and AF rows open r01 to r04 in that order. Only the URL's path is compared.
        String[] pages = {"r01", "r02", "r03", "r04"};
        View[] rows = {findings.mLowLayout, findings.mHiLayout, findings.mIHBLayout, findings.mAFLayout};
        for (int i = 0; i < rows.length; i++) {
            rows[i].performClick();
            shadowOf(Looper.getMainLooper()).idle();
            WebFaqDialogFragment faq = (WebFaqDialogFragment) findings.g().a("FRAGMENT_FAQ_DIALOG");
            assertEquals("/android_asset/FAQ/Medicine/en/" + pages[i] + ".html", android.net.Uri.parse(shadowOf(faq.webView).getLastLoadedUrl()).getPath());
            faq.T(false);
            shadowOf(Looper.getMainLooper()).idle();
        }
        findings.mCloseButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Closing clears the page's detailFragment field.
        assertNull(page.detailFragment);

        // On the page itself the AF reading's pulse opens the AF explanation.
        page.pulseText.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        WebFaqDialogFragment explanation = (WebFaqDialogFragment) page.g().a("FRAGMENT_FAQ_DIALOG");
        assertEquals("/android_asset/FAQ/Medicine/en/AF_Explan.html", android.net.Uri.parse(shadowOf(explanation.webView).getLastLoadedUrl()).getPath());
    }

    @Test
    public void waveLevelDialog() {
        importReadings();
        TDLinkActivity activity = AppHost.<TDLinkActivity>launch().get();
        RecordFragment page = pulseFindings(activity);
        page.detailFragment.mWaveLayout.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        WaveDetailFragment wave = page.waveFragment;
        // Amplitude against cuff pressure, 150 down to 60 mmHg; level 0 lights the first icon.
        assertEquals("150", wave.xAxis0.getText().toString());
        assertEquals("60", wave.xAxis9.getText().toString());
        assertEquals("Pressure (mmHg)", wave.pressureLabel.getText().toString());
        // One point per beat, thirty in all.
        assertEquals(30, wave.waveView.points.size());
        assertEquals(View.VISIBLE, wave.levelIcon1.getVisibility());
        org.junit.Assert.assertNotNull(wave.levelIcon1.getDrawable());
        assertEquals(View.INVISIBLE, wave.levelIcon2.getVisibility());
        assertEquals(30, wave.measureView.amplitudes.size());
        wave.exitButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(page.waveFragment);
        assertTrue(page.detailFragment.b0.isShowing());

        // A user of 90 scores below zero: still the lowest level, not the one above it.
        app.util.PreferenceStore.putPreference(context, "AGE", String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 90));
        // Reopened after the age change, so the level is worked out again from the new preference.
        page.detailFragment.mWaveLayout.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, page.waveFragment.levelIcon1.getVisibility());
        assertEquals(View.INVISIBLE, page.waveFragment.levelIcon2.getVisibility());
    }

    @Test
    public void theAfPulseBlinksOnlyWhileShownAndTheActionSheetsRestWithoutBlocking() {
        importReadings();
        TDLinkActivity activity = AppHost.<TDLinkActivity>launch().get();
        RecordFragment af = page(dataTab(activity), 4);
        org.robolectric.shadows.ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Alpha is sampled after 600 ms and again 500 ms later; a change shows the blink runs.
        looper.idleFor(java.time.Duration.ofMillis(600));
        float alpha = af.pulseText.getAlpha();
        looper.idleFor(java.time.Duration.ofMillis(500));
        assertTrue(alpha != af.pulseText.getAlpha());
        // On the Home tab the Data tab's page is gone from the screen, and so is its blinking.
        activity.tabHost.getTabWidget().getChildAt(0).performClick();
        looper.idleFor(java.time.Duration.ofMillis(600));
        alpha = af.pulseText.getAlpha();
        looper.idleFor(java.time.Duration.ofMillis(1500));
        // Over the next 1500 ms the alpha must not change at all.
        assertEquals(alpha, af.pulseText.getAlpha(), 0f);

        // An action sheet that has slid in rests in view for a second before sliding out.
        for (Animation.AnimationListener listener : new Animation.AnimationListener[]{new SlideAnimationListener(null), new RecordSlideAnimationListener(null)}) {
            // Slides in from y 100 to 0 over 800 ms, then plays once more in reverse.
            Animation slide = new TranslateAnimation(0, 0, 100, 0);
            slide.initialize(10, 10, 10, 10);
            slide.setDuration(800);
            slide.setRepeatCount(1);
            slide.setRepeatMode(Animation.REVERSE);
            slide.setAnimationListener(listener);
            slide.setStartTime(0);
            Transformation at = new Transformation();
            // At 800 ms the first pass ends with the sheet in place. At 1600 ms an unpaused
            // reverse would be back at y 100, so a translation of 0 shows the sheet still resting;
            // the calls return without the test thread waiting.
            slide.getTransformation(800, at);
            slide.getTransformation(900, at);
            slide.getTransformation(1600, at);
            float[] values = new float[9];
            at.getMatrix().getValues(values);
            assertEquals(0f, values[android.graphics.Matrix.MTRANS_Y], 0f);
        }
    }

    @Test
    public void afDetailDialog() {
        importReadings();
        TDLinkActivity activity = AppHost.<TDLinkActivity>launch().get();
        RecordFragment page = pulseFindings(activity);
        page.detailFragment.mAFButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecordDetailFragment af = page.recordDetailFragment;
        // 29 intervals of the irregular beats, their mean and SD in seconds; the wave, then the PP plot.
        assertEquals("29", af.ppNum.getText().toString());
        assertEquals("0.757", af.ppMean.getText().toString());
        assertEquals("0.211", af.ppStd.getText().toString());
        assertEquals(29, af.waveData.points.size());
        assertEquals(View.VISIBLE, af.waveScroll.getVisibility());
        assertEquals(View.INVISIBLE, af.ppScroll.getVisibility());
        // Checking rb_pp swaps the visible scroll from the wave to the PP plot with no looper
        // idle.
        af.modeGroup.check(R.id.rb_pp);
        assertEquals(View.INVISIBLE, af.waveScroll.getVisibility());
        assertEquals(View.VISIBLE, af.ppScroll.getVisibility());
        af.backButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(page.recordDetailFragment);
    }
}
