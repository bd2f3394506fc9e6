/*
 * Does the same two steps as DismissProgressRevealRunnable: it closes the loading dialog if it is
 * showing, then makes the connection-error view visible even if dismiss throws.
 */
package com.calrerio.smart_analysis_lite.fragments;

import android.view.View;

class DismissProgressShowLoadingRunnable implements Runnable {

    final AccountFragment fragment;

    DismissProgressShowLoadingRunnable(AccountFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // Remove the progress dialog if it's still showing
        if (fragment.loadingDialog.isShowing()) {
            try {
                fragment.loadingDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Show the Loading overlay
        fragment.connectionErrorView.setVisibility(View.VISIBLE);
    }
}
