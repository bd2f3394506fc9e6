/*
 * Reports a failed lookup of the smart ring service status. It logs the code and message, closes
 * the loading dialog if it is showing, and makes the connection-error view visible.
 */
package com.calrerio.smart_analysis_lite.fragments;

import android.view.View;

import com.calrerio.smart_analysis_lite.R;
import app.analysis.FileLogger;

class SmartRingErrorRunnable implements Runnable {

    final AccountFragment fragment;
    final int code;
    final String message;

    SmartRingErrorRunnable(AccountFragment fragment, int code, String message) {
        this.fragment = fragment;
        this.code = code;
        this.message = message;
    }

    @Override
    public void run() {
        String localizedMsg;
        // Code 422 logs the localized generic error string instead of the message; any other code
        // logs the message as given. For example, (404, "x") ends the line with "404 : x".
        if (code == 422) {
            localizedMsg = fragment.getString(R.string.error);
        } else {
            localizedMsg = message;
        }
        FileLogger.logError("AccountFragment", "TEST_SMART_RING ERROR " +
                "retrieving the user smart ring service status: " + code + " : " + localizedMsg);
        // Remove the progress dialog if it's still showing
        if (fragment.loadingDialog.isShowing()) {
            try {
                fragment.loadingDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Show the Loading overlay
        fragment.connectionErrorView.setVisibility(View.VISIBLE);
    }
}
