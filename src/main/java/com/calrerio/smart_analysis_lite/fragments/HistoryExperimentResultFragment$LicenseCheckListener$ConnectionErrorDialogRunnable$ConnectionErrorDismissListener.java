package com.calrerio.smart_analysis_lite.fragments;

import android.content.DialogInterface;

/**
 * Close button of the connection-error dialog. It only dismisses the dialog.
 */
class HistoryExperimentResultFragment$LicenseCheckListener$ConnectionErrorDialogRunnable$ConnectionErrorDismissListener implements DialogInterface.OnClickListener{

                final HistoryExperimentResultFragment$LicenseCheckListener$ConnectionErrorDialogRunnable dialogRunnable;

                HistoryExperimentResultFragment$LicenseCheckListener$ConnectionErrorDialogRunnable$ConnectionErrorDismissListener(
                        HistoryExperimentResultFragment$LicenseCheckListener$ConnectionErrorDialogRunnable dialogRunnable) {
                    this.dialogRunnable = dialogRunnable;
                }

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }
