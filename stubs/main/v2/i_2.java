/*
 * Stand-in for MPAndroidChart's data.Entry (not served), under the obfuscated name the app calls
 * it by: one point, j() = getX, c() = getY.
 */
package v2;

public class i_2 {

    private final float x;
    private final float y;

    public i_2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float j() {
        return x;
    }

    public float c() {
        return y;
    }
}
