package com.calrerio.smart_analysis_lite.fragments;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import com.calrerio.smart_analysis_lite.R;
import com.calrerio.smart_analysis_lite.activities.HistoryExperimentResultActivity;
import com.calrerio.smart_analysis_lite.model.AnalysisHistoryManager;
import com.calrerio.smart_analysis_lite.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.smart_analysis_lite.model.Session;
import com.calrerio.smart_analysis_lite.model.User;
import com.calrerio.smart_analysis_lite.utils.TouchyWebView;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import app.analysis.AesCrypto;
import app.analysis.AppConstants;
import app.analysis.CalibrationSample;
import app.analysis.ChartDataSet;
import app.analysis.ChartMarkerView;
import app.analysis.DialGaugeView;
import app.analysis.FileLogger;
import app.analysis.GaugeSettings;
import app.analysis.ReadingSeries;
import app.analysis.SampleData;
import app.analysis.SampleRecord;
import app.analysis.SampleTag;
import app.analysis.TapConsumingGestureListener;
import app.database.MainDbDataSource;
import app.model.ColorValue;
import app.model.GeoPoint;
import app.model.Measurement;
import app.model.Plant;
import app.model.Product;
import app.model.SampleResults;
import app.model.Spectrum;
import app.model.TypedParams;
import callbacks.ResultCallback;
import codec.Base64Codec;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import pdf.PdfPrinter;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;

// Shows the stored result of a history experiment. The helper class below computes
// absorbance values from the stored spectra and lays out the sample tags on screen.
/**
 * Shows a stored analysis again: rebuilds corrected absorbance from saved spectra, exports the
 * chart as PNG and the results as CSV.
 *
 * Shows a stored experiment result in a web view and offers export, cloud upload and PDF printing
 * from it; result callbacks arrive through ResultCallback.
 *
 * Fragment that shows a stored experiment's results: a delta table comparing each sample with its
 * reference, a CIELAB table, and the gauge list in results.
 *
 * Shows the stored results of one past experiment. Each calibration sample is turned into a JSON
 * chunk in jsonParts, holding its computed value, unit, wavelength, tags and the analysis date.
 *
 * This fragment controls the "Results" view.
 *
 * Shows a stored experiment as an absorbance line chart with one coloured legend row per sample,
 * or rebuilds the results when analysis modes are enabled.
 */
public class HistoryExperimentResultFragment extends Fragment implements ResultCallback {
    private Button shareButton;
    private int selectedIndex;
    private int itemCount;
    TableLayout labTable;
    private int analysisFlags;
    MainDbDataSource dataSource;
    String[] columnNames;
    private int functionGrade;
    private Button uploadButton;
    private LinearLayout colorSection;
    private RecyclerView recyclerView;
    private HistoryExperimentResultFragment fragmentInstance;
    private long experimentId;
    private float scaledDensity;
    private LinearLayout cielabSection;
    Typeface typeface;
    private long calibrationId;
    private LinearLayout chartContainer;
    private SimpleDateFormat dateFormat;
    LinearLayout headerLayout;
    LinearLayout footerLayout;
    TextView emptyText;
    private String analysisTypes;
    private Button backButton;
    private float chartScale;
    private String deviceModel;
    private RelativeLayout headerContainer;
    private View deltaEDivider;
    ProgressDialog exportDialog;
    private String operatorName;
    TextView dateLabel;
    private View cielabSectionDivider;
    private String notes;
    TextView nameLabel;
    private View centerDivider;
    private LinearLayout rowLayout;
    ProgressDialog loadingDialog;
    private ImageButton editButton;
    private ImageButton deleteButton;
    private String sampleName;
    private ImageButton saveButton;
    private String batchName;
    private TextView tagsLabel;
    private int sampleCount;
    private LinearLayout detailsLayout;
    private String microserviceId;
    LinearLayout buttonsLayout;
    private int position;
    Button retryButton;
    private TextView statusText;
    String selectedValue;
    private String experimentType;
    private String resultJson;
    private long startTime;
    private RelativeLayout chartLayout;
    private LinearLayout webViewContainer;
    private long endTime;
    private RelativeLayout tableContainer;
    private ProgressBar progressBar;
    private RelativeLayout webLayout;
    LinearLayout loadingLayout;
    private String categoryName;
    private RelativeLayout overlayLayout;
    private String productName;
    private ImageButton menuButton;
    private String variety;
    private ImageButton sortButton;
    private String kind;
    private ImageButton filterButton;
    private String year;
    private ImageButton infoButton;
    private int rowCount;
    private String quantity;
    private TextView countText;
    private ChartDataSet chartDataSet;
    private String hexColor;
    LinearLayout summaryLayout;
    private DialGaugeView dialGauge;
    private String unitName;
    private TextView thresholdText;
    private String barcode;
    private String description;
    private LinearLayout thresholdLayout;
    private ProgressDialog waitDialog;
    private String lotNumber;
    private Button deltaEConfigButton;
    private String origin;
    private Button labConfigButton;
    private long createdAt;
    private String supplier;
    private TableLayout resultTable;
    private String comment;
    private LinearLayout infoLayout;
    private Button colorTableConfigButton;
    float touchStartX = -1.0F;
    private String enabledFlag = "false";
    Handler handler = new Handler(Looper.getMainLooper());
    private String resultText = "";
    private String contentText = "";
    private String headerText = "";
    private String footerText = "";
    String shareText = "";
    private float minY = 0.0F;
    private float maxY = 0.0F;
    ArrayList<SampleRecord> sampleRecords = new ArrayList<>();
    private ArrayList<ArrayList<Float>> chartValues = new ArrayList<>();
    private ArrayList<ReadingSeries> readingSeries = new ArrayList<>();
    ArrayList<String> kinds = new ArrayList<>();
    ArrayList<String> varieties = new ArrayList<>();
    ArrayList<String> years = new ArrayList<>();
    ArrayList<String> quantities = new ArrayList<>();
    ArrayList<String> names = new ArrayList<>();
    ArrayList<String> dates = new ArrayList<>();
    ArrayList<String> references = new ArrayList<>();
    ArrayList<String> boxes = new ArrayList<>();
    ArrayList<String> noteList = new ArrayList<>();
    ArrayList<String> categories = new ArrayList<>();
    ArrayList<String> units = new ArrayList<>();
    ArrayList<String> origins = new ArrayList<>();
    private int displayMode = 1;
    private int chartMode = 2;
    private boolean isEditing = false;
    private ArrayList<Integer> groupColors = new ArrayList<>();
    private ArrayList<ArrayList<Float>> deltaValues = new ArrayList<>();
    private int cielabColumnCountWide = 8;
    private int cielabColumnCount = 7;
    private int pageIndex = 0;
    private Random random = new Random();
    private String filterMode = "ALL";
    private String sortOrder = "ASC";
    private final int decimalPlaces;
    private boolean isUploading;
    ArrayList<GaugeSettings> gaugeSettings;
    String uploadMessage;
    boolean uploadFinished;
    private ArrayList<String> uploadIds;
    private ArrayList<CalibrationSample> calibrationSamples;
    String separator;
    static String logTag = "HistoryExperimentResFrg";
    private String experimentCode;
    TableLayout bottomTable;
    MainDbDataSource db;
    private SimpleDateFormat mDateFormat;
    private String executionName;
    private TextView bottomInfoTV;
    private String dataItems;
    private long createdTime;
    String analysisMode;
    private String apiKey;
    private String calibrationName = "";
    String cloudId = "";
    ArrayList<String> resultValues = new ArrayList<>();
    ArrayList<String> absorbance420 = new ArrayList<>();
    ArrayList<String> absorbance520 = new ArrayList<>();
    ArrayList<String> absorbance620 = new ArrayList<>();
    ArrayList<String> intensities = new ArrayList<>();
    ArrayList<String> tones = new ArrayList<>();
    ArrayList<String> chromas = new ArrayList<>();
    ArrayList<String> hues = new ArrayList<>();
    ArrayList<String> bValues = new ArrayList<>();
    private ArrayList<ArrayList<Float>> cielabValues = new ArrayList<>();
    private int primaryIndex = 1;
    private int secondaryIndex = 2;
    ArrayList<GaugeSettings> variations;
    ProgressDialog progressDialog;
    ProgressDialog progressDialog2;
    private int chartType;
    String experimentName2 = "";
    ArrayList<GaugeSettings> results;
    private ArrayList<CalibrationSample> experimentDatas;
    private String emptyHint = "";
    private LinearLayout bottomLayout2;
    private String emptyLabel = "";
    String exportPath;
    String calibrationJson;
    private ArrayList<String> jsonParts;
    /**
     * This is the number of chart pages shown for a history result.
     */
    private int chartPageCount = 2;
    /**
     * This handler posts to the main looper and is used to show dialogs on the UI thread.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    private ProgressDialog progressDialog3;
    LinearLayout bottomLayout;
    ArrayList<String> sampleNames = new ArrayList<>();
    int columnWidth = 200;
    private int decimalDigits = 2;
    ImageButton backArrow;
    private String contentColor, contentTime;
    boolean exportFinished;
    LinearLayout chartSection;
    private ImageButton chartToggleButton, secondActionButton, fourthActionButton;
    private int cielabColumnWidth;
    private int colorColumnWidthWide;
    private LinearLayout buttonBar;
    private RelativeLayout chartHost;
    private ImageButton leftButton;
    private ImageButton closeButton;
    private ImageButton bottomButton;
    private int chartSize;
    private ChartDataSet chartData;
    private DialGaugeView chartStyle;
    private Button cancelButton;
    private String detailText;
    private int colorColumnWidth;
    private float minScale = 0.0F;
    private float maxScale = 0.0F;
    private ArrayList<ReadingSeries> chartRows = new ArrayList<>();
    ArrayList<ArrayList<SampleTag>> sampleTags = new ArrayList<>();
    ArrayList<String> nameList = new ArrayList<>();
    private int colorColumnCount = 7;
    private int rowIndex = 0;
    private RelativeLayout resultsLayout;
    private LinearLayout chartsContainer;
    // Coefficients of the equation formula, for the current experiment
    String[] coefficients;
    private String emailAddress = "";//Default
    private RelativeLayout headerLayout2, footerLayout2;
    /**
     * Column header text view for the CIE Lab analysis.
     */
    private TextView cielabAnalysisTitle;
    /**
     * Gson library for java to json conversion.
     */
    Gson gson;
    /**
     * Current page displayed, starts with 1 when first page is displayed.
     */
    private int currentPage = 1;
    /**
     * Holds the lab values.
     */
    private ArrayList<ArrayList<Float>> labValues = new ArrayList<>();
    private HistoryExperimentResultFragment self;
    MainDbDataSource adapter;
    Context context;
    SharedPreferences preferences;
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
    private TextView colorTitleText, deltaERefTitle, cielabWebViewTitle;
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
    private LinearLayout prevNextChartContainer;
    GestureDetector gestureDetector;
    private StaggeredGridLayoutManager layoutManager = null;
    private int spanCount = 2;
    private String colContentState, colContentColor, colContentKind, colContentVariety, colContentQuantity, colContentYear,
            colWarehouse, colVineyard, colDepartment, colFarm, colContainerVolume, colContainerName, colContainerKind,
            colContainerMaterial, colContainerFillingDate, colFormat;
    ArrayList<String> firstColumnValues = new ArrayList<>();
    ArrayList<String> secondColumnValues = new ArrayList<>();
    ArrayList<String> thirdColumnValues = new ArrayList<>();
    ArrayList<String> fourthColumnValues = new ArrayList<>();
    ArrayList<String> fifthColumnValues = new ArrayList<>();
    private RelativeLayout bottomPanel;
    private RelativeLayout chartContainer2;
    private String labTemperature;
    private float maxX;
    private float exposureTime;
    private ArrayList<Integer> colors = new ArrayList<>();
    private Random colorRandom = new Random();
    /**
     * Holds -1 until a sample spectrum sets it from its optical path.
     */
    float baseValue=-1;
    private ArrayList<ArrayList<Float>> valueGroups=new ArrayList<>();

    public HistoryExperimentResultFragment() {
        decimalPlaces = 2;
        isUploading = false;
        results = new ArrayList<>();
        uploadMessage = "";
        uploadFinished = false;
        jsonParts = new ArrayList<>();
        experimentDatas = new ArrayList<>();
        exportPath = ",";
    }

    // Resizes the first column of each result table row and shows the column set for the given mode (1 or 2).
    final void applyColumnMode(int mode) {
        // Any mode other than 1 or 2 leaves widths and visibility unchanged.
        if (mode != 1) {
            if (mode == 2) {
                // Derived width: with a 1080 px screen and columnWidth 200 this is (1080 - 56 -
                // 600) / 2 = 212, then doubled to 424 below. The integer division drops an odd
                // pixel, so the doubled width can be one less than the space left over.
                int firstColumnWidth = (screenWidth - 56 - columnWidth * 3) / 2;
                for (int rowIndex = 0; rowIndex < cielabTable.getChildCount(); rowIndex++) {
                    ViewGroup row = (TableRow) cielabTable.getChildAt(rowIndex);
                    // The header row holds its label directly in child 0, while data rows wrap two
                    // cells in a LinearLayout at child 0, so the two branches must stay in step
                    // with how the rows are built.
                    if (rowIndex == 0) {
                        View firstCell = row.getChildAt(0);
                        ViewGroup.LayoutParams layoutParams = firstCell.getLayoutParams();
                        layoutParams.width = firstColumnWidth * 2;
                        firstCell.setLayoutParams(layoutParams);
                    } else {
                        View firstCell = ((LinearLayout) row.getChildAt(0)).getChildAt(0);
                        View secondCell = ((LinearLayout) row.getChildAt(0)).getChildAt(1);
                        ViewGroup.LayoutParams layoutParams = firstCell.getLayoutParams();
                        layoutParams.width = firstColumnWidth * 2;
                        firstCell.setLayoutParams(layoutParams);
                        // Both cells share one LayoutParams instance, so any later change to one
                        // cell's params also reaches the other.
                        secondCell.setLayoutParams(layoutParams);
                    }
                    // Mode 2 shows columns 1, 4 and 5 and hides 2 and 3. Every row must have at
                    // least six children or getChildAt returns null here.
                    row.getChildAt(1).setVisibility(View.VISIBLE);
                    row.getChildAt(2).setVisibility(View.GONE);
                    row.getChildAt(3).setVisibility(View.GONE);
                    row.getChildAt(4).setVisibility(View.VISIBLE);
                    row.getChildAt(5).setVisibility(View.VISIBLE);
                }
            }
        } else {
            // Same width rule as mode 2, so switching modes only changes which value columns are
            // shown, not the first column's size.
            int firstColumnWidth = (screenWidth - 56 - columnWidth * 3) / 2;
            for (int rowIndex = 0; rowIndex < cielabTable.getChildCount(); rowIndex++) {
                ViewGroup row = (TableRow) cielabTable.getChildAt(rowIndex);
                if (rowIndex == 0) {
                    View firstCell = row.getChildAt(0);
                    ViewGroup.LayoutParams layoutParams = firstCell.getLayoutParams();
                    layoutParams.width = firstColumnWidth * 2;
                    firstCell.setLayoutParams(layoutParams);
                } else {
                    View firstCell = ((LinearLayout) row.getChildAt(0)).getChildAt(0);
                    View secondCell = ((LinearLayout) row.getChildAt(0)).getChildAt(1);
                    ViewGroup.LayoutParams layoutParams = firstCell.getLayoutParams();
                    layoutParams.width = firstColumnWidth * 2;
                    firstCell.setLayoutParams(layoutParams);
                    secondCell.setLayoutParams(layoutParams);
                }
                // Mode 1 shows columns 1 to 3 and hides 4 and 5, the reverse of mode 2's value
                // columns.
                row.getChildAt(1).setVisibility(View.VISIBLE);
                row.getChildAt(2).setVisibility(View.VISIBLE);
                row.getChildAt(3).setVisibility(View.VISIBLE);
                row.getChildAt(4).setVisibility(View.GONE);
                row.getChildAt(5).setVisibility(View.GONE);
            }
        }
    }

    private void uploadToCloud2() {
        // Upload is refused when no analysis mode is set, or when "time" is among the modes. Both
        // cases fall to the snackbar below.
        if (analysisModes.size() != 0 && analysisModes.indexOf("time") == -1) {

            ProgressDialog progressDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
            progressDialog.setMessage(getString(R.string.uploading_to_cloud));
            progressDialog.setIndeterminate(true);
            // Not cancelable, so the user cannot dismiss it while the background upload is still
            // running.
            progressDialog.setCancelable(false);
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }

            // This flag is reset before the worker starts, so the background task begins with it
            // false.
            isUploading = false;

            // The upload itself runs on a background thread
            ExecutorService executor = Executors.newSingleThreadExecutor();
            // continueAfterLogin runs off the main thread, so any view or dialog work inside it
            // has to be posted back, for example through handler.
            executor.execute(() -> {
                continueAfterLogin(progressDialog);
            });
            // shutdown only stops new tasks from being accepted. The task already submitted still
            // runs to completion, and the executor's thread ends after it.
            executor.shutdown();
        } else {
            Snackbar snackbar = Snackbar.make(containerLayout, getString(R.string.updload_to_cloud_not_available_for_general_and_time_analysis), Snackbar.LENGTH_LONG);
            View snackbarView = snackbar.getView();
            // The snackbar text view is looked up by the Material library id so its color can be
            // forced to white.
            TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);
            snackbar.show();
        }
    }

    private void confirmCloudUpload() {
        // The disabled check comes first, so a disabled app shows only that message even when demo
        // mode is also on.
        if(AppConstants.isDisabled){

            Toast.makeText(getActivity(),R.string.disabled, Toast.LENGTH_SHORT).show();
            return;

        }

        if(AppConstants.demoMode){
            Toast.makeText(getActivity(),R.string.not_available_in_demo_mode,Toast.LENGTH_SHORT).show();
            return;
        }


        // An empty cloudAnalysisId means nothing has been uploaded yet. "".equals also treats null
        // as not uploaded, so a null id leads to the confirm dialog and not to a crash. Any
        // non-empty id shows the already-uploaded notice.
        if ("".equals(cloudAnalysisId)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The OK button hands off to LicenseCheckListener with this fragment. Cancel only
            // closes the dialog.
            builder.setMessage(R.string.confirm_cloud_upload).setPositiveButton(R.string.dialog_ok, new LicenseCheckListener(this)).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            builder.create().show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // This branch is a notice only. Its single button closes the dialog and starts no
            // upload.
            builder.setTitle(getActivity().getResources().getString(R.string.analysis_back_title)).setMessage(getActivity().getResources().getString(R.string.result_already_uploaded_to_cloud))

                    .setPositiveButton(getActivity().getResources().getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

            builder.create().show();
        }
    }

    private void uploadResultsToCloud(ProgressDialog dialog) {
        Session session = adapter.getCurrentSession();

        mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        String resultsToBeUploaded = "";

        // ANALYSIS KIND
        String kind;
        switch (analysisType) {
            case 2:
            default:
                kind = "WINE";
                break;
            case 3:
                kind = "OIL";
                break;
            case 4:
                kind = "BEER";
                break;
            case 5:
                kind = "STRESSED COWS";
                break;
        }

        // ANALYSIS TYPES
        ArrayList<String> types = new ArrayList<>();
        for (int i = 0; i < analysisModes.size(); i++) {
            types.add(analysisModes.get(i));
        }

        // LOCATION
        GeoPoint.Builder geoPointBuilder = GeoPoint.builder();
        geoPointBuilder.lat(latitude);
        geoPointBuilder.lon(longitude);
        geoPointBuilder.build();

        // MACHINE STATUS (LEDS)
        String led1 = preferences.getInt("led1", 0) + "";
        String led2 = preferences.getInt("led2", 0) + "";
        String led3 = preferences.getInt("led3", 0) + "";
        String led4 = preferences.getInt("led4", 0) + "";
        String led5 = preferences.getInt("led5", 0) + "";
        String led6 = preferences.getInt("led6", 0) + "";
        String led7 = preferences.getInt("led7", 0) + "";
        String led8 = preferences.getInt("led8", 0) + "";
        String led9 = preferences.getInt("led9", 0) + "";
        String led10 = preferences.getInt("led10", 0) + "";
        String led11 = preferences.getInt("led11", 0) + "";
        String led12 = preferences.getInt("led12", 0) + "";

        float exposition = preferences.getFloat(context.getResources().getString(R.string.exposition_shared_pref), 250F);
        int average = preferences.getInt(context.getResources().getString(R.string.average_shared_pref), 25);
        boolean gain = preferences.getBoolean(context.getResources().getString(R.string.gain_shared_pref), true);

        // ANALYSIS KIT INFO
        String nameDescr = "";
        int tim1 = -1, tim2 = -1;

        if (!"".equals(qrCodeContent)) {

            // field 7 of the QR content holds JSON data with the timers
            nameDescr = AppConstants.getKitDescription(context, kitType, "");
            String[] splitted = qrCodeContent.split("\\|");
            JsonObject jsonData = new JsonParser().parse(splitted[7]).getAsJsonObject();

            tim1 = Integer.parseInt(jsonData.getAsJsonPrimitive("tim1").getAsString())*1000;
            tim2 = Integer.parseInt(jsonData.getAsJsonPrimitive("tim2").getAsString())*1000;
        }

        ArrayList<Integer> times = new ArrayList<>();
        times.add(tim1);
        times.add(tim2);

        if ("".equals(bestBefore))
            bestBefore = AppConstants.nowTimestamp();

        // ANALYSIS KIT
        Product.Builder analysisKitBuilder = Product.builder();
        analysisKitBuilder.type(kitType);
        analysisKitBuilder.description(nameDescr);
        analysisKitBuilder.batch(analysisBatch);
        analysisKitBuilder.box(box);
        analysisKitBuilder.ref(reference);

        if (!"".equals(bestBefore)) {
            Date bestBeforeDate = null;
            try {
                bestBeforeDate = mDateFormat.parse(bestBefore);
                analysisKitBuilder.bestBefore(bestBeforeDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        String format = batchName;

        if ("".equals(format)) {

            if (analysisModes.indexOf("numerical") != -1)
                format = resultValues.size() + "";
            else if (chartRows.size() > 0)
                format = chartRows.size() + "";
            else
                format = sampleNames.size() + "";
        }

        analysisKitBuilder.upTh(upperThreshold + "");
        analysisKitBuilder.lowTh(lowerThreshold + "");
        analysisKitBuilder.unit(measureUnit);
        analysisKitBuilder.timers(times);
        analysisKitBuilder.format(Integer.parseInt(format));

        analysisKitBuilder.build();

        // CALIBRATION FUNCTION
        String calFuncType;
        switch(calibrationFunctionGrade) {
            case 1:
                calFuncType = "line";
                break;
            case 2:
                calFuncType = "quadratic";
                break;
            default:
                calFuncType = "";
                break;
        }

        ArrayList<Double> calFuncParams = new ArrayList<>();
        if (calibrationFunctionParameters != null) {
            String[] splitted = calibrationFunctionParameters.split("_");
            try {
                for (String param : splitted) {
                    calFuncParams.add(Double.parseDouble(param));
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }

        TypedParams.Builder typedParamsBuilder = TypedParams.builder();
        typedParamsBuilder.type(calFuncType);
        typedParamsBuilder.version(calibrationFunctionVersion);
        typedParamsBuilder.params(calFuncParams);
        typedParamsBuilder.build();

        // WAVE LENGTHS
        ArrayList<Double> wavelengths = new ArrayList<>();
        ArrayList<Float> rawWavelengths = AppConstants.getWavelengths();
        for (int i = 0; i < rawWavelengths.size(); i++) {
            wavelengths.add((double)rawWavelengths.get(i));
        }

        // CONTAINER
        app.model.Item.Builder containerBuilder = app.model.Item.builder();
        containerBuilder.name(colContainerName);
        containerBuilder.kind(colContainerKind);
        containerBuilder.volume(colContainerVolume);
        containerBuilder.material(colContainerMaterial);

        if (!"".equals(apiKey)) {
            try {
                containerBuilder.fillingDate(mDateFormat.parse(apiKey));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            try {
                containerBuilder.fillingDate(mDateFormat.parse(AppConstants.nowTimestamp()));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        containerBuilder.build();

        //CONTENT
        Plant.Builder contentBuilder = Plant.builder();
        contentBuilder.state(categoryName);
        contentBuilder.color(colContentColor);
        contentBuilder.kind(colContentKind);
        contentBuilder.variety(colContentVariety);
        contentBuilder.quantity(colContentQuantity);
        contentBuilder.year(colContentYear);
        contentBuilder.build();

        // DEVICE AND SENSOR PARAMETERS
        JsonObject bkpRecord = new JsonObject();
        bkpRecord.addProperty("deviceId", AppConstants.deviceId);

        JsonObject sensorParams = new JsonObject();
        JsonArray sources = new JsonArray();

        sources.add(Integer.parseInt(led1));
        sources.add(Integer.parseInt(led2));
        sources.add(Integer.parseInt(led3));
        sources.add(Integer.parseInt(led4));
        sources.add(Integer.parseInt(led5));
        sources.add(Integer.parseInt(led6));
        sources.add(Integer.parseInt(led7));
        sources.add(Integer.parseInt(led8));
        sources.add(Integer.parseInt(led9));
        sources.add(Integer.parseInt(led10));
        sources.add(Integer.parseInt(led11));
        sources.add(Integer.parseInt(led12));

        sensorParams.add("sources", sources);

        ArrayList sensorLambdas = AppConstants.getSensorLambdas(getActivity());
        JsonArray sensLambdas = new JsonArray();

        for (int i = 0; i < sensorLambdas.size(); i++)
            sensLambdas.add((Number) sensorLambdas.get(i));

        sensorParams.add("sensorLambdas", sensLambdas);

        sensorParams.addProperty("exposition", exposition);
        sensorParams.addProperty("filter", 1);
        sensorParams.addProperty("average", average);
        sensorParams.addProperty("gain", gain);

        bkpRecord.add("sensorParams", sensorParams);

        // THERMOSTATATION
        JsonObject termostatation = new JsonObject();

        int tempThreshold = preferences.getInt(getString(R.string.thermostatation_threshold_shared_pref), AppConstants.defaultThermostatThreshold);

        JsonObject probe1 = new JsonObject();
        probe1.addProperty("active", true);
        probe1.addProperty("temperature", 37);
        probe1.addProperty("threshold", tempThreshold);
        termostatation.add("probe1", probe1);

        JsonObject probe2 = new JsonObject();
        probe2.addProperty("active", true);
        probe2.addProperty("temperature", 37);
        probe2.addProperty("threshold", tempThreshold);
        termostatation.add("probe2", probe2);

        bkpRecord.add("thermostatation", termostatation);

        // DATA RECORDS
        JsonArray uploadedRecords = new JsonArray();
        String usRecord = gson.toJson(dataItems);
        uploadedRecords.add(usRecord);

        // SAMPLES

        ArrayList<SampleResults> sampleResults = new ArrayList<>();
        Date sDate = null;
        if (!"".equals(analysisDate)) {
            try {
                sDate = mDateFormat.parse(analysisDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        String deltaEObject = "";

        if (analysisModes.indexOf("numerical") != -1) {

            for (int i = 0; i < resultValues.size(); i++) {

                String result;

                SampleResults.Builder sampleResultsBuilder = SampleResults.builder();

                // get dilution factor, tags and sample id
                String dilutionFactor = "";
                ArrayList<SampleTag> tags = null;
                String sampleId = "";

                Iterator<SampleRecord> iterator = samples.iterator();
                while (iterator.hasNext()) {
                    SampleRecord record = iterator.next();
                    if (record.getSampleName() != null) {
                        if (record.getSampleName().equals(sampleNames.get(i))) {
                            dilutionFactor = record.getDilutionFactor();
                            tags = record.getTags();
                            sampleId = record.getSampleId();
                            break;
                        }
                    }
                }

                // check thresholds
                float limit = upperThreshold;
                float lowerLimit = lowerThreshold;

                if (!"".equals(dilutionFactor)) {
                    try {
                        float dilution = Float.parseFloat(dilutionFactor);
                        limit *= dilution;
                        lowerLimit *= dilution;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                if (Float.compare(limit, Float.parseFloat(resultValues.get(i))) < 0) {
                    FileLogger.logError(logTag, "THRESHOLDS_TEST upperThreshold = " + upperThreshold + " ; dilution = " + dilutionFactor +
                            " ; upperThresholdToBeChecked = " + limit + " ; result = " + resultValues.get(i) + " is bigger [ERROR]");
                    result = getString(R.string.x_bigger_up_threshold_text, limit + "");
                } else if (Float.compare(lowerLimit, Float.parseFloat(resultValues.get(i))) > 0) {
                    FileLogger.logError(logTag, "THRESHOLDS_TEST lowerThreshold = " + lowerThreshold + " ; dilution = " + dilutionFactor +
                            " ; lowerThresholdToBeChecked = " + lowerLimit + " ; result = " + resultValues.get(i) + " is smaller [ERROR]");
                    result = getString(R.string.x_smaller_low_threshold_text, lowerLimit + "");
                } else {
                    FileLogger.logError(logTag, "THRESHOLDS_TEST upperThreshold = " + upperThreshold + " ; lowerThreshold = " + lowerThreshold + " ; dilution = " + results.get(i).getDescription() +
                            " ; upperThresholdToBeChecked = " + limit + " ; lowerThresholdToBeChecked = " + lowerLimit + " ; result = " + results.get(i).getLabel() + " is between thresholds [OK]");
                    if (measureUnit.equalsIgnoreCase("mg/l") || kitType.equals(AppConstants.kitTypeDefault))
                        result = AppConstants.roundConcentration(Float.parseFloat(resultValues.get(i))) + "";
                    else {
                        result = AppConstants.roundCielab(Float.parseFloat(resultValues.get(i))) + "";
                        String[] splitted = result.split("\\.");
                        if (splitted[1].length() == 1)
                            result += "0";
                    }
                }

                sampleResultsBuilder.setSampleId(sampleId);
                sampleResultsBuilder.setSampleName(sampleNames.get(i));

                Measurement.Builder measurementBuilder = Measurement.builder();
                measurementBuilder.value(result);
                measurementBuilder.unit(measureUnit);
                measurementBuilder.lambda(sensorLambdas.get(i) + "");
                sampleResultsBuilder.setNumerical(measurementBuilder.build());

                JsonArray t = new JsonArray();
                JsonObject placeTag = new JsonObject();
                placeTag.addProperty("key", "place");
                placeTag.addProperty("value", locationDescription);
                JsonObject scopeTag = new JsonObject();
                scopeTag.addProperty("key", "scope");
                scopeTag.addProperty("value", colFarm);
                t.add(placeTag);
                t.add(scopeTag);

                String tagsArray = "[{key: \"place\", value: \"" + locationDescription + "\"}, {key: \"scope\", value: \"" + colFarm + "\"}";

                if (tags != null) {
                    Iterator<SampleTag> iterator2 = tags.iterator();
                    while (iterator2.hasNext()) {
                        SampleTag sampleTag = iterator2.next();
                        tagsArray += ", {key: \"" + sampleTag.getKey() + "\", value: \"" + sampleTag.getValue() + "\"}";
                        JsonObject desiredTag = new JsonObject();
                        desiredTag.addProperty("key", sampleTag.getKey());
                        desiredTag.addProperty("value", sampleTag.getValue());
                        t.add(desiredTag);
                    }
                }

                tagsArray += "]";

                sampleResultsBuilder.setTags(t);

                sampleResultsBuilder.setDate(sDate);

                FileLogger.logDebug(logTag, "dilutionFactor = " + dilutionFactor + " ; \"40.0\".equals(dilutionFactor) = " + "40.0".equals(dilutionFactor));
                if (!"40.0".equals(dilutionFactor))
                sampleResultsBuilder.setDilutionFactor(dilutionFactor);
                else
                    sampleResultsBuilder.setDilutionFactor(getString(R.string.dilution_factor_capillary));

                SampleResults sampleResults1 = sampleResultsBuilder.build();
                sampleResults.add(sampleResults1);

                resultsToBeUploaded += "{ sampleId: \"" + sampleId + "\", name: \"" + sampleNames.get(i) + "\", numerical: { value: \"" + result + "\", unit: \"" + measureUnit +
                        "\", lambda: \"" + sensorLambdas.get(i) + "\" }, tags: " + tagsArray + ", date: \"" + sDate + "\", dilution_factor: \"" + dilutionFactor + "\"}";

                if (i < resultValues.size() - 1)
                    resultsToBeUploaded += ", ";
            }

        } else {

            if (chartRows.size() > 0) {

                for (int i = 0; i < chartRows.size(); i++) {

                    SampleResults.Builder sampleResultsBuilder = SampleResults.builder();

                    ReadingSeries graphDataItem = chartRows.get(i);

                    String sampleId = "";
                    ArrayList<SampleTag> tags = null;

                    if (sampleTags.size() == chartRows.size()) {
                        tags = sampleTags.get(i);
                    } else {
                        FileLogger.logError(logTag, "graphDatas and tags have a different size");
                    }

                    float lσ = Float.MAX_VALUE;
                    float mσ = Float.MAX_VALUE;
                    float kσ = Float.MAX_VALUE;

                    for (int k = 0; k < graphDataItem.getFirstValues().size(); k++) {
                        float l = Math.abs(graphDataItem.getFirstValues().get(k) - 420F);
                        float m = Math.abs(graphDataItem.getFirstValues().get(k) - 520F);
                        float kk = Math.abs(graphDataItem.getFirstValues().get(k) - 620F);

                        if (l < lσ) {
                            lσ = l;
                        }
                        if (m < mσ) {
                            mσ = m;
                        }
                        if (kk < kσ) {
                            kσ = kk;
                        }
                    }

                    float[] valuesPerWave = AppConstants.computeSpectrum(getActivity(), graphDataItem.getSecondValues(), baseValue, AppConstants.getWavelengths());

                    float absorbance420 = valuesPerWave[0];
                    float absorbance520 = valuesPerWave[1];
                    float absorbance620 = valuesPerWave[2];

                    float intensity = AppConstants.roundPercent(absorbance420 + absorbance520 + absorbance620);
                    float tone = AppConstants.roundPercent(absorbance420 / absorbance520);

                    String name = graphDataItem.getLabel();

                    float chroma = AppConstants.roundCielab(cielabValues.get(i).get(0));
                    float hue = AppConstants.roundCielab(cielabValues.get(i).get(1));
                    float lightness = AppConstants.toLightness(cielabValues.get(i).get(2));

                    float cielabA = AppConstants.roundCielab(cielabValues.get(i).get(3));
                    float cielabB = AppConstants.roundCielab(cielabValues.get(i).get(4));

                    if (lightness > 100) {
                        lightness = 100;
                    } else if (lightness < 0) {
                        lightness = 0;
                    }

                    // find sampleId
                    Iterator<SampleRecord> iterator = samples.iterator();
                    while (iterator.hasNext()) {
                        SampleRecord record = iterator.next();
                        if (record.getSampleName() != null) {
                            if (record.getSampleName().equals(graphDataItem.getLabel())) {
                                if (record.getSampleId() != null) {
                                    sampleId = record.getSampleId();
                                }
                                break;
                            }
                        }
                    }

                    sampleResultsBuilder.setSampleId(sampleId);
                    sampleResultsBuilder.setSampleName(graphDataItem.getLabel());

                    // CIELAB
                    ColorValue.Builder cielabBuilder = ColorValue.builder();
                    cielabBuilder.chroma(chroma + "");
                    cielabBuilder.hue(hue + "");
                    cielabBuilder.lightness(lightness + "");
                    cielabBuilder.labA(cielabA + "");
                    cielabBuilder.labB(cielabB + "");
                    sampleResultsBuilder.setCielab(cielabBuilder.build());

                    // SPECTRUM
                    Spectrum.Builder spectrumBuilder = Spectrum.builder();
                    spectrumBuilder.a420(absorbance420 + "");
                    spectrumBuilder.a520(absorbance520 + "");
                    spectrumBuilder.a620(absorbance620 + "");
                    spectrumBuilder.intensity(intensity + "");
                    spectrumBuilder.tone(tone + "");
                    sampleResultsBuilder.setSpectrum(spectrumBuilder.build());

                    JsonArray t = new JsonArray();
                    JsonObject placeTag = new JsonObject();
                    placeTag.addProperty("key", "place");
                    placeTag.addProperty("value", locationDescription);
                    JsonObject scopeTag = new JsonObject();
                    scopeTag.addProperty("key", "scope");
                    scopeTag.addProperty("value", colFarm);
                    t.add(placeTag);
                    t.add(scopeTag);

                    String tagsArray = "[{key: \"place\", value: \"" + locationDescription + "\"}, {key: \"scope\", value: \"" + colFarm + "\"}";

                    if (tags != null) {
                        Iterator<SampleTag> iterator2 = tags.iterator();
                        while (iterator2.hasNext()) {
                            SampleTag sampleTag = iterator2.next();
                            tagsArray += ", {key: \"" + sampleTag.getKey() + "\", value: \"" + sampleTag.getValue() + "\"}";
                            JsonObject desiredTag = new JsonObject();
                            desiredTag.addProperty("key", sampleTag.getKey());
                            desiredTag.addProperty("value", sampleTag.getValue());
                            t.add(desiredTag);
                        }
                    }

                    tagsArray += "]";

                    sampleResultsBuilder.setTags(t);

                    sampleResultsBuilder.setDate(sDate);

                    SampleResults sampleResults1 = sampleResultsBuilder.build();
                    sampleResults.add(sampleResults1);

                    resultsToBeUploaded += "{ sampleId: \"" + sampleId + "\", name: \"" + name + "\", color: { A420: \"" + absorbance420 + "\", A520: \"" + absorbance520 + "\", A620: \"" +
                            absorbance620 + "\", intensity: \"" + intensity + "\", tone: \"" + tone + "\" }, cielab: { chroma: \"" + chroma + "\", hue: \"" + hue + "\", L: \"" + lightness +
                            "\", a: \"" + cielabA + "\", b: \"" + cielabB + "\" }, tags: " + tagsArray + ", date: \"" + sDate + "\"}";
                }

            } else  { // samples without curve and results

                for (int i = 0; i < sampleNames.size(); i++) {

                    SampleResults.Builder sampleResultsBuilder = SampleResults.builder();

                    // get tags and sample id
                    ArrayList<SampleTag> tags = null;
                    String sampleId = "";

                    Iterator<SampleRecord> iterator = samples.iterator();
                    while (iterator.hasNext()) {
                        SampleRecord record = iterator.next();
                        if (record.getSampleName() != null) {
                            if (record.getSampleName().equals(sampleNames.get(i))) {
                                tags = record.getTags();
                                if (record.getSampleId() != null) {
                                    sampleId = record.getSampleId();
                                }
                                break;
                            }
                        }
                    }

                    sampleResultsBuilder.setSampleId(sampleId);
                    sampleResultsBuilder.setSampleName(sampleNames.get(i));

                    // CIELAB
                    ColorValue.Builder cielabBuilder = ColorValue.builder();
                    cielabBuilder.chroma(chromas.get(i) + "");
                    cielabBuilder.hue(hues.get(i) + "");
                    cielabBuilder.lightness(lightnessValues.get(i) + "");
                    cielabBuilder.labA(aValues.get(i) + "");
                    cielabBuilder.labB(bValues.get(i) + "");
                    sampleResultsBuilder.setCielab(cielabBuilder.build());

                    // SPECTRUM
                    Spectrum.Builder spectrumBuilder = Spectrum.builder();
                    spectrumBuilder.a420(absorbance420.get(i) + "");
                    spectrumBuilder.a520(absorbance520.get(i) + "");
                    spectrumBuilder.a620(absorbance620.get(i) + "");
                    spectrumBuilder.intensity(intensities.get(i) + "");
                    spectrumBuilder.tone(tones.get(i) + "");
                    sampleResultsBuilder.setSpectrum(spectrumBuilder.build());

                    JsonArray t = new JsonArray();
                    JsonObject placeTag = new JsonObject();
                    placeTag.addProperty("key", "place");
                    placeTag.addProperty("value", locationDescription);
                    JsonObject scopeTag = new JsonObject();
                    scopeTag.addProperty("key", "scope");
                    scopeTag.addProperty("value", colFarm);
                    t.add(placeTag);
                    t.add(scopeTag);

                    String tagsArray = "[{key: \"place\", value: \"" + locationDescription + "\"}, {key: \"scope\", value: \"" + colFarm + "\"}";

                    if (tags != null) {
                        Iterator<SampleTag> iterator2 = tags.iterator();
                        while (iterator2.hasNext()) {
                            SampleTag sampleTag = iterator2.next();
                            tagsArray += ", {key: \"" + sampleTag.getKey() + "\", value: \"" + sampleTag.getValue() + "\"}";
                            JsonObject desiredTag = new JsonObject();
                            desiredTag.addProperty("key", sampleTag.getKey());
                            desiredTag.addProperty("value", sampleTag.getValue());
                            t.add(desiredTag);
                        }
                    }

                    tagsArray += "]";

                    sampleResultsBuilder.setTags(t);

                    sampleResultsBuilder.setDate(sDate);

                    SampleResults sampleResults1 = sampleResultsBuilder.build();
                    sampleResults.add(sampleResults1);

                    resultsToBeUploaded += "{ sampleId: \"" + sampleId + "\", name: \"" + sampleNames.get(i) + "\", color: { A420: \"" + absorbance420.get(i) + "\", A520: \"" + absorbance520.get(i) + "\", A620: \"" +
                            absorbance620.get(i) + "\", intensity: \"" + intensities.get(i) + "\", tone: \"" + tones.get(i) + "\" }, cielab: { chroma: \"" + chromas.get(i) + "\", hue: \"" + hues.get(i) + "\", L: \"" + lightnessValues.get(i) +
                            "\", a: \"" + aValues.get(i) + "\", b: \"" + bValues.get(i) + "\" }, tags: " + tagsArray + ", date: \"" + sDate + "\"}";
                }
            }

            if (AppConstants.cloudEnabled && bottomTable.getVisibility() == View.VISIBLE) {

                JsonObject deltaInfoMain = new JsonObject();
                JsonArray deltaInfos = new JsonArray();

                Iterator<SampleRecord> iterator = samples.iterator();
                while (iterator.hasNext()) {
                    SampleRecord r = iterator.next();
                    if (r.getSampleName() != null) {
                        String sName = r.getSampleName();
                        long rId = r.getRefForDeltaEId();

                        if (rId > 0) {

                            FileLogger.logDebug(logTag, "DEL_REF :  refForDeltaEId = " + rId + " (3)");

                            SampleData refData;
                            if (!AppConstants.useTestReference)
                            refData = adapter.getDeltaEReference(rId);
                            else
                                refData = AppConstants.testReference;

                            JsonObject deltaInfo = new JsonObject();

                            deltaInfo.addProperty("sample_name", sName);

                            deltaInfo.addProperty("ref_sample_name", refData.getSampleName());
                            deltaInfo.addProperty("ref_session_name", refData.getSessionName());
                            deltaInfo.addProperty("ref_date", refData.getSessionDate());

                            deltaInfo.addProperty("ref_a420", refData.getA420());
                            deltaInfo.addProperty("ref_a520", refData.getA520());
                            deltaInfo.addProperty("ref_a620", refData.getA620());

                            deltaInfo.addProperty("ref_intensity", refData.getIntensity());
                            deltaInfo.addProperty("ref_tone", refData.getTone());

                            deltaInfo.addProperty("ref_chroma", refData.getChroma());
                            deltaInfo.addProperty("ref_hue", refData.getHue());
                            deltaInfo.addProperty("ref_L", refData.getL());
                            deltaInfo.addProperty("ref_a", refData.getA());
                            deltaInfo.addProperty("ref_b", refData.getB());

                            deltaInfo.addProperty("ref_description", refData.getDescription());
                            deltaInfo.addProperty("ref_user_provided_sample_id", refData.getUserProvidedSampleId());

                            deltaInfos.add(deltaInfo);
                        }
                    }
                }

                deltaInfoMain.add("delta_e_info", deltaInfos);

                String device = gson.toJson(deltaInfoMain);
                device = device.replace("\"", "\\\"");

                deltaEObject = ", \"" + device + "\"";
            }

            FileLogger.logDebug(logTag, "deltaEObject = " + deltaEObject);
        }


        String aName = analysisName;
        if ("".equals(analysisName))
            aName = getString(R.string.analysis_name_default);

        Date bestBeforeDate = null;
        Date motDate = null;
        try {
            bestBeforeDate = mDateFormat.parse(bestBefore);

            if (!"".equals(apiKey)) {
                try {
                    motDate = mDateFormat.parse(apiKey);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    motDate = mDateFormat.parse(AppConstants.nowTimestamp());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // MUTATION (QUERY)
        String resultsToBeUploaded2 = "mutation InsertSessionResults {"
                + " insertSession(session: {"
                + " name: " + "\"" + aName + "\","
                + "date: " + "\"" + sDate + "\","
                + "operator: " + "\"" + emptyHint + "\","
                + "kind: " + "\"" + kind + "\","
                + "types: " + "[" + gson.toJson(types).replace("[", "").replace("]", "") + "],"
                + "location: { lat: " + latitude + ", lon: " + longitude + " },"
                + "machineStatus: {"
                + " deviceId:" + " \"" + AppConstants.deviceId + "\","
                + " sensorParams: {"
                + " sources: " + sources.toString() + ","
                + " sensorLambdas: " + sensLambdas.toString() + ","
                + " exposition: " + exposition + ","
                + " filter: " + 1 + ","
                + " average: " + average + ","
                + " gain: " + gain
                + " },"
                + " thermostatation: {"
                + " probe1: { active: true, temperature: 37, threshold: " + tempThreshold + " },"
                + " probe2: { active: true, temperature: 36, threshold: " + tempThreshold + " }"
                + " }"
                + " }," // END MACHINE STATUS
                + "execution: " + "\"" + analysisMode + "\","
                + "kit: { type: " + "\"" + kitType + "\", description: " + "\"" + nameDescr + "\", batch: " + "\"" + analysisBatch + "\", box: " + "\"" + box + "\", ref: " + "\"" +
                reference + "\", bestBefore: " + "\"" + ("".equals(bestBefore) ? "" : bestBeforeDate) + "\"" +
                ", up_th: \"" + upperThreshold + "\"" +
                ", low_th: \"" + lowerThreshold + "\"" +
                ", unit: \"" + measureUnit + "\"" +
                ", timers: " + "[" + gson.toJson(times).replace("[", "").replace("]", "") + "]" +
                ", format: " + format + " },"
                + "calibration: { type: \"" + calFuncType + "\", version: " + calibrationFunctionVersion + ", params: " + "[" + gson.toJson(calFuncParams).replace("[", "").replace("]", "") + "] },"
                + "qr_content: \"" + qrCodeContent.replace("\"", "\\\"") + "\"" + ","
                + "lambdas: " + "[" + gson.toJson(wavelengths).replace("[", "").replace("]", "") + "]" + ","
                + "data: " + "[" + usRecord + deltaEObject + "]" + ","
                + "results: [" + resultsToBeUploaded + "]" + ","
                + "container: { name: " + "\"" + colContainerName + "\", kind: \"" + colContainerKind + "\", volume: " + "\"" + colContainerVolume + "\", material: " +
                "\"" + colContainerMaterial + "\", filling_date: \"" + motDate + "\"" + " },"
                + "content: { state: " + "\"" + categoryName + "\", color: \"" + colContentColor + "\", kind: " + "\"" + colContentKind + "\", variety: " + "\"" + colContentVariety + "\", quantity: " +
                "\"" + colContentQuantity + "\", year: " +
                "\"" + colContentYear + "\" },"
                + "vineyard: \"" + colVineyard + "\","
                + "department: \"" + colDepartment + "\","
                + "farm: \"" + colFarm + "\","
                + "warehouse: \"" + colWarehouse + "\""
                + " }) { __typename id } }";

        FileLogger.logDebug(logTag, "resultsToBeUploaded = " + resultsToBeUploaded2);

        try {

            URL url = new URL("https://api.lab-cloud.example/graphql/");
            HttpURLConnection cloudConn = (HttpURLConnection) url.openConnection();
            cloudConn.setConnectTimeout(AesCrypto.connectTimeout);
            cloudConn.setReadTimeout(AesCrypto.readTimeout);
            cloudConn.setRequestProperty("Content-Type", "application/json");
            cloudConn.setRequestProperty("Authorization", "Bearer " + session.getToken());
            cloudConn.setDoOutput(true);
            cloudConn.setDoInput(true);
            cloudConn.setRequestMethod("POST");
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("query", resultsToBeUploaded2);

            OutputStream os = cloudConn.getOutputStream();
            os.write(jsonObject.toString().getBytes(StandardCharsets.UTF_8));

            os.close();

            int responseCode = cloudConn.getResponseCode();

            FileLogger.logDebug(logTag, "cloudConn.getResponseCode() = " + responseCode);

            if (responseCode < 400) {

                InputStream is = cloudConn.getInputStream();

                BufferedReader br = new BufferedReader(new InputStreamReader(is));

                StringBuffer buffer = new StringBuffer();
                String line = "";
                while ((line = br.readLine()) != null) {
                    buffer.append(line);
                    buffer.append('\r');
                }

                br.close();
                cloudConn.disconnect();

                String cloudResponse = buffer.toString();

                FileLogger.logDebug(logTag, "cloudResponse = " + cloudResponse);

                JsonObject jsonResponse = new JsonParser().parse(cloudResponse).getAsJsonObject();
                JsonObject dataField = jsonResponse.getAsJsonObject("data");

                if (!dataField.get("insertSession").isJsonNull()) {
                    JsonObject sessionField = dataField.getAsJsonObject("insertSession");
                    String newId = sessionField.get("id").getAsString();
                    if (!"".equals(newId)) {
                        FileLogger.logDebug(logTag, "- UPLOADED RECORD. THE CLOUD ASSIGNED TO IT THE ID: " + newId);

                        // update analysis record in local database
                        AnalysisHistoryRecordDescriptor recordDescriptor = new AnalysisHistoryRecordDescriptor(
                                analysisId,
                                adapter.getCurrentSession().getmUserId(),
                                analysisType,
                                analysisDate,
                                samples,
                                experimentName2,
                                calibrationName,
                                startTime,
                                currentAnalysisTypes,
                                exposureTime,
                                contentText,
                                (int)diagnosticsId,
                                locationDescription,
                                latitude,
                                longitude,
                                kitType,
                                analysisBatch,
                                reference,
                                box,
                                bestBefore,
                                calibrationFunctionGrade,
                                calibrationFunctionParameters,
                                measureUnit,
                                lowerThreshold,
                                upperThreshold,
                                analysisIsOver ? 1 : 0,
                                executionName,
                                analysisStepsStateForBackup,
                                analysisName,
                                numericalAnalysisJson,
                                qrCodeContent,
                                newId, // cloud analysis id
                                cloudId,
                                createdTime,
                                kineticsTotalDuration,
                                analysisMode,
                                batchName,
                                colContainerName,
                                colContainerKind,
                                colContainerVolume,
                                colContainerMaterial,
                                apiKey,
                                categoryName,
                                colContentColor,
                                colContentKind,
                                colContentVariety,
                                colContentQuantity,
                                colContentYear,
                                colVineyard,
                                colDepartment,
                                colFarm,
                                colWarehouse,
                                calibrationFunctionVersion,
                                extraData,
                                backupMicroserviceId,
                                analysisFlags,
                                smartRingTestQr
                        );

                        AnalysisHistoryManager manager = new AnalysisHistoryManager(context);
                        boolean isRecordOfAnalysisUpdated = manager.updateAnalysisHistoryRecordAfterCloudUpload(recordDescriptor, recordDescriptor.getId());

                        if (isRecordOfAnalysisUpdated) {
                            FileLogger.logDebug(logTag, "Updated record in the history with the id of the experiment on the cloud");
                            if (!"".equals(backupMicroserviceId)) {
                                User user = adapter.getUser();
                                if ("".equals(user.getUuid())) {
                                    fetchUuid(user);
                                }
                                AppConstants.syncUserRecord(adapter, user, recordDescriptor);
                            }
                        } else {
                            FileLogger.logError(logTag, "An error occurred updating the record in the history with the id of the experiment on the cloud");
                        }

                        cloudAnalysisId = newId;

                        String updated = getString(R.string.updload_to_cloud_successful);

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (dialog.isShowing()) {
                                            try {
                                                dialog.dismiss();
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    }
                                });
                                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                                alertBuilder.setTitle(getActivity().getResources().getString(R.string.analysis_back_title));
                                alertBuilder.setMessage(updated);
                                alertBuilder.setPositiveButton(getActivity().getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                alertBuilder.create().show();
                            }
                        });

                    } else {
                        FileLogger.logError(logTag, "ERROR: could not updload data");
                        String error = getString(R.string.updload_to_cloud_error_license);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    dialog.dismiss();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                                alertBuilder.setTitle(getActivity().getResources().getString(R.string.analysis_back_title));
                                alertBuilder.setMessage(error);
                                alertBuilder.setPositiveButton(getActivity().getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                alertBuilder.create().show();
                            }
                        });
                    }
                } else {
                    FileLogger.logError(logTag, "ERROR: could not updload data");
                    String error = getString(R.string.updload_to_cloud_error_license);
                    String realErrorMessage = jsonResponse.getAsJsonArray("errors").get(0).getAsJsonObject().get("message").getAsString();
                    FileLogger.logError(logTag, "ERROR: " + realErrorMessage);
                    String message = error;
                    if (realErrorMessage.contains(AppConstants.maxUploadsErrorA) || realErrorMessage.contains(AppConstants.maxUploadsErrorB))
                        message = getString(R.string.uploading_more_times_than_max_allowed);
                    String finalMessage = message;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                dialog.dismiss();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                            alertBuilder.setTitle(getActivity().getResources().getString(R.string.analysis_back_title));
                            alertBuilder.setMessage(finalMessage);
                            alertBuilder.setPositiveButton(getActivity().getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            alertBuilder.create().show();
                        }
                    });
                }

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog.isShowing()) {
                            try {
                                dialog.dismiss();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                });

            } else if (responseCode != HttpURLConnection.HTTP_BAD_REQUEST && responseCode < 500) {
                if (!isUploading) {
                    cloudConn.disconnect();
                    isUploading = true;
                    authenticateInBackground(dialog);
                } else {
                    FileLogger.logError(logTag, "ERROR: wrong data");

                    cloudConn.disconnect();

                    try {

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (dialog.isShowing()) {
                                    try {
                                        dialog.dismiss();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                                alertDialogBuilder.setMessage(R.string.login_wrong_user_changed_password);
                                alertDialogBuilder.setTitle(R.string.warning);
                                alertDialogBuilder.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // if this button is clicked, just close
                                        // the dialog box and do nothing

                                    }
                                });
                                alertDialogBuilder.show();
                            }
                        });

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        FileLogger.logError(logTag, "Error showing AlertDialog.");
                    }
                }
            } else {
                // bad request or server error
                FileLogger.logError(logTag, "ERROR: 400 BAD REQUEST");

                cloudConn.disconnect();
                try {

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (dialog.isShowing()) {
                                try {
                                    dialog.dismiss();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                            alertDialogBuilder.setMessage(R.string.upload_error_400);
                            alertDialogBuilder.setTitle(R.string.warning);
                            alertDialogBuilder.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // if this button is clicked, just close
                                    // the dialog box and do nothing

                                }
                            });
                            alertDialogBuilder.show();
                        }
                    });

                } catch (Exception ex) {
                    ex.printStackTrace();
                    FileLogger.logError(logTag, "Error showing AlertDialog.");
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showFileNameDialog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.set_exported_cielab_png_file_name);

        final EditText fileNameEdit = (EditText) dialog.findViewById(R.id.fileName);
        final Button okButton = (Button) dialog.findViewById(R.id.okButton);
        final Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty name is rejected; ".png" is always appended, so typing an extension
                // gives "name.png.png".
                if (!"".equals(fileNameEdit.getText().toString())) {
                    String fileName = fileNameEdit.getText().toString() + ".png";

                    File folder = new File(AppConstants.appFolderPath + File.separator + AppConstants.chartImagesFolder + File.separator);
                    if (!folder.exists())
                        folder.mkdirs();

                    File file = new File(folder + File.separator + fileName);
                    // An existing file is never overwritten; the user has to choose another name.
                    if (!file.exists()) {
                        try {
                            Bitmap chartBitmap = createViewBitmap(webView);

                            file.createNewFile();
                            ByteArrayOutputStream bs = new ByteArrayOutputStream();
                            // PNG is lossless, so the quality value 100 is ignored; the bitmap is
                            // buffered in memory and then written in one go.
                            chartBitmap.compress(Bitmap.CompressFormat.PNG, 100, bs);
                            byte[] data = bs.toByteArray();
                            FileOutputStream fos = new FileOutputStream(file);
                            fos.write(data);
                            fos.flush();
                            fos.close();

                            // When an export was started from the page, the chart script is told
                            // it has finished. The cancel button does the same so the page does
                            // not stay in export state.
                            if (AppConstants.exportingChartToImage) webView.loadUrl("javascript:finishedExportingChartToImage()");
                            ((HistoryExperimentResultActivity) getActivity()).hideSoftKeyboard(v);
                            dialog.dismiss();
                            Toast.makeText(getActivity(), getString(R.string.csv_created, folder.getAbsolutePath()), Toast.LENGTH_LONG).show();
                        } catch (Exception oe) {
                            oe.printStackTrace();
                            Toast.makeText(getActivity(), R.string.cielab_save_to_file_error, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), R.string.cielab_save_to_file_name_already_exists, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.empty_sample_name_dataset, Toast.LENGTH_SHORT).show();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppConstants.exportingChartToImage) webView.loadUrl("javascript:finishedExportingChartToImage()");
                ((HistoryExperimentResultActivity) getActivity()).hideSoftKeyboard(v);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    // Absorbance of the given spectrum against the reference, dark-corrected and blank-subtracted;
    // returns null when no blank spectrum was recorded.
    private ArrayList<Float> computeCorrectedAbsorbance(String _readValues) {
        SampleRecord refSample = null;
        SampleRecord darkSample = null;
        SampleRecord blankSample = null;
        ArrayList<Float> corrected_values = null;
        String readValues;
        // Picks out the dark, reference and blank spectra by type; when a type occurs more than
        // once, the last one wins. All other entries are ignored.
        for (int in = 0; in < samples.size(); in++) {
            SampleRecord sample = samples.get(in);
            String x = sample.getX();
            readValues = sample.getReadValues();

            if (x.equals(AesCrypto.darkSpectrumType)) {
                FileLogger.logDebug(logTag, "**************************************\n" + "Spectrum DARK: (" + x + ") values: " + readValues + "\n**************************************");
                darkSample = sample;
                continue;
            }
            if (x.equals(AesCrypto.refSpectrumType)) {
                FileLogger.logDebug(logTag, "**************************************\n" + "Spectrum REF: (" + x + ") values: " + readValues + "\n**************************************");
                refSample = sample;
                continue;
            }
            if (x.equals(AesCrypto.blankSpectrumType)) {
                FileLogger.logDebug(logTag, "**************************************\n" + "Spectrum BLANK: (" + x + ") values: " + readValues + "\n**************************************");
                blankSample = sample;
            }
        }
        // darkSample and refSample are dereferenced without a null check, so a history entry
        // lacking either spectrum throws here; only the blank is optional.
        String[] darkS = darkSample.getReadValues().split(",");
        ArrayList<Float> darkValues = new ArrayList<>();
        float maxDark = 0F;
        for (String v : darkS) {
            darkValues.add(Float.parseFloat(v));
            if (Float.parseFloat(v) > maxDark) maxDark = Float.parseFloat(v);
        }

        // Element [1] of processSpectrum's result is the processed series used for every spectrum
        // here; all four must use the same settings so indexes line up per wavelength.
        ArrayList<Float> darkSamples = AppConstants.processSpectrum(AppConstants.getSpectrumSettings(getActivity()), darkValues)[1];

        float averageDarkSamples = 0F;
        for (int in = 0; in < darkSamples.size(); in++) {
            averageDarkSamples += darkSamples.get(in);
        }
        // Mean of the processed dark series, used instead of per-point dark when the
        // new-dark-per-analysis preference is off. An empty series gives 0/0 = NaN.
        averageDarkSamples = averageDarkSamples / darkSamples.size();

        String[] refS = refSample.getReadValues().split(",");
        ArrayList<Float> refValues = new ArrayList<>();
        float maxRef = 0F;
        for (String v : refS) {
            refValues.add(Float.parseFloat(v));
            if (Float.parseFloat(v) > maxRef) maxRef = Float.parseFloat(v);
        }

        ArrayList<Float> refSamples = AppConstants.processSpectrum(AppConstants.getSpectrumSettings(getActivity()), refValues)[1];

        ArrayList<Float> refMB = new ArrayList<>();
        if (blankSample != null) {
            String[] blankS = blankSample.getReadValues().split(",");
            ArrayList<Float> blankValues = new ArrayList<>();
            float maxBlank = 0F;
            for (String v : blankS) {
                blankValues.add(Float.parseFloat(v));
                if (Float.parseFloat(v) > maxBlank) maxBlank = Float.parseFloat(v);
            }

            ArrayList<Float> blankSamples = AppConstants.processSpectrum(AppConstants.getSpectrumSettings(getActivity()), blankValues)[1];

            // Loops over the dark series length, so refSamples and blankSamples must be at least
            // as long or get() throws.
            for (int in = 0; in < darkSamples.size(); in++) {
                float d0;
                float b0;
                // The preference is read on every iteration; with it on, each point subtracts its
                // own dark value, otherwise the single dark average.
                if (preferences.getBoolean(getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref), AppConstants.defaultNewDarkForEveryAnalysis)) {
                    d0 = refSamples.get(in) - darkSamples.get(in);
                    b0 = blankSamples.get(in) - darkSamples.get(in);
                } else {
                    d0 = refSamples.get(in) - averageDarkSamples;
                    b0 = blankSamples.get(in) - averageDarkSamples;
                }
                // Blank absorbance log10(ref/blank). Example: ref-dark = 1000, blank-dark = 800
                // gives log10(1.25) ≈ 0.097. A non-positive difference yields 0 instead of NaN or
                // infinity.
                float log = d0 > 0 && b0 > 0 ? (float) Math.log10(d0 / b0) : 0F;
                refMB.add(log);
            }
        }

        // The spectrum to correct is a comma-separated float list; an empty or non-numeric token
        // throws NumberFormatException.
        String[] readS = _readValues.split(",");
        ArrayList<Float> readValuesArray = new ArrayList<>();
        for (String v : readS) {
            readValuesArray.add(Float.parseFloat(v));
        }

        ArrayList<Float> readSamples = AppConstants.processSpectrum(AppConstants.getSpectrumSettings(getActivity()), readValuesArray)[1];

        // Without a blank no correction is computed and the method returns null, as the header
        // comment states; callers must handle that.
        if (blankSample != null) {
            corrected_values = new ArrayList<>();
            float min = 0F;
            float max = 0F;
            // Iterates over the read series length, so refSamples, darkSamples and refMB must be
            // at least that long.
            for (int in = 0; in < readSamples.size(); in++) {
                float d;
                float s;
                if (preferences.getBoolean(getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref), AppConstants.defaultNewDarkForEveryAnalysis)) {
                    d = refSamples.get(in) - darkSamples.get(in);
                    s = readSamples.get(in) - darkSamples.get(in);
                } else {
                    d = refSamples.get(in) - averageDarkSamples;
                    s = readSamples.get(in) - averageDarkSamples;
                }
                // Sample absorbance minus blank absorbance. Example: ref-dark = 1000, sample-dark
                // = 500 gives log10(2) ≈ 0.301, minus 0.097 ≈ 0.204. Non-positive differences give
                // 0.
                float log = d > 0 && s > 0 ? (float) Math.log10(d / s) - refMB.get(in) : 0F;
                // min and max start at 0, so they always include 0 and only track finite values;
                // the clamping below therefore uses 0 if no larger or smaller finite value came
                // earlier.
                if (log > max && log != Float.POSITIVE_INFINITY && log != Float.NEGATIVE_INFINITY)
                    max = log;
                if (log < min && log != Float.POSITIVE_INFINITY && log != Float.NEGATIVE_INFINITY)
                    min = log;
                // infinite values are clamped to the finite extremes seen so far
                if (log == Float.POSITIVE_INFINITY) {
                    log = max;
                }
                if (log == Float.NEGATIVE_INFINITY) {
                    log = min;
                }
                corrected_values.add(log);
            }

            // The returned list is the chart values followed by the three entries from
            // computeMinMax, so callers read the last three entries as those extras, not as
            // spectrum points.
            ArrayList<Float> enabledBaseValues = AppConstants.toFloatList(AppConstants.computeChartValues(getActivity(), corrected_values, baseValue, AppConstants.getChartOptions()), new ArrayList<Float>());
            float[] minMaxValues = AppConstants.computeMinMax(getActivity(), corrected_values, baseValue, AppConstants.getChartOptions());
            enabledBaseValues.add(minMaxValues[0]);
            enabledBaseValues.add(minMaxValues[1]);
            enabledBaseValues.add(minMaxValues[2]);
            return enabledBaseValues;
        }
        return corrected_values;
    }

    private void exportCsv() {
        String analysisN = "";
        // An empty name or location is written as "-" so the CSV column is never blank; a null
        // name passes the check unchanged and prints as "null".
        if (!"".equals(analysisName)) {
            analysisN = analysisName;
        } else {
            analysisN = "-";
        }

        String locDescr = "";
        if (!"".equals(locationDescription)) {
            locDescr = locationDescription;
        } else {
            locDescr = "-";
        }

        String csv = "";
        // Numerical mode writes a threshold-checked result row per sample; any other mode writes
        // the color analysis columns.
        if (analysisModes.indexOf("numerical") != -1) {
            csv += (getString(R.string.location_description) + "," + getString(R.string.exp_name) + "," + getString(R.string.filter_date) + "," + getString(R.string.filter_parameter) + "," + getString(R.string.id) + "," + getString(R.string.sample_name) + "," + getString(R.string.result) + "," + getString(R.string.measure_unit) + "," + getString(R.string.dilution_factor) + "," + getString(R.string.numerical_analysis_mode) + "," + getString(R.string.analysis_batch) + "," + getString(R.string.box_csv_xls) + "," + getString(R.string.best_before_csv_xls) + "\n");
            if (results != null) {
                for (int in = 0; in < results.size(); in++) {
                    String result = "";
                    float upper = upperThreshold;
                    float lower = lowerThreshold;

                    // thresholds scale with the dilution factor
                    if (!"-".equals(results.get(in).getDescription())) {
                        try {
                            upper = upper * Float.parseFloat(results.get(in).getDescription());
                            lower = lower * Float.parseFloat(results.get(in).getDescription());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Float.compare is used, so a label above the scaled upper threshold prints
                    // the "bigger" text instead of a number; a non-numeric label throws here.
                    if (Float.compare(upper, Float.parseFloat(results.get(in).getLabel())) < 0) {
                        FileLogger.logError(logTag, "THRESHOLDS_TEST upperThreshold = " + upperThreshold + " ; " + "dilution = " + results.get(in).getDescription() + " ; " + "upperThresholdToBeChecked = " + upper + " ; " + "result = " + results.get(in).getLabel() + " is bigger " + "[ERROR]");
                        result = getString(R.string.x_bigger_up_threshold_text, upper + "");
                    } else if (Float.compare(lower, Float.parseFloat(results.get(in).getLabel())) > 0) {
                        FileLogger.logError(logTag, "THRESHOLDS_TEST lowerThreshold = " + lowerThreshold + " ; " + "dilution = " + results.get(in).getDescription() + " ; " + "lowerThresholdToBeChecked = " + lower + " ; " + "result = " + results.get(in).getLabel() + " is smaller " + "[ERROR]");
                        result = getString(R.string.x_smaller_low_threshold_text, lower + "");
                    } else {
                        FileLogger.logError(logTag, "THRESHOLDS_TEST upperThreshold = " + upperThreshold + " ; " + "lowerThreshold = " + lowerThreshold + " ; " + "dilution = " + results.get(in).getDescription() + " ; " + "upperThresholdToBeChecked = " + upper + " ; " + "lowerThresholdToBeChecked = " + lower + " ; " + "result = " + results.get(in).getLabel() + " is between thresholds " + "[OK]");

                        // Either mg/l or the rounded kit type uses roundResult; everything else
                        // gets two decimals.
                        if (measureUnit.equalsIgnoreCase("mg/l") || kitType.equals(AppConstants.roundedResultKitType)) {
                            float result1 = Float.parseFloat(results.get(in).getLabel());
                            result = AppConstants.roundResult(result1) + "";
                        } else {
                            float result1 = Float.parseFloat(results.get(in).getLabel());
                            result = AppConstants.roundToTwoDecimals(result1) + "";
                            String[] r = result.split("\\.");
                            // Pads one decimal to two, e.g. "3.5" becomes "3.50". This assumes the
                            // string contains a '.'; without one r[1] throws.
                            int ln = r[1].length();

                            if (ln == 1) result += "0";
                        }
                    }

                    String cuvetName = "";
                    // Entry names are joined with commas and appended as extra trailing CSV
                    // columns, so rows can have more fields than the header.
                    for (int i = 0; i < results.get(in).getEntries().size(); i++) {
                        cuvetName += results.get(in).getEntries().get(i).getKey();
                        if (i < results.get(in).getEntries().size() - 1) cuvetName += ",";
                    }
                    // Only the part of bestBefore before the first space is written. Values are
                    // not quoted, so commas inside them shift the columns.
                    csv += (locDescr + "," + analysisN + "," + dateText + "," + experimentName2 + "," + results.get(in).getSecondaryName() + "," + results.get(in).getPrimaryName() + "," + result + "," + measureUnit + "," + results.get(in).getDescription() + "," + (analysisMode.equals("P") ? getString(R.string.numerical_parallel_mode) : getString(R.string.numerical_single_mode)) + "," + analysisBatch + "," + box + "," + bestBefore.split(" ")[0]);
                    if (!"".equals(cuvetName)) {
                        csv += ("," + cuvetName);
                    }
                    csv += "\n";
                }
            }
        } else {
            csv += (getString(R.string.location_description) + "," + getString(R.string.exp_name) + "," + getString(R.string.filter_date) + "," + getString(R.string.filter_parameter) + "," + getString(R.string.id) + "," + getString(R.string.sample_name) + "," + "A420,A520,A620" + "," + getString(R.string.intensity) + "," + getString(R.string.tone) + "," + "Chroma" + "," + "Hue (\u00b0)" + "," + "L" + "," + "a" + "," + "b" + "," + getString(R.string.optical_path));

            csv += "\n";
            if (results != null) {
                for (int in = 0; in < results.size(); in++) {
                    // Column order must match the header above: the A values, intensity, tone,
                    // chroma, hue, L, a, b and optical path map to these getters in sequence.
                    csv += (locDescr + "," + analysisN + "," + dateText + "," + experimentName2 + "," + results.get(in).getSecondaryName() + "," + results.get(in).getPrimaryName() + "," + results.get(in).getStartValue() + "," + results.get(in).getEndValue() + "," + results.get(in).getMinValue() + "," + results.get(in).getTickStep() + "," + results.get(in).getUnit() + "," + results.get(in).getColorName() + "," + AppConstants.roundToTwoDecimals(AppConstants.normalizeHue(Float.parseFloat(results.get(in).getTitle()))) + "," + results.get(in).getSubtitle() + "," + results.get(in).getHeader() + "," + results.get(in).getFooter() + "," + results.get(in).getCaption());


                    String cuvetName = "";
                    for (int i = 0; i < results.get(in).getEntries().size(); i++) {
                        cuvetName += results.get(in).getEntries().get(i).getKey();
                        if (i < results.get(in).getEntries().size() - 1) cuvetName += ",";
                    }

                    if (!"".equals(cuvetName)) {
                        csv += ("," + cuvetName);
                    }
                    csv += "\n";
                }
            }
        }
        FileLogger.logDebug(logTag, "Csv = " + csv);

        File folder = new File(AppConstants.appFolderPath + AppConstants.csvExportFolder);
        if (!folder.exists()) folder.mkdirs();

        String samplesNumber = getString(R.string.samples_export);
        // The file name is built from date, experiment, sample count and, if present, analysis
        // name. results must be non-null here even though the loops allow null.
        String csvFileName = analysisDate.replace(":", "-") + "_" + experimentName2.replace("+", "_") + "_" + samplesNumber + "_" + results.size() + (!"-".equals(analysisN) ? "_" + analysisN : "");
        // Every character other than ASCII letters, digits, '.' and '-' becomes '_', which also
        // replaces the '_' separators with '_' and strips path separators.
        csvFileName = csvFileName.replaceAll("[^a-zA-Z0-9\\.\\-]", "_");

        File file = new File(folder + File.separator + csvFileName + ".csv");
        // An existing export with the same name is replaced, unlike the PNG export, which refuses
        // duplicate names.
        if(file.exists()) file.delete();

        saveFileAndShowDialog(file, csv);
    }

    private String buildResultsJsonWithoutCalibration() {
        int i;

        String analysisTypeStr = "";

        // Types 2 and 3 and all unknown values map as shown. Anything other than 3, 4 or 5 is
        // reported as "WINE".
        switch (analysisType) {
            case 4:
                analysisTypeStr = "BEER";
                break;
            case 5:
                analysisTypeStr = "STRESSED COWS";
                break;
            case 2:
                analysisTypeStr = "WINE";
                break;
            case 3:
                analysisTypeStr = "OIL";
                break;
            default:
                analysisTypeStr = "WINE";
                break;
        }

        String analysisModesString = "";
        // Modes are joined as quoted items. For example, [color, cielab] becomes "\"color\",
        // \"cielab\"".
        for (i = 0; i < analysisModes.size(); i++) {
            analysisModesString += "\"" + analysisModes.get(i) + "\"";
            if (i < analysisModes.size() - 1) {
                analysisModesString += ", ";
            }
        }
        // This path takes the location from AppConstants. The calibrated path uses the latitude
        // and longitude fields instead.
        FileLogger.logDebug(logTag, "LOCATION_UPDATED: location retrieved in createFinalResults(): lat = " + AppConstants.getLatitude() + " ; lon = " + AppConstants.getLongitude());
        String locationString = "lat: " + AppConstants.getLatitude() + ", lon: " + AppConstants.getLongitude();

        String ledValueLeds1t4 = preferences.getInt("led1", 0) + "" + preferences.getInt("led2", 0) + "" + preferences.getInt("led3", 0) + "" + preferences.getInt("led4", 0);
        String ledValueLeds5t8 = preferences.getInt("led5", 0) + "" + preferences.getInt("led6", 0) + "" + preferences.getInt("led7", 0) + "" + preferences.getInt("led8", 0);
        String ledValueLeds9t12 = preferences.getInt("led9", 0) + "" + preferences.getInt("led10", 0) + "" + preferences.getInt("led11", 0) + "" + preferences.getInt("led12", 0);

        // read shared prefs default settings
        float exposition = preferences.getFloat(getActivity().getResources().getString(R.string.exposition_shared_pref), 250.0F);
        int average = preferences.getInt(getActivity().getResources().getString(R.string.average_shared_pref), 25);
        boolean gain = preferences.getBoolean(getActivity().getResources().getString(R.string.gain_shared_pref), true);

        ArrayList<Float> cctwheels = AppConstants.getCctWheels(getActivity());
        String cctwheelsStr = "";
        for (i = 0; i < cctwheels.size(); i++) {
            cctwheelsStr += cctwheels.get(i);
            if (i < cctwheels.size() - 1) {
                cctwheelsStr += ", ";
            }
        }
        ArrayList<Float> wavelengths = AppConstants.getWavelengths();
        String wavelengthsStr = "";
        for (i = 0; i < wavelengths.size(); i++) {
            wavelengthsStr += wavelengths.get(i);
            if (i < wavelengths.size() - 1) {
                wavelengthsStr += ", ";
            }
        }

        // This overwrites the field itself, so later builds also see the default date.
        if ("".equals(bestBefore)) {
            bestBefore = AppConstants.getDefaultBestBefore();
        }

        String kitStr = "type: \"" + kitType + "\", batch: \"" + analysisBatch + "\", box: \"" + box + "\", bestBefore: \"" + bestBefore + "\"";

        String calibrationStr = "type: \"\", params: []";

        String results = "";

        ArrayList<ArrayList<Float>> graphDatas = new ArrayList<ArrayList<Float>>();
        ArrayList<ArrayList<SampleTag>> sampleTags = new ArrayList<ArrayList<SampleTag>>();
        ArrayList<String> sampleNames = new ArrayList<>();

        for (i = 0; i < samples.size(); i++) {
            SampleRecord sample = samples.get(i);
            // Records without a name, such as the dark spectrum, produce no result entry.
            if (sample.getSampleName() != null) {
                String rvZ = sample.getReadValues();
                ArrayList<Float> graphData = computeCorrectedAbsorbance(rvZ);
                graphDatas.add(graphData);

                sampleNames.add(sample.getSampleName());
                sampleTags.add(sample.getTags());
            }
        }

        for (i = 0; i < graphDatas.size(); i++) {

            ArrayList<SampleTag> tags = new ArrayList<>();
            // Tags are attached only when there is one tag list per spectrum. If the counts
            // differ, every result gets an empty tag list so that indices cannot point to the
            // wrong sample.
            if (sampleTags.size() == graphDatas.size()) {
                if (sampleTags.get(i) != null) {
                    tags = sampleTags.get(i);
                }
            } else {
                FileLogger.logError(logTag, "graphDatas and tags have a different size");
            }

            String analysisResult = "{\"name\": \"" + sampleNames.get(i) + "\"";

            ArrayList<Float> LabCol = graphDatas.get(i);

            // The corrected row is read by fixed position. Index 0 is chroma, 1 is hue, 2–4 are L,
            // a and b, and 5–7 are the three absorbances. The row must have at least 8 values.
            float L = LabCol.get(2);
            float a_cielab = LabCol.get(3);
            float b_cielab = LabCol.get(4);
            ColorUtils.LABToColor(L, a_cielab, b_cielab);
            ArrayList<Float> Lab = new ArrayList<Float>();
            ArrayList<Float> LabD65 = new ArrayList<Float>();

            float Chroma = AppConstants.roundCielab(LabCol.get(0));
            float Hue = AppConstants.roundCielab(LabCol.get(1));

            float CieLab_L = AppConstants.roundLightness(LabCol.get(2));
            float CieLab_a = AppConstants.roundCielab(LabCol.get(3));
            float CieLab_b = AppConstants.roundCielab(LabCol.get(4));

            float A420 = AppConstants.roundAbsorbance(LabCol.get(5));
            float A520 = AppConstants.roundAbsorbance(LabCol.get(6));
            float A620 = AppConstants.roundAbsorbance(LabCol.get(7));

            float intensity = AppConstants.roundAbsorbance(A420 + A520 + A620);
            // Division by A520 follows float rules. A520 of 0 gives Infinity or NaN rather than an
            // exception. For example, 0.3 / 0.6 gives a tone of 0.5.
            float tone = AppConstants.roundAbsorbance(A420 / A520);

            if (analysisModes.indexOf("color") != -1) {
                analysisResult += ", \"color\": { "
                    + "\"A420\": \""      + A420      + "\", "
                    + "\"A520\": \""      + A520      + "\", "
                    + "\"A620\": \""      + A620      + "\", "
                    + "\"intensity\": \"" + intensity + "\", "
                    + "\"tone\": \""      + tone      + "\"}";
            }
            if (analysisModes.indexOf("cielab") != -1) {
                // L is clamped to 0–100 only in the cielab block. The color block does not use L.
                if (CieLab_L > 100) {
                    CieLab_L = 100;
                } else if (CieLab_L < 0) {
                    CieLab_L = 0;
                }
                analysisResult += ", \"cielab\": { "
                    + "\"chroma\": \"" + Chroma       + "\", "
                    + "\"hue\": \""    + Hue          + "\", "
                    + "\"L\": \""      + CieLab_L     + "\", "
                    + "\"a\": \""      + CieLab_a     + "\", "
                    + "\"b\": \""      + CieLab_b     + "\"}";
            }

            String analysisTagsStr = "";
            for (SampleTag tag : tags) {
                String key   = tag.getKey();
                String value = tag.getValue();
                if (!"".equals(analysisTagsStr)) {
                    analysisTagsStr += ", ";
                }
                analysisTagsStr += "{\"key\": \"" + key + "\", \"value\": \"" + value + "\"}";
            }
            analysisResult += ", \"tags\": [" + analysisTagsStr + "], \"date\": \"" + analysisDate + "\"}";

            results += analysisResult;
            if (i < graphDatas.size() - 1) {
                results += ", ";
            }
        }

        String analysisNameStr = analysisName;
        // An empty analysis name is replaced by the localized default. A null name is kept as is.
        if ("".equals(analysisNameStr)) {
            analysisNameStr = getString(R.string.analysis_name_default);
        }

        String thresholdsStr = "upperThreshold: " + upperThreshold + ", lowerThreshold: " + lowerThreshold;

        JsonObject analisis = new JsonObject();
        analisis.addProperty("name", analysisNameStr);
        analisis.addProperty("place", locationDescription);
        analisis.addProperty("date", analysisDate);
        // The operator here is the emptyHint field. The calibrated path takes the operator from
        // the stored user instead.
        analisis.addProperty("operator", emptyHint);

        analisis.addProperty("kind", analysisTypeStr);
        analisis.addProperty("types", analysisModesString);
        analisis.addProperty("location", locationString);
        analisis.addProperty("kit", kitStr);

        analisis.addProperty("calibration", calibrationStr);
        analisis.addProperty("thresholds", thresholdsStr);

        String resultsJSON = "[" + results + "]";
        // This is the same as the calibrated path: the hand-built results array is embedded as a
        // string value.
        analisis.addProperty("results", resultsJSON);

        return gson.toJson(analisis);
    }

    private String buildResultsJsonWithCalibration() {
        int i;

        String analysisTypeStr = "";

        switch (analysisType) {
            case 4:
                analysisTypeStr = "BEER";
                break;
            case 5:
                analysisTypeStr = "STRESSED COWS";
                break;
            case 2:
                analysisTypeStr = "WINE";
                break;
            case 3:
                analysisTypeStr = "OIL";
                break;
            default:
                analysisTypeStr = "WINE";
                break;
        }

        String analysisModesString = "";
        for (i = 0; i < analysisModes.size(); i++) {
            analysisModesString += "\"" + analysisModes.get(i) + "\"";
            if (i < analysisModes.size() - 1) {
                analysisModesString += ", ";
            }
        }

        FileLogger.logDebug(logTag, "LOCATION_UPDATED: location retrieved in createFinalResults(): lat = " + latitude + " ; lon = " + longitude);
        String locationString = "lat: " + latitude + ", lon: " + longitude;

        String ledValueLeds1t4 = preferences.getInt("led1", 0) + "" + preferences.getInt("led2", 0) + "" + preferences.getInt("led3", 0) + "" + preferences.getInt("led4", 0);
        String ledValueLeds5t8 = preferences.getInt("led5", 0) + "" + preferences.getInt("led6", 0) + "" + preferences.getInt("led7", 0) + "" + preferences.getInt("led8", 0);
        String ledValueLeds9t12 = preferences.getInt("led9", 0) + "" + preferences.getInt("led10", 0) + "" + preferences.getInt("led11", 0) + "" + preferences.getInt("led12", 0);

        // read shared prefs default settings
        float exposition = preferences.getFloat(getActivity().getResources().getString(R.string.exposition_shared_pref), 250.0F);
        int average = preferences.getInt(getActivity().getResources().getString(R.string.average_shared_pref), 25);
        boolean gain = preferences.getBoolean(getActivity().getResources().getString(R.string.gain_shared_pref), true);

        ArrayList<Float> cctwheels = AppConstants.getCctWheels(getActivity());
        String cctwheelsStr = "";
        for (i = 0; i < cctwheels.size(); i++) {
            cctwheelsStr += cctwheels.get(i);
            if (i < cctwheels.size() - 1) {
                cctwheelsStr += ", ";
            }
        }

        String calibrationTypeStr = "";
        // Grade 0 and unknown grades leave the calibration type as an empty string.
        switch (calibrationFunctionGrade) {
            case 0:
                break;
            case 1:
                calibrationTypeStr = "line";
                break;
            case 2:
                calibrationTypeStr = "quadratic";
                break;
            default:
                break;
        }

        ArrayList<Float> wavelengths = AppConstants.getWavelengths();
        String wavelengthsStr = "";
        for (i = 0; i < wavelengths.size(); i++) {
            wavelengthsStr += wavelengths.get(i);
            if (i < wavelengths.size() - 1) {
                wavelengthsStr += ", ";
            }
        }

        String calibrationEquationParams = preferences.getString(getActivity().getResources().getString(R.string.calibration_equation_params_shared_pref), "");
        String calibrationStr;
        // Stored params are underscore-separated and become a comma list. For example, "1.2_0.5"
        // becomes "params: [1.2, 0.5]".
        if (calibrationEquationParams != null) {
            calibrationStr = "type: \"" + calibrationTypeStr + "\", " +
                    "params: [" + calibrationEquationParams.replace("_", ", ") + "]";
        } else {
            calibrationStr = "type: \"\", params: []";
        }

        if ("".equals(bestBefore)) {
            bestBefore = AppConstants.getDefaultBestBefore();
        }

        String kitStr = "type: \"" + kitType + "\", batch: \"" + analysisBatch + "\", box: \"" + box + "\", bestBefore: \"" + bestBefore + "\"";

        ArrayList<Float> darkRvZ = new ArrayList<>();
        float darkMean = 0;
        SampleRecord sampleAux = null;

        for (i = 0; i < samples.size(); i++) {
            // Only the first record whose type matches the dark spectrum type is used. Any later
            // dark records are ignored.
            if (AesCrypto.darkSpectrumType.equals(samples.get(i).getX())) {
                sampleAux = samples.get(i);
                break;
            }
        }

        if (null != sampleAux) {

            // * D A R K

            String darkReadValues = sampleAux.getReadValues();
            // exportPath is passed to String.split, so it acts as a regular expression separator.
            // Any regex metacharacters in it change how the stored readings are cut. The same
            // separator must have been used when the values were stored.
            String[] aDark = darkReadValues.split(exportPath);
            for (String stringDark : aDark) {
                darkRvZ.add(Float.parseFloat(stringDark));
            }

            for (i = 0; i < darkRvZ.size(); i++) {
                darkMean += darkRvZ.get(i);
            }

            darkMean = darkMean / darkRvZ.size();

            // * C A L I B R A T I O N S

            for (i = 0; i < samples.size(); i++) {

                SampleRecord sample = samples.get(i);
                if (sample.getSampleName() != null) {

                    CalibrationSample sampleExperimentData = new CalibrationSample(sample.getSampleName(), exposureTime, kitType);

                    // * S A M P L E 1

                    String rvZ = sample.getReadValues();
                    String[] aSample = rvZ.split(exportPath);
                    ArrayList<Float> sampleRvZ = new ArrayList<>();
                    for (String stringSample : aSample) {
                        sampleRvZ.add(Float.parseFloat(stringSample));
                    }
                    ArrayList<Float> graphData = new ArrayList<>();
                    ArrayList<Float> refRvZNoDark = new ArrayList<>();
                    String rvR = sample.getRefValues();
                    String[] aRef = rvR.split(exportPath);
                    for (String stringRef : aRef) {
                        refRvZNoDark.add(Float.parseFloat(stringRef));
                    }
                    // The loop length comes from the dark spectrum. Reference and sample readings
                    // must have at least as many values, or get(j) throws.
                    for (int j = 0; j < darkRvZ.size(); j++) {

                        float num = 0;
                        float den = 0;
                        // When this preference is on, each channel is corrected by its own dark
                        // value. When it is off, every channel is corrected by the single mean of
                        // the dark spectrum.
                        if (preferences.getBoolean(getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref), AppConstants.newDarkForEveryAnalysisDefault)) {
                            num = refRvZNoDark.get(j) - darkRvZ.get(j);
                            den = sampleRvZ.get(j) - darkRvZ.get(j);
                        } else {
                            num = refRvZNoDark.get(j) - darkMean;
                            den = sampleRvZ.get(j) - darkMean;
                        }

                        float dCorr = 0;
                        // The log is taken only when both dark-corrected values are positive.
                        // Otherwise the point is recorded as 0 rather than NaN or infinity. For
                        // example, num 1000 and den 100 give log10(10) = 1.0.
                        if (num > 0 && den > 0) {
                            dCorr = (float) Math.log10(num / den);
                        }

                        graphData.add(dCorr);
                    }

                    // * S A M P L E 2

                    i++;
                    // Each named sample is paired with the record right after it, and that record
                    // is read as the second reading. Named samples therefore must come in
                    // consecutive pairs. A named record at the end of the list makes get(i) throw
                    // IndexOutOfBoundsException. The loop's own i++ then skips past the pair.
                    SampleRecord sample2 = samples.get(i);
                    String rvZ2 = sample2.getReadValues();
                    String[] aSample2 = rvZ2.split(exportPath);
                    ArrayList<Float> sampleRvZ2 = new ArrayList<>();
                    for (String stringSample2 : aSample2) {
                        sampleRvZ2.add(Float.parseFloat(stringSample2));
                    }
                    ArrayList<Float> graphData2 = new ArrayList<>();
                    ArrayList<Float> refRvZNoDark2 = new ArrayList<>();
                    String rvR2 = sample.getRefValues();
                    String[] aRef2 = rvR2.split(exportPath);
                    for (String stringRef2 : aRef2) {
                        refRvZNoDark2.add(Float.parseFloat(stringRef2));
                    }
                    for (int j = 0; j < darkRvZ.size(); j++) {

                        float num = 0;
                        float den = 0;
                        if (preferences.getBoolean(getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref), AppConstants.newDarkForEveryAnalysisDefault)) {
                            num = refRvZNoDark2.get(j) - darkRvZ.get(j);
                            den = sampleRvZ2.get(j) - darkRvZ.get(j);
                        } else {
                            num = refRvZNoDark2.get(j) - darkMean;
                            den = sampleRvZ2.get(j) - darkMean;
                        }

                        float dCorr = 0;
                        if (num > 0 && den > 0) {
                            dCorr = (float) Math.log10(num / den);
                        }

                        graphData2.add(dCorr);
                    }

                    // Only element [1] of the resampled result is used as the spectrum passed on
                    // for processing.
                    ArrayList<Float> exp1 = AppConstants.resampleSpectrum(AppConstants.getCctWheels(getActivity()), graphData)[1];
                    ArrayList<Float> exp2 = AppConstants.resampleSpectrum(AppConstants.getCctWheels(getActivity()), graphData2)[1];

                    String note = sample.getDilutionFactor();
                    sampleExperimentData.setNote(note);

                    // Non-pH kits average the two spectra directly. pH kits also need the "const"
                    // value from calibrationJson, which must be a JSON object containing that key.
                    if (!AppConstants.phKitType.equals(kitType)) {
                        sampleExperimentData.processSpectrumA1(exp1, emptyLabel, getActivity());
                        sampleExperimentData.processSpectrumA2(exp2, emptyLabel, getActivity());
                        sampleExperimentData.computeAMean2();
                        sampleExperimentData.computeAMean370();
                    } else {
                        sampleExperimentData.processSpectrumA1Ph(exp1, emptyLabel);
                        sampleExperimentData.processSpectrumA2Ph(exp2, emptyLabel);

                        JsonObject calibration = new JsonParser().parse(numericalAnalysisJson).getAsJsonObject();
                        String phConstStr = calibration.getAsJsonPrimitive("const").getAsString();
                        Float phConst = Float.parseFloat(phConstStr);

                        sampleExperimentData.computePhAMean(phConst);
                    }

                    // Results are appended to experimentDatas. This list is not cleared here, so
                    // repeated calls accumulate entries.
                    experimentDatas.add(sampleExperimentData);

                }
            }

        } else {

            // Without a dark record, no calibration data is built and a dialog is shown. Pressing
            // OK finishes the activity. Execution still continues below and builds the JSON from
            // whatever jsonParts holds.
            androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());

            alertDialogBuilder
            .setMessage(R.string.error_creating_json_to_be_uploaded)
            .setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().finish();
                }
            });

            alertDialogBuilder.show();
        }

        buildJsonResults();

        StringBuilder resultsJSON = new StringBuilder();
        for (i = 0; i < jsonParts.size(); i++) {
            String part = jsonParts.get(i);

            resultsJSON.append(part);
            if (i < jsonParts.size() - 1) {
                resultsJSON.append(", ");
            }
        }

        // The parts are joined into an array and parsed again so that every result object gets the
        // analysis date. Each part must be a complete JSON object, or the parse fails.
        JsonArray array = gson.fromJson("[" + resultsJSON + "]", JsonArray.class);
        for(JsonElement element : array){
            JsonObject object = element.getAsJsonObject();
            object.addProperty("date", analysisDate);
        }

        resultsJSON = new StringBuilder(gson.toJson(array));

        String analysisNameStr = analysisName;
        if ("".equals(analysisNameStr)) {
            analysisNameStr = getString(R.string.analysis_name_default);
        }

        String thresholdsStr = "upperThreshold: " + upperThreshold + ", lowerThreshold: " + lowerThreshold;

        JsonObject analisis = new JsonObject();
        analisis.addProperty("name", analysisNameStr);
        analisis.addProperty("place", locationDescription);
        analisis.addProperty("date", analysisDate);
        analisis.addProperty("operator", adapter.getUser().getmUsername());

        analisis.addProperty("kind", analysisTypeStr);
        analisis.addProperty("types", analysisModesString);
        analisis.addProperty("location", locationString);
        analisis.addProperty("kit", kitStr);

        analisis.addProperty("calibration", calibrationStr);
        analisis.addProperty("thresholds", thresholdsStr);
        // The results array is stored as a string property. In the final output it therefore
        // appears as an escaped JSON string, not as a nested array.
        analisis.addProperty("results", resultsJSON.toString());

        return gson.toJson(analisis);
    }

    private void confirmDeleteResult() {

        // Deletion is disabled in demo mode, and only a toast is shown.
        if (!AppConstants.demoMode) {

            final androidx.appcompat.app.AlertDialog alertDialog = new androidx.appcompat.app.AlertDialog.Builder(context)
                    .setTitle(context.getResources().getString(R.string.analysis_back_title))
                    .setMessage(context.getResources().getString(R.string.delete_experiment_result_confirm))
                    .setPositiveButton(context.getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            adapter.deleteExperimentResult(experimentResultId);

                            // The broadcast tells the history list to drop this row and update its
                            // offset and record count.
                            Intent customIntent = new Intent("UPDATE_OFFSET_AND_RECORDS_NUMBER_AND_DELETE_ROW_FROM_DATASET");
                            customIntent.putExtra("UPDATE_OFFSET_AND_RECORDS_NUMBER_AND_DELETE_ROW_FROM_DATASET_EXPERIMENT_RESULT_ID",
                                    experimentResultId);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(customIntent);

                            // When the result has a backup id, that id is queued for remote
                            // deletion. The ids are stored as a comma-separated list; for example,
                            // "a" followed by "b" gives "a,b".
                            if (!"".equals(backupMicroserviceId)) {
                                User user = adapter.getUser();
                                // A user with an empty uuid has it fetched first, but the user
                                // object read above is still the one being updated.
                                if ("".equals(user.getUuid())) {
                                    fetchUuid(user);
                                }
                                String deletedResultsWhileOffline = user.getDeletedResultsWhileOffline();
                                if ("".equals(deletedResultsWhileOffline)) {
                                    deletedResultsWhileOffline = backupMicroserviceId;
                                } else {
                                    deletedResultsWhileOffline += "," + backupMicroserviceId;
                                }
                                adapter.updateDeletedResultsWhileOffline(user.getmId(), deletedResultsWhileOffline);
                                // The user is read again so that the sync sends the updated
                                // deleted-results list.
                                User updatedUser = adapter.getUser();
                                AppConstants.syncUser(adapter, updatedUser);
                            }

                            // The activity closes after the delete, since this result no longer
                            // exists.
                            getActivity().finish();
                        }
                    })
                    .setNegativeButton(context.getResources().getString(R.string.dialog_cancel), null)
                    .create();

            // The dialog is shown through the main-looper handler, so it is displayed on the UI
            // thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    alertDialog.show();
                }
            });
        } else {
            Toast.makeText(getActivity(), R.string.not_available_in_demo_mode, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a non-cancelable export dialog with cancel, CSV and spreadsheet choices; the only way
     * out is one of these buttons.
     */
    private void showExportDialog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);

        dialog.setContentView(R.layout.export_dialog);
        dialog.setCancelable(false);

        final Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
        final Button csvButton = (Button) dialog.findViewById(R.id.csvButton);
        final Button excelButton = (Button) dialog.findViewById(R.id.excelButton);

        // Each button is tinted while pressed; a tap recognised by the gesture detector runs its action.
        cancelButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Button b = (Button) v;
                        b.getBackground().setColorFilter(AppConstants.BUTTON_PRESS_COLOR, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        Button b = (Button) v;
                        b.getBackground().clearColorFilter();
                        b.invalidate();
                        break;
                }

                // The detector decides whether this event sequence is a tap; the press tint above
                // is applied regardless, so a drag off the button shows feedback without running
                // the action.
                if (gestureDetector.onTouchEvent(event)) {
                    ((HistoryExperimentResultActivity) getActivity()).hideSoftKeyboard(cancelButton);
                    // Dismissing is guarded and wrapped because the dialog may already be gone or
                    // its window detached by the time the tap is recognised.
                    if (dialog.isShowing()) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            FileLogger.logError(logTag, "Error dismissing Dialog");
                        }
                    }
                }
                // Consuming every event keeps the button's own click handling from also firing, so
                // the detector is the only path to the action.
                return true;
            }
        });

        csvButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Button b = (Button) v;
                        b.getBackground().setColorFilter(AppConstants.BUTTON_PRESS_COLOR, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        Button b = (Button) v;
                        b.getBackground().clearColorFilter();
                        b.invalidate();
                        break;
                }

                // The export starts before the dialog is dismissed, so it runs while the dialog is
                // still showing.
                if (gestureDetector.onTouchEvent(event)) {
                    exportCsv();
                    if (dialog.isShowing()) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            FileLogger.logError(logTag, "Error dismissing Dialog");
                        }
                    }
                }
                return true;
            }
        });

        excelButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Button b = (Button) v;
                        b.getBackground().setColorFilter(AppConstants.BUTTON_PRESS_COLOR, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        Button b = (Button) v;
                        b.getBackground().clearColorFilter();
                        b.invalidate();
                        break;
                }

                if (gestureDetector.onTouchEvent(event)) {
                    exportResults();
                    if (dialog.isShowing()) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            FileLogger.logError(logTag, "Error dismissing Dialog");
                        }
                    }
                }
                return true;
            }
        });

        dialog.setCancelable(false);
        // Showing can throw if the host window is no longer valid; the failure is logged and no
        // dialog appears.
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.logError(logTag, "Error showing AlertDialog.");
        }
    }

    private void postToWebView() {
        // Posting defers the upload until the web view's queue runs, after any pending layout or
        // loading work queued before it.
        webView.post(() -> startCloudUpload());
    }

    /**
     * Puts up a blocking progress dialog on the main thread, then queues PDF printing on the web
     * view.
     */
    private void showProgressAndRefresh() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // A new dialog is created on each call and the field keeps only the latest, so
                    // whoever dismisses it must use this field after this runnable has run.
                    progressDialog3 = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
                    progressDialog3.setMessage(getString(R.string.please_wait));
                    progressDialog3.setIndeterminate(true);
                    progressDialog3.setCancelable(false);
                    progressDialog3.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Both posts target the main thread, so the progress dialog is normally queued ahead of
        // printing, though the two queues are not strictly ordered against each other.
        webView.post(() -> printToPdf());
    }

    /**
     * Appends one entry per plotted point to each comma-separated accumulator and returns all of
     * them in the order listed in the return statement. Every accumulator keeps its trailing
     * comma, so the caller must strip or tolerate it. Reference rows are added only for groups
     * whose reference id is above 0. The gauge list in results is updated in place, and the sample
     * name, tag and LAB lists are appended to, never cleared.
     */
    private String[] fillResultTables(JsonArray samplesJSON, String pointColor, String pointX, String pointY,
                                      String pointSize, String pointZ, String wellNames, String pointShape, int experimentMaxInstrumentId,
                                      String v_btn_referenceL, String v_btn_referencea, String v_btn_referenceb,
                                      String v_btn_L, String v_btn_a, String v_btn_b, String v_btn_sampleId,
                                      String v_btn_A420, String v_btn_A520, String v_btn_A620,
                                      String v_btn_intensity, String v_btn_tone,
                                      String deltaEValues, String deltaLEValues, String deltaAEValues, String deltaBEValues, String deltaCEValues, String deltaHEValues) {


        // Group the samples by the reference they are compared against
        TreeMap<Long, ArrayList<JsonObject>> res = new TreeMap<Long, ArrayList<JsonObject>>();
        SortedMap<Long, ArrayList<JsonObject>> map = null;
        int textSize = 18;
        for (int i = 0; i < samplesJSON.size(); i++) {
            JsonObject sampleJSON = samplesJSON.get(i).getAsJsonObject();
            String name = sampleJSON.get("name").getAsString();

            // Stays -1 when no SampleRecord has this name, which puts the sample in the group that
            // gets no reference row and no delta row. With duplicate names, the first matching
            // record decides the group.
            Long refForDeltaEId = -1L;
            for (SampleRecord sample : samples) {
                if (sample.getSampleName() != null && sample.getSampleName().equals(name)) {
                    refForDeltaEId = sample.getRefForDeltaEId();
                    break;
                }
            }

            ArrayList<JsonObject> list = res.get(refForDeltaEId);
            if (list == null) {
                list = new ArrayList<JsonObject>();
                list.add(sampleJSON);
                res.put(refForDeltaEId, list);
            } else {
                list.add(sampleJSON);
            }
        }

        if (bottomTable.getVisibility() == View.VISIBLE) {

            // Space left after a margin of 28 on each side and seven fixed columns, split in two.
            // For example, a 1800 px container gives (1800 - 56 - 1400) / 2 = 172. The result is
            // negative when the container is narrower than 1456 px, or before it has been laid out
            // and reports 0.
            int width = this.containerLayout.getWidth() - (28 * 2) - (columnWidth * 7);
            width = width / 2;
            if (!AppConstants.hideResultTables) {
                TableRow headerRow = new TableRow(getActivity());
                headerRow.setBackgroundColor(Color.BLACK);
                TableLayout.LayoutParams headerRowParams = new TableLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                headerRowParams.setMargins(0, 0, 0, 20); // 20 downline side
                headerRow.setLayoutParams(headerRowParams);

                TextView name = new TextView(getActivity());
                // The name header is 1.3 half-widths wide, while each name cell below is 2
                // half-widths wide.
                name.setWidth((int) (width * 1.3));
                name.setHeight((int) (40 * this.density));
                name.setTextColor(Color.WHITE);
                name.setTextSize(18);
                name.setGravity(Gravity.CENTER_VERTICAL);
                name.setText(getString(R.string.sample_name));
                name.setPadding(4, 0, 4, 0);
                name.setTypeface(name.getTypeface(), Typeface.BOLD);

                TextView deltaLColumn = new TextView(getActivity());
                deltaLColumn.setWidth(columnWidth);
                deltaLColumn.setHeight((int) (40 * this.density));
                deltaLColumn.setTextColor(Color.WHITE);
                deltaLColumn.setTextSize(18);
                deltaLColumn.setGravity(Gravity.CENTER);
                deltaLColumn.setText("\u0394L");
                deltaLColumn.setPadding(4, 0, 4, 0);
                deltaLColumn.setTypeface(deltaLColumn.getTypeface(), Typeface.BOLD);

                TextView deltaAColumn = new TextView(getActivity());
                deltaAColumn.setWidth(columnWidth);
                deltaAColumn.setHeight((int) (40 * this.density));
                deltaAColumn.setTextColor(Color.WHITE);
                deltaAColumn.setTextSize(18);
                deltaAColumn.setGravity(Gravity.CENTER);
                deltaAColumn.setText("\u0394a");
                deltaAColumn.setPadding(4, 0, 4, 0);
                deltaAColumn.setTypeface(deltaAColumn.getTypeface(), Typeface.BOLD);

                TextView deltaBColumn = new TextView(getActivity());
                deltaBColumn.setWidth(columnWidth);
                deltaBColumn.setHeight((int) (40 * this.density));
                deltaBColumn.setTextColor(Color.WHITE);
                deltaBColumn.setTextSize(18);
                deltaBColumn.setGravity(Gravity.CENTER);
                deltaBColumn.setText("\u0394b");
                deltaBColumn.setPadding(4, 0, 4, 0);
                deltaBColumn.setTypeface(deltaBColumn.getTypeface(), Typeface.BOLD);

                TextView deltaCColumn = new TextView(getActivity());
                deltaCColumn.setWidth(columnWidth);
                deltaCColumn.setHeight((int) (40 * this.density));
                deltaCColumn.setTextColor(Color.WHITE);
                deltaCColumn.setTextSize(18);
                deltaCColumn.setGravity(Gravity.CENTER);
                deltaCColumn.setText("\u0394C");
                deltaCColumn.setPadding(4, 0, 4, 0);
                deltaCColumn.setTypeface(deltaCColumn.getTypeface(), Typeface.BOLD);

                TextView deltaEColumn = new TextView(getActivity());
                deltaEColumn.setWidth(columnWidth);
                deltaEColumn.setHeight((int) (40 * this.density));
                deltaEColumn.setTextColor(Color.WHITE);
                deltaEColumn.setTextSize(18);
                deltaEColumn.setGravity(Gravity.CENTER);
                deltaEColumn.setText("\u0394E");
                deltaEColumn.setPadding(4, 0, 4, 0);
                deltaEColumn.setTypeface(deltaEColumn.getTypeface(), Typeface.BOLD);

                TextView deltaHColumn = new TextView(getActivity());
                deltaHColumn.setWidth(columnWidth);
                deltaHColumn.setHeight((int) (40 * this.density));
                deltaHColumn.setTextColor(Color.WHITE);
                deltaHColumn.setTextSize(18);
                deltaHColumn.setGravity(Gravity.CENTER);
                deltaHColumn.setText("\u0394H");
                deltaHColumn.setPadding(4, 0, 4, 0);
                deltaHColumn.setTypeface(deltaHColumn.getTypeface(), Typeface.BOLD);

                // This column order (E, L, a, b, C, H) must match the order in which the delta
                // cells are added to each row.
                headerRow.addView(name);
                headerRow.addView(deltaEColumn);
                headerRow.addView(deltaLColumn);
                headerRow.addView(deltaAColumn);
                headerRow.addView(deltaBColumn);
                headerRow.addView(deltaCColumn);
                headerRow.addView(deltaHColumn);

                bottomTable.addView(headerRow);
            }

            Set<Map.Entry<Long, ArrayList<JsonObject>>> mappings = res.entrySet();
            Iterator<Map.Entry<Long, ArrayList<JsonObject>>> iter = mappings.iterator();
            while (iter.hasNext()) {
                Map.Entry<Long, ArrayList<JsonObject>> entry = iter.next();
                Long refId = entry.getKey();
                ArrayList<JsonObject> list = entry.getValue();
                for (JsonObject sampleJSON : list) {
                    String sampleName = sampleJSON.get("name").getAsString();
                    JsonObject cielabJSON = sampleJSON.get("cielab").getAsJsonObject();
                    float chroma = Float.parseFloat(cielabJSON.get("chroma").getAsString());
                    float hue = Float.parseFloat(cielabJSON.get("hue").getAsString());
                    float l = Float.parseFloat(cielabJSON.get("L").getAsString());
                    float a = Float.parseFloat(cielabJSON.get("a").getAsString());
                    float b = Float.parseFloat(cielabJSON.get("b").getAsString());

                    // Masking with 0xFFFFFF drops the alpha byte, so 0xFF123456 formats as
                    // "#123456".
                    String colorHex = String.format("#%06X", 0xFFFFFF & ColorUtils.LABToColor(l, a, b));
                    // Samples without a reference (key -1 or 0) get no delta row and no gauge
                    // deltas.
                    if (refId > 0) {
                        FileLogger.logDebug(logTag, "DEL_REF :  refForDeltaEId = " + refId + " (1)");
                        SampleData ref = null;
                        if (!AppConstants.useBuiltInReferences) {
                            ref = adapter.getDeltaEReference(refId);
                        } else {
                            // Exact float comparison: only a baseValue of exactly 0.1f selects the
                            // alternate built-in reference. Any other value, including the initial
                            // -1, selects the default one.
                            if (Float.compare(0.1f, baseValue) == 0) {
                                ref = AppConstants.alternateReference;
                            } else {
                                ref = AppConstants.defaultReference;
                            }
                        }

                        SampleData sample = new SampleData(-1L, -1L, "", "",
                                "", "", "", "", "", "", chroma, hue, l, a, b, "", "");

                        // Index mapping used below: 0 = ΔL, 1 = Δa, 2 = Δb, 3 = ΔC, 4 = ΔE, 5 =
                        // ΔH.
                        float[] delta = AppConstants.computeDeltas(ref, sample);
                        if (delta != null) {
                            // Only the first gauge with this primary name receives the deltas. The
                            // delta strings get an entry only when such a gauge already exists in
                            // results, so they can hold fewer entries than there are samples.
                            for (GaugeSettings gauge : results) {
                                if (!gauge.getPrimaryName().equals(sampleName)) {
                                    continue;
                                }
                                gauge.setFootnote(delta[0] + "");
                                gauge.setLegend(delta[1] + "");
                                gauge.setTag(delta[2] + "");
                                gauge.setExtra(delta[3] + "");
                                gauge.setHint(delta[4] + "");
                                gauge.setAltText(delta[5] + "");
                                deltaEValues = deltaEValues + delta[4] + ",";
                                deltaLEValues = deltaLEValues + delta[0] + ",";
                                deltaAEValues = deltaAEValues + delta[1] + ",";
                                deltaBEValues = deltaBEValues + delta[2] + ",";
                                deltaCEValues = deltaCEValues + delta[3] + ",";
                                deltaHEValues = deltaHEValues + delta[5] + ",";
                                break;
                            }

                            int sampleColor = ColorUtils.LABToColor(sample.getL(), sample.getA(), sample.getB());
                            int refColor = ColorUtils.LABToColor(ref.getL(), ref.getA(), ref.getB());
                            String sampleId = "-";
                            // Takes the id of the first record with this name and shows "-" when
                            // that id is null. An empty id is shown as is.
                            for (SampleRecord sample2 : samples) {
                                if (sample2.getSampleName() != null && sample2.getSampleName().equals(sampleName)) {
                                    String id = sample2.getSampleId();
                                    if (id != null) {
                                        sampleId = id;
                                    }
                                    break;
                                }
                            }

                            if (!AppConstants.hideResultTables) {
                                final TableRow cielabRow = new TableRow(getActivity());

                                cielabRow.setBackgroundResource(R.drawable.cielab_table_background_white);
                                TableLayout.LayoutParams cielabRowParams = new TableLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                                cielabRowParams.setMargins(0, 0, 0, 20); // 20 downline side
                                cielabRow.setLayoutParams(cielabRowParams);

                                LinearLayout layout = new LinearLayout(context);
                                layout.setOrientation(LinearLayout.VERTICAL);

                                LinearLayout layout1 = new LinearLayout(context);
                                layout1.setOrientation(LinearLayout.HORIZONTAL);
                                TextView sampleName2 = new TextView(getActivity());
                                sampleName2.setWidth(width * 2);
                                sampleName2.setTextColor(Color.BLACK);
                                sampleName2.setTextSize(18);
                                sampleName2.setGravity(Gravity.CENTER_VERTICAL);
                                sampleName2.setMaxLines(1);
                                sampleName2.setEllipsize(TextUtils.TruncateAt.MIDDLE);

                                sampleName2.setText(sampleName);
                                // The text is passed again to TooltipCompat.setTooltipText with the view, right
                                // after setText.
                                TooltipCompat.setTooltipText(sampleName2, sampleName);
                                View deltaColor = LayoutInflater.from(context).inflate(R.layout.sample_and_ref_color, null);

                                // The background is cast to GradientDrawable, so the drawables in
                                // sample_and_ref_color must stay shape drawables or this cast
                                // throws.
                                GradientDrawable z = (GradientDrawable) deltaColor.findViewById(R.id.sampleColor).getBackground();
                                z.setColor(sampleColor);
                                z = (GradientDrawable) deltaColor.findViewById(R.id.refColor).getBackground();
                                z.setColor(refColor);
                                layout1.addView(deltaColor);
                                layout1.addView(sampleName2);

                                TextView id = new TextView(getActivity());
                                id.setWidth(width * 2);
                                id.setBackgroundColor(Color.WHITE);
                                id.setTextColor(Color.BLACK);
                                id.setTextSize(18);
                                id.setGravity(Gravity.CENTER_VERTICAL);
                                id.setMaxLines(1);
                                id.setEllipsize(TextUtils.TruncateAt.MIDDLE);

                                id.setText(getString(R.string.id) + ": " + sampleId);
                                TooltipCompat.setTooltipText(id, getString(R.string.id) + ": " + sampleId);
                                layout.addView(layout1);
                                layout.addView(id);

                                TextView deltaL = new TextView(getActivity());
                                deltaL.setWidth(columnWidth);
                                deltaL.setBackgroundColor(Color.WHITE);
                                deltaL.setTextColor(Color.BLACK);
                                deltaL.setTextSize(18);
                                deltaL.setGravity(Gravity.CENTER);
                                deltaL.setText(AppConstants.roundValue(delta[0]) + "");
                                deltaL.setPadding(0, 0, 4, 0);

                                TextView deltaA = new TextView(getActivity());
                                deltaA.setWidth(columnWidth);
                                deltaA.setBackgroundColor(Color.WHITE);
                                deltaA.setTextColor(Color.BLACK);
                                deltaA.setTextSize(18);
                                deltaA.setGravity(Gravity.CENTER);
                                deltaA.setText(AppConstants.roundValue(delta[1]) + "");
                                deltaA.setPadding(0, 0, 4, 0);

                                TextView deltaB = new TextView(getActivity());
                                deltaB.setWidth(columnWidth);
                                deltaB.setBackgroundColor(Color.WHITE);
                                deltaB.setTextColor(Color.BLACK);
                                deltaB.setTextSize(18);
                                deltaB.setGravity(Gravity.CENTER);
                                deltaB.setText(AppConstants.roundValue(delta[2]) + "");
                                deltaB.setPadding(0, 0, 4, 0);

                                TextView deltaC = new TextView(getActivity());
                                deltaC.setWidth(columnWidth);
                                deltaC.setBackgroundColor(Color.WHITE);
                                deltaC.setTextColor(Color.BLACK);
                                deltaC.setTextSize(18);
                                deltaC.setGravity(Gravity.CENTER);
                                deltaC.setText(AppConstants.roundValue(delta[3]) + "");
                                deltaC.setPadding(0, 0, 4, 0);

                                TextView deltaE = new TextView(getActivity());
                                deltaE.setWidth(columnWidth);
                                deltaE.setBackgroundColor(Color.WHITE);
                                deltaE.setTextColor(Color.BLACK);
                                deltaE.setTextSize(18);
                                deltaE.setGravity(Gravity.CENTER);
                                deltaE.setText(AppConstants.roundValue(delta[4]) + "");
                                deltaE.setPadding(0, 0, 4, 0);

                                TextView deltaH = new TextView(getActivity());
                                deltaH.setWidth(columnWidth);
                                deltaH.setBackgroundColor(Color.WHITE);
                                deltaH.setTextColor(Color.BLACK);
                                deltaH.setTextSize(18);
                                deltaH.setGravity(Gravity.CENTER);
                                deltaH.setText(AppConstants.roundValue(delta[5]) + "");
                                deltaH.setPadding(0, 0, 4, 0);

                                TextView colorDelta = new TextView(getActivity());
                                colorDelta.setBackgroundResource(R.drawable.rounded_corners_cielab_color_background_right);
                                // Sizes are raw pixels, not scaled by density.
                                LinearLayout.LayoutParams colorDeltaParams = new TableRow.LayoutParams(55, 36);
                                colorDeltaParams.setMargins(0, 4, 0, 0);
                                colorDelta.setLayoutParams(colorDeltaParams);
                                GradientDrawable drawable2 = (GradientDrawable) colorDelta.getBackground();
                                drawable2.setColor(refColor);

                                TextView colorDeltaRef = new TextView(getActivity());
                                colorDeltaRef.setBackgroundResource(R.drawable.rounded_corners_cielab_color_background_left);
                                colorDeltaParams = new TableRow.LayoutParams(55, 36);
                                colorDeltaParams.setMargins(0, 4, 0, 0);
                                colorDeltaRef.setLayoutParams(colorDeltaParams);
                                drawable2 = (GradientDrawable) colorDeltaRef.getBackground();
                                drawable2.setColor(sampleColor);

                                cielabRow.addView(layout);
                                cielabRow.addView(deltaE);
                                cielabRow.addView(deltaL);
                                cielabRow.addView(deltaA);
                                cielabRow.addView(deltaB);
                                cielabRow.addView(deltaC);
                                cielabRow.addView(deltaH);
                                bottomTable.addView(cielabRow);

                            }
                        }
                    }
                }
            }
            // Both branches hand the same grouping to the second pass, so the CIELAB table and the
            // point arrays are filled whether or not the delta table is visible.
            map = res;
        } else {
            map = res;
        }
        int col = getResources().getColor(R.color.red_500);
        Set<Map.Entry<Long, ArrayList<JsonObject>>> mappings = map.entrySet();
        Iterator<Map.Entry<Long, ArrayList<JsonObject>>> iter = mappings.iterator();

        // This starts as grey and is flipped before the first group is drawn, so the first group
        // is white. With built-in references every group is white. Otherwise groups alternate
        // white and grey.
        int idRounded = R.drawable.cielab_table_background_grey;
        while (iter.hasNext()) {
            Map.Entry<Long, ArrayList<JsonObject>> entry = iter.next();
            if (!AppConstants.useBuiltInReferences && idRounded == R.drawable.cielab_table_background_white) {
                idRounded = R.drawable.cielab_table_background_grey;
            } else idRounded = R.drawable.cielab_table_background_white;
            Long refId = entry.getKey();

            // The list is created fresh for each group, so a reference's L/a/b is appended once
            // per group, even when several groups resolve to the same reference.
            ArrayList<String> refAdded = new ArrayList<String>();
            if (refId > 0) {
                FileLogger.logDebug(logTag, "DEL_REF :  refForDeltaEId = " + refId + " (2)");
                SampleData ref = null;
                if (!AppConstants.useBuiltInReferences) {
                    ref = adapter.getDeltaEReference(refId);
                } else {
                    if (Float.compare(0.1f, baseValue) == 0) {
                        ref = AppConstants.alternateReference;
                    } else {
                        ref = AppConstants.defaultReference;
                    }
                }

                // The reference's own values and each sample's values are both appended to the
                // v_btn_reference* strings, one entry per point.
                if (!refAdded.contains(ref.getSampleName())) {
                    v_btn_referenceL = v_btn_referenceL + ref.getL() + ",";
                    v_btn_referencea = v_btn_referencea + ref.getA() + ",";
                    v_btn_referenceb = v_btn_referenceb + ref.getB() + ",";
                    refAdded.add(ref.getSampleName());
                }
                int left = ColorUtils.LABToColor(ref.getL(), ref.getA(), ref.getB());
                String colorHex = String.format("#%06X", 0xFFFFFF & ColorUtils.LABToColor(ref.getL(), ref.getA(), ref.getB()));
                // The reference becomes its own point, added before its samples, so every point
                // array gets the same number of entries. Reference points are drawn as diamonds
                // and samples as circles.
                pointX = pointX + ref.getChroma() + ",";
                pointY = pointY + AppConstants.roundValue(AppConstants.convertHue(ref.getHue())) + ",";
                pointColor = pointColor + "\"" + colorHex + AppConstants.colorSuffix + "\",";
                pointSize = pointSize + "5" + ",";
                pointZ = pointZ + ref.getL() + ",";  // Lightness in percentage
                wellNames = wellNames + "\"" + getActivity().getResources().getString(R.string.delta_e_rif_legend) + ": " + ref.getSampleName() + "\"" + ",";
                // An empty user-provided id is written as "-"; the text is quoted because it is a
                // string value.
                v_btn_sampleId = v_btn_sampleId + "\"" + ("".equals(ref.getUserProvidedSampleId()) ? "-" : ref.getUserProvidedSampleId()) + "\",";
                pointShape = pointShape + "\"diamond\",";
                v_btn_L = v_btn_L + ref.getL() + ",";
                v_btn_a = v_btn_a + ref.getA() + ",";
                v_btn_b = v_btn_b + ref.getB() + ",";


                v_btn_A420 = v_btn_A420 + ref.getA420() + ",";
                v_btn_A520 = v_btn_A520 + ref.getA520() + ",";
                v_btn_A620 = v_btn_A620 + ref.getA620() + ",";
                // Reference intensity and tone are appended unquoted, while sample intensity and
                // tone below are quoted.
                v_btn_intensity = v_btn_intensity + ref.getIntensity() + ",";
                v_btn_tone = v_btn_tone + ref.getTone() + ",";

                String sampleId = ref.getUserProvidedSampleId();
                if (!AppConstants.hideResultTables) {
                    final TableRow row = new TableRow(getActivity());

                    row.setBackgroundResource(idRounded);
                    TableLayout.LayoutParams cielabRowParams = new TableLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                    cielabRowParams.setMargins(0, 0, 0, 20); // 20 downline side
                    row.setLayoutParams(cielabRowParams);

                    LinearLayout layout = new LinearLayout(context);
                    layout.setOrientation(LinearLayout.VERTICAL);

                    TextView sampleName = new TextView(getActivity());
                    // Name cells are sized from experimentMaxInstrumentId, not from the width
                    // computed for the delta table.
                    sampleName.setWidth(experimentMaxInstrumentId * 2);
                    sampleName.setTextColor(col);
                    sampleName.setTextSize(textSize);
                    sampleName.setGravity(Gravity.CENTER_VERTICAL);
                    sampleName.setText(ref.getSampleName());
                    TooltipCompat.setTooltipText(sampleName, ref.getSampleName());
                    GradientDrawable drawable = new GradientDrawable();
                    drawable.setColor(left);
                    drawable.setShape(GradientDrawable.RECTANGLE);
                    drawable.setStroke(1, Color.parseColor("#6e8285"));
                    // A 15 dp corner radius on a 30 dp square draws a circular swatch. Values are
                    // converted to px through density.
                    drawable.setCornerRadii(new float[]{(int) (15 * this.density), (int) (15 * this.density),// Top left radius in px
                            (int) (15 * this.density), (int) (15 * this.density),// Top right radius in px
                            (int) (15 * this.density), (int) (15 * this.density),// Bottom right radius in px
                            (int) (15 * this.density), (int) (15 * this.density)// Bottom left radius in px
                    });
                    drawable.setSize((int) (30 * this.density), (int) (30 * this.density));
                    sampleName.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                    sampleName.setCompoundDrawablePadding(10);
                    layout.addView(sampleName);

                    TextView sampleId2 = new TextView(getActivity());
                    sampleId2.setWidth(experimentMaxInstrumentId * 2);
                    sampleId2.setGravity(Gravity.CENTER_VERTICAL);
                    if ("".equals(sampleId)) {
                        sampleId2.setText(getString(R.string.id) + ": -");
                        TooltipCompat.setTooltipText(sampleId2, getString(R.string.id) + ": -");
                    } else {
                        sampleId2.setText(getString(R.string.id) + ": " + sampleId);
                        TooltipCompat.setTooltipText(sampleId2, getString(R.string.id) + ": " + sampleId );
                    }
                    sampleId2.setTextColor(col);
                    sampleId2.setTextSize(textSize);
                    layout.addView(sampleId2);

                    TextView ch = new TextView(getActivity());
                    ch.setWidth(columnWidth);
                    ch.setTextColor(col);
                    ch.setTextSize(textSize);
                    ch.setGravity(Gravity.CENTER);
                    ch.setText(ref.getChroma() + "");
                    ch.setPadding(0, 0, 4, 0);

                    TextView h = new TextView(getActivity());
                    h.setWidth(columnWidth);
                    h.setTextColor(col);
                    h.setTextSize(textSize);
                    h.setGravity(Gravity.CENTER);
                    h.setText(AppConstants.roundValue(AppConstants.convertHue(ref.getHue())) + "");
                    h.setPadding(0, 0, 4, 0);

                    TextView l = new TextView(getActivity());
                    l.setWidth(columnWidth);
                    l.setTextColor(col);
                    l.setTextSize(textSize);
                    l.setGravity(Gravity.CENTER);
                    l.setText(ref.getL() + "");
                    l.setPadding(0, 0, 4, 0);

                    TextView a = new TextView(getActivity());
                    a.setWidth(columnWidth);
                    a.setTextColor(col);
                    a.setTextSize(textSize);
                    a.setGravity(Gravity.CENTER);
                    a.setText(ref.getA() + "");
                    a.setPadding(0, 0, 4, 0);

                    TextView b = new TextView(getActivity());
                    b.setWidth(columnWidth);
                    b.setTextColor(col);
                    b.setTextSize(textSize);
                    b.setGravity(Gravity.CENTER);
                    b.setText(ref.getB() + "");
                    b.setPadding(0, 0, 4, 0);

                    // Reference columns are ordered L, a, b, C, h, the same as the sample rows
                    // below.
                    row.addView(layout);
                    row.addView(l);
                    row.addView(a);
                    row.addView(b);

                    row.addView(ch);
                    row.addView(h);

                    cielabTable.addView(row);
                }
            }
            ArrayList<JsonObject> list = entry.getValue();
            for (JsonObject sampleJSON : list) {
                String sampleName = sampleJSON.get("name").getAsString();
                JsonObject cielabJSON = sampleJSON.get("cielab").getAsJsonObject();
                float chroma = Float.parseFloat(cielabJSON.get("chroma").getAsString());
                float hue = Float.parseFloat(cielabJSON.get("hue").getAsString());
                float l = Float.parseFloat(cielabJSON.get("L").getAsString());
                float a = Float.parseFloat(cielabJSON.get("a").getAsString());
                float b = Float.parseFloat(cielabJSON.get("b").getAsString());

                String colorHex = String.format("#%06X", 0xFFFFFF & ColorUtils.LABToColor(l, a, b));
                pointX = pointX + chroma + ",";
                pointY = pointY + AppConstants.roundValue(AppConstants.convertHue(hue)) + ",";
                pointColor = pointColor + "\"" + colorHex + AppConstants.colorSuffix + "\",";
                pointSize = pointSize + "5,";
                pointZ = pointZ + l + ",";
                wellNames = wellNames + "\"" + sampleName + "\"" + ",";
                pointShape = pointShape + "\"circle\",";

                // The sample's LAB also goes into the reference arrays, keeping them the same
                // length as the point arrays.
                v_btn_referenceL = v_btn_referenceL + l + ",";
                v_btn_referencea = v_btn_referencea + a + ",";
                v_btn_referenceb = v_btn_referenceb + b + ",";

                // Raw values are stored before L is clamped. The clamped L feeds the table cell,
                // the swatch and the gauge subtitle.
                ArrayList<Float> lab = new ArrayList<Float>();
                lab.add(l);
                lab.add(a);
                lab.add(b);
                labValues.add(lab);
                sampleNames.add(sampleName);
                chromas.add(chroma + "");
                hues.add(hue + "");
                lightnessValues.add(l + "");
                aValues.add(a + "");
                bValues.add(b + "");
                // Limits L to 0..100, for example 104.2 becomes 100 and -3 becomes 0.
                if (l > 100)
                    l = 100;
                else if (l < 0)
                    l = 0;

                String sampleId = "-";
                String caption = "-";
                for (SampleRecord sample : samples) {
                    // Uses the first record with this name. A null or empty id leaves "-".
                    if (sample.getSampleName() == null || !sample.getSampleName().equals(sampleName)) {
                        continue;
                    }

                    String id = sample.getSampleId();
                    if (id != null && !"".equals(id)) {
                        sampleId = id;
                    }

                    // A zero optical path leaves the caption as "-".
                    if (Float.compare(0.0f, sample.getOpticalPath()) != 0) {
                        caption = sample.getOpticalPath() + "";
                    }
                    break;
                }

                v_btn_sampleId = v_btn_sampleId + "\"" + sampleId + "\",";

                // getAsJsonObject throws if "color" is missing or not an object. The
                // A420/A520/A620 values are appended as bare numbers, while intensity and tone are
                // quoted strings.
                JsonObject colorJSON = sampleJSON.get("color").getAsJsonObject();
                v_btn_A420 = v_btn_A420 + colorJSON.get("A420").getAsString() + ",";
                v_btn_A520 = v_btn_A520 + colorJSON.get("A520").getAsString() + ",";
                v_btn_A620 = v_btn_A620 + colorJSON.get("A620").getAsString() + ",";
                v_btn_intensity = v_btn_intensity + "\"" + colorJSON.get("intensity").getAsString() + "\",";
                v_btn_tone = v_btn_tone + "\"" + colorJSON.get("tone").getAsString() + "\",";

                if (!AppConstants.hideResultTables) {
                    final TableRow row = new TableRow(getActivity());

                    row.setBackgroundResource(idRounded);
                    TableLayout.LayoutParams cielabRowParams = new TableLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                    cielabRowParams.setMargins(0, 0, 0, 20); // 20 downline side
                    row.setLayoutParams(cielabRowParams);

                    LinearLayout layout = new LinearLayout(context);
                    layout.setOrientation(LinearLayout.VERTICAL);

                    TextView sampleName2 = new TextView(getActivity());
                    sampleName2.setWidth(experimentMaxInstrumentId * 2);
                    sampleName2.setGravity(Gravity.CENTER_VERTICAL);
                    sampleName2.setTextColor(Color.BLACK);
                    sampleName2.setTextSize(textSize);
                    sampleName2.setText(sampleName);
                    TooltipCompat.setTooltipText(sampleName2, sampleName);
                    GradientDrawable drawable = new GradientDrawable();
                    drawable.setShape(GradientDrawable.RECTANGLE);
                    drawable.setStroke(1, Color.parseColor("#6e8285"));
                    drawable.setCornerRadii(new float[]{(int) (15 * this.density), (int) (15 * this.density),// Top left radius in px
                            (int) (15 * this.density), (int) (15 * this.density),// Top right radius in px
                            (int) (15 * this.density), (int) (15 * this.density),// Bottom right radius in px
                            (int) (15 * this.density), (int) (15 * this.density)// Bottom left radius in px
                    });
                    drawable.setSize((int) (30 * this.density), (int) (30 * this.density));
                    drawable.setColor(ColorUtils.LABToColor(l, a, b));
                    sampleName2.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                    sampleName2.setCompoundDrawablePadding(10);
                    layout.addView(sampleName2);

                    TextView sampleId2 = new TextView(getActivity());
                    sampleId2.setWidth(experimentMaxInstrumentId * 2);
                    sampleId2.setGravity(Gravity.CENTER_VERTICAL);
                    sampleId2.setTextColor(Color.BLACK);
                    sampleId2.setTextSize(textSize);
                    sampleId2.setText(getString(R.string.id) + ": " + sampleId);
                    TooltipCompat.setTooltipText(sampleId2, getString(R.string.id) + ": " + sampleId);
                    layout.addView(sampleId2);

                    TextView ch = new TextView(getActivity());
                    ch.setWidth(columnWidth);
                    ch.setTextColor(Color.BLACK);
                    ch.setTextSize(textSize);
                    ch.setGravity(Gravity.CENTER);
                    ch.setText(chroma + "");
                    ch.setPadding(0, 0, 4, 0);

                    TextView h = new TextView(getActivity());
                    h.setWidth(columnWidth);
                    h.setTextColor(Color.BLACK);
                    h.setTextSize(textSize);
                    h.setGravity(Gravity.CENTER);
                    h.setText(AppConstants.roundValue(AppConstants.convertHue(hue)) + "");
                    // This cell is padded on the left and bottom, unlike the other value cells,
                    // which are padded on the right.
                    h.setPadding(4, 0, 0, 4);

                    TextView labL = new TextView(getActivity());
                    labL.setWidth(columnWidth);
                    labL.setTextColor(Color.BLACK);
                    labL.setTextSize(textSize);
                    labL.setGravity(Gravity.CENTER);
                    labL.setText(l + "");
                    labL.setPadding(0, 0, 4, 0);

                    TextView labA = new TextView(getActivity());
                    labA.setWidth(columnWidth);
                    labA.setTextColor(Color.BLACK);
                    labA.setTextSize(textSize);
                    labA.setGravity(Gravity.CENTER);
                    labA.setText(a + "");
                    labA.setPadding(0, 0, 4, 0);

                    TextView labB = new TextView(getActivity());
                    labB.setWidth(columnWidth);
                    labB.setTextColor(Color.BLACK);
                    labB.setTextSize(textSize);
                    labB.setGravity(Gravity.CENTER);
                    labB.setText(b + "");
                    labB.setPadding(0, 0, 4, 0);

                    row.addView(layout);
                    row.addView(labL);
                    row.addView(labA);
                    row.addView(labB);
                    row.addView(ch);
                    row.addView(h);
                    cielabTable.addView(row);
                }

                ArrayList<SampleTag> sampleTagList = new ArrayList<>();
                // A missing "tags" key makes get return null, so getAsJsonArray throws before the
                // null check is reached. A JSON null value likewise throws. The check only guards
                // a null array.
                JsonArray tags = sampleJSON.get("tags").getAsJsonArray();
                String tagLog = "";
                if (tags != null) {
                    for (int i = 0; i < tags.size(); i++) {
                        JsonObject tag = tags.get(i).getAsJsonObject();
                        JsonPrimitive key = tag.getAsJsonPrimitive("key");
                        JsonPrimitive value = tag.getAsJsonPrimitive("value");

                        // Each tag must have primitive "key" and "value" fields, or getAsString is
                        // called on null.
                        String k = key.getAsString();
                        String v = value.getAsString();

                        tagLog = tagLog + "TAG: key = " + k + "; value = \"" + v + "\"\n";
                        sampleTagList.add(new SampleTag(k, v));
                    }
                }
                sampleTags.add(sampleTagList);

                String date = sampleJSON.get("date").getAsString();
                FileLogger.logDebug(logTag, "date = " + date + "\n" + tagLog);

                GaugeSettings gaugeSettings = null;
                boolean newGauge = false;
                // Gauges are matched by sample name, so samples sharing a name update the same
                // gauge.
                for (GaugeSettings entry2 : results) {
                    if (sampleName.equals(entry2.getPrimaryName())) {
                        gaugeSettings = entry2;
                        break;
                    }
                }

                if (gaugeSettings == null) {
                    newGauge = true;
                    gaugeSettings = new GaugeSettings(sampleName, sampleId);
                }
                // Chroma, hue, L, a and b are stored in fields whose names don't match their
                // content: colorName, title, subtitle, header and footer.
                gaugeSettings.setCaption(caption);
                gaugeSettings.setColorName(chroma + "");
                gaugeSettings.setTitle(hue + "");
                gaugeSettings.setSubtitle(l + "");
                gaugeSettings.setHeader(a + "");
                gaugeSettings.setFooter(b + "");
                gaugeSettings.setNote(date);

                // Tags are added to the existing entries rather than replacing them, so rendering
                // the same gauge again adds its tags a second time.
                for (SampleTag tag : sampleTagList) {
                    gaugeSettings.addEntry(new SampleTag(tag.getKey(), tag.getValue()));
                }

                // A gauge is added to results only when none matched, keeping one gauge per name.
                if (newGauge) {
                    results.add(gaugeSettings);
                }

            }
        }
        // The caller reads the returned values by position, so this order must stay in step with
        // it.
        return new String[]{pointColor, pointX, pointY, pointSize, pointZ, wellNames, pointShape, v_btn_referenceL, v_btn_referencea, v_btn_referenceb, v_btn_L, v_btn_a, v_btn_b, v_btn_sampleId, v_btn_A420, v_btn_A520, v_btn_A620, v_btn_intensity, v_btn_tone, deltaEValues, deltaLEValues, deltaAEValues, deltaBEValues, deltaCEValues, deltaHEValues};
    }

    /**
     * Lays the view out at the full display size and draws it onto a new ARGB bitmap over its
     * background, or over white when it has none, for use in the PDF.
     */
    final Bitmap createViewBitmap(View view) {

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The raw pixel sizes are passed as measure specs; a spec with no mode bits is
        // UNSPECIFIED, so the measured size can differ from the display size and the bitmap takes
        // the measured size.
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        Drawable backgroundDrawable = view.getBackground();
        if (backgroundDrawable != null) {
            backgroundDrawable.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }
        // A failure while drawing is only logged; the bitmap is still returned with whatever was
        // drawn, at least the background.
        try {
            view.draw(canvas);
        } catch (Exception e) {
            FileLogger.logError(logTag, "An error occurred in creating the bitmap of a view for the PDF.");
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Returns the batch of the first sample whose name equals the given one, or "" when none
     * matches; samples with a null name are skipped.
     */
    private String getBatchForSample(String sampleName) {
        for (int i = 0; i < samples.size(); i++) {
            SampleRecord sample = samples.get(i);
            if (sample.getSampleName() != null && sample.getSampleName().equals(sampleName)) {
                if (i < samples.size()) {
                    return sample.getBatch();
                }
                FileLogger.logError(logTag, "ERROR retrieving IPT color");
            }
        }
        return "";
    }

    /**
     * Hides the large-screen controls before the PDF is made so they do not appear in it, then
     * shows a non-cancelable wait dialog.
     */
    private void showProgress() {

        if (AppConstants.isLargeScreen) {
            // On large screens, hide the action buttons, the label and the footer border.
            chartToggleButton.setVisibility(View.GONE);
            secondActionButton.setVisibility(View.GONE);
            previousButton.setVisibility(View.GONE);
            fourthActionButton.setVisibility(View.GONE);
            chartLabel.setVisibility(View.GONE);
            cielabWebViewLayout.setBackgroundResource(0);
        } else {
            chartSection.setGravity(Gravity.START);
        }

        progressDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);

        progressDialog.setMessage(getActivity().getString(R.string.please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    private void onPdfFinished() {

        // The controls come back only on large screens in portrait; in landscape the branch below
        // runs, which only centres the chart section. secondActionButton is not made visible
        // again.
        if (AppConstants.isLargeScreen && !AppConstants.isLandscape) {
            chartToggleButton.setVisibility(View.VISIBLE);
            previousButton.setVisibility(View.VISIBLE);
            fourthActionButton.setVisibility(View.VISIBLE);
            chartLabel.setVisibility(View.VISIBLE);
            cielabWebViewLayout.setBackgroundResource(R.drawable.border_rectangle);
        } else {
            chartSection.setGravity(Gravity.CENTER);
        }

        // Dismiss can throw when the window is already gone; the failure is logged so the result
        // dialog can still be shown.
        try {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            FileLogger.logError(logTag, "An error occurred in dismissing the dialog.");
        }

        // The created-file dialog only appears when the export set exportFinished; otherwise the
        // UI is restored without it.
        if (exportFinished) {
            final Dialog dialog = new Dialog(getActivity());
            dialog.setContentView(R.layout.pdf_created_dialog);

            TextView titleTextView = dialog.findViewById(R.id.titleTextView);
            titleTextView.setText(getString(R.string.pdf_created_title, AppConstants.pdfDirectory));

            Button openPdfButton = dialog.findViewById(R.id.viewButton);
            OpenPdfTouchListener openListener = new OpenPdfTouchListener(this, dialog);
            openPdfButton.setOnTouchListener(openListener);

            Button sharePdfButton = dialog.findViewById(R.id.shareButton);
            SharePdfTouchListener shareListener = new SharePdfTouchListener(this, dialog);
            sharePdfButton.setOnTouchListener(shareListener);

            Button closeButton = dialog.findViewById(R.id.closeButton);
            DismissTouchListener closeListener = new DismissTouchListener(this, dialog);
            closeButton.setOnTouchListener(closeListener);

            dialog.show();
        }
    }

    private void refreshAfterPdf() {
        // Both runnables go to the main looper in order, so the export task always runs before
        // onPdfFinished restores the UI and shows the result dialog.
        mainHandler.post(new PdfExportTask(this));

        mainHandler.post(this::onPdfFinished);
    }

    private void startCloudUpload() {
        showFileNameDialog();
    }

    private void printToPdf() {

        // Every character but letters, digits, '.' and '-' becomes '_', so "Run 1/2" gives the
        // file name "Run_1_2.pdf".
        String sessionName = AppConstants.getSessionName().replaceAll("[^a-zA-Z0-9\\.\\-]", "_");
        final String resultFileName = sessionName + ".pdf";

        String dest = AppConstants.pdfDirectory;
        File dir = new File(dest);

        if (!dir.exists()) {
            FileLogger.logDebug(logTag, "Creating the directory to store all documents");
            // mkdir creates only the last directory level and its result is not checked; if the
            // parent is missing, printing goes on into a directory that does not exist.
            dir.mkdir();
        }

        PrintAttributes attributes = new PrintAttributes.Builder()
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 600, 600))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();

        String title = getString(R.string.app_name) + " Document";
        PdfPrinter printer = new PdfPrinter(attributes, context, this);

        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter(title);
        printer.print(printAdapter, dir, resultFileName);

    }

    private void fetchAccessToken(final ProgressDialog progressDialog) {

        URL url = null;
        HttpURLConnection conn = null;
        InputStream is = null;
        final Session session 	= adapter.getCurrentSession();
        User user = adapter.getUser();
        gson = new Gson();

        JsonObject js = new JsonObject();
        js.addProperty("username", user.getmUsername());
        js.addProperty("password", user.getmPassword());
        js.addProperty("grant_type", "password");
        js.addProperty("client_id", "app");

        try {
            // The response code is read twice; HttpURLConnection sends the request on the first
            // call and returns the cached status on the second.
            url = new URL("https://auth.example/oauth");
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(AesCrypto.timeoutFour);
            conn.setReadTimeout(AesCrypto.timeoutFourAlt);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");

            OutputStream os = conn.getOutputStream();
            os.write(js.toString().getBytes(StandardCharsets.UTF_8));
            os.close();

            FileLogger.logDebug(logTag, "conn.getResponseCode() = " + conn.getResponseCode());

            // Any 4xx or 5xx status is taken as rejected credentials: the connection is closed,
            // the dialog dismissed and the wrong-password dialog is posted to the main thread,
            // since this method runs on a worker thread.
            if (conn.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
                FileLogger.logError(logTag, "ERROR: wrong data");
                conn.disconnect();
                progressDialog.dismiss();

                try {
                    mainHandler.post(new WrongPasswordDialogRunnable(this));
                } catch (Exception e) {
                    e.printStackTrace();
                    FileLogger.logError(logTag, "Error showing AlertDialog.");
                }
                return;
            }

            is = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuffer sb = new StringBuffer();
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line is joined with '\r' rather than the newline it ended with; the JSON
                // parser treats it as whitespace, so the parsed object is unchanged.
                sb.append(line).append('\r');
            }
            reader.close();
            conn.disconnect();

            String response = sb.toString();
            // An empty body returns here without dismissing the progress dialog, so it stays on
            // screen.
            if ("".equals(response)) {
                FileLogger.logError(logTag, "ERROR: empty response");
                return;
            }

            FileLogger.logDebug(logTag, "Token response received.");

            JsonParser parser = new JsonParser();

            JsonObject rootObj = parser.parse(response).getAsJsonObject();
            if (rootObj == null) {
                return;
            }

            try {
                String access_token = rootObj.get("access_token").getAsString();
                // expires_in is read as a string and parsed, so both 3600 and "3600" give 3600; a
                // missing field, a decimal value or non-digits throw and fall into the
                // upload-error dialog below.
                int expires_in = Integer.parseInt(rootObj.get("expires_in").getAsString());
                String token_type = rootObj.get("token_type").getAsString();
                // The literal text "null" is stored when the response has no scope, so the session
                // always gets a non-null scope value.
                String scope = "null";

                try {
                    scope = rootObj.get("scope").getAsString();
                } catch (Exception e) {
                    // The scope is optional.
                }

                String refresh_token = rootObj.get("refresh_token").getAsString();

                // The session row is updated before the upload starts, so the upload reads the new
                // token from the database.
                adapter.updateSession(session.getmId(), access_token, expires_in, token_type, scope, refresh_token);
                continueAfterLogin(progressDialog);
            } catch (Exception e) {
                e.printStackTrace();

                try {
                    progressDialog.dismiss();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                // Dialogs must be created on the main thread.
                mainHandler.post(() -> {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                                .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                                .setMessage(getActivity().getResources().getString(R.string.updload_to_cloud_error))
                                .setPositiveButton(getActivity().getResources().getString(R.string.dialog_ok),
                                        new IgnoreClickListener(this));
                        builder.create().show();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                });

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void continueAfterLogin(ProgressDialog progressDialog) {
        uploadResultsToCloud(progressDialog);
    }

    private void authenticateInBackground(final ProgressDialog progressDialog) {

        // The dialog is shown on the calling thread before the work is queued, so it is visible
        // while the request is made.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

        // A new single-thread executor is made on every call; shutdown() lets the queued task
        // finish and then frees the thread, so nothing is left running.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> fetchAccessToken(progressDialog));
        executor.shutdown();
    }

    /**
     * Shows the result of the license check from the cloud on the main thread:
     * the upload goes on when the current address is among the given ones and
     * the token has not expired, otherwise an error dialog is shown.
     *
     * @param notValidCloudAddresses addresses searched for the current one.
     * @param activeCloudAddresses   not used here.
     * @param tokenExpired           if the access token has expired or not.
     */
    final void showLicenseResult(final HashMap<String, String> notValidCloudAddresses, final HashMap<String, String> activeCloudAddresses,
                                 final boolean tokenExpired) {

        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                boolean foundActiveAddress = false;

                // The current address is kitType, or contentText when kitType is empty, and it is
                // matched against the keys of notValidCloudAddresses.
                if (notValidCloudAddresses.size() > 0) {

                    String addr = kitType;
                    if ("".equals(addr))
                        addr = contentText;
                    for (Map.Entry<String, String> e : notValidCloudAddresses.entrySet()) {
                        if (e.getKey().equals(addr)) {
                            foundActiveAddress = true;
                            break;
                        }
                    }
                }

                // An expired token shows the expired message whether or not the address matched;
                // the upload only goes on with a valid token and a matching address.
                if (!tokenExpired) {
                    if (foundActiveAddress) {
                        uploadToCloud2();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setMessage(getString(R.string.missing_license_to_upload))
                                .setPositiveButton(getString(R.string.dialog_ok),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(getString(R.string.updload_to_cloud_error_expired))
                            .setPositiveButton(getString(R.string.dialog_ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        });
    }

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

        public void add2(Item item) {
            items.add(item);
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
                                            unit = getString(R.string.tot_ac_measure_unit_option_1);
                                        else if (jUnit.get(device_tot_ac).getAsString().equals("1")) {
                                            unit = getString(R.string.tot_ac_measure_unit_option_2);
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
                                unit = getString(R.string.tot_ac_measure_unit_option_1);
                        }
                        else {
                            unit = getString(R.string.tot_ac_measure_unit_option_1);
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
                RecyclerView.Adapter measurementAdapter = new ResultAdapter(getActivity(), list.getItems(), chartRows.size() / 2);
                measurementsRecycler.setAdapter(measurementAdapter);
                measurementAdapter.notifyDataSetChanged();

                // Populate legend
                if (sampleTags.size() > 0) {
                    // The legend views are created inside a UI-thread runnable. They are built
                    // only when at least one sample was read.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Loops over `sampleTags` but reads `sampleNames` at the same index.
                            // This relies on both lists having been filled in step.
                            for (int i=0; i<sampleTags.size(); i++) {

                                LinearLayout tagContainer2 = new LinearLayout(getActivity());
                                LinearLayout.LayoutParams tagContainerParams = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                                tagContainer2.setOrientation(LinearLayout.VERTICAL);
                                tagContainer2.setLayoutParams(tagContainerParams);
                                tagContainer2.setPadding(10, 2, 10, 2);

                                String samName = sampleNames.get(i);
                                TextView sampleName = new TextView(getActivity());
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

                                            TextView tagTextView = new TextView(getActivity());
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
                                        TextView noTagTextView = new TextView(getActivity());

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
                                    TextView noTagTextView = new TextView(getActivity());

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
                    tableContainerOuter.setVisibility(View.VISIBLE);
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

                            TableRow tbrow1 = new TableRow(getActivity());

                            tbrow1.setBackgroundColor(Color.BLACK);

                            ViewGroup.MarginLayoutParams tableRowParams =  new TableLayout.LayoutParams
                                    (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            tableRowParams.setMargins(0, 0, 0, 20);
                            tbrow1.setLayoutParams(tableRowParams);

                            TextView tv0 = new TextView(getActivity());
                            tv0.setWidth(width * 2);
                            tv0.setHeight((int) (density * 40));
                            tv0.setGravity(Gravity.CENTER_VERTICAL);
                            tv0.setBackgroundColor(Color.BLACK);
                            tv0.setTextColor(Color.WHITE);
                            tv0.setTextSize(18);
                            tv0.setText(R.string.analysis_name);
                            tv0.setPadding(4, 0, 4, 0);
                            tv0.setTypeface(tv0.getTypeface(), Typeface.BOLD);

                            TextView tv1 = new TextView(getActivity());
                            tv1.setWidth(columnWidth);
                            tv1.setHeight((int) (density * 40));
                            tv1.setBackgroundColor(Color.BLACK);
                            tv1.setTextColor(Color.WHITE);
                            tv1.setTextSize(18);
                            tv1.setGravity(Gravity.CENTER);
                            tv1.setText(R.string.A420_resume);
                            tv1.setPadding(4, 0, 4, 0);
                            tv1.setTypeface(tv1.getTypeface(), Typeface.BOLD);

                            TextView tv2 = new TextView(getActivity());
                            tv2.setWidth(columnWidth);
                            tv2.setHeight((int) (density * 40));
                            tv2.setBackgroundColor(Color.BLACK);
                            tv2.setTextColor(Color.WHITE);
                            tv2.setTextSize(18);
                            tv2.setGravity(Gravity.CENTER);
                            tv2.setText(R.string.A520_resume);
                            tv2.setPadding(4, 0, 4, 0);
                            tv2.setTypeface(tv2.getTypeface(), Typeface.BOLD);

                            TextView tv3 = new TextView(getActivity());
                            tv3.setWidth(columnWidth);
                            tv3.setHeight((int) (density * 40));
                            tv3.setBackgroundColor(Color.BLACK);
                            tv3.setTextColor(Color.WHITE);
                            tv3.setTextSize(18);
                            tv3.setGravity(Gravity.CENTER);
                            tv3.setText(R.string.A620_resume);
                            tv3.setPadding(4, 0, 4, 0);
                            tv3.setTypeface(tv3.getTypeface(), Typeface.BOLD);

                            TextView tv4 = new TextView(getActivity());
                            tv4.setWidth(columnWidth);
                            tv4.setHeight((int) (density * 40));
                            tv4.setBackgroundColor(Color.BLACK);
                            tv4.setTextColor(Color.WHITE);
                            tv4.setTextSize(18);
                            tv4.setGravity(Gravity.CENTER);
                            tv4.setText(R.string.intensity);
                            tv4.setPadding(4, 0, 4, 0);
                            tv4.setTypeface(tv4.getTypeface(), Typeface.BOLD);

                            TextView tv5 = new TextView(getActivity());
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

                        TableRow tbrow1 = new TableRow(getActivity());

                        TextView tv0 = new TextView(getActivity());
                        tv0.setWidth(colorColumnWidth);
                        tv0.setHeight(70);
                        tv0.setGravity(Gravity.CENTER);
                        tv0.setBackgroundColor(Color.BLACK);
                        tv0.setTextColor(Color.WHITE);
                        tv0.setTextSize(14);
                        tv0.setText(R.string.analysis_name);

                        TextView tv0_01 = new TextView(getActivity());
                        tv0_01.setWidth(colorColumnWidth);
                        tv0_01.setHeight(70);
                        tv0_01.setBackgroundColor(Color.BLACK);
                        tv0_01.setTextColor(Color.WHITE);
                        tv0_01.setTextSize(14);
                        tv0_01.setGravity(Gravity.CENTER);
                        tv0_01.setText("Id");

                        TextView tv1 = new TextView(getActivity());
                        tv1.setWidth(colorColumnWidth);
                        tv1.setHeight(70);
                        tv1.setBackgroundColor(Color.BLACK);
                        tv1.setTextColor(Color.WHITE);
                        tv1.setTextSize(14);
                        tv1.setGravity(Gravity.CENTER);
                        tv1.setText(R.string.A420_resume);

                        TextView tv2 = new TextView(getActivity());
                        tv2.setWidth(colorColumnWidth);
                        tv2.setHeight(70);
                        tv2.setBackgroundColor(Color.BLACK);
                        tv2.setTextColor(Color.WHITE);
                        tv2.setTextSize(14);
                        tv2.setGravity(Gravity.CENTER);
                        tv2.setText(R.string.A520_resume);

                        TextView tv3 = new TextView(getActivity());
                        tv3.setWidth(colorColumnWidth);
                        tv3.setHeight(70);
                        tv3.setBackgroundColor(Color.BLACK);
                        tv3.setTextColor(Color.WHITE);
                        tv3.setTextSize(14);
                        tv3.setGravity(Gravity.CENTER);
                        tv3.setText(R.string.A620_resume);

                        TextView tv4 = new TextView(getActivity());
                        tv4.setWidth(colorColumnWidth);
                        tv4.setHeight(70);
                        tv4.setBackgroundColor(Color.BLACK);
                        tv4.setTextColor(Color.WHITE);
                        tv4.setTextSize(14);
                        tv4.setGravity(Gravity.CENTER);
                        tv4.setText(R.string.intensity);

                        TextView tv5 = new TextView(getActivity());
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

                                TableRow tbrow = new TableRow(getActivity());

                                ViewGroup.MarginLayoutParams tableRowParams2 = new TableLayout.LayoutParams
                                        (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                tableRowParams2.setMargins(0, 0, 0, 20);
                                tbrow.setLayoutParams(tableRowParams2);

                                // Name and id are stacked vertically in a single cell, so the
                                // tablet row has six cells to match its six header cells.
                                LinearLayout nestedLayout = new LinearLayout(context);
                                nestedLayout.setOrientation(LinearLayout.VERTICAL);

                                TextView t1 = new TextView(getActivity());
                                t1.setWidth(width * 2);
                                t1.setBackgroundResource(R.drawable.cielab_table_background_white);
                                t1.setTextColor(Color.BLACK);
                                t1.setTextSize(18);
                                t1.setGravity(Gravity.CENTER_VERTICAL);
                                t1.setMaxLines(1);
                                t1.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                                t1.setText(sampleName);
                                TooltipCompat.setTooltipText(t1, sampleName);

                                TextView t1_02 = new TextView(getActivity());
                                t1_02.setWidth(width * 2);
                                t1_02.setBackgroundResource(R.drawable.cielab_table_background_white);
                                t1_02.setTextColor(Color.BLACK);
                                t1_02.setTextSize(18);
                                t1_02.setGravity(Gravity.CENTER_VERTICAL);
                                t1_02.setText(getString(R.string.id) + ": " + sampleId);
                                TooltipCompat.setTooltipText(t1_02, getString(R.string.id) + ": " + sampleId);

                                nestedLayout.addView(t1);
                                nestedLayout.addView(t1_02);

                                TextView t2 = new TextView(getActivity());
                                t2.setWidth(columnWidth);
                                t2.setBackgroundResource(R.drawable.cielab_table_background_white);
                                t2.setTextColor(Color.BLACK);
                                t2.setTextSize(18);
                                t2.setGravity(Gravity.CENTER);
                                t2.setText("" + A420Value);
                                t2.setPadding(0, 0, 4, 0);

                                TextView t3 = new TextView(getActivity());
                                t3.setWidth(columnWidth);
                                t3.setBackgroundResource(R.drawable.cielab_table_background_white);
                                t3.setTextColor(Color.BLACK);
                                t3.setTextSize(18);
                                t3.setGravity(Gravity.CENTER);
                                t3.setText("" + A520Value);
                                t3.setPadding(0, 0, 4, 0);

                                TextView t4 = new TextView(getActivity());
                                t4.setWidth(columnWidth);
                                t4.setBackgroundResource(R.drawable.cielab_table_background_white);
                                t4.setTextColor(Color.BLACK);
                                t4.setTextSize(18);
                                t4.setGravity(Gravity.CENTER);
                                t4.setText("" + A620Value);
                                t4.setPadding(0, 0, 4, 0);

                                TextView t5 = new TextView(getActivity());
                                t5.setWidth(columnWidth);
                                t5.setBackgroundResource(R.drawable.cielab_table_background_white);
                                t5.setTextColor(Color.BLACK);
                                t5.setTextSize(18);
                                t5.setGravity(Gravity.CENTER);
                                t5.setText("" + intensityValue);
                                t5.setPadding(0, 0, 4, 0);

                                TextView t6 = new TextView(getActivity());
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

                            TableRow tbrow = new TableRow(getActivity());

                            TextView t1 = new TextView(getActivity());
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

                            TextView t1_01 = new TextView(getActivity());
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

                            TextView t2 = new TextView(getActivity());
                            t2.setWidth(colorColumnWidth);
                            t2.setHeight(70);
                            t2.setBackgroundResource(R.drawable.border_rectangle);
                            t2.setTextColor(Color.BLACK);
                            t2.setTextSize(14);

                            t2.setGravity(Gravity.CENTER);
                            t2.setMaxLines(1);
                            t2.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                            t2.setText("" + A420Value);

                            TextView t3 = new TextView(getActivity());
                            t3.setWidth(colorColumnWidth);
                            t3.setHeight(70);
                            t3.setBackgroundResource(R.drawable.border_rectangle);
                            t3.setTextColor(Color.BLACK);
                            t3.setTextSize(14);

                            t3.setGravity(Gravity.CENTER);
                            t3.setMaxLines(1);
                            t3.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                            t3.setText("" + A520Value);

                            TextView t4 = new TextView(getActivity());
                            t4.setWidth(colorColumnWidth);
                            t4.setHeight(70);
                            t4.setBackgroundResource(R.drawable.border_rectangle);
                            t4.setTextColor(Color.BLACK);
                            t4.setTextSize(14);

                            t4.setGravity(Gravity.CENTER);
                            t4.setMaxLines(1);
                            t4.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                            t4.setText("" + A620Value);

                            TextView t5 = new TextView(getActivity());
                            t5.setWidth(colorColumnWidth);
                            t5.setHeight(70);
                            t5.setBackgroundResource(R.drawable.border_rectangle);
                            t5.setTextColor(Color.BLACK);
                            t5.setTextSize(14);

                            t5.setGravity(Gravity.CENTER);
                            t5.setMaxLines(1);
                            t5.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                            t5.setText("" + intensityValue);

                            TextView t6 = new TextView(getActivity());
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
                    tableContainerOuter2.setVisibility(View.VISIBLE);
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

                            TextView deltaEText = new TextView(getActivity());
                            deltaEText.setTextColor(getResources().getColor(R.color.red_500));
                            deltaEText.setTextSize(18);
                            deltaEText.setGravity(Gravity.CENTER_VERTICAL);
                            deltaEText.setText(getString(R.string.delta_e_ref_explanation));

                            chartContainer.addView(deltaEText);
                            chartContainer.setVisibility(View.VISIBLE);

                            if (AppConstants.tabletMode)
                                centerDivider.setVisibility(View.VISIBLE);
                        }
                    }

                    String xAxisName = getString(R.string.sample_name);

                    // Compared with the colour table, 220 px more is reserved before splitting,
                    // for the extra CIELAB columns.
                    int width = (containerLayout.getWidth() - 56 - ((columnWidth * 5) + 220)) / 2;

                    if (AppConstants.tabletMode) {

                        if (!AppConstants.webReportMode) {

                            TableRow tbrow1 = new TableRow(getActivity());

                            tbrow1.setBackgroundColor(Color.BLACK);

                            ViewGroup.MarginLayoutParams tableRowParams =  new TableLayout.LayoutParams
                                    (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            tableRowParams.setMargins(0, 0, 0, 20);
                            tbrow1.setLayoutParams(tableRowParams);

                            TextView tv0 = new TextView(getActivity());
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

                            TextView chromaHeader = new TextView(getActivity());
                            chromaHeader.setWidth(columnWidth);
                            chromaHeader.setHeight((int) (density * 40));
                            chromaHeader.setTextColor(Color.WHITE);
                            chromaHeader.setTextSize(18);
                            chromaHeader.setGravity(Gravity.CENTER);
                            chromaHeader.setText("Chroma");
                            chromaHeader.setPadding(4, 0, 4, 0);
                            chromaHeader.setTypeface(chromaHeader.getTypeface(), Typeface.BOLD);

                            TextView hueHeader = new TextView(getActivity());
                            hueHeader.setWidth(columnWidth);
                            hueHeader.setHeight((int) (density * 40));
                            hueHeader.setTextColor(Color.WHITE);
                            hueHeader.setTextSize(18);
                            hueHeader.setGravity(Gravity.CENTER);
                            hueHeader.setText("Hue");
                            hueHeader.setPadding(4, 0, 4, 0);
                            hueHeader.setTypeface(hueHeader.getTypeface(), Typeface.BOLD);

                            TextView lHeader = new TextView(getActivity());
                            lHeader.setWidth(columnWidth);
                            lHeader.setHeight((int) (density * 40));
                            lHeader.setTextColor(Color.WHITE);
                            lHeader.setTextSize(18);
                            lHeader.setGravity(Gravity.CENTER);
                            lHeader.setText("L");
                            lHeader.setPadding(4, 0, 4, 0);
                            lHeader.setTypeface(lHeader.getTypeface(), Typeface.BOLD);

                            TextView aHeader = new TextView(getActivity());
                            aHeader.setWidth(columnWidth);
                            aHeader.setHeight((int) (density * 40));
                            aHeader.setTextColor(Color.WHITE);
                            aHeader.setTextSize(18);
                            aHeader.setGravity(Gravity.CENTER);
                            aHeader.setText("a");
                            aHeader.setPadding(4, 0, 4, 0);
                            aHeader.setTypeface(aHeader.getTypeface(), Typeface.BOLD);

                            TextView bHeader = new TextView(getActivity());
                            bHeader.setWidth(columnWidth);
                            bHeader.setHeight((int) (density * 40));
                            bHeader.setTextColor(Color.WHITE);
                            bHeader.setTextSize(18);
                            bHeader.setGravity(Gravity.CENTER);
                            bHeader.setText("b");
                            bHeader.setPadding(4, 0, 4, 0);
                            bHeader.setTypeface(bHeader.getTypeface(), Typeface.BOLD);

                            // The tablet header order is name, L, a, b, Chroma, Hue.
                            tbrow1.addView(tv0);
                            tbrow1.addView(lHeader);
                            tbrow1.addView(aHeader);
                            tbrow1.addView(bHeader);

                            tbrow1.addView(chromaHeader);
                            tbrow1.addView(hueHeader);

                            cielabTable.addView(tbrow1);
                        }
                    }
                    else {

                        TableRow tbrow1 = new TableRow(getActivity());

                        TextView tv0 = new TextView(getActivity());
                        tv0.setWidth(colorColumnWidth);
                        tv0.setHeight(70);
                        tv0.setGravity(Gravity.CENTER);
                        tv0.setBackgroundColor(Color.BLACK);
                        tv0.setTextColor(Color.WHITE);
                        tv0.setTextSize(14);
                        tv0.setGravity(Gravity.CENTER);
                        tv0.setText(xAxisName);

                        TextView tv = new TextView(getActivity());
                        tv.setWidth(colorColumnWidth);
                        tv.setHeight(70);
                        tv.setGravity(Gravity.CENTER);
                        tv.setBackgroundColor(Color.BLACK);
                        tv.setTextColor(Color.WHITE);
                        tv.setTextSize(14);
                        tv.setGravity(Gravity.CENTER);
                        tv.setText("Id");

                        TextView chromaHeader = new TextView(getActivity());
                        chromaHeader.setWidth(colorColumnWidth);
                        chromaHeader.setHeight(70);
                        chromaHeader.setGravity(Gravity.CENTER);
                        chromaHeader.setBackgroundColor(Color.BLACK);
                        chromaHeader.setTextColor(Color.WHITE);
                        chromaHeader.setTextSize(14);
                        chromaHeader.setGravity(Gravity.CENTER);
                        chromaHeader.setText("Chroma");

                        TextView hueHeader = new TextView(getActivity());
                        hueHeader.setWidth(colorColumnWidth);
                        hueHeader.setHeight(70);
                        hueHeader.setGravity(Gravity.CENTER);
                        hueHeader.setBackgroundColor(Color.BLACK);
                        hueHeader.setTextColor(Color.WHITE);
                        hueHeader.setTextSize(14);
                        hueHeader.setGravity(Gravity.CENTER);
                        hueHeader.setText("Hue");

                        TextView lHeader = new TextView(getActivity());
                        lHeader.setWidth(colorColumnWidth);
                        lHeader.setHeight(70);
                        lHeader.setGravity(Gravity.CENTER);
                        lHeader.setBackgroundColor(Color.BLACK);
                        lHeader.setTextColor(Color.WHITE);
                        lHeader.setTextSize(14);
                        lHeader.setGravity(Gravity.CENTER);
                        lHeader.setText("L");

                        TextView aHeader = new TextView(getActivity());
                        aHeader.setWidth(colorColumnWidth);
                        aHeader.setHeight(70);
                        aHeader.setGravity(Gravity.CENTER);
                        aHeader.setBackgroundColor(Color.BLACK);
                        aHeader.setTextColor(Color.WHITE);
                        aHeader.setTextSize(14);
                        aHeader.setGravity(Gravity.CENTER);
                        aHeader.setText("a");

                        TextView bHeader = new TextView(getActivity());
                        bHeader.setWidth(colorColumnWidth);
                        bHeader.setHeight(70);
                        bHeader.setGravity(Gravity.CENTER);
                        bHeader.setBackgroundColor(Color.BLACK);
                        bHeader.setTextColor(Color.WHITE);
                        bHeader.setTextSize(14);
                        bHeader.setGravity(Gravity.CENTER);
                        bHeader.setText("b");

                        tbrow1.addView(tv0);
                        tbrow1.addView(tv);
                        tbrow1.addView(chromaHeader);
                        tbrow1.addView(hueHeader);
                        tbrow1.addView(lHeader);
                        tbrow1.addView(aHeader);
                        tbrow1.addView(bHeader);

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

                            int colorPoint = ColorUtils.LABToColor(L, a, b);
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

                                TableRow tbrow = new TableRow(getActivity());

                                LinearLayout linearLayout = new LinearLayout(context);
                                linearLayout.setOrientation(LinearLayout.VERTICAL);

                                TextView t = new TextView(getActivity());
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

                                TextView t00 = new TextView(getActivity());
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

                                TextView t0 = new TextView(getActivity());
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

                                TextView t50 = new TextView(getActivity());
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

                                TextView t2 = new TextView(getActivity());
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

                                TextView t3 = new TextView(getActivity());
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

                                TextView t4 = new TextView(getActivity());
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
                            int intcolor = ColorUtils.LABToColor(labValues.get(j).get(0), labValues.get(j).get(1), labValues.get(j).get(2));
                            colors.add(intcolor);

                            // Polar position in the a/b plane. The radius is sqrt(a² + b²) and the
                            // angle is atan2(b, a) in radians. For example, a = 3 and b = 4 give a
                            // radius of 5 and an angle of about 0.927.
                            chromaPoints.add(AppConstants.createChromaPoint((float) circleSize, (float) Math.sqrt(Math.pow(labValues.get(j).get(1), 2) + Math.pow(labValues.get(j).get(2), 2)),
                                    (float) Math.atan2(labValues.get(j).get(2), labValues.get(j).get(1)), intcolor));
                            lightnessPoints.add(AppConstants.createLightnessPoint(circleSize, labValues.get(j).get(0), intcolor));
                        }

                        Random rnd = new Random();

                        LinearLayout clmn = new LinearLayout(getActivity());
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

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    LinearLayout hLayout = new LinearLayout(getActivity());
                                    hLayout.setOrientation(LinearLayout.HORIZONTAL);
                                    LinearLayout.LayoutParams hLayoutParams =  new LinearLayout.LayoutParams
                                            (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    hLayoutParams.setMargins(0, 0, 0, 10);

                                    hLayout.setLayoutParams(hLayoutParams);

                                    // A 20 px grey square with the 18 px sample colour inset by 1
                                    // px, which gives each swatch a one-pixel frame.
                                    RelativeLayout rl = new RelativeLayout(getActivity());
                                    LinearLayout.LayoutParams parameters =  new LinearLayout.LayoutParams
                                            (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    parameters.setMargins(0, 10, 10, 0);
                                    rl.setLayoutParams(parameters);

                                    ImageView backview = new ImageView(getActivity());
                                    backview.setBackgroundColor(Color.parseColor("#e0e0e0"));
                                    backview.setLayoutParams(new LinearLayout.LayoutParams(20, 20));

                                    ImageView imgView = new ImageView(getActivity());
                                    imgView.setBackgroundColor(intcolor1);
                                    RelativeLayout.LayoutParams relativelayoutparams =  new RelativeLayout.LayoutParams(18, 18);
                                    relativelayoutparams.setMargins(1, 1, 1, 1);
                                    imgView.setLayoutParams(relativelayoutparams);

                                    rl.addView(backview);
                                    rl.addView(imgView);

                                    TextView sampleName = new TextView(getActivity());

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
                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

                        alert.setMessage(R.string.error_occurred_resume_fragment);
                        // The dialog's OK action finishes the hosting activity.
                        alert.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                getActivity().finish();
                            }
                        });
                        alert.show();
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

                        webView.addJavascriptInterface(new JsBridge(getActivity()), "Android");

                        // Report mode loads the full report page. Otherwise a chart-only page is
                        // picked by the current orientation and the button bar is shown.
                        if (AppConstants.webReportMode) {
                            webView.loadUrl("file:///android_asset/cielab_chart_v2/index.html");
                        }
                        else {
                            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                                webView.loadUrl("file:///android_asset/cielab_chart_v2_only_chart/index.html");
                            else
                                webView.loadUrl("file:///android_asset/cielab_chart_v2_only_chart/index_portrait.html");

                            prevNextChartContainer.setVisibility(View.VISIBLE);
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
                                        FileLogger.logDebug(logTag, "************** javascript:initializeLightnessData(" + sizeData + ", " + lightnessData + ", " + colorData + ", " + nameData + ", \"" + getString(R.string.brightness_text) + "\", " + chromaData + ", " + hueData + ", " + shapeData + ");");
                                        FileLogger.logDebug(logTag, "************** javascript:initializeData(" + chromaData + ", " + hueData + ", " + colorData + ", " + nameData + ", " + lightnessData + ", " + shapeData + ");");
                                        // The title and date go through `JsonPrimitive` so quotes
                                        // in them are escaped. The resource strings are inserted
                                        // between plain quotes.
                                        FileLogger.logDebug(logTag, "************** javascript:setTitle(" + new JsonPrimitive(titleText.getText().toString()) + ");");
                                        FileLogger.logDebug(logTag, "************** javascript:setDate(" + new JsonPrimitive(additionalInfoText.getText().toString()) + ");");
                                        FileLogger.logDebug(logTag, "************** javascript:setCielabChartTitle(\"" + getString(R.string.cielab_webview_title) + "\");");
                                        FileLogger.logDebug(logTag, "************** javascript:initializeColorTable(" + hasRef + ", "
                                                + nameData + ", " + idData + ", " + a420Data + ", " + a520Data + ", " + a620Data + ", " + intensityData + ", " + toneData + ", \"" + getString(R.string.color_analysis) + "\", \"" + getString(R.string.sample_name) + "\", \"Id\", \"" + getString(R.string.A420_resume) + "\", \"" + getString(R.string.A520_resume) + "\", \"" + getString(R.string.A620_resume) + "\", \"" + getString(R.string.intensity) + "\", \"" + getString(R.string.tone) + "\");");
                                        FileLogger.logDebug(logTag, "************** javascript:initializeCielabTable(" + hasRef + ", "
                                                + nameData + ", " + idData + ", " + lightnessData + ", " + aData + ", "
                                                + bData + ", " + chromaData + ", " + hueData + ", " + colorData + ", \"" + getString(R.string.cielab_analysis) + "\", \"" + getString(R.string.sample_name) + "\", \"Id\", \"L\", \"a\", \"b\", \"Chroma\", \"Hue\", \""
                                                + getString(R.string.color_analysis_name) + "\", \"" + getString(R.string.delta_e_ref_explanation) + "\");");
                                        FileLogger.logDebug(logTag, "************** javascript:displayDeleteResult();");

                                        // The calls are queued in this order. The page receives
                                        // its tags and data before the tables and the
                                        // delete-result display.
                                        webView.loadUrl("javascript:setTags(" + tagsJson + ");");
                                        webView.loadUrl("javascript:initializeLightnessData(" + sizeData + ", " + lightnessData + ", " + colorData + ", " + nameData + ", \"" + getString(R.string.brightness_text) + "\", " + chromaData + ", " + hueData + ", " + shapeData + ");");
                                        webView.loadUrl("javascript:initializeData(" + chromaData + ", " + hueData + ", " + colorData + ", " + nameData + ", " + lightnessData + ", " + shapeData + ");");
                                        webView.loadUrl("javascript:setTitle(" + new JsonPrimitive(titleText.getText().toString()) + ");");
                                        webView.loadUrl("javascript:setDate(" + new JsonPrimitive(additionalInfoText.getText().toString()) + ");");
                                        webView.loadUrl("javascript:setCielabChartTitle(\"" + getString(R.string.cielab_webview_title) + "\");");
                                        webView.loadUrl("javascript:initializeColorTable(" + hasRef + ", "
                                                + nameData + ", " + idData + ", " + a420Data + ", " + a520Data + ", " + a620Data + ", " + intensityData + ", " + toneData + ", \"" + getString(R.string.color_analysis) + "\", \"" + getString(R.string.sample_name) + "\", \"Id\", \"" + getString(R.string.A420_resume) + "\", \"" + getString(R.string.A520_resume) + "\", \"" + getString(R.string.A620_resume) + "\", \"" + getString(R.string.intensity) + "\", \"" + getString(R.string.tone) + "\");");
                                        webView.loadUrl("javascript:initializeCielabTable(" + hasRef + ", "
                                                + nameData + ", " + idData + ", " + lightnessData + ", " + aData + ", "
                                                + bData + ", " + chromaData + ", " + hueData + ", " + colorData + ", \"" + getString(R.string.cielab_analysis) + "\", \"" + getString(R.string.sample_name) + "\", \"Id\", \"L\", \"a\", \"b\", \"Chroma\", \"Hue\", \""
                                                + getString(R.string.color_analysis_name) + "\", \"" + getString(R.string.delta_e_ref_explanation) + "\");");
                                        webView.loadUrl("javascript:displayDeleteResult();");

                                        // The delta-E table is sent only when some sample has a
                                        // reference.
                                        if (hasRef) {
                                            FileLogger.logDebug(logTag, "************** javascript:initializeDeltaETable(" + nameData + ", " + idData + ", " + deltaEData + ", " + colorData + ", " + deltaLData + ", " + deltaAData + ", " + deltaBData + ", " + deltaChromaData + ", " + deltaHData + ", \"" + getString(R.string.delta_e_table_title) + "\", \""
                                                    + getString(R.string.sample_name) + "\", \"Id\", \"&Delta;E\", \"" + getString(R.string.color_analysis_name) + "\", \"&Delta;L\", \"&Delta;a\", \"&Delta;b\", \"&Delta;Chroma\", \"&Delta;H\");");
                                            webView.loadUrl("javascript:initializeDeltaETable(" + nameData + ", " + idData + ", " + deltaEData + ", " + colorData + ", " + deltaLData + ", " + deltaAData + ", " + deltaBData + ", " + deltaChromaData + ", " + deltaHData + ", \"" + getString(R.string.delta_e_table_title) + "\", \""
                                                    + getString(R.string.sample_name) + "\", \"Id\", \"&Delta;E\", \"" + getString(R.string.color_analysis_name) + "\", \"&Delta;L\", \"&Delta;a\", \"&Delta;b\", \"&Delta;Chroma\", \"&Delta;H\");");
                                        }
                                    }
                                    else {
                                        FileLogger.logDebug(logTag, "************** javascript:initializeLightnessData("
                                                + sizeData + ", " + lightnessData + ", " + colorData + ", " + nameData
                                                + ", \"" + getString(R.string.brightness_text) + "\", " + chromaData + ", " + hueData + ", " + shapeData + ");");
                                        FileLogger.logDebug(logTag, "************** javascript:initializeData(false, "
                                                + chromaData + ", " + hueData + ", " + colorData + ", " + nameData + ", " + lightnessData + ", " + shapeData + ");");

                                        webView.loadUrl("javascript:initializeLightnessData(" + sizeData + ", " + lightnessData + ", " + colorData + ", " + nameData + ", \"" + getString(R.string.brightness_text) + "\", " + chromaData + ", " + hueData + ", " + shapeData + ");");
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
                                        v.getBackground().clearColorFilter();
                                        v.invalidate();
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
                                        secondActionButton.setImageDrawable(getContext().getDrawable(R.drawable.ic_zoom_out));
                                    }
                                    else {
                                        enabledFlag = "false";
                                        secondActionButton.setImageDrawable(getContext().getDrawable(R.drawable.ic_zoom_in));
                                    }

                                    FileLogger.logDebug(logTag, "************** javascript:initializeLightnessData("
                                            + sizeData + ", " + lightnessData + ", " + colorData + ", " + nameData
                                            + ", \"" + getString(R.string.brightness_text) + "\", " + chromaData + ", " + hueData + ", " + shapeData + ");");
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
                                        v.getBackground().clearColorFilter();
                                        v.invalidate();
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
                                                    + ", \"" + getString(R.string.brightness_text) + "\", " + chromaData + ", " + hueData + ", " + shapeData + ");");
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
                                        v.getBackground().clearColorFilter();
                                        v.invalidate();
                                        break;
                                    }
                                }

                                if (gestureDetector.onTouchEvent(event)) {

                                    // Going forward is allowed up to the last page, `chartPageCount`.
                                    // Only reaching page 2 draws the 3D plot.
                                    if (currentPage < chartPageCount) {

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
                        prevNextChartContainer.setVisibility(View.GONE);

                        chartStyle = new DialGaugeView(getActivity(), circleSize, circleSize, chromaPoints);
                        circleContainer.addView(chartStyle);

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
                                        v.getBackground().clearColorFilter();
                                        v.invalidate();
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

                        chartData = new ChartDataSet(getActivity(), AppConstants.lightnessChartWidth, circleSize, lightnessPoints);
                        brightnessContainer.addView(chartData);
                    }
                }

                // Populate legend
                if (sampleTags.size() > 0) {
                    // Same legend as in the numerical case. The only difference is the left
                    // padding on tags that have a value.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            for (int i=0; i<sampleTags.size(); i++) {

                                LinearLayout tagContainer2 = new LinearLayout(getActivity());
                                LinearLayout.LayoutParams tagContainerParams = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                                tagContainer2.setOrientation(LinearLayout.VERTICAL);
                                tagContainer2.setLayoutParams(tagContainerParams);
                                tagContainer2.setPadding(10, 2, 10, 2);

                                String samName = sampleNames.get(i);
                                TextView sampleName = new TextView(getActivity());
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

                                            TextView tagTextView = new TextView(getActivity());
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
                                        TextView noTagTextView = new TextView(getActivity());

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
                                    TextView noTagTextView = new TextView(getActivity());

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

                            v2.k_2 dataSet = new v2.k_2(entries, getString(R.string.spectrum));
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
                            ChartMarkerView mv = new ChartMarkerView(getContext(), R.layout.graph_marker_pop_up, labels);
                            lineChart.setMarker(mv);

                            lineChart.invalidate();
                        }
                    });
                }
                else {
                    previousButton.setVisibility(View.GONE);
                    secondActionButton.setVisibility(View.GONE);
                    fourthActionButton.setVisibility(View.GONE);

                    Toast.makeText(getActivity(), R.string.no_data_available_to_plot, Toast.LENGTH_SHORT).show();
                }

                break;
            }
            default:
                break;
        }
    }

    // Build the JSON results object
    private void buildJsonResults() {

        // Coefficients of the equation formula, for the current experiment (extrapolated here not to do the calculation for each data)
        coefficients = calibrationFunctionParameters.split("_");

        // One result per calibration sample. coefficients is split once before the loop and must
        // hold at least two parts for grade 1 ("m_q") and three for grade 2 ("a_b_c"). Too few
        // parts throw inside the try, and that sample's result stays "". A grade other than 1 or 2
        // also leaves the result "".
        for (int i = 0; i < experimentDatas.size(); i++) {

            float x = 0f;
            float x1 = 0f;
            float x2 = 0f;
            float roundedX = 0f;

            CalibrationSample calibrationSample = experimentDatas.get(i);
            String noteString = calibrationSample.getNote();

            String result = "";

            // NB: here we handle every possible kit !

            if (AppConstants.singleFactorKit.equals(kitType)) {
                // Single-factor kits skip the calibration curve and scale the mean directly by a
                // fixed factor. calibrationFunctionParameters is still split above, so it must not
                // be null even here.
                x = calibrationSample.getAMean() * AppConstants.singleFactor;

                // The note, when not empty, is read as a multiplier. A note that does not parse as
                // a float is only logged, and x keeps its unscaled value.
                if (!"".equals(noteString)) {
                    try {
                        x = x * Float.parseFloat(noteString);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Values in mg/l and all wine-kit values go through roundToUnit. Every other unit
                // goes through scaleToUnit. The same rule is repeated for each kind of curve, so
                // change them together.
                if (measureUnit.equalsIgnoreCase("mg/l") || kitType.equals(AppConstants.wineKit)) {

                    roundedX = AppConstants.roundToUnit(x);
                } else {
                    roundedX = AppConstants.scaleToUnit(x);
                }

                result = "" + roundedX;

            } else {

                if (calibrationFunctionGrade == 1) {

                    float m, q;

                    try {
                        // Retrieve the coefficients for the current experiment
                        m = Float.parseFloat(coefficients[0]);
                        q = Float.parseFloat(coefficients[1]);

                        // We inverse the equation y = mx+q to x = (y-q)/m

                        x = (calibrationSample.getAMean() - q) / m;
                        FileLogger.logDebug(logTag, "PH_TEST: m = " + m + " ; q = " + q + " ; x = " + x);
                        // DEBUG: log a message to track how we arrive to the value for x
                        FileLogger.logDebug(logTag, "------- Solving equation x = (" + calibrationSample.getAMean() + " - " + q + ") / " + m + " : x = " + x);

                        // Apply the multiplier stored in the sample note, if any

                        if (!"".equals(noteString)) {
                            try {
                                x = x * Float.parseFloat(noteString);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        if (AppConstants.wineKit.equals(kitType)) {

                            // The results for IPT are specific for the wine type used
                            String wineTypeName = "";
                            // A batch other than RED, ROSE or WHITE leaves x unchanged and
                            // wineTypeName empty. The IPT tag is then still added, with an empty
                            // wine type.
                            String wineBatch = getBatchForSample(experimentDatas.get(i).getKitName());
                            if (wineBatch.equals("RED")) {
                                FileLogger.logDebug(logTag, "The wine is red, so multiplying " + x + " * " + AppConstants.redWineFactor);
                                x = x * AppConstants.redWineFactor;
                                wineTypeName = getString(R.string.red_wine);
                                FileLogger.logDebug(logTag, "--- x = " + x);
                            } else if (wineBatch.equals("ROSE")) {
                                FileLogger.logDebug(logTag, "The wine is rose, so multiplying " + x + " * " + AppConstants.roseWineFactor);
                                x = x * AppConstants.roseWineFactor;
                                wineTypeName = getString(R.string.rose_wine);
                                FileLogger.logDebug(logTag, "--- x = " + x);
                            } else if (wineBatch.equals("WHITE")) {
                                FileLogger.logDebug(logTag, "The wine is white, so multiplying " + x + " * " + AppConstants.whiteWineFactor);
                                x = x * AppConstants.whiteWineFactor;
                                wineTypeName = getString(R.string.white_wine);
                                FileLogger.logDebug(logTag, "--- x = " + x);
                            }

                            // Add the IPT tag with the wine type to the matching sample, if not present yet
                            for (int k=0; k<samples.size(); k++) {

                                SampleRecord record = samples.get(k);

                                if (record.getSampleName() != null) {
                                    if (record.getSampleName().equals(calibrationSample.getKitName())) {

                                        ArrayList<SampleTag> sampleTags = record.getTags();
                                        boolean found = false;

                                        for (SampleTag tag : sampleTags) {

                                            String tagName = tag.getKey();

                                            if (tagName.equals(getString(R.string.ipt_tag_name))) {
                                                found = true;
                                                break;
                                            }
                                        }

                                        if (! found) {
                                            String iptTagName = getString(R.string.ipt_tag_name);
                                            String iptTagValue = getString(R.string.ipt_tag_value, wineTypeName);
                                            sampleTags.add(new SampleTag(iptTagName, iptTagValue));
                                        }
                                    }
                                }

                            }
                        }

                        FileLogger.logDebug(logTag, "kitType = " + kitType);

                        if (measureUnit.equalsIgnoreCase("mg/l") || kitType.equals(AppConstants.wineKit)) {

                            roundedX = AppConstants.roundToUnit(x);
                        } else {
                            roundedX = AppConstants.scaleToUnit(x);
                        }

                        FileLogger.logDebug(logTag, "PH_TEST: roundedX = " + roundedX);
                        result = "" + roundedX;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (calibrationFunctionGrade == 2) {

                    float a, b, c;
                    float d;
                    float sqrtD;

                    try {
                        // Retrieve the coefficients for the current experiment;
                        // c is shifted by the measured value, to solve a*x^2 + b*x + c = y
                        a = Float.parseFloat(coefficients[0]);
                        b = Float.parseFloat(coefficients[1]);
                        // Moving the measured mean into c turns y = a*x^2 + b*x + c into a
                        // root-finding problem. For example, a = 1, b = 0, c = -4 and a mean of 0
                        // give d = 16 and the roots 2 and -2.
                        c = Float.parseFloat(coefficients[2]) - calibrationSample.getAMean();

                        // Calculate the delta

                        d = (float) Math.pow(b, 2) - (4 * a * c * 1);

                        // Calculate the sqrt of the delta
                        sqrtD = (float) Math.sqrt(d);

                        // Calculate the x values for which we have a 0
                        x1 = (((-b) + sqrtD) / (2 * a));
                        x2 = (((-b) - sqrtD) / (2 * a));

                        // Now, we should use either x1 or x2, the other being an error...

                        if (!"".equals(noteString)) {
                            try {
                                x1 = x1 * Float.parseFloat(noteString);
                                x2 = x2 * Float.parseFloat(noteString);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        if (AppConstants.wineKit.equals(kitType)) {

                            // The results for IPT are specific for the wine type used
                            String wineTypeName = "";
                            String wineBatch = getBatchForSample(experimentDatas.get(i).getKitName());
                            if (wineBatch.equals("RED")) {
                                FileLogger.logDebug(logTag, "The wine is red, so multiplying x1 =" + x1 + " and x2 = " + x2 + " * " + AppConstants.redWineFactor);
                                x1 = x1 * AppConstants.redWineFactor;
                                x2 = x2 * AppConstants.redWineFactor;
                                wineTypeName = getString(R.string.red_wine);
                                FileLogger.logDebug(logTag, "--- x1 = " + x1 + " ; x2 = " + x2);
                            } else if (wineBatch.equals("ROSE")) {
                                FileLogger.logDebug(logTag, "The wine is rose, so multiplying x1 =" + x1 + " and x2 = " + x2 + " * " + AppConstants.roseWineFactor);
                                x1 = x1 * AppConstants.roseWineFactor;
                                x2 = x2 * AppConstants.roseWineFactor;
                                wineTypeName = getString(R.string.rose_wine);
                                FileLogger.logDebug(logTag, "--- x1 = " + x1 + " ; x2 = " + x2);
                            } else if (wineBatch.equals("WHITE")) {
                                FileLogger.logDebug(logTag, "The wine is white, so multiplying x1 =" + x1 + " and x2 = " + x2 + " * " + AppConstants.whiteWineFactor);
                                x1 = x1 * AppConstants.whiteWineFactor;
                                x2 = x2 * AppConstants.whiteWineFactor;
                                wineTypeName = getString(R.string.white_wine);
                                FileLogger.logDebug(logTag, "--- x1 = " + x1 + " ; x2 = " + x2);
                            }

                            // Add the IPT tag with the wine type to the matching sample, if not present yet
                            for (int k=0; k<samples.size(); k++) {

                                SampleRecord record = samples.get(k);

                                if (record.getSampleName() != null) {
                                    if (record.getSampleName().equals(calibrationSample.getKitName())) {
                                        ArrayList<SampleTag> sampleTags = record.getTags();
                                        boolean found = false;
                                        for (SampleTag tag : sampleTags) {
                                            String tagName = tag.getKey();
                                            if (tagName.equals(getString(R.string.ipt_tag_name))) {
                                                found = true;
                                                break;
                                            }
                                        }

                                        if (! found) {
                                            String iptTagName = getString(R.string.ipt_tag_name);
                                            String iptTagValue = getString(R.string.ipt_tag_value, wineTypeName);
                                            sampleTags.add(new SampleTag(iptTagName, iptTagValue));
                                        }
                                    }
                                }

                            }
                        }

                        FileLogger.logDebug(logTag, "kitType = " + kitType);
                        // The root is picked per kit only after all scaling, so the choice works
                        // on the final values.
                        float chosenX = AppConstants.chooseRootForKit(kitType, x1, x2);
                        // DEBUG: log a message to track how we arrive to the value for x

                        FileLogger.logDebug(logTag, "------- Solving equation 0 = " + a + " * x^2 + " + b + " * x + " + c + " : x(+) = " + x1 + " ; x(-) = " + x2 + " ; choosing " + chosenX);
                        FileLogger.logDebug(logTag, "CHECKING_X1_AND_X2 : x1 = " + x1 + " ; x2 = " + x2 + " -> choosing " + chosenX);

                        if (measureUnit.equalsIgnoreCase("mg/l") || kitType.equals(AppConstants.wineKit)) {

                            roundedX = AppConstants.roundToUnit(chosenX);
                        } else {
                            roundedX = AppConstants.scaleToUnit(chosenX);
                        }

                        result = "" + roundedX;

                    } catch (Exception e) {
                        // Only a failure with a quadratic curve stops the screen: OK finishes the
                        // host activity. A failure with a linear curve is only logged, and that
                        // sample's result stays "".
                        e.printStackTrace();

                        // Show an error and close the activity

                        AlertDialog dialog1;
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());

                        builder1.setMessage(R.string.error_during_analysis_final_step)
                                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // User clicked OK button
                                        getActivity().finish();
                                    }
                                });

                        dialog1 = builder1.create();
                        dialog1.show();
                    }
                }
            }

            // Look for the current sample's tags and build its JSON chunk

            String json;

            ArrayList<SampleTag> sampleTags = null;

            String jsonValuesWithoutHeader = "";

            // Deep copy of the original samples, so that they can be modified without altering the originals
            String jSampleTags = gson.toJson(samples);
            Type tagsListType = new TypeToken<ArrayList<SampleRecord>>() {
            }.getType();
            ArrayList<SampleRecord> sampleRecords = new Gson().fromJson(jSampleTags, tagsListType);

            // If several records share the sample's kit name, the tags of the last one win. If
            // none match, sampleTags stays null and the chunk gets an empty tag array.
            for (int k = 0; k < sampleRecords.size(); k++) {
                SampleRecord record = sampleRecords.get(k);
                if (record.getSampleName() != null) {
                    if (record.getSampleName().equals(calibrationSample.getKitName())) {
                        sampleTags = record.getTags();
                    }
                }
            }

            String jsonValue = "";

            if (sampleTags != null) {
                String tagName = "";
                String tagValue = "";

                Iterator iterator = sampleTags.iterator();
                while (iterator.hasNext()) {

                    SampleTag sampleTag = (SampleTag) iterator.next();
                    tagName = sampleTag.getKey();
                    tagValue = sampleTag.getValue();

                    if (!"".equals(jsonValue)) {
                        jsonValue = jsonValue + ", ";
                    }
                    // Tag keys and values are placed between quotes exactly as they are, so the
                    // chunk is valid JSON only while they contain no quote or backslash
                    // characters.
                    jsonValue = jsonValue + "{\"key\": \"" + tagName + "\", \"value\": \"" + tagValue + "\"}";
                    jsonValuesWithoutHeader = jsonValue;
                }
            }


            // The same is true of the name, the result, the unit and the date in both forms of the
            // chunk.
            if (! AppConstants.extendedOutput) {
                json = "{\"name\": \"" + calibrationSample.getKitName() + "\"" + ", \"numerical\": { \"value\": \"" + result + "\", \"unit\": \"" + measureUnit + "\", \"lambda\": \"" + calibrationSample.getWavelength() + "\"}" + ", \"tags\": [" + jsonValuesWithoutHeader + "], \"date\": \"" + analysisDate + "\"}";

            } else {

                String realTimeResult = "0";

                // In extended output, the value comes from a fixed per-kit array indexed by the
                // sample's position, not from the computed result. Each array must have at least
                // as many entries as experimentDatas. A kit type not listed here leaves "0". A
                // null kitType throws at the switch.
                switch (kitType) {

                    case "GLUCOSE_FRUCTOSE_SUCROSE":
                        realTimeResult = AppConstants.glucoseFructoseSucroseValues[i];
                        break;
                    case "D_GLUCOSE_D_FRUCTOSE":
                        realTimeResult = AppConstants.dGlucoseDFructoseValues[i];
                        break;
                    case "ETHANOL":
                        realTimeResult = AppConstants.ethanolValues[i];
                        break;
                    case "FREE_SO2":
                        realTimeResult = AppConstants.freeSo2Values[i];
                        break;
                    case "TOTAL_SO2":
                        realTimeResult = AppConstants.totalSo2Values[i];
                        break;
                    case "TARTARIC_ACID":
                        realTimeResult = AppConstants.tartaricAcidValues[i];
                        break;
                    case "L_MALIC_ACID":
                        realTimeResult = AppConstants.lMalicAcidValues[i];
                        break;
                    case "L_LACTIC_ACID":
                        realTimeResult = AppConstants.lLacticAcidValues[i];
                        break;
                    case "ACETIC_ACID":
                        realTimeResult = AppConstants.aceticAcidValues[i];
                        break;
                    case "ANTHOCYANINS":
                        realTimeResult = AppConstants.anthocyaninsValues[i];
                        break;
                    case "APA_ORGANIC":
                        realTimeResult = AppConstants.apaOrganicValues[i];
                        break;
                    case "APA_INORGANIC":
                        realTimeResult = AppConstants.apaInorganicValues[i];
                        break;
                    case "TOTAL_ACIDITY":
                        realTimeResult = AppConstants.totalAcidityValues[i];
                        break;
                    case "PH":
                        realTimeResult = AppConstants.phValues[i];
                        break;
                    case "IPT":
                        realTimeResult = AppConstants.iptValues[i];
                        break;
                }

                json = "{\"name\": \"" + calibrationSample.getKitName() + "\"" + ", \"numerical\": { \"value\": \"" + realTimeResult + "\", \"unit\": \"" + measureUnit + "\", \"lambda\": \"" + calibrationSample.getWavelength() + "\"}" + ", \"tags\": [" + jsonValuesWithoutHeader + "], \"date\": \"" + analysisDate + "\"}";
            }

            // Identical chunks are kept only once. Two samples with the same name, value,
            // wavelength, tags and date therefore produce one entry.
            if (!jsonParts.contains(json)) {
                jsonParts.add(json);
            }

        }
    }

    // Calls the microservice to retrieve the uuid for the user's e-mail address and stores it in the database
    private String fetchUuid(User user) {
        // Returns the uuid on success and "" on any failure. The database is updated only when the
        // server answers 200 and the decrypted body has a "uuid" field. A missing field throws and
        // is caught, so it also returns "".
        String uuid = "";

        JsonObject jObject = new JsonObject();
        jObject.addProperty("email", user.getmEmail());
        String emailJson = jObject.toString();
        try {

            // The e-mail travels encrypted, as the "e" field of the outer JSON body, and the reply
            // is expected to be encrypted the same way.
            String encryptedEmailJson = AesCrypto.encrypt(emailJson);

            JsonObject gtRequestBody = new JsonObject();
            gtRequestBody.addProperty("e", encryptedEmailJson);
            String gtJson = gtRequestBody.toString();

            byte[] gtBytes = gtJson.getBytes(StandardCharsets.UTF_8);

            URL url = new URL("https://licenses.example:1343/gt");
            HttpURLConnection mURLConnection = (HttpURLConnection) url.openConnection();
            mURLConnection.setConnectTimeout(AesCrypto.timeoutTen);
            mURLConnection.setReadTimeout(AesCrypto.timeoutTenAlt);
            // The request method string built here is "POST".
            mURLConnection.setRequestMethod('P' + "OST");
            mURLConnection.setUseCaches(false);
            mURLConnection.setDoInput(true);
            mURLConnection.setDoOutput(true);
            mURLConnection.setRequestProperty("Content-Type", "application/json");

            String rcAuthheader = "API_USER" + ":" +
                    "API_PASSWORD";

            byte[] auth = Base64Codec.encode(rcAuthheader.getBytes());
            String rcAuthHeader = "Basic " + new String(auth);
            mURLConnection.setRequestProperty("Authorization", rcAuthHeader);

            // setDoOutput must be set before the body is written. Writing the body is what sends
            // the request.
            mURLConnection.getOutputStream().write(gtBytes);

            // The message is read only so that a status other than 200 can be logged next to its
            // code.
            String code = mURLConnection.getResponseMessage();
            int rcInt = mURLConnection.getResponseCode();
            if (rcInt == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(mURLConnection.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();
                // readLine drops line breaks, so a reply split over several lines is joined
                // without them before decryption.
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                String retrievedResult = response.toString();

                String decrypted = AesCrypto.decrypt(retrievedResult);

                JsonObject jsonObject = new JsonParser().parse(decrypted).getAsJsonObject();

                uuid = jsonObject.get("uuid").getAsString();
                adapter.updateUuid(uuid, user.getmId());

            } else {
                FileLogger.logError(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : ERROR retrieving UUID from microservice: " + rcInt + " : " + code);
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            FileLogger.logError(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : ERROR sending db backup to microservice (server unresponsive): " + e.getMessage());
            return "";
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.logError(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : ERROR retrieving UUID from microservice: " + e.getMessage());
            return "";
        }

        return uuid;
    }

    private void saveFileAndShowDialog(final File file, String fileContent) {
        try {
            FileOutputStream fos = new FileOutputStream(file, true);
            OutputStreamWriter oSWriter = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
            // The file is opened in append mode, so exporting to an existing file adds the content
            // after what is already there instead of replacing it.
            oSWriter.append(fileContent);
            oSWriter.close();
            fos.close();

            final Dialog dialog = new Dialog(getActivity());
            dialog.setContentView(R.layout.pdf_created_dialog);
            // Not cancelable, so the dialog closes only through one of its three buttons.
            dialog.setCancelable(false);
            TextView titleTextView = dialog.findViewById(R.id.titleTextView);
            titleTextView.setText(getString(R.string.csv_created, AppConstants.exportFolderName));
            Button viewButton = dialog.findViewById(R.id.viewButton);
            viewButton.setText(R.string.send_email);
            Button shareButton = dialog.findViewById(R.id.shareButton);

            shareButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN: {
                        Button v2 = (Button) v;
                        v2.getBackground().setColorFilter(AppConstants.buttonPressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Button v2 = (Button) v;
                        v2.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }

                // Colour feedback runs for every touch event, but the action only fires when the
                // gesture detector reports a completed gesture, so a drag off the button does not
                // share.
                if (gestureDetector.onTouchEvent(event)) {
                    dialog.dismiss();

                    Uri fileUri;
                    // The authority string must match the FileProvider declared for the app,
                    // otherwise getUriForFile throws IllegalArgumentException.
                    fileUri = FileProvider.getUriForFile(context, "com.calrerio.smart_analysis_lite.provider", file);

                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("application/txt");
                    share.putExtra(Intent.EXTRA_STREAM, fileUri);
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Intent chooser = Intent.createChooser(share, getString(R.string.share_pdf));

                    // On platforms that need explicit grants, every activity that can handle the
                    // chooser is given access to the file URI, since the flag on the intent alone
                    // is not enough there.
                    if (AppConstants.requiresUriPermissionGrant()) {
                        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(chooser, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolveInfo : resInfoList) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            context.grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                    }

                    // startActivity can fail when no app handles the intent; the failure is
                    // reported with a toast instead of crashing the touch handler.
                    try {
                        startActivity(chooser);
                    } catch (Exception ex) {
                        Toast.makeText(getActivity(), R.string.pdf_open_fail, Toast.LENGTH_SHORT).show();
                    }
                }
                // Returning true consumes every event so the gesture detector receives the whole
                // sequence, including ACTION_UP.
                return true;
            }
            });

            viewButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN: {
                            Button v2 = (Button) v;
                            v2.getBackground().setColorFilter(AppConstants.buttonPressedColor, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;
                        }
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL: {
                            Button v2 = (Button) v;
                            v2.getBackground().clearColorFilter();
                            v.invalidate();
                            break;
                        }
                    }

                    if (gestureDetector.onTouchEvent(event)) {
                        dialog.dismiss();

                        // The last address the user sent to is read back so it can be offered
                        // again.
                        emailAddress = preferences.getString(getActivity().getString(R.string.email_address_to_send_csv_file_shared_preferences), "");

                        final Dialog linkDialog = new Dialog(getActivity());
                        linkDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                        linkDialog.setContentView(R.layout.send_files_via_email_dialog);

                        Button cancelButton = linkDialog.findViewById(R.id.cancelButton);
                        Button sendEmailButton = linkDialog.findViewById(R.id.sendEmailButton);
                        final EditText emailAddressEditText = linkDialog.findViewById(R.id.emailAddressEditText);

                        // A stored value is shown only if it is a well-formed address, so an empty
                        // or malformed preference leaves the field blank.
                        if (android.util.Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()) {
                            emailAddressEditText.setText(emailAddress);
                        }

                        cancelButton.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                                    case MotionEvent.ACTION_DOWN: {
                                        Button v2 = (Button) v;
                                        v2.getBackground().setColorFilter(AppConstants.dialogButtonPressedColor, PorterDuff.Mode.SRC_ATOP);
                                        v.invalidate();
                                        break;
                                    }
                                    case MotionEvent.ACTION_UP:
                                    case MotionEvent.ACTION_CANCEL: {
                                        Button v2 = (Button) v;
                                        v2.getBackground().clearColorFilter();
                                        v.invalidate();
                                        break;
                                    }
                                }

                                if (gestureDetector.onTouchEvent(event)) {
                                    ((HistoryExperimentResultActivity) getActivity()).hideSoftKeyboard(cancelButton);

                                    if (linkDialog.isShowing()) {
                                        try {
                                            linkDialog.dismiss();
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                            FileLogger.logError(logTag, "Error dismissing Dialog");
                                        }
                                    }
                                }

                                return true;
                            }
                        });

                        sendEmailButton.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                                    case MotionEvent.ACTION_DOWN: {
                                        Button v2 = (Button) v;
                                        v2.getBackground().setColorFilter(AppConstants.dialogButtonPressedColor, PorterDuff.Mode.SRC_ATOP);
                                        v.invalidate();
                                        break;
                                    }
                                    case MotionEvent.ACTION_UP:
                                    case MotionEvent.ACTION_CANCEL: {
                                        Button v2 = (Button) v;
                                        v2.getBackground().clearColorFilter();
                                        v.invalidate();
                                        break;
                                    }
                                }

                                if (gestureDetector.onTouchEvent(event)) {
                                    emailAddress = emailAddressEditText.getText().toString();

                                    // Only a valid address is saved and used; anything else keeps
                                    // the dialog open and shows an error toast.
                                    if (android.util.Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()) {
                                        SharedPreferences.Editor editor = preferences.edit();
                                        editor.putString(getString(R.string.email_address_to_send_csv_file_shared_preferences), emailAddress);
                                        editor.apply();

                                        ((HistoryExperimentResultActivity) getActivity()).hideSoftKeyboard(sendEmailButton);

                                        // The send intent is built in a posted runnable, so it
                                        // runs after this touch event has been handled.
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Uri fileUri;

                                                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                                sendIntent.setType("text/plain");
                                                // The recipient is read from the field again when
                                                // the runnable runs rather than reusing the value
                                                // checked above.
                                                sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddressEditText.getText().toString()});
                                                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.exported_files_title));

                                                fileUri = FileProvider.getUriForFile(context, "com.calrerio.smart_analysis_lite.provider", file);

                                                sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);

                                                Intent chooser = Intent.createChooser(sendIntent, getString(R.string.pick_email_provider));

                                                if (AppConstants.requiresUriPermissionGrant()) {
                                                    List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(chooser, PackageManager.MATCH_DEFAULT_ONLY);
                                                    for (ResolveInfo resolveInfo : resInfoList) {
                                                        String packageName = resolveInfo.activityInfo.packageName;
                                                        context.grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                    }
                                                }

                                                try {
                                                    startActivity(chooser);
                                                } catch (Exception ex) {
                                                    Toast.makeText(getActivity(), R.string.csv_open_fail, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });

                                        // The dialog is closed only if still showing, and a failed
                                        // dismiss is logged rather than thrown.
                                        if (linkDialog.isShowing()) {
                                            try {
                                                linkDialog.dismiss();
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                                FileLogger.logError(logTag, "Error dismissing Dialog");
                                            }
                                        }
                                    } else {
                                        Toast.makeText(getActivity(), getResources().getString(R.string.error_invalid_email), Toast.LENGTH_SHORT).show();
                                    }
                                }

                                return true;
                            }
                        });

                        // Not cancelable, so the dialog closes only through its Cancel or Send
                        // buttons.
                        linkDialog.setCancelable(false);

                        // Showing can fail if the host window is gone; the error is logged instead
                        // of crashing.
                        try {
                            linkDialog.show();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            FileLogger.logError(logTag, "Error showing AlertDialog.");
                        }
                    }

                    return true;
                }
            });

            Button closeButton = dialog.findViewById(R.id.closeButton);
            closeButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN: {
                            Button v2 = (Button) v;
                            v2.getBackground().setColorFilter(AppConstants.buttonPressedColor, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;
                        }
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL: {
                            Button v2 = (Button) v;
                            v2.getBackground().clearColorFilter();
                            v.invalidate();
                            break;
                        }
                    }

                    if (gestureDetector.onTouchEvent(event)) {
                        dialog.dismiss();
                    }
                    return true;
                }
            });

            dialog.show();

            // The export event is recorded only after the dialog is shown, so a write failure
            // above skips both the dialog and the event.
            if (AppConstants.eventLoggingEnabled && !AppConstants.eventLoggingSuppressed) {
                String uuid = adapter.getUser().getUuid();
                String serial = preferences.getString(getString(R.string.product_sn_shared_pref), "");

                String analysisToExport;

                ArrayList<String> analysisList = new ArrayList<>();

                if (!"".equals(currentAnalysisTypes)) {
                    // currentAnalysisTypes is expected as "name:flag|name:flag", e.g.
                    // "color:true|ph:false" yields only "color"; an entry without a colon throws
                    // ArrayIndexOutOfBoundsException here, which the IOException catch does not
                    // handle.
                    String[] analysisSplit = currentAnalysisTypes.split("\\|");
                    for (int i = 0; i < analysisSplit.length; i++) {
                        if (Boolean.parseBoolean(analysisSplit[i].split(":")[1])) {
                            analysisList.add(analysisSplit[i].split(":")[0]);
                        }
                    }
                }

                // Colour analyses are tied to the reference spectrum, all others to the sample spectrum
                if (analysisList.contains("color") || analysisList.contains("cielab")) {
                    analysisToExport = AesCrypto.refSpectrumType;
                } else {
                    analysisToExport = AesCrypto.sampleSpectrumType;
                }

                SampleRecord referenceSampleRecord = null;

                long refAcquisitionTimestamp = -1;

                // The first record whose type matches is used; later matches are ignored and no
                // match leaves the reference null.
                for (SampleRecord sampleRecord : samples) {
                    if (analysisToExport.equals(sampleRecord.getX())) {
                        referenceSampleRecord = sampleRecord;
                        break;
                    }
                }

                if (referenceSampleRecord != null) {
                    refAcquisitionTimestamp = referenceSampleRecord.getRefAcquisitionTimestamp();
                }

                // Session id is serial, uuid and reference timestamp joined by underscores; an
                // empty serial becomes NOTAVAILABLE and no matching record leaves the timestamp at
                // -1, e.g. "NOTAVAILABLE_u1_-1".
                String session = ("".equals(serial) ? "NOTAVAILABLE" : serial) + "_" + uuid + "_" + refAcquisitionTimestamp;

                TimeZone tz = TimeZone.getDefault();

                long currentTimestamp = System.currentTimeMillis();

                // The zone's offset at this instant, daylight saving included only while it is in effect
                long time_local = currentTimestamp + tz.getOffset(currentTimestamp);
                long time_utc = currentTimestamp;

                JsonObject event = new JsonObject();

                event.addProperty("session_id", session);
                event.addProperty("serial", serial);
                event.addProperty("uuid", uuid);
                event.addProperty("time_utc", time_utc);
                event.addProperty("time_local", time_local);
                event.addProperty("kind", "WINE");
                event.addProperty("event_type", "EXPORTED_CSV");
                event.addProperty("event_data", "n.a.");

                JsonObject event_data = new JsonObject();
                event_data.add("event", event);

                String DB_content = gson.toJson(event_data);

                // Stored as not yet uploaded; the event is queued in the database rather than sent
                // from here.
                adapter.insertReportNotUploaded(DB_content, AppConstants.eventReportType);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * @param samplesExport Suffix appended to the file name, "-" for none.
     */
    private void exportSamplesToExcel(File directory, Workbook ew, String samplesExport)
    {
        // Writes the workbook, then shows a dialog offering share, email or close, and finally
        // queues a usage report when reporting is on. Only an IOException from opening the output
        // is caught, so if the open fails, neither the dialog nor the report happens.
        try
        {
            // Get timestamp to name experiment.
            String fileNameWithoutExt = analysisDate.replace(":", "-") + "_" + experimentName2.replace("+", "_") + "_" + getString(R.string.samples_export) + "_" + results.size();
            // A suffix of "-" adds nothing. Any other value is appended after an underscore. For
            // example, "blank" turns "..._12" into "..._12_blank", where 12 is results.size().
            fileNameWithoutExt += "-".equals(samplesExport) ? "" : "_" + samplesExport;
            // Remove any characters that are not numeric, alphabetic, dot, underscore or dash
            fileNameWithoutExt = fileNameWithoutExt.replaceAll("[^a-zA-Z0-9\\.\\-]", "_");

            File file = new File(directory + File.separator + fileNameWithoutExt + ".xls");
            // The old file is removed first so the writer starts from an empty file rather than a
            // leftover one with the same name.
            if (file.exists())
            {
                file.delete();
            }

            // The stream is handed to the writer. From here on the writer, not this method, is
            // responsible for it.
            ew.write(new FileOutputStream(directory + File.separator + fileNameWithoutExt + ".xls"));

            // This must be the same path that was just written, because both the share and email
            // actions hand this File to FileProvider.
            final File excelFile = new File(directory + File.separator + fileNameWithoutExt + ".xls");

            final Dialog dialog = new Dialog(getActivity());
            dialog.setContentView(R.layout.pdf_created_dialog);
            dialog.setCancelable(false);

            TextView message = (TextView) dialog.findViewById(R.id.titleTextView);
            message.setText(getString(R.string.csv_created, AppConstants.exportFolderName));
            final Button viewButton = (Button) dialog.findViewById(R.id.viewButton);
            viewButton.setText(R.string.send_email);
            final Button shareButton = (Button) dialog.findViewById(R.id.shareButton);
            shareButton.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    switch (event.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:
                            Button btn_down = (Button) v;
                            // The pressed look is applied on every touch, whether or not it turns
                            // out to be a tap. UP and CANCEL always clear it, so the button cannot
                            // stay tinted.
                            btn_down.getBackground().setColorFilter(AppConstants.pressedButtonColor, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            Button btn_up = (Button) v;
                            btn_up.getBackground().clearColorFilter();
                            btn_up.invalidate();
                            break;
                        default:
                            break;
                    }

                    // The gesture detector decides whether the touch counts as a tap. Returning
                    // true for every event consumes the whole stream, so no click listener on this
                    // button would ever fire.
                    if (gestureDetector.onTouchEvent(event))
                    {
                        dialog.dismiss();
                        // The authority string must match the FileProvider declared for the app,
                        // or getUriForFile throws IllegalArgumentException.
                        Uri csvUri = FileProvider.getUriForFile(context,"com.calrerio.smart_analysis_lite.provider", excelFile);
                        Intent intentShareFile = new Intent(Intent.ACTION_SEND);

                        intentShareFile.setType("application/vnd.ms-excel");
                        intentShareFile.putExtra(Intent.EXTRA_STREAM, csvUri);
                        // The read flag on the inner intent lets the chosen app open the attached
                        // file.
                        intentShareFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Intent shareIntent = Intent.createChooser(intentShareFile, getString(R.string.share_pdf));
                        // When AppConstants requires it, read and write access to the URI is
                        // granted to every activity that can handle the chooser. This covers
                        // targets that would not receive the flag from the intent.
                        if (AppConstants.needsUriPermissionGrant())
                        {
                            List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
                            for (ResolveInfo resolveInfo : resInfoList)
                            {
                                String packageName = resolveInfo.activityInfo.packageName;
                                context.grantUriPermission(packageName, csvUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            }
                        }

                        // The catch covers cases where no activity can handle the chooser, so the
                        // failure shows a toast instead of crashing the fragment.
                        try
                        {
                            startActivity(shareIntent);

                        } catch (Exception e)
                        {
                            Toast.makeText(getActivity(), R.string.pdf_open_fail, Toast.LENGTH_SHORT).show();
                        }
                    }
                    return true;
                }
            });
            viewButton.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    switch (event.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:
                            Button btn_down = (Button) v;
                            btn_down.getBackground().setColorFilter(AppConstants.pressedButtonColor, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            Button btn_up = (Button) v;
                            btn_up.getBackground().clearColorFilter();
                            btn_up.invalidate();
                            break;
                        default:
                            break;
                    }

                    if (gestureDetector.onTouchEvent(event))
                    {
                        dialog.dismiss();
                        // The last address used is loaded from preferences. It is shown in the
                        // field only if it matches the email pattern, so an empty or malformed
                        // stored value leaves the field blank.
                        String address = preferences.getString(getActivity().getString(R.string.email_address_to_send_csv_file_shared_preferences), "");
                        emailAddress = address;
                        final Dialog alertDialog = new Dialog(getActivity());
                        alertDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                        alertDialog.setContentView(R.layout.send_files_via_email_dialog);

                        final Button cancelButton = (Button) alertDialog.findViewById(R.id.cancelButton);
                        final Button sendFileButton = (Button) alertDialog.findViewById(R.id.sendEmailButton);
                        final EditText emailEdit = (EditText) alertDialog.findViewById(R.id.emailAddressEditText);
                        if (Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches())
                        {
                            emailEdit.setText(emailAddress);
                        }

                        // One listener serves both dialog buttons. Which action runs is chosen by
                        // comparing v against the two buttons.
                        View.OnTouchListener onTouchListener = new View.OnTouchListener()
                        {
                            @Override
                            public boolean onTouch(View v, MotionEvent event)
                            {
                                switch (event.getAction())
                                {
                                    case MotionEvent.ACTION_DOWN:
                                        Button btn_down = (Button) v;
                                        btn_down.getBackground().setColorFilter(AppConstants.pressedDialogButtonColor, PorterDuff.Mode.SRC_ATOP);
                                        v.invalidate();
                                        break;
                                    case MotionEvent.ACTION_UP:
                                    case MotionEvent.ACTION_CANCEL:
                                        Button btn_up = (Button) v;
                                        btn_up.getBackground().clearColorFilter();
                                        btn_up.invalidate();
                                        break;
                                    default:
                                        break;
                                }

                                if (gestureDetector.onTouchEvent(event))
                                {
                                    if (v == sendFileButton)
                                    {
                                        emailAddress = emailEdit.getText().toString();
                                        // The address is stored in preferences only after it
                                        // passes validation, so the next export never pre-fills an
                                        // invalid value.
                                        if (Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches())
                                        {
                                            SharedPreferences.Editor editor = preferences.edit();
                                            editor.putString(getString(R.string.email_address_to_send_csv_file_shared_preferences), emailAddress);
                                            editor.apply();
                                            ((HistoryExperimentResultActivity) getActivity()).hideSoftKeyboard(sendFileButton);
                                            // The email intent is posted to run after the current
                                            // touch event finishes. By the time it runs, the
                                            // dialog below has already been dismissed.
                                            mainHandler.post(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                                                    emailIntent.setType("text/plain");
                                                    // The recipient is read from the field again. At
                                                    // this point it holds the same text as emailAddress,
                                                    // which was validated above.
                                                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailEdit.getText().toString()});
                                                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.exported_files_title));
                                                    Uri csvUri = FileProvider.getUriForFile(context,"com.calrerio.smart_analysis_lite.provider", excelFile);
                                                    emailIntent.putExtra(Intent.EXTRA_STREAM, csvUri);

                                                    Intent shareIntent = Intent.createChooser(emailIntent, getString(R.string.pick_email_provider));

                                                    if (AppConstants.needsUriPermissionGrant())
                                                    {
                                                        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
                                                        for (ResolveInfo resolveInfo : resInfoList)
                                                        {
                                                            String packageName = resolveInfo.activityInfo.packageName;
                                                            context.grantUriPermission(packageName, csvUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                                        }
                                                    }

                                                    try
                                                    {
                                                        startActivity(shareIntent);
                                                    } catch (Exception e)
                                                    {
                                                        Toast.makeText(getActivity(), R.string.csv_open_fail, Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });

                                            // The dismiss is guarded and wrapped in a catch so
                                            // that a dialog whose window is already gone only logs
                                            // the problem instead of crashing.
                                            if (alertDialog.isShowing())
                                            {
                                                try
                                                {
                                                    alertDialog.dismiss();
                                                } catch (Exception e)
                                                {
                                                    e.printStackTrace();
                                                    FileLogger.logError(logTag, "Error dismissing Dialog");
                                                }
                                            }
                                        } else
                                        {
                                            // An invalid address keeps the dialog open so the user
                                            // can correct it.
                                            Toast.makeText(getActivity(), getResources().getString(R.string.error_invalid_email), Toast.LENGTH_SHORT).show();
                                        }
                                    } else if (v == cancelButton)
                                    {
                                        ((HistoryExperimentResultActivity) getActivity()).hideSoftKeyboard(cancelButton);
                                        if (alertDialog.isShowing())
                                        {
                                            try
                                            {
                                                alertDialog.dismiss();
                                            } catch (Exception e)
                                            {
                                                e.printStackTrace();
                                                FileLogger.logError(logTag, "Error dismissing Dialog");
                                            }
                                        }
                                    }
                                }
                                return true;
                            }
                        };

                        sendFileButton.setOnTouchListener(onTouchListener);
                        cancelButton.setOnTouchListener(onTouchListener);

                        // The dialog cannot be dismissed by tapping outside or pressing back. Only
                        // the two buttons close it.
                        alertDialog.setCancelable(false);
                        try
                        {
                            alertDialog.show();
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                            FileLogger.logError(logTag, "Error showing AlertDialog.");
                        }
                    }
                    return true;
                }
            });
            Button closeButton = (Button) dialog.findViewById(R.id.closeButton);
            closeButton.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    switch (event.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:
                            Button btn_down = (Button) v;
                            btn_down.getBackground().setColorFilter(AppConstants.pressedButtonColor, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            Button btn_up = (Button) v;
                            btn_up.getBackground().clearColorFilter();
                            btn_up.invalidate();
                            break;
                        default:
                            break;
                    }

                    if (gestureDetector.onTouchEvent(event))
                    {
                        // Close only dismisses the dialog. The exported file stays in the folder.
                        dialog.dismiss();
                    }
                    return true;
                }
            });

            dialog.show();

            // The usage report is built only when reports are enabled and test mode is off. It is
            // stored locally and is not sent from here.
            if (AppConstants.usageReportsEnabled && !AppConstants.testMode)
            {
                String uuid = adapter.getUser().getUuid();
                String productSn = preferences.getString(getString(R.string.product_sn_shared_pref), "");
                ArrayList<String> currentAnalysisTypeArray = new ArrayList<>();
                if (!"".equals(currentAnalysisTypes))
                {
                    // currentAnalysisTypes is expected as "name:bool" entries separated by "|",
                    // for example "color:true|ph:false". Every entry needs a ":" or indexing [1]
                    // throws. Only names whose flag parses as true are kept.
                    for (int i = 0; i < currentAnalysisTypes.split("\\|").length; i++)
                    {
                        if (Boolean.parseBoolean(currentAnalysisTypes.split("\\|")[i].split(":")[1]))
                        {
                            currentAnalysisTypeArray.add(currentAnalysisTypes.split("\\|")[i].split(":")[0]);
                        }
                    }
                }
                // For colour or CIE Lab analyses, the session is keyed on the reference spectrum
                // record. Otherwise it is keyed on the sample spectrum record. The first matching
                // record wins.
                boolean isColor = currentAnalysisTypeArray.contains("color") || currentAnalysisTypeArray.contains("cielab");
                SampleRecord sample = null;
                for (SampleRecord sampleRecord : samples)
                {
                    if (isColor)
                    {
                        if (AesCrypto.refSpectrumType.equals(sampleRecord.getX()))
                        {
                            sample = sampleRecord;
                            break;
                        }
                    } else
                    {
                        if (AesCrypto.sampleSpectrumType.equals(sampleRecord.getX()))
                        {
                            sample = sampleRecord;
                            break;
                        }
                    }
                }

                // If no record matches, the timestamp is -1, so the session id still has three
                // parts.
                long timestamp = sample != null ? sample.getRefAcquisitionTimestamp() : -1;

                // For example, serial "SN1", uuid "u" and timestamp 5 give "SN1_u_5". An empty
                // serial gives "NOTAVAILABLE_u_5".
                String sessionId = (productSn.equals("") ? "NOTAVAILABLE" : productSn) + "_" + uuid + "_" + timestamp;
                long timeUtc = System.currentTimeMillis();
                // The local time adds the zone's offset at this instant, in milliseconds.
                long timeLocal = timeUtc + TimeZone.getDefault().getOffset(timeUtc);

                JsonObject event = new JsonObject();
                event.addProperty("session_id", sessionId);
                event.addProperty("serial", productSn);
                event.addProperty("uuid", uuid);
                event.addProperty("time_utc", timeUtc);
                event.addProperty("time_local", timeLocal);
                event.addProperty("kind", "WINE");
                event.addProperty("event_type", "EXPORTED_EXCEL");
                event.addProperty("event_data", "n.a.");

                JsonObject outerEvent = new JsonObject();
                outerEvent.add("event", event);

                String json = gson.toJson(outerEvent);
                // The report is queued in the database as not yet uploaded, tagged with the usage
                // report type.
                adapter.insertReportNotUploaded(json, AppConstants.usageReportType);

            }
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Method that lays out the top table based on the user selected analysis types.
     *
     * @param numberOfAnalyses Number of analysis types (i.e. number of columns) this experiments
     *                         needs to hold.
     */
    final void layoutTopTable(int numberOfAnalyses)
    {
        switch (numberOfAnalyses)
        {
            case 1:
                {
                    // With a single analysis, three fixed columns share the width, and the first
                    // column gets twice the remainder half. For example, with screenWidth 1080 and
                    // columnWidth 200: (1080 - 56 - 600) / 2 = 212, so the width is 424.
                    int lastTableWidth = (screenWidth - 56 - columnWidth * 3) / 2;
                    // Iterate throw all of the rows.
                    for (int row = 0; row < colorTable.getChildCount(); row++)
                    {
                        TableRow tableRow = (TableRow) colorTable.getChildAt(row);

                        // If we're dealing with the headers and sub-headers row.
                        if (row == 0)
                        {
                            // First header column.
                            View headerLayout = tableRow.getChildAt(0);
                            // Get width and the copy it to the sub-header columns.
                            ViewGroup.LayoutParams headerParams = headerLayout.getLayoutParams();
                            // Row 0 is the header row. Its first child is sized directly.
                            headerParams.width = lastTableWidth * 2;
                            headerLayout.setLayoutParams(headerParams);
                        }
                        // Else we're dealing with all of the other content rows.
                        else
                        {
                            // Get the first column view.
                            View firstView = ((LinearLayout) tableRow.getChildAt(0)).getChildAt(0);
                            // Get the second column with the scrollable data.
                            View secondView = ((LinearLayout) tableRow.getChildAt(0)).getChildAt(1);

                            // Get width and the copy it to the sub-header columns.
                            ViewGroup.LayoutParams headerParams = firstView.getLayoutParams();
                            headerParams.width = lastTableWidth * 2;
                            firstView.setLayoutParams(headerParams);
                            // Both views receive the same LayoutParams object, so they always end
                            // up with the same width.
                            secondView.setLayoutParams(headerParams);
                        }
                        // Show the first set of sub-columns, hide the second.
                        tableRow.getChildAt(1).setVisibility(View.VISIBLE);
                        tableRow.getChildAt(2).setVisibility(View.VISIBLE);
                        tableRow.getChildAt(3).setVisibility(View.VISIBLE);
                        // Every row must have at least six children, because children 1 to 5 are
                        // toggled by index.
                        tableRow.getChildAt(4).setVisibility(View.GONE);
                        tableRow.getChildAt(5).setVisibility(View.GONE);
                    }
                }
                break;
            case 2:
                // Only layout with two analyses.
                {
                    // With two analyses, two fixed columns are subtracted. For example, (1080 - 56
                    // - 400) / 2 = 312, so the width is 624.
                    int lastTableWidth = (screenWidth - 56 - columnWidth * 2) / 2;
                    // Iterate throw all of the rows.
                    for (int row = 0; row < colorTable.getChildCount(); row++)
                    {
                        TableRow tableRow = (TableRow) colorTable.getChildAt(row);

                        // If we're dealing with the headers and sub-headers row.
                        if (row == 0)
                        {
                            // First header column.
                            View headerLayout = tableRow.getChildAt(0);
                            // Get width and the copy it to the sub-header columns.
                            ViewGroup.LayoutParams headerParams = headerLayout.getLayoutParams();
                            headerParams.width = lastTableWidth * 2;
                            headerLayout.setLayoutParams(headerParams);
                        }
                        // Else we're dealing with all of the other content rows.
                        else
                        {
                            // Get the first column view.
                            // Get the second column with the scrollable data.
                            View firstView = ((LinearLayout) tableRow.getChildAt(0)).getChildAt(0);
                            View secondView = ((LinearLayout) tableRow.getChildAt(0)).getChildAt(1);

                            // Get width and the copy it to the sub-header columns.
                            ViewGroup.LayoutParams headerParams = firstView.getLayoutParams();
                            headerParams.width = lastTableWidth * 2;
                            firstView.setLayoutParams(headerParams);
                            secondView.setLayoutParams(headerParams);
                        }

                        // Hide the first set of sub-columns, show the second.
                        tableRow.getChildAt(1).setVisibility(View.GONE);
                        tableRow.getChildAt(2).setVisibility(View.GONE);
                        tableRow.getChildAt(3).setVisibility(View.GONE);
                        tableRow.getChildAt(4).setVisibility(View.VISIBLE);
                        tableRow.getChildAt(5).setVisibility(View.VISIBLE);
                    }
                }
                // Any count other than 1 or 2 leaves the table as it is.
                break;
        }
    }

    /**
     * Method that lays out the bottom table based on the user selected analysis types.
     *
     * @param numGauges Number of analyses types (i.e. number of columns) this experiments needs to hold.
     */
    final void layoutBottomTable(int numGauges)
    {
        switch (numGauges)
        {
            case 2:
                // Calculate the bottom table column dimension.
                int lastTableWidth = (screenWidth - 56 - columnWidth * 4) / 2;

                // Iterate throw all of the rows.
                for (int row = 0; row < bottomTable.getChildCount(); row++)
                {
                    TableRow tableRow = (TableRow) bottomTable.getChildAt(row);

                    // If we're dealing with the headers and sub-headers row.
                    if (row == 0)
                    {
                        // First header column.
                        View headerLayout = tableRow.getChildAt(0);
                        // Get width and the copy it to the sub-header columns.
                        ViewGroup.LayoutParams headerParams = headerLayout.getLayoutParams();
                        headerParams.width = lastTableWidth * 2;
                        headerLayout.setLayoutParams(headerParams);

                    }
                    // Else we're dealing with all of the other content rows.
                    else
                    {
                        // Get the first column view.
                        View firstView = ((LinearLayout) ((LinearLayout) tableRow.getChildAt(0)).getChildAt(0)).getChildAt(1);
                        // Get the second column with the scrollable data.
                        View secondView = ((LinearLayout) tableRow.getChildAt(0)).getChildAt(1);

                        ViewGroup.LayoutParams params = firstView.getLayoutParams();
                        // The first view is narrowed by 40 dp converted to pixels. For example,
                        // with density 2.75: 224 - 110 = 114.
                        params.width = (int) (lastTableWidth * 2 - 40 * density);
                        firstView.setLayoutParams(params);

                        ViewGroup.LayoutParams secondParams = secondView.getLayoutParams();
                        secondParams.width = lastTableWidth * 2;
                        secondView.setLayoutParams(secondParams);
                    }
                    // For two gauges, children 1, 2, 5 and 6 are shown and children 3 and 4 are
                    // hidden. Each row needs at least seven children.
                    tableRow.getChildAt(1).setVisibility(View.VISIBLE);
                    tableRow.getChildAt(2).setVisibility(View.VISIBLE);
                    tableRow.getChildAt(3).setVisibility(View.GONE);
                    tableRow.getChildAt(4).setVisibility(View.GONE);
                    tableRow.getChildAt(5).setVisibility(View.VISIBLE);
                    tableRow.getChildAt(6).setVisibility(View.VISIBLE);
                }
                break;
            case 1:
                // Calculate the bottom table column dimension.
                lastTableWidth = (screenWidth - 56 - columnWidth * 4) / 2;

                // Iterate throw all of the rows.
                for (int row = 0; row < bottomTable.getChildCount(); row++)
                {
                    TableRow tableRow = (TableRow) bottomTable.getChildAt(row);

                    // If we're dealing with the headers and sub-headers row.
                    if (row == 0)
                    {
                        // First header column.
                        View headerLayout = tableRow.getChildAt(0);
                        // Get width and the copy it to the sub-header columns.
                        ViewGroup.LayoutParams headerParams = headerLayout.getLayoutParams();
                        headerParams.width = lastTableWidth * 2;
                        headerLayout.setLayoutParams(headerParams);

                    }
                    // Else we're dealing with all of the other content rows.
                    else
                    {
                        // Get the first column view.
                        View firstView = ((LinearLayout) ((LinearLayout) tableRow.getChildAt(0)).getChildAt(0)).getChildAt(1);
                        // Get the second column with the scrollable data.
                        View secondView = ((LinearLayout) tableRow.getChildAt(0)).getChildAt(1);

                        ViewGroup.LayoutParams params = firstView.getLayoutParams();
                        params.width = (int) (lastTableWidth * 2 - 40 * density);
                        firstView.setLayoutParams(params);

                        ViewGroup.LayoutParams secondParams = secondView.getLayoutParams();
                        secondParams.width = lastTableWidth * 2;
                        secondView.setLayoutParams(secondParams);
                    }

                    // For one gauge, children 1 to 4 are shown and children 5 and 6 are hidden.
                    tableRow.getChildAt(1).setVisibility(View.VISIBLE);
                    tableRow.getChildAt(2).setVisibility(View.VISIBLE);
                    tableRow.getChildAt(3).setVisibility(View.VISIBLE);
                    tableRow.getChildAt(4).setVisibility(View.VISIBLE);
                    tableRow.getChildAt(5).setVisibility(View.GONE);
                    tableRow.getChildAt(6).setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // This must run before any WebView in the process is created. It lets the full-screen
        // chart page be drawn whole rather than only its visible part.
        if (AppConstants.fullScreenWebViewMode) {
            WebView.enableSlowWholeDocumentDraw();
        }
        View view = inflater.inflate(R.layout.history_experiment_result_fragment, container, false);
        context = getActivity();
        density = this.getResources().getDisplayMetrics().density;
        labelTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf");
        gestureDetector = new GestureDetector(getActivity(), new TapConsumingGestureListener());

        adapter = new MainDbDataSource(getActivity());
        preferences = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        emptyText = (TextView) view.findViewById(R.id.pleaseWaitTV);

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
            lowerBound = (float) Math.floor(AppConstants.getRangeValues(context).get(0));
            upperBound = (float) Math.ceil(AppConstants.getRangeValues(context).get(AppConstants.getRangeValues(context).size() - 1));
        }

        cielabWebViewTitle = (TextView) view.findViewById(R.id.cielab_webview_analysis_title);

        self = this;

        Bundle extras = this.getArguments();
        analysisId = extras.getLong("analysisIdInTheDatabase");
        experimentName2 = extras.getString("experimentName");
        analysisDate = extras.getString("date");
        emptyHint = extras.getString("username");
        analysisType = extras.getInt("analysisType");
        startTime = extras.getLong("composerExperimentId");
        calibrationName = extras.getString("composerExperimentJson");
        // -1 marks a result that has no experiment result id, because getLong returns this default
        // when the key is absent.
        experimentResultId = extras.getLong("experimentResultId", -1L);
        currentAnalysisTypes = extras.getString("currentAnalysisTypes");
        exposureTime = extras.getFloat("lambda");
        contentText = extras.getString("experimentMethodId");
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
        executionName = extras.getString("filesFolder");
        analysisName = extras.getString("analysisNameProvidedByTheUser");
        calibrationFunctionGrade = extras.getInt("calibrationFunctionGrade");
        calibrationFunctionParameters = extras.getString("calibrationFunctionParameters");
        analysisStepsStateForBackup = extras.getString("analysisStepsStateForBackup");
        numericalAnalysisJson = extras.getString("numericalAnalysisJson");
        qrCodeContent = extras.getString("qrCodeContent");
        cloudAnalysisId = extras.getString("analysisIdOnCloud");
        smartRingTestQr = extras.getString("smartRingTestQR");
        cloudId = extras.getString("finalResults");
        createdTime = extras.getLong("kineticsAnalysisTimeInterval");
        kineticsTotalDuration = extras.getLong("kineticsAnalysisTotalDuration");
        analysisMode = extras.getString("colExecution");
        batchName = extras.getString("colFormat");
        colContainerName = extras.getString("colContainerName");
        colContainerKind = extras.getString("colContainerKind");
        colContainerVolume = extras.getString("colContainerVolume");
        colContainerMaterial = extras.getString("colContainerMaterial");
        apiKey = extras.getString("colContainerFillingDate");
        categoryName = extras.getString("colContentState");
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
        analysisFlags = extras.getInt("updateResultInDatabaseBackupMicroservice");

        // The bundle must supply "kitType", because equals is called on it directly. For the total
        // acidity kit, the unit passed in is replaced by the one chosen in the current user's
        // settings.
        if (kitType.equals(AppConstants.totalAcidityKitType)) {
            // The settings key is the kit type followed by "_1". The first "measure_units" entry
            // that has this key decides the unit.
            String code = AppConstants.totalAcidityKitType + "_1";
            Session session = adapter.getCurrentSession();
            String settings = adapter.getUserById(session.getmUserId()).getSettings();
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
            titleText.setText(experimentName2);
        } else {
            JsonObject numericalAnalysisJsonObject = numericalAnalysisJsonElement.getAsJsonObject();
            String flowId = numericalAnalysisJsonObject.getAsJsonPrimitive("flow_id").getAsString();
            String flowJson = AppConstants.getFlowJson(flowId);
            // "{}" from getFlowJson means the flow id is unknown, so the experiment name is used.
            if ("{}".equals(flowJson)) {
                titleText.setText(experimentName2);
            } else {
                try {
                    JsonObject flowJsonObject = new JsonParser().parse(flowJson).getAsJsonObject();
                    String analysisTitle = flowJsonObject.getAsJsonPrimitive("analysis_title").getAsString();
                    // "analysis_title" holds the name of a string resource that is resolved at run
                    // time. An unknown name gives identifier 0, and getString then throws. The
                    // catch below turns that into the experiment-name fallback.
                    titleText.setText(getString(getResources().getIdentifier(analysisTitle, "string", getActivity().getPackageName())));
                } catch (Exception e) {
                    e.printStackTrace();
                    titleText.setText(experimentName2);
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

        chartToggleButton = (ImageButton) view.findViewById(R.id.saveCielabChartAsPngButton);
        chartToggleButton.setOnTouchListener(new View.OnTouchListener() {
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

        secondActionButton = (ImageButton) view.findViewById(R.id.zoomCielabChartAsPngButton);
        previousButton = (ImageButton) view.findViewById(R.id.previousChartButton);
        fourthActionButton = (ImageButton) view.findViewById(R.id.nextChartButton);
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
                                Toast.makeText(getActivity().getApplicationContext(), R.string.please_wait_rendering_chart, Toast.LENGTH_LONG).show();
                            }
                        } else { checkStoragePermission(); }
                    } else { checkStoragePermission(); }
                }
                return true;
            }
        });

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        chartContainer2 = (RelativeLayout) view.findViewById(R.id.graphContainerFL);
        colorTitleText = (TextView) view.findViewById(R.id.wine_color_title);
        cielabAnalysisTitle = (TextView) view.findViewById(R.id.cielab_analysis_title);
        chartSection = (LinearLayout) view.findViewById(R.id.ChromaHueAndBrightnessRepresentation);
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
                    colorTableConfigButton1.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rounded_corners_button));
                    colorTableConfigButton2.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rounded_corners_button_grey));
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
                    colorTableConfigButton1.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rounded_corners_button_grey));
                    colorTableConfigButton2.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rounded_corners_button));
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
                    labConfigButton1.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rounded_corners_button));
                    labConfigButton2.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rounded_corners_button_grey));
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
                    labConfigButton1.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rounded_corners_button_grey));
                    labConfigButton2.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rounded_corners_button));
                    applyColumnMode(2);
                }
                return true;
            }
        });
        deltaERefTitle = (TextView) view.findViewById(R.id.deltaEtableContainerTitle);
        bottomTable = (TableLayout) view.findViewById(R.id.deltaEtableContainer);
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
                    deltaEConfigButton1.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rounded_corners_button));
                    deltaEConfigButton2.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rounded_corners_button_grey));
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
                    deltaEConfigButton1.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rounded_corners_button_grey));
                    deltaEConfigButton2.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rounded_corners_button));
                    layoutBottomTable(2);
                }
                return true;
            }
        });
        chartContainer = (LinearLayout) view.findViewById(R.id.deltaEtableRefExplanation);
        measurementsRecycler = (RecyclerView) view.findViewById(R.id.rvReadSampleSampleList);
        tableContainerOuter = (LinearLayout) view.findViewById(R.id.tableContainerLLOuter);
        tableContainerOuter2 = (LinearLayout) view.findViewById(R.id.tableContainerLLOuter2);
        tableContainerOuter3 = (LinearLayout) view.findViewById(R.id.tableContainerLLOuter3);
        cielabSectionDivider = view.findViewById(R.id.line1);
        deltaEDivider = view.findViewById(R.id.line2);
        centerDivider = view.findViewById(R.id.line3);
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
        layoutManager.setGapStrategy(0);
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
        bottomLayout2 = (LinearLayout) view.findViewById(R.id.progressBarContainer);
        loadingBar = (ProgressBar) view.findViewById(R.id.webViewProgressBar);
        cielabWebViewContainer = (LinearLayout) view.findViewById(R.id.cielabWebViewContainer);
        cielabWebViewLayout = (RelativeLayout) view.findViewById(R.id.cielabWebViewContainerRL);
        backArrow = (ImageButton) view.findViewById(R.id.resetCircleCanvas);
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
            if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            }
            cielabWebViewLayout.getLayoutParams().width = screenWidth;
            cielabWebViewLayout.getLayoutParams().height = screenHeight - actionBarHeight;
            webView.getLayoutParams().width = screenWidth;
            webView.getLayoutParams().height = screenHeight - actionBarHeight;
            tableContainerOuter.setVisibility(View.GONE);
            tableContainerOuter2.setVisibility(View.GONE);
            tableContainerOuter3.setVisibility(View.GONE);
            chartSection.setVisibility(View.GONE);
            secondActionButton.setVisibility(View.GONE);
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

    /**
     * Shows a notice when the storage permission was denied
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2: {

                // If request is cancelled, the result arrays are empty.
                // Check if permission is granted or not
                if (grantResults.length <= 0
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED) {

                    // permission denied
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                            .setMessage(getActivity().getResources().getString(R.string.write_storage_permission_for_pdf))
                            .setPositiveButton(getActivity().getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).create().show();

                }

                break;
            }
        }
    }

    public void exportResults() {

        /*
         * ANALYSIS NAME COLUMN
         */
        String colAN;

        if (!"".equals(analysisName)) {
            colAN = analysisName;
        } else {
            colAN = "-";
        }

        /*
         * LOCATION COLUMN
         */
        String colVint;

        if (!"".equals(locationDescription)) {
            colVint = locationDescription;
        } else {
            colVint = "-";
        }

        Workbook wb = new HSSFWorkbook();

        /*
         * SHEET
         */
        Sheet sheet = wb.createSheet(WorkbookUtil.createSafeSheetName(experimentName2));

        if (analysisModes.indexOf("numerical") != -1) {
            wb.createFont().setBold(true);
            int i;

            /* TITLES */
            Row row = sheet.createRow(0);

            row.createCell(0).setCellValue(getString(R.string.location_description));
            row.createCell(1).setCellValue(getString(R.string.exp_name));
            row.createCell(2).setCellValue(getString(R.string.filter_date));
            row.createCell(3).setCellValue(getString(R.string.filter_parameter));
            row.createCell(4).setCellValue(getString(R.string.id));
            row.createCell(5).setCellValue(getString(R.string.sample_name));
            row.createCell(6).setCellValue(getString(R.string.result));
            row.createCell(7).setCellValue(getString(R.string.measure_unit));
            row.createCell(8).setCellValue(getString(R.string.dilution_factor));
            row.createCell(9).setCellValue(getString(R.string.numerical_analysis_mode));
            row.createCell(10).setCellValue(getString(R.string.analysis_batch));
            row.createCell(11).setCellValue(getString(R.string.box_csv_xls));
            row.createCell(12).setCellValue(getString(R.string.best_before_csv_xls));


            /* RESULTS */
            String result;

            if (results != null) {

                for (i = 0; i < results.size(); i++) {

                    // Start from the unscaled thresholds; they stay in force when the dilution is
                    // "-" or cannot be parsed as a float.
                    float upperThresholdToBeChecked = upperThreshold;
                    float lowerThresholdToBeChecked = lowerThreshold;
                    if(!"-".equals(results.get(i).getDescription())) {

                        // Thresholds scale with the dilution factor
                        try {
                                // Both bounds are multiplied by the same factor. For example, an
                                // upper threshold of 10 with a dilution of "2.5" gives 25. If
                                // parsing fails, the exception is caught and the unscaled values
                                // stay in force.
                                upperThresholdToBeChecked = upperThreshold * Float.parseFloat(results.get(i).getDescription());
                                lowerThresholdToBeChecked = lowerThreshold * Float.parseFloat(results.get(i).getDescription());

                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                    // A result above the scaled upper bound is exported as a text message carrying
                    // that bound, not as a number. The result string is parsed here without a
                    // guard, so a non-numeric result throws out of the whole export.
                    if (Float.compare(upperThresholdToBeChecked, Float.parseFloat(results.get(i).getLabel())) < 0) {

                        FileLogger.logError(logTag, "THRESHOLDS_TEST upperThreshold = " + upperThreshold +
                        " ; dilution = " + results.get(i).getDescription() + " ; upperThresholdToBeChecked = " + upperThresholdToBeChecked +
                        " ; result = " + results.get(i).getLabel() + " is bigger [ERROR]");
                        result = getString(R.string.x_bigger_up_threshold_text, "" + upperThresholdToBeChecked);
                    } else {
                        // Only results that are not above the upper bound reach this check, so a
                        // value outside both bounds is always reported as too big.
                        if (Float.compare(lowerThresholdToBeChecked, Float.parseFloat(results.get(i).getLabel())) > 0) {

                            //result's values are smaller than lower threshold
                            FileLogger.logError(logTag, "THRESHOLDS_TEST upperThreshold = " + upperThreshold +
                            " ; dilution = " + results.get(i).getDescription() + " ; upperThresholdToBeChecked = " + upperThresholdToBeChecked +
                            " ; lowerThresholdToBeChecked = " + lowerThresholdToBeChecked + " ; " +
                            "result = " + results.get(i).getLabel() + " is between thresholds [OK]");
                            result = getString(R.string.x_smaller_low_threshold_text, "" + lowerThresholdToBeChecked);

                        } else {

                            FileLogger.logError(logTag, "THRESHOLDS_TEST upperThreshold = " + upperThreshold +
                            " ; lowerThreshold = " + lowerThreshold + " ; dilution = " + results.get(i).getDescription() +
                            " ; upperThresholdToBeChecked = " + upperThresholdToBeChecked + " ; " +
                            "lowerThresholdToBeChecked = " + lowerThresholdToBeChecked + " ; " +
                            "result = " + results.get(i).getLabel() + " is between thresholds [OK]");
                            // Results within the bounds get mg/l rounding when either the unit
                            // text matches case-insensitively or the kit type is the mg-per-litre
                            // kit. Every other unit gets two-decimal rounding.
                            if((measureUnit.equalsIgnoreCase("mg/l") || kitType.equals(AppConstants.mgPerLiterKitType))) {
                                result = AppConstants.roundMgPerLiter(Float.parseFloat(results.get(i).getLabel())) + "";

                            }else{
                                result = AppConstants.roundTwoDecimals(Float.parseFloat(results.get(i).getLabel())) + "";

                                // Pad a single decimal to two decimals
                                String result2 = result.split("\\.")[1];
                                if (result2.length() == 1) {
                                    result += "0";
                                }
                            }
                        }
                    }

                    // Each data row goes one below the current last row, so rows stack under the
                    // title row in the order of results.
                    row = sheet.createRow(sheet.getLastRowNum() + 1);
                    row.createCell(0).setCellValue(colVint);                                                        //A Location
                    row.createCell(1).setCellValue(colAN);                                                          //B AnName
                    row.createCell(2).setCellValue(dateText);                                                       //C Date
                    row.createCell(3).setCellValue(experimentName2);                                                //D Exp name
                    row.createCell(4).setCellValue(results.get(i).getSecondaryName());                                         //E ID
                    row.createCell(5).setCellValue(results.get(i).getPrimaryName());                                 //F SampleName
                    row.createCell(6).setCellValue(result);                                                         //G Result
                    row.createCell(7).setCellValue(measureUnit);                                                    //H Measure unit
                    row.createCell(8).setCellValue(results.get(i).getDescription());                                   //I Dilution factor
                    // Only the exact mode "P" is labelled parallel; any other value, including a
                    // differently cased one, is labelled single.
                    row.createCell(9).setCellValue(analysisMode.equals("P") ? getString(R.string.numerical_parallel_mode) : getString(R.string.numerical_single_mode));     //J Analysis mode
                    row.createCell(10).setCellValue(analysisBatch);                                                 //K Analysis batch
                    row.createCell(11).setCellValue(box);                                                           //L Box
                    // Only the part before the first space is kept. For example, "2030-01-01
                    // 00:00" becomes "2030-01-01".
                    row.createCell(12).setCellValue(bestBefore.split(" ")[0]);                                      //M Best before

                    /*
                     * SAMPLE TAGS
                     */
                    for (int l = 0; l < results.get(i).getEntries().size(); l++) {
                        SampleTag sampleTag = (SampleTag) results.get(i).getEntries().get(l);
                        row.createCell(13 + l).setCellValue(sampleTag.getValue());
                    }

                }
            }

        } else {
            int i;

            /* TITLES */
            Row row = sheet.createRow(0);

            row.createCell(0).setCellValue(getString(R.string.location_description));
            row.createCell(1).setCellValue(getString(R.string.exp_name));
            row.createCell(2).setCellValue(getString(R.string.filter_date));
            row.createCell(3).setCellValue(getString(R.string.filter_parameter));
            row.createCell(4).setCellValue(getString(R.string.id));
            row.createCell(5).setCellValue(getString(R.string.sample_name));
            // These fixed header texts are not localised. The spectral and CIELAB columns keep the
            // same labels in every language.
            row.createCell(6).setCellValue("A420");
            row.createCell(7).setCellValue("A520");
            row.createCell(8).setCellValue("A620");
            row.createCell(9).setCellValue(getString(R.string.intensity));
            row.createCell(10).setCellValue(getString(R.string.tone));
            row.createCell(11).setCellValue("Chroma");
            row.createCell(12).setCellValue("Hue (°)");
            row.createCell(13).setCellValue("L");
            row.createCell(14).setCellValue("a");
            row.createCell(15).setCellValue("b");
            row.createCell(16).setCellValue(getString(R.string.optical_path));

            if (results != null) {

                for (i = 0; i < results.size(); i++) {

                    row = sheet.createRow(sheet.getLastRowNum() + 1);

                    row.createCell(0).setCellValue(colVint);                                                    //A Location
                    row.createCell(1).setCellValue(colAN);                                                      //B AnName
                    row.createCell(2).setCellValue(dateText);                                                   //C Date
                    row.createCell(3).setCellValue(experimentName2);                                            //D Exp name
                    row.createCell(4).setCellValue(results.get(i).getSecondaryName());                                     //E ID
                    row.createCell(5).setCellValue(results.get(i).getPrimaryName());                             //F SampleName
                    row.createCell(6).setCellValue(results.get(i).getStartValue());
                    row.createCell(7).setCellValue(results.get(i).getEndValue());
                    row.createCell(8).setCellValue(results.get(i).getMinValue());
                    row.createCell(9).setCellValue(results.get(i).getTickStep());
                    row.createCell(10).setCellValue(results.get(i).getUnit());
                    row.createCell(11).setCellValue(results.get(i).getColorName());
                    // Hue is the only colour value that is reformatted: it is converted and
                    // rounded before export. All other colour columns are written exactly as
                    // stored.
                    row.createCell(12).setCellValue(AppConstants.roundTwoDecimals(AppConstants.convertHue(Float.parseFloat(results.get(i).getTitle()))) + "");
                    row.createCell(13).setCellValue(results.get(i).getSubtitle());
                    row.createCell(14).setCellValue(results.get(i).getHeader());
                    row.createCell(15).setCellValue(results.get(i).getFooter());
                    row.createCell(16).setCellValue(results.get(i).getCaption());

                    /*
                     * SAMPLE TAGS
                     */
                    for (int l = 0; l < results.get(i).getEntries().size(); l++) {
                        SampleTag sampleTag = (SampleTag) results.get(i).getEntries().get(l);
                        // Tag columns start at index 17, right after the last fixed column
                        // (optical path at index 16).
                        row.createCell(17 + l).setCellValue(sampleTag.getValue());
                    }
                }
            }

            // Embed the chart snapshots below the data rows
            if (AppConstants.showWebViewChart) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                Bitmap bm_1 = createViewBitmap(webView);
                bm_1.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                byte[] byteArray = stream.toByteArray();


                // The returned index identifies the stored picture and is what the drawing anchor
                // refers to below.
                int webviewImg = wb.addPicture(byteArray, Workbook.PICTURE_TYPE_JPEG);

                CreationHelper anchor = wb.getCreationHelper();
                Drawing<?> wsheet = sheet.createDrawingPatriarch();
                ClientAnchor anchordata = anchor.createClientAnchor();
                anchordata.setCol1(0);
                anchordata.setCol2(10);
                anchordata.setRow1(sheet.getLastRowNum() + 2);
                anchordata.setRow2(sheet.getLastRowNum() + 30);
                anchordata.setAnchorType(ClientAnchor.AnchorType.byId(3));
                wsheet.createPicture(anchordata, webviewImg);
            } else {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Without the web chart, two views are captured separately and placed side by side
                // on the same rows, the bottom panel on the left and the chart host on the right.
                Bitmap bm_1 = AppConstants.getViewBitmap(brightnessContainer);
                bm_1.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                byte[] byteArray = stream.toByteArray();

                ByteArrayOutputStream stream2 = new ByteArrayOutputStream();
                bm_1 = AppConstants.getViewBitmap(circleContainer);
                bm_1.compress(Bitmap.CompressFormat.JPEG, 100, stream2);
                byte[] byteArray2 = stream2.toByteArray();

                int leftPanelImg = wb.addPicture(byteArray, Workbook.PICTURE_TYPE_JPEG);

                CreationHelper anchor = wb.getCreationHelper();
                Drawing<?> wsheet = sheet.createDrawingPatriarch();
                ClientAnchor anchordata = anchor.createClientAnchor();
                anchordata.setCol1(0);
                anchordata.setCol2(1);
                anchordata.setRow1(sheet.getLastRowNum() + 2);
                anchordata.setRow2(sheet.getLastRowNum() + 30);
                anchordata.setAnchorType(ClientAnchor.AnchorType.byId(3));
                wsheet.createPicture(anchordata, leftPanelImg);

                int rightPanelImg = wb.addPicture(byteArray2, Workbook.PICTURE_TYPE_JPEG);

                anchor = wb.getCreationHelper();
                wsheet = sheet.createDrawingPatriarch();
                anchordata = anchor.createClientAnchor();
                // The right image's start column (2) overlaps the left image's column span (0 to
                // 1). Changing either pair of column values shifts both images.
                anchordata.setCol1(2);
                anchordata.setCol2(9);
                anchordata.setRow1(sheet.getLastRowNum() + 2);
                anchordata.setRow2(sheet.getLastRowNum() + 30);
                anchordata.setAnchorType(ClientAnchor.AnchorType.byId(3));
                wsheet.createPicture(anchordata, rightPanelImg);
            }
        }

        // The export folder is created on demand. The result of mkdirs is not checked, so a
        // failure only shows up when the file is written.
        File folder = new File(AppConstants.storageRoot + AppConstants.exportFolder);
        if (!folder.exists()) {
            folder.mkdirs();
        }

        exportSamplesToExcel(folder, wb, colAN);
    }

    public void checkStoragePermission() {

        final String[] PERMISSIONS_STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

        // When scoped storage applies, no runtime storage permission is requested and the export
        // starts at once.
        if (!AppConstants.hasScopedStorage()) {

            // Check permission to access external storage
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                startExport();

            }else {
                // ask for granting permission
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.read_and_write_storage_permission);

                builder.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // request permissions
                        self.requestPermissions(PERMISSIONS_STORAGE, 2);

                    }
                });

                builder.show();
            }
        }else{

            startExport();

        }
    }

    public void startExport() {
        // A new single-thread executor is made on every call and shut down right after the task is
        // queued. The queued task still runs, and the thread then ends.
        ExecutorService es = Executors.newSingleThreadExecutor();

        // The progress dialog is posted to the main thread so it is shown while the background
        // work runs. onExportFinished dismisses it.
        mainHandler.post(() -> showProgress());

        es.execute(() -> refreshAfterPdf());

        es.shutdown();
    }

    @Override
    public void onExportFinished() {
        // This signals the page inside the web view that export is done. The call is not posted,
        // so this callback is expected to run on the main thread.
        webView.loadUrl("javascript:finishedExportingToPdf()");

        mainHandler.post(new Runnable() {

            @Override
            public void run() {

                try {
                    // Dismissal is wrapped because the dialog may be null or no longer attached
                    // when the export ends. Any failure is only printed.
                    progressDialog3.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        Toast.makeText(getActivity(), getString(R.string.csv_created, AppConstants.exportFileName), Toast.LENGTH_LONG).show();
    }

    /**
     * The constructor starts work itself. It posts dialog setup to the main looper and runs
     * loadResults on a single background thread, so the two are not ordered relative to each
     * other. shutdown only stops new tasks; the submitted load still runs to completion.
     *
     * Builds the dialog, the series colours and the chart for the enclosing fragment, reading and
     * writing its fields.
     *
     * Turns the stored spectra in samples into absorbance groups, chart rows, tag views and CIELAB
     * values. It fills the outer class's lists and appends to them without clearing them first.
     */
    class AbsorbanceCalculator {
        final HistoryExperimentResultFragment fragment = HistoryExperimentResultFragment.this;
        ProgressDialog progressDialog;

        public AbsorbanceCalculator() {

            ExecutorService executor = Executors.newSingleThreadExecutor();

            // Prepares the dialog on the main thread
            mainHandler.post(() -> initDialog());

            // Loads the results on a background thread
            executor.execute(() -> loadResults());

            executor.shutdown();
        }

        /**
         * Each entry of chartRowList needs matching entries at the same index in sampleNames and
         * colors. The axis extremes are kept in fragment fields, so they widen across all series
         * and never shrink between calls.
         */
        private void buildChart(ArrayList<ReadingSeries> chartRowList, ArrayList<String> sampleNames) {
            ArrayList<String> xAxisLabels = new ArrayList<>();
            ArrayList<z2.e_2> allRows = new ArrayList<>();
            for (int i = 0; i<chartRowList.size(); i++) {
                ArrayList<Float> wavelengths = AppConstants.getWavelengths(context);
                ArrayList<v2.i_2> channelValues = new ArrayList<>();
                ArrayList<Float> secondValues = chartRowList.get(i).getSecondValues();

                // Values are aligned to the wavelengths only when there are at least two;
                // otherwise both lists are used as they are.
                if (secondValues.size() >= 2) {
                    ArrayList<Float>[] alignedValues = AppConstants.alignValues(wavelengths, secondValues);
                    wavelengths = alignedValues[0];
                    secondValues = alignedValues[1];
                }
                ArrayList<Float> finalSecondValues = secondValues;
                ArrayList<Float> finalWavelengths = wavelengths;
                // With bounds enabled, only points whose wavelength falls inside the stored lower
                // and upper bounds are kept. Both ends are included, and the defaults apply when
                // no preference is stored.
                if (AppConstants.boundsEnabled) {
                    finalSecondValues = new ArrayList<>();
                    finalWavelengths = new ArrayList<>();

                    for (int j = 0; j < wavelengths.size(); j++) {
                        float value = wavelengths.get(j);
                        if (value
                                >= preferences.getFloat(
                                getString(
                                        R.string.lower_bound_shared_pref),
                                AppConstants.defaultLowerBound)
                                && value <= preferences.getFloat(
                                getString(
                                        R.string.upper_bound_shared_pref),
                                AppConstants.defaultUpperBound)) {
                            finalWavelengths.add(value);
                            finalSecondValues.add(secondValues.get(j));
                        }
                    }
                }
                xAxisLabels.clear();
                channelValues.clear();

                // When bounds are disabled and the two lists differ in length, this loop walks
                // secondValues and indexes the wavelengths with the same j.
                for (int j=0; j < finalSecondValues.size(); j++) {
                    channelValues.add(new v2.i_2(finalWavelengths.get(j), finalSecondValues.get(j)));
                    xAxisLabels.add(finalWavelengths.get(j).toString());
                    // maxX and chartScale hold the running extremes of the x range. Each new
                    // extreme is also pushed to the chart on the UI thread.
                    if (finalWavelengths.get(j) > maxX) {
                        maxX = finalWavelengths.get(j);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                lineChart.getXAxis().F(maxX);
                            }
                        });
                    }
                    if (finalWavelengths.get(j) < chartScale) {
                        chartScale = finalWavelengths.get(j);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                lineChart.getXAxis().G(chartScale);
                            }
                        });
                    }
                    // The y range gets 10% of padding beyond the extreme value, in the direction
                    // away from the data. For example, 2.0 gives 2.2 and -2.0 gives -1.8. minScale
                    // and maxScale start at 0, so the y axis always includes zero.
                    if (finalSecondValues.get(j) >= maxScale) {
                        if (finalSecondValues.get(j) > 0) {
                            maxScale = finalSecondValues.get(j) + finalSecondValues.get(j) / 10;
                        } else {
                            maxScale = finalSecondValues.get(j) - finalSecondValues.get(j) / 10;
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                lineChart.getAxisLeft().F(maxScale);
                            }
                        });
                    }
                    // The lower bound is padded the same way. For example, -2.0 gives -2.2 and 2.0
                    // gives 1.8.
                    if (finalSecondValues.get(j) <= minScale)  {
                        if (finalSecondValues.get(j) < 0) {
                            minScale = finalSecondValues.get(j) + finalSecondValues.get(j) / 10;
                        } else {
                            minScale = finalSecondValues.get(j) - finalSecondValues.get(j) / 10;
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                lineChart.getAxisLeft().G(minScale);
                            }
                        });
                    }
				}
                // The series label and colour are taken by position i. Both lists must hold at
                // least as many items as chartRowList.
                v2.k_2 kRow = new v2.k_2(channelValues, sampleNames.get(i));
                kRow.l0(colors.get(i));
                kRow.n0(10);
                kRow.x(new w2.c_2(AppConstants.formatterDigits) {
                    @Override
                    public String a(float value, v2.i_2 entry, int dataSetIndex, c3.i_2 viewPortHandler) {
						return AppConstants.formatValue(value) + "";
                    }
                });
				kRow.m0(true);
				kRow.C0(false);
                kRow.w0(AppConstants.chartLineOption);
                kRow.z0(Color.BLACK);
                kRow.u0(Color.BLUE);
				allRows.add(kRow);
                lineChart.s();
                lineChart.invalidate();
            }
            // The final extremes are applied again here, after every series has been added.
            v2.j_2 lineData = new v2.j_2(allRows);
            lineChart.getXAxis().G(chartScale);
            lineChart.getXAxis().F(maxX);
            lineChart.getAxisLeft().G(minScale);
            lineChart.getAxisLeft().F(maxScale);

            lineChart.setData(lineData);

            lineChart.getDescription().m(getString(R.string.absorbances_chart));
            // Places the description 50 px in from the right edge of the chart and 70 px from the
            // top.
            lineChart.getDescription().l((float) lineChart.getWidth()  - 50, 70);
            lineChart.getDescription().h(14);
            lineChart.setDrawGridBackground(true);
            lineChart.setGridBackgroundColor(Color.WHITE);
            lineChart.getXAxis().H(AppConstants.axisOption);
            lineChart.getAxisLeft().H(AppConstants.axisOption);
            lineChart.getXAxis().I(Color.BLACK);
            lineChart.getXAxis().D(Color.BLACK);
            lineChart.getXAxis().E(2f);
            lineChart.getXAxis().P(u2.i_2.a_2.BOTTOM);
            lineChart.getXAxis().j(10f, 10f, 10f);
            lineChart.getAxisLeft().D(Color.BLACK);
            lineChart.getAxisLeft().E(2f);
            lineChart.getAxisLeft().j(10f, 10f, 10f);
            lineChart.getAxisRight().g(false);

            lineChart.getAxisLeft().L(new w2.a_2(AppConstants.formatterDigits) {
                @Override
                public String a(float value, u2.a_2 axis) {
                    return AppConstants.formatValue(value) + "";
                }
            });
            lineChart.getXAxis().L(new w2.a_2(AppConstants.formatterDigits) {
                @Override
                public String a(float value, u2.a_2 axis) {
                    return AppConstants.formatValue(value) + "";
                }
            });
            // The marker receives the x labels of the last series only, because xAxisLabels is
            // cleared for each series.
            ChartMarkerView mv = new ChartMarkerView(context, R.layout.graph_marker_pop_up, xAxisLabels);
            lineChart.setMarker(mv);



        }

        /**
         * currentAnalysisTypes is read as "name:bool" pairs separated by "|". Only names whose
         * flag parses as true become modes. An empty string gives no modes.
         */
        private void initDialog() {
            progressDialog = new ProgressDialog(context, R.style.Theme_CustomProgressDialog);
            progressDialog.setTitle(context.getString(R.string.processing_results));
            progressDialog.setMessage(context.getString(R.string.please_wait));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            analysisModes = new ArrayList<>();
            if (!("".equals(currentAnalysisTypes))) {
                for (int i=0; i<currentAnalysisTypes.split("\\|").length; i++) {
                    if (Boolean.parseBoolean(
                            currentAnalysisTypes.split("\\|")[i].split(":")[1])) {
                        analysisModes.add(
                                currentAnalysisTypes
                                        .split("\\|")[i].split(":")[0]);
                    }
                }
            }
            // The progress dialog is shown only for the plain chart path, and only while the
            // activity is not finishing.
            if ((analysisModes.size() == 0) && !getActivity().isFinishing()) {
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }

            }

        }

        /**
         * With no modes, this draws the stored chart. With modes, it rebuilds the results and
         * either resets the views or shows an error dialog.
         */
        private void showResults() {
            int newColor = 0;
            ArrayList<ReadingSeries> chartRowList = new ArrayList<>();
            ArrayList<String> sampleNames = new ArrayList<>();
            if (analysisModes.size() == 0) {
                if ("".equals(experimentName2)) {
                    titleText.setText(
                            getString(
                                    R.string.experiment_general_category_name));
                }

                // Each series takes the first palette colour not yet in use, otherwise a random one
                for (int i=0; i<chartRows.size(); i++) {
                    boolean foundColor = false;
                    label:

                    for (String s : AppConstants.chartColors) {
                        newColor = Color.parseColor(s);

                        if (!foundColor) {
                            if (colors.size() == 0) {
                                foundColor = true;
                                newColor = Color.parseColor(s);
                                break;

                            }
                            // A palette colour is taken only when it differs from every colour
                            // already used. Reaching the last index without a match means it is
                            // unused.
                            for (int j = 0; j < colors.size(); j++) {
                                if (colors.get(j) != newColor) {
                                    if (j == (colors.size() - 1)) {
                                        foundColor = true;
                                        newColor = Color.parseColor(s);
                                        break label;
                                    }

                                } else {
                                    break;
                                }
                            }
                        } else {
                            break;
                        }
                    }
                    if (!foundColor) {
                        // When every palette colour is taken, a random colour is picked. Each
                        // channel falls between 0 and 254.
                        newColor = Color.rgb(colorRandom.nextInt(255), colorRandom.nextInt(255),
                                colorRandom.nextInt(255));
                        while (Collections.singletonList(
                                colors).contains(newColor)) {
                            newColor = Color.rgb(colorRandom.nextInt(255), colorRandom.nextInt(255),
                                    colorRandom.nextInt(255));

                        }
                    }
                    colors.add(newColor);
                }
                LinearLayout container2 = new LinearLayout(getActivity());
                LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams1.setMargins(0, 0, 0, 20);
                container2.setLayoutParams(layoutParams1);
                container2.setOrientation(LinearLayout.VERTICAL);
                container2.setVisibility(View.GONE);
                if (HistoryExperimentResultFragment.this.sampleNames.size() > 0) {
                    for (int i = 0; i < HistoryExperimentResultFragment.this.sampleNames.size(); i++) {
                        String sampleName = HistoryExperimentResultFragment.this.sampleNames.get(i);
                        int newColor2;
                        // Assigned colours are reused only when there is exactly one per sample
                        // name. Otherwise a random colour is picked and appended.
                        if (HistoryExperimentResultFragment.this.colors.size() == HistoryExperimentResultFragment.this.sampleNames.size())
                            newColor2 = HistoryExperimentResultFragment.this.colors.get(i);
                        else {
                            newColor2 = Color.rgb(HistoryExperimentResultFragment.this.colorRandom.nextInt(255), HistoryExperimentResultFragment.this.colorRandom.nextInt(255),
                                    HistoryExperimentResultFragment.this.colorRandom.nextInt(255));
                            HistoryExperimentResultFragment.this.colors.add(newColor2);

                        }
                        // The legend rows are added on the UI thread into a container that starts
                        // out hidden.
                        getActivity().runOnUiThread(new AddColorRowRunnable(this, newColor2, sampleName, container2));
                    }

                }
                buildChart(HistoryExperimentResultFragment.this.chartRows, HistoryExperimentResultFragment.this.sampleNames);

                // The chart area is sized to 70% of the screen height.
                chartContainer2.getLayoutParams().height = (int) (HistoryExperimentResultFragment.this.screenHeight * 0.7);
                chartContainer2.setVisibility(View.VISIBLE);
            } else {
                FileLogger.logDebug(logTag, "Need to recompute all");

                // Numerical mode takes precedence and uses calibration; colour results are rebuilt
                // from the spectra. Any other mode keeps cloudId as it is.
                if (analysisModes.indexOf("numerical") != -1) {
                    cloudId = buildResultsJsonWithCalibration();
                } else if (analysisModes.indexOf("color") != -1) {
                    cloudId = buildResultsJsonWithoutCalibration();

                }
                // An empty cloudId means the JSON could not be built. The user is told, and
                // confirming the dialog finishes the activity.
                if (!"".equals(cloudId)) {
                    mainHandler.post(new ResetResultViewsRunnable(this));
                } else {
                    androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
                    dialogBuilder.setMessage(R.string.error_creating_json_to_be_uploaded);
                    dialogBuilder.setPositiveButton(getString(R.string.dialog_ok), new FinishActivityClickListener(this));
                    dialogBuilder.show();
                }
            }
            // Dismissal is wrapped in a try block so that a failure only gets logged and does not
            // stop the flow.
            try {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            } catch (Exception e) {
                FileLogger.logError(HistoryExperimentResultFragment.logTag, "An error occurred in dismissing the dialog.");
            }
        }

        /**
         * Absorbances are computed only on the plain chart path. The results are always shown
         * later through the main-thread handler.
         */
        private void loadResults() {
            if (HistoryExperimentResultFragment.this.analysisModes.size() == 0) {

                computeAbsorbances();

            }
            AbsorbanceCalculator absorbanceCalculator = this;
            mainHandler.post(()->absorbanceCalculator.showResults());
        }

        /**
         * Sorts the stored spectra by type, then computes per-sample absorbance as log10((ref -
         * dark) / (sample - dark)). When a blank is present, the blank's own absorbance is
         * subtracted at each index. A dark spectrum must be present, because its values are read
         * without a null check. Every read-values string must be a comma-separated list of floats,
         * so an empty string throws NumberFormatException.
         */
        private void computeAbsorbances(){
            //Get samples
            ArrayList<SampleRecord> onlySamples=new ArrayList<>();
            SampleRecord darkSpectrum=null;
            SampleRecord refSpectrum=null;
            SampleRecord blankSpectrum=null;

            for (int i = 0; i <  samples.size(); i++) {
                SampleRecord tmpSamp= samples.get(i);

                String spectrumType=tmpSamp.getX();
                String READ_VALUES=tmpSamp.getReadValues();

                if(spectrumType.equals(AesCrypto.darkSpectrumType)){
                    FileLogger.logDebug(logTag,"**************************************\n" +
                            "Spectrum DARK: ("+spectrumType+") values: "+READ_VALUES +
                            "\n**************************************");
                    darkSpectrum=tmpSamp;
                }else if(spectrumType.equals(AesCrypto.refSpectrumType)){
                    FileLogger.logDebug(logTag,"**************************************\n" +
                            "Spectrum REF: ("+spectrumType+") values: "+READ_VALUES+
                            "\n**************************************");
                    refSpectrum=tmpSamp;
                }else if(spectrumType.equals(AesCrypto.blankSpectrumType)){
                    FileLogger.logDebug(logTag,"**************************************\n" +
                            "Spectrum BLANK: ("+spectrumType+") values: "+READ_VALUES+
                            "\n**************************************");
                    blankSpectrum=tmpSamp;
                }
                else{
                    FileLogger.logDebug(logTag,"**************************************\n" +
                            "Spectrum sample "+(i-3)+": ("+spectrumType+") values: "+READ_VALUES+
                            "\n**************************************");
                    onlySamples.add(tmpSamp);
                    // Each sample overwrites this value, so baseValue ends up as the optical path
                    // of the last sample in the list. It stays -1 when there are no samples.
                    baseValue =tmpSamp.getOpticalPath();
                }
            }




            //Parse dark values and compute their average
            String[] stringDarks=darkSpectrum.getReadValues().split(",");
            ArrayList<Float> darks=new ArrayList<>();

            // These maxima start at 0, so a list of only negative readings leaves the maximum at
            // 0.
            float maxDark=0;
            float avgDarks=0;

            for (String sT : stringDarks) {
                darks.add(Float.parseFloat(sT));

                //Store max dark
                if(Float.parseFloat(sT)>maxDark){
                    maxDark = Float.parseFloat(sT);
                }
            }

            for (int i = 0; i <  darks.size(); i++) {
                avgDarks=avgDarks+darks.get(i);
            }
            // This average is only used when the per-index dark option is off.
            avgDarks=avgDarks/ darks.size();




            //Compute Reference values list
            ArrayList<Float> refs=new ArrayList<>();
            float maxRef=0;

            if(refSpectrum!=null){
                String[] stringRefs= refSpectrum.getReadValues().split(",");

                for (String sT : stringRefs) {
                    refs.add(Float.parseFloat(sT));
                    //Store max ref
                    if(Float.parseFloat(sT)>maxRef){
                        maxRef = Float.parseFloat(sT);
                    }
                }
            }



            //Get samples References from spectrum object
            ArrayList<ArrayList<Float>> samplesReferences=new ArrayList<>();
            for (int i = 0; i <  onlySamples.size(); i++) {
                SampleRecord s =onlySamples.get(i);
                ArrayList<Float> refValues=new ArrayList<>();
                //If sample has reference values attached ignore default refs list and use those
                if(!"".equals(s.getRefValues())){
                    String[] stringrefValues= s.getRefValues().split(",");

                    for (String sT : stringrefValues) {
                        refValues.add(Float.parseFloat(sT));
                    }
                    samplesReferences.add(refValues);
                }else{
                    ArrayList<Float> tmpRefs=new ArrayList<>();
                    tmpRefs.addAll(refs);
                    samplesReferences.add(tmpRefs);
                }




            }

            //Compute blank sample ref
            ArrayList<Float> blankRefValues=new ArrayList<>();
            ArrayList<Float> blankAbsorbances=new ArrayList<>();

            if(blankSpectrum!=null){
                String[] stringrefValues= blankSpectrum.getReadValues().split(",");
                float maxBlankRef=0;


                for (String sT : stringrefValues) {
                    blankRefValues.add(Float.parseFloat(sT));
                    //Store max ref
                    if(Float.parseFloat(sT)>maxBlankRef){
                        maxBlankRef = Float.parseFloat(sT);
                    }
                }

                // Blank absorbances are computed only when the reference and blank have the same
                // length. The loop runs to darks.size(), so both lists must also be at least as
                // long as the dark list.
                if(refs.size()==blankRefValues.size()){
                    //Compute blank absorbances here
                    for (int i = 0; i <darks.size(); i++) {
                        float currentBlankAbsorbance=0;
                        float refC;
                        float blankRefC;
                        // The preference is read again for every index. With "new dark" on, each
                        // wavelength subtracts the dark reading at that same index. With it off,
                        // every wavelength subtracts the mean dark value.
                        if(preferences.getBoolean(getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref),
                                AppConstants.defaultNewDarkForEveryAnalysis)){
                            //Use differential dark
                            refC=refs.get(i)-darks.get(i);

                            blankRefC=blankRefValues.get(i)-darks.get(i);
                        }else{
                            //Use average dark
                            refC=refs.get(i)-avgDarks;
                            blankRefC=blankRefValues.get(i)-avgDarks;
                        }

                        // Worked example with dark 100, reference 1100 and blank 200: refC = 1000
                        // and blankRefC = 100, so the blank absorbance is 1. Non-positive
                        // corrected values leave 0.
                        if(refC>0&&blankRefC>0){
                            currentBlankAbsorbance=(float)(Math.log10(refC/blankRefC));
                        }
                        blankAbsorbances.add(currentBlankAbsorbance);

                    }

                }else{
                    FileLogger.logError(logTag,
                            "refIntensities and blankIntensities have a different " +
                                    "size so it is not possbile to compute blank absorbancies");
                }
            }


            ArrayList<ArrayList<Float>> onlySampleIntensitiesList=new ArrayList<>();
            for (int i = 0; i <  onlySamples.size(); i++) {

                SampleRecord s =onlySamples.get(i);
                String[] stringSamples= s.getReadValues().split(",");

                ArrayList<Float> samples=new ArrayList<>();

                for (String sT : stringSamples) {
                    samples.add(Float.parseFloat(sT));
                }
                onlySampleIntensitiesList.add(samples);


            }


            ArrayList<ArrayList<Float>> onlySamplesAbsorbancesList=new ArrayList<>();
            for (int i = 0; i <  onlySampleIntensitiesList.size(); i++) {
                ArrayList<Float>sampleValues=onlySampleIntensitiesList.get(i);
                ArrayList<Float>sampleRefValues=samplesReferences.get(i);

                //Compute sampleAbsorbances for current sample
                ArrayList<Float>sampleAbsorbances=new ArrayList<>();
                float minAbsorbance=0;
                float maxAbsorbance=0;
                //Go through each sample value
                for (int K = 0; K <  sampleValues.size(); K++) {

                    float absL=0;

                    float refC;
                    float sampleRefC;
                    if(preferences.getBoolean(getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref),
                            AppConstants.defaultNewDarkForEveryAnalysis)){
                        //Use differential dark
                        refC=sampleRefValues.get(K)-darks.get(K);
                        sampleRefC=sampleValues.get(K)-darks.get(K);
                    }else{
                        //Use average dark
                        refC=sampleRefValues.get(K)-avgDarks;
                        sampleRefC=sampleValues.get(K)-avgDarks;
                    }



                    // Worked example with dark 100, reference 1100 and sample 200: refC = 1000 and
                    // sampleRefC = 100, so the absorbance is log10(10) = 1. If either corrected
                    // value is zero or negative, absL stays 0.
                    if(refC>0&&sampleRefC>0){
                        if (blankSpectrum!=null){
                            // The blank absorbance list is only filled when the ref and blank
                            // lengths matched. Otherwise it is empty, so K must stay within
                            // whatever blankAbsorbances actually holds.
                            absL=(float)(Math.log10(refC/sampleRefC))-blankAbsorbances.get(K);
                        }else{
                            absL=(float)(Math.log10(refC/sampleRefC));
                        }
                    }

                    //Track the finite min and max absorbances; infinite values are clamped to them
                    if(absL>maxAbsorbance){
                        if(absL==Double.POSITIVE_INFINITY || absL==Double.NEGATIVE_INFINITY){

                        }else {
                            maxAbsorbance=absL;
                        }
                    }
                    if(absL<minAbsorbance){
                        if(absL==Double.POSITIVE_INFINITY || absL==Double.NEGATIVE_INFINITY){

                        }else{
                            minAbsorbance=absL;
                        }

                    }
                    // Replaces an infinite value with the running extreme, so that downstream
                    // processing never receives an infinity.
                    if(absL==Double.POSITIVE_INFINITY){
                        absL=maxAbsorbance;
                    }
                    if(absL==Double.NEGATIVE_INFINITY){
                        absL=minAbsorbance;
                    }
                    sampleAbsorbances.add(absL);
                }
                onlySamplesAbsorbancesList.add(sampleAbsorbances);
            }

            // Each sample's absorbances are post-processed, and valueGroups keeps the same order
            // as onlySamples.
            for (int i = 0; i <  onlySamplesAbsorbancesList.size(); i++) {
                ArrayList<Float> sAL2 = onlySamplesAbsorbancesList.get(i);
                ArrayList<Float> valueGroup = AppConstants.processAbsorbances(context,sAL2);
                valueGroups.add(valueGroup);
            }




            //Get sample names
            if(blankSpectrum!=null){
                // Names are taken by position, skipping the leading non-sample spectra: 3 with a
                // blank, 2 with only a reference, 1 with only a dark. This only lines up with
                // onlySamples when those spectra come first in samples.
                for (int i = 3; i <  samples.size(); i++) {
                    sampleNames.add(samples.get(i).getSampleName());


                    if(samples.get(i).getTags().size()>0){
                        sampleTags.add(samples.get(i).getTags());

                    }else{
                        sampleTags.add(null);
                    }
                }
            }else if(refSpectrum!=null){
                for (int i = 2; i <  samples.size(); i++) {
                    sampleNames.add(samples.get(i).getSampleName());

                    if(samples.get(i).getTags().size()>0){
                        sampleTags.add(samples.get(i).getTags());

                    }else{
                        sampleTags.add(null);
                    }
                }
            }else{
                for (int i = 1; i <  samples.size(); i++) {
                    sampleNames.add(samples.get(i).getSampleName());

                    if(samples.get(i).getTags().size()>0){
                        sampleTags.add(samples.get(i).getTags());

                    }else{
                        sampleTags.add(null);
                    }
                }
            }

            // The views are built inside runOnUiThread because Android views may only be touched
            // on the UI thread, and this method may run on a worker thread.
            if(sampleTags.size()>0) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        for (int i = 0; i < sampleTags.size(); i++) {
                            //Display tags to user

                            LinearLayout ll = new LinearLayout(getActivity());
                            LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            ll.setOrientation(LinearLayout.VERTICAL);
                            ll.setLayoutParams(llParams);
                            ll.setPadding(10, 2, 10, 2);

                            String sampleName = null;
                            // In "numerical" mode the names are read from every other position (1,
                            // 3, 5, ...). For i = 2 that is index 5, so sampleNames must hold at
                            // least 2 * sampleTags.size() entries.
                            if(analysisModes.indexOf("numerical")!=-1){
                                sampleName=sampleNames.get(i*2+1); //Show value analysis result sample names
                            }else{
                                sampleName=sampleNames.get(i);
                            }

                            TextView tv = new TextView(getActivity());
                            tv.setText(sampleName+": ");
                            tv.setPadding(0, 0, 0, 0);
                            tv.setTextSize(18);
                            tv.setTextColor(Color.BLACK);
                            tv.setTypeface(labelTypeface);

                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT
                            );


                            layoutParams.setMargins(20, 30, 0, 10); //left, top, right, bottom

                            tv.setLayoutParams(layoutParams);

                            ll.addView(tv);

                            // A null entry marks a sample stored without tags. Both this case and
                            // an empty list show a single "-".
                            if(sampleTags.get(i) !=null){
                                ArrayList<SampleTag> tags=sampleTags.get(i);
                                if(tags.size()>0){
                                    for (SampleTag t:tags){

                                        TextView tagTV = new TextView(getActivity());
                                        tagTV.setTypeface(labelTypeface);

                                        String tagName= t.getKey();
                                        //Display tag name and value, or the name alone
                                        if(!"".equals(t.getValue().replace(" ",""))){
                                            String tagNameAndValue=tagName+": "+t.getValue();
                                            tagTV.setText("     "+tagNameAndValue+"     ");



                                            // The height is 30 dp converted to pixels via density.
                                            // For example, a density of 2.0 gives 60 px.
                                            layoutParams = new LinearLayout.LayoutParams(
                                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                                    (int) (30.0f * density)
                                            );
                                            tagTV.setPadding(0, 0, 0, 0);
                                            tagTV.setTextSize(15);
                                            tagTV.setTextColor(Color.WHITE);
                                            tagTV.setGravity(Gravity.CENTER);
                                            tagTV.setBackgroundResource(R.drawable.round_border_textview_bg);
                                            tagTV.setSingleLine(true);
                                            tagTV.setEllipsize(TextUtils.TruncateAt.MIDDLE);


                                            TooltipCompat.setTooltipText(tagTV, tagNameAndValue);

                                            layoutParams.setMargins(10, 10, 0, 10); //left, top, right, bottom
                                            tagTV.setLayoutParams(layoutParams);
                                        }else if (!"".equals(tagName)){

                                            tagTV.setText("     "+tagName+"     ");

                                            layoutParams = new LinearLayout.LayoutParams(
                                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                                    (int) (30.0f * density)
                                            );
                                            tagTV.setPadding(0, 0, 0, 0);
                                            tagTV.setTextSize(15);
                                            tagTV.setTextColor(Color.WHITE);
                                            tagTV.setGravity(Gravity.CENTER);
                                            tagTV.setBackgroundResource(R.drawable.round_border_textview_bg);
                                            tagTV.setSingleLine(true);
                                            tagTV.setEllipsize(TextUtils.TruncateAt.MIDDLE);


                                            TooltipCompat.setTooltipText(tagTV, tagName);

                                            layoutParams.setMargins(10, 10, 0, 10); //left, top, right, bottom
                                            tagTV.setLayoutParams(layoutParams);
                                        }else{ //tag name and value are empty
                                            tagTV.setText("-");

                                            // This height is 30 raw pixels rather than dp, so the
                                            // placeholder's size varies with screen density.
                                            layoutParams = new LinearLayout.LayoutParams(
                                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                                    30
                                            );
                                            layoutParams.setMargins(20, 10, 0, 10); //left, top, right, bottom
                                            tagTV.setPadding(0, 0, 0, 0);
                                            tagTV.setTextSize(15);
                                            tagTV.setTextColor(Color.BLACK);
                                            tagTV.setGravity(Gravity.CENTER);


                                            tagTV.setLayoutParams(layoutParams);
                                        }




                                        ll.addView(tagTV);

                                    }
                                }else{ //tag ArrayList is not null but is empty
                                    TextView tagTV = new TextView(getActivity());
                                    tagTV.setText("-");

                                    layoutParams = new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.WRAP_CONTENT,
                                            30
                                    );
                                    layoutParams.setMargins(20, 10, 0, 10); //left, top, right, bottom
                                    tagTV.setPadding(0, 0, 0, 0);
                                    tagTV.setTextSize(15);
                                    tagTV.setTextColor(Color.BLACK);
                                    tagTV.setGravity(Gravity.CENTER);


                                    tagTV.setLayoutParams(layoutParams);
                                    ll.addView(tagTV);
                                }
                            }else{ //tag ArrayList is null

                                TextView tagTV = new TextView(getActivity());

                                tagTV.setText("-");

                                layoutParams = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                        30
                                );
                                layoutParams.setMargins(20, 10, 0, 10); //left, top, right, bottom
                                tagTV.setPadding(0, 0, 0, 0);
                                tagTV.setTextSize(15);
                                tagTV.setTextColor(Color.BLACK);
                                tagTV.setGravity(Gravity.CENTER);

                                tagTV.setLayoutParams(layoutParams);

                                ll.addView(tagTV);
                            }

                            tagContainer.addView(ll);




                        }

                        // The legend is shown only when the export tool is not active.
                        if(!AppConstants.webReportMode){

                            legendContainer.setVisibility(View.VISIBLE);
                        }




                    }
                });
            }




            //Generate chart rows from the processed absorbances
            for (int i = 0; i < valueGroups.size(); i++) {
                // Each row pairs valueGroups[i] with sampleNames[i], so both lists must be in the
                // same sample order.
                ReadingSeries dataChartRow =new ReadingSeries(AppConstants.getCalibrationInfo(context),valueGroups.get(i),sampleNames.get(i));
                chartRows.add(dataChartRow);
            }



            // CIELAB values are computed only when a blank spectrum exists. baseValue, the last
            // sample's optical path, is passed in along with the wavelength range.
            if (blankSpectrum!=null){ //Compute cielab values for blank data
                ArrayList<ArrayList<Float>> averagedSampleValues=AppConstants.computeRefinedValues(getActivity(),valueGroups,baseValue,AppConstants.getWavelengthRange());

                for (int i = 0; i < averagedSampleValues.size(); i++) {
                    ArrayList<Float> avgSampleValue=averagedSampleValues.get(i);


                    // Each refined sample list is combined with labValues, and the result is
                    // appended to cielabValues in sample order.
                    ArrayList<Float> averagedCieLabValue=AppConstants.averageLists(avgSampleValue,labValues);
                    cielabValues.add(averagedCieLabValue);

                }

            }
        }

        /**
         * Adds one legend row with a colour swatch and a label to parentLayout. It must run on the UI
         * thread because it creates and attaches views.
         */
        static class AddColorRowRunnable implements Runnable {

            final HistoryExperimentResultFragment.AbsorbanceCalculator absorbanceCalculator;
            final int color;
            final String text;
            final LinearLayout parentLayout;

            AddColorRowRunnable(HistoryExperimentResultFragment.AbsorbanceCalculator absorbanceCalculator,
                    int color, String text, LinearLayout parentLayout) {
                this.absorbanceCalculator = absorbanceCalculator;
                this.color = color;
                this.text = text;
                this.parentLayout = parentLayout;
            }

            @Override
            public void run() {
                LinearLayout tempLinearLayout = new LinearLayout(absorbanceCalculator.fragment.getActivity());
                tempLinearLayout.setOrientation(LinearLayout.HORIZONTAL);

                LinearLayout.LayoutParams linearPrms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                tempLinearLayout.setLayoutParams(linearPrms);

                RelativeLayout tempRelativeLayout = new RelativeLayout(absorbanceCalculator.fragment.getActivity());

                ViewGroup.MarginLayoutParams mlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Top margin 4 and right margin 10, in raw pixels, separate the swatch from the label
                // text.
                mlp.setMargins(0, 4, 10, 0);

                tempRelativeLayout.setLayoutParams(mlp);

                ImageView border = new ImageView(absorbanceCalculator.fragment.getActivity());
                border.setBackgroundColor(Color.parseColor("#e0e0e0"));

                // The 20x20 grey square sits behind an 18x18 coloured square with a margin of 1 on
                // each side, which leaves a 1-pixel grey border. Changing either size breaks that
                // border.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(20, 20);
                border.setLayoutParams(lp);

                ImageView tempView = new ImageView(absorbanceCalculator.fragment.getActivity());
                tempView.setBackgroundColor(color);

                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(18, 18);
                rlp.setMargins(1, 1, 1, 1);

                tempView.setLayoutParams(rlp);

                // Adding the border first keeps it underneath, because RelativeLayout draws later
                // children on top.
                tempRelativeLayout.addView(border);

                tempRelativeLayout.addView(tempView);

                TextView tempText = new TextView(absorbanceCalculator.fragment.getActivity());
                tempText.setTextColor(Color.BLACK);
                tempText.setTextSize(18);
                tempText.setMaxLines(1);
                // The label is kept to one line and shortened in the middle, so the start and end of a
                // long label stay visible.
                tempText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                tempText.setText(text);
                tempText.setTypeface(absorbanceCalculator.fragment.labelTypeface);

                tempLinearLayout.addView(tempRelativeLayout);
                tempLinearLayout.addView(tempText);

                parentLayout.addView(tempLinearLayout);
            }
        }

        /**
         * Closes the hosting activity when the dialog button is pressed. getActivity() must still be
         * non-null at that point.
         */
        static class FinishActivityClickListener implements DialogInterface.OnClickListener {

            final HistoryExperimentResultFragment.AbsorbanceCalculator absorbanceCalculator;

            FinishActivityClickListener(HistoryExperimentResultFragment.AbsorbanceCalculator absorbanceCalculator) {
                this.absorbanceCalculator = absorbanceCalculator;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                absorbanceCalculator.fragment.getActivity().finish();
            }
        }

        /**
         * Reloads the results on the UI thread and lays out the tables in single-column mode.
         */
        static class ResetResultViewsRunnable implements Runnable {

            final HistoryExperimentResultFragment.AbsorbanceCalculator absorbanceCalculator;

            ResetResultViewsRunnable(HistoryExperimentResultFragment.AbsorbanceCalculator absorbanceCalculator) {
                this.absorbanceCalculator = absorbanceCalculator;
            }

            @Override
            public void run() {

                // Results are populated before the tables are laid out, because the layout reads them.
                absorbanceCalculator.fragment.populateResults();
                if (AppConstants.tabletMode) {
                    absorbanceCalculator.fragment.layoutTopTable(1);
                    absorbanceCalculator.fragment.applyColumnMode(1);
                    absorbanceCalculator.fragment.layoutBottomTable(1);
                }

                absorbanceCalculator.fragment.emptyText.setVisibility(View.GONE);
            }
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
            // getActivity() is the host for the toast; if it returns null after the fragment
            // detaches, this call fails.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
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
                    smartRingTestBadgeView.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.smart_ring_test_badge_green));
                } else {
                    if ((Float.compare(valueF, upperThresholdSR2) <= 0 && (Float.compare(valueF, lowerThresholdSR2)) >= 0)) {
                        smartRingTestBadgeView.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.smart_ring_test_badge_orange));
                    } else {
                        smartRingTestBadgeView.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.smart_ring_test_badge_red));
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
            TooltipCompat.setTooltipText(kitTextView, experimentName2);
            analysisIdTextView.setText(analysisMode);
            if (!"".equals(sampleId)) {
                sampleIdTextView.setText("ID: " + sampleId);
                TooltipCompat.setTooltipText(sampleIdTextView, "ID: " + sampleId);
            } else {
                sampleIdTextView.setText("ID: -");
                TooltipCompat.setTooltipText(sampleIdTextView, "ID: -");
            }
            // Any parse failure in this block, such as a non-numeric value or unit being null,
            // lands in the catch. The catch then shows the raw value text with no threshold
            // colouring.
            try {
                if (unit.equalsIgnoreCase("mg/l") || kitType.equals(AppConstants.PLAIN_FORMAT_KIT)) {
                    valueTextView.setText(Html.fromHtml(AppConstants.formatValue(Float.parseFloat(value)) + " " + unit));
                    TooltipCompat.setTooltipText(valueTextView, AppConstants.formatValue(Float.parseFloat(value)) + " " + unit);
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
                    TooltipCompat.setTooltipText(valueTextView, firstPart + " " + unit);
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
                    TooltipCompat.setTooltipText(valueTextView, errorMsg);
                } else if ((Float.compare(lowerThresholdToBeChecked, Float.parseFloat(value))) > 0) {
                    FileLogger.logError(logTag, "THRESHOLDS_TEST lowerThreshold = " + lowerThreshold + " ; dilution = " + dilutionFactor + " ; lowerThresholdToBeChecked = " + lowerThresholdToBeChecked + " ; result = " + value + " is smaller [ERROR]");
                    FileLogger.logError(logTag, "x < lower threshold");
                    String errorMsg = getString(R.string.x_smaller_low_threshold_text, "" + AppConstants.roundValue(lowerThresholdToBeChecked));
                    valueTextView.setTextColor(Color.RED);
                    valueTextView.setText(errorMsg);
                    valueTextView.setTextSize(24);
                    TooltipCompat.setTooltipText(valueTextView, errorMsg);
                } else {
                    FileLogger.logError(logTag, "THRESHOLDS_TEST upperThreshold = " + upperThreshold + " ; lowerThreshold = " + lowerThreshold + " ; dilution = " + dilutionFactor + " ; upperThresholdToBeChecked = " + upperThresholdToBeChecked + " ; lowerThresholdToBeChecked = " + lowerThresholdToBeChecked + " ; result = " + value + " is between thresholds [OK]");
                    // The same path also logs at error level even when the result is OK.
                    valueTextView.setTextColor(Color.BLACK);
                }
                // When the dilution is empty, the dilution text view is left untouched.
                if (!"".equals(dilutionFactor)) {
                    dilutionFactorTextView.setText("D = " + dilutionFactor);
                    TooltipCompat.setTooltipText(dilutionFactorTextView, "D = " + dilutionFactor);
                }
            } catch (Exception e9) {
                e9.printStackTrace();
                valueTextView.setText(Html.fromHtml(value));
                TooltipCompat.setTooltipText(valueTextView, value);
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
                TooltipCompat.setTooltipText(this.sampleNameView, name);
            }


        }
    }

    /**
     * Close-button listener that tints the button while pressed and dismisses the dialog once the
     * gesture detector recognises the gesture.
     */
    static class DismissTouchListener implements View.OnTouchListener {

        final HistoryExperimentResultFragment fragment;
        final Dialog dialog;

        DismissTouchListener(HistoryExperimentResultFragment fragment, Dialog dialog) {
            this.fragment = fragment;
            this.dialog = dialog;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Button b = (Button) v;
                    b.getBackground().setColorFilter(AppConstants.PRESSED_COLOR, PorterDuff.Mode.SRC_ATOP);
                    v.invalidate();
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    b = (Button) v;
                    b.getBackground().clearColorFilter();
                    b.invalidate();
                    break;
            }

            if (fragment.gestureDetector.onTouchEvent(event)) {
                dialog.dismiss();
            }
            // Returning true keeps the whole gesture on this view, so the detector receives the
            // later UP events it needs.
            return true;
        }
    }

    /**
     * Dialog button handler with no action. Pressing it only dismisses the dialog.
     */
    static class IgnoreClickListener implements DialogInterface.OnClickListener {

        final HistoryExperimentResultFragment fragment;

        IgnoreClickListener(HistoryExperimentResultFragment fragment) {
            this.fragment = fragment;
        }

        //Do nothing
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    }

    /**
     * Touch listener for the button that opens the selected result as a PDF. It first tints the button
     * while pressed, then dismisses the dialog and opens the file once the fragment's gesture detector
     * reports a gesture.
     */
    static class OpenPdfTouchListener implements View.OnTouchListener {

        final HistoryExperimentResultFragment fragment;
        final Dialog dialog;

        OpenPdfTouchListener(HistoryExperimentResultFragment fragment, Dialog dialog) {
            this.fragment = fragment;
            this.dialog = dialog;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The tint is set on ACTION_DOWN and cleared on both UP and CANCEL, so a drag off the
            // button does not leave it tinted. The cast assumes the listener is only attached to a
            // Button.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Button b = (Button) v;
                    b.getBackground().setColorFilter(AppConstants.PRESSED_COLOR, PorterDuff.Mode.SRC_ATOP);
                    v.invalidate();
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    b = (Button) v;
                    b.getBackground().clearColorFilter();
                    b.invalidate();
                    break;
            }

            // Every event is fed to the shared detector. The dialog is dismissed only on the event
            // for which the detector returns true.
            if (fragment.gestureDetector.onTouchEvent(event)) {

                dialog.dismiss();

                // selectedValue is used as a file system path. The content URI below only resolves
                // if this path lies under a root that the provider authority declares.
                File imageFile = new File(fragment.selectedValue);

                Uri uri = FileProvider.getUriForFile(
                    fragment.context,
                    "com.calrerio.smart_analysis_lite.provider",
                        imageFile);

                Intent openPdfIntent = new Intent(Intent.ACTION_VIEW);

                openPdfIntent.setDataAndType(uri, "application/pdf");
                // This flag only covers whichever activity the wrapped intent finally reaches, so
                // the grant loop below adds explicit per-package grants.
                openPdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                Intent chooserIntent = Intent.createChooser(openPdfIntent , fragment.getString(R.string.view_pdf));

                // grant the file URI to every app that can handle the chooser intent
                if (AppConstants.needsManualUriGrant()) {
                    List<ResolveInfo> resInfoList = fragment.context.getPackageManager()
                            .queryIntentActivities(chooserIntent,
                                    PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        fragment.context.grantUriPermission(packageName, uri,
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                }

                try {
                    fragment.startActivity(chooserIntent);
                } catch (Exception e) {
                    Toast.makeText(fragment.getActivity(), R.string.pdf_open_fail, Toast.LENGTH_SHORT).show();
                }
            }
            // Always consuming the event means no other click or touch handling on the button
            // runs.
            return true;
        }
    }

    /**
     * Starts the result loading and wires up the instructions panel for the view shown.
     */
    static class SetupViewsRunnable implements  Runnable {

        final HistoryExperimentResultFragment fragment;
        final View view;

        SetupViewsRunnable(HistoryExperimentResultFragment fragment, View view)
        {
            this.fragment = fragment;
            this.view = view;
        }

        private void updateResultViews() {
            fragment.emptyText.setVisibility(View.GONE);

            // the column layout sizes the tablet rows (the phone rows have no nested name column)
            if (AppConstants.tabletMode) {
                fragment.layoutTopTable(1);
                fragment.applyColumnMode(1);
                fragment.layoutBottomTable(1);
            }
        }

        // reloads the results and then refreshes the result tables on the main thread
        private void computeResultsInBackground() {
            try {
                // Only the posting sits inside the try, so errors thrown later inside
                // populateResults are not caught here.
                fragment.mainHandler.post(new ReloadResultsRunnable(this));
            } catch (Exception e ){
                FileLogger.logError(HistoryExperimentResultFragment.logTag, "An error occurred while parsing final results. So everything is re-computed. ERROR: " + e.getMessage());
            }
            // call the layout update
            fragment.mainHandler.post(() -> updateResultViews());
        }
        @Override
        public void run() {

            // A non-empty cloudId takes the single-thread executor path. Calling shutdown right
            // away still lets the one submitted task finish.
            if (!"".equals(fragment.cloudId)) {
                ExecutorService executorService = Executors.newSingleThreadExecutor();
                executorService.execute(() -> computeResultsInBackground());
                executorService.shutdown();
            } else {
                // The constructor call alone starts the calculation, and its result is discarded.
                fragment.new AbsorbanceCalculator();
            }

            fragment.bottomLayout = (LinearLayout)view.findViewById(R.id.srtDescription);
            fragment.backButton = (Button)view.findViewById(R.id.displaySRTInstructionsButton);
            // The panel and its listener are only enabled when a QR value is present. Otherwise
            // bottomLayout stays as the layout defined it.
            if (!"".equals(fragment.smartRingTestQr)) {
                fragment.bottomLayout.setVisibility(View.VISIBLE);
                fragment.backButton.setOnTouchListener(new InstructionsTouchListener(this));
            }
        }

        /**
         * Opens the instructions dialog when the fragment's gesture detector fires on the instructions
         * button.
         */
        static class InstructionsTouchListener implements Button.OnTouchListener{

            final SetupViewsRunnable setupRunnable;

            InstructionsTouchListener(SetupViewsRunnable setupRunnable) {
                this.setupRunnable = setupRunnable;
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Button b = (Button) v;
                        b.getBackground().setColorFilter(AppConstants.PRESSED_COLOR, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        b = (Button) v;
                        b.getBackground().clearColorFilter();
                        b.invalidate();
                        break;
                }

                if (setupRunnable.fragment.gestureDetector.onTouchEvent(event)) {

                    Dialog dialog = new Dialog(setupRunnable.fragment.getActivity());
                    // The transparent window background lets the layout's own background and shape
                    // show, instead of the default dialog frame.
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    dialog.setContentView(R.layout.smart_badge_tap_dialog);

                    dialog.setCancelable(true);

                    // Set layout sizes to 90% of the screen resolution
                    DisplayMetrics displaymetrics = new DisplayMetrics();
                    dialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                    // For example, a 1080x1920 screen gives a 972x1728 container. The cast
                    // truncates toward zero.
                    int dialogW = (int) (displaymetrics.widthPixels * 0.9);
                    int dialogH = (int) (displaymetrics.heightPixels * 0.9);

                    LinearLayout ll = (LinearLayout) dialog.findViewById(R.id.containerLL);

                    // The sizes are set on the existing layout params before show(), so they apply
                    // on the first layout pass.
                    ll.getLayoutParams().width = dialogW;
                    ll.getLayoutParams().height = dialogH;

                    Button okBtn = (Button) dialog.findViewById(R.id.smartRingBadgeOkButton);

                    okBtn.setOnTouchListener(new OkButtonTouchListener(this, dialog));

                    dialog.show();
                }
                return true;
            }

            /**
             * OK button of the instructions dialog. It tints while pressed and dismisses the dialog when the
             * fragment's gesture detector fires.
             */
            static class OkButtonTouchListener implements View.OnTouchListener{

                final InstructionsTouchListener instructionsTouchListener;
                final Dialog dialog;

                OkButtonTouchListener(
                        InstructionsTouchListener instructionsTouchListener, Dialog dialog) {
                    this.instructionsTouchListener = instructionsTouchListener;
                    this.dialog = dialog;
                }

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            Button b = (Button) v;
                            b.getBackground().setColorFilter(AppConstants.PRESSED_COLOR, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            b = (Button) v;
                            b.getBackground().clearColorFilter();
                            b.invalidate();
                            break;
                    }

                    // The detector is the same one used by the other buttons, which is reached
                    // through the chain of outer listeners.
                    if (instructionsTouchListener.setupRunnable.fragment.gestureDetector.onTouchEvent(event)) {
                        dialog.dismiss();
                    }
                    // The event is always consumed so that the detector sees the complete gesture.
                    return true;
                }
            }
        }

        /**
         * Posted to the main handler so that populateResults runs on the UI thread.
         */
        static class ReloadResultsRunnable implements Runnable {

            final SetupViewsRunnable setupRunnable;

            ReloadResultsRunnable(SetupViewsRunnable setupRunnable) {
                this.setupRunnable = setupRunnable;
            }

            @Override
            public void run() {
                setupRunnable.fragment.populateResults();
            }
        }
    }

    /**
     * Same press tint and gesture flow as the open listener, but it shares the selected PDF through
     * ACTION_SEND.
     */
    static class SharePdfTouchListener implements View.OnTouchListener {

        final HistoryExperimentResultFragment fragment;
        final Dialog dialog;

        SharePdfTouchListener(HistoryExperimentResultFragment fragment, Dialog dialog) {
            this.fragment = fragment;
            this.dialog = dialog;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Button b = (Button) v;
                    b.getBackground().setColorFilter(AppConstants.PRESSED_COLOR, PorterDuff.Mode.SRC_ATOP);
                    v.invalidate();
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    b = (Button) v;
                    b.getBackground().clearColorFilter();
                    b.invalidate();
                    break;
            }

            if (fragment.gestureDetector.onTouchEvent(event)) {

                dialog.dismiss();

                File imageFile = new File(fragment.selectedValue);

                Uri uri = FileProvider.getUriForFile(
                    fragment.context,
                    "com.calrerio.smart_analysis_lite.provider",
                        imageFile);

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("application/pdf");
                // The file travels as EXTRA_STREAM rather than as intent data, so the receiver
                // reads it through the content URI.
                emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                Intent chooserIntent = Intent.createChooser(emailIntent , fragment.getString(R.string.share_pdf));

                // grant the file URI to every app that can handle the chooser intent
                if (AppConstants.needsManualUriGrant()) {
                    List<ResolveInfo> resInfoList = fragment.context.getPackageManager()
                            .queryIntentActivities(chooserIntent,
                                    PackageManager.MATCH_DEFAULT_ONLY);
                    // Both read and write access go to every package that resolves, which is wider
                    // than the read flag set on the intent itself.
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        fragment.context.grantUriPermission(packageName, uri,
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                }

                try {
                    fragment.startActivity(chooserIntent);
                } catch (Exception e) {
                    // Any launch failure reuses the open-failure message, so sharing failures are
                    // reported with the same text.
                    Toast.makeText(fragment.getActivity(), R.string.pdf_open_fail, Toast.LENGTH_SHORT).show();
                }

            }
            // The event is always consumed, so the gesture detector is the only thing that decides
            // on dismissal.
            return true;
        }
    }

    /**
     * Builds and shows the changed-password warning. It needs a live activity, so it must run on the
     * main thread while the fragment is attached.
     */
    static class WrongPasswordDialogRunnable implements Runnable {

        final HistoryExperimentResultFragment fragment;

        WrongPasswordDialogRunnable(HistoryExperimentResultFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void run() {
            // getActivity() may be null once the fragment is detached, and building the dialog
            // would then fail.
            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
            builder.setMessage(R.string.login_wrong_user_changed_password);
            builder.setTitle(R.string.warning);
            builder.setPositiveButton(fragment.getString(R.string.dialog_ok), new WrongPasswordOkListener(this));
            builder.show();
        }

        /**
         * Positive-button handler for the changed-password warning. Its click does nothing beyond the
         * dialog's default dismissal.
         */
        static class WrongPasswordOkListener implements DialogInterface.OnClickListener{

            final WrongPasswordDialogRunnable dialogRunnable;

            WrongPasswordOkListener(WrongPasswordDialogRunnable dialogRunnable) {
                this.dialogRunnable = dialogRunnable;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }
    }

    static class LicenseCheckListener implements DialogInterface.OnClickListener {
        final HistoryExperimentResultFragment owner;

        LicenseCheckListener(HistoryExperimentResultFragment fragment) {
            owner = fragment;
        }

        private void showProgressDialog(){
            try {
                owner.progressDialog2.setMessage(owner.getString(R.string.please_wait));
                owner.progressDialog2.setIndeterminate(true);
                owner.progressDialog2.setCancelable(false);
                owner.progressDialog2.show();
                if(!owner.progressDialog2.isShowing()){
                    owner.progressDialog2.show();
                }
            } catch (Exception ex){
                ex.printStackTrace();
            }
        }

        private void fetchUserLicenses(){
            String _b;
            if(AesCrypto.flagSet){
                try {
                    _b = AppConstants.formatUsername(owner.adapter.getUser().getmUsername());
                    try {
                        JsonObject xProjectData = new JsonObject();
                        String encAnaId = AesCrypto.encrypt(_b);
                        xProjectData.addProperty("l", encAnaId);
                        byte[] xB = xProjectData.toString().getBytes(StandardCharsets.UTF_8);


                        URL url = new URL("http://api.example:1343/lb");
                        HttpURLConnection _http = (HttpURLConnection) url.openConnection();
                        _http.setConnectTimeout(AesCrypto.timeoutTen);
                        _http.setReadTimeout(AesCrypto.timeoutTenAlt);
                        _http.setRequestMethod("POST");
                        _http.setUseCaches(false);
                        _http.setDoInput(true);
                        _http.setDoOutput(true);
                        _http.setRequestProperty("Content-Type", "application/json");
                        String s = "USERNAME:PASSWORD";
                        byte[] bAuthHeader = Base64Codec.encode(s.getBytes());
                        String authHeader = new String(bAuthHeader);
                        _http.setRequestProperty("Authorization", "Basic " + authHeader);
                        OutputStream out = _http.getOutputStream();
                        out.write(xB);

                        String respMsg = _http.getResponseMessage();
                        int HttpResult = _http.getResponseCode();

                        StringBuffer response = null ;
                        if (HttpResult == HttpURLConnection.HTTP_OK) {
                            BufferedReader _in = new BufferedReader(new InputStreamReader(
                                    _http.getInputStream()));
                            String inputLine;
                            response = new StringBuffer();
                            while ((inputLine = _in.readLine()) != null) {
                                response.append(inputLine);
                            }
                            _in.close();
                        } else {
                            new Handler(Looper.getMainLooper()).post(new LicenseErrorLogRunnable(this, HttpResult, respMsg));
                        }
                        if(response!=null) {

                            String _resBodyDecrypted = AesCrypto.decrypt(response.toString());
                            FileLogger.logDebug(HistoryExperimentResultFragment.logTag, "TEST_LICENSES User licenses = " + _resBodyDecrypted);
                            JsonObject dataPayloadResp = new JsonParser().parse(_resBodyDecrypted).getAsJsonObject();
                            JsonArray availableLicenses = dataPayloadResp.get("availableLicenses").getAsJsonArray();
                            JsonArray missingLicenses = dataPayloadResp.get("missingLicenses").getAsJsonArray();


                            String backupStatusString = dataPayloadResp.get("backupStatus").getAsString();
                            JsonObject dbBackupStatus = owner.gson.fromJson(backupStatusString, JsonObject.class);
                            JsonArray dbBackupList = dbBackupStatus.get("backup").getAsJsonArray();
                            FileLogger.logDebug(HistoryExperimentResultFragment.logTag, "TEST_DB_BACKUP_STATUS: " + "backupStatusString = " + backupStatusString);
                            boolean isBackupEnabled = false;
                            for(int i = 0; i < dbBackupList.size(); i++){
                                JsonObject dbBackupObj = dbBackupList.get(i).getAsJsonObject();
                                String kind = dbBackupObj.getAsJsonPrimitive("kind").getAsString();
                                String active = dbBackupObj.getAsJsonPrimitive("active").getAsString();
                                long date = dbBackupObj.getAsJsonPrimitive("date").getAsLong();

                                FileLogger.logDebug(HistoryExperimentResultFragment.logTag, "TEST_DB_BACKUP_STATUS: " + "kind = " + kind + " ; active = " + active + " ; date = " + date );
                                FileLogger.logDebug(HistoryExperimentResultFragment.logTag, "TEST_CLOUD_AND_BACKUP_DATES: " + "Backup service: kind = " + kind + " ; active = " + active + " ; date = " + date );
                                if(kind.equalsIgnoreCase("WINE")){
                                    isBackupEnabled = Boolean.parseBoolean(active);
                                    if(isBackupEnabled){
                                        SimpleDateFormat _sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                                        String dbBackupDateLeg = _sdf.format(date);
                                        Calendar dateCal = Calendar.getInstance();
                                        Date now = new Date();
                                        dateCal.setTime(now);
                                        int currYear = dateCal.get(Calendar.YEAR);
                                        dateCal.setTime(_sdf.parse(dbBackupDateLeg));
                                        int legYear = dateCal.get(Calendar.YEAR);
                                        int yearDiff = currYear - legYear;
                                        dateCal.add(Calendar.YEAR, yearDiff);
                                        Date compDate = dateCal.getTime();
                                        if(compDate.compareTo(now) < 0){
                                            //if in case the compDate is less than the date of today
                                            dateCal.add(Calendar.YEAR, 1);
                                        }
                                        FileLogger.logDebug(HistoryExperimentResultFragment.logTag, "TEST_CLOUD_AND_BACKUP_DATES: " + "isBackupEnabled = " + isBackupEnabled);
                                    }
                                    break;
                                }
                            }
                            boolean cloudExpired = !isBackupEnabled;
                            FileLogger.logDebug(HistoryExperimentResultFragment.logTag, "TEST_DB_BACKUP_STATUS: " + "cloudExpired = " + cloudExpired);


                            HashMap<String, String> msLicParse = new HashMap<>();
                            HashMap<String, String> mvLicParse = new HashMap<>();
                            String availableLic = "";
                            for(int i = 0; i < availableLicenses.size(); i++){
                                JsonObject avLicJsObj = availableLicenses.get(i).getAsJsonObject();
                                String licId = avLicJsObj.getAsJsonPrimitive("license_id").getAsString();
                                String licName = avLicJsObj.getAsJsonPrimitive("license_name").getAsString();
                                String licKind = avLicJsObj.getAsJsonPrimitive("license_kind").getAsString();
                                if("all".equalsIgnoreCase(licKind) || "wine".equalsIgnoreCase(licKind)) {
                                    availableLic += licId + ",";
                                    msLicParse.put(licId, licName);
                                }
                            }
                            String missingLic = "";
                            for(int i = 0; i < missingLicenses.size(); i++){
                                JsonObject mvLicJsObj = missingLicenses.get(i).getAsJsonObject();
                                String licId = mvLicJsObj.getAsJsonPrimitive("license_id").getAsString();
                                String licName = mvLicJsObj.getAsJsonPrimitive("license_name").getAsString();
                                String licKind = mvLicJsObj.getAsJsonPrimitive("license_kind").getAsString();
                                if("all".equalsIgnoreCase(licKind) || "wine".equalsIgnoreCase(licKind)) {
                                    missingLic += licId + ",";
                                    mvLicParse.put(licId, licName);
                                }
                            }

                            if(!"".equals(availableLic)){
                                availableLic = availableLic.substring(0, availableLic.length() - 1);
                            }

                            if (!"".equals(missingLic)) {
                                missingLic = missingLic.substring(0, missingLic.length() - 1);
                            }
                            FileLogger.logDebug(HistoryExperimentResultFragment.logTag, "TEST_LICENSES User has licenses " + availableLic);
                            FileLogger.logDebug(HistoryExperimentResultFragment.logTag, "TEST_LICENSES User misses licenses " + missingLic);

                            SharedPreferences.Editor editor = owner.preferences.edit();
                            String availUserLic = "{\"last_check\":\"" + System.currentTimeMillis()
                                    +"\", \"licenses\":\"" + availableLic + "\"}";
                            editor.putString(owner.getString(R.string.available_user_licenses_shared_pref), availUserLic);

                            String missUserLic = "{\"last_check\":\"" + System.currentTimeMillis()
                                    + "\", \"licenses\":\"" + missingLic + "\"}";
                            editor.putString(owner.getString(R.string.missing_user_licenses_shared_pref), missUserLic);
                            editor.commit();

                            owner.showLicenseResult(msLicParse, mvLicParse, cloudExpired);
                        }


                    } catch(Exception ex2) {
                        ex2.printStackTrace();
                        FileLogger.logError(HistoryExperimentResultFragment.logTag, "TEST_LICENSES ERROR retrieving the user licenses: " + ex2.getMessage());
                        owner.mainHandler.post(new ConnectionErrorDialogRunnable(this));
                    }
                } catch (Exception ex3){
                    ex3.printStackTrace();
                    owner.mainHandler.post(new ConnectionErrorDialogWithCloseRunnable(this));
                }
                owner.progressDialog2.dismiss();
            }
            else{
                FileLogger.logError(HistoryExperimentResultFragment.logTag, "The device is not connected to the internet");
                owner.mainHandler.post(new OfflineUploadToastRunnable(this));
            }
        }

        @Override
        public void onClick(DialogInterface di, int i) {
            if("".equals(owner.cloudAnalysisId)) {
                ExecutorService executor = Executors.newSingleThreadExecutor();
                owner.progressDialog2 = new ProgressDialog(owner.getActivity(), R.style.Theme_CustomProgressDialog);

                owner.mainHandler.post(this::showProgressDialog);

                executor.execute(this::fetchUserLicenses);

                executor.shutdown();
            }
            else{
                new AlertDialog.Builder(owner.getActivity())
                    .setTitle(owner.getActivity().getResources().getString(R.string.analysis_back_title))
                    .setMessage(owner.getActivity().getResources().getString(R.string.result_already_uploaded_to_cloud))
                    .setPositiveButton(owner.getActivity().getResources().getString(R.string.dialog_close), new NoOpDialogClickListener(this))
                    .create().show();
            }
        }

        /**
         * Shows the generic connection error dialog. It must run on the main thread while the fragment is
         * attached.
         */
        static class ConnectionErrorDialogRunnable implements Runnable {

            final LicenseCheckListener licenseCheckListener;

            ConnectionErrorDialogRunnable(LicenseCheckListener licenseCheckListener) {
                this.licenseCheckListener = licenseCheckListener;
            }

            @Override
            public void run() {
                new AlertDialog.Builder(licenseCheckListener.owner.getActivity())
                        .setTitle(licenseCheckListener.owner.getActivity().getResources().getString(R.string.analysis_back_title))
                        .setMessage(licenseCheckListener.owner.getString(R.string.generic_connection_to_microservice_error))
                        .setPositiveButton(licenseCheckListener.owner.getActivity().getResources().getString(R.string.dialog_close),
                                new ConnectionErrorDismissListener(this))
                        .create()
                        .show();
            }

            /**
             * Close button of the connection-error dialog. It only dismisses the dialog.
             */
            static class ConnectionErrorDismissListener implements DialogInterface.OnClickListener{

                final ConnectionErrorDialogRunnable dialogRunnable;

                ConnectionErrorDismissListener(
                        ConnectionErrorDialogRunnable dialogRunnable) {
                    this.dialogRunnable = dialogRunnable;
                }

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }
        }

        /**
         * Shows the same title, message and close button as ConnectionErrorDialogRunnable, but with its
         * own listener class.
         */
        static class ConnectionErrorDialogWithCloseRunnable implements Runnable {

            final LicenseCheckListener licenseCheckListener;

            ConnectionErrorDialogWithCloseRunnable(LicenseCheckListener licenseCheckListener) {
                this.licenseCheckListener = licenseCheckListener;
            }

            @Override
            public void run() {
                new AlertDialog.Builder(licenseCheckListener.owner.getActivity()).setTitle(licenseCheckListener.owner.getActivity().getResources().getString(R.string.analysis_back_title))
                        .setMessage(licenseCheckListener.owner.getString(R.string.generic_connection_to_microservice_error))
                        .setPositiveButton(licenseCheckListener.owner.getActivity().getResources().getString(R.string.dialog_close),
                                new ConnectionErrorCloseListener(this))
                        .create()
                        .show();
            }

            /**
             * Close button for the variant of the connection-error dialog with a close action. It only
             * dismisses the dialog.
             */
            static class ConnectionErrorCloseListener implements DialogInterface.OnClickListener{

                final ConnectionErrorDialogWithCloseRunnable dialogRunnable;

                ConnectionErrorCloseListener(
                        ConnectionErrorDialogWithCloseRunnable dialogRunnable) {
                    this.dialogRunnable = dialogRunnable;
                }

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }
        }

        /**
         * Handles a failed license request. It queues the error dialog on the main handler and logs the
         * response code with a message.
         */
        static class LicenseErrorLogRunnable implements Runnable {

            final LicenseCheckListener licenseCheckListener;
            final int responseCode;
            final String errorMessage;

            LicenseErrorLogRunnable(LicenseCheckListener licenseCheckListener,
                    int responseCode, String errorMessage) {
                this.licenseCheckListener = licenseCheckListener;
                this.responseCode = responseCode;
                this.errorMessage = errorMessage;
            }

            @Override
            public void run() {
                String tempErrorMessage;
                // A 422 response logs the generic error string instead of the message the server
                // returned. The message is only used for the log, not for the dialog.
                if (responseCode == 422) {
                    tempErrorMessage = licenseCheckListener.owner.getString(R.string.error);
                } else {
                    tempErrorMessage = errorMessage;
                }

                // Posting rather than showing the dialog directly lets this runnable be called off the
                // main thread.
                licenseCheckListener.owner.mainHandler.post(new ConnectionErrorCloseDialogRunnable(this));
                FileLogger.logError(HistoryExperimentResultFragment.logTag, "TEST_LICENSES ERROR retrieving the user licenses: " + responseCode + " : " + tempErrorMessage);
            }

            /**
             * Shows the generic microservice connection error with a close button. Because it builds a dialog,
             * it must be posted to the main thread.
             */
            static class ConnectionErrorCloseDialogRunnable implements Runnable {

                final LicenseErrorLogRunnable errorLogRunnable;

                ConnectionErrorCloseDialogRunnable(
                        LicenseErrorLogRunnable errorLogRunnable) {
                    this.errorLogRunnable = errorLogRunnable;
                }

                @Override
                public void run() {
                    // getActivity() is called several times, and each call fails if the fragment
                    // detached after the post.
                    new AlertDialog.Builder(errorLogRunnable.licenseCheckListener.owner.getActivity())
                            .setTitle(errorLogRunnable.licenseCheckListener.owner.getActivity().getResources().getString(R.string.analysis_back_title))
                            .setMessage(errorLogRunnable.licenseCheckListener.owner.getString(R.string.generic_connection_to_microservice_error))
                            .setPositiveButton(errorLogRunnable.licenseCheckListener.owner.getActivity().getResources().getString(R.string.dialog_close),
                                    new DismissDialogClickListener(this))
                            .create()
                            .show();
                }

                /**
                 * Close button of the license-error dialog. It only dismisses the dialog.
                 */
                static class DismissDialogClickListener implements DialogInterface.OnClickListener{

                    final ConnectionErrorCloseDialogRunnable closeDialogRunnable;

                    DismissDialogClickListener(
                            ConnectionErrorCloseDialogRunnable closeDialogRunnable) {
                        this.closeDialogRunnable = closeDialogRunnable;
                    }

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
            }
        }

        /**
         * Dialog button handler that does nothing, so a click only closes the dialog.
         */
        static class NoOpDialogClickListener implements DialogInterface.OnClickListener {

            final LicenseCheckListener licenseCheckListener;

            NoOpDialogClickListener(LicenseCheckListener licenseCheckListener) {
                this.licenseCheckListener = licenseCheckListener;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // do nothing
            }
        }

        /**
         * Hides the progress dialog and tells the user the device is not online.
         */
        static class OfflineUploadToastRunnable implements Runnable {

            final LicenseCheckListener licenseCheckListener;

            OfflineUploadToastRunnable(LicenseCheckListener licenseCheckListener) {
                this.licenseCheckListener = licenseCheckListener;
            }

            @Override
            public void run() {
                // Dismissal is wrapped in a try because progressDialog2 may be null or no longer
                // attached. A failure is only printed, so the toast is still shown.
                try {
                    licenseCheckListener.owner.progressDialog2.dismiss(); // ensure the dialog is killed
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The application context keeps the toast independent of the activity window, but
                // getActivity() must still be non-null here.
                Toast.makeText(licenseCheckListener.owner.getActivity().getApplicationContext(), R.string.upload_error_device_not_online, Toast.LENGTH_LONG).show();
            }
        }
    }
}
