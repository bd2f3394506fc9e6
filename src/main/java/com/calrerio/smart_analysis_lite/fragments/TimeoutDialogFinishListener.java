/*
 * Close handler for the connection-timeout alert from TimeoutDialogRunnable. It dismisses the
 * alert and then finishes the activity that hosts the fragment.
 */
package com.calrerio.smart_analysis_lite.fragments;

import android.content.DialogInterface;

// Handle user confirmation of connection timeout
class TimeoutDialogFinishListener implements DialogInterface.OnClickListener { // Close selected

    final TimeoutDialogRunnable timeoutDialog;

    TimeoutDialogFinishListener(TimeoutDialogRunnable timeoutDialog) {
        this.timeoutDialog = timeoutDialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        timeoutDialog.fragment.requireActivity().finish();
    }
}
