package com.calrerio.smart_analysis_lite.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.calrerio.smart_analysis_lite.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.analysis.FileLogger;

/**
 * Starts the result loading and wires up the instructions panel for the view shown.
 */
class HistoryExperimentResultFragment$SetupViewsRunnable implements  Runnable {

        final HistoryExperimentResultFragment fragment;
        final View view;

        HistoryExperimentResultFragment$SetupViewsRunnable(HistoryExperimentResultFragment fragment, View view)
        {
            this.fragment = fragment;
            this.view = view;
        }

        private void updateResultViews() {
            fragment.emptyText.setVisibility(View.GONE);

            fragment.layoutTopTable(1);
            fragment.applyColumnMode(1);
            fragment.layoutBottomTable(1);
        }

        // reloads the results and then refreshes the result tables on the main thread
        private void computeResultsInBackground() {
            try {
                // Only the posting sits inside the try, so errors thrown later inside
                // populateResults are not caught here.
                fragment.mainHandler.post(new HistoryExperimentResultFragment$SetupViewsRunnable$ReloadResultsRunnable(this));
            } catch (Exception e ){
                FileLogger.logError(HistoryExperimentResultFragment.logTag, "An error occurred while parsing final results. So everything is re-computed. ERROR: " + e.getMessage());
            }
            // call the layout update
            fragment.mainHandler.post(() -> updateResultViews());
        }
        @Override
        public void run() {

            // A non-empty cloudId takes the single-thread executor path. Calling shutdown right
            // away still lets the one submitted task finish.
            if (!"".equals(fragment.cloudId)) {
                ExecutorService executorService = Executors.newSingleThreadExecutor();
                executorService.execute(() -> computeResultsInBackground());
                executorService.shutdown();
            } else {
                // The constructor call alone starts the calculation, and its result is discarded.
                fragment.new AbsorbanceCalculator();
            }

            fragment.bottomLayout = (LinearLayout)view.findViewById(R.id.srtDescription);
            fragment.backButton = (Button)view.findViewById(R.id.displaySRTInstructionsButton);
            // The panel and its listener are only enabled when a QR value is present. Otherwise
            // bottomLayout stays as the layout defined it.
            if (!"".equals(fragment.smartRingTestQr)) {
                fragment.bottomLayout.setVisibility(View.VISIBLE);
                fragment.backButton.setOnTouchListener(new HistoryExperimentResultFragment$SetupViewsRunnable$InstructionsTouchListener(this));
            }
        }
    }
