/*
 * Records on the fragment that the services status has loaded. When the licenses and gold status
 * flags are also true, it rebuilds the services section; any exception is printed and swallowed.
 */
package com.calrerio.smart_analysis_lite.fragments;

class SmartRingLoadedRunnable implements Runnable {

    final AccountFragment fragment;

    SmartRingLoadedRunnable(AccountFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        try {
            fragment.servicesLoaded = true;
            if (fragment.licensesLoaded && fragment.goldStatusLoaded && fragment.servicesLoaded) {
                fragment.buildServicesSection(); // Update the "Account" UI
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
