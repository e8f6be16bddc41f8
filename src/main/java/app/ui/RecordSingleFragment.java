/*
 * Shows one blood pressure record in landscape as a chart point, a coloured reading and a
 * measurement curve. s inflates the layout, opens the record store and binds the views and
 * listeners. A reads those views, so s has to run first; A then writes the unit labels and axis
 * ticks and decodes the marker bitmap. Once the root first has a width, the layout listener feeds
 * the axis label positions to the chart, picks the record by position and fills every view. The
 * tool icons switch between two panels, and t recycles the bitmap.
 */
package app.ui;

import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velveria.tdlink.bp.R;
import com.velveria.tdlink.bp.view.BPMeasureView2;
import com.velveria.tdlink.bp.view.BPTrendChartView;
import com.velveria.tdlink.bp.view.HScrollView;

import app.config.BpRanges;
import app.data.RecordManager;
import format.ValueFormatter;
import app.model.BpRecord;
import app.model.PlottedRecord;
import app.util.DatabaseHelper;
import app.util.DateUtils;

import java.util.ArrayList;
import java.util.Locale;

public final class RecordSingleFragment extends ThemedDialogFragment {

	/**
	 * Read both when opening the record store and when fetching records, so the two use the same
	 * demo setting.
	 */
	private static final String PREF_KEY = "DEMO_MODE";

	public RecordManager dataStore;
	/**
	 * Unit code from ValueFormatter.getUnit: 2 selects kPa labels, and any other value keeps mmHg.
	 */
	public int bpUnit;
	/**
	 * Decoded in A, passed to the chart as its indicator after layout, and recycled and cleared in
	 * t.
	 */
	public Bitmap markBitmap;
	public SQLiteDatabase database;

	public TextView sysText;
	public TextView diaText;
	public TextView yAxisText0;
	public TextView yAxisText1;
	public TextView yAxisText2;
	public TextView yAxisText3;
	public TextView xAxisText0;
	public TextView xAxisText1;
	public TextView xAxisText2;
	public TextView xAxisText3;

	public BPTrendChartView chartView;
	public BPMeasureView2 measureView;
	public RelativeLayout rootLayout;
	public RelativeLayout tool1Layout;
	public RelativeLayout tool2Layout;
	public ImageView exitButton;
	public HScrollView scrollView;

	public ImageView pulseIcon;
	public ImageView avgIcon;
	public ImageView tool1Icon;
	public ImageView tool2Icon;

	public TextView durationText;
	public TextView bpText;
	public TextView bpUnitText;
	public TextView pulseText;
	/**
	 * Last tool icon tapped, null until the first tap. It is used to ignore repeat taps on the
	 * same tool.
	 */
	public View selectedToolView;

	public RecordSingleFragment() {
		super(1);
	}

	@Override
	public void A() {
		super.A();

		// Landscape is forced while this is shown, and B switches back to sensor orientation.
		c().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

		bpUnit = ValueFormatter.getUnit(c());
		diaText.setText(String.format("%s(%s)", i(R.string.data_dia_pre), i(R.string.setting_mmhg)));
		sysText.setText(String.format("%s(%s)", i(R.string.data_sys_pre), i(R.string.setting_mmhg)));
		// Labels are first written in mmHg and overwritten only for unit 2.
		if (bpUnit == 2) {
			diaText.setText(String.format("%s(%s)", i(R.string.data_dia_pre), i(R.string.setting_kpa)));
			sysText.setText(String.format("%s(%s)", i(R.string.data_sys_pre), i(R.string.setting_kpa)));
		}

		// Tick labels show the four BpRanges thresholds in the current unit. The layout listener
		// later reads where these labels end up and uses that as the chart grid.
		xAxisText0.setText(ValueFormatter.format(BpRanges.diaRanges[0], bpUnit));
		xAxisText1.setText(ValueFormatter.format(BpRanges.diaRanges[1], bpUnit));
		xAxisText2.setText(ValueFormatter.format(BpRanges.diaRanges[2], bpUnit));
		xAxisText3.setText(ValueFormatter.format(BpRanges.diaRanges[3], bpUnit));

		yAxisText0.setText(ValueFormatter.format(BpRanges.sysRanges[0], bpUnit));
		yAxisText1.setText(ValueFormatter.format(BpRanges.sysRanges[1], bpUnit));
		yAxisText2.setText(ValueFormatter.format(BpRanges.sysRanges[2], bpUnit));
		yAxisText3.setText(ValueFormatter.format(BpRanges.sysRanges[3], bpUnit));

		BitmapFactory.Options options = new BitmapFactory.Options();
		markBitmap = BitmapFactory.decodeResource(h(), R.drawable.mark, options);

	}

