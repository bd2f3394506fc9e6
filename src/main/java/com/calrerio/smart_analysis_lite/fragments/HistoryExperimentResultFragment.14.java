package com.calrerio.smart_analysis_lite.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.s2_2;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import app.analysis.AppConstants;
import app.analysis.FileLogger;
import app.analysis.SampleRecord;
import callbacks.ResultCallback;
import com.calrerio.smart_analysis_lite.R;
import com.calrerio.smart_analysis_lite.utils.TouchyWebView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HistoryExperimentResultFragment extends Fragment implements ResultCallback {
    static String logTag = "HistoryExperimentResFrg";
    Handler mainHandler = new Handler(Looper.getMainLooper());
    String experimentName2 = "";
    ArrayList<SampleRecord> samples = new ArrayList<>();
    ArrayList<String> intensities = new ArrayList<>();
    ArrayList<String> hues = new ArrayList<>();
    ArrayList<String> lightnessValues = new ArrayList<>();
    ArrayList<String> aValues = new ArrayList<>();
    String analysisMode;
    String smartRingTestQr;
    private RelativeLayout footerLayout2;
    private LinearLayout bottomLayout2;
    private RelativeLayout headerLayout2;
    private TextView cielabAnalysisTitle;
    private TouchyWebView webView;
    private String colContentVariety;
    private String colContentColor;
    private String kitType;
    private float upperThreshold;
    private float lowerThreshold;
    private TextView chartLabel;
    private int currentPage = 1;
    private int chartPageCount = 2;
    private ArrayList<ArrayList<Float>> labValues = new ArrayList<>();

    /**
     * The constructor starts work itself. It posts dialog setup to the main looper and runs
     * loadResults on a single background thread, so the two are not ordered relative to each
     * other. shutdown only stops new tasks; the submitted load still runs to completion.
     */
    class AbsorbanceCalculator {

        ProgressDialog progressDialog;

        public AbsorbanceCalculator() {

            ExecutorService executor = Executors.newSingleThreadExecutor();

            // Prepares the dialog on the main thread
            mainHandler.post(() -> initDialog());

            // Loads the results on a background thread
            executor.execute(() -> loadResults());

            executor.shutdown();
        }
    }

    public class JsBridge {
        Context context;

        JsBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void deleteResult() {
            webView.post(() -> invokeDeleteResult());
        }

        @JavascriptInterface
        public void displayToast(final String message) {
            // s() is shown as the host for the toast; if it returns null after the fragment
            // detaches, this call fails.
            s().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(s(), message, Toast.LENGTH_SHORT).show();
                }
            });
        }

        @JavascriptInterface
        public void downloadChartImage() {
            postToWebView();
        }

        @JavascriptInterface
        public void exportCsvOrExcel() {
            showExportDialog();
        }

        @JavascriptInterface
        public void exportPdf() {
            showProgressAndRefresh();
        }

        @JavascriptInterface
        public void loadingEnded() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    bottomLayout2.setVisibility(View.GONE);
                    // The label shows the current chart page over the total, for example "1 / 2"
                    // with the initial fields.
                    chartLabel.setText(currentPage + " / " + chartPageCount);
                }
            });
        }

        @JavascriptInterface
        public void uploadToCloud() {
            webView.post(() -> invokeUploadToCloud());
        }

        private void invokeDeleteResult() {
            confirmDeleteResult();
        }

        private void invokeUploadToCloud() {
            confirmCloudUpload();
        }
    }
    class ResultAdapter extends RecyclerView.Adapter<ResultAdapter.ResultViewHolder> {

        private int viewMode;
        private Context context;
        private ArrayList<Item> rows;
        public ResultAdapter(Context context, ArrayList<Item> rows, int viewMode) {
            this.context = context;
            this.rows = rows;
            this.viewMode = viewMode;
        }

        @Override
        public ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            // The layout choice must match the one in ResultViewHolder: the smart-ring layout is
            // required for R.id.smartRingTestBadge to exist. If smartRingTestQr is null,
            // !"".equals is true and the smart-ring path is taken.
            if (!"".equals(smartRingTestQr)) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.resume_numerical_analysis_row_element_smart_ring, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.resume_numerical_analysis_row_element, parent, false);
            }
            return new ResultViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ResultViewHolder holder, final int position) {
            String sampleName = rows.get(position).getFirst();
            String value = rows.get(position).getValue();
            String unit = rows.get(position).getUnit();
            String dilutionFactor = "";
            String sampleId = "";
            // This is a linear scan by sample name, and the first match wins. Duplicate names
            // therefore share the first record's dilution and ID. When nothing matches, both stay
            // empty.
            for (SampleRecord sr : samples) {
                if (sr.getSampleName() != null && sr.getSampleName().equals(sampleName)) {
                    dilutionFactor = sr.getDilutionFactor();
                    sampleId = sr.getSampleId();
                    break;
                }
            }
            holder.setSampleName(sampleName);
            TextView valueTextView = holder.valueView;
            TextView dilutionFactorTextView = holder.dilutionView;
            TextView analysisIdTextView = holder.analysisTypeView;
            TextView sampleIdTextView = holder.sampleIdView;
            TextView kitTextView = holder.kitView;

            View smartRingTestBadgeView = null;
            if (!"".equals(smartRingTestQr)) {
                smartRingTestBadgeView = holder.smartRingBadge;
            }

            // Only runs when the QR string is non-empty. It is split on '|' and element 3 must be
            // a JSON array whose objects carry a "std" name and an "o" object with numeric strings
            // "v", "t1" and "t2". Fewer than four parts, unparsable JSON or a missing key throws
            // here.
            if (!"".equals(smartRingTestQr)) {
                smartRingTestQr.split("\\|");
                FileLogger.logDebug(logTag, "SMART_RING_TEST : smartRingTestQR = " + smartRingTestQr);
                String[] smartQRParts = smartRingTestQr.split("\\|");
                JsonParser parser = new JsonParser();
                JsonArray gsonArray = parser.parse(smartQRParts[3]).getAsJsonArray();
                JsonObject objTestLa5 = null;
                for (int i = 0; i < gsonArray.size(); i++) {
                    JsonObject elementJsonObject = gsonArray.get(i).getAsJsonObject();
                    String stdName = elementJsonObject.get("std").getAsString();
                    if (stdName.equals(kitType)) {
                        objTestLa5 = elementJsonObject;
                        break;
                    }
                }
                // objTestLa5 stays null when no array entry's "std" equals kitType, so this line
                // then throws a NullPointerException. There is no try block around this section.
                JsonObject elementFieldJsonObject = objTestLa5.get("o").getAsJsonObject();
                String valueString = elementFieldJsonObject.getAsJsonPrimitive("v").getAsString();
                String t1String = elementFieldJsonObject.getAsJsonPrimitive("t1").getAsString();
                String t2String = elementFieldJsonObject.getAsJsonPrimitive("t2").getAsString();
                float valueSR = Float.parseFloat(valueString);
                float t1Float = Float.parseFloat(t1String);
                float t2Float = Float.parseFloat(t2String);
                // Two symmetric bands around the reference value. For example, v=10, t1=1, t2=3
                // gives 9..11 and 7..13.
                float upperThresholdSR1 = valueSR + t1Float;
                float lowerThresholdSR1 = valueSR - t1Float;
                float upperThresholdSR2 = valueSR + t2Float;
                float lowerThresholdSR2 = valueSR - t2Float;
                // Unlike the threshold check further down, a non-numeric value is not caught here
                // and escapes onBindViewHolder.
                float valueF = Float.parseFloat(value);



                FileLogger.logDebug(logTag, "SMART_RING_TEST : lowerThreshold1 = " + lowerThresholdSR1 + " ; upperThreshold1 = " + upperThresholdSR1 + " ; lowerThreshold2 = " + lowerThresholdSR2 + " ; upperThreshold2 = " + upperThresholdSR2 + " ; value = " + valueF);

                // Green within the first tolerance, orange within the second, red outside both
                if ((Float.compare(valueF, upperThresholdSR1)) <= 0 && (Float.compare(valueF, lowerThresholdSR1)) >= 0) {
                    // The badge view is non-null here only because the holder looks it up under
                    // the same non-empty QR condition.
                    smartRingTestBadgeView.setBackground(ContextCompat.getDrawable(s(), R.drawable.smart_ring_test_badge_green));
                } else {
                    if ((Float.compare(valueF, upperThresholdSR2) <= 0 && (Float.compare(valueF, lowerThresholdSR2)) >= 0)) {
                        smartRingTestBadgeView.setBackground(ContextCompat.getDrawable(s(), R.drawable.smart_ring_test_badge_orange));
                    } else {
                        smartRingTestBadgeView.setBackground(ContextCompat.getDrawable(s(), R.drawable.smart_ring_test_badge_red));
                    }
                }
            }

            // Text size is in scaled pixels. An out-of-range result overrides it with 24 further
            // down.
            if (kitType.equals(AppConstants.SMALL_FONT_KIT) || kitType.equals(AppConstants.COMPACT_FONT_KIT)) {
                valueTextView.setTextSize(28);
            } else {
                valueTextView.setTextSize(38);
            }
            kitTextView.setText(experimentName2);
            s2_2.a(kitTextView, experimentName2);
            analysisIdTextView.setText(analysisMode);
            if (!"".equals(sampleId)) {
                sampleIdTextView.setText("ID: " + sampleId);
                s2_2.a(sampleIdTextView, "ID: " + sampleId);
            } else {
                sampleIdTextView.setText("ID: -");
                s2_2.a(sampleIdTextView, "ID: -");
            }
            // Any parse failure in this block, such as a non-numeric value or unit being null,
            // lands in the catch. The catch then shows the raw value text with no threshold
            // colouring.
            try {
                if (unit.equalsIgnoreCase("mg/l") || kitType.equals(AppConstants.PLAIN_FORMAT_KIT)) {
                    valueTextView.setText(Html.fromHtml(AppConstants.formatValue(Float.parseFloat(value)) + " " + unit));
                    s2_2.a(valueTextView, AppConstants.formatValue(Float.parseFloat(value)) + " " + unit);
                } else {
                    // This path shows two decimals. For example, if roundValue returns 3.5, the
                    // string "3.5" becomes "3.50".
                    String firstPart = "" + AppConstants.roundValue(Float.parseFloat(value));
                    String[] array = firstPart.split("\\.");
                    // This assumes the string form of the rounded float has a '.'. Scientific
                    // notation like "1.0E-4" still splits, but a string with no dot throws here
                    // and falls to the catch.
                    if (array[1].length() == 1) {
                        firstPart += "0";
                    }
                    valueTextView.setText(Html.fromHtml(firstPart + " " + unit));
                    s2_2.a(valueTextView, firstPart + " " + unit);
                }
                // Thresholds are scaled by the sample's dilution factor
                float upperThresholdToBeChecked = upperThreshold;
                float lowerThresholdToBeChecked = lowerThreshold;
                if (!"".equals(dilutionFactor)) {
                    try {
                        float dilutionFactorFloat = Float.parseFloat(dilutionFactor);
                        upperThresholdToBeChecked = upperThreshold * dilutionFactorFloat;
                        lowerThresholdToBeChecked = lowerThreshold * dilutionFactorFloat;
                    } catch (Exception e5) {
                        e5.printStackTrace();
                    }
                }
                // The upper check runs first, so if the scaled bounds cross, a value above the
                // upper bound is reported as too high even when it is also below the lower bound.
                // The bounds are inclusive: a value equal to a bound counts as OK.
                if ((Float.compare(upperThresholdToBeChecked, Float.parseFloat(value))) < 0) {
                    FileLogger.logError(logTag, "THRESHOLDS_TEST upperThreshold = " + upperThreshold + " ; dilution = " + dilutionFactor + " ; upperThresholdToBeChecked = " + upperThresholdToBeChecked + " ; result = " + value + " is bigger [ERROR]");
                    FileLogger.logError(logTag, "x > upper threshold");
                    String errorMsg = getString(R.string.x_bigger_up_threshold_text, "" + AppConstants.roundValue(upperThresholdToBeChecked));
                    valueTextView.setTextColor(Color.RED);
                    valueTextView.setText(errorMsg);
                    valueTextView.setTextSize(24);
                    s2_2.a(valueTextView, errorMsg);
                } else if ((Float.compare(lowerThresholdToBeChecked, Float.parseFloat(value))) > 0) {
                    FileLogger.logError(logTag, "THRESHOLDS_TEST lowerThreshold = " + lowerThreshold + " ; dilution = " + dilutionFactor + " ; lowerThresholdToBeChecked = " + lowerThresholdToBeChecked + " ; result = " + value + " is smaller [ERROR]");
                    FileLogger.logError(logTag, "x < lower threshold");
                    String errorMsg = getString(R.string.x_smaller_low_threshold_text, "" + AppConstants.roundValue(lowerThresholdToBeChecked));
                    valueTextView.setTextColor(Color.RED);
                    valueTextView.setText(errorMsg);
                    valueTextView.setTextSize(24);
                    s2_2.a(valueTextView, errorMsg);
                } else {
                    FileLogger.logError(logTag, "THRESHOLDS_TEST upperThreshold = " + upperThreshold + " ; lowerThreshold = " + lowerThreshold + " ; dilution = " + dilutionFactor + " ; upperThresholdToBeChecked = " + upperThresholdToBeChecked + " ; lowerThresholdToBeChecked = " + lowerThresholdToBeChecked + " ; result = " + value + " is between thresholds [OK]");
                    // The same path also logs at error level even when the result is OK.
                    valueTextView.setTextColor(Color.BLACK);
                }
                // When the dilution is empty, the dilution text view is left untouched.
                if (!"".equals(dilutionFactor)) {
                    dilutionFactorTextView.setText("D = " + dilutionFactor);
                    s2_2.a(dilutionFactorTextView, "D = " + dilutionFactor);
                }
            } catch (Exception e9) {
                e9.printStackTrace();
                valueTextView.setText(Html.fromHtml(value));
                s2_2.a(valueTextView, value);
            }
            holder.containerLayout.setBackgroundResource(R.drawable.info_background);
            holder.overflowMenu.setVisibility(View.GONE);
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        /**
         * IDs are positions, so they change whenever rows are inserted or removed.
         */
        @Override
        public long getItemId(int position) {
            long id = (long) position;
            return id;
        }

        /**
         * Returning the position gives every row its own view type, so holders are not recycled
         * across positions. Each row inflates a fresh layout.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }

        /**
         * Provide a reference to the views for each data item
         */
        public class ResultViewHolder extends RecyclerView.ViewHolder {

            private TextView sampleNameView;
            private TextView valueView;
            private TextView dilutionView;
            private ImageView overflowMenu;
            private TextView analysisTypeView;
            private TextView sampleIdView;
            private LinearLayout containerLayout;
            private View rowView;
            private TextView kitView;
            private View smartRingBadge;

            public ResultViewHolder(View view) {
                super(view);
                rowView = view;
                containerLayout = (LinearLayout) view.findViewById(R.id.containerRL);
                sampleNameView = (TextView) view.findViewById(R.id.sampleNameEditText);
                valueView = (TextView) view.findViewById(R.id.sampleValueTextView);
                dilutionView = (TextView) view.findViewById(R.id.dilutionFactorTextView);
                analysisTypeView = (TextView) view.findViewById(R.id.analysisSingleOrParallelTextView);
                sampleIdView = (TextView) view.findViewById(R.id.sampleIdEditText);
                kitView = (TextView) view.findViewById(R.id.kitTextView);
                overflowMenu = (ImageView) view.findViewById(R.id.overflowMenu);
                if (!"".equals(smartRingTestQr)) {
                    smartRingBadge = view.findViewById(R.id.smartRingTestBadge);
                }
            }

            public void setSampleName(String name) {
                this.sampleNameView.setText(name);
                s2_2.a(this.sampleNameView, name);
            }


        }
    }

    /**
     * The constructor order is (name, value, unit). The second field holds the value despite being
     * named sampleName, and getValue returns it.
     */
    class Item {

        private String first;
        private String sampleName;
        private String third;

        public Item(String first, String sampleName, String third) {
            this.first = first;
            this.sampleName = sampleName;
            this.third = third;
        }

        public String getUnit() {
            return this.third;
        }

        public String getFirst() {
            return this.first;
        }

        public String getValue() {
            return this.sampleName;
        }
    }

}
