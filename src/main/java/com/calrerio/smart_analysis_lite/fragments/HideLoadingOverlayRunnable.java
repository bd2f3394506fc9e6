/*
 * Sets the fragment's connection-error view to GONE, so it is hidden and no longer takes up layout
 * space. The loading dialog is left unchanged.
 */
package com.calrerio.smart_analysis_lite.fragments;

import android.view.View;

class HideLoadingOverlayRunnable implements Runnable {

    final AccountFragment fragment;

    HideLoadingOverlayRunnable(AccountFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // Remove the Loading overlay
        fragment.connectionErrorView.setVisibility(View.GONE);
    }
}
