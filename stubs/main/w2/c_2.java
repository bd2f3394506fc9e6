/*
 * Stand-in for MPAndroidChart's formatter.DefaultValueFormatter (not served), under the obfuscated
 * name the app calls it by: a(value, entry, dataSetIndex, viewPortHandler) gives the text of a
 * point's value, with the given number of decimals unless the app overrides it.
 */
package w2;

import java.util.Locale;

public class c_2 {

    protected final int digits;

    public c_2(int digits) {
        this.digits = digits;
    }

    public String a(float value, v2.i_2 entry, int dataSetIndex, c3.i_2 viewPortHandler) {
        return String.format(Locale.US, "%." + Math.max(0, digits) + "f", value);
    }
}
