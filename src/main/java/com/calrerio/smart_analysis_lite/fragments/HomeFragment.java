/*
 * Drives the app's home menu: it builds the menu screen, checks the stored session before opening
 * the archive, orders, account, communications and invite screens, and manages the profile picture
 * and a one-time country picker. When a user is logged in and AesCrypto.flagSet is true, it chains
 * background calls. showWelcomeMessage fetches licenses, and that fetch then queues the smart ring
 * status check on the main handler. onResume separately fetches the Gold status. Each call posts
 * an encrypted JSON body and stores its result in the shared preferences, and the Gold and smart
 * ring results are also broadcast locally. onStart and onStop register and unregister two local
 * broadcast receivers as a pair, and onStart may show an offline reminder at most once a day.
 */
package com.calrerio.smart_analysis_lite.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.smart_analysis_lite.R;
import com.calrerio.smart_analysis_lite.activities.AccountActivity;
import com.calrerio.smart_analysis_lite.activities.CommunicationsActivity;
import com.calrerio.smart_analysis_lite.activities.HistoryActivity;
import com.calrerio.smart_analysis_lite.activities.HomeActivity;
import com.calrerio.smart_analysis_lite.activities.OrdersActivity;
import com.calrerio.smart_analysis_lite.activities.SuggestToAFriendActivity;
import com.calrerio.smart_analysis_lite.model.Session;
import com.calrerio.smart_analysis_lite.model.User;
import com.calrerio.smart_analysis_lite.services.SyncDbBackupWithMicroserviceService2;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hbb20.CountryCodePicker;
import com.makeramen.roundedimageview.RoundedImageView;

import codec.Base64Codec;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.database.MainDbDataSource;

import app.analysis.AesCrypto;
import app.analysis.AppConstants;
import app.analysis.FileLogger;
import app.analysis.TapConsumingGestureListener;

/**
 * The app's main menu.
 */
public class HomeFragment extends Fragment {

    /**
     * Log tag passed to every FileLogger and Log call in this fragment, also used in the text of
     * the pending-notification log line.
     */
    private final String tag = "HomeFragment";

    /**
     * Assigned in onCreateView before showWelcomeMessage runs, because that method and the
     * background fetches write to it; showWelcomeMessage later reassigns it to the same preference
     * file.
     */
    private SharedPreferences preferences;

    /**
     * Created in onCreateView before showWelcomeMessage, because the license fetch chains into
     * fetchSmartRingStatus, which uses it to parse the nested status JSON, as fetchGoldStatus also
     * does.
     */
    private Gson gson;

    private boolean isProfileLoaded = false;
    /**
     * Guards the LocalBroadcastManager registration so onStart registers both receivers only once
     * and onStop unregisters them only if they were registered.
     */
    private boolean receiversRegistered = false;

    /**
     * Local database access for the session, user row, completed results and profile image path;
     * created in onCreateView, so every handler assumes onCreateView has run.
     */
    MainDbDataSource userRepository;

    /**
     * Display width in pixels, read in onCreateView and compared against a 390 dp threshold to
     * narrow the scroll container on small portrait screens.
     */
    private int screenWidth;

    private RoundedImageView profilePictureView;

    private RelativeLayout welcomeContainer;

    private TextView welcomeTitleTextView;
    private TextView welcomeTextView;
    private TextView goldStatusLabel;

    private LinearLayout archiveContainer;
    private LinearLayout storeContainer;
    private LinearLayout accountContainer;
    private LinearLayout communicationsContainer;
    private LinearLayout suggestToAFriendContainer;

    private TextToSpeech textToSpeech;

    private Locale locale;

    GestureDetector gestureDetector;

    /**
     * Logged-in user loaded from the repository; showWelcomeMessage sets it to null when no
     * session exists, which makes onResume skip the backup sync and the Gold check.
     */
    private User user;

    private int screenHeight;
    private ProgressDialog progressDialog;

