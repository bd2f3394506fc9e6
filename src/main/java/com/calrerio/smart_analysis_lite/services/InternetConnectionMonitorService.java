/*
 * Keeps a background service alive that tracks whether the device can reach the internet,
 * broadcasts each change within the app, and while online syncs licence, smart ring and backup
 * state with a backend. onHandleIntent loads preferences and the database, checks connectivity
 * once, registers a NetworkCallback and starts a thread that posts OnlineTimestampTask every ten
 * seconds. When a user exists and the device is online, saveLastOnlineTime starts a chain that
 * alternates background executors and the main handler: licences, smart ring, backup status, then
 * scheduleBackupSync, which replays updates stored in preferences while offline. Each fetch posts
 * the next step after its try block, so failures do not stop the chain.
 */
package com.calrerio.smart_analysis_lite.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.smart_analysis_lite.R;
import com.calrerio.smart_analysis_lite.model.User;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import codec.Base64Codec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import app.analysis.AesCrypto;
import app.analysis.AppConstants;
import app.analysis.FileLogger;
import app.database.MainDbDataSource;

public class InternetConnectionMonitorService extends IntentService {

    /**
     * Opened in onHandleIntent; every step that reads the current user goes through it, so none of
     * them may run before onHandleIntent has assigned it.
     */
    private MainDbDataSource userDb;
    /**
     * Written by onDestroy on the main thread and read by the loops in monitorInternet and
     * onHandleIntent on other threads; volatile makes the write visible so both loops end.
     */
    private volatile boolean monitoringStopped = false;
    private Gson gson = new Gson();
    /**
     * Package-private so OnlineTimestampTask can write the timestamps; null until onHandleIntent
     * assigns it, which happens before the monitor thread starts.
     */
    SharedPreferences sharedPrefs;
    /**
     * Last known connectivity, set by registerNetworkMonitoring and by the network callback, and
     * sent out through broadcastOnlineStatus.
     */
    boolean online = true;
    /**
     * Guards onDestroy so it unregisters only after registerNetworkMonitoring has registered;
     * ConnectivityManager throws IllegalArgumentException for a callback that was never
     * registered.
     */
    private boolean callbackRegistered = false;
    /**
     * Handler on the main looper, used to hand each finished background step to the next one and
     * to run the periodic timestamp task.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean upload_reports_enabled = false;

    /**
     * Runs only when the database has a user: starts the licence fetch chain on a background
     * thread, then stamps both last-seen preferences with the same millisecond value. Any
     * exception, from the database or from preferences, is printed and swallowed, so the callers
     * in onAvailable and registerNetworkMonitoring carry on.
     */
    private void saveLastOnlineTime() {
        try {
            User user = userDb.getUser();
            if (user != null) {
                asyncFetchLicenses();
                String now = System.currentTimeMillis() + "";
                SharedPreferences.Editor editor = sharedPrefs.edit();

                editor.putString(getString(R.string.last_connected_date_time), now); // last time the app is seen online
                editor.putString(getString(R.string.last_displayed_please_connect_request_dialog), now); // last time the app is seen online
                // commit writes both values in one synchronous step, so readers never see only one
                // of them updated.
                editor.commit();
                FileLogger.logDebug("InternetConnMonitorServ", "TESTSERVICE: INTERNET: updating shared preferences last seen online time to " + now);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes one immediate reading from getActiveNetworkInfo so the online flag, AesCrypto.flagSet
     * and the broadcast are set before any callback arrives, then registers networkCallback for
     * networks with the INTERNET capability. It must run after sharedPrefs and userDb are set,
     * because the online branch calls saveLastOnlineTime.
     */
    private void registerNetworkMonitoring() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // With no active network ni is null and the result is false; a network that is still
        // connecting already counts as online here.
        online = ni != null && ni.isConnectedOrConnecting();
        broadcastOnlineStatus(online);
        if (!online) {
            FileLogger.logError("InternetConnMonitorServ", "TESTSERVICE: INTERNET: NO NETWORK!");
            // AesCrypto.flagSet mirrors connectivity for OnlineTimestampTask, which writes
            // timestamps only while it is true.
            AesCrypto.flagSet = false;
        } else {
            FileLogger.logDebug("InternetConnMonitorServ", "TESTSERVICE: INTERNET: Connected");
            AesCrypto.flagSet = true;
            saveLastOnlineTime();
        }

        cm.registerNetworkCallback(
                new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .build(),
                networkCallback);

        callbackRegistered = true;
    }

    /**
     * Runs on its own thread from startMonitorThread: every ten seconds it posts an
     * OnlineTimestampTask to the main handler until monitoringStopped becomes true. The task
     * itself checks AesCrypto.flagSet, so posts made while offline change nothing.
     */
    private void monitorInternet() {
        while (!monitoringStopped) {
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mainHandler.post(new OnlineTimestampTask(this));
        }
        FileLogger.logDebug("InternetConnMonitorServ", "Internet monitoring ended");
    }

    /**
     * Uploads the user app that was updated while the device was offline
     */
    private void uploadUserApp(String userApp) {
        // Sends the app value saved while offline to /ua as {"ua": <AesCrypto ciphertext>} with
        // JSON and Basic auth headers. On HTTP 200 it reads the reply, clears the per-user pending
        // preference so processPendingOfflineUpdates stops resending it, and logs the reply; on
        // any other status or an exception the preference keeps its value and is sent again the
        // next time processPendingOfflineUpdates runs.
        try {
            URL url = new URL("http://backend.example:1343/ua");

            String encryptedKey = AesCrypto.encrypt(userApp);

            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("ua", encryptedKey);

            byte[] postData = jsonObject.toString().getBytes(StandardCharsets.UTF_8);
            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
            urlConn.setConnectTimeout(AesCrypto.timeoutTen);
            urlConn.setReadTimeout(AesCrypto.timeoutTenAlt);
            urlConn.setRequestMethod("POST");
            urlConn.setUseCaches(false);
            urlConn.setDoInput(true);
            urlConn.setDoOutput(true);
            urlConn.setRequestProperty("Content-Type", "application/json");
            // The Authorization header is Basic followed by the Base64Codec encoding of a fixed
            // user:password pair, built the same way in every request method of this class.
            byte[] authentication = "LICENSE_API_USER:LICENSE_API_PASSWORD".getBytes();
            byte[] encoded = Base64Codec.encode(authentication);
            String auth = new String(encoded);
            urlConn.setRequestProperty("Authorization", "Basic " + auth);

            OutputStream os = urlConn.getOutputStream();
            os.write(postData);

            String responseMessage = urlConn.getResponseMessage();
            int responseCode = urlConn.getResponseCode();
            if (responseCode == HttpsURLConnection.HTTP_OK) {

                BufferedReader br = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
                StringBuffer response = new StringBuffer();
                String readLine;
                while ((readLine = br.readLine()) != null) {
                    response.append(readLine);
                }

                // Close BufferedReader
                br.close();

                SharedPreferences.Editor editor = sharedPrefs.edit();

                // The key is the app pref name plus "_" plus the username, e.g. <name>_<username>,
                // the same key processPendingOfflineUpdates reads; storing "" marks nothing
                // pending.
                editor.putString(getString(R.string.app_updated_while_offline_shared_pref) + "_" + userDb.getUser().getmUsername(), ""); // since the app is updated, we flag the value of the preference to empty string
                editor.commit();

                FileLogger.logDebug("InternetConnMonitorServ", "TEST_LICENSES User app updated = " + response.toString());

            } else {
                FileLogger.logError("InternetConnMonitorServ", "TEST_LICENSES ERROR updating user app = " + responseCode + " " + responseMessage);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.logError("InternetConnMonitorServ", "TEST_LICENSES ERROR updating the user app: " + e.getMessage());
        }
    }

    /**
     * Runs uploadUserApp on a fresh single-thread executor; shutdown right after execute lets the
     * submitted task finish and then ends the thread. Each call gets its own thread, so several
     * uploads can overlap.
     */
    private void asyncUploadUserApp(final String userApp) {
        ExecutorService ex = Executors.newSingleThreadExecutor();
        ex.execute(() -> {
            uploadUserApp(userApp);
        });
        ex.shutdown();
    }


    /**
     * Uploads the user country that was updated while the device was offline
     */
    private void uploadUserCountry(String country) {
        // Same request pattern as uploadUserApp, but posts the country to /uc under key "uc"; the
        // pending country preference is not suffixed with the username and is cleared to "" only
        // on HTTP 200.
        try {
            URL url = new URL("http://backend.example:1343/uc");

            String encryptedKey = AesCrypto.encrypt(country);

            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("uc", encryptedKey);

            byte[] postData = jsonObject.toString().getBytes(StandardCharsets.UTF_8);
            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
            urlConn.setConnectTimeout(AesCrypto.timeoutTen);
            urlConn.setReadTimeout(AesCrypto.timeoutTenAlt);
            urlConn.setRequestMethod("POST");
            urlConn.setUseCaches(false);
            urlConn.setDoInput(true);
            urlConn.setDoOutput(true);
            urlConn.setRequestProperty("Content-Type", "application/json");
            byte[] authentication = "LICENSE_API_USER:LICENSE_API_PASSWORD".getBytes();
            byte[] encoded = Base64Codec.encode(authentication);
            String auth = new String(encoded);
            urlConn.setRequestProperty("Authorization", "Basic " + auth);

            OutputStream os = urlConn.getOutputStream();
            os.write(postData);

            String responseMessage = urlConn.getResponseMessage();
            int responseCode = urlConn.getResponseCode();
            if (responseCode == HttpsURLConnection.HTTP_OK) {

                BufferedReader br = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
                StringBuffer response = new StringBuffer();
                String readLine;
                while ((readLine = br.readLine()) != null) {
                    response.append(readLine);
                }

                // Close BufferedReader
                br.close();

                SharedPreferences.Editor editor = sharedPrefs.edit();

                editor.putString(getString(R.string.country_updated_while_offline_shared_pref), ""); // since the country is updated, we flag the value of the preference to empty string
                editor.commit();

                FileLogger.logDebug("InternetConnMonitorServ", "TEST_LICENSES User country updated = " + response.toString());

            } else {
                FileLogger.logError("InternetConnMonitorServ", "TEST_LICENSES ERROR updating user country = " + responseCode + " " + responseMessage);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.logError("InternetConnMonitorServ", "TEST_LICENSES ERROR retrieving the user licenses: " + e.getMessage());
        }
    }

    /**
     * Uploads the user serials that were updated while the device was offline
     */
    private void uploadUserSerials(String serials) {
        // Posts the serials saved while offline to /ud under key "ud"; on HTTP 200 it clears the
        // same username-suffixed key that processPendingOfflineUpdates reads, otherwise the value
        // stays for the next pass.
        try {
            URL url = new URL("http://backend.example:1343/ud");

            String encryptedKey = AesCrypto.encrypt(serials);

            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("ud", encryptedKey);

            byte[] postData = jsonObject.toString().getBytes(StandardCharsets.UTF_8);
            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
            urlConn.setConnectTimeout(AesCrypto.timeoutTen);
            urlConn.setReadTimeout(AesCrypto.timeoutTenAlt);
            urlConn.setRequestMethod("POST");
            urlConn.setUseCaches(false);
            urlConn.setDoInput(true);
            urlConn.setDoOutput(true);
            urlConn.setRequestProperty("Content-Type", "application/json");
            byte[] authentication = "LICENSE_API_USER:LICENSE_API_PASSWORD".getBytes();
            byte[] encoded = Base64Codec.encode(authentication);
            String auth = new String(encoded);
            urlConn.setRequestProperty("Authorization", "Basic " + auth);

            OutputStream os = urlConn.getOutputStream();
            os.write(postData);

            String responseMessage = urlConn.getResponseMessage();
            int responseCode = urlConn.getResponseCode();
            if (responseCode == HttpsURLConnection.HTTP_OK) {

                BufferedReader br = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
                StringBuffer response = new StringBuffer();
                String readLine;
                while ((readLine = br.readLine()) != null) {
                    response.append(readLine);
                }

                // Close BufferedReader
                br.close();

                SharedPreferences.Editor editor = sharedPrefs.edit();

                editor.putString(getString(R.string.serials_updated_while_offline_shared_pref) + "_" + userDb.getUser().getmUsername(), ""); // since the serials are updated, we flag the value of the preference to empty string
                editor.commit();

                FileLogger.logDebug("InternetConnMonitorServ", "TEST_SERIALS User serial updated = " + response.toString());

            } else {
                FileLogger.logError("InternetConnMonitorServ", "TEST_SERIALS ERROR updating user app = " + responseCode + " " + responseMessage);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.logError("InternetConnMonitorServ", "TEST_SERIALS ERROR updating the user app: " + e.getMessage());
        }
    }

    /**
     * Uploads the accepted conditions that were updated while the device was offline
     */
    private void uploadUtc(String conditionsTimestamp) {
        // Posts the accepted-conditions timestamp to /utc under key "utc"; its pending preference
        // has no username suffix and is emptied only after HTTP 200.
        try {
            URL url = new URL("http://backend.example:1343/utc");

            String encryptedKey = AesCrypto.encrypt(conditionsTimestamp);

            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("utc", encryptedKey);

            byte[] postData = jsonObject.toString().getBytes(StandardCharsets.UTF_8);
            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
            urlConn.setConnectTimeout(AesCrypto.timeoutTen);
            urlConn.setReadTimeout(AesCrypto.timeoutTenAlt);
            urlConn.setRequestMethod("POST");
            urlConn.setUseCaches(false);
            urlConn.setDoInput(true);
            urlConn.setDoOutput(true);
            urlConn.setRequestProperty("Content-Type", "application/json");
            byte[] authentication = "LICENSE_API_USER:LICENSE_API_PASSWORD".getBytes();
            byte[] encoded = Base64Codec.encode(authentication);
            String auth = new String(encoded);
            urlConn.setRequestProperty("Authorization", "Basic " + auth);

            OutputStream os = urlConn.getOutputStream();
            os.write(postData);

            String responseMessage = urlConn.getResponseMessage();
            int responseCode = urlConn.getResponseCode();
            if (responseCode == HttpsURLConnection.HTTP_OK) {

                BufferedReader br = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
                StringBuffer response = new StringBuffer();
                String readLine;
                while ((readLine = br.readLine()) != null) {
                    response.append(readLine);
                }

                // Close BufferedReader
                br.close();

                SharedPreferences.Editor editor = sharedPrefs.edit();

                editor.putString(getString(R.string.accepted_conditions_updated_while_offline_shared_pref), ""); // since the conditions are updated, we flag the value of the preference to empty string
                editor.commit();

                FileLogger.logDebug("InternetConnMonitorServ", "TEST_SERIALS User serial updated = " + response.toString());

            } else {
                FileLogger.logError("InternetConnMonitorServ", "TEST_SERIALS ERROR updating user app = " + responseCode + " " + responseMessage);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.logError("InternetConnMonitorServ", "TEST_SERIALS ERROR updating the user app: " + e.getMessage());
        }
    }

    /**
     * Starts monitorInternet on its own thread so onHandleIntent can continue; shutdown lets that
     * thread end once the loop returns.
     */
    private void startMonitorThread() {
        ExecutorService ex = Executors.newSingleThreadExecutor();
        ex.execute(this::monitorInternet);
        ex.shutdown();
    }

    /**
     * Sends INTERNET_CONNECTION_STATUS_UPDATE with a boolean "online" extra through
     * LocalBroadcastManager, so only receivers inside this app process get it. Called on the
     * initial check, on onAvailable and on onLost.
     */
    private void broadcastOnlineStatus(boolean onlineStatus) {
        FileLogger.logDebug("InternetConnMonitorServ", "TESTSERVICE: Broadcasting online = " + onlineStatus);
        Intent intent = new Intent("INTERNET_CONNECTION_STATUS_UPDATE");
        intent.putExtra("online", onlineStatus);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Replays values stored while offline, in order: country, app, serials, accepted conditions,
     * then deleted results. A non-empty preference starts its own background upload, and that
     * upload empties the preference only on success, so "" means nothing pending. The country
     * check needs no user, but every later step calls userDb.getUser(); one catch covers the whole
     * method, so an exception there skips all remaining steps.
     */
    private void processPendingOfflineUpdates() {
        try {
            String u_country = sharedPrefs.getString(getString(R.string.country_updated_while_offline_shared_pref), "");
            if (!"".equals(u_country)) {
                asyncUploadUserCountry(u_country);
            }
            // For a user the key read is the app pref name + "_" + username, exactly the key
            // uploadUserApp empties after a successful upload.
            String app_updated = sharedPrefs.getString(getString(R.string.app_updated_while_offline_shared_pref) + "_" + userDb.getUser().getmUsername(), "");
            if (!"".equals(app_updated)) {
                asyncUploadUserApp(app_updated);
            }
            String serials_updated = sharedPrefs.getString(getString(R.string.serials_updated_while_offline_shared_pref) + "_" + userDb.getUser().getmUsername(), "");
            if (!"".equals(serials_updated)) {
                asyncUploadUserSerials(serials_updated);
            }
            String ac_updated = sharedPrefs.getString(getString(R.string.accepted_conditions_updated_while_offline_shared_pref), "");
            if (!"".equals(ac_updated)) {
                asyncUploadConditions(ac_updated);
            }
            User user = userDb.getUser();

            // Deleted results recorded on the user while offline are handed to
            // AppConstants.restoreDeletedResults whenever the stored string is not "".
            String deletedResults = user.getDeletedResultsWhileOffline();
            if (!"".equals(deletedResults)) {
                AppConstants.restoreDeletedResults(userDb, user);
            }

        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Third step of the chain, run on a background thread. It encrypts a backup-status request for
     * the current user, posts it as {"u": ...} to /gb, decrypts the reply and reads whether the
     * WINE backup is active. The result is broadcast as BACKUP_IS_ACTIVE_STATUS and saved in
     * preferences; a non-200 status is logged on the main thread through BackupErrorReporter.
     */
    private void fetchBackupStatus() {
        try {
            String json = AppConstants.buildBackupStatusRequest(userDb.getUser().getmUsername());

            String encyptedParams = AesCrypto.encrypt(json);

            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("u", encyptedParams);

            byte[] postData = jsonObject.toString().getBytes(StandardCharsets.UTF_8);
            HttpURLConnection urlConn = (HttpURLConnection) new URL("http://backend.example:1343" + "/gb").openConnection();
            urlConn.setConnectTimeout(AesCrypto.timeoutTen);
            urlConn.setReadTimeout(AesCrypto.timeoutTenAlt);
            urlConn.setRequestMethod("POST");
            urlConn.setUseCaches(false);
            urlConn.setDoInput(true);
            urlConn.setDoOutput(true);
            urlConn.setRequestProperty("Content-Type", "application/json");

            byte[] authentication = "LICENSE_API_USER:LICENSE_API_PASSWORD".getBytes();
            byte[] encoded = Base64Codec.encode(authentication);
            String auth = new String(encoded);
            urlConn.setRequestProperty("Authorization", "Basic " + auth);

            OutputStream os = urlConn.getOutputStream();
            os.write(postData);
            String responseMessage = urlConn.getResponseMessage();
            int responseCode = urlConn.getResponseCode();

            if (responseCode == HttpsURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
                StringBuffer response = new StringBuffer();

                String readLine;
                while ((readLine = br.readLine()) != null) {
                    response.append(readLine);
                }

                br.close();

                String decryptedResponse = AesCrypto.decrypt(response.toString());
                FileLogger.logDebug("InternetConnMonitorServ", "TEST_DB_BACKUP_ON_MICROSERVICE : Retrieved backup status = " + decryptedResponse);

                // The decrypted reply is a JSON array whose first element holds backup_status, a
                // string that itself contains JSON, hence the second parse with Gson.
                JsonArray infoResponseArray = new JsonParser().parse(decryptedResponse).getAsJsonArray();

                String backupStatusJson = infoResponseArray.get(0).getAsJsonObject().get("backup_status").getAsString();

                JsonObject info = gson.fromJson(backupStatusJson, JsonObject.class);

                JsonArray infoArray = info.get("backup").getAsJsonArray();

                String kind;
                String active;

                boolean backupIsActive = false;

                // Takes the active value of the first entry whose kind equals WINE, ignoring case,
                // and stops there. Boolean.parseBoolean gives true only for "true" in any case,
                // and no WINE entry leaves false. Example: [{kind: ALL, active: true}, {kind:
                // wine, active: TRUE}] yields true from the second entry. Each entry reached must
                // carry kind, active and date; a missing one throws, which skips the broadcast and
                // the preference write.
                for (int j = 0; j < infoArray.size(); j++) {
                    JsonObject objInfo = infoArray.get(j).getAsJsonObject();

                    kind = objInfo.getAsJsonPrimitive("kind").getAsString();
                    active = objInfo.getAsJsonPrimitive("active").getAsString();

                    String date = objInfo.getAsJsonPrimitive("date").getAsString();

                    FileLogger.logDebug("InternetConnMonitorServ", "TEST_DB_BACKUP_STATUS kind = " + kind + " ; active = " + active + " ; date = " + date);

                    if (kind.equalsIgnoreCase("WINE")) {
                        backupIsActive = Boolean.parseBoolean(active);
                        break; // found the info about the backup
                    }
                }

                Intent intent_p_backup = new Intent("BACKUP_IS_ACTIVE_STATUS");
                intent_p_backup.putExtra("BACKUP_IS_ACTIVE", backupIsActive);

                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent_p_backup);

                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putBoolean(getString(R.string.backup_enabled_shared_pref), backupIsActive);
                editor.commit();
            } else {
                // On a non-200 status the stored backup flag keeps its previous value; only the
                // log entry is made, from the main thread.
                new Handler(Looper.getMainLooper()).post(new BackupErrorReporter(this, responseCode, responseMessage));
            }

        } catch (Exception e) {
            e.printStackTrace();

            FileLogger.logError("InternetConnMonitorServ", "TEST_LICENSES ERROR retrieving the user backup service status: " + e.getMessage());
        }
        // Posted after the try so the chain moves on to scheduleBackupSync even when this request
        // failed or threw.
        mainHandler.post(this::scheduleBackupSync);
    }

    /**
     * First step of the chain, started from saveLastOnlineTime on a background thread. It posts
     * the encrypted licences request for the current user as {"l": ...} to /lb, decrypts the reply
     * and stores two preferences: the licence ids the user has and those missing, each a JSON
     * string with a last_check time and a comma-separated id list. A non-200 status goes to
     * LicensesErrorReporter on the main thread.
     */
    private void fetchLicenses() {
        try {
            String json = AppConstants.buildLicensesRequest(userDb.getUser().getmUsername());

            String encyptedParams = AesCrypto.encrypt(json);

            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("l", encyptedParams);

            byte[] postData = jsonObject.toString().getBytes(StandardCharsets.UTF_8);
            HttpURLConnection urlConn = (HttpURLConnection) new URL("http://backend.example:1343" + "/lb").openConnection();
            urlConn.setConnectTimeout(AesCrypto.timeoutTen);
            urlConn.setReadTimeout(AesCrypto.timeoutTenAlt);
            urlConn.setRequestMethod("POST");
            urlConn.setUseCaches(false);
            urlConn.setDoInput(true);
            urlConn.setDoOutput(true);
            urlConn.setRequestProperty("Content-Type", "application/json");

            byte[] authentication = "LICENSE_API_USER:LICENSE_API_PASSWORD".getBytes();
            byte[] encoded = Base64Codec.encode(authentication);
            String auth = new String(encoded);
            urlConn.setRequestProperty("Authorization", "Basic " + auth);

            OutputStream os = urlConn.getOutputStream();
            os.write(postData);
            String responseMessage = urlConn.getResponseMessage();
            int responseCode = urlConn.getResponseCode();

            if (responseCode == HttpsURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
                StringBuffer response = new StringBuffer();

                String readLine;
                while ((readLine = br.readLine()) != null) {
                    response.append(readLine);
                }

                br.close();

                String decryptedResponse = AesCrypto.decrypt(response.toString());
                FileLogger.logDebug("InternetConnMonitorServ", "TEST_LICENSES User licenses = " + decryptedResponse);

                JsonObject infoResponse = new JsonParser().parse(decryptedResponse).getAsJsonObject();

                // 2 json arrays: the licenses available to the user and the licenses the user misses;
                // the ids of the wine licenses of each are stored as comma separated strings

                JsonArray validAppsArray = infoResponse.get("availableLicenses").getAsJsonArray();
                JsonArray missingAppsArray = infoResponse.get("missingLicenses").getAsJsonArray();

                String validappids = "";
                String missingappids = "";

                String license_id;
                String license_name;
                String license_kind;

                // Only licences whose kind is all or wine, in any case, are kept. Example:
                // available entries (3, wine), (5, other), (7, ALL) build "3,7," here, which the
                // trim below turns into "3,7".
                for (int i = 0; i < validAppsArray.size(); i++) {
                    JsonObject objValidApp = validAppsArray.get(i).getAsJsonObject();

                    license_id = objValidApp.getAsJsonPrimitive("license_id").getAsString();
                    license_name = objValidApp.getAsJsonPrimitive("license_name").getAsString();
                    license_kind = objValidApp.getAsJsonPrimitive("license_kind").getAsString();


                    if ("all".equalsIgnoreCase(license_kind) || "wine".equalsIgnoreCase(license_kind)) {
                        validappids += license_id + ",";
                    }
                }

                for (int i = 0; i < missingAppsArray.size(); i++) {
                    JsonObject objValidApp = missingAppsArray.get(i).getAsJsonObject();

                    license_id = objValidApp.getAsJsonPrimitive("license_id").getAsString();
                    license_name = objValidApp.getAsJsonPrimitive("license_name").getAsString();
                    license_kind = objValidApp.getAsJsonPrimitive("license_kind").getAsString();


                    if ("all".equalsIgnoreCase(license_kind) || "wine".equalsIgnoreCase(license_kind)) {
                        missingappids += license_id + ",";
                    }
                }

                // The emptiness check skips the trim when no licence matched, where substring(0,
                // -1) on "" would throw.
                if (!"".equals(validappids)) {
                    validappids = validappids.substring(0, validappids.length() - 1); // eliminating the last character which is a comma
                }

                if (!"".equals(missingappids)) {
                    missingappids = missingappids.substring(0, missingappids.length() - 1); // eliminating the last character which is a comma
                }

                FileLogger.logDebug("InternetConnMonitorServ", "TEST_LICENSES User has licenses " + validappids);
                FileLogger.logDebug("InternetConnMonitorServ", "TEST_LICENSES User misses licenses " + missingappids);

                SharedPreferences.Editor editor = sharedPrefs.edit();
                // Stored value example: {"last_check":"<millis>", "licenses":"3,7"}, or
                // "licenses":"" when none matched. The two entries call currentTimeMillis
                // separately, so their last_check values can differ slightly.
                editor.putString(getString(R.string.available_user_licenses_shared_pref), "{" + "\"last_check\"" + ":" + "\"" + System.currentTimeMillis() + "\", \"licenses\"" + ":" + "\"" + validappids + "\"}");
                editor.putString(getString(R.string.missing_user_licenses_shared_pref), "{" + "\"last_check\"" + ":" + "\"" + System.currentTimeMillis() + "\", \"licenses\"" + ":" + "\"" + missingappids + "\"}");
                editor.commit();
            } else {
                new Handler(Looper.getMainLooper()).post(new LicensesErrorReporter(this, responseCode, responseMessage));
            }

        } catch (Exception e) {
            e.printStackTrace();

            FileLogger.logError("InternetConnMonitorServ", "TEST_LICENSES ERROR retrieving the user licenses: " + e.getMessage());
        }
        // Posted outside the try so the smart ring step runs even after a failed or thrown licence
        // request.
        mainHandler.post(this::fetchSmartRingAfterLicenses);
    }

    /**
     * Runs uploadUtc on its own single-thread executor, which shuts down once the upload finishes.
     */
    private void asyncUploadConditions(String ac) {
        ExecutorService ex = Executors.newSingleThreadExecutor();
        ex.execute(() -> {
            uploadUtc(ac);
        });
        ex.shutdown();
    }

    /**
     * Same one-task executor pattern, for the country upload.
     */
    private void asyncUploadUserCountry(String u_country) {
        ExecutorService ex = Executors.newSingleThreadExecutor();
        ex.execute(() -> {
            uploadUserCountry(u_country);
        });
        ex.shutdown();
    }

    /**
     * Same one-task executor pattern, for the serials upload.
     */
    private void asyncUploadUserSerials(String serials) {
        ExecutorService ex = Executors.newSingleThreadExecutor();
        ex.execute(() -> {
            uploadUserSerials(serials);
        });
        ex.shutdown();
    }

    /**
     * Starts fetchLicenses, the head of the licence, smart ring and backup chain, on a one-task
     * background thread.
     */
    private void asyncFetchLicenses() {
        ExecutorService ex = Executors.newSingleThreadExecutor();
        ex.execute(this::fetchLicenses);
        ex.shutdown();
    }

    /**
     * Runs fetchBackupStatus on a one-task background thread, since it does blocking network I/O.
     */
    private void asyncFetchBackupStatus() {
        ExecutorService ex = Executors.newSingleThreadExecutor();
        ex.execute(this::fetchBackupStatus);
        ex.shutdown();
    }

    /**
     * Last step of the chain, run on the main thread: starts the database backup service if a user
     * exists, then replays pending offline updates, which happens whether or not a user exists.
     */
    private void scheduleBackupSync() {
        User u = userDb.getUser();
        if (u != null) {
            FileLogger.logDebug("InternetConnMonitorServ", "TEST_DB_BACKUP_ON_MICROSERVICE: InternetConnectionMonitorService is starting service SyncDbBackupWithMicroserviceService (2)");

            AppConstants.startDbBackupService(u, getApplicationContext());
        }
        processPendingOfflineUpdates();
    }

    /**
     * Main-thread hop after the smart ring step that moves the backup fetch back onto a background
     * thread.
     */
    private void fetchBackupAfterSmartRing() {
        asyncFetchBackupStatus();
    }

    /**
     * Second step of the chain: same request and parsing pattern as fetchBackupStatus, but posts
     * to /gsr and reads smart_ring_status, whose inner JSON holds a smart_ring array. The first
     * entry of kind WINE decides the flag, broadcast as SMART_RING_IS_ACTIVE_STATUS and saved;
     * with no WINE entry the flag is false. fetchBackupAfterSmartRing is posted after the try,
     * also after failures.
     */
    private void fetchSmartRingStatus() {
        try {
            String json = AppConstants.buildSmartRingRequest(userDb.getUser().getmUsername());

            String encyptedParams = AesCrypto.encrypt(json);

            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("u", encyptedParams);

            byte[] postData = jsonObject.toString().getBytes(StandardCharsets.UTF_8);
            HttpURLConnection urlConn = (HttpURLConnection) new URL("http://backend.example:1343" + "/gsr").openConnection();
            urlConn.setConnectTimeout(AesCrypto.timeoutTen);
            urlConn.setReadTimeout(AesCrypto.timeoutTenAlt);
            urlConn.setRequestMethod("POST");
            urlConn.setUseCaches(false);
            urlConn.setDoInput(true);
            urlConn.setDoOutput(true);
            urlConn.setRequestProperty("Content-Type", "application/json");

            byte[] authentication = "LICENSE_API_USER:LICENSE_API_PASSWORD".getBytes();
            byte[] encoded = Base64Codec.encode(authentication);
            String auth = new String(encoded);
            urlConn.setRequestProperty("Authorization", "Basic " + auth);

            OutputStream os = urlConn.getOutputStream();
            os.write(postData);
            String responseMessage = urlConn.getResponseMessage();
            int responseCode = urlConn.getResponseCode();

            if (responseCode == HttpsURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
                StringBuffer response = new StringBuffer();

                String readLine;
                while ((readLine = br.readLine()) != null) {
                    response.append(readLine);
                }

                br.close();

                String decryptedResponse = AesCrypto.decrypt(response.toString());
                FileLogger.logDebug("InternetConnMonitorServ", "TEST_SMART_RING : Retrieved smart ring service status = " + decryptedResponse);

                JsonArray infoResponseArray = new JsonParser().parse(decryptedResponse).getAsJsonArray();

                String smartRingStatusJson = infoResponseArray.get(0).getAsJsonObject().get("smart_ring_status").getAsString();

                JsonObject info = gson.fromJson(smartRingStatusJson, JsonObject.class);

                JsonArray infoArray = info.get("smart_ring").getAsJsonArray();

                String kind;
                String active;

                boolean smart_ring_is_active = false;

                for (int j = 0; j < infoArray.size(); j++) {
                    JsonObject objInfo = infoArray.get(j).getAsJsonObject();

                    kind = objInfo.getAsJsonPrimitive("kind").getAsString();
                    active = objInfo.getAsJsonPrimitive("active").getAsString();

                    String date = objInfo.getAsJsonPrimitive("date").getAsString();

                    FileLogger.logDebug("InternetConnMonitorServ", "TEST_SMART_RING kind = " + kind + " ; active = " + active + " ; date = " + date);

                    // As in the backup loop, parseBoolean turns anything other than "true" into
                    // false, and later entries are never read.
                    if (kind.equalsIgnoreCase("WINE")) {
                        smart_ring_is_active = Boolean.parseBoolean(active);
                        break; // found the info about the smart ring
                    }
                }

                Intent intent_p_backup = new Intent("SMART_RING_IS_ACTIVE_STATUS");
                intent_p_backup.putExtra("SMART_RING_IS_ACTIVE", smart_ring_is_active);

                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent_p_backup);

                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putBoolean(getString(R.string.smart_ring_enabled_shared_pref), smart_ring_is_active);
                editor.commit();
            } else {
                // On a non-200 status the smart ring preference is left unchanged and
                // SmartRingErrorReporter logs the code from the main thread.
                new Handler(Looper.getMainLooper()).post(new SmartRingErrorReporter(this, responseCode, responseMessage));
            }

        } catch (Exception e) {
            e.printStackTrace();

            FileLogger.logError("InternetConnMonitorServ", "TEST_SMART_RING ERROR retrieving the user backup smart ring test service status: " + e.getMessage());
        }
        mainHandler.post(this::fetchBackupAfterSmartRing);
    }

    /**
     * Main-thread hop after the licence step that starts the smart ring fetch on a background
     * thread.
     */
    private void fetchSmartRingAfterLicenses() {
        asyncFetchSmartRingStatus();
    }

    /**
     * One-task executor for fetchSmartRingStatus, which is reached from the main handler and does
     * blocking network I/O.
     */
    private void asyncFetchSmartRingStatus() {
        ExecutorService ex = Executors.newSingleThreadExecutor();
        ex.execute(this::fetchSmartRingStatus);
        ex.shutdown();
    }

    /**
     * Reacts to networks with the INTERNET capability. onAvailable does not trust the network
     * alone: it probes with hasInternetConnection and only then marks the device online, resumes
     * diagnostics, starts the report upload and backup services and runs saveLastOnlineTime; a
     * network without real access is treated as offline. onLost marks the device offline. Both end
     * by broadcasting the new state.
     */
    private ConnectivityManager.NetworkCallback networkCallback =
            new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // A blocking TCP probe; its result, not the callback itself, decides online,
                    // AesCrypto.flagSet and pauseSendDiagnostics.
                    boolean hasInternet = hasInternetConnection();
                    AesCrypto.flagSet = hasInternet;
                    if (hasInternet) {
                        FileLogger.logDebug("InternetConnMonitorServ", "TESTSERVICE: INTERNET CONNECTED");
                        online = true;
                        saveLastOnlineTime();

                        // sending diagnostics stays paused while an analysis is ongoing
                        if (!AppConstants.analysisOngoing) {
                            AppConstants.pauseSendDiagnostics = false;
                        } else {
                            FileLogger.logDebug("InternetConnMonitorServ", "DIAGNOSTICS: Connected to internet but an analysis is ongoing, so PAUSE_SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND remains true");
                        }

                        if (AppConstants.sendReportsEnabled) {
                            try {
                                MainDbDataSource maindb = new MainDbDataSource(getApplicationContext());

                                // The upload service starts only when getReportsNotUploaded
                                // returns non-null and the service is not already running, so
                                // repeated callbacks do not start it twice.
                                if (maindb.getReportsNotUploaded() != null) {

                                    if (!AppConstants.isServiceRunning(getApplicationContext(), UploadDiagnosticsAndErrorReportsToBackendService.class)) {
                                        try {
                                            Intent localIntent = new Intent(getApplicationContext(), UploadDiagnosticsAndErrorReportsToBackendService.class);

                                            // startService can throw IllegalStateException;
                                            // catching it here lets the rest of onAvailable,
                                            // including the backup start, still run.
                                            getApplicationContext().startService(localIntent);
                                        } catch (IllegalStateException e) {
                                            e.printStackTrace();
                                        }

                                    }
                                } else {
                                    FileLogger.logDebug("InternetConnMonitorServ", "DIAGNOSTICS: There are no old reports or errors to be uploaded to the diagnostics server");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            if (!AppConstants.diagnosticsOver) {
                                FileLogger.logDebug("InternetConnMonitorServ", "DIAGNOSTICS: Smart device diagnostics not over yet");
                            }
                            if (!AppConstants.sendReportsEnabled) {
                                FileLogger.logDebug("InternetConnMonitorServ", "DIAGNOSTICS: send reports disabled");
                            }
                        }

                        User u = userDb.getUser();
                        if (u != null) {
                            FileLogger.logDebug("InternetConnMonitorServ", "TEST_DB_BACKUP_ON_MICROSERVICE: InternetConnectionMonitorService is starting service SyncDbBackupWithMicroserviceService (1)");

                            // This start is labelled (1) in the log; scheduleBackupSync starts the
                            // same service again as (2) once the chain reaches its end.
                            AppConstants.startDbBackupService(u, getApplicationContext());
                        }
                    } else {
                        FileLogger.logDebug("InternetConnMonitorServ", "TESTSERVICE: THE DEVICE IS CONNECT TO A WI-FI NETWORK WITH NO INTERNET AVAILABLE");
                        online = false;
                        AppConstants.pauseSendDiagnostics = true;
                    }
                    broadcastOnlineStatus(online);
                }

                @Override
                public void onLost(Network network) {
                    // Losing a matching network sets the state to offline and pauses diagnostics;
                    // clearing AesCrypto.flagSet also stops OnlineTimestampTask from refreshing
                    // the timestamps.
                    online = false;
                    FileLogger.logDebug("InternetConnMonitorServ", "TESTSERVICE: INTERNET LOST");
                    AesCrypto.flagSet = false;
                    AppConstants.pauseSendDiagnostics = true;
                    broadcastOnlineStatus(online);
                }
            };

    /**
     * Unregisters the callback if it was registered and sets monitoringStopped, which ends both
     * the monitor thread loop and the wait in onHandleIntent.
     */
    @Override
    public void onDestroy() {
        FileLogger.logDebug("InternetConnMonitorServ", "TESTSERVICE: In onDestroy()");
        if (callbackRegistered) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            cm.unregisterNetworkCallback(networkCallback);
            callbackRegistered = false;
        }
        monitoringStopped = true;
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread. Loads preferences and the database first, because
     * registerNetworkMonitoring and the monitor thread both read them, then registers monitoring
     * and starts the timestamp thread. The empty loop keeps this call from returning until
     * onDestroy sets monitoringStopped; IntentService stops itself once onHandleIntent returns and
     * no intents are queued.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        FileLogger.logDebug("InternetConnMonitorServ", "Starting InternetConnectionMonitorService...");

        sharedPrefs = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
        userDb = new MainDbDataSource(getApplicationContext());

        registerNetworkMonitoring();
        startMonitorThread();

        while (!monitoringStopped) {
        }
    }

    /**
     * IntentService needs a name, which it gives to its worker thread.
     */
    public InternetConnectionMonitorService() {
        super("InternetConnectionMonitorService");
    }

    /**
     * START_STICKY asks the system to recreate the service after the process is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }

    /**
     * Checks real reachability by opening a TCP connection to AppConstants.connectivityProbeHost
     * and port within AesCrypto.connectTimeout milliseconds; success closes the socket and returns
     * true, while any IOException, including a timeout or an unresolvable host, returns false. It
     * blocks, so callers must be off the main thread.
     */
    public boolean hasInternetConnection() {
        try {
            int timeoutMs = AesCrypto.connectTimeout;
            Socket sock = new Socket();
            SocketAddress sockaddr = new InetSocketAddress(AppConstants.connectivityProbeHost, AppConstants.connectivityProbePort);

            sock.connect(sockaddr, timeoutMs);
            sock.close();

            return true;
        } catch (IOException e) {
            return false;
        }


    }
}
