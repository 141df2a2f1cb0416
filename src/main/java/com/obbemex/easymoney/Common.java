/*
 * Keeps app-wide settings in static fields and provides shared helpers for dates, money, widgets
 * and files. init loads user settings, the skin, currencies, the passcode, transfer category ids
 * and localized labels from the database helper and its context. It must run before formatAmount,
 * formatAmountShort, getSortSpinnerList or getSortSql, which read fields that only init sets. Date
 * helpers use Calendar in the default time zone and snap results with getStartOfDay or
 * getEndOfDay. Other helpers parse typed amounts, refresh home-screen widgets through
 * AlarmManager, copy files, build timestamps and pick a currency code from the locale.
 */
package com.obbemex.easymoney;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Locale;

/**
 * Every member is static, so the fields form one process-wide store that any caller can read or
 * overwrite.
 */
public final class Common {
	/**
	 * These are starting values; init overwrites CURRENCY_CODE and BILLS_REMINDER_CURRENCY from
	 * user settings, and no other field in this group is assigned in this class.
	 */
	public static String CURRENCY_SYMBOL = "$";
	public static String CURRENCY_CODE = "USD";
	public static long CURRENCY_SYMBOL_PLACEMENT = 0;
	public static long CURRENCY_DECIMAL_PLACES = 2;
	public static char CURRENCY_GROUP_SEPARATOR = ',';
	public static char CURRENCY_DECIMAL_SEPARATOR = '.';
	public static String BILLS_REMINDER_CURRENCY = "USD";
	/**
	 * Zero until init looks the ids up by the localized transfer category names.
	 */
	public static long INWARD_TRANSFER_CATEGORY_ID = 0;
	public static long OUTWARD_TRANSFER_CATEGORY_ID = 0;
	
	public static int PASSCODE_LENGTH = 4;
	public static boolean passcodeChecked = false;
	public static boolean started = false;
	
	/**
	 * Replaced by the user's stored choice in init.
	 */
	public static int accountBalanceDisplay = 1;
		
	/**
	 * These six are assigned only by init; lastLoginTime is the wall-clock time at which init ran.
	 */
	public static Currency defaultCurrency;
	public static Currency billsReminderCurrency;
	public static UserSettings userSettings;
	public static Skin skin;
	public static Passcode passcode;
	public static long lastLoginTime;
	
	/**
	 * Filled by init: repeat periods and month names from string-array resources, and transaction
	 * statuses from Text constants.
	 */
	public static String[] strRepeatPeriod;
	public static String[] strTranStatus;
	public static String[] strMonths;
	public static String[] strMonthsLong;

	/**
	 * Localized labels set by init and null before it; getSortSql compares its argument against
	 * these exact strings.
	 */
	public static String SORT_BY_DATE_ASCENDING;
	public static String SORT_BY_DATE_DESCENDING;
	public static String SORT_BY_AMOUNT_ASCENDING;
	public static String SORT_BY_AMOUNT_DESCENDING;
	public static String SORT_BY_PAYEE_ASCENDING;
	public static String SORT_BY_PAYEE_DESCENDING;
	public static final String PACKAGE_NAME = "com.obbemex.easymoney";
	public static final String FULL_VERSION_PACKAGE_NAME = "com.obbemex.easymoney10";
	
	/**
	 * Builds a new array on each call, ordered date, amount, payee, each ascending then
	 * descending, so a label picked from it can be passed back to getSortSql.
	 */
	public static String[] getSortSpinnerList() {
		final String[] sortList = {
			SORT_BY_DATE_ASCENDING,
			SORT_BY_DATE_DESCENDING,
			SORT_BY_AMOUNT_ASCENDING,
			SORT_BY_AMOUNT_DESCENDING,
			SORT_BY_PAYEE_ASCENDING,
			SORT_BY_PAYEE_DESCENDING
		};
		return sortList;
	}
	
