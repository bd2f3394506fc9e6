/*
 * Submits the share form. When the dialog's OK button is tapped, it checks demo mode and
 * AesCrypto.flagSet, then sends the entered name and email to the share service on a worker
 * thread. Results reach the main thread as posted runnables: a thanks toast, an HTTP error alert,
 * a connection-error alert or an invalid-data toast. A progress dialog stored in the fragment is
 * shown before the request and dismissed afterwards, both through the fragment's main-thread
 * handler.
 */
package com.calrerio.smart_analysis_lite.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.smart_analysis_lite.R;
import com.calrerio.smart_analysis_lite.activities.SuggestToAFriendActivity;
import com.calrerio.smart_analysis_lite.model.User;
import com.google.gson.JsonObject;

import app.analysis.AesCrypto;
import app.analysis.AppConstants;
import app.analysis.FileLogger;

import codec.Base64Codec;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class ShareSubmitTouchListener implements View.OnTouchListener {
    final ShareButtonTouchListener shareButtonListener;
    final Button okButton;
    final EditText nameEditText;
    final EditText emailEditText;
    final Dialog dialog;

    ShareSubmitTouchListener(ShareButtonTouchListener shareButtonListener, Button okButton, EditText nameEditText, EditText emailEditText, Dialog dialog) {
        this.shareButtonListener = shareButtonListener;
        this.okButton = okButton;
        this.nameEditText = nameEditText;
        this.emailEditText = emailEditText;
        this.dialog = dialog;
    }

    /**
     * Creates a fresh indeterminate, non-cancelable progress dialog on each call and stores it in
     * the fragment, so dismissProgressDialog acts on the latest one. Errors while showing it are
     * printed and ignored.
     */
    private void showProgressDialog() {
        shareButtonListener.fragment.progressDialog = new ProgressDialog(shareButtonListener.fragment.getActivity(),R.style.Theme_CustomProgressDialog);
        shareButtonListener.fragment.progressDialog.setMessage(shareButtonListener.fragment.getString(R.string.please_wait));
        shareButtonListener.fragment.progressDialog.setIndeterminate(true);
        shareButtonListener.fragment.progressDialog.setCancelable(false);
        try {
            if(!shareButtonListener.fragment.progressDialog.isShowing()) {
                shareButtonListener.fragment.progressDialog.show();
            }
            FileLogger.logDebug("SuggestToAFriendFragment","Showing dialog 1");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Relies on showProgressDialog having set the field first. Both are posted to the same
     * handler, and the show is queued before the request starts, so it runs first. A null field
     * would end in the catch.
     */
    private void dismissProgressDialog() {
        try {
            if (shareButtonListener.fragment.progressDialog.isShowing()) {
                shareButtonListener.fragment.progressDialog.dismiss();
            }
            FileLogger.logDebug("SuggestToAFriendFragment", "Showing dialog 1");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the worker thread, so every UI effect is posted to a main-thread handler. The dialog
     * parameter is the same share dialog that onTouch passes in.
     */
    private void sendShareRequest(EditText newNameEditText, EditText newEmailEditText, Dialog dialog) {
        User currentUser = shareButtonListener.fragment.userProvider.getUser();
        // Current time in milliseconds as a decimal string, such as "12345", which goes into the
        // built request.
        String timestamp = ""+System.currentTimeMillis();
        // Check for content validity.
        String userName = newNameEditText.getText().toString();
        String email = newEmailEditText.getText().toString();
        Locale current = Locale.getDefault();
        // Lowercase language code of the default locale, such as "en" for an English locale.
        String language = current.getLanguage();
        // Both fields must be non-empty and the email must pass AppConstants.isValidEmail.
        // Otherwise no request is made and only the invalid-data toast is posted.
        if(!"".equals(userName) && !"".equals(email) && AppConstants.isValidEmail(email)) {
            // The product serial is read from preferences under the key named by
            // product_sn_shared_pref, with "" used when the key is absent.
            String request = AppConstants.buildShareRequest(timestamp, currentUser, shareButtonListener.fragment.preferences.getString(shareButtonListener.fragment.getActivity().getString(R.string.product_sn_shared_pref), ""), language, userName, email);
            HttpURLConnection urlConnection = null;
            try {
                // The whole request string is encrypted and sent as the single JSON property r,
                // and the JSON text is encoded as UTF-8 bytes.
                String encbody = AesCrypto.encrypt(request);
                JsonObject requestBody = new JsonObject();
                requestBody.addProperty("r", encbody);
                byte[] postData = requestBody.toString().getBytes(StandardCharsets.UTF_8);

                URL url = new URL("http://share.example:1341/r");
                urlConnection = (HttpURLConnection) url.openConnection();
                // Connect and read timeouts come from AesCrypto fields. A timeout throws and lands
                // in the connection-error branch below.
                urlConnection.setConnectTimeout(AesCrypto.timeoutTen);
                urlConnection.setReadTimeout(AesCrypto.timeoutTenAlt);
                urlConnection.setRequestMethod("POST");
                urlConnection.setUseCaches(false);

                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                String authString = "SHARE_USER_PLACEHOLDER:SHARE_PASSWORD_PLACEHOLDER";
                // Builds an HTTP Basic Authorization header from the Base64 form of a fixed
                // user:password string.
                byte[] authEncBytes = Base64Codec.encode(authString.getBytes());
                urlConnection.setRequestProperty("Authorization", "Basic " + new String(authEncBytes));
                // getOutputStream opens the connection and the body is written. Reading the
                // response message and code then completes the exchange, so any network failure
                // surfaces as an exception caught below.
                urlConnection.getOutputStream().write(postData);
                String cause = urlConnection.getResponseMessage();
                int code = urlConnection.getResponseCode();
                // Only 200 counts as success. Any other code, including other 2xx codes or 422,
                // goes to ErrorDialogRunnable together with the server's status message.
                if (code == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(urlConnection.getInputStream()));
                    String inputLine;
                    StringBuffer response = new StringBuffer();

                    // readLine drops line breaks, so a body with the lines "a" and "b" is logged
                    // as "ab".
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    in.close();
                    FileLogger.logDebug("SuggestToAFriendFragment", "response = " + response.toString());
                    // The thanks toast is posted first, then the share dialog is dismissed from
                    // this worker thread. A failure in dismissing is only logged.
                    shareButtonListener.fragment.handler.post(new ThanksToastRunnable(this));

                    try {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    } catch (Exception e) {
                        FileLogger.logError("SuggestToAFriendFragment", "An error occurred in dismissing the dialog");
                    }
                } else {
                    // A new main-looper handler is used here rather than the fragment's handler,
                    // but both post to the main thread.
                    new Handler(Looper.getMainLooper()).post(new ErrorDialogRunnable(this, code, cause));
                }
            } catch (Exception e) {
                e.printStackTrace();
                FileLogger.logError("SuggestToAFriendFragment", "ERROR - "+e.getMessage());
                // Any exception from encryption, connecting, writing or reading ends here and
                // shows the generic connection-error alert.
                new Handler(Looper.getMainLooper()).post(new ConnectionErrorDialogRunnable(this));
            }
        } else {
            shareButtonListener.fragment.handler.post(new InvalidDataToastRunnable(this));
        }
        // Reached after each branch above, whether success, HTTP error, caught exception or
        // invalid input, so the progress dialog is closed after the attempt.
        shareButtonListener.fragment.handler.post(
                () -> dismissProgressDialog()
        );
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Same press tint as the share button: added on ACTION_DOWN and cleared on ACTION_UP or
        // ACTION_CANCEL.
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                Button bttn = (Button) view;
                bttn.getBackground().setColorFilter(AppConstants.buttonColorFilter, PorterDuff.Mode.SRC_ATOP);
                view.invalidate();
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                Button bttn = (Button) view;
                bttn.getBackground().clearColorFilter();
                bttn.invalidate();
                break;
            }
        }

        // Acts only when the fragment's gesture detector accepts the event. In demo mode it shows
        // a short toast and sends nothing.
        if(shareButtonListener.fragment.gestureDetector.onTouchEvent(motionEvent)) {
            if(!AppConstants.demoMode) {
                // Not in demo mode, proceed.
                if(AesCrypto.flagSet) {
                    // The device is connected to the internet. Fine, proceed.
                    ((SuggestToAFriendActivity)shareButtonListener.fragment.getActivity()).hideSoftKeyboard(okButton);
                    // A new single-thread executor is created per accepted tap. shutdown after
                    // execute still lets the submitted request run to completion, after which the
                    // thread ends.
                    ExecutorService es = Executors.newSingleThreadExecutor();

                    // showProgressDialog is posted before the request starts. The request later
                    // posts its dismiss to the same handler, so the dismiss is queued behind the
                    // show.
                    shareButtonListener.fragment.handler.post(
                            () -> showProgressDialog()
                    );

                    es.execute(
                            () -> sendShareRequest(nameEditText, emailEditText, dialog)
                    );

                    es.shutdown();
                } else {
                    // When AesCrypto.flagSet is false, no request is sent and an alert reports
                    // that the device is not online.
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(shareButtonListener.fragment.getActivity());
                    alertBuilder.setTitle(R.string.error)
                            .setMessage(R.string.device_not_online)
                            .setPositiveButton(R.string.dialog_ok, new DeviceOfflineOkListener(this));
                    AlertDialog alert = alertBuilder.create();
                    alert.show();
                }
            } else {
                Toast.makeText(shareButtonListener.fragment.getActivity(), R.string.not_available_in_demo_mode, Toast.LENGTH_SHORT).show();
            }
        }
        // Returning true consumes every event, so the button's own click handling does not run.
        return true;
    }
}
