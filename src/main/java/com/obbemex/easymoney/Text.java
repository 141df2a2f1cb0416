/*
 * Holds localised status, error and time-period labels as static strings that are shared across
 * the app. loadText fills them from a Context's string resources; until it runs, every field is
 * null. Calling it again overwrites each value with the strings resolved by the Context passed in.
 */
package com.obbemex.easymoney;

import android.content.Context;

//text resources shared between objects
public final class Text {
	
	//status and error texts
	public static String TRAN_STATUS_CLEARED;
	public static String TRAN_STATUS_UNCLEARED;
	public static String TRAN_STATUS_RECONCILED;
	public static String TRAN_STATUS_VOID;
	public static String UNKNOWN_ERROR;
	public static String WHILE_PARSING_LINE;
	public static String ERROR_READING_STATUS_FIELD;
	public static String ERROR_READING_AMOUNT_FIELD;
	public static String ERROR_READING_CATEGORY_FIELD;
	
	//time dimension codes
	public static String ALL_TIME;
	public static String ALL_PAST_TRANSACTIONS;
	public static String CUSTOM_DATE_RANGE;
	public static String LAST_7_DAYS;
	public static String LAST_30_DAYS;
	public static String LAST_60_DAYS;
	public static String LAST_90_DAYS;
	public static String LAST_MONTH;
	public static String LAST_6_MONTHS;
	public static String LAST_12_MONTHS;
	public static String LAST_YEAR;
	public static String MONTH_TO_DATE;
	public static String NEXT_MONTH;
	public static String POST_DATED_TRANSACTIONS;
	public static String THIS_MONTH;
	public static String THIS_YEAR;
	public static String YEAR_TO_DATE;
	
	/**
	 * Must be called with a Context before any field is read. Each assignment copies one string
	 * resource, and all 29 fields are set here.
	 */
	public static void loadText(Context ctx) {
		ALL_TIME=ctx.getString(R.string.all_time);
		ALL_PAST_TRANSACTIONS = ctx.getString(R.string.all_past_transactions);
		CUSTOM_DATE_RANGE = ctx.getString(R.string.custom_date_range);
		
		LAST_MONTH=ctx.getString(R.string.last_month);
		LAST_6_MONTHS=ctx.getString(R.string.last_6_months);
		LAST_12_MONTHS=ctx.getString(R.string.last_12_months);
		
		LAST_7_DAYS=ctx.getString(R.string.last_7_days);
		LAST_30_DAYS=ctx.getString(R.string.last_30_days);
		LAST_60_DAYS=ctx.getString(R.string.last_60_days);
		LAST_90_DAYS=ctx.getString(R.string.last_90_days);
		
		LAST_YEAR=ctx.getString(R.string.last_year);
		MONTH_TO_DATE=ctx.getString(R.string.month_to_date);
		NEXT_MONTH=ctx.getString(R.string.next_month);
		
		POST_DATED_TRANSACTIONS=ctx.getString(R.string.post_dated_transactions);
		
		THIS_MONTH=ctx.getString(R.string.this_month);
		THIS_YEAR=ctx.getString(R.string.this_year);
		YEAR_TO_DATE=ctx.getString(R.string.year_to_date);
		
		// These three are the field-level messages available for reporting parse errors.
		ERROR_READING_STATUS_FIELD=ctx.getString(R.string.error_reading_status_field);
		ERROR_READING_AMOUNT_FIELD=ctx.getString(R.string.error_reading_amount_field);
		ERROR_READING_CATEGORY_FIELD=ctx.getString(R.string.error_reading_category_field);
		
		// Status labels are the same resources that SplitTranEdit compares row statuses against.
		TRAN_STATUS_CLEARED=ctx.getString(R.string.transaction_status_cleared);
		TRAN_STATUS_UNCLEARED=ctx.getString(R.string.transaction_status_uncleared);
		TRAN_STATUS_RECONCILED=ctx.getString(R.string.transaction_status_reconciled);
		TRAN_STATUS_VOID=ctx.getString(R.string.transaction_status_void);
		UNKNOWN_ERROR=ctx.getString(R.string.unknown_error);
		WHILE_PARSING_LINE=ctx.getString(R.string.while_parsing_line);
	}
}
