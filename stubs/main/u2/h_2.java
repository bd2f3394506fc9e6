/*
 * Stand-in for MPAndroidChart's components.MarkerView (not served), under the obfuscated name the
 * app's ChartMarkerView extends: a layout (inflated into itself) shown for a highlighted entry;
 * b(Entry, Highlight) = refreshContent, which the app overrides to fill its text.
 */
package u2;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

public class h_2 extends RelativeLayout {

    public h_2(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this);
    }

    public void b(v2.i_2 e, x2.c_2 highlight) {
    }
}
