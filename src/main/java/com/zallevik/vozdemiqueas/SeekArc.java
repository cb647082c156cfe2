/*
 * Draws a circular progress ring and turns touches on it into progress values. The setters store a
 * colour, width, maximum or value and invalidate the view, and onDraw paints the full track and
 * then the progress sweep over it inside the padded square. Every progress change, from code or
 * from a touch, passes through updateProgress, which clamps it to 0..max and reports it to the
 * listener with a fromUser flag; a touch gesture is also bracketed by start and stop tracking
 * calls.
 */
package com.zallevik.vozdemiqueas;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A round seek bar: the track is a full circle starting at the top, and the progress runs clockwise over it. A
 * touch sets the progress from its angle around the centre.
 */
public class SeekArc extends View {

    public interface OnSeekArcChangeListener {
        void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser);

        void onStartTrackingTouch(SeekArc seekArc);

        void onStopTrackingTouch(SeekArc seekArc);
    }

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    /**
     * The sweep is 360 * progress / max degrees, e.g. 25 of 100 draws 90 degrees.
     */
    private int max = 100;
    private int progress;
    private OnSeekArcChangeListener listener;

    public SeekArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        arcPaint.setStyle(Paint.Style.STROKE);
        // Stroke widths are given in dp and scaled by the screen density, e.g. 4 dp is 12 px at
        // density 3.
        arcPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        arcPaint.setColor(Color.LTGRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(arcPaint.getStrokeWidth());
        progressPaint.setColor(Color.BLACK);
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener) {
        this.listener = listener;
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    /**
     * Values set from code go through the same clamp and listener call, with fromUser false.
     */
    public void setProgress(int progress) {
        updateProgress(progress, false);
    }

    public void setProgressColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    public void setArcColor(int color) {
        arcPaint.setColor(color);
        invalidate();
    }

    public void setProgressWidth(int width) {
        progressPaint.setStrokeWidth(width * getResources().getDisplayMetrics().density);
        invalidate();
    }

    private void updateProgress(int value, boolean fromUser) {
        // Clamped, e.g. 130 with max 100 becomes 100 and -5 becomes 0; the listener is called even
        // when the value did not change.
        progress = Math.max(0, Math.min(max, value));
        if (listener != null) {
            listener.onProgressChanged(this, progress, fromUser);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The diameter shrinks by the wider stroke so the half of it drawn outside the circle
        // still fits in the view.
        float inset = Math.max(arcPaint.getStrokeWidth(), progressPaint.getStrokeWidth());
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) - inset;
        // The circle is centred on the whole view rather than the padded area, so uneven padding
        // changes only its size.
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        arcRect.set(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2);
        // -90 degrees is twelve o'clock; the track is drawn first so the progress paints over it.
        canvas.drawArc(arcRect, -90, 360, false, arcPaint);
        canvas.drawArc(arcRect, -90, 360f * progress / max, false, progressPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            // Returning true on down keeps the following move and up events coming to this view.
            case MotionEvent.ACTION_DOWN:
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                updateFromTouch(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                updateFromTouch(event);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void updateFromTouch(MotionEvent event) {
        // Degrees clockwise from the top.
        double angle = Math.toDegrees(Math.atan2(event.getX() - getWidth() / 2f, getHeight() / 2f - event.getY()));
        // Adding 360 and taking the remainder maps -180..180 onto 0..360, e.g. -90 becomes 270,
        // which at max 100 rounds to progress 75.
        updateProgress((int) Math.round((angle + 360) % 360 / 360 * max), true);
    }
}
