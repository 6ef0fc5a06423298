// Stand-in for MPAndroidChart's Legend (the chart draws none; only its switch is kept).
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
