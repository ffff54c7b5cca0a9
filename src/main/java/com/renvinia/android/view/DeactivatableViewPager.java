/*
 * ViewPager whose swipe paging can be switched off. When disabled, it never intercepts touches, so
 * child views still receive them. Any touch that reaches the pager itself is consumed without
 * changing pages.
 */
package com.renvinia.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class DeactivatableViewPager extends ViewPager
{
    private boolean mIsHorizontalScrollEnabled = true;

    public DeactivatableViewPager(Context context)
    {
        super(context);
    }

    public DeactivatableViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public boolean isHorizontalScrollEnabled()
    {
        return mIsHorizontalScrollEnabled;
    }

    public void setHorizontalScrollEnabled(boolean isHorizontalScrollEnabled)
    {
        mIsHorizontalScrollEnabled = isHorizontalScrollEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // when scrolling is disabled the event is consumed without paging
        return mIsHorizontalScrollEnabled ? super.onTouchEvent(ev) : true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // Returning false leaves the gesture to child views instead of starting a page drag.
        return mIsHorizontalScrollEnabled ? super.onInterceptTouchEvent(ev) : false;
    }
}
