/*
 * Shows an alert for an exception thrown while sending an order, using the fragment held by the
 * OrderSubmitListener; its close button, through OrderExceptionCloseListener, only dismisses it.
 */
package com.calrerio.smart_analysis_lite.fragments;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.smart_analysis_lite.R;

class OrderExceptionTask implements Runnable {
    final OrderSubmitListener listener;
    final Exception exception;

    OrderExceptionTask(OrderSubmitListener listener, Exception exception) {
        this.listener = listener;
        this.exception = exception;
    }

    @Override
    public void run() {
        // The message is the error string, a colon and the exception's message; a null message
        // shows as the text null.
        new AlertDialog.Builder(listener.fragment.getActivity())
                .setTitle(listener.fragment.getActivity().getResources().getString(R.string.analysis_back_title))
                .setMessage(listener.fragment.getString(R.string.error) + ": " + exception.getMessage())
                .setPositiveButton(listener.fragment.getActivity().getResources().getString(R.string.dialog_close), new OrderExceptionCloseListener(this))
                .create()
                .show();
    }
}
