// Stand-in for the chart library's 2.x API (stubs/chart): only what SetTimerActivity calls.
package com.github.mikephil.charting.listener;

/**
 * Holds the gesture kinds LineChart reports to OnChartGestureListener.
 */
public final class ChartTouchListener {

    public enum ChartGesture { NONE, SINGLE_TAP, FLING }

    private ChartTouchListener() {
    }
}
