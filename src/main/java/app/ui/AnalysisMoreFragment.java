/*
 * Fills a blood-pressure statistics screen once its layout has been measured. A one-shot global
 * layout listener reads the axis label positions and loads the analysis totals for a 7, 14 or 30
 * day range ending today. It then writes the date span, unit labels, axis labels and counts,
 * renders the pie bitmap at the measured width, and reloads the trend chart's records. s()
 * inflates the views and registers that listener, so every view it touches is bound before it can
 * run. The pie bitmap is owned here and recycled before each replacement and in t(), while A() and
 * B() switch the requested orientation between portrait and sensor.
 */
package app.ui;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.support.v4.app.i_2;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.data.RecordDao;
import app.analysis.AnalysisResult;
import app.model.BpRecord;
import app.model.PlottedRecord;
import format.ValueFormatter;
import app.meter.bluetooth.PieSlice;
import app.config.BpRanges;
import app.model.ScaleDay;
import app.util.BitmapRenderer;
import app.util.DatabaseHelper;
import app.util.DateUtils;

import com.velveria.tdlink.bp.R;
import com.velveria.tdlink.bp.view.BPTrendChartView;
import com.velveria.tdlink.bp.view.KeyboardAwareRelativeLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public final class AnalysisMoreFragment extends LocaleDatabaseFragment {
   public ImageView pieImage;
   /**
    * Bitmap currently shown in pieImage; null until the first render with data, and reset to null
    * after each recycle so the same bitmap is not recycled twice.
    */
   public Bitmap pieBitmap;
   public TextView countText;
   public TextView highText;
   public TextView normalText;
   public TextView lowText;
   public ImageButton exitButton;
   public TextView durationText;
   /**
    * Result of the last getAnalysis call; a null result or a total of zero makes the screen show
    * zero counts and the placeholder pie image.
    */
   public AnalysisResult analysisResult;
   public BPTrendChartView trendChart;
   public KeyboardAwareRelativeLayout rootLayout;
   /**
    * Pressure unit from ValueFormatter.getPressureUnit; 2 selects kPa in the column labels and any
    * other value selects mmHg.
    */
   public int unitSystem;
   public TextView diaLabel;
   public TextView sysLabel;
   public TextView yAxisLabel0;
   public TextView yAxisLabel1;
   public TextView yAxisLabel2;
   public TextView yAxisLabel3;
   public TextView xAxisLabel0;
   public TextView xAxisLabel1;
   public TextView xAxisLabel2;
   public TextView xAxisLabel3;
   /**
    * Measured width of pieImage in pixels, captured by the layout listener and used as the pie
    * bitmap size.
    */
   public int pieWidth;
   /**
    * Runs on each global layout of rootLayout until pieImage has a non-zero width; edges read
    * through getRight and getBottom only hold real positions after layout, so all the work waits
    * for that pass.
    */
   public final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
         if (AnalysisMoreFragment.this.pieImage != null && AnalysisMoreFragment.this.pieImage.getWidth() > 0) {
            // Removing itself first makes the body run once; otherwise each later layout pass
            // would repeat the query and the bitmap rendering.
            AnalysisMoreFragment.this.rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(AnalysisMoreFragment.this.layoutListener);
            AnalysisMoreFragment.this.pieWidth = AnalysisMoreFragment.this.pieImage.getWidth();
            ArrayList<Float> xPositions = new ArrayList<>();
            ArrayList<Float> yPositions = new ArrayList<>();
            // Right edges of the four x-axis labels and bottom edges of the four y-axis labels
            // become the chart's grid positions, in label order 0 to 3.
            xPositions.add(Float.valueOf((float)AnalysisMoreFragment.this.xAxisLabel0.getRight()));
            xPositions.add(Float.valueOf((float)AnalysisMoreFragment.this.xAxisLabel1.getRight()));
            xPositions.add(Float.valueOf((float)AnalysisMoreFragment.this.xAxisLabel2.getRight()));
            xPositions.add(Float.valueOf((float)AnalysisMoreFragment.this.xAxisLabel3.getRight()));
            yPositions.add(Float.valueOf((float)AnalysisMoreFragment.this.yAxisLabel0.getBottom()));
            yPositions.add(Float.valueOf((float)AnalysisMoreFragment.this.yAxisLabel1.getBottom()));
            yPositions.add(Float.valueOf((float)AnalysisMoreFragment.this.yAxisLabel2.getBottom()));
            yPositions.add(Float.valueOf((float)AnalysisMoreFragment.this.yAxisLabel3.getBottom()));
            TextView label;
            TextView otherLabel;
            // The chart gets its own copies, so the local lists are not shared with it.
            AnalysisMoreFragment.this.trendChart.xPositions = new ArrayList<>(xPositions);
            AnalysisMoreFragment.this.trendChart.yPositions = new ArrayList<>(yPositions);

            // Range length in days; stays 7 when g is null.
            int scaleDay = 7;
            if (AnalysisMoreFragment.this.g != null) {
               scaleDay = AnalysisMoreFragment.this.g.getInt("ANALYSIS_SCALE_DAY");
            }

            Date endDate = DateUtils.today();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(endDate);
            int dayOffset;
            // Offsets are one less than the length because today is included: for 14, today minus
            // 13 days gives 14 calendar days. Any other value keeps the current scaleDays and
            // gives a one-day range from today to today.
            switch(scaleDay) {
            case 7:
               AnalysisMoreFragment.this.scaleDays = ScaleDay.Seven;
               dayOffset = -6;
               break;
            case 14:
               AnalysisMoreFragment.this.scaleDays = ScaleDay.Foruteen;
               dayOffset = -13;
               break;
            case 30:
               AnalysisMoreFragment.this.scaleDays = ScaleDay.Thirdty;
               dayOffset = -29;
               break;
            default:
               dayOffset = 0;
            }

            calendar.add(Calendar.DATE, dayOffset);
            Date startDate = calendar.getTime();
            // Demo mode is read again on each run and passed to the query, so the totals follow
            // the current preference.
            boolean demoMode = i_2.booleanPreference(AnalysisMoreFragment.this.c(), "DEMO_MODE", Boolean.FALSE);
            AnalysisMoreFragment.this.analysisResult = AnalysisMoreFragment.this.recordDao.getAnalysis(startDate, endDate, AnalysisMoreFragment.this.c(), demoMode);
            label = AnalysisMoreFragment.this.durationText;
            // Shown as start~end, both formatted with the locale field as it stands at this point.
            StringBuilder builder = (new StringBuilder()).append(DateUtils.formatDate(AnalysisMoreFragment.this.c(), AnalysisMoreFragment.this.locale, startDate, false));
            builder.append("~");
            builder.append(DateUtils.formatDate(AnalysisMoreFragment.this.c(), AnalysisMoreFragment.this.locale, endDate, false));
            String text = builder.toString();
            label.setText(text);
            AnalysisMoreFragment.this.unitSystem = ValueFormatter.getPressureUnit(AnalysisMoreFragment.this.c());
            AnalysisMoreFragment.this.locale = AnalysisMoreFragment.this.h().getConfiguration().locale;
            double value;
            // Both branches build the same "%s(%s)" text, the diastolic or systolic label followed
            // by the kPa or mmHg unit string in parentheses.
            if (AnalysisMoreFragment.this.unitSystem == 2) {
               label = AnalysisMoreFragment.this.diaLabel;
               text = "%s(%s)";
               Object[] formatArgs = new Object[]{AnalysisMoreFragment.this.i(R.string.data_dia_pre), AnalysisMoreFragment.this.i(R.string.setting_kpa)};
               label.setText(String.format(text, formatArgs));
               otherLabel = AnalysisMoreFragment.this.sysLabel;
               text = "%s(%s)";
               formatArgs = new Object[]{AnalysisMoreFragment.this.i(R.string.data_sys_pre), AnalysisMoreFragment.this.i(R.string.setting_kpa)};
               otherLabel.setText(String.format(text, formatArgs));
            } else {
               label = AnalysisMoreFragment.this.diaLabel;
               text = "%s(%s)";
               Object[] formatArgs = new Object[]{AnalysisMoreFragment.this.i(R.string.data_dia_pre), AnalysisMoreFragment.this.i(R.string.setting_mmhg)};
               label.setText(String.format(text, formatArgs));
               otherLabel = AnalysisMoreFragment.this.sysLabel;
               text = "%s(%s)";
               formatArgs = new Object[]{AnalysisMoreFragment.this.i(R.string.data_sys_pre), AnalysisMoreFragment.this.i(R.string.setting_mmhg)};
               otherLabel.setText(String.format(text, formatArgs));
            }

            // The placeholder is set first and stays only when there is no data; the data branch
            // below replaces it with the rendered bitmap.
            AnalysisMoreFragment.this.pieImage.setImageResource(R.drawable.statistics_block2);
            label = AnalysisMoreFragment.this.xAxisLabel0;
            // Each axis label shows the matching BpRanges value, formatted for the current unit by
            // formatPressure.
            value = (double)BpRanges.xAxisValues[0];
            int unit = AnalysisMoreFragment.this.unitSystem;
            AnalysisMoreFragment.this.h();
            label.setText(ValueFormatter.formatPressure(value, unit));
            otherLabel = AnalysisMoreFragment.this.xAxisLabel1;
            value = (double)BpRanges.xAxisValues[1];
            unit = AnalysisMoreFragment.this.unitSystem;
            AnalysisMoreFragment.this.h();
            otherLabel.setText(ValueFormatter.formatPressure(value, unit));
            label = AnalysisMoreFragment.this.xAxisLabel2;
            value = (double)BpRanges.xAxisValues[2];
            unit = AnalysisMoreFragment.this.unitSystem;
            AnalysisMoreFragment.this.h();
            label.setText(ValueFormatter.formatPressure(value, unit));
            otherLabel = AnalysisMoreFragment.this.xAxisLabel3;
            value = (double)BpRanges.xAxisValues[3];
            unit = AnalysisMoreFragment.this.unitSystem;
            AnalysisMoreFragment.this.h();
            otherLabel.setText(ValueFormatter.formatPressure(value, unit));
            label = AnalysisMoreFragment.this.yAxisLabel0;
            value = (double)BpRanges.yAxisValues[0];
            unit = AnalysisMoreFragment.this.unitSystem;
            AnalysisMoreFragment.this.h();
            label.setText(ValueFormatter.formatPressure(value, unit));
            otherLabel = AnalysisMoreFragment.this.yAxisLabel1;
            value = (double)BpRanges.yAxisValues[1];
            unit = AnalysisMoreFragment.this.unitSystem;
            AnalysisMoreFragment.this.h();
            otherLabel.setText(ValueFormatter.formatPressure(value, unit));
            label = AnalysisMoreFragment.this.yAxisLabel2;
            value = (double)BpRanges.yAxisValues[2];
            unit = AnalysisMoreFragment.this.unitSystem;
            AnalysisMoreFragment.this.h();
            label.setText(ValueFormatter.formatPressure(value, unit));
            otherLabel = AnalysisMoreFragment.this.yAxisLabel3;
            value = (double)BpRanges.yAxisValues[3];
            unit = AnalysisMoreFragment.this.unitSystem;
            AnalysisMoreFragment.this.h();
            otherLabel.setText(ValueFormatter.formatPressure(value, unit));
            // A total of zero is handled like a missing result, so renderToBitmap is only ever
            // called with a positive total.
            if (AnalysisMoreFragment.this.analysisResult != null && AnalysisMoreFragment.this.analysisResult.total > 0.0D) {
               // Counts are written with the "###" pattern.
               AnalysisMoreFragment.this.countText.setText(ValueFormatter.format("###", AnalysisMoreFragment.this.analysisResult.total));
               AnalysisMoreFragment.this.lowText.setText(ValueFormatter.format("###", AnalysisMoreFragment.this.analysisResult.low));
               AnalysisMoreFragment.this.normalText.setText(ValueFormatter.format("###", AnalysisMoreFragment.this.analysisResult.normal));
               AnalysisMoreFragment.this.highText.setText(ValueFormatter.format("###", AnalysisMoreFragment.this.analysisResult.high));
               ArrayList<PieSlice> slices = new ArrayList<>(0);

               // Slices are built in the fixed order normal, low, high, each holding its raw count
               // as percent and its own color; the counts are not scaled here, and the total is
               // passed to the renderer alongside them.
               for(int index = 0; index < 3; ++index) {
                  PieSlice slice = new PieSlice();
                  switch(index) {
                  case 0:
                     slice.percent = AnalysisMoreFragment.this.analysisResult.normal;
                     slice.color = AnalysisMoreFragment.this.h().getColor(R.color.analysis_normal);
                     break;
                  case 1:
                     slice.percent = AnalysisMoreFragment.this.analysisResult.low;
                     slice.color = AnalysisMoreFragment.this.h().getColor(R.color.analysis_low);
                     break;
                  case 2:
                     slice.percent = AnalysisMoreFragment.this.analysisResult.high;
                     slice.color = AnalysisMoreFragment.this.h().getColor(R.color.analysis_high);
                  }

                  slices.add(slice);
               }

               int width = AnalysisMoreFragment.this.pieWidth;
               // The previous bitmap is recycled and cleared before the new one is rendered, so
               // only one pie bitmap is held at a time.
               if (AnalysisMoreFragment.this.pieBitmap != null) {
                  AnalysisMoreFragment.this.pieBitmap.recycle();
                  AnalysisMoreFragment.this.pieBitmap = null;
               }

               AnalysisMoreFragment.this.pieBitmap = BitmapRenderer.renderToBitmap(AnalysisMoreFragment.this.c(), width, slices, AnalysisMoreFragment.this.analysisResult.total);
               AnalysisMoreFragment.this.pieImage.setImageBitmap(AnalysisMoreFragment.this.pieBitmap);
            } else {
               AnalysisMoreFragment.this.countText.setText("0");
               AnalysisMoreFragment.this.lowText.setText("0");
               AnalysisMoreFragment.this.normalText.setText("0");
               AnalysisMoreFragment.this.highText.setText("0");
               AnalysisMoreFragment.this.pieImage.setImageResource(R.drawable.statistics_block2);
            }

            // Uses scaleDays as set by the switch above, or its earlier value when the day count
            // matched no case.
            AnalysisMoreFragment.this.trendChart.setScaleDay(AnalysisMoreFragment.this.scaleDays.days);
            // Reload the chart's records for its date range, keeping only matching readings when the morning filter is on
            BPTrendChartView chart = AnalysisMoreFragment.this.trendChart;
            (chart.pointPaint = new Paint(1)).setStyle(Paint.Style.FILL_AND_STROKE);
            chart.pointPaint.setColor(chart.pointColor);
            // Runs before the chart's startDate and endDate are read for the query below.
            chart.updateDateRange();
            // Records come through a RecordDao built from the chart's own context, filtered by the
            // chart's demoMode flag rather than the preference read above.
            RecordDao chartDao = RecordDao.getInstance(DatabaseHelper.getInstance(chart.getContext()).getWritableDatabase());
            boolean chartDemoMode = chart.demoMode;
            ArrayList<BpRecord> records = chartDao.getRecords(chart.startDate.getTime(), chart.endDate.getTime(), chartDemoMode);
            ArrayList<PlottedRecord> points = new ArrayList<>();
            for (BpRecord record : records) {
               int period = record.period;
               // A period of -1 means none is stored, so morning is derived from the timestamp by
               // isMorning; otherwise period 1 counts as morning and any other value as not.
               boolean morning = period != -1 ? period == 1 : ValueFormatter.isMorning(chart.getContext(), record.date.getTime());
               boolean morningFilter = chart.morningFilter;
               if (morningFilter && morning != morningFilter) {
                  continue;
               }
               PlottedRecord point = new PlottedRecord();
               point.record = record;
               points.add(point);
            }
            // The filtered list replaces the chart's points as a whole before refreshChart is
            // called.
            chart.points = points;
            chart.refreshChart();
         }

      }
   };
   /**
    * Shared by the root layout and the exit button; a tap on either calls T(false).
    */
   public final View.OnClickListener clickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
         AnalysisMoreFragment.this.T(false);
      }
   };
   /**
    * Its callback body is empty, so keyboard state changes have no effect on this screen.
    */
   public final KeyboardStateListener keyboardListener = new KeyboardStateListener();

   @Override
   public final void A() {
      super.A();
      // Requests portrait after the superclass A() has run; B() below switches the request to
      // sensor-driven orientation.
      this.c().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
   }

   @Override
   public final void B() {
      super.B();
      this.c().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
   }

   @Override
   public final View s(LayoutInflater inflater, ViewGroup container) {
      // Every view the layout listener reads is bound here, before the listener is registered.
      View view = inflater.inflate(R.layout.analysis_more, container, false);
      this.rootLayout = (KeyboardAwareRelativeLayout)view.findViewById(R.id.root);
      this.durationText = (TextView)view.findViewById(R.id.tv_duration);
      this.highText = (TextView)view.findViewById(R.id.tv_high);
      this.normalText = (TextView)view.findViewById(R.id.tv_normal);
      this.lowText = (TextView)view.findViewById(R.id.tv_low);
      this.countText = (TextView)view.findViewById(R.id.tv_count);
      this.pieImage = (ImageView)view.findViewById(R.id.iv_pie);
      this.exitButton = (ImageButton)view.findViewById(R.id.ib_exit);
      this.sysLabel = (TextView)view.findViewById(R.id.tv_sys);
      this.diaLabel = (TextView)view.findViewById(R.id.tv_dia);
      this.yAxisLabel0 = (TextView)view.findViewById(R.id.yaxis_0);
      this.yAxisLabel1 = (TextView)view.findViewById(R.id.yaxis_1);
      this.yAxisLabel2 = (TextView)view.findViewById(R.id.yaxis_2);
      this.yAxisLabel3 = (TextView)view.findViewById(R.id.yaxis_3);
      this.xAxisLabel0 = (TextView)view.findViewById(R.id.xaxis_0);
      this.xAxisLabel1 = (TextView)view.findViewById(R.id.xaxis_1);
      this.xAxisLabel2 = (TextView)view.findViewById(R.id.xaxis_2);
      this.xAxisLabel3 = (TextView)view.findViewById(R.id.xaxis_3);
      this.trendChart = (BPTrendChartView)view.findViewById(R.id.iv_points);
      // Registers the one-shot listener that fills in all data once pieImage has been measured.
      this.rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(this.layoutListener);
      this.rootLayout.setOnKeyboardStateChangedListener(this.keyboardListener);
      this.rootLayout.setOnClickListener(this.clickListener);
      this.exitButton.setOnClickListener(this.clickListener);
      this.trendChart.setIsMorning(false);
      return view;
   }

   @Override
   public final void t() {
      super.t();
      // Releases the pie bitmap's pixels and clears the field, so the next render does not start
      // from a recycled bitmap.
      if (this.pieBitmap != null) {
         this.pieBitmap.recycle();
         this.pieBitmap = null;
      }

   }
}
