package com.calrerio.smart_analysis_lite.fragments;

class DismissProgressRunnable implements Runnable {

    final AccountFragment fragment;

    DismissProgressRunnable(AccountFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment.progressDialog.isShowing()) {
            try {
                fragment.progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
