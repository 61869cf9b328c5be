/*
 * Turns scheduled operations stored in table_automatics into dated rows of table_movements,
 * catching up on every day missed since the last run. updateSchedules walks one day at a time from
 * the date saved in preferences up to today. For each day, createRecordsFromAllOperations writes a
 * movement for every enabled operation that is due and moves its next date on by one period.
 * createRecordsFromOperation instead backfills a single operation from its initial date. Dates are
 * text in dd/MM/yyyy form and are compared as yyyyMMdd integers. readOperation loads a cursor row
 * into instance fields that meetConditions and writeRecord then read, so it must run first for
 * each row.
 */
package mic.app.gastosdiarios.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import java.util.Calendar;

import mic.app.gastosdiarios.files.Database;

public class Schedules {

  private static final String TAG = "SCHEDULE_RECORDS";
  /**
   * A repeat of 0 means no limit; any other value caps how many movements an operation produces.
   */
  private static final int REPEAT_FOREVER = 0;
  /**
   * Period codes as stored in the period column; getNextDate maps each one to a date step.
   */
  private static final int PERIOD_DAILY = 0;
  private static final int PERIOD_WEEKLY = 1;
  private static final int PERIOD_FORTNIGHTLY = 2;
  private static final int PERIOD_MONTHLY = 3;
  private static final int PERIOD_BIMONTHLY = 4;
  private static final int PERIOD_QUARTERLY = 5;
  private static final int PERIOD_BIANNUAL = 6;
  private static final int PERIOD_ANNUALLY = 7;

  private final Functions functions;
  private final SharedPreferences preferences;
  private final Database database;
  /**
   * Today as yyyyMMdd, fixed when the object is built and used as the upper bound of every
   * catch-up loop.
   */
  private final int intToday;

  //fields from database
  private int fieldId;
  private int fieldRepeat;
  private int fieldCounter;
  private int fieldPeriod;
  private int fieldEach;
  private String fieldCode;
  private String fieldNextDate;
  private boolean fieldForever;
  /**
   * Initial and next dates of the current row in yyyyMMdd form, for numeric comparison against the
   * day being processed.
   */
  private int intInitial;
  private int intNextDate;

  public Schedules(Context context){
    database = new Database(context);
    functions = new Functions(context);
    preferences = functions.getSharedPreferences();
    intToday = strDateToInt(functions.getDate());
  }

  private String addDays(Calendar calendar, int toAdd){

    calendar.add(Calendar.DATE, toAdd);

    return calendarToString(calendar);
  }

  /**
   * Moves to day-of-month day. A later day in the same month is reached without changing month;
   * otherwise interval months are added and the calendar steps back to that day. Example: from the
   * 20th with day 5 and interval 1, it goes to the 20th of next month, then 15 days back to the
   * 5th. From the 10th with day 15, it simply moves 5 days to the 15th.
   */
  private String addMonth(Calendar calendar, int day, int interval) {

    int currentDay = calendar.get(Calendar.DAY_OF_MONTH);

    if (day != currentDay) {
      if (day > currentDay) {
        int toAdd = day - currentDay;
        calendar.add(Calendar.DATE, toAdd);
      } else{
        calendar.add(Calendar.MONTH, interval);

        //go back by the difference between the original day and the desired day
        int toSubtract = currentDay - day;
        toSubtract = toSubtract * -1;
        calendar.add(Calendar.DATE, toSubtract);
      }

    } else {

      //Increase calendar on desired months
      calendar.add(Calendar.MONTH, interval);

    }

    return calendarToString(calendar);
  }

  /**
   * Moves to the next occurrence of newDow, a Calendar day-of-week constant, counting Monday as 1
   * and Sunday as 7; the same weekday means a full week ahead. Example: from Friday (5) to Monday
   * (1) adds 7 - 5 + 1 = 3 days.
   */
  private String addWeek(Calendar calendar, int newDow) {

    int currentDow = calendar.get(Calendar.DAY_OF_WEEK);

    if (newDow != currentDow) { //Day of week

      int currentPosition = getDayPosition(currentDow);
      int newPosition = getDayPosition(newDow);

      if (newPosition < currentPosition) {
        //wrap around into the following week
        int toAdd = 7 - currentPosition + newPosition;
        calendar.add(Calendar.DATE, toAdd);
      } else {
        int toAdd = newPosition - currentPosition;
        calendar.add(Calendar.DATE, toAdd);
      }

    } else {//Next week
      int toAdd = 7;
      calendar.add(Calendar.DATE, toAdd);
    }

    return  calendarToString(calendar);

  }

