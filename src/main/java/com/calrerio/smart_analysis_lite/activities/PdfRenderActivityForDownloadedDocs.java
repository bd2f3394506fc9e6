package com.calrerio.smart_analysis_lite.activities;

import androidx.fragment.app.Fragment;

import com.calrerio.smart_analysis_lite.fragments.PdfRenderFragmentForDownloadedDocs;

/** Hosts the viewer of a downloaded document; the "fileName" extra becomes the fragment's argument. */
public class PdfRenderActivityForDownloadedDocs extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        // With no fileName extra, the fragment's arguments lack it, or are null when the intent
        // has no extras.
        return new PdfRenderFragmentForDownloadedDocs();
    }
}
