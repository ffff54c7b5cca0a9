// Stands in for MPAndroidChart's com.github.mikephil.charting.formatter.ValueFormatter (MPAndroidChart
// is not served by Maven Central): only the member the app uses. Turns a value into its label.
package com.github.mikephil.charting.formatter;

public abstract class ValueFormatter {

    public String getFormattedValue(float value) {
        return String.valueOf(value);
    }
}
