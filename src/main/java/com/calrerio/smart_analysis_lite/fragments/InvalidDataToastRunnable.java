/*
 * Shows a long toast with the invalid-data text. ShareSubmitTouchListener posts it to the main
 * thread when the name or email is empty, or when the email fails AppConstants.isValidEmail.
 */
package com.calrerio.smart_analysis_lite.fragments;

import android.widget.Toast;

import com.calrerio.smart_analysis_lite.R;

class InvalidDataToastRunnable implements Runnable {
    final ShareSubmitTouchListener submitListener;

    InvalidDataToastRunnable(ShareSubmitTouchListener submitListener) {
        this.submitListener = submitListener;
    }

    @Override
    public void run() {
        Toast.makeText(submitListener.shareButtonListener.fragment.getContext(), submitListener.shareButtonListener.fragment.getString(R.string.sharing_invalid_data), Toast.LENGTH_LONG).show();
    }
}
