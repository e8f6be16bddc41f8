/*
 * Shows a summary of stored readings for a 7, 14 or 30 day window, with a pie of normal, low and
 * high counts and a horizontally scrolling trend chart. s binds the views and registers
 * layoutListener, which waits for the first layout in which the pie has a height. It then records
 * the measured sizes, restores the saved day scale and runs updateSummary, updateBars and
 * updateChartWidth in that order. The day buttons save the scale, reset the window to end today
 * and repeat that sequence. onScrollChanged turns the chart's scroll position into dayOffset so
 * the summary follows the visible days, but only while chartReady is 1.
 */
package app.ui;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velveria.tdlink.bp.R;
import com.velveria.tdlink.bp.view.BPTrendChartView2;
import com.velveria.tdlink.bp.view.BPTrendChartYAixsView2;
import com.velveria.tdlink.bp.view.HScrollView;
import com.velveria.tdlink.bp.view.KeyboardAwareRelativeLayout;

import app.data.RecordDao;
import app.util.BitmapRenderer;
import app.util.DatabaseHelper;
import app.util.DateUtils;
import app.util.PreferenceStore;
import app.util.UiUtils;
import app.meter.bluetooth.PieSlice;
import app.analysis.AnalysisResult;
import i2.ScrollViewListener;
import format.ValueFormatter;
import app.model.ScaleDay;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class TrendFragment extends ThemedDialogFragment implements ScrollViewListener {

    public KeyboardAwareRelativeLayout mRootLayout;
    public TextView mDurationText,
    				 mUnitText,
    				 mAvgText,
    				 mAvgUnitText,
    				 mPulseText,
    				 mPulseSignalText;
    public Button btnDay7, btnDay14, btnDay30;
    public ImageView mPieView, mRecordImage;
    public ImageView mPulseSignalImage, recordBarImage;
    public RelativeLayout mTrendLayout, mRecordLayout;
    public HScrollView scrollView;
    public BPTrendChartView2 trendChart;
    public BPTrendChartYAixsView2 yAxisView;
    public Button lastClick;
    /**
     * Selected window length, read by updateSummary and by updateChartWidth.
     */
    public ScaleDay days; 
    /**
     * The three widths are measured once in layoutListener. dayOffset is 0 when the window ends
     * today and negative when it ends that many days earlier. chartReady must be 1 before scroll
     * events move the window.
     */
    public int pressureUnit, pieWidth, mRecordImageWidth, paddingRight, dayOffset, chartReady = 0 ;
    /**
     * Pie bitmap held by this fragment. It is recycled before each redraw and in B.
     */
    public Bitmap bmp;
    public RecordDao analysisDao;
    public AnalysisResult analysisResult;
    public Locale locale;
    

    /**
     * Runs once, because it removes itself on the first layout pass in which the pie image has a
     * nonzero height. That is why the widths read below are real sizes.
     */
    public final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if ((mPieView != null) && (mPieView.getHeight() > 0)) {
                mRootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);

                pieWidth = mPieView.getWidth();
                mRecordImageWidth = mRecordImage.getWidth();
                paddingRight = mTrendLayout.getPaddingRight();

                locale = h().getConfiguration().locale;

                // Stored by dayClickListener as days.days. Defaults to 7 when nothing has been
                // saved.
                int scaleDay = Integer.valueOf(PreferenceStore.getPreference(c(), 
                    "ANALYSIS_RECORD_SCALEDAY", Integer.valueOf(7)).toString());

                // Any stored value other than 14 or 30 keeps btnDay7 as the button to click.
                Button btn = btnDay7;
                switch (scaleDay) {
                	case 7:
                		days = ScaleDay.Seven;
                		break;
                	case 14:
                		days = ScaleDay.Foruteen;
                		btn = btnDay14;
                		break;
                	case 30:
                		days = ScaleDay.Thirdty;
                		btn = btnDay30;
                		break;
                }
                
                yAxisView.setYLabels(trendChart.getYLabels()); 

                // Order matters: updateSummary fills analysisResult and needs locale, updateBars
                // reads analysisResult and pieWidth.
                updateSummary();
                updateBars();
                updateChartWidth(TrendFragment.this);
                
                // lastClick is already btnDay7 from s, so a saved 7 returns at the id check. A
                // saved 14 or 30 runs the full click path and recomputes everything with that
                // scale.
                dayClickListener.onClick(btn);
                // Even with a zero delay, the panel swap waits until the current layout callback
                // has returned.
                new Handler().postDelayed(new PanelSwapRunnable(TrendFragment.this), 0);
            }
        }
    };

    public final KeyboardListener keyboardListener = new KeyboardListener();

    public final NoOpClickListener noOpClickListener = new NoOpClickListener();

    public TrendFragment() {
        super(0);
    }

    /**
     * Builds a 500 ms accelerating horizontal slide from xFrom to xTo. An alpha fade is added only
     * when the two alpha values differ, and PanelAnimationListener receives the view and the end
     * flag.
     */
    public static AnimationSet createSlideAnimation(TrendFragment instance, View v, float fromAlpha, float toAlpha, int xFrom, int xTo, boolean end) {
        TranslateAnimation trans = new TranslateAnimation(xFrom, xTo, 0, 0);
        AnimationSet set = new AnimationSet(true);

        set.addAnimation(trans);
        if (fromAlpha != toAlpha)
            set.addAnimation(new AlphaAnimation(fromAlpha, toAlpha));
        set.setInterpolator(new AccelerateInterpolator());
        set.setStartOffset(0);
        set.setDuration(500);
        set.setAnimationListener(new PanelAnimationListener(instance, v, end));
        return set;
    }
    
    /**
     * Click listener that swaps the panels.
     */
    public final View.OnClickListener refreshClickListener = new View.OnClickListener() { 
        @Override 
        public void onClick(View v) { 
            // Posted with zero delay so the swap runs after the click has been handled.
            new Handler( ).postDelayed(new PanelSwapRunnable(TrendFragment.this), 0); 
        } 
    };
    
    /**
     * Listener for the day range buttons.
     */
    public final View.OnClickListener dayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {        	
            // Clicking the already selected button does nothing. Otherwise the previous button
            // loses its highlight first.
            if (lastClick != null) {
                if (lastClick.getId() == v.getId())
                    return;

                lastClick.setBackgroundResource(R.drawable.trend_select);
            }

            lastClick = (Button) v;
            lastClick.setBackgroundResource(R.drawable.trend_selecta);
        	
        	Button btn = null;
        	switch (lastClick.getId()) {
        		case R.id.btn_day_7:
        			days = ScaleDay.Seven;
        			btn = btnDay7;
        			break;
        		case R.id.btn_day_14:
        			days = ScaleDay.Foruteen;
        			btn = btnDay14;
        			break;
        		case R.id.btn_day_30:
        			days = ScaleDay.Thirdty;
        			btn = btnDay30;
                	break;
                default:
        	}

			// Saves the day count, for example 14, which layoutListener reads back.
			PreferenceStore.putPreference(c(),
					"ANALYSIS_RECORD_SCALEDAY", days.days);
			
			// A new scale always starts with a window ending today, and scroll tracking pauses
			// until the delayed runnable below re-enables it.
			dayOffset = 0;
			chartReady = 0;
			
			updateSummary();
            updateBars();
            updateChartWidth(TrendFragment.this); 
            
            // btn is the button just stored in lastClick, so this call returns at the id check.
            dayClickListener.onClick(btn);
                
            // During the next 500 ms, scroll events leave dayOffset at 0, including those from the
            // smooth scroll that updateChartWidth posts.
            new Handler( ).postDelayed(new Runnable(){
				@Override
				public void run() {
					chartReady = 1;									
				}
            }, 500);
        }
    };
    
    /**
     * Opens the analysis DAO once. updateSummary queries it on every window change.
     */
    @Override
    public void r(Bundle savedInstanceState) {
        super.r(savedInstanceState);

        V(false);
        analysisDao = RecordDao.getInstance(
                DatabaseHelper.getInstance(c()).getWritableDatabase());
    }

    /**
     * Inflates analysis_trend and binds the views. Sizing and the first summary wait for
     * layoutListener because the pie width is not known yet.
     */
    @TargetApi(11)
	@Override
    public View s(LayoutInflater inflater, ViewGroup container) {
        View v = inflater.inflate(R.layout.analysis_trend, container, false);

        // The whole layout is drawn in a software layer.
        v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        mRootLayout = (KeyboardAwareRelativeLayout)v.findViewById(R.id.root);
        mDurationText = (TextView)v.findViewById(R.id.tv_duration);
        btnDay7 = (Button)v.findViewById(R.id.btn_day_7);
        btnDay14 = (Button)v.findViewById(R.id.btn_day_14);
        btnDay30 = (Button)v.findViewById(R.id.btn_day_30);
        mUnitText = (TextView)v.findViewById(R.id.tv_unit);
        mAvgText = (TextView)v.findViewById(R.id.tv_avg);
        mAvgUnitText = (TextView)v.findViewById(R.id.tv_avg_unit);
        mPulseText = (TextView)v.findViewById(R.id.tv_pulse);
        mPulseSignalText = (TextView)v.findViewById(R.id.tv_pul_signal);
        mPieView = (ImageView)v.findViewById(R.id.iv_pie);

        mTrendLayout = (RelativeLayout)v.findViewById(R.id.rl_trend);
        mRecordLayout = (RelativeLayout)v.findViewById(R.id.rl_record);

        mRecordImage = (ImageView)v.findViewById(R.id.iv_record);
        mPulseSignalImage = (ImageView)v.findViewById(R.id.iv_pul_signal);
        recordBarImage = (ImageView)v.findViewById(R.id.iv_record_bar);
              
        scrollView = (HScrollView)v.findViewById(R.id.trend_chart_horizontal_scorll_view); 
        trendChart = (BPTrendChartView2)v.findViewById(R.id.trend_chart_view);
        yAxisView = (BPTrendChartYAixsView2)v.findViewById(R.id.trend_chart_y_axix_view);

        mRootLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        mRootLayout.setOnKeyboardStateChangedListener(keyboardListener);

        btnDay7.setOnClickListener(dayClickListener);
        btnDay14.setOnClickListener(dayClickListener);
        btnDay30.setOnClickListener(dayClickListener);
        mPulseSignalText.setOnClickListener(noOpClickListener);
        mPulseSignalImage.setOnClickListener(noOpClickListener);
        recordBarImage.setOnClickListener(refreshClickListener);
        
        scrollView.setScrollViewListener(this);

        // Starting with btnDay7 selected makes the first layout's click on the 7-day button a
        // no-op.
        lastClick = btnDay7;
        
        trendChart.setIsMorning(false);

        return v;
    }

    /**
     * Clears the selection, dismisses the alert and help dialogs by tag and frees the pie bitmap.
     */
    @Override 
    public void B() { 
        super.B(); 

        lastClick = null; 

        UiUtils.dismissDialogByTag(g(), "FRAGMENT_ALERT_DIALOG"); 
        UiUtils.dismissDialogByTag(g(), "FRAGMENT_HELP_DIALOG"); 

        if (bmp != null) { 
            bmp.recycle(); 
            bmp = null; 
        } 
    } 
    
    /**
     * Computes an inclusive window of 7, 14 or 30 days that ends today shifted by dayOffset. For
     * example, Seven with dayOffset -3 runs from 9 days ago to 3 days ago. It queries the DAO for
     * that window and shows the two dates joined by a tilde.
     */
    public final void updateSummary() {
		Calendar endCal = Calendar.getInstance();
		endCal.setTime(DateUtils.today());

		Calendar beginCal = Calendar.getInstance();
		beginCal.setTime(endCal.getTime());

		switch (days) {
    		case Seven:
    			beginCal.add(Calendar.DATE, -6);
    			break;
    		case Foruteen:
    			beginCal.add(Calendar.DATE,-13);
    			break;
    		case Thirdty:
    			beginCal.add(Calendar.DATE, -29);
    			break;
		}

		int offset = dayOffset;
		if (offset != 0) {    			
			beginCal.add(Calendar.DATE, offset);
			endCal.add(Calendar.DATE, offset);
		}

		final Date begin = beginCal.getTime();
		final Date end = endCal.getTime();
		// Demo mode defaults to false when the preference is unset.
		final boolean demoMode = android.support.v4.app.i_2.booleanPreference(c(), "DEMO_MODE", Boolean.FALSE);

		analysisResult = analysisDao.getAnalysis(begin, end, c(), demoMode);
		// locale must already be set by layoutListener, since it drives the date format.
		String strBegin = DateUtils.formatDate(c(), locale, begin, false);
		String strEnd = DateUtils.formatDate(c(), locale, end, false);

		mDurationText.setText(strBegin + "~" + strEnd);	

    }
    
    /**
     * Shows the units, averages and pie for the current analysisResult. It must run after
     * updateSummary and after pieWidth has been measured.
     */
    public final void updateBars() {
    	// Code 2 switches both labels to kPa; any other
    	// value keeps mmHg.
    	pressureUnit = ValueFormatter.getPressureUnit(c());
        mUnitText.setText(i(R.string.setting_mmhg));
        mAvgUnitText.setText(i(R.string.setting_mmhg));

        if (pressureUnit == 2) {
            /**
             * KPA 單位
             */
            mAvgUnitText.setText(i(R.string.setting_kpa));
            mUnitText.setText(i(R.string.setting_kpa));
        }

        // A missing result or a total of zero shows dashes and a fixed pie image instead of
        // averages.
        if ((analysisResult == null) || !(analysisResult.total > 0)) {
            mAvgText.setText("--/--");
            mPulseText.setText("--");
            mPieView.setImageResource(R.drawable.statistics_block2);
        } else {
            String s = ValueFormatter.formatPressure(analysisResult.avgSystolic, pressureUnit)
                    + "/" + ValueFormatter.formatPressure(analysisResult.avgDiastolic, pressureUnit);

            mAvgText.setText(s);
            mPulseText.setText(ValueFormatter.formatNumber("###", analysisResult.avgPulse));

            // Three slices in the order normal, low, high. Each percent field holds a raw count,
            // and analysisResult.total is passed to the renderer along with them.
            ArrayList<PieSlice> slices = new ArrayList<PieSlice>(0);

            for (int i = 0; i < 3; i++) {
                PieSlice slice = new PieSlice();

                switch (i) {
                    case 0:
                        slice.percent = analysisResult.normalCount;
                        slice.color = h().getColor(R.color.analysis_normal);
                        break;
                    case 1:
                        slice.percent = analysisResult.lowCount;
                        slice.color = h().getColor(R.color.analysis_low);
                        break;
                    case 2:
                        slice.percent = analysisResult.highCount;
                        slice.color = h().getColor(R.color.analysis_high);
                        break;
                }

                slices.add(slice);
            }

            // The old bitmap is recycled before the new one replaces it, so each redraw keeps only
            // one pie bitmap.
            if(bmp != null){ 
                bmp.recycle(); 
                bmp = null; 
            }

            bmp = BitmapRenderer.renderToBitmap(c(), pieWidth, slices, analysisResult.total);
            mPieView.setImageBitmap(bmp);
        }
    }
    

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only a change to portrait calls T(true); a change to landscape does nothing.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                T(true);
                break;
        }
    }

    @Override
    public void A() {
        super.A();
    }

    /**
     * Once the chart is ready, the summary window ends at the day shown at the right edge of the
     * visible part of the chart.
     */
    @Override
    public void onScrollChanged(HScrollView scrollView, int x, int y, int oldx, int oldy) {
        if (chartReady != 1) {
            return;
        }
        // For example, with plotRight 2000, dayWidth 60 and x plus the view width 1820, dayOffset
        // is -round(180/60) = -3. At 1790 it is -round(3.5) = -4, and a right edge at or past
        // plotRight gives 0.
        float dayWidth = trendChart.getXGridInterval() / trendChart.getIntervalDays();
        // Today stands at plotRight: the half column past it does not move the summary past today.
        dayOffset = -Math.round((trendChart.plotRight - Math.min(x + scrollView.getWidth(), trendChart.plotRight)) / dayWidth);
        updateSummary();
        updateBars();
    }
	
	/**
	 * Resizes the chart for the selected scale and scrolls it into position.
	 */
    public static void updateChartWidth(TrendFragment trendFragment) {
    	// The new scale is applied to the chart before its width is read below.
    	trendFragment.trendChart.setScaleDay(trendFragment.days);

    	BPTrendChartView2 chart = trendFragment.trendChart;
    	// The width is the padding on both sides plus the chart's suggested minimum width. The
    	// height keeps the chart's current height.
    	int paddingw = chart.getPaddingLeft() + chart.getPaddingRight() + chart.getSuggestedMinimumWidth(); 
    	int chartWidth = paddingw; 
    	int chartHeight = chart.getHeight(); 
    	FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(chartWidth, chartHeight);
    	
    	chart.setLayoutParams(lp);
    	
    	// The scroll is posted so it runs after this call, once the new layout params have been
    	// set, and it moves to the chart's scroll target.
    	trendFragment.scrollView.post(new ScrollToTrendRunnable(trendFragment));
    }
    
}
