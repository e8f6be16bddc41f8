/*
 * Shows, for the last 7, 14 or 30 days, the counts of high, normal and low readings, average
 * pressure and pulse, and a pie of the three counts. Loading waits for the first layout pass, so
 * that the pie can be drawn at its view's measured width; the stored range is restored at that
 * point. loadSummary queries recordDao for the range and fills the date label. showSummary turns
 * that result into text and a bitmap, so the two run in that order, as both layoutListener and
 * scaleListener call them. The chosen range is kept in the ANALYSIS_RECORD_SCALEDAY preference,
 * and the layout listener may also start a one-time automatic import through the host activity's
 * static flags.
 */
package app.ui;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.analysis.AnalysisResult;
import app.config.MeterLink;
import format.ValueFormatter;
import app.meter.bluetooth.PieSlice;
import app.model.ScaleDay;
import app.util.BitmapRenderer;
import app.util.DateUtils;
import app.util.PreferenceStore;
import app.util.UiUtils;
import com.velveria.tdlink.bp.MonitorMeterConnectionService;
import com.velveria.tdlink.bp.R;
import com.velveria.tdlink.bp.TDLinkActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public final class AnalysisFragment extends DatabaseFragment {
	/**
	 * Holds the one pie bitmap being shown; showSummary and t recycle it before dropping it, so no
	 * older pie stays allocated.
	 */
	public Bitmap pieBitmap;
	public AnalysisResult summary;
	/**
	 * pressureUnit is re-read on each showSummary, and the code 2 switches the label to kPa.
	 * pieSize is the pie view's width in pixels, taken at the first layout, and stays 0 until
	 * then.
	 */
	public int pressureUnit, pieSize;
	public RelativeLayout rootLayout, actionSheet;
	public ImageView pieView;
	public TextView durationView, avgView, unitView, pulseView, highView, normalView, lowView, countView;
	public Button sevenDayButton, fourteenDayButton, thirtyDayButton, moreButton, selectedButton;
	public final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			// Height is 0 until the view has been measured, so this waits for a real layout pass.
			// The listener is then removed at once, so the body runs only once per registration in
			// s, even when it returns early just below.
			if (pieView != null && pieView.getHeight() > 0) {
				rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
				
				if (c() == null) {
					return;
				}
				pieSize = pieView.getWidth();
				
				Button btnSelected = null;
				// The stored value may come back as any object, so it is turned into text and
				// parsed; with nothing stored, the default is 7.
				int day = Integer.valueOf(PreferenceStore.getPreference(c(), "ANALYSIS_RECORD_SCALEDAY", Integer.valueOf(7)).toString()).intValue();
				if (day == 7) {
					scaleDays = ScaleDay.Seven;
					btnSelected = sevenDayButton;
				} else if (day == 14) {
					scaleDays = ScaleDay.Foruteen;
					btnSelected = fourteenDayButton;
				} else if (day == 30) {
					scaleDays = ScaleDay.Thirdty;
					btnSelected = thirtyDayButton;
				}
				
				// Load first, then show: showSummary only reads the summary that loadSummary
				// stored.
				loadSummary(AnalysisFragment.this);
				showSummary(AnalysisFragment.this);
				// When the stored range is 7 this click returns at once, since s already made the
				// seven-day button selectedButton. For 14 or 30 it highlights that button and
				// loads and shows the summary a second time.
				scaleListener.onClick(btnSelected);
				
				// The static flag is cleared before posting, so the slide-in runs once each time
				// the flag is set, 2000 ms after this layout.
				if (TDLinkActivity.showSlideIn) {
					TDLinkActivity.showSlideIn = false;
					new Handler().postDelayed(new SlideInRunnable(AnalysisFragment.this), 2000L);
				}
				
				// start the import once when a linked meter is being monitored
				TDLinkActivity activity = (TDLinkActivity) c();
				MonitorMeterConnectionService monitorService = activity.monitorService;
				if (monitorService != null) {
					MeterLink meter = monitorService.meterConnection;
					if (meter != null && meter.isConnected() && !TDLinkActivity.autoImportStarted
							&& !TDLinkActivity.autoImportBlocked && TDLinkActivity.dataOrAnalysisTabTouched) {
						// The flag is set before the meterDetected check, so when no meter is
						// detected no import starts, and this block does not try again while the
						// flag stays true.
						TDLinkActivity.autoImportStarted = true;
						if (MonitorMeterConnectionService.meterDetected) {
							// navigating selects the BLE import; otherwise the import targets the
							// current meter.
							if (MonitorMeterConnectionService.navigating) {
								activity.startBleImport();
							} else {
								activity.startImportForCurrentMeter();
							}
						}
					}
				}
			}
		}
	};
	public final View.OnClickListener moreListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Passes scaleDays.days, the same number kept in the preference, to
			// AnalysisMoreFragment under ANALYSIS_SCALE_DAY.
			int scaleDay = scaleDays.days;
			AnalysisMoreFragment fragment = new AnalysisMoreFragment();
			Bundle bundle = new Bundle();
			bundle.putInt("ANALYSIS_SCALE_DAY", scaleDay);
			fragment.O(bundle);
			fragment.X(g(), "FRAGMENT_FAQ_DIALOG");
		}
	};
	public final View.OnClickListener scaleListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// A second tap on the selected button changes and reloads nothing. Otherwise the old
			// button gets its trend_select background back before the new one is marked with
			// trend_selecta.
			if (selectedButton != null) {
				if (selectedButton.getId() == view.getId()) {
					return;
				}
				selectedButton.setBackgroundResource(R.drawable.trend_select);
			}
			
			selectedButton = (Button) view;
			selectedButton.setBackgroundResource(R.drawable.trend_selecta);
			
			switch (selectedButton.getId()) {
				case R.id.btn_day_7:
					scaleDays = ScaleDay.Seven;
					break;
				case R.id.btn_day_14:
					scaleDays = ScaleDay.Foruteen;
					break;
				case R.id.btn_day_30:
					scaleDays = ScaleDay.Thirdty;
			}
			
			// The choice is saved before reloading, so the next layout pass restores the same
			// range.
			PreferenceStore.putPreference(c(), "ANALYSIS_RECORD_SCALEDAY", scaleDays.days);
			loadSummary(AnalysisFragment.this);
			showSummary(AnalysisFragment.this);
		}
	};
	
	@Override
	public void A() {
		F = true;
		
		// The locale is cached here for the date label that loadSummary formats; showSummary
		// refreshes it too.
		locale = h().getConfiguration().locale;
	}
	
	@Override
	public void B() {
		F = true;
		
		// Clearing selectedButton lets the next range click take effect, and the saved range falls
		// back to 7 days here.
		selectedButton = null;
		UiUtils.dismissDialogByTag(g(), "FRAGMENT_ALERT_DIALOG");
		PreferenceStore.putPreference(c(), "ANALYSIS_RECORD_SCALEDAY", 7);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		F = true;
		UiUtils.dismissDialogByTag(g(), "FRAGMENT_ALERT_DIALOG");
	}
	
	@Override
	public View s(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.analysis, container, false);
		rootLayout = (RelativeLayout) view.findViewById(R.id.root);
		durationView = (TextView) view.findViewById(R.id.tv_duration);
		sevenDayButton = (Button) view.findViewById(R.id.btn_day_7);
		fourteenDayButton = (Button) view.findViewById(R.id.btn_day_14);
		thirtyDayButton = (Button) view.findViewById(R.id.btn_day_30);
		avgView = (TextView) view.findViewById(R.id.tv_avg);
		unitView = (TextView) view.findViewById(R.id.tv_unit);
		pulseView = (TextView) view.findViewById(R.id.tv_pulse);
		highView = (TextView) view.findViewById(R.id.tv_high);
		normalView = (TextView) view.findViewById(R.id.tv_normal);
		lowView = (TextView) view.findViewById(R.id.tv_low);
		countView = (TextView) view.findViewById(R.id.tv_count);
		pieView = (ImageView) view.findViewById(R.id.iv_pie);
		moreButton = (Button) view.findViewById(R.id.btn_more);
		actionSheet = (RelativeLayout) view.findViewById(R.id.actionsheet1);
		// Summary loading is deferred to layoutListener, which needs the measured pie width.
		rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
		moreButton.setOnClickListener(moreListener);
		sevenDayButton.setOnClickListener(scaleListener);
		fourteenDayButton.setOnClickListener(scaleListener);
		thirtyDayButton.setOnClickListener(scaleListener);
		// The seven-day button starts out selected, matching the preference default of 7.
		selectedButton = sevenDayButton;
		return view;
	}
	
	@Override
	public void t() {
		super.t();
		
		// Releases the pie's pixel memory along with the view; the null check covers a view that
		// never drew a pie.
		if (pieBitmap != null) {
			pieBitmap.recycle();
			pieBitmap = null;
		}
	}
	
	public static void loadSummary(AnalysisFragment fragment) {
		// Builds a range that ends today and includes it. Seven steps back 6 days, so if today is
		// the 10th the range starts on the 4th and covers 7 days. Foruteen and Thirdty step back
		// 13 and 29 days.
		Date today = DateUtils.today();
		Calendar cal = Calendar.getInstance();
		cal.setTime(today);
		switch (fragment.scaleDays) {
			case Seven:
				cal.add(Calendar.DAY_OF_MONTH, -6);
				break;
			case Foruteen:
				cal.add(Calendar.DAY_OF_MONTH, -13);
				break;
			case Thirdty:
				cal.add(Calendar.DAY_OF_MONTH, -29);
		}
		Date from = cal.getTime();
		
		boolean checkIsDemoMode = android.support.v4.app.i_2.booleanPreference(fragment.c(), "DEMO_MODE", Boolean.valueOf(false));
		// summary is replaced on each call and may be null, which showSummary handles like an
		// empty range.
		fragment.summary = fragment.recordDao.getAnalysisResult(from, today, fragment.c(), checkIsDemoMode);
		// The label reads from~to, with both dates formatted in the cached locale.
		String desc = String.format("%s~%s", DateUtils.formatDate(fragment.c(), fragment.locale, from, false),
				DateUtils.formatDate(fragment.c(), fragment.locale, today, false));
		fragment.durationView.setText(desc);
	}
	
	public static void showSummary(AnalysisFragment fragment) {
		fragment.pressureUnit = ValueFormatter.getPressureUnit(fragment.c());
		fragment.locale = fragment.h().getConfiguration().locale;
		// Storing the range again keeps the preference in step even when showSummary is reached
		// without scaleListener.
		PreferenceStore.putPreference(fragment.c(), "ANALYSIS_RECORD_SCALEDAY", fragment.scaleDays.days);
		// The mmHg label is the default; only unit code 2 replaces it with kPa.
		fragment.unitView.setText(fragment.i(R.string.setting_mmhg));
		if (fragment.pressureUnit == 2) {
			fragment.unitView.setText(fragment.i(R.string.setting_kpa));
		}
		
		AnalysisResult summary = fragment.summary;
		// A null result or a zero total takes the empty branch, so a pie is never drawn from zero
		// counts.
		if (summary != null && summary.totalCount > 0.0) {
			fragment.countView.setText(ValueFormatter.formatNumber("###", summary.totalCount));
			fragment.lowView.setText(ValueFormatter.formatNumber("###", summary.lowCount));
			fragment.normalView.setText(ValueFormatter.formatNumber("###", summary.normalCount));
			fragment.highView.setText(ValueFormatter.formatNumber("###", summary.highCount));
			fragment.h();
			String systolic = ValueFormatter.formatPressure(summary.avgSystolic, fragment.pressureUnit);
			fragment.h();
			fragment.avgView.setText(systolic + "/"
					+ ValueFormatter.formatPressure(summary.avgDiastolic, fragment.pressureUnit));
			fragment.pulseView.setText(ValueFormatter.formatNumber("###", summary.avgPulse));
			ArrayList<PieSlice> slices = new ArrayList<>(0);
			
			// There are three slices in a fixed order: normal, low, high. Each percent field
			// receives the raw count, so counts of 5, 3 and 2 give slices holding 5, 3 and 2, not
			// percentages. The total goes to the renderer alongside them.
			for (int i = 0; i < 3; i++) {
				PieSlice pie = new PieSlice();
				if (i == 0) {
					pie.percent = summary.normalCount;
					pie.color = fragment.h().getColor(R.color.analysis_normal);
				} else if (i == 1) {
					pie.percent = summary.lowCount;
					pie.color = fragment.h().getColor(R.color.analysis_low);
				} else if (i == 2) {
					pie.percent = summary.highCount;
					pie.color = fragment.h().getColor(R.color.analysis_high);
				}
				slices.add(pie);
			}
			
			// The previous pie is recycled before the new one is assigned, so only one bitmap is
			// held at a time.
			if (fragment.pieBitmap != null) {
				fragment.pieBitmap.recycle();
				fragment.pieBitmap = null;
			}
			
			fragment.pieBitmap = BitmapRenderer.renderToBitmap(fragment.c(), fragment.pieSize, slices, summary.totalCount);
			fragment.pieView.setImageBitmap(fragment.pieBitmap);
		} else {
			// With no data, the counts show 0, pressure and pulse show dashes, and a static
			// drawable replaces the pie. The old bitmap stays in pieBitmap until t or the next
			// drawn pie recycles it.
			fragment.countView.setText("0");
			fragment.lowView.setText("0");
			fragment.normalView.setText("0");
			fragment.highView.setText("0");
			fragment.avgView.setText("--/--");
			fragment.pulseView.setText("--");
			fragment.pieView.setImageResource(R.drawable.statistics_block2);
		}
	}
}
