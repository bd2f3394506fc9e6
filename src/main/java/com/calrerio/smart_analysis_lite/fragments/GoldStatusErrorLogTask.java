/*
 * Writes a failed gold-status lookup for an OrdersFragment to the file log and shows nothing to
 * the user.
 */
package com.calrerio.smart_analysis_lite.fragments;

import com.calrerio.smart_analysis_lite.R;

import app.analysis.FileLogger;

class GoldStatusErrorLogTask implements Runnable {
    final OrdersFragment fragment;
    final int statusCode;
    final String message;

    GoldStatusErrorLogTask(OrdersFragment fragment, int statusCode, String message) {
        this.fragment = fragment;
        this.statusCode = statusCode;
        this.message = message;
    }

    @Override
    public void run() {
        String err = message;
        // For status 422 the given message is swapped for the generic error string; any other
        // code, such as 500, logs the message as passed.
        if (statusCode == 422) {
            err = fragment.getString(R.string.error);
        }
        FileLogger.logError("OrdersFragment", "TEST_IS_GOLD ERROR retrieving the user is gold status: " + statusCode + " : " + err);
    }
}
