package app.analysis;

import android.content.Context;
import android.widget.TextView;

import com.calrerio.smart_analysis_lite.R;

import java.util.ArrayList;

/**
 * Diplays the highlight tooltips in a Chart View.
 */
public class ChartMarkerView extends u2.h_2 {

    private TextView tvContent;
    private ArrayList<String> labels = null;

    public ChartMarkerView(Context context, int layoutResource, ArrayList<String> labels) {
        super(context, layoutResource);

        // this markerview only displays a textview
        this.labels = labels;

        // Looked up once here, because refreshing the marker only updates this one text view.
        tvContent =  findViewById(R.id.tvMarkerContent);
    }

    // shows the rounded x value and the formatted y value of the highlighted entry
    @Override
    public void b(v2.i_2 e, x2.c_2 highlight) {


        tvContent.setText("("+ Math.round(e.j())+ " ; "+ String.format(AppConstants.valueFormat, e.c()) +")");

    }

}
