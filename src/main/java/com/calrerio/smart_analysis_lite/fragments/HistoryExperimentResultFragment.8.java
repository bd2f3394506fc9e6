package com.calrerio.smart_analysis_lite.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import app.analysis.AppConstants;
import app.analysis.ChartDataSet;
import app.analysis.ChartMarkerView;
import app.analysis.DialGaugeView;
import app.analysis.FileLogger;
import app.analysis.GaugeSettings;
import app.analysis.ReadingSeries;
import app.analysis.SampleRecord;
import app.analysis.SampleTag;
import callback.ResultCallback;
import com.calrerio.smart_analysis_lite.R;
import com.calrerio.smart_analysis_lite.model.Session;
import com.calrerio.smart_analysis_lite.utils.TouchyWebView;
import com.github.mikephil.charting.charts.LineChart;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import app.database.MainDbDataSource;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

public class HistoryExperimentResultFragment extends Fragment implements ResultCallback {

    static String logTag = "HistoryExperimentResFrg";

    private int cielabColumnWidth;
    private TextView deltaERefTitle;
    private int colorColumnWidthWide;
    TableLayout bottomTable;
    private LinearLayout deltaEConfigButtonsContainer;
    ArrayList<String> analysisModes;
    MainDbDataSource adapter;
    Context context;
    private LinearLayout chartContainer;
    private float chartScale;
    private RecyclerView measurementsRecycler;
    private float maxX;
    private LinearLayout legendContainer;
    Typeface labelTypeface;
    private LinearLayout tagContainer;
    RelativeLayout containerLayout;
    private String kitType;
    private ImageButton chartToggleButton;
    private float density;
    private RelativeLayout chartContainer2;
    private View cielabSectionDivider;
    TextView titleText;
    private View deltaEDivider;
    TextView additionalInfoText;
    private View centerDivider;
    private LinearLayout buttonBar;
    private ImageButton secondActionButton;
    private ImageButton previousButton;
    private ImageButton fourthActionButton;
    private TextView chartLabel;
    private TextView cielabWebViewTitle;
    private TouchyWebView webView;
    private long createdTime;
    private RelativeLayout headerLayout2;
    private LinearLayout bottomLayout2;
    private long kineticsTotalDuration;
    private RelativeLayout chartHost;
    private RelativeLayout bottomPanel;
    LinearLayout cielabWebViewContainer;
    ImageButton backArrow;
    private ImageButton leftButton;
    private ImageButton closeButton;
    private ImageButton bottomButton;
    private int chartSize;
    private TextView colorTitleText;
    private ChartDataSet chartData;
    LinearLayout chartSection;
    private DialGaugeView chartStyle;
    GestureDetector gestureDetector;
    private TextView cielabAnalysisTitle;
    private TableLayout colorTable;
    LineChart lineChart;
    private LinearLayout colorSection;
    private ProgressDialog progressDialog3;
    private Button cancelButton;
    private int screenHeight;
    private Button colorTableConfigButton1;
    private TableLayout cielabTable;
    private LinearLayout cielabSection;
    private float exposureTime;
    private String detailText;
    private int colorColumnWidth;
    private String enabledFlag = "false";

    Handler mainHandler = new Handler(Looper.getMainLooper());

    private String emailAddress = "";
    String experimentName2 = "";
    private String emptyLabel = "";
    private String contentText = "";
    private String analysisDate = "";
    String currentAnalysisTypes = "";
    String cloudId = "";

    private float minScale = 0.0F;
    private float maxScale = 0.0F;

    ArrayList<SampleRecord> samples = new ArrayList<>();

    private ArrayList<ReadingSeries> chartRows = new ArrayList<>();

    ArrayList<ArrayList<SampleTag>> sampleTags = new ArrayList<>();
    ArrayList<String> sampleNames = new ArrayList<>();
    ArrayList<String> resultValues = new ArrayList<>();
    ArrayList<String> nameList = new ArrayList<>();
    ArrayList<String> absorbance420 = new ArrayList<>();
    ArrayList<String> absorbance520 = new ArrayList<>();
    ArrayList<String> absorbance620 = new ArrayList<>();
    ArrayList<String> intensities = new ArrayList<>();
    ArrayList<String> tones = new ArrayList<>();
    ArrayList<String> chromas = new ArrayList<>();
    ArrayList<String> hues = new ArrayList<>();
    ArrayList<String> lightnessValues = new ArrayList<>();
    ArrayList<String> aValues = new ArrayList<>();
    ArrayList<String> bValues = new ArrayList<>();
    int columnWidth = 200;

    private int currentPage = 1;
    private int chartPageCount = 2;
    private boolean chartLoaded = false;
    private ArrayList<Integer> colors = new ArrayList<>();

    private ArrayList<ArrayList<Float>> labValues = new ArrayList<>();

    private int colorColumnCount = 7;
    private int cielabColumnCountWide = 8;
    private int cielabColumnCount = 7;
    private int rowIndex = 0;

    ArrayList<GaugeSettings> results;

    class ItemList {
        private ArrayList<Item> items = null;

        public ItemList() {
            items = new ArrayList<Item>();
        }

        public void addItem(Item item) {
            items.add(item);
        }

