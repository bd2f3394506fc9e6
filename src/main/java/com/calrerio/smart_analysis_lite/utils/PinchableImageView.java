/*
 * Image view that fits its drawable inside the view, centered, and then lets the user pan with one
 * finger and pinch-zoom between 1x and the max zoom. A single Matrix holds the whole transform.
 * onMeasure sets the fit scale and centering offset and records the fitted image size, touch drags
 * add translations, and the scale listener adds scales. Every change then passes through
 * keepInBounds, which shifts the matrix back within the allowed range, while zoom is tracked
 * separately as a multiplier over the fitted size and drives the bounds math.
 */
package com.calrerio.smart_analysis_lite.utils;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class PinchableImageView extends AppCompatImageView
{
    Context context;

    int viewWidth;
    int viewHeight;

    /**
     * Scratch buffer for Matrix.getValues, reused on every bounds correction instead of allocating
     * a new one.
     */
    float[] matrixValues;

    ScaleGestureDetector scaleDetector;

    /**
     * 0 means idle, 1 a one-finger drag started by ACTION_DOWN, and 2 a pinch begun by the scale
     * listener.
     */
    int touchMode = 0;

    float minZoom  = 1.0f;
    float maxZoom = 3.0f;
    /**
     * Relative to the fitted size from onMeasure, not the absolute matrix scale, and kept within
     * minZoom..maxZoom by onScale.
     */
    float zoom = 1.0f;

    PointF lastPoint = new PointF();
    PointF startPoint = new PointF();

    int lastWidth;
    int lastHeight;

    Matrix imageMatrix;

    /**
     * Size in view pixels of the image at zoom 1, as fitted by onMeasure, and multiplied by zoom
     * to give the current on-screen size.
     */
    protected float contentWidth;
    protected float contentHeight;

    public PinchableImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        setup(context);
    }

    private void setup(final Context context)
    {
        super.setClickable(true);

        this.context = context;

        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());

        imageMatrix = new Matrix();

        matrixValues = new float[9];

        setImageMatrix(imageMatrix);

        setScaleType(AppCompatImageView.ScaleType.MATRIX);

        setOnTouchListener(new OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // The scale detector sees every event first so pinches are tracked even while the
                // switch below handles drags.
                scaleDetector.onTouchEvent(event);

                PointF currentPoint = new PointF(event.getX(), event.getY());

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:

                        lastPoint.set(currentPoint);
                        startPoint.set(lastPoint);
                        // After a pinch, dragging stays off until the next ACTION_DOWN, because
                        // ACTION_POINTER_UP resets the mode to 0 and nothing sets it back to 1
                        // while a finger remains.
                        touchMode = 1;
                        break;

                    case MotionEvent.ACTION_MOVE:

                        // Mode 2 during a pinch skips this branch, so a pinch does not also pan
                        // the image.
                        if (touchMode == 1)
                        {
                            // handle single press and move

                            // diff between current point and last point
                            // essentially give valocity of finger movement
                            float difX = currentPoint.x - lastPoint.x;
                            float difY = currentPoint.y - lastPoint.y;

                            // adjust deltas
                            // delta zero if content smaller than view port.
                            // otherwise adjust content per scroll amonit and bounds.
                            difX = constrainDelta(difX, viewWidth, contentWidth * zoom);
                            // A delta becomes 0 on any axis where the zoomed image fits inside the
                            // view, so an image narrower than the view cannot be dragged sideways.
                            difY = constrainDelta(difY, viewHeight, contentHeight * zoom);

                            //  perform translate
                            imageMatrix.postTranslate(difX, difY);

                            // moving might let content outside the bounds, correct if needed
                            keepInBounds();

                            // keep last touch point
                            lastPoint.set(currentPoint.x, currentPoint.y);
                        }

                        break;

                    case MotionEvent.ACTION_UP:

                        touchMode = 0;

                        int xDiff = (int) Math.abs(currentPoint.x - startPoint.x);
                        int yDiff = (int) Math.abs(currentPoint.y - startPoint.y);

                        // A release within 3 pixels of the press point on both axes counts as a
                        // tap, so a press at (100,100) and release at (102,101) gives diffs 2 and
                        // 1 and fires performClick.
                        if (xDiff < 3 && yDiff < 3)
                            performClick();

                        break;

                    case MotionEvent.ACTION_POINTER_UP:

                        touchMode = 0;

                        break;

                }

                setImageMatrix(imageMatrix);

                invalidate();

                // Consuming every event keeps the rest of the gesture coming to this listener.
                return true; // indicate event handled
            }
        });
    }

    /**
     * Reads the current translation from the matrix and applies, in a single postTranslate, the
     * correction getOverflowCorrection gives for each axis.
     */
    void keepInBounds()
    {
        imageMatrix.getValues(matrixValues);

        float currentMatrixXTranslation = matrixValues[Matrix.MTRANS_X];
        float currentMatrixYTranslation = matrixValues[Matrix.MTRANS_Y];

        // get correction, if needed

        float overFlowX = getOverflowCorrection(currentMatrixXTranslation, this.viewWidth, this.contentWidth * zoom);
        float overFlowY = getOverflowCorrection(currentMatrixYTranslation, this.viewHeight, this.contentHeight * zoom);

        // apply correction
        if (overFlowX != 0 || overFlowY != 0)
            imageMatrix.postTranslate(overFlowX, overFlowY);
    }

    float constrainDelta(float difX, float dimensionWidth, float dimensionContentWidth)
    {
        float delta = difX;
        if (dimensionContentWidth <= dimensionWidth)
            delta = 0;
        return delta;
    }

    /**
     * The allowed translation is [0, view - content] when the content fits and [view - content, 0]
     * when it is larger, and a value outside is pulled to the nearer limit. With view 1000 and
     * content 2000 the range is [-1000, 0], so translation 50 yields correction -50; with content
     * 800 the range is [0, 200], so translation -10 yields +10.
     */
    float getOverflowCorrection(float currentMatrixTranslation, float viewDimension, float contentDimension)
    {
        float correction = 0;

        float minLeftX;
        float maxRightX;

        if (contentDimension <= viewDimension)
        {
            minLeftX = 0;
            maxRightX = viewDimension - contentDimension;
        }
        else
        {
            minLeftX = viewDimension - contentDimension;
            maxRightX = 0;
        }

        if (currentMatrixTranslation < minLeftX)
            correction = -currentMatrixTranslation + minLeftX;
        else if (currentMatrixTranslation > maxRightX)
            correction = -currentMatrixTranslation + maxRightX;

        return correction;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        // initial absolute minimum size (zoom level 1)

        if (!(((lastHeight == viewWidth) && (lastHeight == viewHeight)) || (viewWidth == 0) || (viewHeight == 0)))
        {
            lastHeight = viewHeight;
            lastWidth = viewWidth;

            // The fit is computed only at zoom 1, so re-measuring while zoomed keeps the user's
            // zoom, and a missing or zero-size drawable leaves the matrix untouched.
            if (zoom == 1.0)
            {
                Drawable drawable = getDrawable();

                if ((drawable == null) || (drawable.getIntrinsicWidth() == 0) || (drawable.getIntrinsicHeight() == 0))
                    return;

                int bmWidth = drawable.getIntrinsicWidth();
                int bmHeight = drawable.getIntrinsicHeight();

                float scaleX = viewWidth / (float) bmWidth;
                float scaleY = viewHeight / (float) bmHeight;
                // Taking the smaller ratio fits the whole image. A 1000x800 view and a 500x500
                // drawable give scales 2 and 1.6, so scale 1.6 and an 800x800 image, with 100
                // spare left and right and 0 vertically, and contentWidth = contentHeight = 800.
                float scale = Math.min(scaleX, scaleY);

                imageMatrix.setScale(scale, scale);

                // initial alignment to the center of view
                float redundantYSpace = (float) viewHeight - (scale * (float) bmHeight);
                float redundantXSpace = (float) viewWidth - (scale * (float) bmWidth);

                redundantYSpace /= (float) 2;
                redundantXSpace /= (float) 2;

                // align to the center of view
                imageMatrix.postTranslate(redundantXSpace, redundantYSpace);

                this.contentWidth = viewWidth - (2 * redundantXSpace);
                this.contentHeight = viewHeight - (2 * redundantYSpace);

                setImageMatrix(imageMatrix);
            }

            keepInBounds();
        }
    }

    /**
     * Applies from the next pinch on, since the current zoom is not reclamped here.
     */
    public void setMaxZoom(float max) {
        maxZoom = max;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector)
        {
            // Switching to pinch mode stops the touch listener from treating the moving fingers as
            // a drag.
            touchMode = 2;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            float mScaleFactor = detector.getScaleFactor();

            float origScale = zoom;

            zoom *= mScaleFactor;

            // When clamping, the factor is recomputed so the matrix scale lands exactly on the
            // limit: zoom 2.8 with factor 1.2 gives 3.36, clamped to 3, and the factor becomes
            // 3/2.8 ≈ 1.071.
            if (zoom > maxZoom)
            {
                zoom = maxZoom;
                mScaleFactor = maxZoom / origScale;
            }
            else if (zoom < minZoom)
            {
                zoom = minZoom;
                mScaleFactor = minZoom / origScale;
            }

            // horizontal vertical scaling

            if (((contentWidth * zoom) <= viewWidth) || ((contentHeight * zoom) <= viewHeight))
                imageMatrix.postScale(mScaleFactor, mScaleFactor, viewWidth / 2, viewHeight / 2);
            else
                imageMatrix.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY());

            keepInBounds();

            return true;
        }
    }
}
