/*
 * Refreshes the two last-seen-online timestamps in the service's preferences while the device is
 * online; monitorInternet posts it to the main thread every ten seconds.
 */
package com.calrerio.smart_analysis_lite.services;

import android.content.SharedPreferences;

import com.calrerio.smart_analysis_lite.R;

import app.analysis.AesCrypto;

class OnlineTimestampTask implements Runnable {
    final InternetConnectionMonitorService service;

    OnlineTimestampTask(InternetConnectionMonitorService internetConnectionMonitorService) {
        this.service = internetConnectionMonitorService;
    }

    @Override
    public void run() {
        // flagSet is cleared on loss of connectivity, so offline ticks leave the old timestamps;
        // service.sharedPrefs must already be loaded by onHandleIntent.
        if (AesCrypto.flagSet) {
            String now = System.currentTimeMillis() + "";
            SharedPreferences.Editor editor = service.sharedPrefs.edit();

            editor.putString(service.getString(R.string.last_connected_date_time), now); // last time the app is seen online
            editor.putString(service.getString(R.string.last_displayed_please_connect_request_dialog), now); // last time the app is seen online
            editor.commit();
        }
    }
}
