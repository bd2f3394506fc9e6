/*
 * Closes the order-exception alert by dismissing it only, leaving the activity open.
 */
package com.calrerio.smart_analysis_lite.fragments;

import android.content.DialogInterface;

class OrderExceptionCloseListener implements DialogInterface.OnClickListener {
    final OrderExceptionTask task;

    OrderExceptionCloseListener(OrderExceptionTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
