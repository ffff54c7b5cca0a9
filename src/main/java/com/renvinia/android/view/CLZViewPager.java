package com.renvinia.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager for the detail pages. Multi-touch gestures inside the web pages can hand the pager a
 * pointer index it no longer knows, which makes ViewPager throw; such events are dropped.
 */
public class CLZViewPager extends ViewPager {

    public CLZViewPager(Context context) {
        super(context);
    }

    public CLZViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
