package com.calrerio.smart_analysis_lite.fragments;

import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import app.analysis.AesCrypto;
import app.analysis.AppConstants;
import app.analysis.CalibrationSample;
import app.analysis.FileLogger;
import app.analysis.SampleRecord;
import app.analysis.SampleTag;
import callback.ResultCallback;
import app.database.MainDbDataSource;
import util.Base64Codec;
import com.calrerio.smart_analysis_lite.R;
import com.calrerio.smart_analysis_lite.model.User;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Shows the stored results of one past experiment. Each calibration sample is turned into a JSON
 * chunk in jsonParts, holding its computed value, unit, wavelength, tags and the analysis date.
 */
public class HistoryExperimentResultFragment extends Fragment implements ResultCallback {

    static String logTag = "HistoryExperimentResFrg";
    private ArrayList<CalibrationSample> experimentDatas;

    private String analysisDate = "";

    MainDbDataSource adapter;

    ArrayList<SampleRecord> samples = new ArrayList<>();
    ArrayList<String> lightnessValues = new ArrayList<>();
    ArrayList<String> aValues = new ArrayList<>();

    private TextView cielabAnalysisTitle;
    private RelativeLayout resultsLayout;
    private RelativeLayout loadingLayout;
    private LinearLayout chartsContainer;
    private int chartPageCount = 2;
    private String kitType;
    private String measureUnit;

    private ArrayList<ArrayList<Float>> labValues = new ArrayList<>();

    // Coefficients of the equation formula, for the current experiment
    String[] coefficients;

    Gson gson;
    private ArrayList<String> jsonParts;

    private int calibrationFunctionGrade;
    private String calibrationFunctionParameters;
    private String colContentColor;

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
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(s());

                        builder1.setMessage(R.string.error_during_analysis_final_step)
                                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // User clicked OK button
                                        s().finish();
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
        String todoJson = jObject.toString();
        try {

            // The e-mail travels encrypted, as the "e" field of the outer JSON body, and the reply
            // is expected to be encrypted the same way.
            String encryptedTodoJson = AesCrypto.encrypt(todoJson);

            JsonObject gtRequestBody = new JsonObject();
            gtRequestBody.addProperty("e", encryptedTodoJson);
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
            if (rcInt == 200) {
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
}
