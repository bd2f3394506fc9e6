package com.calrerio.smart_analysis_lite.fragments;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import com.calrerio.smart_analysis_lite.R;
import com.calrerio.smart_analysis_lite.utils.TouchyWebView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.analysis.AppConstants;
import app.analysis.FileLogger;
import app.analysis.GaugeSettings;
import app.analysis.SampleTag;

import callbacks.ResultCallback;

import nc.m_2;

import yb.x_2;

public class HistoryExperimentResultFragment extends Fragment implements ResultCallback {

    static String logTag = "HistoryExperimentResFrg";
    String analysisMode;
    ArrayList<GaugeSettings> results;
    ArrayList<String> analysisModes;
    String experimentName2 = "";
    private String analysisBatch;
    private String bestBefore;
    private String box;
    private String analysisName;
    private String dateText;
    private String colVineyard;
    private String locationDescription;
    private String kitType;
    boolean exportFinished;
    private RelativeLayout headerLayout2;
    private TextView cielabWebViewTitle;
    private LinearLayout bottomLayout2;
    private RelativeLayout chartHost;
    private TouchyWebView webView;
    Handler mainHandler = new Handler(Looper.getMainLooper());
    ArrayList<String> firstColumnValues = new ArrayList<>();
    ArrayList<String> secondColumnValues = new ArrayList<>();
    ArrayList<String> thirdColumnValues = new ArrayList<>();
    ArrayList<String> fourthColumnValues = new ArrayList<>();
    ArrayList<String> fifthColumnValues = new ArrayList<>();

    private float upperThreshold;
    private String reference;
    private HistoryExperimentResultFragment self;
    private String measureUnit;

    private RelativeLayout bottomPanel;
    private ProgressDialog progressDialog3;
    private float lowerThreshold;

    class Item {
        public Item(String first, String sampleName, String third) {
            this.first = first;
            this.sampleName = sampleName;
            this.third = third;
        }

        private String first;
        private String sampleName;
        private String third;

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

    class ItemList {
        private ArrayList<Item> items = null;

        public ItemList() {
            items = new ArrayList<Item>();
        }

        public void add2(Item item) {
            items.add(item);
        }

        public ArrayList<Item> getItems() {
            return items;
        }
    }

    private int chartPageCount = 2;
    private ArrayList<ArrayList<Float>> labValues = new ArrayList<>();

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
                    new AlertDialog.Builder(s())
                            .q(s().getResources().getString(R.string.analysis_back_title))
                            .i(s().getResources().getString(R.string.write_storage_permission_for_pdf))
                            .n(s().getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).a().show();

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

        m_2 wb = new x_2();

        /*
         * SHEET
         */
        nc.l_2 sheet = wb.e(oc.j_2.a(experimentName2));

