package com.calrerio.smart_analysis_lite.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.calrerio.smart_analysis_lite.R;

import app.analysis.AppConstants;

/**
 * This class represents a fragment that displays a web view containing the video tutorials related to the analyses.
 */
public class VideoTutorialsFragment extends Fragment {

    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v =  inflater.inflate(R.layout.fragment_video_tutorials, container, false);

        WebView webView = (WebView)v.findViewById(R.id.videoTutorialsWebView);
        // Scripts in the HTML from AppConstants.videoTutorialsHtml run only with this setting.
        webView.getSettings().setJavaScriptEnabled(true);
        // A null encoding takes the HTML as is, not base64, so '#', '%', '\' and '?' in it must be
        // percent-encoded.
        webView.loadData(AppConstants.videoTutorialsHtml, "text/html", null);
        return v;
    }
}
