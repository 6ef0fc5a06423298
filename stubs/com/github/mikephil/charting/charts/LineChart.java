// Stand-in for MPAndroidChart's LineChart: a View drawing each data set as a line over a scrolling x window.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

public class LineChart extends View {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(), axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Description description = new Description();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private LineData data;
    /**
     * These switches are only stored; this class has no touch handling, while the library's chart
     * pans, zooms and highlights on touch.
     */
    private boolean scaleEnabled = true, dragEnabled = true, drawGridBackground = true, highlightPerDrag = true,
            pinchZoom, touchEnabled = true;
    /** Left edge of the shown x window and its widest span. */
    private float viewX, visibleXRangeMaximum = Float.MAX_VALUE;
    private float left, top, width, height, yMin, ySpan;

    public LineChart(Context context) { super(context); }

    public LineChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setScaleEnabled(boolean enabled) { scaleEnabled = enabled; }

    public void setDragEnabled(boolean enabled) { dragEnabled = enabled; }

    public void setDrawGridBackground(boolean enabled) { drawGridBackground = enabled; }

    public void setHighlightPerDragEnabled(boolean enabled) { highlightPerDrag = enabled; }

    public void setPinchZoom(boolean enabled) { pinchZoom = enabled; }

    public void setTouchEnabled(boolean enabled) { touchEnabled = enabled; }

    public Legend getLegend() { return legend; }

    public Description getDescription() { return description; }

    public XAxis getXAxis() { return xAxis; }

    public YAxis getAxisLeft() { return axisLeft; }

    public YAxis getAxisRight() { return axisRight; }

    public void setData(LineData data) {
        this.data = data;
        viewX = 0;
        notifyDataSetChanged();
        invalidate();
    }

    public LineData getData() { return data; }

    /** Fits the x window to the data's current bounds. */
    public void notifyDataSetChanged() {
        // Only clamps the window to the data bounds, whereas the library's version also recomputes
        // the axis ranges from the data.
        viewX = isEmpty() ? 0 : Math.max(data.getXMin(), Math.min(viewX, data.getXMax() - xRange()));
    }

    public void setVisibleXRangeMaximum(float maxXRange) {
        visibleXRangeMaximum = maxXRange;
        notifyDataSetChanged();
        invalidate();
    }

    /** Puts the window's left edge at x, as far as the data reaches. */
    public void moveViewToX(float x) {
        viewX = x;
        notifyDataSetChanged();
        invalidate();
    }

    private boolean isEmpty() { return data == null || data.getEntryCount() == 0; }

    private float xRange() { return Math.min(visibleXRangeMaximum, data.getXMax() - data.getXMin()); }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float d = getResources().getDisplayMetrics().density, right = getWidth() - getPaddingRight();
        if (isEmpty()) {
            // No data yet: the chart says so in its middle.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(247, 189, 51));
            paint.setTextSize(12 * d);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        left = getPaddingLeft();
        top = getPaddingTop();
        height = getHeight() - top - getPaddingBottom();
        yMin = data.getYMin();
        ySpan = data.getYMax() - yMin;
        if (ySpan == 0) {
            yMin -= 1;
            ySpan = 2;
        }
        // Y labels: the top and bottom values, in a band at the axis' side.
        paint.setStyle(Paint.Style.FILL);
        for (YAxis axis : new YAxis[]{axisLeft, axisRight}) {
            if (!axis.isEnabled() || !axis.isDrawLabelsEnabled()) continue;
            boolean atLeft = axis == axisLeft;
            String max = label(axis, yMin + ySpan), min = label(axis, yMin);
            paint.setColor(axis.getTextColor());
            paint.setTextSize(axis.getTextSize() * d);
            paint.setTextAlign(atLeft ? Paint.Align.LEFT : Paint.Align.RIGHT);
            canvas.drawText(max, atLeft ? left : right, top - paint.ascent(), paint);
            canvas.drawText(min, atLeft ? left : right, top + height - paint.descent(), paint);
            float band = Math.max(paint.measureText(max), paint.measureText(min)) + 4 * d;
            if (atLeft) left += band; else right -= band;
        }
        width = right - left;
        float xSpan = Math.max(xRange(), 1);
        canvas.save();
        canvas.clipRect(left, top, right, top + height);
        for (int i = 0; i < data.getDataSetCount(); i++) {
            ILineDataSet set = data.getDataSetByIndex(i);
            path.reset();
            for (int j = 0; j < set.getEntryCount(); j++) {
                Entry e = set.getEntryForIndex(j);
                if (j == 0) path.moveTo(x(e, xSpan), y(e)); else path.lineTo(x(e, xSpan), y(e));
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(set.getColor());
            paint.setStrokeWidth(set.getLineWidth() * d);
            canvas.drawPath(path, paint);
            if (!set.isDrawCirclesEnabled()) continue;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(set.getCircleColor());
            for (int j = 0; j < set.getEntryCount(); j++) {
                Entry e = set.getEntryForIndex(j);
                canvas.drawCircle(x(e, xSpan), y(e), set.getCircleRadius() * d, paint);
            }
        }
        canvas.restore();
    }

    private float x(Entry e, float xSpan) { return left + (e.getX() - viewX) / xSpan * width; }

    private float y(Entry e) { return top + height - (e.getY() - yMin) / ySpan * height; }

    private static String label(YAxis axis, float value) {
        IAxisValueFormatter formatter = axis.getValueFormatter();
        return formatter == null ? String.valueOf(value) : formatter.getFormattedValue(value, axis);
    }
}
