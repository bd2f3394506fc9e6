package com.calrerio.smart_analysis_lite.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import com.calrerio.smart_analysis_lite.R;
import com.calrerio.smart_analysis_lite.utils.TouchyWebView;
import com.github.mikephil.charting.charts.LineChart;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import callbacks.ResultCallback;
import app.database.MainDbDataSource;

import app.analysis.AppConstants;
import app.analysis.CalibrationSample;
import app.analysis.ChartDataSet;
import app.analysis.DialGaugeView;
import app.analysis.GaugeSettings;
import app.analysis.ReadingSeries;
import app.analysis.SampleRecord;
import app.analysis.SampleTag;

public class HistoryExperimentResultFragment extends Fragment implements ResultCallback {
    static String logTag = "HistoryExperimentResFrg";
    private String experimentName;
    private Button shareButton;
    private int selectedIndex;
    private String box;
    private TextView titleText;
    private int itemCount;
    private String bestBefore;
    TableLayout labTable;
    private String reference;
    private int analysisFlags;
    private LinearLayout tagContainer;
    ArrayList<String> analysisModes;
    MainDbDataSource dataSource;
    private Button exportButton;
    String[] columnNames;
    private int functionGrade;
    Context context;
    private Button uploadButton;
    Gson gson;
    private long analysisId;
    private LinearLayout colorSection;
    private float density;
    private RecyclerView recyclerView;
    private HistoryExperimentResultFragment fragmentInstance;
    private long experimentId;
    private float scaledDensity;
    private LinearLayout cielabSection;
    Typeface typeface;
    private LinearLayout deltaEConfigButtonsContainer;
    private long calibrationId;
    private LinearLayout chartContainer;
    private String locationDescription;
    private ImageView tagsArrow;
    private double latitude;
    private ScrollView scrollView;
    private SimpleDateFormat dateFormat;
    private double longitude;
    RelativeLayout containerLayout;
    LinearLayout legendContainer;
    private String calibrationName;
    LinearLayout headerLayout;
    private String analysisDate;
    LinearLayout footerLayout;
    TextView emptyText;
    private String analysisTypes;
    private ImageButton backButton;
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
    private float upperThreshold;
    private LinearLayout rowLayout;
    ProgressDialog loadingDialog;
    private float lowerThreshold;
    private ImageButton editButton;
    private boolean analysisIsOver;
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
    private String calibrationJson;
    private TextView statusText;
    String selectedValue;
    private String experimentType;
    String cloudId;
    String cloudAnalysisId;
    private String resultJson;
    private TouchyWebView webView;
    private long startTime;
    private RelativeLayout chartLayout;
    private LinearLayout webViewContainer;
    private long endTime;
    private RelativeLayout tableContainer;
    private ProgressBar progressBar;
    String exportPath;
    private RelativeLayout webLayout;
    LinearLayout loadingLayout;
    private String categoryName;
    ImageButton cancelButton;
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
    SharedPreferences preferences;
    private String quantity;
    private TextView countText;
    private ChartDataSet chartDataSet;
    private String hexColor;
    LinearLayout summaryLayout;
    private DialGaugeView dialGauge;
    GestureDetector gestureDetector;
    private String unitName;
    private TextView thresholdText;
    private String barcode;
    private TableLayout colorTable;
    LineChart lineChart;
    private String description;
    private LinearLayout thresholdLayout;
    private int screenWidth;
    private ProgressDialog waitDialog;
    private String lotNumber;
    private Button deltaEConfigButton;
    private int screenHeight;
    private String origin;
    private Button labConfigButton;
    private long createdAt;
    private String supplier;
    private TableLayout resultTable;
    private String comment;
    private LinearLayout infoLayout;
    private float maxX;
    private String analysisMode;
    private Button colorTableConfigButton;
    private int currentPage;
    float touchStartX = -1.0F;
    private String enabledFlag = "false";
    Handler handler = new Handler(Looper.getMainLooper());
    private String resultText = "";
    String dateText = "";
    private String emptyLabel = "";
    private String contentText = "";
    private String emptyHint = "";
    private String headerText = "";
    private String footerText = "";
    String currentAnalysisTypes = "";
    String shareText = "";
    private float minY = 0.0F;
    private float maxY = 0.0F;
    ArrayList<SampleRecord> sampleRecords = new ArrayList<>();
    private ArrayList<Object> extraData = new ArrayList<>();
    private ArrayList<ArrayList<Float>> chartValues = new ArrayList<>();
    private ArrayList<ReadingSeries> readingSeries = new ArrayList<>();
    ArrayList<ArrayList<SampleTag>> sampleTags = new ArrayList<>();
    ArrayList<String> kinds = new ArrayList<>();
    ArrayList<String> varieties = new ArrayList<>();
    ArrayList<String> years = new ArrayList<>();
    ArrayList<String> quantities = new ArrayList<>();
    ArrayList<String> colors = new ArrayList<>();
    ArrayList<String> names = new ArrayList<>();
    ArrayList<String> dates = new ArrayList<>();
    ArrayList<String> references = new ArrayList<>();
    ArrayList<String> boxes = new ArrayList<>();
    ArrayList<String> noteList = new ArrayList<>();
    ArrayList<String> categories = new ArrayList<>();
    ArrayList<String> units = new ArrayList<>();
    ArrayList<String> origins = new ArrayList<>();
    private ArrayList<ArrayList<Float>> labValues = new ArrayList<>();
    int columnWidth = 200;
    private int displayMode = 1;
    private int chartMode = 2;
    private boolean isEditing = false;
    private StaggeredGridLayoutManager layoutManager = null;
    private int spanCount = 2;
    private ArrayList<Integer> groupColors = new ArrayList<>();
    private ArrayList<ArrayList<Float>> deltaValues = new ArrayList<>();
    private int colorColumnCount = 7;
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