  private String addYear(Calendar calendar) {

    calendar.add(Calendar.YEAR, 1);

    return calendarToString(calendar);
  }

  private int calendarToInt(Calendar calendar) {
    return strDateToInt(calendarToString(calendar));
  }

  /**
   * Formats as dd/MM/yyyy; Calendar months are zero-based, hence the +1.
   */
  private String calendarToString(Calendar calendar) {

    int day = calendar.get(Calendar.DAY_OF_MONTH);
    int month = calendar.get(Calendar.MONTH) +1;
    int year = calendar.get(Calendar.YEAR);

    return functions.doubleDigit(day) + "/" + functions.doubleDigit(month) + "/" + year;
  }

  /**
   * Processes one catch-up day. An operation is due when that day is on or after both its initial
   * and next dates. The movement is dated with the stored next date, not with the calendar day.
   * The next date advances by a single period per call, so an overdue operation catches up at most
   * one period for each day walked.
   */
  private void createRecordsFromAllOperations(Calendar calendar){

    Log.i(TAG, "createRecordsFromAllOperations() - " + calendarToString(calendar));

    Cursor cursor = database.getCursorWhere(
            "table_automatics",
            "*",
            "enabled='1'",
            "_id");

    if (cursor.moveToFirst()){

      do {

        readOperation(cursor);

        //Set the counter as the operation counter
        fieldCounter = database.getInteger(cursor, "counter");

        if (meetConditions(calendarToInt(calendar))){

          writeRecord(cursor, fieldNextDate);

          //Update in Database next date and counter
          String nextDate = getNextDate(fieldNextDate, fieldPeriod, fieldEach);
          // The next date advances even when writeRecord skipped an existing movement; in that
          // case the counter stays as read.
          database.updateOperation(fieldId, nextDate, fieldCounter);

        }

      } while (cursor.moveToNext());

    }

    cursor.close();

  }

  //doubles single quotes so the value can be placed inside a quoted SQL literal
  private String escape(String value) {
    return value == null ? null : value.replace("'", "''");
  }

  /**
   * True when a movement with this operation code and date already exists; writeRecord uses it to
   * avoid writing the same occurrence twice.
   */
  private boolean exist(String code, String date) {

    Cursor cursor = database.getCursorWhere(
            "table_movements",
            "*",
            "code='" + escape(code) +
            "' AND date='" + escape(date) + "'",
            "");

    boolean exist = cursor.moveToFirst();

    cursor.close();

    return exist;
  }

  /**
   * Parses dd/MM/yyyy by fixed positions, so a non-empty string must be exactly in that form; an
   * empty string starts from today.
   */
  private String getNextDate(String strDate, int period, int each) {

    Calendar calendar = Calendar.getInstance();

    if (!strDate.isEmpty()) {
      int day = functions.strToInt(strDate.substring(0, 2));
      int month = functions.strToInt(strDate.substring(3, 5)) - 1;
      int year = functions.strToInt(strDate.substring(6, 10));
      calendar.set(year, month, day);
    }

    switch (period) {
      case PERIOD_DAILY:
        return addDays(calendar, 1);
      case PERIOD_WEEKLY:
        return addWeek(calendar, each);
      case PERIOD_FORTNIGHTLY:
        return addDays(calendar, 15);
      case PERIOD_MONTHLY:
        return addMonth(calendar, each, 1);
      case PERIOD_BIMONTHLY:
        return addMonth(calendar, each, 2);
      case PERIOD_QUARTERLY:
        return addMonth(calendar, each, 3);
      case PERIOD_BIANNUAL:
        return addMonth(calendar, each, 6);
      case PERIOD_ANNUALLY:
        return addYear(calendar);
      default:
        //unknown period: keep the date unchanged
        return strDate;
    }

  }

  /**
   * Due when the day is on or after both the initial and next dates, and the operation either has
   * no limit or has produced fewer movements than its repeat value.
   */
  private boolean meetConditions(int intCurrentDate){

    if (intCurrentDate >= intInitial && intCurrentDate >= intNextDate){

      printLog(intCurrentDate, intNextDate);

      if (fieldForever){//repeat not set by user

        Log.i(TAG, "Operation will repeat forever");
        return true;

      } else {

        if (fieldCounter < fieldRepeat){

          //The current counter is less than the set by the user
          Log.i(TAG, "The operation counter is below the maximum number of repetitions");

          return true;

        } else {

          //Counter overcome the set by the user
          Log.i(TAG, "The counter of the operation has exceeded the maximum number of repetitions");

        }

      }

    }

    return false;

  }

