// Replacement (stand-in) for MPAndroidChart 2.x Legend: the settings the chart's legend is drawn with.
package com.github.mikephil.charting.components;

public class Legend {

    private boolean wordWrapEnabled;
    private float yOffset;

    public void setWordWrapEnabled(boolean enabled) {
        this.wordWrapEnabled = enabled;
    }

    public boolean isWordWrapEnabled() {
        return wordWrapEnabled;
    }

    public void setYOffset(float yOffset) {
        this.yOffset = yOffset;
    }

    public float getYOffset() {
        return yOffset;
    }
}