	/**
	 * Each test runs independently, so if two labels were the same string the later one would win.
	 * A label that matches nothing returns an empty string, adding no ORDER BY. sortBy must not be
	 * null.
	 */
	public static String getSortSql(String sortBy) {
		 String sortSql = "";
		 if (sortBy.equals(Common.SORT_BY_DATE_ASCENDING)) sortSql = " ORDER BY tran_date ASC ";
		 if (sortBy.equals(Common.SORT_BY_DATE_DESCENDING)) sortSql = " ORDER BY tran_date DESC ";
		 if (sortBy.equals(Common.SORT_BY_AMOUNT_ASCENDING)) sortSql = " ORDER BY amount ASC ";
		 if (sortBy.equals(Common.SORT_BY_AMOUNT_DESCENDING)) sortSql = " ORDER BY amount DESC ";
		 if (sortBy.equals(Common.SORT_BY_PAYEE_ASCENDING)) sortSql = " ORDER BY title ASC ";
		 if (sortBy.equals(Common.SORT_BY_PAYEE_DESCENDING)) sortSql = " ORDER BY title DESC ";
		 return sortSql;
	 }
	
	/**
	 * Linear search that returns the first matching position, or -1 when nothing matches.
	 */
	public static int getArrayItemIndex(String[] strArray, String strItem) {
		 for (int i = 0; i < strArray.length; i++) {
			 if (strArray[i].equals(strItem)) return i;
		 }
		 return -1;
	}
	
	/**
	 * For example, getIntentName("Foo", "BAR") gives "com.obbemex.easymoney.Foo.BAR".
	 */
	public static String getIntentName(String className, String id) {
		return Common.PACKAGE_NAME + "." + className + "." + id;
	}
	
	/**
	 * Delegates to defaultCurrency, which stays null until init runs.
	 */
	public static String formatAmount(double amount) {
		return defaultCurrency.formatAmount(amount);
	}
	
	public static String formatAmountShort(double amount) {
		return defaultCurrency.formatAmountShort(amount);
	}
	
	/**
	 * getStartOfDay changes the Calendar it is given, so each helper builds its own fresh
	 * instance.
	 */
	public static long getTodayStart() {
		final Calendar todayEnd = Calendar.getInstance();
		return Common.getStartOfDay(todayEnd);
	}
	
	public static long getTodayEnd() {
		final Calendar todayEnd = Calendar.getInstance();
		return Common.getEndOfDay(todayEnd);
	}
	
	/**
	 * Adding to DATE carries into the next month or year, so on the last day of December this
	 * gives January 1.
	 */
	public static long getTomorrowStart() {
		final Calendar todayEnd = Calendar.getInstance();
		todayEnd.add(Calendar.DATE, 1);
		return Common.getStartOfDay(todayEnd);
	}
	
	/**
	 * Month 0 is January. set keeps the current time of day, and getStartOfDay then clears it.
	 */
	public static long getCurrentYearStart() {
		final Calendar todayEnd = Calendar.getInstance();
		todayEnd.set(todayEnd.get(Calendar.YEAR), 0, 1);
		return Common.getStartOfDay(todayEnd);
	}
	
	public static long getCurrentMonthStart() {		
		final Calendar todayEnd = Calendar.getInstance();
		todayEnd.set(todayEnd.get(Calendar.YEAR), todayEnd.get(Calendar.MONTH), 1);
		return Common.getStartOfDay(todayEnd);
	}
	
	/**
	 * One month past this month's start, less one millisecond, is the last instant of the current
	 * month. For example, in March this is March 31 at 23:59:59.999.
	 */
	public static long getCurrentMonthEnd() {		
		final Calendar todayEnd = Calendar.getInstance();
		todayEnd.setTimeInMillis(Common.getCurrentMonthStart());
		todayEnd.add(Calendar.MONTH, 1);		
		todayEnd.add(Calendar.MILLISECOND, -1);
		return Common.getEndOfDay(todayEnd);
	}
	
	/**
	 * Steps one year back from this January 1, giving January 1 of the previous year.
	 */
	public static long getLastYearStart() {
		final Calendar todayEnd = Calendar.getInstance();
		todayEnd.setTimeInMillis(Common.getCurrentYearStart());
		todayEnd.add(Calendar.YEAR, -1);		
		return Common.getStartOfDay(todayEnd);
	}
	
	public static long getLastMonthStart() {
		final Calendar todayEnd = Calendar.getInstance();
		todayEnd.setTimeInMillis(Common.getCurrentMonthStart());
		todayEnd.add(Calendar.MONTH, -1);		
		return Common.getStartOfDay(todayEnd);
	}

	public static long getNextMonthStart() {
		final Calendar todayEnd = Calendar.getInstance();
		todayEnd.setTimeInMillis(Common.getCurrentMonthStart());
		todayEnd.add(Calendar.MONTH, 1);		
		return Common.getStartOfDay(todayEnd);
	}
	
