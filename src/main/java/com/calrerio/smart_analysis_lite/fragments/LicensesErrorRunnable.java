package com.calrerio.smart_analysis_lite.fragments;

import android.view.View;

import com.calrerio.smart_analysis_lite.R;

import app.analysis.FileLogger;

/**
 * Handles a license fetch failure by logging it, closing any open progress dialog and showing the
 * progress view.
 */
class LicensesErrorRunnable implements Runnable {
    final AccountFragment f;
    final int respCode;
    final String respMsg;

    LicensesErrorRunnable(AccountFragment f, int respCode, String respMsg) {
        this.f = f;
        this.respCode = respCode;
        this.respMsg = respMsg;
    }

    @Override
    public void run() {
        // For a 422 response the generic localized error is logged instead of respMsg.
        String msgLogin = respCode == 422 ? f.getString(R.string.error) : respMsg;
        FileLogger.logError("AccountFragment", "TEST_LICENSES ERROR retrieving the user licenses: " + respCode + " : " + msgLogin);
        if (f.loadingDialog.isShowing()) {
            // Dismiss can throw if the window is already detached. The exception is swallowed so
            // the view update below still runs.
            try {
                f.loadingDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        f.licensesNotRetrievedView.setVisibility(View.VISIBLE);
    }
}
