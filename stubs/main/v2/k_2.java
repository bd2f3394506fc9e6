/*
 * Stand-in for MPAndroidChart's data.LineDataSet (not served), under the obfuscated name the app
 * calls it by: the entries of one line with its label and look. Members as the app calls them:
 * l0(int) = setColor, m0(boolean) = setDrawValues, n0(float) = setValueTextSize,
 * x(w2.c_2) = setValueFormatter, u0(int) = fill colour, v0(float) = setLineWidth, w0(float) = the
 * line option the app keeps in AppConstants (chartLineColor / chartLineOption), y0(int) =
 * setCircleColor, z0(int) = setCircleHoleColor, A0(float) = setCircleHoleRadius,
 * B0(float) = setCircleRadius, C0(boolean) = setDrawCircles.
 */
package v2;

import java.util.ArrayList;
import java.util.List;

public class k_2 implements z2.e_2 {

    private final List<i_2> entries;
    private final String label;
    int color = 0xFF8CEAFF;
    boolean drawValues = true;
    float valueTextSize = 17f;
    w2.c_2 valueFormatter;
    int fillColor = 0xFF8CEAFF;
    float lineWidth = 2.5f;
    float lineOption;
    int circleColor = 0xFF8CEAFF;
    int circleHoleColor = 0xFFFFFFFF;
    float circleHoleRadius = 2f;
    float circleRadius = 4f;
    boolean drawCircles = true;

    public k_2(List<i_2> entries, String label) {
        this.entries = entries != null ? entries : new ArrayList<>();
        this.label = label;
    }

    public void l0(int color) {
        this.color = color;
    }

    public void m0(boolean enabled) {
        drawValues = enabled;
    }

    public void n0(float size) {
        valueTextSize = size;
    }

    public void x(w2.c_2 formatter) {
        valueFormatter = formatter;
    }

    public void u0(int color) {
        fillColor = color;
    }

    public void v0(float width) {
        lineWidth = width;
    }

    public void w0(float option) {
        lineOption = option;
    }

    public void y0(int color) {
        circleColor = color;
    }

    public void z0(int color) {
        circleHoleColor = color;
    }

    public void A0(float radius) {
        circleHoleRadius = radius;
    }

    public void B0(float radius) {
        circleRadius = radius;
    }

    public void C0(boolean enabled) {
        drawCircles = enabled;
    }

    public List<i_2> getEntries() {
        return entries;
    }

    public String getLabel() {
        return label;
    }

    public int getColor() {
        return color;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public boolean isDrawValuesEnabled() {
        return drawValues;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }

    /** The text shown for an entry's value, through the formatter set with x. */
    public String valueText(i_2 entry, int dataSetIndex, c3.i_2 viewPortHandler) {
        return valueFormatter != null ? valueFormatter.a(entry.c(), entry, dataSetIndex, viewPortHandler) : String.valueOf(entry.c());
    }

    public boolean isDrawCirclesEnabled() {
        return drawCircles;
    }

    public int getCircleColor() {
        return circleColor;
    }

    public float getCircleRadius() {
        return circleRadius;
    }
}
