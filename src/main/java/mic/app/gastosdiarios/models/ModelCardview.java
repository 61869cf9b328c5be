package mic.app.gastosdiarios.models;

import mic.app.gastosdiarios.R;

/**
 * A dashboard card of table_cardviews; the card id is also its view type.
 */
public class ModelCardview {
    private final int idCard;
    private final boolean visible;

    public ModelCardview(int idCard, int number, boolean visible) {
        this.idCard = idCard;
        this.visible = visible;
    }

    public int getIdCard() {
        return idCard;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * String resource of the card name; the period-dependent cards use their monthly title.
     */
    public int getTitle() {
        switch (idCard) {
            case 0:
                return R.string.card_flow_recent_days;
            case 1:
                return R.string.card_balance_monthly;
            case 2:
                return R.string.card_balance_remainings_monthly;
            case 3:
                return R.string.card_last_ten_records;
            case 4:
                return R.string.card_summary_by_category_monthly;
            case 5:
                return R.string.card_chart_pie_monthly;
            case 6:
                return R.string.card_buttons_01;
            case 7:
                return R.string.card_buttons_02;
            default:
                return R.string.card_buttons_03;
        }
    }
}
