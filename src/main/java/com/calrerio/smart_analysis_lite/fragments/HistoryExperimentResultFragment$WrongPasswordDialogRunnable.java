package com.calrerio.smart_analysis_lite.fragments;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.smart_analysis_lite.R;

/**
 * Builds and shows the changed-password warning. It needs a live activity, so it must run on the
 * main thread while the fragment is attached.
 */
class HistoryExperimentResultFragment$WrongPasswordDialogRunnable implements Runnable {

        final HistoryExperimentResultFragment fragment;

        HistoryExperimentResultFragment$WrongPasswordDialogRunnable(HistoryExperimentResultFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void run() {
            // getActivity() may be null once the fragment is detached, and building the dialog
            // would then fail.
            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
            builder.setMessage(R.string.login_wrong_user_changed_password);
            builder.setTitle(R.string.warning);
            builder.setPositiveButton(fragment.getString(R.string.dialog_ok), new HistoryExperimentResultFragment$WrongPasswordDialogRunnable$WrongPasswordOkListener(this));
            builder.show();
        }
    }
