package mic.app.gastosdiarios.utils;

import android.content.Context;

import mic.app.gastosdiarios.files.Database;

/**
 * Adds to table_currencies the currencies that later versions offer and an older table lacks.
 */
public class AddNewCurrencies {

    private static final String[][] CURRENCIES = {
            {"VES", "Bs."}, {"UAH", "\u20B4"}, {"KZT", "\u20B8"}, {"GHS", "\u20B5"}, {"BTC", "\u20BF"}};

    public AddNewCurrencies(Context context) {
        Database database = new Database(context);
        for (String[] currency : CURRENCIES) {
            if (!database.existISOCode(currency[0])) {
                database.writeCurrency(0, currency[0], currency[1], "");
            }
        }
    }
}
