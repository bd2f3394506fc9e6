package com.calrerio.smart_analysis_lite.fragments;

import android.view.View;
import android.widget.Toast;

import com.calrerio.smart_analysis_lite.R;
import app.analysis.FileLogger;

// Set offline mode
class OfflineModeRunnable implements Runnable {

    final OfflineModeTask task;

    OfflineModeRunnable(OfflineModeTask task) {
        this.task = task;
    }

    /**
     * Touches views and shows a Toast, so it must run on the main thread; requireActivity() throws
     * if the fragment is no longer attached.
     */
    @Override
    public void run() {
        // Show dedicated UI and inform the user the device is not connected
        task.fragment.offlineContainer.setVisibility(View.VISIBLE);
        task.fragment.deleteAllDataView.setVisibility(View.GONE);
        task.fragment.licensesTable.setVisibility(View.GONE);
        task.fragment.missingLicensesTable.setVisibility(View.GONE);
        task.fragment.cloudExpirationLayout.setVisibility(View.GONE);
        task.fragment.backupEnabledLayout.setVisibility(View.GONE);
        // Display a "Offline mode" notice
        task.fragment.licensesNotRetrievedView.setVisibility(View.VISIBLE);
        // Read the Gold state saved in the App Shared Preferences
        boolean goldEnabled = task.fragment.prefs.
                getBoolean(task.fragment.getString(R.string.is_gold_enabled_shared_pref), false);
        FileLogger.logDebug("AccountFragment", "TEST_IS_GOLD offline and in Shared Pref is Gold = " + goldEnabled);
        // A missing preference reads as false, so a device that never saved the Gold state gets
        // the non-Gold UI.
        if (goldEnabled) {
            // Configure Gold UI
            task.fragment.setGoldStatusVisible(true);
        } else {
            // Configure non-Gold UI
            task.fragment.setGoldStatusVisible(false);
        }
        // Remove the progress dialog if it's still showing
        if (task.fragment.loadingDialog.isShowing()) {
            // dismiss() can throw once the dialog's window is detached; catching it keeps the
            // Toast below from being skipped.
            try {
                task.fragment.loadingDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Inform the user that the device is not online
        Toast.makeText(task.fragment.requireActivity(), R.string.device_not_online, Toast.LENGTH_LONG).show();
    }
}
