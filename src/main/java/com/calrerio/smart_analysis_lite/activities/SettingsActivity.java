package com.calrerio.smart_analysis_lite.activities;

import androidx.fragment.app.Fragment;

import com.calrerio.smart_analysis_lite.fragments.SettingsFragment;

// Hosts the settings screen (drawer entry Settings)
public class SettingsActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        // A new fragment each time, with the intent's extras as its arguments.
        return new SettingsFragment();
    }
}
