/*
 * OK handler for the delete-error alert. Its body is empty, so pressing OK only closes the alert,
 * and the stored runnable is never read.
 */
package com.calrerio.smart_analysis_lite.fragments;

import android.content.DialogInterface;

class DeleteErrorOkListener implements DialogInterface.OnClickListener { // OK selected

    final DeleteErrorDialogRunnable errorDialog;

    DeleteErrorOkListener(DeleteErrorDialogRunnable errorDialog) {
        this.errorDialog = errorDialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Nothing to add
    }
}
