/*
 * Stand-in for MPAndroidChart's utils.ViewPortHandler (not served), under the obfuscated name the
 * app's value formatters receive: the drawing area of the stand-in LineChart.
 */
package c3;

public class i_2 {

    float left;
    float top;
    float right;
    float bottom;

    /**
     * Unlike MPAndroidChart, takes the content edges, not width and height.
     */
    public void setChartDimens(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public float contentLeft() {
        return left;
    }

    public float contentTop() {
        return top;
    }

    public float contentRight() {
        return right;
    }

    public float contentBottom() {
        return bottom;
    }
}
