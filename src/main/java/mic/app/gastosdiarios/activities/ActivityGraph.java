/*
 * Draws a horizontal bar chart from lists that the two report screens keep in static fields,
 * choosing the source and the colours from preferences those reports wrote. The category report
 * gives one series, green when its type is income and red otherwise. The date report gives two
 * series (income and expense) for type 0 and one series for any other type. GraphView keeps
 * labels, series and colours set through set(), measures a height from the row count, and in
 * onDraw paints a legend, the labels, the bars and the formatted amounts. The static lists are
 * read as they are at the moment this screen opens.
 */
package mic.app.gastosdiarios.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.fragments.FragmentReportByCategory;
import mic.app.gastosdiarios.fragments.FragmentReportByDate;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.Theme;

/**
 * Bar graph of the report shown last: report_type_graph tells which report filled its static
 * lists, report_title_graph is the title.
 */
public class ActivityGraph extends AppCompatActivity {

    /**
     * Stored report type values: date type 1 is compared with INCOME_SIMPLE, and category type 0
     * is compared with REPORT_BY_INCOME.
     */
    private static final int INCOME_SIMPLE = 1;
    private static final int REPORT_BY_INCOME = 0;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_graph);

        SharedPreferences preferences = new Functions(this).getSharedPreferences();
        Theme theme = new Theme(this, findViewById(android.R.id.content));
        Toolbar toolbar = theme.setToolbar(R.id.toolbar);
        toolbar.setTitle(preferences.getString("report_title_graph", ""));
        toolbar.setNavigationIcon(theme.getNavigationDrawable());
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        theme.setLayoutMain(R.id.layoutMain);

        GraphView graph = new GraphView(this, theme.getTextColor());
        int green = ContextCompat.getColor(this, R.color.green_900);
        int red = ContextCompat.getColor(this, R.color.red_900);

        if (preferences.getString("report_type_graph", "").equals("reports_by_category")) {
            // Defaults to 1, so a missing preference draws the bars in red.
            boolean isIncome = preferences.getInt("report_category_type", 1) == REPORT_BY_INCOME;
            graph.setData(FragmentReportByCategory.getListCategories(),
                    FragmentReportByCategory.getListAmounts(), isIncome ? green : red);
        } else {
            // Example: type 0 draws green and red bars from incomes and expenses with a legend;
            // type 1 draws one green series; any other type draws one red series. Every
            // single-series case reads the incomes list.
            int type = preferences.getInt("report_date_type", 0);
            // The simple reports put the same amounts in both lists.
            if (type == 0) {
                graph.setData(FragmentReportByDate.getListLabels(),
                        FragmentReportByDate.getListIncomes(), FragmentReportByDate.getListExpenses());
            } else {
                graph.setData(FragmentReportByDate.getListLabels(),
                        FragmentReportByDate.getListIncomes(), type == INCOME_SIMPLE ? green : red);
            }
        }
        ((FrameLayout) findViewById(R.id.layoutGraph)).addView(graph);
    }

    /**
     * Horizontal bars, one row per label: the label, then one bar per series with its amount.
     * Its height grows with the rows, so it sits in a ScrollView.
     */
    public static class GraphView extends View {
        /**
         * Shared by all drawing calls. onDraw switches its colour between the bar colour and the
         * text colour before each shape or text.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Currency currency;
        /**
         * Pixels per dp, so every size below stays the same physical size on screens of any
         * density.
         */
        private final float dp;
        private final int textColor;
        private List<String> labels = Collections.emptyList();
        private List<List<Double>> series = Collections.emptyList();
        /**
         * One colour per series in the same order. set() replaces both together, which keeps them
         * aligned.
         */
        private int[] colors;

        public GraphView(Context context, int textColor) {
            super(context);
            this.textColor = textColor;
            currency = new Currency(context);
            dp = getResources().getDisplayMetrics().density;
            paint.setTextSize(12 * dp);
        }

        public void setData(List<String> labels, List<Double> values, int color) {
            set(labels, Collections.singletonList(values), new int[]{color});
        }

        // Income in green and expense in red, with a legend on top.
        public void setData(List<String> labels, List<Double> incomes, List<Double> expenses) {
            set(labels, Arrays.asList(incomes, expenses), new int[]{
                    ContextCompat.getColor(getContext(), R.color.green_900),
                    ContextCompat.getColor(getContext(), R.color.red_900)});
        }

        private void set(List<String> labels, List<List<Double>> series, int[] colors) {
            this.labels = labels;
            this.series = series;
            this.colors = colors;
            // requestLayout is needed because the row count changes the measured height;
            // invalidate repaints with the new data.
            requestLayout();
            invalidate();
        }

        private float getRowHeight() {
            // A 26dp label line plus 16dp per bar: one series gives 42dp per row, two series give
            // 58dp.
            return (26 + series.size() * 16) * dp;
        }

        private float getLegendHeight() {
            return series.size() > 1 ? 24 * dp : 0;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Example: 5 labels with two series give 24 + 5 × 58 + 16 = 330dp. resolveSize returns
            // this full height under an UNSPECIFIED spec, as a ScrollView gives, and limits it
            // under AT_MOST or EXACTLY.
            int height = (int) (getLegendHeight() + labels.size() * getRowHeight() + 16 * dp);
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The first pass finds the largest amount, which scales every bar, and the widest
            // formatted amount, which is the space kept free on the right for the text after the
            // longest bar.
            float pad = 8 * dp;
            double max = 0;
            float valueWidth = 0;
            for (List<Double> values : series) {
                for (double value : values) {
                    max = Math.max(max, value);
                    valueWidth = Math.max(valueWidth, paint.measureText(currency.format(value)));
                }
            }
            // Bars are at most barSpace long, which leaves room for the widest amount text and a
            // 4dp gap.
            float barSpace = getWidth() - 2 * pad - valueWidth - 4 * dp;
            float y = pad;

            if (series.size() > 1) {
                int[] names = {R.string.income, R.string.expense};
                float x = pad;
                // The legend is written for exactly two entries, income then expense, in the order
                // the two-series setData builds them.
                for (int s = 0; s < 2; s++) {
                    paint.setColor(colors[s]);
                    canvas.drawRect(x, y + 4 * dp, x + 12 * dp, y + 16 * dp, paint);
                    paint.setColor(textColor);
                    String name = getContext().getString(names[s]);
                    canvas.drawText(name, x + 16 * dp, y + 14 * dp, paint);
                    // The next legend entry starts after this name plus 32dp.
                    x += paint.measureText(name) + 32 * dp;
                }
                y += getLegendHeight();
            }

            for (int i = 0; i < labels.size(); i++) {
                paint.setColor(textColor);
                canvas.drawText(labels.get(i), pad, y + 14 * dp, paint);
                float top = y + 20 * dp;
                for (int s = 0; s < series.size(); s++) {
                    // If a series is shorter than the labels, its missing rows show as 0.
                    double value = i < series.get(s).size() ? series.get(s).get(i) : 0;
                    // The bar length is value / max of barSpace. Example: with max 200 and
                    // barSpace 300px, a value of 50 gives 75px. A negative value, or data whose
                    // largest value is 0, gives a zero-length bar.
                    float end = pad + (max > 0 ? (float) (Math.max(value, 0) / max * barSpace) : 0);
                    paint.setColor(colors[s]);
                    canvas.drawRect(pad, top, end, top + 14 * dp, paint);
                    paint.setColor(textColor);
                    // The amount is drawn 4dp past the bar end, so a negative amount still shows
                    // as text next to an empty bar.
                    canvas.drawText(currency.format(value), end + 4 * dp, top + 12 * dp, paint);
                    top += 16 * dp;
                }
                y += getRowHeight();
            }
        }
    }
}
