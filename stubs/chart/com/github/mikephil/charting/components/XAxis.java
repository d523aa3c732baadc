// Stand-in for the chart library's 2.x API (stubs/chart): only what SetTimerActivity calls.
package com.github.mikephil.charting.components;

/**
 * The x axis; it is never drawn.
 */
public class XAxis extends AxisBase {
}
