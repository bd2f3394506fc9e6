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
        if (f.loadingDialog.isShowing()) {
            try {
                f.loadingDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Building or showing the alert can fail if the activity is gone. The failure is caught so
        // the progress view is still made visible afterwards.
        try {
            (new AlertDialog.Builder(f.getActivity()))
                    .setTitle(f.getActivity().getResources().getString(R.string.analysis_back_title))
                    .setMessage(f.getString(R.string.connection_timeout))
                    .setPositiveButton(f.getActivity().getResources().getString(R.string.dialog_close), new ExitOnDismissListener(ConnectionTimeoutRunnable.this))
                    .create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        f.licensesNotRetrievedView.setVisibility(View.VISIBLE);
    }
}
