/*
 * Runs as a background IntentService that keeps the local analysis history in step with a remote
 * backup service. It resolves the user's remote uuid, asks a licensing service whether backup is
 * active and whether uploads are allowed, downloads records newer than the last one held locally,
 * and then uploads records not yet backed up. onHandleIntent drives the order fetchBackupStatus,
 * downloadNewRecords, the recursive downloadBatch, uploadPendingRecords and uploadRecord; when
 * backup is off it goes straight to uploadPendingRecords. The methods share state through fields
 * such as backupEnabled, uploadDisabled, updatedDb and the static syncing flag, and report
 * progress and outcome through LocalBroadcastManager intents. Every request body is JSON encrypted
 * with AesCrypto and wrapped in a one-key JSON object, and every response is decrypted before it
 * is parsed.
 */
package com.calrerio.smart_analysis_lite.services;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Base64;

import com.calrerio.smart_analysis_lite.R;
import com.calrerio.smart_analysis_lite.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.smart_analysis_lite.model.User;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import codec.Base64Codec;

import app.database.MainDbDataSource;

import app.analysis.AppConstants;
import app.analysis.SampleRecord;
import app.analysis.AesCrypto;
import app.analysis.SampleData;
import app.analysis.FileLogger;

/**
 * IntentService runs onHandleIntent on one worker thread, one intent at a time, so the fields
 * below are written by one sync at a time. The exceptions are the two receivers, which are called
 * by LocalBroadcastManager.
 */
public class SyncDbBackupWithMicroserviceService2 extends IntentService {

    private final String logTag = "SyncDbBackupWithMicroserviceService";
    /**
     * Static, so the value outlives a single intent and can be read from outside the service. It
     * is set to true when a download or upload starts, and set to false on the end and error paths
     * before they broadcast, so the status intent carries the final state.
     */
    public static boolean syncing = false;
    private MainDbDataSource database ;
    private User user;
    private Gson gson;
    /**
     * Shared parser, reused by downloadNewRecords, downloadBatch and uploadRecord to read
     * decrypted responses.
     */
    private JsonParser jsonParser = new JsonParser();
    /**
     * Count of records waiting for upload, taken once when uploadPendingRecords starts. It is the
     * fixed denominator of the upload progress broadcasts.
     */
    private int uploadTotal = 0;
    /**
     * Becomes true when a downloaded record is saved or an upload succeeds. It is reset at the
     * start of each sync and decides whether broadcastHistoryUpdated is sent at the end.
     */
    private boolean updatedDb = false;
    private SharedPreferences preferences;
    /**
     * The same service instance may handle several intents in a row, so this flag keeps the
     * receivers from being registered twice. onDestroy clears it.
     */
    private boolean receiversRegistered = false;
    /**
     * Taken from the second element of the licensing response. If fetchBackupStatus fails, the
     * value from the last successful fetch stays, or false if none succeeded.
     */
    private boolean uploadDisabled = false;
    /**
     * Written by fetchBackupStatus and by backupStatusReceiver, and never reset per intent. If the
     * status fetch fails, the previous value decides whether downloading happens. downloadBatch
     * also reads it between batches, so a broadcast arriving mid-sync can stop the download.
     */
    private boolean backupEnabled = false;
    /**
     * Static copy of the last sync-status intent sent. statusRequestReceiver replays it, and
     * onHandleIntent clears it at the start of each run so a stale status from an earlier run is
     * not replayed.
     */
    private static Intent lastStatusIntent;

