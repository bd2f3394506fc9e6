package com.calrerio.smart_analysis_lite.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.calrerio.smart_analysis_lite.R;

import java.io.File;
import java.util.List;

import app.analysis.AppConstants;

/**
 * Same press tint and gesture flow as the open listener, but it shares the selected PDF through
 * ACTION_SEND.
 */
class HistoryExperimentResultFragment$SharePdfTouchListener implements View.OnTouchListener {

        final HistoryExperimentResultFragment fragment;
        final Dialog dialog;

        HistoryExperimentResultFragment$SharePdfTouchListener(HistoryExperimentResultFragment fragment, Dialog dialog) {
            this.fragment = fragment;
            this.dialog = dialog;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Button b = (Button) v;
                    b.getBackground().setColorFilter(AppConstants.PRESSED_COLOR, PorterDuff.Mode.SRC_ATOP);
                    v.invalidate();
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    b = (Button) v;
                    b.getBackground().clearColorFilter();
                    b.invalidate();
                    break;
            }

            if (fragment.gestureDetector.onTouchEvent(event)) {

                dialog.dismiss();

                File imageFile = new File(fragment.selectedValue);

                Uri uri = FileProvider.getUriForFile(
                    fragment.context,
                    "com.calrerio.smart_analysis_lite.provider",
                        imageFile);

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("application/pdf");
                // The file travels as EXTRA_STREAM rather than as intent data, so the receiver
                // reads it through the content URI.
                emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                Intent chooserIntent = Intent.createChooser(emailIntent , fragment.getString(R.string.share_pdf));

                // grant the file URI to every app that can handle the chooser intent
                if (AppConstants.needsManualUriGrant()) {
                    List<ResolveInfo> resInfoList = fragment.context.getPackageManager()
                            .queryIntentActivities(chooserIntent,
                                    PackageManager.MATCH_DEFAULT_ONLY);
                    // Both read and write access go to every package that resolves, which is wider
                    // than the read flag set on the intent itself.
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        fragment.context.grantUriPermission(packageName, uri,
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                }

                try {
                    fragment.launchIntent(chooserIntent);
                } catch (Exception e) {
                    // Any launch failure reuses the open-failure message, so sharing failures are
                    // reported with the same text.
                    Toast.makeText(fragment.getActivity(), R.string.pdf_open_fail, Toast.LENGTH_SHORT).show();
                }

            }
            // The event is always consumed, so the gesture detector is the only thing that decides
            // on dismissal.
            return true;
        }
    }
