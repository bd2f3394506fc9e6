/*
 * Runs on the main thread after the delete request gets a reply other than 200. It dismisses the
 * fragment's progress dialog, shows a fixed error alert with an OK button, and then logs the code
 * and message.
 */
package com.calrerio.smart_analysis_lite.fragments;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.smart_analysis_lite.R;
import app.analysis.FileLogger;

class DeleteErrorDialogRunnable implements Runnable {

    final ConfirmDeleteOkTouchListener okTouchListener;
    final int code;
    final String message;

    DeleteErrorDialogRunnable(ConfirmDeleteOkTouchListener okTouchListener, int code, String message) {
        this.okTouchListener = okTouchListener;
        this.code = code;
        this.message = message;
    }

    @Override
    public void run() {
        // Dismiss the parent dialog
        try {
            // If dismiss fails, the error is logged and the alert is still shown.
            okTouchListener.clickListener.fragment.progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.logError("AccountFragment", "Error dismissing Dialog");
        }
        String localizedMessage;
        // For 422 the localized generic error text replaces the server message, but only in the
        // log. The alert always shows error_sending_delete_all_data_message, whatever the code.
        if (code == 422) {
            localizedMessage = okTouchListener.clickListener.fragment.getString(R.string.error);
        } else {
            localizedMessage = message;
        }
        // Display an error message
        AlertDialog.Builder builder = new AlertDialog.Builder(okTouchListener.clickListener.fragment.requireActivity());
        builder.setMessage(R.string.error_sending_delete_all_data_message);
        // DeleteErrorOkListener has an empty body, so OK only closes the alert.
        builder.setPositiveButton(okTouchListener.clickListener.fragment.getString(R.string.dialog_ok), new DeleteErrorOkListener(this));
        AlertDialog dialog = builder.create();
        dialog.show();
        FileLogger.logError("AccountFragment", "ERROR sending request to delete all data to the licenses microservice: " +
                code + " : " + localizedMessage);
    }
}
