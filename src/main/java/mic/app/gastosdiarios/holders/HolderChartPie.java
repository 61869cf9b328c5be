/*
 * Holds the pie-chart card: title, subtitle and message texts, an empty-state layout and the
 * charting library's PieChart. All are found by id once when the holder is made.
 */
package mic.app.gastosdiarios.holders;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.github.mikephil.charting.charts.PieChart;

import mic.app.gastosdiarios.R;

public class HolderChartPie extends HolderManager {
    public final CardView cardView;
    public final TextView textTitle, textSubTitle, textMessage;
    public final LinearLayout layoutEmpty;
    public final PieChart chartView;

    /**
     * A field whose id is not in the inflated layout stays null.
     */
    public HolderChartPie(View view) {
        super(view);
        cardView = view.findViewById(R.id.cardView);
        textTitle = view.findViewById(R.id.textTitle);
        textSubTitle = view.findViewById(R.id.textSubTitle);
        textMessage = view.findViewById(R.id.textMessage);
        layoutEmpty = view.findViewById(R.id.layoutEmpty);
        chartView = view.findViewById(R.id.chartView);
    }
}
