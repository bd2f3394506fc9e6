package com.calrerio.smart_analysis_lite.fragments;

import com.calrerio.smart_analysis_lite.R;

import app.analysis.FileLogger;

/**
 * Handles a failed license request. It queues the error dialog on the main handler and logs the
 * response code with a message.
 */
class HistoryExperimentResultFragment$LicenseCheckListener$LicenseErrorLogRunnable implements Runnable {

        final HistoryExperimentResultFragment$LicenseCheckListener licenseCheckListener;
        final int responseCode;
        final String errorMessage;

        HistoryExperimentResultFragment$LicenseCheckListener$LicenseErrorLogRunnable(HistoryExperimentResultFragment$LicenseCheckListener licenseCheckListener,
                int responseCode, String errorMessage) {
            this.licenseCheckListener = licenseCheckListener;
            this.responseCode = responseCode;
            this.errorMessage = errorMessage;
        }

        @Override
        public void run() {
            String tempErrorMessage;
            // A 422 response logs the generic error string instead of the message the server
            // returned. The message is only used for the log, not for the dialog.
            if (responseCode == 422) {
                tempErrorMessage = licenseCheckListener.fragment.getString(R.string.error);
            } else {
                tempErrorMessage = errorMessage;
            }

            // Posting rather than showing the dialog directly lets this runnable be called off the
            // main thread.
            licenseCheckListener.fragment.mainHandler.post(new HistoryExperimentResultFragment$LicenseCheckListener$LicenseErrorLogRunnable$ConnectionErrorCloseDialogRunnable(this));
            FileLogger.logError(HistoryExperimentResultFragment.logTag, "TEST_LICENSES ERROR retrieving the user licenses: " + responseCode + " : " + tempErrorMessage);
        }

    }
