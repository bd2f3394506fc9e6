package com.calrerio.smart_analysis_lite.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import androidx.fragment.app.Fragment;

import com.calrerio.smart_analysis_lite.R;
import com.calrerio.smart_analysis_lite.activities.HistoryExperimentResultActivity;
import com.calrerio.smart_analysis_lite.utils.TouchyWebView;
import java.util.ArrayList;

import app.analysis.AppConstants;
import app.analysis.FileLogger;
import callbacks.ResultCallback;

/**
 * Shows a stored experiment result in a web view and offers export, cloud upload and PDF printing
 * from it; result callbacks arrive through ResultCallback.
 */
public class HistoryExperimentResultFragment extends Fragment implements ResultCallback {
    static String logTag = "HistoryExperimentResFrg";
    Handler mainHandler = new Handler(Looper.getMainLooper());
    private TouchyWebView webView;

    ArrayList<String> lightnessValues = new ArrayList<>();

    GestureDetector gestureDetector;

    private ProgressDialog progressDialog3;

    private int currentPage = 1;

    String exportPath;

    /**
     * Builds a non-cancelable export dialog with cancel, CSV and spreadsheet choices; the only way
     * out is one of these buttons.
     */
    private void showExportDialog() {
        final Dialog dialog = new Dialog(s());
        dialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);

        dialog.setContentView(R.layout.export_dialog);
        dialog.setCancelable(false);

        final Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
        final Button csvButton = (Button) dialog.findViewById(R.id.csvButton);
        final Button excelButton = (Button) dialog.findViewById(R.id.excelButton);

        // Each button is tinted while pressed; a tap recognised by the gesture detector runs its action.
        cancelButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Button b = (Button) v;
                        b.getBackground().setColorFilter(AppConstants.BUTTON_PRESS_COLOR, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        Button b = (Button) v;
                        b.getBackground().clearColorFilter();
                        b.invalidate();
                        break;
                }

                // The detector decides whether this event sequence is a tap; the press tint above
                // is applied regardless, so a drag off the button shows feedback without running
                // the action.
                if (gestureDetector.onTouchEvent(event)) {
                    ((HistoryExperimentResultActivity) s()).hideSoftKeyboard(cancelButton);
                    // Dismissing is guarded and wrapped because the dialog may already be gone or
                    // its window detached by the time the tap is recognised.
                    if (dialog.isShowing()) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            FileLogger.logError(logTag, "Error dismissing Dialog");
                        }
                    }
                }
                // Consuming every event keeps the button's own click handling from also firing, so
                // the detector is the only path to the action.
                return true;
            }
        });

        csvButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Button b = (Button) v;
                        b.getBackground().setColorFilter(AppConstants.BUTTON_PRESS_COLOR, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        Button b = (Button) v;
                        b.getBackground().clearColorFilter();
                        b.invalidate();
                        break;
                }

                // The export starts before the dialog is dismissed, so it runs while the dialog is
                // still showing.
                if (gestureDetector.onTouchEvent(event)) {
                    exportCsv();
                    if (dialog.isShowing()) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            FileLogger.logError(logTag, "Error dismissing Dialog");
                        }
                    }
                }
                return true;
            }
        });

        excelButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Button b = (Button) v;
                        b.getBackground().setColorFilter(AppConstants.BUTTON_PRESS_COLOR, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        Button b = (Button) v;
                        b.getBackground().clearColorFilter();
                        b.invalidate();
                        break;
                }

                if (gestureDetector.onTouchEvent(event)) {
                    exportResults();
                    if (dialog.isShowing()) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            FileLogger.logError(logTag, "Error dismissing Dialog");
                        }
                    }
                }
                return true;
            }
        });

        dialog.setCancelable(false);
        // Showing can throw if the host window is no longer valid; the failure is logged and no
        // dialog appears.
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.logError(logTag, "Error showing AlertDialog.");
        }
    }

    private void postToWebView() {
        // Posting defers the upload until the web view's queue runs, after any pending layout or
        // loading work queued before it.
        webView.post(() -> startCloudUpload());
    }

    /**
     * Puts up a blocking progress dialog on the main thread, then queues PDF printing on the web
     * view.
     */
    private void showProgressAndRefresh() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // A new dialog is created on each call and the field keeps only the latest, so
                    // whoever dismisses it must use this field after this runnable has run.
                    progressDialog3 = new ProgressDialog(s(), R.style.Theme_CustomProgressDialog);
                    progressDialog3.setMessage(Z(R.string.please_wait));
                    progressDialog3.setIndeterminate(true);
                    progressDialog3.setCancelable(false);
                    progressDialog3.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Both posts target the main thread, so the progress dialog is normally queued ahead of
        // printing, though the two queues are not strictly ordered against each other.
        webView.post(() -> printToPdf());
    }
}
