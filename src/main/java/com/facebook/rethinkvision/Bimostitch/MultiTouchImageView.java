/*
 * Displays a bitmap through one shared Matrix. Setting a bitmap or resizing the view calls fit,
 * which resets the matrix so the whole image is centred; touch events then change that same matrix
 * in place. The scale detector sees every event first, and a pinch post-scales around the fingers'
 * focus point. A single-finger move post-translates by the distance since the last recorded point.
 */
package com.facebook.rethinkvision.Bimostitch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Shows the image fitted to the view; two fingers pinch to zoom and one finger drags to pan.
 */
public class MultiTouchImageView extends ImageView {
    /**
     * The only transform here: fit overwrites it, gestures add to it, and each change is pushed to
     * the view with setImageMatrix.
     */
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private float lastX, lastY;

    public MultiTouchImageView(Context context) {
        this(context, null);
    }

    public MultiTouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The MATRIX scale type makes the view draw with this matrix instead of applying its own
        // fitting.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    // Centres the whole image in the view, undoing any zoom and pan.
    private void fit() {
        if (getDrawable() == null)
            return;
        // Example: a 300 x 100 image in a 600 x 600 view is scaled by 2 to 600 x 200, then shifted
        // down by 200 to centre it.
        matrix.setRectToRect(new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Skipped during a pinch so the fingers' movement is not applied twice, once as
                // zoom and once as pan.
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    setImageMatrix(matrix);
                }
                // fall through
            case MotionEvent.ACTION_DOWN:
                // Reached after every move as well as on down, so each pan delta is measured from
                // the previous event, not from where the finger first landed.
                lastX = event.getX();
                lastY = event.getY();
                break;
        }
        // Returning true keeps the rest of the gesture coming to this view after ACTION_DOWN.
        return true;
    }
}
