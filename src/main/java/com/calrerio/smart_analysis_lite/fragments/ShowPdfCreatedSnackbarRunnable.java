/*
 * Shows a long Snackbar (duration 0 is LENGTH_LONG) over the fragment's container with the
 * pdf_created message in white text; PdfExportTask posts it through the fragment's main handler
 * after the PDF is saved.
 */
package com.calrerio.smart_analysis_lite.fragments;

import android.graphics.Color;
import android.widget.TextView;

import com.calrerio.smart_analysis_lite.R;
import com.google.android.material.snackbar.Snackbar;

class ShowPdfCreatedSnackbarRunnable implements Runnable {

    final PdfExportTask task;

    ShowPdfCreatedSnackbarRunnable(PdfExportTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        Snackbar snackbar = Snackbar.make(task.fragment.containerLayout, task.fragment.getString(R.string.pdf_created), 0);
        TextView mainTextView = snackbar.getView().findViewById(R.id.snackbar_text);
        mainTextView.setTextColor(Color.WHITE);
        snackbar.show();
    }
}