	/**
	 * Same steps as getLastMonthStart: midnight on the first day of the previous month.
	 */
	public static long getLastTranDate() {
		final Calendar todayEnd = Calendar.getInstance();
		todayEnd.setTimeInMillis(Common.getCurrentMonthStart());
		todayEnd.add(Calendar.MONTH, -1);		
		return Common.getStartOfDay(todayEnd);
	}
	
	/**
	 * One millisecond before this January 1 is the last instant of December 31 of the previous
	 * year.
	 */
	public static long getLastYearEnd() {
		final Calendar todayEnd = Calendar.getInstance();
		todayEnd.setTimeInMillis(Common.getCurrentYearStart());
		todayEnd.add(Calendar.MILLISECOND, -1);		
		return Common.getEndOfDay(todayEnd);
	}
	
	public static long getLastMonthEnd() {
		final Calendar todayEnd = Calendar.getInstance();
		todayEnd.setTimeInMillis(Common.getCurrentMonthStart());
		todayEnd.add(Calendar.MILLISECOND, -1);
		return Common.getEndOfDay(todayEnd);
	}
	
	/**
	 * Paired with getLast7DaysEnd, which ends at the close of yesterday, the range spans seven
	 * whole days and leaves out today. For example, on the 10th it runs from the 3rd at 00:00 to
	 * the 9th at 23:59:59.999.
	 */
	public static long getLast7DaysStart() {
		final Calendar last7DaysStart = Calendar.getInstance();
		last7DaysStart.add(Calendar.DATE, -7);
		return Common.getStartOfDay(last7DaysStart);
	}
	
	public static long getLast7DaysEnd() {
		final Calendar last7DaysEnd = Calendar.getInstance();
		last7DaysEnd.add(Calendar.DATE, -1);
		return Common.getEndOfDay(last7DaysEnd);
	}
	
	/**
	 * Same pattern as the seven-day range: on the 31st it runs from the 1st through the 30th.
	 */
	public static long getLast30DaysStart() {
		final Calendar last30DaysStart = Calendar.getInstance();
		last30DaysStart.add(Calendar.DATE, -30);
		return Common.getStartOfDay(last30DaysStart);
	}
	
	public static long getLast30DaysEnd() {
		final Calendar last30DaysEnd = Calendar.getInstance();
		last30DaysEnd.add(Calendar.DATE, -1);
		return Common.getEndOfDay(last30DaysEnd);
	}
	
	/**
	 * With getLast6MonthsEnd this spans six whole months and leaves out the current one. For
	 * example, in July it runs from January 1 to June 30.
	 */
	public static long getLast6MonthsStart() {
		final Calendar last6MonthsStart = Calendar.getInstance();
		last6MonthsStart.setTimeInMillis(Common.getCurrentMonthStart());
		last6MonthsStart.add(Calendar.MONTH, -6);
		return Common.getStartOfDay(last6MonthsStart);
	}
	
	/**
	 * Returns the raw instant without getEndOfDay; one millisecond before a month's start is
	 * already 23:59:59.999.
	 */
	public static long getLast6MonthsEnd() {
		final Calendar last6MonthsEnd = Calendar.getInstance();
		last6MonthsEnd.setTimeInMillis(Common.getCurrentMonthStart());
		last6MonthsEnd.add(Calendar.MILLISECOND, -1);
		return last6MonthsEnd.getTimeInMillis();
	}
	
	/**
	 * Two months past this month's start, less one millisecond. For example, in March this is
	 * April 30 at 23:59:59.999.
	 */
	public static long getNextMonthEnd() {
		final Calendar nextMonthEnd = Calendar.getInstance();
		nextMonthEnd.setTimeInMillis(Common.getCurrentMonthStart());
		nextMonthEnd.add(Calendar.MONTH, 2);
		nextMonthEnd.add(Calendar.MILLISECOND, -1);
		return Common.getEndOfDay(nextMonthEnd);
	}
	
	/**
	 * With getLast12MonthsEnd this spans the twelve whole months before the current one. For
	 * example, in July it runs from the previous July 1 to June 30.
	 */
	public static long getLast12MonthsStart() {
		final Calendar last12MonthsStart = Calendar.getInstance();
		last12MonthsStart.setTimeInMillis(Common.getCurrentMonthStart());
		last12MonthsStart.add(Calendar.MONTH, -12);
		return Common.getStartOfDay(last12MonthsStart);
	}
	
