/*
 * WebView that, on each touch it receives, asks its parents not to intercept the rest of the event
 * stream, so an enclosing scrolling container cannot take gestures away from the page.
 */
package com.calrerio.smart_analysis_lite.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class TouchyWebView extends WebView {

    public TouchyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent evt) {

        requestDisallowInterceptTouchEvent(true);

        return super.onTouchEvent(evt);
    }
}
