/*
 * Shows the generic microservice-error alert for an OrdersFragment, whose close button, through
 * MicroserviceErrorFinishListener, finishes the activity.
 */
package com.calrerio.smart_analysis_lite.fragments;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.smart_analysis_lite.R;

class MicroserviceErrorDialogTask implements Runnable {
    final OrdersFragment fragment;

    MicroserviceErrorDialogTask(OrdersFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // Unlike ConnectionErrorTask, this leaves the please-wait dialog alone and has no try
        // block, so a build failure goes to whatever runs the task.
        new AlertDialog.Builder(fragment.getActivity())
                .setTitle(fragment.getActivity().getResources().getString(R.string.analysis_back_title))
                .setMessage(fragment.getString(R.string.generic_connection_to_microservice_error))
                .setPositiveButton(fragment.getActivity().getResources().getString(R.string.dialog_close), new MicroserviceErrorFinishListener(this))
                .create()
                .show();
    }
}
