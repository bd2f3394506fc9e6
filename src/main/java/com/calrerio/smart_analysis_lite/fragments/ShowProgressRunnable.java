/*
 * Shows the fragment's back arrow again, undoing HideBackArrowRunnable; PdfExportTask runs it on
 * the UI thread after a successful save.
 */
package com.calrerio.smart_analysis_lite.fragments;

import android.view.View;

class ShowProgressRunnable implements Runnable {

    final PdfExportTask task;

    ShowProgressRunnable(PdfExportTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.fragment.backArrow.setVisibility(View.VISIBLE);
    }
}
