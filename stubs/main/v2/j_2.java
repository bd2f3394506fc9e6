/*
 * Stand-in for MPAndroidChart's data.LineData (not served), under the obfuscated name the app
 * calls it by: the lines one chart shows, from one data set or a list of them.
 */
package v2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class j_2 {

    private final List<z2.e_2> dataSets;

    public j_2(z2.e_2... dataSets) {
        this.dataSets = new ArrayList<>(Arrays.asList(dataSets));
    }

    public j_2(List<z2.e_2> dataSets) {
        this.dataSets = new ArrayList<>(dataSets);
    }

    public List<z2.e_2> getDataSets() {
        return dataSets;
    }
}
