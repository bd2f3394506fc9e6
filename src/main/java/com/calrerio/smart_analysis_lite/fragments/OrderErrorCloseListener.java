/*
 * Closes the order-error alert by dismissing it only, so the user stays on the orders screen to
 * try again.
 */
package com.calrerio.smart_analysis_lite.fragments;

import android.content.DialogInterface;

class OrderErrorCloseListener implements DialogInterface.OnClickListener {
    final OrderErrorTask task;

    OrderErrorCloseListener(OrderErrorTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
