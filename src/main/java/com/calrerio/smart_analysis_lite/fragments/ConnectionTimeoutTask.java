/*
 * Reports a connection timeout on an OrdersFragment. It closes the please-wait dialog if it is
 * showing, then shows an alert whose close button, through TimeoutDialogCloseListener, finishes
 * the activity.
 */
package com.calrerio.smart_analysis_lite.fragments;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.smart_analysis_lite.R;

class ConnectionTimeoutTask implements Runnable {
    final OrdersFragment fragment;

    ConnectionTimeoutTask(OrdersFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment.pleaseWaitDialog.isShowing()) {
            try {
                fragment.pleaseWaitDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // This build has no try block, so an exception here goes to whatever runs the task.
        new AlertDialog.Builder(fragment.getActivity())
                .setTitle(fragment.getActivity().getResources().getString(R.string.analysis_back_title))
                .setMessage(fragment.getString(R.string.connection_timeout))
                .setPositiveButton(fragment.getActivity().getResources().getString(R.string.dialog_close), new TimeoutDialogCloseListener(this))
                .create()
                .show();
    }
}
