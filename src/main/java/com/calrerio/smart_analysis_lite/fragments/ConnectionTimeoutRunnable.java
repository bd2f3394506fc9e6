/*
 * Reports a timed-out connection: it closes the fragment's loading dialog if it is showing, then
 * opens an alert whose close button ends the activity through ExitOnDismissListener, and then
 * reveals the licenses-not-retrieved view.
 */
package com.calrerio.smart_analysis_lite.fragments;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.smart_analysis_lite.R;

class ConnectionTimeoutRunnable implements Runnable {
    final AccountFragment fragment;

    ConnectionTimeoutRunnable(AccountFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // A failing dismiss is only printed, so the alert and the view update still run.
        if (fragment.loadingDialog.isShowing()) {
            try {
                fragment.loadingDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            (new AlertDialog.Builder(fragment.getActivity()))
                    .setTitle(fragment.getActivity().getResources().getString(R.string.analysis_back_title))
                    .setMessage(fragment.getString(R.string.connection_timeout))
                    .setPositiveButton(fragment.getActivity().getResources().getString(R.string.dialog_close), new ExitOnDismissListener(ConnectionTimeoutRunnable.this))
                    .create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This runs even when building or showing the alert threw, so the view is shown in every
        // case.
        fragment.licensesNotRetrievedView.setVisibility(View.VISIBLE);
    }
}
