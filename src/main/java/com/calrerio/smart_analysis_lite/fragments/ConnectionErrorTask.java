/*
 * Shows the connection-error alert for an OrdersFragment. It first closes the fragment's
 * please-wait dialog, then builds an alert whose close button, through
 * ConnectionErrorCloseListener, finishes the activity. It builds dialogs, so it must run on the UI
 * thread.
 */
package com.calrerio.smart_analysis_lite.fragments;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.smart_analysis_lite.R;

class ConnectionErrorTask implements Runnable {
    final OrdersFragment fragment;

    ConnectionErrorTask(OrdersFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // The wait dialog is closed before the alert appears, and a failed dismiss is only
        // printed, so the alert is still attempted.
        if (fragment.pleaseWaitDialog.isShowing()) {
            try {
                fragment.pleaseWaitDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Any failure while building or showing the alert, such as getActivity() returning null,
        // is printed and swallowed.
        try {
            new AlertDialog.Builder(fragment.getActivity())
                    .setTitle(fragment.getActivity().getResources().getString(R.string.analysis_back_title))
                    .setMessage(fragment.getString(R.string.generic_connection_to_microservice_error))
                    .setPositiveButton(fragment.getActivity().getResources().getString(R.string.dialog_close), new ConnectionErrorCloseListener(this))
                    .create()
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
