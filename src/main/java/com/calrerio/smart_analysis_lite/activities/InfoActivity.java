package com.calrerio.smart_analysis_lite.activities;

import androidx.fragment.app.Fragment;

import com.calrerio.smart_analysis_lite.fragments.InfoFragment;

// Hosts the info screen (drawer entry Info)
public class InfoActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        // A new fragment each time, with the intent's extras as its arguments.
        return new InfoFragment();
    }
}
