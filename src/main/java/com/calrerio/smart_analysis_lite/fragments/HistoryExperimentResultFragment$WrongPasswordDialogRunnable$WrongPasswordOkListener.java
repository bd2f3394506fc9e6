package com.calrerio.smart_analysis_lite.fragments;

import android.content.DialogInterface;

/**
 * Positive-button handler for the changed-password warning. Its click does nothing beyond the
 * dialog's default dismissal.
 */
class HistoryExperimentResultFragment$WrongPasswordDialogRunnable$WrongPasswordOkListener implements DialogInterface.OnClickListener{

            final HistoryExperimentResultFragment$WrongPasswordDialogRunnable dialogRunnable;

            HistoryExperimentResultFragment$WrongPasswordDialogRunnable$WrongPasswordOkListener(HistoryExperimentResultFragment$WrongPasswordDialogRunnable dialogRunnable) {
                this.dialogRunnable = dialogRunnable;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }
