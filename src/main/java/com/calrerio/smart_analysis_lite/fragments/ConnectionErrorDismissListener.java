/*
 * Close-button handler for the connection-error alert. It dismisses the dialog and never reads the
 * ConnectionErrorDialogRunnable it keeps.
 */
package com.calrerio.smart_analysis_lite.fragments;

import android.content.DialogInterface;

class ConnectionErrorDismissListener implements DialogInterface.OnClickListener {
    final ConnectionErrorDialogRunnable connectionErrorRunnable;

    ConnectionErrorDismissListener(ConnectionErrorDialogRunnable connectionErrorRunnable) {
        this.connectionErrorRunnable = connectionErrorRunnable;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
