/*
 * Handles a failed order submission. It logs the status code and message to the file log, then
 * shows the generic microservice-error alert through the fragment held by the OrderSubmitListener.
 * The alert's close button, through OrderErrorCloseListener, only dismisses it.
 */
package com.calrerio.smart_analysis_lite.fragments;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.smart_analysis_lite.R;

import app.analysis.FileLogger;

class OrderErrorTask implements Runnable {
    final OrderSubmitListener listener;
    final int statusCode;
    final String message;

    OrderErrorTask(OrderSubmitListener listener, int statusCode, String message) {
        this.listener = listener;
        this.statusCode = statusCode;
        this.message = message;
    }

    @Override
    public void run() {
        String err = message;
        // For status 422 the logged text becomes the generic error string; other codes keep the
        // message as passed. For example, 500 logs "500 : " followed by that message.
        if (statusCode == 422) {
            err = listener.fragment.getString(R.string.error);
        }
        FileLogger.logError("OrdersFragment", "TEST_LICENSES ERROR sending the order: " + statusCode + " : " + err);
        // The user sees the same generic text whatever the status code; the code and message reach
        // only the log.
        new AlertDialog.Builder(listener.fragment.getActivity())
                .setTitle(listener.fragment.getActivity().getResources().getString(R.string.analysis_back_title))
                .setMessage(listener.fragment.getString(R.string.generic_connection_to_microservice_error))
                .setPositiveButton(listener.fragment.getActivity().getResources().getString(R.string.dialog_close), new OrderErrorCloseListener(this))
                .create()
                .show();
    }
}
