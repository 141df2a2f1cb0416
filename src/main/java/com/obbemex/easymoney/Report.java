/*
 * Provides the base reporting screen: it gathers the report's filters (account or currency,
 * category, status, sort, type, keywords, payee and the date range) from the saved state or the
 * launch intent, then turns a named period into start and end times. Period ids map to labels
 * through getPeriodById, and labels map back to ids through getPeriodIdByName, so the list dialog
 * works by display text. Dialogs let the user change the period, category or account, or open a
 * chart; each choice updates the fields and then calls fillData. A custom range runs as a chain:
 * start picker, then end picker, then either the error dialog or new dates. The field database
 * adapter is opened in onCreate and onResume and closed at the end of onCreate and in onPause,
 * while onCreateDialog opens and closes its own adapter.
 */
package com.obbemex.easymoney;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;

import java.util.Calendar;

public class Report extends MyListActivity {

	/**
	 * Prefix passed to Common.getIntentName for every saved-state and extra key read or written
	 * here; this class never assigns it.
	 */
	protected String 		IntentName;

	/**
	 * Text filters start empty, and onCreate turns any null read back into empty, so later code
	 * can use them without null checks.
	 */
	protected String		mStatus	= "";
	protected String		mSort	= "";
	protected String		mTranType= "";
	protected String		mKeywords= "";
	protected String		mPayee	= "";
	protected boolean		mIncludeSubCats	= true;
	
    protected Long endDate;			// End date for list of transactions to show
    protected Long startDate;		// Start date for list of transactions to show
    protected Long mCustomStartDate;// User entered custom start date
    protected Long mCustomEndDate;	// User entered custom end date
    /**
     * Holds a PERIOD_* id. It is boxed, and onCreate defaults it to 99 when there are no extras;
     * 99 matches no case in getPeriodById.
     */
    protected Long selectedPeriod;	// User selected date range (e.g this month)
	/**
	 * Zero stands for "all categories", which is the value the category dialog stores for its
	 * first row.
	 */
	protected Long mCategoryId;
	/**
	 * Zero means a currency line was chosen rather than an account, so mCurrencyCode selects the
	 * data instead; onResume and the account dialog both branch on this.
	 */
	protected Long mRowId;
    protected String mCurrencyCode;
	public static String mStrCustomDateRange;
	protected Currency	mCurrency;
	protected DbAdapter	mDbHelper;
	
	protected static final int	CHART_EXPENSE_BY_CAT	= 0;
	protected static final int	CHART_INCOME_BY_CAT	= 1;
	
	/**
	 * Bound for the id scan in getPeriodIdByName; it covers ids 0 to 19, the full range of the
	 * PERIOD_* values below.
	 */
	protected static final int	NUM_PERIODS			= 20;
	
	/**
	 * These values are ids used by the switches, not positions: the order users see comes from
	 * getPeriodList and getChartPeriodList.
	 */
	protected static final int	PERIOD_POST_DATED	= 6;
	protected static final int	PERIOD_YEAR_TO_DATE	= 7;
	protected static final int	PERIOD_LAST_YEAR	= 8;
	protected static final int	PERIOD_MONTH_TO_DATE= 9;
	protected static final int	PERIOD_LAST_12_MONTHS= 10;
	protected static final int	PERIOD_LAST_6_MONTHS= 11;
	protected static final int	PERIOD_NEXT_MONTH	= 19;
	protected static final int	PERIOD_CUSTOM		= 18;
	protected static final int	PERIOD_ALL_TIME		= 13;
	protected static final int	PERIOD_PAST			= 12;
	protected static final int	PERIOD_LAST_90_DAYS	= 5;
	protected static final int	PERIOD_LAST_60_DAYS	= 4;
	protected static final int	PERIOD_LAST_30_DAYS	= 3;
	protected static final int	PERIOD_LAST_7_DAYS	= 2;
	protected static final int	PERIOD_LAST_MONTH	= 1;	
	protected static final int	PERIOD_THIS_MONTH	= 0;
	
	protected static final int	PERIOD_YEAR_LESS_2		= 14;
	protected static final int	PERIOD_YEAR_LESS_3		= 15;
	protected static final int	PERIOD_YEAR_LESS_4		= 16;
	protected static final int	PERIOD_YEAR_LESS_5		= 17;
	
	/**
	 * Ids passed to showDialog and removeDialog and handled in onCreateDialog; the custom date ids
	 * sit apart from the list dialog ids 0 to 3.
	 */
	protected static final int	CATEGORY_DIALOG_ID	= 2;
	protected static final int	ACCOUNTS_DIALOG_ID	= 3;
	protected static final int	CHARTS_DIALOG_ID	= 1;
	protected static final int	PERIOD_DIALOG_ID	= 0;
	
	protected static final int	CUSTOM_START_DATE_DIALOG_ID		= 102;
	protected static final int	CUSTOM_END_DATE_DIALOG_ID		= 103;
	protected static final int	CUSTOM_DATE_ERROR_DIALOG_ID		= 104;	
	
