/*
 * Stand-in for MPAndroidChart's formatter.DefaultAxisValueFormatter (not served), under the
 * obfuscated name the app calls it by: a(value, axis) gives an axis label, with the given number
 * of decimals unless the app overrides it.
 */
package w2;

import java.util.Locale;

public class a_2 {

    protected final int digits;

    public a_2(int digits) {
        this.digits = digits;
    }

    public String a(float value, u2.a_2 axis) {
        return String.format(Locale.US, "%." + Math.max(0, digits) + "f", value);
    }
}
