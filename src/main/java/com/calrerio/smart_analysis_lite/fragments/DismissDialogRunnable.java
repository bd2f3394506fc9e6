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
        if (f.progressDialog.isShowing()) {
            // A dismiss failure is ignored so the visibility change still happens.
            try {
                f.progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        f.progressView.setVisibility(View.VISIBLE);
    }
}
