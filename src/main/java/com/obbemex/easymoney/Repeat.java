/*
 * Computes the next time a repeating entry occurs, from a start moment in milliseconds, a repeat
 * type code and one parameter whose meaning depends on the type. It also maps a localized repeat
 * label back to a type code. getNextOccurrenceDate moves Calendar copies of the start, so for the
 * handled types the result keeps the start's time of day. getRepeatTypeByString recognizes only
 * the does-not-repeat label and the day, week, month and year units.
 */
package com.obbemex.easymoney;

import android.content.Context;

import java.util.Calendar;

public class Repeat {
	/**
	 * Type codes compared with repeatType. DAILY through YEARLY follow a fixed pattern, and DAYS
	 * through YEARS advance by repeatParam units.
	 */
	protected static int DOES_NOT_REPEAT = 0; 
	protected static int DAILY = 1;
	protected static int EVERY_WEEKDAY = 2;
	protected static int WEEKLY = 3;
	protected static int FORTNIGHTLY = 4;
	protected static int MONTHLY_BY_WEEK_DAY = 5;
	protected static int MONTHLY_BY_DAY = 6;
	protected static int BIMONTHLY_BY_DAY = 7;
	protected static int YEARLY = 8;
	protected static int DAYS = 9;
	protected static int WEEKS = 10;
	protected static int MONTHS = 11;
	protected static int YEARS = 12;
	
	/**
	 * Labels indexed by the tens digit of a MONTHLY_BY_WEEK_DAY repeatParam: 0 is first and 4 is
	 * last.
	 */
	protected static String[] strWhichWeek = new String[]{"first","second","third","fourth","last"}; 
			
