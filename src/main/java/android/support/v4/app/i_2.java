/*
 * Stateless static helpers used by callers for a preference read, string building, list appends
 * during parsing and a few int-to-value mappings; none keeps state, so any order of calls works.
 */
package android.support.v4.app;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.util.PreferenceStore;

/**
 * The app's R8 helper statics: calls and unboxed-enum mappings that R8 moved out of their callers
 * into this class.
 */
public final class i_2 {
    /** The Boolean preference stored under key, or def. */
    public static boolean booleanPreference(Context ctx, String key, Boolean def) {
        // The cast expects a Boolean back; another stored type throws ClassCastException, and a
        // null result throws NullPointerException on unboxing.
        return ((Boolean) PreferenceStore.getPreference(ctx, key, def)).booleanValue();
    }

    /** Appends n to sb, e.g. "BLE_PAIRED_METER_ADDR_" and 2 give "BLE_PAIRED_METER_ADDR_2". */
    public static String appendNumber(int n, StringBuilder sb) {
        // sb is changed in place, so a builder passed twice carries both numbers.
        sb.append(n);
        return sb.toString();
    }

    public static String concat(String a, String b) {
        return a + b;
    }

    /** Adds the centre pos + half of an axis label. */
    public static void addCentre(int pos, int half, ArrayList<Float> out) {
        // The sum is taken in int before boxing, so 10 and 5 give 15.0, and an int overflow wraps
        // before the Float is made.
        out.add(Float.valueOf(pos + half));
    }

    /** One step of a list parse: adds part as an Integer and returns the next index. */
    public static int addInteger(String part, List<Integer> out, int index, int step) {
        // A part that is not a number throws NumberFormatException before the index advances, so
        // the caller's index is left unchanged.
        out.add(Integer.valueOf(part));
        return index + step;
    }

    /** The m_type code of a record kind; kind 2 (blood pressure) is stored as 2. */
    public static int measureType(int kind) {
        return kind;
    }

    /** Hours after a meal for the eat-time index: 1 gives 0.5, 2 gives 1.0, 3 gives 2.0. */
    public static float hoursAfterMeal(int index) {
        // Any other index, including 0 or a negative one, falls through to 2.0.
        switch (index) {
            case 1: return 0.5f;
            case 2: return 1.0f;
            default: return 2.0f;
        }
    }

    /**
     * The score stored for a reading's limit. The mapping is not in the code; the limit itself is
     * stored (chosen).
     */
    public static double limitScore(int limit) {
        return limit;
    }

    /** The camera facing name: 1 is BACK, 2 is FRONT. */
    public static String facingName(int facing) {
        // Any value other than 1, including 0, gives "FRONT".
        return facing == 1 ? "BACK" : "FRONT";
    }
}
