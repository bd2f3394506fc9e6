package com.calrerio.smart_analysis_lite.fragments;

import android.content.DialogInterface;

/**
 * Closes the hosting activity when the dialog button is pressed. getActivity() must still be
 * non-null at that point.
 */
class HistoryExperimentResultFragment$AbsorbanceCalculator$FinishActivityClickListener implements DialogInterface.OnClickListener {

        final HistoryExperimentResultFragment.AbsorbanceCalculator absorbanceCalculator;

        HistoryExperimentResultFragment$AbsorbanceCalculator$FinishActivityClickListener(HistoryExperimentResultFragment.AbsorbanceCalculator absorbanceCalculator) {
            this.absorbanceCalculator = absorbanceCalculator;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            absorbanceCalculator.fragment.getActivity().finish();
        }
    }
