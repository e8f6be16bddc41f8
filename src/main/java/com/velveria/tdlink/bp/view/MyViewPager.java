/*
 * Only forwards the inflation constructor to TabPager, so it behaves exactly as TabPager does.
 */
package com.velveria.tdlink.bp.view;

import android.content.Context;
import android.util.AttributeSet;

import app.widget.TabPager;

/**
 * The Data tab's record pager (record_view_pager).
 */
public class MyViewPager extends TabPager {
    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
