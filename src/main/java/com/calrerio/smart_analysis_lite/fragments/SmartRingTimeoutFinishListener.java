/*
 * Close handler for the smart-ring timeout alert. It dismisses the alert and then finishes the
 * activity that hosts the fragment.
 */
package com.calrerio.smart_analysis_lite.fragments;

import android.content.DialogInterface;

// Handle user confirmation of connection timeout
class SmartRingTimeoutFinishListener implements DialogInterface.OnClickListener { // Close selected

    final SmartRingTimeoutRunnable smartRingTimeout;

    SmartRingTimeoutFinishListener(SmartRingTimeoutRunnable smartRingTimeout) {
        this.smartRingTimeout = smartRingTimeout;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        smartRingTimeout.fragment.requireActivity().finish();
    }
}
