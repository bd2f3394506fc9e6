/*
 * Positive-button handler for the license error dialog: it dismisses the dialog, then finishes the
 * activity that hosts the task's fragment, so the screen closes.
 */
package com.calrerio.smart_analysis_lite.fragments;

import android.content.DialogInterface;

class DismissAndExitListener implements DialogInterface.OnClickListener {
    final LicenseErrorTask task;

    DismissAndExitListener(LicenseErrorTask licenseErrorTask)
    {
        task = licenseErrorTask;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
        task.fragment.getActivity().finish();
    }
}
