package com.calrerio.smart_analysis_lite.activities;

import androidx.fragment.app.Fragment;

import com.calrerio.smart_analysis_lite.fragments.OrdersFragment;

// Hosts the store screen (started by HomeFragment's store tile and by the account screen)
public class OrdersActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        // A new fragment each time, with the intent's extras as its arguments.
        return new OrdersFragment();
    }
}
