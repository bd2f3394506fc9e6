/*
 * Handles touches on the fragment's share button. It tints the button while it is pressed, and
 * when the fragment's gesture detector reports an event as consumed, it builds and shows the share
 * dialog. The dialog's OK and cancel buttons get a ShareSubmitTouchListener and a
 * CancelButtonTouchListener. Both reach back to the fragment through this listener's fragment
 * field.
 */
package com.calrerio.smart_analysis_lite.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.PorterDuff;
import android.text.InputFilter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.calrerio.smart_analysis_lite.R;

import app.analysis.AppConstants;

class ShareButtonTouchListener implements View.OnTouchListener {
    final SuggestToAFriendFragment fragment;

    ShareButtonTouchListener(SuggestToAFriendFragment fragment) {
        this.fragment = fragment;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // The tint is added on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL, so a
        // cancelled press also loses the tint.
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                Button bttn = (Button) view;
                bttn.getBackground().setColorFilter(AppConstants.buttonColorFilter, PorterDuff.Mode.SRC_ATOP);
                view.invalidate();
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                Button bttn = (Button) view;
                bttn.getBackground().clearColorFilter();
                bttn.invalidate();
                break;
            }
        }

        // The tint handling above runs for every event, but a new dialog is built only for the
        // events the detector accepts.
        if(fragment.gestureDetector.onTouchEvent(motionEvent)) {
            final Dialog dialog = new Dialog(fragment.getActivity());
            dialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
            dialog.setContentView(R.layout.share_smart_analysis_dialog);

            // Not cancelable, so back presses and outside touches do not close it. Only the cancel
            // button or a status-200 share dismisses it.
            dialog.setCancelable(false);

            Button okButton = (Button) dialog.findViewById(R.id.okButton);
            Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
            EditText nameEditText = (EditText) dialog.findViewById(R.id.nameEditText);
            EditText emailEditText = (EditText) dialog.findViewById(R.id.emailEditText);

            // Each field gets its own filter instance from AppConstants.createInputFilter, and
            // setFilters replaces any filters set in the layout.
            nameEditText.setFilters(new InputFilter[]{AppConstants.createInputFilter()});
            emailEditText.setFilters(new InputFilter[]{AppConstants.createInputFilter()});

            okButton.setOnTouchListener(new ShareSubmitTouchListener(this, okButton, nameEditText, emailEditText, dialog));
            cancelButton.setOnTouchListener(new CancelButtonTouchListener(this, cancelButton, dialog));

            dialog.show();
        }
        // Returning true consumes every event, so the button's own click handling does not run.
        return true;
    }
}
