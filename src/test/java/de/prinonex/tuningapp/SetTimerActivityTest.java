/*
 * Edits pedal curves in SetTimerActivity and checks the curve list stored under aSAVEARRAY. Each
 * edit selects a chart point and then flings it vertically to a target value; the save button
 * writes the result. An index of -1 opens a new curve, which saving appends, while a stored index
 * is saved back in its place.
 */
package de.prinonex.tuningapp;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.MotionEvent;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SetTimerActivityTest extends AppTestBase {

    private SetTimerActivity editor;

    /**
     * The editor as TimerActivity opens it.
     */
    private void open(int index) {
        Intent intent = new Intent(app, SetTimerActivity.class).putExtra("currentItemIndex", index);
        editor = Robolectric.buildActivity(SetTimerActivity.class, intent).setup().get();
    }

    /**
     * Flings the selected point to the chart's row for value.
     */
    private void flingTo(float value) {
        LineChart chart = editor.findViewById(R.id.editChartView);
        float top = chart.getYValueByTouchPoint(0, 0, YAxis.AxisDependency.RIGHT);
        // Two touch rows give the value at the top edge and the change per pixel. For example, a
        // top of 100 with -0.5 per pixel puts a target value of 80 at y = (80 - 100) / -0.5 = 40.
        float perPixel = chart.getYValueByTouchPoint(0, 1, YAxis.AxisDependency.RIGHT) - top;
        float y = (value - top) / perPixel;
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0);
        MotionEvent up = MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, y, 0);
        // The fling keeps x still and has only a vertical velocity of 3000.
        editor.onChartFling(down, up, 0, 3000);
    }

    private void save() {
        editor.findViewById(R.id.saveModeButton).performClick();
    }

    @Test
    public void movesAPointWithinItsNeighboursAndSavesANewCurve() {
        open(-1);
        editor.onValueSelected(new Entry(30, 2), 0, null);
        flingTo(80);
        save();
        // The flung value is held one step inside its neighbours: 80 is stored as 49, under the
        // next point's 50.
        assertEquals("[[0,10,49,50,70,100]]", stored(SPCredentialKey.aSAVEARRAY));

        open(-1);
        editor.onValueSelected(new Entry(30, 2), 0, null);
        flingTo(5);
        editor.onValueSelected(new Entry(100, 5), 0, null);
        flingTo(60);
        editor.onValueSelected(new Entry(0, 0), 0, null);
        flingTo(50);
        save();
        // The same rule gives 5 as 11 above 10 and 60 as 71 above 70, while the first point, flung
        // to 50, stays at 0; the new curve is appended after the first one.
        assertEquals("[[0,10,49,50,70,100],[0,10,11,50,70,71]]", stored(SPCredentialKey.aSAVEARRAY));
    }

    @Test
    public void savesAnEditedCurveInItsPlace() {
        SPCredentials.setStringForKey(app, SPCredentialKey.aSAVEARRAY, "[[0,10,30,50,70,100],[0,20,40,60,80,100]]");
        open(1);
        editor.onValueSelected(new Entry(60, 3), 0, null);
        flingTo(45);
        save();
        assertEquals("[[0,10,30,50,70,100],[0,20,40,45,80,100]]", stored(SPCredentialKey.aSAVEARRAY));
    }
}
