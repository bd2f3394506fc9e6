package com.calrerio.smart_analysis_lite.fragments;

import android.view.View;

/**
 * Reloads the results on the UI thread and lays out the tables in single-column mode.
 */
class HistoryExperimentResultFragment$AbsorbanceCalculator$ResetResultViewsRunnable implements Runnable {

        final HistoryExperimentResultFragment.AbsorbanceCalculator absorbanceCalculator;

        HistoryExperimentResultFragment$AbsorbanceCalculator$ResetResultViewsRunnable(HistoryExperimentResultFragment.AbsorbanceCalculator absorbanceCalculator) {
            this.absorbanceCalculator = absorbanceCalculator;
        }

        @Override
        public void run() {

            // Results are populated before the tables are laid out, because the layout reads them.
            absorbanceCalculator.fragment.populateResults();
            absorbanceCalculator.fragment.layoutTopTable(1);
            absorbanceCalculator.fragment.applyColumnMode(1);
            absorbanceCalculator.fragment.layoutBottomTable(1);

            absorbanceCalculator.fragment.emptyText.setVisibility(View.GONE);
        }
    }