  private void printLog(int intCurrentDate, int intNextDate){

    String r;

    if (intCurrentDate == intNextDate) {
      r = "==";
    } else if (intCurrentDate > intNextDate) {
      r = ">";
    } else {
      r = "<";
    }

    Log.i(TAG, "intCurrentDate: " + intCurrentDate + " " + r + " intNextDate: " + intNextDate);

  }

  private void readOperation(Cursor cursor){

    fieldId = database.getInteger(cursor, "_id");
    fieldCode = database.getString(cursor, "code");
    fieldNextDate = database.getString(cursor, "next_date");
    fieldPeriod = database.getInteger(cursor, "period");
    fieldRepeat = database.getInteger(cursor, "repeat");
    fieldEach = database.getInteger(cursor, "each");
    fieldForever = fieldRepeat == REPEAT_FOREVER; //repeat not set by user

    String strInitial = database.getString(cursor, "initial_date");
    intInitial = strDateToInt(strInitial);

    intNextDate = strDateToInt(fieldNextDate);

  }

  /**
   * Converts dd/MM/yyyy to an integer yyyyMMdd so dates compare numerically: day 5, month 3 of
   * year Y becomes Y * 10000 + 305. An empty string yields today. Calendar is lenient by default,
   * so out-of-range parts roll over before formatting.
   */
  private int strDateToInt(String strDate) {

    Calendar calendar = Calendar.getInstance();

    if (!strDate.isEmpty()) {
      int day = functions.strToInt(strDate.substring(0, 2));
      int month = functions.strToInt(strDate.substring(3, 5)) - 1;
      int year = functions.strToInt(strDate.substring(6, 10));
      calendar.set(year, month, day);
    }

    int year = calendar.get(Calendar.YEAR);
    String strMonth = functions.doubleDigit(calendar.get(Calendar.MONTH) + 1);
    String strDay = functions.doubleDigit(calendar.get(Calendar.DAY_OF_MONTH));

    return functions.strToInt(year + strMonth + strDay);
  }

  /**
   * Requires a full ten-character dd/MM/yyyy string; unlike strDateToInt, there is no fallback to
   * today for empty input.
   */
  private Calendar stringToCalendar(String strDate) {

    //parse date string to int
    int day = functions.strToInt(strDate.substring(0, 2));
    int month = functions.strToInt(strDate.substring(3, 5)) - 1;
    int year = functions.strToInt(strDate.substring(6, 10));

    Calendar calendar = Calendar.getInstance();
    calendar.set(Calendar.YEAR, year);
    calendar.set(Calendar.MONTH, month);
    calendar.set(Calendar.DAY_OF_MONTH, day);

    return calendar;
  }

  /**
   * Writes one movement for the current row, dated nextDate, unless one with the same code and
   * date exists. Only a written movement increments fieldCounter.
   */
  private void writeRecord(Cursor cursor, String nextDate){

    if (!exist(fieldCode, nextDate)){

      String account = database.getString(cursor, "account");
      String category = database.getString(cursor, "category");
      String amount = String.valueOf(database.getDouble(cursor, "amount"));
      String type = database.getString(cursor, "sign");
      String comment = database.getString(cursor, "detail");
      fieldCounter = fieldCounter + 1;

      if (!fieldForever){

        if (!comment.isEmpty())
          comment = comment + " ";

        // Limited operations get a progress tag in the comment; for example, the third of twelve
        // becomes [3/12].
        comment = comment + "[" + fieldCounter + "/" + fieldRepeat + "]";

      }

      database.writeMovement(
              0,
              account,
              category,
              amount,
              type,
              comment,
              nextDate,
              functions.getTime(),
              fieldCode);

      Log.i(TAG, "writeRecord() => " + category + " " + type + amount + ", nextDate: " + nextDate + ", counter: " + fieldCounter);

    }

  }

