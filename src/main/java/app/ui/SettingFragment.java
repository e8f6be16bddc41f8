/*
 * Implements the app's settings screen for telehealth URL, pressure unit, age, import extension
 * and auto upload or delete flags. s inflates the layout, binds the widgets, wires the listeners
 * and loads telehealthSites from configStore, which r must already have opened. A then reads the
 * preferences into currentSettings, fills the widgets and copies everything to savedSettings with
 * snapshotSettings. The listeners edit only currentSettings. saveSettings writes them to
 * PreferenceStore and ConfigStore, hasUnsavedChanges compares the two maps so confirmLeave can ask
 * before leaving, and the upload button saves, validates and either starts UploadActivity or shows
 * a MessageDialogFragment.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.velveria.tdlink.bp.ImportActivity;
import com.velveria.tdlink.bp.R;
import com.velveria.tdlink.bp.TDLinkActivity;
import com.velveria.tdlink.bp.UploadActivity;
import com.velveria.tdlink.bp.widget.Switch;
import com.velveria.tdlink.bp.widget.actionsheet.AgeWheelButton;
import com.velveria.tdlink.bp.widget.actionsheet.ExtensionWheelButton;
import com.velveria.tdlink.bp.widget.actionsheet.TeleHealthWheelButton;
import com.velveria.tdlink.bp.widget.edittext.AEditText;

import format.ValueFormatter;
import app.data.ConfigStore;
import app.data.RecordManager;
import app.data2.MedicalRecordDao;
import app.meter.MeterSettingsFragment;
import app.meter.bluetooth.PairedMeterDialog;
import app.model.Attachment;
import app.config.AppConstants;
import app.upload.UploadError;
import app.util.DateUtils;
import app.util.DatabaseHelper;
import app.util.PreferenceStore;
import app.util.UiUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * Settings fragment that also serves as the HelpDialogFragment callback. Its edit state lives in
 * two string maps, currentSettings and savedSettings, and most of its fields are widgets bound in
 * s.
 */
