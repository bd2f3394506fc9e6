package com.calrerio.smart_analysis_lite.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import app.analysis.AesCrypto;
import app.analysis.AppConstants;
import app.analysis.CalibrationSample;
import app.analysis.FileLogger;
import app.analysis.SampleRecord;
import app.analysis.SampleTag;
import callbacks.ResultCallback;
import app.database.MainDbDataSource;
import com.calrerio.smart_analysis_lite.R;
import com.calrerio.smart_analysis_lite.model.User;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.ArrayList;

public class HistoryExperimentResultFragment extends Fragment implements ResultCallback {

    static String logTag = "HistoryExperimentResFrg";

    Context context;

    MainDbDataSource adapter;

    SharedPreferences preferences;

    Gson gson;

    private long experimentResultId;
    private String kitType;
    private String analysisBatch;
    private String box;
    private String bestBefore;
    private float upperThreshold;
    private float lowerThreshold;
    private String analysisName;
    private String analysisDate = "";

    private String emptyHint = "";

    private String colContentColor;

    private LinearLayout bottomLayout2;

    ArrayList<SampleRecord> samples = new ArrayList<>();
    private String backupMicroserviceId;

    private String locationDescription;
    private double latitude;
    private double longitude;
    private int analysisType;

    private String emptyLabel = "";

    ArrayList<String> analysisModes;
    private int calibrationFunctionGrade;
    private float exposureTime;

    String exportPath;

    String calibrationJson;

    private ArrayList<String> jsonParts;
    private ArrayList<CalibrationSample> experimentDatas;

    /**
     * This is the number of chart pages shown for a history result.
     */
    private int chartPageCount = 2;

