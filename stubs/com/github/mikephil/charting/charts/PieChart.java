// Stands in for MPAndroidChart's com.github.mikephil.charting.charts.PieChart (MPAndroidChart is not
// served by Maven Central): only the members the app calls. It draws a plain pie on the canvas: one
// slice per entry in the data set's colours, starting at the rotation angle and going clockwise,
// with "label value" texts next to the slices (outside, on a short line, for OUTSIDE_SLICE).
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.List;

public class PieChart extends View {

    /**
     * The description and legend can only be configured here; onDraw never draws either, whereas
     * MPAndroidChart draws both when they are enabled.
     */
    private final Description mDescription = new Description();
    private final Legend mLegend = new Legend();
    private PieData mData;
    private boolean mUsePercentValues = false;
    private boolean mDrawHole = true;
    private float mRotationAngle = 270f;
    private float mEntryLabelTextSizeDp = 13f;

    private final Paint mSlicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mPieRect = new RectF();

    public PieChart(Context context) {
        super(context);
        init();
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mSlicePaint.setStyle(Paint.Style.FILL);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(dp(1));
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public PieData getData() {
        return mData;
    }

    public void setData(PieData data) {
        mData = data;
        invalidate();
    }

    public void setUsePercentValues(boolean enabled) {
        mUsePercentValues = enabled;
    }

    public boolean isDrawHoleEnabled() {
        return mDrawHole;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        mDrawHole = enabled;
    }

    public float getRotationAngle() {
        return mRotationAngle;
    }

    public void setRotationAngle(float angle) {
        mRotationAngle = angle;
    }

    public void setEntryLabelTextSize(float sizeDp) {
        mEntryLabelTextSizeDp = sizeDp;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Without data this stub draws nothing, whereas MPAndroidChart's charts draw their no-data
        // text.
        if (mData == null || mData.getDataSet() == null) {
            return;
        }
        PieDataSet dataSet = mData.getDataSet();
        List<PieEntry> entries = dataSet.getEntries();

        float total = 0f;
        for (PieEntry entry : entries) {
            total += Math.max(0f, entry.getValue());
        }
        if (total <= 0f) {
            return;
        }

        boolean outside = dataSet.getXValuePosition() == PieDataSet.ValuePosition.OUTSIDE_SLICE;
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float centerX = getPaddingLeft() + width / 2f;
        float centerY = getPaddingTop() + height / 2f;
        // Labels outside the slices need room: the pie then takes a smaller share of the view.
        float radius = Math.min(width, height) / 2f * (outside ? 0.6f : 0.95f);
        mPieRect.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);

        float angle = mRotationAngle;
        for (int i = 0; i < entries.size(); i++) {
            float sweep = Math.max(0f, entries.get(i).getValue()) / total * 360f;
            mSlicePaint.setColor(dataSet.getColor(i));
            canvas.drawArc(mPieRect, angle, sweep, true, mSlicePaint);
            angle += sweep;
        }

        // Only the hole is drawn; MPAndroidChart also draws a translucent circle around the hole
        // by default.
        if (mDrawHole) {
            mSlicePaint.setColor(0xFFFFFFFF);
            canvas.drawCircle(centerX, centerY, radius * 0.5f, mSlicePaint);
        }

        drawLabels(canvas, dataSet, entries, total, outside, centerX, centerY, radius);
    }

    private void drawLabels(Canvas canvas, PieDataSet dataSet, List<PieEntry> entries, float total, boolean outside,
                            float centerX, float centerY, float radius) {
        mTextPaint.setColor(dataSet.getValueTextColor());
        // One paint serves both the entry label and the value, at the larger of the two sizes and
        // in the value text colour, whereas MPAndroidChart draws entry labels and values with
        // separate paints, sizes and colours.
        mTextPaint.setTextSize(dp(Math.max(mEntryLabelTextSizeDp, dataSet.getValueTextSize())));
        mLinePaint.setColor(dataSet.getValueLineColor());
        ValueFormatter formatter = dataSet.getValueFormatter();

        float angle = mRotationAngle;
        for (PieEntry entry : entries) {
            float sweep = Math.max(0f, entry.getValue()) / total * 360f;
            double middle = Math.toRadians(angle + sweep / 2f);
            angle += sweep;
            if (sweep <= 0f) {
                continue;
            }

            float value = mUsePercentValues ? entry.getValue() / total * 100f : entry.getValue();
            StringBuilder text = new StringBuilder();
            if (entry.getLabel() != null && !entry.getLabel().isEmpty()) {
                text.append(entry.getLabel());
            }
            if (dataSet.isDrawValuesEnabled()) {
                if (text.length() > 0) {
                    text.append(' ');
                }
                text.append(formatter != null ? formatter.getFormattedValue(value) : String.valueOf(value));
            }

            float cos = (float) Math.cos(middle);
            float sin = (float) Math.sin(middle);
            if (outside) {
                float lineStart = radius;
                float lineBend = radius * (1f + dataSet.getValueLinePart1Length() * 0.5f);
                float bendX = centerX + cos * lineBend;
                float bendY = centerY + sin * lineBend;
                float endX = bendX + (cos >= 0 ? 1 : -1) * radius * dataSet.getValueLinePart2Length() * 0.3f;
                canvas.drawLine(centerX + cos * lineStart, centerY + sin * lineStart, bendX, bendY, mLinePaint);
                canvas.drawLine(bendX, bendY, endX, bendY, mLinePaint);
                mTextPaint.setTextAlign(cos >= 0 ? Paint.Align.LEFT : Paint.Align.RIGHT);
                float gap = dp(2) * (cos >= 0 ? 1 : -1);
                canvas.drawText(text.toString(), endX + gap, bendY + mTextPaint.getTextSize() / 3f, mTextPaint);
            } else {
                mTextPaint.setTextAlign(Paint.Align.CENTER);
                float textRadius = radius * 0.65f;
                canvas.drawText(text.toString(), centerX + cos * textRadius, centerY + sin * textRadius, mTextPaint);
            }
        }
    }
}
