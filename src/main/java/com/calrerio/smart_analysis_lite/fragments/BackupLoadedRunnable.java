package com.calrerio.smart_analysis_lite.fragments;

class BackupLoadedRunnable implements Runnable {

    final AccountFragment fragment;

    BackupLoadedRunnable(AccountFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        try {
            fragment.backupLoaded = true;
            if (fragment.licenseLoaded && fragment.backupLoaded && fragment.smartRingLoaded) {
                fragment.onAllDataLoaded(); // Update the "Account" UI
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
