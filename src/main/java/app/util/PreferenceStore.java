/*
 * Stores and reads single values in one private SharedPreferences file. The typed putter or getter
 * is chosen from the runtime class of the value or the default, and only Boolean, Float, Integer,
 * Long and String are handled.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class PreferenceStore {
    /**
     * Every read and write goes to this one file name in MODE_PRIVATE.
     */
    private static final String PREFS_NAME = "com.velveria.tdlink.bp_preferences";

    public static void putPreference(Context ctx, String name, Object value) {
        SharedPreferences.Editor p;

        if (value instanceof Boolean) {
            p = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(name, ((Boolean)value).booleanValue());
        } else if (value instanceof Float) {
            p = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putFloat(name, ((Float)value).floatValue());
        } else if (value instanceof Integer) {
            p = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(name, ((Integer)value).intValue());
        } else if (value instanceof Long) {
            p = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putLong(name, ((Long)value).longValue());
        } else if (value instanceof String) {
            p = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(name, (String)value);
        } else {
            // Reached for a null value or any unhandled type such as Double, before anything is
            // written. On the other paths commit writes the change to disk synchronously.
            throw new RuntimeException("Save fail");
        } p.commit();
    }

    public static Object getPreference(Context ctx, String name, Object defVal) {
        try {
            // The class must match exactly. A null defVal makes getClass throw, and the catch
            // below then returns that null.
            if (defVal.getClass() == Boolean.class) {
                return Boolean.valueOf(ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(name, ((Boolean)defVal).booleanValue()));
            } else if (defVal.getClass() == Float.class) {
                return Float.valueOf(ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getFloat(name, ((Float)defVal).floatValue()));
            } else if (defVal.getClass() == Integer.class) {
                return Integer.valueOf(ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(name, ((Integer)defVal).intValue()));
            } else if (defVal.getClass() == Long.class) {
                return Long.valueOf(ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong(name, ((Long)defVal).longValue()));
            } else if (defVal.getClass() == String.class) {
                return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(name, (String)defVal);
            }
        } catch (Exception e) {
            // A stored value of another type makes the typed getter throw ClassCastException,
            // which is caught here, e.g. an Integer 5 read with a default of 0L returns 0L.
            return defVal;
        }

        // Reached when defVal is not null but is of an unhandled type.
        throw new RuntimeException("Restore fail");
    }
}
