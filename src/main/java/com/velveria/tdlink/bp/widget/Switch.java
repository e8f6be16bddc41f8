/*
 * Only forwards the inflation constructor, so it behaves as android.widget.Switch, whose simple
 * name it shadows inside this package.
 */
package com.velveria.tdlink.bp.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's on/off switch, inflated from layouts: the start dialog's average switch and the
 * settings' auto-delete and auto-upload switches.
 */
public class Switch extends android.widget.Switch {
    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
