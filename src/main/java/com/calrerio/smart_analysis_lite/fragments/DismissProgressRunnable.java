/*
 * Closes the fragment's loading dialog if it is still showing. An exception from dismiss is
 * printed and swallowed, and nothing else changes.
 */
package com.calrerio.smart_analysis_lite.fragments;

class DismissProgressRunnable implements Runnable {

    final AccountFragment fragment;

    DismissProgressRunnable(AccountFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment.loadingDialog.isShowing()) {
            try {
                fragment.loadingDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
