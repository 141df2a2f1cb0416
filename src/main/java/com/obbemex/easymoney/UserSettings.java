/*
 * Keeps the user settings in memory and moves them to and from the user_settings table.
 * load(DbAdapter) runs SELECT * on that table and hands the cursor to load(Cursor), which reads
 * the first row. save builds ContentValues from the getters and updates the table inside a
 * transaction. Boolean flags are stored as the strings "Yes" and "No" and are converted by paired
 * String getters and setters. The reminder and auto-backup times are kept as "hour:minute"
 * strings, which the last four methods split into numbers. Every column except _id is both read by
 * load and written by save.
 */
package com.obbemex.easymoney;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

public class UserSettings
{
	/**
	 * Used both in the SELECT of load(DbAdapter) and as the target table of the update in save.
	 */
	public static final String TABLE_NAME = "user_settings";
	
    // Content
      public static final String KEY_ID                           = "_id";
      /**
       * Column names shared by load and createContentValues, so renaming one changes the read and
       * the write together.
       */
      public static final String KEY_REMINDER_TIME                = "reminder_time";
      public static final String KEY_DEFAULT_REMINDER_DAYS        = "default_reminder_days";      
      public static final String KEY_CURRENCY_CODE                = "currency_code";
      public static final String KEY_CURRENCY_SYMBOL              = "currency_symbol";
      public static final String KEY_BILLS_REMINDER_CURRENCY      = "bills_reminder_currency";
      public static final String KEY_DEFAULT_REPORTING_PERIOD     = "default_reporting_period"; 
      public static final String KEY_DEFAULT_REPORTING_CHART_PERIOD = "default_reporting_chart_period"; 
      public static final String KEY_AUTOBACKUP_TIME              = "autobackup_time";
      public static final String KEY_AUTOBACKUP_ENABLED           = "autobackup_enabled";
      public static final String KEY_ACCOUNT_BALANCE_DISPLAY      = "account_balance_display";
      public static final String KEY_FORWARD_PERIOD               = "forward_period";
      public static final String KEY_FORWARD_PERIOD_BILLS         = "forward_period_bills"; 
      public static final String KEY_AUTO_DELETE_BACKUP_ENABLED   = "auto_delete_backup_enabled";
      public static final String KEY_AUTO_DELETE_BACKUP_DAYS      = "auto_delete_backup_days";
      public static final String KEY_SOUND_FX_ENABLED             = "sound_fx_enabled";
      
      /**
       * There is one field per settings column; the three flags are booleans here but strings in
       * the table.
       */
      protected long        defaultReminderDays;
      protected String      reminderTime;
      protected String      currencySymbol;  
      protected String      currencyCode;
      protected String      autoBackupTime;
      protected boolean     autoBackupEnabled;
      protected int         accountBalanceDisplay;    
      protected String      billsReminderCurrency;
      protected int         defaultReportingPeriod; 
      protected int         defaultReportingChartPeriod; 
      protected int         forwardPeriod;
      protected int         forwardPeriodBills;
      protected boolean     autoDeleteBackupEnabled;
      protected long        autoDeleteBackupDays;
      protected boolean     soundFxEnabled;
      

	  public boolean isSoundFxEnabled()
	{
		return soundFxEnabled;
	}

	public void setSoundFxEnabled(boolean soundFxEnabled)
	{
		this.soundFxEnabled = soundFxEnabled;
	}

	public long getAutoDeleteBackupDays()
	{
		return autoDeleteBackupDays;
	}

	public void setAutoDeleteBackupDays(long autoDeleteBackupDays)
	{
		this.autoDeleteBackupDays = autoDeleteBackupDays;
	}

	public boolean isAutoDeleteBackupEnabled()
	{
		return autoDeleteBackupEnabled;
	}


	public void setAutoDeleteBackupEnabled(boolean autoDeleteBackupEnabled)
	{
		this.autoDeleteBackupEnabled = autoDeleteBackupEnabled;
	}


	public int getForwardPeriodBills()
	{
		return forwardPeriodBills;
	}


	public void setForwardPeriodBills(int forwardPeriodBills)
	{
		this.forwardPeriodBills = forwardPeriodBills;
	}


	public int getForwardPeriod()
	{
		return forwardPeriod;
	}


	public void setForwardPeriod(int forwardPeriod)
	{
		this.forwardPeriod = forwardPeriod;
	}


	public int getAccountBalanceDisplay()
	{
		return accountBalanceDisplay;
	}


