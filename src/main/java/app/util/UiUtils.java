/*
 * Small UI helpers: converting a dimension to pixels, dismissing a dialog found by tag, reading
 * the display size into a map, and showing or hiding the soft keyboard.
 */
package app.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.HashMap;

public final class UiUtils {
    /**
     * E.g. 16 with TypedValue.COMPLEX_UNIT_DIP on a display with density 2.0 gives 32.0 pixels.
     */
    public static float toPixels(float value, int unit, Context c) {
        return TypedValue.applyDimension(unit, value, c.getResources().getDisplayMetrics());
    }

    public static void dismissDialogByTag(android.support.v4.app.h_2 fm, String tag) {
        android.support.v4.app.d_2 f;
        android.support.v4.app.j_2 fmImpl;

        // Nothing happens when no entry matches the tag.
        if ((f = (android.support.v4.app.d_2)fm.a(tag)) != null) {
            f.T(true);

            fmImpl = (android.support.v4.app.j_2)fm;
            fmImpl.H();
        }
    }

    /**
     * Display.getSize needs API level 13.
     */
    @TargetApi(13)
    public static HashMap getScreenSize(Context c) {
        Point p;
        HashMap m;

        int h;
        int w;

        p = new Point();
        ((WindowManager)c.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(p);

        w = p.x;
        h = p.y;

        // The keys SCREEN_HEIGHT and SCREEN_WIDTH map to the default display's size in pixels as
        // Integer values.
        m = new HashMap();
        m.put("SCREEN_HEIGHT", Integer.valueOf(h));
        m.put("SCREEN_WIDTH", Integer.valueOf(w));

        return m;
    }

    public static void toggleKeyboard(android.support.v4.app.f_2 activity, EditText e, int vis) {
        InputMethodManager imm;
        imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // VISIBLE shows the keyboard implicitly for e; INVISIBLE and GONE hide it through e's
        // window token; any other value does nothing.
        switch (vis) {
            case View.VISIBLE: imm.showSoftInput(e, InputMethodManager.SHOW_IMPLICIT); break;
            case View.INVISIBLE:
            case View.GONE: imm.hideSoftInputFromWindow(e.getWindowToken(), 0); break;
        }
    }
}
