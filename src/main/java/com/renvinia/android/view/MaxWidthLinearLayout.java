/*
 * Lowers the size in the measure specs before LinearLayout measures, so the layout and its
 * children are measured inside the cap.
 */
package com.renvinia.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.renvinia.R;

/**
 * LinearLayout that caps its measured width and height at the maxWidth and maxHeight attributes.
 */
public class MaxWidthLinearLayout extends LinearLayout {

    private final int mMaxWidth;
    private final int mMaxHeight;

    public MaxWidthLinearLayout(Context context) {
        super(context);
        // Zero turns both caps off, because onMeasure only applies positive values.
        this.mMaxWidth = 0;
        this.mMaxHeight = 0;
    }

    public MaxWidthLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = this.getContext().obtainStyledAttributes(attrs, R.styleable.MaxWidthLinearLayout);
        // A missing attribute defaults to Integer.MAX_VALUE, which is never below a spec size, so
        // that side stays uncapped.
        this.mMaxWidth = a.getDimensionPixelSize(R.styleable.MaxWidthLinearLayout_maxWidth, Integer.MAX_VALUE);
        this.mMaxHeight = a.getDimensionPixelSize(R.styleable.MaxWidthLinearLayout_maxHeight, Integer.MAX_VALUE);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        if (mMaxWidth > 0 && mMaxWidth < widthSize) {
            // The mode is kept. For example, an AT_MOST 1000 spec with a cap of 600 becomes
            // AT_MOST 600, and an EXACTLY 1000 spec becomes EXACTLY 600.
            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(mMaxWidth, View.MeasureSpec.getMode(widthMeasureSpec));
        }
        if (mMaxHeight > 0 && mMaxHeight < heightSize) {
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(mMaxHeight, View.MeasureSpec.getMode(heightMeasureSpec));
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
