package com.calrerio.smart_analysis_lite.fragments;

import android.view.View;

/**
 * Shows the back arrow again on the UI thread, only after a successful export.
 */
class ShowProgressRunnable implements Runnable {

    final PdfExportTask PdfExportTask;

    ShowProgressRunnable(PdfExportTask PdfExportTask) {
        this.PdfExportTask = PdfExportTask;
    }

    @Override
    public void run() {
        PdfExportTask.HistoryExperimentResultFragment.backArrow.setVisibility(View.VISIBLE);
    }
}