    /**
     * This handler posts to the main looper and is used to show dialogs on the UI thread.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    private String buildResultsJsonWithoutCalibration() {
        int i;

        String context = "";

        // Types 2 and 3 and all unknown values map as shown. Anything other than 3, 4 or 5 is
        // reported as "WINE".
        switch (analysisType) {
            case 4:
                context = "BEER";
                break;
            case 5:
                context = "STRESSED COWS";
                break;
            case 2:
                context = "WINE";
                break;
            case 3:
                context = "OIL";
                break;
            default:
                context = "WINE";
                break;
        }

        String analysisTypeStr = context;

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
        FileLogger.i(logTag, "LOCATION_UPDATED: location retrieved in createFinalResults(): lat = " + AppConstants.getLatitude() + " ; lon = " + AppConstants.getLongitude());
        String locationString = "lat: " + AppConstants.getLatitude() + ", lon: " + AppConstants.getLongitude();

        String ledValueLeds1t4 = preferences.getInt("led1", 0) + "" + preferences.getInt("led2", 0) + "" + preferences.getInt("led3", 0) + "" + preferences.getInt("led4", 0);
        String ledValueLeds5t8 = preferences.getInt("led5", 0) + "" + preferences.getInt("led6", 0) + "" + preferences.getInt("led7", 0) + "" + preferences.getInt("led8", 0);
        String ledValueLeds9t12 = preferences.getInt("led9", 0) + "" + preferences.getInt("led10", 0) + "" + preferences.getInt("led11", 0) + "" + preferences.getInt("led12", 0);

        // read shared prefs default settings
        float exposition = preferences.getFloat(s().getResources().getString(R.string.exposition_shared_pref), 250.0F);
        int average = preferences.getInt(s().getResources().getString(R.string.average_shared_pref), 25);
        boolean gain = preferences.getBoolean(s().getResources().getString(R.string.gain_shared_pref), true);

        ArrayList<Float> cctwheels = AppConstants.getCctWheels(s());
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
                FileLogger.e(logTag, "graphDatas and tags have a different size");
            }

            String analysisResult = "{\"name\": \"" + sampleNames.get(i) + "\"";

            ArrayList<Float> LabCol = graphDatas.get(i);

            // The corrected row is read by fixed position. Index 0 is chroma, 1 is hue, 2–4 are L,
            // a and b, and 5–7 are the three absorbances. The row must have at least 8 values.
            float L = LabCol.get(2);
            float a_cielab = LabCol.get(3);
            float b_cielab = LabCol.get(4);
            androidx.core.graphics.a_2.a(L, a_cielab, b_cielab);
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

        String context = "";

        switch (analysisType) {
            case 4:
                context = "BEER";
                break;
            case 5:
                context = "STRESSED COWS";
                break;
            case 2:
                context = "WINE";
                break;
            case 3:
                context = "OIL";
                break;
            default:
                context = "WINE";
                break;
        }

        String analysisTypeStr = context;

        String analysisModesString = "";
        for (i = 0; i < analysisModes.size(); i++) {
            analysisModesString += "\"" + analysisModes.get(i) + "\"";
            if (i < analysisModes.size() - 1) {
                analysisModesString += ", ";
            }
        }

        FileLogger.i(logTag, "LOCATION_UPDATED: location retrieved in createFinalResults(): lat = " + latitude + " ; lon = " + longitude);
        String locationString = "lat: " + latitude + ", lon: " + longitude;

        String ledValueLeds1t4 = preferences.getInt("led1", 0) + "" + preferences.getInt("led2", 0) + "" + preferences.getInt("led3", 0) + "" + preferences.getInt("led4", 0);
        String ledValueLeds5t8 = preferences.getInt("led5", 0) + "" + preferences.getInt("led6", 0) + "" + preferences.getInt("led7", 0) + "" + preferences.getInt("led8", 0);
        String ledValueLeds9t12 = preferences.getInt("led9", 0) + "" + preferences.getInt("led10", 0) + "" + preferences.getInt("led11", 0) + "" + preferences.getInt("led12", 0);

        // read shared prefs default settings
        float exposition = preferences.getFloat(s().getResources().getString(R.string.exposition_shared_pref), 250.0F);
        int average = preferences.getInt(s().getResources().getString(R.string.average_shared_pref), 25);
        boolean gain = preferences.getBoolean(s().getResources().getString(R.string.gain_shared_pref), true);

        ArrayList<Float> cctwheels = AppConstants.getCctWheels(s());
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

        String calibrationEquationParams = preferences.getString(s().getResources().getString(R.string.calibration_equation_params_shared_pref), "");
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
                    ArrayList<Float> exp1 = AppConstants.resampleSpectrum(AppConstants.getCctWheels(s()), graphData)[1];
                    ArrayList<Float> exp2 = AppConstants.resampleSpectrum(AppConstants.getCctWheels(s()), graphData2)[1];

                    String note = sample.getDilutionFactor();
                    sampleExperimentData.setNote(note);

                    // Non-pH kits average the two spectra directly. pH kits also need the "const"
                    // value from calibrationJson, which must be a JSON object containing that key.
                    if (!AppConstants.phKitType.equals(kitType)) {
                        sampleExperimentData.processSpectrumA1(exp1, emptyLabel, s());
                        sampleExperimentData.processSpectrumA2(exp2, emptyLabel, s());
                        sampleExperimentData.computeAMean2();
                        sampleExperimentData.computeAMean370();
                    } else {
                        sampleExperimentData.processSpectrumA1Ph(exp1, emptyLabel);
                        sampleExperimentData.processSpectrumA2Ph(exp2, emptyLabel);

                        JsonObject calibration = new JsonParser().parse(calibrationJson).getAsJsonObject();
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
            androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(s());

            alertDialogBuilder
            .h(R.string.error_creating_json_to_be_uploaded)
            .n(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    s().finish();
                }
            });

            alertDialogBuilder.r();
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
                    .q(context.getResources().getString(R.string.analysis_back_title))
                    .i(context.getResources().getString(R.string.delete_experiment_result_confirm))
                    .n(context.getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            adapter.deleteExperimentResult(experimentResultId);

                            // The broadcast tells the history list to drop this row and update its
                            // offset and record count.
                            Intent customIntent = new Intent("UPDATE_OFFSET_AND_RECORDS_NUMBER_AND_DELETE_ROW_FROM_DATASET");
                            customIntent.putExtra("UPDATE_OFFSET_AND_RECORDS_NUMBER_AND_DELETE_ROW_FROM_DATASET_EXPERIMENT_RESULT_ID",
                                    experimentResultId);
                            m0.a_2.b(context).d(customIntent);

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
                            s().finish();
                        }
                    })
                    .k(context.getResources().getString(R.string.dialog_cancel), null)
                    .a();

            // The dialog is shown through the main-looper handler, so it is displayed on the UI
            // thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    alertDialog.show();
                }
            });
        } else {
            Toast.makeText(s(), R.string.not_available_in_demo_mode, Toast.LENGTH_SHORT).show();
        }
    }


}
