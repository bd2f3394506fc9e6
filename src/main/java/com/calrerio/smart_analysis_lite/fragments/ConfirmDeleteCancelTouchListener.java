/*
 * Handles touches on the Cancel button of the delete-all-data confirmation dialog. It tints the
 * button while pressed, and when the fragment's gesture detector reports a tap it dismisses the
 * dialog without sending any request.
 */
package com.calrerio.smart_analysis_lite.fragments;

import android.app.Dialog;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import app.analysis.AppConstants;
import app.analysis.FileLogger;

class ConfirmDeleteCancelTouchListener implements View.OnTouchListener { // Cancel selected

    final DeleteAllDataClickListener clickListener;
    final Dialog dialog;

    ConfirmDeleteCancelTouchListener(DeleteAllDataClickListener clickListener, Dialog dialog) {
        this.clickListener = clickListener;
        this.dialog = dialog;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The tint is set on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL, so the button
        // gets its normal look back whether the touch ends or is cancelled.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                ((Button) v).getBackground().setColorFilter(AppConstants.highlightColor, PorterDuff.Mode.SRC_ATOP);
                v.invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                Button view = (Button) v;
                view.getBackground().clearColorFilter();
                view.invalidate();
                break;
            }
        }
        // Every event goes to the fragment's shared gesture detector, and only a true result
        // closes the dialog; a failed dismiss is printed and logged.
        if (clickListener.fragment.gestureDetector.onTouchEvent(event)) {
            // Tap confirmed: close the confirmation dialog
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
                FileLogger.logError("AccountFragment", "Error dismissing Dialog");
            }
        }
        // Returning true keeps the rest of the gesture's events coming to this listener.
        return true; // The listener has consumed the event
    }
}
