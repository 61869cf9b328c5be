// Replacement (stand-in) for MPAndroidChart 2.x PieChart: a View drawing plain pie slices and a legend from PieData.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import java.util.List;

public class PieChart extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final Legend legend = new Legend();
    private final float density;
    private PieData data;
    private int[] highlighted;
    private boolean drawSliceText = true;

    public PieChart(Context context) {
        this(context, null);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
    }

    public void setData(PieData data) {
        this.data = data;
    }

    public void highlightValues(int[] xIndices) {
        // No redraw is asked for here, unlike the library's highlightValues, which invalidates the
        // chart; the shifted slice shows at the next draw.
        highlighted = xIndices;
    }

    public void setRotationEnabled(boolean enabled) {
        // this chart is never rotated by touch
    }

    public void setDrawSliceText(boolean enabled) {
        drawSliceText = enabled;
    }

    public Legend getLegend() {
        return legend;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data this view stays blank, where the library's chart draws its no-data text
        // instead.
        if (data == null) return;
        PieDataSet set = data.getDataSet();
        List<Entry> entries = set.getEntries();
        List<String> labels = data.getXVals();

        float legendHeight = drawLegend(null, 0);
        drawLegend(canvas, getHeight() - legendHeight);

        float shift = set.getSelectionShift() * density;
        float pieHeight = getHeight() - legendHeight - legend.getYOffset() * density;
        float radius = Math.min(getWidth(), pieHeight) / 2f - shift;
        float total = data.getYValueSum();
        if (radius <= 0 || total <= 0) return;
        float space = (float) Math.toDegrees(set.getSliceSpace() * density / radius);
        float angle = 270;

        for (int i = 0; i < entries.size(); i++) {
            Entry entry = entries.get(i);
            float sweep = entry.getVal() / total * 360f;
            double middle = Math.toRadians(angle + sweep / 2);
            float offset = isHighlighted(entry.getXIndex()) ? shift : 0;
            float cx = getWidth() / 2f + (float) Math.cos(middle) * offset;
            float cy = pieHeight / 2f + (float) Math.sin(middle) * offset;
            oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
            paint.setColor(set.getColor(i));
            // Full wedges are drawn from the centre: the library's default centre hole and its
            // touch highlighting are neither drawn nor handled here.
            canvas.drawArc(oval, angle + space / 2, Math.max(sweep - space, 0), true, paint);

            float percent = entry.getVal() / total * 100f;
            // The formatter always gets the slice's percentage, while the library passes the raw
            // value unless percent values are turned on.
            String text = data.getValueFormatter() != null
                    ? data.getValueFormatter().getFormattedValue(percent) : String.valueOf(entry.getVal());
            if (drawSliceText) text = labels.get(entry.getXIndex()) + " " + text;
            paint.setColor(data.getValueTextColor());
            paint.setTextSize(data.getValueTextSize() * density);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(text, cx + (float) Math.cos(middle) * radius * 0.65f,
                    cy + (float) Math.sin(middle) * radius * 0.65f, paint);
            angle += sweep;
        }
    }

    private boolean isHighlighted(int xIndex) {
        if (highlighted != null) {
            for (int index : highlighted) if (index == xIndex) return true;
        }
        return false;
    }

    // Lays out (and draws, when canvas is given) one coloured box and label per x value; returns its height.
    private float drawLegend(Canvas canvas, float top) {
        float textSize = 11 * density, box = 8 * density, gap = 5 * density, line = textSize * 1.6f;
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.LEFT);
        float x = 0, y = top;
        List<String> labels = data.getXVals();
        for (int i = 0; i < labels.size(); i++) {
            float width = box + gap + paint.measureText(labels.get(i)) + 2 * gap;
            if (legend.isWordWrapEnabled() && x > 0 && x + width > getWidth()) {
                x = 0;
                y += line;
            }
            if (canvas != null) {
                paint.setColor(data.getDataSet().getColor(i));
                canvas.drawRect(x, y + (line - box) / 2, x + box, y + (line + box) / 2, paint);
                paint.setColor(0xFF444444);
                canvas.drawText(labels.get(i), x + box + gap, y + (line + textSize) / 2 - density, paint);
            }
            x += width;
        }
        return labels.isEmpty() ? 0 : y - top + line;
    }
}
