/*
 * Shows the result of each check for one stored record and opens localized FAQ pages from those
 * results. s inflates the layout, opens the database, reads the demo-mode flag, builds the record
 * repository and binds the views, sending their clicks to one shared listener. A then loads the
 * latest record for the position passed in the arguments and sets a result image for each check.
 * Clicks on the close, AF and wave views go to the navigation callback. The four check rows open
 * an HTML asset page through openFaqPage, which uses the English page when the localized one is
 * missing.
 */
package app.ui;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.os.BaseBundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velveria.tdlink.bp.R;

import app.data.ConfigStore;
import app.data.RecordManager;
import app.util.DatabaseHelper;
import app.model.BpRecord;
import i2.NavigationCallback;
import format.ValueFormatter;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;

public final class PulseDetailFragment extends ThemedDialogFragment {

	public ImageButton mCloseButton, mAFButton;
	public RelativeLayout mIHBLayout, mAFLayout, mHiLayout, mLowLayout, mWaveLayout;
	public ImageView mIHBHeartImage, mAFHeartImage, mHiHeartImage, mLowHeartImage, mWaveResultImage,
					  mIHBResultImage, mAFResultImage, mHiResultImage, mLowResultImage;

	public TextView mWaveResultText;
	
	public SQLiteDatabase mDatabase;
    public RecordManager mRecordRepo;
    public BpRecord mRecord;
    public Locale locale;
    /**
     * Receives navigation requests from the listener: (false, false) for close, (false, true) for
     * the AF button and (true, false) for the wave row.
     */
    public NavigationCallback callback;
    
    /**
     * Read from the DEMO_MODE preference in s and passed to the repository calls.
     */
    public boolean mIsDemoMode;
    /**
     * Record position taken from the RECORD_POSITION argument, or 1 when there are no arguments.
     */
    public int mPosition;
	
	/**
	 * One listener serves every clickable view. Navigation ids call the callback directly, while
	 * the four check rows only set a FAQ number from 1 to 4, which the code after the switch turns
	 * into a page.
	 */
	public final View.OnClickListener mFaqClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Stays 0 for the navigation ids, so no FAQ page opens for them.
            int id = 0;
            switch (view.getId()) {
                case R.id.ib_exit:
                    PulseDetailFragment.this.callback.onNavigate(PulseDetailFragment.this, false, false);
                    break;
                case R.id.ib_af:
                	PulseDetailFragment.this.callback.onNavigate(PulseDetailFragment.this, false, true);
                	break;
                case R.id.rl_ihb:
                	id = 3;
                	break;
                case R.id.rl_hi:
                	id = 2;
                	break;
                case R.id.rl_low:
                	id = 1;
                	break;
                case R.id.rl_af:
                	id = 4;
                	break;
                case R.id.rl_wave:
                	PulseDetailFragment.this.callback.onNavigate(PulseDetailFragment.this, true, false);
                	break;
            }

