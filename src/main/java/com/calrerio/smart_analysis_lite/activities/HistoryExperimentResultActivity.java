package com.calrerio.smart_analysis_lite.activities;

import androidx.fragment.app.Fragment;

import com.calrerio.smart_analysis_lite.fragments.HistoryExperimentResultFragment;

/**
 * Shows one stored result; the history list starts it with the record's fields as extras.
 */
public class HistoryExperimentResultActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        // Its arguments are the extras that HistoryListAdapter puts in the intent.
        return new HistoryExperimentResultFragment();
    }
}
