/*
 * Records on the shared fragment that the gold status has loaded, and rebuilds the services
 * section once all three load flags are set; any exception is printed and swallowed.
 */
package com.calrerio.smart_analysis_lite.fragments;

class BackupLoadedRunnable implements Runnable {

    final AccountFragment fragment;

    BackupLoadedRunnable(AccountFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        try {
            fragment.goldStatusLoaded = true;
            // The rebuild runs only when all three flags are true, so a callback that finishes
            // earlier just records its own flag.
            if (fragment.licensesLoaded && fragment.goldStatusLoaded && fragment.servicesLoaded) {
                fragment.buildServicesSection(); // Update the "Account" UI
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