        if (analysisModes.indexOf("numerical") != -1) {
            wb.b().c(true);
            int i;

            /* TITLES */
            nc.k_2 row = sheet.q0(0);

            row.r0(0).c(Z(R.string.location_description));
            row.r0(1).c(Z(R.string.exp_name));
            row.r0(2).c(Z(R.string.filter_date));
            row.r0(3).c(Z(R.string.filter_parameter));
            row.r0(4).c(Z(R.string.id));
            row.r0(5).c(Z(R.string.sample_name));
            row.r0(6).c(Z(R.string.result));
            row.r0(7).c(Z(R.string.measure_unit));
            row.r0(8).c(Z(R.string.dilution_factor));
            row.r0(9).c(Z(R.string.numerical_analysis_mode));
            row.r0(10).c(Z(R.string.analysis_batch));
            row.r0(11).c(Z(R.string.box_csv_xls));
            row.r0(12).c(Z(R.string.best_before_csv_xls));


            /* RESULTS */
            String result;

            if (results != null) {

                for (i = 0; i < results.size(); i++) {

                    // Start from the unscaled thresholds; they stay in force when the dilution is
                    // "-" or cannot be parsed as a float.
                    float upperThresholdToBeChecked = upperThreshold;
                    float lowerThresholdToBeChecked = lowerThreshold;
                    if(!"-".equals(results.get(i).getDilution())) {

                        // Thresholds scale with the dilution factor
                        try {
                                // Both bounds are multiplied by the same factor. For example, an
                                // upper threshold of 10 with a dilution of "2.5" gives 25. If
                                // parsing fails, the exception is caught and the unscaled values
                                // stay in force.
                                upperThresholdToBeChecked = upperThreshold * Float.parseFloat(results.get(i).getDilution());
                                lowerThresholdToBeChecked = lowerThreshold * Float.parseFloat(results.get(i).getDilution());

                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                    // A result above the scaled upper bound is exported as a text message carrying
                    // that bound, not as a number. The result string is parsed here without a
                    // guard, so a non-numeric result throws out of the whole export.
                    if (Float.compare(upperThresholdToBeChecked, Float.parseFloat(results.get(i).getResult())) < 0) {

                        FileLogger.logError(logTag, "THRESHOLDS_TEST upperThreshold = " + upperThreshold +
                        " ; dilution = " + results.get(i).getDilution() + " ; upperThresholdToBeChecked = " + upperThresholdToBeChecked +
                        " ; result = " + results.get(i).getResult() + " is bigger [ERROR]");
                        result = getString(R.string.x_bigger_up_threshold_text, "" + upperThresholdToBeChecked);
                    } else {
                        // Only results that are not above the upper bound reach this check, so a
                        // value outside both bounds is always reported as too big.
                        if (Float.compare(lowerThresholdToBeChecked, Float.parseFloat(results.get(i).getResult())) > 0) {

                            //result's values are smaller than lower threshold
                            FileLogger.logError(logTag, "THRESHOLDS_TEST upperThreshold = " + upperThreshold +
                            " ; dilution = " + results.get(i).getDilution() + " ; upperThresholdToBeChecked = " + upperThresholdToBeChecked +
                            " ; lowerThresholdToBeChecked = " + lowerThresholdToBeChecked + " ; " +
                            "result = " + results.get(i).getResult() + " is between thresholds [OK]");
                            result = getString(R.string.x_smaller_low_threshold_text, "" + lowerThresholdToBeChecked);

                        } else {

                            FileLogger.logError(logTag, "THRESHOLDS_TEST upperThreshold = " + upperThreshold +
                            " ; lowerThreshold = " + lowerThreshold + " ; dilution = " + results.get(i).getDilution() +
                            " ; upperThresholdToBeChecked = " + upperThresholdToBeChecked + " ; " +
                            "lowerThresholdToBeChecked = " + lowerThresholdToBeChecked + " ; " +
                            "result = " + results.get(i).getResult() + " is between thresholds [OK]");
                            // Results within the bounds get mg/l rounding when either the unit
                            // text matches case-insensitively or the kit type is the mg-per-litre
                            // kit. Every other unit gets two-decimal rounding.
                            if((measureUnit.equalsIgnoreCase("mg/l") || kitType.equals(AppConstants.mgPerLiterKitType))) {
                                result = AppConstants.roundMgPerLiter(Float.parseFloat(results.get(i).getResult())) + "";

                            }else{
                                result = AppConstants.roundTwoDecimals(Float.parseFloat(results.get(i).getResult())) + "";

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
                    row = sheet.q0(sheet.b0() + 1);
                    row.r0(0).c(colVint);                                                        //A Location
                    row.r0(1).c(colAN);                                                          //B AnName
                    row.r0(2).c(dateText);                                                       //C Date
                    row.r0(3).c(experimentName2);                                                //D Exp name
                    row.r0(4).c(results.get(i).getId());                                         //E ID
                    row.r0(5).c(results.get(i).getSampleName());                                 //F SampleName
                    row.r0(6).c(result);                                                         //G Result
                    row.r0(7).c(measureUnit);                                                    //H Measure unit
                    row.r0(8).c(results.get(i).getDilution());                                   //I Dilution factor
                    // Only the exact mode "P" is labelled parallel; any other value, including a
                    // differently cased one, is labelled single.
                    row.r0(9).c(analysisMode.equals("P") ? Z(R.string.numerical_parallel_mode) : Z(R.string.numerical_single_mode));     //J Analysis mode
                    row.r0(10).c(analysisBatch);                                                 //K Analysis batch
                    row.r0(11).c(box);                                                           //L Box
                    // Only the part before the first space is kept. For example, "2030-01-01
                    // 00:00" becomes "2030-01-01".
                    row.r0(12).c(bestBefore.split(" ")[0]);                                      //M Best before

                    /*
                     * SAMPLE TAGS
                     */
                    for (int l = 0; l < results.get(i).getTags().size(); l++) {
                        SampleTag sampleTag = (SampleTag) results.get(i).getTags().get(l);
                        row.r0(13 + l).c(sampleTag.getValue());
                    }

                }
            }

        } else {
            int i;

            /* TITLES */
            nc.k_2 row = sheet.q0(0);

            row.r0(0).c(Z(R.string.location_description));
            row.r0(1).c(Z(R.string.exp_name));
            row.r0(2).c(Z(R.string.filter_date));
            row.r0(3).c(Z(R.string.filter_parameter));
            row.r0(4).c(Z(R.string.id));
            row.r0(5).c(Z(R.string.sample_name));
            // These fixed header texts are not localised. The spectral and CIELAB columns keep the
            // same labels in every language.
            row.r0(6).c("A420");
            row.r0(7).c("A520");
            row.r0(8).c("A620");
            row.r0(9).c(Z(R.string.intensity));
            row.r0(10).c(Z(R.string.tone));
            row.r0(11).c("Chroma");
            row.r0(12).c("Hue (°)");
            row.r0(13).c("L");
            row.r0(14).c("a");
            row.r0(15).c("b");
            row.r0(16).c(Z(R.string.optical_path));

            if (results != null) {

                for (i = 0; i < results.size(); i++) {

                    row = sheet.q0(sheet.b0() + 1);

                    row.r0(0).c(colVint);                                                    //A Location
                    row.r0(1).c(colAN);                                                      //B AnName
                    row.r0(2).c(dateText);                                                   //C Date
                    row.r0(3).c(experimentName2);                                            //D Exp name
                    row.r0(4).c(results.get(i).getId());                                     //E ID
                    row.r0(5).c(results.get(i).getSampleName());                             //F SampleName
                    row.r0(6).c(results.get(i).getA420());
                    row.r0(7).c(results.get(i).getA520());
                    row.r0(8).c(results.get(i).getA620());
                    row.r0(9).c(results.get(i).getIntensity());
                    row.r0(10).c(results.get(i).getTone());
                    row.r0(11).c(results.get(i).getChroma());
                    // Hue is the only colour value that is reformatted: it is converted and
                    // rounded before export. All other colour columns are written exactly as
                    // stored.
                    row.r0(12).c(AppConstants.roundTwoDecimals(AppConstants.convertHue(Float.parseFloat(results.get(i).getHue()))) + "");
                    row.r0(13).c(results.get(i).getL());
                    row.r0(14).c(results.get(i).getA());
                    row.r0(15).c(results.get(i).getB());
                    row.r0(16).c(results.get(i).getOpticalPath());

                    /*
                     * SAMPLE TAGS
                     */
                    for (int l = 0; l < results.get(i).getTags().size(); l++) {
                        SampleTag sampleTag = (SampleTag) results.get(i).getTags().get(l);
                        // Tag columns start at index 17, right after the last fixed column
                        // (optical path at index 16).
                        row.r0(17 + l).c(sampleTag.getValue());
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
                int webviewImg = wb.c(byteArray, 6);

                nc.e_2 anchor = wb.a();
                nc.g_2 wsheet = sheet.Y();
                nc.d_2 anchordata = anchor.a();
                anchordata.c(0);
                anchordata.e(10);
                anchordata.b(sheet.b0() + 2);
                anchordata.a(sheet.b0() + 30);
                anchordata.d(3);
                wsheet.a(anchordata, webviewImg);
            } else {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Without the web chart, two views are captured separately and placed side by side
                // on the same rows, the bottom panel on the left and the chart host on the right.
                Bitmap bm_1 = AppConstants.getViewBitmap(bottomPanel);
                bm_1.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                byte[] byteArray = stream.toByteArray();

                ByteArrayOutputStream stream2 = new ByteArrayOutputStream();
                bm_1 = AppConstants.getViewBitmap(chartHost);
                bm_1.compress(Bitmap.CompressFormat.JPEG, 100, stream2);
                byte[] byteArray2 = stream2.toByteArray();

                int leftPanelImg = wb.c(byteArray, 6);

                nc.e_2 anchor = wb.a();
                nc.g_2 wsheet = sheet.Y();
                nc.d_2 anchordata = anchor.a();
                anchordata.c(0);
                anchordata.e(1);
                anchordata.b(sheet.b0() + 2);
                anchordata.a(sheet.b0() + 30);
                anchordata.d(3);
                wsheet.a(anchordata, leftPanelImg);

                int rightPanelImg = wb.c(byteArray2, 6);

                anchor = wb.a();
                wsheet = sheet.Y();
                anchordata = anchor.a();
                // The right image's start column (2) overlaps the left image's column span (0 to
                // 1). Changing either pair of column values shifts both images.
                anchordata.c(2);
                anchordata.e(9);
                anchordata.b(sheet.b0() + 2);
                anchordata.a(sheet.b0() + 30);
                anchordata.d(3);
                wsheet.a(anchordata, rightPanelImg);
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
            if (androidx.core.content.a_2.a(s(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && androidx.core.content.a_2.a(s(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                startExport();

            }else {
                // ask for granting permission
                final AlertDialog.Builder builder = new AlertDialog.Builder(s());
                builder.h(R.string.read_and_write_storage_permission);

                builder.n(Z(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // request permissions
                        self.requestPermissions(PERMISSIONS_STORAGE, 2);

                    }
                });

                builder.r();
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

        Toast.makeText(s(), getString(R.string.csv_created, AppConstants.exportFileName), Toast.LENGTH_LONG).show();
    }
}
