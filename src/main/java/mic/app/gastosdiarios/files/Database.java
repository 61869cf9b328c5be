/*
 * SQLiteOpenHelper that owns the app's tables and the queries run on them. The schema lives in
 * TABLES; onDatabaseChanged creates missing tables and adds missing columns from it, so onCreate,
 * onUpgrade and verifyColumns all reach the same schema without versioned migrations. Reads go
 * through queryList and its wrappers, which turn NULL and missing rows into "". Writes go through
 * write, where id 0 inserts and any other id updates. Totals over several accounts use RATE to
 * take each account's amounts into the app currency, which is the currency selected in
 * table_currencies.
 */
package mic.app.gastosdiarios.files;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.models.ModelAccounts;
import mic.app.gastosdiarios.models.ModelCardview;
import mic.app.gastosdiarios.models.ModelCategories;
import mic.app.gastosdiarios.models.ModelCurrency;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.IconFactory;

/**
 * The app's SQLite database, file "database". Dates are "dd/MM/yyyy", times "hh:mm am|pm" and
 * date_idx the sortable "yyyyMMddHHmmss". Booleans are stored as 1/0.
 */
public class Database extends SQLiteOpenHelper {

    private static final String TAG = "DATABASE";
    private static final String DATABASE_NAME = "database";
    /**
     * Schema changes need no version bump, because onDatabaseChanged adds missing tables and
     * columns each time it runs.
     */
    private static final int DATABASE_VERSION = 1;

    // Factor that takes an account's amounts to the app currency (the ? is the app ISO code).
    private static final String RATE = "CASE WHEN iso_code<>'' AND iso_code<>? AND rate>0 THEN rate ELSE 1 END";

    /**
     * Each entry is {table name, column definitions}. Definitions are separated by exactly ", "
     * and each one starts with its column name, since onDatabaseChanged splits on both to find
     * missing columns. Every table also gets an _id primary key. A column removed from this list
     * stays in existing files; verifyDeleteOldTables drops only whole tables.
     */
    private static final String[][] TABLES = {
            {"table_movements", "account TEXT, category TEXT, amount REAL, sign TEXT, detail TEXT, date TEXT, time TEXT, "
                    + "date_idx TEXT, year INTEGER, month INTEGER, week INTEGER, fortnight INTEGER, iso_code TEXT, "
                    + "picture TEXT, code TEXT, confirmed INTEGER, transfer INTEGER"},
            {"table_categories", "account TEXT, category TEXT, icon TEXT, sign TEXT, selected INTEGER"},
            {"table_accounts", "account TEXT, detail TEXT, icon TEXT, sign TEXT, iso_code TEXT, rate REAL, "
                    + "initial_balance REAL, positive_max REAL, negative_max REAL, selected INTEGER, value_type INTEGER, "
                    + "include_total INTEGER, income REAL, expense REAL, balance REAL"},
            {"table_budgets", "account TEXT, category TEXT, period INTEGER, amount REAL, budget REAL, initial_date TEXT, "
                    + "final_date TEXT, automatic INTEGER"},
            {"table_automatics", "title TEXT, period INTEGER, repeat INTEGER, each INTEGER, enabled INTEGER, account TEXT, "
                    + "category TEXT, amount REAL, sign TEXT, detail TEXT, code TEXT, initial_date TEXT, next_date TEXT, "
                    + "counter INTEGER"},
            {"table_cardviews", "id_card INTEGER, number INTEGER, show INTEGER, name TEXT"},
            {"table_currencies", "iso_code TEXT, symbol TEXT, name TEXT, selected INTEGER"},
            {"table_preferences", "key TEXT, value TEXT"},
            {"table_records", "account TEXT, category TEXT"}
    };

    // Icons of the default categories, by position in their string arrays.
    private static final String[] ICONS_EXPENSE = {"food", "symbol_10", "home", "health", "shopping"};
    /**
     * The income counterpart of ICONS_EXPENSE. Default categories past the end of either array get
     * symbol_10.
     */
    private static final String[] ICONS_INCOME = {"salary"};

    private final Context context;
    private final Functions functions;
    /**
     * Created on first use by getIcons.
     */
    private IconFactory iconFactory;

