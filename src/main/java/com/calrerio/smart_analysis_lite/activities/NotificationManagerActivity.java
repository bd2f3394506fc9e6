package com.calrerio.smart_analysis_lite.activities;

import androidx.fragment.app.Fragment;

import com.calrerio.smart_analysis_lite.fragments.NotificationManagerFragment;

// Shows one received notification; the extras (title, content, stored id) are the fragment's arguments
public class NotificationManagerActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        // A new fragment each time, with the intent's extras as its arguments.
        return new NotificationManagerFragment();
    }
}
