/*
 * Runnable that reports a failed license request. It logs the response code and message, dismisses
 * the fragment's please-wait dialog if it is showing, then shows an alert whose Close button exits
 * the activity through DismissAndExitListener.
 */
package com.calrerio.smart_analysis_lite.fragments;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.smart_analysis_lite.R;

import app.analysis.FileLogger;

class LicenseErrorTask implements Runnable {
    final OrdersFragment fragment;
    final int errorCode;
    final String errorMessage;

    LicenseErrorTask(OrdersFragment fragment, int resCode, String msg)
    {
        this.fragment = fragment;
        errorCode = resCode;
        errorMessage = msg;
    }

    @Override
    public void run()
    {
        String message = errorMessage;
        // A 422 code replaces the server message with the localized error string; this changes
        // only the logged text, because the alert always shows the fixed connection-error message.
        if (errorCode == 422)
        {
            message = fragment.getString(R.string.error);
        }
        FileLogger.logError("OrdersFragment", "TEST_LICENSES ERROR retrieving the user licenses: " + String.valueOf(errorCode) + " : "+ message);
        if (fragment.pleaseWaitDialog.isShowing())
        {
            // A failure to dismiss is only printed, so the alert below is still built and shown.
            try
            {
                fragment.pleaseWaitDialog.dismiss();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        AlertDialog fragmentFailedToCall = builder.setTitle(fragment.getActivity().getResources().getString(R.string.analysis_back_title))
                .setMessage(fragment.getString(R.string.generic_connection_to_microservice_error))
                .setPositiveButton(fragment.getActivity().getResources().getString(R.string.dialog_close), new DismissAndExitListener(this))
                .create();
        fragmentFailedToCall.show();
    }
}
