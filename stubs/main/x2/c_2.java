/*
 * Stand-in for MPAndroidChart's highlight.Highlight (not served), under the obfuscated name the
 * app calls it by: which point of which line is highlighted.
 */
package x2;

public class c_2 {

    private final float x;
    private final float y;
    private final int dataSetIndex;

    public c_2(float x, float y, int dataSetIndex) {
        this.x = x;
        this.y = y;
        this.dataSetIndex = dataSetIndex;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public int getDataSetIndex() {
        return dataSetIndex;
    }
}
