package com.calrerio.smart_analysis_lite.fragments;

import android.view.View;

import app.analysis.AesCrypto;

/**
 * Shows or hides the offline banner from AesCrypto.flagSet. connectionStatus must be non-null; it
 * makes the state-change work run only on a transition.
 */
class ConnectivityStatusUpdater implements Runnable {
    final OrdersFragment f;

    ConnectivityStatusUpdater(OrdersFragment fragment)
    {
        f = fragment;
    }

    @Override
    public void run() {
        if (AesCrypto.flagSet == true)
        {
            f.offlineContainer.setVisibility(View.GONE);
            if (!f.connectionStatus.equals("online"))
            {
                f.connectionStatus = "online";

                f.showOfflineState();
            }
        }
        else
        {
            f.offlineContainer.setVisibility(View.VISIBLE);
            if (!f.connectionStatus.equals("offline"))
            {
                f.connectionStatus = "offline";
            }
        }
    }
}
