/*
 * Hides the fragment's back arrow; PdfExportTask runs it on the UI thread before it starts
 * building the PDF.
 */
package com.calrerio.smart_analysis_lite.fragments;

import android.view.View;

class HideBackArrowRunnable implements Runnable {

    final PdfExportTask task;

    HideBackArrowRunnable(PdfExportTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.fragment.backArrow.setVisibility(View.GONE);
    }
}
