// Stand-in for the chart library's 2.x API (stubs/chart): only what SetTimerActivity calls.
package com.github.mikephil.charting.components;

/**
 * The legend is never drawn.
 */
public class Legend {

    public void setEnabled(boolean enabled) {
    }
}
