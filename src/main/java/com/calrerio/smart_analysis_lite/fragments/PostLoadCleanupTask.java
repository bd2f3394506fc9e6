/*
 * After loading, it refreshes the table backgrounds of an OrdersFragment and then closes its
 * please-wait dialog if showing.
 */
package com.calrerio.smart_analysis_lite.fragments;

class PostLoadCleanupTask implements Runnable {

    final OrdersFragment fragment;

    PostLoadCleanupTask(OrdersFragment fragment) {

        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.updateTableBackgrounds();
        // The backgrounds update first, and a failed dismiss is printed rather than thrown.
        if (fragment.pleaseWaitDialog.isShowing()) {
            try {
                fragment.pleaseWaitDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
