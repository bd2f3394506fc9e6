package com.calrerio.smart_analysis_lite.activities;

import androidx.fragment.app.Fragment;

import com.calrerio.smart_analysis_lite.fragments.VideoTutorialsFragment;

// Hosts the communications screen (home tile): the video tutorials page
public class CommunicationsActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        // A new fragment each time; the intent's extras become its arguments.
        return new VideoTutorialsFragment();
    }
}