	@Override
	public void B() {
		super.B();

		c().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}

	@Override
	public View s(LayoutInflater inflater, ViewGroup container) {

		View view = inflater.inflate(R.layout.record_single_dialog, container, false);

		// dataStore is set here because the layout listener fetches the record through it.
		database = DatabaseHelper.getInstance(c()).getWritableDatabase();
		dataStore = RecordManager.getInstance(database, android.support.v4.app.i_2.booleanPreference(c(), PREF_KEY, false));

		rootLayout = (RelativeLayout) view.findViewById(R.id.root);
		tool1Layout = (RelativeLayout) view.findViewById(R.id.rl_tool1);
		tool2Layout = (RelativeLayout) view.findViewById(R.id.rl_tool2);
		exitButton = (ImageView) view.findViewById(R.id.iv_exit);

		pulseIcon = (ImageView) view.findViewById(R.id.iv_pulse);
		avgIcon = (ImageView) view.findViewById(R.id.iv_avg);
		tool1Icon = (ImageView) view.findViewById(R.id.iv_tool1);
		tool2Icon = (ImageView) view.findViewById(R.id.iv_tool2);

		durationText = (TextView) view.findViewById(R.id.tv_duration);
		bpText = (TextView) view.findViewById(R.id.tv_bp);
		bpUnitText = (TextView) view.findViewById(R.id.tv_bp_unit);
		pulseText = (TextView) view.findViewById(R.id.tv_pulse);
		sysText = (TextView) view.findViewById(R.id.tv_sys);
		diaText = (TextView) view.findViewById(R.id.tv_dia);

		yAxisText0 = (TextView) view.findViewById(R.id.yaxis_0);
		yAxisText1 = (TextView) view.findViewById(R.id.yaxis_1);
		yAxisText2 = (TextView) view.findViewById(R.id.yaxis_2);
		yAxisText3 = (TextView) view.findViewById(R.id.yaxis_3);
		xAxisText0 = (TextView) view.findViewById(R.id.xaxis_0);
		xAxisText1 = (TextView) view.findViewById(R.id.xaxis_1);
		xAxisText2 = (TextView) view.findViewById(R.id.xaxis_2);
		xAxisText3 = (TextView) view.findViewById(R.id.xaxis_3);

		chartView = (BPTrendChartView) view.findViewById(R.id.iv_points);
		measureView = (BPMeasureView2) view.findViewById(R.id.trend_chart_view);
		scrollView = (HScrollView) view.findViewById(R.id.trend_chart_horizontal_scorll_view);

		// Added on each inflation. The listener removes itself on its first pass with a non-zero
		// width, so the record is set up once per view.
		rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
		// Tapping the background or the exit icon runs the same T(false) call.
		rootLayout.setOnClickListener(exitClickListener);
		exitButton.setOnClickListener(exitClickListener);
		// Both icons share one listener, which tells them apart by view id.
		tool1Icon.setOnClickListener(toolClickListener);
		tool2Icon.setOnClickListener(toolClickListener);

		return view;
	}

	@Override
	public void t() {
		super.t();

		// The null check covers t running when A never decoded a bitmap, or running twice.
		// Clearing the field keeps a recycled bitmap from reaching the chart.
		if (markBitmap != null) {
			markBitmap.recycle();
			markBitmap = null;
		}
	}