    public HistoryExperimentResultFragment() {
        decimalPlaces = 2;
        isUploading = false;
        gaugeSettings = new ArrayList<>();
        uploadMessage = "";
        uploadFinished = false;
        uploadIds = new ArrayList<>();
        calibrationSamples = new ArrayList<>();
        separator = ",";
    }

    // Resizes the first column of each result table row and shows the column set for the given mode (1 or 2).
    final void applyColumnLayout(int mode) {
        // Any mode other than 1 or 2 leaves widths and visibility unchanged.
        if (mode != 1) {
            if (mode == 2) {
                // Derived width: with a 1080 px screen and columnWidth 200 this is (1080 - 56 -
                // 600) / 2 = 212, then doubled to 424 below. The integer division drops an odd
                // pixel, so the doubled width can be one less than the space left over.
                int firstColumnWidth = (screenWidth - 56 - columnWidth * 3) / 2;
                for (int rowIndex = 0; rowIndex < resultTable.getChildCount(); rowIndex++) {
                    ViewGroup row = (TableRow) resultTable.getChildAt(rowIndex);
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
            for (int rowIndex = 0; rowIndex < resultTable.getChildCount(); rowIndex++) {
                ViewGroup row = (TableRow) resultTable.getChildAt(rowIndex);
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

            ProgressDialog progressDialog = new ProgressDialog(s(), R.style.Theme_CustomProgressDialog);
            progressDialog.setMessage(Z(R.string.uploading_to_cloud));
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
            Snackbar snackbar = Snackbar.make(containerLayout, Z(R.string.updload_to_cloud_not_available_for_general_and_time_analysis), Snackbar.LENGTH_LONG);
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

            Toast.makeText(s(),R.string.disabled, Toast.LENGTH_SHORT).show();
            return;

        }

        if(AppConstants.isDemoMode){
            Toast.makeText(s(),R.string.not_available_in_demo_mode,Toast.LENGTH_SHORT).show();
            return;
        }


        // An empty cloudAnalysisId means nothing has been uploaded yet. "".equals also treats null
        // as not uploaded, so a null id leads to the confirm dialog and not to a crash. Any
        // non-empty id shows the already-uploaded notice.
        if ("".equals(cloudAnalysisId)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(s());
            // The OK button hands off to LicenseCheckListener with this fragment. Cancel only
            // closes the dialog.
            builder.setMessage(R.string.confirm_cloud_upload).setPositiveButton(R.string.dialog_ok, new LicenseCheckListener(this)).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            builder.create().show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(s());
            // This branch is a notice only. Its single button closes the dialog and starts no
            // upload.
            builder.setTitle(s().getResources().getString(R.string.analysis_back_title)).setMessage(s().getResources().getString(R.string.result_already_uploaded_to_cloud))

                    .setPositiveButton(s().getResources().getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

            builder.create().show();
        }
    }
}
