/*
 * Limits how wide and tall a frame layout measures by shrinking the size in the parent's measure
 * spec to the maxWidth and maxHeight attributes, while keeping the spec's mode.
 */
package com.renvinia.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.renvinia.R;

public class MaxWidthFrameLayout extends FrameLayout {
    private static final String LOG = MaxWidthLinearLayout.class.getSimpleName();

    /**
     * Zero means no limit. An attribute left out of the XML yields Integer.MAX_VALUE, which is
     * never below a spec size, so that dimension is never capped.
     */
    private final int mMaxWidth;
    private final int mMaxHeight;

    public MaxWidthFrameLayout(Context context) {
        super(context);
        this.mMaxWidth = 0;
        this.mMaxHeight = 0;
    }

    public MaxWidthFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = this.getContext().obtainStyledAttributes(attrs, R.styleable.MaxWidthLinearLayout);
        this.mMaxWidth = a.getDimensionPixelSize(R.styleable.MaxWidthLinearLayout_maxWidth, Integer.MAX_VALUE);
        this.mMaxHeight = a.getDimensionPixelSize(R.styleable.MaxWidthLinearLayout_maxHeight, Integer.MAX_VALUE);
        a.recycle();
        Log.d(LOG, "duur");
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        // Only a positive limit smaller than the offered size applies. For example, an EXACTLY
        // 1200px spec with maxWidth 600 becomes EXACTLY 600, while an UNSPECIFIED spec reporting
        // size 0 is left unchanged.
        if (mMaxWidth > 0 && mMaxWidth < widthSize) {
            int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(mMaxWidth, widthMode);
        }

        if (mMaxHeight > 0 && mMaxHeight < heightSize) {
            int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(mMaxHeight, heightMode);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
