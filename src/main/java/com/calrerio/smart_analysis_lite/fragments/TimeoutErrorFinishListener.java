/*
 * Close handler for the alert from TimeoutErrorRunnable. It dismisses the alert and then finishes
 * the activity that hosts the fragment.
 */
package com.calrerio.smart_analysis_lite.fragments;

import android.content.DialogInterface;

// Handle user confirmation of connection error
class TimeoutErrorFinishListener implements DialogInterface.OnClickListener { // Close selected

    final TimeoutErrorRunnable timeoutError;

    TimeoutErrorFinishListener(TimeoutErrorRunnable timeoutError) {
        this.timeoutError = timeoutError;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        timeoutError.fragment.requireActivity().finish();
    }
}
