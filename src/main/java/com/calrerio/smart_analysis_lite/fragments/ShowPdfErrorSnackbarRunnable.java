/*
 * Shows a long Snackbar (duration 0 is LENGTH_LONG) over the fragment's container with the
 * pdf_error message in white text; PdfExportTask posts it through the fragment's main handler when
 * the export throws.
 */
package com.calrerio.smart_analysis_lite.fragments;

import android.graphics.Color;
import android.widget.TextView;

import com.calrerio.smart_analysis_lite.R;
import com.google.android.material.snackbar.Snackbar;

class ShowPdfErrorSnackbarRunnable implements Runnable {

    final PdfExportTask task;

    ShowPdfErrorSnackbarRunnable(PdfExportTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        Snackbar snackbar = Snackbar.make(task.fragment.containerLayout, task.fragment.getString(R.string.pdf_error), 0);
        TextView mainTextView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        mainTextView.setTextColor(Color.WHITE);
        snackbar.show();
    }
}
