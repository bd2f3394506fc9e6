/*
 * Sign-in screen that checks the typed credentials, trades them for OAuth tokens with a JSON POST
 * on a background thread, then confirms the user through a GraphQL query whose answer
 * UserQueryCallback handles. Tokens are kept in fragment fields, read by AuthInterceptor for the
 * query and by whichever step stores the Session. A user missing from the local database goes
 * through UserSignUpTask, which inserts it, stores the session and runs PostLoginTask to load
 * predefined experiments before broadcasting success and finishing the activity. Network and
 * database work run on single-thread executors, and UI steps are posted to mainHandler.
 */
package com.calrerio.smart_analysis_lite.fragments.users_management;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.analysis.AppConstants;
import analysis.AppUtils;
import app.analysis.FileLogger;
import app.database.MainDbDataSource;

import com.apollographql.apollo.ApolloClient;
import com.calrerio.smart_analysis_lite.R;
import com.calrerio.smart_analysis_lite.model.Session;
import com.calrerio.smart_analysis_lite.model.User;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.welnolia.CheckUserLoginQuery;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONException;

import okhttp3.OkHttpClient;

public class SignInFragment extends Fragment {

    private static String TAG = "SignInFragment";

    private AutoCompleteTextView usernameField;
    private EditText passwordField;
    private View progressView;
    private View scrollView;
    /**
     * Created fresh in attemptLogin and dismissed by whichever path ends the attempt: an error
     * dialog, finishSignUp, finishLogin or UserQueryCallback.
     */
    ProgressDialog progressDialog;
    MainDbDataSource dbSource;
    SharedPreferences preferences;
    /**
     * Non-null while a token request runs; login() posts clearLoginTask when that request ends,
     * which can be before the GraphQL callback arrives.
     */
    private UserLoginTask loginTask = null;
    /**
     * Bound to the main looper so runnables posted from executor or network threads touch views on
     * the UI thread.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Assigned by UserQueryCallback when the remote user is not yet stored locally; cleared again
     * in finishSignUp.
     */
    UserSignUpTask signUpTask = null;

