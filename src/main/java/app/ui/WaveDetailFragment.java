/*
 * Shows one pressure record as a set of wave points over labelled axes, with a row of nine level
 * icons. s inflates the layout, opens the database and record manager, binds the views and
 * registers a one-shot global layout listener. All chart work waits for that listener, because
 * label positions and view sizes are only known after layout. The listener loads the record, sizes
 * and feeds the measure view, labels the axes from the x range, maps each point into waveView
 * coordinates and shows icons up to the level from computeLevel. Back and the exit button both end
 * in navigationCallback.
 */
package app.ui;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.graphics.PointF;
import android.support.v4.app.f_2;
import android.support.v4.app.i_2;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.data.ConfigStore;
import app.data.RecordManager;
import format.ValueFormatter;
import app.model.BpRecord;
import i2.NavigationCallback;
import app.util.DatabaseHelper;
import app.util.PreferenceStore;
import com.velveria.tdlink.bp.R;
import com.velveria.tdlink.bp.view.BPMeasureView2;
import com.velveria.tdlink.bp.view.BPWaveView;
import com.velveria.tdlink.bp.view.HScrollView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class WaveDetailFragment extends ThemedDialogFragment {
    public HScrollView chartScrollView;
    public BPWaveView waveView;
    /**
     * Eleven y-axis labels; their vertical centres go into yLabelPositions in the order yAxis11
     * down to yAxis01, so the last entry, which sets the chart's vertical scale, belongs to
     * yAxis01.
     */
    public TextView yAxis11;
    public TextView yAxis10;
    public TextView yAxis09;
    public TextView yAxis08;
    public TextView yAxis07;
    public TextView yAxis06;
    public TextView yAxis05;
    public TextView yAxis04;
    public TextView yAxis03;
    public TextView yAxis02;
    public TextView yAxis01;
    /**
     * Ten x-axis labels; after layout xAxis0 reads maxX and each following label 10 units less,
     * and their horizontal centres fill xLabelPositions in this order.
     */
    public TextView xAxis0;
    public TextView xAxis1;
    public TextView xAxis2;
    public TextView xAxis3;
    public TextView xAxis4;
    public TextView xAxis5;
    public TextView xAxis6;
    public TextView xAxis7;
    public TextView xAxis8;
    public TextView xAxis9;
    public TextView pressureLabel;
    /**
     * Writable database opened in s and shared by RecordManager and ConfigStore.
     */
    public SQLiteDatabase database;
    public RecordManager recordManager;
    public BpRecord record;
    /**
     * Taken from g's RECORD_POSITION when g is set, else 1; selects which record getLatestRecord
     * returns.
     */
    public int recordPosition;
    /**
     * From the DEMO_MODE preference, default false; passed to RecordManager, ConfigStore and
     * getLatestRecord.
     */
    public boolean demoMode;
    /**
     * Unit code from ValueFormatter.getUnit; 2 selects the kPa label, any other value the mmHg
     * one, and every x-axis label is formatted with it.
     */
    public int pressureUnit;
    /**
     * Largest y value of the record; each point's y is divided by it, so the peak point lands at a
     * ratio of about 1.
     */
    public int maxPressure;
    /**
     * Receives the exit event; must be non-null when the exit button is clicked or Back is
     * released.
     */
    public NavigationCallback navigationCallback;
    public RelativeLayout rootLayout;
    public ImageButton exitButton;
    /**
     * Nine level icons, set once in the layout listener from computeLevel's result.
     */
    public ImageView levelIcon1;
    public ImageView levelIcon2;
    public ImageView levelIcon3;
    public ImageView levelIcon4;
    public ImageView levelIcon5;
    public ImageView levelIcon6;
    public ImageView levelIcon7;
    public ImageView levelIcon8;
    public ImageView levelIcon9;
    /**
     * Receives the record's time and x values and a page width equal to the scroll view's inner
     * width.
     */
    public BPMeasureView2 measureView;

    /**
     * Defers all chart setup until the root has a non-zero height, since view positions and sizes
     * read 0 before layout; it unregisters itself first, so the setup runs once per registration.
     */
    public final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public final void onGlobalLayout() {
            WaveDetailFragment fragment = WaveDetailFragment.this;
            View root = fragment.rootLayout;
            if (root != null && root.getHeight() > 0) {
                fragment.rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(fragment.layoutListener);
                ArrayList<Float> xLabelPositions = new ArrayList<>();
                ArrayList<Float> yLabelPositions = new ArrayList<>();

                // Each label contributes its left edge and half its width, the half truncated by
                // integer division, through i_2.addCentre; the y labels below do the same with top
                // edge and half height.
                i_2.addCentre(fragment.xAxis0.getLeft(), fragment.xAxis0.getWidth() / 2, xLabelPositions);
                i_2.addCentre(fragment.xAxis1.getLeft(), fragment.xAxis1.getWidth() / 2, xLabelPositions);
                i_2.addCentre(fragment.xAxis2.getLeft(), fragment.xAxis2.getWidth() / 2, xLabelPositions);
                i_2.addCentre(fragment.xAxis3.getLeft(), fragment.xAxis3.getWidth() / 2, xLabelPositions);
                i_2.addCentre(fragment.xAxis4.getLeft(), fragment.xAxis4.getWidth() / 2, xLabelPositions);
                i_2.addCentre(fragment.xAxis5.getLeft(), fragment.xAxis5.getWidth() / 2, xLabelPositions);
                i_2.addCentre(fragment.xAxis6.getLeft(), fragment.xAxis6.getWidth() / 2, xLabelPositions);
                i_2.addCentre(fragment.xAxis7.getLeft(), fragment.xAxis7.getWidth() / 2, xLabelPositions);
                i_2.addCentre(fragment.xAxis8.getLeft(), fragment.xAxis8.getWidth() / 2, xLabelPositions);
                i_2.addCentre(fragment.xAxis9.getLeft(), fragment.xAxis9.getWidth() / 2, xLabelPositions);

                i_2.addCentre(fragment.yAxis11.getTop(), fragment.yAxis11.getHeight() / 2, yLabelPositions);
                i_2.addCentre(fragment.yAxis10.getTop(), fragment.yAxis10.getHeight() / 2, yLabelPositions);
                i_2.addCentre(fragment.yAxis09.getTop(), fragment.yAxis09.getHeight() / 2, yLabelPositions);
                i_2.addCentre(fragment.yAxis08.getTop(), fragment.yAxis08.getHeight() / 2, yLabelPositions);
                i_2.addCentre(fragment.yAxis07.getTop(), fragment.yAxis07.getHeight() / 2, yLabelPositions);
                i_2.addCentre(fragment.yAxis06.getTop(), fragment.yAxis06.getHeight() / 2, yLabelPositions);
                i_2.addCentre(fragment.yAxis05.getTop(), fragment.yAxis05.getHeight() / 2, yLabelPositions);
                i_2.addCentre(fragment.yAxis04.getTop(), fragment.yAxis04.getHeight() / 2, yLabelPositions);
                i_2.addCentre(fragment.yAxis03.getTop(), fragment.yAxis03.getHeight() / 2, yLabelPositions);
                i_2.addCentre(fragment.yAxis02.getTop(), fragment.yAxis02.getHeight() / 2, yLabelPositions);
                i_2.addCentre(fragment.yAxis01.getTop(), fragment.yAxis01.getHeight() / 2, yLabelPositions);

                BPWaveView labelsView = fragment.waveView;
                // The wave view gets copies, so later changes to these local lists don't reach it.
                labelsView.xLabelPositions = new ArrayList<>(xLabelPositions);
                labelsView.yLabelPositions = new ArrayList<>(yLabelPositions);

                // With no g, the record at position 1 is shown.
                if (fragment.g != null) {
                    fragment.recordPosition = fragment.g.getInt("RECORD_POSITION");
                } else {
                    fragment.recordPosition = 1;
                }

                fragment.pressureUnit = ValueFormatter.getUnit(fragment.c());
                // The steps below read fields of this record without a null check, so
                // getLatestRecord must return a record.
                fragment.record = fragment.recordManager.getLatestRecord(fragment.recordPosition, fragment.demoMode);

                // Page width is the scroll view's width inside its padding, e.g. 1080 wide with 24
                // padding on each side gives 1032.
                fragment.measureView.setWidthInOnePage(fragment.chartScrollView.getWidth() - fragment.chartScrollView.getPaddingRight() - fragment.chartScrollView.getPaddingLeft());
                fragment.measureView.setData(fragment.record.timeValues, fragment.record.xValues);
                fragment.measureView.refresh();

                // The pressure label reads wave_pressure with the unit name inserted, mmHg unless
                // pressureUnit is 2.
                String unitStr = fragment.i(R.string.setting_mmhg);
                if (fragment.pressureUnit == 2) {
                    unitStr = fragment.i(R.string.setting_kpa);
                }
                fragment.pressureLabel.setText(String.format(fragment.i(R.string.wave_pressure), unitStr));

                List<Integer> xValues = fragment.record.xValues;

                // The defaults 40 and 130 apply only when the record has no x values; the x-axis
                // labels then keep their layout text.
                int minX = 40;
                int maxX;
                if (xValues != null && xValues.size() > 0) {
                    int highest = fragment.record.xValues.get(0);
                    int lowest = fragment.record.xValues.get(0);
                    // Finds the largest and smallest x in one pass; a value that raises highest is
                    // above lowest too, so skipping the lowest check for it loses nothing.
                    for (int index = 1; index < fragment.record.xValues.size(); index++) {
                        if (highest < fragment.record.xValues.get(index)) {
                            highest = fragment.record.xValues.get(index);
                        } else if (lowest > fragment.record.xValues.get(index)) {
                            lowest = fragment.record.xValues.get(index);
                        }
                    }
                    // Round the range outwards to whole tens
                    highest += 9;
                    // E.g. highest 123 becomes 132, then 130; highest 120 becomes 129, then 120.
                    maxX = highest / 10 * 10;
                    lowest -= 9;
                    // E.g. lowest 47 becomes 38, then 30; division truncates toward zero, so
                    // lowest 5 becomes -4, then 0.
                    minX = lowest / 10 * 10;

                    // Labels run from maxX down to maxX - 90 in steps of 10 whatever minX is, each
                    // formatted with pressureUnit by ValueFormatter.format.
                    double top = maxX;
                    fragment.h();
                    fragment.xAxis0.setText(ValueFormatter.format(top - 0, fragment.pressureUnit));
                    fragment.h();
                    fragment.xAxis1.setText(ValueFormatter.format(top - 10, fragment.pressureUnit));
                    fragment.h();
                    fragment.xAxis2.setText(ValueFormatter.format(top - 20, fragment.pressureUnit));
                    fragment.h();
                    fragment.xAxis3.setText(ValueFormatter.format(top - 30, fragment.pressureUnit));
                    fragment.h();
                    fragment.xAxis4.setText(ValueFormatter.format(top - 40, fragment.pressureUnit));
                    fragment.h();
                    fragment.xAxis5.setText(ValueFormatter.format(top - 50, fragment.pressureUnit));
                    fragment.h();
                    fragment.xAxis6.setText(ValueFormatter.format(top - 60, fragment.pressureUnit));
                    fragment.h();
                    fragment.xAxis7.setText(ValueFormatter.format(top - 70, fragment.pressureUnit));
                    fragment.h();
                    fragment.xAxis8.setText(ValueFormatter.format(top - 80, fragment.pressureUnit));
                    fragment.h();
                    fragment.xAxis9.setText(ValueFormatter.format(top - 90, fragment.pressureUnit));
                } else {
                    maxX = 130;
                }

                // Stored on the fragment too, since computeLevel below reads maxPressure.
                int peak = fragment.maxPressure = WaveDetailFragment.computeMaxPressure(fragment.record);

                BPWaveView chart = fragment.waveView;
                chart.record = fragment.record;
                chart.minX = minX;
                chart.maxX = maxX;
                chart.maxPressure = peak;
                chart.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                chart.paint.setStyle(Paint.Style.FILL_AND_STROKE);
                chart.paint.setColor(chart.lineColor);
                // E.g. a last y label centre of 500 gives verticalScale 50, so a point at ratio 1
                // sits 500 px above the view's bottom edge.
                chart.verticalScale = chart.yLabelPositions.get(chart.yLabelPositions.size() - 1) / 10.0F;
                // Pixels per x unit: width 900 with minX 40 and maxX 130 gives 10.
                chart.horizontalScale = (float) chart.getWidth() / (chart.maxX - chart.minX);
                chart.points = new ArrayList<>();
                BpRecord bpRecord = chart.record;
                if (bpRecord != null) {
                    List<Integer> pointXValues = bpRecord.xValues;
                    List<Integer> yValues = bpRecord.yValues;
                    if (pointXValues != null) {
                        // yValues must hold an entry for every index of xValues.
                        for (int index = 0; index < pointXValues.size(); index++) {
                            int x = pointXValues.get(index);
                            // The /100 and *100 cancel, leaving about y / maxPressure; the added
                            // 0.001 pushes the peak point just above 1, e.g. 120 of 120 gives
                            // about 1.00001.
                            float ratio = (yValues.get(index) + 0.001F) / chart.maxPressure / 100.0F * 100.0F;
                            // Measured up from the bottom: with height 600 and verticalScale 50,
                            // ratio 0.5 puts the point at 600 - 250 = 350.
                            float pointY = chart.getHeight() - chart.verticalScale * ratio * 10.0F;
                            // Measured in from the right: x equal to minX sits at the right edge,
                            // e.g. width 900, scale 10, minX 40 and x 100 give 900 - 600 = 300.
                            float pointX = chart.getWidth() - chart.horizontalScale * (x - chart.minX);
                            if (pointX > chart.getRight()) {
                                pointX = chart.getRight();
                            }
                            if (pointY > chart.getBottom()) {
                                pointY = chart.getBottom();
                            }
                            chart.points.add(new PointF(pointX, pointY));
                        }
                    }
                }

                // Level -1 hides every icon; level n shows icons 1 through n + 1. INVISIBLE keeps the
                // layout space.
                int level = WaveDetailFragment.computeLevel(fragment.c(), fragment.record, fragment.maxPressure);
                fragment.levelIcon1.setVisibility(level >= 0 ? View.VISIBLE : View.INVISIBLE);
                fragment.levelIcon2.setVisibility(level >= 1 ? View.VISIBLE : View.INVISIBLE);
                fragment.levelIcon3.setVisibility(level >= 2 ? View.VISIBLE : View.INVISIBLE);
                fragment.levelIcon4.setVisibility(level >= 3 ? View.VISIBLE : View.INVISIBLE);
                fragment.levelIcon5.setVisibility(level >= 4 ? View.VISIBLE : View.INVISIBLE);
                fragment.levelIcon6.setVisibility(level >= 5 ? View.VISIBLE : View.INVISIBLE);
                fragment.levelIcon7.setVisibility(level >= 6 ? View.VISIBLE : View.INVISIBLE);
                fragment.levelIcon8.setVisibility(level >= 7 ? View.VISIBLE : View.INVISIBLE);
                fragment.levelIcon9.setVisibility(level < 8 ? View.INVISIBLE : View.VISIBLE);
                fragment.measureView.postDelayed(new WaveRefreshTask(fragment), 500L);
            }
        }
    };

    /**
     * Clicks on any view other than ib_exit are ignored.
     */
    public final View.OnClickListener exitClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            if (view.getId() == R.id.ib_exit) {
                WaveDetailFragment fragment = WaveDetailFragment.this;
                // BackKeyListener calls this with exitButton, so Back and the exit button share
                // this one path; onNavigate gets this fragment and two false flags.
                fragment.navigationCallback.onNavigate(fragment, false, false);
            }
        }
    };

    /**
     * Style 0 selects ThemedDialogFragment's full-screen theme and leaves U's dialog unchanged.
     */
    public WaveDetailFragment() {
        super(0);
    }

    /**
     * Returns the largest y value, or 0 when yValues is null or empty; with all-negative values
     * the largest negative comes back, not 0. E.g. 80, 120, 95 gives 120.
     */
    public static int computeMaxPressure(BpRecord record) {
        int highest = 0;

        if (record.yValues != null && record.yValues.size() > 0) {
            highest = record.yValues.get(0);
            int lowest = record.yValues.get(0);

            for (int index = 1; index < record.yValues.size(); ++index) {
                if (highest < record.yValues.get(index)) {
                    highest = record.yValues.get(index);
                } else if (lowest > record.yValues.get(index)) {
                    lowest = record.yValues.get(index);
                }
            }
        }
        return highest;
    }

    // Scores the wave by age, systolic offset and the width of the 70-100% amplitude bands; 0..8, or -1 without data
    public static int computeLevel(f_2 activity, BpRecord record, int maxValue) {
        if (record != null) {
            // AGE holds the birth year, so the age is this year minus it; a missing AGE counts as 45.
            // A non-numeric stored value makes Integer.valueOf throw NumberFormatException.
            int year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
            int age = year - Integer.valueOf(PreferenceStore.getPreference(activity, "AGE", String.valueOf(year - 45)).toString());
            // Each band collects the x of points whose ratio to maxValue falls in [0.9, 1), [0.8,
            // 0.9) or [0.7, 0.8); the peak itself lands just over 1 and joins none.
            ArrayList<Integer> band90 = new ArrayList<>();
            ArrayList<Integer> band80 = new ArrayList<>();
            ArrayList<Integer> band70 = new ArrayList<>();

            if (record.yValues != null) {
                int lowestLevel = 0;
                for (int index = 0; index < record.yValues.size(); ++index) {
                    int x = record.xValues.get(index);
                    // With maxValue 0 the float division gives an infinite ratio, so no point
                    // enters any band.
                    double ratio = (record.yValues.get(index) + 0.001F) / maxValue / 100.0F * 100.0F;
                    if (ratio >= 0.9D && ratio < 1.0D) {
                        band90.add(x);
                    }

                    if (ratio >= 0.8D && ratio < 0.9D) {
                        band80.add(x);
                    }

                    if (ratio >= 0.7D && ratio < 0.8D) {
                        band70.add(x);
                    }
                }

                // Sorting puts each band's smallest x first and largest last for the widths below.
                Collections.sort(band90);
                Collections.sort(band80);
                Collections.sort(band70);

                int width90;
                // A band needs at least three points to count; its width is largest x minus
                // smallest x, e.g. 60, 72, 75 gives 15.
                if (band90.size() > 2) {
                    int first = band90.get(0);
                    width90 = band90.get(band90.size() - 1) - first;
                } else {
                    width90 = 0;
                }

                int width80;
                if (band80.size() > 2) {
                    int first = band80.get(0);
                    width80 = band80.get(band80.size() - 1) - first;
                } else {
                    width80 = 0;
                }

                int width70;
                if (band70.size() > 2) {
                    int first = band70.get(0);
                    width70 = band70.get(band70.size() - 1) - first;
                } else {
                    width70 = 0;
                }

                // Weights 2, 3 and 5 for the 70, 80 and 90 percent bands: widths 10, 10 and 10
                // give 100.
                int bandScore = width70 * 2 + (width80 * 3 + width90 * 5);
                // baseline is narrowed to float, truncated to int, then offset by 120: baseline
                // 130 gives 10.
                int baselineOffset = (int) (float) record.baseline - 120;
                // The second term divides by 1400 then scales by 10, so each unit adds 1/140: age
                // 30, first x 112, baseline 130 and band score 100 give 0 + (20 + 30 + 100) / 140,
                // about 1.07, level 1.
                float score = (30.0F - age) / 30.0F
                        + ((record.xValues.get(0) - 92) * 1 + (baselineOffset * 3 + bandScore * 1)) / 1400.0F * 100.0F * 0.1F;
                // Level 0 takes every score below 1, negative ones included, such as -0.5 for
                // age 45 with neutral values.
                if (score < 1.0F) {
                    return lowestLevel;
                }
                // Scores from 1 upward map to their whole part, capped at 8: 3.5 gives 3, 9.2
                // gives 8.
                return score < 2.0F ? 1
                        : score < 3.0F ? 2 : score < 4.0F ? 3 : score < 5.0F ? 4 : score < 6.0F ? 5 : score < 7.0F ? 6 : score < 8.0F ? 7 : 8;
            }
        }
        // Reached when the record or its yValues is null.
        return -1;
    }

    @Override
    public final void A() {
        super.A();
    }

    @Override
    public final void B() {
        super.B();
    }

    @Override
    public final View s(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.record_wave_detail, container, false);

        // Opens the database, reads DEMO_MODE and gets the shared record and config instances
        // before any view is bound; the ConfigStore result is not kept here.
        this.database = DatabaseHelper.getInstance(c()).getWritableDatabase();
        boolean demo = this.demoMode = i_2.booleanPreference(this.c(), "DEMO_MODE", Boolean.FALSE);
        this.recordManager = RecordManager.getInstance(this.database, demo);
        ConfigStore.getInstance(this.database, this.demoMode);

        this.rootLayout = (RelativeLayout) view.findViewById(R.id.root);
        this.exitButton = (ImageButton) view.findViewById(R.id.ib_exit);
        this.levelIcon1 = (ImageView) view.findViewById(R.id.iv_level_1);
        this.levelIcon2 = (ImageView) view.findViewById(R.id.iv_level_2);
        this.levelIcon3 = (ImageView) view.findViewById(R.id.iv_level_3);
        this.levelIcon4 = (ImageView) view.findViewById(R.id.iv_level_4);
        this.levelIcon5 = (ImageView) view.findViewById(R.id.iv_level_5);
        this.levelIcon6 = (ImageView) view.findViewById(R.id.iv_level_6);
        this.levelIcon7 = (ImageView) view.findViewById(R.id.iv_level_7);
        this.levelIcon8 = (ImageView) view.findViewById(R.id.iv_level_8);
        this.levelIcon9 = (ImageView) view.findViewById(R.id.iv_level_9);
        this.measureView = (BPMeasureView2) view.findViewById(R.id.trend_chart_view);
        this.chartScrollView = (HScrollView) view.findViewById(R.id.trend_chart_horizontal_scorll_view);
        this.waveView = (BPWaveView) view.findViewById(R.id.iv_points);

        this.yAxis11 = (TextView) view.findViewById(R.id.yaxis_11);
        this.yAxis10 = (TextView) view.findViewById(R.id.yaxis_10);
        this.yAxis09 = (TextView) view.findViewById(R.id.yaxis_09);
        this.yAxis08 = (TextView) view.findViewById(R.id.yaxis_08);
        this.yAxis07 = (TextView) view.findViewById(R.id.yaxis_07);
        this.yAxis06 = (TextView) view.findViewById(R.id.yaxis_06);
        this.yAxis05 = (TextView) view.findViewById(R.id.yaxis_05);
        this.yAxis04 = (TextView) view.findViewById(R.id.yaxis_04);
        this.yAxis03 = (TextView) view.findViewById(R.id.yaxis_03);
        this.yAxis02 = (TextView) view.findViewById(R.id.yaxis_02);
        this.yAxis01 = (TextView) view.findViewById(R.id.yaxis_01);

        this.xAxis0 = (TextView) view.findViewById(R.id.xaxis_0);
        this.xAxis1 = (TextView) view.findViewById(R.id.xaxis_1);
        this.xAxis2 = (TextView) view.findViewById(R.id.xaxis_2);
        this.xAxis3 = (TextView) view.findViewById(R.id.xaxis_3);
        this.xAxis4 = (TextView) view.findViewById(R.id.xaxis_4);
        this.xAxis5 = (TextView) view.findViewById(R.id.xaxis_5);
        this.xAxis6 = (TextView) view.findViewById(R.id.xaxis_6);
        this.xAxis7 = (TextView) view.findViewById(R.id.xaxis_7);
        this.xAxis8 = (TextView) view.findViewById(R.id.xaxis_8);
        this.xAxis9 = (TextView) view.findViewById(R.id.xaxis_9);
        this.pressureLabel = (TextView) view.findViewById(R.id.tv_pressure);

        this.exitButton.setOnClickListener(this.exitClickListener);
        // This registration is what starts the chart setup once the view is laid out.
        this.rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(this.layoutListener);
        this.V(false);
        // A BackKeyListener on b0 sends a Back release to exitClickListener with exitButton, so
        // exitButton must be bound first.
        this.b0.setOnKeyListener(new BackKeyListener(this));
        return view;
    }
}
