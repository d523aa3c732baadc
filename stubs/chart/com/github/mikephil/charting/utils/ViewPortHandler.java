// Stand-in for the chart library's 2.x API (stubs/chart): only what SetTimerActivity calls.
package com.github.mikephil.charting.utils;

/**
 * Passed to ValueFormatter only; it holds nothing.
 */
public class ViewPortHandler {
}
