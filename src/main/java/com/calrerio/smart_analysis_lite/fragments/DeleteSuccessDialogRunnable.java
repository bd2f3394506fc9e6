package com.calrerio.smart_analysis_lite.fragments;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.smart_analysis_lite.R;

class DeleteSuccessDialogRunnable implements Runnable {

    final ConfirmDeleteOkTouchListener okTouchListener;

    DeleteSuccessDialogRunnable(ConfirmDeleteOkTouchListener okTouchListener) {
        this.okTouchListener = okTouchListener;
    }

    @Override
    public void run() {
        // Display a success message
        AlertDialog.Builder builder = new AlertDialog.Builder(okTouchListener.clickListener.fragment.s());
        builder.h(R.string.ok_sending_delete_all_data_message);
        builder.n(okTouchListener.clickListener.fragment.getString(R.string.dialog_ok), new DeleteSuccessOkListener(this));
        AlertDialog dialog = builder.a();
        dialog.show();
    }
}
