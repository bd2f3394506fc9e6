package com.calrerio.smart_analysis_lite.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import com.calrerio.smart_analysis_lite.R;
import com.calrerio.smart_analysis_lite.model.AnalysisHistoryManager;
import com.calrerio.smart_analysis_lite.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.smart_analysis_lite.model.Session;
import com.calrerio.smart_analysis_lite.model.User;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import callbacks.ResultCallback;

import app.analysis.AppConstants;
import common.ConnectionSettings;
import app.analysis.FileLogger;
import app.analysis.ReadingSeries;
import app.analysis.SampleData;
import app.analysis.SampleRecord;
import app.analysis.SampleTag;
import common.Variation;

import app.database.MainDbDataSource;

import app.model.ColorValue;
import app.model.GeoPoint;
import graphql.Item;
import graphql.Measurement;
import app.model.Plant;
import app.model.Product;
import app.model.SampleResults;
import app.model.Spectrum;
import app.model.TypedParams;

public class HistoryExperimentResultFragment extends Fragment implements ResultCallback {

    static String logTag = "HistoryExperimentResFrg";

    private String experimentName;
    private String backupMicroserviceId;
    private String experimentCode;
    TableLayout bottomTable;
    private int analysisFlags;
    ArrayList<String> analysisModes;
    MainDbDataSource db;
    private int analysisType;
    Context context;
    Gson gson;
    private long startTime;
    private long diagnosticsId;
    private String locationDescription;
    private double latitude;
    private SimpleDateFormat mDateFormat;
    private double longitude;
    private String kitType;
    private String analysisBatch;
    private String box;
    private String reference;
    private String bestBefore;
    private String measureUnit;
    private float lowerThreshold;
    private float upperThreshold;
    private boolean analysisIsOver;
    private String executionName;
    private String analysisName;
    private int calibrationFunctionGrade;
    private String calibrationFunctionParameters;
    private int calibrationFunctionVersion;
    private String analysisStepsStateForBackup;
    private TextView bottomInfoTV;
    String calibrationJson;
    private String qrCodeContent;
    String smartRingTestQr;
    String cloudAnalysisId;
    private String dataItems;
    private long createdTime;
    private LinearLayout bottomLayout2;
    private long kineticsTotalDuration;
    String analysisMode;
    private String batchName;
    private String colContainerName;
    private String colContainerKind;
    private String colContainerVolume;
    private String colContainerMaterial;
    SharedPreferences preferences;
    private String apiKey;
    private String categoryName;
    GestureDetector gestureDetector;
    private String colContentColor;
    private String colContentKind;
    private String colContentVariety;
    private String colContentQuantity;
    private String colContentYear;
    private long analysisId;
    private String colVineyard;
    private String colDepartment;
    private float exposureTime;
    private String colFarm;
    float baseValue = -1.0F;
    Handler mainHandler = new Handler(Looper.getMainLooper());
    String experimentName2 = "";
    private String contentText = "";
    private String analysisDate = "";
    private String emptyHint = "";
    private String calibrationName = "";
    String currentAnalysisTypes = "";
    String cloudId = "";
    ArrayList<SampleRecord> samples = new ArrayList<>();
    private ArrayList<Object> extraData = new ArrayList<>();
    private ArrayList<ReadingSeries> chartRows = new ArrayList<>();
    ArrayList<ArrayList<SampleTag>> sampleTags = new ArrayList<>();
    ArrayList<String> sampleNames = new ArrayList<>();
    ArrayList<String> resultValues = new ArrayList<>();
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
    private ArrayList<ArrayList<Float>> cielabValues = new ArrayList<>();
    private int primaryIndex = 1;
    private int secondaryIndex = 2;
    private boolean isUploading;
    ArrayList<Variation> variations;

    private void uploadResultsToCloud(ProgressDialog dialog) {
        Session session = db.getCurrentSession();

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
        Item.Builder containerBuilder = Item.builder();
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
                    FileLogger.logError(logTag, "THRESHOLDS_TEST upperThreshold = " + upperThreshold + " ; lowerThreshold = " + lowerThreshold + " ; dilution = " + variations.get(i).getDescription() +
                            " ; upperThresholdToBeChecked = " + limit + " ; lowerThresholdToBeChecked = " + lowerLimit + " ; result = " + variations.get(i).getLabel() + " is between thresholds [OK]");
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
                        float l = Math.abs(((Float) graphDataItem.getFirstValues().get(k)) - 420F);
                        float m = Math.abs(((Float) graphDataItem.getFirstValues().get(k)) - 520F);
                        float kk = Math.abs(((Float) graphDataItem.getFirstValues().get(k)) - 620F);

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
                            refData = db.getDeltaEReference(rId);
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
                + "warehouse: \"" + experimentName + "\""
                + " }) { __typename id } }";

        FileLogger.logDebug(logTag, "resultsToBeUploaded = " + resultsToBeUploaded2);

        try {

            URL url = new URL("https://api.lab-cloud.example/graphql/");
            HttpURLConnection cloudConn = (HttpURLConnection) url.openConnection();
            cloudConn.setConnectTimeout(ConnectionSettings.connectTimeout);
            cloudConn.setReadTimeout(ConnectionSettings.readTimeout);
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
                                db.getCurrentSession().getmUserId(),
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
                                calibrationJson,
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
                                experimentName,
                                calibrationFunctionVersion,
                                extraData,
                                experimentCode,
                                analysisFlags,
                                smartRingTestQr
                        );

                        AnalysisHistoryManager manager = new AnalysisHistoryManager(context);
                        boolean isRecordOfAnalysisUpdated = manager.updateAnalysisHistoryRecordAfterCloudUpload(recordDescriptor, recordDescriptor.getId());

                        if (isRecordOfAnalysisUpdated) {
                            FileLogger.logDebug(logTag, "Updated record in the history with the id of the experiment on the cloud");
                            if (!"".equals(experimentCode)) {
                                User user = db.getUser();
                                if ("".equals(user.getUuid())) {
                                    fetchUuid(user);
                                }
                                AppConstants.syncUserRecord(db, user, recordDescriptor);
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
                                AlertDialog.Builder aler2 = new AlertDialog.Builder(getActivity());
                                aler2.setTitle(getActivity().getResources().getString(R.string.analysis_back_title));
                                aler2.setMessage(updated);
                                aler2.setPositiveButton(getActivity().getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                aler2.create().show();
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
                                AlertDialog.Builder aler2 = new AlertDialog.Builder(getActivity());
                                aler2.setTitle(getActivity().getResources().getString(R.string.analysis_back_title));
                                aler2.setMessage(error);
                                aler2.setPositiveButton(getActivity().getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                aler2.create().show();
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
                            AlertDialog.Builder aler2 = new AlertDialog.Builder(getActivity());
                            aler2.setTitle(getActivity().getResources().getString(R.string.analysis_back_title));
                            aler2.setMessage(finalMessage);
                            aler2.setPositiveButton(getActivity().getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            aler2.create().show();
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

}
