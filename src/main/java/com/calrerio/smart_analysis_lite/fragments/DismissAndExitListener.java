package com.calrerio.smart_analysis_lite.fragments;

import android.content.DialogInterface;

/**
 * Closing this dialog also finishes the fragment's host activity, leaving that screen.
 */
class DismissAndExitListener implements DialogInterface.OnClickListener {
    final LicenseErrorTask f;

    DismissAndExitListener(LicenseErrorTask licenseErrorTask)
    {
        f = licenseErrorTask;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
        f.fragment.getActivity().finish();
    }
}
