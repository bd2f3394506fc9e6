/*
 * Closes the order-success alert by dismissing it only, leaving the orders screen open.
 */
package com.calrerio.smart_analysis_lite.fragments;

import android.content.DialogInterface;

class OrderSuccessCloseListener implements DialogInterface.OnClickListener {
    final OrderSuccessTask task;

    OrderSuccessCloseListener(OrderSuccessTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
