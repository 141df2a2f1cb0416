/*
 * Static date helpers that build start-of-day timestamps from day, month and year, and format
 * timestamps as text using Common.strMonths. Month values are zero-based, as in Calendar.
 * loadText, called through init, fills the MONTH and YEAR labels from resources, so they are null
 * until init runs.
 */
package com.obbemex.easymoney;

import android.content.Context;

import java.util.Calendar;
import java.util.Date;

public final class Local {

	public static String MONTH;
	public static String YEAR;
	public static String DAY_OF_MONTH;
	
	public static void loadText(Context ctx) {
		MONTH = ctx.getString(R.string.month);
		YEAR = ctx.getString(R.string.year);
	}
	
	public static void init(Context ctx) {
		loadText(ctx);
	}
	
	/**
	 * The month is zero-based, so getDate(5, 0, y) is the 5th of the first month. The time of day
	 * is left to Common.getStartOfDay.
	 */
	public static long getDate(int day, int month, int year) {
		
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, year);
		c.set(Calendar.MONTH, month);
		c.set(Calendar.DAY_OF_MONTH, day);		
		return Common.getStartOfDay(c);
	
	}
	
	/**
	 * An empty string gives 0. Any other text goes to Date.parse, which throws
	 * IllegalArgumentException if it cannot read it.
	 */
	public static long getDateFromString(String strDate) {
		if(strDate.equals("")) {
			return 0;
		} else {
			return Date.parse(strDate);
		}
	}
	
	public static String getDateString(long longDate) {		
		
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(longDate);
        return String.valueOf(c.get(Calendar.DAY_OF_MONTH)) + " " + 
        	   Common.strMonths[c.get(Calendar.MONTH)] +" " + 
        	   String.valueOf(c.get(Calendar.YEAR));
	}
	
	/**
	 * The month is a zero-based index into Common.strMonths, the same one the long-based overload
	 * takes from Calendar.
	 */
	public static String getDateString(int day, int month, int year) {	
		
        return String.valueOf(day) + " " + Common.strMonths[month] +" " + String.valueOf(year);
        
	}
	
	public static String getMonthDayDateString(long longDate) {		
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(longDate);
		return String.valueOf(c.get(Calendar.DAY_OF_MONTH)) + "-" + Common.strMonths[c.get(Calendar.MONTH)];
	}
	
	/**
	 * Splits the timestamp with Calendar and delegates to the year/month overload.
	 */
	public static String getYearMonthDateString(long longDate) {		
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(longDate);
		return getYearMonthDateString(c.get(Calendar.YEAR), c.get(Calendar.MONTH));
	}

	public static String getYearMonthDateString(int year, int month) {		
        return Common.strMonths[month] + " " + String.valueOf(year);
	}
}
