// Stand-in for MPAndroidChart's Description (the chart draws none; only its switch is kept).
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
