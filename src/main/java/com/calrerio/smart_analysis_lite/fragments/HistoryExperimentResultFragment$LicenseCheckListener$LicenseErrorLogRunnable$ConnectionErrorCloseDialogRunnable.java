package com.calrerio.smart_analysis_lite.fragments;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.smart_analysis_lite.R;

/**
 * Shows the generic microservice connection error with a close button. Because it builds a dialog,
 * it must be posted to the main thread.
 */
class HistoryExperimentResultFragment$LicenseCheckListener$LicenseErrorLogRunnable$ConnectionErrorCloseDialogRunnable implements Runnable {

            final HistoryExperimentResultFragment$LicenseCheckListener$LicenseErrorLogRunnable errorLogRunnable;

            HistoryExperimentResultFragment$LicenseCheckListener$LicenseErrorLogRunnable$ConnectionErrorCloseDialogRunnable(
                    HistoryExperimentResultFragment$LicenseCheckListener$LicenseErrorLogRunnable errorLogRunnable) {
                this.errorLogRunnable = errorLogRunnable;
            }

            @Override
            public void run() {
                // getActivity() is called several times, and each call fails if the fragment
                // detached after the post.
                new AlertDialog.Builder(errorLogRunnable.licenseCheckListener.fragment.getActivity())
                        .setTitle(errorLogRunnable.licenseCheckListener.fragment.getActivity().getResources().getString(R.string.analysis_back_title))
                        .setMessage(errorLogRunnable.licenseCheckListener.fragment.getString(R.string.generic_connection_to_microservice_error))
                        .setPositiveButton(errorLogRunnable.licenseCheckListener.fragment.getActivity().getResources().getString(R.string.dialog_close),
                                new HistoryExperimentResultFragment$LicenseCheckListener$LicenseErrorLogRunnable$ConnectionErrorCloseDialogRunnable$DismissDialogClickListener(this))
                        .create()
                        .show();
            }
        }
