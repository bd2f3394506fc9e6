/*
 * Close-button handler for the HTTP error alert. It only dismisses the dialog and never reads the
 * ErrorDialogRunnable it holds.
 */
package com.calrerio.smart_analysis_lite.fragments;

import android.content.DialogInterface;

class ErrorDialogDismissListener implements DialogInterface.OnClickListener {
    final ErrorDialogRunnable errorDialogRunnable;

    ErrorDialogDismissListener(ErrorDialogRunnable errorDialogRunnable) {
        this.errorDialogRunnable = errorDialogRunnable;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
