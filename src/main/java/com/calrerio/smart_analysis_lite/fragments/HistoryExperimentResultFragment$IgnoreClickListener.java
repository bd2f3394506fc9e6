package com.calrerio.smart_analysis_lite.fragments;

import android.content.DialogInterface;

/**
 * Dialog button handler with no action. Pressing it only dismisses the dialog.
 */
class HistoryExperimentResultFragment$IgnoreClickListener implements DialogInterface.OnClickListener {

        final HistoryExperimentResultFragment fragment;

        HistoryExperimentResultFragment$IgnoreClickListener(HistoryExperimentResultFragment fragment) {
            this.fragment = fragment;
        }

        //Do nothing
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }

    }
