/*
 * Draws a fixed-size vertical bar shaded from white at the top to black at the bottom, labelled
 * 100 and 0, with an outlined horizontal marker for each reading. The constructor stores the size
 * and readings and sets up the paints; onMeasure reports that size; onDraw paints the bar, then
 * the labels, then the markers.
 */
package app.analysis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

import java.util.ArrayList;

/**
 * The lightness bar beside the chroma dial (DialGaugeView): a vertical scale from L* 100 (white,
 * top) to L* 0 (black, bottom) with one marker per reading. Each reading comes from
 * AppConstants.createLightnessPoint: x, y, colour.
 */
public class ChartDataSet extends View {
    private final int barWidth;
    private final int barHeight;
    /**
     * Each entry is read as p[1] = y in pixels from the top and p[2] = marker colour; p[0] is not
     * used here.
     */
    private final ArrayList<float[]> readings;
    private final Paint barPaint = new Paint();
    private final Paint markerPaint = new Paint();
    private final Paint outlinePaint = new Paint();
    private final Paint textPaint = new Paint();

    public ChartDataSet(Context context, int w, int h, ArrayList<float[]> points) {
        super(context);
        barWidth = w;
        barHeight = h;
        readings = points;
        barPaint.setShader(new LinearGradient(0, 0, 0, h,
                0xFFFFFFFF, 0xFF000000, Shader.TileMode.CLAMP));
        markerPaint.setAntiAlias(true);
        outlinePaint.setAntiAlias(true);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(0xFF000000);
        textPaint.setAntiAlias(true);
        textPaint.setColor(0xFF000000);
        textPaint.setTextSize(12);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores both specs, so the view is always exactly w by h.
        setMeasuredDimension(barWidth, barHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The bar spans the second quarter of the width; for w = 40, x runs from 10 to 20.
        float left = barWidth / 4f;
        float right = barWidth / 2f;
        canvas.drawRect(left, 0, right, barHeight, barPaint);
        canvas.drawRect(left, 0, right, barHeight, outlinePaint);
        canvas.drawText("100", right + 4, 12, textPaint);
        canvas.drawText("0", right + 4, barHeight, textPaint);
        for (float[] p : readings) {
            markerPaint.setColor((int) p[2]);
            // Each marker is 6 px tall, centred on p[1], and extends 4 px past both bar edges; the
            // fill is drawn first, then the outline.
            canvas.drawRect(left - 4, p[1] - 3, right + 4, p[1] + 3, markerPaint);
            canvas.drawRect(left - 4, p[1] - 3, right + 4, p[1] + 3, outlinePaint);
        }
    }
}
