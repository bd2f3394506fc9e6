package com.calrerio.smart_analysis_lite.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.calrerio.smart_analysis_lite.R;
import com.github.mikephil.charting.charts.LineChart;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import callbacks.ResultCallback;

import app.analysis.ReadingSeries;
import app.analysis.ChartMarkerView;
import app.analysis.FileLogger;
import app.analysis.AppConstants;

/**
 * Shows a stored experiment as an absorbance line chart with one coloured legend row per sample,
 * or rebuilds the results when analysis modes are enabled.
 */
public class HistoryExperimentResultFragment extends Fragment implements ResultCallback {

    static String logTag = "HistoryExperimentResFrg";

    private RelativeLayout chartContainer2;

    private String analysisDate = "";

    private String emailAddress = "";
    String cloudId = "";

    private String colContentColor;

    String currentAnalysisTypes = "";

    String experimentName2 = "";

    private String labTemperature;

    private Button colorTableConfigButton1;
    private Button labConfigButton1;

    private RelativeLayout headerLayout2;

    private LinearLayout bottomLayout2;

    Context context;

    private float maxX;

    private TextView cielabWebViewTitle;
    private float chartScale;

    private double longitude;

    private double latitude;
    private Button cancelButton;

    private String kitType;

    private float exposureTime;

    private float minScale = 0;
    private float maxScale = 0;

    private ArrayList<ReadingSeries> chartRows = new ArrayList<>();

    ArrayList<String> sampleNames = new ArrayList<>();

    ArrayList<String> aValues = new ArrayList<>();

    ArrayList<String> analysisModes;

    private ArrayList<Integer> colors = new ArrayList<>();

    private Random colorRandom = new Random();

    TextView titleText;

    private int screenHeight;

    SharedPreferences preferences;

    Handler mainHandler = new Handler(Looper.getMainLooper());

    LineChart lineChart;

    /**
     * Builds the dialog, the series colours and the chart for the enclosing fragment, reading and
     * writing its fields.
     */
    class AbsorbanceCalculator {
        ProgressDialog progressDialog;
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
                                Z(
                                        R.string.lower_bound_shared_pref),
                                AppConstants.defaultLowerBound)
                                && value <= preferences.getFloat(
                                Z(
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
                        s().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                lineChart.getXAxis().F(maxX);
                            }
                        });
                    }
                    if (finalWavelengths.get(j) < chartScale) {
                        chartScale = finalWavelengths.get(j);
                        s().runOnUiThread(new Runnable() {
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
                        s().runOnUiThread(new Runnable() {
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
                        s().runOnUiThread(new Runnable() {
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

            lineChart.getDescription().m(Z(R.string.absorbances_chart));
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
            if ((analysisModes.size() == 0) && !s().isFinishing()) {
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
                            Z(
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
                LinearLayout container2 = new LinearLayout(s());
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
                        s().runOnUiThread(new AddColorRowRunnable(this, newColor2, sampleName, container2));
                    }

                }
                buildChart(HistoryExperimentResultFragment.this.chartRows, HistoryExperimentResultFragment.this.sampleNames);

                // The chart area is sized to 70% of the screen height.
                chartContainer2.getLayoutParams().height = (int) (HistoryExperimentResultFragment.this.screenHeight * 0.7);
                chartContainer2.setVisibility(View.VISIBLE);
            } else {
                FileLogger.logDebug(logTag, "Need to recompute all");

                // Numerical mode takes precedence and uses calibration. When only colour mode is
                // set, cloudId keeps its previous value.
                if (analysisModes.indexOf("numerical") != -1) {
                    cloudId = buildResultsJsonWithCalibration();
                } else if (analysisModes.indexOf("color") == -1) {
                    cloudId = buildResultsJsonWithoutCalibration();

                }
                // An empty cloudId means the JSON could not be built. The user is told, and
                // confirming the dialog finishes the activity.
                if (!"".equals(cloudId)) {
                    mainHandler.post(new ResetResultViewsRunnable(this));
                } else {
                    androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(s());
                    dialogBuilder.h(R.string.error_creating_json_to_be_uploaded);
                    dialogBuilder.n(Z(R.string.dialog_ok), new FinishActivityClickListener(this));
                    dialogBuilder.r();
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



    }
}
