/*
 * Closes the connection-error alert built by ConnectionErrorTask: it dismisses the dialog, then
 * finishes the activity that hosts the task's fragment.
 */
package com.calrerio.smart_analysis_lite.fragments;

import android.content.DialogInterface;

class ConnectionErrorCloseListener implements DialogInterface.OnClickListener {
    final ConnectionErrorTask task;

    ConnectionErrorCloseListener(ConnectionErrorTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Finishing the activity leaves the orders screen entirely, so after this error the user
        // cannot stay and retry here.
        task.fragment.getActivity().finish();
    }
}
