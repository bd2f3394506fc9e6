/*
 * Switches the fragment between its online and offline containers according to AesCrypto.flagSet,
 * and records the state in connectionStatus. The fragment's monitor loop posts one of these
 * runnables to the main thread about once a second.
 */
package com.calrerio.smart_analysis_lite.fragments;

import android.view.View;

import app.analysis.AesCrypto;

class ConnectivityRefreshRunnable implements Runnable {
    final SuggestToAFriendFragment fragment;

    ConnectivityRefreshRunnable(SuggestToAFriendFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (AesCrypto.flagSet) {
            // The device is connected to the internet.
            fragment.offlineContainer.setVisibility(View.GONE);
            fragment.offlineWarningView.setVisibility(View.GONE);
            fragment.communicationsContainer.setVisibility(View.VISIBLE);
            // syncOnlineState is called only on a change to online, such as offline to online, not
            // on every refresh. connectionStatus must already be non-null, which onCreateView
            // ensures before monitoring starts.
            if (!fragment.connectionStatus.equals("online")) {
                fragment.connectionStatus = "online";
                fragment.syncOnlineState();
            }
        } else {
            // The device is not connected to the internet.
            fragment.communicationsContainer.setVisibility(View.GONE);
            fragment.offlineContainer.setVisibility(View.VISIBLE);
            fragment.offlineWarningView.setVisibility(View.VISIBLE);
            if (!fragment.connectionStatus.equals("offline")) {
                fragment.connectionStatus = "offline";
            }
        }
    }
}
