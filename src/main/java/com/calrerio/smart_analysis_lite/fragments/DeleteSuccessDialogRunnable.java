/*
 * Runs on the main thread after the delete request gets HTTP 200 and shows a success alert with an
 * OK button. The sender has already tried to dismiss the progress dialog.
 */
package com.calrerio.smart_analysis_lite.fragments;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.smart_analysis_lite.R;

class DeleteSuccessDialogRunnable implements Runnable {

    final ConfirmDeleteOkTouchListener okTouchListener;

    DeleteSuccessDialogRunnable(ConfirmDeleteOkTouchListener okTouchListener) {
        this.okTouchListener = okTouchListener;
    }

    @Override
    public void run() {
        // Display a success message
        AlertDialog.Builder builder = new AlertDialog.Builder(okTouchListener.clickListener.fragment.requireActivity());
        builder.setMessage(R.string.ok_sending_delete_all_data_message);
        // DeleteSuccessOkListener has an empty body, so OK only closes the alert.
        builder.setPositiveButton(okTouchListener.clickListener.fragment.getString(R.string.dialog_ok), new DeleteSuccessOkListener(this));
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
