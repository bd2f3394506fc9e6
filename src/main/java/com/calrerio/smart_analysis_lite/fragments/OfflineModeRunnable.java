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

    @Override
    public void run() {
        // Show dedicated UI and inform the user the device is not connected
        task.fragment.offlineView.setVisibility(View.VISIBLE);
        task.fragment.contentView.setVisibility(View.GONE);
        task.fragment.actionsView.setVisibility(View.GONE);
        task.fragment.subscriptionView.setVisibility(View.GONE);
        task.fragment.deviceView.setVisibility(View.GONE);
        task.fragment.syncView.setVisibility(View.GONE);
        // Display a "Offline mode" notice
        task.fragment.offlineNoticeView.setVisibility(View.VISIBLE);
        // Read the Gold state saved in the App Shared Preferences
        boolean goldEnabled = task.fragment.sharedPrefs.
                getBoolean(task.fragment.getString(R.string.is_gold_enabled_shared_pref), false);
        FileLogger.logDebug("AccountFragment", "TEST_IS_GOLD offline and in Shared Pref is Gold = " + goldEnabled);
        if (goldEnabled) {
            // Configure Gold UI
            task.fragment.setGoldState(true);
        } else {
            // Configure non-Gold UI
            task.fragment.setGoldState(false);
        }
        // Remove the progress dialog if it's still showing
        if (task.fragment.progressDialog.isShowing()) {
            try {
                task.fragment.progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Inform the user that the device is not online
        Toast.makeText(task.fragment.s(), R.string.device_not_online, Toast.LENGTH_LONG).show();
    }
}
