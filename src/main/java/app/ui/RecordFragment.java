/*
 * Shows one blood-pressure record as a page of a record pager: date, time, pressure, pulse with
 * its icons, a colour band and the record's wave chart. Views are bound when the view is created.
 * The record is loaded and drawn later, in a one-shot global layout listener that waits until the
 * root has a height and the chart's scroll view has a width. On the last page the same listener
 * may start a meter import, and on any page it starts the activity's permission flow if that has
 * not begun. Taps open a pulse detail dialog whose callback chains to wave and record detail
 * dialogs, a delete confirmation, or a localized FAQ page for AF results.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velveria.tdlink.bp.MeasurementService;
import com.velveria.tdlink.bp.MonitorMeterConnectionService;
import com.velveria.tdlink.bp.R;
import com.velveria.tdlink.bp.TDLinkActivity;
import com.velveria.tdlink.bp.view.BPMeasureView2;
import com.velveria.tdlink.bp.view.HScrollView;

import app.util.DateUtils;
import app.util.UiUtils;
import app.model.BpRecord;
import i2.ActionCallback;
import i2.NavigationCallback;
import format.ValueFormatter;
import app.config.BpRanges;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;

public final class RecordFragment extends BaseRecordFragment {
    /**
     * Static, so every page shares it; each layout pass overwrites it with the current
     * configuration locale before dates are formatted.
     */
    public static Locale locale;
    public ImageView moreIcon;
    public ImageView avgIcon;
    /**
     * Each open dialog is held in one of these fields. A non-null reference blocks opening a
     * second copy, and the navigation callback clears it on close.
     */
    public RecordDetailFragment recordDetailFragment;
    public WaveDetailFragment waveFragment;
    public RelativeLayout actionSheet;
    public PulseDetailFragment detailFragment;
    public boolean demoMode;
    public BPMeasureView2 trendChart;
    public HScrollView trendScrollView;
    public RelativeLayout recordLayout;
    public TextView dateText;
    public Button deleteButton;
    /**
     * Set only when the record has wave samples; a tap on the chart opens the pulse detail only
     * then.
     */
    public boolean hasDetail = false;
    public ImageView leftArrow;
    public TextView pulseText;
    public ImageView pulseDetailIcon;
    public ImageView pulseIcon;
    /**
     * One-based page position, compared with totalCount to choose the arrows and to detect the
     * last page.
     */
    public int position;
    public RelativeLayout rootLayout;
    public long recordTime;
    public ImageView rightArrow;
    public BpRecord record;
    public ActionCallback pagerCallback;
    public TextView bpText;
    public TextView timeText;
    public int totalCount;
    public int unitType;
    public TextView unitText;
    /**
     * Loads and draws the record once layout has real sizes, then unregisters itself so later
     * layout passes do not repeat the work.
     */
    public final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public final void onGlobalLayout() {
            // Waits until s and its b exist and the root has a positive height; until then the
            // listener stays registered for the next pass.
            if (RecordFragment.this.s == null || RecordFragment.this.s.b == null) {
                return;
            }
            if (RecordFragment.this.rootLayout == null || RecordFragment.this.rootLayout.getHeight() <= 0) {
                return;
            }
            RecordFragment.this.rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            RecordFragment.this.demoMode = android.support.v4.app.i_2.booleanPreference(RecordFragment.this.c(), "DEMO_MODE", false);
            // Missing arguments fall back to page 1 of 1, which shows neither arrow.
            RecordFragment.this.position = RecordFragment.this.g != null ? RecordFragment.this.g.getInt("RECORD_POSITION") : 1;
            RecordFragment.this.totalCount = RecordFragment.this.g != null ? RecordFragment.this.g.getInt("RECORD_TOTAL_COUNT") : 1;
            RecordFragment.this.unitType = ValueFormatter.getPressureUnit(RecordFragment.this.c());
            RecordFragment.locale = RecordFragment.this.h().getConfiguration().locale;
            RecordFragment.this.record = RecordFragment.this.dataStore.getLatestRecord(RecordFragment.this.position, RecordFragment.this.demoMode);
            // An empty or missing wave list leaves hasDetail false.
            if (RecordFragment.this.record.waveData != null && RecordFragment.this.record.waveData.size() != 0) {
                RecordFragment.this.hasDetail = true;
            }
            RecordFragment.this.recordTime = RecordFragment.this.record.date.getTime();

            RecordFragment.this.dateText.setText(DateUtils.formatDate(RecordFragment.this.c(), RecordFragment.locale, RecordFragment.this.record.date, false));

            RecordFragment.this.timeText.setText(DateFormat.getTimeFormat(RecordFragment.this.c()).format(RecordFragment.this.record.date));

            RecordFragment.this.avgIcon.setVisibility(RecordFragment.this.record.average ? View.VISIBLE : View.INVISIBLE);
            RecordFragment.this.bpText.setText(ValueFormatter.formatPressure(RecordFragment.this.record.systolic, RecordFragment.this.unitType) + "/" + ValueFormatter.formatPressure(RecordFragment.this.record.diastolic, RecordFragment.this.unitType));
            RecordFragment.this.pulseText.setText(ValueFormatter.format("###", RecordFragment.this.record.pulse));
            // A zero pulse shows as -- rather than 0.
            if (RecordFragment.this.record.pulse == 0.0D) {
                RecordFragment.this.pulseText.setText("--");
            }
            // The label starts as mmHg; only unitType 2 switches it to kPa.
            RecordFragment.this.unitText.setText(RecordFragment.this.i(R.string.setting_mmhg));
            if (RecordFragment.this.unitType == 2) {
                RecordFragment.this.unitText.setText(RecordFragment.this.i(R.string.setting_kpa));
            }
            // Taken when ihbResult is not 1 and afResult is 0. pulseType 1 only hides the detail
            // icon and starts no animation. Any other type animates the pulse icon and chooses the
            // detail icon: af for type 5 (plus blinking, clickable pulse text), analysis_icon_hi
            // at 110 or more, _lo at 50 or less, and _ihb otherwise. For example, pulse 112 with
            // type 2 gives _hi, and pulse 50 with type 2 gives _lo.
            if (RecordFragment.this.record.ihbResult != 1 && RecordFragment.this.record.afResult == 0) {
                if (RecordFragment.this.record.pulseType == 1) {
                    RecordFragment.this.pulseDetailIcon.setVisibility(View.INVISIBLE);
                } else {
                    // The image is cleared to transparent so the animated background from
                    // startPulseAnimation shows through.
                    RecordFragment.this.pulseIcon.setImageResource(android.R.color.transparent);
                    RecordFragment.this.startPulseAnimation(RecordFragment.this.pulseIcon);
                    RecordFragment.this.pulseDetailIcon.setVisibility(View.VISIBLE);
                    if (RecordFragment.this.record.pulseType == 5) {
                        RecordFragment.this.pulseDetailIcon.setImageResource(R.drawable.af);
                        new Handler().postDelayed(new PulseBlinkRunnable(RecordFragment.this), 500L);
                        // The click listener is attached only in these AF cases, so only such
                        // pages respond to a pulse tap.
                        RecordFragment.this.pulseText.setOnClickListener(RecordFragment.this.clickListener);
                    } else if (RecordFragment.this.record.pulse >= 110.0D) {
                        RecordFragment.this.pulseDetailIcon.setImageResource(R.drawable.analysis_icon_hi);
                    } else if (RecordFragment.this.record.pulse <= 50.0D) {
                        RecordFragment.this.pulseDetailIcon.setImageResource(R.drawable.analysis_icon_lo);
                    } else {
                        RecordFragment.this.pulseDetailIcon.setImageResource(R.drawable.analysis_icon_ihb);
                    }
                }
            } else {
                // When ihbResult is 1 or afResult is non-zero, the icon is always animated.
                // afResult 0 shows the ihb icon; any other value shows the af icon with blinking,
                // clickable pulse text.
                RecordFragment.this.pulseIcon.setImageResource(android.R.color.transparent);
                RecordFragment.this.startPulseAnimation(RecordFragment.this.pulseIcon);
                RecordFragment.this.pulseDetailIcon.setVisibility(View.VISIBLE);
                if (RecordFragment.this.record.afResult == 0) {
                    RecordFragment.this.pulseDetailIcon.setImageResource(R.drawable.analysis_icon_ihb);
                } else {
                    RecordFragment.this.pulseDetailIcon.setImageResource(R.drawable.af);
                    new Handler().postDelayed(new PulseBlinkRunnable(RecordFragment.this), 500L);
                    RecordFragment.this.pulseText.setOnClickListener(RecordFragment.this.clickListener);
                }
            }
            // For example, page 3 of 3 hides the right arrow and shows the left; page 1 of 3 does
            // the reverse.
            RecordFragment.this.rightArrow.setVisibility(RecordFragment.this.position < RecordFragment.this.totalCount ? ImageView.VISIBLE : ImageView.INVISIBLE);
            RecordFragment.this.leftArrow.setVisibility(RecordFragment.this.position <= 1 ? ImageView.INVISIBLE : ImageView.VISIBLE);
            RelativeLayout root = RecordFragment.this.recordLayout;
            int background;
            // Either value reaching a band's level is enough, and the highest band reached wins:
            // levels[2] or above gives red, levels[0] or above gives green, and anything lower
            // gives yello.
            if ((RecordFragment.this.record.systolic >= BpRanges.systolicLevels[2]) || (RecordFragment.this.record.diastolic >= BpRanges.diastolicLevels[2])) {
                background = R.drawable.red;
            } else {
                if ((RecordFragment.this.record.systolic >= BpRanges.systolicLevels[0]) || (RecordFragment.this.record.diastolic >= BpRanges.diastolicLevels[0])) {
                    background = R.drawable.green;
                } else {
                    background = R.drawable.yello;
                }
            }
            root.setBackgroundResource(background);
            // The chart page width is the scroll view's inner width; for example, 1080 px with 40
            // px padding on each side gives 1000. This measured width is why loading waits for
            // layout.
            RecordFragment.this.trendChart.setWidthInOnePage(RecordFragment.this.trendScrollView.getWidth() - RecordFragment.this.trendScrollView.getPaddingRight() - RecordFragment.this.trendScrollView.getPaddingLeft());
            RecordFragment.this.trendChart.setData(RecordFragment.this.record.waveData, RecordFragment.this.record.waveScale);

            // The more icon is hidden when there are no wave samples; the chart is still given the
            // data and refreshed.
            if (RecordFragment.this.record.waveData == null || RecordFragment.this.record.waveData.size() <= 0) {
                RecordFragment.this.moreIcon.setVisibility(View.INVISIBLE);
            }

            RecordFragment.this.trendChart.refresh();

            // The first last-page layout that sees the pending slide-in clears the flag before
            // posting, so RecordSlideInRunnable runs once, two seconds later.
            if (RecordFragment.this.position == RecordFragment.this.totalCount && TDLinkActivity.pendingSlideIn) {
                TDLinkActivity.pendingSlideIn = false;
                new Handler().postDelayed(new RecordSlideInRunnable(RecordFragment.this), 2000L);
            }

            // On the last page, a fresh measurement only clears justMeasured and skips auto import
            // that time.
            if (RecordFragment.this.totalCount == RecordFragment.this.position) {
                if (MeasurementService.justMeasured) {
                    MeasurementService.justMeasured = false;
                } else {
                    TDLinkActivity activity = (TDLinkActivity) RecordFragment.this.c();
                    MonitorMeterConnectionService connectionService = activity.monitorService;
                    // Auto import needs a service, a connected meterConnection, no import started
                    // or blocked, and dataOrAnalysisTabTouched set.
                    if ((connectionService != null) && (connectionService.meterConnection != null && connectionService.meterConnection.isConnected() && (!TDLinkActivity.autoImportStarted && !TDLinkActivity.autoImportBlocked && TDLinkActivity.dataOrAnalysisTabTouched))) {
                        // This is set before the meterDetected check, so a later pass skips this
                        // block even when no meter was detected and nothing started.
                        TDLinkActivity.autoImportStarted = true;
                        if (MonitorMeterConnectionService.meterDetected) {
                            if (MonitorMeterConnectionService.navigating) {
                                activity.startBleImport();
                            } else {
                                activity.startImportForCurrentMeter();
                            }

                        }
                    }
                }
            }
            // Runs on every page. State 0 becomes 2 when hasLocationAndStoragePermissions is true;
            // otherwise it becomes 1 and a runtime request is made. The check therefore happens
            // only while the state is still 0.
            TDLinkActivity activity = (TDLinkActivity) RecordFragment.this.c();
            if (activity.permissionFlowState == 0) {
                activity.permissionFlowState = activity.hasLocationAndStoragePermissions() ? 2 : 1;
                if (activity.permissionFlowState == 1) {
                    activity.requestRuntimePermissions();
                }
            }
        }
    };
    /**
     * Shared by the pulse detail, wave and record detail dialogs. showWave or showDetail opens
     * that dialog over the pulse detail, passing the page position and this same callback; the
     * request is ignored if that dialog is already held. With both flags false, a dialog is
     * closing.
     */
    public final NavigationCallback fragmentListener = new NavigationCallback() {

        public final void onNavigate(ThemedDialogFragment themedDialogFragment, boolean showWave, boolean showDetail) {
            ThemedDialogFragment dialogFragment;
            if (showWave) {
                if (RecordFragment.this.waveFragment != null){
                    return;
                }

                // The pulse detail's b0 is hidden while a child dialog is on top and shown again
                // when one closes.
                RecordFragment.this.detailFragment.b0.hide();

                Bundle args = new Bundle();
                args.putInt("RECORD_POSITION", RecordFragment.this.position);

                RecordFragment.this.waveFragment = new WaveDetailFragment();
                RecordFragment.this.waveFragment.O(args);
                RecordFragment.this.waveFragment.navigationCallback = RecordFragment.this.fragmentListener;

                dialogFragment = RecordFragment.this.waveFragment;
            }
            else if (showDetail){
                if (RecordFragment.this.recordDetailFragment != null){
                    return;
                }
                RecordFragment.this.detailFragment.b0.hide();

                Bundle args = new Bundle();
                args.putInt("RECORD_POSITION", RecordFragment.this.position);

                RecordFragment.this.recordDetailFragment = new RecordDetailFragment();
                RecordFragment.this.recordDetailFragment.O(args);
                RecordFragment.this.recordDetailFragment.navigator = RecordFragment.this.fragmentListener;

                dialogFragment = RecordFragment.this.recordDetailFragment;
            }
            else{
                // On close, T(false) is called on the closing dialog, then only the first non-null
                // reference is cleared, in the order wave, record detail, pulse detail. Closing a
                // child therefore keeps the pulse detail held, while closing the pulse detail
                // itself frees it for reopening.
                RecordFragment.this.detailFragment.b0.show();
                themedDialogFragment.T(false);
                if (RecordFragment.this.waveFragment != null){
                    RecordFragment.this.waveFragment = null;
                }
                else if (RecordFragment.this.recordDetailFragment != null) {
                    RecordFragment.this.recordDetailFragment = null;
                }
                else {
                    RecordFragment.this.detailFragment = null;
                }
                return;
            }

            // Both opening paths use the same tag as the pulse detail dialog.
            dialogFragment.X(RecordFragment.this.g(), "FRAGMENT_RECORD_DETAIL");
        }
    };

    public static void openFaq(RecordFragment recordFragment){
        // Script suffixes are removed from Chinese locale strings, so zh_CN_#Hans becomes zh_CN.
        String myLang = recordFragment.languageCode(recordFragment.h().getConfiguration().locale).replace("_#Hans", "").replace("_#Hant", "");

        URL url = null;
        try {
            URL[] faqLocations = new URL[] {
                    new URL(String.format("file:///android_asset/FAQ/%1$s/%2$s/%3$s.html", new Object[] {"Medicine", myLang, "AF_Explan"})),
                    new URL(String.format("file:///android_asset/FAQ/%1$s/%2$s/%3$s.html", new Object[] {"Medicine", recordFragment.languageCode(Locale.ENGLISH), "AF_Explan"}))
            };

            url = faqLocations[0];
            String path = faqLocations[0].toString();
            path = path.substring(path.indexOf("android_asset/") + 14);
            String file = path.substring(path.lastIndexOf("/AF") + 1);
            String dir = path.substring(0, path.length() - file.length() - 1);
            // Falls back to the English page when the localized one is not bundled
            try {
                String[] files = recordFragment.h().getAssets().list(dir);
                if (!Arrays.asList(files).contains(file)) {
                    url = faqLocations[1];
                }
            } catch (IOException e) {
                // If listing fails, the localized URL is kept.
                e.printStackTrace();
            }
            WebFaqDialogFragment.newInstance(url.toString()).X(recordFragment.g(), "FRAGMENT_FAQ_DIALOG");
        } catch (MalformedURLException e) {
            // On this exception no dialog is shown.
            e.printStackTrace();
        }
    }

    /**
     * Touches on the chart's scroll view stop the pager (w cast to RecordViewPagerFragment) from
     * intercepting, so horizontal drags scroll the chart. Touches on the root allow paging again.
     * Returning false leaves the event to the view.
     */
    public final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public final boolean onTouch(View view, MotionEvent event) {
            ViewGroup viewGroup = ((RecordViewPagerFragment) RecordFragment.this.w).viewPager;

            if (view.getId() == RecordFragment.this.trendScrollView.getId()) {
                viewGroup.requestDisallowInterceptTouchEvent(true);
            } else {
                viewGroup.requestDisallowInterceptTouchEvent(false);
            }

            return false;
        }
    };
    public final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Opens the pulse detail only for records with wave data and only when none is
                // held, passing this page's position and the navigation callback.
                case R.id.trend_chart_view:
                    if (RecordFragment.this.hasDetail && RecordFragment.this.detailFragment == null) {
                        PulseDetailFragment fragment = new PulseDetailFragment();

                        Bundle args = new Bundle();
                        args.putInt("RECORD_POSITION", RecordFragment.this.position);

                        fragment.O(args);
                        fragment.callback = RecordFragment.this.fragmentListener;
                        RecordFragment.this.detailFragment = fragment;
                        fragment.X(RecordFragment.this.g(), "FRAGMENT_RECORD_DETAIL");
                    }
                    break;
                // Asks for confirmation: yes goes to DeleteConfirmListener for this fragment, no
                // goes to DeleteNoClickListener.
                case R.id.tv_button_del:
                    String message = RecordFragment.this.i(R.string.record_fragment_deletesinglepage);
                    AlertDialog.Builder builder = new AlertDialog.Builder(RecordFragment.this.c(), R.style.AppThemeSystem);
                    builder.setTitle(R.string.common_confirm).setMessage(message).setPositiveButton(R.string.common_yes, new DeleteConfirmListener(RecordFragment.this)
                    );
                    builder.setNeutralButton(R.string.common_no, new DeleteNoClickListener()
                    );
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                    break;
                case R.id.tv_pulse:
                    // Same AF condition as the layout branches that registered this listener.
                    if (RecordFragment.this.record.afResult != 0 || RecordFragment.this.record.pulseType == 5) {
                        openFaq(RecordFragment.this);
                    }
                    break;

            }
        }
    };

    /**
     * Returns the language code, or the full locale string for Chinese so region and script are
     * kept: null gives en, Locale.FRANCE gives fr, and Locale.TRADITIONAL_CHINESE gives zh_TW.
     */
    public final String languageCode(Locale locale){
        String deviceLanguage = Locale.US.getLanguage();

        if (locale != null)
        {
            deviceLanguage = locale.getLanguage();

            if (deviceLanguage.equals(Locale.CHINESE.getLanguage())){
                deviceLanguage = locale.toString();
            }

        }

        return deviceLanguage;
    }

    /**
     * Loops two frames of 500 ms each as the view's background, so the animation plays behind
     * whatever image the view shows.
     */
    public final void startPulseAnimation(ImageView pulseIcon) {
        Drawable firstFrame = h().getDrawable(R.drawable.pulseirb_white);
        Drawable secondFrame = h().getDrawable(R.drawable.pulseirb_white1);

        AnimationDrawable animation = new AnimationDrawable();
        animation.addFrame(firstFrame, 500);
        animation.addFrame(secondFrame, 500);

        animation.setOneShot(false);
        pulseIcon.setBackgroundDrawable(animation);
        animation.start();
    }

    /**
     * Only sets F and dismisses any dialog under FRAGMENT_ALERT_DIALOG; B below does the same.
     */
    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        F = true;
        UiUtils.dismissDialogByTag(this.g(), "FRAGMENT_ALERT_DIALOG");
    }

    @Override
    public final void B() {
        F = true;
        UiUtils.dismissDialogByTag(this.g(), "FRAGMENT_ALERT_DIALOG");
    }

    /**
     * Half a second after super.A, ScrollRunnable is posted on the chart; this needs trendChart,
     * so s must have run first.
     */
    @Override
    public final void A() {
        super.A();
        this.trendChart.postDelayed(new ScrollRunnable(this), 500L);
    }

    /**
     * Only inflates the layout and binds views and listeners; layoutListener loads the record
     * later because it needs measured sizes. The pulse text gets its click listener only for AF
     * records.
     */
    @Override
    public final View s(LayoutInflater inflater, ViewGroup container) {

        View fragmentView = inflater.inflate(R.layout.record, container, false);
        this.actionSheet = (RelativeLayout) fragmentView.findViewById(R.id.actionsheet1);
        this.rootLayout = (RelativeLayout) fragmentView.findViewById(R.id.root);
        this.recordLayout = (RelativeLayout) fragmentView.findViewById(R.id.rl_record);
        this.leftArrow = (ImageView) fragmentView.findViewById(R.id.iv_left);
        this.rightArrow = (ImageView) fragmentView.findViewById(R.id.iv_right);
        this.avgIcon = (ImageView) fragmentView.findViewById(R.id.iv_avg);
        this.pulseIcon = (ImageView) fragmentView.findViewById(R.id.iv_pulse);
        this.pulseDetailIcon = (ImageView) fragmentView.findViewById(R.id.iv_pulse_detail);
        this.dateText = (TextView) fragmentView.findViewById(R.id.tv_date);
        this.timeText = (TextView) fragmentView.findViewById(R.id.tv_time);
        this.bpText = (TextView) fragmentView.findViewById(R.id.tv_bp);
        this.unitText = (TextView) fragmentView.findViewById(R.id.tv_unit);
        this.pulseText = (TextView) fragmentView.findViewById(R.id.tv_pulse);
        this.trendChart = (BPMeasureView2) fragmentView.findViewById(R.id.trend_chart_view);
        this.trendScrollView = (HScrollView) fragmentView.findViewById(R.id.trend_chart_horizontal_scorll_view);
        this.moreIcon = (ImageView) fragmentView.findViewById(R.id.ImageSinglerecordButtonMore);
        this.deleteButton = (Button) fragmentView.findViewById(R.id.tv_button_del);
        this.rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(this.layoutListener);
        this.rootLayout.setOnTouchListener(this.touchListener);
        this.trendScrollView.setOnTouchListener(this.touchListener);

        this.trendChart.setOnClickListener(this.clickListener);

        this.deleteButton.setOnClickListener(this.clickListener);
        return fragmentView;
    }
}
