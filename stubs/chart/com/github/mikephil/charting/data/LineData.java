// Stand-in for the chart library's 2.x API (stubs/chart): only what SetTimerActivity calls.
package com.github.mikephil.charting.data;

import java.util.List;

/**
 * The x labels (one per x index) and the single data set.
 */
public class LineData {

    private final List<String> xVals;
    private final LineDataSet dataSet;

    public LineData(List<String> xVals, LineDataSet dataSet) {
        this.xVals = xVals;
        this.dataSet = dataSet;
    }

    public List<String> getXVals() {
        return xVals;
    }

    public LineDataSet getDataSet() {
        return dataSet;
    }
}