	public void setAccountBalanceDisplay(int accountBalanceDisplay)
	{
		this.accountBalanceDisplay = accountBalanceDisplay;
	}


	public boolean isAutoBackupEnabled()
	{
		return autoBackupEnabled;
	}


	public void setAutoBackupEnabled(boolean autoBackupEnabled)
	{
		this.autoBackupEnabled = autoBackupEnabled;
	}
	
	/**
	 * Only the exact strings "Yes" and "No" change the flag; any other text, such as "yes", leaves
	 * the current value as it was, and a null string throws NullPointerException from equals.
	 */
	public void setAutoBackupEnabled(String s)
	{
		if (s.equals("Yes"))
			setAutoBackupEnabled(true);
		else if (s.equals("No"))
			setAutoBackupEnabled(false);
	}
	
	/**
	 * Inverse of the String setter, used by save so that the flag is written as "Yes" or "No".
	 */
	public String getAutoBackupEnabled()
	{
		String s;
		
		if (isAutoBackupEnabled())
			s = "Yes";
		else
			s = "No";
		
		return s;
	}


	/**
	 * Follows the same Yes/No rule as setAutoBackupEnabled(String): unmatched text leaves the flag
	 * unchanged.
	 */
	public void setAutoDeleteBackupEnabled(String s)
	{
		if (s.equals("Yes"))
			setAutoDeleteBackupEnabled(true);
		else if (s.equals("No"))
			setAutoDeleteBackupEnabled(false);
		
	}
	
	public String getAutoDeleteBackupEnabled()
	{
		String s;
		if (isAutoDeleteBackupEnabled())
			s = "Yes";
		else
			s = "No";
		
		return s;
	}

	
	public void setSoundFxEnabled(String s)
	{
		if (s.equals("Yes"))
			setSoundFxEnabled(true);
		else if (s.equals("No"))
			setSoundFxEnabled(false);
		
	}
	
	public String getSoundFxEnabled()
	{
		String s;
		if (isSoundFxEnabled())
			s = "Yes";
		else
			s = "No";
		
		return s;
	}
	
	
	public String getAutoBackupTime()
	{
		return autoBackupTime;
	}


	public void setAutoBackupTime(String autoBackupTime)
	{
		this.autoBackupTime = autoBackupTime;
	}


	public int getDefaultReportingChartPeriod()
	{
		return defaultReportingChartPeriod;
	}


	public void setDefaultReportingChartPeriod(int defaultReportingChartPeriod)
	{
		this.defaultReportingChartPeriod = defaultReportingChartPeriod;
	}


	public int getDefaultReportingPeriod()
	{
		return defaultReportingPeriod;
	}


	public void setDefaultReportingPeriod(int defaultReportingPeriod)
	{
		this.defaultReportingPeriod = defaultReportingPeriod;
	}


	public String getBillsReminderCurrency()
	{
		return billsReminderCurrency;
	}


	public void setBillsReminderCurrency(String billsReminderCurrency)
	{
		this.billsReminderCurrency = billsReminderCurrency;
	}


	public String getCurrencySymbol()
	{
		return currencySymbol;
	}


	public void setCurrencySymbol(String currencySymbol)
	{
		this.currencySymbol = currencySymbol;
	}


	public String getCurrencyCode()
	{
		return currencyCode;
	}


	public void setCurrencyCode(String currencyCode)
	{
		this.currencyCode = currencyCode;
	}


	public String getReminderTime()
	{
		return reminderTime;
	}


	public void setReminderTime(String reminderTime)
	{
		this.reminderTime = reminderTime;
	}


	public long getDefaultReminderDays()
	{
		return defaultReminderDays;
	}


	public void setDefaultReminderDays(long defaultReminderDays)
	{
		this.defaultReminderDays = defaultReminderDays;
	}

	
	/**
	 * Reads through the adapter's mDb field, which must be a usable database. rawQuery with no
	 * selection arguments returns every row and column of the table, and the cursor is closed here
	 * once load(Cursor) has copied the values.
	 */
	public void load(DbAdapter mDbHelper)
	{
		Cursor cursor = null;
		
		StringBuffer sql;
		
		sql = new StringBuffer("SELECT * FROM ");
		  
		sql.append(TABLE_NAME);
		  
		cursor = mDbHelper.mDb.rawQuery(sql.toString(), null);
		
		if (cursor != null)
		{
			load(cursor);
			
			cursor.close();
		}
	}
	
