package com.calrerio.smart_analysis_lite.fragments;

import android.content.DialogInterface;

/**
 * Close button for the variant of the connection-error dialog with a close action. It only
 * dismisses the dialog.
 */
class HistoryExperimentResultFragment$LicenseCheckListener$ConnectionErrorDialogWithCloseRunnable$ConnectionErrorCloseListener implements DialogInterface.OnClickListener{

                final HistoryExperimentResultFragment$LicenseCheckListener$ConnectionErrorDialogWithCloseRunnable dialogRunnable;

                HistoryExperimentResultFragment$LicenseCheckListener$ConnectionErrorDialogWithCloseRunnable$ConnectionErrorCloseListener(
                        HistoryExperimentResultFragment$LicenseCheckListener$ConnectionErrorDialogWithCloseRunnable dialogRunnable) {
                    this.dialogRunnable = dialogRunnable;
                }

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }
