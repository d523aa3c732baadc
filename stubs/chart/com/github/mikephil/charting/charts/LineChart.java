// Stand-in for the chart library's 2.x API (stubs/chart): only what SetTimerActivity calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.ChartTouchListener.ChartGesture;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.Collections;
import java.util.List;

/**
 * Draws the data set from 0 (bottom of the plot area) to the axis maximum (top), points spread
 * evenly over the width by x index. A tap selects the nearest point within TAP_RADIUS_DP; a fling
 * is passed on. It never zooms or scrolls, and draws no grid, legend, description or highlight.
 */
public class LineChart extends View {

    /** Gap between the view's padding and the plot area on every side. */
    private static final float INSET_DP = 24f;
    /** Extra room right of the plot for the value axis labels, when they are drawn. */
    private static final float LABELS_DP = 32f;
    private static final float TAP_RADIUS_DP = 48f;

    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final XAxis xAxis = new XAxis();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestureDetector;
    private LineData data;
    private String noDataText = "No chart data available.";
    private ChartGesture lastGesture = ChartGesture.NONE;
    private OnChartGestureListener gestureListener;
    private OnChartValueSelectedListener selectionListener;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                lastGesture = ChartGesture.SINGLE_TAP;
                if (gestureListener != null) {
                    gestureListener.onChartSingleTapped(e);
                }
                selectAt(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                lastGesture = ChartGesture.FLING;
                if (gestureListener != null) {
                    gestureListener.onChartFling(e1, e2, velocityX, velocityY);
                }
                return true;
            }
        });
        // Every tap ends in onSingleTapUp, and holding still before a fling does not swallow it.
        gestureDetector.setOnDoubleTapListener(null);
        // The library reports long presses and double taps through onChartLongPressed and
        // onChartDoubleTapped; this stub turns both off, so those callbacks are never made.
        gestureDetector.setIsLongpressEnabled(false);
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        gestureListener = listener;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        selectionListener = listener;
    }

    /**
     * The library turns pinch zoom on or off here; this stub ignores the flag, and it ignores the
     * flags of the next two setters as well, because the chart never zooms.
     */
    public void setPinchZoom(boolean enabled) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    /**
     * The library draws this text as the chart's description; this stub drops it and draws no
     * description.
     */
    public void setDescription(String description) {
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public Legend getLegend() {
        return legend;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    /** Nothing is cached: onDraw reads the entries as they are. */
    public void notifyDataSetChanged() {
    }

    /** The value at pixel row y on the given axis, the inverse of yPixel; x is ignored. */
    public float getYValueByTouchPoint(float x, float y, YAxis.AxisDependency axis) {
        return (plotBottom() - y) / plotHeight() * axisMax(axis == YAxis.AxisDependency.LEFT ? axisLeft : axisRight);
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /** The axis the points are drawn on: the right one when enabled, else the left one. */
    private YAxis valueAxis() {
        return axisRight.isEnabled() ? axisRight : axisLeft;
    }

    private boolean labelsShown() {
        return valueAxis().isEnabled() && valueAxis().isDrawLabelsEnabled();
    }

    private float axisMax(YAxis axis) {
        float max = axis.getAxisMaxValue();
        if (Float.isNaN(max)) {
            max = 0;
            for (Entry e : entries()) {
                max = Math.max(max, e.getVal());
            }
        }
        return max > 0 ? max : 1;
    }

    private List<Entry> entries() {
        return data == null ? Collections.<Entry>emptyList() : data.getDataSet().getEntries();
    }

    private float plotRight() {
        return getWidth() - getPaddingRight() - dp(INSET_DP) - (labelsShown() ? dp(LABELS_DP) : 0);
    }

    private float plotBottom() {
        return getHeight() - getPaddingBottom() - dp(INSET_DP);
    }

    private float plotHeight() {
        return Math.max(1f, plotBottom() - getPaddingTop() - dp(INSET_DP));
    }

    private float xPixel(Entry e) {
        int count = Math.max(data.getXVals().size(), entries().size());
        float left = getPaddingLeft() + dp(INSET_DP);
        return count < 2 ? (left + plotRight()) / 2 : left + e.getXIndex() * (plotRight() - left) / (count - 1);
    }

    private float yPixel(float value) {
        return plotBottom() - value / axisMax(valueAxis()) * plotHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setTextAlign(Paint.Align.CENTER);
        List<Entry> entries = entries();
        if (entries.isEmpty()) {
            if (noDataText != null && !noDataText.isEmpty()) {
                paint.setColor(Color.BLACK);
                paint.setTextSize(dp(12f));
                canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            }
            return;
        }
        LineDataSet set = data.getDataSet();
        if (labelsShown()) {
            // Five labels, 0 to the maximum, rounded, right of the plot area.
            paint.setColor(valueAxis().getTextColor());
            paint.setTextSize(dp(10f));
            paint.setTextAlign(Paint.Align.LEFT);
            for (int i = 0; i <= 4; i++) {
                float value = axisMax(valueAxis()) * i / 4;
                canvas.drawText(String.valueOf(Math.round(value)), plotRight() + dp(INSET_DP), yPixel(value) + dp(3f), paint);
            }
            paint.setTextAlign(Paint.Align.CENTER);
        }
        paint.setColor(set.getColor());
        paint.setStrokeWidth(dp(2f));
        for (int i = 1; i < entries.size(); i++) {
            Entry a = entries.get(i - 1);
            Entry b = entries.get(i);
            canvas.drawLine(xPixel(a), yPixel(a.getVal()), xPixel(b), yPixel(b.getVal()), paint);
        }
        paint.setTextSize(dp(set.getValueTextSize()));
        for (Entry e : entries) {
            float x = xPixel(e);
            float y = yPixel(e.getVal());
            paint.setColor(set.getCircleColor());
            canvas.drawCircle(x, y, dp(set.getCircleRadius()), paint);
            paint.setColor(set.getCircleColorHole());
            canvas.drawCircle(x, y, dp(set.getCircleHoleRadius()), paint);
            // The library hands the formatter the chart's own ViewPortHandler and the real data
            // set index; this stub builds a new empty ViewPortHandler for each label and always
            // passes index 0.
            String text = set.getValueFormatter() == null ? String.valueOf(e.getVal())
                    : set.getValueFormatter().getFormattedValue(e.getVal(), e, 0, new ViewPortHandler());
            paint.setColor(set.getValueTextColor());
            canvas.drawText(text, x, y - dp(set.getCircleRadius() + 4f), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            lastGesture = ChartGesture.NONE;
            if (gestureListener != null) {
                gestureListener.onChartGestureStart(event, lastGesture);
            }
        }
        gestureDetector.onTouchEvent(event);
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && gestureListener != null) {
            gestureListener.onChartGestureEnd(event, lastGesture);
        }
        return true;
    }

    /** Selects the nearest point at most TAP_RADIUS_DP from (x, y), or nothing. */
    private void selectAt(float x, float y) {
        Entry nearest = null;
        double best = dp(TAP_RADIUS_DP);
        for (Entry e : entries()) {
            double distance = Math.hypot(xPixel(e) - x, yPixel(e.getVal()) - y);
            if (distance <= best) {
                best = distance;
                nearest = e;
            }
        }
        if (selectionListener == null) {
            return;
        }
        if (nearest != null) {
            selectionListener.onValueSelected(nearest, 0, new Highlight(nearest.getXIndex(), 0));
        } else {
            selectionListener.onNothingSelected();
        }
    }
}
