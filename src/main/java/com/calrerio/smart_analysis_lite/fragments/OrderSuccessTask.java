/*
 * Finishes a successful order on the fragment held by the OrderSubmitListener. It resets the order
 * button label and notes, calls showOfflineState, closes the dialog it was given and thanks the
 * user with both a toast and an alert. It touches views, so it must run on the UI thread.
 */
package com.calrerio.smart_analysis_lite.fragments;

import android.app.Dialog;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.smart_analysis_lite.R;

class OrderSuccessTask implements Runnable {
    final OrderSubmitListener listener;
    final Dialog dialog;

    OrderSuccessTask(OrderSubmitListener listener, Dialog dialog) {
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        // The label becomes the size of selectedKits in parentheses; for example, three entries
        // give "(3)".
        listener.fragment.orderButton.setText("(" + listener.fragment.selectedKits.size() + ")");
        listener.fragment.notesInput.setText("");
        listener.fragment.showOfflineState();

        // The dialog passed in is closed only after the fragment's views have been reset.
        dialog.dismiss();

        // The same thanks text appears twice, briefly as a toast and then in the alert below.
        Toast.makeText(listener.fragment.getContext(), listener.fragment.getString(R.string.thanks_for_ordering), Toast.LENGTH_LONG).show();

        new AlertDialog.Builder(listener.fragment.getActivity())
                .setTitle(listener.fragment.getActivity().getResources().getString(R.string.analysis_back_title))
                .setMessage(listener.fragment.getString(R.string.thanks_for_ordering))
                .setPositiveButton(listener.fragment.getActivity().getResources().getString(R.string.dialog_close), new OrderSuccessCloseListener(this))
                .create()
                .show();
    }
}
