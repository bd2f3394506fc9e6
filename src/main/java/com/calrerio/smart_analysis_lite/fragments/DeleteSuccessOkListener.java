/*
 * OK handler for the delete-success alert. Its body is empty, so OK only closes the alert, and the
 * stored runnable is never read.
 */
package com.calrerio.smart_analysis_lite.fragments;

import android.content.DialogInterface;

class DeleteSuccessOkListener implements DialogInterface.OnClickListener { // OK selected

    final DeleteSuccessDialogRunnable successDialog;

    DeleteSuccessOkListener(DeleteSuccessDialogRunnable successDialog) {
        this.successDialog = successDialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Nothing here
    }
}
