/*
 * Handles a connection timeout on the main thread. It closes the loading dialog if it is showing,
 * then shows a titled alert whose Close button finishes the host activity through
 * TimeoutDialogFinishListener.
 */
package com.calrerio.smart_analysis_lite.fragments;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.smart_analysis_lite.R;

class TimeoutDialogRunnable implements Runnable {

    final AccountFragment fragment;

    TimeoutDialogRunnable(AccountFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // Ensure that the progress dialog is dismissed
        if (fragment.loadingDialog.isShowing()) {
            try {
                fragment.loadingDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Inform the user of the time-out and prompt him
        // to acknowledge or dismiss the message
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.requireActivity());
        builder.setTitle(fragment.requireActivity().getResources().getString(R.string.analysis_back_title));
        builder.setMessage(fragment.getString(R.string.connection_timeout));
        builder.setPositiveButton(fragment.requireActivity().getResources().getString(R.string.dialog_close),
                new TimeoutDialogFinishListener(this));
        // Unlike TimeoutErrorRunnable and SmartRingTimeoutRunnable, this leaves the
        // connection-error view as it is.
        AlertDialog timeout_dialog = builder.create();
        timeout_dialog.show();
    }
}
