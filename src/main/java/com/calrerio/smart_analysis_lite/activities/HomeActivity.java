/*
 * Runs the app's main screen: a navigation drawer whose entries change with the login state, a
 * HomeFragment in the content area, and a set of dialogs built once in onCreate and reused.
 * onCreate forwards launches that come from a notification and, when a stored session exists,
 * posts checkPermissions. checkPermissions leads to loadUserState, which shows the signed-out
 * menu, the terms dialog or the logged-in menu. Accepting the terms, confirming logout and the
 * login broadcast all re-enter checkPermissions, the only caller of loadUserState, so the drawer
 * is rebuilt only along that path. Network calls for accepted conditions and the device clock run
 * on short-lived single-thread executors and report through the database, shared preferences or
 * the file log.
 */
package com.calrerio.smart_analysis_lite.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.smart_analysis_lite.R;
import com.calrerio.smart_analysis_lite.fragments.HomeFragment;
import com.calrerio.smart_analysis_lite.model.User;
import com.calrerio.smart_analysis_lite.services.InternetConnectionMonitorService;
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
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import codec.Base64Codec;
import app.database.MainDbDataSource;
import locale.LocaleContextWrapper;
import app.analysis.AesCrypto;
import app.analysis.AppConstants;
import app.analysis.FileLogger;
import app.analysis.TapConsumingGestureListener;

/**
 * Most dialog fields below are created once in onCreate and later shown or dismissed with
 * isShowing checks, so every method that touches them assumes onCreate has already run.
 */
public class HomeActivity extends AppCompatActivity {

    private final String tag = "HomeActivity";

    private Toolbar toolbar;
    private DrawerLayout drawerLayout = null;
    private ActionBarDrawerToggle drawerToggle;

    private Bundle launchExtras;
    private Gson gson;

    private Context context;
    private AppCompatActivity activityContext;

    private String screenTag = "HomeActivity";
    private boolean diagnosticsRunning;

    private MainDbDataSource mainDbDataSource;
    private HomeFragment homeFragment;
    private ProgressDialog loadingDialog;
    private ProgressDialog bluetoothSearchDialog;
    private ProgressDialog bluetoothConnectDialog;

    private User currentUser;
    private boolean userValidated;
    private boolean deviceConnected;
    private AlertDialog.Builder diagnosticsDialogBuilder;
    private AlertDialog diagnosticsFailedDialog;
    private AlertDialog spectrumNotOkDialog;
    private AlertDialog deviceStoppedDialog;
    private AlertDialog turnOffDeviceDialog;
    private AlertDialog locationPermissionDialog;
    private AlertDialog bluetoothNotSupportedDialog;
    private AlertDialog bluetoothNotActivatedDialog;
    private AlertDialog locationNotAllowedDialog;
    private AlertDialog storageNotAllowedDialog;
    private AlertDialog bluetoothDisabledDialog;
    private Dialog termsDialog;
    /**
     * Records whether loginReceiver is currently registered with LocalBroadcastManager, so onStart
     * and clearLoginSession do not register it twice and the receiver unregisters itself only
     * once.
     */
    private boolean loginReceiverRegistered;
    private ProgressDialog parentWaitDialog;
    private ProgressDialog waitDialog;
    private ProgressDialog fallbackWaitDialog;
    private boolean boardNotFound;
    private GestureDetector gestureDetector;
    private boolean connectionLost;
    private int pendingRequestCodeUnused = -1;
    /**
     * The request codes are final with constant initialisers, so they are compile-time constants
     * and can be used as case labels in onRequestPermissionsResult; each request needs its own
     * code for that switch to tell the results apart.
     */
    public boolean firstRun = true;
    SharedPreferences preferences;
    private final int storagePermissionRequest = 1;
    private final int locationPermissionRequest = 8;
    private final int notificationPermissionRequest = 9;

