/*
 * OK handler for the delete-failure alert. Its body is empty, so OK only closes the alert, and the
 * stored runnable is never read.
 */
package com.calrerio.smart_analysis_lite.fragments;

import android.content.DialogInterface;

class DeleteFailureOkListener implements DialogInterface.OnClickListener { // OK selected

    final DeleteFailureDialogRunnable failureDialog;

    DeleteFailureOkListener(DeleteFailureDialogRunnable failureDialog) {
        this.failureDialog = failureDialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Nothing to add
    }
}
