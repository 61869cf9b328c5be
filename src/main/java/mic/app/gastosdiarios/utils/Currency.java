package mic.app.gastosdiarios.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import mic.app.gastosdiarios.files.Database;

/**
 * Clase que genera el formato de la moneda.
 */
public class Currency {

    /**
     * GRAVITY_LEFT and GRAVITY_RIGHT match the values stored under "currency_gravity". Left puts
     * the symbol or ISO code before the amount, right puts it after.
     */
    private static final int GRAVITY_LEFT = 0;
    private static final int GRAVITY_RIGHT = 1;
    private final Database database;
    private final SharedPreferences preferences;
    private final boolean isVisibleIsoCode;
    private final boolean isVisibleSymbol;
    private String symbol = "";
    private String isoCode = "";

    /**
     * The account lookup runs only when the symbol or the code is visible. Otherwise symbol and
     * isoCode stay empty, and the getters fall back to preferences or the database.
     */
    public Currency(Context context) {
        database = new Database(context);
        preferences = context.getSharedPreferences("store_values", Context.MODE_PRIVATE);

        // Valor almacenado para mostrar el codigo o simbolo de la moneda.
        isVisibleSymbol = preferences.getBoolean("symbol_visible", false);
        isVisibleIsoCode = preferences.getBoolean("iso_code_visible", false);

        // Obtenemos la informacion de la moneda seleccionada.
        if (isVisibleIsoCode || isVisibleSymbol) {
            Cursor cursor = database.getCursorWhere("table_accounts",
                    "*", "selected=1", "");

            // If no account has selected=1, symbol and isoCode stay empty, and
            // getSymbol()/getIsoCode() use their fallbacks.
            if (cursor.moveToFirst()) {
                // Obtenemos el nombre de la cuenta.
                String account = database.getString(cursor, "account");
                // Obtenemos el simbolo de la cuenta.
                symbol = database.getSymbolFromAccount(account);
                // Obtenemos el codigo de la cuenta.
                isoCode = database.getISOCodeFromAccount(account);

                Log.i("CURRENCY_FORMAT", isoCode + " " + symbol);
            }
            cursor.close();
        }
    }

    /**
     * Returns decimalsNumber + 1 zeros, and "00" for 0. For example, 2 gives "000". format() then
     * calls setMaximumFractionDigits, which also lowers the minimum to the same value. So 2 shows
     * "1,234.50" and 0 shows "1,234".
     */
    private String getDecimals(int decimalsNumber) {
        StringBuilder buffer = new StringBuilder();
        for (int counter = 0; counter <= decimalsNumber; counter++) {
            buffer.append("0");
        }
        if (decimalsNumber == 0) {
            buffer = new StringBuilder("00");
        }
        return buffer.toString();
    }

    /**
     * The symbol of the selected or explicitly set account wins over the "currency_symbol"
     * preference.
     */
    private String getSymbol() {
        // verificamos si la variable symbol se asigno.
        if (symbol != null && !symbol.isEmpty()) {
            return symbol;
        }
        return preferences.getString("currency_symbol", "");
    }

    /**
     * Método para eliminar el signo negativo cuando el total es cero.
     *
     * @param total total.
     * @return total.
     */
    public double cleanMinus(double total) {
        // Rounding first turns tiny negatives into zero. With 2 decimals, -0.001 becomes "-0",
        // which parses as zero. Stripping "-" returns 0.0, so "-0.00" is never displayed.
        // roundDouble keeps 2 decimals, so with 0 or 1 shown the amount is rounded to those.
        try {
            String value = roundDouble(total);
            int decimals = preferences.getInt("decimals_number", 2);
            if (decimals < 2) value = String.valueOf(Math.round(total * Math.pow(10, decimals)));
            if (Double.parseDouble(value) == 0) {
                value = value.replace("-", "");
                return Double.parseDouble(value);
            } else {
                return total;
            }
        } catch (NumberFormatException e) {
            // On a parse failure the amount is returned unchanged.
            FirebaseCrashlytics.getInstance().recordException(e);
            return total;
        }
    }

