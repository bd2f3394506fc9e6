/*
 * Collects a new user's first name, last name, username, email and country, checks them, and
 * registers the user in two steps. A click on the sign-up button first checks the country: a value
 * the user never picked must be confirmed in a dialog before submitRegistration runs.
 * submitRegistration checks every field, shows a blocking progress dialog and sends a GraphQL
 * registration mutation through Apollo, whose reply goes to RegisterCallback. When the reply
 * carries the inserted user, a background thread posts the user's details, passed through
 * AesCrypto.encrypt, to a second HTTP service. The main thread then saves the username and country
 * to shared preferences and shows a success dialog that finishes the activity; every other outcome
 * dismisses the progress dialog and shows an error dialog.
 */
package com.calrerio.smart_analysis_lite.fragments.users_management;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.apollographql.apollo.ApolloCall;
import com.apollographql.apollo.ApolloClient;
import com.apollographql.apollo.api.Response;
import com.apollographql.apollo.exception.ApolloException;
import com.calrerio.smart_analysis_lite.R;
import com.google.gson.JsonObject;
import com.hbb20.CountryCodePicker;

import app.analysis.AesCrypto;
import app.analysis.AppConstants;
import app.analysis.FileLogger;

import codec.Base64Codec;

import it.welnolia.RegisterUserMutation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Inherits isUsernameValid from SignInFragment, which submitRegistration uses for the username
 * check.
 */
public class SignUpFragment extends SignInFragment   {

    /**
     * Filled from the inputs on each submitRegistration call and read later by RegisterCallback,
     * which is a non-static inner class and so sees these fields directly.
     */
    String firstName;
    String lastName;
    String username;
    String email;
    /**
     * Short country code from the picker, e.g. "IT"; the click handler treats an empty value as no
     * country chosen.
     */
    String countryCode;
    /**
     * A new dialog is built on each valid submit; the callback runnables and showSuccessDialog
     * dismiss whichever instance this field holds at that moment.
     */
    ProgressDialog progressDialog;
    SharedPreferences preferences;
    private String countryName;
    /**
     * Set to true only by the picker's change listener and never reset, so once the user picks a
     * country the confirmation dialog is skipped on later submits.
     */
    private boolean countrySelected = false;
    private EditText firstNameInput;
    private EditText lastNameInput;
    private EditText usernameInput;
    private EditText emailInput;
    private Button signUpButton;
    private CountryCodePicker countryPicker;
    private View rootView;

    private final String logTag = "SignUpFragment";

    /**
     * Cleared at the start of each submitRegistration call.
     */
    private String lastErrorMessage= null;