public final class SettingFragment
extends android.support.v4.app.e_2 implements HelpDialogFragment.HelpCallback {
    /**
     * Shared by every instance. When it holds 1, the next s call moves it to 2 and opens the help
     * dialog, so the dialog appears once per setting of 1.
     */
    public static int helpDialogState;
    public Button addBpButton;
    public TextView userTitleText;
    public LinearLayout userLayout;
    /**
     * Unit button drawn with the selected background. It is cleared in A before a forced click and
     * again in t.
     */
    public Button selectedUnitButton;
    /**
     * Working copy of the settings as strings keyed by preference name: flags hold "1" or "0", AGE
     * holds a birth year, IMPORT_EXTENSION holds an index into extension_list, PRESSURE_UNIT holds
     * "1" for kPa or "0" for mmHg.
     */
    public HashMap<String, String> currentSettings;
    /**
     * Copy of currentSettings taken by snapshotSettings after a load or a save; hasUnsavedChanges
     * uses it as the baseline.
     */
    public HashMap<String, String> savedSettings;
    /**
     * True while the save prompt is open and while leaveSetting switches tabs; leaveSetting and t
     * reset it.
     */
    public boolean navigatingAway;
    /**
     * Last save-and-leave prompt. confirmLeave dismisses the old one before it builds a new one.
     */
    public AlertDialog saveDialog;
    public AlertDialog confirmDialog;
    public PairedMeterDialog importDialog;
    public MeterSettingsFragment meterDialogFragment;
    public TDLinkActivity activity;
    /**
     * Known telehealth sites, each with key as the site name and value as the URL, loaded in s
     * from configStore.filterByLocale.
     */
    public ArrayList<Attachment> telehealthSites;
    public int initState;
    public RelativeLayout demoBackground;
    public TextView copyrightText;
    public Button resetButton;
    public Button demoButton;
    public Button meterButton;
    public Button mmhgButton;
    public Button kpaButton;
    public Button importButton;
    public Switch clearSwitch;
    public AgeWheelButton ageButton;
    public TextView unitTitle;
    public LinearLayout unitLayout;
    public TextView importTitle;
    public RelativeLayout importLayout;
    public Button exportButton;
    public TextView exportTitle;
    public LinearLayout exportLayout;
    public TextView clearTitle;
    public RelativeLayout clearLayout;
    public TeleHealthWheelButton urlButton;
    public Switch autoUploadSwitch;
    public TextView uploadTitle;
    public RelativeLayout uploadLayout;
    public Button uploadButton;
    public TextView uploadStatusText;
    public ExtensionWheelButton extensionButton;
    public LinearLayout addDataLayout;
    public AEditText sysEdit;
    public AEditText diaEdit;
    public AEditText pulseEdit;
    /**
     * Stores the chosen index as a string, for example "2" for the third entry, and shows that
     * entry of extension_list on the button.
     */
    public final ExtensionWheelButton.OnResultListener extensionListener = new ExtensionWheelButton.OnResultListener(){

        @Override
        public final void onResult(ExtensionWheelButton extensionWheelButton, int index) {
            // A null button or index -1 leaves both the settings and the label untouched.
            if (extensionWheelButton == null || index == -1) {
                return;
            }
            SettingFragment.this.currentSettings.put("IMPORT_EXTENSION", String.valueOf(index));
            // The index must lie within extension_list, or the lookup throws.
            String[] extensions = SettingFragment.this.h().getStringArray(R.array.extension_list);
            SettingFragment.this.extensionButton.setText(extensions[index]);
        }

    };
    /**
     * Turns the picked age into a birth year before storing it. For example, age 30 stores the
     * current year minus 30, while the button shows 30.
     */
    public final AgeWheelButton.OnResultListener ageListener = new AgeWheelButton.OnResultListener(){

        @Override
        public final void onResult(AgeWheelButton button, int age) {
            // An age of zero or less is ignored.
            if (button == null || age <= 0) {
                return;
            }
            int year = Calendar.getInstance().get(Calendar.YEAR);
            String ageText = String.valueOf(age);
            // AGE is kept as the birth year
            int birthYear = year - age;
            String key;
            // Only the btn_age button gets its label updated and its value written under AGE.
            if (button.getId() != R.id.btn_age) {
                key = "";
            } else {
                SettingFragment.this.ageButton.setText(ageText);
                key = "AGE";
            }
            SettingFragment.this.currentSettings.put(key, String.valueOf(birthYear));
        }
    };
    /**
     * Makes the mmHg and kPa buttons behave as a radio pair: the old selection gets its plain
     * background back, PRESSURE_UNIT is set, and the clicked button is drawn as selected.
     */
    public final View.OnClickListener unitClickListener = new View.OnClickListener(){

        @Override
        public final void onClick(View view) {
            if (SettingFragment.this.selectedUnitButton != null) {
                // Clicking the button that is already selected changes nothing.
                if (SettingFragment.this.selectedUnitButton.getId() == view.getId()) {
                    return;
                }
                SettingFragment.this.selectedUnitButton.setBackgroundResource(R.drawable.setting_button_glucose_unit);
            }
            int id = view.getId();
            if (id == R.id.btn_kpa) {
                SettingFragment.this.currentSettings.put("PRESSURE_UNIT", "1");
            } else if (id == R.id.btn_mmhg) {
                SettingFragment.this.currentSettings.put("PRESSURE_UNIT", "0");
            }
            // The view passed in must be a Button, because it is cast here.
            SettingFragment.this.selectedUnitButton = (Button)view;
            SettingFragment.this.selectedUnitButton.setBackgroundResource(R.drawable.setting_button_glucose_unit_selected);
        }
    };
    public final TeleHealthResultListener telehealthListener = new TeleHealthResultListener(this);
    /**
     * Runs when the keyboard is dismissed on the URL field, and also directly from the upload
     * button and hasUnsavedChanges. It commits the typed text as a custom telehealth URL.
     */
    public final AEditText.OnEditTextImeBackListener imeBackListener = new AEditText.OnEditTextImeBackListener(){

        @Override
        public final void onImeBack(AEditText editText) {
            TabHost tabHost = SettingFragment.this.activity.tabHost;
            if (tabHost != null) {
                tabHost.getTabWidget().setVisibility(View.VISIBLE);
            }
            // The field is made unfocusable before the keyboard is toggled, so further typing
            // needs the focus to be restored.
            editText.setFocusable(false);
            editText.setFocusableInTouchMode(false);
            UiUtils.toggleKeyboard(SettingFragment.this.c(), editText, View.INVISIBLE);
            String url = editText.getText().toString();
            SettingFragment.this.currentSettings.put("TELEHEALTH_URL", url);
            // Any text committed this way counts as custom, even text that equals a known site.
            SettingFragment.this.currentSettings.put("IS_CUSTOM_TELEHEALTH_URL", "1");
            // The site name is looked up first by matching the text against the site names, then
            // against the site URLs. For example, text equal to TELEHEALTH_SITE_URLS[n], ignoring
            // case, gives TELEHEALTH_SITE_NAMES[n]. If neither matches, the name is empty.
            String matchedName = SettingFragment.matchSiteName(SettingFragment.this, url);
            String siteName = matchedName;
            if (TextUtils.isEmpty(matchedName)) {
                siteName = SettingFragment.findSiteName(SettingFragment.this, url);
            }
            SettingFragment.this.currentSettings.put("TELEHEALTH_SITE_NAME", siteName);
            // Non-empty text leaves auto upload available. Empty text forces AUTO_UPLOAD to "0",
            // and the switch is unchecked and then disabled.
            if (url.length() > 0) {
                SettingFragment.this.autoUploadSwitch.setEnabled(true);
                return;
            }
            SettingFragment.this.currentSettings.put("AUTO_UPLOAD", "0");
            SettingFragment.this.autoUploadSwitch.setEnabled(true);
            SettingFragment.this.autoUploadSwitch.setChecked(false);
            SettingFragment.this.autoUploadSwitch.setEnabled(false);
        }
    };
    public final SettingClickListener clickListener = new SettingClickListener(this);
    /**
     * Commits any pending URL edit, saves all settings, then checks whether an upload can start.
     * It opens UploadActivity on success, and otherwise shows the matching message and clears
     * LAST_UPLOAD_TIME.
     */
    public final View.OnClickListener uploadClickListener = new View.OnClickListener(){

        @Override
        public final void onClick(View view) {
            // A URL still being typed is committed through the same path as the keyboard-back
            // handler, so that it reaches currentSettings before the save.
            if (SettingFragment.this.urlButton.isFocused()) {
                TeleHealthWheelButton focusedButton = SettingFragment.this.urlButton;
                focusedButton.getText().toString();
                SettingFragment.this.imeBackListener.onImeBack(focusedButton);
            }
            String savedUrl = SettingFragment.this.savedSettings.get("TELEHEALTH_URL");
            String buttonText = SettingFragment.this.urlButton.getText().toString();
            Long noUploadTime = 0L;
            // LAST_UPLOAD_TIME defaults to 0, and 0 means that no upload has been recorded.
            long lastUploadTime = Long.valueOf(PreferenceStore.getPreference(SettingFragment.this.c(), "LAST_UPLOAD_TIME", noUploadTime).toString());
            String siteName = "";
            // Looks up, ignoring case, the name of the known site whose URL equals the saved URL.
            Iterator<Attachment> iterator = SettingFragment.this.telehealthSites.iterator();
            while (iterator.hasNext()) {
                Attachment site = iterator.next();
                if (!savedUrl.equalsIgnoreCase(site.value)) continue;
                siteName = site.key;
                break;
            }
            // The upload time is cleared when the saved URL is no known site, or when that site's
            // name differs from the button text, provided a time is recorded. For example, a saved
            // URL belonging to site "A" with a custom URL on the button resets it to 0.
            if ((siteName.length() == 0 || !siteName.equalsIgnoreCase(buttonText)) && lastUploadTime != 0L) {
                PreferenceStore.putPreference(SettingFragment.this.c(), "LAST_UPLOAD_TIME", noUploadTime);
            }
            // Settings are written before validation, so a failed upload still keeps the edited
            // values, the switch states included.
            SettingFragment.this.currentSettings.put("AUTO_UPLOAD", SettingFragment.this.autoUploadSwitch.isChecked() ? "1" : "0");
            SettingFragment.this.currentSettings.put("AUTO_DELETE", SettingFragment.this.clearSwitch.isChecked() ? "1" : "0");
            // Saving and then taking a snapshot makes savedSettings equal currentSettings, so a
            // later leave check finds no change from this edit.
            SettingFragment.saveSettings(SettingFragment.this);
            SettingFragment.this.snapshotSettings();
            UploadError error = UploadError.NoError;
            // Checks run in a fixed order, and only the first failure is reported: connectivity, a
            // blank URL after trimming, no records from uploadRecords, then a full
            // Patterns.WEB_URL match. For example, being offline with an empty URL gives
            // NoInternet.
            if (!ValueFormatter.isOnline(SettingFragment.this.c())) {
                error = UploadError.NoInternet;
            } else {
                String url = SettingFragment.this.currentSettings.get("TELEHEALTH_URL");
                if (TextUtils.isEmpty(url.trim())) {
                    error = UploadError.UnknownURL;
                } else if (SettingFragment.this.uploadRecords.queryRecordsWithDevice("", false).size() == 0) {
                    error = UploadError.NoUploadRecord;
                } else if (!(url.length() != 0 && Patterns.WEB_URL.matcher(url).matches())) {
                    error = UploadError.InvalidURL;
                }
            }
            String message;
            // NoError and any unlisted error give an empty message, and an empty message is what
            // starts the upload.
            switch (error) {
                default: {
                    message = "";
                    break;
                }
                case UnknownURL: {
                    message = SettingFragment.this.c().getString(R.string.upload_unknow_url);
                    break;
                }
                case InvalidURL: {
                    message = SettingFragment.this.c().getString(R.string.upload_invalid_url);
                    break;
                }
                case NoInternet: {
                    message = SettingFragment.this.c().getString(R.string.common_connect_internet_first);
                    break;
                }
                case NoUploadRecord: {
                    message = SettingFragment.this.i(R.string.upload_no_record_upload);
                    break;
                }
                case NoError: {
                    message = "";
                }
            }
            if (TextUtils.isEmpty(message)) {
                Intent intent = new Intent(SettingFragment.this.c(), UploadActivity.class);
                // NEW_TASK is combined with BROUGHT_TO_FRONT in the flags of the intent that
                // starts the upload screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                SettingFragment.this.c().startActivity(intent);
                return;
            }
            android.support.v4.app.j_2 fragmentManager = SettingFragment.this.c().p().a("FRAGMENT_SETTING").g();
            MessageDialogFragment messageDialogFragment = new MessageDialogFragment();
            Bundle bundle = new Bundle();
            // The message goes into the dialog's arguments under MESSAGE, where
            // MessageDialogFragment.r reads it back.
            bundle.putSerializable("MESSAGE", message);
            messageDialogFragment.O(bundle);
            messageDialogFragment.X(fragmentManager, "FRAGMENT_ALERT_DIALOG");
            // Every failed check also clears the recorded upload time.
            PreferenceStore.putPreference(SettingFragment.this.c(), "LAST_UPLOAD_TIME", 0L);
        }

    };
    public SQLiteDatabase database;
    public ConfigStore configStore;
    public MedicalRecordDao uploadRecords;

    @Override
    public final void r(Bundle bundle) {
        super.r(bundle);
        this.database = DatabaseHelper.getInstance(this.c()).getWritableDatabase();
        this.configStore = ConfigStore.getInstance(this.database, false);
        RecordManager.getInstance(this.database, false);
        this.uploadRecords = new MedicalRecordDao(this.database, 0);
    }

    /**
     * Builds a Yes/No confirmation in which Yes hands the given view to ResetClickListener and No
     * does nothing. The dialog is kept in confirmDialog so that t can dismiss it.
     */
    public static void showConfirmDialog(SettingFragment settingFragment, View view, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(settingFragment.c(), R.style.AppThemeSystem);
        builder.setTitle(R.string.common_confirm).setMessage(message).setPositiveButton(R.string.common_yes, new ResetClickListener(settingFragment, view));
        builder.setNeutralButton(R.string.common_no, new NoOpClickListener());
        settingFragment.confirmDialog = builder.create();
        settingFragment.confirmDialog.show();
    }

    /**
     * Writes currentSettings to PreferenceStore, then writes URL, unit and age, and separately the
     * extension, to configStore. The URL and the site name are written only when they differ from
     * savedSettings, and a change to either resets LAST_UPLOAD_TIME to 0. Both maps must hold
     * non-null TELEHEALTH_URL and TELEHEALTH_SITE_NAME values, or toString throws.
     */
    public static void saveSettings(SettingFragment settingFragment) {
        String url = settingFragment.currentSettings.get("TELEHEALTH_URL").toString();
        String savedUrl = settingFragment.savedSettings.get("TELEHEALTH_URL").toString();
        Long noUploadTime = 0L;
        if (!url.equals(savedUrl)) {
            PreferenceStore.putPreference(settingFragment.c(), "LAST_UPLOAD_TIME", noUploadTime);
            PreferenceStore.putPreference(settingFragment.c(), "TELEHEALTH_URL", settingFragment.currentSettings.get("TELEHEALTH_URL").toString());
        }
        if (!settingFragment.currentSettings.get("TELEHEALTH_SITE_NAME").toString().equals(settingFragment.savedSettings.get("TELEHEALTH_SITE_NAME").toString())) {
            PreferenceStore.putPreference(settingFragment.c(), "LAST_UPLOAD_TIME", noUploadTime);
            PreferenceStore.putPreference(settingFragment.c(), "TELEHEALTH_SITE_NAME", settingFragment.currentSettings.get("TELEHEALTH_SITE_NAME").toString());
        }
        // IMPORT_EXTENSION must be a numeric string. It is stored in the preferences as an
        // Integer.
        PreferenceStore.putPreference(settingFragment.c(), "IMPORT_EXTENSION", Integer.valueOf(settingFragment.currentSettings.get("IMPORT_EXTENSION")));
        // The three flags are stored as booleans, each comparing its string value with "1".
        PreferenceStore.putPreference(settingFragment.c(), "AUTO_UPLOAD", settingFragment.currentSettings.get("AUTO_UPLOAD") == "1");
        PreferenceStore.putPreference(settingFragment.c(), "AUTO_DELETE", settingFragment.currentSettings.get("AUTO_DELETE") == "1");
        PreferenceStore.putPreference(settingFragment.c(), "IS_CUSTOM_TELEHEALTH_URL", settingFragment.currentSettings.get("IS_CUSTOM_TELEHEALTH_URL").toString() == "1");
        PreferenceStore.putPreference(settingFragment.c(), "PRESSURE_UNIT", settingFragment.currentSettings.get("PRESSURE_UNIT"));
        PreferenceStore.putPreference(settingFragment.c(), "AGE", settingFragment.currentSettings.get("AGE"));
        // ConfigStore receives two separate saveConfig calls: one map of string values for URL,
        // unit and age, and one with the extension as an Integer.
        HashMap object = new HashMap();
        object.put("TELEHEALTH_URL", settingFragment.currentSettings.get("TELEHEALTH_URL").toString());
        object.put("PRESSURE_UNIT", settingFragment.currentSettings.get("PRESSURE_UNIT").toString());
        object.put("AGE", settingFragment.currentSettings.get("AGE"));
        settingFragment.configStore.saveConfig(object);
        HashMap extensionConfig = new HashMap();
        extensionConfig.put("IMPORT_EXTENSION", Integer.valueOf(settingFragment.currentSettings.get("IMPORT_EXTENSION")));
        settingFragment.configStore.saveConfig(extensionConfig);
    }

    /**
     * Searches TELEHEALTH_SITE_NAMES linearly, ignoring case, and returns the array's own
     * spelling. For example, "abc" matching an entry "ABC" returns "ABC". Empty input or no match
     * returns "".
     */
    public static String matchSiteName(SettingFragment settingFragment, String string) {
        if (!TextUtils.isEmpty(string)) {
            int n = 0;
            do {
                if (n >= AppConstants.TELEHEALTH_SITE_NAMES.length) break;
                if (string.equalsIgnoreCase(AppConstants.TELEHEALTH_SITE_NAMES[n])) {
                    return AppConstants.TELEHEALTH_SITE_NAMES[n];
                }
                ++n;
            } while (true);
        }
        return "";
    }

    /**
     * Searches TELEHEALTH_SITE_URLS linearly, ignoring case, and returns the name at the same
     * index. The two arrays must line up by index, and the names array must be at least as long as
     * the URLs array.
     */
    public static String findSiteName(SettingFragment settingFragment, String string) {
        if (!TextUtils.isEmpty(string)) {
            int n = 0;
            do {
                if (n >= AppConstants.TELEHEALTH_SITE_URLS.length) break;
                if (string.equalsIgnoreCase(AppConstants.TELEHEALTH_SITE_URLS[n])) {
                    return AppConstants.TELEHEALTH_SITE_NAMES[n];
                }
                ++n;
            } while (true);
        }
        return "";
    }

    @Override
    public final void A() {
        this.F = true;
        boolean found = false;
        this.initState = 0;
        this.currentSettings = new HashMap<>();
        String url = PreferenceStore.getPreference(this.c(), "TELEHEALTH_URL", "").toString();
        String siteName = PreferenceStore.getPreference(this.c(), "TELEHEALTH_SITE_NAME", "").toString();
        android.support.v4.app.f_2 fragmentActivity = this.c();
        Boolean no = Boolean.FALSE;
        boolean isCustomUrl = android.support.v4.app.i_2.booleanPreference(fragmentActivity, "IS_CUSTOM_TELEHEALTH_URL", no);
        // The stored value goes through toString and Boolean.valueOf, so only "true", ignoring
        // case, reads as on.
        boolean autoUpload = Boolean.valueOf(PreferenceStore.getPreference(this.c(), "AUTO_UPLOAD", no).toString());
        boolean autoDelete = Boolean.valueOf(PreferenceStore.getPreference(this.c(), "AUTO_DELETE", no).toString());
        int extensionIndex = Integer.valueOf(PreferenceStore.getPreference(this.c(), "IMPORT_EXTENSION", Integer.valueOf(0)).toString());
        // found is set only when one site matches both the stored URL and the stored name.
        for (Attachment site : this.telehealthSites) {
            if (url.equals(site.value) && siteName.equals(site.key)) {
                found = true;
            }
        }
        // A stored pair that matches no site is dropped when a name was stored or the URL is
        // empty. For example, URL "x" stored with name "A", where site A has another URL, clears
        // the URL. A URL stored with an empty name is kept.
        if (!found && (!TextUtils.isEmpty(siteName) || TextUtils.isEmpty(url))) {
            url = "";
        }
        // Without a custom URL, an empty URL falls back to the first known site and persists that
        // site's URL and name. If the site list is empty, the URL stays empty.
        if (!isCustomUrl && TextUtils.isEmpty(url) && this.telehealthSites.size() != 0) {
            url = this.telehealthSites.get(0).value;
            siteName = this.telehealthSites.get(0).key;
            PreferenceStore.putPreference(this.c(), "TELEHEALTH_URL", url);
            PreferenceStore.putPreference(this.c(), "TELEHEALTH_SITE_NAME", siteName);
        }
        this.currentSettings.put("TELEHEALTH_URL", url);
        this.currentSettings.put("TELEHEALTH_SITE_NAME", siteName);
        this.currentSettings.put("IS_CUSTOM_TELEHEALTH_URL", isCustomUrl ? "1" : "0");
        this.currentSettings.put("AUTO_UPLOAD", autoUpload ? "1" : "0");
        this.currentSettings.put("AUTO_DELETE", autoDelete ? "1" : "0");
        this.currentSettings.put("IMPORT_EXTENSION", String.valueOf(extensionIndex));
        this.autoUploadSwitch.setChecked(autoUpload);
        this.clearSwitch.setChecked(autoDelete);
        // Without a custom URL the button shows the site name, or failing that the site whose URL
        // matches in US-locale lower case. With a custom URL it shows the raw URL. If nothing
        // matches, the label keeps its previous text.
        if (!isCustomUrl) {
            if (!TextUtils.isEmpty(siteName)) {
                this.urlButton.setText(siteName);
            } else {
                for (Attachment site : this.telehealthSites) {
                    if (url.toLowerCase(Locale.US).equals(site.value.toLowerCase(Locale.US))) {
                        this.urlButton.setText(site.key);
                        break;
                    }
                }
            }
        } else if (!TextUtils.isEmpty(url)) {
            this.urlButton.setText(url);
        }
        // Auto upload can be toggled only while the URL button shows some text.
        this.autoUploadSwitch.setEnabled(this.urlButton.getText().length() > 0);
        // PRESSURE_UNIT defaults to "0", which is mmHg. AGE defaults to the current year minus 45,
        // which is a birth year for age 45.
        this.currentSettings.put("PRESSURE_UNIT", String.valueOf(PreferenceStore.getPreference(this.c(), "PRESSURE_UNIT", "0")));
        this.currentSettings.put("AGE", String.valueOf(PreferenceStore.getPreference(this.c(), "AGE", String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 45))));
        // Clearing the selection keeps the forced click below from hitting the same-button early
        // return, so the button background and PRESSURE_UNIT are always set.
        this.selectedUnitButton = null;
        Button unitButton = this.currentSettings.get("PRESSURE_UNIT").equals("1") ? this.kpaButton : this.mmhgButton;
        this.unitClickListener.onClick(unitButton);
        // Shows the age as the current year minus the stored birth year; a birth year 45 years
        // back shows 45. AGE must parse as an integer.
        this.ageButton.setText(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - Integer.valueOf(this.currentSettings.get("AGE")).intValue()));
        String[] extensions = this.h().getStringArray(R.array.extension_list);
        // A stored index outside extension_list makes this lookup throw.
        this.extensionButton.setText(extensions[extensionIndex]);
        // The snapshot is taken only after every key is loaded, so a freshly opened screen counts
        // as unchanged.
        this.snapshotSettings();
        // A non-zero upload time is shown through DateUtils.formatDate in the configured locale.
        // Zero shows the no-records text.
        long lastUploadTime = Long.valueOf(PreferenceStore.getPreference(this.c(), "LAST_UPLOAD_TIME", Long.valueOf(0L)).toString());
        Calendar calendar = Calendar.getInstance();
        if (lastUploadTime != 0L) {
            calendar.setTimeInMillis(lastUploadTime);
            this.uploadStatusText.setText(this.c().getResources().getString(R.string.last_upload_time) + " " + DateUtils.formatDate(this.c(), this.c().getResources().getConfiguration().locale, calendar.getTime(), true));
        } else {
            this.uploadStatusText.setText(this.c().getResources().getString(R.string.no_upload_records));
        }
        // The user title and layout are hidden only for an exact match with fr_FR, de_DE, it_IT,
        // en_US, en_GB or es_ES. Any other locale, en_CA for example, keeps them visible.
        Locale locale = this.c().getResources().getConfiguration().locale;
        Locale spanish = new Locale("es", "ES");
        if (!(locale.equals(Locale.FRANCE) || locale.equals(Locale.GERMANY) || locale.equals(Locale.ITALY) || locale.equals(Locale.US) || locale.equals(Locale.UK) || locale.equals(spanish))) return;
        this.userTitleText.setVisibility(View.GONE);
        this.userLayout.setVisibility(View.GONE);
    }

    @Override
    public final void B() {
        this.F = true;
    }

    /**
     * Copies the eight setting keys into a new savedSettings map. A null currentSettings leaves
     * savedSettings null.
     */
    public final void snapshotSettings() {
        if (this.currentSettings != null) {
            this.savedSettings = new HashMap<String, String>();
            this.savedSettings.put("IMPORT_EXTENSION", this.currentSettings.get("IMPORT_EXTENSION"));
            this.savedSettings.put("TELEHEALTH_URL", this.currentSettings.get("TELEHEALTH_URL"));
            this.savedSettings.put("TELEHEALTH_SITE_NAME", this.currentSettings.get("TELEHEALTH_SITE_NAME"));
            this.savedSettings.put("AUTO_UPLOAD", this.currentSettings.get("AUTO_UPLOAD"));
            this.savedSettings.put("AUTO_DELETE", this.currentSettings.get("AUTO_DELETE"));
            this.savedSettings.put("IS_CUSTOM_TELEHEALTH_URL", this.currentSettings.get("IS_CUSTOM_TELEHEALTH_URL"));
            this.savedSettings.put("PRESSURE_UNIT", this.currentSettings.get("PRESSURE_UNIT"));
            this.savedSettings.put("AGE", this.currentSettings.get("AGE"));
            return;
        }
        this.savedSettings = null;
    }

    /**
     * Opens the meter settings dialog with auto search pending, unless one tagged
     * FRAGMENT_SETTING_METER already exists. Any exception stops it silently.
     */
    public final void showMeterFragment() {
        try {
            if ((MeterSettingsFragment)this.c().p().a("FRAGMENT_SETTING_METER") == null) {
                MeterSettingsFragment meterSettingsFragment = new MeterSettingsFragment();
                meterSettingsFragment.mainFragment = this;
                meterSettingsFragment.pendingAutoSearch = true;
                this.meterDialogFragment = meterSettingsFragment;
                meterSettingsFragment.X(this.c().p(), "FRAGMENT_SETTING_METER");
            }
        }
        catch (Exception e) {
            // ignored: the meter settings dialog is simply not shown
        }
    }

    /**
     * action is shifted down by one: 2 goes back, 3 switches tabs, and any other value does
     * nothing. For a tab switch, the cancel button returns to TAB_SETTING. Any other button pops
     * the back stack and switches to tabTag, with navigatingAway true during the switch. For
     * example, confirmLeave(3, tag) with no changes switches to tag.
     */
    public final void leaveSetting(int action, int buttonId, Object tabTag) {
        int step = action - 1;
        if (step == 1) {
            this.c().onBackPressed();
        } else if (step == 2) {
            TabHost tabHost = ((TDLinkActivity)this.c()).tabHost;
            if (tabHost != null) {
                if (buttonId == R.string.common_cancel) {
                    tabHost.setCurrentTabByTag("TAB_SETTING");
                } else {
                    this.navigatingAway = true;
                    android.support.v4.app.j_2 fragmentManager = this.r;
                    fragmentManager.F(fragmentManager.new j_3(-1, 0), false);
                    tabHost.setCurrentTabByTag(tabTag.toString());
                    this.navigatingAway = false;
                }
            }
        }
    }

    /**
     * Brings currentSettings up to date from the widgets, committing a focused URL field, syncing
     * a custom URL with the button text and refreshing both switch flags. It then compares the
     * keys one by one against savedSettings and returns true at the first difference. Calling it
     * therefore changes currentSettings.
     */
    public final boolean hasUnsavedChanges() {
        if (this.urlButton != null && this.urlButton.isFocused()) {
            TeleHealthWheelButton focusedButton = this.urlButton;
            focusedButton.getText().toString();
            this.imeBackListener.onImeBack(focusedButton);
        }
        Object isCustomUrl = this.currentSettings.get("IS_CUSTOM_TELEHEALTH_URL");
        // For a custom URL, the text on the button is taken as the current value.
        if (isCustomUrl == "1" && !this.currentSettings.get("TELEHEALTH_URL").equals(this.urlButton.getText().toString())) {
            this.currentSettings.put("TELEHEALTH_URL", this.urlButton.getText().toString());
        }
        this.autoUploadSwitch.isChecked();
        this.currentSettings.put("AUTO_UPLOAD", this.autoUploadSwitch.isChecked() ? "1" : "0");
        this.currentSettings.put("AUTO_DELETE", this.clearSwitch.isChecked() ? "1" : "0");
        if (this.currentSettings != null) {
            if (!this.savedSettings.get("TELEHEALTH_URL").equals(this.currentSettings.get("TELEHEALTH_URL"))) {
                return true;
            }
            if (!TextUtils.equals(this.savedSettings.get("TELEHEALTH_SITE_NAME"), this.currentSettings.get("TELEHEALTH_SITE_NAME"))) {
                return true;
            }
            this.currentSettings.put("AUTO_UPLOAD", this.autoUploadSwitch.isChecked() ? "1" : "0");
            this.currentSettings.put("AUTO_DELETE", !this.clearSwitch.isChecked() ? "0" : "1");
            // The auto upload, auto delete and custom-URL flags are compared after being refreshed
            // from the switches just above.
            if (this.savedSettings.get("AUTO_UPLOAD") != this.currentSettings.get("AUTO_UPLOAD")) {
                return true;
            }
            if (this.savedSettings.get("AUTO_DELETE") != this.currentSettings.get("AUTO_DELETE")) {
                return true;
            }
            if (this.savedSettings.get("IS_CUSTOM_TELEHEALTH_URL") != this.currentSettings.get("IS_CUSTOM_TELEHEALTH_URL")) {
                return true;
            }
            if (!this.savedSettings.get("PRESSURE_UNIT").equals(this.currentSettings.get("PRESSURE_UNIT"))) {
                return true;
            }
            if (!this.savedSettings.get("AGE").equals(this.currentSettings.get("AGE"))) {
                return true;
            }
            if (!this.savedSettings.get("IMPORT_EXTENSION").equals(this.currentSettings.get("IMPORT_EXTENSION"))) {
                return true;
            }
        } else if (this.savedSettings != null) {
            return true;
        }
        return false;
    }

    /**
     * When something changed, it replaces any open prompt with Yes, No and Cancel choices that
     * take the same action and tab tag, and marks navigatingAway. With no changes it leaves at
     * once, as if No had been chosen.
     */
    public final void confirmLeave(final int action, final Object tabTag) {
        if (this.hasUnsavedChanges()) {
            String message = this.i(R.string.common_save_and_leave);
            if (this.saveDialog != null) {
                this.saveDialog.dismiss();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this.c(), R.style.AppThemeSystem);
            builder.setTitle(R.string.tab_setting).setMessage(message).setPositiveButton(R.string.common_yes, new ConfirmClickListener(this, action, tabTag));
            builder.setNegativeButton(R.string.common_cancel, new CancelClickListener(this));
            builder.setNeutralButton(R.string.common_no, new DialogNoClickListener(this, action, tabTag));
            this.navigatingAway = true;
            this.saveDialog = builder.show();
            return;
        }
        this.leaveSetting(action, R.string.common_no, tabTag);
    }

    /**
     * Does nothing when meters are paired and skipMeterSetting is false. Otherwise it records
     * HELP_DIALOG_CONFIRMED, opens the meter settings dialog without auto search unless skipped,
     * and then shows the help dialog for help_data with this fragment as callback.
     */
    public final void showHelpDialog(TDLinkActivity activity, boolean skipMeterSetting) {
        boolean hasPairedMeters = !skipMeterSetting && MeterSettingsFragment.countPairedMeters(activity) > 0;
        if (!hasPairedMeters) {
            PreferenceStore.putPreference(activity, "HELP_DIALOG_CONFIRMED", Boolean.TRUE);
            if (!skipMeterSetting) {
                MeterSettingsFragment meterSettingsFragment = new MeterSettingsFragment();
                meterSettingsFragment.mainFragment = this;
                meterSettingsFragment.pendingAutoSearch = false;
                this.meterDialogFragment = meterSettingsFragment;
                meterSettingsFragment.X(activity.p(), "FRAGMENT_SETTING_METER");
            }
            HelpDialogFragment.HelpCallback helpDialogCallback = this;
            HelpDialogFragment helpDialogFragment = new HelpDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("HELP_DRAWABLE_ID", R.layout.help_data);
            helpDialogFragment.O(bundle);
            helpDialogFragment.helpCallback = helpDialogCallback;
            helpDialogFragment.X(activity.p(), "FRAGMENT_HELP_DIALOG");
        }
    }

    @Override
    public final View s(LayoutInflater inflater, ViewGroup viewGroup) {
        View view = inflater.inflate(R.layout.setting_fragment, viewGroup, false);
        this.extensionButton = (ExtensionWheelButton)view.findViewById(R.id.tv_user);
        this.copyrightText = (TextView)view.findViewById(R.id.tv_copyright);
        this.demoBackground = (RelativeLayout)view.findViewById(R.id.demo_background);
        this.resetButton = (Button)view.findViewById(R.id.btn_reset);
        this.demoButton = (Button)view.findViewById(R.id.btn_demo);
        this.meterButton = (Button)view.findViewById(R.id.btn_meter);
        this.unitTitle = (TextView)view.findViewById(R.id.tv_unit_title);
        this.unitLayout = (LinearLayout)view.findViewById(R.id.ll_unit);
        this.importTitle = (TextView)view.findViewById(R.id.tv_import_title);
        this.importLayout = (RelativeLayout)view.findViewById(R.id.rl_import);
        this.clearTitle = (TextView)view.findViewById(R.id.tv_clear_title);
        this.clearLayout = (RelativeLayout)view.findViewById(R.id.ll_clear);
        this.mmhgButton = (Button)view.findViewById(R.id.btn_mmhg);
        this.kpaButton = (Button)view.findViewById(R.id.btn_kpa);
        this.importButton = (Button)view.findViewById(R.id.btn_import);
        this.clearSwitch = (Switch)view.findViewById(R.id.sw_clear);
        this.ageButton = (AgeWheelButton)view.findViewById(R.id.btn_age);
        this.urlButton = (TeleHealthWheelButton)view.findViewById(R.id.et_url);
        this.autoUploadSwitch = (Switch)view.findViewById(R.id.auto_upload);
        this.uploadStatusText = (TextView)view.findViewById(R.id.tv_upload_status);
        this.uploadTitle = (TextView)view.findViewById(R.id.tv_upload_title);
        this.uploadLayout = (RelativeLayout)view.findViewById(R.id.rl_upload);
        this.uploadButton = (Button)view.findViewById(R.id.btn_upload);
        this.exportButton = (Button)view.findViewById(R.id.btn_export);
        this.exportTitle = (TextView)view.findViewById(R.id.tv_export_title);
        this.exportLayout = (LinearLayout)view.findViewById(R.id.ll_export);
        this.addDataLayout = (LinearLayout)view.findViewById(R.id.ll_adddata);
        this.sysEdit = (AEditText)view.findViewById(R.id.et_sys);
        this.diaEdit = (AEditText)view.findViewById(R.id.et_dia);
        this.pulseEdit = (AEditText)view.findViewById(R.id.et_pulse);
        this.addBpButton = (Button)view.findViewById(R.id.btn_addbp);
        this.userTitleText = (TextView)view.findViewById(R.id.tv_user_title);
        this.userLayout = (LinearLayout)view.findViewById(R.id.ll_user);
        this.extensionButton.setOnResultListener(this.extensionListener);
        this.mmhgButton.setOnClickListener(this.unitClickListener);
        this.kpaButton.setOnClickListener(this.unitClickListener);
        this.copyrightText.setOnClickListener(this.clickListener);
        this.unitTitle.setOnClickListener(this.clickListener);
        this.importButton.setOnClickListener(this.clickListener);
        this.clearTitle.setOnClickListener(this.clickListener);
        this.ageButton.setOnResultListener(this.ageListener);
        this.resetButton.setOnClickListener(this.clickListener);
        this.demoButton.setOnClickListener(this.clickListener);
        this.meterButton.setOnClickListener(this.clickListener);
        this.importTitle.setOnClickListener(this.clickListener);
        this.clearLayout.setOnClickListener(this.clickListener);
        this.urlButton.setOnResultListener(this.telehealthListener);
        this.urlButton.setOnEditTextImeBackListener(this.imeBackListener);
        this.uploadTitle.setOnClickListener(this.clickListener);
        this.uploadButton.setOnClickListener(this.uploadClickListener);
        this.exportButton.setOnClickListener(this.clickListener);
        this.exportTitle.setOnClickListener(this.clickListener);
        this.addBpButton.setOnClickListener(this.clickListener);
        // telehealthSites is loaded here, and A relies on it.
        this.telehealthSites = this.configStore.filterByLocale(this.c());
        // The activity is cached for the listeners and cleared again in t.
        TDLinkActivity tdLinkActivity = this.activity = (TDLinkActivity)this.c();
        // Moving helpDialogState from 1 to 2 means the help dialog opens only on the first view
        // creation after helpDialogState is set to 1.
        if (helpDialogState == 1) {
            helpDialogState = 2;
            this.showHelpDialog(tdLinkActivity, false);
        }
        TextView copyright = this.copyrightText;
        Locale locale = this.c().getResources().getConfiguration().locale;
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        String string = this.c().getString(R.string.copyright);
        Object[] formatArgs = new Object[3];
        formatArgs[0] = year;
        PackageManager packageManager = this.c().getPackageManager();
        String packageName = this.c().getPackageName();
        String versionName = "";
        try {
            versionName = packageManager.getPackageInfo(packageName, 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            // keeps the empty version name
        }
        formatArgs[1] = versionName;
        PackageManager packageManager2 = this.c().getPackageManager();
        String packageName2 = this.c().getPackageName();
        int versionCode = -1;
        try {
            versionCode = packageManager2.getPackageInfo(packageName2, 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
            // keeps -1 as the version code
        }
        formatArgs[2] = versionCode;
        copyright.setText(Html.fromHtml(String.format(string, formatArgs)).toString());
        // Devices without the Bluetooth LE feature cannot open the meter settings.
        if (!this.activity.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
            this.meterButton.setEnabled(false);
        }
        return view;
    }

    @Override
    public final void t() {
        super.t();
        if (this.confirmDialog != null && this.confirmDialog.isShowing()) {
            this.confirmDialog.dismiss();
            this.confirmDialog = null;
        }
        if (this.ageButton != null && this.ageButton.isShown()) {
            Dialog dialog = this.ageButton.dialog;
            if (dialog != null) {
                dialog.dismiss();
            }
        }
        this.selectedUnitButton = null;
        Dialog meterDialog = this.importDialog;
        if (meterDialog != null) {
            meterDialog.dismiss();
        }
        Dialog urlDialog = this.urlButton.dialog;
        if (urlDialog != null) {
            urlDialog.dismiss();
        }
        // The save prompt is dismissed, and navigatingAway reset, only while
        // ImportActivity.visible is set. Otherwise the prompt stays.
        if (ImportActivity.visible && this.saveDialog != null) {
            this.saveDialog.dismiss();
            this.saveDialog = null;
            this.navigatingAway = false;
        }
        this.activity = null;
    }

    @Override
    public final void x() {
        this.F = true;
    }

    /**
     * One-button alert titled with the upload string that shows the message passed in its
     * arguments. OK only closes it.
     */
    public static final class MessageDialogFragment
    extends android.support.v4.app.d_2 {
        public String message;

        @Override
        public final Dialog U(Bundle bundle) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.c(), R.style.AppThemeSystem);
            builder.setTitle(R.string.setting_upload).setMessage(this.message).setPositiveButton(R.string.common_ok, new NoOpClickListener());
            return builder.create();
        }

        @Override
        public final void r(Bundle bundle) {
            super.r(bundle);
            this.message = this.g.getString("MESSAGE");
        }

    }

}
