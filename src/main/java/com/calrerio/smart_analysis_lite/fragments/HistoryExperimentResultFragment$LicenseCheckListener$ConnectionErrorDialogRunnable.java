package com.calrerio.smart_analysis_lite.fragments;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.smart_analysis_lite.R;

/**
 * Shows the generic connection error dialog. It must run on the main thread while the fragment is
 * attached.
 */
class HistoryExperimentResultFragment$LicenseCheckListener$ConnectionErrorDialogRunnable implements Runnable {

        final HistoryExperimentResultFragment$LicenseCheckListener licenseCheckListener;

        HistoryExperimentResultFragment$LicenseCheckListener$ConnectionErrorDialogRunnable(HistoryExperimentResultFragment$LicenseCheckListener licenseCheckListener) {
            this.licenseCheckListener = licenseCheckListener;
        }

        @Override
        public void run() {
            new AlertDialog.Builder(licenseCheckListener.fragment.getActivity())
                    .setTitle(licenseCheckListener.fragment.getActivity().getResources().getString(R.string.analysis_back_title))
                    .setMessage(licenseCheckListener.fragment.getString(R.string.generic_connection_to_microservice_error))
                    .setPositiveButton(licenseCheckListener.fragment.getActivity().getResources().getString(R.string.dialog_close),
                            new HistoryExperimentResultFragment$LicenseCheckListener$ConnectionErrorDialogRunnable$ConnectionErrorDismissListener(this))
                    .create()
                    .show();
        }
    }
