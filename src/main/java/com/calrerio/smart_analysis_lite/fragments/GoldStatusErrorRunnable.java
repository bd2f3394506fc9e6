/*
 * Logs a failed Gold status request and leaves the UI unchanged.
 */
package com.calrerio.smart_analysis_lite.fragments;

import com.calrerio.smart_analysis_lite.R;

import app.analysis.FileLogger;

class GoldStatusErrorRunnable implements Runnable {
    final AccountFragment fragment;
    final int respCode;
    final String respMsg;

    GoldStatusErrorRunnable(AccountFragment fragment, int respCode, String respMsg) {
        this.fragment = fragment;
        this.respCode = respCode;
        this.respMsg = respMsg;
    }

    @Override
    public void run() {
        // Code 422 is logged with the generic error string instead of the server message; for
        // example, code 500 with message m logs "500 : m".
        String msgLogin = respCode == 422 ? fragment.getString(R.string.error) : respMsg;
        FileLogger.logError("AccountFragment", "TEST_IS_GOLD ERROR retrieving the user is gold status: " + respCode + " : " + msgLogin);
    }
}