  /**
   * Backfills a single enabled operation from its initial date. Starting with counter 0, it writes
   * an occurrence and advances one period until the next date passes today or the repeat limit is
   * hit. It then stores that next date and counter. If the initial date is after today, nothing is
   * written and the initial date is stored as the next date.
   */
  public void createRecordsFromOperation(String code){

    Log.i(TAG, "createRecordsFromOperation()");

    Cursor cursor = database.getCursorWhere(
            "table_automatics",
            "*",
            "enabled='1' AND code='" + escape(code) + "'",
            "_id");

    if (cursor.moveToFirst()){

      readOperation(cursor);

      //Start what will contain the next date always with the initial date
      String nextDate = database.getString(cursor, "initial_date");

      fieldCounter = 0;

      //Execute only if the initial date <= current date
      if (intInitial <= intToday) {
        int intNextDate;
        do {

          writeRecord(cursor, nextDate);

          //Use the new calendar to set new dates
          nextDate = getNextDate(nextDate, fieldPeriod, fieldEach);
          intNextDate = strDateToInt(nextDate);
          this.intNextDate = intNextDate;

          // Checked after the write so the last allowed occurrence is still recorded before
          // stopping.
          if (!fieldForever && fieldCounter >= fieldRepeat) {
            Log.i(TAG, "The maximum number of repetitions was reached.");
            break;
          }

        } while (intNextDate <= intToday);

      }

      database.updateOperation(fieldId, nextDate, fieldCounter);

    }

    cursor.close();

  }

  /**
   * Returns the first occurrence strictly after today, reached by stepping whole periods from
   * strDate, or strDate itself when it is already in the future. Example: a daily schedule
   * starting yesterday steps to today, then to tomorrow, which is returned.
   */
  public String getFinalDate(String strDate, int period, int each){

    if (strDateToInt(strDate) > intToday){
      return strDate;
    }

    String nextDate;

    do {
      nextDate = getNextDate(strDate, period, each);
      strDate = nextDate;
    } while (strDateToInt(nextDate) <= intToday);

    return nextDate;

  }

  /**
   * Counts the occurrences from initialDate up to and including today, stopping at repeat when
   * repeat is positive. Example: daily from two days ago with no limit counts two days ago,
   * yesterday and today, returning 3. A future initialDate returns 0.
   */
  public int getMatches(String initialDate, int period, int each, int repeat){

    int counter = 0;

    String nextDate = initialDate;

    if (strDateToInt(nextDate) <= intToday){
      int intNextDate;
      do {

        counter = counter + 1;
        nextDate = getNextDate(nextDate, period, each);
        intNextDate = strDateToInt(nextDate);

      } while (
              (repeat <= REPEAT_FOREVER || counter < repeat) &&
               intNextDate <= intToday);
    }

    return counter;
  }

  /**
   * Processes every day from the stored date through today, then stores the day after today, so a
   * second call on the same day does nothing. Example: a stored date of yesterday processes
   * yesterday and today and saves tomorrow.
   */
  public void updateSchedules(){

    // The stored date is the first day not yet processed; with none stored, today is processed.
    String strLastDate = preferences.getString("last_schedule_date", functions.getDate());
    Log.i(TAG, "updateSchedules() => last :" + strLastDate);

    int intLastDate = strDateToInt(strLastDate);

    Calendar calendar = stringToCalendar(strLastDate);

    // When the stored date is still ahead, the calendar stays on it and the same date is written
    // back.
    if (intLastDate > intToday){
      Log.i(TAG, "App had already executed this function today, it's not necessary to update!");
    } else {

      do {

        //Create the records due on the current selected date
        createRecordsFromAllOperations(calendar);

        //Increase one day on calendar
        calendar.add(Calendar.DATE, 1);

      } while (calendarToInt(calendar) <= intToday);

    }

    String newLastDate = calendarToString(calendar);
    preferences.edit().putString("last_schedule_date", newLastDate).apply();

  }

  /**
   * Maps Calendar weekday constants to a Monday-first position from 1 to 7; any other value gives
   * 0.
   */
  private int getDayPosition(int day_of_week) {

    switch (day_of_week) {
      case Calendar.SUNDAY:
        return 7;//domingo
      case Calendar.MONDAY:
        return 1;//lunes
      case Calendar.TUESDAY:
        return 2;//martes
      case Calendar.WEDNESDAY:
        return 3;//miercoles
      case Calendar.THURSDAY:
        return 4;//jueves
      case Calendar.FRIDAY:
        return 5;//viernes
      case Calendar.SATURDAY:
        return 6;//sabado
      default:
        return 0;
    }

  }

}
