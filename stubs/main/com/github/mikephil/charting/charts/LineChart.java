/*
 * Stand-in for MPAndroidChart's charts.LineChart (MPAndroidChart is not served by any registry
 * here): a plain View that holds the chart's data, axes, description, legend and marker as the
 * app sets them and draws the lines, points, value labels and axes with Canvas calls. No zoom,
 * touch, animation or rendering engine. s() = notifyDataSetChanged.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.YAxis;

public class LineChart extends View {

    private static final float PADDING = 40f;

    private final u2.i_2 xAxis = new u2.i_2();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final c3.i_2 viewPortHandler = new c3.i_2();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private v2.j_2 data;
    private u2.h_2 marker;
    private int gridBackgroundColor = Color.rgb(240, 240, 240);
    private boolean drawGridBackground;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public u2.i_2 getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setData(v2.j_2 data) {
        this.data = data;
        invalidate();
    }

    public v2.j_2 getData() {
        return data;
    }

    public void setGridBackgroundColor(int color) {
        gridBackgroundColor = color;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setMarker(u2.h_2 marker) {
        this.marker = marker;
    }

    public u2.h_2 getMarker() {
        return marker;
    }

    public void s() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = PADDING, top = PADDING, right = getWidth() - PADDING, bottom = getHeight() - PADDING;
        viewPortHandler.setChartDimens(left, top, right, bottom);
        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(gridBackgroundColor);
            canvas.drawRect(left, top, right, bottom, paint);
        }
        if (data != null && right > left && bottom > top) {
            float[] xRange = range(xAxis, true);
            float[] yRange = range(axisLeft, false);
            float xSpan = xRange[1] - xRange[0] == 0 ? 1 : xRange[1] - xRange[0];
            float ySpan = yRange[1] - yRange[0] == 0 ? 1 : yRange[1] - yRange[0];
            for (int i = 0; i < data.getDataSets().size(); i++) {
                v2.k_2 set = (v2.k_2) data.getDataSets().get(i);
                float previousX = 0, previousY = 0;
                for (int j = 0; j < set.getEntries().size(); j++) {
                    v2.i_2 entry = set.getEntries().get(j);
                    float px = left + (entry.j() - xRange[0]) / xSpan * (right - left);
                    float py = bottom - (entry.c() - yRange[0]) / ySpan * (bottom - top);
                    paint.setColor(set.getColor());
                    paint.setStrokeWidth(set.getLineWidth());
                    if (j > 0) {
                        canvas.drawLine(previousX, previousY, px, py, paint);
                    }
                    if (set.isDrawCirclesEnabled()) {
                        paint.setColor(set.getCircleColor());
                        canvas.drawCircle(px, py, set.getCircleRadius(), paint);
                    }
                    if (set.isDrawValuesEnabled()) {
                        paint.setTextSize(set.getValueTextSize());
                        canvas.drawText(set.valueText(entry, i, viewPortHandler), px, py - set.getCircleRadius() - 2, paint);
                    }
                    previousX = px;
                    previousY = py;
                }
            }
            drawAxis(canvas, xAxis, left, bottom, right, bottom, xRange, true);
            drawAxis(canvas, axisLeft, left, bottom, left, top, yRange, false);
            drawAxis(canvas, axisRight, right, bottom, right, top, yRange, false);
        }
        if (description.isEnabled() && description.getText() != null && !description.getText().isEmpty()) {
            paint.setColor(Color.BLACK);
            paint.setTextSize(28f);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description.getText(), right, bottom - 10, paint);
            paint.setTextAlign(Paint.Align.LEFT);
        }
    }

    private void drawAxis(Canvas canvas, u2.a_2 axis, float x0, float y0, float x1, float y1, float[] range, boolean horizontal) {
        if (!axis.isEnabled()) {
            return;
        }
        paint.setColor(axis.axisLineColor());
        paint.setStrokeWidth(axis.axisLineWidth());
        canvas.drawLine(x0, y0, x1, y1, paint);
        paint.setColor(axis.textColor());
        paint.setTextSize(24f);
        canvas.drawText(axis.label(range[0]), x0 - (horizontal ? 0 : PADDING), y0 + (horizontal ? PADDING / 2 : 0), paint);
        canvas.drawText(axis.label(range[1]), x1 - PADDING, y1 + (horizontal ? PADDING / 2 : 0), paint);
    }

    /** The axis range: the minimum and maximum set on the axis, else those of the data. */
    private float[] range(u2.a_2 axis, boolean x) {
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (z2.e_2 set : data.getDataSets()) {
            for (v2.i_2 entry : ((v2.k_2) set).getEntries()) {
                float value = x ? entry.j() : entry.c();
                min = Math.min(min, value);
                max = Math.max(max, value);
            }
        }
        if (!Float.isNaN(axis.getAxisMinimum())) {
            min = axis.getAxisMinimum();
        }
        if (!Float.isNaN(axis.getAxisMaximum())) {
            max = axis.getAxisMaximum();
        }
        if (min > max) {
            min = 0;
            max = 1;
        }
        return new float[]{min, max};
    }
}
