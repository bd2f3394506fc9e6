package com.calrerio.smart_analysis_lite.activities;

import androidx.fragment.app.Fragment;

import com.calrerio.smart_analysis_lite.fragments.AccountFragment;

// Hosts the account screen (started by HomeFragment's account tile)
public class AccountActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        // A new fragment each time; the intent's extras become its arguments.
        return new AccountFragment();
    }
}
