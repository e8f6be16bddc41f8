/*
 * Draws a wide, horizontally scrollable blood-pressure trend chart of systolic, diastolic and
 * pulse readings, one day per fixed pixel interval counted back from the day after today.
 * Construction reads styled attributes, then init loads records (sample arrays in the layout
 * editor, the record store otherwise), builds the y labels and paints, and adds seven child views.
 * onSizeChanged does all the geometry: it fixes scales, maps dates to x positions, gives each
 * record pixel coordinates, collects the visible points, picks a scroll target and lays out the
 * children. The inner views only read that shared state when drawing, so they depend on
 * onSizeChanged having run first.
 */
package com.velveria.tdlink.bp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import format.ValueFormatter;
import app.meter.bluetooth.DateComparator;
import app.meter.bluetooth.PointXComparator;
import app.meter.bluetooth.PointYComparator;
import app.data.RecordDao;
import flags.FeatureFlags;
import app.model.BpRecord;
import app.model.PlottedRecord;
import app.config.BpRanges;
import defaults.Defaults;
import app.model.ScaleDay;
import app.util.DatabaseHelper;
import app.util.DateUtils;
import app.util.PreferenceStore;
import app.util.UiUtils;

import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BPTrendChartView2 extends ViewGroup {
	public RecordDao recordDao;
	/**
	 * Records being plotted; the sysX, diaX, pulseX and matching y fields of each are filled in by
	 * onSizeChanged.
	 */
	public ArrayList<PlottedRecord> records;
	/**
	 * Systolic pixel positions of records that passed the visibility test in onSizeChanged;
	 * middlePoints and bottomPoints hold diastolic and pulse for the same records in the same
	 * order.
	 */
	public ArrayList<PointF> topPoints;
	public ArrayList<PointF> middlePoints;
	public ArrayList<PointF> bottomPoints;
	/**
	 * Three points per visible record (systolic, diastolic, pulse), used only to size the line and
	 * point views.
	 */
	public ArrayList<PointF> allPoints;
	/**
	 * Dates of the visible records, sorted later to find the newest one for auto-scrolling.
	 */
	public ArrayList<Date> dates;
	/**
	 * Pixel y of the top label row; plotBottom is the y of value 0.
	 */
	public float topY;
	public float plotLeft;
	public float plotRight;
	public float plotBottom;
	public float labelY;
	/**
	 * Horizontal offset the caller can scroll to, set at the end of onSizeChanged.
	 */
	public float scrollToX;
	public float xGridInterval; // the distance between vertical grid lines.
	public Paint textPaint;
	public Paint gridPaint;
	public Paint gridMinorPaint;
	public Paint pulsePaint;
	public Paint borderPaint;
	public Paint diaPaint;
	public Paint pointPaint;
	public Paint linePaint;

	public BorderView borderView;
	public GridView gridView;
	public LineView lineView;
	public SeriesView systolicSeriesView;
	public SeriesView diastolicSeriesView;
	public SeriesView pulseSeriesView;
	public PointView pointView;

	public ScaleDay scaleDay;
	public int widthInOnePage;
	public int intervalDays; // days per column
	public String[] yLabels;
	public HashMap chartDateXAxisMap; // HashMap<Date, Float> maps each date to
										// its x-axis position in pixel.
	public Date centerDate; // The date shown near the center of the chart.
	public float innerIntervalWidth; // the width for one inner interval.
	public float minuteWidth; // the width for one minute of this chart.
	public float intervalWidth; // the width of one day interval of this chart.
	/**
	 * Value of the top y label; systolic and diastolic values above it are clamped to it.
	 */
	public float maxY;
	public float maxYScale;
	/**
	 * Pixels per unit of blood pressure; yLabelScale is the smaller factor used for pulse.
	 */
	public float yScale;
	public float yLabelScale;
	public float yLabelSpacing; // the spacing between each yLabel
	public Calendar startCalendar;
	public Calendar endCalendar;
	public Calendar labelCalendar;
	public int recordViewWidth;
	/**
	 * Pressure values whose y positions bound the border view; the larger one gives its top edge.
	 */
	public int highRangeOffset;
	public int lowRangeOffset;
	/**
	 * False means no morning/evening filtering; setIsMorning(true) keeps only morning readings.
	 */
	public boolean isMorning;

	public int textColor;
	public float textSize;
	public int lineColor;
	public float gridStrokeWidth;
	public float gridMinorStrokeWidth;
	public int gridMinorAlpha;
	public int connectorColor;
	public int diaColor;
	public int borderColor;
	public float borderStrokeWidth;
	public int pulseColor;
	public float diaStrokeWidth;
	public float pulseStrokeWidth;
	public float topPadding;
	public float bottomPadding;
	public float labelMargin;
	public float pointRadius;

	public BPTrendChartView2(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Attribute indices below are positions in ValueFormatter.BP_TREND_CHART_ATTRS, not
		// resource ids; the TypedArray is recycled in finally even if a read throws.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				ValueFormatter.BP_TREND_CHART_ATTRS, 0, 0);
		try {
			textColor = a.getColor(7, 0xff000000);
			textSize = a.getDimension(9, 10f);
			lineColor = a.getColor(5, 0x70ffffff);
			gridStrokeWidth = a.getDimension(6, 2f);
			gridMinorStrokeWidth = a.getDimension(4, 2f);
			gridMinorAlpha = a.getInt(3, 50);
			connectorColor = a.getColor(17, 0xffffffff);
			borderColor = a.getColor(12, 0xffffffff);
			borderStrokeWidth = a.getDimension(13, 2f);
			diaColor = a.getColor(1, 0xffc6b999);
			diaStrokeWidth = a.getDimension(2, 2f);
			pulseColor = a.getColor(10, 0xff4be4ef);
			pulseStrokeWidth = a.getDimension(11, 2f);
			pointRadius = a.getDimension(16, 2f);
			topPadding = a.getDimension(15, 10f);
			bottomPadding = a.getDimension(0, 10f);
			labelMargin = a.getDimension(18, 4f);
		} finally {
			a.recycle();
		}

		// init needs the attribute values read above, since the paints take their colors and
		// widths from them.
		init();
	}

	/**
	 * Sets up data, labels, paints and children once; the records loaded here stay until
	 * setIsMorning filters them, and nothing reloads them.
	 */
	public final void init() {
		topPoints = new ArrayList<PointF>();
		middlePoints = new ArrayList<PointF>();
		bottomPoints = new ArrayList<PointF>();
		allPoints = new ArrayList<PointF>();
		dates = new ArrayList<Date>();

		// intervalDays below is chosen by ordinal: 1 gives 2 days per column, 2 gives 5, any other
		// gives 1.
		scaleDay = ScaleDay.Seven;
		labelCalendar = Calendar.getInstance();
		// The window ends one day after DateUtils.today() and starts 100 days before that end.
		endCalendar = Calendar.getInstance();
		endCalendar.setTime(DateUtils.today());
		endCalendar.add(Calendar.DATE, 1);
		startCalendar = Calendar.getInstance();
		startCalendar.setTime(endCalendar.getTime());
		startCalendar.add(Calendar.DATE, -100);

		switch (scaleDay.ordinal()) {
		case 1:
			intervalDays = 2;
			break;
		case 2:
			intervalDays = 5;
			break;
		default:
			intervalDays = 1;
			break;
		}

		// In the layout editor there is no database, so 60 sample readings are built from BpRanges
		// arrays, each placed dayOffsets[i] days after a point 31 days back.
		if (isInEditMode()) {
			highRangeOffset = 90;
			lowRangeOffset = 140;

			records = new ArrayList<PlottedRecord>();
			for (int i = 0; i < 60; i++) {
				BpRecord record = new BpRecord();

				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.DATE, -(31 - BpRanges.dayOffsets[i]));

				String aTime = BpRanges.times[i];
				// The time strings are read as HH, MM and SS from character positions 0-2, 3-5 and
				// 6-8.
				cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(aTime
						.substring(0, 2)));
				cal.set(Calendar.MINUTE, Integer.valueOf(aTime
						.substring(3, 5)));
				cal.set(Calendar.SECOND, Integer.valueOf(aTime
						.substring(6, 8)));
				cal.set(Calendar.MILLISECOND, 0);
				record.date = cal.getTime();
				record.sys = BpRanges.sysValues[i];
				record.dia = BpRanges.diaValues[i];
				record.pulse = BpRanges.pulseValues[i];
				PlottedRecord pr = new PlottedRecord();
				pr.record = record;

				records.add(pr);
			}
		} else {
			DatabaseHelper databaseHelper = DatabaseHelper.getInstance(getContext());
			recordDao = RecordDao.getInstance(databaseHelper.getWritableDatabase());
			highRangeOffset = 90;
			lowRangeOffset = 140;

			boolean isDemo = Boolean.valueOf(PreferenceStore.getPreference(
					getContext(), "DEMO_MODE", Boolean.FALSE)
					.toString());

			// The query ends one day before endCalendar, that is on DateUtils.today().
			Calendar endCal = Calendar.getInstance();
			endCal.setTime(endCalendar.getTime());
			endCal.add(Calendar.DATE, -1);

			ArrayList<BpRecord> storedRecords = recordDao.queryRecords(startCalendar.getTime(),
					endCal.getTime(), isDemo);
			ArrayList<PlottedRecord> plottedRecords=new ArrayList<PlottedRecord>();
			for (BpRecord r : storedRecords) {
				boolean isMorning = false;
				// A stored morningFlag of 1 or 0 decides directly; -1 means unknown, so the period
				// is worked out from the timestamp.
				if (r.morningFlag != -1) {
					isMorning = r.morningFlag == 1 ? true : false;
				} else {
					isMorning = ValueFormatter.isMorning(getContext(), r.date.getTime());
				}

				// During init this.isMorning still holds its default false, so this test never
				// skips a record here.
				if (this.isMorning != false
						&& isMorning != this.isMorning) {
					continue;
				}
				PlottedRecord pr = new PlottedRecord();
				pr.record=r;
				plottedRecords.add(pr);
			}
			records = plottedRecords;
		}

		if (isInEditMode()) {
			yLabels = Arrays.copyOf(BpRanges.yLabelRows.get(BpRanges.yLabelRows
					.size() - 1),
					BpRanges.yLabelRows.get(BpRanges.yLabelRows.size() - 1).length);
		} else {
			yLabels = getYAxisList();
		}
		
		// Labels run from highest to lowest, so element 0 is the chart maximum.
		maxY = Float.parseFloat(yLabels[0]);
		maxYScale = Float.parseFloat(BpRanges.maxYScales[0]);

		initTextPaint();

		gridPaint = new Paint((Paint.ANTI_ALIAS_FLAG));
		gridPaint.setStyle(Style.FILL_AND_STROKE);
		gridPaint.setColor(lineColor);
		// A zero or negative attribute falls back to a density-independent width; the other paints
		// follow the same rule.
		if (gridStrokeWidth > 0)
			gridPaint.setStrokeWidth(gridStrokeWidth);
		else
			gridPaint.setStrokeWidth(UiUtils
					.toPixels(0.5f, TypedValue.COMPLEX_UNIT_DIP, getContext()));

		gridMinorPaint = new Paint((Paint.ANTI_ALIAS_FLAG));
		gridMinorPaint.setStyle(Style.FILL_AND_STROKE);
		gridMinorPaint.setColor(lineColor);
		gridMinorPaint.setAlpha(gridMinorAlpha);
		if (gridMinorStrokeWidth > 0)
			gridMinorPaint.setStrokeWidth(gridMinorStrokeWidth);
		else
			gridMinorPaint.setStrokeWidth(UiUtils.toPixels(0.2f,
					TypedValue.COMPLEX_UNIT_DIP, getContext()));

		linePaint = new Paint((Paint.ANTI_ALIAS_FLAG));
		linePaint.setStyle(Style.FILL_AND_STROKE);
		linePaint.setColor(connectorColor);
		// The connector paint shares the border stroke width.
		if (borderStrokeWidth > 0)
			linePaint.setStrokeWidth(borderStrokeWidth);
		else
			linePaint.setStrokeWidth(UiUtils.toPixels(2.5f,
					TypedValue.COMPLEX_UNIT_DIP, getContext()));

		borderPaint = new Paint((Paint.ANTI_ALIAS_FLAG));
		borderPaint.setStyle(Style.FILL_AND_STROKE);
		borderPaint.setColor(borderColor);
		if (borderStrokeWidth > 0)
			borderPaint.setStrokeWidth(borderStrokeWidth);
		else
			borderPaint.setStrokeWidth(UiUtils.toPixels(2.5f,
					TypedValue.COMPLEX_UNIT_DIP, getContext()));

		initDiaPaint();
		initPulsePaint();
		pointPaint = new Paint((Paint.ANTI_ALIAS_FLAG));
		pointPaint.setStyle(Style.FILL_AND_STROKE);

		// Children are added back to front, so the grid is drawn first and the points last, on top
		// of the lines.
		gridView = new GridView(getContext());
		addView(gridView);

		borderView = new BorderView(getContext());
		addView(borderView);

		lineView = new LineView(getContext());
		addView(lineView);

		// 1: systolic, 2: diastolic, 3: pulse
		systolicSeriesView = new SeriesView(getContext(), 1);
		addView(systolicSeriesView);

		diastolicSeriesView = new SeriesView(getContext(), 2);
		addView(diastolicSeriesView);

		pulseSeriesView = new SeriesView(getContext(), 3);
		addView(pulseSeriesView);

		pointView = new PointView(getContext());
		addView(pointView);
	}

	/**
	 * Builds seven labels from top value down to 0 in equal steps; the top comes from the highest
	 * systolic reading across all stored records, not just the shown window.
	 */
	private String[] getYAxisList() {
		final boolean isDemo = Boolean.valueOf(PreferenceStore.getPreference(
				getContext(), "DEMO_MODE", Boolean.FALSE).toString());
		BpRecord maxRecord = null;
		{
			ArrayList<BpRecord> list = recordDao.queryRecords(null,
					null, isDemo);

			if (list.size() > 0) {
				maxRecord = list.get(0);
				for (int i = 1; i < list.size(); ++i) {
					BpRecord r = list.get(i);

					if (maxRecord.sys < r.sys) {
						maxRecord = r;
					}
				}
			}

		}

		int[] itemValues = new int[7];
		int maxItem = 0;

		if (maxRecord == null) {
			// With no records the scale tops out at 300.
			maxItem = 300;
		} else {
			// adjust sys to max + 20;
			maxItem = (int) maxRecord.sys + 20;

			// Example: sys 143 gives 163, offset 17, top 180; sys 140 gives 160, offset 0.
			int offset = (20 - maxItem % 20) % 20;
			if (offset != 0) {
				maxItem = maxItem + offset;
			}

			int sysHigh = (Integer) PreferenceStore.getPreference(getContext(),
					"SYS_TARGET_HIGH", Defaults.SYS_TARGET_HIGH);

			if (maxItem < 300) {
				// If the rounded top does not exceed the user's systolic target, the top becomes
				// the target raised to the next multiple of 20 above it; a target of 140 gives
				// 160, since m is 0 and the offset is a full 20.
				if (maxItem <= sysHigh) {
					int high = sysHigh;
					int m = high % 20;
					offset = 20 - m;
					maxItem = high + offset;
				}
			} else {
				// Tops of 300 or more are capped at 300; systolic 290 gives 310, then 320, then
				// 300.
				maxItem = 300;
			}
		}

		// Example: top 180 gives step 30 and labels 180, 150, 120, 90, 60, 30, 0.
		float step = (float) maxItem / (itemValues.length - 1);
		for (int i = 0; i < itemValues.length; i++) {
			itemValues[i] = Math.round((itemValues.length - i - 1) * step);
		}

		String[] labels = new String[itemValues.length];
		for (int i = 0; i < itemValues.length; ++i) {
			labels[i] = String.valueOf(itemValues[i]);
		}
		return labels;
	}

	/**
	 * Once a record view width is set the text is drawn 2sp smaller, which is why
	 * setRecordViewWidth rebuilds this paint.
	 */
	public final void initTextPaint() {
		textPaint = new Paint((Paint.ANTI_ALIAS_FLAG));
		textPaint.setStyle(Style.FILL_AND_STROKE);
		textPaint.setColor(textColor);
		textPaint.setTextAlign(Align.CENTER);
		if (textSize > 0) {
			if (this.recordViewWidth == 0) {
				textPaint.setTextSize(textSize);
			} else {
				float size = UiUtils.toPixels(2f, TypedValue.COMPLEX_UNIT_SP,
						getContext());
				textPaint.setTextSize(textSize - size);
			}
		} else
			textPaint.setTextSize(UiUtils.toPixels(10f,
					TypedValue.COMPLEX_UNIT_SP, getContext()));
	}

	public final void initDiaPaint() {
		diaPaint = new Paint((Paint.ANTI_ALIAS_FLAG));
		diaPaint.setStyle(Style.FILL_AND_STROKE);
		diaPaint.setColor(diaColor);
		if (diaStrokeWidth > 0)
			diaPaint.setStrokeWidth(diaStrokeWidth);
		else
			diaPaint.setStrokeWidth(UiUtils.toPixels(2.5f,
					TypedValue.COMPLEX_UNIT_DIP, getContext()));
	}

	public final void initPulsePaint() {
		pulsePaint = new Paint((Paint.ANTI_ALIAS_FLAG));
		pulsePaint.setStyle(Style.FILL_AND_STROKE);
		pulsePaint.setColor(pulseColor);
		if (pulseStrokeWidth > 0)
			pulsePaint.setStrokeWidth(pulseStrokeWidth);
		else
			pulsePaint.setStrokeWidth(UiUtils.toPixels(2.5f,
					TypedValue.COMPLEX_UNIT_DIP, getContext()));
	}

	public List<PlottedRecord> getRecords() {
		return this.records;
	}

	public float getScrollToX() {
		return this.scrollToX;
	}

	/**
	 * Null until onSizeChanged has run for the first time.
	 */
	public Map<Date, Float> getChartDateXAxisMap() {
		return this.chartDateXAxisMap;
	}

	public float getXGridInterval() {
		return this.xGridInterval;
	}

	public String[] getYLabels() {
		return this.yLabels;
	}

	public int getIntervalDays() {
		return intervalDays;
	}

	public ScaleDay getScaleDay() {
		return scaleDay;
	}

	@Override
	public int getSuggestedMinimumWidth() {
		if (isInEditMode()) {
			widthInOnePage = 390;
		} else {
			HashMap details = UiUtils.getScreenSize(getContext());
			int paddingRight = Math.round(UiUtils.toPixels(50f,
					TypedValue.COMPLEX_UNIT_DIP, getContext()));
			widthInOnePage = (Integer) details.get("SCREEN_WIDTH")
					- paddingRight - recordViewWidth;
		}

		switch (scaleDay.ordinal()) {
		case 0:
			// Editor widths use a fixed 390-pixel page and fewer pages.
			return isInEditMode() ? widthInOnePage * 4 : widthInOnePage * 13;
		case 1:
			return isInEditMode() ? widthInOnePage * 2 : widthInOnePage * 6;
		case 2:
			return isInEditMode() ? widthInOnePage : widthInOnePage * 3;
		}

		return 0;
	}

	public int getWidthInOnePage() {
		return widthInOnePage;
	}

	public void setCenterDate(Date centerDate) {
		this.centerDate = centerDate;
	}

	public void setDiaTrendColor(int color) {
		// The new paint feeds the diastolic series and the border's lower line; PointView reads
		// diaColor directly.
		diaColor = color;
		initDiaPaint();
	}

	/**
	 * Filtering only removes records, so calling this with false afterwards cannot bring back
	 * records that were removed earlier.
	 */
	public void setIsMorning(boolean isMorning) {
		this.isMorning = isMorning;
		// init loaded the records before this was set; drop those of the other period now, as
		// init does.
		if (isMorning && records != null) {
			for (java.util.Iterator<PlottedRecord> it = records.iterator(); it.hasNext();) {
				BpRecord r = it.next().record;
				if ((r.morningFlag != -1 ? r.morningFlag == 1 : ValueFormatter.isMorning(
						getContext(), r.date.getTime())) != isMorning) {
					it.remove();
				}
			}
		}
	}

	public void setPulseTrendColor(int color) {
		pulseColor = color;
		initPulsePaint();
	}

	/**
	 * Also changes widthInOnePage on the next call to getSuggestedMinimumWidth.
	 */
	public void setRecordViewWidth(int width) {
		this.recordViewWidth = width;
		initTextPaint();
	}

	/**
	 * Only the scale and interval change here; the pixel geometry that depends on them is rebuilt
	 * in onSizeChanged.
	 */
	public void setScaleDay(ScaleDay scaleDay) {
		this.scaleDay = scaleDay;

		switch (scaleDay.ordinal()) {
		case 1:
			intervalDays = 2;
			break;
		case 2:
			intervalDays = 5;
			break;
		default:
			intervalDays = 1;
			break;
		}
	}

	/**
	 * Find the bounding rectangle for the points given, with a margin of 10
	 * around them. If the points span less than minimumWidth horizontally, the
	 * rectangle runs from 0 to minimumWidth instead; if they span less than
	 * minimumHeight vertically, it runs from 0 to minimumHeight instead.
	 * Without points the rectangle is (0, 0, minimumWidth, minimumHeight).
	 */
	public static RectF boundingRect(ArrayList<PointF> points,
			float minimumWidth, float minimumHeight) {
		RectF rectF = null;
		// Sorting a copy keeps the caller's list, which the series views draw in order, untouched.
		ArrayList<PointF> ps = new ArrayList<PointF>(points);

		if (ps.size() > 0) {
			Collections.sort(ps, new PointXComparator());
			float minX = ps.get(0).x;
			float maxX = ps.get(ps.size() - 1).x;

			Collections.sort(ps, new PointYComparator());
			float minY = ps.get(0).y;
			float maxY = ps.get(ps.size() - 1).y;

			float heightDiff = maxY - minY;

			float left = minX - 10;
			float right = maxX + 10;
			float top = minY - 10;
			float bottom = maxY + 10;

			float widthDiff = maxX - minX;

			// A span narrower than the minimum, the usual case when innerW is passed, widens the
			// rectangle to the full 0..minimumWidth range.
			if (widthDiff < minimumWidth) {
				left = 0;
				right = minimumWidth;
			}

			if (heightDiff < minimumHeight) {
				top = 0;
				bottom = minimumHeight;
			}

			rectF = new RectF(left, top, right, bottom);
		} else {
			rectF = new RectF(0, 0, minimumWidth, minimumHeight);
		}

		return rectF;
	}

	/**
	 * Number of minor columns inside one grid column: 4, 8 or 16 for ordinals 0, 1 and 2.
	 */
	private int getInnerInterval() {
		switch (scaleDay.ordinal()) {
		case 0:
			return 4;
		case 1:
			return 8;
		case 2:
			return 16;
		default:
			return 0;
		}
	}

	@Override
	public final void onLayout(boolean changed, int l, int t, int r, int b) {
		// DO NOTHING
	}

	@Override
	public final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// DO NOTHING
	}

	@Override
	public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
		int width = this.getSuggestedMinimumWidth() + paddingWidth;
		// The view is at least its suggested width plus padding and grows to a larger spec size;
		// height is the spec size regardless of mode.
		width = Math.max(width, MeasureSpec.getSize(widthMeasureSpec));
		int height = MeasureSpec.getSize(heightMeasureSpec);
		this.setMeasuredDimension(width, height);
	}

	@Override
	public final void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		float paddingX = this.getPaddingLeft() + this.getPaddingRight();
		float paddingY = this.getPaddingTop() + this.getPaddingBottom();
		float innerW = w - paddingX;
		float innerH = h - paddingY;

		Paint.FontMetrics fm = textPaint.getFontMetrics();
		// The ascent is negative and the descent positive, so the absolute value of their sum
		// serves as the label text height used for margins.
		float textHeight = Math.abs(fm.ascent + fm.descent);

		float top = this.getTop() + topPadding;
		top += textHeight * 0.5f;
		this.topY = top;

		float bottom = this.getBottom() - bottomPadding - textHeight;
		bottom -= textHeight * 0.5f;
		this.plotBottom = bottom;

		// Seven labels give six gaps between topY and plotBottom.
		yLabelSpacing = (plotBottom - topY) / (yLabels.length - (float) 1);
		yScale = Math.abs(topY - plotBottom) / maxY;
		// Pulse uses its own scale: a pulse equal to maxYScale lands at the height of the third
		// label from the bottom; with the labels in the 180 example above, that is the height of
		// 60.
		yLabelScale = yScale
				* Float.parseFloat(yLabels[yLabels.length - 3]) / maxYScale;

		ScaleDay scaleDay = this.scaleDay;
		float columnCount = 8;
		// Thirdty shows seven columns per page, the other scales eight.
		if (scaleDay.equals(ScaleDay.Thirdty)) {
			columnCount = 7;
		} else {
			columnCount = 8;
		}

		this.xGridInterval = widthInOnePage / columnCount;

		this.plotLeft = this.getLeft() + this.xGridInterval * 0.5f;
		this.plotRight = this.getRight() - this.xGridInterval * 0.5f;
		this.labelY = this.getBottom() - labelMargin;

		// Example: a 400-pixel page with eight columns gives xGridInterval 50; with intervalDays 1
		// a day is 50 pixels and a minute is 50/1440 pixels.
		innerIntervalWidth = xGridInterval / getInnerInterval();
		intervalWidth = xGridInterval / intervalDays;
		minuteWidth = intervalWidth / 1440;

		if (chartDateXAxisMap == null)
			chartDateXAxisMap = new HashMap<Date, Float>();
		else
			chartDateXAxisMap.clear();

		Calendar scaleCal = Calendar.getInstance();
		scaleCal.setTime(endCalendar.getTime());
		// Keys start at endCalendar and step back one day each pass; the loop test sees the x from
		// the previous pass, so one more day past plotLeft is also mapped.
		for (float x = plotRight, dateCount = 0; x >= plotLeft; ++dateCount) {
			x = plotRight - intervalWidth * dateCount;
			chartDateXAxisMap.put(scaleCal.getTime(), x);

			scaleCal.add(Calendar.DATE, -1);
		}

		topPoints.clear();
		middlePoints.clear();
		bottomPoints.clear();
		allPoints.clear();
		dates.clear();

		for (PlottedRecord r : records) {
			int offset;
			double sys = r.record.sys;
			double dia = r.record.dia;
			double pulse = r.record.pulse;
			Date date = r.record.date;

			long dateInMs = date.getTime();
			long endDateInMs = endCalendar.getTimeInMillis();
			// Distance is measured in whole minutes from endCalendar, and the sign is taken from
			// the compareTo below.
			long diffInMs = Math.abs(endDateInMs - dateInMs);
			long minuteDiff = diffInMs / (60 * 1000);

			if (sys >= maxY) {
				sys = maxY;
			}

			if (dia >= maxY) {
				dia = maxY;
			}

			// Pulse is clamped to maxYScale rather than maxY because it is drawn on the pulse
			// scale.
			if (pulse >= maxYScale) {
				pulse = maxYScale;
			}

			float x = 0;
			offset = date.compareTo(endCalendar.getTime());
			if (offset == 0)
				x = plotRight;
			else if (offset > 0) {
				// Example with the figures above: a reading 36 hours before the end is 2160
				// minutes back, so x is plotRight minus 75 pixels.
				x = plotRight + minuteWidth * minuteDiff;
			} else {
				x = plotRight - minuteWidth * minuteDiff;
			}

			float topY = plotBottom - (float) sys * yScale;
			float middleY = plotBottom - (float) dia * yScale;
			float bottomY = plotBottom - (float) pulse * yLabelScale;

			// The child views draw every record from these stored coordinates, so hidden ones get
			// theirs too and fall outside the view.
			r.sysX = x;
			r.sysY = topY;
			r.diaX = x;
			r.diaY = middleY;
			r.pulseX = x;
			r.pulseY = bottomY;

			// Only x and the systolic y are tested against the view bounds; diastolic and pulse
			// follow their record.
			boolean show = true;
			if (show) {
				show &= (x >= this.getLeft() + pointRadius);
				show &= (x <= this.getRight() - pointRadius);
				show &= (topY >= this.getTop() + pointRadius);
				show &= (topY <= this.getBottom() - pointRadius);
			}
			if (show) {
				this.topPoints.add(new PointF(x, topY));
				this.middlePoints.add(new PointF(x, middleY));
				this.bottomPoints.add(new PointF(x, bottomY));

				this.allPoints.add(new PointF(x, topY));
				this.allPoints.add(new PointF(x, middleY));
				this.allPoints.add(new PointF(x, bottomY));

				dates.add(date);
			}
		}

		boolean autoScroll = true;
		// A centerDate matches only if it equals one of the map's keys exactly; the scroll then
		// puts that date 3.5 columns in from the left edge.
		if (this.centerDate != null) {
			Object obj = this.chartDateXAxisMap.get(this.centerDate);
			if (obj != null) {
				float centerDateX = (Float) obj;
				this.scrollToX = centerDateX
						- Math.round(this.xGridInterval * 3.5f);
				autoScroll = false;
			}
		}

		if (autoScroll == true) {
			// Otherwise the scroll targets midnight of the day after the newest visible reading,
			// placed about 5.8 columns in, and falls back to the full width when that day has no
			// key or no reading is visible.
			Collections.sort(this.dates, new DateComparator());

			if (this.dates.size() > 0) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(this.dates.get(this.dates.size() - 1));
				cal.add(Calendar.DATE, 1);
				Date tomorrow = cal.getTime();
				cal.setTime(tomorrow);
				DateUtils.clearTime(cal);

				Object obj = this.chartDateXAxisMap.get(cal.getTime());
				if (obj != null) {
					float x = (Float) obj;
					this.scrollToX = x
							- Math.round(this.xGridInterval * 5.8);
				} else {
					this.scrollToX = this.getWidth();
				}
			} else
				this.scrollToX = this.getWidth();
		}

		RectF gridViewRect = new RectF(0, 0, innerW, innerH);
		
		// With lowRangeOffset 140 this y is higher on screen than the one for 90, so it becomes
		// the border rectangle's top.
		float min = plotBottom - yScale
				* lowRangeOffset;
		float max = plotBottom - yScale
				* highRangeOffset;
		RectF borderRect = new RectF(0, min, innerW, max);
		// Each child is placed over its own points' bounds; the views subtract their own left and
		// top when drawing, so they draw in this view's coordinates.
		RectF lineRect = boundingRect(allPoints, innerW,
				innerH);
		RectF topRect = boundingRect(topPoints, innerW, innerH);
		RectF middleRect = boundingRect(middlePoints, innerW, innerH);
		RectF bottomRect = boundingRect(bottomPoints, innerW, innerH);

		gridView.layout((int) gridViewRect.left, (int) gridViewRect.top,
				(int) gridViewRect.right, (int) gridViewRect.bottom);
		borderView.layout((int) borderRect.left, (int) borderRect.top,
				(int) borderRect.right, (int) borderRect.bottom);
		lineView.layout((int) lineRect.left, (int) lineRect.top,
				(int) lineRect.right, (int) lineRect.bottom);
		systolicSeriesView.layout((int) topRect.left, (int) topRect.top,
				(int) topRect.right, (int) topRect.bottom);
		diastolicSeriesView.layout((int) middleRect.left, (int) middleRect.top,
				(int) middleRect.right, (int) middleRect.bottom);
		pulseSeriesView.layout((int) bottomRect.left, (int) bottomRect.top,
				(int) bottomRect.right, (int) bottomRect.bottom);
		pointView.layout((int) lineRect.left, (int) lineRect.top,
				(int) lineRect.right, (int) lineRect.bottom);
	}

	/**
	 * Draws a dashed line along its top edge (the 140 level) in the border color and along its
	 * bottom edge (the 90 level) in the diastolic color.
	 */
	public final class BorderView extends View {

		public BorderView(Context context) {
			super(context);
		}

		@Override
		public final void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			// A copy is used so the dash effect and color change do not touch the shared
			// borderPaint.
			Paint p = new Paint(borderPaint);
			PathEffect pe = new DashPathEffect(new float[] { 5, 5 }, 0);
			p.setPathEffect(pe);
			canvas.drawLine(0, 0, this.getWidth(), 0, p);
			p.setColor(diaPaint.getColor());
			canvas.drawLine(0, this.getHeight(), this.getWidth(),
					this.getHeight(), p);
		}
	}

	public final class GridView extends View {

		public GridView(Context context) {
			super(context);
		}

		@Override
		public final void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			/**
			 * Draw y-axis grid lines.
			 */
			for (int i = 0; i < yLabels.length; ++i) {
				// Each label gap gets four minor lines, splitting it into five equal parts.
				float y = topY + i * yLabelSpacing;
				canvas.drawLine(this.getLeft(), y, this.getRight(), y,
						gridPaint);
				if (i < yLabels.length - 1) {
					float y_ = topY + (i + 1) * yLabelSpacing;
					float distance = (float) (y_ - y) / 5.0f;
					for (int k = 1; k <= 4; k++) {
						float ky = y + k * distance;
						canvas.drawLine(this.getLeft(), ky, this.getRight(),
								ky, gridMinorPaint);
					}
				}
			}

			/**
			 * Draw x-axis grid lines.
			 */
			float x = 0;
			int xLabelIndex = 0;
			// Vertical lines start at plotLeft one column apart; the test uses the previous x, so
			// one line past plotRight is drawn too.
			for (xLabelIndex = 0, x = 0; x <= plotRight; ++xLabelIndex) {
				x = plotLeft + xLabelIndex * xGridInterval;
				canvas.drawLine(x, topY, x, plotBottom, gridPaint);
				int innerCount = getInnerInterval() - 1;
				for (int i = 1; i <= innerCount; ++i) {
					float x1 = x + innerIntervalWidth * i;
					canvas.drawLine(x1, topY, x1, plotBottom, gridMinorPaint);
				}

				// Only the first column also gets minor lines to its left, stepping back until one
				// is drawn left of this view's left edge.
				if (x == plotLeft) {
					float x1 = x;
					for (int i = 0; x1 >= this.getLeft(); ++i) {
						x1 = x - innerIntervalWidth * (i + 1);
						canvas.drawLine(x1, topY, x1, plotBottom,
								gridMinorPaint);
					}
				}
			}

			/**
			 * Draw the dates. If it is running in EditMode, then simulate the
			 * dates for x-axis.
			 */
			labelCalendar.setTime(endCalendar.getTime());
			// Labels go right to left, one per column, stepping labelCalendar back intervalDays
			// each time from endCalendar.
			for (x = plotRight, xLabelIndex = 0; x >= plotLeft; ++xLabelIndex) {
				x = plotRight - xLabelIndex * xGridInterval;

				String dateString = "01/01";
				if (!isInEditMode()) {
					Date date = labelCalendar.getTime();

					Context context = getContext();
					SimpleDateFormat dateFormat = (SimpleDateFormat) DateFormat
							.getDateFormat(context);
					// Find out whether the locale's date format puts the day
					// before the month.
					StringBuffer buffer = new StringBuffer();
					FieldPosition monthPosition = new FieldPosition(
							java.text.DateFormat.MONTH_FIELD);
					FieldPosition dayPosition = new FieldPosition(
							java.text.DateFormat.DATE_FIELD);
					FieldPosition yearPosition = new FieldPosition(
							java.text.DateFormat.YEAR_FIELD);
					// Both field positions are read from freshly formatted output of the locale's
					// short date format, so their begin indexes can be compared to tell day-first
					// from month-first.
					dateFormat.format(date, buffer, monthPosition);
					buffer.delete(0, buffer.length());
					dateFormat.format(date, buffer, dayPosition);
					dateFormat.format(date, buffer, yearPosition);
					// The year is only shown on January 1st.
					boolean newYear = date.getMonth() == 0
							&& date.getDate() == 1;
					if (monthPosition.getBeginIndex() > dayPosition
							.getBeginIndex()) {
						dateFormat.applyPattern(newYear ? "dd/MM/yy" : "dd/MM");
					} else {
						dateFormat.applyPattern(newYear ? "yy/MM/dd" : "MM/dd");
					}
					dateString = dateFormat.format(date);
				}

				canvas.drawText(dateString, x, labelY, textPaint);
				labelCalendar.add(Calendar.DATE, -intervalDays);
			}
		}
	}

	/**
	 * Joins each record's systolic and diastolic positions with one connector; it reads all
	 * records, hidden ones included.
	 */
	public final class LineView extends View {
		public LineView(Context context) {
			super(context);
		}

		@Override
		public final void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			int winX = this.getLeft();
			int winY = this.getTop();

			for (PlottedRecord r : records) {
				float x1 = r.sysX - winX;
				float y1 = r.sysY - winY;
				float x2 = r.diaX - winX;
				float y2 = r.diaY - winY;

				canvas.drawLine(x1, y1, x2, y2, linePaint);
			}
		}
	}

	/**
	 * Draws three dots per record, colored from the current border, diastolic and pulse color
	 * fields at draw time.
	 */
	public final class PointView extends View {
		public PointView(Context context) {
			super(context);
		}

		@Override
		public final void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			int winX = this.getLeft();
			int winY = this.getTop();

			for (PlottedRecord r : records) {
				float x = r.sysX - winX;
				float y = r.sysY - winY;
				float x1 = r.diaX - winX;
				float y1 = r.diaY - winY;
				float x2 = r.pulseX - winX;
				float y2 = r.pulseY - winY;

				pointPaint.setColor(borderColor);
				canvas.drawCircle(x, y, pointRadius, pointPaint);
				pointPaint.setColor(diaColor);
				canvas.drawCircle(x1, y1, pointRadius, pointPaint);
				pointPaint.setColor(pulseColor);
				canvas.drawCircle(x2, y2, pointRadius, pointPaint);
			}
		}
	}

	public final class SeriesView extends View {
		/**
		 * 1, 2 or 3, choosing systolic, diastolic or pulse as noted in init.
		 */
		public final int scaleIndex;

		public SeriesView(Context context, int scaleIndex) {
			super(context);
			this.scaleIndex = scaleIndex;
		}

		@Override
		public final void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			int winX = this.getLeft();
			int winY = this.getTop();
			ArrayList<PointF> points;
			// The point list is picked by the ordinal FeatureFlags.ordinalOf returns for
			// scaleIndex; any ordinal other than 0, 1 or 2 draws nothing.
			switch (FeatureFlags.ordinalOf(scaleIndex)) {
			case 0:
				points = topPoints;
				break;
			case 1:
				points = middlePoints;
				break;
			case 2:
				points = bottomPoints;
				break;
			default:
				return;
			}

			drawSeriesLines(BPTrendChartView2.this, canvas, winX, winY, points,
					scaleIndex);
		}
	}

	/**
	 * Connects consecutive points in list order; lists with fewer than two points draw nothing.
	 */
	public static void drawSeriesLines(BPTrendChartView2 view, Canvas canvas,
			int winX, int winY, ArrayList<PointF> points, final int scaleIndex) {
		int lastIndex = points.size() - 2;
		int pointsSize = points.size();
		for (int i = 0; i < pointsSize; ++i) {
			PointF point = points.get(i);

			// i up to size minus 2 guarantees that the point at i + 1 exists.
			if (pointsSize >= 2 && i <= lastIndex) {
				float x1 = point.x - winX;
				float y1 = point.y - winY;
				PointF nextPoint = points.get(i + 1);
				float x2 = nextPoint.x - winX;
				float y2 = nextPoint.y - winY;

				Paint paint;
				// The paint follows scaleIndex directly: 1 border, 2 diastolic, 3 pulse; any other
				// value skips every segment.
				switch (scaleIndex) {
				case 1:
					paint = view.borderPaint;
					break;
				case 2:
					paint = view.diaPaint;
					break;
				case 3:
					paint = view.pulsePaint;
					break;
				default:
					continue;
				}

				canvas.drawLine(x1, y1, x2, y2, paint);
			}
		}

	}

}
