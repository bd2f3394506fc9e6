/*
 * Static information screen: the fragment only inflates its layout and keeps no state. It passes
 * false so the view is not attached to the container, leaving the fragment manager to add it.
 */
package com.calrerio.smart_analysis_lite.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.calrerio.smart_analysis_lite.R;

public class InfoFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_info, container, false);
    }
}
