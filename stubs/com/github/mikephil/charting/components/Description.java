// Stands in for MPAndroidChart's com.github.mikephil.charting.components.Description (MPAndroidChart
// is not served by Maven Central): only whether the chart draws a description text.
package com.github.mikephil.charting.components;

public class Description {

    private boolean mEnabled = true;

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }
}
