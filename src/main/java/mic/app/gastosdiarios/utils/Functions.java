/*
 * Shared helpers used across the app, all backed by one private preferences file and the given
 * Context. Dates are handled as fixed-position "dd/MM/yyyy" strings: day, month and year are read
 * by substring and then turned into a cleared Calendar for arithmetic. Times are stored as "hh:mm
 * am|pm" and converted to 24-hour form only for display. Weeks depend on the week_start_day
 * preference through getWeekOffset, and getWeekInteger, getWeekDate, getWeekPeriod and getWeekList
 * all share that offset so that they agree. Number parsing never throws and returns 0 on bad
 * input.
 */
package mic.app.gastosdiarios.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityHelp;
import mic.app.gastosdiarios.adapters.AdapterSimpleText;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.models.ModelAccounts;
import mic.app.gastosdiarios.models.ModelImageText;
import mic.app.gastosdiarios.models.ModelSimpleText;

/**
 * Shared helpers: preferences file, dates ("dd/MM/yyyy"), times ("hh:mm am|pm"), amounts and
 * device facts.
 */
public class Functions {

    private static final String TAG = "FUNCTIONS";
    // Build setting: this build is the Google one.
    private static final boolean HUAWEI_COMPILATION = false;
    /**
     * Package name of the separate license app, checked for being installed and used for its store
     * link.
     */
    private static final String PACKAGE_LICENSE = "mic.app.gastosdiarios_licencia";
    private final Context context;
    private final SharedPreferences preferences;

    public Functions(Context context) {
        this.context = context;
        // Every instance opens the same "store_values" file, so all instances share the same
        // preference values.
        preferences = context.getSharedPreferences("store_values", Context.MODE_PRIVATE);
    }

    // ********************************************* PREFERENCES AND DEVICE

    public SharedPreferences getSharedPreferences() {
        return preferences;
    }

    public boolean isHuaweiCompilation() {
        return HUAWEI_COMPILATION;
    }

    public void toast(int stringRes) {
        Toast.makeText(context, stringRes, Toast.LENGTH_SHORT).show();
    }

    public boolean isTablet() {
        return context.getResources().getBoolean(R.bool.isTablet);
    }

