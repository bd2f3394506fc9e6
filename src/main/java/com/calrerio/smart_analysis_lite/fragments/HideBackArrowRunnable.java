package com.calrerio.smart_analysis_lite.fragments;

import android.view.View;

/**
 * Hides the fragment's back arrow on the UI thread while the export runs.
 */
class HideBackArrowRunnable implements Runnable {

    final PdfExportTask PdfExportTask;

    HideBackArrowRunnable(PdfExportTask PdfExportTask) {
        this.PdfExportTask = PdfExportTask;
    }

    @Override
    public void run() {
        // Must run on the UI thread. GONE also frees the arrow's space in the layout.
        PdfExportTask.HistoryExperimentResultFragment.backArrow.setVisibility(View.GONE);
    }
}