	public static long getNextOccurrenceDate(long repeatType, long repeatParam, long selectedDate){
		// c walks forward from the start, c2 is a scratch copy for the monthly branches, and c3
		// holds the result. c3 starts at the current time, so DOES_NOT_REPEAT or any unmatched
		// code returns now.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(selectedDate);
		Calendar c2 = Calendar.getInstance();
		c2.setTimeInMillis(c.getTimeInMillis());
		Calendar c3 = Calendar.getInstance();
		if(repeatType == Repeat.DAILY){
			c.add(Calendar.DATE, 1);
			c3.setTimeInMillis(c.getTimeInMillis());
		}else if(repeatType == Repeat.EVERY_WEEKDAY){
			c.add(Calendar.DATE, 1);
			while(c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY 
			|| c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY){
				c.add(Calendar.DATE,1);
			}
			c3.setTimeInMillis(c.getTimeInMillis());
		}else if(repeatType == Repeat.WEEKLY){
			c.add(Calendar.DATE, 1);
			// repeatParam is a DAY_OF_WEEK value from 1 (Sunday) to 7 (Saturday). Any other value
			// never matches, and the loop does not end.
			while(c.get(Calendar.DAY_OF_WEEK) != repeatParam){
				c.add(Calendar.DATE, 1);
			}
			c3.setTimeInMillis(c.getTimeInMillis());
		}else if(repeatType == Repeat.FORTNIGHTLY){
			c.add(Calendar.DATE, 1);
			while(c.get(Calendar.DAY_OF_WEEK) != repeatParam){
				c.add(Calendar.DATE, 1);
			}
			// Adds one more week after the next matching weekday: a Monday start with repeatParam
			// 2 lands fourteen days later.
			c.add(Calendar.DATE, 7);
			c3.setTimeInMillis(c.getTimeInMillis());
		}else if(repeatType == Repeat.MONTHLY_BY_WEEK_DAY){
			// Example: 23 gives whichWeek 2 (third) and day 3 (Tuesday).
			long whichWeek = (repeatParam / 10); //first, second, third, fourth, last day.
			long whichDayOfWeek = (repeatParam % 10); //Sun = 1, Mon = 2 ... Sat = 7
			long dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
			long daysInCurrentMonth = c.getActualMaximum(Calendar.DAY_OF_MONTH);
			
			// For the last weekday, walks back from the month's end, stopping at the start day,
			// and takes a match only if it is still later this month.
			if(whichWeek == 4){
				c2.set(Calendar.DAY_OF_MONTH, (int)daysInCurrentMonth);
				while(c2.get(Calendar.DAY_OF_MONTH) > dayOfMonth){
					if(c2.get(Calendar.DAY_OF_WEEK) == whichDayOfWeek){
						c3.setTimeInMillis(c2.getTimeInMillis());
						return c3.getTimeInMillis();
					}else{
						c2.add(Calendar.DAY_OF_MONTH, -1);
					}
				}
			}else{
				//First day of the month
				c2.set(Calendar.DAY_OF_MONTH, 1);
				while(c2.get(Calendar.DAY_OF_WEEK) != whichDayOfWeek){
					c2.add(Calendar.DAY_OF_MONTH, 1);
				}
				// Example with 12, the second Monday: if the 1st is a Wednesday, the first Monday
				// is the 6th and this gives the 13th, which is returned when the start is before
				// the 13th.
				c2.add(Calendar.DAY_OF_MONTH, (int)(7 * whichWeek)); //advance by whichWeek weeks
				if(c2.get(Calendar.DAY_OF_MONTH) > dayOfMonth){
					return c2.getTimeInMillis();
				}
			}
			
			// There is no later occurrence this month, so the same rule is applied to the month
			// after the start.
			c2.setTimeInMillis(c.getTimeInMillis());
			//add 1 month
			c2.add(Calendar.MONTH, 1);
			if(whichWeek == 4){
				//	set last day of month
				c2.set(Calendar.DAY_OF_MONTH, c2.getActualMaximum(Calendar.DAY_OF_MONTH)); //28, 29, 30, 31
				while(c2.get(Calendar.DAY_OF_WEEK) != whichDayOfWeek){ //Sun = 1, Mon = 2 ...
					c2.add(Calendar.DAY_OF_MONTH, -1);
				}			
				c3.setTimeInMillis(c2.getTimeInMillis());	
				return c3.getTimeInMillis();
			}else{
				//First day of the month
				c2.set(Calendar.DAY_OF_MONTH, 1);
				while(c2.get(Calendar.DAY_OF_WEEK) != whichDayOfWeek){
					c2.add(Calendar.DAY_OF_MONTH, 1);
				}
				c2.add(Calendar.DAY_OF_MONTH, (int)(7 * whichWeek)); //advance by whichWeek weeks
			}
			
			c3.setTimeInMillis(c2.getTimeInMillis());	
			return c3.getTimeInMillis();
		}else if(repeatType == Repeat.MONTHLY_BY_DAY){		
			c2.set(Calendar.DAY_OF_MONTH, (int)repeatParam);
			long stored_day;
			
			// On or past the target day, the next month is used and the day is clamped to that
			// month's length: 31 reached on 31 January gives the last day of February.
			if(c.get(Calendar.DAY_OF_MONTH) >= repeatParam){								
				//add 1 month
				c2.set(Calendar.DAY_OF_MONTH, 1);
				c2.add(Calendar.MONTH, 1);
				stored_day = repeatParam > c2.getActualMaximum(Calendar.DAY_OF_MONTH) ? c2.getActualMaximum(Calendar.DAY_OF_MONTH) : repeatParam;
				c2.set(Calendar.DAY_OF_MONTH, (int)stored_day);
				c3.setTimeInMillis(c2.getTimeInMillis());	
			}else{
				// The target day is still ahead this month and is clamped the same way, so 30 in
				// February becomes its last day.
				stored_day = repeatParam > c.getActualMaximum(Calendar.DAY_OF_MONTH) ? c.getActualMaximum(Calendar.DAY_OF_MONTH) : repeatParam;
				c.set(Calendar.DAY_OF_MONTH, (int)stored_day);
				c3.setTimeInMillis(c.getTimeInMillis());	
			}				
			
		}else if(repeatType == Repeat.BIMONTHLY_BY_DAY){		
			c2.set(Calendar.DAY_OF_MONTH, (int)repeatParam);
			long stored_day;
			
			if(c.get(Calendar.DAY_OF_MONTH) >= repeatParam){								
				//add 2 months
				c2.set(Calendar.DAY_OF_MONTH, 1);
				c2.add(Calendar.MONTH, 2);
				stored_day = repeatParam > c2.getActualMaximum(Calendar.DAY_OF_MONTH) ? c2.getActualMaximum(Calendar.DAY_OF_MONTH) : repeatParam;
				c2.set(Calendar.DAY_OF_MONTH, (int)stored_day);
				c3.setTimeInMillis(c2.getTimeInMillis());	
			}else{
				stored_day = repeatParam > c.getActualMaximum(Calendar.DAY_OF_MONTH) ? c.getActualMaximum(Calendar.DAY_OF_MONTH) : repeatParam;
				c.set(Calendar.DAY_OF_MONTH, (int)stored_day);
				c3.setTimeInMillis(c.getTimeInMillis());	
			}				
		
		}else if(repeatType == Repeat.YEARLY){
			// repeatParam is a day-of-year number and is kept as a number; day 60 is 29 February
			// in a leap year and 1 March otherwise.
			if(c.get(Calendar.DAY_OF_YEAR) >= repeatParam){	
				//add 1 year
				c.add(Calendar.YEAR, 1);
				c.set(Calendar.DAY_OF_YEAR, (int)repeatParam);
				c3.setTimeInMillis(c.getTimeInMillis());	
			}else{
				c.set(Calendar.DAY_OF_YEAR, (int)repeatParam);
				c3.setTimeInMillis(c.getTimeInMillis());	
			}
		}else if(repeatType == Repeat.DAYS){	
			c.add(Calendar.DATE, (int)repeatParam);
			c3.setTimeInMillis(c.getTimeInMillis());	
		}else if(repeatType == Repeat.WEEKS){	
			c.add(Calendar.DATE, (int)(7 * repeatParam));
			c3.setTimeInMillis(c.getTimeInMillis());	
		}else if(repeatType == Repeat.MONTHS){	
			// Calendar pins the day to the target month's length, so 31 January plus one month
			// gives the last day of February.
			c.add(Calendar.MONTH, (int)repeatParam);
			c3.setTimeInMillis(c.getTimeInMillis());	
		}else if(repeatType == Repeat.YEARS){	
			c.add(Calendar.YEAR, (int)repeatParam);
			c3.setTimeInMillis(c.getTimeInMillis());	
		}
		
		return c3.getTimeInMillis();
	}
	
	/**
	 * Tests the does-not-repeat label case-insensitively and the unit labels case-sensitively, in
	 * this order, and the first hit wins. word must not be null, and no match returns 0, the
	 * DOES_NOT_REPEAT code.
	 */
	public static int getRepeatTypeByString(Context context, String word){
		int code = 0;
		if(word.toLowerCase().contains(context.getString(R.string.does_not_repeat).toLowerCase())){
			code = DOES_NOT_REPEAT;
		}else if(word.contains(context.getString(R.string.day))){
			code = DAYS;
		}else if(word.contains(context.getString(R.string.week))){
			code = WEEKS;
		}else if(word.contains(context.getString(R.string.month))){
			code = MONTHS;
		}else if(word.contains(context.getString(R.string.year))){
			code = YEARS;
		}
		
		return code; 
	}
}