    public boolean isLandscape() {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public boolean isTabletLandscape() {
        return isTablet() && isLandscape();
    }

    public boolean isEnabledFloatingButton() {
        // Defaults to enabled: only a stored 0 turns the floating button off.
        return preferences.getInt("floating_button", 1) != 0;
    }

    public boolean is24HoursMode() {
        // Anything other than the exact "24:00 hrs" string, including the default, means 12-hour
        // mode.
        return preferences.getString("time_format", "12:00 pm").equals("24:00 hrs");
    }

    public int getMaxLength() {
        return isTablet() ? 40 : 20;
    }

    public long getAnimationDelay() {
        return 500;
    }

    private PackageInfo getPackageInfo(String packageName) {
        try {
            // An uninstalled package gives null rather than an exception, which the callers below
            // test for.
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public boolean existPackageLicence() {
        return getPackageInfo(PACKAGE_LICENSE) != null;
    }

    public boolean licenseVersion(String versionName) {
        PackageInfo info = getPackageInfo(PACKAGE_LICENSE);
        // True only when the license app is installed and its version name equals the given one
        // exactly.
        return info != null && versionName.equals(info.versionName);
    }

    /**
     * The device clock is valid when it is not earlier than the app's install time.
     */
    public boolean isValidDate() {
        PackageInfo info = getPackageInfo(context.getPackageName());
        // When the app's own package info cannot be read, the clock is assumed valid.
        return info == null || System.currentTimeMillis() >= info.firstInstallTime;
    }

    public String getAppVersion() {
        PackageInfo info = getPackageInfo(context.getPackageName());
        return info != null && info.versionName != null ? info.versionName : "";
    }

    public String getAppNameAndVersion() {
        return context.getString(R.string.app_name) + " " + getAppVersion();
    }

    public String getDeviceInfo() {
        return "Device: " + Build.MANUFACTURER + " " + Build.MODEL
                + "\nAndroid: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"
                + "\nApp: " + getAppNameAndVersion();
    }

    public String getPackageApp() {
        return "details?id=" + context.getPackageName();
    }

    public String getPackageLicense() {
        return "details?id=" + PACKAGE_LICENSE;
    }

    // The FAQ and the manual are the app's own help screen.
    public void openFAQ() {
        context.startActivity(new Intent(context, ActivityHelp.class));
    }

    public void openManual() {
        openFAQ();
    }

    /**
     * The screen titles and settings labels, offered to users for translation fixes.
     */
    public List<String> getListStrings() {
        List<String> list = new ArrayList<>();
        // Reflection over the generated R.string fields; each static id is read with getInt(null)
        // and resolved to the current locale's text.
        for (Field field : R.string.class.getFields()) {
            String name = field.getName();
            if (name.startsWith("title_") || name.startsWith("settings_")) {
                try {
                    list.add(context.getString(field.getInt(null)));
                } catch (IllegalAccessException e) {
                    Log.e(TAG, "getListStrings(): " + e.getMessage());
                }
            }
        }
        return list;
    }

    // ********************************************* LISTS

    public List<String> getListFromResource(int arrayRes) {
        return new ArrayList<>(Arrays.asList(context.getResources().getStringArray(arrayRes)));
    }

    public String getElementFromResource(int index, int arrayRes) {
        // The index is 0-based into the array resource.
        return context.getResources().getStringArray(arrayRes)[index];
    }

    /**
     * Fills R.id.listView of the dialog with the items, the selected text marked.
     */
    public ListView createListToChoose(Dialog dialog, String selected, List<String> items) {
        List<ModelSimpleText> list = new ArrayList<>();
        for (String item : items) {
            // Every item equal to the selected text is marked, so duplicate entries would all be
            // marked.
            list.add(new ModelSimpleText(item, item.equals(selected)));
        }
        ListView listView = dialog.findViewById(R.id.listView);
        listView.setAdapter(new AdapterSimpleText(context, list));
        // If the selected text is not in the list, indexOf gives -1 and the list scrolls to the
        // top.
        listView.setSelection(Math.max(items.indexOf(selected), 0));
        return listView;
    }

    /**
     * Edit and delete, plus details when asked.
     */
    public List<ModelImageText> getListActions(boolean withDetails) {
        List<ModelImageText> list = new ArrayList<>();
        list.add(new ModelImageText(R.drawable.option_edit, R.string.edit));
        list.add(new ModelImageText(R.drawable.option_delete, R.string.delete));
        if (withDetails) {
            list.add(new ModelImageText(R.drawable.option_details, R.string.utils_details));
        }
        return list;
    }

    /**
     * The accounts, then the "multiple accounts" row and the "all accounts" row, marked by the
     * account_selection preference (1 one, 2 multiple, 3 all).
     */
    public List<ModelAccounts> getListRowAccounts(Database database) {
        int selection = preferences.getInt("account_selection", 1);
        // With the two-false flags the database returns only the plain accounts; the two summary
        // rows are added below.
        List<ModelAccounts> list = new ArrayList<>(database.getListRowAccounts(false, false));
        // In multiple or all mode the individual rows are unmarked, so only the matching summary
        // row shows as selected.
        if (selection != 1) {
            for (ModelAccounts item : list) {
                item.setSelected(false);
            }
        }
        list.add(new ModelAccounts(context.getString(R.string.utils_accounts_multiple), R.drawable.acc_cards, selection == 2));
        list.add(new ModelAccounts(context.getString(R.string.account_all), R.drawable.acc_cards, selection == 3));
        return list;
    }

    public String getSelectedAccounts(Database database) {
        if (preferences.getInt("account_selection", 1) == 3) {
            return context.getString(R.string.account_all);
        }
        // Joins the selected accounts' names with ", ", except in all-accounts mode, which shows
        // one label.
        return TextUtils.join(", ", database.getListSelectedAccounts());
    }

    /**
     * Transfers are left out ("AND ...") when the boolean preference is false.
     */
    public String getSqlTransfer(String prefKey) {
        // Defaults to true, so transfers are included unless the preference was set to false.
        return preferences.getBoolean(prefKey, true) ? "" : "AND transfer='0'";
    }

    public String listToString(List<String> list) {
        List<String> items = new ArrayList<>();
        for (String item : list) {
            // Null and empty items are dropped, so they never produce empty fields between
            // separators.
            if (item != null && !item.isEmpty()) {
                items.add(item);
            }
        }
        return TextUtils.join(";", items);
    }

    public List<String> stringToList(String text) {
        List<String> list = new ArrayList<>();
        if (text != null) {
            // Reverses listToString: empty pieces from leading, trailing or doubled ";" are
            // skipped, and null text gives an empty list.
            for (String item : text.split(";")) {
                if (!item.isEmpty()) {
                    list.add(item);
                }
            }
        }
        return list;
    }

    public String createCode() {
        // A timestamp down to the millisecond, so codes sort by creation time; Locale.US keeps the
        // digits ASCII.
        return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
    }

    public TextWatcher getWatcher(EditText editText, Button button) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The button is enabled only while the field holds at least one character.
                button.setEnabled(editText.getText().length() > 0);
            }
        };
    }

