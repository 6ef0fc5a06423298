// Stand-in for MPAndroidChart's AxisBase: an axis' label style, formatter and line switches.
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public abstract class AxisBase extends ComponentBase {
    private boolean drawGridLines = true, drawAxisLine = true, drawLabels = true;
    private int textColor = Color.BLACK;
    private float textSize = 10f;
    private IAxisValueFormatter valueFormatter;

    /**
     * The grid-line and axis-line switches are only stored, because this LineChart draws neither.
     */
    public void setDrawGridLines(boolean enabled) { drawGridLines = enabled; }

    public void setDrawAxisLine(boolean enabled) { drawAxisLine = enabled; }

    public void setDrawLabels(boolean enabled) { drawLabels = enabled; }

    public boolean isDrawLabelsEnabled() { return drawLabels; }

    public void setTextColor(int color) { textColor = color; }

    public int getTextColor() { return textColor; }

    /** Size in dp. */
    public void setTextSize(float size) { textSize = size; }

    public float getTextSize() { return textSize; }

    public void setValueFormatter(IAxisValueFormatter formatter) { valueFormatter = formatter; }

    public IAxisValueFormatter getValueFormatter() { return valueFormatter; }
}
