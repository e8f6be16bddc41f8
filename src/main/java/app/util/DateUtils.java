/*
 * Date helpers: today returns midnight of the current day, clearTime zeroes a calendar's time of
 * day, and formatDate builds a display string from the device's date-format setting. formatDate
 * reshapes that pattern for some manufacturers, removes the weekday, adds Chinese year, month and
 * day suffixes when the pattern has a month name, and can append the system time format.
 */
package app.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class DateUtils {
    /**
     * Midnight at the start of the current day, in the default time zone.
     */
    public static Date today() {
        Calendar cal;

        cal = Calendar.getInstance();
        DateUtils.clearTime(cal);
        return cal.getTime();
    }

    public static String formatDate(Context context, Locale locale, Date date, boolean displayTime) {
        String pattern;
        SimpleDateFormat f;

        String y;
        String m;
        String d;
        FieldPosition yearPos;
        FieldPosition monthPos;
        FieldPosition dayPos;
        StringBuffer buf;
        SimpleDateFormat f1;

        SimpleDateFormat f0;

        // The system date_format setting is tried first. If it is unset, empty or rejected by
        // SimpleDateFormat, the default short date format is used below, and its localized pattern
        // takes the place of the setting.
        pattern = Settings.System.getString(context.getContentResolver(), "date_format");
        f = null;
        if (!TextUtils.isEmpty(pattern)) {
            try {
                f = new SimpleDateFormat(pattern, locale);
            } catch (IllegalArgumentException e) {
                // invalid system pattern, the default date format is used instead
            }
        }
        if (f == null) {
            f = (SimpleDateFormat)DateFormat.getDateFormat(context);
            pattern = f.toLocalizedPattern();
        }

        // use slashes as date separators on Samsung and Sony devices
        final String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.US);
        if (manufacturer.contains("samsung") || manufacturer.contains("sony")) {
            f.applyLocalizedPattern(pattern.replace("-", "/"));
        }

        // drop the day of the week
        if (pattern.contains(", EE")) {
            f.applyLocalizedPattern(pattern.replace(", EE", ""));
        }
        if (pattern.contains("EE, ")) {
            f.applyLocalizedPattern(pattern.replace("EE, ", ""));
        }

        // take the characters that follow year, month and day in the full Chinese date format
        if (pattern.contains("MMM") && locale.getLanguage().equals(Locale.CHINESE.getLanguage())) {
            // The full-style Chinese format is run three times, each time with a FieldPosition
            // that records where one field ends, and the single character right after each field
            // is taken as its suffix. Each run gives the same text, so the positions from the
            // first two runs still fit the text left in buf by the last run. A field that ends the
            // text would make substring throw.
            f0 = (SimpleDateFormat)java.text.DateFormat.getDateInstance(java.text.DateFormat.FULL, locale);

            buf = new StringBuffer();
            yearPos = new FieldPosition(java.text.DateFormat.YEAR_FIELD);
            monthPos = new FieldPosition(java.text.DateFormat.MONTH_FIELD);
            dayPos = new FieldPosition(java.text.DateFormat.DATE_FIELD);

            f0.format(date, buf, yearPos);
            buf.delete(0, buf.length());

            f0.format(date, buf, monthPos);
            buf.delete(0, buf.length());

            f0.format(date, buf, dayPos);

            y = buf.substring(yearPos.getEndIndex(), yearPos.getEndIndex()+1);
            m = buf.substring(monthPos.getEndIndex(), monthPos.getEndIndex()+1);
            d = buf.substring(dayPos.getEndIndex(), dayPos.getEndIndex()+1);

            // MMM becomes a numeric M followed by the month suffix; the year and the whole day
            // field (d or dd) also get their suffixes.
            f.applyLocalizedPattern(f.toLocalizedPattern().replace("yyyy", "yyyy"+y).replace("MMM", "M"+m).replaceAll("d+", "$0"+d));
        }

        // E.g. a date pattern yyyy/MM/dd and a time pattern HH:mm combine into yyyy/MM/dd HH:mm.
        if (displayTime) {
            f1 = (SimpleDateFormat)DateFormat.getTimeFormat(context);
            f.applyLocalizedPattern(f.toLocalizedPattern() + " " + f1.toLocalizedPattern());
        }

        return f.format(date);
    }

    /**
     * Sets HOUR_OF_DAY, the 24-hour field, so the result is midnight whatever the AM/PM state; the
     * date fields keep their values.
     */
    public static void clearTime(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }
}
