/*
 * Stand-in for MPAndroidChart's components.XAxis (not served), under the obfuscated name the app
 * calls it by: P(i_2.a_2) = setPosition(XAxisPosition); the rest is in the axis base u2.a_2.
 */
package u2;

public class i_2 extends a_2 {

    /** XAxis.XAxisPosition. */
    public enum a_2 {
        TOP, BOTTOM, BOTH_SIDED, TOP_INSIDE, BOTTOM_INSIDE
    }

    private a_2 position = a_2.TOP;

    public void P(a_2 position) {
        this.position = position;
    }

    public a_2 getPosition() {
        return position;
    }
}