    private HashSet<BluetoothDevice> discoveredDevices = new HashSet<>();
    private boolean bluetoothSearching = false;
    private int scanCount = 2;
    private int retryCount = 0;
    private boolean bluetoothConnecting = false;
    /**
     * Bound to the main looper; onCreate uses it to defer checkPermissions until after the current
     * main-thread message has finished.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private boolean logoutPending = false;
    private List<Object> pendingItemsA = null;
    private List<Object> pendingItemsB = null;
    private boolean progressShowing = false;

    /**
     * Handles the first LOGIN_SUCCESSFUL_INTENT_FILTER broadcast after registration: it
     * unregisters itself, so repeats are ignored until onStart or clearLoginSession registers it
     * again, then rebuilds the drawer through checkPermissions and refreshes the fragment's
     * greeting and picture.
     */
    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (loginReceiverRegistered) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(loginReceiver);
                loginReceiverRegistered = false;
            }
            checkPermissions();
            // homeFragment is assigned only when onCreate runs without saved state, so after a
            // recreation it stays null and these calls are skipped; an exception from the fragment
            // is printed and does not stop the receiver.
            if (homeFragment != null) {
                try {
                    homeFragment.showWelcomeMessage();
                    homeFragment.loadProfilePicture();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Calls the framework back handling directly; calling onBackPressed here would reach this
     * class's override and show the confirmation dialog again.
     */
    private void exitWithoutConfirm() {
        super.onBackPressed();
    }

    /**
     * Switches the drawer to its logged-in layout and starts a new background check of the
     * server's accepted conditions every time it runs.
     */
    private void showLoggedInMenu() {
        fetchConditionsInBackground();
        boolean showMinorFlavorItems = AppConstants.minorFlavor;

        TextView currentUsername = (TextView) findViewById(R.id.userNameTextView);
        // For first name F, last name L and username u the header reads "F L" on one line and
        // "(u)" on the next.
        currentUsername.setText(currentUser.getmFirstName() + " " + currentUser.getmLastName() + "\n(" + currentUser.getmUsername() + ")");

        LinearLayout signUpSignInLayout = (LinearLayout) findViewById(R.id.menuSignUpSignInLayout);
        signUpSignInLayout.setVisibility(View.GONE);

        LinearLayout updateUserDetailsLayout = (LinearLayout) findViewById(R.id.menuUpdateUserDetailsLayout);
        updateUserDetailsLayout.setVisibility(View.GONE);

        LinearLayout signUpSettingsLayout = (LinearLayout) findViewById(R.id.menuSettingsLayout);
        signUpSettingsLayout.setVisibility(View.VISIBLE);

        LinearLayout logoutLayout = (LinearLayout) findViewById(R.id.menuLogoutLayout);
        // In demo mode the logout entry stays hidden, keeping the GONE state that
        // setupMenuListeners gives it.
        if (!AppConstants.demoMode) {
            logoutLayout.setVisibility(View.VISIBLE);
        } else {
            logoutLayout.setVisibility(View.GONE);
        }

        LinearLayout infoLayout = (LinearLayout) findViewById(R.id.menuInfoLayout);
        infoLayout.setVisibility(View.VISIBLE);

        if(homeFragment != null) {
            homeFragment.loadProfilePicture();
        }
    }

    /**
     * Shows a dialog with the general conditions and two annexes in a WebView; the user leaves it
     * only by accepting with the checkbox ticked, which stores the acceptance and re-runs
     * checkPermissions, or by refusing, which closes the app's task.
     */
    private void showTermsDialog() {


        // Sizes are in pixels of the default display and are used below to scale the dialog and
        // the WebView.
        Display display = this.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        termsDialog = new Dialog(this);
        termsDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
        termsDialog.setContentView(R.layout.terms_and_conditions_dialog_2);

        // Not cancelable, so the back key and taps outside do not dismiss it; one of the two
        // buttons must be used.
        termsDialog.setCancelable(false);
        LinearLayout termsAndConditionsRL = (LinearLayout) termsDialog.findViewById(R.id.termsAndConditionsRL);
        // The cast assumes the container's parent in the layout is a FrameLayout; any other parent
        // type throws ClassCastException here. For a display 1080 px wide the container becomes
        // 972 px wide.
        FrameLayout.LayoutParams termsLayoutParams = (FrameLayout.LayoutParams) termsAndConditionsRL.getLayoutParams();
        termsLayoutParams.width = (int) (width * 0.9);
        termsLayoutParams.setMargins(6, 12, 6, 6);
        termsAndConditionsRL.setLayoutParams(termsLayoutParams);

        WebView termsWebView = (WebView) termsDialog.findViewById(R.id.termsAndConditionsWV1);
        WebSettings webSettings = termsWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);

        String initialUrl;
        String annexAUrl;
        String annexBUrl;

        // Only the language code "it" selects the Italian documents, whatever the region; every
        // other language falls back to English.
        String strCurrentLocale = Locale.getDefault().getLanguage();
        if (!"it".equals(strCurrentLocale)) {
            initialUrl = "file:///android_asset/terms_and_conditions/General_Conditions_Smart_Analysis_EN.html";
            annexAUrl = "file:///android_asset/terms_and_conditions/Annex_A_EN.html";
            annexBUrl = "file:///android_asset/terms_and_conditions/Annex_B_EN.html";
        } else {
            initialUrl = "file:///android_asset/terms_and_conditions/Condizioni_generali_Smart_Analysis_IT.html";
            annexAUrl = "file:///android_asset/terms_and_conditions/Allegato_A_IT.html";
            annexBUrl = "file:///android_asset/terms_and_conditions/Allegato_B_IT.html";
        }

        // Both overrides return true: link taps inside a document do not navigate the WebView, and
        // key events are left to the host instead of the WebView, so only the three buttons change
        // the page shown.
        termsWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }

            @Override
            public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                return true;
            }
        });
        termsWebView.loadUrl(initialUrl);

        LinearLayout.LayoutParams wvParams = (LinearLayout.LayoutParams) termsWebView.getLayoutParams();
        // On a 1080 x 1920 display the WebView becomes 950 x 1248 px, since 1080 * 0.88 = 950.4 is
        // truncated by the int cast and 1920 * 0.65 = 1248.
        wvParams.width = (int) (width * 0.88);
        wvParams.height = (int) (height * 0.65);
        termsWebView.setLayoutParams(wvParams);
        final CheckBox cb = (CheckBox) termsDialog.findViewById(R.id.acceptedConditionsCheckbox);
        // The checkbox label joins the accept text and the general-conditions title with a space.
        String generalConditionsButtonText = getString(R.string.dialog_accept) + " " + getString(R.string.general_conditions);
        cb.setText(generalConditionsButtonText);

        final Button button1 = (Button) termsDialog.findViewById(R.id.button1);
        final Button button2 = (Button) termsDialog.findViewById(R.id.button2);
        final Button button3 = (Button) termsDialog.findViewById(R.id.button3);

        button1.setText(getString(R.string.general_conditions));
        button2.setText(getString(R.string.attachment) + " A");
        button3.setText(getString(R.string.attachment) + " B");

        // Each document button loads its page, gives itself the green border and resets the other
        // two, so after any click exactly one button looks selected.
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                termsWebView.loadUrl(initialUrl);
                button1.setBackgroundResource(R.drawable.round_border_button_green_thin);
                button2.setBackgroundResource(R.drawable.round_border_button_thin);
                button3.setBackgroundResource(R.drawable.round_border_button_thin);
            }
        });

        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                termsWebView.loadUrl(annexAUrl);
                button1.setBackgroundResource(R.drawable.round_border_button_thin);
                button2.setBackgroundResource(R.drawable.round_border_button_green_thin);
                button3.setBackgroundResource(R.drawable.round_border_button_thin);
            }
        });

        button3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                termsWebView.loadUrl(annexBUrl);
                button1.setBackgroundResource(R.drawable.round_border_button_thin);
                button2.setBackgroundResource(R.drawable.round_border_button_thin);
                button3.setBackgroundResource(R.drawable.round_border_button_green_thin);
            }
        });

        Button acceptButton = (Button) termsDialog.findViewById(R.id.acceptButton);
        Button refuseButton = (Button) termsDialog.findViewById(R.id.refuseButton);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acceptance needs the ticked checkbox; otherwise a long toast is shown and the
                // dialog stays open.
                if (cb.isChecked()) {
                    termsDialog.dismiss();
                    long timestamp = System.currentTimeMillis();
                    // The record holds the time as epoch milliseconds, the username, the fixed
                    // kind WINE, AppConstants.conditionsVersion and the notes pasted between
                    // brackets as they are, so conditionsNotes must already be a comma-separated
                    // list of JSON values; an empty string gives an empty array. With
                    // conditionsVersion 3 the record carries "version": 3.
                    String acceptedConditionsJson = "{\"date\": " + timestamp + "," +
                            "\"username\": \"" + currentUser.getmUsername() + "\"," +
                            "\"kind\": \"WINE\"," +
                            "\"version\": " + AppConstants.conditionsVersion + "," +
                            "\"notes\": [" + AppConstants.conditionsNotes + "]" +
                            "}";

                    // The user is read back from the database through the current session after
                    // the update, so currentUser and the copy set in AppConstants carry the new
                    // acceptedConditions string, which the else branch below reads.
                    mainDbDataSource.updateAcceptedConditions(currentUser.getmId(), acceptedConditionsJson);
                    currentUser = mainDbDataSource.getUserById(mainDbDataSource.getCurrentSession().getmUserId());
                    AppConstants.setCurrentUser(currentUser, getApplicationContext());

                    // With AesCrypto.flagSet the record is sent on a background thread; otherwise
                    // it is wrapped as {"acceptedConditions": ...} and stored under the offline
                    // preference key, which sendUtcUpdate resets to "" after a successful post.
                    // commit writes synchronously.
                    if (AesCrypto.flagSet) {
                        sendAcceptedConditionsInBackground(acceptedConditionsJson);
                    } else {
                        final JsonObject jsonObject = new JsonObject();
                        jsonObject.addProperty("acceptedConditions", currentUser.getAcceptedConditions());
                        final String strJSONObject = jsonObject.toString();
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString(getString(R.string.accepted_conditions_updated_while_offline_shared_pref), strJSONObject);
                        editor.commit();
                    }
                    // loadUserState now finds a stored version equal to conditionsVersion, so its
                    // comparison is false and the logged-in menu is shown instead of this dialog
                    // again.
                    checkPermissions();
                } else {
                    Toast toast = Toast.makeText(getApplicationContext(), R.string.accepted_conditions_checkbox_not_checked, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        });

        refuseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refusing only shows a notice; its OK button calls finishAffinity, which finishes
                // this activity and those below it in the task that share its affinity. The notice
                // has no other button, so dismissing it with back returns to the terms dialog.
                new AlertDialog.Builder(context)
                        .setTitle(getResources().getString(R.string.analysis_back_title))
                        .setMessage(getString(R.string.conditions_not_accepted))
                        .setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finishAffinity();
                            }
                        })
                        .create().show();

            }
        });

        termsDialog.show();
    }

    /**
     * Gate in front of loadUserState. Without scoped storage both storage permissions must be
     * granted; if either is missing both are requested and loadUserState waits until
     * onRequestPermissionsResult calls back here. With scoped storage the notification request
     * does not block and loadUserState runs at once, whatever the user answers.
     */
    private void checkPermissions() {
        if (!AppConstants.isScopedStorage()) {
            int accessReadExternalStoragePermissionCheckResult = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            int accessWriteExternalStoragePermissionCheckResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (accessReadExternalStoragePermissionCheckResult != PackageManager.PERMISSION_GRANTED ||
                    accessWriteExternalStoragePermissionCheckResult != PackageManager.PERMISSION_GRANTED) {
                // The request is asynchronous; the answer arrives in onRequestPermissionsResult
                // with storagePermissionRequest as its code.
                ActivityCompat.requestPermissions(activityContext, new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, storagePermissionRequest);
            } else {
                loadUserState();
            }
        } else {
            // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so on older
            // versions nothing is requested.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, notificationPermissionRequest);
                }
            }
            loadUserState();
        }
    }

    /**
     * Runs on a background executor started by clearLoginSession. The device clock value is
     * uploaded when AesCrypto.flagSet holds and uploads are not disabled; otherwise it is stored
     * as a not-uploaded report of type utcReportType. An exception on either path is printed and
     * swallowed.
     */
    private void syncLicenseWithServer() {
        try {
            String utcDeviceClock = AppConstants.getUtcDeviceClock(this.context);
            if (AesCrypto.flagSet && !AppConstants.utcUploadDisabled) {
                AppConstants.uploadUtcDeviceClock(context, utcDeviceClock);
            } else {
                mainDbDataSource.insertReportNotUploaded(utcDeviceClock, AppConstants.utcReportType);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocking network call, so it must run off the main thread; fetchConditionsInBackground
     * provides one. It posts an encrypted request, decrypts the reply and looks for a WINE entry
     * whose version equals conditionsVersion; if there is none and syncing is not skipped, the
     * local acceptance record is sent again or stored in preferences.
     */
    private void fetchAcceptedConditions() {
        String username = AppConstants.buildConditionsRequest(currentUser.getmUsername());
        try {
            // The request body is {"e": <encrypted text>}, where the text comes from
            // AppConstants.buildConditionsRequest applied to the username.
            String encryptedUsername = AesCrypto.encrypt(username);
            final JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("e", encryptedUsername);
            final String strJSONObject = jsonObject.toString();
            URL url = null;
            url = new URL("http://ms.analysis-service.example:1343/gc");
            byte[] postDataBytes = strJSONObject.getBytes(StandardCharsets.UTF_8);

            HttpURLConnection conn = null;
            conn = (HttpURLConnection) url.openConnection();
            // HttpURLConnection takes both timeouts in milliseconds.
            conn.setConnectTimeout(AesCrypto.timeoutTen);
            conn.setReadTimeout(AesCrypto.timeoutTenAlt);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            // HTTP Basic scheme: "Basic " followed by the Base64 of the "user:password" bytes;
            // getBytes() here uses the platform default charset.
            final String authorizationPayload = "YOUR_USERNAME:YOUR_PASSWORD";
            byte[] authorizationPayloadBytes = authorizationPayload.getBytes();
            authorizationPayloadBytes = Base64Codec.encode(authorizationPayloadBytes);
            String authorizationBasicString = "Basic " + new String(authorizationPayloadBytes);
            conn.setRequestProperty("Authorization", authorizationBasicString);
            // The body is written before the status is read; getResponseMessage and
            // getResponseCode complete the request and read the status line.
            OutputStream os = conn.getOutputStream();
            os.write(postDataBytes);
            final String responseMessage = conn.getResponseMessage();
            final int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String serverResponse;

                // readLine drops line breaks, so the text passed to decrypt is all lines joined
                // end to end.
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String strCurrentLine;
                StringBuffer responseStringBuffer = new StringBuffer();
                while ((strCurrentLine = br.readLine()) != null) {
                    responseStringBuffer.append(strCurrentLine);
                }
                serverResponse = responseStringBuffer.toString();
                br.close();
                serverResponse = AesCrypto.decrypt(serverResponse);
                FileLogger.logDebug("HomeActivity", "TEST_ACCEPTED_CONDITIONS: User accepted conditions received from microservice = " + serverResponse);
                // JsonParser.parse throws on malformed text and getAsJsonObject throws on a
                // non-object; both land in the generic catch below and end the check.
                JsonObject serverResponseJson = new JsonParser().parse(serverResponse).getAsJsonObject();

                JsonArray acceptedConditionsJsonArray = serverResponseJson.get("accepted_conditions").getAsJsonArray();
                int currentAppVersionForAcceptedConditions = -1;
                boolean checkedCurrentConditionsVersion = false;
                // The version is parsed for every entry, whatever its kind, so a non-numeric
                // version anywhere before a match throws NumberFormatException and abandons the
                // check. With conditionsVersion 3, entries [{WINE,"2"},{OTHER,"3"}] find no match,
                // while [{WINE,"3"}] sets the flag and stops the loop.
                for (int i = 0; i < acceptedConditionsJsonArray.size(); i++) {
                    JsonObject singleConditionsVersionObj = acceptedConditionsJsonArray.get(i).getAsJsonObject();
                    String currentKind = singleConditionsVersionObj.getAsJsonPrimitive("kind").getAsString();
                    currentAppVersionForAcceptedConditions = Integer.parseInt(singleConditionsVersionObj.getAsJsonPrimitive("version").getAsString());
                    if ("WINE".equals(currentKind)) {
                        if (AppConstants.conditionsVersion == currentAppVersionForAcceptedConditions) {
                            checkedCurrentConditionsVersion = true;
                            break;
                        }
                    }
                }
                // When the server lacks the current WINE version and skipConditionsSync is false,
                // the locally stored acceptedConditions string is sent or stored under the offline
                // key, by the same rule as the accept button; currentUser is not re-read first.
                if (!checkedCurrentConditionsVersion && !AppConstants.skipConditionsSync) {
                    AppConstants.setCurrentUser(currentUser, getApplicationContext());
                    String acceptedConditionsJson = currentUser.getAcceptedConditions();

                    if (AesCrypto.flagSet) {
                        sendAcceptedConditionsInBackground(acceptedConditionsJson);
                    } else {
                        final JsonObject jsonObject1 = new JsonObject();
                        jsonObject1.addProperty("acceptedConditions", currentUser.getAcceptedConditions());
                        final String strJSONObject1 = jsonObject1.toString();
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString(getString(R.string.accepted_conditions_updated_while_offline_shared_pref), strJSONObject1);
                        editor.commit();
                    }
                }
            } else {
                // The error branch logs on the main thread; responseCode and responseMessage are
                // final locals so the Runnable can read them.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String serverResponse = responseMessage;
                        // 422: Unprocessable Entity
                        if (responseCode == 422) {
                            // For status 422 the logged text is the localised error string instead
                            // of the server's status message.
                            serverResponse = context.getString(R.string.error);
                        }
                        FileLogger.logError("HomeActivity", "TEST_ACCEPTED_CONDITIONS ERROR retrieving the user accepted conditions from microservice: " + responseCode + " : " + serverResponse);
                    }
                });
            }
        } catch (SocketTimeoutException ste) {
            // Timeouts are logged apart from other failures; neither case changes stored state.
            ste.printStackTrace();
            FileLogger.logError("HomeActivity", "TEST_ACCEPTED_CONDITIONS ERROR Socket timeout: " + ste.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.logError("HomeActivity", "TEST_ACCEPTED_CONDITIONS ERROR retrieving the user accepted conditions from microservice: " + e.getMessage());
        }
    }

    /**
     * Posts the given acceptance JSON, encrypted, as the value of key "utc". Only on HTTP 200 does
     * it reset the offline preference to an empty string; any other status leaves the preference
     * as it was and logs the code and message.
     */
    private void sendUtcUpdate(String acceptedConditionsJson) {
        try {
            String encryptedAcceptedConditionsJson = AesCrypto.encrypt(acceptedConditionsJson);

            final JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("utc", encryptedAcceptedConditionsJson);

            final String strJSONObject = jsonObject.toString();
            URL url = null;
            url = new URL("http://ms.analysis-service.example:1343/utc");
            byte[] postDataBytes = strJSONObject.getBytes(StandardCharsets.UTF_8);

            HttpURLConnection conn = null;
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(AesCrypto.timeoutTen);
            conn.setReadTimeout(AesCrypto.timeoutTenAlt);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            final String authorizationPayload = "YOUR_USERNAME:YOUR_PASSWORD";
            byte[] authorizationPayloadBytes = authorizationPayload.getBytes();
            authorizationPayloadBytes = Base64Codec.encode(authorizationPayloadBytes);
            String authorizationBasicString = "Basic " + new String(authorizationPayloadBytes);
            conn.setRequestProperty("Authorization", authorizationBasicString);
            OutputStream os = conn.getOutputStream();
            os.write(postDataBytes);
            final String responseMessage = conn.getResponseMessage();
            final int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String serverResponse;

                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String strCurrentLine;
                StringBuffer responseStringBuffer = new StringBuffer();
                while ((strCurrentLine = br.readLine()) != null) {
                    responseStringBuffer.append(strCurrentLine);
                }
                serverResponse = responseStringBuffer.toString();
                br.close();
                final String finalServerResponse = serverResponse;

                // commit runs synchronously here on the worker thread, after the whole response
                // has been read.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(getString(R.string.accepted_conditions_updated_while_offline_shared_pref), "");
                editor.commit();
                FileLogger.logDebug("HomeActivity", "TEST_SERIALS User serial updated = " + finalServerResponse);
            } else {
                FileLogger.logError("HomeActivity", "TEST_SERIALS ERROR updating user app = " + responseCode + " " + responseMessage);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.logError("HomeActivity", "TEST_SERIALS ERROR updating the user app: " + e.getMessage());
        }
    }

    /**
     * Deletes the stored session and clears both session flags, then makes sure loginReceiver is
     * registered so the next successful login rebuilds the drawer.
     */
    private void clearLoginSession() {
        mainDbDataSource.deleteSession();
        AppConstants.userSessionActive = false;
        AppConstants.deviceSessionActive = false;
        if (!loginReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).registerReceiver(loginReceiver, new IntentFilter("LOGIN_SUCCESSFUL_INTENT_FILTER"));
            loginReceiverRegistered = true;
        }
        if (AppConstants.syncUtcOnLogout) {
            // A new single-thread executor per call; shutdown right after execute still lets the
            // submitted task finish, then the thread ends. No reference is kept, so the task
            // cannot be cancelled.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> syncLicenseWithServer());
            executor.shutdown();
        }
    }

    private void openInfo() {
        // The wait dialog shown before each launch is dismissed by onResume when this activity
        // comes back to the foreground. With CLEAR_TOP, if the target already exists in the task
        // the activities above it are cleared.
        showProgressDialog();
        Intent intentInfo = new Intent(HomeActivity.this, InfoActivity.class);
        intentInfo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intentInfo);
    }

    private void openSignUpSignIn() {
        showProgressDialog();
        Intent intentSignUpSignIn = new Intent(HomeActivity.this, SignUpSignInActivity.class);
        intentSignUpSignIn.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intentSignUpSignIn);
    }

    private void openSettings() {
        showProgressDialog();
        Intent intentSettings = new Intent(HomeActivity.this, SettingsActivity.class);
        intentSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intentSettings);
    }

    /**
     * Each call starts its own thread, so repeated logged-in menu refreshes can run several
     * fetches at once.
     */
    private void fetchConditionsInBackground() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> fetchAcceptedConditions());
        executor.shutdown();
    }

    /**
     * Gives the four drawer entries the same touch handling: a tint while pressed, and an action
     * when the gesture detector reports the event as consumed.
     */
    private void setupMenuListeners() {

        LinearLayout signUpSignInLayout = (LinearLayout) findViewById(R.id.menuSignUpSignInLayout);
        signUpSignInLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        LinearLayout menuEntryLayout = (LinearLayout) v;
                        // ACTION_DOWN tints the entry background with menuPressedColor; ACTION_UP
                        // and ACTION_CANCEL clear the filter, so an entry is not left tinted when
                        // the gesture is cancelled.
                        menuEntryLayout.getBackground().setColorFilter(AppConstants.menuPressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        LinearLayout menuEntryLayout = (LinearLayout) v;
                        menuEntryLayout.getBackground().clearColorFilter();
                        menuEntryLayout.invalidate();
                        break;
                    }
                }

                // Every event is also passed to the gesture detector, whose
                // TapConsumingGestureListener decides when this returns true. Returning true from
                // onTouch keeps the rest of the gesture, such as ACTION_UP, coming to this
                // listener.
                if (gestureDetector.onTouchEvent(event)) {
                    drawerLayout.closeDrawers();
                    // Launch an activity
                    openSignUpSignIn();
                }
                return true;
            }
        });

        LinearLayout settingsLayout = (LinearLayout) findViewById(R.id.menuSettingsLayout);
        settingsLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        LinearLayout menuEntryLayout = (LinearLayout) v;
                        menuEntryLayout.getBackground().setColorFilter(AppConstants.menuPressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        LinearLayout menuEntryLayout = (LinearLayout) v;
                        menuEntryLayout.getBackground().clearColorFilter();
                        menuEntryLayout.invalidate();
                        break;
                    }
                }

                if (gestureDetector.onTouchEvent(event)) {
                    drawerLayout.closeDrawers();
                    // Launch an activity
                    openSettings();
                }
                return true;
            }
        });

        LinearLayout logoutLayout = (LinearLayout) findViewById(R.id.menuLogoutLayout);
        // Hidden at setup; showLoggedInMenu shows it outside demo mode and the signed-out branch
        // of loadUserState hides it again.
        logoutLayout.setVisibility(View.GONE);
        logoutLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        LinearLayout menuEntryLayout = (LinearLayout) v;
                        menuEntryLayout.getBackground().setColorFilter(AppConstants.menuPressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        LinearLayout menuEntryLayout = (LinearLayout) v;
                        menuEntryLayout.getBackground().clearColorFilter();
                        menuEntryLayout.invalidate();
                        break;
                    }
                }

                if (gestureDetector.onTouchEvent(event)) {
                    drawerLayout.closeDrawers();
                    // On "yes" the session is cleared, then checkPermissions reaches
                    // loadUserState, which finds an empty session and shows the signed-out menu
                    // before the fragment is refreshed; "no" only closes the dialog.
                    new AlertDialog.Builder(HomeActivity.this)
                            .setTitle("")
                            .setMessage(R.string.confirm_logout)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    clearLoginSession();
                                    Toast toast = Toast.makeText(getApplicationContext(), R.string.correct_logout, Toast.LENGTH_SHORT);
                                    toast.show();
                                    checkPermissions();
                                    if (homeFragment != null) {
                                        homeFragment.showWelcomeMessage();
                                        homeFragment.loadProfilePicture();
                                    }
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
                return true;
            }
        });

        LinearLayout infoLayout = (LinearLayout) findViewById(R.id.menuInfoLayout);
        infoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        LinearLayout menuEntryLayout = (LinearLayout) v;
                        menuEntryLayout.getBackground().setColorFilter(AppConstants.menuPressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        LinearLayout menuEntryLayout = (LinearLayout) v;
                        menuEntryLayout.getBackground().clearColorFilter();
                        menuEntryLayout.invalidate();
                        break;
                    }
                }

                if (gestureDetector.onTouchEvent(event)) {
                    drawerLayout.closeDrawers();
                    // Launch an activity
                    openInfo();
                }
                return true;
            }
        });
    }

    /**
     * Chooses among three drawer states: signed out when no session is stored, the terms dialog
     * when the stored acceptance is missing or older than conditionsVersion, and the logged-in
     * menu otherwise.
     */
    private void loadUserState() {
        if (!mainDbDataSource.isSessionEmpty()) {
            if (AppConstants.demoMode) {
                // In demo mode the user is built in memory with id -1 rather than read from the
                // database, and the terms check below is skipped.
                this.currentUser = new User(-1L, "Labco", "Team", "labco_team", "Labco S.r.l.", "team@labco.example", "", "", "", "", "", "", "", "", "", "", "");
            } else {
                currentUser = mainDbDataSource.getUserById(mainDbDataSource.getCurrentSession().getmUserId());
            }

            if (!AppConstants.demoMode) {
                // Two stored values count as having no versioned acceptance: "{}" and that exact
                // personal-data string, compared character by character. Any other value must be a
                // JSON object with a numeric "version", or parsing throws.
                if (!"{}".equals(currentUser.getAcceptedConditions()) &&
                        !"{\"personal_data_usage\":true, \"personal_data_profiling\":true}".equals(currentUser.getAcceptedConditions())) {
                    JsonObject currentUserAcceptedConditionsJson = new JsonParser().parse(currentUser.getAcceptedConditions()).getAsJsonObject();
                    int appVersionForAcceptedConditions = currentUserAcceptedConditionsJson.getAsJsonPrimitive("version").getAsInt();
                    // With conditionsVersion 3, a stored version of 2 shows the terms again, while
                    // 3 or a higher value is accepted.
                    if (AppConstants.conditionsVersion > appVersionForAcceptedConditions) {
                        showTermsDialog();
                    } else {
                        // The accepted flag and the global user are set before the menu is shown.
                        AppConstants.conditionsAccepted = true;
                        AppConstants.setCurrentUser(currentUser, getApplicationContext());
                        showLoggedInMenu();
                    }
                } else {
                    showTermsDialog();
                }
            } else {
                showLoggedInMenu();
            }
        } else {
            // Signed-out layout: default username, with only the sign-up and info entries visible.
            TextView currentUsername = (TextView) findViewById(R.id.userNameTextView);
            currentUsername.setText(getString(R.string.default_username));
            LinearLayout signUpSignInLayout = (LinearLayout) findViewById(R.id.menuSignUpSignInLayout);
            signUpSignInLayout.setVisibility(View.VISIBLE);
            LinearLayout updateUserDetailsLayout = (LinearLayout) findViewById(R.id.menuUpdateUserDetailsLayout);
            updateUserDetailsLayout.setVisibility(View.GONE);
            LinearLayout signUpSettingsLayout = (LinearLayout) findViewById(R.id.menuSettingsLayout);
            signUpSettingsLayout.setVisibility(View.GONE);
            LinearLayout logoutLayout = (LinearLayout) findViewById(R.id.menuLogoutLayout);
            logoutLayout.setVisibility(View.GONE);
            LinearLayout infoLayout = (LinearLayout) findViewById(R.id.menuInfoLayout);
            infoLayout.setVisibility(View.VISIBLE);

            if(homeFragment != null) {
                try {
                    // An exception from the fragment is printed and does not stop the menu update.
                    homeFragment.resetProfilePicture();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Called from the accept button on the main thread and from fetchAcceptedConditions on a
     * worker thread; either way sendUtcUpdate runs on a fresh thread.
     */
    private void sendAcceptedConditionsInBackground(String acceptedConditionsJson) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> sendUtcUpdate(acceptedConditionsJson));
        executor.shutdown();
    }

    /**
     * All dismissals share one try, so an exception from any of them skips the dialogs after it
     * and logs a single error.
     */
    public void dismissProgressDialogs() {
        try {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            if (bluetoothSearchDialog.isShowing()) {
                bluetoothSearchDialog.dismiss();
            }
            if (bluetoothConnectDialog.isShowing()) {
                bluetoothConnectDialog.dismiss();
            }
            if (waitDialog.isShowing()) {
                waitDialog.dismiss();
            }
            if (fallbackWaitDialog.isShowing()) {
                fallbackWaitDialog.dismiss();
            }
        } catch (Exception e) {
            FileLogger.logError("HomeActivity", "An error occurred in dismissing the dialog.");
        }
    }

    /**
     * Shows the shared wait dialog only if it is not already showing; exceptions from show are
     * printed and ignored.
     */
    public void showProgressDialog() {
        try {
            if (!waitDialog.isShowing()) {
                waitDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is wrapped before the activity uses it, so resources and getString
        // calls go through the context LocaleContextWrapper returns.
        super.attachBaseContext(LocaleContextWrapper.wrap(base));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the Bluetooth-enable request is handled: success re-runs checkPermissions, refusal
        // shows the not-activated dialog unless it is already showing.
        if (requestCode == AppConstants.requestEnableBluetooth) {
            if (resultCode == Activity.RESULT_OK) {
                FileLogger.logDebug("HomeActivity", "The Bluetooth has been enabled");
                checkPermissions();
            } else {
                FileLogger.logError("HomeActivity", "The Bluetooth has not been not enabled.");
                if (!bluetoothNotActivatedDialog.isShowing()) {
                    bluetoothNotActivatedDialog.show();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation; "yes" goes through exitWithoutConfirm to the framework
        // handling, "cancel" only closes the dialog.
        new AlertDialog.Builder(context)
                .setTitle(context.getResources().getString(R.string.analysis_back_title))
                .setMessage(context.getResources().getString(R.string.confirm_close_app))
                .setPositiveButton(context.getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        exitWithoutConfirm();
                    }
                })
                .setNegativeButton(context.getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                })
                .create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.homepage_activity);
        // Lets the window show over the lock screen, turn the screen on and stay on while visible.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        launchExtras = this.getIntent().getExtras();

        // preferences must be set before checkPermissions runs, since the terms flow writes to it;
        // the posted checkPermissions call below runs later.
        preferences = this.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        gson = new Gson();

        context = this;
        activityContext = this;
        // setupMenuListeners relies on this detector, so it must exist before the listeners are
        // attached at the end of onCreate.
        gestureDetector = new GestureDetector(this, new TapConsumingGestureListener());


        loadingDialog = new ProgressDialog(this, R.style.Theme_CustomProgressDialog);

        bluetoothSearchDialog = new ProgressDialog(this, R.style.Theme_CustomProgressDialog);
        bluetoothSearchDialog.setMessage(getString(R.string.searching_for_nearby_bluetooth_devices));
        bluetoothSearchDialog.setIndeterminate(true);
        bluetoothSearchDialog.setCancelable(false);

        bluetoothConnectDialog = new ProgressDialog(this, R.style.Theme_CustomProgressDialog);
        bluetoothConnectDialog.setMessage(getString(R.string.bluetooth_connecting_to_device));
        bluetoothConnectDialog.setIndeterminate(true);
        bluetoothConnectDialog.setCancelable(false);

        diagnosticsDialogBuilder = new AlertDialog.Builder(this);
        // boardNotFound is still false at this point, so the message chosen is diagnostics_failed;
        // changing the field later does not change this built dialog.
        diagnosticsDialogBuilder.setMessage(boardNotFound ? R.string.board_not_found : R.string.diagnostics_failed);

        diagnosticsDialogBuilder.setPositiveButton(R.string.dialog_close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        diagnosticsFailedDialog = diagnosticsDialogBuilder.create();

        AlertDialog.Builder locationPermissionDialogBuilder = new AlertDialog.Builder(this);
        locationPermissionDialogBuilder.setMessage(R.string.access_location_permission_hint);
        locationPermissionDialogBuilder.setCancelable(false);
        locationPermissionDialogBuilder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }

        });

        // Declining the location hint finishes the activity.
        locationPermissionDialogBuilder.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
                finish();
            }
        });
        locationPermissionDialog = locationPermissionDialogBuilder.create();

        AlertDialog.Builder bluetoothNotSupportedDialogBuilder = new AlertDialog.Builder(this);
        bluetoothNotSupportedDialogBuilder.setMessage(R.string.bluetooth_not_supported);
        bluetoothNotSupportedDialogBuilder.setCancelable(false);
        bluetoothNotSupportedDialogBuilder.setNegativeButton(R.string.dialog_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
            }
        });
        bluetoothNotSupportedDialog = bluetoothNotSupportedDialogBuilder.create();

        AlertDialog.Builder bluetoothNotActivatedDialogBuilder = new AlertDialog.Builder(this);
        bluetoothNotActivatedDialogBuilder.setMessage(R.string.bluetooth_not_activated);
        bluetoothNotActivatedDialogBuilder.setCancelable(false);
        bluetoothNotActivatedDialogBuilder.setNegativeButton(R.string.dialog_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
            }
        });
        bluetoothNotActivatedDialog = bluetoothNotActivatedDialogBuilder.create();

        AlertDialog.Builder locationNotAllowedDialogBuilder = new AlertDialog.Builder(this);
        locationNotAllowedDialogBuilder.setMessage(R.string.location_use_not_allowed);
        locationNotAllowedDialogBuilder.setCancelable(false);
        // Closing the location notice finishes the activity as well.
        locationNotAllowedDialogBuilder.setNegativeButton(R.string.dialog_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
                finish();
            }
        });
        locationNotAllowedDialog = locationNotAllowedDialogBuilder.create();

        AlertDialog.Builder bluetoothDisabledDialogBuilder = new AlertDialog.Builder(this);
        bluetoothDisabledDialogBuilder.setMessage(R.string.bluetooth_disabled_alert);
        bluetoothDisabledDialogBuilder.setPositiveButton(R.string.dialog_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
            }
        });
        bluetoothDisabledDialog = bluetoothDisabledDialogBuilder.create();

        AlertDialog.Builder spectrumNotOkDialogBuilder = new AlertDialog.Builder(this);
        spectrumNotOkDialogBuilder.setMessage(R.string.spectrum_not_ok_diagnostics);
        spectrumNotOkDialogBuilder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
            }
        });
        spectrumNotOkDialog = spectrumNotOkDialogBuilder.create();

        AlertDialog.Builder storageNotAllowedDialogBuilder = new AlertDialog.Builder(this);
        storageNotAllowedDialogBuilder.setMessage(R.string.storage_use_not_allowed);
        storageNotAllowedDialogBuilder.setCancelable(false);
        // Closing the storage notice finishes the activity; the dialog itself is created further
        // down, before any use.
        storageNotAllowedDialogBuilder.setNegativeButton(R.string.dialog_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
                finish();
            }
        });

        AlertDialog.Builder deviceStoppedDialogBuilder = new AlertDialog.Builder(this);
        deviceStoppedDialogBuilder.setMessage(R.string.device_stopped_answering_diagnostics);
        deviceStoppedDialogBuilder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
            }
        });
        deviceStoppedDialog = deviceStoppedDialogBuilder.create();

        AlertDialog.Builder turnOffDeviceDialogBuilder = new AlertDialog.Builder(this);
        turnOffDeviceDialogBuilder.setMessage(R.string.turn_off_device);
        turnOffDeviceDialogBuilder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
            }
        });
        turnOffDeviceDialog = turnOffDeviceDialogBuilder.create();

        // Shared wait dialog used by showProgressDialog and dismissed by dismissProgressDialogs.
        waitDialog = new ProgressDialog(this, R.style.Theme_CustomProgressDialog);
        waitDialog.setMessage(getString(R.string.please_wait));
        waitDialog.setIndeterminate(true);
        waitDialog.setCancelable(false);

        fallbackWaitDialog = new ProgressDialog(this, R.style.Theme_CustomProgressDialog);
        fallbackWaitDialog.setMessage(getString(R.string.please_wait));
        fallbackWaitDialog.setIndeterminate(true);
        fallbackWaitDialog.setCancelable(false);

        parentWaitDialog = new ProgressDialog(activityContext, R.style.Theme_CustomProgressDialog);
        parentWaitDialog.setMessage(getString(R.string.please_wait));
        parentWaitDialog.setIndeterminate(true);
        parentWaitDialog.setCancelable(false);

        storageNotAllowedDialog = storageNotAllowedDialogBuilder.create();

        // Created before the notification and session checks below, which both use it.
        mainDbDataSource = new MainDbDataSource(getApplicationContext());

        toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        // The title text is cleared and the home-as-up button enabled so the drawer toggle can
        // take its place.
        if (getSupportActionBar() != null) {
            TextView toolbarTitle = (TextView) findViewById(R.id.toolbarTitle);
            toolbarTitle.setText("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Ties the drawer to the toolbar navigation button and the open and close accessibility
        // strings.
        drawerToggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                toolbar,
                R.string.drawer_open,
                R.string.drawer_close
        );
        drawerToggle.setDrawerIndicatorEnabled(true);
        drawerLayout.addDrawerListener(drawerToggle);
        if (launchExtras != null) {
            final Set<String> keys = launchExtras.keySet();
            if (keys.contains(AppConstants.notificationSourceKey)) {
                // Only launches whose source extra equals notificationSourceValue are handled;
                // each extra is logged, and all are stored as one JSON row.
                if (AppConstants.notificationSourceValue.equals(launchExtras.get(AppConstants.notificationSourceKey))) {
                    FileLogger.logDebug("HomeActivity", "************** Logging extras...");
                    java.util.Map<String, Object> extrasMap = new java.util.HashMap<>();
                    for (String key : keys) {
                        FileLogger.logDebug("HomeActivity", "***********************  key : " + key + " , value = " + launchExtras.get(key));
                        extrasMap.put(key, launchExtras.get(key));
                    }
                    FileLogger.logDebug("HomeActivity", "************** End of extras logging");
                    // The row is stored with empty title and body and a false flag; its returned
                    // id is added to the extras under notificationIdKey before all of them are
                    // forwarded to NotificationManagerActivity.
                    long notificationId = mainDbDataSource.insertNotification("", "", gson.toJson(extrasMap), false);
                    launchExtras.putLong(AppConstants.notificationIdKey, notificationId);
                    Intent notificationManagerIntent = new Intent(this, NotificationManagerActivity.class);
                    notificationManagerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    notificationManagerIntent.putExtras(launchExtras);
                    startActivity(notificationManagerIntent);
                }
            }
        } else {
            Log.d("HomeActivity", "************** Extras is null");
        }

        // The fragment is added only on a first creation; after a recreation the fragment manager
        // restores it, but this field stays null.
        if (savedInstanceState == null) {
            if (homeFragment == null) {
                homeFragment = new HomeFragment();
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.container, homeFragment)
                        .commit();
            }
        }

        // In demo mode neither the sign-up screen nor checkPermissions is started here.
        if (!AppConstants.demoMode) {
            boolean loggedOut = mainDbDataSource.isSessionEmpty();
            if (loggedOut) {
                openSignUpSignIn();
            } else {
                // Posting defers checkPermissions until onCreate and the rest of the current
                // main-thread message finish, so the menu listeners are in place before the drawer
                // is rebuilt.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        checkPermissions();
                    }
                });
            }
        }

        TextView appVersion = (TextView) findViewById(R.id.appVersion);
        appVersion.setVisibility(View.VISIBLE);
        // The version name fills the version_label format string.
        appVersion.setText(getString(R.string.version_label, AppConstants.appVersionName));

        // Must come after drawerLayout and gestureDetector are set, since every listener uses
        // both.
        setupMenuListeners();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the menu has no items.
        return true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Run after state restore so the drawer indicator matches whether the drawer is open.
        drawerToggle.syncState();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case storagePermissionRequest:
                // Only the first result is checked; for the storage request that is
                // READ_EXTERNAL_STORAGE. checkPermissions then checks both again, so with read
                // granted and write denied it simply requests again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkPermissions();
                } else {
                    // Permission denied for READ_EXTERNAL_STORAGE and/or WRITE_EXTERNAL_STORAGE
                    if (!storageNotAllowedDialog.isShowing()) {
                        storageNotAllowedDialog.show();
                    }
                }
                break;
            case locationPermissionRequest:
                // Same pattern for location: a grant re-runs checkPermissions, a denial shows the
                // not-allowed notice unless it is already showing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkPermissions();
                } else {
                    // Location permission denied
                    if (!locationNotAllowedDialog.isShowing()) {
                        locationNotAllowedDialog.show();
                    }
                }
                break;
            case notificationPermissionRequest:
                // The notification answer is ignored; loadUserState has already run without
                // waiting for it.
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears any wait dialog left by openInfo, openSignUpSignIn or openSettings when the user
        // returns here.
        this.dismissProgressDialogs();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration happens here and in clearLoginSession; the receiver removes itself after
        // one broadcast.
        if (!loginReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).registerReceiver(loginReceiver, new IntentFilter("LOGIN_SUCCESSFUL_INTENT_FILTER"));
            loginReceiverRegistered = true;
        }

        if (!AppConstants.isServiceRunning(this, InternetConnectionMonitorService.class)) {
            try {
                // startService can throw IllegalStateException when the app may not start
                // background services; that case is printed and the activity carries on.
                startService(new Intent(this, InternetConnectionMonitorService.class));
                FileLogger.logDebug("HomeActivity", "TESTSERVICE: InternetConnectionMonitorService started");
            } catch (IllegalStateException ise) {
                ise.printStackTrace();
            }
        } else {
            FileLogger.logDebug("HomeActivity", "TESTSERVICE: InternetConnectionMonitorService already started");
        }
    }

    @Override
    public void onStop() {
        try {
            // Dialogs are dismissed before super.onStop.
            dismissProgressDialogs();
        } catch (Exception e) {
            FileLogger.logError("HomeActivity", "An error occurred in dismissing the dialog.");
        }
        super.onStop();
    }

}
