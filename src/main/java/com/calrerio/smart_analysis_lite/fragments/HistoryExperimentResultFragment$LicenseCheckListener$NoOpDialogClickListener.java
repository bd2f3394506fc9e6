package com.calrerio.smart_analysis_lite.fragments;

import android.content.DialogInterface;

/**
 * Dialog button handler that does nothing, so a click only closes the dialog.
 */
class HistoryExperimentResultFragment$LicenseCheckListener$NoOpDialogClickListener implements DialogInterface.OnClickListener {

        final HistoryExperimentResultFragment$LicenseCheckListener licenseCheckListener;

        HistoryExperimentResultFragment$LicenseCheckListener$NoOpDialogClickListener(HistoryExperimentResultFragment$LicenseCheckListener licenseCheckListener) {
            this.licenseCheckListener = licenseCheckListener;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {

            // do nothing
        }
    }
