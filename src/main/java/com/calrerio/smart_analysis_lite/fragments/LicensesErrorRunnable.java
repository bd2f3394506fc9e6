/*
 * Handles a failed licenses request: it logs the code and message, closes the loading dialog if it
 * is showing, and shows the licenses-not-retrieved view.
 */
package com.calrerio.smart_analysis_lite.fragments;

import android.view.View;

import com.calrerio.smart_analysis_lite.R;

import app.analysis.FileLogger;

class LicensesErrorRunnable implements Runnable {
    final AccountFragment fragment;
    final int respCode;
    final String respMsg;

    LicensesErrorRunnable(AccountFragment fragment, int respCode, String respMsg) {
        this.fragment = fragment;
        this.respCode = respCode;
        this.respMsg = respMsg;
    }

    @Override
    public void run() {
        // Code 422 is logged with the generic error string; any other code keeps the server's
        // message.
        String msgLogin = respCode == 422 ? fragment.getString(R.string.error) : respMsg;
        FileLogger.logError("AccountFragment", "TEST_LICENSES ERROR retrieving the user licenses: " + respCode + " : " + msgLogin);
        // A failing dismiss is only printed, so the view below is still shown.
        if (fragment.loadingDialog.isShowing()) {
            try {
                fragment.loadingDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        fragment.licensesNotRetrievedView.setVisibility(View.VISIBLE);
    }
}