    /**
     * Written by registerUser on the worker thread and read by finishSignUp after the post that
     * returns control to the main thread.
     */
    private boolean registered = false;
    /**
     * OAuth values filled by login() from the token response; scope holds the text "null" when the
     * response lacks it.
     */
    String accessToken, tokenType, scope, refreshToken;
    int expiresIn;
    /**
     * Country code set by UserQueryCallback; the empty string means none was detected.
     */
    String country = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_sign_in, container, false);

        // Shared with AppUtils.loadUserSettings and used to reset the stored login country after
        // sign-up.
        preferences = getActivity().getSharedPreferences(getActivity().getString(R.string.preference_file_key),
                Context.MODE_PRIVATE);

        dbSource = new MainDbDataSource(getContext());

        // Set up the login form
        usernameField = rootView.findViewById(R.id.sign_in_username);
        // Both fields start with the required-field error visible; attemptLogin clears and re-sets
        // these errors on each try.
        usernameField.setError(getString(R.string.error_field_required));
        passwordField = rootView.findViewById(R.id.sign_in_password);
        passwordField.setError(getString(R.string.error_field_required));
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Submits on the layout's login action or on IME_NULL, which the editor reports
                // when the Enter key is pressed.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    // Returning true marks the action as handled so the editor skips its default
                    // behaviour.
                    return true;
                }
                return false;
            }
        });

        Button buttonSignIn = rootView.findViewById(R.id.sign_in_button);
        buttonSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        scrollView = rootView.findViewById(R.id.sign_in_scroll_view);
        progressView = rootView.findViewById(R.id.sign_in_progress);

        // Opens the account website rather than an in-app reset flow.
        Button fgt_pwd = rootView.findViewById(R.id.forgottenPwdButton);
        fgt_pwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openForgottenPassword();
            }
        });

        return rootView;
    }

    /**
     * Accepts only more than four characters: "abcd" fails, "abcde" passes; the argument must not
     * be null.
     */
    public boolean isPasswordValid(String password) {
        return password.length() > 4;
    }

    /**
     * Requires 5 to 15 characters that start with a lowercase letter, end with a lowercase letter
     * or digit, and use only lowercase letters, digits, '_' and '.' between; the lookahead before
     * each middle character bans the pairs "__", "..", "_." and "._". For example "john.doe"
     * passes, while "john__doe" and "john." fail.
     */
    public boolean isUsernameValid(String username) {
        String  pass    =   "^[a-z]"+
                "((?!_{2}|\\.{2}|_\\.|\\._)"+
                "[a-z0-9_.])+"+
                "[a-z0-9]$";
        // find() is used, but the ^ and $ anchors make it test the whole string.
        return (username.length() >= 5 && username.length() <= 15 && Pattern.compile(pass).matcher(username).find());
    }

    /**
     * Validates the fields and, when they pass, shows a blocking progress dialog and starts a
     * UserLoginTask.
     */
    private void attemptLogin() {
        // Ignores the request while a previous attempt is still fetching tokens, since both would
        // write the shared token fields.
        if (loginTask != null) {
            return;
        }

        usernameField.setError(null);
        passwordField.setError(null);

        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();

        boolean cancel = false;

        // The username is only checked for being non-empty here; both checks always run so each
        // field can show its own error.
        if (TextUtils.isEmpty(username)) {
            usernameField.setError(getString(R.string.error_field_required));
            cancel = true;
        }

        // An empty password gets the required error; a short one, such as four characters, gets
        // the invalid-password error.
        if (TextUtils.isEmpty(password)) {
            passwordField.setError(getString(R.string.error_field_required));
            cancel = true;
        } else if (!isPasswordValid(password)) {
            passwordField.setError(getString(R.string.error_invalid_password));
            cancel = true;
        }

        // Nothing is started if any check failed.
        if (!cancel) {
            progressDialog = new ProgressDialog(this.getActivity(), R.style.Theme_CustomProgressDialog);
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setIndeterminate(true);
            // The dialog cannot be dismissed by the user; it stays until one of the result paths
            // closes it.
            progressDialog.setCancelable(false);
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }

            // Attempt login
            loginTask = new UserLoginTask(username, password);
        }
    }

    /**
     * One login attempt: holds the typed credentials and runs login() once on its own background
     * thread; AuthInterceptor and UserQueryCallback reach the fragment through its fragment field.
     */
    public class UserLoginTask {
        String username;
        String password;
        /**
         * Filled by UserQueryCallback with the locally stored user, or null when there is none.
         */
        User user;
        private final String tag = "UserLoginTask";
        /**
         * Exposes the enclosing fragment to the package-level classes that continue this attempt.
         */
        final SignInFragment fragment = SignInFragment.this;

        public UserLoginTask(String username, String password) {
            this.username = username;
            this.password = password;
            // shutdown() after execute lets the one submitted job run to the end while the
            // executor accepts no further work, so its thread ends afterwards.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(this::login);
            executor.shutdown();
        }

        /**
         * Runs on the main thread through mainHandler, the same thread on which attemptLogin reads
         * the guard.
         */
        private void clearLoginTask() {
            loginTask = null;
        }

        /**
         * Posts the credentials as a password-grant request, stores the returned tokens, then
         * enqueues CheckUserLoginQuery; each failure ends in one of the three error dialogs.
         */
        private void login() {
            FileLogger.logDebug(this.tag, "Trying to sign in the user...");

            // Body for the password grant, sent as JSON rather than form data.
            JsonObject data = new JsonObject();
            data.addProperty("username", username);
            data.addProperty("password", password);
            data.addProperty("grant_type", "password");
            data.addProperty("client_id", "app");

            try {
                URL url = new URL("https://auth.smartlab.example/oauth");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                // Both timeouts are in milliseconds, as HttpURLConnection takes them.
                conn.setConnectTimeout(AppConstants.timeoutFour);
                conn.setReadTimeout(AppConstants.timeoutTenAlt);
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestMethod("POST");

                // The body must be written before the status is asked for; getResponseCode then
                // sends the request and waits for the reply.
                OutputStream os = conn.getOutputStream();
                byte[] input = data.toString().getBytes(StandardCharsets.UTF_8);
                os.write(input);
                os.close();

                FileLogger.logDebug(tag, "conn.getResponseCode() = " + conn.getResponseCode());
                // Every status from 400 upward, server errors included, is shown as wrong
                // credentials.
                if (conn.getResponseCode() >= 400) {
                    FileLogger.logError(tag, "ERROR: wrong data");
                    conn.disconnect();
                    showWrongCredentialsError();
                } else {
                    InputStream in = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuffer res = new StringBuffer();
                    String line;

                    // A '\r' follows each line, so a one-line reply "{...}" becomes "{...}\r"; the
                    // trailing whitespace does not affect the JSON parse.
                    while ((line = reader.readLine()) != null) {
                        res.append(line);
                        res.append('\r');
                    }

                    reader.close();
                    conn.disconnect();

                    String body = res.toString();

                    // No lines were read, so there is nothing to parse.
                    if ("".equals(body)) {
                        FileLogger.logError(tag, "ERROR: empty response");
                        showLoginError();
                    } else {
                        // The body carries the tokens, so only its length is logged
                        FileLogger.logDebug(tag, "response length = " + body.length());
                        try {
                            // A reply that is not a JSON object throws here and is reported by the
                            // catch below as a login error.
                            JsonObject jsonBody = new JsonParser().parse(body).getAsJsonObject();
                            if (jsonBody != null) {
                                // access_token, expires_in, token_type and refresh_token are
                                // required: a missing one makes get return null, the chained call
                                // throws, and the catch shows the login error.
                                accessToken = jsonBody.get("access_token").getAsString();
                                // expires_in is read as text then parsed, so 3600 or "3600" both
                                // give 3600, while a value such as 3600.5 throws.
                                expiresIn = Integer.parseInt(jsonBody.get("expires_in").getAsString());
                                tokenType = jsonBody.get("token_type").getAsString();
                                // scope is optional; when absent the field holds the text "null".
                                try {
                                    scope = jsonBody.get("scope").getAsString();
                                } catch (Exception e) {
                                    scope = "null";
                                }

                                refreshToken = jsonBody.get("refresh_token").getAsString();
                                FileLogger.logDebug(tag, "token received");

                                // An empty token is rejected before any GraphQL call is made.
                                if (!"".equals(accessToken)) {
                                    // Unlike the token request, these timeouts all use the same
                                    // constant.
                                    OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                                            .connectTimeout(AppConstants.timeoutTen, TimeUnit.MILLISECONDS)
                                            .readTimeout(AppConstants.timeoutTen, TimeUnit.MILLISECONDS)
                                            .writeTimeout(AppConstants.timeoutTen, TimeUnit.MILLISECONDS);

                                    // Adds the content type and the bearer header built from
                                    // accessToken to each GraphQL request.
                                    clientBuilder.addInterceptor(new AuthInterceptor(this));
                                    OkHttpClient okHttpClient = clientBuilder.build();

                                    // The query is asynchronous: login() goes straight on to the
                                    // clearLoginTask post and UserQueryCallback decides the
                                    // outcome later.
                                    ApolloClient.builder()
                                            .serverUrl("https://api.smartlab.example/graphql/")
                                            .okHttpClient(okHttpClient)
                                            .build()
                                            .query(CheckUserLoginQuery
                                                    .builder()
                                                    .username(username)
                                                    .build())
                                            .enqueue(new UserQueryCallback(this));
                                } else {
                                    Log.e(tag, "Token is null");
                                    showLoginError();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            showLoginError();
                        }
                    }
                }
            } catch (UnknownHostException unknownHostException) {
                // Raised when the host name cannot be resolved; other I/O failures, timeouts
                // included, fall to the generic handler below.
                showConnectionError();
            } catch (Exception e) {
                e.printStackTrace();
                showLoginError();
            }

            // Reached on every path, success or failure, so a new attempt becomes possible once
            // the token request is done.
            mainHandler.post(this::clearLoginTask);
        }
    }

    /**
     * Stores a remote user that the local database does not yet hold, then completes the login on
     * the main thread.
     */
    public class UserSignUpTask {
        User user;
        private final String tag = "UserSignUpTask";

        /**
         * Started from UserQueryCallback; registerUser runs on a fresh background thread.
         */
        public UserSignUpTask(User user) {
            this.user = user;
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(this::registerUser);
            executor.shutdown();
        }

        /**
         * Main-thread end of sign-up: on success it stores the session and starts PostLoginTask,
         * otherwise it closes the progress dialog and shows a registration error.
         */
        private void finishSignUp() {
            signUpTask = null;
            if (registered) {
                Toast.makeText(getContext(), getString(R.string.registration_successful), Toast.LENGTH_SHORT).show();

                if (!"".equals(country)) {
                    // Reset country code state
                    SharedPreferences.Editor editorCountry = preferences.edit();
                    // Only done when a country was detected; the login-country preference is set
                    // back to empty.
                    editorCountry.putString(getString(R.string.user_country_for_login_shared_pref), "");
                    // commit writes synchronously, before the session is stored.
                    editorCountry.commit();
                }

                // user here is the copy re-read in registerUser, so getmId is the id the database
                // assigned, not the 0 passed in by UserQueryCallback.
                Session session = new Session(user.getmId(), AppUtils.getCurrentTimestamp(), accessToken, expiresIn, tokenType, scope, refreshToken);
                dbSource.insertSession(session);

                // PostLoginTask dismisses the dialog and finishes the activity once experiments
                // are loaded.
                new PostLoginTask();
            } else {
                try {
                    // Any exception from dismissing is printed and ignored so the alert is still
                    // shown.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                new AlertDialog.Builder(SignInFragment.this.getActivity())
                        .setTitle(SignInFragment.this.getActivity().getResources().getString(R.string.analysis_back_title))
                        .setMessage(SignInFragment.this.getActivity().getResources().getString(R.string.registration_error))
                        // Specifying a listener allows you to take an action before dismissing the dialog.
                        .setPositiveButton(SignInFragment.this.getActivity().getResources().getString(R.string.dialog_ok), (dialogInterface, i) -> {
                                // Do nothing
                        })
                        .create()
                        .show();
            }
        }

        /**
         * Runs on the worker thread; a row id of -1 from insertUser is treated as failure.
         */
        private void registerUser() {
            FileLogger.logDebug(this.tag, "Registering user in the db...");
            long mRowId = dbSource.insertUser(user);
            if (mRowId != -1) {
                FileLogger.logDebug(tag, "User registered successfully.");
                // Re-reads the user by username to pick up its stored id.
                user = dbSource.getUserByUsername(user.getmUsername());
                registered = true;
            } else {
                FileLogger.logError(tag, "An error occurred while registering user in db!");
                registered = false;
            }
            // Hands the outcome back to the main thread, where toasts and dialogs are shown.
            mainHandler.post(this::finishSignUp);
        }
    }

    /**
     * Package-visible so UserQueryCallback and ShowLoginErrorRunnable can call it; it posts to
     * mainHandler, so any thread may call it.
     */
    final void showLoginError() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Failures while dismissing are printed and ignored so the alert is still
                    // built.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SignInFragment.this.getActivity());

                dialogBuilder.setMessage(R.string.login_error);
                dialogBuilder.setPositiveButton(getString(R.string.dialog_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Do nothing
                            }
                        });
                dialogBuilder.show();
            }
        });
    }

    /**
     * Same sequence as showLoginError with the connection message; used when the token host cannot
     * be resolved.
     */
    private void showConnectionError() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SignInFragment.this.getActivity());

                dialogBuilder.setMessage(R.string.connection_error);
                dialogBuilder.setPositiveButton(getString(R.string.dialog_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Do nothing
                            }
                        });
                dialogBuilder.show();
            }
        });
    }

    /**
     * Same sequence with the wrong username or password message; used for HTTP status 400 and
     * above.
     */
    private void showWrongCredentialsError() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SignInFragment.this.getActivity());

                dialogBuilder.setMessage(R.string.login_wrong_username_password);
                dialogBuilder.setPositiveButton(getString(R.string.dialog_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Do nothing
                            }
                        });
                dialogBuilder.show();
            }
        });
    }

    /**
     * Tries to open the account site in Chrome through an explicit component; if that activity is
     * not found, the link goes to any app that handles ACTION_VIEW.
     */
    private void openForgottenPassword() {
        try {
            Intent i = new Intent("android.intent.action.MAIN");
            // Use this to open a page in specific Browser: e.g. com.android.chrome for Google Chrome browser
            i.setComponent(ComponentName.unflattenFromString("com.android.chrome/com.android.chrome.Main"));
            i.addCategory("android.intent.category.LAUNCHER");
            i.setData(Uri.parse("https://cloud.smartlab.example/"));
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            // Chrome is not installed; open in default browser
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://cloud.smartlab.example/"));
            startActivity(i);
        }
    }

    /**
     * Loads predefined experiments in the background after a new user is stored, then completes
     * the login on the main thread.
     */
    public class PostLoginTask {

        public PostLoginTask() {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(this::loadExperiments);
            executor.shutdown();
        }

        /**
         * A JSONException stops the loads that follow it, so a failure on 3 skips 4 and 5;
         * finishLogin is posted either way.
         */
        private void loadExperiments() {
            try {
                dbSource.loadPredefinedExperiments(2);
                dbSource.loadPredefinedExperiments(3);
                dbSource.loadPredefinedExperiments(4);
                dbSource.loadPredefinedExperiments(5);
            } catch (JSONException e) {
                e.printStackTrace();
                FileLogger.logError(TAG, "JSON exception occurred while loading predefined experiments");
            }
            mainHandler.post(this::finishLogin);
        }

        /**
         * Final main-thread step for a newly registered user, matching the steps UserQueryCallback
         * runs for an existing one.
         */
        private void finishLogin() {
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Toggle the soft keyboard
            InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

            // Broadcast the successful login
            Intent intent = new Intent("LOGIN_SUCCESSFUL_INTENT_FILTER");
            // The success broadcast goes out before the activity finishes, through
            // LocalBroadcastManager so only receivers in this app get it.
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

            getActivity().finish(); // Close the activity
        }
    }
}
