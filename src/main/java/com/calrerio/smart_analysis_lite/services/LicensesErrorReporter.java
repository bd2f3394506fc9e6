package com.calrerio.smart_analysis_lite.services;

import com.calrerio.smart_analysis_lite.R;

import app.analysis.FileLogger;

/**
 * Posted to the main looper when the licenses request returns a code other than 200. Code 422 is
 * logged with the app's generic error string instead of the server's message.
 */
class LicensesErrorReporter implements Runnable {
    final InternetConnectionMonitorService service;
    final int responseCode;
    final String responseMessage;

    LicensesErrorReporter(InternetConnectionMonitorService internetConnectionMonitorService, int i, String str) {
        this.service = internetConnectionMonitorService;
        this.responseCode = i;
        this.responseMessage = str;
    }

    @Override
    public void run() {
        String returnMessage;
        if (this.responseCode == 422) {
            returnMessage = service.getString(R.string.error);
        } else {
            returnMessage = this.responseMessage;
        }
        FileLogger.logError("InternetConnMonitorServ", "TEST_LICENSES ERROR retrieving the user licenses: " + this.responseCode + " : " + returnMessage);
    }
}
