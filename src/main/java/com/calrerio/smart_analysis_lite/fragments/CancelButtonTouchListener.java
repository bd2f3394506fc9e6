/*
 * Closes the share dialog when its cancel button is touched, after hiding the soft keyboard
 * through the hosting SuggestToAFriendActivity.
 */
package com.calrerio.smart_analysis_lite.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.calrerio.smart_analysis_lite.activities.SuggestToAFriendActivity;

import app.analysis.FileLogger;

class CancelButtonTouchListener implements View.OnTouchListener {
    final ShareButtonTouchListener shareButtonListener;
    final Button cancelButton;
    final Dialog dialog;

    CancelButtonTouchListener(ShareButtonTouchListener shareButtonListener, Button cancelButton, Dialog dialog) {
        this.shareButtonListener = shareButtonListener;
        this.cancelButton = cancelButton;
        this.dialog = dialog;
    }

    /**
     * This runs for every touch event, not only for a completed tap, so the first ACTION_DOWN
     * already hides the keyboard and closes the dialog. The cast assumes the fragment is hosted by
     * SuggestToAFriendActivity.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        ((SuggestToAFriendActivity) shareButtonListener.fragment.getActivity()).hideSoftKeyboard(cancelButton);
        // A failure while dismissing is logged and swallowed, so the touch is still reported as
        // handled.
        try {
            if(dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch(Exception e) {
            FileLogger.logError("SuggestToAFriendFragment", "An error occurred in dismissing the dialog");
        }
        // Returning true consumes every event, so the button's own click handling never runs.
        return true;
    }
}
