/*
 * Draws a tree connector in the theme's secondary text color with a 1dp stroke. It draws a
 * vertical line from the top edge to the center and a horizontal line from the center to the right
 * edge. Unless turned off, a second vertical line continues from the center to the bottom edge.
 * With that bottom branch the shape is ├; without it the shape is └.
 */
package com.renvinia.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.renvinia.CLZUtils;

public class AddAutoTreeBranchView extends View {

    private boolean mDrawBottomBranch = true;

    private Paint   mPaint            = null;

    public AddAutoTreeBranchView(Context context)
    {
        super(context);
        init();
    }

    public AddAutoTreeBranchView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public AddAutoTreeBranchView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Takes effect on the next draw; no invalidate() is issued here.
     */
    public void setDrawBottomBranch(boolean bool)
    {
        mDrawBottomBranch = bool;
    }

    private void init()
    {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        TypedValue theme = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.textColorSecondary, theme, true);

        // theme.data from the resolved attribute is used directly as the paint color.
        mPaint.setColor(theme.data);
        mPaint.setStrokeWidth(CLZUtils.convertDpToPixel(1f));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        float centerX = canvas.getWidth() / 2f;
        float centerY = canvas.getHeight() / 2f;

        canvas.drawLine(centerX, 0, centerX, centerY, mPaint);
        canvas.drawLine(centerX, centerY, canvas.getWidth(), centerY, mPaint);

        if (mDrawBottomBranch) {
            canvas.drawLine(centerX, centerY, centerX, canvas.getHeight(), mPaint);
        }
    }

}
