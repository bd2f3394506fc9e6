package com.calrerio.smart_analysis_lite.fragments;

import androidx.fragment.app.Fragment;

/**
 * One block of an experiment, as listed by AnalysisDescriptor.
 */
public class ExperimentBlockFragment extends Fragment {
}
