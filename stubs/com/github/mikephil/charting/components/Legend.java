// Stands in for MPAndroidChart's com.github.mikephil.charting.components.Legend (MPAndroidChart is
// not served by Maven Central): only whether the chart draws a legend, and its text colour.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class Legend {

    private boolean mEnabled = true;
    private int mTextColor = Color.BLACK;

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public void setTextColor(int textColor) {
        mTextColor = textColor;
    }
}
