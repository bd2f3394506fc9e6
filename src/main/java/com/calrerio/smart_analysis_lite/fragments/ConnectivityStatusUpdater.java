/*
 * Runnable that brings the orders screen in line with AesCrypto.flagSet: when the flag is set it
 * hides offlineContainer and records "online", otherwise it shows the container and records
 * "offline".
 */
package com.calrerio.smart_analysis_lite.fragments;

import android.view.View;

import app.analysis.AesCrypto;

class ConnectivityStatusUpdater implements Runnable {
    final OrdersFragment fragment;

    ConnectivityStatusUpdater(OrdersFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (AesCrypto.flagSet == true)
        {
            fragment.offlineContainer.setVisibility(View.GONE);
            // Comparing first means showOfflineState runs only on a change to "online", not on
            // every run while the flag stays set.
            if (!fragment.connectionStatus.equals("online"))
            {
                fragment.connectionStatus = "online";

                fragment.showOfflineState();
            }
        }
        else
        {
            fragment.offlineContainer.setVisibility(View.VISIBLE);
            if (!fragment.connectionStatus.equals("offline"))
            {
                fragment.connectionStatus = "offline";
            }
        }
    }
}
