package com.calrerio.smart_analysis_lite.fragments;

import android.app.Dialog;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import app.analysis.AppConstants;

/**
 * Close-button listener that tints the button while pressed and dismisses the dialog once the
 * gesture detector recognises the gesture.
 */
class HistoryExperimentResultFragment$DismissTouchListener implements View.OnTouchListener {

        final HistoryExperimentResultFragment fragment;
        final Dialog dialog;

        HistoryExperimentResultFragment$DismissTouchListener(HistoryExperimentResultFragment fragment, Dialog dialog) {
            this.fragment = fragment;
            this.dialog = dialog;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Button b = (Button) v;
                    b.getBackground().setColorFilter(AppConstants.PRESSED_COLOR, PorterDuff.Mode.SRC_ATOP);
                    v.invalidate();
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    b = (Button) v;
                    b.getBackground().clearColorFilter();
                    b.invalidate();
                    break;
            }

            if (fragment.gestureDetector.onTouchEvent(event)) {
                dialog.dismiss();
            }
            // Returning true keeps the whole gesture on this view, so the detector receives the
            // later UP events it needs.
            return true;
        }
    }
