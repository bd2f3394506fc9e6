package com.calrerio.smart_analysis_lite.fragments;

/**
 * Posted to the main handler so that populateResults runs on the UI thread.
 */
class HistoryExperimentResultFragment$SetupViewsRunnable$ReloadResultsRunnable implements Runnable {

            final HistoryExperimentResultFragment$SetupViewsRunnable setupRunnable;

            HistoryExperimentResultFragment$SetupViewsRunnable$ReloadResultsRunnable(HistoryExperimentResultFragment$SetupViewsRunnable setupRunnable) {
                this.setupRunnable = setupRunnable;
            }

            @Override
            public void run() {
                setupRunnable.fragment.populateResults();
            }
        }
