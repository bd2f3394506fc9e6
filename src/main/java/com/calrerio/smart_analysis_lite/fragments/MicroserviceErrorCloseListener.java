/*
 * Closes the alert built by MicroserviceErrorTask: it dismisses the dialog, then finishes the
 * activity that hosts the task's fragment.
 */
package com.calrerio.smart_analysis_lite.fragments;

import android.content.DialogInterface;

class MicroserviceErrorCloseListener implements DialogInterface.OnClickListener {
    final MicroserviceErrorTask task;

    MicroserviceErrorCloseListener(MicroserviceErrorTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        task.fragment.getActivity().finish();
    }
}
