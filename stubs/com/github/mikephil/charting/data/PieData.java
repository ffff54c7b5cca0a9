// Stands in for MPAndroidChart's com.github.mikephil.charting.data.PieData (MPAndroidChart is not
// served by Maven Central): the data set a PieChart draws.
package com.github.mikephil.charting.data;

public class PieData {

    private final PieDataSet mDataSet;
    private boolean mHighlightEnabled = true;

    public PieData(PieDataSet dataSet) {
        mDataSet = dataSet;
    }

    public PieDataSet getDataSet() {
        return mDataSet;
    }

    public boolean isHighlightEnabled() {
        return mHighlightEnabled;
    }

    public void setHighlightEnabled(boolean enabled) {
        mHighlightEnabled = enabled;
    }
}
