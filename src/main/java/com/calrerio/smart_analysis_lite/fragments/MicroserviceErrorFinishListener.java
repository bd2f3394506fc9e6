/*
 * Closes the alert built by MicroserviceErrorDialogTask: it dismisses the dialog, then finishes
 * the activity that hosts the task's fragment.
 */
package com.calrerio.smart_analysis_lite.fragments;

import android.content.DialogInterface;

class MicroserviceErrorFinishListener implements DialogInterface.OnClickListener {
    final MicroserviceErrorDialogTask task;

    MicroserviceErrorFinishListener(MicroserviceErrorDialogTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        task.fragment.getActivity().finish();
    }
}