            if (id != 0) {
                // The language code has any script suffix removed; for example a zh_TW_#Hant
                // locale gives zh_TW, while fr_FR gives fr.
                String lang = localeCode(PulseDetailFragment.this, locale).replace("_#Hans", "").replace("_#Hant", "");
                // English code, used by the second URL as the fallback page.
                String langDefault = localeCode(PulseDetailFragment.this, Locale.ENGLISH);

				try {
					URL[] faqUrls = new URL[] {
							new URL(String.format("file:///android_asset/FAQ/%1$s/%2$s/%3$s%4$s.html",
							        new Object[] {"Medicine", lang, "r", String.format("%02d", id)})),
							new URL(String.format("file:///android_asset/FAQ/%1$s/%2$s/%3$s%4$s.html",
							        new Object[] {"Medicine", langDefault, "r", String.format("%02d", id)}))
					};
					openFaqPage(PulseDetailFragment.this, faqUrls);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
            }
        }
    };

	public PulseDetailFragment() {
		super(0);
	}
	
	/**
	 * Loads the record and fills in the result images. It depends on mRecordRepo and the view
	 * references that s sets up.
	 */
	@Override
	public void A() {
		super.A();
		
		BaseBundle args = g;
        // Without arguments the position falls back to 1.
        mPosition = (args != null)? args.getInt("RECORD_POSITION") : 1;
        ValueFormatter.getPressureUnit(c());
		
        locale = h().getConfiguration().locale;
        
		// The record read here drives every result image below.
		mRecord = mRecordRepo.getLatestRecord(mPosition, mIsDemoMode);	
		
		// Each heart icon gets its own looping two-frame animation.
		playPulseAnimation(mHiHeartImage);
		playPulseAnimation(mLowHeartImage);
		playPulseAnimation(mIHBHeartImage);
		playPulseAnimation(mAFHeartImage);
		
		// The AF button is visible only when the record's af value is nonzero. Otherwise its
		// listener is also cleared.
		if(mRecord.af != 0) {
        	mAFButton.setVisibility(View.VISIBLE);
        	mAFButton.setOnClickListener(mFaqClickListener);
        }else {
        	mAFButton.setVisibility(View.INVISIBLE);
        	mAFButton.setOnClickListener(null);
        }
		
		// The IHB row shows analysis_error002 only when ihb is not 1 and mode is 1. Every other
		// combination shows analysis_ok002.
		if(mRecord.ihb == 1) {			
			mIHBResultImage.setImageResource(R.drawable.analysis_ok002);
        }else {
        	if(mRecord.mode == 1) {
        		mIHBResultImage.setImageResource(R.drawable.analysis_error002);
        	} else {
        		mIHBResultImage.setImageResource(R.drawable.analysis_ok002);
        	}
        }
		
		// AF shows analysis_ok002 when af is nonzero or mode is 5, and analysis_error002
		// otherwise.
		if((mRecord.af != 0) || (mRecord.mode == 5)) {
			mAFResultImage.setImageResource(R.drawable.analysis_ok002);
        }else {
        	mAFResultImage.setImageResource(R.drawable.analysis_error002);
        }
        
        // Both pulse thresholds are inclusive. A pulse of 110 gives the high row analysis_ok002,
        // and 50 gives the low row analysis_ok002. For example, 120 sets high to ok and low to
        // error.
        if(mRecord.pulse >= 110){
        	mHiResultImage.setImageResource(R.drawable.analysis_ok002);
        }else {
        	mHiResultImage.setImageResource(R.drawable.analysis_error002);
        }
        
        if(mRecord.pulse <= 50) {
        	mLowResultImage.setImageResource(R.drawable.analysis_ok002);
        } else {
        	mLowResultImage.setImageResource(R.drawable.analysis_error002);
        }
        
        // The wave level comes from WaveDetailFragment's helpers: first the maximum pressure, then
        // the level computed from the record and that maximum.
        int maxPressure = WaveDetailFragment.computeMaxPressure(mRecord);
        int waveLevel = WaveDetailFragment.computeLevel(c(), mRecord, maxPressure);
        // Levels 2-3 map to analysis_error004, 4-5 to analysis_error003 and 6-8 to analysis_ok002.
        // Anything else, including 0, 1 and negative values, maps to analysis_error002.
        switch (waveLevel) {
			case 2:
			case 3:
				mWaveResultImage.setImageResource(R.drawable.analysis_error004);
				 break;
			case 4:
			case 5:
				mWaveResultImage.setImageResource(R.drawable.analysis_error003);
				 break;
			case 6:
				mWaveResultImage.setImageResource(R.drawable.analysis_ok002);
				 break;
			case 7:
				mWaveResultImage.setImageResource(R.drawable.analysis_ok002);
				 break;
			case 8:
				mWaveResultImage.setImageResource(R.drawable.analysis_ok002);
				 break;
			default:
				mWaveResultImage.setImageResource(R.drawable.analysis_error002);
				 break;
		}

        
        // A negative level leaves the text empty, while 0 and 1 are still shown as numbers.
        if(waveLevel >= 0)
        	mWaveResultText.setText(String.valueOf(waveLevel));
        else{
        	mWaveResultText.setText("");
        }
	}

	@Override
	public void B() {
		super.B();
	}
	
	/**
	 * Builds a new two-frame animation on each call, 500 ms per frame for a 1 s loop. It sets the
	 * animation as the image's background and starts it.
	 */
	public void playPulseAnimation(ImageView heartImage) {
    	
    	AnimationDrawable miniPulseAnimation = new AnimationDrawable();
 		
    	int interval = 500;
 		miniPulseAnimation.addFrame(h().getDrawable(R.drawable.pulseirb_white), interval);
 		miniPulseAnimation.addFrame(h().getDrawable(R.drawable.pulseirb_white1), interval);
 		
 		miniPulseAnimation.setOneShot(false);
 		
 		heartImage.setBackgroundDrawable(miniPulseAnimation);
 		miniPulseAnimation.start();     
    }
	
	/**
	 * Inflates record_detail and sets up the state A needs: the database, the demo flag, the
	 * repository and the view references.
	 */
	@Override
    public View s(LayoutInflater inflater, ViewGroup container) {
        View v = inflater.inflate(R.layout.record_detail, container, false);
        
        mDatabase = DatabaseHelper.getInstance(c()).getWritableDatabase();
        // Demo mode defaults to false when the preference is absent.
        mIsDemoMode = android.support.v4.app.i_2.booleanPreference(c(), "DEMO_MODE", Boolean.FALSE);
        
        mRecordRepo = RecordManager.getInstance(
        		mDatabase, mIsDemoMode);
        
        ConfigStore.getInstance(
        		mDatabase, mIsDemoMode);
        
        
        mCloseButton = (ImageButton)v.findViewById(R.id.ib_exit);
        mAFButton = (ImageButton)v.findViewById(R.id.ib_af);
        mHiLayout = (RelativeLayout)v.findViewById(R.id.rl_hi);
        mHiHeartImage = (ImageView)v.findViewById(R.id.iv_hi_heart);
        mHiResultImage = (ImageView)v.findViewById(R.id.iv_hi_result);
        
        mLowLayout = (RelativeLayout)v.findViewById(R.id.rl_low);
        mLowHeartImage = (ImageView)v.findViewById(R.id.iv_low_heart);
        mLowResultImage = (ImageView)v.findViewById(R.id.iv_low_result);
        
        mIHBLayout = (RelativeLayout)v.findViewById(R.id.rl_ihb);
        mIHBHeartImage = (ImageView)v.findViewById(R.id.iv_ihb_heart);
        mIHBResultImage = (ImageView)v.findViewById(R.id.iv_ihb_result);
        
        mAFLayout = (RelativeLayout)v.findViewById(R.id.rl_af);
        mAFHeartImage = (ImageView)v.findViewById(R.id.iv_af_heart);
        mAFResultImage = (ImageView)v.findViewById(R.id.iv_af_result);
        
        mWaveLayout = (RelativeLayout)v.findViewById(R.id.rl_wave);
        mWaveResultImage = (ImageView)v.findViewById(R.id.iv_wave_result);
        mWaveResultText = (TextView)v.findViewById(R.id.tv_wave_result);
        
        
        // All six views share mFaqClickListener, which tells them apart by view id. The AF button
        // is wired later in A, and only when it is shown.
        mCloseButton.setOnClickListener(mFaqClickListener);      
        mHiLayout.setOnClickListener(mFaqClickListener);
        mLowLayout.setOnClickListener(mFaqClickListener);        
        mIHBLayout.setOnClickListener(mFaqClickListener);
        mAFLayout.setOnClickListener(mFaqClickListener);
        mWaveLayout.setOnClickListener(mFaqClickListener);
        
        V(false);
        b0.setOnKeyListener(new DialogBackKeyListener(this));
        
        return v;
    }
	
	// Shows the FAQ page, falling back to the second URL when the first asset is missing.
    public static void openFaqPage(PulseDetailFragment fragment, URL[] urls)
    {
        try
        {
            // The text after android_asset/, which is 14 characters long, is the asset path, for
            // example FAQ/Medicine/fr/r02.html.
            String firstUrl = urls[0].toString();
            String assetPath = firstUrl.substring(14 + firstUrl.indexOf("android_asset/"));            

            // Splitting at the last /r gives the file r02.html and the directory FAQ/Medicine/fr,
            // which are what the asset listing is checked against.
            String fileName = assetPath.substring(assetPath.lastIndexOf("/r") + 1);            
            String dir = assetPath.substring(0, assetPath.length() - fileName.length() - 1);
            String url;
            // The first URL is used only when its file appears in that asset directory. Otherwise
            // the English URL is used without being checked.
            if (!Arrays.asList(fragment.h().getAssets().list(dir)).contains(fileName))
                url = urls[1].toString();
            else{
                url = firstUrl;
            }
 
            // The chosen URL opens in a WebFaqDialogFragment under the tag FRAGMENT_FAQ_DIALOG.
            // Any exception before this point, such as a failed asset listing, ends the method
            // with no dialog shown.
            WebFaqDialogFragment.newInstance(url).X(
                        fragment.g(), "FRAGMENT_FAQ_DIALOG");            
        }
        catch (Exception e)
        {
        }
    }
    
    /**
     * Returns the language part of FAQ paths. It gives en for a null locale and the full locale
     * string for Chinese so the region is kept, for example zh_CN. For any other language it gives
     * only the language, for example de for de_AT.
     */
    public static String localeCode(PulseDetailFragment fragment, Locale locale)
    {
        String str = Locale.US.getLanguage();
        if (locale != null)
            if (locale.getLanguage().equals(Locale.CHINESE.getLanguage()))
                str = locale.toString();
            else
                str = locale.getLanguage();
        return str;
    }
}
