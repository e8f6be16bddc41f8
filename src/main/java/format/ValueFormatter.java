/*
 * Collects static display helpers and holds no state. Pressure values are converted and formatted
 * by unit. Times of day are compared, in milliseconds since midnight, against the morning window
 * stored in the setting table. The attribute arrays of the two chart views are also exposed here.
 */
package format;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velveria.tdlink.bp.R;

import app.util.DatabaseHelper;
import app.util.PreferenceStore;

import java.text.DecimalFormat;
import java.util.Calendar;

/**
 * Display helper: pressure units and formatting, and the morning window.
 */
public final class ValueFormatter {
    private ValueFormatter() {
    }

    /**
     * "HH:mm" as milliseconds since midnight, so "07:30" gives 27,000,000.
     */
    public static long toMillis(String time) {
        String[] parts = time.split(":");
        // Only the first two parts are read, so "07:30:15" also gives 27,000,000. Fewer than two
        // parts throws ArrayIndexOutOfBoundsException, and a part that is not a number throws
        // NumberFormatException.
        return (Integer.parseInt(parts[0]) * 60L + Integer.parseInt(parts[1])) * 60000L;
    }

    /**
     * Whether the time of day of millis lies in the morning window, from the setting rows
     * MORNING_TIME_START to MORNING_TIME_END, both included.
     */
    public static boolean isMorning(Context context, long millis) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        Cursor cursor = db.rawQuery(" SELECT conf_name, conf_str_value FROM setting WHERE conf_name IN (?, ?) ",
                new String[]{"MORNING_TIME_START", "MORNING_TIME_END"});
        // A missing row leaves its bound at 0, which is midnight; with both rows missing, only
        // 00:00 matches.
        long start = 0, end = 0;
        while (cursor.moveToNext()) {
            if (cursor.getString(0).equals("MORNING_TIME_START")) {
                start = toMillis(cursor.getString(1));
            } else {
                end = toMillis(cursor.getString(1));
            }
        }
        cursor.close();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        // Seconds and milliseconds are dropped and the device time zone applies. So 07:59:59
        // counts as 07:59, and a window ending at "08:00" still includes 08:00:59.
        long time = (calendar.get(Calendar.HOUR_OF_DAY) * 60L + calendar.get(Calendar.MINUTE)) * 60000L;
        return time >= start && time <= end;
    }

    /**
     * 1 for mmHg, 2 for kPa; the PRESSURE_UNIT preference holds "0" for mmHg and "1" for kPa.
     */
    public static int getPressureUnit(Context context) {
        // String.valueOf accepts whatever type the preference returns; a stored value that is not
        // a whole number throws NumberFormatException.
        return Integer.parseInt(String.valueOf(PreferenceStore.getPreference(context, "PRESSURE_UNIT", "0"))) + 1;
    }

    /**
     * mmHg as a whole number, or in kPa (mmHg / 7.5) with one decimal.
     */
    public static String formatPressure(double mmHg, int unit) {
        // Any unit other than 2 gives mmHg. 120 mmHg in kPa is 120 / 7.5, shown as "16.0".
        // DecimalFormat rounds half-even, so 120.5 mmHg shows as "120".
        return unit == 2 ? new DecimalFormat("#0.0").format(mmHg / 7.5) : new DecimalFormat("###").format(mmHg);
    }

    /**
     * Whether the active network is connected.
     */
    public static boolean isOnline(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // With no active network the info is null, and the result is false.
        return info != null && info.isConnected();
    }

    /**
     * The trend chart's attributes, in the index order BPTrendChartView2 reads them.
     */
    public static final int[] BP_TREND_CHART_ATTRS = R.styleable.BPTrendChartView2;

    /**
     * The live measurement chart's attributes, in the index order BPMeasureView reads them.
     */
    public static final int[] ATTRS = R.styleable.BPMeasureView;

    public static int getUnit(Context context) {
        return getPressureUnit(context);
    }

    /**
     * A beat interval in seconds, "0.000".
     */
    public static String format(double value, Resources resources) {
        // 0.8 gives "0.800".
        return new DecimalFormat("0.000").format(value);
    }

    public static String format(double mmHg, int unit) {
        return formatPressure(mmHg, unit);
    }

    public static String format(String pattern, double value) {
        return new DecimalFormat(pattern).format(value);
    }

    public static String formatNumber(String pattern, double value) {
        return format(pattern, value);
    }

    /**
     * A share (0..1) as a whole percent, so 1/3 gives 33.
     */
    public static int round(double share) {
        // Math.round rounds halves up, so 0.125 gives 13.
        return (int) Math.round(share * 100);
    }
}
