/*
 * Runs on the main thread when sending the delete request throws. It dismisses the fragment's
 * progress dialog and shows an error alert with an OK button.
 */
package com.calrerio.smart_analysis_lite.fragments;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.smart_analysis_lite.R;
import app.analysis.FileLogger;

class DeleteFailureDialogRunnable implements Runnable {

    final ConfirmDeleteOkTouchListener okTouchListener;

    DeleteFailureDialogRunnable(ConfirmDeleteOkTouchListener okTouchListener) {
        this.okTouchListener = okTouchListener;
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
        // Display an error message
        AlertDialog.Builder builder = new AlertDialog.Builder(okTouchListener.clickListener.fragment.requireActivity());
        // This is the same message as DeleteErrorDialogRunnable shows. Unlike that runnable, this
        // one writes no log line of its own, since the sender has already logged the exception.
        builder.setMessage(R.string.error_sending_delete_all_data_message);
        builder.setPositiveButton(okTouchListener.clickListener.fragment.getString(R.string.dialog_ok), new DeleteFailureOkListener(this));
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
