package com.calrerio.smart_analysis_lite.activities;

import androidx.fragment.app.Fragment;

import com.calrerio.smart_analysis_lite.fragments.DocDownloadsFragment;

/** Hosts the documents screen (opened by the account screen's documents button). */
public class DocDownloadsActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new DocDownloadsFragment();
    }

    /** Shows a fresh documents screen, e.g. when the connection comes back. */
    public void showDocDownloadsFragment() {
        // Replaces the shown fragment, hands the new one the starting intent's extras again, and
        // adds nothing to the back stack.
        showFragment(new DocDownloadsFragment());
    }
}
