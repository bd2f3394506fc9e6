/*
 * A dialog button listener whose click does nothing beyond the dialog's own default handling; the
 * OrderSubmitListener it holds is never read.
 */
package com.calrerio.smart_analysis_lite.fragments;

import android.content.DialogInterface;

class NoOpDialogListener implements DialogInterface.OnClickListener {
    final OrderSubmitListener listener;

    NoOpDialogListener(OrderSubmitListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
