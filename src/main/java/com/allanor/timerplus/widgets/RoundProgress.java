/*
 * Ring view. onDraw fits a square inside the view, draws the full track and then the
 * running-colored arc over it. The arc's sweep comes from the percentage last passed to
 * setProgress.
 */
package com.allanor.timerplus.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.allanor.timerplus.R;

/**
 * Draws the share of a timer's run that is over as an arc of a ring, clockwise from the top.
 */
public class RoundProgress extends View {
    private static final float STROKE_DP = 8;

    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float progress;

    public RoundProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Converts dp to pixels, so 8 dp at density 2 gives a 16 px stroke.
        float stroke = STROKE_DP * getResources().getDisplayMetrics().density;
        track.setStyle(Paint.Style.STROKE);
        track.setStrokeWidth(stroke);
        track.setColor(getResources().getColor(R.color.list_view_row_sub_text_color));
        arc.set(track);
        arc.setColor(getResources().getColor(R.color.timer_running));
    }

    /**
     * @param percent 0 to 100
     */
    public void setProgress(float percent) {
        progress = percent;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Half the stroke is inset on each side so the stroke's outer edge stays inside the view.
        // For example, a 200×100 view with a 16 px stroke gets an 84 px square at left 58, top 8.
        float inset = arc.getStrokeWidth() / 2;
        float size = Math.min(getWidth(), getHeight()) - 2 * inset;
        float left = (getWidth() - size) / 2;
        float top = (getHeight() - size) / 2;
        bounds.set(left, top, left + size, top + size);
        canvas.drawOval(bounds, track);
        // The arc starts at -90 degrees, which is the top. A progress of 25 sweeps 90 degrees
        // clockwise, to the right side.
        canvas.drawArc(bounds, -90, 360 * progress / 100, false, arc);
    }
}
