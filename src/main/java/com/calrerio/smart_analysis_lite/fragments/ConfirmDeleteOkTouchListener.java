/*
 * Handles the OK button of the delete-all-data confirmation. On a detected tap it closes the
 * dialog and shows the fragment's progress dialog on the main thread, while a single-thread
 * executor sends the request. The request is a JSON payload built from the fragment's user and
 * preferences, encrypted with AesCrypto, wrapped as {"dd": ...} and POSTed with a Basic
 * Authorization header. The result goes back through the fragment's main handler as a success,
 * error or failure dialog runnable, and each of those reaches the fragment through clickListener.
 */
package com.calrerio.smart_analysis_lite.fragments;

import android.app.Dialog;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.calrerio.smart_analysis_lite.R;
import codec.Base64Codec;
import app.analysis.AesCrypto;
import app.analysis.AppConstants;
import app.analysis.FileLogger;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Handle user's confirmation of request to delete all data
class ConfirmDeleteOkTouchListener implements View.OnTouchListener { // OK selected

    /**
     * Reaches the fragment, whose user, prefs, mainHandler, gestureDetector and progressDialog
     * this listener and the result runnables all use.
     */
    final DeleteAllDataClickListener clickListener;
    final Dialog dialog;

    ConfirmDeleteOkTouchListener(DeleteAllDataClickListener clickListener, Dialog dialog) {
        this.clickListener = clickListener;
        this.dialog = dialog;
    }

    /**
     * Runs on the main thread through mainHandler. Because show follows dismiss in the same try, a
     * dismiss that throws also leaves the progress dialog hidden.
     */
    private void dismissDialogShowParent(Dialog dialog) {
        try {
            dialog.dismiss();
            clickListener.fragment.progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.logError("AccountFragment", "Error dismissing Dialog");
        }
    }

    /**
     * Runs on the executor thread. An exception from encryption, the connection or I/O is caught
     * at the end and shows the failure dialog, while a reply other than 200 shows the error dialog
     * with its code and message.
     */
    private void sendDeleteAllDataRequest() {
        // Intialize localised information
        String userLanguage = Locale.getDefault().getLanguage();
        // Initialize and populate the request data object
        JsonObject payload = new JsonObject();
        payload.addProperty("username", clickListener.fragment.user.getmUsername());
        payload.addProperty("userFirstName", clickListener.fragment.user.getmFirstName());
        payload.addProperty("userLastName", clickListener.fragment.user.getmLastName());
        payload.addProperty("userEmail", clickListener.fragment.user.getmEmail());
        payload.addProperty("userCountry", clickListener.fragment.user.getCountry());
        payload.addProperty("kind", "WINE");
        payload.addProperty("appVersion", AppConstants.appVersion);
        payload.addProperty("userLanguage", userLanguage);
        // Reads the serial from shared preferences under the key named by product_sn_shared_pref,
        // or an empty string if none is stored.
        payload.addProperty("boardSerial", clickListener.fragment.prefs.getString(clickListener.fragment.requireActivity().
                getString(R.string.product_sn_shared_pref), ""));
        // Convert the payload to a a string representation
        String jsonData = payload.toString();
        // Encrypt the request string
        String dd;
        try {
            // Only the encrypted string goes into the body; the plain JSON built above is used for
            // nothing else.
            dd = AesCrypto.encrypt(jsonData);
            // Create a new JSON object to wrap the request data
            JsonObject request = new JsonObject();
            request.addProperty("dd", dd);
            // Convert the JSON object to a string representation
            String requestEncrypted = request.toString();
            // Obtain a sequence of bytes representing this string in UTF-8
            byte[] requestBytes = requestEncrypted.getBytes(StandardCharsets.UTF_8);
            // Initialize and configure the connection objects
            String targetURL = "http://api.example:1343/dd";
            URL url = new URL(targetURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Both timeouts come from AesCrypto; a connect or read timeout throws and ends in the
            // failure dialog.
            connection.setConnectTimeout(AesCrypto.connectTimeout);
            connection.setReadTimeout(AesCrypto.readTimeout);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // Encode authorization credentials in Base64
            String authorization = "<USERNAME>:<PASSWORD>";
            // Basic authentication sends the Base64 form of the credentials string; getBytes here
            // uses the platform default charset.
            byte[] encodedBytes = Base64Codec.encode(authorization.getBytes());
            String base64EncodedString = new String(encodedBytes);
            connection.setRequestProperty("Authorization", "Basic " + base64EncodedString);
            // Transmit the request
            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(requestBytes);
            // Asking for the response message sends the written body and waits for the reply, so
            // this blocks the executor thread for up to the read timeout.
            String responseMsg = connection.getResponseMessage();
            int responseCode = connection.getResponseCode();
            FileLogger.logDebug("AccountFragment", "responseCode = " + responseCode);
            // Only HTTP 200 counts as success. Any other code, such as 201 or 422, goes to
            // DeleteErrorDialogRunnable.
            if (responseCode == HttpURLConnection.HTTP_OK) { // success
                // Read the response
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();
                // The lines are joined without separators, and the body is used only in the debug
                // log below.
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                // Notify the user of a success
                try {
                    // The progress dialog is closed here before the success dialog is posted. If
                    // dismiss throws, the error is logged and the success dialog is still posted.
                    clickListener.fragment.progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                    FileLogger.logError("AccountFragment", "Error dismissing Dialog");
                }
                clickListener.fragment.mainHandler.post(new DeleteSuccessDialogRunnable(this));
                FileLogger.logDebug("AccountFragment", "Sent request to delete all data to the licenses microservice (response = " +
                        response.toString() + ")");
            } else {
                // The microservice responded with error
                clickListener.fragment.mainHandler.post(new DeleteErrorDialogRunnable(this, responseCode, responseMsg));
            }
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.logError("AccountFragment", "ERROR sending request to delete all data to the user on " +
                    "the licenses microservice: " + e.getMessage());
            // Posted so the alert is built on the main thread, where the runnable also dismisses
            // the progress dialog.
            clickListener.fragment.mainHandler.post(new DeleteFailureDialogRunnable(this));
            FileLogger.logError("AccountFragment", "ERROR sending request to delete all data to the licenses microservice");
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                ((Button) v).getBackground().setColorFilter(AppConstants.highlightColor, PorterDuff.Mode.SRC_ATOP);
                v.invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                Button view = (Button) v;
                view.getBackground().clearColorFilter();
                view.invalidate();
                break;
            }
        }
        // The tint handling above is the same as in the cancel listener, but here a detected tap
        // starts the network request.
        if (clickListener.fragment.gestureDetector.onTouchEvent(event)) {
            // Tap confirmed: show the progress dialog and send the request in the background
            ExecutorService executor = Executors.newSingleThreadExecutor();
            // The dialog swap is posted to the main thread, while the request starts on the
            // executor at once, so the two can run at the same time.
            clickListener.fragment.mainHandler.post(() -> dismissDialogShowParent(dialog));
            executor.execute(this::sendDeleteAllDataRequest);
            executor.shutdown();
        }
        return true; // The listener has consumed the event
    }
}
