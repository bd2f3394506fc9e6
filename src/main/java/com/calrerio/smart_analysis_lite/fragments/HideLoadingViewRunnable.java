/*
 * Sets the fragment's connection-error view to GONE. This is the same single step as
 * HideLoadingOverlayRunnable.
 */
package com.calrerio.smart_analysis_lite.fragments;

import android.view.View;

class HideLoadingViewRunnable implements Runnable {

    final AccountFragment fragment;

    HideLoadingViewRunnable(AccountFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // Remove the Loading UI overlay
        fragment.connectionErrorView.setVisibility(View.GONE);
    }
}
