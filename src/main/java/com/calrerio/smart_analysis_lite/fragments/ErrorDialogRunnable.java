/*
 * Logs a failed share response and shows an alert for it. ShareSubmitTouchListener posts it to the
 * main thread for any status other than 200, passing the status code and the server's status
 * message.
 */
package com.calrerio.smart_analysis_lite.fragments;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.smart_analysis_lite.R;

import app.analysis.FileLogger;

class ErrorDialogRunnable implements Runnable {
    final ShareSubmitTouchListener submitListener;
    final int responseCode;
    final String responseMessage;

    ErrorDialogRunnable(ShareSubmitTouchListener submitListener, int responseCode, String responseMessage) {
        this.submitListener = submitListener;
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
    }

    @Override
    public void run() {
        String cause = responseMessage;
        // Status 422 replaces the server's message with the localized invalid-email text, which is
        // then both logged and shown in the dialog.
        if (responseCode == 422) {
            // 422 - The email is not valid.
            cause = submitListener.shareButtonListener.fragment.getString(R.string.error_invalid_email);
        }
        FileLogger.logError("SuggestToAFriendFragment", "TEST_LICENSES ERROR sharing the platform: " + responseCode + " : " + cause);
        // Show the error dialog.
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(submitListener.shareButtonListener.fragment.getActivity());
        // For any status other than 422, the dialog shows the generic connection error while the
        // log keeps the server text. For example, code 500 with message Internal Server Error logs
        // "500 : Internal Server Error".
        alertBuilder.setTitle(submitListener.shareButtonListener.fragment.getActivity().getResources().getString(R.string.analysis_back_title))
                .setMessage(responseCode == 422 ? cause : submitListener.shareButtonListener.fragment.getString(R.string.generic_connection_to_microservice_error))
                .setPositiveButton(submitListener.shareButtonListener.fragment.getActivity().getResources().getString(R.string.dialog_close), new ErrorDialogDismissListener(this));
        AlertDialog alert = alertBuilder.create();
        alert.show();
    }
}