	public static long getLast12MonthsEnd() {
		final Calendar last12MonthsEnd = Calendar.getInstance();
		last12MonthsEnd.setTimeInMillis(Common.getCurrentMonthStart());
		last12MonthsEnd.add(Calendar.MILLISECOND, -1);
		return last12MonthsEnd.getTimeInMillis();
	}
	
	/**
	 * Sixty whole days ending yesterday, the same pattern as the 7- and 30-day ranges.
	 */
	public static long getLast60DaysStart() {
		final Calendar last60DaysStart = Calendar.getInstance();
		last60DaysStart.add(Calendar.DATE, -60);
		return Common.getStartOfDay(last60DaysStart);
	}
	
	public static long getLast60DaysEnd() {
		final Calendar last60DaysEnd = Calendar.getInstance();
		last60DaysEnd.add(Calendar.DATE, -1);
		return Common.getEndOfDay(last60DaysEnd);
	}
	
	/**
	 * End of the day 30 calendar days after today, counting forward from now rather than ending
	 * yesterday.
	 */
	public static long getNext30DaysEnd() {
		final Calendar next30DaysEnd = Calendar.getInstance();
		next30DaysEnd.add(Calendar.DATE, 30);
		return Common.getEndOfDay(next30DaysEnd);
	}
	
	
	/**
	 * Ninety whole days ending yesterday, like the other day ranges.
	 */
	public static long getLast90DaysStart() {
		final Calendar last90DaysStart = Calendar.getInstance();
		last90DaysStart.add(Calendar.DATE, -90);
		return Common.getStartOfDay(last90DaysStart);
	}
	
	public static long getLast90DaysEnd() {
		final Calendar last90DaysEnd = Calendar.getInstance();
		last90DaysEnd.add(Calendar.DATE, -1);
		return Common.getEndOfDay(last90DaysEnd);
	}
	
	/**
	 * Interprets the instant in the default time zone and returns 23:59:59.999 on that local date.
	 */
	public static long getEndOfDay(long day) {
		final Calendar endOfDay = Calendar.getInstance();
		endOfDay.setTimeInMillis(day);
		return getEndOfDay(endOfDay);
	}
	
	/**
	 * Changes the caller's Calendar in place; the date fields stay as they are and only the time
	 * fields move.
	 */
	public static long getEndOfDay(Calendar c) {
		c.set(Calendar.HOUR_OF_DAY, 23);
		c.set(Calendar.MINUTE, 59);
		c.set(Calendar.SECOND, 59);
		c.set(Calendar.MILLISECOND, 999);
		return c.getTimeInMillis();
	}
	
	/**
	 * Interprets the instant in the default time zone and returns local midnight on that date.
	 */
	public static long getStartOfDay(long day) {
		final Calendar startOfDay = Calendar.getInstance();
		startOfDay.setTimeInMillis(day);
		return Common.getStartOfDay(startOfDay);
	}
	
	/**
	 * Changes the caller's Calendar in place, like getEndOfDay.
	 */
	public static long getStartOfDay(Calendar c) {
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}
	
	/**
	 * Gives the same instant as getLast7DaysEnd; the Calendar already holds the current time
	 * before setTimeInMillis.
	 */
	public static long getEndOfYesterday() {
		final Calendar todayEnd = Calendar.getInstance();
		todayEnd.setTimeInMillis(System.currentTimeMillis());
		todayEnd.add(Calendar.DATE, -1);
		return Common.getEndOfDay(todayEnd);
	}
	
	/**
	 * Only Saturday and Sunday count as non-weekdays, judged in the default time zone.
	 */
	public static boolean isWeekday(long selectedDate) {
		final Calendar c = Calendar.getInstance();
		c.setTimeInMillis(selectedDate);
		return (c.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) && (c.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY);
	}
	
	/**
	 * Adds a fixed 86,400,000 ms per day. Because numDays is long, the whole product is computed
	 * as a long. For example, numDays 2 adds 172,800,000.
	 */
	public static long dateAdd(long date, long numDays) {
		return date + numDays * 1000 * 60 * 60 * 24;
	}
	
	/**
	 * Both ends are first snapped to local midnight, so the time of day has no effect. Integer
	 * division truncates, and the result is negative when farDate is earlier. For example, the
	 * 10th at 18:00 to the 12th at 08:00 gives 2.
	 */
	public static long dateDiffInDays(long nearDate, long farDate) {
		return (Common.getStartOfDay(farDate) - Common.getStartOfDay(nearDate)) / (1000 * 60 * 60 * 24);
	}
	
