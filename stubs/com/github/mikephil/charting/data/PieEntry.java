// Stands in for MPAndroidChart's com.github.mikephil.charting.data.PieEntry (MPAndroidChart is not
// served by Maven Central): one slice of a pie, a value with a label.
package com.github.mikephil.charting.data;

public class PieEntry {

    private final float mValue;
    private final String mLabel;

    public PieEntry(float value, String label) {
        mValue = value;
        mLabel = label;
    }

    public float getValue() {
        return mValue;
    }

    public String getLabel() {
        return mLabel;
    }
}
