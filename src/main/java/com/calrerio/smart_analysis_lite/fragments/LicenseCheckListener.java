package com.calrerio.smart_analysis_lite.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.smart_analysis_lite.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import codec.Base64Codec;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.analysis.AesCrypto;
import app.analysis.AppConstants;
import app.analysis.FileLogger;

class LicenseCheckListener implements DialogInterface.OnClickListener {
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
            owner.progressDialog2 = new ProgressDialog(owner.s(), R.style.Theme_CustomProgressDialog);

            owner.mainHandler.post(this::showProgressDialog);

            executor.execute(this::fetchUserLicenses);

            executor.shutdown();
        }
        else{
            new AlertDialog.Builder(owner.s())
                .q(owner.s().getResources().getString(R.string.analysis_back_title))
                .i(owner.s().getResources().getString(R.string.result_already_uploaded_to_cloud))
                .n(owner.s().getResources().getString(R.string.dialog_close), new NoOpDialogClickListener(this))
                .a().show();
        }
    }
}