    // ********************************************* NUMBERS

    public String doubleDigit(int number) {
        return String.format(Locale.US, "%02d", number);
    }

    public int strToInt(String text) {
        try {
            // A null or unparsable string is caught as a RuntimeException and yields 0, so callers
            // cannot tell 0 from bad input.
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public double strToDouble(String text) {
        try {
            // A comma is accepted as the decimal point, so "3,5" gives 3.5; anything unparsable
            // gives 0.
            return Double.parseDouble(text.trim().replace(',', '.'));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public boolean isNotValidDouble(String text) {
        try {
            // Uses the same parsing as strToDouble, so both agree on which strings count as
            // numbers.
            Double.parseDouble(text.trim().replace(',', '.'));
            return false;
        } catch (RuntimeException e) {
            return true;
        }
    }

    /**
     * Plain text with a point and the user's decimals, which strToDouble reads back.
     */
    public String roundDouble(double amount) {
        // Pattern "0" prints no grouping and no trailing zeros, and US symbols keep the point.
        DecimalFormat format = new DecimalFormat("0", new DecimalFormatSymbols(Locale.US));
        // The digit limit is the decimals_number preference but never below 2. With the default,
        // 3.14159 gives "3.14" and 5.0 gives "5".
        format.setMaximumFractionDigits(Math.max(preferences.getInt("decimals_number", 2), 2));
        return format.format(amount);
    }

    public String getFormattedValue(String amount) {
        // Normalizes typed text: "2,50" becomes "2.5", and bad input becomes "0".
        return roundDouble(strToDouble(amount));
    }

    public String trimEnd(String text) {
        // Removes trailing whitespace only; leading spaces stay.
        return text.replaceAll("\\s+$", "");
    }

    // ********************************************* DATES

    public String getDate() {
        return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date());
    }

    public int getDayInteger(String date) {
        // All three readers rely on fixed positions in "dd/MM/yyyy"; a shorter string throws
        // StringIndexOutOfBoundsException.
        return strToInt(date.substring(0, 2));
    }

    public int getMonthInteger(String date) {
        return strToInt(date.substring(3, 5));
    }

    public int getYearInteger(String date) {
        return strToInt(date.substring(6, 10));
    }

    private Calendar getCalendar(String date) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes the time fields, so calendars built from the same date compare equal; the
        // month is 0-based, hence the -1.
        calendar.clear();
        calendar.set(getYearInteger(date), getMonthInteger(date) - 1, getDayInteger(date));
        return calendar;
    }

    private String toDate(Calendar calendar) {
        return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(calendar.getTime());
    }

    /**
     * Days of the year's first, partial week before the given date's week; the week starts on
     * the day set by week_start_day.
     */
    private int getWeekOffset(int year) {
        // Only "monday" selects Monday; any other value starts the week on Sunday.
        int firstDay = preferences.getString("week_start_day", "sunday").equals("monday") ? Calendar.MONDAY : Calendar.SUNDAY;
        int dayOfWeek = getCalendar("01/01/" + year).get(Calendar.DAY_OF_WEEK);
        // Counts how many days January 1st lies after the week's start day. With Sunday starts and
        // January 1st on a Wednesday, the result is (4 - 1 + 7) % 7 = 3.
        return (dayOfWeek - firstDay + 7) % 7;
    }

    /**
     * Week 1 runs from January 1st to the day before the first week start day.
     */
    public int getWeekInteger(String date) {
        int dayOfYear = getCalendar(date).get(Calendar.DAY_OF_YEAR);
        // With offset 3, day 1 gives (0 + 3) / 7 + 1 = 1, day 4 gives (3 + 3) / 7 + 1 = 1, and day
        // 5, the first Sunday, gives 2.
        return (dayOfYear - 1 + getWeekOffset(getYearInteger(date))) / 7 + 1;
    }

    /**
     * Fortnight 2m-1 covers days 1-15 of month m and 2m the rest.
     */
    public int getBiweekInteger(String date) {
        // For example, day 20 of month 3 gives 6 and day 10 of month 3 gives 5.
        return getMonthInteger(date) * 2 - (getDayInteger(date) <= 15 ? 1 : 0);
    }

    /**
     * The first day of the week inside the year.
     */
    public String getWeekDate(int week, int year) {
        Calendar calendar = getCalendar("01/01/" + year);
        // Week 1 is clamped to January 1st, since (1 - 1) * 7 - offset is negative; with offset 3,
        // week 2 starts 4 days later.
        calendar.add(Calendar.DAY_OF_YEAR, Math.max((week - 1) * 7 - getWeekOffset(year), 0));
        return toDate(calendar);
    }

    public String getWeekPeriod(int week, int year) {
        Calendar start = getCalendar(getWeekDate(week, year));
        Calendar end = getCalendar("01/01/" + year);
        // The week ends on the day before the next week's start; with offset 3, week 1 ends 3 days
        // after January 1st.
        end.add(Calendar.DAY_OF_YEAR, week * 7 - getWeekOffset(year) - 1);
        // The last week is cut at December 31st so that it never runs into the next year.
        if (end.get(Calendar.YEAR) > year) {
            end = getCalendar("31/12/" + year);
        }
        SimpleDateFormat format = new SimpleDateFormat("d MMM", Locale.getDefault());
        return format.format(start.getTime()) + " - " + format.format(end.getTime());
    }

    public String getWeekPeriod(String date) {
        return getWeekPeriod(getWeekInteger(date), getYearInteger(date));
    }

    public List<String> getWeekList(int year) {
        List<String> list = new ArrayList<>();
        // The number of weeks is the week number of the year's last day.
        int weeks = getWeekInteger("31/12/" + year);
        for (int week = 1; week <= weeks; week++) {
            list.add(getWeekPeriod(week, year));
        }
        return list;
    }

    public List<String> getBiweekList(int year) {
        List<String> list = new ArrayList<>();
        String[] months = context.getResources().getStringArray(R.array.months);
        for (int month = 1; month <= 12; month++) {
            list.add(months[month - 1] + " (1-15)");
            // The second fortnight's end comes from the real month length, so February shows 28 or
            // 29.
            list.add(months[month - 1] + " (16-" + getMaxDayOfMonth(month, year) + ")");
        }
        return list;
    }

    public String getMonthName(String date) {
        // Month names come from R.array.months, indexed from 0.
        return getElementFromResource(getMonthInteger(date) - 1, R.array.months);
    }

    public String getShortMonthName(String date) {
        String name = getMonthName(date);
        // Names of three letters or fewer are returned whole.
        return name.length() > 3 ? name.substring(0, 3) : name;
    }

    public String getCompleteDate(String date) {
        return DateFormat.getDateInstance(DateFormat.FULL).format(getCalendar(date).getTime());
    }

    public String getDayString(String date) {
        return new SimpleDateFormat("EEEE", Locale.getDefault()).format(getCalendar(date).getTime());
    }

    public boolean isLeapYear(int year) {
        return (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
    }

    public int getMaxDayOfMonth(int month, int year) {
        // getActualMaximum on the first of the month accounts for leap years.
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, 1);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    public int getMaxDayOfPreviousMonth(int month, int year) {
        // Month 1's previous month is December, so the year is not moved back.
        return month == 1 ? 31 : getMaxDayOfMonth(month - 1, year);
    }

    public int getLastDayOfMonth(String date) {
        return getMaxDayOfMonth(getMonthInteger(date), getYearInteger(date));
    }

    /**
     * Shown with the date_format preference ("dd/mm/yyyy", "mm/dd/yyyy" or "yyyy/mm/dd").
     */
    public String getDateToDisplay(String date) {
        if (date.length() < 10) {
            // A string too short to be a full date is shown unchanged rather than cut up.
            return date;
        }
        String day = date.substring(0, 2), month = date.substring(3, 5), year = date.substring(6, 10);
        switch (preferences.getString("date_format", "dd/mm/yyyy")) {
            case "mm/dd/yyyy":
                return month + "/" + day + "/" + year;
            case "yyyy/mm/dd":
                return year + "/" + month + "/" + day;
            default:
                return date;
        }
    }

    /**
     * Sortable "yyyyMMddHHmmss" from a date and a time given as "HH:mm:ss", "HH:mm" or
     * "hh:mm am|pm".
     */
    public String getDateIdx(String date, String time) {
        // Hour and minute sit at fixed positions in all three accepted time forms.
        int hour = strToInt(time.substring(0, 2));
        int minute = strToInt(time.substring(3, 5));
        int second = 0;
        if (time.contains("am") || time.contains("pm")) {
            // Converts 12-hour values to 0-23: "07:30 pm" gives 19 and "12:15 am" gives 0.
            hour = hour % 12 + (time.contains("pm") ? 12 : 0);
        } else if (time.length() >= 8) {
            // Only the 24-hour form with seconds has them; both shorter forms use 0.
            second = strToInt(time.substring(6, 8));
        }
        // Year, month, day, hour, minute and second in that order make the string sort in time
        // order.
        return date.substring(6, 10) + date.substring(3, 5) + date.substring(0, 2)
                + doubleDigit(hour) + doubleDigit(minute) + doubleDigit(second);
    }

    // ********************************************* TIMES

    public int getHour() {
        // Each call reads the clock anew, so getHour and getMinute can straddle a minute boundary.
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    public int getMinute() {
        return Calendar.getInstance().get(Calendar.MINUTE);
    }

    public int getAmPm() {
        return getAmPm(getHour());
    }

    public int getAmPm(int hourOfDay) {
        return hourOfDay >= 12 ? 1 : 0;
    }

    /**
     * The stored time "hh:mm am|pm" from a 0-23 hour.
     */
    public String getTime(int hourOfDay, int minute, int amPm) {
        // The hour 0 and 12 both print as 12, so 0 gives "12:.. am" and 13 gives "01:.. pm" when
        // amPm matches.
        int hour = hourOfDay % 12 == 0 ? 12 : hourOfDay % 12;
        return doubleDigit(hour) + ":" + doubleDigit(minute) + (amPm == 1 ? " pm" : " am");
    }

    public String getTime() {
        return getTime(getHour(), getMinute(), getAmPm());
    }

    /**
     * "hh:mm am|pm", or "HH:mm" in 24-hour mode.
     */
    public String getTimeToDisplay(String time) {
        // In 12-hour mode, or for a string shorter than "hh:mm am", the time is returned as
        // stored.
        if (!is24HoursMode() || time.length() < 8) {
            return time;
        }
        // "07:30 pm" gives 19 and "12:05 am" gives 0; substring(2, 5) keeps the ":mm" part.
        int hour = strToInt(time.substring(0, 2)) % 12 + (time.endsWith("pm") ? 12 : 0);
        return doubleDigit(hour) + time.substring(2, 5);
    }

    /**
     * Back to the stored form "hh:mm am|pm".
     */
    public String getTimeApp(String time) {
        // A time that already ends in am or pm is already in the stored form.
        if (time.endsWith("am") || time.endsWith("pm")) {
            return time;
        }
        int hour = strToInt(time.substring(0, 2));
        // A 24-hour "19:30" becomes getTime(19, 30, 1), which is "07:30 pm".
        return getTime(hour, strToInt(time.substring(3, 5)), getAmPm(hour));
    }
}
