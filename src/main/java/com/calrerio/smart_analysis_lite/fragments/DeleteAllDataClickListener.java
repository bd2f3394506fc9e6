package com.calrerio.smart_analysis_lite.fragments;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.calrerio.smart_analysis_lite.R;
import app.analysis.AesCrypto;
import app.analysis.AppConstants;

// Handle "Delete all data" request from user
class DeleteAllDataClickListener implements View.OnClickListener { // Ask_For_Confirmation
    /**
     * Entry point for "Delete all data". Nothing is sent in demo mode, and while offline only a
     * toast is shown.
     */
    final AccountFragment fragment;

    DeleteAllDataClickListener(AccountFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (!AppConstants.demoMode) {
            // AesCrypto.flagSet is read as the online flag, the same way OnlineStatusRunnable
            // reads it.
            if (AesCrypto.flagSet) {
                // The device is online so prompt the user to
                // confirm the request to delete all his data
                Dialog dialog = new Dialog(fragment.requireActivity());
                dialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                dialog.setContentView(R.layout.confirm_request_delete_all_data_dialog);
                // Not cancelable, so back and outside touches are ignored. The dialog closes only
                // through OK or Cancel.
                dialog.setCancelable(false);

                Button okButton = dialog.findViewById(R.id.okButton);
                Button cancelButton = dialog.findViewById(R.id.cancelButton);

                // Touch listeners rather than click listeners are used so the buttons can tint on
                // press and detect taps through the fragment's gesture detector.
                okButton.setOnTouchListener(new ConfirmDeleteOkTouchListener(this, dialog));
                cancelButton.setOnTouchListener(new ConfirmDeleteCancelTouchListener(this, dialog));

                dialog.show();
            } else {
                // Inform the user that the device is not online
                Toast.makeText(fragment.requireActivity(), R.string.device_not_online, Toast.LENGTH_SHORT).show();
            }
        } else {
            // Display a toast to inform the user that this feature
            // is not available in demo mode
            Toast.makeText(fragment.requireActivity(), R.string.not_available_in_demo_mode, Toast.LENGTH_SHORT).show();
        }
    }
}