	/**
	 * As dateDiffInDays, but the quotient is rounded, so a span across a daylight-saving change,
	 * where a day lasts 23 or 25 hours, still counts each of its days.
	 */
	public static long wholeDaysBetween(long nearDate, long farDate) {
		// The cast to double keeps the fraction until Math.round. For example, a 47-hour span
		// gives 1.958, which rounds to 2.
		return Math.round((double) (Common.getStartOfDay(farDate) - Common.getStartOfDay(nearDate)) / (1000 * 60 * 60 * 24));
	}
	
	/**
	 * Starts at black, so the loop draws at least once. It redraws until the channel sum lies
	 * between 170 and 500 inclusive, which rejects very dark and very light colors. Each channel
	 * ranges from 0 to 254, since floor(random * 255) never reaches 255.
	 */
	public static int getRandomColor() {
		int r = 0;
		int g = 0;
		int b = 0;
		while (((r + g + b) < 170) || ((r + g + b) > 500)) {
			r = (int) Math.floor(Math.random() * 255);
			g = (int) Math.floor(Math.random() * 255);
			b = (int) Math.floor(Math.random() * 255);
		}
		return Color.rgb(r, g, b);
	}
	
	/**
	 * userSettings must load first, because the currency codes, both Currency objects and
	 * accountBalanceDisplay come from it. All localized strings come through mDbHelper.mCtx.
	 */
	public static void init(DbAdapter mDbHelper) {
		Common.userSettings = new UserSettings();
		Common.userSettings.load(mDbHelper);
		
		Common.skin = new Skin();
		// Loads the skin stored under the name "EasyMoney".
		Common.skin.load(mDbHelper, "EasyMoney");
		
		Common.CURRENCY_CODE = userSettings.getCurrencyCode();
		Common.BILLS_REMINDER_CURRENCY = userSettings.getBillsReminderCurrency();
		
		Common.defaultCurrency = mDbHelper.fetchCurrencyObj(userSettings.getCurrencyCode());
		Common.billsReminderCurrency = mDbHelper.fetchCurrencyObj(userSettings.getBillsReminderCurrency());
		Common.passcode = new Passcode();
		passcode.load(mDbHelper);
		Common.lastLoginTime = System.currentTimeMillis();
		
		// The ids are found by matching category names against the current localized strings, so
		// they depend on those strings matching the stored category names.
		Common.INWARD_TRANSFER_CATEGORY_ID = mDbHelper.getCategoryIdByName(mDbHelper.mCtx.getString(R.string.transfer_inward));
		Common.OUTWARD_TRANSFER_CATEGORY_ID = mDbHelper.getCategoryIdByName(mDbHelper.mCtx.getString(R.string.transfer_outward));
		
		Common.accountBalanceDisplay = userSettings.getAccountBalanceDisplay();
		
		Common.strRepeatPeriod = mDbHelper.mCtx.getResources().getStringArray(R.array.repeat_period);			 
		// The order is fixed: cleared, uncleared, reconciled, void.
		Common.strTranStatus = new String[] {Text.TRAN_STATUS_CLEARED, Text.TRAN_STATUS_UNCLEARED, Text.TRAN_STATUS_RECONCILED, Text.TRAN_STATUS_VOID};
		Common.strMonthsLong = mDbHelper.mCtx.getResources().getStringArray(R.array.month);
		Common.strMonths = mDbHelper.mCtx.getResources().getStringArray(R.array.short_month);
		
		Common.SORT_BY_DATE_ASCENDING = mDbHelper.mCtx.getString(R.string.sort_by_date_ascending);
		Common.SORT_BY_DATE_DESCENDING = mDbHelper.mCtx.getString(R.string.sort_by_date_descending);
		Common.SORT_BY_PAYEE_ASCENDING = mDbHelper.mCtx.getString(R.string.sort_by_payee_ascending);
		Common.SORT_BY_PAYEE_DESCENDING = mDbHelper.mCtx.getString(R.string.sort_by_payee_descending);
		Common.SORT_BY_AMOUNT_ASCENDING = mDbHelper.mCtx.getString(R.string.sort_by_amount_ascending);
		Common.SORT_BY_AMOUNT_DESCENDING = mDbHelper.mCtx.getString(R.string.sort_by_amount_descending);
	}
	
