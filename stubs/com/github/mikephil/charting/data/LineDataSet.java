// Stand-in for MPAndroidChart's LineDataSet: holds a line's entries and its style.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineDataSet implements ILineDataSet {
    public enum Mode { LINEAR }

    private final List<Entry> entries;
    private int color = Color.rgb(140, 234, 255), highLightColor = Color.rgb(255, 187, 115), circleColor = color;
    private float lineWidth = 1f, circleRadius = 4f;
    private boolean drawCircles = true, drawCircleHole = true, drawValues = true;
    private Mode mode = Mode.LINEAR;

    /**
     * The label is dropped, unlike in the library, which keeps it for the legend.
     */
    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries == null ? new ArrayList<Entry>() : entries;
    }

    @Override public int getEntryCount() { return entries.size(); }

    @Override public Entry getEntryForIndex(int index) { return entries.get(index); }

    @Override public void addEntry(Entry e) { entries.add(e); }

    public void setColor(int color) { this.color = color; }

    @Override public int getColor() { return color; }

    /** Width in dp. */
    public void setLineWidth(float width) { lineWidth = width; }

    @Override public float getLineWidth() { return lineWidth; }

    public void setDrawCircles(boolean enabled) { drawCircles = enabled; }

    @Override public boolean isDrawCirclesEnabled() { return drawCircles; }

    public void setCircleColor(int color) { circleColor = color; }

    @Override public int getCircleColor() { return circleColor; }

    /** Radius in dp. */
    public void setCircleRadius(float radius) { circleRadius = radius; }

    @Override public float getCircleRadius() { return circleRadius; }

    /**
     * The highlight, circle-hole, value and mode settings are only stored, because nothing here
     * draws them.
     */
    public void setHighLightColor(int color) { highLightColor = color; }

    public void setDrawCircleHole(boolean enabled) { drawCircleHole = enabled; }

    public void setDrawValues(boolean enabled) { drawValues = enabled; }

    public void setMode(Mode mode) { this.mode = mode; }
}