        public ArrayList<Item> getItems() {
            return items;
        }
    }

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
            return third;
        }

        public String getFirst() {
            return first;
        }

        public String getValue() {
            return sampleName;
        }
    }

    /**
     * Builds the result views from the stored experiment JSON in `cloudId`. It also fills the
     * parallel per-sample lists and the `results` entries. `currentAnalysisTypes` is read as
     * "name:bool|name:bool". A segment without a colon throws when index 1 is read. Only names
     * whose flag parses as true are kept, e.g. "color:true|cielab:false" keeps just "color".
     */
    final void populateResults() {

        analysisModes = new ArrayList<>();

        if (!"".equals(currentAnalysisTypes)) {
            for (int i = 0; i < currentAnalysisTypes.split("\\|").length; i++) {
                if (Boolean.parseBoolean(currentAnalysisTypes.split("\\|")[i].split(":")[1])) {
                    analysisModes.add(currentAnalysisTypes.split("\\|")[i].split(":")[0]);
                }
            }
        }

        // `cloudId` must be a JSON object with a "types" string and a "results" string. Parsing
        // fails before any view is touched if either is absent.
        JsonObject obj = new JsonParser().parse(cloudId).getAsJsonObject();
        String type = obj.get("types").getAsString();

        String strntValues = obj.get("results").getAsString();
        String strntUncompressedValues = obj.get("results").getAsJsonPrimitive().getAsString();

        // "results" holds a compressed payload. Once decompressed it must be a JSON array of
        // per-sample objects.
        String values = AppConstants.decompress(strntUncompressedValues);
        JsonArray parresults = new JsonParser().parse(values).getAsJsonArray();

        // Drops repeated result objects. Gson compares `JsonObject`s by content, so only exact
        // duplicates collapse. The first occurrence keeps its position, and every later loop
        // indexes samples in this order.
        JsonArray distinctLabels = new JsonArray();

        for (int i = 0; i < parresults.size(); i++) {

            JsonObject result = parresults.get(i).getAsJsonObject();

            if (!distinctLabels.contains(result))
                distinctLabels.add(result);
        }

        // The "types" value still carries its JSON quotes, so the case labels include them. The
        // combined colour case matches only this exact text, spacing included. Any other type
        // falls through to `default` and builds nothing.
        switch (type) {

            case "\"numerical\"": {

                measurementsRecycler.setVisibility(View.VISIBLE);

                // One row per distinct result. Unit and value may be rewritten below before the
                // row is added.
                ItemList list = new ItemList();
                String unit = "";
                for (int i = 0; i < distinctLabels.size(); i++) {

                    JsonObject ct = distinctLabels.get(i).getAsJsonObject();

                    String sampleName = ct.get("name").getAsString();
                    sampleNames.add(sampleName);

                    JsonObject numerical = ct.get("numerical").getAsJsonObject();

                    String value = numerical.get("value").getAsString();
                    unit = numerical.get("unit").getAsString();
                    String lambda = numerical.get("lambda").getAsString();

                    // Only this kit type's unit comes from the current user's settings. The lookup
                    // runs once per sample, and the first "measure_units" entry holding the device
                    // key decides. A "0" selects option 1. A "1" selects option 2 and converts the
                    // value. Any other code leaves the unit read from the result JSON.
                    if (kitType.equals(AppConstants.totAcKitType)) {

                        String device_tot_ac = AppConstants.totAcKitType + "_1";

                        Session mCurrentSession = adapter.getCurrentSession();

                        String strSettings = adapter.getUserById(mCurrentSession.getmUserId()).getSettings();

                        if (!"".equals(strSettings)) {

                            JsonObject objSettings = new JsonParser().parse(strSettings).getAsJsonObject();

                            JsonArray jMeasure_units = objSettings.getAsJsonArray("measure_units");

                            if (jMeasure_units != null) {
                                for (int k = 0; k < jMeasure_units.size(); k++) {

                                    JsonObject jUnit = jMeasure_units.get(k).getAsJsonObject();

                                    if (jUnit.has(device_tot_ac)) {

                                        if (jUnit.get(device_tot_ac).getAsString().equals("0"))
                                            unit = Z(R.string.tot_ac_measure_unit_option_1);
                                        else if (jUnit.get(device_tot_ac).getAsString().equals("1")) {
                                            unit = Z(R.string.tot_ac_measure_unit_option_2);
                                            // The stored value is divided by
                                            // `AppConstants.totAcUnitFactor` and rounded. For
                                            // example, "50" with a factor of 10 becomes
                                            // `roundValue(5.0)`. `Float.parseFloat` throws if the
                                            // stored value is not numeric.
                                            value = "" + AppConstants.roundValue((float) (Float.parseFloat(value) / AppConstants.totAcUnitFactor));
                                        }
                                        break;
                                    }
                                }
                            }
                            else
                                unit = Z(R.string.tot_ac_measure_unit_option_1);
                        }
                        else {
                            unit = Z(R.string.tot_ac_measure_unit_option_1);
                        }
                    }

                    // `Item` takes (name, value, unit). The converted value is what the
                    // measurement list shows.
                    list.addItem(new Item(sampleName, value, unit));

                    // Each result must carry a "tags" member. A missing member fails on
                    // `get("tags")` before the null check below is reached.
                    JsonArray jTags = ct.get("tags").getAsJsonArray();
                    ArrayList<SampleTag> sampleTags2 = new ArrayList<>();
                    String tagsDisplay = "";

                    if (jTags != null) {
                        for (int k = 0; k < jTags.size(); k++) {
                            JsonObject jTag = jTags.get(k).getAsJsonObject();

                            String key = jTag.getAsJsonPrimitive("key").getAsString();
                            String value2 = jTag.getAsJsonPrimitive("value").getAsString();

                            tagsDisplay += "TAG: key = " + key + "; value = \"" + value2 + "\"\n";

                            sampleTags2.add(new SampleTag(key, value2));
                        }
                    }

                    // `sampleTags` and `sampleNames` grow together, one entry per sample. The
                    // legend pairs them by index, so both must be appended for every sample.
                    sampleTags.add(sampleTags2);

                    String date = ct.get("date").getAsString();

                    FileLogger.logDebug(logTag, "------------ sampleName = " + sampleName +
                            " ; value = " + value + " ; unit = " + unit + " ; lambda = " + lambda + " ; date = " + date + "\n" + tagsDisplay);

                    // `resultValues` keeps the unrounded (or unit-converted) string. Only the
                    // gauge label below is rounded.
                    resultValues.add(value);
                    nameList.add(lambda);

                    // "-" marks a field with no matching sample record. The first record whose
                    // name equals the result name wins.
                    String sampleId = "-", batch = "-", dilutionFactor = "-";
                    for (SampleRecord sampleRecord: samples) {
                        if (sampleRecord.getSampleName() != null && sampleRecord.getSampleName().equals(sampleName)) {

                            // A null or empty id shows "-", and so does an empty dilution factor.
                            // The batch is copied as stored.
                            sampleId = sampleRecord.getSampleId() != null && !"".equals(sampleRecord.getSampleId()) ? sampleRecord.getSampleId() : "-";
                            batch = sampleRecord.getBatch();
                            dilutionFactor = !"".equals(sampleRecord.getDilutionFactor()) ? sampleRecord.getDilutionFactor() : "-";

                            break;
                        }
                    }

                    // A new entry is always appended for numerical results. Colour and CIELAB
                    // results later look entries up by sample name and merge into them.
                    GaugeSettings res = new GaugeSettings(sampleName, sampleId);

                    res.setLabel(AppConstants.roundValue(Float.parseFloat(value)) + "");
                    res.setNote(date);
                    res.setSource(batch);
                    res.setDescription(dilutionFactor);

                    for (SampleTag sampleTag: sampleTags2) {
                        res.addEntry(new SampleTag(sampleTag.getKey(), sampleTag.getValue()));
                    }

                    results.add(res);
                }

                // The measurement list is given half the number of chart rows as its extra
                // argument.
                RecyclerView.Adapter measurementAdapter = new MeasurementAdapter(s(), list.getItems(), chartRows.size() / 2);
                measurementsRecycler.setAdapter(measurementAdapter);
                measurementAdapter.j();

                // Populate legend
                if (sampleTags.size() > 0) {
                    // The legend views are created inside a UI-thread runnable. They are built
                    // only when at least one sample was read.
                    s().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Loops over `sampleTags` but reads `sampleNames` at the same index.
                            // This relies on both lists having been filled in step.
                            for (int i=0; i<sampleTags.size(); i++) {

                                LinearLayout tagContainer2 = new LinearLayout(s());
                                LinearLayout.LayoutParams tagContainerParams = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                                tagContainer2.setOrientation(LinearLayout.VERTICAL);
                                tagContainer2.setLayoutParams(tagContainerParams);
                                tagContainer2.setPadding(10, 2, 10, 2);

                                String samName = sampleNames.get(i);
                                TextView sampleName = new TextView(s());
                                sampleName.setText(samName + ": ");
                                sampleName.setPadding(0, 0, 0, 0);
                                sampleName.setTextSize(18f);
                                sampleName.setTextColor(Color.BLACK);
                                sampleName.setTypeface(labelTypeface);

                                ViewGroup.MarginLayoutParams sampleNameParams = new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                sampleNameParams.setMargins(20, 30, 0, 10);
                                sampleName.setLayoutParams(sampleNameParams);

                                tagContainer2.addView(sampleName);

                                // Add associated tag(s)
                                if (sampleTags.get(i) != null) {
                                    ArrayList<SampleTag> sampleTags2 = sampleTags.get(i);
                                    if (sampleTags2.size() > 0) {
                                        for (SampleTag sampleTag: sampleTags2) {

                                            TextView tagTextView = new TextView(s());
                                            tagTextView.setTypeface(labelTypeface);

                                            String key = sampleTag.getKey();

                                            // A tag whose value is non-blank after removing spaces
                                            // shows "key: value" as a chip. A blank value with a
                                            // key shows only the key. Both empty shows a plain
                                            // "-". `getValue()` must not be null here.
                                            if (!"".equals(sampleTag.getValue().replace(" ", ""))) {
                                                String value = sampleTag.getValue();

                                                String tagText = key + ": " + value;
                                                tagTextView.setText("     " + tagText + "     ");
                                                tagTextView.setPadding(0, 0, 0, 0);
                                                tagTextView.setTextSize(15f);
                                                tagTextView.setTextColor(Color.WHITE);
                                                tagTextView.setGravity(Gravity.CENTER);
                                                tagTextView.setBackgroundResource(R.drawable.round_border_textview_bg);
                                                tagTextView.setSingleLine(true);
                                                tagTextView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                                                TooltipCompat.setTooltipText(tagTextView, tagText);

                                                ViewGroup.MarginLayoutParams tagParams = new LinearLayout.LayoutParams(
                                                        ViewGroup.LayoutParams.WRAP_CONTENT, (int) (30 * density));
                                                tagParams.setMargins(10, 10, 0, 10);
                                                tagTextView.setLayoutParams(tagParams);
                                            }
                                            else if (!"".equals(key)) {
                                                tagTextView.setText("     " + key + "     ");
                                                tagTextView.setPadding(0, 0, 0, 0);
                                                tagTextView.setTextSize(15f);
                                                tagTextView.setTextColor(Color.WHITE);
                                                tagTextView.setGravity(Gravity.CENTER);
                                                tagTextView.setBackgroundResource(R.drawable.round_border_textview_bg);
                                                tagTextView.setSingleLine(true);
                                                tagTextView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                                                TooltipCompat.setTooltipText(tagTextView, key);

                                                ViewGroup.MarginLayoutParams tagParams = new LinearLayout.LayoutParams(
                                                        ViewGroup.LayoutParams.WRAP_CONTENT, (int) (30 * density));
                                                tagParams.setMargins(10, 10, 0, 10);
                                                tagTextView.setLayoutParams(tagParams);
                                            }
                                            else {
                                                tagTextView.setText("-");
                                                tagTextView.setPadding(0, 0, 0, 0);
                                                tagTextView.setTextSize(15f);
                                                tagTextView.setTextColor(Color.BLACK);
                                                tagTextView.setGravity(Gravity.CENTER);

                                                ViewGroup.MarginLayoutParams tagParams = new LinearLayout.LayoutParams(
                                                        ViewGroup.LayoutParams.WRAP_CONTENT, 30);
                                                tagParams.setMargins(20, 10, 0, 10);
                                                tagTextView.setLayoutParams(tagParams);
                                            }

                                            tagContainer2.addView(tagTextView);
                                        }
                                    }
                                    else {
                                        TextView noTagTextView = new TextView(s());

                                        noTagTextView.setText("-");
                                        noTagTextView.setPadding(0, 0, 0, 0);
                                        noTagTextView.setTextSize(15f);
                                        noTagTextView.setTextColor(Color.BLACK);
                                        noTagTextView.setGravity(Gravity.CENTER);

                                        ViewGroup.MarginLayoutParams tagParams = new LinearLayout.LayoutParams(
                                                ViewGroup.LayoutParams.WRAP_CONTENT, 30);
                                        tagParams.setMargins(20, 10, 0, 10);
                                        noTagTextView.setLayoutParams(tagParams);

                                        tagContainer2.addView(noTagTextView);
                                    }
                                }
                                else {
                                    TextView noTagTextView = new TextView(s());

                                    noTagTextView.setText("-");
                                    noTagTextView.setPadding(0, 0, 0, 0);
                                    noTagTextView.setTextSize(15f);
                                    noTagTextView.setTextColor(Color.BLACK);
                                    noTagTextView.setGravity(Gravity.CENTER);

                                    ViewGroup.MarginLayoutParams tagParams = new LinearLayout.LayoutParams(
                                            ViewGroup.LayoutParams.WRAP_CONTENT, 30);
                                    tagParams.setMargins(20, 10, 0, 10);
                                    noTagTextView.setLayoutParams(tagParams);

                                    tagContainer2.addView(noTagTextView);
                                }

                                tagContainer.addView(tagContainer2);
                            }

                            // In web report mode the legend is filled but left hidden.
                            if (!AppConstants.webReportMode)
                                legendContainer.setVisibility(View.VISIBLE);
                        }
                    });
                }

                break;
            }

            case "\"color\", \"cielab\"": {

                // The colour table is built only when "color" was enabled in the analysis types.
                if (analysisModes.indexOf("color") != -1) {
                    FileLogger.logDebug(logTag, "Color analysis requested");

                    colorTitleText.setVisibility(View.VISIBLE);
                    colorTable.setVisibility(View.VISIBLE);
                    colorSection.setVisibility(View.VISIBLE);
                    if (AppConstants.tabletMode)
                        cielabSectionDivider.setVisibility(View.VISIBLE);

                    // Column widths split the container width after a fixed margin. For example,
                    // 1080 px gives (1080 - 60) / 7 = 145 px per colour column. A container that
                    // has not been laid out yet reports 0, which makes the widths negative.
                    colorColumnWidth = (containerLayout.getWidth() - 60) / colorColumnCount;
                    colorColumnWidthWide = (containerLayout.getWidth() - 56) / cielabColumnCountWide;
                    cielabColumnCount = AppConstants.tabletMode ? 8 : 7;
                    cielabColumnWidth = (containerLayout.getWidth() - 56) / cielabColumnCount;
                    // Share for the name column on tablets, which uses twice this value. For
                    // example, 1600 px with `columnWidth` 200 gives (1600 - 56 - 1000) / 2 = 272,
                    // so the name column is 544 px.
                    int width = (containerLayout.getWidth() - 56 - ((columnWidth * 5))) / 2;

                    if (AppConstants.tabletMode) {

                        // On tablets in web report mode no native header is added. The page builds
                        // the tables itself.
                        if (!AppConstants.webReportMode) {

                            TableRow tbrow1 = new TableRow(s());

                            tbrow1.setBackgroundColor(Color.BLACK);

                            ViewGroup.MarginLayoutParams tableRowParams =  new TableLayout.LayoutParams
                                    (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            tableRowParams.setMargins(0, 0, 0, 20);
                            tbrow1.setLayoutParams(tableRowParams);

                            TextView tv0 = new TextView(s());
                            tv0.setWidth(width * 2);
                            tv0.setHeight((int) (density * 40));
                            tv0.setGravity(Gravity.CENTER_VERTICAL);
                            tv0.setBackgroundColor(Color.BLACK);
                            tv0.setTextColor(Color.WHITE);
                            tv0.setTextSize(18);
                            tv0.setText(R.string.analysis_name);
                            tv0.setPadding(4, 0, 4, 0);
                            tv0.setTypeface(tv0.getTypeface(), Typeface.BOLD);

                            TextView tv1 = new TextView(s());
                            tv1.setWidth(columnWidth);
                            tv1.setHeight((int) (density * 40));
                            tv1.setBackgroundColor(Color.BLACK);
                            tv1.setTextColor(Color.WHITE);
                            tv1.setTextSize(18);
                            tv1.setGravity(Gravity.CENTER);
                            tv1.setText(R.string.A420_resume);
                            tv1.setPadding(4, 0, 4, 0);
                            tv1.setTypeface(tv1.getTypeface(), Typeface.BOLD);

                            TextView tv2 = new TextView(s());
                            tv2.setWidth(columnWidth);
                            tv2.setHeight((int) (density * 40));
                            tv2.setBackgroundColor(Color.BLACK);
                            tv2.setTextColor(Color.WHITE);
                            tv2.setTextSize(18);
                            tv2.setGravity(Gravity.CENTER);
                            tv2.setText(R.string.A520_resume);
                            tv2.setPadding(4, 0, 4, 0);
                            tv2.setTypeface(tv2.getTypeface(), Typeface.BOLD);

                            TextView tv3 = new TextView(s());
                            tv3.setWidth(columnWidth);
                            tv3.setHeight((int) (density * 40));
                            tv3.setBackgroundColor(Color.BLACK);
                            tv3.setTextColor(Color.WHITE);
                            tv3.setTextSize(18);
                            tv3.setGravity(Gravity.CENTER);
                            tv3.setText(R.string.A620_resume);
                            tv3.setPadding(4, 0, 4, 0);
                            tv3.setTypeface(tv3.getTypeface(), Typeface.BOLD);

                            TextView tv4 = new TextView(s());
                            tv4.setWidth(columnWidth);
                            tv4.setHeight((int) (density * 40));
                            tv4.setBackgroundColor(Color.BLACK);
                            tv4.setTextColor(Color.WHITE);
                            tv4.setTextSize(18);
                            tv4.setGravity(Gravity.CENTER);
                            tv4.setText(R.string.intensity);
                            tv4.setPadding(4, 0, 4, 0);
                            tv4.setTypeface(tv4.getTypeface(), Typeface.BOLD);

                            TextView tv5 = new TextView(s());
                            tv5.setWidth(columnWidth);
                            tv5.setHeight((int) (density * 40));
                            tv5.setGravity(Gravity.CENTER);
                            tv5.setBackgroundColor(Color.BLACK);
                            tv5.setTextColor(Color.WHITE);
                            tv5.setTextSize(18);
                            tv5.setGravity(Gravity.CENTER);
                            tv5.setText(R.string.tone);
                            tv5.setPadding(4, 0, 4, 0);
                            tv5.setTypeface(tv5.getTypeface(), Typeface.BOLD);

                            tbrow1.addView(tv0);
                            tbrow1.addView(tv1);
                            tbrow1.addView(tv2);
                            tbrow1.addView(tv3);
                            tbrow1.addView(tv4);
                            tbrow1.addView(tv5);

                            colorTable.addView(tbrow1);
                        }
                    }
                    else {

                        TableRow tbrow1 = new TableRow(s());

                        TextView tv0 = new TextView(s());
                        tv0.setWidth(colorColumnWidth);
                        tv0.setHeight(70);
                        tv0.setGravity(Gravity.CENTER);
                        tv0.setBackgroundColor(Color.BLACK);
                        tv0.setTextColor(Color.WHITE);
                        tv0.setTextSize(14);
                        tv0.setText(R.string.analysis_name);

                        TextView tv0_01 = new TextView(s());
                        tv0_01.setWidth(colorColumnWidth);
                        tv0_01.setHeight(70);
                        tv0_01.setBackgroundColor(Color.BLACK);
                        tv0_01.setTextColor(Color.WHITE);
                        tv0_01.setTextSize(14);
                        tv0_01.setGravity(Gravity.CENTER);
                        tv0_01.setText("Id");

                        TextView tv1 = new TextView(s());
                        tv1.setWidth(colorColumnWidth);
                        tv1.setHeight(70);
                        tv1.setBackgroundColor(Color.BLACK);
                        tv1.setTextColor(Color.WHITE);
                        tv1.setTextSize(14);
                        tv1.setGravity(Gravity.CENTER);
                        tv1.setText(R.string.A420_resume);

                        TextView tv2 = new TextView(s());
                        tv2.setWidth(colorColumnWidth);
                        tv2.setHeight(70);
                        tv2.setBackgroundColor(Color.BLACK);
                        tv2.setTextColor(Color.WHITE);
                        tv2.setTextSize(14);
                        tv2.setGravity(Gravity.CENTER);
                        tv2.setText(R.string.A520_resume);

                        TextView tv3 = new TextView(s());
                        tv3.setWidth(colorColumnWidth);
                        tv3.setHeight(70);
                        tv3.setBackgroundColor(Color.BLACK);
                        tv3.setTextColor(Color.WHITE);
                        tv3.setTextSize(14);
                        tv3.setGravity(Gravity.CENTER);
                        tv3.setText(R.string.A620_resume);

                        TextView tv4 = new TextView(s());
                        tv4.setWidth(colorColumnWidth);
                        tv4.setHeight(70);
                        tv4.setBackgroundColor(Color.BLACK);
                        tv4.setTextColor(Color.WHITE);
                        tv4.setTextSize(14);
                        tv4.setGravity(Gravity.CENTER);
                        tv4.setText(R.string.intensity);

                        TextView tv5 = new TextView(s());
                        tv5.setWidth(colorColumnWidth);
                        tv5.setHeight(70);
                        tv5.setGravity(Gravity.CENTER);
                        tv5.setBackgroundColor(Color.BLACK);
                        tv5.setTextColor(Color.WHITE);
                        tv5.setTextSize(14);
                        tv5.setGravity(Gravity.CENTER);
                        tv5.setText(R.string.tone);

                        tbrow1.addView(tv0);
                        tbrow1.addView(tv0_01);
                        tbrow1.addView(tv1);
                        tbrow1.addView(tv2);
                        tbrow1.addView(tv3);
                        tbrow1.addView(tv4);
                        tbrow1.addView(tv5);

                        colorTable.addView(tbrow1);
                    }

                    // `rowIndex` counts the header as one row, and it keeps counting across later
                    // calls because it is a field.
                    rowIndex = rowIndex + 1;

                    for (int i = 0; i < distinctLabels.size(); i++) {

                        JsonObject ct = distinctLabels.get(i).getAsJsonObject();

                        String sampleName = ct.get("name").getAsString();
                        JsonObject colorObj = ct.get("color").getAsJsonObject();

                        String A420Value = colorObj.get("A420").getAsString();
                        String A520Value = colorObj.get("A520").getAsString();
                        String A620Value = colorObj.get("A620").getAsString();
                        String intensityValue = colorObj.get("intensity").getAsString();
                        String toneValue = colorObj.get("tone").getAsString();

                        GridLayout.Spec row = GridLayout.spec(rowIndex);
                        GridLayout.Spec column = GridLayout.spec(0);
                        GridLayout.Spec column1 = GridLayout.spec(1);
                        GridLayout.Spec column2 = GridLayout.spec(2);
                        GridLayout.Spec column3 = GridLayout.spec(3);
                        GridLayout.Spec column4 = GridLayout.spec(4);
                        GridLayout.Spec column5 = GridLayout.spec(5);
                        GridLayout.Spec column6 = GridLayout.spec(6);

                        String sampleId = "-";
                        String opticalPath = "-";
                        for (SampleRecord sampleRecord: samples) {
                            if (sampleRecord.getSampleName() != null && sampleRecord.getSampleName().equals(sampleName)) {

                                if (sampleRecord.getSampleId() != null && !"".equals(sampleRecord.getSampleId()))
                                    sampleId = sampleRecord.getSampleId();

                                // An optical path of exactly 0 is treated as unset and shown as
                                // "-".
                                if (Float.compare(0f, sampleRecord.getOpticalPath()) != 0)
                                    opticalPath = "" + sampleRecord.getOpticalPath();

                                break;
                            }
                        }

                        // Reuses the entry already created for this sample name, so results of
                        // several analyses for one sample end up in one entry. Only the first
                        // entry with that name is updated.
                        GaugeSettings res = null;
                        boolean toInsert = false;
                        for (GaugeSettings result: results) {

                            if (sampleName.equals(result.getPrimaryName())) {
                                res = result;
                                break;
                            }
                        }

                        if (res == null) {
                            toInsert = true;
                            res = new GaugeSettings(sampleName, sampleId);
                        }

                        // The colour values are stored in the entry's generic fields: the A420,
                        // A520 and A620 absorbances, then intensity and tone.
                        res.setCaption(opticalPath);
                        res.setStartValue(A420Value);
                        res.setEndValue(A520Value);
                        res.setMinValue(A620Value);
                        res.setTickStep(intensityValue);
                        res.setUnit(toneValue);

                        // The entry is appended only if no existing entry had this name. This
                        // avoids duplicates when the numerical case ran first.
                        if (toInsert) {
                            results.add(res);
                        }

                        rowIndex = rowIndex + 1;

                        if (AppConstants.tabletMode) {

                            if (!AppConstants.webReportMode) {

                                TableRow tbrow = new TableRow(s());

                                ViewGroup.MarginLayoutParams tableRowParams2 = new TableLayout.LayoutParams
                                        (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                tableRowParams2.setMargins(0, 0, 0, 20);
                                tbrow.setLayoutParams(tableRowParams2);

                                // Name and id are stacked vertically in a single cell, so the
                                // tablet row has six cells to match its six header cells.
                                LinearLayout nestedLayout = new LinearLayout(context);
                                nestedLayout.setOrientation(LinearLayout.VERTICAL);

                                TextView t1 = new TextView(s());
                                t1.setWidth(width * 2);
                                t1.setBackgroundResource(R.drawable.cielab_table_background_white);
                                t1.setTextColor(Color.BLACK);
                                t1.setTextSize(18);
                                t1.setGravity(Gravity.CENTER_VERTICAL);
                                t1.setMaxLines(1);
                                t1.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                                t1.setText(sampleName);
                                TooltipCompat.setTooltipText(t1, sampleName);

                                TextView t1_02 = new TextView(s());
                                t1_02.setWidth(width * 2);
                                t1_02.setBackgroundResource(R.drawable.cielab_table_background_white);
                                t1_02.setTextColor(Color.BLACK);
                                t1_02.setTextSize(18);
                                t1_02.setGravity(Gravity.CENTER_VERTICAL);
                                t1_02.setText(Z(R.string.id) + ": " + sampleId);
                                TooltipCompat.setTooltipText(t1_02, Z(R.string.id) + ": " + sampleId);

                                nestedLayout.addView(t1);
                                nestedLayout.addView(t1_02);

                                TextView t2 = new TextView(s());
                                t2.setWidth(columnWidth);
                                t2.setBackgroundResource(R.drawable.cielab_table_background_white);
                                t2.setTextColor(Color.BLACK);
                                t2.setTextSize(18);
                                t2.setGravity(Gravity.CENTER);
                                t2.setText("" + A420Value);
                                t2.setPadding(0, 0, 4, 0);

                                TextView t3 = new TextView(s());
                                t3.setWidth(columnWidth);
                                t3.setBackgroundResource(R.drawable.cielab_table_background_white);
                                t3.setTextColor(Color.BLACK);
                                t3.setTextSize(18);
                                t3.setGravity(Gravity.CENTER);
                                t3.setText("" + A520Value);
                                t3.setPadding(0, 0, 4, 0);

                                TextView t4 = new TextView(s());
                                t4.setWidth(columnWidth);
                                t4.setBackgroundResource(R.drawable.cielab_table_background_white);
                                t4.setTextColor(Color.BLACK);
                                t4.setTextSize(18);
                                t4.setGravity(Gravity.CENTER);
                                t4.setText("" + A620Value);
                                t4.setPadding(0, 0, 4, 0);

                                TextView t5 = new TextView(s());
                                t5.setWidth(columnWidth);
                                t5.setBackgroundResource(R.drawable.cielab_table_background_white);
                                t5.setTextColor(Color.BLACK);
                                t5.setTextSize(18);
                                t5.setGravity(Gravity.CENTER);
                                t5.setText("" + intensityValue);
                                t5.setPadding(0, 0, 4, 0);

                                TextView t6 = new TextView(s());
                                t6.setWidth(columnWidth);
                                t6.setGravity(Gravity.CENTER);
                                t6.setBackgroundResource(R.drawable.cielab_table_background_white);
                                t6.setTextColor(Color.BLACK);
                                t6.setTextSize(18);
                                t6.setGravity(Gravity.CENTER);
                                t6.setText("" + toneValue);
                                t6.setPadding(0, 0, 4, 0);

                                tbrow.addView(nestedLayout);
                                tbrow.addView(t2);
                                tbrow.addView(t3);
                                tbrow.addView(t4);
                                tbrow.addView(t5);
                                tbrow.addView(t6);

                                colorTable.addView(tbrow);
                            }
                        } else {

                            TableRow tbrow = new TableRow(s());

                            TextView t1 = new TextView(s());
                            t1.setWidth(colorColumnWidth);
                            t1.setHeight(70);
                            t1.setGravity(Gravity.CENTER);
                            t1.setBackgroundResource(R.drawable.border_rectangle);
                            t1.setTextColor(Color.BLACK);
                            t1.setTextSize(14);

                            t1.setGravity(Gravity.CENTER);
                            t1.setMaxLines(1);
                            t1.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                            t1.setText(sampleName);
                            TooltipCompat.setTooltipText(t1, sampleName);

                            TextView t1_01 = new TextView(s());
                            t1_01.setWidth(colorColumnWidth);
                            t1_01.setHeight(70);
                            t1_01.setBackgroundResource(R.drawable.border_rectangle);
                            t1_01.setTextColor(Color.BLACK);
                            t1_01.setTextSize(14);

                            t1_01.setGravity(Gravity.CENTER);
                            t1_01.setMaxLines(1);
                            t1_01.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                            t1_01.setText(sampleId);
                            TooltipCompat.setTooltipText(t1_01, sampleId);

                            TextView t2 = new TextView(s());
                            t2.setWidth(colorColumnWidth);
                            t2.setHeight(70);
                            t2.setBackgroundResource(R.drawable.border_rectangle);
                            t2.setTextColor(Color.BLACK);
                            t2.setTextSize(14);

                            t2.setGravity(Gravity.CENTER);
                            t2.setMaxLines(1);
                            t2.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                            t2.setText("" + A420Value);

                            TextView t3 = new TextView(s());
                            t3.setWidth(colorColumnWidth);
                            t3.setHeight(70);
                            t3.setBackgroundResource(R.drawable.border_rectangle);
                            t3.setTextColor(Color.BLACK);
                            t3.setTextSize(14);

                            t3.setGravity(Gravity.CENTER);
                            t3.setMaxLines(1);
                            t3.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                            t3.setText("" + A520Value);

                            TextView t4 = new TextView(s());
                            t4.setWidth(colorColumnWidth);
                            t4.setHeight(70);
                            t4.setBackgroundResource(R.drawable.border_rectangle);
                            t4.setTextColor(Color.BLACK);
                            t4.setTextSize(14);

                            t4.setGravity(Gravity.CENTER);
                            t4.setMaxLines(1);
                            t4.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                            t4.setText("" + A620Value);

                            TextView t5 = new TextView(s());
                            t5.setWidth(colorColumnWidth);
                            t5.setHeight(70);
                            t5.setBackgroundResource(R.drawable.border_rectangle);
                            t5.setTextColor(Color.BLACK);
                            t5.setTextSize(14);

                            t5.setGravity(Gravity.CENTER);
                            t5.setMaxLines(1);
                            t5.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                            t5.setText("" + intensityValue);

                            TextView t6 = new TextView(s());
                            t6.setWidth(colorColumnWidth);
                            t6.setHeight(70);
                            t6.setGravity(Gravity.CENTER);
                            t6.setBackgroundResource(R.drawable.border_rectangle);
                            t6.setTextColor(Color.BLACK);
                            t6.setTextSize(14);
                            t6.setGravity(Gravity.CENTER);
                            t6.setMaxLines(1);
                            t6.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                            t6.setText("" + toneValue);

                            tbrow.addView(t1);
                            tbrow.addView(t1_01);
                            tbrow.addView(t2);
                            tbrow.addView(t3);
                            tbrow.addView(t4);
                            tbrow.addView(t5);
                            tbrow.addView(t6);

                            colorTable.addView(tbrow);
                        }

                        // These lists are appended for every sample in every mode, in
                        // `distinctLabels` order, so their indices line up with that order.
                        absorbance420.add("" + A420Value);
                        absorbance520.add("" + A520Value);
                        absorbance620.add("" + A620Value);
                        intensities.add("" + intensityValue);
                        tones.add("" + toneValue);
                    }
                }

                // The CIELAB part runs independently of the colour part. Both may run for the same
                // experiment.
                if (analysisModes.indexOf("cielab") != -1) {

                    FileLogger.logDebug(logTag, "CIELAB analysis requested");

                    colorColumnWidth = (containerLayout.getWidth() - 60) / colorColumnCount;
                    colorColumnWidthWide = (containerLayout.getWidth() - 60) / cielabColumnCountWide;
                    cielabColumnCount = AppConstants.tabletMode ? 8 : 7;
                    cielabColumnWidth = (containerLayout.getWidth() - 56) / cielabColumnCount;

                    cielabAnalysisTitle.setVisibility(View.VISIBLE);
                    cielabTable.setVisibility(View.VISIBLE);
                    cielabSection.setVisibility(View.VISIBLE);
                    chartSection.setVisibility(View.VISIBLE);

                    if (AppConstants.tabletMode)
                        deltaEDivider.setVisibility(View.VISIBLE);

                    // Delta-E widgets appear only on tablets. They appear only if some named
                    // sample has a reference id greater than 0.
                    if (AppConstants.tabletMode) {
                        boolean hasRef = false;

                        for (SampleRecord sampleRecord: samples) {
                            if (sampleRecord.getSampleName() != null && sampleRecord.getRefForDeltaEId() > 0L) {
                                hasRef = true;
                                break;
                            }
                        }

                        if (hasRef) {
                            deltaERefTitle.setVisibility(View.VISIBLE);
                            bottomTable.setVisibility(View.VISIBLE);
                            deltaEConfigButtonsContainer.setVisibility(View.VISIBLE);

                            TextView deltaEText = new TextView(s());
                            deltaEText.setTextColor(T().getColor(R.color.red_500));
                            deltaEText.setTextSize(18);
                            deltaEText.setGravity(Gravity.CENTER_VERTICAL);
                            deltaEText.setText(Z(R.string.delta_e_ref_explanation));

                            chartContainer.addView(deltaEText);
                            chartContainer.setVisibility(View.VISIBLE);

                            if (AppConstants.tabletMode)
                                centerDivider.setVisibility(View.VISIBLE);
                        }
                    }

                    String xAxisName = Z(R.string.sample_name);

                    // Compared with the colour table, 220 px more is reserved before splitting,
                    // for the extra CIELAB columns.
                    int width = (containerLayout.getWidth() - 56 - ((columnWidth * 5) + 220)) / 2;

                    if (AppConstants.tabletMode) {

                        if (!AppConstants.webReportMode) {

                            TableRow tbrow1 = new TableRow(s());

                            tbrow1.setBackgroundColor(Color.BLACK);

                            ViewGroup.MarginLayoutParams tableRowParams =  new TableLayout.LayoutParams
                                    (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            tableRowParams.setMargins(0, 0, 0, 20);
                            tbrow1.setLayoutParams(tableRowParams);

                            TextView tv0 = new TextView(s());
                            tv0.setWidth(width * 2);
                            tv0.setHeight((int) (density * 40));

                            if (AppConstants.tabletMode)
                                tv0.setGravity(Gravity.CENTER_VERTICAL);
                            else
                                tv0.setGravity(Gravity.CENTER);

                            tv0.setTextColor(Color.WHITE);
                            tv0.setTextSize(18);
                            tv0.setText(xAxisName);
                            tv0.setPadding(4, 0, 4, 0);
                            tv0.setTypeface(tv0.getTypeface(), Typeface.BOLD);

                            TextView tv476 = new TextView(s());
                            tv476.setWidth(columnWidth);
                            tv476.setHeight((int) (density * 40));
                            tv476.setTextColor(Color.WHITE);
                            tv476.setTextSize(18);
                            tv476.setGravity(Gravity.CENTER);
                            tv476.setText("Chroma");
                            tv476.setPadding(4, 0, 4, 0);
                            tv476.setTypeface(tv476.getTypeface(), Typeface.BOLD);

                            TextView tv478 = new TextView(s());
                            tv478.setWidth(columnWidth);
                            tv478.setHeight((int) (density * 40));
                            tv478.setTextColor(Color.WHITE);
                            tv478.setTextSize(18);
                            tv478.setGravity(Gravity.CENTER);
                            tv478.setText("Hue");
                            tv478.setPadding(4, 0, 4, 0);
                            tv478.setTypeface(tv478.getTypeface(), Typeface.BOLD);

                            TextView tv471 = new TextView(s());
                            tv471.setWidth(columnWidth);
                            tv471.setHeight((int) (density * 40));
                            tv471.setTextColor(Color.WHITE);
                            tv471.setTextSize(18);
                            tv471.setGravity(Gravity.CENTER);
                            tv471.setText("L");
                            tv471.setPadding(4, 0, 4, 0);
                            tv471.setTypeface(tv471.getTypeface(), Typeface.BOLD);

                            TextView tv472 = new TextView(s());
                            tv472.setWidth(columnWidth);
                            tv472.setHeight((int) (density * 40));
                            tv472.setTextColor(Color.WHITE);
                            tv472.setTextSize(18);
                            tv472.setGravity(Gravity.CENTER);
                            tv472.setText("a");
                            tv472.setPadding(4, 0, 4, 0);
                            tv472.setTypeface(tv472.getTypeface(), Typeface.BOLD);

                            TextView tv473 = new TextView(s());
                            tv473.setWidth(columnWidth);
                            tv473.setHeight((int) (density * 40));
                            tv473.setTextColor(Color.WHITE);
                            tv473.setTextSize(18);
                            tv473.setGravity(Gravity.CENTER);
                            tv473.setText("b");
                            tv473.setPadding(4, 0, 4, 0);
                            tv473.setTypeface(tv473.getTypeface(), Typeface.BOLD);

                            // The tablet header order is name, L, a, b, Chroma, Hue.
                            tbrow1.addView(tv0);
                            tbrow1.addView(tv471);
                            tbrow1.addView(tv472);
                            tbrow1.addView(tv473);

                            tbrow1.addView(tv476);
                            tbrow1.addView(tv478);

                            cielabTable.addView(tbrow1);
                        }
                    }
                    else {

                        TableRow tbrow1 = new TableRow(s());

                        TextView tv0 = new TextView(s());
                        tv0.setWidth(colorColumnWidth);
                        tv0.setHeight(70);
                        tv0.setGravity(Gravity.CENTER);
                        tv0.setBackgroundColor(Color.BLACK);
                        tv0.setTextColor(Color.WHITE);
                        tv0.setTextSize(14);
                        tv0.setGravity(Gravity.CENTER);
                        tv0.setText(xAxisName);

                        TextView tv = new TextView(s());
                        tv.setWidth(colorColumnWidth);
                        tv.setHeight(70);
                        tv.setGravity(Gravity.CENTER);
                        tv.setBackgroundColor(Color.BLACK);
                        tv.setTextColor(Color.WHITE);
                        tv.setTextSize(14);
                        tv.setGravity(Gravity.CENTER);
                        tv.setText("Id");

                        TextView tv476 = new TextView(s());
                        tv476.setWidth(colorColumnWidth);
                        tv476.setHeight(70);
                        tv476.setGravity(Gravity.CENTER);
                        tv476.setBackgroundColor(Color.BLACK);
                        tv476.setTextColor(Color.WHITE);
                        tv476.setTextSize(14);
                        tv476.setGravity(Gravity.CENTER);
                        tv476.setText("Chroma");

                        TextView tv478 = new TextView(s());
                        tv478.setWidth(colorColumnWidth);
                        tv478.setHeight(70);
                        tv478.setGravity(Gravity.CENTER);
                        tv478.setBackgroundColor(Color.BLACK);
                        tv478.setTextColor(Color.WHITE);
                        tv478.setTextSize(14);
                        tv478.setGravity(Gravity.CENTER);
                        tv478.setText("Hue");

                        TextView tv471 = new TextView(s());
                        tv471.setWidth(colorColumnWidth);
                        tv471.setHeight(70);
                        tv471.setGravity(Gravity.CENTER);
                        tv471.setBackgroundColor(Color.BLACK);
                        tv471.setTextColor(Color.WHITE);
                        tv471.setTextSize(14);
                        tv471.setGravity(Gravity.CENTER);
                        tv471.setText("L");

                        TextView tv472 = new TextView(s());
                        tv472.setWidth(colorColumnWidth);
                        tv472.setHeight(70);
                        tv472.setGravity(Gravity.CENTER);
                        tv472.setBackgroundColor(Color.BLACK);
                        tv472.setTextColor(Color.WHITE);
                        tv472.setTextSize(14);
                        tv472.setGravity(Gravity.CENTER);
                        tv472.setText("a");

                        TextView tv473 = new TextView(s());
                        tv473.setWidth(colorColumnWidth);
                        tv473.setHeight(70);
                        tv473.setGravity(Gravity.CENTER);
                        tv473.setBackgroundColor(Color.BLACK);
                        tv473.setTextColor(Color.WHITE);
                        tv473.setTextSize(14);
                        tv473.setGravity(Gravity.CENTER);
                        tv473.setText("b");

                        tbrow1.addView(tv0);
                        tbrow1.addView(tv);
                        tbrow1.addView(tv476);
                        tbrow1.addView(tv478);
                        tbrow1.addView(tv471);
                        tbrow1.addView(tv472);
                        tbrow1.addView(tv473);

                        cielabTable.addView(tbrow1);
                    }

                    // Each string is an open JavaScript array literal that is later passed to the
                    // chart page. Every element is written with a trailing comma, which is dropped
                    // after the loop.
                    String colorArray = "[", chromaArray = "[", hueArray = "[", sizeArray = "[",
                            lightnessArray = "[", nameArray = "[", shapeArray = "[";
                    String scatterLightnessArray, aArray, bArray, refLArray, refAArray, refBArray;
                    String idArray, a420Array, a520Array, a620Array, intensityArray, toneArray;
                    String deltaEArray, deltaLArray, deltaAArray, deltaBArray, deltaChromaArray, deltaHArray;

                    // The rows are built inline only on phones outside report mode. Otherwise
                    // `fillResultTables` builds them and returns the array literals.
                    if (!AppConstants.tabletMode && !AppConstants.webReportMode) {

                        for (int i = 0; i < distinctLabels.size(); i++) {

                            JsonElement element = distinctLabels.get(i);

                            // Process result
                            JsonObject ct = element.getAsJsonObject();

                            String sampleName = ct.get("name").getAsString();
                            JsonObject resultObj = ct.get("cielab").getAsJsonObject();

                            float chroma = Float.parseFloat(resultObj.get("chroma").getAsString());
                            float hue = Float.parseFloat(resultObj.get("hue").getAsString());
                            float L = Float.parseFloat(resultObj.get("L").getAsString());
                            float a = Float.parseFloat(resultObj.get("a").getAsString());
                            float b = Float.parseFloat(resultObj.get("b").getAsString());

                            int colorPoint = ColorUtils.a(L, a, b);
                            // Only the low 24 bits of the colour are kept. For example, 0xFF336699
                            // becomes "#336699", and the alpha suffix is then appended inside the
                            // quotes.
                            String colorHex = String.format("#%06X", (0xFFFFFF & colorPoint));

                            chromaArray = chromaArray + chroma + ",";
                            // The hue literal holds the rounded, converted hue. The table entry
                            // and `hues` keep the raw hue.
                            hueArray = hueArray + AppConstants.roundValue(AppConstants.convertHue(hue)) + ",";
                            colorArray = colorArray + "\"" + colorHex + AppConstants.colorAlphaSuffix + "\",";
                            sizeArray = sizeArray + "5,";
                            lightnessArray = lightnessArray + L + ",";
                            // `JsonPrimitive` quotes and escapes the name, so names containing
                            // quotes or commas stay one element of the JavaScript array.
                            nameArray = nameArray + new JsonPrimitive(sampleName) + ",";
                            shapeArray = shapeArray + "\"" + "circle" + "\",";

                            ArrayList<Float> sampleLabValues = new ArrayList<>();
                            sampleLabValues.add(L);
                            sampleLabValues.add(a);
                            sampleLabValues.add(b);

                            // The L, a and b values are kept in this order. The chart loop below
                            // reads index 0 as L, 1 as a and 2 as b.
                            labValues.add(sampleLabValues);

                            // Sample names are also appended here. If the numerical case ran for
                            // the same call, names would appear twice in `sampleNames`.
                            sampleNames.add(sampleName);
                            chromas.add("" + chroma);
                            hues.add("" + hue);
                            lightnessValues.add("" + L);
                            aValues.add("" + a);
                            bValues.add("" + b);

                            // Clamps L to the range 0 to 100 only after every stored copy of it
                            // has been taken.
                            if (L > 100)
                                L = 100f;
                            else if (L < 0)
                                L = 0f;

                            String opticalPath = "-";
                            String sampleId = "-";
                            for (SampleRecord sampleRecord: samples) {
                                if (sampleRecord.getSampleName() != null && sampleRecord.getSampleName().equals(sampleName)) {

                                    if (sampleRecord.getSampleId() != null && !"".equals(sampleRecord.getSampleId()))
                                        sampleId = sampleRecord.getSampleId();

                                    if (Float.compare(0f, sampleRecord.getOpticalPath()) != 0)
                                        opticalPath = "" + sampleRecord.getOpticalPath();

                                    break;
                                }
                            }

                            if (!AppConstants.webReportMode) {

                                TableRow tbrow = new TableRow(s());

                                LinearLayout linearLayout = new LinearLayout(context);
                                linearLayout.setOrientation(LinearLayout.VERTICAL);

                                TextView t = new TextView(s());
                                t.setWidth(cielabColumnWidth);
                                t.setHeight((int) (density * 40));
                                t.setGravity(Gravity.CENTER);
                                t.setBackgroundColor(Color.WHITE);
                                t.setTextColor(Color.BLACK);
                                t.setTextSize(18);
                                t.setGravity(Gravity.CENTER);
                                t.setBackgroundResource(R.drawable.border_rectangle);
                                t.setMaxLines(1);
                                t.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                                t.setText(sampleName);
                                TooltipCompat.setTooltipText(t, sampleName);

                                TextView t00 = new TextView(s());
                                t00.setWidth(cielabColumnWidth);
                                t00.setHeight((int) (density * 40));
                                t00.setGravity(Gravity.CENTER);
                                t00.setBackgroundColor(Color.WHITE);
                                t00.setTextColor(Color.BLACK);
                                t00.setTextSize(18);
                                t00.setGravity(Gravity.CENTER);
                                t00.setBackgroundResource(R.drawable.border_rectangle);
                                t00.setMaxLines(1);
                                t00.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                                t00.setText(sampleId);
                                TooltipCompat.setTooltipText(t00, sampleId);

                                linearLayout.addView(t);
                                linearLayout.addView(t00);

                                TextView t0 = new TextView(s());
                                t0.setWidth(cielabColumnWidth);
                                t0.setHeight((int) (density * 40));
                                t0.setGravity(Gravity.CENTER);
                                t0.setBackgroundColor(Color.WHITE);
                                t0.setTextColor(Color.BLACK);
                                t0.setTextSize(18);
                                t0.setGravity(Gravity.CENTER);
                                t0.setBackgroundResource(R.drawable.border_rectangle);
                                t0.setMaxLines(1);
                                t0.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                                t0.setText("" + chroma);

                                TextView t50 = new TextView(s());
                                t50.setWidth(cielabColumnWidth);
                                t50.setHeight((int) (density * 40));
                                t50.setGravity(Gravity.CENTER);
                                t50.setBackgroundColor(Color.WHITE);
                                t50.setTextColor(Color.BLACK);
                                t50.setTextSize(18);
                                t50.setGravity(Gravity.CENTER);
                                t50.setBackgroundResource(R.drawable.border_rectangle);
                                t50.setMaxLines(1);
                                t50.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                                t50.setText("" + AppConstants.roundValue(AppConstants.convertHue(hue)));

                                TextView t2 = new TextView(s());
                                t2.setWidth(cielabColumnWidth);
                                t2.setHeight((int) (density * 40));
                                t2.setGravity(Gravity.CENTER);
                                t2.setBackgroundColor(Color.WHITE);
                                t2.setTextColor(Color.BLACK);
                                t2.setTextSize(18);
                                t2.setGravity(Gravity.CENTER);
                                t2.setBackgroundResource(R.drawable.border_rectangle);
                                t2.setMaxLines(1);
                                t2.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                                t2.setText("" + L);

                                TextView t3 = new TextView(s());
                                t3.setWidth(cielabColumnWidth);
                                t3.setHeight((int) (density * 40));
                                t3.setGravity(Gravity.CENTER);
                                t3.setBackgroundColor(Color.WHITE);
                                t3.setTextColor(Color.BLACK);
                                t3.setTextSize(18);
                                t3.setGravity(Gravity.CENTER);
                                t3.setBackgroundResource(R.drawable.border_rectangle);
                                t3.setMaxLines(1);
                                t3.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                                t3.setText("" + a);

                                TextView t4 = new TextView(s());
                                t4.setWidth(cielabColumnWidth);
                                t4.setHeight((int) (density * 40));
                                t4.setGravity(Gravity.CENTER);
                                t4.setBackgroundColor(Color.WHITE);
                                t4.setTextColor(Color.BLACK);
                                t4.setTextSize(18);
                                t4.setGravity(Gravity.CENTER);
                                t4.setBackgroundResource(R.drawable.border_rectangle);
                                t4.setMaxLines(1);
                                t4.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                                t4.setText("" + b);

                                tbrow.addView(linearLayout);

                                tbrow.addView(t0);
                                tbrow.addView(t50);

                                tbrow.addView(t2);
                                tbrow.addView(t3);
                                tbrow.addView(t4);

                                cielabTable.addView(tbrow);
                            }

                            ArrayList<SampleTag> sampleTags2 = new ArrayList<>();
                            JsonArray jTags = ct.get("tags").getAsJsonArray();
                            String tagsDisplay = "";

                            if (jTags != null) {
                                for (int k = 0; k < jTags.size(); k++) {
                                    JsonObject jTag = jTags.get(k).getAsJsonObject();

                                    String key = jTag.getAsJsonPrimitive("key").getAsString();
                                    String value = jTag.getAsJsonPrimitive("value").getAsString();

                                    tagsDisplay += "TAG: key = " + key + "; value = \"" + value + "\"\n";

                                    sampleTags2.add(new SampleTag(key, value));
                                }
                            }

                            // One tag list per sample, added in step with `sampleNames` for the
                            // legend.
                            sampleTags.add(sampleTags2);

                            String date = ct.get("date").getAsString();

                            FileLogger.logDebug(logTag, "date = " + date + "\n" + tagsDisplay);

                            GaugeSettings res = null;
                            boolean toInsert = false;
                            for (GaugeSettings result: results) {

                                if (sampleName.equals(result.getPrimaryName())) {
                                    res = result;
                                    break;
                                }
                            }

                            if (res == null) {
                                res = new GaugeSettings(sampleName, sampleId);
                                toInsert = true;
                            }

                            // Fills the CIELAB fields of the shared entry. `setNote` overwrites
                            // any date set by the numerical case.
                            res.setCaption(opticalPath);
                            res.setColorName("" + chroma);
                            res.setTitle("" + hue);
                            res.setSubtitle("" + L);
                            res.setHeader("" + a);
                            res.setFooter("" + b);
                            res.setNote(date);

                            for (SampleTag sampleTag: sampleTags2) {
                                res.addEntry(new SampleTag(sampleTag.getKey(), sampleTag.getValue()));
                            }

                            if (toInsert) {
                                results.add(res);
                            }
                        }

                        // On phones the remaining literals are only opened. They are used only by
                        // the web view calls on tablets.
                        scatterLightnessArray = "[";
                        aArray = "[";
                        bArray = "[";
                        refLArray = "[";
                        refAArray = "[";
                        refBArray = "[";
                        idArray = "[";
                        a420Array = "[";
                        a520Array = "[";
                        a620Array = "[";
                        intensityArray = "[";
                        toneArray = "[";
                        deltaEArray = "[";
                        deltaLArray = "[";
                        deltaAArray = "[";
                        deltaBArray = "[";
                        deltaChromaArray = "[";
                        deltaHArray = "[";
                    } else {
                        // Returns the open JavaScript array literals in the order read below
                        String[] resultArrays = fillResultTables(distinctLabels, "[", "[", "[", "[", "[", "[", "[", width,
                                "[", "[", "[", "[", "[", "[", "[", "[", "[", "[", "[", "[", "[", "[", "[", "[", "[", "[");

                        // The indices must follow the order in which `fillResultTables` builds its
                        // arrays. Shifting one index silently sends the wrong series to the page.
                        colorArray = resultArrays[0];
                        chromaArray = resultArrays[1];
                        hueArray = resultArrays[2];
                        sizeArray = resultArrays[3];
                        lightnessArray = resultArrays[4];
                        nameArray = resultArrays[5];
                        shapeArray = resultArrays[6];
                        scatterLightnessArray = resultArrays[7];
                        aArray = resultArrays[8];
                        bArray = resultArrays[9];
                        refLArray = resultArrays[10];
                        refAArray = resultArrays[11];
                        refBArray = resultArrays[12];
                        idArray = resultArrays[13];
                        a420Array = resultArrays[14];
                        a520Array = resultArrays[15];
                        a620Array = resultArrays[16];
                        intensityArray = resultArrays[17];
                        toneArray = resultArrays[18];
                        deltaEArray = resultArrays[19];
                        deltaLArray = resultArrays[20];
                        deltaAArray = resultArrays[21];
                        deltaBArray = resultArrays[22];
                        deltaChromaArray = resultArrays[23];
                        deltaHArray = resultArrays[24];
                    }

                    // Drop the trailing comma of each array literal
                    String cielabChroma = chromaArray.substring(0, chromaArray.length() - 1);
                    String cielabHue = hueArray.substring(0, hueArray.length() - 1);
                    String cielabColor = colorArray.substring(0, colorArray.length() - 1);
                    String cielabSize = sizeArray.substring(0, sizeArray.length() - 1);
                    String cielabLightness = lightnessArray.substring(0, lightnessArray.length() - 1);
                    String cielabSampleName = nameArray.substring(0, nameArray.length() - 1);
                    String cielabShape = shapeArray.substring(0, shapeArray.length() - 1);
                    String cielabScatterLightness = scatterLightnessArray.substring(0, scatterLightnessArray.length() - 1);
                    String cielabA = aArray.substring(0, aArray.length() - 1);
                    String cielabB = bArray.substring(0, bArray.length() - 1);
                    String cielabId = idArray.substring(0, idArray.length() - 1);
                    String cielabA420 = a420Array.substring(0, a420Array.length() - 1);
                    String cielabA520 = a520Array.substring(0, a520Array.length() - 1);
                    String cielabA620 = a620Array.substring(0, a620Array.length() - 1);
                    String cielabIntensity = intensityArray.substring(0, intensityArray.length() - 1);
                    String cielabTone = toneArray.substring(0, toneArray.length() - 1);
                    String cielabDeltaE = deltaEArray.substring(0, deltaEArray.length() - 1);
                    String cielabDeltaL = deltaLArray.substring(0, deltaLArray.length() - 1);
                    String cielabDeltaA = deltaAArray.substring(0, deltaAArray.length() - 1);
                    String cielabDeltaB = deltaBArray.substring(0, deltaBArray.length() - 1);
                    String cielabDeltaC = deltaChromaArray.substring(0, deltaChromaArray.length() - 1);
                    String cielabDeltaH = deltaHArray.substring(0, deltaHArray.length() - 1);

                    // A reference literal is trimmed only when it holds an element, so an empty
                    // one still ends up as "[]".
                    if (refLArray.length() > 2)
                        refLArray = refLArray.substring(0, refLArray.length() - 1);
                    if (refAArray.length() > 2)
                        refAArray = refAArray.substring(0, refAArray.length() - 1);
                    if (refBArray.length() > 2)
                        refBArray = refBArray.substring(0, refBArray.length() - 1);

                    // Closes every literal, e.g. "[3.5,7.1" becomes "[3.5,7.1]".
                    String chromaData = cielabChroma + "]";
                    String hueData = cielabHue + "]";
                    String colorData = cielabColor + "]";
                    String sizeData = cielabSize + "]";
                    String lightnessData = cielabLightness + "]";
                    String nameData = cielabSampleName + "]";
                    String shapeData = cielabShape + "]";
                    String scatterLightnessData = cielabScatterLightness + "]";
                    String aData = cielabA + "]";
                    String bData = cielabB + "]";
                    String refLData = refLArray + "]";
                    String refAData = refAArray + "]";
                    String refBData = refBArray + "]";
                    String idData = cielabId + "]";
                    String a420Data = cielabA420 + "]";
                    String a520Data = cielabA520 + "]";
                    String a620Data = cielabA620 + "]";
                    String intensityData = cielabIntensity + "]";
                    String toneData = cielabTone + "]";
                    String deltaEData = cielabDeltaE + "]";
                    String deltaLData = cielabDeltaL + "]";
                    String deltaAData = cielabDeltaA + "]";
                    String deltaBData = cielabDeltaB + "]";
                    String deltaChromaData = cielabDeltaC + "]";
                    String deltaHData = cielabDeltaH + "]";

                    ArrayList chromaPoints = new ArrayList<>();
                    ArrayList lightnessPoints = new ArrayList<>();

                    boolean displayUnexpectedErrorMessage = false;

                    // A failure while building the chart points or the hidden legend prepares the error dialog
                    try {
                        // `labValues` is filled only by the inline phone loop. On tablets and in
                        // report mode this loop adds no points unless the lists were already
                        // filled.
                        for (int j = 0; j < labValues.size(); j++) {
                            int intcolor = ColorUtils.a(labValues.get(j).get(0), labValues.get(j).get(1), labValues.get(j).get(2));
                            colors.add(intcolor);

                            // Polar position in the a/b plane. The radius is sqrt(a² + b²) and the
                            // angle is atan2(b, a) in radians. For example, a = 3 and b = 4 give a
                            // radius of 5 and an angle of about 0.927.
                            chromaPoints.add(AppConstants.createChromaPoint((float) chartSize, (float) Math.sqrt(Math.pow(labValues.get(j).get(1), 2) + Math.pow(labValues.get(j).get(2), 2)),
                                    (float) Math.atan2(labValues.get(j).get(2), labValues.get(j).get(1)), intcolor));
                            lightnessPoints.add(AppConstants.createLightnessPoint(chartSize, labValues.get(j).get(0), intcolor));
                        }

                        Random rnd = new Random();

                        LinearLayout clmn = new LinearLayout(s());
                        LinearLayout.LayoutParams sampleNameParams =  new LinearLayout.LayoutParams
                                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        sampleNameParams.setMargins(0, 0, 0, 20);
                        clmn.setLayoutParams(sampleNameParams);
                        clmn.setOrientation(LinearLayout.VERTICAL);
                        clmn.setVisibility(View.GONE);

                        for (int j = 0; j < sampleNames.size(); j++) {

                            String cName = sampleNames.get(j);

                            int intcolor;

                            // Colours from the L/a/b values are used only when there is exactly
                            // one per sample name. Otherwise each missing sample gets a random
                            // colour with channels from 0 to 254.
                            if (colors.size() == sampleNames.size())
                                intcolor = colors.get(j);
                            else {
                                intcolor = Color.rgb(rnd.nextInt(255), rnd.nextInt(255), rnd.nextInt(255));
                                colors.add(intcolor);
                            }

                            // Copied into an effectively final local so the UI runnable can
                            // capture it.
                            int intcolor1 = intcolor;

                            s().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    LinearLayout hLayout = new LinearLayout(s());
                                    hLayout.setOrientation(LinearLayout.HORIZONTAL);
                                    LinearLayout.LayoutParams hLayoutParams =  new LinearLayout.LayoutParams
                                            (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    hLayoutParams.setMargins(0, 0, 0, 10);

                                    hLayout.setLayoutParams(hLayoutParams);

                                    // A 20 px grey square with the 18 px sample colour inset by 1
                                    // px, which gives each swatch a one-pixel frame.
                                    RelativeLayout rl = new RelativeLayout(s());
                                    LinearLayout.LayoutParams parameters =  new LinearLayout.LayoutParams
                                            (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    parameters.setMargins(0, 10, 10, 0);
                                    rl.setLayoutParams(parameters);

                                    ImageView backview = new ImageView(s());
                                    backview.setBackgroundColor(Color.parseColor("#e0e0e0"));
                                    backview.setLayoutParams(new LinearLayout.LayoutParams(20, 20));

                                    ImageView imgView = new ImageView(s());
                                    imgView.setBackgroundColor(intcolor1);
                                    RelativeLayout.LayoutParams relativelayoutparams =  new RelativeLayout.LayoutParams(18, 18);
                                    relativelayoutparams.setMargins(1, 1, 1, 1);
                                    imgView.setLayoutParams(relativelayoutparams);

                                    rl.addView(backview);
                                    rl.addView(imgView);

                                    TextView sampleName = new TextView(s());

                                    sampleName.setTextColor(Color.BLACK);
                                    sampleName.setTextSize(18);
                                    sampleName.setText(cName);

                                    hLayout.addView(rl);
                                    hLayout.addView(sampleName);

                                    clmn.addView(hLayout);
                                }
                            });
                        }

                    } catch (Exception e) {
                        displayUnexpectedErrorMessage = true;
                    }

                    if (displayUnexpectedErrorMessage) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(s());

                        alert.h(R.string.error_occurred_resume_fragment);
                        // The dialog's OK action finishes the hosting activity.
                        alert.n(Z(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                s().finish();
                            }
                        });
                    }

                    if (AppConstants.tabletMode) {

                        chartSection.setVisibility(View.GONE);
                        bottomLayout2.setVisibility(View.VISIBLE);
                        cielabWebViewContainer.setVisibility(View.VISIBLE);

                        WebSettings webSettings = webView.getSettings();
                        // The chart page is a local asset that runs scripts and talks back through
                        // the "Android" bridge. File and universal file-URL access let it load its
                        // other local files.
                        webSettings.setJavaScriptEnabled(true);
                        webSettings.setAllowFileAccess(true);
                        webSettings.setAllowContentAccess(true);
                        webSettings.setAllowFileAccessFromFileURLs(true);
                        webSettings.setAllowUniversalAccessFromFileURLs(true);
                        webSettings.setUserAgentString("Android WebView");

                        webView.addJavascriptInterface(new JsBridge(s()), "Android");

                        // Report mode loads the full report page. Otherwise a chart-only page is
                        // picked by the current orientation and the button bar is shown.
                        if (AppConstants.webReportMode) {
                            webView.loadUrl("file:///android_asset/cielab_chart_v2/index.html");
                        }
                        else {
                            if (T().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                                webView.loadUrl("file:///android_asset/cielab_chart_v2_only_chart/index.html");
                            else
                                webView.loadUrl("file:///android_asset/cielab_chart_v2_only_chart/index_portrait.html");

                            buttonBar.setVisibility(View.VISIBLE);
                        }


                        // The JavaScript calls are issued only after the page has loaded, because
                        // the functions they call are defined by the page. `chartLoaded` becomes
                        // true only when every call was issued without an exception.
                        webView.setWebViewClient(new WebViewClient() {

                            @Override
                            public void onPageFinished(WebView view, String url) {

                                try {

                                    if (AppConstants.webReportMode) {

                                        // Recomputed here because this branch also runs outside
                                        // tablet mode, where the earlier check did not run.
                                        boolean hasRef = false;

                                        for (SampleRecord sampleRecord: samples) {
                                            if (sampleRecord.getSampleName() != null && sampleRecord.getRefForDeltaEId() > 0L) {
                                                hasRef = true;
                                                break;
                                            }
                                        }

                                        JsonArray tagsArray = new JsonArray();
                                        for (int i = 0; i < sampleTags.size(); i++) {

                                            ArrayList<SampleTag> sampleTags2 = sampleTags.get(i);
                                            JsonArray sampleTagsJson = new JsonArray();

                                            for (int j = 0; j < sampleTags2.size(); j++) {

                                                SampleTag sampleTag = sampleTags2.get(j);

                                                String key = sampleTag.getKey();
                                                String value = sampleTag.getValue();

                                                JsonObject tagObj = new JsonObject();
                                                // Each tag becomes a one-property object {key:
                                                // value}. A null key or value becomes an empty
                                                // string, and two tags with the same key in one
                                                // sample stay separate objects.
                                                tagObj.addProperty(key != null ? key : "", value != null ? value : "");
                                                sampleTagsJson.add(tagObj);
                                            }

                                            tagsArray.add(sampleTagsJson);
                                        }

                                        JsonObject tagsObj = new JsonObject();
                                        tagsObj.add("tags", tagsArray);

                                        // The tags JSON is encoded a second time as a JavaScript
                                        // string literal. The page therefore receives a string,
                                        // not an object.
                                        String tagsJson = new JsonPrimitive(tagsObj.toString()).toString();

                                        FileLogger.logDebug(logTag, "************** javascript:setTags(" + tagsJson + ");");
                                        FileLogger.logDebug(logTag, "************** javascript:initializeLightnessData(" + sizeData + ", " + lightnessData + ", " + colorData + ", " + nameData + ", \"" + Z(R.string.brightness_text) + "\", " + chromaData + ", " + hueData + ", " + shapeData + ");");
                                        FileLogger.logDebug(logTag, "************** javascript:initializeData(" + chromaData + ", " + hueData + ", " + colorData + ", " + nameData + ", " + lightnessData + ", " + shapeData + ");");
                                        // The title and date go through `JsonPrimitive` so quotes
                                        // in them are escaped. The resource strings are inserted
                                        // between plain quotes.
                                        FileLogger.logDebug(logTag, "************** javascript:setTitle(" + new JsonPrimitive(titleText.getText().toString()) + ");");
                                        FileLogger.logDebug(logTag, "************** javascript:setDate(" + new JsonPrimitive(additionalInfoText.getText().toString()) + ");");
                                        FileLogger.logDebug(logTag, "************** javascript:setCielabChartTitle(\"" + Z(R.string.cielab_webview_title) + "\");");
                                        FileLogger.logDebug(logTag, "************** javascript:initializeColorTable(" + hasRef + ", "
                                                + nameData + ", " + idData + ", " + a420Data + ", " + a520Data + ", " + a620Data + ", " + intensityData + ", " + toneData + ", \"" + Z(R.string.color_analysis) + "\", \"" + Z(R.string.sample_name) + "\", \"Id\", \"" + Z(R.string.A420_resume) + "\", \"" + Z(R.string.A520_resume) + "\", \"" + Z(R.string.A620_resume) + "\", \"" + Z(R.string.intensity) + "\", \"" + Z(R.string.tone) + "\");");
                                        FileLogger.logDebug(logTag, "************** javascript:initializeCielabTable(" + hasRef + ", "
                                                + nameData + ", " + idData + ", " + lightnessData + ", " + aData + ", "
                                                + bData + ", " + chromaData + ", " + hueData + ", " + colorData + ", \"" + Z(R.string.cielab_analysis) + "\", \"" + Z(R.string.sample_name) + "\", \"Id\", \"L\", \"a\", \"b\", \"Chroma\", \"Hue\", \""
                                                + Z(R.string.color_analysis_name) + "\", \"" + Z(R.string.delta_e_ref_explanation) + "\");");
                                        FileLogger.logDebug(logTag, "************** javascript:displayDeleteResult();");

                                        // The calls are queued in this order. The page receives
                                        // its tags and data before the tables and the
                                        // delete-result display.
                                        webView.loadUrl("javascript:setTags(" + tagsJson + ");");
                                        webView.loadUrl("javascript:initializeLightnessData(" + sizeData + ", " + lightnessData + ", " + colorData + ", " + nameData + ", \"" + Z(R.string.brightness_text) + "\", " + chromaData + ", " + hueData + ", " + shapeData + ");");
                                        webView.loadUrl("javascript:initializeData(" + chromaData + ", " + hueData + ", " + colorData + ", " + nameData + ", " + lightnessData + ", " + shapeData + ");");
                                        webView.loadUrl("javascript:setTitle(" + new JsonPrimitive(titleText.getText().toString()) + ");");
                                        webView.loadUrl("javascript:setDate(" + new JsonPrimitive(additionalInfoText.getText().toString()) + ");");
                                        webView.loadUrl("javascript:setCielabChartTitle(\"" + Z(R.string.cielab_webview_title) + "\");");
                                        webView.loadUrl("javascript:initializeColorTable(" + hasRef + ", "
                                                + nameData + ", " + idData + ", " + a420Data + ", " + a520Data + ", " + a620Data + ", " + intensityData + ", " + toneData + ", \"" + Z(R.string.color_analysis) + "\", \"" + Z(R.string.sample_name) + "\", \"Id\", \"" + Z(R.string.A420_resume) + "\", \"" + Z(R.string.A520_resume) + "\", \"" + Z(R.string.A620_resume) + "\", \"" + Z(R.string.intensity) + "\", \"" + Z(R.string.tone) + "\");");
                                        webView.loadUrl("javascript:initializeCielabTable(" + hasRef + ", "
                                                + nameData + ", " + idData + ", " + lightnessData + ", " + aData + ", "
                                                + bData + ", " + chromaData + ", " + hueData + ", " + colorData + ", \"" + Z(R.string.cielab_analysis) + "\", \"" + Z(R.string.sample_name) + "\", \"Id\", \"L\", \"a\", \"b\", \"Chroma\", \"Hue\", \""
                                                + Z(R.string.color_analysis_name) + "\", \"" + Z(R.string.delta_e_ref_explanation) + "\");");
                                        webView.loadUrl("javascript:displayDeleteResult();");

                                        // The delta-E table is sent only when some sample has a
                                        // reference.
                                        if (hasRef) {
                                            FileLogger.logDebug(logTag, "************** javascript:initializeDeltaETable(" + nameData + ", " + idData + ", " + deltaEData + ", " + colorData + ", " + deltaLData + ", " + deltaAData + ", " + deltaBData + ", " + deltaChromaData + ", " + deltaHData + ", \"" + Z(R.string.delta_e_table_title) + "\", \""
                                                    + Z(R.string.sample_name) + "\", \"Id\", \"&Delta;E\", \"" + Z(R.string.color_analysis_name) + "\", \"&Delta;L\", \"&Delta;a\", \"&Delta;b\", \"&Delta;Chroma\", \"&Delta\", \"H\");");
                                            webView.loadUrl("javascript:initializeDeltaETable(" + nameData + ", " + idData + ", " + deltaEData + ", " + colorData + ", " + deltaLData + ", " + deltaAData + ", " + deltaBData + ", " + deltaChromaData + ", " + deltaHData + ", \"" + Z(R.string.delta_e_table_title) + "\", \""
                                                    + Z(R.string.sample_name) + "\", \"Id\", \"&Delta;E\", \"" + Z(R.string.color_analysis_name) + "\", \"&Delta;L\", \"&Delta;a\", \"&Delta;b\", \"&Delta;Chroma\", \"&Delta\", \"H\");");
                                        }
                                    }
                                    else {
                                        FileLogger.logDebug(logTag, "************** javascript:initializeLightnessData("
                                                + sizeData + ", " + lightnessData + ", " + colorData + ", " + nameData
                                                + ", \"" + Z(R.string.brightness_text) + "\", " + chromaData + ", " + hueData + ", " + shapeData + ");");
                                        FileLogger.logDebug(logTag, "************** javascript:initializeData(false, "
                                                + chromaData + ", " + hueData + ", " + colorData + ", " + nameData + ", " + lightnessData + ", " + shapeData + ");");

                                        webView.loadUrl("javascript:initializeLightnessData(" + sizeData + ", " + lightnessData + ", " + colorData + ", " + nameData + ", \"" + Z(R.string.brightness_text) + "\", " + chromaData + ", " + hueData + ", " + shapeData + ");");
                                        // Outside report mode `initializeData` takes a leading
                                        // boolean flag. In report mode it is called without one.
                                        webView.loadUrl("javascript:initializeData(false, "
                                                + chromaData + ", " + hueData + ", " + colorData + ", " + nameData + ", " + lightnessData + ", " + shapeData + ");");

                                        chartToggleButton.setVisibility(View.VISIBLE);
                                        fourthActionButton.setVisibility(View.VISIBLE);
                                        previousButton.setVisibility(View.VISIBLE);
                                        chartLabel.setVisibility(View.VISIBLE);
                                    }

                                    chartLoaded = true;

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        });

                        secondActionButton.setOnTouchListener(new View.OnTouchListener() {

                            public boolean onTouch(View v, MotionEvent event) {

                                switch (event.getAction()) {

                                    case MotionEvent.ACTION_DOWN:
                                        ImageButton view = (ImageButton) v;
                                        view.getBackground().setColorFilter(AppConstants.pressedButtonColor, PorterDuff.Mode.SRC_ATOP);
                                        v.invalidate();
                                        break;
                                    case MotionEvent.ACTION_UP:
                                    case MotionEvent.ACTION_CANCEL: {
                                        ImageButton view3 = (ImageButton) v;
                                        view3.getBackground().clearColorFilter();
                                        view3.invalidate();
                                        break;
                                    }
                                }

                                // The state changes only when the gesture detector accepts the
                                // event. Press colouring is handled separately above for every
                                // event.
                                if (gestureDetector.onTouchEvent(event)) {

                                    // `enabledFlag` holds the literal text "true" or "false". It
                                    // is pasted into the JavaScript call as a boolean.
                                    if ("false".equals(enabledFlag)) {
                                        enabledFlag = "true";
                                        secondActionButton.setImageDrawable(z().getDrawable(R.drawable.ic_zoom_out));
                                    }
                                    else {
                                        enabledFlag = "false";
                                        secondActionButton.setImageDrawable(z().getDrawable(R.drawable.ic_zoom_in));
                                    }

                                    FileLogger.logDebug(logTag, "************** javascript:initializeLightnessData("
                                            + sizeData + ", " + lightnessData + ", " + colorData + ", " + nameData
                                            + ", \"" + Z(R.string.brightness_text) + "\", " + chromaData + ", " + hueData + ", " + shapeData + ");");
                                    FileLogger.logDebug(logTag, "************** javascript:initializeData("
                                            + enabledFlag + ", " + chromaData + ", " + hueData + ", " + colorData + ", " + nameData + ", " + lightnessData + ", " + shapeData + ");");

                                    webView.loadUrl("javascript:initializeData("
                                            + enabledFlag + ", " + chromaData + ", " + hueData + ", " + colorData + ", " + nameData + ", " + lightnessData + ", " + shapeData + ");");
                                }

                                // Always consumes the touch, so the button's own click handling
                                // never runs.
                                return true;
                            }
                        });

                        previousButton.setOnTouchListener(new View.OnTouchListener() {
                            public boolean onTouch(View v, MotionEvent event) {

                                switch (event.getAction()) {
                                    case MotionEvent.ACTION_DOWN:
                                        ImageButton view = (ImageButton) v;
                                        view.getBackground().setColorFilter(AppConstants.pressedButtonColor, PorterDuff.Mode.SRC_ATOP);
                                        v.invalidate();
                                        break;
                                    case MotionEvent.ACTION_UP:
                                    case MotionEvent.ACTION_CANCEL: {
                                        ImageButton view3 = (ImageButton) v;
                                        view3.getBackground().clearColorFilter();
                                        view3.invalidate();
                                        break;
                                    }
                                }

                                if (gestureDetector.onTouchEvent(event)) {

                                    // Going back stops at page 1. Only reaching page 1 redraws the
                                    // 2D chart and shows the toggle again.
                                    if (currentPage > 1) {

                                        currentPage--;

                                        if (currentPage == 1) {
                                            bottomLayout2.setVisibility(View.VISIBLE);

                                            FileLogger.logDebug(logTag, "************** javascript:initializeLightnessData("
                                                    + sizeData + ", " + lightnessData + ", " + colorData + ", " + nameData
                                                    + ", \"" + Z(R.string.brightness_text) + "\", " + chromaData + ", " + hueData + ", " + shapeData + ");");
                                            FileLogger.logDebug(logTag, "************** javascript:initializeData("
                                                    + enabledFlag + ", " + chromaData + ", " + hueData + ", " + colorData + ", " + nameData + ", " + lightnessData + ", " + shapeData + ");");

                                            webView.loadUrl("javascript:initializeData("
                                                    + enabledFlag + ", " + chromaData + ", " + hueData + ", " + colorData + ", " + nameData + ", " + lightnessData + ", " + shapeData + ");");

                                            chartToggleButton.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }

                                return true;
                            }
                        });

                        fourthActionButton.setOnTouchListener(new View.OnTouchListener() {
                            public boolean onTouch(View v, MotionEvent event) {

                                switch (event.getAction()) {
                                    case MotionEvent.ACTION_DOWN:
                                        ImageButton view = (ImageButton) v;
                                        view.getBackground().setColorFilter(AppConstants.pressedButtonColor, PorterDuff.Mode.SRC_ATOP);
                                        v.invalidate();
                                        break;
                                    case MotionEvent.ACTION_UP:
                                    case MotionEvent.ACTION_CANCEL: {
                                        ImageButton view3 = (ImageButton) v;
                                        view3.getBackground().clearColorFilter();
                                        view3.invalidate();
                                        break;
                                    }
                                }

                                if (gestureDetector.onTouchEvent(event)) {

                                    // Going forward is allowed while the page is at most
                                    // `chartPageCount`, so with 2 pages the counter can reach 3.
                                    // Only reaching page 2 draws the 3D plot. For example, 1→2
                                    // draws, 2→3 does nothing, and going back 3→2 does not redraw.
                                    if (currentPage <= chartPageCount) {

                                        currentPage++;

                                        if (currentPage == 2) {

                                            bottomLayout2.setVisibility(View.VISIBLE);
                                            chartToggleButton.setVisibility(View.GONE);
                                            secondActionButton.setVisibility(View.GONE);

                                            FileLogger.logDebug(logTag, "************** javascript:initialize3DScatterPlot("
                                                    + nameData + ", " + scatterLightnessData + ", " + aData + ", " + bData + ", " + colorData + ", " + refLData + ", " + refAData + ", " + refBData + ");");

                                            webView.loadUrl("javascript:initialize3DScatterPlot("
                                                    + nameData + ", " + scatterLightnessData + ", " + aData + ", " + bData + ", " + colorData + ", " + refLData + ", " + refAData + ", " + refBData + ");");
                                        }
                                    }
                                }

                                return true;
                            }
                        });
                    }
                    else {
                        // Phones draw the charts with native views instead of the web view.
                        chartSection.setVisibility(View.VISIBLE);
                        bottomLayout2.setVisibility(View.GONE);
                        cielabWebViewContainer.setVisibility(View.GONE);
                        buttonBar.setVisibility(View.GONE);

                        chartStyle = new DialGaugeView(s(), chartSize, chartSize, chromaPoints);
                        chartHost.addView(chartStyle);

                        backArrow.setOnTouchListener(new View.OnTouchListener() {

                            public boolean onTouch(View v, MotionEvent event) {

                                switch (event.getAction()) {

                                    case MotionEvent.ACTION_DOWN:
                                        ImageButton view = (ImageButton) v;
                                        view.getBackground().setColorFilter(AppConstants.pressedButtonColor, PorterDuff.Mode.SRC_ATOP);
                                        v.invalidate();
                                        break;
                                    case MotionEvent.ACTION_UP:
                                    case MotionEvent.ACTION_CANCEL: {
                                        ImageButton view3 = (ImageButton) v;
                                        view3.getBackground().clearColorFilter();
                                        view3.invalidate();
                                        break;
                                    }
                                }

                                // A recognised gesture on the back arrow resets the chroma view.
                                if (gestureDetector.onTouchEvent(event)) {
                                    chartStyle.resetView();
                                }

                                return true;
                            }
                        });

                        chartData = new ChartDataSet(s(), AppConstants.lightnessChartWidth, chartSize, lightnessPoints);
                        bottomPanel.addView(chartData);
                    }
                }

                // Populate legend
                if (sampleTags.size() > 0) {
                    // Same legend as in the numerical case. The only difference is the left
                    // padding on tags that have a value.
                    s().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            for (int i=0; i<sampleTags.size(); i++) {

                                LinearLayout tagContainer2 = new LinearLayout(s());
                                LinearLayout.LayoutParams tagContainerParams = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                                tagContainer2.setOrientation(LinearLayout.VERTICAL);
                                tagContainer2.setLayoutParams(tagContainerParams);
                                tagContainer2.setPadding(10, 2, 10, 2);

                                String samName = sampleNames.get(i);
                                TextView sampleName = new TextView(s());
                                sampleName.setText(samName + ": ");
                                sampleName.setPadding(0, 0, 0, 0);
                                sampleName.setTextSize(18f);
                                sampleName.setTextColor(Color.BLACK);
                                sampleName.setTypeface(labelTypeface);

                                ViewGroup.MarginLayoutParams sampleNameParams = new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                sampleNameParams.setMargins(20, 30, 0, 10);
                                sampleName.setLayoutParams(sampleNameParams);

                                tagContainer2.addView(sampleName);

                                // Add associated tag(s)
                                if (sampleTags.get(i) != null) {
                                    ArrayList<SampleTag> sampleTags2 = sampleTags.get(i);
                                    if (sampleTags2.size() > 0) {
                                        for (SampleTag sampleTag: sampleTags2) {

                                            TextView tagTextView = new TextView(s());
                                            tagTextView.setTypeface(labelTypeface);

                                            String key = sampleTag.getKey();

                                            if (!"".equals(sampleTag.getValue().replace(" ", ""))) {
                                                String value = sampleTag.getValue();

                                                String tagText = key + ": " + value;
                                                tagTextView.setText("     " + tagText + "     ");
                                                tagTextView.setPadding(20, 0, 0, 0);
                                                tagTextView.setTextSize(15f);
                                                tagTextView.setTextColor(Color.WHITE);
                                                tagTextView.setGravity(Gravity.CENTER);
                                                tagTextView.setBackgroundResource(R.drawable.round_border_textview_bg);
                                                tagTextView.setSingleLine(true);
                                                tagTextView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                                                TooltipCompat.setTooltipText(tagTextView, tagText);

                                                ViewGroup.MarginLayoutParams tagParams = new LinearLayout.LayoutParams(
                                                        ViewGroup.LayoutParams.WRAP_CONTENT, (int) (30 * density));
                                                tagParams.setMargins(10, 10, 0, 10);
                                                tagTextView.setLayoutParams(tagParams);
                                            }
                                            else if (!"".equals(key)) {
                                                tagTextView.setText("     " + key + "     ");
                                                tagTextView.setPadding(0, 0, 0, 0);
                                                tagTextView.setTextSize(15f);
                                                tagTextView.setTextColor(Color.WHITE);
                                                tagTextView.setGravity(Gravity.CENTER);
                                                tagTextView.setBackgroundResource(R.drawable.round_border_textview_bg);
                                                tagTextView.setSingleLine(true);
                                                tagTextView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                                                TooltipCompat.setTooltipText(tagTextView, key);

                                                ViewGroup.MarginLayoutParams tagParams = new LinearLayout.LayoutParams(
                                                        ViewGroup.LayoutParams.WRAP_CONTENT, (int) (30 * density));
                                                tagParams.setMargins(10, 10, 0, 10);
                                                tagTextView.setLayoutParams(tagParams);
                                            }
                                            else {
                                                tagTextView.setText("-");
                                                tagTextView.setPadding(0, 0, 0, 0);
                                                tagTextView.setTextSize(15f);
                                                tagTextView.setTextColor(Color.BLACK);
                                                tagTextView.setGravity(Gravity.CENTER);

                                                ViewGroup.MarginLayoutParams tagParams = new LinearLayout.LayoutParams(
                                                        ViewGroup.LayoutParams.WRAP_CONTENT, 30);
                                                tagParams.setMargins(20, 10, 0, 10);
                                                tagTextView.setLayoutParams(tagParams);
                                            }

                                            tagContainer2.addView(tagTextView);
                                        }
                                    }
                                    else {
                                        TextView noTagTextView = new TextView(s());

                                        noTagTextView.setText("-");
                                        noTagTextView.setPadding(0, 0, 0, 0);
                                        noTagTextView.setTextSize(15f);
                                        noTagTextView.setTextColor(Color.BLACK);
                                        noTagTextView.setGravity(Gravity.CENTER);

                                        ViewGroup.MarginLayoutParams tagParams = new LinearLayout.LayoutParams(
                                                ViewGroup.LayoutParams.WRAP_CONTENT, 30);
                                        tagParams.setMargins(20, 10, 0, 10);
                                        noTagTextView.setLayoutParams(tagParams);

                                        tagContainer2.addView(noTagTextView);
                                    }
                                }
                                else {
                                    TextView noTagTextView = new TextView(s());

                                    noTagTextView.setText("-");
                                    noTagTextView.setPadding(0, 0, 0, 0);
                                    noTagTextView.setTextSize(15f);
                                    noTagTextView.setTextColor(Color.BLACK);
                                    noTagTextView.setGravity(Gravity.CENTER);

                                    ViewGroup.MarginLayoutParams tagParams = new LinearLayout.LayoutParams(
                                            ViewGroup.LayoutParams.WRAP_CONTENT, 30);
                                    tagParams.setMargins(20, 10, 0, 10);
                                    noTagTextView.setLayoutParams(tagParams);

                                    tagContainer2.addView(noTagTextView);
                                }

                                tagContainer.addView(tagContainer2);
                            }

                            if (!AppConstants.webReportMode)
                                legendContainer.setVisibility(View.VISIBLE);
                        }
                    });
                }

                break;
            }

            case "\"time\"": {

                // Only the first distinct result is used for time data.
                JsonObject timeObject = distinctLabels.get(0).getAsJsonObject();

                String strLabels = timeObject.get("labels").getAsString();
                // Labels are stored as a bracketed, comma-separated string. The brackets are
                // removed and the string is split without trimming spaces.
                strLabels = strLabels.replace("[", "").replace("]", "");
                String[] split = strLabels.split(",");
                final ArrayList<v2.i_2> entries = new ArrayList<>();
                final ArrayList<String> labels = new ArrayList<>(Arrays.asList(split));

                final String strReadValuesToRebuildEntries = timeObject.get("readValuesToRebuildEntries").getAsString().replace("[", "").replace("]", "");

                // An empty series shows a toast and hides the three buttons instead of drawing an
                // empty chart.
                if (!"".equals(strReadValuesToRebuildEntries)) {
                    String[] values1 = strReadValuesToRebuildEntries.split(",");

                    for (int i = 0; i < values1.length; i++) {
                        float value = Float.parseFloat(values1[i]);

                        // A duration above -1 gives timed x values of index × `createdTime`,
                        // starting at 0. For example, `createdTime` 5 gives 0, 5, 10. Otherwise
                        // the points are numbered from 1.
                        if (kineticsTotalDuration > -1L)
                            entries.add(new v2.i_2(entries.size() * createdTime, value));
                        else
                            entries.add(new v2.i_2(entries.size() + 1, value));
                    }

                    chartScale = 0;
                    minScale = timeObject.get("yAxisMinValue").getAsFloat();
                    maxScale = timeObject.get("yAxisMaxValue").getAsFloat();

                    // The x range ends 2 past the total duration, or 1 past the last point number.
                    if (kineticsTotalDuration > -1L)
                        maxX = kineticsTotalDuration + 2;
                    else
                        maxX = entries.size() + 1;

                    String date = timeObject.get("date").getAsString();

                    // The chart takes 70% of the screen height, e.g. 1400 px on a 2000 px screen.
                    chartContainer2.getLayoutParams().height = (int) (screenHeight * 0.7);
                    chartContainer2.setVisibility(View.VISIBLE);

                    // Posted to the main looper so the chart is configured on the UI thread after
                    // the current layout pass.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            v2.k_2 dataSet = new v2.k_2(entries, Z(R.string.spectrum));
                            dataSet.w0(AppConstants.chartLineColor);
                            dataSet.l0(Color.MAGENTA);
                            dataSet.n0(10f);

                            // Point labels are shown rounded through `AppConstants.roundValue`.
                            dataSet.x(new w2.c_2(AppConstants.decimalDigits) {
                                @Override
                                public String a(float f, v2.i_2 entry, int dataSetIndex, c3.i_2 viewPortHandler) {
                                    return "" + AppConstants.roundValue(f);
                                }
                            });

                            dataSet.m0(true);
                            dataSet.C0(true);
                            dataSet.w0(AppConstants.chartLineColor);
                            dataSet.B0(5f);
                            dataSet.v0(2f);
                            dataSet.A0(2f);
                            dataSet.y0(Color.BLUE);
                            dataSet.z0(Color.TRANSPARENT);
                            dataSet.u0(Color.BLUE);

                            v2.j_2 data = new v2.j_2(dataSet);

                            lineChart.getXAxis().G(chartScale);
                            lineChart.getXAxis().F(maxX);

                            lineChart.getAxisLeft().G(minScale);
                            lineChart.getAxisLeft().F(maxScale);

                            lineChart.setGridBackgroundColor(Color.WHITE);
                            lineChart.setData(data);

                            lineChart.getDescription().m("");

                            lineChart.getXAxis().I(Color.BLACK);
                            lineChart.getXAxis().D(Color.BLACK);
                            lineChart.getXAxis().E(2f);
                            lineChart.getXAxis().P(u2.i_2.a_2.BOTTOM);
                            lineChart.getXAxis().j(10f, 10f, 10f);

                            lineChart.getAxisLeft().D(Color.BLACK);
                            lineChart.getAxisLeft().E(2f);
                            lineChart.getAxisLeft().j(10f, 10f, 10f);
                            lineChart.getAxisRight().g(false);

                            // Both axis labels use the same rounding as the point labels.
                            lineChart.getAxisLeft().L(new w2.a_2(AppConstants.decimalDigits) {
                                @Override
                                public String a(float value, u2.a_2 axis) {
                                    return "" + AppConstants.roundValue(value);
                                }
                            });

                            lineChart.getXAxis().L(new w2.a_2(AppConstants.decimalDigits) {
                                @Override
                                public String a(float value, u2.a_2 axis) {
                                    return "" + AppConstants.roundValue(value);
                                }
                            });

                            // The marker receives the raw labels list, so its indices follow the
                            // stored label order.
                            ChartMarkerView mv = new ChartMarkerView(z(), R.layout.graph_marker_pop_up, labels);
                            lineChart.setMarker(mv);

                            lineChart.invalidate();
                        }
                    });
                }
                else {
                    leftButton.setVisibility(View.GONE);
                    closeButton.setVisibility(View.GONE);
                    bottomButton.setVisibility(View.GONE);

                    Toast.makeText(s(), R.string.no_data_available_to_plot, Toast.LENGTH_SHORT).show();
                }

                break;
            }
            default:
                break;
        }
    }
}
