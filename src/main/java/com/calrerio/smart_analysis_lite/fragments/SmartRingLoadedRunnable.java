package com.calrerio.smart_analysis_lite.fragments;

class SmartRingLoadedRunnable implements Runnable {

    final AccountFragment fragment;

    SmartRingLoadedRunnable(AccountFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        try {
            fragment.smartRingLoaded = true;
            if (fragment.licenseLoaded && fragment.backupLoaded && fragment.smartRingLoaded) {
                fragment.onAllDataLoaded(); // Update the "Account" UI
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