	/**
	 * Only the first row is used. moveToFirst positions the cursor there, and its result is not
	 * checked, so on an empty table the column reads that follow throw. Each column is optional:
	 * getColumnIndex returns -1 when a column is absent, and that field then keeps its previous
	 * value.
	 */
	public void load(Cursor cursor)
	{
		int idx;
		
		if (cursor != null)
		{
			cursor.moveToFirst();
			
			idx = cursor.getColumnIndex(KEY_REMINDER_TIME);
				  if (idx != -1)
					  setReminderTime(cursor.getString(idx));
			
			idx = cursor.getColumnIndex(KEY_DEFAULT_REMINDER_DAYS);
				  if (idx != -1)
					  setDefaultReminderDays(cursor.getLong(idx));
			
			idx = cursor.getColumnIndex(KEY_CURRENCY_CODE);
				  if (idx != -1)
					  setCurrencyCode(cursor.getString(idx));
				  
			idx = cursor.getColumnIndex(KEY_CURRENCY_SYMBOL);
				  if (idx != -1)
					  setCurrencySymbol(cursor.getString(idx));
				  
			idx = cursor.getColumnIndex(KEY_BILLS_REMINDER_CURRENCY);
				  if (idx != -1)
					  setBillsReminderCurrency(cursor.getString(idx));	
		}
		
		
		   // Ten more columns are read here; the three flag columns among them go through the
		   // String setters, so a stored "Yes" becomes true.
		   idx = cursor.getColumnIndex(KEY_DEFAULT_REPORTING_PERIOD);
		   if (idx != -1)
			   setDefaultReportingPeriod(cursor.getInt(idx));
		   
		   idx = cursor.getColumnIndex(KEY_DEFAULT_REPORTING_CHART_PERIOD);
		   if (idx != -1)
			   setDefaultReportingChartPeriod(cursor.getInt(idx));
		   
 	       idx = cursor.getColumnIndex(KEY_AUTOBACKUP_TIME);
		   if (idx != -1)
		       setAutoBackupTime(cursor.getString(idx));
		   
		   idx = cursor.getColumnIndex(KEY_AUTOBACKUP_ENABLED);
		   if (idx != -1)
		       setAutoBackupEnabled(cursor.getString(idx));
		   
		   idx = cursor.getColumnIndex(KEY_ACCOUNT_BALANCE_DISPLAY);
		   if (idx != -1)
		       setAccountBalanceDisplay(cursor.getInt(idx));
		   
		   idx = cursor.getColumnIndex(KEY_FORWARD_PERIOD);
		   if (idx != -1)
		       setForwardPeriod(cursor.getInt(idx));
		   
		   idx = cursor.getColumnIndex(KEY_FORWARD_PERIOD_BILLS);
		   if (idx != -1)
		       setForwardPeriodBills(cursor.getInt(idx));
		   
		   idx = cursor.getColumnIndex(KEY_AUTO_DELETE_BACKUP_ENABLED);
		   if (idx != -1)
		       setAutoDeleteBackupEnabled(cursor.getString(idx));
		   
		   idx = cursor.getColumnIndex(KEY_AUTO_DELETE_BACKUP_DAYS);
		   if (idx != -1)
		       setAutoDeleteBackupDays(cursor.getLong(idx));
		   
		   idx = cursor.getColumnIndex(KEY_SOUND_FX_ENABLED);
		   if (idx != -1)
		       setSoundFxEnabled(cursor.getString(idx));
		   
	}
	
	
	// flags are stored as "Yes" / "No"
	private ContentValues createContentValues(
			                                  long defaultRemindDays,
			                                  String reminderTime,
			                                  String currencyCode,
			                                  String currencySymbol,
			                                  String billsReminderCurrency,
			                                  int defaultReportingPeriod,
			                                  int defaultReportingChartPeriod,
			                                  String autoBackupTime,
			                                  String autoBackupEnabled,
			                                  int accountBalanceDisplay,
			                                  int forwardPeriod,
			                                  int forwardPeriodBills,
			                                  long autoDeleteBackupDays,
			                                  String autoDeleteBackupEnabled,
			                                  String soundFxEnabled
			                                  )
    {
		// Each value goes into the column named by its key; autoDeleteBackupDays fills
		// auto_delete_backup_days.
		ContentValues values = new ContentValues();
		
		// ContentValues.put keeps each value's type, so the long and int settings are stored as
		// numbers and the flags as their "Yes"/"No" strings.
		values.put(KEY_DEFAULT_REMINDER_DAYS, defaultRemindDays);
		values.put(KEY_REMINDER_TIME, reminderTime);
		values.put(KEY_CURRENCY_CODE, currencyCode);
		values.put(KEY_CURRENCY_SYMBOL, currencySymbol);
		values.put(KEY_BILLS_REMINDER_CURRENCY, billsReminderCurrency);
		values.put(KEY_DEFAULT_REPORTING_PERIOD, defaultReportingPeriod);
		values.put(KEY_DEFAULT_REPORTING_CHART_PERIOD, defaultReportingChartPeriod);
		values.put(KEY_AUTOBACKUP_TIME, autoBackupTime);
		values.put(KEY_AUTOBACKUP_ENABLED, autoBackupEnabled);
		values.put(KEY_ACCOUNT_BALANCE_DISPLAY, accountBalanceDisplay);
		values.put(KEY_FORWARD_PERIOD, forwardPeriod);
		values.put(KEY_FORWARD_PERIOD_BILLS, forwardPeriodBills);
		values.put(KEY_AUTO_DELETE_BACKUP_DAYS, autoDeleteBackupDays);
		values.put(KEY_AUTO_DELETE_BACKUP_ENABLED, autoDeleteBackupEnabled);
		values.put(KEY_SOUND_FX_ENABLED, soundFxEnabled);
		

	    return values;
	}
	
    
	/**
	 * Writes every field at once through createContentValues, passing the getters in the order of
	 * its parameters. Swapping two arguments of the same type, such as forwardPeriod and
	 * forwardPeriodBills, would still compile but store each in the other's column. Returns true
	 * only when the update changed at least one row and threw no SQLException.
	 */
	public boolean save(DbAdapter mDbHelper)
    {
    	ContentValues initialValues = createContentValues(
				                                          getDefaultReminderDays(),
				                                          getReminderTime(),
				                                          getCurrencyCode(),
				                                          getCurrencySymbol(),
				                                          getBillsReminderCurrency(),
				                                          getDefaultReportingPeriod(),
				                                          getDefaultReportingChartPeriod(),
				                                          getAutoBackupTime(),
				                                          getAutoBackupEnabled(),
				                                          getAccountBalanceDisplay(),
				                                          getForwardPeriod(),
				                                          getForwardPeriodBills(),
				                                          getAutoDeleteBackupDays(),
				                                          getAutoDeleteBackupEnabled(),
				                                          getSoundFxEnabled()
				                                          );
    	
        boolean isSaved;
    	
	    // setTransactionSuccessful is reached only when update returns normally. endTransaction in
	    // finally therefore commits that case and rolls back when an exception was thrown.
	    mDbHelper.mDb.beginTransaction();
	    
	    try
	    {
	    	// An empty where clause adds no WHERE condition, so every row of user_settings
	    	// receives these values.
	    	isSaved = mDbHelper.mDb.update(TABLE_NAME,
						                    initialValues,  										   			
						                    "",
						                    null) > 0; 		
		    mDbHelper.mDb.setTransactionSuccessful();
	    }
	    catch(SQLException e)
	    {
	    	// Only SQLException is caught; other runtime exceptions still pass through finally,
	    	// which ends the transaction before they propagate.
	    	isSaved = false;
	    }
	    finally
	    {
	    	mDbHelper.mDb.endTransaction();
	    }
	    
	    return isSaved;
	}
	
	
	
    /**
     * Parses the hour from an "hour:minute" string: for "07:30", split gives ["07", "30"] and
     * Integer.valueOf("07") yields 7. A null time throws NullPointerException, and a non-numeric
     * part throws NumberFormatException.
     */
    public int getReminderHour()
    {
    	int i;
    	
    	i = Integer.valueOf(getReminderTime().split(":")[0]);
    	
    	return i;
    }
    
    /**
     * Takes the text after the colon, so "07:30" yields 30; a time with no colon has no element 1
     * and throws ArrayIndexOutOfBoundsException.
     */
    public int getReminderMin()
    {
    	int i;
    	
    	i = Integer.valueOf(getReminderTime().split(":")[1]);
    	
    	return i;
    }
    
    
    
    /**
     * Same parsing as getReminderHour, applied to the auto-backup time.
     */
    public int getAutoBackupHour()
    {
    	int i;
    	
    	i = Integer.valueOf(getAutoBackupTime().split(":")[0]);
    	
    	return i;
    }
    
    public int getAutoBackupMin()
    {
    	int i;
    	
    	i = Integer.valueOf(getAutoBackupTime().split(":")[1]);
    	
    	return i;
    }
	
}
