/*
 * After loading, it refreshes the table backgrounds of an OrdersFragment and then closes its
 * please-wait dialog if that dialog is showing.
 */
package com.calrerio.smart_analysis_lite.fragments;

class PostLoadCleanupAltTask implements Runnable {

    final OrdersFragment fragment;

    PostLoadCleanupAltTask(OrdersFragment fragment) {

        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.updateTableBackgrounds();
        // A dismiss failure is printed and swallowed, so the task always returns normally after
        // the refresh.
        if (fragment.pleaseWaitDialog.isShowing()) {
            try {
                fragment.pleaseWaitDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
