/*
 * OK handler for the device-not-online alert. Its body is empty, and the alert dialog closes
 * itself when the button is pressed.
 */
package com.calrerio.smart_analysis_lite.fragments;

import android.content.DialogInterface;

class DeviceOfflineOkListener implements DialogInterface.OnClickListener {
    final ShareSubmitTouchListener submitListener;

    DeviceOfflineOkListener(ShareSubmitTouchListener submitListener) {
        this.submitListener = submitListener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