    /**
     * Picks up BACKUP_IS_ACTIVE_STATUS broadcasts, including the one fetchBackupStatus sends
     * itself, so backupEnabled can change while a sync is running. A missing extra counts as
     * false.
     */
    private BroadcastReceiver backupStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            backupEnabled = intent.getBooleanExtra("BACKUP_IS_ACTIVE", false);
        }
    };

    /**
     * Answers a GET_BACKUP_STATUS request by resending lastStatusIntent, so a listener that
     * registers late can still learn the current sync state. Nothing is sent if no status has been
     * broadcast in this run.
     */
    private BroadcastReceiver statusRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FileLogger.logDebug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Received a request to broadcast the backup process status: " + (lastStatusIntent == null ? "not doing it because the status is null" : "doing it!"));
            if (lastStatusIntent != null) {
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(lastStatusIntent);
            }
        }
    };

    /**
     * The string passed to IntentService is used to name its worker thread.
     */
    public SyncDbBackupWithMicroserviceService2() {
        super("SyncDbBackupWithMicroserviceService");
    }

    /**
     * Runs the whole sync for one intent on the worker thread. Any exception not handled inside
     * the helper methods ends up in the catch at the bottom, which reports a generic sync error.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        FileLogger.logDebug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : starting SyncDbBackupWithMicroserviceService");
        // Must be set before fetchBackupStatus runs, because that method writes the backup flag
        // into these preferences.
        preferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // Cleared so that statusRequestReceiver replays nothing until this run broadcasts its
        // first status.
        lastStatusIntent = null;
        if (!receiversRegistered){
            LocalBroadcastManager.getInstance(this).registerReceiver(backupStatusReceiver, new IntentFilter("BACKUP_IS_ACTIVE_STATUS"));
            LocalBroadcastManager.getInstance(this).registerReceiver(statusRequestReceiver, new IntentFilter("GET_BACKUP_STATUS"));
            receiversRegistered = true;
        }
        // The Gson instance and the database handle are created fresh for every intent. The helper
        // methods use them, so they must exist before any helper is called.
        try {
            gson = new Gson();
            database = new MainDbDataSource(getApplicationContext());
            user = database.getUser();
            if (!AppConstants.spoofingMode) {
                // Blocks the sync until the user's list of results deleted while offline is empty.
                // It re-reads the user from the database every 500 ms, so another component must
                // clear that list for the sync to go on.
                while (!"".equals(user.getDeletedResultsWhileOffline())) {

                    Thread.sleep(500);
                    user = database.getUser();
                }
                String uuid = user.getUuid();
                // An empty stored uuid means the user has never been registered remotely.
                // requestUuid asks the licensing service for one, stores it in the database, and
                // returns an empty string on any failure.
                if ("".equals(uuid)) {
                    uuid = requestUuid();
                }

                // Reset here so the history-updated broadcast at the end only reflects changes
                // made during this run.
                updatedDb = false;
                FileLogger.logDebug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Set updatedDB to " + updatedDb);
                if (!"".equals(uuid)) {
                    FileLogger.logDebug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Retrieved user UUID = " + uuid);
                    // Must run before the backupEnabled check and before any upload, because it
                    // sets both backupEnabled and uploadDisabled.
                    fetchBackupStatus();
                    // When backup is off, no download happens, but local records are still offered
                    // for upload; uploadPendingRecords skips them if uploadDisabled is set. Its
                    // completion branch sets syncing to false without broadcasting when backup is
                    // off, so the status message just below is the one the UI receives.
                    if (!backupEnabled) {
                        FileLogger.logDebug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Backup is not enabled, so skipping download and starting upload...");
                        uploadPendingRecords(uuid);
                        // The message depends on AesCrypto.flagSet: when it is set the user gets
                        // the "backup not available" message, otherwise the "offline" error.
                        if (AesCrypto.flagSet) {
                            broadcastSyncStatus(getApplicationContext().getString(R.string.db_backup_not_available_for_user), AppConstants.messageTypeNotAvailable);
                        } else {
                            broadcastSyncStatus(getApplicationContext().getString(R.string.cannot_sync_db_because_offline), AppConstants.messageTypeError);
                        }
                        FileLogger.logDebug(this.logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Broadcasting syncing 3 (false, db_backup_not_available_for_user");
                    } else {
                        FileLogger.logDebug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Starting download process...");
                        // The guard makes the "sync started" status go out only once, even if
                        // syncing was already true from an earlier step or run.
                        if (!syncing){
                            syncing = true;
                            broadcastSyncStatus("", AppConstants.messageTypeNoError);
                            FileLogger.logDebug(this.logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Broadcasting syncing 6 (true, no error)");
                        }
                        // The id of the newest downloaded record stored locally. It acts as the
                        // cursor: the server returns records that come after it.
                        String lastOwnedId = database.getLastBackupId();
                        FileLogger.logDebug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE: lastOwnedId = " + lastOwnedId);
                        downloadNewRecords(uuid, lastOwnedId);
                        FileLogger.logDebug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE: syncing is " + syncing);
                    }
                } else {
                    // The uuid could not be obtained, so nothing can be synced with the remote
                    // service. The run ends with a sync error.
                    syncing = false;
                    broadcastSyncStatus(getApplicationContext().getString(R.string.sync_error), AppConstants.messageTypeError);
                    FileLogger.logDebug(this.logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Broadcasting syncing 4 (false, sync_error");
                }
            } else{
                // in spoofing mode the other user's uuid is taken from AppConstants.spoofedUuid
                if (!"".equals(AppConstants.spoofedUuid)) {
                    // With a spoofed uuid only the download runs. downloadNewRecords skips the
                    // upload, and no backup status is fetched, so downloadBatch's spoofing
                    // branches keep recursing without checking backupEnabled.
                    FileLogger.logError(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE: Spoofing user " + AppConstants.spoofedUuid);
                    String lastOwnedId = database.getLastBackupId();
                    downloadNewRecords(AppConstants.spoofedUuid, lastOwnedId);
                } else {
                    FileLogger.logError(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE: Spoofing mode is set, but no uuid provided in ConstantsAndUtils.SPOOFED_UUID");
                }
            }
        } catch (Exception e){
            e.printStackTrace();
            syncing = false;
            broadcastSyncStatus(getApplicationContext().getString(R.string.sync_error), AppConstants.messageTypeError);
            FileLogger.logDebug(this.logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Broadcasting syncing 7 (false, sync_error)");
        }
    }

    /**
     * Sends the generic sync-error status and leaves syncing unchanged. Most callers set syncing
     * to false first, so the broadcast carries false.
     */
    private void broadcastSyncError() {
        broadcastSyncStatus(getApplicationContext().getString(R.string.sync_error), AppConstants.messageTypeError);
        FileLogger.logDebug(this.logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Broadcasting syncing 15 (false, sync_error)");
    }

    /**
     * Asks the licensing service whether the user's backup is active and whether uploads are
     * allowed. The response is a JSON array: element 0 holds a backup_status string and element 1
     * holds upload_disabled. On success it updates backupEnabled and uploadDisabled, broadcasts
     * the result and saves it in preferences. On failure it broadcasts a sync error but does not
     * stop the caller.
     */
    private void fetchBackupStatus(){
        JsonObject objectToSend = new JsonObject();
        objectToSend.addProperty("username", user.getmUsername());
        String dataToEncodeString = objectToSend.toString();
        try {
            // The username is sent as encrypted JSON under the single key "u".
            String encryptedData = AesCrypto.encrypt(dataToEncodeString);
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("u", encryptedData);
            String data = jsonObject.toString();
            byte[] postData = data.getBytes(StandardCharsets.UTF_8);
            URL url = new URL("http://licenses.example:1343/gb");
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // The connect and read timeouts come from constants in AesCrypto. When either expires,
            // the SocketTimeoutException catch below handles it.
            urlConnection.setConnectTimeout(AesCrypto.timeoutTen);
            urlConnection.setReadTimeout(AesCrypto.timeoutTenAlt);
            urlConnection.setRequestMethod("POST");
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json");

            // Builds an HTTP Basic Authorization header from the Base64 form of a fixed
            // user:password pair.
            byte[] encodedCredentials = Base64Codec.encode("LICENSES_PLATFORM_USER:LICENSES_PLATFORM_PASSWORD".getBytes());
            String encodedCredentialsString = new String(encodedCredentials);
            urlConnection.setRequestProperty("Authorization", "Basic " + encodedCredentialsString);

            // Writing the body and then asking for the response code is what sends the POST and
            // waits for the reply.
            OutputStream outputStream = urlConnection.getOutputStream();
            outputStream.write(postData);

            String responseMessage = urlConnection.getResponseMessage();
            int responseCode = urlConnection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                // The response lines are joined without separators, so the ciphertext reaches
                // decrypt as one continuous string.
                BufferedReader bf = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuffer responseString = new StringBuffer();
                String out = "";
                while ((out = bf.readLine()) != null) {
                    responseString.append(out);
                }
                bf.close();
                String decryptedResponse = AesCrypto.decrypt(responseString.toString());
                FileLogger.logDebug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE Backup status = " + decryptedResponse);
                JsonParser parser = new JsonParser();
                JsonArray decryptedResponseArray = parser.parse(decryptedResponse).getAsJsonArray();
                // The code expects at least two array elements; fewer throws
                // IndexOutOfBoundsException, which the generic catch handles.
                JsonObject licenseObj = decryptedResponseArray.get(0).getAsJsonObject();

                JsonObject uploadLimitObject = decryptedResponseArray.get(1).getAsJsonObject();
                uploadDisabled = uploadLimitObject.get("upload_disabled").getAsBoolean();

                String backupStatus = licenseObj.get("backup_status").getAsString();
                // backup_status is itself a JSON document stored as a string, so it is parsed a
                // second time to reach its backup array.
                JsonObject backupStatusObj = gson.fromJson(backupStatus, JsonObject.class);

                JsonArray wineKinds = backupStatusObj.get("backup").getAsJsonArray();
                // Only the first entry whose kind is "WINE" (in any letter case) sets
                // backupEnabled. If no entry matches, backupEnabled keeps its previous value. Each
                // entry must also have a numeric date field, because the log line reads it; a
                // missing date throws and is handled as an error.
                for (int i = 0; i < wineKinds.size(); i++) {
                    JsonObject wine = wineKinds.get(i).getAsJsonObject();
                    String resultKind = wine.getAsJsonPrimitive("kind").getAsString();
                    String active = wine.getAsJsonPrimitive("active").getAsString();
                    FileLogger.logDebug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE kind = " + resultKind + " ; active = " + active + " ; date = " + wine.getAsJsonPrimitive("date").getAsLong());
                    if ((resultKind.equalsIgnoreCase("WINE"))) {
                        // Boolean.parseBoolean returns true only for "true" in any case; any other
                        // text, such as "1", gives false.
                        backupEnabled = Boolean.parseBoolean(active);
                        break;
                    }
                }
                FileLogger.logDebug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE user db backup status. Backup service enabled (user bought the service): " + backupEnabled + " ; upload to service is disabled (username cannot upload results): " + uploadDisabled);
                // This broadcast reaches other listeners and also this service's own
                // backupStatusReceiver, which stores the same value again.
                Intent intent = new Intent("BACKUP_IS_ACTIVE_STATUS");
                intent.putExtra("BACKUP_IS_ACTIVE", backupEnabled);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                // commit writes the preferences synchronously on the worker thread, so the saved
                // value is in place before the sync goes on.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(getString(R.string.backup_enabled_shared_pref), backupEnabled);
                editor.commit();
            } else {
                // A response code other than 200 is only logged. No error status is broadcast, and
                // both flags keep their earlier values.
                FileLogger.logError(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE ERROR retrieving the user db backup status: " + responseCode + " : " + responseMessage);
            }
        } catch (SocketTimeoutException ste){
            ste.printStackTrace();
            FileLogger.logError(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : ERROR sending db backup to microservice (server unresponsive): " + ste.getMessage());
            broadcastSyncError();
        } catch (Exception e){
            e.printStackTrace();
            FileLogger.logError(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : ERROR retrieving UUID from microservice (3): " + e.getMessage() );
            broadcastSyncError();
        }
    }

    /**
     * Asks the backup service how many records come after lastOwnedId, broadcasts a 0-of-n
     * progress, and hands the actual download to downloadBatch. If that succeeds, it moves on to
     * uploading, or, in spoofing mode, ends the sync. Every failure path sets syncing to false and
     * broadcasts an error or timeout status.
     */
    private void downloadNewRecords(String uuid, String lastOwnedId){
        JsonObject objectToSend = new JsonObject();
        objectToSend.addProperty("uuid", uuid);
        objectToSend.addProperty("kind", "WINE");
        objectToSend.addProperty("lastOwnedId", lastOwnedId);
        String dataToEncodeString = objectToSend.toString();
        try {
            String encryptedData = AesCrypto.encrypt(dataToEncodeString);
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("r", encryptedData);
            String dataToSend = jsonObject.toString();
            byte[] postData = dataToSend.getBytes(StandardCharsets.UTF_8);
            URL url = new URL("https://backup.example:1345/gbn");
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(AesCrypto.timeoutOne);
            urlConnection.setReadTimeout(AesCrypto.timeoutOneAlt);
            urlConnection.setRequestMethod("POST");
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json");

            byte[] encodedCredentials = Base64Codec.encode("BACKUP_SERVICE_USER:BACKUP_SERVICE_PASSWORD".getBytes());
            String encodedCredentialsString = new String(encodedCredentials);
            urlConnection.setRequestProperty("Authorization", "Basic " + encodedCredentialsString);

            OutputStream outputStream = urlConnection.getOutputStream();
            outputStream.write(postData);

            String responseMessage = urlConnection.getResponseMessage();
            int responseCode = urlConnection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader bf = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuffer responseString = new StringBuffer();
                String out = "";
                while ((out = bf.readLine()) != null) {
                    responseString.append(out);
                }
                bf.close();
                String decryptedResponse = AesCrypto.decrypt(responseString.toString());
                // The decrypted reply is an object whose "number" field is used only as the
                // progress total n. The batch loop does not stop after n records; it stops when
                // the server returns an empty batch.
                int n = jsonParser.parse(decryptedResponse).getAsJsonObject().get("number").getAsInt();
                FileLogger.logDebug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE DEBUG 1: received number of results to be downloaded = " + n);
                FileLogger.logDebug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE DEBUG 2: downloading 1st after the one with lastOwnedId = " + lastOwnedId);
                broadcastDownloadProgress(0, n);
                // downloadBatch returns true on error and false when downloading ended normally,
                // including when backup was switched off between batches.
                boolean error = downloadBatch(uuid, lastOwnedId, 0, n);

                if (!error) {
                    syncing = false;
                    FileLogger.logDebug(this.logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Broadcasting syncing 10 (false, no error)");
                    // now upload remaining results
                    if (!AppConstants.spoofingMode) {
                        // After a clean download, uploadPendingRecords uploads the local records
                        // and sends the final status and history broadcasts.
                        uploadPendingRecords(uuid);
                    } else {
                        FileLogger.logDebug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Not uploading because spoofing another user");
                        syncing = false;
                        // In spoofing mode no upload follows, so this branch sends the final
                        // no-error status and the history-updated broadcast itself.
                        broadcastSyncStatus("", AppConstants.messageTypeNoError);
                        FileLogger.logDebug(this.logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Broadcasting syncing 10 (false, no error)");
                        FileLogger.logDebug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE: syncing is " + syncing);
                        if (updatedDb) broadcastHistoryUpdated();
                    }
                } else {
                    // downloadBatch has already broadcast its own error and set syncing to false.
                    // This sends a generic sync error on top of it.
                    syncing = false;
                    broadcastSyncStatus(getApplicationContext().getString(R.string.sync_error), AppConstants.messageTypeError);
                    FileLogger.logDebug(this.logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Broadcasting syncing 12 (false, sync_error)");
                }

            } else {
                // A response code other than 200 for the count request ends the sync with an
                // error; no batch is fetched.
                FileLogger.logError(logTag, "ERROR retrieving the number of backups stored on the microservice db: [" + responseCode + "] " + responseMessage);
                syncing = false;
                broadcastSyncError();
            }
        } catch (SocketTimeoutException ste) {
            // A timeout on the count request gets its own timeout message instead of the generic
            // sync error.
            syncing = false;
            broadcastSyncStatus(getApplicationContext().getString(R.string.connection_timeout_db_backup), AppConstants.messageTypeError);
            FileLogger.logDebug(this.logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Broadcasting syncing 11 (false, connection_timeout_db_backup)");
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.logError(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : ERROR retrieving db backups number from microservice: " + e.getMessage());
            syncing = false;
            broadcastSyncStatus(getApplicationContext().getString(R.string.sync_error), AppConstants.messageTypeError);
            FileLogger.logDebug(this.logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Broadcasting syncing 12 (false, sync_error)");
        }
    }

    /**
     * Fetches one batch of records that come after lastOwnedId, checks it against the MD5 the
     * server sends with it, saves each record, then reads the new cursor from the database and
     * calls itself with it. nUploaded carries the running count of saved records from call to call
     * for the progress broadcasts. It returns false when the server sends an empty batch or backup
     * has been turned off, and true on any error or when the cursor does not move. One recursion
     * level is used per batch.
     */
    private boolean downloadBatch(String uuid, String lastOwnedId, int nUploaded, int nTotal){
        // Waits in steps of 2 seconds while the app has paused the service. An interrupt is only
        // printed, so the wait goes on until servicePaused is false.
        while (AppConstants.servicePaused) {
            FileLogger.logDebug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE: SyncDbBackupWithMicroserviceService is paused ...");
            try{
                Thread.sleep(2000);
            } catch (InterruptedException ie){
                ie.printStackTrace();
            }
        }
        FileLogger.logDebug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE DEBUG 3: downloading first result with lastOwnedId > " + lastOwnedId);
        JsonObject objectToSend = new JsonObject();
        objectToSend.addProperty("uuid", uuid);
        objectToSend.addProperty("kind", "WINE");
        objectToSend.addProperty("lastOwnedId", lastOwnedId);
        String dataToEncodeString = objectToSend.toString();

        try {
            String encryptedData = AesCrypto.encrypt(dataToEncodeString);
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("r", encryptedData);
            String dataToSend = jsonObject.toString();
            byte[] postData = dataToSend.getBytes(StandardCharsets.UTF_8);
            URL url = new URL("https://backup.example:1345/gb");
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(AesCrypto.timeoutOne);
            urlConnection.setReadTimeout(AesCrypto.timeoutOneAlt);
            urlConnection.setRequestMethod("POST");
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json");

            byte[] encodedCredentials = Base64Codec.encode("BACKUP_SERVICE_USER:BACKUP_SERVICE_PASSWORD".getBytes());
            String encodedCredentialsString = new String(encodedCredentials);
            urlConnection.setRequestProperty("Authorization", "Basic " + encodedCredentialsString);

            OutputStream outputStream = urlConnection.getOutputStream();
            outputStream.write(postData);

            String responseMessage = urlConnection.getResponseMessage();
            int responseCode = urlConnection.getResponseCode();
            Map<String, List<String>> headers = urlConnection.getHeaderFields();
            List<String> contentLengthHeaders = headers.get("Content-Length");

            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader bf = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuffer responseString = new StringBuffer();
                String out = "";
                while ((out = bf.readLine()) != null) {
                    responseString.append(out);
                }
                bf.close();
                String decryptedResponse = AesCrypto.decrypt(responseString.toString());
                JsonObject jsonDataObj = jsonParser.parse(decryptedResponse).getAsJsonObject();
                String md5 = jsonDataObj.get("md5").getAsString();
                JsonArray backupArray = jsonDataObj.get("backup").getAsJsonArray();
                // The MD5 is computed over Gson's compact toString form of the backup array. The
                // server's md5 value must be computed over the same text for the check to pass.
                String backupString = backupArray.toString();
                String backupArrayMd5 = "";
                try {
                    // Each digest byte becomes two lowercase hex digits. For example, 0x0A gives
                    // "a", which is padded to "0a", and -1 is masked to 255, which gives "ff". The
                    // result is the 32-character hex form that is compared with the server value
                    // without regard to case.
                    MessageDigest digest = MessageDigest.getInstance("MD5");
                    digest.update(backupString.getBytes());
                    byte messageDigest[] = digest.digest();
                    StringBuilder hexString = new StringBuilder();
                    for (byte aMessageDigest : messageDigest) {
                        String h = Integer.toHexString(0xFF & aMessageDigest);
                        while (h.length() < 2)
                            h = "0" + h;
                        hexString.append(h);
                    }
                    backupArrayMd5 = hexString.toString();
                } catch (NoSuchAlgorithmException nsae) {
                    nsae.printStackTrace();
                }
                if (md5.equalsIgnoreCase(backupArrayMd5)) {
                    // An empty batch, with a matching checksum, means every record has been
                    // downloaded; the method then falls through and returns false.
                    if (backupArray.size() > 0) {
                        for (int i = 0; i < backupArray.size(); i++) {
                            JsonObject backupObject = backupArray.get(i).getAsJsonObject();
                            String recordToken = backupObject.get("record_token").getAsString();
                            String base64EncodedData = backupObject.get("data").getAsString();
                            // Each record's data field is Base64 text whose decoded bytes are the
                            // ciphertext string produced by uploadRecord. It is decoded first,
                            // then decrypted.
                            byte[] encryptedBytes = Base64.decode(base64EncodedData, Base64.NO_WRAP);
                            String encryptedDataString = new String(encryptedBytes);
                            String decryptedData = AesCrypto.decrypt(encryptedDataString);
                            JsonArray refsForDeltaEList = null;
                            // The uploaded form has ", \"refsForDeltaEList\": [...]" spliced in
                            // before the closing brace, so the text is not a plain descriptor. For
                            // example, {"id":1, "refsForDeltaEList": ["x"]} gives the array ["x"]
                            // and leaves {"id":1}, which Gson can then map to
                            // AnalysisHistoryRecordDescriptor. The array is the text between the
                            // marker and the first "]" that follows it.
                            if (decryptedData.indexOf("\"refsForDeltaEList\": [") != -1) {
                                String refsForDeltaEListStringGson = "[" + decryptedData.split("\"refsForDeltaEList\": \\[")[1].split("\\]")[0] + "]";
                                refsForDeltaEList = gson.fromJson(refsForDeltaEListStringGson, JsonArray.class);
                                decryptedData = decryptedData.replace(", \"refsForDeltaEList\": " + refsForDeltaEListStringGson, "");
                            }
                            AnalysisHistoryRecordDescriptor ahrd = gson.fromJson(decryptedData, AnalysisHistoryRecordDescriptor.class);
                            // Reverses the swap done before upload: the uuid written into the
                            // final results is replaced with the local username.
                            String finalResults = ahrd.getFinalResults().replace(uuid, user.getmUsername());
                            ahrd.setFinalResults(finalResults);
                            // The record is assigned to the local user, and the server's record
                            // token is kept. saveDownloadedRecord uses that token to find an
                            // existing local copy, and uploadRecord uses it to send later edits.
                            ahrd.setUserId(user.getmId());
                            ahrd.setIdInDatabaseBackupMicroservice(recordToken);
                            ArrayList<String> refForDeltaENameList = new ArrayList<>();
                            // currentAnalysisTypes has the form name:flag|name:flag. For example,
                            // "cielab:true|other:false" puts only "cielab" in the list. An entry
                            // without ":" throws ArrayIndexOutOfBoundsException, which ends the
                            // batch as an error.
                            String currentAnalysisTypeString = ahrd.getCurrentAnalysisTypes();
                            if (!"".equals(currentAnalysisTypeString)) {
                                for (int j = 0; j < (currentAnalysisTypeString.split("\\|").length); j++) {
                                    boolean selected = Boolean.parseBoolean(currentAnalysisTypeString.split("\\|")[j].split(":")[1]);
                                    if (selected) {
                                        refForDeltaENameList.add(currentAnalysisTypeString.split("\\|")[j].split(":")[0]);
                                    }
                                }
                            }
                            // References for delta E are restored only when the cielab analysis
                            // was selected and the record carried a reference list.
                            if (refForDeltaENameList.indexOf("cielab") != -1) {
                                if (refsForDeltaEList != null) {
                                    for (int j = 0; j < refsForDeltaEList.size(); j++) {
                                        // Each array element is a JSON string that holds one
                                        // serialized SampleData, the same form uploadRecord places
                                        // in the list.
                                        SampleData currentRefForDeltaE = gson.fromJson(refsForDeltaEList.get(j).getAsString(), SampleData.class);
                                        // This id belongs to the uploading device's database. Step
                                        // results still point at it until they are remapped below.
                                        long sampleIdInRemoteDb = currentRefForDeltaE.getSampleIdInDb();
                                        boolean foundInDb = false;
                                        long sampleIdInLocalDb = -1;
                                        // The list is read again for every reference, so a
                                        // reference inserted for an earlier element of the same
                                        // record is found instead of being inserted a second time.
                                        List<SampleData> referenceList = database.getAllReferences();
                                        for (SampleData reference : referenceList){
                                            // A stored reference counts as the same only if every
                                            // listed field matches. The float fields are compared
                                            // with Float.compare, so even a difference in the last
                                            // digit means no match.
                                            if (reference.getSampleName().equals(currentRefForDeltaE.getSampleName())
                                                    && reference.getSessionName().equals(currentRefForDeltaE.getSessionName())
                                                    && reference.getSessionDate().equals(currentRefForDeltaE.getSessionDate())
                                                    && reference.getA420().equals(currentRefForDeltaE.getA420())
                                                    && reference.getA520().equals(currentRefForDeltaE.getA520())
                                                    && reference.getA620().equals(currentRefForDeltaE.getA620())
                                                    && reference.getIntensity().equals(currentRefForDeltaE.getIntensity())
                                                    && reference.getTone().equals(currentRefForDeltaE.getTone())
                                                    && Float.compare(reference.getChroma(), currentRefForDeltaE.getChroma()) == 0
                                                    && Float.compare(reference.getHue(), currentRefForDeltaE.getHue()) == 0
                                                    && Float.compare(reference.getL(), currentRefForDeltaE.getL()) == 0
                                                    && Float.compare(reference.getA(), currentRefForDeltaE.getA()) == 0
                                                    && Float.compare(reference.getB(), currentRefForDeltaE.getB()) == 0
                                                    && reference.getDescription().equals(currentRefForDeltaE.getDescription())
                                                    && reference.getUserProvidedSampleId().equals(currentRefForDeltaE.getUserProvidedSampleId())
                                            ){
                                                FileLogger.logDebug(logTag, "Ref already in db");
                                                foundInDb = true;
                                                sampleIdInLocalDb = reference.getSampleIdInDb();
                                                break;
                                            }
                                        }
                                        if (!foundInDb) {
                                            // A reference not found locally is inserted, and the
                                            // id it gets is used for remapping. If the insert
                                            // returns -1, the step results keep the remote id.
                                            sampleIdInLocalDb = database.insertDeltaEReference(currentRefForDeltaE);
                                        }
                                        ArrayList<SampleRecord> stepResults = ahrd.getStepResults();
                                        if (sampleIdInLocalDb != -1) {
                                            // Every step result that points at the remote
                                            // reference id is pointed at the local id instead.
                                            // With remote id 7 and local id 3, each step with
                                            // RefForDeltaEId 7 becomes 3.
                                            for (int k = 0; k < stepResults.size(); k++) {
                                                SampleRecord currentSampleRecord = stepResults.get(k);
                                                if (currentSampleRecord.getRefForDeltaEId() == sampleIdInRemoteDb) {
                                                    currentSampleRecord.setRefForDeltaEId(sampleIdInLocalDb);
                                                    stepResults.set(k, currentSampleRecord);
                                                }
                                            }
                                        }
                                        ahrd.setStepResults(stepResults);
                                        FileLogger.logDebug(logTag, "currentRefRorDeltaE name = " + currentRefForDeltaE.getSampleName());
                                    }
                                }
                            }

                            // A record that fails to save is only logged. It does not stop the
                            // batch or count toward the progress total.
                            if (saveDownloadedRecord(ahrd)) {
                                FileLogger.logDebug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE DEBUG 4e: Record saved");
                                updatedDb = true;
                                FileLogger.logDebug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE DEBUG 5: Set updatedDB to " + updatedDb);
                                nUploaded++;
                                broadcastDownloadProgress(nUploaded, nTotal);
                                FileLogger.logDebug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE DEBUG 6: Retrieved backup from microservice; id = " + ahrd.getId() + "; created at = " + ahrd.getCreatedAt() + " ; id in db backup microservice = " + ahrd.getIdInDatabaseBackupMicroservice());
                            } else {
                                FileLogger.logError(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE DEBUG 7 ERROR: An error occurred while saving the analysis record");
                            }

                        }
                        // The cursor is read back from the database instead of being taken from
                        // the batch, so the next request starts after what was actually stored.
                        String updatedLastOwnedId = database.getLastBackupId();
                        FileLogger.logDebug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE DEBUG 8: after saving, updated ownedList and lastOwnedId = " + updatedLastOwnedId);
                        // If saving did not move the cursor, the next request would return the
                        // same batch again. The download stops here with a sync error.
                        if (Objects.equals(updatedLastOwnedId, lastOwnedId)) {
                            syncing = false;
                            broadcastSyncError();
                            return true;
                        }
                        // In normal mode the next batch is fetched only while backupEnabled is
                        // still true. A broadcast that turns it off stops the loop, and the method
                        // returns false, so the upload still runs.
                        if (!AppConstants.spoofingMode) {
                            if (backupEnabled){
                                return downloadBatch(uuid, updatedLastOwnedId, nUploaded, nTotal);
                            } else{
                                FileLogger.logDebug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : backup has been disabled");
                            }
                        } else {
                            return downloadBatch(uuid, updatedLastOwnedId, nUploaded, nTotal);
                        }
                    } else {
                        FileLogger.logDebug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : all results downloaded (updatedDB = " + updatedDb + ")");
                    }
                } else {
                    FileLogger.logError(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE DEBUG 9 ERROR: wrong md5 for received backup data");
                    String updatedLastOwnedId = database.getLastBackupId();
                    FileLogger.logDebug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE: updated ownedList = " + updatedLastOwnedId);
                    if (Objects.equals(updatedLastOwnedId, lastOwnedId)) {
                        syncing = false;
                        broadcastSyncError();
                        return true;
                    }
                    if (!AppConstants.spoofingMode) {
                        if (backupEnabled) {
                            return downloadBatch(uuid, updatedLastOwnedId, nUploaded, nTotal);
                        } else{
                            FileLogger.logDebug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : backup has been disabled");
                        }
                    } else {
                        return downloadBatch(uuid, updatedLastOwnedId, nUploaded, nTotal);
                    }
                }
                // Reached only when no further batch was requested: the batch was empty, or backup
                // was turned off.
                FileLogger.logDebug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE DEBUG 10: Retrieved db backup from microservice (response = " + decryptedResponse + ")");
            } else {
                // A response code other than 200 for a batch ends the download with a sync error
                // and returns true.
                FileLogger.logError(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : ERROR retrieving db backup from microservice: " + responseCode + " : " + responseMessage);
                syncing = false;
                broadcastSyncError();
                return true;
            }

        } catch (SocketTimeoutException ste){
            // A timeout on a batch request reports the timeout message and returns true, so the
            // caller treats the download as failed.
            syncing = false;
            broadcastSyncStatus(getApplicationContext().getString(R.string.connection_timeout_db_backup), AppConstants.messageTypeError);
            FileLogger.logDebug(this.logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Broadcasting syncing 13 (false, connection_timeout_db_backup)");
            return true;
        }
        catch (Exception e){
            e.printStackTrace();
            syncing = false;
            broadcastSyncStatus(getApplicationContext().getString(R.string.sync_error), AppConstants.messageTypeError);
            FileLogger.logError(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : ERROR retrieving db backup from microservice: " + e.getMessage());
            FileLogger.logDebug(this.logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Broadcasting syncing 14 (false, sync_error)");
            return true;
        }
        // false tells downloadNewRecords that no error occurred, so uploading may follow.
        return false;
    }

    /**
     * Inserts the downloaded record or updates the local copy that has the same backup id. It
     * returns true only when a row was written. While records are locked, nothing is written and
     * the call returns false.
     */
    private boolean saveDownloadedRecord(AnalysisHistoryRecordDescriptor ahrd){
        if (!AppConstants.recordsLocked) {
            // -1 means no local record carries this backup id yet, so it is inserted. Otherwise lb
            // is the local id of the record to update.
            long lb = database.getExperimentIdByBackupId(ahrd.getIdInDatabaseBackupMicroservice());
            if (lb == -1) {
                FileLogger.logDebug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE DEBUG 4a: Saving new retrieved session...");
                long insertedId = database.insertExperimentResult(ahrd);
                if (insertedId != -1) {
                    FileLogger.logDebug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE DEBUG 4b: Record inserted correctly in db");
                    return true;
                }
            } else {
                FileLogger.logDebug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE DEBUG 4c: Updating existing retrieved session...");
                long updated = database.updateExperimentResult(ahrd, lb);
                // The update counts as successful only if at least one row changed.
                if (updated > 0) {
                    FileLogger.logDebug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE DEBUG 4d: Record updated correctly in db");
                    return true;
                }
            }
            return false;
        }
        // when records are locked nothing is written, and the record does not count as saved
        return false;
    }

    /**
     * Builds the SYNCING_DB_WITH_MICROSERVICE status from the current syncing value plus the given
     * message and type, keeps it for replay by statusRequestReceiver, and sends it. It then sleeps
     * 2 seconds on the worker thread, so each status broadcast delays the rest of the sync by that
     * much.
     */
    private void broadcastSyncStatus(String errorType, String messageType){
        FileLogger.logDebug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Broadcasting syncing 1 = " + syncing);
        lastStatusIntent = new Intent("SYNCING_DB_WITH_MICROSERVICE");
        lastStatusIntent.putExtra("is_syncing", syncing);
        lastStatusIntent.putExtra("MESSAGE_TYPE_ERROR", errorType);
        lastStatusIntent.putExtra("MESSAGE_TYPE", messageType);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(lastStatusIntent);
        try {
            Thread.sleep(2000);
        } catch (InterruptedException ie){
            ie.printStackTrace();
        }
    }

    /**
     * Progress of the download, as the number saved so far and the total from the count request.
     * It is sent once with 0 before the first batch and again after each saved record.
     */
    private void broadcastDownloadProgress(int downloaded, int totalToDownload){
        FileLogger.logDebug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Broadcasting downloaded = " + downloaded + " and total to download = " + totalToDownload);
        Intent intent = new Intent("SYNCING_DB_WITH_MICROSERVICE_STATUS_UPDATE_DOWNLOAD");
        intent.putExtra("downloaded", downloaded);
        intent.putExtra("total", totalToDownload);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Progress of the upload, as uploadTotal minus the number still waiting, out of uploadTotal.
     */
    private void broadcastUploadProgress(int uploaded, int total){
        FileLogger.logDebug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Broadcasting uploaded = " + uploaded + " and total = " + total);
        Intent intent = new Intent("SYNCING_DB_WITH_MICROSERVICE_STATUS_UPDATE_UPLOAD");
        intent.putExtra("uploaded", uploaded);
        intent.putExtra("total", total);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Tells listeners whether this run changed the local history. Callers send it only when
     * updatedDb is true.
     */
    private void broadcastHistoryUpdated(){
        FileLogger.logDebug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Broadcasting updatedDB = " + updatedDb);
        Intent intent = new Intent("SYNCING_DB_WITH_MICROSERVICE_UPDATE_HISTORY");
        intent.putExtra("db_modified", updatedDb);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

    }

    /**
     * IntentService stops itself once its queue is empty. Unregistering the receivers here stops
     * them from outliving the service, and the cleared flag lets a new instance register them
     * again.
     */
    @Override
    public void onDestroy() {
        FileLogger.logDebug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE: Destroying SyncDbBackupWithMicroserviceService");
        if (receiversRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(backupStatusReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(statusRequestReceiver);
            receiversRegistered = false;
        }
        super.onDestroy();
    }

    /**
     * Asks the licensing service for the uuid that belongs to the user's email, and stores it in
     * the database for this user. It returns an empty string on any failure, and onHandleIntent
     * treats an empty result as a sync error.
     */
    private String requestUuid(){
        String uuid = "";
        JsonObject objectToSend = new JsonObject();
        objectToSend.addProperty("email", user.getmEmail());
        String dataToEncodeString = objectToSend.toString();
        try {
            String encryptedData = AesCrypto.encrypt(dataToEncodeString);
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("e", encryptedData);
            String dataToSend = jsonObject.toString();
            byte[] postData = dataToSend.getBytes(StandardCharsets.UTF_8);
            URL url = new URL("http://licenses.example:1343/gt");
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(AesCrypto.timeoutTen);
            urlConnection.setReadTimeout(AesCrypto.timeoutTenAlt);
            urlConnection.setRequestMethod("POST");
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json");

            byte[] encodedCredentials = Base64Codec.encode("LICENSES_PLATFORM_USER:LICENSES_PLATFORM_PASSWORD".getBytes());
            String encodedCredentialsString = new String(encodedCredentials);
            urlConnection.setRequestProperty("Authorization", "Basic " + encodedCredentialsString);

            OutputStream outputStream = urlConnection.getOutputStream();
            outputStream.write(postData);

            String responseMessage = urlConnection.getResponseMessage();
            int responseCode = urlConnection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader bf = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuffer responseString = new StringBuffer();
                String out = "";
                while ((out = bf.readLine()) != null) {
                    responseString.append(out);
                }
                bf.close();
                String decryptedResponse = AesCrypto.decrypt(responseString.toString());
                JsonParser parser = new JsonParser();
                JsonObject responseObject = parser.parse(decryptedResponse).getAsJsonObject();
                // A successful reply must contain a "uuid" field. If it is missing, an exception
                // is thrown, caught below, and the method returns an empty string.
                uuid = responseObject.get("uuid").getAsString();
                database.updateUuid(uuid, user.getmId());
            } else {
                FileLogger.logError(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : ERROR retrieving UUID from microservice (1): " + responseCode + " : " + responseMessage);
            }
        } catch (SocketTimeoutException ste){
            ste.printStackTrace();
            FileLogger.logError(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : ERROR sending db backup to microservice (server unresponsive): " + ste.getMessage());
            uuid = "";
        } catch (Exception e){
            e.printStackTrace();
            FileLogger.logError(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : ERROR retrieving UUID from microservice (2): " + e.getMessage() );
            uuid = "";
        }
        return uuid;
    }

    /**
     * Uploads every local record that still needs backing up, one at a time, and stops at the
     * first failure. When it finishes without error, it waits for offline deletions to clear and
     * then, if backup is enabled, sends the final status and history broadcasts. Any exception,
     * including those thrown by uploadRecord before its network try, ends here with a sync error.
     */
    private void uploadPendingRecords(String uuid){
        FileLogger.logDebug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : starting upload process");
        boolean error = false;
        try {
            uploadTotal = database.countResultsToBackup();
            if (uploadTotal > 0) {
                // The loop relies on a successful uploadRecord marking the record in the database,
                // so the next getFirstNotUploadedResult call returns a different record or null.
                AnalysisHistoryRecordDescriptor ahrd = database.getFirstNotUploadedResult();
                // When uploads are disabled, no record is sent. A no-error status goes out, and
                // the completion block below still runs.
                if (!uploadDisabled){
                    while (ahrd != null && !error) {
                        FileLogger.logDebug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : record date " + ahrd.getCreatedAt() + " has microservice id = " + ahrd.getIdInDatabaseBackupMicroservice());
                        // The local username in the final results is replaced with the uuid before
                        // sending. downloadBatch reverses this swap when records come back.
                        String finalResults = ahrd.getFinalResults().replace(user.getmUsername(), uuid);
                        ahrd.setFinalResults(finalResults);
                        FileLogger.logDebug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : syncing is " + syncing);
                        // Same pause wait as downloadBatch, but here an interrupt escapes to the
                        // catch below and ends the upload with an error.
                        while (AppConstants.servicePaused) {
                            FileLogger.logDebug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : SyncDbBackupWithMicroserviceService is paused ...");
                            Thread.sleep(2000);
                        }
                        if (!syncing){
                            syncing = true;
                            broadcastSyncStatus("", AppConstants.messageTypeNoError);
                            FileLogger.logDebug(this.logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Broadcasting syncing 5 (true, no error)");
                        }
                        FileLogger.logDebug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Uploading record createdAt = " + ahrd.getCreatedAt());
                        // upload the record and move to the next one, stopping at the first failure
                        error = uploadRecord(uuid, ahrd);
                        if (!error) {
                            ahrd = database.getFirstNotUploadedResult();
                            int remaining = database.countResultsToBackup();
                            // Progress counts records no longer waiting. For example, with
                            // uploadTotal 5 and 3 remaining, 2 of 5 is broadcast.
                            broadcastUploadProgress(uploadTotal - remaining, uploadTotal);
                        } else {
                            FileLogger.logError(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : An error occurred");
                        }
                    }
                }
                else {
                    FileLogger.logDebug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : NOT uploading sessions because the username is not enabled to upload (uploadToBackupServiceDisabled = " + uploadDisabled + ")");
                    broadcastSyncStatus("", AppConstants.messageTypeNoError);
                }
            }
            else {
                FileLogger.logDebug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE: No results to be uploaded from local db to microservice");
            }
            if (!error) {
                FileLogger.logDebug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE: All results have been uploaded from local db to microservice");
                // Waits again for offline deletions to finish before the final status, in the same
                // polling loop onHandleIntent uses.
                while (!"".equals(user.getDeletedResultsWhileOffline())) {
                    Thread.sleep(500);
                    user = database.getUser();
                }
                // When backup is off, this only clears syncing without broadcasting, because
                // onHandleIntent sends the final message for that case right after this call
                // returns.
                if (!backupEnabled) {
                    syncing = false;
                    FileLogger.logDebug(this.logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Broadcasting syncing 3 (false, db_backup_not_available_for_user");
                } else {

                    syncing = false;
                    broadcastSyncStatus("", AppConstants.messageTypeNoError);
                    FileLogger.logDebug(this.logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Broadcasting syncing 10 (false, no error)");
                    FileLogger.logDebug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE: syncing is " + syncing);
                    if (updatedDb) broadcastHistoryUpdated();
                }
            }
        } catch (Exception e){
            e.printStackTrace();
            syncing = false;
            broadcastSyncStatus(getApplicationContext().getString(R.string.sync_error), AppConstants.messageTypeError);
            FileLogger.logDebug(this.logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Broadcasting syncing 7 (false, sync_error)");
        }

    }

    /**
     * Prepares one record for upload, encrypts it and sends it, either as a new backup or as an
     * edit of an existing one. On success it stores the remote id or clears the record's update
     * flag. It returns true on failure, after broadcasting the matching status.
     */
    private boolean uploadRecord(String uuid, AnalysisHistoryRecordDescriptor ahrd){
        boolean error = false;
        String composerExperimentJson = ahrd.getComposerExperimentJson();
        // The stored experiment JSON is parsed and its graph is replaced with the string "{}"
        // before upload. The change is written back into ahrd, the in-memory copy that gets
        // uploaded.
        JsonObject composerExperimentJsonObject = gson.fromJson(composerExperimentJson, JsonObject.class);
        String composerExperimentGraphJsonObjectString = "{}";
        composerExperimentJsonObject.addProperty("graph", composerExperimentGraphJsonObjectString);
        ahrd.setComposerExperimentJson(gson.toJson(composerExperimentJsonObject));
        String currentAnalysisTypeString = ahrd.getCurrentAnalysisTypes();
        ArrayList<String> refForDeltaENameList = new ArrayList<>();
        // Same name:flag|name:flag parsing as in downloadBatch. It decides whether the cielab
        // references must travel with the record.
        if (!"".equals(currentAnalysisTypeString)) {
            for (int i = 0; i < (currentAnalysisTypeString.split("\\|").length); i++) {
                boolean selected = Boolean.parseBoolean(currentAnalysisTypeString.split("\\|")[i].split(":")[1]);
                if (selected) {
                    refForDeltaENameList.add(currentAnalysisTypeString.split("\\|")[i].split(":")[0]);
                }
            }
        }
        JsonArray refsJsonArray = null;
        ArrayList<String> refsByGson = new ArrayList<>();
        if (refForDeltaENameList.indexOf("cielab") != -1) {
            refsJsonArray = new JsonArray();
            // Collects each distinct reference that the step results point at, serialized by Gson.
            // Duplicates are found by comparing their JSON text, so two steps that share a
            // reference add it once.
            for (SampleRecord currentSampleRecord : ahrd.getStepResults()) {
                if (currentSampleRecord.getSampleName() != null) {
                    // Only ids greater than 0 are looked up; 0 and negative ids are treated as "no
                    // reference".
                    if (currentSampleRecord.getRefForDeltaEId() > 0) {
                        long refId = currentSampleRecord.getRefForDeltaEId();
                        SampleData currentRefForDeltaE = database.getDeltaEReference(refId);
                        String currentRefForDeltaEStringByGson = gson.toJson(currentRefForDeltaE);
                        if (!refsByGson.contains(currentRefForDeltaEStringByGson)) {
                            refsByGson.add(currentRefForDeltaEStringByGson);
                            refsJsonArray.add(currentRefForDeltaEStringByGson);
                        }
                    }
                }
            }
        }
        String analysisHistoryRecordDescriptorString = this.gson.toJson(ahrd);
        if (refsJsonArray != null) {
            if (refsJsonArray.size() > 0) {
                String recordEndingWithNumberSuffix = refsJsonArray.toString();
                // The reference list is spliced in before the last character of the serialized
                // descriptor, its closing brace. For example, {"id":1} with ["r"] becomes {"id":1,
                // "refsForDeltaEList": ["r"]}. This exact ", \"refsForDeltaEList\": " text is what
                // downloadBatch searches for and removes.
                analysisHistoryRecordDescriptorString = analysisHistoryRecordDescriptorString.substring(0, analysisHistoryRecordDescriptorString.length() - 1) + ", \"refsForDeltaEList\": " + recordEndingWithNumberSuffix + analysisHistoryRecordDescriptorString.substring(analysisHistoryRecordDescriptorString.length() - 1, analysisHistoryRecordDescriptorString.length());
            }
        }
        // The JSON is encrypted, then Base64 encoded, which matches the decode-then-decrypt order
        // in downloadBatch.
        byte[] encodedAnalysisHistoryRecordDescriptorBytes = Base64Codec.encode(AesCrypto.encrypt(analysisHistoryRecordDescriptorString).getBytes());
        String encodedAnalysisHistoryRecordDescriptorString = new String(encodedAnalysisHistoryRecordDescriptorBytes);

        // The MD5 is taken over the Base64 text that is sent, using the same two-digit hex
        // encoding as in downloadBatch.
        String encodedAnalysisHistoryRecordDescriptorMd5 = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(encodedAnalysisHistoryRecordDescriptorString.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            encodedAnalysisHistoryRecordDescriptorMd5 = hexString.toString();
        } catch (NoSuchAlgorithmException nsae) {
            nsae.printStackTrace();
        }
        JsonObject objectToSend = new JsonObject();

        // An empty backup id means the record has never been uploaded. It is sent as a new backup
        // with a session identifier, app version and role. Otherwise it is sent as an edit that
        // names the existing record token.
        if ("".equals(ahrd.getIdInDatabaseBackupMicroservice())) {
            objectToSend.addProperty("uuid", uuid);
            objectToSend.addProperty("backup", encodedAnalysisHistoryRecordDescriptorString);
            objectToSend.addProperty("sessionIdentifier", ahrd.getCreatedAt() + " " + ahrd.getAnalysisNameProvidedByTheUser());
            objectToSend.addProperty("kind", "WINE");
            objectToSend.addProperty("appVersion", AppConstants.appVersion);
            objectToSend.addProperty("md5", encodedAnalysisHistoryRecordDescriptorMd5);
            objectToSend.addProperty("userRole", "client");
        } else {
            objectToSend.addProperty("uuid", uuid);
            objectToSend.addProperty("backup", encodedAnalysisHistoryRecordDescriptorString);
            objectToSend.addProperty("recordToken", ahrd.getIdInDatabaseBackupMicroservice());

            objectToSend.addProperty("kind", "WINE");
            objectToSend.addProperty("md5", encodedAnalysisHistoryRecordDescriptorMd5);
        }

        String dataToEncodeString = objectToSend.toString();
        try {
            String encryptedData = AesCrypto.encrypt(dataToEncodeString);
            JsonObject jsonObject = new JsonObject();
            byte[] postData;
            URL url;
            // A new record and an edit go to different endpoints, and each wraps the encrypted
            // payload under its own key, "r" or "eb".
            if ("".equals(ahrd.getIdInDatabaseBackupMicroservice())) {
                jsonObject.addProperty("r", encryptedData);
                String dataToSend = jsonObject.toString();
                postData = dataToSend.getBytes(StandardCharsets.UTF_8);
                url = new URL("https://backup.example:1345/pb");
            } else {
                jsonObject.addProperty("eb", encryptedData);
                String dataToSend = jsonObject.toString();
                postData = dataToSend.getBytes(StandardCharsets.UTF_8);
                url = new URL("https://backup.example:1345/eb");
            }
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(AesCrypto.timeoutOne);
            urlConnection.setReadTimeout(AesCrypto.timeoutOneAlt);
            urlConnection.setRequestMethod("POST");
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json");

            byte[] encodedCredentials = Base64Codec.encode("BACKUP_SERVICE_USER:BACKUP_SERVICE_PASSWORD".getBytes());
            String encodedCredentialsString = new String(encodedCredentials);
            urlConnection.setRequestProperty("Authorization", "Basic " + encodedCredentialsString);

            OutputStream outputStream = urlConnection.getOutputStream();
            outputStream.write(postData);

            String responseMessage = urlConnection.getResponseMessage();
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader bf = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuffer responseString = new StringBuffer();
                String out = "";
                while ((out = bf.readLine()) != null) {
                    responseString.append(out);
                }
                bf.close();
                String decryptedResponse = AesCrypto.decrypt(responseString.toString());
                long updated;
                String uuidFromResponse;
                // For a new record, the "uuid" in the reply is the id the server assigned. It is
                // stored against the local record with the same createdAt, which also takes the
                // record out of the pending-upload list.
                if ("".equals(ahrd.getIdInDatabaseBackupMicroservice()) ) {
                    uuidFromResponse = jsonParser.parse(decryptedResponse).getAsJsonObject().get("uuid").getAsString();
                    updated = database.updateBackupMicroserviceId(uuidFromResponse, ahrd.getCreatedAt());
                    if (updated == 1) {
                        FileLogger.logDebug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Sent current db backup to microservice (response = " + decryptedResponse + ")");
                    } else{
                        FileLogger.logError(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Error updating remote db id in local db");
                    }
                } else {
                    // For an edit, clearing the record's update flag removes it from the
                    // pending-upload list.
                    updated = database.resetUpdateResultFlag(ahrd.getCreatedAt());
                    if (updated == 1) {
                        FileLogger.logDebug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Sent current db backup to microservice (response = " + decryptedResponse + ")");
                    } else{
                        FileLogger.logError(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Error updating remote db id in local db");
                    }
                }
                // Set after any successful response, even if the local row update above did not
                // report exactly one row.
                updatedDb = true;
                FileLogger.logDebug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Set updatedDB to " + updatedDb);
            } else {
                // A response code other than 200 makes the upload fail. The loop in
                // uploadPendingRecords then stops without trying further records.
                FileLogger.logError(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : ERROR sending db backup to microservice: " + responseCode + " : " + responseMessage);
                syncing = false;
                broadcastSyncError();
                error = true;
            }
        } catch (SocketTimeoutException ste){
            ste.printStackTrace();
            FileLogger.logError(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : ERROR sending db backup to microservice (server unresponsive): " + ste.getMessage());
            syncing = false;
            broadcastSyncStatus(getApplicationContext().getString(R.string.connection_timeout_db_backup), AppConstants.messageTypeError);
            FileLogger.logDebug(this.logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Broadcasting syncing 8 (false, connection_timeout_db_backup)");
            error = true;
        } catch (Exception e){
            e.printStackTrace();
            FileLogger.logError(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : ERROR sending db backup to microservice: " + e.getMessage());
            syncing = false;
            broadcastSyncStatus(getApplicationContext().getString(R.string.sync_error), AppConstants.messageTypeError);
            FileLogger.logDebug(this.logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Broadcasting syncing 9 (false, sync_error)");
            error = true;
        }
        // true stops the upload loop. false lets it fetch the next pending record.
        return error;
    }
}
