package com.calrerio.smart_analysis_lite.fragments;

import android.widget.Toast;

import com.calrerio.smart_analysis_lite.R;

/**
 * Hides the progress dialog and tells the user the device is not online.
 */
class HistoryExperimentResultFragment$LicenseCheckListener$OfflineUploadToastRunnable implements Runnable {

        final HistoryExperimentResultFragment$LicenseCheckListener licenseCheckListener;

        HistoryExperimentResultFragment$LicenseCheckListener$OfflineUploadToastRunnable(HistoryExperimentResultFragment$LicenseCheckListener licenseCheckListener) {
            this.licenseCheckListener = licenseCheckListener;
        }

        @Override
        public void run() {
            // Dismissal is wrapped in a try because progressDialog2 may be null or no longer
            // attached. A failure is only printed, so the toast is still shown.
            try {
                licenseCheckListener.fragment.progressDialog2.dismiss(); // ensure the dialog is killed
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The application context keeps the toast independent of the activity window, but
            // getActivity() must still be non-null here.
            Toast.makeText(licenseCheckListener.fragment.getActivity().getApplicationContext(), R.string.upload_error_device_not_online, Toast.LENGTH_LONG).show();
        }
    }
