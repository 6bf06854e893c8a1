/*
 * Draws a ring that shows progress. onDraw strokes a full track oval and then an arc for the
 * progress fraction on top of it. Both are inset by half the stroke width. setProgress and the
 * stroke-width setter each invalidate the view, so the next draw picks up the change. Stroke
 * widths are given in dp and scaled by the display density.
 */
package com.altalin.vrsecardboard.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A download ring: a grey circle with the done part, 0 to 1, drawn clockwise from the top.
 */
public class ProgressCircle extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float progress;

    public ProgressCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(Color.GRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setColor(Color.WHITE);
        // The default stroke is 6 dp, which is 12 px at density 2.0. Both paints share the width,
        // so the arc lies exactly over the track.
        setStrokeWidth(6 * getResources().getDisplayMetrics().density);
    }

    /** The thinner ring of the list's items. */
    public void setUsingSmallProgress() {
        setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        // The value is clamped to 0..1, so 1.5 becomes 1 and -0.2 becomes 0. The sweep angle in
        // onDraw therefore stays within 0..360 degrees.
        this.progress = Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    private void setStrokeWidth(float width) {
        trackPaint.setStrokeWidth(width);
        progressPaint.setStrokeWidth(width);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A stroke is centred on its path, so without this inset the outer half of the ring would
        // be clipped at the view's edges.
        float inset = trackPaint.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawOval(bounds, trackPaint);
        // The arc starts at -90 degrees, which is the top, and sweeps clockwise. For example,
        // progress 0.25 gives a 90-degree arc that ends at the right.
        canvas.drawArc(bounds, -90, 360 * progress, false, progressPaint);
    }
}
