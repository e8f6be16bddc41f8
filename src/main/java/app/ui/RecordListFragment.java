/*
 * Shows stored blood pressure records as a list with the newest first, padded to at least ten
 * rows, and opens a single-record dialog when a filled row is tapped. In s, the view is inflated,
 * a row height is computed so six rows fill the screen, and a one-shot global layout listener is
 * registered. That listener attaches a RecordAdapter once the root layout has a nonzero width; the
 * adapter loads its records from recordManager, so r must already have set it. selectedPosition
 * and selectedRow are shared by the click listener and getView, which keeps the highlight correct
 * as row views are recycled.
 */
package app.ui;

import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.config.BpRanges;
import com.velveria.tdlink.bp.R;
import app.data.RecordManager;
import format.ValueFormatter;
import app.model.BpRecord;
import app.util.DatabaseHelper;
import app.util.DateUtils;
import app.util.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public final class RecordListFragment
        extends ThemedDialogFragment
{
    /**
     * Pixel height given to each row's date text; s computes it so six rows fill the screen, and
     * the layout listener passes it to the adapter.
     */
    public int rowHeight;

    /**
     * The view currently painted with the selected color; the click listener repaints it with its
     * stripe color before highlighting a newly tapped row.
     */
    public View selectedRow;

    public RelativeLayout rootLayout;

    public ListView listView;

    public SQLiteDatabase database;

    public RecordManager recordManager;

    /**
     * List position of the tapped row, where -1 means none; A resets it and getView compares each
     * bound position against it.
     */
    public int selectedPosition;

    /**
     * Pressure unit read from ValueFormatter in A; getView labels 1 as mmHg and any other value as
     * kPa.
     */
    public int unitIndex;

    /**
     * Fires on every layout pass until the root has a width, then attaches the adapter exactly
     * once.
     */
    public final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public final void onGlobalLayout() {
            if ((RecordListFragment.this.rootLayout != null) && (RecordListFragment.this.rootLayout.getWidth() > 0))
            {
                // The listener removes itself first; otherwise each later layout pass would build
                // a new adapter, reload the records and drop the current scroll position.
                RecordListFragment.this.rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                // Together with disableFocus in getView, this keeps child views from taking focus,
                // so taps reach the row's click listener.
                RecordListFragment.this.listView.setItemsCanFocus(false);

                // The adapter reads its records in its constructor, so the list shows the records
                // as they stand at this moment.
                RecordListFragment.RecordAdapter localRecordAdapter = RecordListFragment.this.new RecordAdapter(RecordListFragment.this.c(), RecordListFragment.this.rowHeight);

                RecordListFragment.this.listView.setAdapter(localRecordAdapter);
            }
        }
    };

    public RecordListFragment()
    {
        super(0);
    }

    @Override
    public final void A()
    {
        super.A();

        // Starts with no row highlighted.
        this.selectedPosition = -1;
        this.unitIndex = ValueFormatter.getPressureUnit(c());
    }

    @Override
    public final void B()
    {
        super.B();

        // Closes any record dialog opened from a row tap, since those dialogs are shown under this
        // same tag.
        UiUtils.dismissDialogByTag(g(), "FRAGMENT_ALERT_DIALOG");
    }

    @Override
    public final void onConfigurationChanged(Configuration paramConfiguration)
    {
        this.F = true;
        // Only the portrait case goes on to call T(true); landscape returns right after F is set.
        if (paramConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return;
        }
        if (paramConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            T(true);
        }
    }

    @Override
    public final void r(Bundle paramBundle)
    {
        super.r(paramBundle);

        V(false);

        // The writable database is passed to RecordManager, which the adapter later reads records
        // from.
        this.database = DatabaseHelper.getInstance(c()).getWritableDatabase();

        // The demo-mode flag defaults to false when the preference is unset, and it selects which
        // RecordManager instance is used.
        boolean isDemoMode = android.support.v4.app.i_2.booleanPreference(c(), "DEMO_MODE", Boolean.FALSE);

        this.recordManager = RecordManager.getInstance(this.database, isDemoMode);
    }

    @Override
    public final View s(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup)
    {
        View localView = paramLayoutInflater.inflate(R.layout.record_list, paramViewGroup, false);
        this.rootLayout = ((RelativeLayout)localView.findViewById(R.id.root));
        this.listView = ((ListView)localView.findViewById(R.id.lv_record_list));

        // Registered before the first layout, so the listener sees the root once it has been
        // measured.
        this.rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(this.layoutListener);

        HashMap screenSize = UiUtils.getScreenSize(c());
        // Each dp size is rounded to whole pixels; at density 3 the 0.5 dp divider becomes
        // Math.round(1.5) = 2 px.
        int listViewMarginTop = Math.round(UiUtils.toPixels(25.0f, TypedValue.COMPLEX_UNIT_DIP, c()));
        int listDividerHeight = Math.round(UiUtils.toPixels(0.5f, TypedValue.COMPLEX_UNIT_DIP, c()));
        int listViewMarginBottom = Math.round(UiUtils.toPixels(37.0f, TypedValue.COMPLEX_UNIT_DIP, c()));
        int listItemMarginBottom = Math.round(UiUtils.toPixels(5.0f, TypedValue.COMPLEX_UNIT_DIP, c()));

        int paddingTop = this.rootLayout.getPaddingTop();
        int paddingBottom = this.rootLayout.getPaddingBottom();
        // Looks up the same ListView as listView, only to read its vertical padding.
        ListView localListView = (ListView)localView.findViewById(R.id.lv_record_list);
        int listViewPaddingTop = localListView.getPaddingTop();
        int listViewPaddingBottom = localListView.getPaddingBottom();

        // six rows fill the remaining screen height
        this.rowHeight = ((int)Math.floor((((Integer)screenSize
                .get("SCREEN_HEIGHT")).intValue()
                - listViewMarginTop
                - paddingTop
                - paddingBottom
                - listViewPaddingTop
                - listViewPaddingBottom
                - listViewMarginBottom
                - listItemMarginBottom
                - 6 * listDividerHeight) / 6.0D));

        // Example at density 3 with zero paddings and a 1920 px screen: 1920 - 75 - 111 - 15 - 6*2
        // = 1707, and floor(1707 / 6) = 284 px per row.
        return localView;
    }

    public final class RecordAdapter
            extends BaseAdapter
    {
        /**
         * Tapping a different row moves the highlight; whether or not the selection changed, the
         * tap always opens a RecordSingleFragment for selectedPosition.
         */
        public final View.OnClickListener onRowClick = new View.OnClickListener() {

            @Override
            public final void onClick(View v) {

                    int currentSelected = selectedPosition;
                    // The position comes from the ViewHolder tag, which getView updates on every
                    // bind, so it is correct for recycled views.
                    int viewPosition = ((ViewHolder)v.getTag()).position;
                    if (currentSelected != viewPosition){

                        selectedPosition = ((ViewHolder)v.getTag()).position;
                         // Restores the previous row's stripe: even positions use row1 and odd
                         // positions use row2, matching getView.
                         if (selectedRow != null)
                            selectedRow.setBackgroundColor(RecordListFragment.this
                                    .h().getColor(((ViewHolder)selectedRow
                                            .getTag()).position % 2 == 0 ? R.color.record_list_row1 : R.color.record_list_row2));
                        if (selectedPosition != -1)
                        {
                            selectedRow = v;
                            selectedRow.setBackgroundColor(RecordListFragment.this.h().getColor(R.color.record_list_selected));
                        }
                        else
                        {
                            selectedRow = null;
                        }
                        // Rebinding lets getView apply the white text colors to the newly selected
                        // row.
                        RecordAdapter.this.notifyDataSetChanged();
                     }
                    // Closing any open dialog first means only one record dialog is shown at a
                    // time.
                    UiUtils.dismissDialogByTag(RecordListFragment.this.g(), "FRAGMENT_ALERT_DIALOG");
                    int selectedPos = RecordListFragment.this.selectedPosition;
                    // show single fragment
                     RecordSingleFragment f = new RecordSingleFragment();
                     Bundle params = new Bundle();
                     // RECORD_POSITION is the list position, where 0 is the newest record, not an
                     // index into records.
                     params.putInt("RECORD_POSITION", selectedPos);// target position
                     f.O(params);
                     f.X(RecordListFragment.this.g(), "FRAGMENT_ALERT_DIALOG");
            }

         };

        /**
         * Loaded once in the constructor in stored order; getView reads it from the end, so later
         * entries show first.
         */
        public final ArrayList<BpRecord> records;

        public final LayoutInflater inflater;

        public final int rowHeight;

        public final Locale locale;

        /**
         * recordManager must be set before this runs, and the demo-mode preference is read again
         * to choose which records to fetch.
         */
        public RecordAdapter(android.support.v4.app.f_2 paramContext, int paramInt)
        {
            this.inflater = LayoutInflater.from(paramContext);
            this.rowHeight = paramInt;
            boolean isDemoMode = android.support.v4.app.i_2.booleanPreference(RecordListFragment.this.c(), "DEMO_MODE", Boolean.FALSE);
            this.records = RecordListFragment.this.recordManager.getRecords(isDemoMode);
            this.locale = paramContext.getResources().getConfiguration().locale;
        }

        /**
         * Recurses into nested groups and makes only leaf views non-focusable; the nested
         * ViewGroup objects themselves are left unchanged.
         */
        public static void disableFocus(ViewGroup paramViewGroup)
        {
            int childCount = paramViewGroup.getChildCount();
            for (int i = 0; i < childCount; i++)
            {
                View localView = paramViewGroup.getChildAt(i);
                if ((localView instanceof ViewGroup))
                {
                    disableFocus((ViewGroup)localView);
                }
                else
                {
                    localView.setFocusable(false);

                    localView.setFocusableInTouchMode(false);
                }
            }
        }

        /**
         * Two frames of 500 ms each loop forever, so the icon blinks once per second; every bind
         * creates and starts a new drawable.
         */
        public final void startPulseAnimation(ImageView paramImageView)
        {
            AnimationDrawable localAnimationDrawable = new AnimationDrawable();
            localAnimationDrawable.addFrame(RecordListFragment.this
                    .h().getDrawable(R.drawable.pulseirb_white), 500);
            localAnimationDrawable.addFrame(RecordListFragment.this
                    .h().getDrawable(R.drawable.pulseirb_black), 500);
            localAnimationDrawable.setOneShot(false);
            paramImageView.setImageDrawable(localAnimationDrawable);
            localAnimationDrawable.start();
        }

        @Override
        public final int getCount()
        {
            // at least 10 rows are shown, padded with empty ones
            return this.records.size() < 10 ? 10 : this.records.size();
        }

        @Override
        public final Object getItem(int paramInt)
        {
            // The item is simply its position, because rows are mapped to records by position in
            // getView.
            return Integer.valueOf(paramInt);
        }

        @Override
        public final long getItemId(int paramInt)
        {
            return paramInt;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final View getView(int paramInt, View paramView, ViewGroup paramViewGroup)
        {
            ViewHolder localViewHolder;
            // A new row view is built and its children are cached in a ViewHolder only when no
            // recycled view is supplied.
            if (paramView == null)
            {
                paramView = this.inflater.inflate(R.layout.record_list_content, null);

                localViewHolder = new ViewHolder();

                localViewHolder.row = ((TableRow)paramView.findViewById(R.id.row_content));
                localViewHolder.dateText = ((TextView)paramView.findViewById(R.id.tv_content_date));
                localViewHolder.bpText = ((TextView)paramView.findViewById(R.id.tv_content_bp));
                localViewHolder.bpUnitText = ((TextView)paramView.findViewById(R.id.tv_content_bp_unit));
                localViewHolder.pulseText = ((TextView)paramView.findViewById(R.id.tv_content_pulse));
                localViewHolder.pulseUnitText = ((TextView)paramView.findViewById(R.id.tv_content_pulse_unit));
                localViewHolder.irbIcon = ((ImageView)paramView.findViewById(R.id.iv_content_irb));
                localViewHolder.avgIcon = ((ImageView)paramView.findViewById(R.id.iv_content_avg));
                localViewHolder.irbDetailIcon = ((ImageView)paramView.findViewById(R.id.iv_content_irb_detail));
                localViewHolder.borderBottom = paramView.findViewById(R.id.border_bottom);

                disableFocus((ViewGroup)paramView);
                paramView.setFocusable(false);
                paramView.setFocusableInTouchMode(false);

                paramView.setTag(localViewHolder);
            }
            else
            {
                localViewHolder = (ViewHolder)paramView.getTag();
            }

            localViewHolder.row.setVisibility(View.VISIBLE);
            localViewHolder.borderBottom.setVisibility(View.VISIBLE);
            // Storing the position on the holder lets the click listener know which row was
            // tapped.
            localViewHolder.position = paramInt;

            ViewGroup.LayoutParams localLayoutParams = localViewHolder.dateText.getLayoutParams();
            // Setting the date text's height is what gives each row its computed height.
            localLayoutParams.height = this.rowHeight;
            localViewHolder.dateText.setLayoutParams(localLayoutParams);

            int targetColor = 0;

            if (paramInt < this.records.size())
            {
                // newest record first
                BpRecord localBpRecord = this.records.get(this.records
                      .size() - paramInt - 1);

                localViewHolder.dateText.setText(DateUtils.formatDate(RecordListFragment.this.c(), this.locale, localBpRecord.date, true));

                double bpReadingSys = localBpRecord.systolic;
                double bpReadingDia = localBpRecord.diastolic;
                double bpReadingPulse = localBpRecord.pulse;

                h();
                String str = ValueFormatter.formatPressure(bpReadingSys, unitIndex);
                h();
                str = str
                        + "/" +
                        ValueFormatter.formatPressure(bpReadingDia, unitIndex);

                int unitString = unitIndex == 1 ? R.string.setting_mmhg : R.string.setting_kpa;

                String bpUnitString = i(unitString);

                localViewHolder.bpText.setText(str);
                localViewHolder.bpUnitText.setText(bpUnitString);

                str = String.valueOf(ValueFormatter.format("###", bpReadingPulse));

                // A pulse of zero is shown as "--" instead of a number.
                str = bpReadingPulse == 0.0D ? "--" : str;
                localViewHolder.pulseText.setText(str);

                bpUnitString = i(R.string.setting_bpm);
                localViewHolder.pulseUnitText.setText(bpUnitString);

                int pressureColor = android.R.color.black;

                // Text is high-colored if either reading is at or above limit [2], low-colored
                // only when both are below limit [0], and black otherwise; for example, a high
                // systolic reading with a normal diastolic reading is still shown in the high
                // color.
                if ((bpReadingSys >= BpRanges.systolicLimits[2])
                        || (bpReadingDia >= BpRanges.diastolicLimits[2]))
                    pressureColor = R.color.analysis_high;/*is high*/
                else if ((!(bpReadingSys >= BpRanges.systolicLimits[0]))
                        && !(bpReadingDia >= BpRanges.diastolicLimits[0])) {
                    pressureColor = R.color.analysis_low;
                }

                localViewHolder.bpText.setTextColor(RecordListFragment.this
                        .h().getColor(pressureColor));
                // Remembered so the selection code below recolors the pressure text only when it
                // is black, keeping the high and low colors visible.
                targetColor = pressureColor;


                List<Integer> irbPositionList = localBpRecord.irbPositions;
                if (irbPositionList != null) {
                    irbPositionList.size();
                }
                boolean isMAM = (localBpRecord.mamFlag == 1);
                boolean isIHB = localBpRecord.ihbFlag != 0;

                // MAM or IHB shows the blinking icon, with an af detail icon when ihbFlag is
                // nonzero and the IHB icon when only MAM is set.
                if ((isMAM) || (isIHB)) {
                    localViewHolder.irbIcon.setVisibility(View.VISIBLE);
                    startPulseAnimation(localViewHolder.irbIcon);

                    localViewHolder.irbDetailIcon.setVisibility(View.VISIBLE);
                    if (localBpRecord.ihbFlag == 0){
                        localViewHolder.irbDetailIcon.setImageResource(R.drawable.analysis_icon_ihb);
                    }else{
                        localViewHolder.irbDetailIcon.setImageResource(R.drawable.af);
                    }
                } else if (localBpRecord.irbType == 1) {
                    localViewHolder.irbIcon.setVisibility(View.INVISIBLE);
                    localViewHolder.irbDetailIcon.setVisibility(View.INVISIBLE);
                } else {
                    localViewHolder.irbIcon.setVisibility(View.VISIBLE);
                    startPulseAnimation(localViewHolder.irbIcon);
                    localViewHolder.irbDetailIcon.setVisibility(View.VISIBLE);
                    ImageView localImageView2;
                    if (localBpRecord.irbType == 5){
                        localImageView2 = localViewHolder.irbDetailIcon;
                        localImageView2.setImageResource(R.drawable.af);
                    }else {
                        if (bpReadingPulse >= 110.0D) {
                            localImageView2 = localViewHolder.irbDetailIcon;
                            localImageView2.setImageResource(R.drawable.analysis_icon_hi);
                        } else if (bpReadingPulse <= 50.0D) {
                            localImageView2 = localViewHolder.irbDetailIcon;
                            localImageView2.setImageResource(R.drawable.analysis_icon_lo);
                        } else {
                            localImageView2 = localViewHolder.irbDetailIcon;
                            localImageView2.setImageResource(R.drawable.analysis_icon_ihb);
                        }
                    }
                }
                // A transparent image clears any average marker left on a recycled view.
                int avgImage = android.R.color.transparent;
                if (localBpRecord.average){
                    avgImage = R.drawable.avg;
                }
                localViewHolder.avgIcon.setImageResource(avgImage);

                // Only rows that hold a record get the click listener.
                paramView.setOnClickListener(this.onRowClick);
            }
            else {
                // Padding rows are cleared so a recycled view doesn't show an earlier record's
                // values or open it when tapped.
                localViewHolder.dateText.setText("");
                localViewHolder.bpText.setText("");
                localViewHolder.bpUnitText.setText("");
                localViewHolder.pulseText.setText("");
                localViewHolder.pulseUnitText.setText("");
                localViewHolder.irbIcon.setVisibility(View.INVISIBLE);
                localViewHolder.avgIcon.setImageResource(android.R.color.transparent);
                localViewHolder.irbDetailIcon.setVisibility(View.INVISIBLE);
                paramView.setOnClickListener(null);
            }
            int textColor;
            // The selected row gets the selected background and white text; pressure text turns
            // white only if it was black.
            if (paramInt == RecordListFragment.this.selectedPosition)
            {
                paramView.setBackgroundColor(RecordListFragment.this
                        .h().getColor(R.color.record_list_selected));
                // Reassigned on each bind so the click listener repaints the view that now shows
                // this position, even after recycling.
                RecordListFragment.this.selectedRow = paramView;
                textColor = android.R.color.white;
                localViewHolder.dateText.setTextColor(RecordListFragment.this.h().getColor(android.R.color.white));
                if (targetColor == android.R.color.black)
                {
                    localViewHolder.bpText.setTextColor(RecordListFragment.this
                            .h().getColor(textColor));
                }
            }
            else
            {
                paramView.setBackgroundColor(RecordListFragment.this
                        .h().getColor(paramInt % 2 == 0 ? R.color.record_list_row1
                                : R.color.record_list_row2));
                textColor = android.R.color.black;
                localViewHolder.dateText.setTextColor(RecordListFragment.this.h().getColor(android.R.color.black));
                if (targetColor == android.R.color.black)
                {
                    localViewHolder.bpText.setTextColor(RecordListFragment.this
                            .h().getColor(textColor));
                }
            }
            // The unit and pulse texts always follow the row's text color, white when selected and
            // black otherwise.
            localViewHolder.bpUnitText.setTextColor(RecordListFragment.this
                    .h().getColor(textColor));
            localViewHolder.pulseText.setTextColor(RecordListFragment.this
                    .h().getColor(textColor));
            localViewHolder.pulseUnitText.setTextColor(RecordListFragment.this
                    .h().getColor(textColor));

            return paramView;
        }
    }

    /**
     * Attached to each row view as its tag, so lookups happen only once per view; position is
     * overwritten on every bind.
     */
    public final class ViewHolder
    {
        public int position;
        public TextView dateText;
        public TextView bpText;
        public TextView bpUnitText;
        public TextView pulseText;
        public TextView pulseUnitText;
        public ImageView irbIcon;
        public ImageView avgIcon;
        public ImageView irbDetailIcon;
        public TableRow row;
        public View borderBottom;
    }
}
