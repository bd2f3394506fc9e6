package com.calrerio.smart_analysis_lite.fragments;

import android.content.DialogInterface;

/**
 * Close button of the license-error dialog. It only dismisses the dialog.
 */
class HistoryExperimentResultFragment$LicenseCheckListener$LicenseErrorLogRunnable$ConnectionErrorCloseDialogRunnable$DismissDialogClickListener implements DialogInterface.OnClickListener{

                final HistoryExperimentResultFragment$LicenseCheckListener$LicenseErrorLogRunnable$ConnectionErrorCloseDialogRunnable closeDialogRunnable;

                HistoryExperimentResultFragment$LicenseCheckListener$LicenseErrorLogRunnable$ConnectionErrorCloseDialogRunnable$DismissDialogClickListener(
                        HistoryExperimentResultFragment$LicenseCheckListener$LicenseErrorLogRunnable$ConnectionErrorCloseDialogRunnable closeDialogRunnable) {
                    this.closeDialogRunnable = closeDialogRunnable;
                }

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }
