package com.calrerio.smart_analysis_lite.fragments;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.smart_analysis_lite.R;

/**
 * On a connection timeout this closes the progress dialog and shows a single-button alert that
 * exits the activity.
 */
class ConnectionTimeoutRunnable implements Runnable {
    final AccountFragment f;

    ConnectionTimeoutRunnable(AccountFragment f) {
        this.f = f;
    }

    @Override
    public void run() {
        if (f.progressDialog.isShowing()) {
            try {
                f.progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Building or showing the alert can fail if the activity is gone. The failure is caught so
        // the progress view is still made visible afterwards.
        try {
            (new AlertDialog.Builder(f.getActivity()))
                    .q(f.getActivity().getResources().getString(R.string.analysis_back_title))
                    .i(f.getString(R.string.connection_timeout))
                    .n(f.getActivity().getResources().getString(R.string.dialog_close), new ExitOnDismissListener(ConnectionTimeoutRunnable.this))
                    .a().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        f.progressView.setVisibility(View.VISIBLE);
    }
}
