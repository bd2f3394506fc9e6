package com.calrerio.smart_analysis_lite.fragments;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.smart_analysis_lite.R;

/**
 * Shows the same title, message and close button as ConnectionErrorDialogRunnable, but with its
 * own listener class.
 */
class HistoryExperimentResultFragment$LicenseCheckListener$ConnectionErrorDialogWithCloseRunnable implements Runnable {

        final HistoryExperimentResultFragment$LicenseCheckListener licenseCheckListener;

        HistoryExperimentResultFragment$LicenseCheckListener$ConnectionErrorDialogWithCloseRunnable(HistoryExperimentResultFragment$LicenseCheckListener licenseCheckListener) {
            this.licenseCheckListener = licenseCheckListener;
        }

        @Override
        public void run() {
            new AlertDialog.Builder(licenseCheckListener.fragment.getActivity()).setTitle(licenseCheckListener.fragment.getActivity().getResources().getString(R.string.analysis_back_title))
                    .setMessage(licenseCheckListener.fragment.getString(R.string.generic_connection_to_microservice_error))
                    .setPositiveButton(licenseCheckListener.fragment.getActivity().getResources().getString(R.string.dialog_close),
                            new HistoryExperimentResultFragment$LicenseCheckListener$ConnectionErrorDialogWithCloseRunnable$ConnectionErrorCloseListener(this))
                    .create()
                    .show();
        }
    }