    /**
     * Método que genera el formato que se aplica al valor númerico.
     *
     * @param amount double.
     * @return String.
     */
    public String format(double amount) {
        String pattern;
        // Preferences are read on every call, so format changes apply without a new instance.
        int decimalsNumber = preferences.getInt("decimals_number", 2);
        // 0=1,234.00 y 1=1.234,00
        int formatIndex = preferences.getInt("currency_format", 0);
        int gravityIndex = preferences.getInt("currency_gravity", GRAVITY_LEFT);

        // Obtenemos el simbolo de la moneda del valor almacenado en preferencias.
        String symbol = getSymbol();
        String isoCode = getIsoCode();

        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        int decimalChar;
        int groupChar;
        // 44 and 46 are the codes of ',' and '.'. Index 1 swaps the decimal and grouping
        // separators.
        if (formatIndex == 1) {
            decimalChar = 44;
            groupChar = 46;
        } else {
            decimalChar = 46;
            groupChar = 44;
        }

        if (isVisibleSymbol) {
            symbols.setCurrencySymbol(symbol);
            if (gravityIndex == GRAVITY_LEFT) {
                pattern = "\u00A4 #,##0." + getDecimals(decimalsNumber);
            } else {
                pattern = "#,##0." + getDecimals(decimalsNumber) + " \u00A4";
            }
        } else {
            pattern = "#,##0." + getDecimals(decimalsNumber);
        }
        setSeparators(symbols, (char) groupChar, (char) decimalChar);

        DecimalFormat decimalFormat = new DecimalFormat(pattern, symbols);
        decimalFormat.setMaximumFractionDigits(decimalsNumber);
        // The minus sign must be cleaned before formatting, because DecimalFormat would print
        // "-0.00" for a negative zero.
        amount = cleanMinus(amount);
        String value = decimalFormat.format(amount);
        // Se muestra el codigo ISO
        if (isVisibleIsoCode) {
            // La posicion del simbolo se calcula por la posicion "gravedad".
            if (gravityIndex == GRAVITY_RIGHT) {
                // If the symbol is also visible, both appear on the same side, for example "CODE ¤
                // 1,234.50" with left gravity.
                value = decimalFormat.format(amount) + " " + isoCode;
            } else {
                value = isoCode + " " + decimalFormat.format(amount);
            }
        }
        return value;
    }

    /**
     * Falls back to database.getISOCode() when no code was loaded or set.
     */
    public String getIsoCode() {
        if (isoCode != null && !isoCode.isEmpty()) {
            return isoCode;
        }
        return database.getISOCode();
    }

    public boolean isCurrencyHidden() {
        return !isVisibleIsoCode && !isVisibleSymbol;
    }

    /**
     * Método para redondear el total.
     *
     * @param amount amount
     * @return value
     */
    public String roundDouble(double amount) {
        // Any value except 3 to 6, including 0 and 1, rounds to 2 decimals. Example: 1234.5678
        // with 2 gives "1234.57". There is no grouping, so the result can be parsed back with
        // Double.parseDouble.
        String pattern;
        // 2=#.##, 3=#.###, 4=#.#### y 5=#.#####
        int decimalsNumber = preferences.getInt("decimals_number", 2);
        switch (decimalsNumber) {
            case 6:
                pattern = "#.######";
                break;
            case 5:
                pattern = "#.#####";
                break;
            case 4:
                pattern = "#.####";
                break;
            case 3:
                pattern = "#.###";
                break;
            default:
                pattern = "#.##";
        }
        // The separator is forced to '.' so cleanMinus() can parse the result even under a locale
        // that uses ','.
        DecimalFormatSymbols symbol = new DecimalFormatSymbols();
        symbol.setDecimalSeparator('.');
        DecimalFormat decimalFormat = new DecimalFormat(pattern, symbol);
        return decimalFormat.format(amount);
    }

    /**
     * Setting the ISO code also replaces the symbol with the one looked up for that code.
     */
    public void setIsoCode(String isoCode) {
        this.isoCode = isoCode;
        setSymbol(database.getSymbolFromIsoCode(isoCode));
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    /**
     * Unlike format(double), the ISO code is always attached, whatever isVisibleIsoCode says. An
     * empty newISO still adds the space.
     */
    public String format(double amount, String newISO, String newSymbol) {
        String pattern;
        int decimalsNumber = preferences.getInt("decimals_number", 2);
        // 0=1,234.00 y 1=1.234,00
        int formatIndex = preferences.getInt("currency_format", 0);
        int gravityIndex = preferences.getInt("currency_gravity", GRAVITY_LEFT);

        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        int decimalChar;
        int groupChar;
        if (formatIndex == 1) {
            decimalChar = 44;
            groupChar = 46;
        } else {
            decimalChar = 46;
            groupChar = 44;
        }

        if (isVisibleSymbol) {
            symbols.setCurrencySymbol(newSymbol);
            if (gravityIndex == GRAVITY_LEFT) {
                pattern = "\u00A4 #,##0." + getDecimals(decimalsNumber);
            } else {
                pattern = "#,##0." + getDecimals(decimalsNumber) + " \u00A4";
            }
        } else {
            pattern = "#,##0." + getDecimals(decimalsNumber);
        }
        setSeparators(symbols, (char) groupChar, (char) decimalChar);

        DecimalFormat decimalFormat = new DecimalFormat(pattern, symbols);
        decimalFormat.setMaximumFractionDigits(decimalsNumber);
        amount = cleanMinus(amount);
        String value;
        // La posicion del simbolo se calcula por la posicion "gravedad".
        if (gravityIndex == GRAVITY_RIGHT) {
            value = decimalFormat.format(amount) + " " + newISO;
        } else {
            value = newISO + " " + decimalFormat.format(amount);
        }
        return value;
    }

    /**
     * Sets the grouping and decimal separators, also the monetary ones. With the currency sign in
     * the pattern, API 34+ groups with the monetary separator.
     */
    public static void setSeparators(DecimalFormatSymbols symbols, char grouping, char decimal) {
        symbols.setGroupingSeparator(grouping);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            symbols.setMonetaryGroupingSeparator(grouping);
        }
        symbols.setDecimalSeparator(decimal);
        symbols.setMonetaryDecimalSeparator(decimal);
    }
}
