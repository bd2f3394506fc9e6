package com.calrerio.smart_analysis_lite.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;

import com.calrerio.smart_analysis_lite.R;
import com.calrerio.smart_analysis_lite.activities.HistoryExperimentResultActivity;
import com.calrerio.smart_analysis_lite.utils.TouchyWebView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import callbacks.ResultCallback;

import app.analysis.AesCrypto;
import app.analysis.AppConstants;
import app.analysis.CalibrationSample;
import app.analysis.FileLogger;
import app.analysis.GaugeSettings;
import app.analysis.SampleRecord;

/**
 * Shows a stored analysis again: rebuilds corrected absorbance from saved spectra, exports the
 * chart as PNG and the results as CSV.
 */
public class HistoryExperimentResultFragment extends Fragment implements ResultCallback {

    static String logTag = "HistoryExperimentResFrg";

    ProgressDialog progressDialog;

    private TouchyWebView webView;

    private RelativeLayout headerLayout2;
    private LinearLayout bottomLayout2;
    private int chartPageCount = 2;

    private final int chartType;

    private String measureUnit;
    private float lowerThreshold;
    private float upperThreshold;
    String analysisMode;


    SharedPreferences preferences;

    float baseValue = -1;

    String experimentName2 = "";
    private String analysisDate = "";

    ArrayList<GaugeSettings> results;
    private ArrayList<CalibrationSample> experimentDatas;

    ArrayList<SampleRecord> samples = new ArrayList<>();
    ArrayList<String> hues = new ArrayList<>();
    ArrayList<String> lightnessValues = new ArrayList<>();
    ArrayList<String> aValues = new ArrayList<>();

    private TextView cielabAnalysisTitle;

    private String analysisName;
    private String locationDescription;

    private String analysisBatch;
    private String box;
    private String bestBefore;

    private String colContentColor;
    private String colVineyard;
    private String dateText;
    private String kitType;
    ArrayList<String> analysisModes;
    String exportPath;

    private void showFileNameDialog() {
        final Dialog dialog = new Dialog(s());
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
                            ((HistoryExperimentResultActivity) s()).hideSoftKeyboard(v);
                            dialog.dismiss();
                            Toast.makeText(s(), getString(R.string.csv_created, folder.getAbsolutePath()), Toast.LENGTH_LONG).show();
                        } catch (Exception oe) {
                            oe.printStackTrace();
                            Toast.makeText(s(), R.string.cielab_save_to_file_error, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(s(), R.string.cielab_save_to_file_name_already_exists, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(s(), R.string.empty_sample_name_dataset, Toast.LENGTH_SHORT).show();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppConstants.exportingChartToImage) webView.loadUrl("javascript:finishedExportingChartToImage()");
                ((HistoryExperimentResultActivity) s()).hideSoftKeyboard(v);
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
        ArrayList<Float> darkSamples = AppConstants.processSpectrum(AppConstants.getSpectrumSettings(s()), darkValues)[1];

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

        ArrayList<Float> refSamples = AppConstants.processSpectrum(AppConstants.getSpectrumSettings(s()), refValues)[1];

        ArrayList<Float> refMB = new ArrayList<>();
        if (blankSample != null) {
            String[] blankS = blankSample.getReadValues().split(",");
            ArrayList<Float> blankValues = new ArrayList<>();
            float maxBlank = 0F;
            for (String v : blankS) {
                blankValues.add(Float.parseFloat(v));
                if (Float.parseFloat(v) > maxBlank) maxBlank = Float.parseFloat(v);
            }

            ArrayList<Float> blankSamples = AppConstants.processSpectrum(AppConstants.getSpectrumSettings(s()), blankValues)[1];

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

        ArrayList<Float> readSamples = AppConstants.processSpectrum(AppConstants.getSpectrumSettings(s()), readValuesArray)[1];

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
            ArrayList<Float> enabledBaseValues = AppConstants.toFloatList(AppConstants.computeChartValues(s(), corrected_values, baseValue, AppConstants.getChartOptions()), new ArrayList<Float>());
            float[] minMaxValues = AppConstants.computeMinMax(s(), corrected_values, baseValue, AppConstants.getChartOptions());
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
                        cuvetName += results.get(in).getEntries().get(i).getName();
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
                        cuvetName += results.get(in).getEntries().get(i).getName();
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

}
