/*
 * Switches an OrdersFragment into its offline layout. It shows the offline container and warning,
 * hides the five item tables and the order button, closes the please-wait dialog and shows a long
 * toast. It touches views, so it must run on the UI thread.
 */
package com.calrerio.smart_analysis_lite.fragments;

import android.view.View;
import android.widget.Toast;

import com.calrerio.smart_analysis_lite.R;

class DeviceOfflineTask implements Runnable {

    final OrdersFragment fragment;

    DeviceOfflineTask(OrdersFragment fragment) {

        this.fragment = fragment;
    }

    @Override
    public void run() {
        // The views change first, so the offline layout is already in place when the wait dialog
        // closes.
        fragment.offlineContainer.setVisibility(View.VISIBLE);
        fragment.licensesTable.setVisibility(View.GONE);
        fragment.kitsTable.setVisibility(View.GONE);
        fragment.accessoriesTable.setVisibility(View.GONE);
        fragment.consumablesTable.setVisibility(View.GONE);
        fragment.servicesTable.setVisibility(View.GONE);
        fragment.offlineWarningView.setVisibility(View.VISIBLE);
        fragment.orderButton.setVisibility(View.GONE);
        // A failure to dismiss is printed and skipped, so the toast still shows.
        if (fragment.pleaseWaitDialog.isShowing()) {
            try {
                fragment.pleaseWaitDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Toast.makeText(fragment.getActivity(), R.string.device_not_online, Toast.LENGTH_LONG).show();
    }
}
