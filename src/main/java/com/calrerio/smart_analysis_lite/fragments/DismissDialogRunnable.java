/*
 * Ends a loading state: it dismisses the fragment's loading dialog if it is showing, then makes
 * the licenses-not-retrieved view visible.
 */
package com.calrerio.smart_analysis_lite.fragments;

import android.view.View;

class DismissDialogRunnable implements Runnable {
    final AccountFragment fragment;

    DismissDialogRunnable(AccountFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // A failing dismiss is only printed, so the view is still shown.
        if (fragment.loadingDialog.isShowing()) {
            try {
                fragment.loadingDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        fragment.licensesNotRetrievedView.setVisibility(View.VISIBLE);
    }
}
