/*
 * Draws a two-series line chart straight onto the canvas. onDraw clears to the background colour
 * and finds the largest income or expense, which scales both series. It then lays out one evenly
 * spaced column per day with its label under a baseline, and draws income, then expense, as dots
 * joined by lines. The list is read from its end, so its last entry lands leftmost. One Paint is
 * shared by every step, and its colour, alpha and stroke width change between steps, so the order
 * of those settings matters.
 */
package mic.app.gastosdiarios.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.models.ModelFlow;

/**
 * Income (green) and expense (red) lines of the recent days, oldest on the left, with the day
 * labels below. The list comes newest first. In example mode the lines are faded, as the card
 * shows its message on top of them.
 */
public class FlowView extends View {

    /**
     * Reused for labels, baseline and both series; the constructor fixes its text size and centred
     * alignment once.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int textColor;
    private final int backgroundColor;
    private final float lineWidth;
    private final ArrayList<ModelFlow> days;
    private final boolean exampleMode;
    private final float dp;

    public FlowView(Context context, int textColor, int backgroundColor, int lineWidthDp, ArrayList<ModelFlow> days, boolean exampleMode) {
        super(context);
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
        this.days = days;
        this.exampleMode = exampleMode;
        // Pixels per dp; label size, padding, baseline offset and line width all scale by it.
        dp = getResources().getDisplayMetrics().density;
        lineWidth = lineWidthDp * dp;
        paint.setTextSize(10 * dp);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(backgroundColor);
        int n = days.size();
        if (n == 0) {
            return;
        }
        double max = 0;
        for (ModelFlow day : days) {
            max = Math.max(max, Math.max(day.getIncome(), day.getExpense()));
        }
        // If every value is zero or negative, this keeps the division below finite and puts all
        // dots on the baseline.
        if (max <= 0) {
            max = 1;
        }
        float pad = 8 * dp;
        float bottom = getHeight() - 18 * dp;
        float step = (getWidth() - 2 * pad) / n;
        float[] x = new float[n];

        paint.setColor(textColor);
        for (int i = 0; i < n; i++) {
            // Column centres, for example with 284 px of inner width and four days: step is 71 and
            // the first centre is pad + 35.5.
            x[i] = pad + step * (i + 0.5f);
            canvas.drawText(days.get(n - 1 - i).getLabel(), x[i], getHeight() - 4 * dp, paint);
        }
        paint.setStrokeWidth(dp);
        canvas.drawLine(pad, bottom, getWidth() - pad, bottom, paint);

        int[] colors = {ContextCompat.getColor(getContext(), R.color.green_900),
                ContextCompat.getColor(getContext(), R.color.red_900)};
        paint.setStrokeWidth(lineWidth);
        for (int s = 0; s < 2; s++) {
            paint.setColor(colors[s]);
            if (exampleMode) {
                // setColor also sets alpha, so the fade is reapplied after it for each series.
                paint.setAlpha(80);
            }
            float lastY = 0;
            for (int i = 0; i < n; i++) {
                ModelFlow day = days.get(n - 1 - i);
                double value = s == 0 ? day.getIncome() : day.getExpense();
                // Height is value over max times the plot height; max 200, value 50, bottom 100
                // and pad 8 give y = 100 - 0.25 * 92 = 77. Negative values clamp to the baseline.
                float y = bottom - (float) (Math.max(value, 0) / max * (bottom - pad));
                if (i > 0) {
                    canvas.drawLine(x[i - 1], lastY, x[i], y, paint);
                }
                canvas.drawCircle(x[i], y, lineWidth, paint);
                lastY = y;
            }
        }
    }
}
