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
 * Touch listener for the button that opens the selected result as a PDF. It first tints the button
 * while pressed, then dismisses the dialog and opens the file once the fragment's gesture detector
 * reports a gesture.
 */
class HistoryExperimentResultFragment$OpenPdfTouchListener implements View.OnTouchListener {

        final HistoryExperimentResultFragment fragment;
        final Dialog dialog;

        HistoryExperimentResultFragment$OpenPdfTouchListener(HistoryExperimentResultFragment fragment, Dialog dialog) {
            this.fragment = fragment;
            this.dialog = dialog;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The tint is set on ACTION_DOWN and cleared on both UP and CANCEL, so a drag off the
            // button does not leave it tinted. The cast assumes the listener is only attached to a
            // Button.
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

            // Every event is fed to the shared detector. The dialog is dismissed only on the event
            // for which the detector returns true.
            if (fragment.gestureDetector.onTouchEvent(event)) {

                dialog.dismiss();

                // selectedValue is used as a file system path. The content URI below only resolves
                // if this path lies under a root that the provider authority declares.
                File imageFile = new File(fragment.selectedValue);

                Uri uri = FileProvider.getUriForFile(
                    fragment.context,
                    "com.calrerio.smart_analysis_lite.provider",
                        imageFile);

                Intent openPdfIntent = new Intent(Intent.ACTION_VIEW);

                openPdfIntent.setDataAndType(uri, "application/pdf");
                // This flag only covers whichever activity the wrapped intent finally reaches, so
                // the grant loop below adds explicit per-package grants.
                openPdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                Intent chooserIntent = Intent.createChooser(openPdfIntent , fragment.getString(R.string.view_pdf));

                // grant the file URI to every app that can handle the chooser intent
                if (AppConstants.needsManualUriGrant()) {
                    List<ResolveInfo> resInfoList = fragment.context.getPackageManager()
                            .queryIntentActivities(chooserIntent,
                                    PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        fragment.context.grantUriPermission(packageName, uri,
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                }

                try {
                    fragment.launchIntent(chooserIntent);
                } catch (Exception e) {
                    Toast.makeText(fragment.getActivity(), R.string.pdf_open_fail, Toast.LENGTH_SHORT).show();
                }
            }
            // Always consuming the event means no other click or touch handling on the button
            // runs.
            return true;
        }
    }
