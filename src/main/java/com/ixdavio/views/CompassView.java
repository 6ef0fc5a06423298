/*
 * Draws a compass scaled to the smaller side of the view: a ring, the four letters at fixed
 * angles, and a red needle with a grey tail. The needle and tail are drawn inside a canvas
 * rotation by the stored angle. setDegrees stores the angle and requests a redraw, and onDraw is
 * the only code that reads it.
 */
package com.ixdavio.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Compass: a fixed rose with N, E, S and W and a needle turned clockwise from north by the
 * bearing given to setDegrees.
 */
public class CompassView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path needle = new Path();
    private float degrees;

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDegrees(float degrees) {
        this.degrees = degrees;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius is 95% of half the smaller side; a 200×300 view gives r = 95 around the
        // centre (100, 150).
        float r = Math.min(getWidth(), getHeight()) / 2f * 0.95f, cx = getWidth() / 2f, cy = getHeight() / 2f;
        if (r <= 0) return;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(r * 0.05f);
        paint.setColor(Color.DKGRAY);
        canvas.drawCircle(cx, cy, r, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(r * 0.3f);
        paint.setTextAlign(Paint.Align.CENTER);
        String[] points = {"N", "E", "S", "W"};
        for (int i = 0; i < 4; i++) {
            // i*90-90 puts N at -90°, straight up because canvas y grows downward, then E right, S
            // down and W left; adding r*0.1 lowers each letter so its middle, not its baseline,
            // sits near the point.
            double a = Math.toRadians(i * 90 - 90);
            canvas.drawText(points[i], cx + (float) Math.cos(a) * r * 0.72f, cy + (float) Math.sin(a) * r * 0.72f + r * 0.1f, paint);
        }
        // Only the needle is rotated; save and restore keep the rose upright and undo the rotation
        // before the next frame.
        canvas.save();
        canvas.rotate(degrees, cx, cy);
        needle.reset();
        needle.moveTo(cx, cy - r * 0.55f);
        needle.lineTo(cx + r * 0.12f, cy);
        needle.lineTo(cx - r * 0.12f, cy);
        needle.close();
        paint.setColor(Color.RED);
        canvas.drawPath(needle, paint);
        paint.setColor(Color.GRAY);
        canvas.drawRect(cx - r * 0.04f, cy, cx + r * 0.04f, cy + r * 0.45f, paint);
        canvas.restore();
    }
}
