/*
 * Draws a donut of category amounts. Each slice's angle is its share of the sum of the
 * non-negative amounts, so negative amounts give an empty slice. The ring is as large as the
 * smaller side allows and is centred in the view.
 */
package mic.app.gastosdiarios.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;

import mic.app.gastosdiarios.models.ModelReportCategory;

/**
 * Donut of the category amounts, one slice per category in list order, starting at the top and
 * going clockwise; slice i takes colour i of the given list (repeating when there are more).
 */
public class ChartView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final int backgroundColor;
    private final ArrayList<ModelReportCategory> categories;
    private final ArrayList<Integer> colors;

    public ChartView(Context context, int backgroundColor, ArrayList<ModelReportCategory> categories, ArrayList<Integer> colors) {
        super(context);
        this.backgroundColor = backgroundColor;
        this.categories = categories;
        this.colors = colors;
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(backgroundColor);
        double total = 0;
        for (ModelReportCategory model : categories) {
            total += Math.max(model.getAmount(), 0);
        }
        // Only the background is drawn when there is nothing to split or no colour. This also
        // avoids dividing by zero below and taking a modulo by zero for the colour index.
        if (total <= 0 || colors.isEmpty()) {
            return;
        }
        float size = Math.min(getWidth(), getHeight());
        // The stroke is centred on the oval's outline, so insetting by half the ring keeps it
        // inside. For example, in a 500×300 view, size is 300 and the ring 54, so the oval spans
        // 27 to 273 and is shifted 100 to the right.
        float ring = size * 0.18f;
        paint.setStrokeWidth(ring);
        oval.set(ring / 2, ring / 2, size - ring / 2, size - ring / 2);
        oval.offset((getWidth() - size) / 2, (getHeight() - size) / 2);

        // Canvas angles start at the 3 o'clock position and grow clockwise, so -90 starts the
        // first slice at the top.
        float start = -90;
        for (int i = 0; i < categories.size(); i++) {
            // For amounts 30, 10 and -5 the total is 40, so the sweeps are 270, 90 and 0 degrees.
            float sweep = (float) (Math.max(categories.get(i).getAmount(), 0) / total * 360);
            paint.setColor(colors.get(i % colors.size()));
            canvas.drawArc(oval, start, sweep, false, paint);
            start += sweep;
        }
    }
}