	public final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {

			// Early layout passes can report zero width, so the label positions below are read
			// only after the root is measured.
			if ((rootLayout != null) && (rootLayout.getWidth() > 0)) {
				rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);

				ArrayList<Float> xPositions = new ArrayList<Float>();
				ArrayList<Float> yPositions = new ArrayList<Float>();

				// Right edges of the x labels and bottom edges of the y labels become the chart
				// grid, in the same order as the thresholds they show.
				xPositions.add((float) xAxisText0.getRight());
				xPositions.add((float) xAxisText1.getRight());
				xPositions.add((float) xAxisText2.getRight());
				xPositions.add((float) xAxisText3.getRight());

				yPositions.add((float) yAxisText0.getBottom());
				yPositions.add((float) yAxisText1.getBottom());
				yPositions.add((float) yAxisText2.getBottom());
				yPositions.add((float) yAxisText3.getBottom());

				chartView.xPositions = new ArrayList<>(xPositions);
				chartView.yPositions = new ArrayList<>(yPositions);
				chartView.setIndicator(markBitmap);

				boolean demoMode = android.support.v4.app.i_2.booleanPreference(c(), PREF_KEY, false);
				// Without g the position defaults to 7. It counts back from the end of the list:
				// with 10 records and position 2, index 10 - 2 - 1 = 7 is shown.
				int pos = g != null ? g.getInt("RECORD_POSITION") : 7;
				ArrayList<BpRecord> records = dataStore.getRecords(demoMode);
				BpRecord bpRecord = records.get(records.size() - pos - 1);

				Locale locale = h().getConfiguration().locale;
				String date = DateUtils.formatDate(c(), locale, bpRecord.date, true);
				double sysValue = bpRecord.sys;
				double diaValue = bpRecord.dia;
				double pulseValue = bpRecord.pulse;

				String bpStr = ValueFormatter.format(sysValue, bpUnit) + "/" + ValueFormatter.format(diaValue, bpUnit);
				String bpUnitVal = i(bpUnit == 2 ? R.string.setting_kpa : R.string.setting_mmhg);
				// Pulse uses the pattern ###, and a pulse of exactly 0 is shown as --.
				String pulse = String.valueOf(ValueFormatter.format("###", pulseValue));
				if (pulseValue == 0.0D)
					pulse = "--";

				bpText.setText(bpStr);
				bpUnitText.setText(bpUnitVal);
				pulseText.setText(pulse);

				// The high colour applies if either value reaches its index-2 threshold. Otherwise
				// the text is black if either value reaches its index-0 threshold, and
				// analysis_low applies only when both stay below index 0.
				int bpTextColor = (sysValue >= BpRanges.sysRanges[2]) || (diaValue >= BpRanges.diaRanges[2]) ? R.color.analysis_high : (sysValue >= BpRanges.sysRanges[0]) || (diaValue >= BpRanges.diaRanges[0]) ? android.R.color.black : R.color.analysis_low;
				bpText.setTextColor(h().getColor(bpTextColor));

				avgIcon.setVisibility(bpRecord.average ? View.VISIBLE : View.GONE);
				// The pulse icon is hidden only for type 1.
				pulseIcon.setVisibility(bpRecord.type == 1 ? View.GONE : View.VISIBLE);

				durationText.setText(date);
				chartView.setIsMorning(bpRecord.period == 1);

				// A fresh paint in the chart's point colour and an empty point list mean that only
				// this record can be drawn.
				chartView.pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				chartView.pointPaint.setStyle(Paint.Style.FILL_AND_STROKE);
				chartView.pointPaint.setColor(chartView.pointColor);
				chartView.updateDateRange();
				chartView.points = new ArrayList<>();
				// a period of -1 leaves it to the record's time whether it counts as morning
				boolean morningRecord = bpRecord.period != -1 ? bpRecord.period == 1 : ValueFormatter.isMorning(chartView.getContext(), bpRecord.date.getTime());
				// The record is added and the chart refreshed only when its morning flag equals
				// the chart's morningFilter; otherwise the chart is redrawn with no points.
				if (morningRecord == chartView.morningFilter) {
					PlottedRecord plottedRecord = new PlottedRecord();
					plottedRecord.record = bpRecord;
					chartView.points.add(plottedRecord);
					chartView.refreshChart();
				}
				chartView.invalidate();

				// One page is the scroll view's inner width: for example, 1000 wide with 20
				// padding on each side gives 960.
				measureView.setWidthInOnePage(scrollView.getWidth() - scrollView.getPaddingRight() - scrollView.getPaddingLeft());
				measureView.setData(bpRecord.measureX, bpRecord.measureY);
				measureView.refresh();

				// SingleRecordScrollRunnable reads measureView's width, so it runs 500 ms after refresh()
				// rather than at once.
				measureView.postDelayed(new SingleRecordScrollRunnable(RecordSingleFragment.this), 500);

			}
		}
	};

	public final View.OnClickListener exitClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			RecordSingleFragment.this.T(false);
		}
	};

	public final View.OnClickListener toolClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			// A repeat tap on the selected tool returns early. The first tap always passes because
			// selectedToolView starts null.
			if ((RecordSingleFragment.this.selectedToolView != null) && (RecordSingleFragment.this.selectedToolView.getId() == view.getId()))
				return;

			// Any view other than iv_tool1 is treated as tool 2.
			boolean onTool1 = view.getId() == R.id.iv_tool1;

			// The selected tool shows its plain drawable and the other tool shows its 1 variant.
			tool1Icon.setImageResource(onTool1 ? R.drawable.recordlist_button_pin : R.drawable.recordlist_button_pin1);
			tool2Icon.setImageResource(onTool1 ? R.drawable.recordlist_button_pulse1 : R.drawable.recordlist_button_pulse);

			// Exactly one panel is visible. The other is INVISIBLE, so it keeps its place in the
			// layout.
			tool1Layout.setVisibility(onTool1 ? View.VISIBLE : View.INVISIBLE);
			tool2Layout.setVisibility(onTool1 ? View.INVISIBLE : View.VISIBLE);

			selectedToolView = view;
		}
	};
}
