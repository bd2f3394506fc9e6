/*
 * Closes the timeout alert built by ConnectionTimeoutTask: it dismisses the dialog, then finishes
 * the activity that hosts the task's fragment.
 */
package com.calrerio.smart_analysis_lite.fragments;

import android.content.DialogInterface;

class TimeoutDialogCloseListener implements DialogInterface.OnClickListener {
    final ConnectionTimeoutTask task;

    TimeoutDialogCloseListener(ConnectionTimeoutTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        task.fragment.getActivity().finish();
    }
}