	/**
	 * Returns 0 when parsing throws ParseException, for example on an empty string or text with no
	 * digits.
	 */
	public static double parseCurrency(String text) {
		double res = 0;
		try {
			double d1 = 0, d2 = 0;
			// Prefixes a leading separator with a zero, so ",5" becomes "0,5".
			if (text.startsWith(",") || text.startsWith(".")) text = "0" + text;
			// Only the last separator is kept; any earlier ones can only group digits.
			int lastSep = Math.max(text.lastIndexOf(','), text.lastIndexOf('.'));
			// For example, "1.234,56" has its last separator at index 5; "1.234" becomes "1234",
			// giving "1234,56". A lone separator, as in "1,234", is left in place.
			if (lastSep > 0) text = text.substring(0, lastSep).replace(",", "").replace(".", "") + text.substring(lastSep);
			DecimalFormat numFormat = new DecimalFormat();
			numFormat.applyPattern("0.00");
			// The text is parsed once with a comma and once with a period as the separator. How
			// each parse reads that character depends on the default locale's
			// DecimalFormatSymbols.
			d1 = numFormat.parse(text.replace(".", ",")).doubleValue();
			d2 = numFormat.parse(text.replace(",", ".")).doubleValue();
			// Keeps the result with the greater magnitude: the larger value when d1 is positive,
			// the smaller when d1 is negative, and d2 when d1 is zero.
			if (d1 > 0) {
				if (d1 > d2) res = d1; else res = d2;
			} else if (d1 < 0) {
				if (d1 < d2) res = d1; else res = d2;
			} else res = d2;
		} catch (ParseException e) {}
		return res;
	}
	
