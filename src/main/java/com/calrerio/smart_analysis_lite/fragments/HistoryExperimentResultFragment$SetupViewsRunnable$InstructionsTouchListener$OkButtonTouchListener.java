package com.calrerio.smart_analysis_lite.fragments;

import android.app.Dialog;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import app.analysis.AppConstants;

/**
 * OK button of the instructions dialog. It tints while pressed and dismisses the dialog when the
 * fragment's gesture detector fires.
 */
class HistoryExperimentResultFragment$SetupViewsRunnable$InstructionsTouchListener$OkButtonTouchListener implements View.OnTouchListener{

                final HistoryExperimentResultFragment$SetupViewsRunnable$InstructionsTouchListener instructionsTouchListener;
                final Dialog dialog;

                HistoryExperimentResultFragment$SetupViewsRunnable$InstructionsTouchListener$OkButtonTouchListener(
                        HistoryExperimentResultFragment$SetupViewsRunnable$InstructionsTouchListener instructionsTouchListener, Dialog dialog) {
                    this.instructionsTouchListener = instructionsTouchListener;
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

                    // The detector is the same one used by the other buttons, which is reached
                    // through the chain of outer listeners.
                    if (instructionsTouchListener.setupRunnable.fragment.gestureDetector.onTouchEvent(event)) {
                        dialog.dismiss();
                    }
                    // The event is always consumed so that the detector sees the complete gesture.
                    return true;
                }
            }
