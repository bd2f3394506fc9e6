package com.calrerio.smart_analysis_lite.fragments;

import android.view.View;

/**
 * Hides the progress view.
 */
class HideProgressRunnable implements Runnable {
    final AccountFragment f;

    HideProgressRunnable(AccountFragment f) {
        this.f = f;
    }

    @Override
    public void run() {
        // This must run on the UI thread because it changes view visibility.
        f.licensesNotRetrievedView.setVisibility(View.GONE);
    }
}
