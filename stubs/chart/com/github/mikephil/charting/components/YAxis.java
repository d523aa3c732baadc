// Stand-in for the chart library's 2.x API (stubs/chart): only what SetTimerActivity calls.
package com.github.mikephil.charting.components;

/**
 * A value axis from 0 to its maximum; without setAxisMaxValue the chart uses its largest value.
 */
public class YAxis extends AxisBase {

    public enum AxisDependency { LEFT, RIGHT }

    private float axisMaxValue = Float.NaN;

    /** No zero line is drawn. */
    public void setDrawZeroLine(boolean enabled) {
    }

    public void setAxisMaxValue(float axisMaxValue) {
        this.axisMaxValue = axisMaxValue;
    }

    /** The set maximum, or NaN if none was set. */
    public float getAxisMaxValue() {
        return axisMaxValue;
    }
}