    /**
     * Empty strings keep both fields non-null before onCreateView reads the picker's default
     * country.
     */
    public SignUpFragment() {
        countryCode = "";
        countryName = "";
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Builds the form, wires the button and the country picker, and seeds the country fields
        // from the picker's default selection.
        rootView = inflater.inflate(R.layout.fragment_sign_up, container, false);

        // Uses getActivity(), so this must run while the fragment is attached; the same
        // preferences are written later in showSuccessDialog.
        preferences = getActivity().getSharedPreferences(
                getActivity().getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        signUpButton = rootView.findViewById(R.id.sign_up_button);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String alertMsg = "";

                // Three cases: no code gives a toast, a default country not yet confirmed gives a
                // yes/cancel dialog, and a picked country goes straight to submitRegistration.
                if ( ! "".equals(countryCode) ) {
                    if (!countrySelected) {
                        // The dialog names the country when a name is known and falls back to the
                        // code otherwise, e.g. "IT" if the name is empty.
                        if ( "".equals(countryName)) {
                            alertMsg = getString(R.string.confirm_country, countryCode);
                        }
                        else {
                            alertMsg = getString(R.string.confirm_country, countryName);
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        // Not cancelable, so the user must answer with yes, which submits, or
                        // cancel, which only closes the dialog.
                        builder.setMessage(alertMsg)
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        dialog.cancel();
                                        submitRegistration();
                                    }
                                })
                                .setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();

                    }
                    else {
                        submitRegistration();
                    }
                }
                else {
                    Toast.makeText(getContext(), getString(R.string.pick_country), Toast.LENGTH_SHORT).show();
                }
            }
        });

        firstNameInput = rootView.findViewById(R.id.sign_up_first_name);
        // Each field starts marked as required; submitRegistration clears these marks before it
        // checks the inputs again.
        firstNameInput.setError(getString(R.string.error_field_required));
        lastNameInput = rootView.findViewById(R.id.sign_up_last_name);
        lastNameInput.setError(getString(R.string.error_field_required));
        usernameInput = rootView.findViewById(R.id.sign_up_username);
        usernameInput.setError(getString(R.string.error_field_required));
        emailInput = rootView.findViewById(R.id.sign_up_email);
        emailInput.setError(getString(R.string.error_field_required));
        countryPicker = rootView.findViewById(R.id.ccp);
        countryPicker.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected() {
                // Overwrites the default code and name read at the end of onCreateView and sets
                // countrySelected so the confirmation dialog is skipped.
                countryCode = countryPicker.getSelectedCountryNameCode();
                countryName = countryPicker.getSelectedCountryName();
                int selectedCountryFlag = countryPicker.getSelectedCountryFlagResourceId();

                countrySelected = true;

                FileLogger.logDebug(logTag, "selectedCountryNameCode = " + countryCode + " ; selectedCountryName = " + countryName + " ; selectedCountryFlag = " + selectedCountryFlag);
            }
        });

        // Reads the picker's initial country so a user who never touches the picker still has a
        // code, which the click handler then asks them to confirm.
        countryCode = countryPicker.getSelectedCountryNameCode();
        countryName = countryPicker.getSelectedCountryName();

        return rootView;
    }

    /**
     * Checks the form and, if it passes, starts the asynchronous registration; it returns at once
     * and the outcome arrives in RegisterCallback.
     */
    public void submitRegistration() {

        // Error marks from earlier attempts are cleared first, so only fields that fail this time
        // show an error.
        firstNameInput.setError(null);
        lastNameInput.setError(null);
        usernameInput.setError(null);
        emailInput.setError(null);

        boolean cancel = false;

        firstName = firstNameInput.getText().toString();
        lastName = lastNameInput.getText().toString();
        username = usernameInput.getText().toString();
        email = emailInput.getText().toString();

        lastErrorMessage = null;

        // Every check runs without stopping early, so all bad fields are marked in one pass;
        // cancel records whether any failed.
        if (TextUtils.isEmpty(firstName)) {
            firstNameInput.setError(getString(R.string.error_field_required));
            cancel = true;
        }
        if (TextUtils.isEmpty(lastName)) {
            lastNameInput.setError(getString(R.string.error_field_required));
            cancel = true;
        }
        // The format check runs only on a non-empty value, so an empty username shows the required
        // message, not the invalid one.
        if (TextUtils.isEmpty(username)) {
            usernameInput.setError(getString(R.string.error_field_required));
            cancel = true;
        }
        else if (!super.isUsernameValid(username)) {
            usernameInput.setError(getString(R.string.username_invalid));
            cancel = true;
        }
        if (TextUtils.isEmpty(email)) {
            emailInput.setError(getString(R.string.error_field_required));
            cancel = true;
        }
        else if (!AppConstants.isValidEmail(email)) {
            emailInput.setError(getString(R.string.error_invalid_email));
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt registration.
            Toast.makeText(getContext(), "Please fill correctly all required fields!", Toast.LENGTH_SHORT).show();
        }
        else {

            // Not cancelable, so the user cannot leave the form while the request runs; only the
            // callback paths dismiss it.
            progressDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            if ( ! progressDialog.isShowing() )
                progressDialog.show();

            // HTTP client for the GraphQL API
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                    .connectTimeout(AesCrypto.timeoutTen, TimeUnit.MILLISECONDS)
                    .readTimeout(AesCrypto.timeoutTen, TimeUnit.MILLISECONDS)
                    .writeTimeout(AesCrypto.timeoutTen, TimeUnit.MILLISECONDS);

            // Adds a JSON Content-Type header to every request this client sends while keeping the
            // original method and body.
            clientBuilder.addInterceptor(new Interceptor() {
                @Override
                public okhttp3.Response intercept(Chain chain) throws IOException {
                    Request originalRequest = chain.request();

                    Request.Builder requestBuilder = originalRequest.newBuilder()
                            .header("Content-Type", "application/json; charset=UTF-8")
                            .method(originalRequest.method(), originalRequest.body());

                    Request request = requestBuilder.build();

                    return chain.proceed(request);
                }
            });
            OkHttpClient okClient = clientBuilder.build();

            ApolloClient apolloClient = ApolloClient.builder()
                    .serverUrl("http://api.service.example/graphql/")
                    .okHttpClient(okClient)
                    .build();

            // The role is fixed to "user"; the other values are the fields just checked above.
            apolloClient.mutate(RegisterUserMutation.builder()
                            .firstName(firstName)
                            .lastName(lastName)
                            .username(username)
                            .email(email)
                            .role("user")
                            .build())
                    .enqueue( new RegisterCallback(this) );      //enqueue is an Asynchronous version of execute
        }
    }

    /**
     * Receives the mutation result, which may come on a thread other than the main one, so every
     * UI change is posted to the main looper.
     */
    class RegisterCallback extends ApolloCall.Callback<RegisterUserMutation.Data> {

        /**
         * Points at the same fragment as the enclosing instance; the nested runnables use it to
         * reach the activity and the progress dialog.
         */
        final SignUpFragment fragment;

        RegisterCallback(SignUpFragment f) {
            fragment = f;
        }

        @Override
        public void onFailure(ApolloException e) {
            // Network or parse failures end up here; the user sees the generic registration error
            // through FailureRunnable.
            Log.e(logTag, e.getMessage(), e);

            new Handler(Looper.getMainLooper()).post(new FailureRunnable(this));
        }


        @Override
        public void onResponse(Response<RegisterUserMutation.Data> response) {
            // Checks outer to inner: a null response, then a null data object, then a null
            // inserted user, each with its own error runnable.
            if (response != null) {
                if (response.data() != null) {
                    FileLogger.logDebug(logTag, "response.data().toString() = " + response.data().toString());

                    RegisterUserMutation.InsertUser insertUser = null;
                    if (response.data().insertUser() != null) {
                        insertUser = response.data().insertUser();
                        Log.d(logTag, new StringBuffer()
                                .append("\n- REGISTERED USER INFO:")
                                .append("\n----- id: " + insertUser.id())
                                .append("\n----- first name: " + insertUser.firstName())
                                .append("\n----- last name: " + insertUser.lastName())
                                .append("\n----- username: " + insertUser.username())
                                .append("\n----- email: " + insertUser.email())
                                .append("\n----- role: " + insertUser.role())
                                .append("\n")
                                .toString());

                        // Created here on the callback thread but bound to the main looper, so
                        // showSuccessDialog later runs on the UI thread.
                        Handler newHandler = new Handler(Looper.getMainLooper());
                        // A single-thread executor runs the one licensing request; shutdown after
                        // execute lets that task finish and then frees the thread.
                        ExecutorService executor = Executors.newSingleThreadExecutor();

                        // Registers the user on the licenses microservice in the background, then shows the result on the main thread
                        executor.execute(() -> {
                            String receivedResponse = null;
                            try {
                                // Two-letter language of the device locale, e.g. "en" for an
                                // English locale.
                                String language = Locale.getDefault().getLanguage();

                                JsonObject userInfoToBeEncrypted = new JsonObject();
                                userInfoToBeEncrypted.addProperty("username", username);
                                userInfoToBeEncrypted.addProperty("userFirstName", firstName);
                                userInfoToBeEncrypted.addProperty("userLastName", lastName);
                                userInfoToBeEncrypted.addProperty("userEmail", email);
                                // Institution is always sent empty and kind always has the same
                                // constant value.
                                userInfoToBeEncrypted.addProperty("userInstitution", "");
                                userInfoToBeEncrypted.addProperty("userCountry", countryCode);
                                userInfoToBeEncrypted.addProperty("kind", "WINE");
                                userInfoToBeEncrypted.addProperty("appVersion", AppConstants.appVersion);
                                userInfoToBeEncrypted.addProperty("userLanguage", language);

                                String nuPlain = userInfoToBeEncrypted.toString();

                                // The JSON text is passed through AesCrypto.encrypt and the result
                                // is sent as the single "nu" property of a new JSON object.
                                String nuCiphered = AesCrypto.encrypt(nuPlain);

                                JsonObject nu = new JsonObject();
                                nu.addProperty("nu", nuCiphered);

                                final byte[] encodedNu = (nu.toString()).getBytes(StandardCharsets.UTF_8);

                                URL getTokenUrl = new URL("http://ms.service.example:1343/nu");
                                HttpURLConnection urlConnection = (HttpURLConnection) getTokenUrl.openConnection();

                                urlConnection.setConnectTimeout(AesCrypto.timeoutTen);
                                urlConnection.setReadTimeout( AesCrypto.timeoutTenAlt);
                                urlConnection.setRequestMethod("POST");
                                urlConnection.setUseCaches( false );
                                urlConnection.setDoInput(true);
                                // Output must be enabled before getOutputStream can be used to
                                // send the POST body.
                                urlConnection.setDoOutput(true);
                                urlConnection.setRequestProperty( "Content-Type", "application/json");

                                // Base64Codec.encode turns the user:password pair into the value
                                // of a Basic Authorization header.
                                byte[] encodedAuth = Base64Codec.encode(("LICENSES_USER:LICENSES_PASSWORD").getBytes());
                                String authHeaderValue = "Basic " + new String(encodedAuth);

                                urlConnection.setRequestProperty( "Authorization", authHeaderValue);

                                OutputStream stream = urlConnection.getOutputStream();
                                stream.write(encodedNu);

                                // Asking for the response message or code makes the connection
                                // send the written body and read the status line.
                                String responseMessage = urlConnection.getResponseMessage();
                                int statusCode = urlConnection.getResponseCode();

                                if (statusCode == HttpURLConnection.HTTP_OK) {
                                    BufferedReader responseBuffer = new BufferedReader(new InputStreamReader((urlConnection.getInputStream())));
                                    StringBuffer output = new StringBuffer();

                                    String line = null;
                                    // Lines are joined with no separator, so line breaks in the
                                    // body are dropped from receivedResponse.
                                    while ((line = responseBuffer.readLine()) != null) {
                                        output.append(line);
                                    }
                                    responseBuffer.close();

                                    receivedResponse = output.toString();

                                    FileLogger.logDebug(logTag, "User registered on the licenses microservice (receivedResponse = " + receivedResponse + ")");
                                }
                                else {
                                    //error response
                                    new Handler(Looper.getMainLooper()).post(new ErrorResponseRunnable(this, statusCode, responseMessage));
                                }

                            } catch (Exception e) {
                                e.printStackTrace();

                                FileLogger.logError(logTag, "ERROR registering the user on the licenses microservice: " + e.getMessage());
                            }
                            // Runs after the try/catch, so the success dialog appears whether the
                            // licensing request succeeded, got an error status or threw.
                            newHandler.post(() -> showSuccessDialog());
                        });
                        executor.shutdown();
                    } else {
                        FileLogger.logError(logTag, "ERROR: user could not get registered");

                        // The mutation returned data but no inserted user, so the generic
                        // registration error is shown.
                        new Handler(Looper.getMainLooper()).post(new ErrorCodeRunnable(this, R.string.registration_error));
                    }
                }
                else {
                    Log.e(logTag, "ERROR: empty body response");

                    new Handler(Looper.getMainLooper()).post(new EmptyBodyRunnable(this));
                }
            }
            else {
                Log.e(logTag, "ERROR: empty response");

                new Handler(Looper.getMainLooper()).post(new EmptyResponseRunnable(this));
            }
        }

        /**
         * Runs on the main thread after the licensing step; it saves the login country, dismisses
         * the progress dialog and shows the final dialog.
         */
        private void showSuccessDialog() {
            // Remember the user's country for the next login
            SharedPreferences.Editor prefEditor = preferences.edit();
            // The value is a small JSON string built by concatenation, e.g. username "anna" and
            // code "IT" give {"username":"anna", "country":"IT"}.
            prefEditor.putString(getString(R.string.user_country_for_login_shared_pref), "{\"username\":\"" + username + "\", \"country\":\"" + countryCode + "\"}");
            // commit writes synchronously, so the value is on disk before the dialog is shown.
            prefEditor.commit();

            try {
                // Wrapped in try/catch so a failed dismiss, for example after the window is gone,
                // does not stop the success dialog.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.registration_on_cloud_successful)
                    .setPositiveButton(R.string.dialog_ok, new FinishActivityListener(this));
            AlertDialog dialogSs = builder.create();
            dialogSs.show();
        }

        /**
         * Posted on the main thread when the licensing service answers with a status other than
         * 200; it only logs and shows nothing to the user.
         */
        class ErrorResponseRunnable implements Runnable {

            final int responseCode;
            final String responseMessage;
            final RegisterCallback callback;

            ErrorResponseRunnable(RegisterCallback c, int statusCode, String errorMessage) {
                callback = c;
                responseCode = statusCode;
                responseMessage = errorMessage;
            }

            public void run() {
                String errorMessage = "";

                // Status 422 is logged with the app's generic error text; any other status is
                // logged with the server's response message.
                if (responseCode == 422) {
                    errorMessage = callback.fragment.getString(R.string.error);
                }
                else {
                    errorMessage = responseMessage;
                }

                FileLogger.logError(logTag, "ERROR registering the user on the licenses microservice: " + responseCode + " : " + errorMessage);
            }
        }

        /**
         * Handles a null Apollo response: it closes the progress dialog and shows the registration
         * error while the form stays open.
         */
        class EmptyResponseRunnable implements Runnable {
            final RegisterCallback callback;

            EmptyResponseRunnable(RegisterCallback c) {
                callback = c;
            }

            public void run() {
                try {
                    if ( callback.fragment.progressDialog.isShowing() )
                        callback.fragment.progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(callback.fragment.getActivity());
                builder.setMessage(R.string.registration_error)
                        .setPositiveButton(R.string.dialog_ok, new EmptyResponseOkListener(this));
                AlertDialog dialog = builder.create();
                dialog.show();
            }

            class EmptyResponseOkListener implements DialogInterface.OnClickListener {
                final EmptyResponseRunnable callbackRun;

                EmptyResponseOkListener(EmptyResponseRunnable er) {
                    callbackRun = er;
                }

                /**
                 * Does nothing itself; AlertDialog closes the dialog after a button click, leaving
                 * the form ready for another attempt.
                 */
                public void onClick(final DialogInterface dialog, final int id) {}
            }
        }

        /**
         * Handles a response with no data object and shows the same error dialog as the
         * null-response case.
         */
        class EmptyBodyRunnable implements Runnable {
            final RegisterCallback callback;

            EmptyBodyRunnable(RegisterCallback c) {
                callback = c;
            }

            public void run() {
                try {
                    if ( callback.fragment.progressDialog.isShowing() )
                        callback.fragment.progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(callback.fragment.getActivity());
                builder.setMessage(R.string.registration_error)
                        .setPositiveButton(R.string.dialog_ok, new EmptyBodyOkListener(this));
                AlertDialog dialog = builder.create();
                dialog.show();
            }

            class EmptyBodyOkListener implements DialogInterface.OnClickListener {
                final EmptyBodyRunnable callbackRun;

                EmptyBodyOkListener(EmptyBodyRunnable eb) {
                    callbackRun = eb;
                }

                public void onClick(final DialogInterface dialog, final int id) {}
            }
        }

        /**
         * Shows an error dialog whose text is the string resource id given to the constructor,
         * here R.string.registration_error.
         */
        class ErrorCodeRunnable implements Runnable {
            final int errorCode;
            final RegisterCallback callback;

            ErrorCodeRunnable(RegisterCallback c, int code) {
                callback = c;
                errorCode = code;
            }

            public void run() {
                try {
                    if ( callback.fragment.progressDialog.isShowing() )
                        callback.fragment.progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(callback.fragment.getActivity());
                // errorCode is passed as a string resource id, so the dialog shows that resource's
                // text.
                builder.setMessage(errorCode)
                        .setPositiveButton(R.string.dialog_ok, new ErrorCodeOkListener(this));
                AlertDialog dialogSs = builder.create();
                dialogSs.show();
            }

            class ErrorCodeOkListener implements DialogInterface.OnClickListener {
                final ErrorCodeRunnable callbackErr;

                ErrorCodeOkListener(ErrorCodeRunnable e) {
                    callbackErr = e;
                }

                public void onClick(final DialogInterface dialog, final int id) {

                }
            }
        }

        /**
         * Posted from onFailure; it shows the generic registration error after closing the
         * progress dialog.
         */
        class FailureRunnable implements Runnable {
            final RegisterCallback callback;

            FailureRunnable(RegisterCallback c) {
                callback = c;
            }

            public void run() {
                try {
                    if ( callback.fragment.progressDialog.isShowing() )
                        callback.fragment.progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(callback.fragment.getActivity());
                builder.setMessage(R.string.registration_error)
                        .setPositiveButton(R.string.dialog_ok, new FailureOkListener(this));
                AlertDialog dialog = builder.create();
                dialog.show();
            }

            class FailureOkListener implements DialogInterface.OnClickListener {
                final FailureRunnable callbackRun;

                FailureOkListener(FailureRunnable f) {
                    callbackRun = f;
                }

                public void onClick(final DialogInterface dialog, final int id) {}
            }
        }

        /**
         * Used only on the success dialog, so the activity closes only after a registration reply
         * that carried the inserted user.
         */
        class FinishActivityListener implements DialogInterface.OnClickListener {
            final RegisterCallback callback;

            FinishActivityListener(RegisterCallback c) {
                callback = c;
            }

            public void onClick(final DialogInterface dialog, final int id) {
                // getActivity returns null once the fragment is detached, so this click assumes
                // the fragment is still attached.
                callback.fragment.getActivity().finish();
            }
        }
    }


}
