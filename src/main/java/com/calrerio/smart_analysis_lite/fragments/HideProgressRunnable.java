/*
 * Hides the fragment's licenses-not-retrieved view with GONE, which also removes its space from
 * the layout.
 */
package com.calrerio.smart_analysis_lite.fragments;

import android.view.View;

class HideProgressRunnable implements Runnable {
    final AccountFragment fragment;

    HideProgressRunnable(AccountFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.licensesNotRetrievedView.setVisibility(View.GONE);
    }
}
