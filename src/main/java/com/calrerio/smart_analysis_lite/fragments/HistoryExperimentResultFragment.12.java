package com.calrerio.smart_analysis_lite.fragments;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import app.analysis.AppConstants;
import app.analysis.SampleRecord;
import app.analysis.TapConsumingGestureListener;
import callbacks.ResultCallback;
import app.database.MainDbDataSource;
import com.calrerio.smart_analysis_lite.R;
import com.calrerio.smart_analysis_lite.model.Session;
import com.calrerio.smart_analysis_lite.utils.TouchyWebView;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class HistoryExperimentResultFragment extends Fragment implements ResultCallback {

    private HistoryExperimentResultFragment self;
    MainDbDataSource adapter;
    Context context;
    Gson gson;
    SharedPreferences preferences;
    Handler mainHandler = new Handler(Looper.getMainLooper());

    private String dateText, backupMicroserviceId, locationDescription, kitType, analysisBatch, box, reference,
            bestBefore, measureUnit, filesFolder, analysisName, calibrationFunctionParameters,
            analysisStepsStateForBackup, qrCodeContent, stepResultsArrayList, freeSo2UsResultsJson;
    private String molecule = "", experimentMethodId = "", analysisDate = "", username = "", composerExperimentJson = "";
    String numericalAnalysisJson, smartRingTestQr, cloudAnalysisId, colExecution;
    String experimentName = "", currentAnalysisTypes = "", finalResults = "";
    private long analysisId, composerExperimentId, experimentResultId, diagnosticsId, kineticsAnalysisTimeInterval,
            kineticsTotalDuration;
    private double latitude, longitude;
    private float lambda, lowerBound, upperBound, density, lowerThreshold, upperThreshold;
    private int analysisType, calibrationFunctionGrade, calibrationFunctionVersion, updateResultInBackupMicroservice,
            screenWidth, screenHeight, circleSize;
    private boolean analysisIsOver, chartLoaded = false;

    LineChart lineChart;
    RelativeLayout containerLayout;
    private RelativeLayout graphContainer, circleOuterContainer, circleContainer, brightnessContainer,
            cielabWebViewLayout;
    private LinearLayout colorTableConfigButtonsContainer, labConfigButtonsContainer, deltaEConfigButtonsContainer,
            deltaERefExplanation, tagContainer, tagsHeader, tagList, legendContainer, progressBarContainer;
    LinearLayout tableContainerOuter, tableContainerOuter2, tableContainerOuter3, chromaHueBrightnessContainer;
    private ScrollView scrollView;
    private TableLayout colorTable, cielabTable;
    TableLayout deltaETable;
    private RecyclerView measurementsRecycler;
    ArrayList<String> analysisModes;
    ArrayList<String> lightnessValues = new ArrayList<>();
    ArrayList<String> aValues = new ArrayList<>();
    ArrayList<SampleRecord> samples = new ArrayList<>();
    private ArrayList<Object> extraData = new ArrayList<>();
    private TextView colorTitleText, cielabAnalysisTitle, deltaERefTitle, cielabWebViewTitle;
    TextView pleaseWaitText, titleText, additionalInfoText;
    private ProgressBar loadingBar;
    private View divider1, divider2, divider3;
    private ImageView tagsArrow;
    private Button colorTableConfigButton1, colorTableConfigButton2, labConfigButton1, labConfigButton2,
            deltaEConfigButton1, deltaEConfigButton2;
    private ImageButton deleteResultButton, saveChartButton, zoomChartButton, previousButton, nextButton,
            createPdfButton, uploadToCloudButton, exportButton;
    ImageButton resetCircleButton;
    LinearLayout cielabWebViewContainer;
    private TextView chartLabel;
    private TouchyWebView webView;

    Typeface labelTypeface;
    private int currentPage = 1, chartPageCount = 2;

    private LinearLayout prevNextChartContainer;

    GestureDetector gestureDetector;
    private StaggeredGridLayoutManager layoutManager = null;
    private int spanCount = 2;
    private String colContentState, colContentColor, colContentKind, colContentVariety, colContentQuantity, colContentYear,
            colWarehouse, colVineyard, colDepartment, colFarm, colContainerVolume, colContainerName, colContainerKind,
            colContainerMaterial, colContainerFillingDate, colFormat;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // This must run before any WebView in the process is created. It lets the full-screen
        // chart page be drawn whole rather than only its visible part.
        if (AppConstants.fullScreenWebViewMode) {
            WebView.enableSlowWholeDocumentDraw();
        }
        View view = inflater.inflate(R.layout.history_experiment_result_fragment, container, false);
        context = s();
        density = this.getResources().getDisplayMetrics().density;
        labelTypeface = Typeface.createFromAsset(s().getAssets(), "fonts/Roboto-Light.ttf");
        gestureDetector = new GestureDetector(s(), new TapConsumingGestureListener());

        adapter = new MainDbDataSource(s());
        preferences = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        pleaseWaitText = (TextView) view.findViewById(R.id.pleaseWaitTV);

        // color representation
        if (AppConstants.useCustomBounds) {
            // Floor and ceil widen the bounds out to whole numbers, so 0.3 and 7.6 become 0 and 8.
            // The colour scale therefore never clips a value inside the configured range.
            lowerBound = (float) Math.floor(preferences.getFloat(context.getString(R.string.lower_bound_shared_pref), AppConstants.defaultLowerBound));
            upperBound = (float) Math.ceil(preferences.getFloat(context.getString(R.string.upper_bound_shared_pref), AppConstants.defaultUpperBound));
        } else {
            // The first and last range values are taken as the lower and upper ends. This relies
            // on getRangeValues returning them in ascending order, and on the list not being
            // empty.
            lowerBound = (float) Math.floor(((Float) AppConstants.getRangeValues(context).get(0)).floatValue());
            upperBound = (float) Math.ceil(((Float) AppConstants.getRangeValues(context).get(AppConstants.getRangeValues(context).size() - 1)).floatValue());
        }

        cielabWebViewTitle = (TextView) view.findViewById(R.id.cielab_webview_analysis_title);

        self = this;

        Bundle extras = this.x();
        analysisId = extras.getLong("analysisIdInTheDatabase");
        experimentName = extras.getString("experimentName");
        analysisDate = extras.getString("date");
        username = extras.getString("username");
        analysisType = extras.getInt("analysisType");
        composerExperimentId = extras.getLong("composerExperimentId");
        composerExperimentJson = extras.getString("composerExperimentJson");
        // -1 marks a result that has no experiment result id, because getLong returns this default
        // when the key is absent.
        experimentResultId = extras.getLong("experimentResultId", -1L);
        currentAnalysisTypes = extras.getString("currentAnalysisTypes");
        lambda = extras.getFloat("lambda");
        experimentMethodId = extras.getString("experimentMethodId");
        diagnosticsId = extras.getLong("diagnosticsId");
        locationDescription = extras.getString("locationDescription");
        latitude = extras.getDouble("locationLat");
        longitude = extras.getDouble("locationLon");
        kitType = extras.getString("kitType");
        analysisBatch = extras.getString("batch");
        box = extras.getString("box");
        reference = extras.getString("ref");
        bestBefore = extras.getString("bestBefore");
        measureUnit = extras.getString("measureUnit");
        lowerThreshold = extras.getFloat("lowerThreshold");
        upperThreshold = extras.getFloat("upperThreshold");
        // The flag arrives as an int, and only 1 counts as finished.
        analysisIsOver = (extras.getInt("analysisIsOver") == 1);
        filesFolder = extras.getString("filesFolder");
        analysisName = extras.getString("analysisNameProvidedByTheUser");
        calibrationFunctionGrade = extras.getInt("calibrationFunctionGrade");
        calibrationFunctionParameters = extras.getString("calibrationFunctionParameters");
        analysisStepsStateForBackup = extras.getString("analysisStepsStateForBackup");
        numericalAnalysisJson = extras.getString("numericalAnalysisJson");
        qrCodeContent = extras.getString("qrCodeContent");
        cloudAnalysisId = extras.getString("analysisIdOnCloud");
        smartRingTestQr = extras.getString("smartRingTestQR");
        finalResults = extras.getString("finalResults");
        kineticsAnalysisTimeInterval = extras.getLong("kineticsAnalysisTimeInterval");
        kineticsTotalDuration = extras.getLong("kineticsAnalysisTotalDuration");
        colExecution = extras.getString("colExecution");
        colFormat = extras.getString("colFormat");
        colContainerName = extras.getString("colContainerName");
        colContainerKind = extras.getString("colContainerKind");
        colContainerVolume = extras.getString("colContainerVolume");
        colContainerMaterial = extras.getString("colContainerMaterial");
        colContainerFillingDate = extras.getString("colContainerFillingDate");
        colContentState = extras.getString("colContentState");
        colContentColor = extras.getString("colContentColor");
        colContentKind = extras.getString("colContentKind");
        colContentVariety = extras.getString("colContentVariety");
        colContentQuantity = extras.getString("colContentQuantity");
        colContentYear = extras.getString("colContentYear");
        colVineyard = extras.getString("colVineyard");
        colDepartment = extras.getString("colDepartment");
        colFarm = extras.getString("colFarm");
        colWarehouse = extras.getString("colWarehouse");
        calibrationFunctionVersion = extras.getInt("calibrationFunctionVersion");

        backupMicroserviceId = extras.getString("idInDatabaseBackupMicroservice");
        updateResultInBackupMicroservice = extras.getInt("updateResultInDatabaseBackupMicroservice");

        // The bundle must supply "kitType", because equals is called on it directly. For the total
        // acidity kit, the unit passed in is replaced by the one chosen in the current user's
        // settings.
        if (kitType.equals(AppConstants.totalAcidityKitType)) {
            // The settings key is the kit type followed by "_1". The first "measure_units" entry
            // that has this key decides the unit.
            String code = AppConstants.totalAcidityKitType + "_1";
            Session session = adapter.getCurrentSession();
            String settings = adapter.getUser(session.getmUserId()).getSettings();
            // With no settings, or no "measure_units" array, the unit falls back to option 1.
            if (!"".equals(settings)) {
                JsonParser parser = new JsonParser();
                JsonObject allDataJsonObj = parser.parse(settings).getAsJsonObject();
                JsonArray measureUnitsArray = allDataJsonObj.getAsJsonArray("measure_units");
                if (measureUnitsArray != null) {
                    for (int j = 0; j < measureUnitsArray.size(); j++) {
                        JsonObject jsonObject = measureUnitsArray.get(j).getAsJsonObject();
                        if (jsonObject.has(code)) {
                            // A value of "0" selects option 1 and "1" selects option 2. Any other
                            // value keeps the measureUnit read from the bundle. The break stops
                            // the search either way.
                            if (jsonObject.get(code).getAsString().equals("0")) {
                                measureUnit = getString(R.string.tot_ac_measure_unit_option_1);
                            } else if (jsonObject.get(code).getAsString().equals("1")) {
                                measureUnit = getString(R.string.tot_ac_measure_unit_option_2);
                            }
                            break;
                        }
                    }
                } else { measureUnit = getString(R.string.tot_ac_measure_unit_option_1); }
            } else { measureUnit = getString(R.string.tot_ac_measure_unit_option_1); }
        }


        // The parsed element is reused by the title logic further down, so both places read the
        // same parse of numericalAnalysisJson.
        JsonElement numericalAnalysisJsonElement = new JsonParser().parse(numericalAnalysisJson);
        // Both an empty string and "{}" mean there is no numerical analysis. In that case the
        // molecule stays "" and no flow lookup is done.
        if (!"".equals(numericalAnalysisJson) && !"{}".equals(numericalAnalysisJson)) {
            JsonObject numericalAnalysisJsonObject = numericalAnalysisJsonElement.getAsJsonObject();
            // A non-empty analysis object must carry "flow_id". The flow JSON looked up from it
            // must carry "molecule", or this line throws.
            String flowId = numericalAnalysisJsonObject.getAsJsonPrimitive("flow_id").getAsString();
            String flowJson = AppConstants.getFlowJson(flowId);
            molecule = new JsonParser().parse(flowJson).getAsJsonObject().getAsJsonPrimitive("molecule").getAsString();
        }
        stepResultsArrayList = extras.getString("stepResultsArrayList");
        gson = new Gson();
        Type type = new TypeToken<ArrayList<SampleRecord>>() {}.getType();
        // This replaces the empty list created at field declaration with whatever Gson produces. A
        // null input string gives a null list, not an empty one.
        samples = gson.fromJson(stepResultsArrayList, type);

        freeSo2UsResultsJson = extras.getString("freeSo2UsResults");
        Type type2 = new TypeToken<ArrayList<Object>>() {}.getType();
        // These extra results are kept as untyped objects, so Gson maps them to generic maps,
        // lists, numbers and strings.
        extraData = gson.fromJson(freeSo2UsResultsJson, type2);

        // Stored dates use the "yyyy-MM-dd HH:mm:ss" pattern, and only the day part is shown in
        // "dd-MM-yyyy" order.
        DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        DateFormat outputFormat = new SimpleDateFormat("dd-MM-yyyy");
        try {
            Date date = inputFormat.parse(analysisDate);
            dateText = outputFormat.format(date);
        } catch (Exception e) {
            e.printStackTrace();
            dateText = analysisDate;
        }

        lineChart = (LineChart) view.findViewById(R.id.lineChart);

        Legend l = lineChart.getLegend();
        l.g(false);

        titleText = (TextView) view.findViewById(R.id.analysisNameTextView);
        // Title precedence: the name the user gave, then the experiment name when there is no
        // analysis JSON, then the flow's localized title.
        if (!"".equals(analysisName)) {
            titleText.setText(analysisName);
        } else if ("".equals(numericalAnalysisJson) || "{}".equals(numericalAnalysisJson)) {// empty analysis json: fall back to the experiment name
            titleText.setText(experimentName);
        } else {
            JsonObject numericalAnalysisJsonObject = numericalAnalysisJsonElement.getAsJsonObject();
            String flowId = numericalAnalysisJsonObject.getAsJsonPrimitive("flow_id").getAsString();
            String flowJson = AppConstants.getFlowJson(flowId);
            // "{}" from getFlowJson means the flow id is unknown, so the experiment name is used.
            if ("{}".equals(flowJson)) {
                titleText.setText(experimentName);
            } else {
                try {
                    JsonObject flowJsonObject = new JsonParser().parse(flowJson).getAsJsonObject();
                    String analysisTitle = flowJsonObject.getAsJsonPrimitive("analysis_title").getAsString();
                    // "analysis_title" holds the name of a string resource that is resolved at run
                    // time. An unknown name gives identifier 0, and getString then throws. The
                    // catch below turns that into the experiment-name fallback.
                    titleText.setText(getString(getResources().getIdentifier(analysisTitle, "string", s().getPackageName())));
                } catch (Exception e) {
                    e.printStackTrace();
                    titleText.setText(experimentName);
                }
            }
        }

        // The subtitle uses the raw stored date, not the reformatted dateText. A location, when
        // present, is put in front with " - ".
        String addInf = analysisDate;
        if (!"".equals(locationDescription)) {
            addInf = locationDescription + " - " + addInf;
        }
        additionalInfoText = (TextView) view.findViewById(R.id.additionalInfoTextView);
        additionalInfoText.setText(addInf);

        deleteResultButton = (ImageButton) view.findViewById(R.id.deleteResultButton);
        // Every button in this screen uses the same pattern. Press feedback is a colour filter set
        // on down and cleared on up or cancel. The action runs only when the gesture detector
        // reports a tap. Returning true consumes the whole sequence, so the up event always
        // arrives and the filter is always cleared.
        deleteResultButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((ImageButton) v).getBackground().setColorFilter(AppConstants.buttonPressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        ((ImageButton) v).getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }
                if (gestureDetector.onTouchEvent(event)) {
                    confirmDeleteResult();
                }
                return true;
            }
        });

        saveChartButton = (ImageButton) view.findViewById(R.id.saveCielabChartAsPngButton);
        saveChartButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((ImageButton) v).getBackground().setColorFilter(AppConstants.buttonPressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        ((ImageButton) v).getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }
                if (gestureDetector.onTouchEvent(event)) {
                    showFileNameDialog();
                }
                return true;
            }
        });

        zoomChartButton = (ImageButton) view.findViewById(R.id.zoomCielabChartAsPngButton);
        previousButton = (ImageButton) view.findViewById(R.id.previousChartButton);
        nextButton = (ImageButton) view.findViewById(R.id.nextChartButton);
        chartLabel = (TextView) view.findViewById(R.id.chartNumber);
        prevNextChartContainer = (LinearLayout) view.findViewById(R.id.prevNextChartContainer);
        if (AppConstants.showChartNavigation) {
            prevNextChartContainer.setVisibility(View.VISIBLE);
        }

        // The pager label starts at page 1 of 2, shown as "1 / 2".
        chartLabel.setText(currentPage + " / " + chartPageCount);

        createPdfButton = (ImageButton) view.findViewById(R.id.createPDFButton);
        createPdfButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((ImageButton) v).getBackground().setColorFilter(AppConstants.buttonPressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        ((ImageButton) v).getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }
                if (gestureDetector.onTouchEvent(event)) {
                    // with a color analysis the chart must be rendered before the PDF can be created
                    if (AppConstants.useWebViewCharts) {
                        // analysisModes is filled only near the end of onCreateView. It is read
                        // here safely because this listener runs only on a later touch. With web
                        // charts and a colour analysis, the PDF needs the rendered chart, so it is
                        // blocked until chartLoaded is set.
                        if (analysisModes.indexOf("color") != -1) {
                            if (chartLoaded) {
                                checkStoragePermission();
                            } else {
                                Toast.makeText(s().getApplicationContext(), R.string.please_wait_rendering_chart, Toast.LENGTH_LONG).show();
                            }
                        } else { checkStoragePermission(); }
                    } else { checkStoragePermission(); }
                }
                return true;
            }
        });

        Display display = s().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        graphContainer = (RelativeLayout) view.findViewById(R.id.graphContainerFL);
        colorTitleText = (TextView) view.findViewById(R.id.wine_color_title);
        cielabAnalysisTitle = (TextView) view.findViewById(R.id.cielab_analysis_title);
        chromaHueBrightnessContainer = (LinearLayout) view.findViewById(R.id.ChromaHueAndBrightnessRepresentation);
        colorTable = (TableLayout) view.findViewById(R.id.colorTableContainer);
        colorTableConfigButtonsContainer = (LinearLayout) view.findViewById(R.id.colorTableContainerConfigButtonsContainer);
        colorTableConfigButton1 = (Button) view.findViewById(R.id.colorTableContainerConfig1);
        colorTableConfigButton1.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((Button) v).getBackground().setColorFilter(AppConstants.buttonPressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        ((Button) v).getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }
                if (gestureDetector.onTouchEvent(event)) {
                    // The two config buttons act as a toggle. The chosen one gets the normal
                    // background and the other is greyed out before the table is rebuilt.
                    colorTableConfigButton1.setBackground(ContextCompat.getDrawable(s(), R.drawable.rounded_corners_button));
                    colorTableConfigButton2.setBackground(ContextCompat.getDrawable(s(), R.drawable.rounded_corners_button_grey));
                    layoutTopTable(1);
                }
                return true;
            }
        });
        colorTableConfigButton2 = (Button) view.findViewById(R.id.colorTableContainerConfig2);
        colorTableConfigButton2.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((Button) v).getBackground().setColorFilter(AppConstants.buttonPressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        ((Button) v).getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }
                if (gestureDetector.onTouchEvent(event)) {
                    colorTableConfigButton1.setBackground(ContextCompat.getDrawable(s(), R.drawable.rounded_corners_button_grey));
                    colorTableConfigButton2.setBackground(ContextCompat.getDrawable(s(), R.drawable.rounded_corners_button));
                    layoutTopTable(2);
                }
                return true;
            }
        });
        cielabTable = (TableLayout) view.findViewById(R.id.LABtableContainer);
        labConfigButtonsContainer = (LinearLayout) view.findViewById(R.id.LABtableContainerConfigButtonsContainer);
        labConfigButton1 = (Button) view.findViewById(R.id.LABtableContainerConfig1);
        labConfigButton1.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((Button) v).getBackground().setColorFilter(AppConstants.buttonPressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        ((Button) v).getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }
                if (gestureDetector.onTouchEvent(event)) {
                    labConfigButton1.setBackground(ContextCompat.getDrawable(s(), R.drawable.rounded_corners_button));
                    labConfigButton2.setBackground(ContextCompat.getDrawable(s(), R.drawable.rounded_corners_button_grey));
                    // Same toggle scheme as the colour table, applied to the CIELAB table's column
                    // mode.
                    applyColumnMode(1);
                }
                return true;
            }
        });
        labConfigButton2 = (Button) view.findViewById(R.id.LABtableContainerConfig2);
        labConfigButton2.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((Button) v).getBackground().setColorFilter(AppConstants.buttonPressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        ((Button) v).getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }
                if (gestureDetector.onTouchEvent(event)) {
                    labConfigButton1.setBackground(ContextCompat.getDrawable(s(), R.drawable.rounded_corners_button_grey));
                    labConfigButton2.setBackground(ContextCompat.getDrawable(s(), R.drawable.rounded_corners_button));
                    applyColumnMode(2);
                }
                return true;
            }
        });
        deltaERefTitle = (TextView) view.findViewById(R.id.deltaEtableContainerTitle);
        deltaETable = (TableLayout) view.findViewById(R.id.deltaEtableContainer);
        deltaEConfigButtonsContainer = (LinearLayout) view.findViewById(R.id.deltaEtableContainerConfigButtonsContainer);
        deltaEConfigButton1 = (Button) view.findViewById(R.id.deltaEtableContainerConfig1);
        deltaEConfigButton1.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((Button) v).getBackground().setColorFilter(AppConstants.buttonPressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        ((Button) v).getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }
                if (gestureDetector.onTouchEvent(event)) {
                    deltaEConfigButton1.setBackground(ContextCompat.getDrawable(s(), R.drawable.rounded_corners_button));
                    deltaEConfigButton2.setBackground(ContextCompat.getDrawable(s(), R.drawable.rounded_corners_button_grey));
                    // Same toggle scheme again, for the delta E table.
                    layoutBottomTable(1);
                }
                return true;
            }
        });
        deltaEConfigButton2 = (Button) view.findViewById(R.id.deltaEtableContainerConfig2);
        deltaEConfigButton2.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((Button) v).getBackground().setColorFilter(AppConstants.buttonPressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        ((Button) v).getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }
                if (gestureDetector.onTouchEvent(event)) {
                    deltaEConfigButton1.setBackground(ContextCompat.getDrawable(s(), R.drawable.rounded_corners_button_grey));
                    deltaEConfigButton2.setBackground(ContextCompat.getDrawable(s(), R.drawable.rounded_corners_button));
                    layoutBottomTable(2);
                }
                return true;
            }
        });
        deltaERefExplanation = (LinearLayout) view.findViewById(R.id.deltaEtableRefExplanation);
        measurementsRecycler = (RecyclerView) view.findViewById(R.id.rvReadSampleSampleList);
        tableContainerOuter = (LinearLayout) view.findViewById(R.id.tableContainerLLOuter);
        tableContainerOuter2 = (LinearLayout) view.findViewById(R.id.tableContainerLLOuter2);
        tableContainerOuter3 = (LinearLayout) view.findViewById(R.id.tableContainerLLOuter3);
        divider1 = view.findViewById(R.id.line1);
        divider2 = view.findViewById(R.id.line2);
        divider3 = view.findViewById(R.id.line3);
        legendContainer = (LinearLayout) view.findViewById(R.id.legendsContainer);
        scrollView = (ScrollView) view.findViewById(R.id.scrollView);
        tagContainer = (LinearLayout) view.findViewById(R.id.tagsContainer);
        tagsHeader = (LinearLayout) view.findViewById(R.id.tagsHeader);
        tagList = (LinearLayout) view.findViewById(R.id.tagList);
        tagsArrow = (ImageView) view.findViewById(R.id.arrow);
        tagsHeader.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((LinearLayout) v).getBackground().setColorFilter(AppConstants.headerPressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        ((LinearLayout) v).getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }
                if (gestureDetector.onTouchEvent(event)) {
                    // Tapping the header collapses or expands the tag list and flips the arrow to
                    // match.
                    if (tagList.getVisibility() == View.VISIBLE) {
                        tagList.setVisibility(View.GONE);
                        tagsArrow.setImageResource(R.drawable.ic_arrow_drop_right);
                    } else {
                        tagList.setVisibility(View.VISIBLE);
                        tagsArrow.setImageResource(R.drawable.ic_arrow_drop_down);
                        // The scroll is posted so that it runs after the newly visible list has
                        // been laid out. Otherwise the scroll would stop at the old bottom.
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.fullScroll(View.FOCUS_DOWN);
                            }
                        });
                    }
                }
                return true;
            }
        });

        // Measurements are shown in two staggered columns in landscape and one in portrait.
        int orientation = this.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            spanCount = 2;
        } else {
            spanCount = 1;
        }
        layoutManager = new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL);
        layoutManager.A1(0);
        measurementsRecycler.setLayoutManager(layoutManager);
        // Fixed size tells the recycler that content changes do not resize it, which avoids a
        // relayout on every update.
        measurementsRecycler.setHasFixedSize(true);

        // circle size: shorter screen side minus a margin
        circleSize = (screenWidth < screenHeight) ? screenWidth : screenHeight;
        circleSize -= 160;
        containerLayout = (RelativeLayout) view.findViewById(R.id.containerRL);
        brightnessContainer = (RelativeLayout) view.findViewById(R.id.brightnessContainerView);
        circleContainer = (RelativeLayout) view.findViewById(R.id.colorRepresentationCircleContainerView);
        circleOuterContainer = (RelativeLayout) view.findViewById(R.id.colorRepresentationCircleContainerContainingView);
        webView = (TouchyWebView) view.findViewById(R.id.cielabWebView);
        progressBarContainer = (LinearLayout) view.findViewById(R.id.progressBarContainer);
        loadingBar = (ProgressBar) view.findViewById(R.id.webViewProgressBar);
        cielabWebViewContainer = (LinearLayout) view.findViewById(R.id.cielabWebViewContainer);
        cielabWebViewLayout = (RelativeLayout) view.findViewById(R.id.cielabWebViewContainerRL);
        resetCircleButton = (ImageButton) view.findViewById(R.id.resetCircleCanvas);
        uploadToCloudButton = (ImageButton) view.findViewById(R.id.uploadToCloudButton);
        uploadToCloudButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((ImageButton) v).getBackground().setColorFilter(AppConstants.buttonPressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        ((ImageButton) v).getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }
                if (gestureDetector.onTouchEvent(event)) {
                    confirmCloudUpload();
                }
                return true;
            }
        });
        exportButton = (ImageButton) view.findViewById(R.id.exportButton);
        exportButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((ImageButton) v).getBackground().setColorFilter(AppConstants.buttonPressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        ((ImageButton) v).getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }
                if (gestureDetector.onTouchEvent(event)) {
                    showExportDialog();
                }
                return true;
            }
        });
        brightnessContainer.getLayoutParams().height = circleSize;
        // The brightness bar is as tall as the circle but spans almost the full display width, 20
        // px less.
        brightnessContainer.getLayoutParams().width = AppConstants.displayWidth - 20;
        circleOuterContainer.getLayoutParams().width = circleSize;
        circleOuterContainer.getLayoutParams().height = circleSize;
        circleContainer.getLayoutParams().width = circleSize;
        circleContainer.getLayoutParams().height = circleSize;
        // Full-screen mode sizes the web chart itself further down, so this block only applies to
        // the embedded chart.
        if (AppConstants.useWebViewCharts && !AppConstants.fullScreenWebViewMode) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Landscape keeps a 20 dp margin on each side and a width to height ratio of 1.34.
                // For example, a 1000 px width gives a height of 746 px.
                cielabWebViewLayout.getLayoutParams().width = (int) (screenWidth - 40 * density);
                cielabWebViewLayout.getLayoutParams().height = (int) (cielabWebViewLayout.getLayoutParams().width / 1.34F);
                webView.getLayoutParams().width = cielabWebViewLayout.getLayoutParams().width;
                webView.getLayoutParams().height = cielabWebViewLayout.getLayoutParams().height;
            } else {
                cielabWebViewLayout.getLayoutParams().width = (int) (screenWidth - 40 * density);
                // In portrait, the chart is 140 dp taller than it is wide. The outer container
                // adds another 100 dp around it.
                cielabWebViewLayout.getLayoutParams().height = (int) (cielabWebViewLayout.getLayoutParams().width + 140 * density);
                webView.getLayoutParams().width = (int) (screenWidth - 40 * density);
                webView.getLayoutParams().height = (int) (cielabWebViewLayout.getLayoutParams().width + 140 * density);
                cielabWebViewContainer.getLayoutParams().width = (int) (screenWidth - 40 * density);
                cielabWebViewContainer.getLayoutParams().height = (int) (cielabWebViewLayout.getLayoutParams().width + 140 * density + 100 * density);
            }
        }

        // Posted to the main looper, so it runs only after onCreateView returns. By then
        // analysisModes, which is built below, is already filled.
        mainHandler.post(new SetupViewsRunnable(this, view));

        analysisModes = new ArrayList<>();
        if (!"".equals(currentAnalysisTypes)) {
            // currentAnalysisTypes has the form "mode:bool|mode:bool". For example,
            // "color:true|cielab:false" yields just ["color"]. An entry without ":" throws here.
            for (int i = 0; i < currentAnalysisTypes.split("\\|").length; i++) {
                if (Boolean.parseBoolean(currentAnalysisTypes.split("\\|")[i].split(":")[1])) {
                    this.analysisModes.add(currentAnalysisTypes.split("\\|")[i].split(":")[0]);
                }
            }
        }

        // Colour and CIELAB results are laid out for landscape, so portrait users get a
        // five-second hint to rotate. The hint is posted so that containerLayout is attached when
        // the Snackbar looks for its parent.
        if ((analysisModes.indexOf("color") != -1) || (analysisModes.indexOf("cielab") != -1)) {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                mainHandler.post(new Runnable() {
                    public void run() {
                        Snackbar snackbar = Snackbar.make(containerLayout, getString(R.string.rotate_device_for_color_analysis), 5000);
                        View sbView = snackbar.getView();
                        TextView textView = (TextView) sbView.findViewById(com.calrerio.smart_analysis_lite.R.id.snackbar_text);
                        textView.setTextColor(Color.WHITE);
                        snackbar.show();
                    }
                });
            }
        }

        // Full-screen mode gives the web chart the whole screen minus the action bar height, which
        // stays 0 if the theme does not define one. Every other section is hidden.
        if (AppConstants.fullScreenWebViewMode) {
            int actionBarHeight = 0;
            TypedValue tv = new TypedValue();
            if (s().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            }
            cielabWebViewLayout.getLayoutParams().width = screenWidth;
            cielabWebViewLayout.getLayoutParams().height = screenHeight - actionBarHeight;
            webView.getLayoutParams().width = screenWidth;
            webView.getLayoutParams().height = screenHeight - actionBarHeight;
            tableContainerOuter.setVisibility(View.GONE);
            tableContainerOuter2.setVisibility(View.GONE);
            tableContainerOuter3.setVisibility(View.GONE);
            chromaHueBrightnessContainer.setVisibility(View.GONE);
            zoomChartButton.setVisibility(View.GONE);
            legendContainer.setVisibility(View.GONE);
            tagContainer.setVisibility(View.GONE);
            cielabWebViewTitle.setVisibility(View.GONE);
            cielabWebViewLayout.setBackground(null);
            // The toolbar is hidden only when the chart being shown is a colour or CIELAB one.
            if ((analysisModes.indexOf("color") != -1) || (analysisModes.indexOf("cielab") != -1)) {
                LinearLayout toolbarContainer = (LinearLayout) view.findViewById(R.id.toolbarContainer);
                toolbarContainer.setVisibility(View.GONE);
            }
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cielabWebViewContainer.getLayoutParams();
            // Side margins are fixed at 20 px and are not scaled by density.
            params.setMargins(20, 0, 20, 0);
            cielabWebViewContainer.setLayoutParams(params);
        }
        return view;
    }
}
