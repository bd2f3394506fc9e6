/*
 * Shows the generic microservice-error alert for an OrdersFragment, whose close button, through
 * MicroserviceErrorCloseListener, finishes the activity.
 */
package com.calrerio.smart_analysis_lite.fragments;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.smart_analysis_lite.R;

class MicroserviceErrorTask implements Runnable {
    final OrdersFragment fragment;

    MicroserviceErrorTask(OrdersFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // The please-wait dialog is not touched here, and nothing catches a failure while the
        // alert is built or shown.
        new AlertDialog.Builder(fragment.getActivity())
                .setTitle(fragment.getActivity().getResources().getString(R.string.analysis_back_title))
                .setMessage(fragment.getString(R.string.generic_connection_to_microservice_error))
                .setPositiveButton(fragment.getActivity().getResources().getString(R.string.dialog_close), new MicroserviceErrorCloseListener(this))
                .create()
                .show();
    }
}
