package com.calrerio.smart_analysis_lite.fragments;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Adds one legend row with a colour swatch and a label to parentLayout. It must run on the UI
 * thread because it creates and attaches views.
 */
class HistoryExperimentResultFragment$AbsorbanceCalculator$AddColorRowRunnable implements Runnable {

        final HistoryExperimentResultFragment.AbsorbanceCalculator absorbanceCalculator;
        final int color;
        final String text;
        final LinearLayout parentLayout;

        HistoryExperimentResultFragment$AbsorbanceCalculator$AddColorRowRunnable(HistoryExperimentResultFragment.AbsorbanceCalculator absorbanceCalculator,
                int color, String text, LinearLayout parentLayout) {
            this.absorbanceCalculator = absorbanceCalculator;
            this.color = color;
            this.text = text;
            this.parentLayout = parentLayout;
        }

        @Override
        public void run() {
            LinearLayout tempLinearLayout = new LinearLayout(absorbanceCalculator.fragment.getActivity());
            tempLinearLayout.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout.LayoutParams linearPrms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tempLinearLayout.setLayoutParams(linearPrms);

            RelativeLayout tempRelativeLayout = new RelativeLayout(absorbanceCalculator.fragment.getActivity());

            ViewGroup.MarginLayoutParams mlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Top margin 4 and right margin 10, in raw pixels, separate the swatch from the label
            // text.
            mlp.setMargins(0, 4, 10, 0);

            tempRelativeLayout.setLayoutParams(mlp);

            ImageView border = new ImageView(absorbanceCalculator.fragment.getActivity());
            border.setBackgroundColor(Color.parseColor("#e0e0e0"));

            // The 20x20 grey square sits behind an 18x18 coloured square with a margin of 1 on
            // each side, which leaves a 1-pixel grey border. Changing either size breaks that
            // border.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(20, 20);
            border.setLayoutParams(lp);

            ImageView tempView = new ImageView(absorbanceCalculator.fragment.getActivity());
            tempView.setBackgroundColor(color);

            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(18, 18);
            rlp.setMargins(1, 1, 1, 1);

            tempView.setLayoutParams(rlp);

            // Adding the border first keeps it underneath, because RelativeLayout draws later
            // children on top.
            tempRelativeLayout.addView(border);

            tempRelativeLayout.addView(tempView);

            TextView tempText = new TextView(absorbanceCalculator.fragment.getActivity());
            tempText.setTextColor(Color.BLACK);
            tempText.setTextSize(18);
            tempText.setMaxLines(1);
            // The label is kept to one line and shortened in the middle, so the start and end of a
            // long label stay visible.
            tempText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            tempText.setText(text);
            tempText.setTypeface(absorbanceCalculator.fragment.labelTypeface);

            tempLinearLayout.addView(tempRelativeLayout);
            tempLinearLayout.addView(tempText);

            parentLayout.addView(tempLinearLayout);
        }
    }
