package com.calrerio.smart_analysis_lite.fragments;

import android.view.View;
import android.widget.Toast;

import com.calrerio.smart_analysis_lite.R;
import app.analysis.FileLogger;

// Set offline mode
class OfflineModeRunnable implements Runnable {

    /**
     * Switches the Account screen to offline mode using the fragment reached through the task.
     */
    final OfflineModeTask task;

    OfflineModeRunnable(OfflineModeTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Show dedicated UI and inform the user the device is not connected
        task.f.offlineContainer.setVisibility(View.VISIBLE);
        // Every section filled from server data is hidden so nothing stale stays visible while
        // offline.
        task.f.deleteAllDataView.setVisibility(View.GONE);
        task.f.licensesTable.setVisibility(View.GONE);
        task.f.missingLicensesTable.setVisibility(View.GONE);
        task.f.cloudExpirationLayout.setVisibility(View.GONE);
        task.f.backupEnabledLayout.setVisibility(View.GONE);
        // Display a "Offline mode" notice
        task.f.licensesNotRetrievedView.setVisibility(View.VISIBLE);
        // Read the Gold state saved in the App Shared Preferences
        boolean goldEnabled = task.f.prefs.
                getBoolean(task.f.getString(R.string.is_gold_enabled_shared_pref), false);
        // Without a connection, the Gold state comes from the last value saved in preferences. It
        // is false if none was ever saved.
        FileLogger.logDebug("AccountFragment", "TEST_IS_GOLD offline and in Shared Pref is Gold = " + goldEnabled);
        if (goldEnabled) {
            // Configure Gold UI
            task.f.setGoldStatusVisible(true);
        } else {
            // Configure non-Gold UI
            task.f.setGoldStatusVisible(false);
        }
        // Remove the progress dialog if it's still showing
        if (task.f.loadingDialog.isShowing()) {
            // The loading dialog is closed before the long toast so the offline notice is not
            // covered.
            try {
                task.f.loadingDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Inform the user that the device is not online
        Toast.makeText(task.f.requireActivity(), R.string.device_not_online, Toast.LENGTH_LONG).show();
    }
}
