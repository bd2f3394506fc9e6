/*
 * Shows a long thanks toast on the main thread. ShareSubmitTouchListener posts it after the share
 * request returns status 200.
 */
package com.calrerio.smart_analysis_lite.fragments;

import android.widget.Toast;

import com.calrerio.smart_analysis_lite.R;

class ThanksToastRunnable implements Runnable {
    final ShareSubmitTouchListener submitListener;

    ThanksToastRunnable(ShareSubmitTouchListener submitListener) {
        this.submitListener = submitListener;
    }

    @Override
    public void run() {
        Toast.makeText(submitListener.shareButtonListener.fragment.getContext(), submitListener.shareButtonListener.fragment.getString(R.string.thanks_for_sharing), Toast.LENGTH_LONG).show();
    }
}