    public Database(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        functions = new Functions(context);
        // Backups copy and replace the file itself, so no write-ahead log may keep data outside it.
        setWriteAheadLoggingEnabled(false);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A new file and an upgrade both run the same additive schema pass.
        onDatabaseChanged(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onDatabaseChanged(db);
    }

    /**
     * Creates the missing tables and adds the missing columns.
     */
    public void onDatabaseChanged(SQLiteDatabase db) {
        for (String[] table : TABLES) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + table[0] + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + table[1] + ")");
            List<String> columns = new ArrayList<>();
            try (Cursor cursor = db.rawQuery("PRAGMA table_info(" + table[0] + ")", null)) {
                while (cursor.moveToNext()) columns.add(cursor.getString(1));
            }
            // Example: "account TEXT, category TEXT" splits into "account TEXT" and "category
            // TEXT". Only the first word is compared, and a missing column is added with its full
            // definition.
            for (String column : table[1].split(", ")) {
                if (!columns.contains(column.split(" ")[0])) {
                    Log.i(TAG, "Adding column " + table[0] + "." + column);
                    // SQLite's ADD COLUMN leaves existing rows NULL in the new column, and
                    // getString reads NULL as "".
                    db.execSQL("ALTER TABLE " + table[0] + " ADD COLUMN " + column);
                }
            }
        }
    }

    public void verifyColumns() {
        // Runs the schema pass on the open database, outside onCreate and onUpgrade.
        onDatabaseChanged(db());
    }

    /**
     * Drops the "table_*" tables the current schema no longer has.
     */
    public void verifyDeleteOldTables() {
        List<String> current = new ArrayList<>();
        for (String[] table : TABLES) current.add(table[0]);
        // Only names with the table_ prefix are considered, so SQLite's own tables such as
        // sqlite_sequence are never dropped.
        for (String table : queryList("SELECT name FROM sqlite_master WHERE type='table'")) {
            if (table.startsWith("table_") && !current.contains(table)) {
                Log.i(TAG, "Dropping old table " + table);
                db().execSQL("DROP TABLE " + table);
            }
        }
    }

    /**
     * Deletes the budgets of accounts that no longer exist (all-accounts budgets stay).
     */
    public void verifyBudgets() {
        // account<>? keeps budgets that use the all-accounts label. The EXISTS clause leaves every
        // budget alone while table_accounts is empty, so an empty accounts table cannot remove
        // them all.
        db().delete("table_budgets", "account<>? AND account NOT IN (SELECT account FROM table_accounts) "
                + "AND EXISTS (SELECT 1 FROM table_accounts)", new String[]{context.getString(R.string.account_all)});
    }

    public int getVersion() {
        return DATABASE_VERSION;
    }

    public void closeDatabase() {
        close();
    }

    // ********************************************* GENERAL

    private SQLiteDatabase db() {
        // SQLiteOpenHelper caches the open database, so calling this for each query does not
        // reopen it once it is open.
        return getWritableDatabase();
    }

    private List<String> queryList(String sql, String... args) {
        List<String> list = new ArrayList<>();
        // Only the first column is read, and NULL becomes "". A SUM over no rows, which is NULL,
        // therefore comes back as "".
        try (Cursor cursor = db().rawQuery(sql, args)) {
            while (cursor.moveToNext()) list.add(cursor.isNull(0) ? "" : cursor.getString(0));
        }
        return list;
    }

    private String queryString(String sql, String... args) {
        List<String> list = queryList(sql, args);
        // No rows gives "". getISOCode and the other single-value reads rely on this to mean none.
        return list.isEmpty() ? "" : list.get(0);
    }

    private double queryDouble(String sql, String... args) {
        // Results reach strToDouble as text, including "" from a missing row or an empty SUM.
        return functions.strToDouble(queryString(sql, args));
    }

    private boolean exists(String sql, String... args) {
        return !queryList(sql, args).isEmpty();
    }

    // id 0 inserts, any other id updates that row.
    private void write(String table, int id, ContentValues values) {
        if (id == 0) {
            db().insert(table, null, values);
        } else {
            updateRow(table, id, values);
        }
    }

    private void updateRow(String table, int id, ContentValues values) {
        db().update(table, values, "_id=?", new String[]{String.valueOf(id)});
    }

    /**
     * where and args go straight to SQLiteDatabase.update, and a null where updates every row of
     * the table.
     */
    private void setValue(String table, String column, String value, String where, String... args) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        db().update(table, values, where, args);
    }

    // " AND (where)" for a caller's condition, which may be empty or start with "AND".
    private String and(String where) {
        // Example: "AND sign='+'" becomes " AND (sign='+')", and "" stays "". The prefix match
        // ignores case. The parentheses keep an OR inside the caller's condition from escaping the
        // AND in front of it.
        String condition = where.trim();
        if (condition.regionMatches(true, 0, "AND ", 0, 4)) condition = condition.substring(4).trim();
        return condition.isEmpty() ? "" : " AND (" + condition + ")";
    }

    private boolean isSign(String sign) {
        // Only "+" and "-" count. getSum, getSumMultiCurrency and getListRowCategories drop the
        // sign filter for any other value.
        return sign.equals("+") || sign.equals("-");
    }

    public boolean isTableEmpty(String table) {
        return DatabaseUtils.queryNumEntries(db(), table) == 0;
    }

    public void resetTable(String table) {
        db().delete(table, null, null);
    }

    /**
     * what "rows" gives the number of rows, anything else the number of columns.
     */
    public int getCount(String table, String what) {
        if (what.equals("rows")) return (int) DatabaseUtils.queryNumEntries(db(), table);
        // LIMIT 0 fetches no rows, but the cursor still reports the columns.
        try (Cursor cursor = db().rawQuery("SELECT * FROM " + table + " LIMIT 0", null)) {
            return cursor.getColumnCount();
        }
    }

    public int getLastId(String table) {
        // MAX over an empty table is NULL and reaches strToDouble as "". The double is truncated
        // to an int.
        return (int) queryDouble("SELECT MAX(_id) FROM " + table);
    }

    public Cursor getCursor(String sql) {
        // The caller owns the returned cursor and must close it.
        return db().rawQuery(sql, null);
    }

    public Cursor getCursorOrder(String table, String columns, String orderBy) {
        return getCursorWhere(table, columns, "", orderBy);
    }

    /**
     * An empty where or orderBy leaves that clause out.
     */
    public Cursor getCursorWhere(String table, String columns, String where, String orderBy) {
        String sql = "SELECT " + columns + " FROM " + table;
        // A whitespace-only where or orderBy counts as empty because of trim. Both are inserted
        // into the SQL text as given, with no bound arguments.
        if (!where.trim().isEmpty()) sql += " WHERE " + where;
        if (!orderBy.trim().isEmpty()) sql += " ORDER BY " + orderBy;
        return getCursor(sql);
    }

    public String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // A column missing from the cursor and a NULL value both give "".
        return index < 0 || cursor.isNull(index) ? "" : cursor.getString(index);
    }

    public int getInteger(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // A column missing from the cursor gives 0 instead of an error.
        return index < 0 ? 0 : cursor.getInt(index);
    }

    public double getDouble(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? 0 : cursor.getDouble(index);
    }

    public boolean getBoolean(Cursor cursor, String column) {
        // Booleans are stored as 1/0, so any non-zero value reads as true.
        return getInteger(cursor, column) != 0;
    }

    /**
     * An empty where updates every row.
     */
    public void update(String table, String column, String value, String where) {
        // Passing null to setValue means the update has no WHERE clause.
        setValue(table, column, value, where.trim().isEmpty() ? null : where);
    }

    public void delete(String table, String where) {
        // An empty where deletes every row of the table.
        db().delete(table, where.trim().isEmpty() ? null : where, null);
    }

    // ********************************************* CARDVIEWS

    /**
     * Cards 0-8 in their id order; the three add-button cards start hidden.
     */
    public void createCardviews() {
        // Nine cards are created with number equal to id_card, so the starting order is the id
        // order. Ids 6 to 8 get show=0.
        for (int id = 0; id <= 8; id++) {
            ContentValues values = new ContentValues();
            values.put("id_card", id);
            values.put("number", id);
            values.put("show", id < 6 ? 1 : 0);
            // The name is the string resource whose id a ModelCardview with this id reports as its
            // title.
            values.put("name", context.getString(new ModelCardview(id, id, true).getTitle()));
            db().insert("table_cardviews", null, values);
        }
    }

    public void setCardviewName(int idCard, String name) {
        setValue("table_cardviews", "name", name, "id_card=?", String.valueOf(idCard));
    }

    public void setCardviewIndex(int idCard, int number) {
        setValue("table_cardviews", "number", String.valueOf(number), "id_card=?", String.valueOf(idCard));
    }

    public boolean isShownViewButtonsAdd() {
        // True when any of cards 6, 7 or 8 has show=1.
        return exists("SELECT _id FROM table_cardviews WHERE id_card IN (6, 7, 8) AND show=1");
    }

    // ********************************************* CURRENCIES

    /**
     * The currency of every country the device has a locale for, with the symbol used in its home
     * country when there is such a locale.
     */
    public void createCurrencies() {
        // The TreeMap keeps the codes sorted and unique, so each currency is inserted once and in
        // ISO code order.
        Map<String, String> symbols = new TreeMap<>();
        for (Locale locale : Locale.getAvailableLocales()) {
            try {
                java.util.Currency currency = java.util.Currency.getInstance(locale);
                String code = currency.getCurrencyCode();
                // A negative digit count marks a pseudo-currency, and such codes are left out. A
                // code already seen is replaced only by a locale whose country the code starts
                // with, so the symbol from the first locale seen stands until a home-country
                // locale appears.
                if (currency.getDefaultFractionDigits() >= 0
                        && (code.startsWith(locale.getCountry()) || !symbols.containsKey(code))) {
                    symbols.put(code, currency.getSymbol(locale));
                }
            } catch (RuntimeException e) {
                // A locale without a country or a currency.
            }
        }
        SQLiteDatabase db = db();
        // All inserts run in one transaction. They are committed together, and a failure part way
        // through rolls back every one of them.
        db.beginTransaction();
        try {
            for (Map.Entry<String, String> entry : symbols.entrySet()) {
                // id 0 inserts each currency unselected. The name is the currency's display name
                // in the default locale.
                writeCurrency(0, entry.getKey(), entry.getValue(), java.util.Currency.getInstance(entry.getKey()).getDisplayName());
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The app currency, "" when none is selected.
     */
    public String getISOCode() {
        // ORDER BY _id LIMIT 1 picks the oldest row when several currencies are selected.
        return queryString("SELECT iso_code FROM table_currencies WHERE selected=1 ORDER BY _id LIMIT 1");
    }

    public String getSymbol() {
        return queryString("SELECT symbol FROM table_currencies WHERE selected=1 ORDER BY _id LIMIT 1");
    }

    public void setISOCode(String isoCode) {
        // This only sets selected=1. Call unSelectAllCurrencies first when only one currency
        // should stay selected.
        setValue("table_currencies", "selected", "1", "iso_code=?", isoCode);
    }

    public void unSelectAllCurrencies() {
        update("table_currencies", "selected", "0", "");
    }

    public List<ModelCurrency> getListRowCurrencies(String selectedIso) {
        List<ModelCurrency> list = new ArrayList<>();
        try (Cursor cursor = getCursorOrder("table_currencies", "iso_code, symbol", "iso_code")) {
            while (cursor.moveToNext()) {
                String isoCode = getString(cursor, "iso_code");
                // The mark comes from comparing ISO codes with selectedIso, not from the stored
                // selected column.
                list.add(new ModelCurrency(isoCode, getString(cursor, "symbol"), isoCode.equals(selectedIso)));
            }
        }
        return list;
    }

    public boolean existISOCode(String isoCode) {
        return existISOCode(isoCode, 0);
    }

    public boolean existISOCode(String isoCode, int excludeId) {
        // excludeId lets an edit ignore its own row. The value 0 excludes nothing, because
        // AUTOINCREMENT ids start at 1.
        return exists("SELECT _id FROM table_currencies WHERE iso_code=? AND _id<>?", isoCode, String.valueOf(excludeId));
    }

    public void writeCurrency(int id, String isoCode, String symbol, String name) {
        ContentValues values = new ContentValues();
        values.put("iso_code", isoCode);
        values.put("symbol", symbol);
        values.put("name", name);
        // Only a new row is set unselected; an update keeps the row's selected flag.
        if (id == 0) values.put("selected", 0);
        write("table_currencies", id, values);
    }

    public void updateCurrencyAccounts(String isoCode) {
        // Sets the code on every account, whatever code it has now.
        update("table_accounts", "iso_code", isoCode, "");
    }

    public void updateEmptyCurrencyAccounts(String isoCode) {
        // Touches only accounts with no code. NULL needs its own test, because NULL='' is not true
        // in SQL.
        setValue("table_accounts", "iso_code", isoCode, "iso_code IS NULL OR iso_code=''");
    }

    public String getSymbolFromIsoCode(String isoCode) {
        return queryString("SELECT symbol FROM table_currencies WHERE iso_code=?", isoCode);
    }

    public String getSymbolFromAccount(String account) {
        return getSymbolFromIsoCode(getISOCodeFromAccount(account));
    }

    /**
     * "" for an unknown account.
     */
    public String getISOCodeFromAccount(String account) {
        return queryString("SELECT iso_code FROM table_accounts WHERE account=?", account);
    }

    /**
     * 1 for an unknown account.
     */
    public double getRateFromAccount(String account) {
        String rate = queryString("SELECT rate FROM table_accounts WHERE account=?", account);
        // An unknown account gives "", hence 1. A NULL rate also reads as "" and gives 1.
        return rate.isEmpty() ? 1 : functions.strToDouble(rate);
    }

    // ********************************************* ACCOUNTS

    /**
     * One account per account name the categories (and, after the first run, the movements) use,
     * or the cash account; the first one is selected.
     */
    public void createAccounts(boolean firstRun) {
        // The category account names come sorted. On later runs, movement account names not
        // already in the list are appended after them, so names.get(0) is the first category
        // account in alphabetical order when there is one.
        List<String> names = queryList("SELECT DISTINCT account FROM table_categories ORDER BY account");
        if (!firstRun) {
            for (String name : queryList("SELECT DISTINCT account FROM table_movements ORDER BY account")) {
                if (!names.contains(name)) names.add(name);
            }
        }
        // With no names at all, the cash string becomes the only account to create.
        if (names.isEmpty()) names.add(context.getString(R.string.cash));
        for (String name : names) {
            if (!existAccount(name)) {
                // A new account gets no detail, an initial balance of 0, sign "+", the app
                // currency, rate 1, icon "cash", zero totals, both limits at 1000, and value type
                // and include-total switched on. Only names.get(0) is created selected; if that
                // account already exists, none of the newly created accounts is selected.
                writeAccount(0, name, "", 0, "+", getISOCode(), 1, "cash", 0, 0, 0, 1000, 1000, true, true,
                        name.equals(names.get(0)));
            }
        }
    }

    public boolean existAccount(String account) {
        return existAccount(account, 0);
    }

    public boolean existAccount(String account, int excludeId) {
        return exists("SELECT _id FROM table_accounts WHERE account=? AND _id<>?", account, String.valueOf(excludeId));
    }

    /**
     * Updates only the three stored totals of the account with that name; no other column changes.
     */
    public void writeAccount(String account, double income, double expense, double balance) {
        ContentValues values = new ContentValues();
        values.put("income", income);
        values.put("expense", expense);
        values.put("balance", balance);
        db().update("table_accounts", values, "account=?", new String[]{account});
    }

    /**
     * negativeMax comes before positiveMax in the parameter list. The values are put under their
     * column names, so the order matters only to callers.
     */
    public void writeAccount(int id, String account, String detail, double initialBalance, String sign, String isoCode,
                             double rate, String icon, double income, double expense, double balance,
                             double negativeMax, double positiveMax, boolean valueType, boolean includeTotal,
                             boolean selected) {
        ContentValues values = new ContentValues();
        values.put("account", account);
        values.put("detail", detail);
        values.put("initial_balance", initialBalance);
        values.put("sign", sign);
        values.put("iso_code", isoCode);
        values.put("rate", rate);
        values.put("icon", icon);
        values.put("income", income);
        values.put("expense", expense);
        values.put("balance", balance);
        values.put("negative_max", negativeMax);
        values.put("positive_max", positiveMax);
        values.put("value_type", valueType ? 1 : 0);
        values.put("include_total", includeTotal ? 1 : 0);
        values.put("selected", selected ? 1 : 0);
        write("table_accounts", id, values);
    }

    public void selectAccount(String account) {
        setValue("table_accounts", "selected", "1", "account=?", account);
    }

    public void unSelectAccount(String account) {
        setValue("table_accounts", "selected", "0", "account=?", account);
    }

    public void selectAllAccounts() {
        update("table_accounts", "selected", "1", "");
    }

    public void unSelectAllAccounts() {
        update("table_accounts", "selected", "0", "");
    }

    public List<String> getListAccounts() {
        return queryList("SELECT account FROM table_accounts ORDER BY account");
    }

    public List<String> getListSelectedAccounts() {
        return queryList("SELECT account FROM table_accounts WHERE selected=1 ORDER BY account");
    }

    /**
     * The first selected account, else the first account, else the cash label.
     */
    public String getFirstSelectedAccount() {
        List<String> list = getListSelectedAccounts();
        if (list.isEmpty()) list = getListAccounts();
        // With no accounts at all, the cash string is returned even though no row with that name
        // exists.
        return list.isEmpty() ? context.getString(R.string.cash) : list.get(0);
    }

    /**
     * Every account with its selected state (the flags are not used).
     */
    public List<ModelAccounts> getListRowAccounts(boolean unused1, boolean unused2) {
        List<ModelAccounts> list = new ArrayList<>();
        try (Cursor cursor = getCursorOrder("table_accounts", "account, icon, selected", "account")) {
            while (cursor.moveToNext()) {
                // The stored icon name is turned into a drawable resource by IconFactory.
                list.add(new ModelAccounts(getString(cursor, "account"), getIcons().getAccountResource(getString(cursor, "icon")),
                        getBoolean(cursor, "selected")));
            }
        }
        return list;
    }

    /**
     * Every account, marked when it is the given one.
     */
    public List<ModelAccounts> getListRowAccounts(String selectedAccount) {
        List<ModelAccounts> list = getListRowAccounts(false, false);
        // In the returned models, the selected flags from the database are replaced by a name
        // match against selectedAccount.
        for (ModelAccounts item : list) item.setSelected(item.getAccount().equals(selectedAccount));
        return list;
    }

    public int getAccountIcon(String account) {
        return getIcons().getAccountResource(queryString("SELECT icon FROM table_accounts WHERE account=?", account));
    }

    /**
     * A condition on the column account that keeps the selected accounts, e.g. "(account IN ('A','B'))".
     */
    public String getSqlAccounts() {
        List<String> names = new ArrayList<>();
        // Each name is quoted and escaped by sqlEscapeString; for example Car's becomes 'Car''s'.
        // With no selected accounts the result is "(account IN ())", which SQLite accepts and
        // which matches no row.
        for (String account : getListSelectedAccounts()) names.add(DatabaseUtils.sqlEscapeString(account));
        return "(account IN (" + TextUtils.join(",", names) + "))";
    }

    private boolean isMultiCurrency() {
        // More than one selected account counts as multi-currency, whether or not their currencies
        // differ. RATE still gives 1 for accounts in the app currency.
        return DatabaseUtils.queryNumEntries(db(), "table_accounts", "selected=1") > 1;
    }

    /**
     * Initial balances of the selected accounts (negative for expense accounts), in the app
     * currency when several accounts are selected.
     */
    public double getInitialBalance() {
        boolean convert = isMultiCurrency();
        // Example with two selected accounts: a "+" account of 100 in the app currency and a "-"
        // account of 50 in another currency at rate 2 give 100 - 100 = 0. With one selected
        // account the factor is the literal 1 and no argument is bound. With no selected account
        // the SUM is NULL.
        return queryDouble("SELECT SUM(CASE WHEN sign='-' THEN -initial_balance ELSE initial_balance END * "
                + (convert ? RATE : "1") + ") FROM table_accounts WHERE selected=1",
                convert ? new String[]{getISOCode()} : new String[0]);
    }

    // ********************************************* CATEGORIES

    private IconFactory getIcons() {
        // Created on first use and then reused for every icon lookup.
        if (iconFactory == null) iconFactory = new IconFactory(context);
        return iconFactory;
    }

    // Account names in a text that may be one account, "A, B" or the all-accounts label.
    private List<String> getAccountsFromText(String text) {
        // Either all-accounts label returns every account. Any other text is split on ", ", so "A,
        // B" gives A and B, and a single name gives a one-item list.
        if (text.equals(context.getString(R.string.account_all)) || text.equals(context.getString(R.string.all))) {
            return getListAccounts();
        }
        return Arrays.asList(text.split(", "));
    }

    /**
     * The default expense and income categories for the account(s), skipping those it has.
     */
    public void createCategories(String accountText) {
        String[] expenses = context.getResources().getStringArray(R.array.categories_expense);
        String[] incomes = context.getResources().getStringArray(R.array.db_categories_income);
        // Each account gets every default category it lacks, expenses with "-" and incomes with
        // "+". Categories it already has are left as they are.
        for (String account : getAccountsFromText(accountText)) {
            for (int i = 0; i < expenses.length; i++) {
                if (!existCategory(expenses[i], account, "-")) {
                    // Icons pair with names by position: the third expense category gets home, and
                    // the sixth and later get symbol_10.
                    writeCategory(0, account, expenses[i], i < ICONS_EXPENSE.length ? ICONS_EXPENSE[i] : "symbol_10", "-", false);
                }
            }
            for (int i = 0; i < incomes.length; i++) {
                if (!existCategory(incomes[i], account, "+")) {
                    writeCategory(0, account, incomes[i], i < ICONS_INCOME.length ? ICONS_INCOME[i] : "symbol_10", "+", false);
                }
            }
        }
    }

    public List<String> getCategories(String account, String sign) {
        return queryList("SELECT category FROM table_categories WHERE account=? AND sign=? ORDER BY category", account, sign);
    }

    /**
     * Distinct categories of the account(s) text, for the sign when it is "+" or "-", marked when
     * equal to selectedCategory.
     */
    public List<ModelCategories> getListRowCategories(String selectedCategory, String sign, String accountText,
                                                      boolean onlySigned) {
        // One ? is added per account, so the names are bound rather than put into the SQL text.
        // With no accounts the list becomes IN (), which matches nothing.
        List<String> args = new ArrayList<>();
        List<String> marks = new ArrayList<>();
        for (String account : getAccountsFromText(accountText)) {
            args.add(account);
            marks.add("?");
        }
        // MIN(icon) picks a single icon when the same category exists in several accounts with
        // different icons.
        String sql = "SELECT category, MIN(icon) AS icon FROM table_categories WHERE account IN (" + TextUtils.join(",", marks) + ")";
        // Without "+" or "-" both signs are listed, and a name used under both signs appears once
        // because of GROUP BY category.
        if (isSign(sign)) {
            sql += " AND sign=?";
            args.add(sign);
        }
        List<ModelCategories> list = new ArrayList<>();
        try (Cursor cursor = db().rawQuery(sql + " GROUP BY category ORDER BY category", args.toArray(new String[0]))) {
            while (cursor.moveToNext()) {
                String category = getString(cursor, "category");
                // Every model gets the sign and account text that were passed in, not the values
                // of its own rows.
                list.add(new ModelCategories(category, sign, accountText, getIcons().getCategoryResource(getString(cursor, "icon")),
                        category.equals(selectedCategory)));
            }
        }
        return list;
    }

    public int getCategoryIcon(String category, String sign, String account, boolean isTransfer) {
        if (isTransfer) return R.drawable.action_transfer;
        // ORDER BY account=? DESC puts the given account's row first, because the comparison is 1
        // for it and 0 for the others. queryString then takes that first row. With no matching
        // category the icon name is "".
        String icon = queryString("SELECT icon FROM table_categories WHERE category=? AND sign=? ORDER BY account=? DESC",
                category, sign, account);
        return getIcons().getCategoryResource(icon);
    }

    public void selectCategory(int id) {
        setValue("table_categories", "selected", "1", "_id=?", String.valueOf(id));
    }

    public void unSelectCategory(int id) {
        setValue("table_categories", "selected", "0", "_id=?", String.valueOf(id));
    }

    public boolean existCategory(String category, String account, String sign) {
        return existCategory(category, account, sign, 0);
    }

    /**
     * The all-accounts label checks every account.
     */
    public boolean existCategory(String category, String account, String sign, int excludeId) {
        // excludeId works as in existAccount: 0 excludes no row.
        String sql = "SELECT _id FROM table_categories WHERE category=? AND sign=? AND _id<>?";
        if (account.equals(context.getString(R.string.account_all))) {
            return exists(sql, category, sign, String.valueOf(excludeId));
        }
        return exists(sql + " AND account=?", category, sign, String.valueOf(excludeId), account);
    }

    public void writeCategory(int id, String account, String category, String icon, String sign, boolean selected) {
        ContentValues values = new ContentValues();
        values.put("account", account);
        values.put("category", category);
        values.put("icon", icon);
        values.put("sign", sign);
        values.put("selected", selected ? 1 : 0);
        write("table_categories", id, values);
    }

    /**
     * Renames and re-icons the category in every account.
     */
    public void updateCategories(String oldName, String newName, String icon) {
        ContentValues values = new ContentValues();
        values.put("category", newName);
        values.put("icon", icon);
        // Rows are matched by name alone, so the category is renamed in every account and under
        // both signs.
        db().update("table_categories", values, "category=?", new String[]{oldName});
    }

    // ********************************************* MOVEMENTS

    // The columns derived from the date and time.
    private void putDate(ContentValues values, String date, String time) {
        // The date, time and all date-derived columns are written together from the same date and
        // time.
        values.put("date", date);
        values.put("time", time);
        values.put("date_idx", functions.getDateIdx(date, time));
        values.put("year", functions.getYearInteger(date));
        values.put("month", functions.getMonthInteger(date));
        values.put("week", functions.getWeekInteger(date));
        values.put("fortnight", functions.getBiweekInteger(date));
    }

    /**
     * A confirmed, non-transfer movement without pictures (frequent operations).
     */
    public void writeMovement(int id, String account, String category, String amount, String sign, String detail,
                              String date, String time, String code) {
        // Empty picture, confirmed, and not a transfer.
        writeMovement(id, account, category, amount, sign, detail, date, time, "", code, true, false);
    }

    /**
     * id 0 inserts. The ISO code is the account's, or the app's when the account has none.
     */
    public void writeMovement(int id, String account, String category, String amount, String sign, String detail,
                              String date, String time, String picture, String code, boolean confirmed,
                              boolean transfer) {
        // The account's code is read at write time, so a movement keeps the ISO code its account
        // had when the movement was written.
        String isoCode = getISOCodeFromAccount(account);
        ContentValues values = new ContentValues();
        values.put("account", account);
        values.put("category", category);
        // The amount arrives as text and is stored as a REAL through strToDouble.
        values.put("amount", functions.strToDouble(amount));
        values.put("sign", sign);
        values.put("detail", detail);
        putDate(values, date, time);
        values.put("iso_code", isoCode.isEmpty() ? getISOCode() : isoCode);
        values.put("picture", picture);
        values.put("code", code);
        values.put("confirmed", confirmed ? 1 : 0);
        values.put("transfer", transfer ? 1 : 0);
        write("table_movements", id, values);
    }

    /**
     * Updates the transfer rows with that date_idx and ISO code.
     */
    public void updateTransfer(String amount, String detail, String date, String time, String dateIdx, String isoCode) {
        ContentValues values = new ContentValues();
        values.put("amount", functions.strToDouble(amount));
        values.put("detail", detail);
        putDate(values, date, time);
        // Rows are matched by their old date_idx and ISO code, so every transfer row sharing both
        // is updated. The new date_idx is computed from the new date and time.
        db().update("table_movements", values, "transfer=1 AND date_idx=? AND iso_code=?", new String[]{dateIdx, isoCode});
    }

    public ArrayList<String> getYears(String order) {
        // Any order text other than "DESC" sorts ascending, so only those two keywords ever reach
        // the SQL.
        return new ArrayList<>(queryList("SELECT DISTINCT year FROM table_movements WHERE year IS NOT NULL ORDER BY year "
                + (order.equals("DESC") ? "DESC" : "ASC")));
    }

    public ArrayList<Integer> getMonths(int year) {
        ArrayList<Integer> list = new ArrayList<>();
        for (String month : queryList("SELECT DISTINCT month FROM table_movements WHERE year=? ORDER BY month",
                String.valueOf(year))) {
            list.add(functions.strToInt(month));
        }
        return list;
    }

    public double getSum(String sign, String where) {
        // Logs under this class's own tag.
        return getSum(sign, where, TAG);
    }

    /**
     * Sum of amount for the sign ("+" or "-", anything else: both) and the condition.
     */
    public double getSum(String sign, String where, String logTag) {
        // Without a sign the WHERE starts with the always-true 1, so and(where) can still be
        // appended. Example: sign "-" with where "month=3" gives "WHERE sign=? AND (month=3)".
        String sql = "SELECT SUM(amount) FROM table_movements WHERE " + (isSign(sign) ? "sign=?" : "1") + and(where);
        double sum = queryDouble(sql, isSign(sign) ? new String[]{sign} : new String[0]);
        Log.i(TAG, logTag + " getSum(" + sign + "): " + sum);
        return sum;
    }

    /**
     * Like getSum over the selected accounts; with several accounts selected each movement is taken
     * to the app currency with its account's rate.
     */
    public double getSumMultiCurrency(String sign, String where, String logTag) {
        List<String> args = new ArrayList<>();
        String rate = "1";
        // With one selected account the amounts are summed as stored. With more, each movement is
        // multiplied by RATE taken from its own account's row. The ISO code goes into args before
        // the sign because RATE's ? comes earlier in the SQL.
        if (isMultiCurrency()) {
            // The alias a and table_movements.account make this a correlated subquery run per
            // movement. LIMIT 1 picks one row if an account name is duplicated.
            rate = "(SELECT " + RATE + " FROM table_accounts a WHERE a.account=table_movements.account LIMIT 1)";
            args.add(getISOCode());
        }
        String sql = "SELECT SUM(amount * " + rate + ") FROM table_movements WHERE "
                + "account IN (SELECT account FROM table_accounts WHERE selected=1)";
        if (isSign(sign)) {
            sql += " AND sign=?";
            args.add(sign);
        }
        // where is appended after every bound parameter and cannot carry parameters of its own.
        double sum = queryDouble(sql + and(where), args.toArray(new String[0]));
        Log.i(TAG, logTag + " getSumMultiCurrency(" + sign + "): " + sum);
        return sum;
    }

    // ********************************************* BUDGETS AND PREFERENCES

    /**
     * A monthly budget for all accounts and categories. The table is already in the current period
     * numbering, so FragmentBudgets' one-time period migration is marked as done.
     */
    public void createBudgets() {
        // Period 3 (monthly), spent amount 0, budget 1000, no dates, and not automatic.
        writeBudget(0, context.getString(R.string.account_all), context.getString(R.string.category_all), 3, 0, 1000,
                "", "", false);
        // The flag is written only when absent, so repeated calls do not add the key twice.
        if (!exists("SELECT _id FROM table_preferences WHERE key='budget_reduce_period'")) {
            writePreference(0, "budget_reduce_period", "true");
        }
    }

    public void setTotalSpent(int id, double total) {
        // The total is stored as text through String.valueOf; the REAL column's affinity turns
        // numeric text back into a number.
        setValue("table_budgets", "amount", String.valueOf(total), "_id=?", String.valueOf(id));
    }

    public void writeBudget(int id, String account, String category, int period, double amount, double budget,
                            String initialDate, String finalDate, boolean automatic) {
        ContentValues values = new ContentValues();
        values.put("account", account);
        values.put("category", category);
        values.put("period", period);
        values.put("amount", amount);
        values.put("budget", budget);
        values.put("initial_date", initialDate);
        values.put("final_date", finalDate);
        values.put("automatic", automatic ? 1 : 0);
        write("table_budgets", id, values);
    }

    public void writePreference(int id, String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        // id 0 always inserts, even for a key that already exists. Changing a stored key needs its
        // row id.
        write("table_preferences", id, values);
    }

    // ********************************************* FREQUENT OPERATIONS

    public void updateOperation(int id, String nextDate, int counter) {
        // The next date and the counter are stored together in one update.
        ContentValues values = new ContentValues();
        values.put("next_date", nextDate);
        values.put("counter", counter);
        updateRow("table_automatics", id, values);
    }

    public void operationDeactivate(int id) {
        setValue("table_automatics", "enabled", "0", "_id=?", String.valueOf(id));
    }

    public void operationActivate(int id, String date) {
        // Re-enabling sets the given date as the next one and resets the counter to 0.
        ContentValues values = new ContentValues();
        values.put("enabled", 1);
        values.put("next_date", date);
        values.put("counter", 0);
        updateRow("table_automatics", id, values);
    }

    /**
     * id 0 inserts with counter 0.
     */
    public void writeAutomatic(int id, String title, int period, int repeat, int each, boolean enabled, String account,
                               String category, double amount, String sign, String detail, String code,
                               String initialDate, String nextDate) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("period", period);
        values.put("repeat", repeat);
        values.put("each", each);
        values.put("enabled", enabled ? 1 : 0);
        values.put("account", account);
        values.put("category", category);
        values.put("amount", amount);
        values.put("sign", sign);
        values.put("detail", detail);
        values.put("code", code);
        values.put("initial_date", initialDate);
        values.put("next_date", nextDate);
        // An update leaves the counter as it was.
        if (id == 0) values.put("counter", 0);
        write("table_automatics", id, values);
    }
}
