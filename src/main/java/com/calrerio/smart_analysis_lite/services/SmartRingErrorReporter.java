/*
 * Logs, from the main thread, the HTTP status and message of a failed smart ring status request
 * from the monitor service.
 */
package com.calrerio.smart_analysis_lite.services;

import com.calrerio.smart_analysis_lite.R;

import app.analysis.FileLogger;

class SmartRingErrorReporter implements Runnable {

    final InternetConnectionMonitorService service;
    final int responseCode;
    final String responseMessage;

    SmartRingErrorReporter(InternetConnectionMonitorService service, int responseCode, String responseMessage) {
        this.service = service;
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
    }

    @Override
    public void run() {
        String returnMessage;
        // On 422 the logged message is the app's R.string.error text instead of the server's
        // reason phrase; every other status keeps the phrase.
        if (this.responseCode == 422) {
            returnMessage = service.getString(R.string.error);
        } else {
            returnMessage = this.responseMessage;
        }
        FileLogger.logError("InternetConnMonitorServ", "TEST_SMART_RING ERROR retrieving the user smart ring test service status: " + this.responseCode + " : " + returnMessage);
    }
}
