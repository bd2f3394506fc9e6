/*
 * Stand-in for MPAndroidChart's components.AxisBase (not served), under the obfuscated name the
 * app calls it by. Members as the app calls them: D(int) = setAxisLineColor, E(float) =
 * setAxisLineWidth, F(float) = setAxisMaximum, G(float) = setAxisMinimum, H(float) = the axis
 * option the app keeps in AppConstants.axisOption, I(int) = label text colour,
 * j(float, float, float) = enableGridDashedLine, L(w2.a_2) = setValueFormatter.
 */
package u2;

import com.github.mikephil.charting.components.ComponentBase;

public abstract class a_2 extends ComponentBase {

    protected int axisLineColor = 0xFF808080;
    protected float axisLineWidth = 1f;
    protected float axisMinimum = Float.NaN;
    protected float axisMaximum = Float.NaN;
    protected float axisOption;
    protected int textColor = 0xFF000000;
    protected float[] gridDash;
    protected w2.a_2 valueFormatter;

    public void D(int color) {
        axisLineColor = color;
    }

    public void E(float width) {
        axisLineWidth = width;
    }

    public void F(float max) {
        axisMaximum = max;
    }

    public void G(float min) {
        axisMinimum = min;
    }

    public void H(float option) {
        axisOption = option;
    }

    public void I(int color) {
        textColor = color;
    }

    public void j(float lineLength, float spaceLength, float phase) {
        gridDash = new float[]{lineLength, spaceLength, phase};
    }

    public void L(w2.a_2 formatter) {
        valueFormatter = formatter;
    }

    /** The minimum set with G, NaN when the data decide. */
    public float getAxisMinimum() {
        return axisMinimum;
    }

    /** The maximum set with F, NaN when the data decide. */
    public float getAxisMaximum() {
        return axisMaximum;
    }

    /** The label for a value, through the formatter set with L. */
    public String label(float value) {
        return valueFormatter != null ? valueFormatter.a(value, this) : String.valueOf(value);
    }

    public int axisLineColor() {
        return axisLineColor;
    }

    public float axisLineWidth() {
        return axisLineWidth;
    }

    public int textColor() {
        return textColor;
    }
}