	/**
	 * Report ids share one number space with the CHART_* ids, because viewChart switches on the
	 * row index picked in the chart dialog (0 to 5).
	 */
	protected static final int	MONTHLY_EXPENSE_REPORT	= 2;
	protected static final int	MONTHLY_INCOME_REPORT	= 3;
	protected static final int	MONTHLY_CASHFLOW_REPORT	= 4;
	protected static final int	BALANCE_REPORT			= 5;	

	/**
	 * Static labels rebuilt in every onCreate. Month names are built into some labels, so these
	 * arrays reflect the date when the activity was created.
	 */
	public static String[] mPeriods;
	public static String[] mChartPeriods;
	
    /**
     * First step of the custom range chain; it runs when the start picker is confirmed.
     */
    protected DatePickerDialog.OnDateSetListener mStartDateSetListener =
        new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, 
                                  int monthOfYear, int dayOfMonth) 
            {
				Calendar c = Calendar.getInstance();            	
				c.set(Calendar.YEAR, year);
				c.set(Calendar.MONTH, monthOfYear);
				c.set(Calendar.DAY_OF_MONTH, dayOfMonth);				
            	// The chosen day is stored at its start, so the whole first day falls inside the
            	// range.
            	mCustomStartDate = Common.getStartOfDay(c);
            	// Shows the end picker straight away. The PERIOD_CUSTOM case removed it
            	// beforehand, so it is rebuilt from the current endDate.
            	showDialog(CUSTOM_END_DATE_DIALOG_ID);
            }
        };
        
    protected DatePickerDialog.OnDateSetListener mEndDateSetListener =
        new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, 
                                  int monthOfYear, int dayOfMonth) 
            {
				Calendar c = Calendar.getInstance();            	
				c.set(Calendar.YEAR, year);
				c.set(Calendar.MONTH, monthOfYear);
				c.set(Calendar.DAY_OF_MONTH, dayOfMonth);				
				// The end is taken at the end of the picked day, so a range that starts and ends
				// on the same day still covers that whole day.
				long customEndDate = Common.getEndOfDay(c);
				// A negative count from Common.wholeDaysBetween is treated as an end before the
				// start. Nothing is stored in that case, and the error dialog offers a retry.
				long diff = Common.wholeDaysBetween(mCustomStartDate, customEndDate);
            	
            	// Custom end date cannot be before start date
            	if (diff < 0)
            		// Display error message and let user retry or cancel
            	showDialog(CUSTOM_DATE_ERROR_DIALOG_ID);
            	else
            	{
            		// The end is stored only after it passes the check; then both custom values
            		// are copied into startDate and endDate, and the list is refreshed.
            		mCustomEndDate = customEndDate;
            		updateCustomDates();
    				fillData();            		
            	}
            }
        };	

	/**
	 * Builds the eight labels shown for charts. The YEAR_LESS_n entries are plain year numbers,
	 * computed from today when the method is called.
	 */
	public static String[] getChartPeriodList(Context ctx)
	
	{
		String[] chartPeriods = {
				getPeriodById(PERIOD_YEAR_TO_DATE)
				,getPeriodById(PERIOD_LAST_6_MONTHS)
				,getPeriodById(PERIOD_LAST_12_MONTHS)
				,getPeriodById(PERIOD_LAST_YEAR)
				,getPeriodById(PERIOD_YEAR_LESS_2)
				,getPeriodById(PERIOD_YEAR_LESS_3)
				,getPeriodById(PERIOD_YEAR_LESS_4)
				,getPeriodById(PERIOD_YEAR_LESS_5)
		};
		return chartPeriods;
	}
	
	/**
	 * Single source of the period list for the period dialog and for updateReportingPeriod, so
	 * both always see the same row order.
	 */
	public String[] getPeriods()
	
	{
		return mPeriods;
	}
	
	/**
	 * Row order here decides what each dialog row means: row 0 is the custom range, and
	 * updateReportingPeriod turns a row back into an id through its label.
	 */
	public static String[] getPeriodList(Context ctx)
	
	{
		String[] periods = {
				getPeriodById(PERIOD_CUSTOM)
				,getPeriodById(PERIOD_MONTH_TO_DATE)
				,getPeriodById(PERIOD_THIS_MONTH)
				,getPeriodById(PERIOD_LAST_MONTH)
				,getPeriodById(PERIOD_NEXT_MONTH)
				,getPeriodById(PERIOD_LAST_7_DAYS)
				,getPeriodById(PERIOD_LAST_30_DAYS)
				,getPeriodById(PERIOD_LAST_60_DAYS)
				,getPeriodById(PERIOD_LAST_90_DAYS)
				,getPeriodById(PERIOD_LAST_6_MONTHS)
				,getPeriodById(PERIOD_YEAR_TO_DATE)
				,getPeriodById(PERIOD_LAST_YEAR)
				,getPeriodById(PERIOD_PAST)
				,getPeriodById(PERIOD_POST_DATED)
				,getPeriodById(PERIOD_ALL_TIME)
		};
		return periods;
	}
	
	/**
	 * Finds an id by comparing the name with the label of every id from 0 to 19. The last match
	 * wins, and a name with no match returns 0, which is PERIOD_THIS_MONTH. For example, the label
	 * produced by getPeriodById(5) returns 5.
	 */
	public static int getPeriodIdByName(Context ctx, String name)
	
	{
		int id = 0;
		
		for(int i=0;i<NUM_PERIODS;i++)
		{
			if (getPeriodById(i).equals(name))
				id = i;
		}
		return id;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter must be open before Common.init and before any period is resolved, since
        // ALL_TIME, PAST and POST_DATED query transaction dates.
        mDbHelper = new DbAdapter(this);
		mDbHelper.open();
        Common.init(mDbHelper);
		// Both lists are built before the period lookup below, which searches getPeriods().
		mChartPeriods = Report.getChartPeriodList(this);			
		mPeriods = Report.getPeriodList(this);
		
        Text.loadText(this);

        // Bundle.getLong gives 0 for a missing key, so whenever saved state exists this value is
        // never null and the extras are skipped.
        mCategoryId = (savedInstanceState == null) ? null :
            (Long) savedInstanceState.getLong(Common.getIntentName(IntentName, "category_id"));
        if (mCategoryId == null) {
            Bundle extras = getIntent().getExtras();            
            mCategoryId = extras != null ? extras.getLong(Common.getIntentName(IntentName, "category_id")) : 0;
        }
        
        mRowId = (savedInstanceState == null) ? null :
            (Long) savedInstanceState.getLong(Common.getIntentName(IntentName, "account_id"));
        if (mRowId == null) {
            Bundle extras = getIntent().getExtras();            
            mRowId = extras != null ? extras.getLong(Common.getIntentName(IntentName, "account_id")) : 0;
        }
        
        mCurrencyCode = (savedInstanceState == null) ? null :
            savedInstanceState.getString(Common.getIntentName(IntentName, "currency_code"));
        if (mCurrencyCode == null) {
            Bundle extras = getIntent().getExtras();            
            mCurrencyCode = extras != null ? extras.getString(Common.getIntentName(IntentName, "currency_code")) : "";
        }     
        
        mStatus = (savedInstanceState == null) ? null :
            savedInstanceState.getString(Common.getIntentName(IntentName, "status"));
        if (mStatus == null) {
            Bundle extras = getIntent().getExtras();            
            mStatus = extras != null ? extras.getString(Common.getIntentName(IntentName, "status")) : "";
        }
        // Bundle.getString can return null for a missing extra, so the empty default is applied a
        // second time.
        if (mStatus == null)
        	mStatus = "";
        
        mSort = (savedInstanceState == null) ? null :
            savedInstanceState.getString(Common.getIntentName(IntentName, "sort"));
        if (mSort == null) {
            Bundle extras = getIntent().getExtras();            
            // With no extras at all, or no sort extra, the sort falls back to ascending date.
            mSort = extras != null ? extras.getString(Common.getIntentName(IntentName, "sort")) : Common.SORT_BY_DATE_ASCENDING;
        }
        if (mSort == null)
        	mSort = Common.SORT_BY_DATE_ASCENDING;
        
        mTranType = (savedInstanceState == null) ? null :
            savedInstanceState.getString(Common.getIntentName(IntentName, "tran_type"));
        if (mTranType == null) {
            Bundle extras = getIntent().getExtras();            
            mTranType = extras != null ? extras.getString(Common.getIntentName(IntentName, "tran_type")) : "";
        }
        if (mTranType == null)
        	mTranType = "";
        
        mKeywords = (savedInstanceState == null) ? null :
            savedInstanceState.getString(Common.getIntentName(IntentName, "keywords"));
        if (mKeywords == null) {
            Bundle extras = getIntent().getExtras();            
            mKeywords = extras != null ? extras.getString(Common.getIntentName(IntentName, "keywords")) : "";
        }
        if (mKeywords == null)
        	mKeywords = "";
        
        mPayee = (savedInstanceState == null) ? null :
            savedInstanceState.getString(Common.getIntentName(IntentName, "payee"));
        if (mPayee == null) {
            Bundle extras = getIntent().getExtras();            
            mPayee = extras != null ? extras.getString(Common.getIntentName(IntentName, "payee")) : "";
        }
        if (mPayee == null)
        	mPayee = "";        
        
        // Zero from either source means no explicit range, and that case sends the period logic
        // below to the default period.
        startDate = (savedInstanceState == null) ? null :
            (Long) savedInstanceState.getLong(Common.getIntentName(IntentName, "start_date"));
        if (startDate == null) {
            Bundle extras = getIntent().getExtras();
            startDate = extras != null ? extras.getLong(Common.getIntentName(IntentName, "start_date")) : 0;
        }
        endDate = (savedInstanceState == null) ? null :
            (Long) savedInstanceState.getLong(Common.getIntentName(IntentName, "end_date"));
        if (endDate == null) {
            Bundle extras = getIntent().getExtras();
            endDate = extras != null ? extras.getLong(Common.getIntentName(IntentName, "end_date")) : 0;
        }
        selectedPeriod = (savedInstanceState == null) ? null : 
        	(Long) savedInstanceState.getLong(Common.getIntentName(IntentName, "period"));
        if (selectedPeriod == null) {
            Bundle extras = getIntent().getExtras();
            // 99 is used when there are no extras; it has no label, so the lookup below cannot
            // find it in the list.
            selectedPeriod = extras != null ? extras.getLong(Common.getIntentName(IntentName, "period")) : 99L;
        }
		// Checks that the requested id's label is one of the offered rows; labels change with the
		// date, so a saved month label can also fail to match.
		int period = Common.getArrayItemIndex(getPeriods(), getPeriodById(selectedPeriod.intValue()));
	
		if (period == -1)
			// Didn't find specified period in the available options
			setDefaultPeriod();
		else 
		{
			// A known period is not recalculated: the passed dates are kept as given, unless
			// either one is zero.
			if (startDate == 0 || endDate == 0)
				setDefaultPeriod();
			else
				setReportingPeriod(startDate,  endDate);
		}
		
        // The extras are read whenever the value is true, and that includes true from saved state;
        // Bundle.getBoolean gives false for a missing key, so present extras without this key turn
        // it off.
        mIncludeSubCats = (savedInstanceState == null) ? true : 
        	savedInstanceState.getBoolean(Common.getIntentName(IntentName, "include_subcats"));
        if (mIncludeSubCats) {
            Bundle extras = getIntent().getExtras();
            mIncludeSubCats = extras != null ? extras.getBoolean(Common.getIntentName(IntentName, "include_subcats")) : true;
        }
        // Closed here and opened again in onResume, which runs after onCreate.
        mDbHelper.close();
    }
    
    /**
     * Only stores the bounds; it does not update selectedPeriod and does not refresh the list.
     */
    protected void setReportingPeriod(long dateFrom,long dateTo)
    {
        startDate = dateFrom;
        endDate = dateTo;
    }
	
    /**
     * Turns an id into concrete bounds using today's date. An id with no case leaves the dates
     * unchanged but is still stored as selectedPeriod.
     */
    protected void setReportingPeriod(int periodId)
    {
		Calendar c1 = Calendar.getInstance();		
		Calendar c2 = Calendar.getInstance();
		
		switch (periodId)
		{
		case PERIOD_ALL_TIME:
	        // Bounds come from the current account or currency's transactions, with the 30-day
	        // fallbacks in getFirstTranDate and getLastTranDate.
	        setReportingPeriod(getFirstTranDate(),getLastTranDate());
			break;
		case PERIOD_THIS_MONTH:
			setReportingPeriod(Common.getCurrentMonthStart(),Common.getCurrentMonthEnd());
			break;
		case PERIOD_LAST_7_DAYS:
			setReportingPeriod(Common.getLast7DaysStart(),Common.getLast7DaysEnd());			
			break;
		case PERIOD_LAST_30_DAYS:
			setReportingPeriod(Common.getLast30DaysStart(),Common.getLast30DaysEnd());			
			break;		
		case PERIOD_LAST_60_DAYS:
			setReportingPeriod(Common.getLast60DaysStart(),Common.getLast60DaysEnd());			
			break;		
		case PERIOD_LAST_90_DAYS:
			setReportingPeriod(Common.getLast90DaysStart(),Common.getLast90DaysEnd());			
			break;
		case PERIOD_LAST_6_MONTHS:
			setReportingPeriod(Common.getLast6MonthsStart(),Common.getLast6MonthsEnd());			
			break;		
		case PERIOD_LAST_12_MONTHS:
			setReportingPeriod(Common.getLast12MonthsStart(),Common.getLast12MonthsEnd());			
			break;
		case PERIOD_LAST_MONTH:
			setReportingPeriod(Common.getLastMonthStart(),Common.getLastMonthEnd());			
			break;
		case PERIOD_NEXT_MONTH:
			setReportingPeriod(Common.getNextMonthStart(),Common.getNextMonthEnd());			
			break;	
		case PERIOD_YEAR_TO_DATE:
			setReportingPeriod(Common.getCurrentYearStart(),Common.getTodayEnd());			
			break;
		// Counts back from last year: if the current year is Y, this covers Y-2, matching the
		// label getPeriodById gives, which subtracts 2 from the current year.
		case PERIOD_YEAR_LESS_2:
			c1.setTimeInMillis(Common.getLastYearStart());
			c1.add(Calendar.YEAR, -1);			
			c2.setTimeInMillis(Common.getLastYearEnd());
			c2.add(Calendar.YEAR, -1);						
			setReportingPeriod(c1.getTimeInMillis(), c2.getTimeInMillis());			
			break;		
		case PERIOD_YEAR_LESS_3:
			c1.setTimeInMillis(Common.getLastYearStart());
			c1.add(Calendar.YEAR, -2);			
			c2.setTimeInMillis(Common.getLastYearEnd());
			c2.add(Calendar.YEAR, -2);									
			setReportingPeriod(c1.getTimeInMillis(), c2.getTimeInMillis());			
			break;
		case PERIOD_YEAR_LESS_4:
			c1.setTimeInMillis(Common.getLastYearStart());
			c1.add(Calendar.YEAR, -3);			
			c2.setTimeInMillis(Common.getLastYearEnd());
			c2.add(Calendar.YEAR, -3);									
			setReportingPeriod(c1.getTimeInMillis(), c2.getTimeInMillis());			
			break;
		case PERIOD_YEAR_LESS_5:
			c1.setTimeInMillis(Common.getLastYearStart());
			c1.add(Calendar.YEAR, -4);			
			c2.setTimeInMillis(Common.getLastYearEnd());
			c2.add(Calendar.YEAR, -4);									
			setReportingPeriod(c1.getTimeInMillis(), c2.getTimeInMillis());			
			break;				
		case PERIOD_MONTH_TO_DATE:
			setReportingPeriod(Common.getCurrentMonthStart(),Common.getTodayEnd());			
			break;					
		case PERIOD_LAST_YEAR:
			setReportingPeriod(Common.getLastYearStart(),Common.getLastYearEnd());			
			break;		
		case PERIOD_PAST:
			// Covers everything up to the end of yesterday, from the earliest transaction or the
			// 30-day fallback.
			setReportingPeriod(getFirstTranDate(),Common.getEndOfYesterday());
			break;
		case PERIOD_POST_DATED:
			// Runs from tomorrow to the latest transaction; getLastTranDate guarantees an end at
			// least 30 days out.
			setReportingPeriod(Common.getTomorrowStart(),getLastTranDate());
			break; 
		// No dates are set here; the pickers set them later through the listeners. Both dialogs
		// are removed so they are rebuilt from the current startDate and endDate rather than
		// reused.
		case PERIOD_CUSTOM:
            removeDialog(CUSTOM_START_DATE_DIALOG_ID);
            removeDialog(CUSTOM_END_DATE_DIALOG_ID);			
			showDialog(CUSTOM_START_DATE_DIALOG_ID);
			break;
		}
		// Set for every id, including PERIOD_CUSTOM before the user has picked any dates; if the
		// pickers are cancelled, the previous dates stay.
		selectedPeriod = (long) periodId;
    }	
	
	/**
	 * Returns the label for an id, or an empty string for an id with no case. Labels are rebuilt
	 * on each call from today's Calendar.
	 */
	public static String getPeriodById(int period)

	{
		String strPeriod = "";
		Calendar c = Calendar.getInstance();
		
		switch (period)
		{
		case PERIOD_ALL_TIME:
			strPeriod = Text.ALL_TIME;
			break;
		case PERIOD_THIS_MONTH:
			// strMonthsLong is indexed by Calendar.MONTH, which starts at 0 for January.
			strPeriod = Text.THIS_MONTH + " - " + Common.strMonthsLong[c.get(Calendar.MONTH)];
			break;
		case PERIOD_LAST_7_DAYS:
			strPeriod = Text.LAST_7_DAYS;
			break;			
		case PERIOD_LAST_30_DAYS:
			strPeriod = Text.LAST_30_DAYS;
			break;	
		case PERIOD_LAST_60_DAYS:
			strPeriod = Text.LAST_60_DAYS;
			break;
		case PERIOD_LAST_90_DAYS:
			strPeriod = Text.LAST_90_DAYS;			
			break;	
		case PERIOD_LAST_6_MONTHS:
			strPeriod = Text.LAST_6_MONTHS;			
			break;
		case PERIOD_LAST_12_MONTHS:
			strPeriod = Text.LAST_12_MONTHS;			
			break;
		case PERIOD_LAST_MONTH:
			// Calendar.add rolls the year when needed, so in January this gives the previous
			// December.
			c.add(Calendar.MONTH, -1);
			strPeriod = Text.LAST_MONTH + " - " + Common.strMonthsLong[c.get(Calendar.MONTH)];
			break;
		case PERIOD_NEXT_MONTH:
			c.add(Calendar.MONTH, 1);			
			strPeriod = Text.NEXT_MONTH + " - " + Common.strMonthsLong[c.get(Calendar.MONTH)];
			break;
		case PERIOD_LAST_YEAR:
			strPeriod = Text.LAST_YEAR;			
			break;
		case PERIOD_YEAR_TO_DATE:
			strPeriod = Text.YEAR_TO_DATE;
			break;
		case PERIOD_YEAR_LESS_2:
			// Only the year number is shown, so two labels can never collide with the text labels.
			c.add(Calendar.YEAR, -2);
			strPeriod = String.valueOf(c.get(Calendar.YEAR));
			break;			
		case PERIOD_YEAR_LESS_3:
			c.add(Calendar.YEAR, -3);
			strPeriod = String.valueOf(c.get(Calendar.YEAR));
			break;	
		case PERIOD_YEAR_LESS_4:
			c.add(Calendar.YEAR, -4);
			strPeriod = String.valueOf(c.get(Calendar.YEAR));
			break;	
		case PERIOD_YEAR_LESS_5:
			c.add(Calendar.YEAR, -5);
			strPeriod = String.valueOf(c.get(Calendar.YEAR));
			break;	
		case PERIOD_MONTH_TO_DATE:
			strPeriod = Text.MONTH_TO_DATE;			
			break;			
		case PERIOD_PAST:
			strPeriod = Text.ALL_PAST_TRANSACTIONS;			
			break;
		case PERIOD_POST_DATED:
			strPeriod = Text.POST_DATED_TRANSACTIONS;
			break; 
		case PERIOD_CUSTOM:
			strPeriod = Text.CUSTOM_DATE_RANGE;
			break;
		}
		
		return strPeriod;
	}   
	
	/**
	 * Used as the lower bound for ALL_TIME and PAST.
	 */
	protected long getFirstTranDate()

	{
    	long firstTranDate = mDbHelper.getFirstTranDate(mRowId, mCurrencyCode);
    	
    	// Zero, or a first date at or after the end of yesterday, falls back to the start of the
    	// last 30 days, so PAST never gets an empty or reversed range.
    	if (firstTranDate == 0 || firstTranDate >= Common.getEndOfYesterday())
    		firstTranDate = Common.getLast30DaysStart();

		return firstTranDate;
	}
	
	/**
	 * Used as the upper bound for ALL_TIME and POST_DATED.
	 */
	protected long getLastTranDate()
	
	{		
		long lastTranDate = mDbHelper.getLastTranDate(mRowId, mCurrencyCode);
        
    	// Zero, or a last date at or before the start of tomorrow, falls back to the end of the
    	// next 30 days, so POST_DATED always spans forward from tomorrow.
    	if (lastTranDate == 0 || lastTranDate <= Common.getTomorrowStart())
    		lastTranDate = Common.getNext30DaysEnd();

		return lastTranDate;
	}
    
    /**
     * Empty here; every selection path calls it after updating the filter fields, so an override
     * can reload the report.
     */
    protected void fillData()
    
    {
    	
    }

    @Override 
    protected Dialog onCreateDialog(int id) 
    {
    	Dialog dialog = null;
		// One builder is shared by the list cases; each case creates at most one dialog from it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);  
        Calendar c = Calendar.getInstance();
        // This local adapter hides the field. It is closed at the end of this method, so the click
        // handlers below open it again before querying.
        final DbAdapter mDbHelper = new DbAdapter(this);
		mDbHelper.open();
		final ArrayAdapter<String> a;      
    	
        switch(id) {
    	case PERIOD_DIALOG_ID:
			// Rows are labels from getPeriods, and the handler maps the clicked row back to an id
			// by its text.
			a = new ArrayAdapter<String>(this,R.layout.simple_list_item_1, getPeriods());
  
            builder.setTitle(getString(R.string.select_date_range));              
            builder.setAdapter(a,  
            		new DialogInterface.OnClickListener() {   
            	public void onClick(DialogInterface dialog, int item) {  
    				updateReportingPeriod(item);
    				fillData();
            	}
            });   
            dialog = builder.create();  
    		break;
    		
    	case CHARTS_DIALOG_ID:
    		// Display list box and let user select which chart to view
			String[] items = getResources().getStringArray(R.array.report);
			
			a = new ArrayAdapter<String>(this,R.layout.simple_list_item_1, items);
			builder.setTitle(getString(R.string.select_a_report));              
            builder.setAdapter(a,  
            		new DialogInterface.OnClickListener() {   
            	public void onClick(DialogInterface dialog, int item) {  
        			viewChart(item);
            	}
            });   
            dialog = builder.create();   
    		break;
    		
    	case CATEGORY_DIALOG_ID:
    		// Row 0 is the synthetic "all categories" entry, so each database name moves down one
    		// slot. For example, with 3 categories the array has 4 rows, and row 2 is catArray[1].
    		final String[] catArray = mDbHelper.getCategorySpinnerList();
    		final String[] catArray2 = new String[catArray.length + 1];
    		catArray2[0] = getString(R.string.all_categories);
    		
    		for(int i=1;i<catArray2.length;i++)
    			catArray2[i] = catArray[i-1];
    		
    		a = new ArrayAdapter<String>(this,R.layout.simple_list_item_1, catArray2);    		
  
            builder.setTitle(getString(R.string.select_category));              
            builder.setAdapter(a,  
            		new DialogInterface.OnClickListener() {   
            	public void onClick(DialogInterface dialog, int item) {  
            		// Row 0 stores id 0; any other row is looked up by its name.
            		if (item > 0)
            		{
            			mDbHelper.open();
    				    mCategoryId = mDbHelper.getCategoryIdByName(catArray2[item]);
    				    mDbHelper.close();
            		}
    				else
    					mCategoryId = (long) 0;
    				
    				fillData();
            	}
            });   
            dialog = builder.create();  
    		break;
    		
    	case ACCOUNTS_DIALOG_ID:
    		// The currency lines come first, then the accounts, which is what the index test in
    		// the handler relies on.
    		final String[] accountsArray = mDbHelper.getAccountsSpinnerList();
    		
    		a = new ArrayAdapter<String>(this,R.layout.simple_list_item_1, accountsArray);
  
            builder.setTitle(getString(R.string.select_account));              
            builder.setAdapter(a,  
            		new DialogInterface.OnClickListener() {   
            	public void onClick(DialogInterface dialog, int item) {
        			mDbHelper.open();
            		String[] currencyList = mDbHelper.getAccountCurrencyList();
            		
            		// For example, with 2 currencies, rows 0 and 1 select a currency and set the
            		// account to 0, while row 2 selects the account named in that row.
            		if (item >= currencyList.length)
            			// Selected one of user's accounts
    				    mRowId = mDbHelper.getAccountIdByName(accountsArray[item]);
    				else
    				{
    					// Selected one of the currency lines
    					mRowId = (long) 0;
    					mCurrencyCode = currencyList[item];
    				}
    				mDbHelper.close();
    				// Recomputes the current period because ALL_TIME, PAST and POST_DATED depend
    				// on the chosen account's transactions; a custom period reopens the pickers
    				// here.
    				updatePeriod(selectedPeriod.intValue());
    				fillData();
            	}
            });   
            dialog = builder.create();  
    		break;
    		
    	case CUSTOM_START_DATE_DIALOG_ID:
			// Show custom start date dialog
			c.setTimeInMillis(startDate);
			dialog = new DatePickerDialog(this, mStartDateSetListener,  
                    c.get(Calendar.YEAR),  
                    c.get(Calendar.MONTH),  
                    c.get(Calendar.DAY_OF_MONTH));    
			((DatePickerDialog) dialog).setTitle(getString(R.string.enter_start_date));
    		break;
    		
    	case CUSTOM_END_DATE_DIALOG_ID:
			// Show custom end date dialog
			c.setTimeInMillis(endDate);
			dialog = new DatePickerDialog(this, mEndDateSetListener,  
                    c.get(Calendar.YEAR),  
                    c.get(Calendar.MONTH),  
                    c.get(Calendar.DAY_OF_MONTH));    
			((DatePickerDialog) dialog).setTitle(getString(R.string.enter_end_date));
    		break;
    		
    	case CUSTOM_DATE_ERROR_DIALOG_ID:
    		// Show custom date range error dialog
   			builder.setTitle(getString(R.string.error_with_exclamation))
   				.setMessage(getString(R.string.custom_date_error_message))
   				.setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {  
   					public void onClick(DialogInterface dialog, int whichButton) {
   		            	// Removed before it is shown again so the picker is rebuilt from endDate.
   		            	removeDialog(CUSTOM_END_DATE_DIALOG_ID);  						
   						showDialog(CUSTOM_END_DATE_DIALOG_ID);
   					}  
   				})
   				.setNeutralButton(getString(R.string.cancel), 
					new DialogInterface.OnClickListener() {  
   					// Cancel changes nothing, so the dates from before the custom range stay in
   					// effect.
   					public void onClick(DialogInterface dialog, int whichButton) {
   					}  
   				});
   			dialog = builder.create(); 
    		break;
    		
    	default:
    		break;
    	}
    	// Closed before returning; the category and account handlers reopen it on click.
    	mDbHelper.close();
    	return dialog;       
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only these values are saved. Status, sort, type, keywords and payee come back from the
        // intent extras.
        super.onSaveInstanceState(outState);
        // Only these fields are saved; status, sort, type, keywords and payee come back from the
        // intent extras on re-creation.
        outState.putLong(Common.getIntentName(IntentName, "account_id"), mRowId);
        outState.putLong(Common.getIntentName(IntentName, "start_date"), startDate);
        outState.putLong(Common.getIntentName(IntentName, "end_date"), endDate);
        outState.putLong(Common.getIntentName(IntentName, "period"), selectedPeriod);
        outState.putLong(Common.getIntentName(IntentName, "category_id"), mCategoryId);
        outState.putString(Common.getIntentName(IntentName, "currency_code"), mCurrencyCode);
        outState.putBoolean(Common.getIntentName(IntentName, "include_subcats"), mIncludeSubCats);
    }
    
    /**
     * Opens the report that matches the clicked row. Each extra key is built with the target
     * class's name as prefix, the same way onCreate reads keys with IntentName. Rows above 5 open
     * nothing.
     */
    protected void viewChart(int chartId)
    
    {
		switch (chartId)
		{
		case CHART_EXPENSE_BY_CAT:
		    Intent i = new Intent(this, ExpenseByCategory.class);
		    i.putExtra(Common.getIntentName("ExpenseByCategory", "account_id"), mRowId);
		    i.putExtra(Common.getIntentName("ExpenseByCategory", "start_date"), startDate);
		    i.putExtra(Common.getIntentName("ExpenseByCategory", "end_date"), endDate);
		    i.putExtra(Common.getIntentName("ExpenseByCategory", "period"), selectedPeriod);
		    i.putExtra(Common.getIntentName("ExpenseByCategory", "currency_code"), mCurrencyCode);
			startActivity(i);
			break;
		case CHART_INCOME_BY_CAT:
		    Intent j = new Intent(this, IncomeByCategory.class);
		    j.putExtra(Common.getIntentName("IncomeByCategory", "account_id"), mRowId);
		    j.putExtra(Common.getIntentName("IncomeByCategory", "start_date"), startDate);
		    j.putExtra(Common.getIntentName("IncomeByCategory", "end_date"), endDate);
		    j.putExtra(Common.getIntentName("IncomeByCategory", "period"), selectedPeriod);
		    j.putExtra(Common.getIntentName("IncomeByCategory", "currency_code"), mCurrencyCode);
			startActivity(j);
			break;
		// Only the monthly reports receive the category id; the by-category charts and the balance
		// report do not.
		case MONTHLY_EXPENSE_REPORT:
		    Intent k = new Intent(this, MonthlyExpenseReport.class);
		    k.putExtra(Common.getIntentName("MonthlyExpenseReport", "account_id"), mRowId);
		    k.putExtra(Common.getIntentName("MonthlyExpenseReport", "start_date"), startDate);
		    k.putExtra(Common.getIntentName("MonthlyExpenseReport", "end_date"), endDate);
		    k.putExtra(Common.getIntentName("MonthlyExpenseReport", "period"), selectedPeriod);
		    k.putExtra(Common.getIntentName("MonthlyExpenseReport", "category_id"), mCategoryId);
		    k.putExtra(Common.getIntentName("MonthlyExpenseReport", "currency_code"), mCurrencyCode);
			startActivity(k);
			break;
		case MONTHLY_INCOME_REPORT:
		    Intent l = new Intent(this, MonthlyIncomeReport.class);
		    l.putExtra(Common.getIntentName("MonthlyIncomeReport", "account_id"), mRowId);
		    l.putExtra(Common.getIntentName("MonthlyIncomeReport", "start_date"), startDate);
		    l.putExtra(Common.getIntentName("MonthlyIncomeReport", "end_date"), endDate);
		    l.putExtra(Common.getIntentName("MonthlyIncomeReport", "period"), selectedPeriod);
		    l.putExtra(Common.getIntentName("MonthlyIncomeReport", "category_id"), mCategoryId);
			l.putExtra(Common.getIntentName("MonthlyIncomeReport", "currency_code"), mCurrencyCode);			
			startActivity(l);
			break;
		case MONTHLY_CASHFLOW_REPORT:
		    Intent m = new Intent(this, MonthlyCashflowReport.class);
		    m.putExtra(Common.getIntentName("MonthlyCashflowReport", "account_id"), mRowId);
		    m.putExtra(Common.getIntentName("MonthlyCashflowReport", "start_date"), startDate);
		    m.putExtra(Common.getIntentName("MonthlyCashflowReport", "end_date"), endDate);
		    m.putExtra(Common.getIntentName("MonthlyCashflowReport", "period"), selectedPeriod);		    
		    m.putExtra(Common.getIntentName("MonthlyCashflowReport", "category_id"), mCategoryId);
			m.putExtra(Common.getIntentName("MonthlyCashflowReport", "currency_code"), mCurrencyCode);
			startActivity(m);
			break;
		case BALANCE_REPORT:
		    Intent n = new Intent(this, BalanceReport.class);
		    n.putExtra(Common.getIntentName("BalanceReport", "account_id"), mRowId);
		    n.putExtra(Common.getIntentName("BalanceReport", "start_date"), startDate);
		    n.putExtra(Common.getIntentName("BalanceReport", "end_date"), endDate);
		    n.putExtra(Common.getIntentName("BalanceReport", "period"), selectedPeriod);
			n.putExtra(Common.getIntentName("BalanceReport", "currency_code"), mCurrencyCode);
			startActivity(n);
			break;
		}
    }
    
    /**
     * The stored default is an id, so it goes through the same switch, including the custom picker
     * when the default is PERIOD_CUSTOM.
     */
    protected void setDefaultPeriod()
    
    {
		setReportingPeriod(Common.userSettings.getDefaultReportingPeriod());
    }
    
    protected void updatePeriod(int period)
    
    {    	
    	setReportingPeriod(period);
    }

    /**
     * Example: row 0 gives the custom label, the lookup returns 18, and the custom date pickers
     * open.
     */
    protected void updateReportingPeriod(int row)

    {
		String[] periods = getPeriods();
		int periodId = getPeriodIdByName(getBaseContext(), periods[row]);    		
		setReportingPeriod(periodId);
    }
    
    /**
     * Both custom values must be set by this point; the end listener calls this only after it
     * stores the end date.
     */
    protected void updateCustomDates()
    
    {
   	 	setReportingPeriod(mCustomStartDate.longValue(), mCustomEndDate.longValue());
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Balanced by the open in onResume, which the platform runs before the activity is shown
        // again.
        mDbHelper.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mDbHelper.open();
        // A non-zero account takes its own currency; otherwise the chosen currency code is used
        // directly.
        if (mRowId != 0)
        	mCurrency = mDbHelper.fetchCurrencyObj(mDbHelper.getCurrencyByAccountId(mRowId));
        else
            mCurrency = mDbHelper.fetchCurrencyObj(mCurrencyCode);
    }
}
