// Stands in for MPAndroidChart's com.github.mikephil.charting.data.PieDataSet (MPAndroidChart is not
// served by Maven Central): the entries of a pie with the drawing settings the app sets.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

public class PieDataSet {

    public enum ValuePosition {
        INSIDE_SLICE,
        OUTSIDE_SLICE
    }

    private final List<PieEntry> mEntries;
    private final String mLabel;
    private List<Integer> mColors = new ArrayList<>();
    private boolean mDrawValues = true;
    private ValuePosition mXValuePosition = ValuePosition.INSIDE_SLICE;
    private ValueFormatter mValueFormatter;
    private float mValueLinePart1Length = 0.3f;
    private float mValueLinePart2Length = 0.4f;
    private int mValueLineColor = Color.BLACK;
    private int mValueTextColor = Color.BLACK;
    private float mSelectionShift = 18f;
    private float mValueTextSize = 17f;

    public PieDataSet(List<PieEntry> entries, String label) {
        mEntries = entries != null ? entries : new ArrayList<PieEntry>();
        mLabel = label;
        mColors.add(Color.rgb(140, 234, 255));
    }

    public List<PieEntry> getEntries() {
        return mEntries;
    }

    public String getLabel() {
        return mLabel;
    }

    public List<Integer> getColors() {
        return mColors;
    }

    public void setColors(List<Integer> colors) {
        mColors = colors;
    }

    /**
     * The colour of entry i; the colours repeat when there are more entries than colours.
     */
    public int getColor(int index) {
        // With no colours this stub gives gray, while MPAndroidChart takes the index modulo the
        // list size, so an empty list throws there.
        if (mColors == null || mColors.isEmpty()) {
            return Color.GRAY;
        }
        return mColors.get(index % mColors.size());
    }

    public boolean isDrawValuesEnabled() {
        return mDrawValues;
    }

    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }

    public ValuePosition getXValuePosition() {
        return mXValuePosition;
    }

    public void setXValuePosition(ValuePosition xValuePosition) {
        mXValuePosition = xValuePosition;
    }

    public ValueFormatter getValueFormatter() {
        // An unset formatter gives null in this stub, while MPAndroidChart hands back its default
        // formatter.
        return mValueFormatter;
    }

    public void setValueFormatter(ValueFormatter valueFormatter) {
        mValueFormatter = valueFormatter;
    }

    public float getValueLinePart1Length() {
        return mValueLinePart1Length;
    }

    public void setValueLinePart1Length(float length) {
        mValueLinePart1Length = length;
    }

    public float getValueLinePart2Length() {
        return mValueLinePart2Length;
    }

    public void setValueLinePart2Length(float length) {
        mValueLinePart2Length = length;
    }

    public int getValueLineColor() {
        return mValueLineColor;
    }

    public void setValueLineColor(int color) {
        mValueLineColor = color;
    }

    public int getValueTextColor() {
        return mValueTextColor;
    }

    public void setValueTextColor(int color) {
        mValueTextColor = color;
    }

    public float getSelectionShift() {
        return mSelectionShift;
    }

    public void setSelectionShift(float shift) {
        // This stub stores the shift as given, while MPAndroidChart converts it from dp to pixels.
        mSelectionShift = shift;
    }

    public float getValueTextSize() {
        return mValueTextSize;
    }

    public void setValueTextSize(float size) {
        // This stub stores the size as given, while MPAndroidChart converts it from dp to pixels.
        mValueTextSize = size;
    }
}
