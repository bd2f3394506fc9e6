/*
 * Shows a generic connection-error alert. ShareSubmitTouchListener posts it to the main thread
 * when the share request throws, and the title, message and close-button label come from the
 * fragment's resources.
 */
package com.calrerio.smart_analysis_lite.fragments;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.smart_analysis_lite.R;

class ConnectionErrorDialogRunnable implements Runnable {
    final ShareSubmitTouchListener submitListener;

    ConnectionErrorDialogRunnable(ShareSubmitTouchListener submitListener) {
        this.submitListener = submitListener;
    }

    /**
     * Must run on the main thread because it builds and shows an AlertDialog. Its close button
     * gets a ConnectionErrorDismissListener, which only dismisses the dialog.
     */
    @Override
    public void run() {
        // The connection failed.
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(submitListener.shareButtonListener.fragment.getActivity());
        alertBuilder.setTitle(submitListener.shareButtonListener.fragment.getActivity().getResources().getString(R.string.analysis_back_title))
                .setMessage(submitListener.shareButtonListener.fragment.getString(R.string.generic_connection_to_microservice_error))
                .setPositiveButton(submitListener.shareButtonListener.fragment.getActivity().getResources().getString(R.string.dialog_close),
                        new ConnectionErrorDismissListener(this));
        AlertDialog alert = alertBuilder.create();
        alert.show();
    }
}
