/*
 * Handles the close button of the timeout alert: it dismisses the dialog and finishes the
 * fragment's activity, reaching the fragment through the runnable's field.
 */
package com.calrerio.smart_analysis_lite.fragments;

import android.content.DialogInterface;

class ExitOnDismissListener implements DialogInterface.OnClickListener {
    final ConnectionTimeoutRunnable timeoutRunnable;

    ExitOnDismissListener(ConnectionTimeoutRunnable timeoutRunnable) {
        this.timeoutRunnable = timeoutRunnable;
    }

    @Override
    public void onClick(DialogInterface dlg, int i) {
        dlg.dismiss();
        timeoutRunnable.fragment.getActivity().finish();
    }
}
