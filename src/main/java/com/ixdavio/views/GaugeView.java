package com.ixdavio.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Speed gauge: a 270° dial from 0 to the range top, with ticks, numbers and a needle easing
 * towards the target value. The top is the unit's base range, raised in steps to cover a higher
 * maximum.
 */
public class GaugeView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float target, value;
    private int top = 160, step = 20;

    public GaugeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTargetValue(double targetValue) {
        target = (float) Math.max(0, targetValue);
        invalidate();
    }

    // The argument is the highest speed to show, in the unit of the dial
    public void setRangeKPH(float max) {
        setRange(max, 160, 20);
    }

    public void setRangeMPH(float max) {
        setRange(max, 100, 10);
    }

    public void setRangeKNOT(float max) {
        setRange(max, 100, 10);
    }

    private void setRange(float max, int base, int step) {
        top = Math.max(base, (int) Math.ceil(max / step) * step);
        // Numbers every step, or every two, four... steps when the dial would hold more than ten
        for (this.step = step; top / this.step > 10; ) this.step *= 2;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = Math.min(getWidth(), getHeight()) / 2f * 0.9f, cx = getWidth() / 2f, cy = getHeight() / 2f;
        if (r <= 0) return;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(r * 0.04f);
        paint.setColor(Color.LTGRAY);
        oval.set(cx - r, cy - r, cx + r, cy + r);
        canvas.drawArc(oval, 135, 270, false, paint);
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(r * 0.12f);
        paint.setTextAlign(Paint.Align.CENTER);
        // A long tick with its number every step, a short one half way
        for (int v = 0; v <= top; v += step / 2) {
            double a = Math.toRadians(135 + 270f * v / top);
            float in = v % step == 0 ? 0.82f : 0.9f, c = (float) Math.cos(a), s = (float) Math.sin(a);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawLine(cx + c * r * in, cy + s * r * in, cx + c * r, cy + s * r, paint);
            if (v % step == 0) {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawText(String.valueOf(v), cx + c * r * 0.66f, cy + s * r * 0.66f + r * 0.04f, paint);
            }
        }
        // Eases the needle a fifth of the way each frame until it reaches the target
        if (Math.abs(target - value) > 0.5f) {
            value += (target - value) * 0.2f;
            postInvalidateOnAnimation();
        } else {
            value = target;
        }
        double a = Math.toRadians(135 + 270 * Math.min(value, top) / top);
        paint.setColor(Color.RED);
        paint.setStrokeWidth(r * 0.03f);
        canvas.drawLine(cx, cy, cx + (float) Math.cos(a) * r * 0.8f, cy + (float) Math.sin(a) * r * 0.8f, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, r * 0.06f, paint);
    }
}