	/**
	 * For each WidgetProvider instance it schedules an ELAPSED_REALTIME alarm at the current
	 * elapsed time, so the update broadcast is due at once. ELAPSED_REALTIME does not wake a
	 * sleeping device. With no widgets placed, nothing is scheduled.
	 */
	public static void updateWidgets(Context context) {
		 AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		 int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
		 for (int i = 0; i < appWidgetIds.length; i++) {
		  Intent widgetUpdate = new Intent(context, WidgetProvider.class);
		  widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		  // Each broadcast carries only its own widget id.
		  widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {appWidgetIds[i]});
		  // a distinct data URI per widget keeps each PendingIntent separate
		  widgetUpdate.setData(Uri.withAppendedPath(Uri.parse("easymoney_widget://widget/id/"), String.valueOf(appWidgetIds[i])));
		  PendingIntent newPending = PendingIntent.getBroadcast(context, 0, widgetUpdate, PendingIntent.FLAG_UPDATE_CURRENT);
		  AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		  alarms.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), newPending);
		 }
	}
	
	
	/**
	 * Copies in 1 KB chunks, and the destination is created or truncated when opened. Every
	 * IOException, including a missing source, is swallowed, so callers get no sign of failure.
	 * When the source cannot be opened, the destination is never opened.
	 */
	public static void copyFile(String srFile, String dtFile){
		InputStream in = null;
		OutputStream out = null;
		try{
			File f1 = new File(srFile);
			File f2 = new File(dtFile);
			in = new FileInputStream(f1);
			out = new FileOutputStream(f2);

			byte[] buf = new byte[1024];
			int len;
			// read returns -1 at end of stream, which ends the loop.
			while ((len = in.read(buf)) > 0){
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
		}
		catch(FileNotFoundException ex){}
		catch(IOException e){}
		finally{
			// Runs on every path, so a stream opened before an exception is still closed.
			closeQuietly(in);
			closeQuietly(out);
		}
	}
	
	/**
	 * Ignores null, so it can run in finally before both streams exist; close errors are
	 * swallowed.
	 */
	private static void closeQuietly(Closeable c) {
		if (c == null) return;
		try { c.close(); } catch (IOException e) {}
	}
	
	/**
	 * Builds "year-MM-dd HH.mm.ss" in the default time zone, with dots in the time and zero
	 * padding on every field except the year. For example, month 3, day 5 at 9:07:03 gives "-03-05
	 * 09.07.03" after the year.
	 */
	public static String getTimestamp(long dateTime) {
		 String timestamp;
		 int month, day, hour, min, sec;
		 Calendar c = Calendar.getInstance();
		 c.setTimeInMillis(dateTime);
		 timestamp = String.valueOf(c.get(Calendar.YEAR));
		 month = c.get(Calendar.MONTH) + 1;
		 day = c.get(Calendar.DATE);
		 hour = c.get(Calendar.HOUR_OF_DAY);
		 min = c.get(Calendar.MINUTE);
		 sec = c.get(Calendar.SECOND);
		 timestamp += "-";
		 if (month < 10) timestamp += "0" + String.valueOf(month);
		 else timestamp += String.valueOf(month);
		 timestamp += "-";
		 if (day < 10) timestamp += "0" + String.valueOf(day);
		 else timestamp += String.valueOf(day);
		 timestamp += " ";
		 if (hour < 10) timestamp += "0" + hour;
		 else timestamp += String.valueOf(hour);
		 timestamp += ".";
		 if (min < 10) timestamp += "0" + min;
		 else timestamp += String.valueOf(min);
		 timestamp += ".";
		 if (sec < 10) timestamp += "0" + sec;
		 else timestamp += String.valueOf(sec);
		 return timestamp;
	}
	
	public static String getTimestamp() {
		return getTimestamp(System.currentTimeMillis());
	}
	
	 /**
	  * Maps the default locale's country code to an ISO 4217 code. An empty or unlisted country
	  * gives USD, and the ten listed euro-area countries give EUR.
	  */
	 public static String getLocalCurrencyCode(){
	    String userCountry = Locale.getDefault().getCountry();
	    String currencyCode = "USD";
	    if (userCountry.equals("") || userCountry.equals("US")){
	    	currencyCode = "USD";
	    }else if (userCountry.equals("AR")){
	    	currencyCode = "ARS";
	    }else if (userCountry.equals("AU")){
	    	currencyCode = "AUD";
	    }else if (userCountry.equals("BR")){
	    	currencyCode = "BRL";
	    }else if (userCountry.equals("CA")){
	    	currencyCode = "CAD";
	    }else if (userCountry.equals("CN")){
	    	currencyCode = "CNY";
	    }else if (userCountry.equals("CH")){
	    	currencyCode = "CHF";
	    }else if (userCountry.equals("CZ")){
	    	currencyCode = "CZK";
	    }else if (userCountry.equals("DK")){
	    	currencyCode = "DKK";
	    }else if (userCountry.equals("FR")||userCountry.equals("AT")||userCountry.equals("DE")||userCountry.equals("ES")||userCountry.equals("IT")||
	    		userCountry.equals("NL")||userCountry.equals("PT")||userCountry.equals("BE")||userCountry.equals("FI")||userCountry.equals("IE")){
	    	currencyCode = "EUR";
	    }else if (userCountry.equals("GB")){
	    	currencyCode = "GBP";
	    }else if (userCountry.equals("HK")){
	    	currencyCode = "HKD";
	    }else if (userCountry.equals("JP")){
	    	currencyCode = "JPY";
	    }else if (userCountry.equals("KR")){
	    	currencyCode = "KRW";
	    }else if (userCountry.equals("IL")){
	    	currencyCode = "ILS";
	    }else if (userCountry.equals("IN")){
	    	currencyCode = "INR";
	    }else if (userCountry.equals("MX")){
	    	currencyCode = "MXN";
	    }else if (userCountry.equals("NO")){
	    	currencyCode = "NOK";
	    }else if (userCountry.equals("PL")){
	    	currencyCode = "PLN";
	    }else if (userCountry.equals("RU")){
	    	currencyCode = "RUB";
	    }else if (userCountry.equals("SE")){
	    	currencyCode = "SEK";
	    }else if (userCountry.equals("SG")){
	    	currencyCode = "SGD";
	    }else if (userCountry.equals("TW")){
	    	currencyCode = "TWD";
	    }
	    return currencyCode;
	}
	 
	/**
	 * Exports data to the trial backup file, then opens the store page for the full-version
	 * package. Export errors are ignored, so the page opens either way, and the archive is closed
	 * before the activity starts.
	 */
	public static void buyFullVersionFromMarket(Context ctx) {
		final Archive archiveMgr = new Archive(ctx);
		archiveMgr.open();
    	try { archiveMgr.exportData(Archive.TRIALBACKUP_FILENAME); } catch (Exception eset) {}
		archiveMgr.close();
		ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + FULL_VERSION_PACKAGE_NAME)));
	}

}
