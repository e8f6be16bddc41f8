/*
 * Shows the details of one stored record: s inflates the layout, opens the writable database,
 * reads the DEMO_MODE preference, gets the RecordManager and binds the views and listeners.
 * Loading is put off to a one-shot global layout listener that waits until root has a non-zero
 * height, so the scroll views already have real widths when those widths are passed on as page
 * widths. The radio group switches which of the two scroll views is visible, and the back button
 * passes the fragment to the navigation callback.
 */
package app.ui;

import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import i2.NavigationCallback;
import app.data.RecordManager;
import format.ValueFormatter;
import app.model.BpRecord;
import app.util.DatabaseHelper;
import app.pulse.WaveDataSet;

import com.velveria.tdlink.bp.R;
import com.velveria.tdlink.bp.view.AFPPView;
import com.velveria.tdlink.bp.view.AFWaveView;

public final class RecordDetailFragment extends ThemedDialogFragment {

    /* ---------------- UI & runtime state ---------------- */

    public boolean demoMode;
    public NavigationCallback navigator;

    public RelativeLayout root;
    public ImageButton backButton;

    public RadioGroup modeGroup;
    public TextView ppNum;
    public TextView ppMean;
    public TextView ppStd;

    public HorizontalScrollView waveScroll;
    public HorizontalScrollView ppScroll;

    public AFWaveView waveView;
    public AFPPView ppView;

    public WaveDataSet waveData;
    public BpRecord record;

    public SQLiteDatabase db;
    public RecordManager repo;

    /* Listener objects */
    public final ViewTreeObserver.OnGlobalLayoutListener layoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Detect viewport size
                    if (root != null && root.getHeight() > 0) {
                        // The listener removes itself before doing any work, so the record loads
                        // only once; layout passes keep coming, and each one would otherwise query
                        // and reload it again.
                        root.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);

                        // The position comes from g's "RECORD_POSITION" entry when g is non-null;
                        // otherwise position 1 is used.
                        int position = (g != null)
                                ? g.getInt("RECORD_POSITION")
                                : 1;

                        // The same demoMode that s read and gave to getInstance is passed here as
                        // well.
                        record = repo.getLatestRecord(position, demoMode);

                        ppNum.setText(String.valueOf(record.count));
                        ppMean.setText(ValueFormatter.format(record.mean, h()));
                        ppStd.setText(ValueFormatter.format(record.std, h()));
                        // When this changes the checked id, modeListener runs, because s has
                        // already registered it. The wave scroll then becomes visible and the PP
                        // scroll is hidden, so the wave view is shown first.
                        modeGroup.check(R.id.rb_wv);

                        // Widths are read only here because they are zero before layout; each view
                        // takes its scroll viewport's width as one page.
                        waveView.setWidthInOnePage(waveScroll.getWidth());
                        ppView.setWidthInOnePage(ppScroll.getWidth());

                        waveData = new WaveDataSet(c().getApplicationContext());
                        waveData.load(record.waveSamples, record.sampleRate, record.sampleCount);

                        // Data goes to the views, and is first passed through prepare, only when
                        // load produced at least one sample; with a count of 0 neither view gets
                        // data.
                        if (waveData.count > 0) {
                            WaveDataSet.prepare(waveData.samples);
                            waveView.setData(waveData);
                            ppView.setData(waveData);
                        }
                    }
                }
            };

    public final RadioGroup.OnCheckedChangeListener modeListener =
            new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Any other id leaves both scroll views as they are. INVISIBLE, rather than
                    // GONE, keeps the hidden scroll's space in the layout, so switching does not
                    // shift the other views.
                    switch (checkedId) {
                        case R.id.rb_wv:
                            waveScroll.setVisibility(View.VISIBLE);
                            ppScroll.setVisibility(View.INVISIBLE);
                            break;
                        case R.id.rb_pp:
                            waveScroll.setVisibility(View.INVISIBLE);
                            ppScroll.setVisibility(View.VISIBLE);
                            break;
                    }
                }
            };

    public final View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ib_back:
                    // Only clicks on ib_back navigate, and this listener is attached only to
                    // backButton in s.
                    navigator.onNavigate(RecordDetailFragment.this, false, false);
                    break;
            }
        }
    };

    public RecordDetailFragment() {
        super(0);
    }

    /* ---------------- Lifecycle ---------------- */
    @Override
    public final View s(LayoutInflater inflater, ViewGroup container) {
        View v = inflater.inflate(R.layout.record_af, container, false);

        // repo and demoMode have to be set here, before the first layout pass, because
        // layoutListener reads both.
        db = DatabaseHelper.getInstance(c()).getWritableDatabase();
        demoMode = android.support.v4.app.i_2.booleanPreference(c(), "DEMO_MODE", Boolean.FALSE);
        repo = RecordManager.getInstance(db, demoMode);

        root = (RelativeLayout) v.findViewById(R.id.root);
        backButton = (ImageButton) v.findViewById(R.id.ib_back);

        modeGroup = (RadioGroup) v.findViewById(R.id.rg1);
        ImageView qualityHeart = (ImageView) v.findViewById(R.id.iv_quality);
        ppNum = (TextView) v.findViewById(R.id.tv_ppnum);
        ppMean = (TextView) v.findViewById(R.id.tv_ppmean);
        ppStd = (TextView) v.findViewById(R.id.tv_ppstd);
        waveScroll = (HorizontalScrollView) v.findViewById(R.id.hsv1);
        ppScroll = (HorizontalScrollView) v.findViewById(R.id.hsv2);
        waveView = (AFWaveView) v.findViewById(R.id.afview);
        ppView = (AFPPView) v.findViewById(R.id.afppview);

        // Detect viewport size
        root.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        backButton.setOnClickListener(backListener);
        modeGroup.setOnCheckedChangeListener(modeListener);

        V(false);

        b0.setOnKeyListener(new RecordDetailBackKeyListener(this));

        return v;
    }
}
