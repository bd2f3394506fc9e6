package com.calrerio.smart_analysis_lite.fragments;

import android.view.View;

/**
 * Closes the progress dialog if it is showing, then makes the progress view visible.
 */
class DismissDialogRunnable implements Runnable {
    final AccountFragment f;

    DismissDialogRunnable(AccountFragment f) {
        this.f = f;
    }

    @Override
    public void run() {
        if (f.loadingDialog.isShowing()) {
            // A dismiss failure is ignored so the visibility change still happens.
            try {
                f.loadingDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        f.licensesNotRetrievedView.setVisibility(View.VISIBLE);
    }
}