    /**
     * Bound to the main looper so background threads and broadcast receivers can hand work such as
     * dialogs and the smart ring fetch back to the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private long lastOfflineCheckTime = -1;

    public boolean isCheckingGold = false;

    private int lastSelectedIndex = -1;

    // Request code of the profile picture chooser
    private int pictureRequestCode = 1;

    private List<Object> items = null;

    /**
     * Posts the visibility change to the main looper because the caller may be the background
     * thread that runs fetchGoldStatus, and views may only be changed on the UI thread. GONE is
     * used instead of INVISIBLE, so the label takes no space when hidden.
     */
    private void setGoldLabelVisible(boolean visible) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (visible) {
                    goldStatusLabel.setVisibility(View.VISIBLE);
                } else {
                    goldStatusLabel.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Each call builds a one-thread executor, hands it the blocking HTTP call, and shuts it down
     * at once; shutdown lets the queued task finish and then ends the thread, so no executor is
     * left open between calls.
     */
    private void fetchGoldStatusAsync() {
        ExecutorService exec = Executors.newSingleThreadExecutor();
        exec.execute(() -> fetchGoldStatus());
        exec.shutdown();
    }

    /**
     * Same one-shot executor pattern as the Gold fetch; the username is captured by the lambda, so
     * the request uses the value passed in even if the user field changes later.
     */
    private void fetchLicensesAsync(String username) {
        ExecutorService exec = Executors.newSingleThreadExecutor();
        exec.execute(() -> fetchLicenses(username));
        exec.shutdown();
    }

    /**
     * Starts the backup sync only when the service is not already running. This is the path taken
     * when the connection receiver reports that the device is back online; onResume calls
     * startBackupSync directly without this check.
     */
    private void startBackupService() {
        if (!AppConstants.isServiceRunning(getActivity(), SyncDbBackupWithMicroserviceService2.class)) {
            FileLogger.logDebug(tag, "TEST_DB_BACKUP_ON_MICROSERVICE : HomeFragment is starting service SyncDbBackupWithMicroserviceService");
            FileLogger.logDebug(tag,
                    "TEST_DB_BACKUP_ON_MICROSERVICE : setting color 6");

            AppConstants.startBackupSync(user, getActivity().getApplicationContext());
        }
    }

    /**
     * One-shot background thread for the smart ring request. It is reached from
     * fetchSmartRingStatusAsync, which fetchLicenses posts to the main handler when it finishes.
     */
    private void fetchSmartRingAsync() {
        ExecutorService exec = Executors.newSingleThreadExecutor();
        exec.execute(() -> fetchSmartRingStatus());
        exec.shutdown();
    }

    /**
     * Runs on a background thread. It sends the username, encrypted with AesCrypto, to the Gold
     * status endpoint and decrypts the reply. It finds the first GOLD entry, then broadcasts the
     * result and stores it in the preferences. It also updates the Gold label and syncs the
     * country stored in the backend into the local user. Every failure, including parse errors and
     * a detached fragment making getString or getActivity fail, ends in the catch blocks and is
     * only logged.
     */
    private void fetchGoldStatus() {

        String originalStatusRequestString;
        String goldStatusServiceEndpoint = "http://api.service.example:1343/gvs";
        JsonObject jsonObject;
        String payload;

        byte[] payloadData;
        byte[] base64BytesData;
        String base64StringData;

        String encryptedStatusRequestString;
        String decryptedStatusRequestResultString;

        boolean isGoldEnabled = false;
        boolean currentGoldIsActiveStatus = false;

        final int responseCode;
        String responseMessage;

        JsonObject result;
        SimpleDateFormat sdf;

        String expirationDate = "";

        Date today;
        Calendar calendarEndOfTerm;

        int year;

        // Request body before encryption is a one-field JSON object, for example
        // {"username":"anna"} for a user named anna.
        JsonObject goldStatusRequest = new JsonObject();
        goldStatusRequest.addProperty("username", user.getmUsername());

        originalStatusRequestString = goldStatusRequest.toString();

        try {

            // Encrypting the request
            encryptedStatusRequestString = AesCrypto.encrypt(originalStatusRequestString);

            // The encrypted text is wrapped under the key "u"; the country update uses "uc" and
            // the license request uses "l", so each endpoint expects its own wrapper key.
            jsonObject = new JsonObject();
            jsonObject.addProperty("u", encryptedStatusRequestString);
            payload = jsonObject.toString();

            payloadData = payload.getBytes(StandardCharsets.UTF_8);

            URL url = new URL(goldStatusServiceEndpoint);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(AesCrypto.timeoutTen);
            connection.setReadTimeout(AesCrypto.timeoutTenAlt);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");

            // Builds an HTTP Basic Authorization value by Base64-encoding a fixed user:password
            // string with the platform default charset; the same header is rebuilt in each of the
            // four request methods.
            base64BytesData = Base64Codec.encode("API_USER_PLACEHOLDER:API_PASSWORD_PLACEHOLDER".getBytes());
            base64StringData = new String(base64BytesData);

            connection.setRequestProperty("Authorization", "Basic " + base64StringData);

            // Writing the body opens the connection and sends the POST. getResponseMessage and
            // getResponseCode then block until the server answers or the read timeout throws
            // SocketTimeoutException.
            connection.getOutputStream().write(payloadData);

            responseMessage = connection.getResponseMessage();
            responseCode = connection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                // The reply is read line by line and joined without line breaks, so the encrypted
                // payload must not depend on newlines to decrypt correctly.
                BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                StringBuffer responseContent = new StringBuffer();
                while ((line = rd.readLine()) != null) {
                    responseContent.append(line);
                }
                rd.close();

                encryptedStatusRequestString = responseContent.toString();

                decryptedStatusRequestResultString = AesCrypto.decrypt(encryptedStatusRequestString);

                FileLogger.logDebug(tag, "TEST_IS_GOLD Is Gold status = " + decryptedStatusRequestResultString);

                // The decrypted reply must be a JSON array whose first object has a "vip_status"
                // string. That string holds more JSON, parsed again with Gson, such as
                // {"vip":[{"kind":"GOLD","active":"true","date":1700000000000}]}. An empty array
                // or a missing field throws, and the catch below logs it.
                result = new JsonParser().parse(decryptedStatusRequestResultString).getAsJsonArray().get(0).getAsJsonObject();

                String userVipStatus = result.get("vip_status").getAsString();

                JsonObject userVipStatusJsonObject = gson.fromJson(userVipStatus, JsonObject.class);

                JsonArray vipGoldArray = userVipStatusJsonObject.get("vip").getAsJsonArray();

                String kind;
                String active;
                long date;

                // Scans the entries for the first kind equal to GOLD, ignoring case; the break
                // stops at that entry, so later GOLD entries are ignored, and with no GOLD entry
                // both flags stay false.
                for (int i = 0; i < vipGoldArray.size(); i++) {
                    result = vipGoldArray.get(i).getAsJsonObject();
                    kind = result.getAsJsonPrimitive("kind").getAsString();
                    active = result.getAsJsonPrimitive("active").getAsString();
                    date = result.getAsJsonPrimitive("date").getAsLong();

                    FileLogger.logDebug(tag, "TEST_IS_GOLD kind = " + kind + " ; active = " + active + " ; date = " + date);

                    if (kind.equalsIgnoreCase("GOLD")) {
                        isGoldEnabled = Boolean.parseBoolean(active);
                        if (isGoldEnabled) {
                            if (isGoldEnabled) {
                                // The epoch-millisecond date is formatted as day-month-year and
                                // parsed back, which drops the time of day and gives local
                                // midnight on that date.
                                sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                                expirationDate = sdf.format(date);

                                today = new Date();

                                calendarEndOfTerm = Calendar.getInstance();

                                calendarEndOfTerm.setTime(today);
                                year = calendarEndOfTerm.get(Calendar.YEAR);

                                calendarEndOfTerm.setTime(sdf.parse(expirationDate));
                                // Moves the expiry date into the current year and, if that moment
                                // has already passed, one year further. For example, with expiry
                                // 15-03-2021 and today 10-06-2024, this gives 15-03-2024, which is
                                // before today, so the result is 15-03-2025. Expiry 20-11-2021
                                // becomes 20-11-2024 and is kept.
                                calendarEndOfTerm.add(Calendar.YEAR, year - calendarEndOfTerm.get(Calendar.YEAR));

                                if (calendarEndOfTerm.getTime().compareTo(today) < 0) {
                                    calendarEndOfTerm.add(Calendar.YEAR, 1);
                                }

                                currentGoldIsActiveStatus = isGoldEnabled;
                                expirationDate = sdf.format(calendarEndOfTerm.getTime());
                            }
                        }
                        break;
                    }
                }

                FileLogger.logDebug(tag, "TEST_IS_GOLD Is Gold status: " + currentGoldIsActiveStatus);
                // Other components learn the Gold result through this local broadcast; the same
                // value is saved under is_gold_enabled_shared_pref, which onResume reads when
                // AesCrypto.flagSet is false.
                Intent intent = new Intent("IS_GOLD_IS_ACTIVE_STATUS");
                intent.putExtra("IS_GOLD_IS_ACTIVE", currentGoldIsActiveStatus);
                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);

                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(getString(R.string.is_gold_enabled_shared_pref), currentGoldIsActiveStatus);
                editor.commit();

                // isGoldEnabled and currentGoldIsActiveStatus end up equal here, because a throw
                // in the date steps skips this code and goes to the catch; the label therefore
                // follows the same value that was broadcast.
                if (isGoldEnabled) {
                    setGoldLabelVisible(true);
                } else {
                    setGoldLabelVisible(false);
                }

            } else {
                // Non-200 replies are only logged. A 422 status is logged with the app's generic
                // error string, and any other status with the server's own reason phrase. The
                // Runnable goes to the main looper because getString needs the fragment's
                // resources.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        String displayedMessage;
                        if (responseCode == 422) {
                            displayedMessage = getString(R.string.error);
                        } else {
                            displayedMessage = responseMessage;
                        }
                        FileLogger.logError(tag, "TEST_IS_GOLD ERROR retrieving the user is gold status: " + responseCode + " : " + displayedMessage);
                    }
                });
            }

            // Runs after both the success and non-200 branches but inside the try, so an exception
            // earlier in the method skips it. An empty lookup result leaves the local country
            // untouched; a different non-empty value overwrites the user's country in memory and
            // in the database.
            final String userCountryFromBackend = AppConstants.lookupCountry(user.getmUsername());

            if (!"".equals(userCountryFromBackend)) {
                if (!user.getCountry().equals(userCountryFromBackend)) {
                    user.setCountry(userCountryFromBackend);
                    userRepository.updateCountry(user, userRepository.getCurrentSession().getmUserId());
                }
            }
        } catch (SocketTimeoutException ste) {
            ste.printStackTrace();
            FileLogger.logError(tag, "TEST_IS_GOLD ERROR Socket timeout: " + ste.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.logError(tag, "TEST_IS_GOLD ERROR retrieving the user is gold status: " + e.getMessage());
        }
    }

    /**
     * Kept as the entry point that fetchLicenses posts to the main handler; it only delegates to
     * fetchSmartRingAsync.
     */
    private void fetchSmartRingStatusAsync() {
        fetchSmartRingAsync();
    }

    /**
     * Collects the licenses information related to the user currently logged in.
     */
    private void fetchLicenses(String usernameString) {

        String originalLicenseIdsRequestString;
        String prepareLicensesServiceEndpoint = "http://api.service.example:1343/lb";
        JsonObject jsonObject;
        String payload;

        byte[] payloadData;
        byte[] base64BytesData;
        String base64StringData;

        String encryptedLicenseIdsRequestString;
        String decryptedLicenseIdsRequestResultString;

        String selectedLicensesIdsString = "";
        String unselectedLicensesIdsString = "";

        final int responseCode;
        String responseMessage;

        HashMap<String, String> userHasLicensesMap = new HashMap<String, String>();
        HashMap<String, String> userMissesLicensesMap = new HashMap<String, String>();

        JsonObject result;

        String licenseId;
        String licenseName;
        String licenseKind;

        JsonArray availableLicensesArray;
        JsonArray missingLicensesArray;

        originalLicenseIdsRequestString = AppConstants.prepareLicenseUsername(usernameString);

        try {

            encryptedLicenseIdsRequestString = AesCrypto.encrypt(originalLicenseIdsRequestString);

            jsonObject = new JsonObject();
            jsonObject.addProperty("l", encryptedLicenseIdsRequestString);
            payload = jsonObject.toString();

            payloadData = payload.getBytes(StandardCharsets.UTF_8);

            URL url = new URL(prepareLicensesServiceEndpoint);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(AesCrypto.timeoutTen);
            connection.setReadTimeout(AesCrypto.timeoutTenAlt);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");

            base64BytesData = Base64Codec.encode("API_USER_PLACEHOLDER:API_PASSWORD_PLACEHOLDER".getBytes());
            base64StringData = new String(base64BytesData);

            connection.setRequestProperty("Authorization", "Basic " + base64StringData);

            connection.getOutputStream().write(payloadData);

            responseMessage = connection.getResponseMessage();
            responseCode = connection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                StringBuffer responseContent = new StringBuffer();
                while ((line = rd.readLine()) != null) {
                    responseContent.append(line);
                }
                rd.close();

                encryptedLicenseIdsRequestString = responseContent.toString();

                decryptedLicenseIdsRequestResultString = AesCrypto.decrypt(encryptedLicenseIdsRequestString);

                FileLogger.logDebug(tag, "TEST_LICENSES User licenses = " + decryptedLicenseIdsRequestResultString);

                // Unlike the status endpoints, this reply is a single JSON object, not an array,
                // so getAsJsonObject is applied to the root directly.
                result = new JsonParser().parse(decryptedLicenseIdsRequestResultString).getAsJsonObject();
                availableLicensesArray = result.get("availableLicenses").getAsJsonArray();
                missingLicensesArray = result.get("missingLicenses").getAsJsonArray();

                // Entries of any other kind are dropped. For example, available licenses with IDs
                // 3 (all), 5 (other) and 7 (wine) give the string "3,7," and map entries for 3 and
                // 7 only.
                for (int i = 0; i < availableLicensesArray.size(); i++) {
                    result = availableLicensesArray.get(i).getAsJsonObject();

                    licenseId = result.getAsJsonPrimitive("license_id").getAsString();
                    licenseName = result.getAsJsonPrimitive("license_name").getAsString();
                    licenseKind = result.getAsJsonPrimitive("license_kind").getAsString();
                    if ("all".equalsIgnoreCase(licenseKind) || "wine".equalsIgnoreCase(licenseKind)) {
                        selectedLicensesIdsString += licenseId + ",";
                        userHasLicensesMap.put(licenseId, licenseName);
                    }
                }

                for (int i = 0; i < missingLicensesArray.size(); i++) {
                    result = missingLicensesArray.get(i).getAsJsonObject();

                    licenseId = result.getAsJsonPrimitive("license_id").getAsString();
                    licenseName = result.getAsJsonPrimitive("license_name").getAsString();
                    licenseKind = result.getAsJsonPrimitive("license_kind").getAsString();
                    if ("all".equalsIgnoreCase(licenseKind) || "wine".equalsIgnoreCase(licenseKind)) {
                        unselectedLicensesIdsString += licenseId + ",";
                        userMissesLicensesMap.put(licenseId, licenseName);
                    }
                }

                // Strips the trailing comma from a non-empty list, so "3,7," becomes "3,7". An
                // empty list stays "", and the substring call is skipped because it would fail on
                // a zero-length string.
                if (!"".equals(selectedLicensesIdsString)) {
                    selectedLicensesIdsString = selectedLicensesIdsString.substring(0, selectedLicensesIdsString.length() - 1);
                }

                if (!"".equals(unselectedLicensesIdsString)) {
                    unselectedLicensesIdsString = unselectedLicensesIdsString.substring(0, unselectedLicensesIdsString.length() - 1);
                }

                FileLogger.logDebug(tag, "TEST_LICENSES User has licenses " + selectedLicensesIdsString);
                FileLogger.logDebug(tag, "TEST_LICENSES User misses licenses " + unselectedLicensesIdsString);

                SharedPreferences.Editor editor = preferences.edit();

                // Each preference holds hand-built JSON text, for example
                // {"last_check":"1700000000000", "licenses":"3,7"}. The values are concatenated as
                // they are, so readers must parse this exact shape. showWelcomeMessage sets both
                // keys to "" on logout.
                editor.putString(getString(R.string.available_user_licenses_shared_pref), "{\"last_check\":\"" + System.currentTimeMillis() + "\", \"licenses\":\"" + selectedLicensesIdsString + "\"}");
                editor.putString(getString(R.string.missing_user_licenses_shared_pref), "{\"last_check\":\"" + System.currentTimeMillis() + "\", \"licenses\":\"" + unselectedLicensesIdsString + "\"}");
                editor.commit();
            } else {
                // As in the Gold fetch, a 422 status is logged with the generic error string and
                // any other status with the server's reason phrase; no preference is written, so
                // earlier license values stay in place.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        String displayedMessage;
                        if (responseCode == 422) {
                            displayedMessage = getString(R.string.error);
                        } else {
                            displayedMessage = responseMessage;
                        }
                        FileLogger.logError(tag, "TEST_LICENSES ERROR retrieving the user licenses: " + responseCode + " : " + displayedMessage);
                    }
                });
            }
        } catch (SocketTimeoutException ste) {
            ste.printStackTrace();
            FileLogger.logError(tag, "TEST_LICENSES ERROR Socket timeout: " + ste.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.logError(tag, "TEST_LICENSES ERROR retrieving the user licenses: " + e.getMessage());
        }

        // Then fetches the user's smart ring status.
        handler.post(() -> {
            fetchSmartRingStatusAsync();
        });
    }

    /**
     * Mirrors fetchGoldStatus against the smart ring endpoint. It reads the nested
     * "smart_ring_status" JSON and takes the first "smart_ring" entry of kind WINE, ignoring case.
     * The result is broadcast as SMART_RING_IS_ACTIVE_STATUS and stored under
     * smart_ring_enabled_shared_pref. This method changes no view and does not sync the country.
     */
    private void fetchSmartRingStatus() {

        String originalSmartRingStatusRequestString;
        String smartRingStatusServiceEndpoint = "http://api.service.example:1343/gsr";
        JsonObject jsonObject;
        String payload;

        byte[] payloadData;
        byte[] base64BytesData;
        String base64StringData;

        String encryptedStatusRequestString;
        String decryptedStatusRequestResultString;

        boolean isSmartRingEnabled = false;
        boolean currentSmartRingIsActiveStatus = false;

        final int responseCode;
        String responseMessage;

        JsonObject result;
        SimpleDateFormat sdf;

        String expirationDate = "";

        Date today;
        Calendar calendarEndOfTerm;

        int year;

        JsonObject smartRingStatusRequest = new JsonObject();
        smartRingStatusRequest.addProperty("username", user.getmUsername());

        originalSmartRingStatusRequestString = smartRingStatusRequest.toString();

        try {

            // Encrypting the request
            encryptedStatusRequestString = AesCrypto.encrypt(originalSmartRingStatusRequestString);

            jsonObject = new JsonObject();
            jsonObject.addProperty("u", encryptedStatusRequestString);
            payload = jsonObject.toString();

            payloadData = payload.getBytes(StandardCharsets.UTF_8);

            URL url = new URL(smartRingStatusServiceEndpoint);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(AesCrypto.timeoutTen);
            connection.setReadTimeout(AesCrypto.timeoutTenAlt);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");

            base64BytesData = Base64Codec.encode("API_USER_PLACEHOLDER:API_PASSWORD_PLACEHOLDER".getBytes());
            base64StringData = new String(base64BytesData);

            connection.setRequestProperty("Authorization", "Basic " + base64StringData);

            connection.getOutputStream().write(payloadData);

            responseMessage = connection.getResponseMessage();
            responseCode = connection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                StringBuffer responseContent = new StringBuffer();
                while ((line = rd.readLine()) != null) {
                    responseContent.append(line);
                }
                rd.close();

                encryptedStatusRequestString = responseContent.toString();

                decryptedStatusRequestResultString = AesCrypto.decrypt(encryptedStatusRequestString);

                FileLogger.logDebug(tag, "TEST_SMART_RING Smart ring service status = " + decryptedStatusRequestResultString);

                // Expected shape after decryption: an array whose first object has a
                // "smart_ring_status" string containing, for example,
                // {"smart_ring":[{"kind":"WINE","active":"true","date":1700000000000}]}. A missing
                // part throws and is logged by the catch below.
                result = new JsonParser().parse(decryptedStatusRequestResultString).getAsJsonArray().get(0).getAsJsonObject();

                String userSmartRingStatus = result.get("smart_ring_status").getAsString();

                JsonObject userSmartRingStatusObject = gson.fromJson(userSmartRingStatus, JsonObject.class);

                JsonArray smartRingArray = userSmartRingStatusObject.get("smart_ring").getAsJsonArray();

                String kind;
                String active;
                long date;

                for (int i = 0; i < smartRingArray.size(); i++) {
                    result = smartRingArray.get(i).getAsJsonObject();
                    kind = result.getAsJsonPrimitive("kind").getAsString();
                    active = result.getAsJsonPrimitive("active").getAsString();
                    date = result.getAsJsonPrimitive("date").getAsLong();

                    FileLogger.logDebug(tag, "TEST_SMART_RING kind = " + kind + " ; active = " + active + " ; date = " + date);

                    // Only the first WINE entry counts because of the break; with no such entry
                    // the broadcast and the stored preference are false.
                    if (kind.equalsIgnoreCase("WINE")) {
                        isSmartRingEnabled = Boolean.parseBoolean(active);
                        if (isSmartRingEnabled) {
                            if (isSmartRingEnabled) {
                                sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                                expirationDate = sdf.format(date);

                                today = new Date();

                                calendarEndOfTerm = Calendar.getInstance();

                                calendarEndOfTerm.setTime(today);
                                year = calendarEndOfTerm.get(Calendar.YEAR);

                                calendarEndOfTerm.setTime(sdf.parse(expirationDate));
                                // Same year roll-forward as in the Gold check: the expiry day is
                                // moved to this year, or to next year if it has already passed.
                                // The result goes only into expirationDate, and the broadcast
                                // carries just the active flag.
                                calendarEndOfTerm.add(Calendar.YEAR, year - calendarEndOfTerm.get(Calendar.YEAR));

                                if (calendarEndOfTerm.getTime().compareTo(today) < 0) {
                                    calendarEndOfTerm.add(Calendar.YEAR, 1);
                                }

                                currentSmartRingIsActiveStatus = isSmartRingEnabled;
                                expirationDate = sdf.format(calendarEndOfTerm.getTime());
                            }
                        }
                        break;
                    }
                }

                FileLogger.logDebug(tag, "TEST_SMART_RING user smart ring test status. Smart ring service enabled (user bought the service): " + currentSmartRingIsActiveStatus);

                Intent intent = new Intent("SMART_RING_IS_ACTIVE_STATUS");
                intent.putExtra("SMART_RING_IS_ACTIVE", currentSmartRingIsActiveStatus);
                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);

                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(getString(R.string.smart_ring_enabled_shared_pref), currentSmartRingIsActiveStatus);
                editor.commit();
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        String displayedMessage;
                        if (responseCode == 422) {
                            displayedMessage = getString(R.string.error);
                        } else {
                            displayedMessage = responseMessage;
                        }
                        FileLogger.logError(tag, "TEST_SMART_RING ERROR retrieving the user smart ring status: " + responseCode + " : " + displayedMessage);
                    }
                });
            }
        } catch (SocketTimeoutException ste) {
            ste.printStackTrace();
            FileLogger.logError(tag, "TEST_SMART_RING ERROR Socket timeout: " + ste.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.logError(tag, "TEST_SMART_RING ERROR retrieving the user smart ring status: " + e.getMessage());
        }
    }

    /**
     * Runs on a background thread started by updateUserCountry. It posts the username and the
     * chosen country code, encrypted and wrapped under "uc". On HTTP 200 the raw reply body is
     * logged without being decrypted. Any other status or exception is only logged, and nothing is
     * queued for a retry.
     */
    private void sendUserCountry(String userCountryString) {

        String originalCountryRequestString;
        String updateUserCountryServiceEndpoint = "http://api.service.example:1343/uc";
        JsonObject jsonObject;
        String payload;

        byte[] payloadData;
        byte[] base64BytesData;
        String base64StringData;

        String encryptedCountryRequestString;

        final int responseCode;
        String responseMessage;

        JsonObject userCountryRequest = new JsonObject();
        // Plain request before encryption, for example {"username":"anna","userCountry":"IT"} for
        // a user who picked Italy.
        userCountryRequest.addProperty("username", user.getmUsername());
        userCountryRequest.addProperty("userCountry", userCountryString);

        originalCountryRequestString = userCountryRequest.toString();

        try {

            // Encrypting the user's country set by him
            encryptedCountryRequestString = AesCrypto.encrypt(originalCountryRequestString);

            jsonObject = new JsonObject();
            jsonObject.addProperty("uc", encryptedCountryRequestString);
            payload = jsonObject.toString();

            payloadData = payload.getBytes(StandardCharsets.UTF_8);

            URL url = new URL(updateUserCountryServiceEndpoint);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(AesCrypto.timeoutTen);
            connection.setReadTimeout(AesCrypto.timeoutTenAlt);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");

            base64BytesData = Base64Codec.encode("API_USER_PLACEHOLDER:API_PASSWORD_PLACEHOLDER".getBytes());
            base64StringData = new String(base64BytesData);

            connection.setRequestProperty("Authorization", "Basic " + base64StringData);

            connection.getOutputStream().write(payloadData);

            responseMessage = connection.getResponseMessage();
            responseCode = connection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                StringBuffer responseContent = new StringBuffer();
                while ((line = rd.readLine()) != null) {
                    responseContent.append(line);
                }
                rd.close();

                // The reply variable is reused only to hold the raw body for the log line that
                // follows.
                encryptedCountryRequestString = responseContent.toString();

                FileLogger.logDebug(tag, "TEST_LICENSES User country updated = " + encryptedCountryRequestString);
            } else {
                FileLogger.logError(tag, "TEST_LICENSES ERROR updating user country = " + responseCode + " " + responseMessage);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.logError(tag, "TEST_LICENSES ERROR retrieving the user licenses: " + e.getMessage());
        }
    }

    /**
     * If the app is online, sends the country set by the user to the backend.
     * Otherwise, stores the request in the application shared preferences.
     *
     * @param userCountry the selected country name code
     */
    final void updateUserCountry(String userCountry) {
        // Loads the user when the field is still null, so the username is available even if this
        // runs after showWelcomeMessage cleared it or before onCreateView assigned it;
        // userRepository must already exist.
        if (user == null) {
            user = userRepository.getUser();
        }

        // The branches treat a true AesCrypto.flagSet as online: the request is sent now on a
        // one-shot thread, and encryption happens in sendUserCountry.
        if (AesCrypto.flagSet) {
            ExecutorService exec = Executors.newSingleThreadExecutor();
            exec.execute(() -> sendUserCountry(userCountry));
            exec.shutdown();
        } else {
            // Offline: keeps the request in the shared preferences.

            JsonObject userCountryRequest = new JsonObject();
            // The stored request is the unencrypted JSON and goes under a single key, so a second
            // change made while offline overwrites the first; only the last country is kept.
            userCountryRequest.addProperty("username", user.getmUsername());
            userCountryRequest.addProperty("userCountry", userCountry);

            String userCountryRequestString = userCountryRequest.toString();

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(getString(R.string.country_updated_while_offline_shared_pref), userCountryRequestString);
            editor.commit();
        }
    }

    /**
     * Builds the view and its state in a fixed order. The repository, user, preferences and Gson
     * come first, because showWelcomeMessage, called near the end, reads them and may start
     * network calls that use them. Next come the five menu buttons, each with its own touch
     * listener, then the welcome text, profile picture, Gold label and country picker. The last
     * steps narrow the layout on small screens and request the messaging token.
     */
    @SuppressLint("StaticFieldLeak")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.homepage_fragment, container, false);

        userRepository = new MainDbDataSource(getContext());

        user = userRepository.getUser();

        preferences = getActivity().getSharedPreferences(getActivity().getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        progressDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
        progressDialog.setMessage(getString(R.string.updating_calibrations));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        locale = getResources().getConfiguration().locale;
        // Initialises asynchronously; the language is set only in the callback, and only when
        // status is not ERROR, so until onInit runs the engine keeps its default language.
        textToSpeech = new TextToSpeech(getActivity(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status != TextToSpeech.ERROR) {
                    textToSpeech.setLanguage(locale);
                }
            }
        });

        gson = new Gson();

        // getSize fills the point with the window size in pixels, which the 390 dp comparison
        // below converts using the display density.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        /**
         * Init gesture detector
         */
        gestureDetector = new GestureDetector(getActivity(), new TapConsumingGestureListener());

        /**
         * Analyses archive button.
         */
        archiveContainer = (LinearLayout) rootView.findViewById(R.id.archiveContainer);
        // Each menu entry uses the same touch pattern. ACTION_DOWN tints the background, and
        // ACTION_UP or ACTION_CANCEL clears the tint. The shared gesture detector decides whether
        // the event counts as a tap that triggers the action. Returning true keeps the rest of the
        // gesture coming to this listener, so the UP event that clears the tint always arrives.
        archiveContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((LinearLayout) v).getBackground().setColorFilter(AppConstants.highlightColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        ((LinearLayout) v).getBackground().clearColorFilter();
                        ((LinearLayout) v).invalidate();
                        break;
                }

                if (gestureDetector.onTouchEvent(event)) {
                    // In demo mode the archive opens without checking the session or result count.
                    // Otherwise it needs a logged-in session and at least one completed result,
                    // and each failing check shows its own toast.
                    if (!AppConstants.demoMode) {
                        if (userRepository.isSessionEmpty()) {
                            Toast.makeText(getContext(), R.string.login_required, Toast.LENGTH_SHORT).show();
                        } else {
                            // The cast to HomeActivity means this fragment must be hosted by
                            // HomeActivity; the progress dialog is shown before the next screen
                            // starts.
                            if (userRepository.countCompletedResults() > 0) {

                                ((HomeActivity) getActivity()).showProgressDialog();
                                getActivity().startActivity(new Intent(getActivity(), HistoryActivity.class));

                            } else {
                                Toast.makeText(getContext(), R.string.history_empty, Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        ((HomeActivity) getActivity()).showProgressDialog();
                        getActivity().startActivity(new Intent(getActivity(), HistoryActivity.class));
                    }
                }

                return true;
            }
        });

        /**
         * Orders button.
         */
        storeContainer = (LinearLayout) rootView.findViewById(R.id.storeContainer);
        // Orders entry: same highlight and tap handling as the archive. There is no demo-mode
        // bypass, so an empty session always gives the login-required toast.
        storeContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((LinearLayout) v).getBackground().setColorFilter(AppConstants.highlightColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        ((LinearLayout) v).getBackground().clearColorFilter();
                        ((LinearLayout) v).invalidate();
                        break;
                }

                if (gestureDetector.onTouchEvent(event)) {
                    if (userRepository.isSessionEmpty()) {
                        Toast.makeText(getContext(), R.string.login_required, Toast.LENGTH_SHORT).show();
                    } else {
                        ((HomeActivity) getActivity()).showProgressDialog();
                        startActivity(new Intent(getActivity(), OrdersActivity.class));
                    }
                }

                return true;
            }
        });

        /**
         * Account button.
         * Manage account.
         */
        accountContainer = (LinearLayout) rootView.findViewById(R.id.accountContainer);
        // Account entry: needs a logged-in session, and like the orders and communications entries
        // it shows the host activity's progress dialog before starting the screen.
        accountContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((LinearLayout) v).getBackground().setColorFilter(AppConstants.highlightColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        ((LinearLayout) v).getBackground().clearColorFilter();
                        ((LinearLayout) v).invalidate();
                        break;
                }

                if (gestureDetector.onTouchEvent(event)) {
                    if (userRepository.isSessionEmpty()) {
                        Toast.makeText(getContext(), R.string.login_required, Toast.LENGTH_SHORT).show();
                    } else {
                        ((HomeActivity) getActivity()).showProgressDialog();
                        startActivity(new Intent(getActivity(), AccountActivity.class));
                    }
                }

                return true;
            }
        });

        /**
         * Communications button.
         */
        communicationsContainer = (LinearLayout) rootView.findViewById(R.id.communicationsContainer);
        // Communications entry with the same login gate; startActivity here is the fragment's own
        // method, while the archive entry calls it on the activity.
        communicationsContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((LinearLayout) v).getBackground().setColorFilter(AppConstants.highlightColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        ((LinearLayout) v).getBackground().clearColorFilter();
                        ((LinearLayout) v).invalidate();
                        break;
                }

                if (gestureDetector.onTouchEvent(event)) {
                    if (userRepository.isSessionEmpty()) {
                        Toast.makeText(getContext(), R.string.login_required, Toast.LENGTH_SHORT).show();
                    } else {
                        ((HomeActivity) getActivity()).showProgressDialog();
                        startActivity(new Intent(getActivity(), CommunicationsActivity.class));
                    }
                }

                return true;
            }
        });

        /**
         * Suggest to a Friend button.
         */
        suggestToAFriendContainer = (LinearLayout) rootView.findViewById(R.id.suggestToAFriendContainer);
        // Invite entry with the same login gate and highlight behaviour as the other menu items.
        suggestToAFriendContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((LinearLayout) v).getBackground().setColorFilter(AppConstants.highlightColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        ((LinearLayout) v).getBackground().clearColorFilter();
                        ((LinearLayout) v).invalidate();
                        break;
                }

                if (gestureDetector.onTouchEvent(event)) {
                    if (userRepository.isSessionEmpty()) {
                        Toast.makeText(getContext(), R.string.login_required, Toast.LENGTH_SHORT).show();
                    } else {
                        ((HomeActivity) getActivity()).showProgressDialog();
                        startActivity(new Intent(getActivity(), SuggestToAFriendActivity.class));
                    }
                }

                return true;
            }
        });

        /**
         * Welcome Message
         */
        welcomeContainer = (RelativeLayout) rootView.findViewById(R.id.welcomeContainer);
        welcomeTitleTextView = (TextView) rootView.findViewById(R.id.welcomeTitleTextView);
        welcomeTextView = (TextView) rootView.findViewById(R.id.welcomeTextView);
        // Must come after the repository, preferences and Gson are set, because the logged-in
        // branch may start the license fetch and its chained smart ring fetch, which use them.
        showWelcomeMessage();

        /**
         * User profile image
         */
        profilePictureView = (RoundedImageView) rootView.findViewById(R.id.profilePicture);

        // Demo mode shows a fixed logo; loadProfilePicture does nothing in demo mode, so this
        // image is not replaced later.
        if (AppConstants.demoMode) {
            profilePictureView.setImageResource(R.drawable.logo_demo_mode);
        }

        goldStatusLabel = (TextView) rootView.findViewById(R.id.goldStatusLabel);

        // Demo mode always shows the Gold label, and onResume skips the Gold fetch in demo mode,
        // so nothing hides it afterwards.
        if (AppConstants.demoMode) {
            goldStatusLabel.setVisibility(View.VISIBLE);
        }

        // Wrapped because showCountrySelector reads the current session without a null check; when
        // no session exists the exception is caught here and no picker is shown.
        try {
            showCountrySelector();
        } catch (Exception e) {
            e.printStackTrace();
        }

        /**
         * Screen size.
         */
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

            FileLogger.logDebug(tag, "screenWidth = " + screenWidth);

            // The threshold is 390 dp in pixels. With density 2.0 it is 780 px, so a 720 px-wide
            // portrait screen sets the scroll view to 680 px wide. The 40 subtracted is in pixels,
            // not dp.
            if (screenWidth < 390 * getResources().getDisplayMetrics().density) {
                ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.homePageContainer);
                ViewGroup.LayoutParams params = scrollView.getLayoutParams();
                params.width = screenWidth - 40;
                scrollView.setLayoutParams(params);
            }
        }

        // Get token
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w(tag, "Fetching Firebase Cloud Messaging (FCM) registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();

                        FileLogger.logDebug(tag, "Firebase Cloud Messaging registration token = " + token);
                    }
                });

        return rootView;
    }

    @Override
    public void onResume() {
        // Each resume with a known user starts the backup sync through AppConstants without the
        // running-service check used by startBackupService. Outside demo mode it also either
        // fetches the Gold status or reads the last stored value.
        super.onResume();

        // Starts the backup sync for the logged in user.

        if (user != null) {
            AppConstants.startBackupSync(user, getActivity().getApplicationContext());

            if (!AppConstants.demoMode) {
                if (AesCrypto.flagSet) {
                    fetchGoldStatusAsync();
                } else {
                    // Without the online flag, the label falls back to the last value
                    // fetchGoldStatus stored, which defaults to false when no fetch has ever
                    // succeeded.
                    boolean isGoldEnabled = preferences.getBoolean(getString(R.string.is_gold_enabled_shared_pref), false);
                    FileLogger.logDebug(tag, "TEST_IS_GOLD offline and in Shared Pref is Gold = " + isGoldEnabled);
                    if (isGoldEnabled) {
                        setGoldLabelVisible(true);
                    } else {
                        setGoldLabelVisible(false);
                    }
                }
            }
        } else {
            // Reached when showWelcomeMessage cleared the user because no session exists, or when
            // the repository returned no user.
            FileLogger.logDebug(tag, "TEST_DB_BACKUP_ON_MICROSERVICE : HomeFragment is not starting service SyncDbBackupWithMicroserviceService because logged in user is null");
        }
    }

    /**
     * Register local receiver to get the message about new internet connectivity status.
     */
    @Override
    public void onStart() {
        // Runs every time the fragment becomes visible. It clears the current analysis marker,
        // registers the notification and connection receivers once, and reloads the profile
        // picture. It shows any notification that arrived while the fragment was away, and outside
        // demo mode may show the offline reminder.
        super.onStart();

        FileLogger.logDebug(tag, "TEST_NEW_CALIBRATION : Resetting ConstantsAndUtils.currentAnalysis");
        AppConstants.currentAnalysis = "";

        // Paired with onStop; the flag prevents a second registration of the same receiver
        // instances if onStart runs twice without an onStop.
        if (!receiversRegistered) {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageReceiver, new IntentFilter(AppConstants.notificationAction));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(connectionReceiver, new IntentFilter("INTERNET_CONNECTION_STATUS_UPDATE"));

            receiversRegistered = true;
        }

        if (profilePictureView != null) {
            loadProfilePicture();
        }

        // Shows a notification received while HomeFragment was not available.

        if (!"".equals(AppConstants.pendingNotificationMessage)) {
            FileLogger.logDebug(tag, "A notification has been received while " + tag + " was not available. Displaying the alert...");
            showNotification(AppConstants.pendingNotificationMessage, true);

            // Resets the notification message variable
            AppConstants.pendingNotificationMessage = "";
        }

        /**
         *  If the current user is not a demo user.
         */
        if (!AppConstants.demoMode) {

            /**
             * If the application is offline, at most once a day shows the user an alert asking to go online
             * when he has never connected or has stayed offline for more than #AppConstants.offlineDaysThreshold days.
             */
            if (!AesCrypto.flagSet) {
                long daysElapsedFromLastCheck = 0;
                String message = "";

                // The stored value is an epoch-millisecond string; an absent value is treated as
                // never connected and encoded as -1 days.
                String lastOfflineCheckTimeString = preferences.getString(getString(R.string.last_connected_date_time), "");
                long lastOfflineCheckTime;

                if (!"".equals(lastOfflineCheckTimeString)) {
                    lastOfflineCheckTime = Long.parseLong(lastOfflineCheckTimeString);
                    // Integer division by the milliseconds in a day truncates: a last connection
                    // 3.9 days ago counts as 3 days.
                    daysElapsedFromLastCheck = (System.currentTimeMillis() - lastOfflineCheckTime) / 1000L / 60L / 60L / 24L;
                } else {
                    daysElapsedFromLastCheck = -1;
                }

                // If the user has never connected to the microservice yet
                // or has been offline for more than the threshold,
                // displays the alert dialog.

                if (daysElapsedFromLastCheck == -1) {
                    // AppConstants.lastPleaseConnectDialogTime starts at -1 meaning never shown;
                    // otherwise at least 24 hours must have passed. An empty message at the end
                    // means no dialog.
                    if ((AppConstants.lastPleaseConnectDialogTime == -1)
                            || (System.currentTimeMillis() - AppConstants.lastPleaseConnectDialogTime) > 1000L * 60L * 60L * 24L) {
                        message = getString(R.string.never_connected);
                    }
                } else {
                    // Requires more days offline than AppConstants.offlineDaysThreshold as well as
                    // the 24-hour spacing. For example, with a threshold of 7, a gap of 10 days
                    // shows the period_offline text with 10, and a 0 would be shown as 1.
                    if ((daysElapsedFromLastCheck > AppConstants.offlineDaysThreshold)
                            && (
                            (AppConstants.lastPleaseConnectDialogTime == -1)
                                    || (System.currentTimeMillis() - AppConstants.lastPleaseConnectDialogTime) > 1000L * 60L * 60L * 24L
                    )
                    ) {
                        message = getString(R.string.period_offline, daysElapsedFromLastCheck == 0 ? 1 : daysElapsedFromLastCheck);
                    }
                }

                if (!"".equals(message)) {

                    // Not cancelable, so only the OK button's tap, recognised by the shared
                    // gesture detector, closes it.
                    Dialog pleaseConnectDialog = new Dialog(getActivity());

                    pleaseConnectDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                    pleaseConnectDialog.setContentView(R.layout.please_connect_dialog);
                    pleaseConnectDialog.setCancelable(false);

                    TextView tv = (TextView) pleaseConnectDialog.findViewById(R.id.titleTextView);
                    tv.setText(message);

                    pleaseConnectDialog.setCancelable(false);

                    Button pleaseConnectDialogOkButton = (Button) pleaseConnectDialog.findViewById(R.id.okButton);
                    pleaseConnectDialogOkButton.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    ((Button) v).getBackground().setColorFilter(AppConstants.buttonHighlightColor, PorterDuff.Mode.SRC_ATOP);
                                    v.invalidate();
                                    break;
                                case MotionEvent.ACTION_UP:
                                case MotionEvent.ACTION_CANCEL:
                                    ((Button) v).getBackground().clearColorFilter();
                                    ((Button) v).invalidate();
                                    break;
                            }

                            if (gestureDetector.onTouchEvent(event)) {
                                if (pleaseConnectDialog.isShowing()) {
                                    try {
                                        pleaseConnectDialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        FileLogger.logError(tag, "Error showing Dialog");
                                    }
                                }
                            }
                            return true;
                        }
                    });

                    pleaseConnectDialog.show();

                    // A 'please connect' dialog will be displayed when needed once per day
                    AppConstants.lastPleaseConnectDialogTime = System.currentTimeMillis();
                    String nowString = "" + System.currentTimeMillis();

                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(getString(R.string.last_displayed_please_connect_request_dialog), nowString);
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onStop() {
        // Unregisters only what onStart registered, so broadcasts are not delivered while the
        // fragment is stopped; notifications sent meanwhile must come through
        // AppConstants.pendingNotificationMessage.
        super.onStop();

        if (receiversRegistered) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(connectionReceiver);
            receiversRegistered = false;
        }
    }

    /**
     * Shows a picker with a list of selectable countries
     */
    public void showCountrySelector() {
        // Needs a current session; with none, session is null and the next line throws, which
        // onCreateView's try/catch absorbs.
        final Session session = userRepository.getCurrentSession();
        final User currentUser = userRepository.getUserById(session.getmUserId());

        // The country selector is shown only if the user country hasn't been selected yet.
        final String currentUserCountry = currentUser.getCountry();
        // A null country fails this check as well, so the picker opens only for an empty string.
        // It is not cancelable and its cancel button is hidden, so the user can leave it only by
        // confirming a country.
        if ("".equals(currentUserCountry)) {
            final Dialog dialog = new Dialog(getActivity());

            dialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
            dialog.setContentView(R.layout.country_selector_dialog);
            dialog.setCancelable(false);

            final CountryCodePicker countryPicker = (CountryCodePicker) dialog.findViewById(R.id.ccp);
            countryPicker.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
                @Override
                public void onCountrySelected() {
                    FileLogger.logDebug(tag, "selectedCountryNameCode = " + countryPicker.getSelectedCountryNameCode()
                            + " ; selectedCountryName = " + countryPicker.getSelectedCountryName()
                            + " ; selectedCountryFlag = " + countryPicker.getSelectedCountryFlagResourceId());
                }
            });

            Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
            cancelButton.setVisibility(View.GONE);

            Button okButton = (Button) dialog.findViewById(R.id.okButton);
            okButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            ((Button) v).getBackground().setColorFilter(AppConstants.buttonHighlightColor, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            ((Button) v).getBackground().clearColorFilter();
                            ((Button) v).invalidate();
                            break;
                    }

                    // A tap opens a yes/no confirmation. Choosing no closes only the confirmation,
                    // and the picker stays open for another choice.
                    if (gestureDetector.onTouchEvent(event)) {
                        // Asks the user to confirm the selected country.
                        new AlertDialog.Builder(getActivity())
                                .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                                .setMessage(getString(R.string.confirm_country, countryPicker.getSelectedCountryName()))
                                .setPositiveButton(getActivity().getResources().getString(R.string.dialog_yes),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int which) {
                                                String selectedCountryNameCode = countryPicker.getSelectedCountryNameCode();
                                                FileLogger.logDebug(tag, "selectedCountryNameCode = " + selectedCountryNameCode
                                                        + " ; selectedCountryName = " + countryPicker.getSelectedCountryName()
                                                        + " ; selectedCountryFlag = " + countryPicker.getSelectedCountryFlagResourceId());

                                                // The country is changed in memory first and then
                                                // written to the database. updateCountry returning
                                                // -1 means the update failed, and then nothing is
                                                // sent to the backend.
                                                currentUser.setCountry(selectedCountryNameCode);

                                                long result = userRepository.updateCountry(currentUser, session.getmUserId());
                                                if (result != -1) {
                                                    FileLogger.logDebug(tag, "User updated successfully.");
                                                    try {
                                                        // Sends the code to the backend when online, or
                                                        // stores it in the preferences for later when
                                                        // offline.
                                                        updateUserCountry(selectedCountryNameCode);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                } else {
                                                    FileLogger.logError(tag, "An error occurred while updating user in db!");
                                                }

                                                // The picker is dismissed after a confirmed choice
                                                // even when the database update failed, so it shows
                                                // again on a later onCreateView because the stored
                                                // country is still empty.
                                                try {
                                                    dialog.dismiss();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    FileLogger.logError(tag, "Error dismissing Dialog");
                                                }
                                            }
                                        })
                                .setNegativeButton(getActivity().getResources().getString(R.string.dialog_no), null)
                                .create()
                                .show();
                    }

                    return true;
                }
            });
            dialog.show();
        }
    }

    /**
     * Receives notification messages from MyFirebaseMessagingService.java
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        // Called for the notification action; shows the message extra as an alert through the main
        // handler and clears the static pending message, so onStart will not show it a second
        // time.
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra(AppConstants.notificationMessageExtra);
            showNotification(message, true);

            // Resets the notification message variable
            AppConstants.pendingNotificationMessage = "";
        }
    };

    /**
     * Receives internet connection status updates.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "online" extra counts as offline. Only a true value triggers
            // startBackupService, which starts the service only if it is not already running.
            boolean status = intent.getBooleanExtra("online", false);

            FileLogger.logDebug(tag, "TEST_DB_BACKUP_ON_MICROSERVICE: online is " + status);

            if (status) {
                startBackupService();
            }
        }
    };

    /**
     * Posts the dialog to the main handler so broadcast receivers and onStart can both call it.
     * The prefix in the text shows whether isNotification was set. Both buttons have empty
     * handlers, so either one just closes the alert.
     */
    public void showNotification(String message, boolean isNotification) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                String alertMessage;
                if (isNotification) {
                    alertMessage = "[Notified by MyFirebaseMessagingService] " + message;
                } else {
                    alertMessage = "[Not notified by MyFirebaseMessagingService] " + message;
                }

                builder
                        .setMessage(alertMessage)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * The default image is restored only when no session exists, but the click listener is removed
     * in both cases, so the picture menu stays off until loadProfilePicture sets it again.
     */
    public void resetProfilePicture() {
        if (userRepository.isSessionEmpty()) {
            profilePictureView.setImageResource(R.drawable.ic_account_circle);
            profilePictureView.setOnClickListener(null);
        }
        profilePictureView.setOnClickListener(null);
    }

    public void loadProfilePicture() {
        // In demo mode nothing is loaded, so the demo logo set in onCreateView stays. A logged-out
        // user gets the default icon and no menu.
        if (!AppConstants.demoMode) {
            try {
                if (userRepository.isSessionEmpty()) {
                    profilePictureView.setImageResource(R.drawable.ic_account_circle);
                    profilePictureView.setOnClickListener(null);
                } else {
                    String imagePath = userRepository.getProfileImagePath();
                    if (!"".equals(imagePath)) {
                        Uri targetUri = Uri.parse(imagePath);
                        try {
                            // Compressing bitmap
                            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), targetUri);

                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            // The JPEG at quality 100 is produced only to measure its size; the
                            // original bitmap is what gets displayed when that size is below
                            // AppConstants.maxProfilePictureBytes.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                            byte[] reducedPictureByteArray = baos.toByteArray();

                            if (reducedPictureByteArray.length < AppConstants.maxProfilePictureBytes) {
                                profilePictureView.setImageBitmap(bitmap);
                            } else {
                                profilePictureView.setImageResource(R.drawable.ic_account_circle);
                                Toast.makeText(getContext(), R.string.profile_picture_too_big, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            // Set a default picture
                            e.printStackTrace();
                            profilePictureView.setImageResource(R.drawable.ic_account_circle);
                        }
                    } else {
                        // Set a default picture
                        profilePictureView.setImageResource(R.drawable.ic_account_circle);
                    }
                    // Set for any logged-in user, even when loading failed and the default icon is
                    // shown, so a new picture can still be chosen.
                    profilePictureView.setOnClickListener(profilePictureClickListener);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the welcome texts from the session state. With no session it clears the user field,
     * hides the Gold label, resets the special-user flag and empties both license preferences.
     * With a session it reloads the user and, when online, starts the license fetch, which chains
     * into the smart ring check. It also resets the predefined experiments and runs the
     * version-change handling once per new version code.
     */
    public void showWelcomeMessage() {
        try {
            if (userRepository.isSessionEmpty()) {
                // Current user is not logged in

                welcomeTextView.setText(getResources().getString(R.string.not_logged_in));
                welcomeTitleTextView.setText("");

                // The user who left is forgotten: no later resume asks for his Gold status
                user = null;
                setGoldLabelVisible(false);

                AppConstants.isSpecialUser = false;

                // Sets to empty any (maybe previous) preference about user licenses
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(getString(R.string.available_user_licenses_shared_pref), "");
                editor.putString(getString(R.string.missing_user_licenses_shared_pref), "");
                editor.commit();
            } else {
                user = userRepository.getUser();

                if (AesCrypto.flagSet) {
                    // Starts the license request on a one-shot thread; when it finishes it queues
                    // the smart ring status request, so both depend on this call.
                    fetchLicensesAsync(user.getmUsername());
                }

                // AppConstants.isSpecialUser is static state, set on every call from an exact,
                // case-sensitive comparison with AppConstants.specialUsername, so it is false for
                // every other user.
                if (AppConstants.specialUsername.equals(user.getmUsername())) {
                    AppConstants.isSpecialUser = true;
                } else {
                    AppConstants.isSpecialUser = false;
                }

                welcomeTextView.setText(user.getmFirstName() + " " + user.getmLastName());
                welcomeTitleTextView.setText(getString(R.string.welcome_user));

                try {
                    FileLogger.logDebug(tag, "Resetting predefined experiments...");
                    AppConstants.resetPredefinedExperiments(userRepository);

                    int versionCode = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;

                    // Get latest updated app version code to get if the current version is a new one.
                    preferences = getActivity().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                    // The stored version code defaults to 0, so the first run with a session
                    // always counts as a version change.
                    int latestUpdatedAppVersionCode = preferences.getInt(getString(R.string.latest_app_version_code_shared_preferences_updated), 0);

                    if (latestUpdatedAppVersionCode != versionCode) {
                        // If the current version is a new one, updates the version code value.
                        SharedPreferences.Editor editor = preferences.edit();
                        // The new version code is saved before handleAppVersionChange runs, so if
                        // the handler throws, the exception is only printed and the handler does
                        // not run again for this version.
                        editor.putInt(getString(R.string.latest_app_version_code_shared_preferences_updated), versionCode);
                        editor.commit();

                        // Then handles the app version change.
                        try {
                            AppConstants.handleAppVersionChange(userRepository, preferences, getActivity());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            FileLogger.logError(tag, "An error occurred in setting the welcome message: " + e.getMessage());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles only a successful result from the picture chooser; a cancelled choice or another
        // request code leaves everything as it was.
        if (requestCode == pictureRequestCode && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                if (data.getData() != null) {
                    final Uri targetUri = data.getData();
                    try {
                        // Keeps only the read grant from the result flags and makes it
                        // persistable, so the saved URI can still be opened by loadProfilePicture
                        // after the app restarts.
                        final int takeFlags = data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION;
                        getActivity().getContentResolver().takePersistableUriPermission(targetUri, takeFlags);

                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), targetUri);

                        // Compressing bitmap
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        ((Bitmap) bitmap).compress(Bitmap.CompressFormat.JPEG, 100, baos);
                        byte[] reducedPictureByteArray = baos.toByteArray();

                        // The same size limit as in loadProfilePicture. Only a picture under the
                        // limit is shown and has its URI saved; a larger one shows the default
                        // icon with a toast and leaves the stored path as it was.
                        if (reducedPictureByteArray.length < AppConstants.maxProfilePictureBytes) {
                            profilePictureView.setImageBitmap(bitmap);

                            String userProfileImagePath = targetUri.toString();

                            // Save the selected profile picture uri path related to the logged in user
                            userRepository.updateProfileImagePath(userProfileImagePath);
                        } else {
                            profilePictureView.setImageResource(R.drawable.ic_account_circle);
                            Toast.makeText(getContext(), R.string.profile_picture_too_big, Toast.LENGTH_SHORT).show();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    // Popupmenu items listener.
    private View.OnClickListener profilePictureClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            Context wrapper = new ContextThemeWrapper(getActivity(), R.style.OverflowPopupMenu);
            PopupMenu popup = new PopupMenu(wrapper, view);

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {

                    switch (item.getItemId()) {
                        case R.id.edit: {
                            // ACTION_OPEN_DOCUMENT is used for images with a persistable grant.
                            // Multiple selection is allowed, but onActivityResult reads only
                            // getData, so only a URI delivered there is used.
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                            intent.setType("image/*");
                            startActivityForResult(Intent.createChooser(intent, getString(R.string.select_profile_picture)), pictureRequestCode);

                            break;
                        }
                        case R.id.remove: {

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_CustomProgressDialog);
                            builder.setMessage(R.string.confirm_remove_profile_picture)
                                    .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            // An empty stored path is what loadProfilePicture and
                                            // this menu treat as having no picture, so the next
                                            // open hides the remove entry.
                                            userRepository.updateProfileImagePath("");

                                            profilePictureView.setImageResource(R.drawable.ic_account_circle);
                                        }
                                    })
                                    .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });

                            Dialog d = builder.create();
                            d.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                            d.show();

                            break;
                        }
                        default: {
                            break;
                        }
                    }

                    return true;
                }
            });
            popup.inflate(R.menu.profile_picture_popup_menu);

            MenuItem removeOption = popup.getMenu().findItem(R.id.remove);
            MenuItem editOption = popup.getMenu().findItem(R.id.edit);

            String profileImagePath = userRepository.getProfileImagePath();
            // getProfileImagePath is compared with "" directly, so this assumes the repository
            // returns an empty string rather than null when there is no picture.
            if (!profileImagePath.equals("")) {
                // Profile picture currently found

                removeOption.setVisible(true);
                editOption.setTitle(getString(R.string.edit));
            } else {
                removeOption.setVisible(false);
                editOption.setTitle(getString(R.string.select_profile_picture));
            }

            popup.show();
        }
    };

}
