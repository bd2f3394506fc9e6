package com.calrerio.smart_analysis_lite.fragments;

import android.app.Dialog;
import android.graphics.PorterDuff;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.calrerio.smart_analysis_lite.R;

import app.analysis.AppConstants;

/**
 * Opens the instructions dialog when the fragment's gesture detector fires on the instructions
 * button.
 */
class HistoryExperimentResultFragment$SetupViewsRunnable$InstructionsTouchListener implements Button.OnTouchListener{

            final HistoryExperimentResultFragment$SetupViewsRunnable setupRunnable;

            HistoryExperimentResultFragment$SetupViewsRunnable$InstructionsTouchListener(HistoryExperimentResultFragment$SetupViewsRunnable setupRunnable) {
                this.setupRunnable = setupRunnable;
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

                if (setupRunnable.fragment.gestureDetector.onTouchEvent(event)) {

                    Dialog dialog = new Dialog(setupRunnable.fragment.getActivity());
                    // The transparent window background lets the layout's own background and shape
                    // show, instead of the default dialog frame.
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    dialog.setContentView(R.layout.smart_badge_tap_dialog);

                    dialog.setCancelable(true);

                    // Set layout sizes to 90% of the screen resolution
                    DisplayMetrics displaymetrics = new DisplayMetrics();
                    dialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                    // For example, a 1080x1920 screen gives a 972x1728 container. The cast
                    // truncates toward zero.
                    int dialogW = (int) (displaymetrics.widthPixels * 0.9);
                    int dialogH = (int) (displaymetrics.heightPixels * 0.9);

                    LinearLayout ll = (LinearLayout) dialog.findViewById(R.id.containerLL);

                    // The sizes are set on the existing layout params before show(), so they apply
                    // on the first layout pass.
                    ll.getLayoutParams().width = dialogW;
                    ll.getLayoutParams().height = dialogH;

                    Button okBtn = (Button) dialog.findViewById(R.id.smartRingBadgeOkButton);

                    okBtn.setOnTouchListener(new HistoryExperimentResultFragment$SetupViewsRunnable$InstructionsTouchListener$OkButtonTouchListener(this, dialog));

                    dialog.show();
                }
                return true;
            }
        }
