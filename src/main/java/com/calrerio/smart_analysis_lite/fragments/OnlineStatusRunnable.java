/*
 * Brings the fragment's offline container and connectionStatus string in line with
 * AesCrypto.flagSet. It calls refreshAccountState only when the status changes to online.
 */
package com.calrerio.smart_analysis_lite.fragments;

import android.view.View;

import app.analysis.AesCrypto;

// Update the UI according to the device's connectivity
class OnlineStatusRunnable implements Runnable {

    final AccountFragment fragment;

    OnlineStatusRunnable(AccountFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (AesCrypto.flagSet) {
            // The device is online
            fragment.offlineContainer.setVisibility(View.GONE);
            // Because of this guard, repeated online checks refresh only once: offline then online
            // refreshes, but online then online does nothing. connectionStatus must not be null
            // here, or equals throws.
            if (!fragment.connectionStatus.equals("online")) {
                fragment.connectionStatus = "online";
                fragment.refreshAccountState();
            }
        } else {
            // The device is offline
            try {
                // Show the offline UI
                fragment.offlineContainer.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Going offline only records the new status; apart from the container, no refresh or
            // other UI change happens.
            if (!fragment.connectionStatus.equals("offline")) {
                fragment.connectionStatus = "offline";
            }
        }
    }
}
