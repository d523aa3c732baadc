/*
 * Lets the user edit a six-point curve of values on a line chart and stores it as one item in a
 * JSON array of arrays kept under the aSAVEARRAY key. onCreate reads the intent's item index and,
 * for an existing item, copies its stored values over the defaults. onPostResume draws the chart.
 * Selecting a point makes onValueSelected compute the range that point may move in, and a fling
 * then moves it within that range. The save button rounds the values, appends or replaces the item
 * in the stored array, writes it back and closes the screen.
 */
package de.prinonex.tuningapp;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SetTimerActivity extends AppCompatActivity implements OnChartValueSelectedListener, OnChartGestureListener, View.OnClickListener {

    /**
     * Points to defaultEntryArray after onCreate, so edits change that array too. Each activity
     * instance has its own copy of the defaults.
     */
    private float[] entryArray;
    private float[] defaultEntryArray = {0, 10, 30, 50, 70, 100};
    /**
     * Allowed range for the selected point, set in onValueSelected and used to clamp in
     * onChartFling.
     */
    private float minimumValue = 0, maximumValue = 100;
    /**
     * Taken from the intent in onCreate; a negative value means save appends a new item instead of
     * replacing one.
     */
    private int currentItemIndex;
    /**
     * Null whenever no movable point is selected; onChartFling does nothing while it is null.
     */
    private Entry selectedEntry;
    private LineChart lineChartView;
    private Button saveModeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // call parent
        super.onCreate(savedInstanceState);

        // use layout
        setContentView(R.layout.activity_set_timer);

        // get line chart
        lineChartView = findViewById(R.id.editChartView);

        // save button
        saveModeButton = findViewById(R.id.saveModeButton);
        // Routes the save button to onClick.
        saveModeButton.setOnClickListener(this);

        // init line chart
        lineChartView.setOnChartGestureListener(this);
        lineChartView.setOnChartValueSelectedListener(this);
        // Zoom and scaling are turned off, so touches on the chart only select points or fling.
        lineChartView.setPinchZoom(false);
        lineChartView.setDoubleTapToZoomEnabled(false);
        lineChartView.setScaleEnabled(false);
        // Blank text keeps the chart empty until onPostResume sets the data.
        lineChartView.setNoDataText("");

        lineChartView.setDescription("");
        lineChartView.getLegend().setEnabled(false); // Hide the legend

        lineChartView.getAxisLeft().setEnabled(false);

        // Only the right axis is shown, and onChartFling reads touch values against this same
        // axis.
        lineChartView.getAxisRight().setDrawLabels(true);
        lineChartView.getAxisRight().setTextColor(ContextCompat.getColor(this, android.R.color.white));
        lineChartView.getAxisRight().setDrawGridLines(false);
        lineChartView.getAxisRight().setDrawZeroLine(false);
        lineChartView.getAxisRight().setDrawAxisLine(false);

        lineChartView.getXAxis().setDrawLabels(false);
        lineChartView.getXAxis().setDrawGridLines(false);
        lineChartView.getXAxis().setDrawAxisLine(false);


        // set default array
        entryArray = defaultEntryArray;

        // get index of the edited item, negative for a new one
        currentItemIndex = getIntent().getIntExtra("currentItemIndex", -1);

        // if existing item, set values
        if (currentItemIndex >= 0) {

            // get saved array
            String saveArrayString = SPCredentials.getStringForKey(this, SPCredentialKey.aSAVEARRAY);
            // With no stored string the default curve stays in place.
            if (saveArrayString != null) {

                // init stuff
                JSONArray saveArray;

                // parse data
                try {

                    // parse array
                    saveArray = new JSONArray(saveArrayString);

                    // get current values
                    JSONArray valuesArray = saveArray.getJSONArray(currentItemIndex);
                    // getJSONArray throws JSONException rather than returning null when the index
                    // is out of range or the element is not an array, so those cases end in the
                    // catch with the defaults kept.
                    if (valuesArray != null) {

                        // loop through all values
                        for (int i = 0; i < valuesArray.length(); i++) {

                            // get value
                            float currentValue = valuesArray.getInt(i);

                            // set as entry
                            entryArray[i] = currentValue;
                        }
                    }

                } catch (JSONException e) {
                    // If parsing stops partway, values already copied stay and the rest keep their
                    // defaults.
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onPostResume() {
        // Runs on every resume and redraws the chart from entryArray.
        super.onPostResume();

        // refresh chart data
        setChartDataPoints(entryArray);
    }

    private void setChartDataPoints(float[] prefsDataPoints) {

        // set data points
        List<Entry> entries = new ArrayList<>();
        List<String> lineChartDataNames = new ArrayList<>();

        // Each value becomes an Entry whose x-index is its position. Each point also gets one
        // empty x label, because LineData takes a label list of the same length.
        for (int i = 0; i < prefsDataPoints.length; i++) {
            entries.add(new Entry(prefsDataPoints[i], i));
            lineChartDataNames.add("");
        }

        LineDataSet lineChartDataSet = new LineDataSet(entries, "");
        lineChartDataSet.setColor(ContextCompat.getColor(this, R.color.colorAccent));
        lineChartDataSet.setValueTextColor(ContextCompat.getColor(this, android.R.color.white));
        lineChartDataSet.setValueTextSize(12);
        lineChartDataSet.setCircleColor(ContextCompat.getColor(this, R.color.colorAccent));
        lineChartDataSet.setCircleColorHole(ContextCompat.getColor(this, android.R.color.white));
        lineChartDataSet.setHighLightColor(ContextCompat.getColor(this, android.R.color.white));
        lineChartDataSet.setCircleRadius(8.5f);
        lineChartDataSet.setCircleHoleRadius(6.0f);
        lineChartDataSet.setDrawHorizontalHighlightIndicator(true);
        lineChartDataSet.setDrawVerticalHighlightIndicator(false);

        // custom value formatter class
        lineChartDataSet.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                // Labels show whole numbers, for example 49.6 as "50", which is the value save
                // will store.
                return String.valueOf(Math.round(value));
            }
        });

        // set data
        LineData lineChartData = new LineData(lineChartDataNames, lineChartDataSet);
        lineChartView.setData(lineChartData);
        // Fixes the top of both axes at 100, the highest value a point can take.
        lineChartView.getAxisLeft().setAxisMaxValue(100f);
        lineChartView.getAxisRight().setAxisMaxValue(100f);

        // update chart
        lineChartView.notifyDataSetChanged();
        lineChartView.invalidate();
    }

    @Override
    public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {

        // min / max values
        if (e.getXIndex() != 0 && e.getXIndex() != 6) {
            // Points 1 to 4 must stay strictly between their neighbours. With the defaults,
            // selecting point 2 (30) gives minimum 11 (10 + 1) and maximum 49 (50 − 1).
            if (e.getXIndex() != 0 && e.getXIndex() != 5) {
                minimumValue = entryArray[e.getXIndex() - 1] + 1;
                maximumValue = entryArray[e.getXIndex() + 1] - 1;
                selectedEntry = e;
            } else {
                // The last point only has a lower neighbour, so with the defaults its range is 71
                // to 100.
                if (e.getXIndex() == 5) {
                    minimumValue = entryArray[e.getXIndex() - 1] + 1;
                    maximumValue = 100;
                    selectedEntry = e;
                } else {
                    minimumValue = 0;
                    maximumValue = 100;
                    selectedEntry = null;
                }
            }
        } else {
            // Index 0 lands here, so the first point can never be moved.
            selectedEntry = null;
        }
    }

    @Override
    public void onNothingSelected() {
        // Clearing the selection makes later flings ignore the chart.
        selectedEntry = null;
    }

    @Override
    public void onClick(View view) {
        if (view == saveModeButton) {

            // init save array
            JSONArray saveArray = new JSONArray();

            // new values
            JSONArray valuesArray = new JSONArray();

            // get saved array
            String saveArrayString = SPCredentials.getStringForKey(this, SPCredentialKey.aSAVEARRAY);
            // Reads the latest stored list. If the key is missing or its text fails to parse,
            // saveArray stays empty and the written list holds only this item.
            if (saveArrayString != null) {

                // parse saved values
                try {
                    saveArray = new JSONArray(saveArrayString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // fill values array
            for (float entryValue : entryArray) {

                // get current value
                int currentValue = Math.round(entryValue);

                // save value
                valuesArray.put(currentValue);
            }

            // add new values if new one is being added
            if (currentItemIndex < 0) {

                // add new item
                saveArray.put(valuesArray);
            } else {

                // replace existing values
                try {
                    // Replaces the element at this index in place, keeping the other items in
                    // order.
                    saveArray.put(currentItemIndex, valuesArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // save new array
            SPCredentials.setStringForKey(this, SPCredentialKey.aSAVEARRAY, saveArray.toString());

            // return
            finish();
        }
    }

    /**
     * Only flings are handled among the gesture callbacks; the rest are empty because the listener
     * interface requires them.
     */
    @Override
    public void onChartGestureStart(MotionEvent motionEvent, ChartTouchListener.ChartGesture chartGesture) {

    }

    @Override
    public void onChartGestureEnd(MotionEvent motionEvent, ChartTouchListener.ChartGesture chartGesture) {

    }

    @Override
    public void onChartLongPressed(MotionEvent motionEvent) {

    }

    @Override
    public void onChartDoubleTapped(MotionEvent motionEvent) {

    }

    @Override
    public void onChartSingleTapped(MotionEvent motionEvent) {

    }

    @Override
    public void onChartFling(MotionEvent startEvent, MotionEvent endEvent, float velocityX, float velocityY) {
        // The masked action drops pointer-index bits, so only the end of the gesture, ACTION_UP,
        // is compared.
        final int action = MotionEventCompat.getActionMasked(endEvent);
        switch (action) {
            case MotionEvent.ACTION_UP:

                // only if entry is selected
                if (selectedEntry != null) {

                    // get chart value at the touch position
                    float currentYPosition = lineChartView.getYValueByTouchPoint(endEvent.getX(), endEvent.getY(), YAxis.AxisDependency.RIGHT);

                    // check against min/max
                    if (currentYPosition <= minimumValue) {
                        currentYPosition = minimumValue;
                    } else if (currentYPosition >= maximumValue) {
                        currentYPosition = maximumValue;
                    } else if (currentYPosition < 0) {
                        currentYPosition = 0;
                    } else if (currentYPosition > 100) {
                        currentYPosition = 100;
                    }

                    // set new value
                    entryArray[selectedEntry.getXIndex()] = currentYPosition;
                    selectedEntry.setVal(currentYPosition);

                    // update data
                    lineChartView.notifyDataSetChanged();
                    lineChartView.invalidate();
                }
        }
    }

    /**
     * Scaling is turned off in onCreate, so scale and translate gestures need no handling.
     */
    @Override
    public void onChartScale(MotionEvent motionEvent, float v, float v1) {

    }

    @Override
    public void onChartTranslate(MotionEvent motionEvent, float v, float v1) {

    }
}
