/*
 * Gives the fragment host a new SuggestToAFriendFragment from each createFragment call, and adds
 * nothing else to the host.
 */
package com.calrerio.smart_analysis_lite.activities;

import androidx.fragment.app.Fragment;

import com.calrerio.smart_analysis_lite.fragments.SuggestToAFriendFragment;

// Hosts the suggest-to-a-friend screen (home tile)
public class SuggestToAFriendActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new SuggestToAFriendFragment();
    }
}
