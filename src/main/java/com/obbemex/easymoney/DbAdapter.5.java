package com.obbemex.easymoney;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;

public class DbAdapter {	
	protected SQLiteDatabase mDb;
	protected final Context mCtx;
	
	public int deleteAllTran(ArrayList<String> selectedId)
	{
		String strTranIds = "";
		
		if (selectedId.size() > 0)
		{
			// ArrayList.toString gives "[5, 7]"; stripping the brackets leaves "5, 7", ready to be
			// used as an SQL IN list.
			strTranIds = selectedId.toString().replace("[", "").replace("]", "");
			
			//Get all transfer trans from selected
			Long[] possibleTranIds = getPossibleTransferTransList(selectedId);
			
			for (int i = 0; i < possibleTranIds.length; i++)
			{
				// A transfer is stored as two rows, so the paired row is deleted too. A pair id of
				// 0 means there is no partner row, so nothing is appended.
				long pairedTranId = getXferTranPairId(possibleTranIds[i]);
				if (pairedTranId != 0)
				{
					// Example: selected "5, 7", where 7 is paired with 8, becomes "5, 7,8" and
					// then "(5, 7,8)".
					strTranIds = strTranIds+","+String.valueOf(pairedTranId);
				}
			}
			
			strTranIds = "("+strTranIds+")";
		} 
		
		// Both deletes run in one transaction, so parent rows and their split rows are removed
		// together or not at all.
		mDb.beginTransaction();
		int retVal = 0;
		
		try
		{
	        mDb.execSQL("DELETE FROM tran WHERE _id IN "+strTranIds);
	        
	        // Removes the split lines that belong to any of the deleted rows.
	        mDb.execSQL("DELETE FROM tran WHERE split_id IN "+strTranIds);
			
			mDb.setTransactionSuccessful();
			// The count covers only the selected ids, not the paired transfer rows or the split
			// rows deleted with them.
			retVal = selectedId.size();
		}
		catch (SQLException e)
		{
			retVal = -1;
		}
		finally
		{
			mDb.endTransaction();
			// Widgets are refreshed in finally, so this also runs after a failed delete.
			Common.updateWidgets(mCtx);
		}
		
		return retVal;
	}
	
	public Cursor fetchTransForCreation(int days)
	{
		long endDate = System.currentTimeMillis();
		// The window ends at the end of the day that is `days` days from now. Every template whose
		// next_date falls on or before that moment is due.
		endDate = Common.getEndOfDay(Common.dateAdd(endDate, days));
		
		// Only Template rows that have a repeat schedule are returned. repeat_id carries the
		// schedule row's id beside the transaction's own _id.
		String sql = "SELECT a.*, b.repeat, b.repeat_param, b.next_date, b._id AS repeat_id FROM tran a, repeat b WHERE b.tran_id = a._id AND a.status IN ('Template') AND b.next_date <= "+endDate;
		Cursor mCursor = mDb.rawQuery(sql, null);
		return mCursor;
	}
	
	public Cursor fetchAllExpenses(long accountId, long startDate, long endDate, long categoryId, String currency)
	{
		// Transfer categories are excluded, so moving money between accounts never counts as an
		// expense.
		String sql = "SELECT a.*, b._id AS category_id, b.name AS category_name, b.color FROM tran a, category b WHERE a.category_id NOT IN ("+Common.INWARD_TRANSFER_CATEGORY_ID+","+Common.OUTWARD_TRANSFER_CATEGORY_ID+") AND a.status IN ('"+mCtx.getString(R.string.transaction_status_cleared)+"', '"+mCtx.getString(R.string.transaction_status_uncleared)+"', '"+mCtx.getString(R.string.transaction_status_reconciled)+"') AND a.category_id = b._id AND a.tran_date >= "+startDate+" AND a.tran_date <= "+endDate;
		
		// An accountId of 0 means all accounts in the given currency. Single quotes are doubled to
		// keep the literal intact. String.valueOf turns a null currency into the text "null".
		if (accountId != 0) sql += " AND a.account_id = "+accountId;
		else sql += " AND a.account_id IN (SELECT _id FROM account WHERE currency = '"+String.valueOf(currency).replace("'", "''")+"')";
		
		//Include sub categories of the selected category
		if (categoryId != 0) sql += " AND (b._id = "+categoryId+" OR b.parent_id = "+categoryId+") ";
		
		sql += " AND b.type = '"+mCtx.getString(R.string.expense)+"' ";
		sql += " ORDER BY a.tran_date ASC";
		
		Cursor mCursor = mDb.rawQuery(sql, null);
		return mCursor;
	}
	
	public Cursor fetchAllIncome(long accountId, long startDate, long endDate, long categoryId, String currency)
	{
		String sql = "SELECT a.*, b._id AS category_id, b.name AS category_name, b.color FROM tran a, category b WHERE a.category_id NOT IN ("+Common.INWARD_TRANSFER_CATEGORY_ID+","+Common.OUTWARD_TRANSFER_CATEGORY_ID+") AND a.status IN ('"+mCtx.getString(R.string.transaction_status_cleared)+"', '"+mCtx.getString(R.string.transaction_status_uncleared)+"', '"+mCtx.getString(R.string.transaction_status_reconciled)+"') AND a.category_id = b._id AND a.tran_date >= "+startDate+" AND a.tran_date <= "+endDate;
		
		if (accountId != 0) sql += " AND a.account_id = "+accountId;
		else sql += " AND a.account_id IN (SELECT _id FROM account WHERE currency = '"+String.valueOf(currency).replace("'", "''")+"')";
		
		// Unlike expenses, income matches only the exact category and does not include its
		// subcategories.
		if (categoryId != 0) sql += " AND b._id = "+categoryId+" ";
		
		sql += " AND b.type = '"+mCtx.getString(R.string.income)+"' ";
		sql += " ORDER BY a.tran_date ASC";
		
		Cursor mCursor = mDb.rawQuery(sql, null);
		return mCursor;
	}
	
	public Cursor fetchAllCashflow(long accountId, long startDate, long endDate, long categoryId, String currency)
	{
		// Cashflow keeps transfers and has no type filter, so it covers both income and expense
		// rows.
		String sql = "SELECT a.*, b._id AS category_id, b.name AS category_name, b.color FROM tran a, category b WHERE a.status IN ('"+mCtx.getString(R.string.transaction_status_cleared)+"', '"+mCtx.getString(R.string.transaction_status_uncleared)+"', '"+mCtx.getString(R.string.transaction_status_reconciled)+"') AND a.category_id = b._id AND a.tran_date >= "+startDate+" AND a.tran_date <= "+endDate;
		
		if (accountId != 0) sql += " AND a.account_id = "+accountId;
		else sql += " AND a.account_id IN (SELECT _id FROM account WHERE currency = '"+String.valueOf(currency).replace("'", "''")+"')";
		
		if (categoryId != 0) sql += " AND b._id = "+categoryId+" ";
		
		sql += " ORDER BY a.tran_date ASC";
		
		Cursor mCursor = mDb.rawQuery(sql, null);
		return mCursor;
	}
	
	public double[] getMonthlyExpenses(long accountId, long startDate, long endDate, long categoryId, String currency)
	{
		Calendar start = Calendar.getInstance();
		start.setTimeInMillis(startDate);
		Calendar end = Calendar.getInstance();
		end.setTimeInMillis(endDate);
		
		int startYear = start.get(Calendar.YEAR);
		int endYear = end.get(Calendar.YEAR);
		int startMonth = start.get(Calendar.MONTH);
		int endMonth = end.get(Calendar.MONTH);
		
		//One bucket per calendar month from startDate to endDate
		int numMonths;
		// Month indices start at 0. Example: start in November (10), end in February of the next
		// year (1): 1*12 + 1 - 10 = 3, plus 1 gives 4 buckets.
		if (endYear - startYear > 0) numMonths = (endYear - startYear) * 12 + endMonth - startMonth;
		else numMonths = endMonth - startMonth;
		numMonths++;
		
		double[] monthlyExpenses = new double[numMonths];
		for (int i = 0; i < monthlyExpenses.length; i++) monthlyExpenses[i] = 0;
		
		//First day of the month after startDate
		Calendar nextMonth = Calendar.getInstance();
		// Start of day, then day 1, then plus one month gives the first instant that belongs to
		// the second bucket.
		nextMonth.setTimeInMillis(Common.getStartOfDay(startDate));
		nextMonth.set(Calendar.DAY_OF_MONTH, 1);
		nextMonth.add(Calendar.MONTH, 1);
		
		int j = 0;
		// Bucketing relies on the query's ORDER BY tran_date ASC, so j only ever moves forward.
		Cursor cursor = fetchAllExpenses(accountId, startDate, endDate, categoryId, currency);
		if (cursor != null)
		{
			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				for (int i = 0; i < cursor.getCount(); i++)
				{
					//Move on to the bucket of this transaction's month
					while (cursor.getLong(cursor.getColumnIndex("tran_date")) >= nextMonth.getTimeInMillis())
					{
						nextMonth.add(Calendar.MONTH, 1);
						j++;
					}
					// The amount is negated, so a negative stored amount is added to the bucket as
					// a positive value.
					monthlyExpenses[j] -= cursor.getDouble(cursor.getColumnIndex("amount"));
					// On the last row the cursor stays put; the for loop, bounded by getCount,
					// ends the iteration.
					if (!cursor.isLast()) cursor.moveToNext();
				}
			}
			cursor.close();
		}
		return monthlyExpenses;
	}
	
	public double[] getMonthlyIncome(long accountId, long startDate, long endDate, long categoryId, String currency)
	{
		Calendar start = Calendar.getInstance();
		start.setTimeInMillis(startDate);
		Calendar end = Calendar.getInstance();
		end.setTimeInMillis(endDate);
		
		int startYear = start.get(Calendar.YEAR);
		int endYear = end.get(Calendar.YEAR);
		int startMonth = start.get(Calendar.MONTH);
		int endMonth = end.get(Calendar.MONTH);
		
		//One bucket per calendar month from startDate to endDate
		int numMonths;
		if (endYear - startYear > 0) numMonths = (endYear - startYear) * 12 + endMonth - startMonth;
		else numMonths = endMonth - startMonth;
		numMonths++;
		
		double[] monthlyIncome = new double[numMonths];
		for (int i = 0; i < monthlyIncome.length; i++) monthlyIncome[i] = 0;
		
		//First day of the month after startDate
		Calendar nextMonth = Calendar.getInstance();
		nextMonth.setTimeInMillis(Common.getStartOfDay(startDate));
		nextMonth.set(Calendar.DAY_OF_MONTH, 1);
		nextMonth.add(Calendar.MONTH, 1);
		
		int j = 0;
		Cursor cursor = fetchAllIncome(accountId, startDate, endDate, categoryId, currency);
		if (cursor != null)
		{
			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				for (int i = 0; i < cursor.getCount(); i++)
				{
					//Move on to the bucket of this transaction's month
					while (cursor.getLong(cursor.getColumnIndex("tran_date")) >= nextMonth.getTimeInMillis())
					{
						nextMonth.add(Calendar.MONTH, 1);
						j++;
					}
					monthlyIncome[j] += cursor.getDouble(cursor.getColumnIndex("amount"));
					if (!cursor.isLast()) cursor.moveToNext();
				}
			}
			cursor.close();
		}
		return monthlyIncome;
	}
	
	public double[] getMonthlyCashflow(long accountId, long startDate, long endDate, long categoryId, String currency)
	{
		Calendar start = Calendar.getInstance();
		start.setTimeInMillis(startDate);
		Calendar end = Calendar.getInstance();
		end.setTimeInMillis(endDate);
		
		int startYear = start.get(Calendar.YEAR);
		int endYear = end.get(Calendar.YEAR);
		int startMonth = start.get(Calendar.MONTH);
		int endMonth = end.get(Calendar.MONTH);
		
		//One bucket per calendar month from startDate to endDate
		int numMonths;
		if (endYear - startYear > 0) numMonths = (endYear - startYear) * 12 + endMonth - startMonth;
		else numMonths = endMonth - startMonth;
		numMonths++;
		
		double[] monthlyCashflow = new double[numMonths];
		for (int i = 0; i < monthlyCashflow.length; i++) monthlyCashflow[i] = 0;
		
		//First day of the month after startDate
		Calendar nextMonth = Calendar.getInstance();
		nextMonth.setTimeInMillis(Common.getStartOfDay(startDate));
		nextMonth.set(Calendar.DAY_OF_MONTH, 1);
		nextMonth.add(Calendar.MONTH, 1);
		
		int j = 0;
		Cursor cursor = fetchAllCashflow(accountId, startDate, endDate, categoryId, currency);
		if (cursor != null)
		{
			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				for (int i = 0; i < cursor.getCount(); i++)
				{
					//Move on to the bucket of this transaction's month
					while (cursor.getLong(cursor.getColumnIndex("tran_date")) >= nextMonth.getTimeInMillis())
					{
						nextMonth.add(Calendar.MONTH, 1);
						j++;
					}
					// Signed amounts are summed, so income and expense in the same month offset
					// each other.
					monthlyCashflow[j] += cursor.getDouble(cursor.getColumnIndex("amount"));
					if (!cursor.isLast()) cursor.moveToNext();
				}
			}
			cursor.close();
		}
		return monthlyCashflow;
	}
	
	public String[] getCurrencyList()
    {
        String currencyArray[];
        
        Cursor mCursor = mDb.rawQuery("SELECT currency_code, currency_symbol FROM currency ORDER BY currency_code ASC", null);
        ArrayList<String> list = new ArrayList<String>();
        
        if (mCursor != null)
        {
            if (mCursor.getCount()>0)
            {
                mCursor.moveToFirst();        
                // Each entry has the form "CODE (symbol)", in currency_code order.
                list.add(mCursor.getString(mCursor.getColumnIndex("currency_code"))+" ("+mCursor.getString(mCursor.getColumnIndex("currency_symbol"))+")");
                
                while (!mCursor.isLast())
                {
                    mCursor.moveToNext();
                    list.add(mCursor.getString(mCursor.getColumnIndex("currency_code"))+" ("+mCursor.getString(mCursor.getColumnIndex("currency_symbol"))+")");              
                }
                
                currencyArray = new String[list.size()];
                for (int i = 0; i < currencyArray.length; i++)
                    currencyArray[i] = list.get(i);
                
                mCursor.close();
                return currencyArray;
            }
            else
            {
                mCursor.close();
                // An empty array rather than null lets callers rely on length.
                currencyArray = new String[0];
                return currencyArray;
            }
        }
        else
        {
            currencyArray = new String[0];
            return currencyArray;
        }
    }
	
	public String getCurrencySymbolByCode(String currency)
	{
		// Returns "" when no row matches the code.
		String symbol = "";
		Cursor mCursor = mDb.rawQuery("SELECT currency_symbol FROM currency WHERE currency_code = '"+currency.replace("'", "''")+"'", null);
		
		if (mCursor != null)
		{
			if (mCursor.getCount() > 0)
			{
				mCursor.moveToFirst();
				symbol = mCursor.getString(mCursor.getColumnIndex("currency_symbol"));
			}
			mCursor.close();
		}
		
		return symbol;
	}
	
	public Cursor fetchCurrency(String currencyCode) throws SQLException {
		
		String sql = "SELECT * FROM currency WHERE currency_code = '"+String.valueOf(currencyCode).replace("'", "''")+"'";
		Cursor mCursor = mDb.rawQuery(sql, null);
		
		// The cursor is moved to the first row only when a row exists. On no match it comes back
		// unpositioned with a count of 0.
		if (mCursor != null && mCursor.getCount() > 0) mCursor.moveToFirst();
		return mCursor;
	}
	
	public Currency fetchCurrencyObj(String currencyCode) {
		Currency objCurrency = new Currency();
		Cursor cursor = fetchCurrency(currencyCode);
		if (cursor != null)
		{
			objCurrency.load(cursor);
			cursor.close();
		}
		return objCurrency;
	}
	
	public Cursor fetchTransForCSVExport(long accountId, long dateStart, long dateEnd)
	{
		// A subcategory is exported as "Parent:Child"; a parent_id of 0 exports the name alone.
		// Void rows are exported, although the reports leave them out.
		String sql = "SELECT a.title, a.amount, a.tran_date, a.status, c.currency AS currency, c.name AS account_name, CASE WHEN b.parent_id = 0 THEN b.name ELSE (SELECT name FROM category WHERE _id = b.parent_id) || ':' || b.name END AS category_name, a.remarks" +
				" FROM tran a" +
				" LEFT OUTER JOIN category b ON a.category_id = b._id" +
				" LEFT OUTER JOIN account c ON a.account_id = c._id" +
				" WHERE a.status IN ('"+mCtx.getString(R.string.transaction_status_cleared)+"', '"+mCtx.getString(R.string.transaction_status_uncleared)+"', '"+mCtx.getString(R.string.transaction_status_reconciled)+"', '"+mCtx.getString(R.string.transaction_status_void)+"')";
		
		// A value of 0 for the account or either date means no filter on that field.
		if (accountId != 0) sql += " AND a.account_id = "+accountId;
		if (dateStart != 0) sql += " AND a.tran_date >= "+dateStart;
		if (dateEnd != 0) sql += " AND a.tran_date <= "+dateEnd;
		
		sql += " ORDER BY a.tran_date ASC";
		
		Cursor mCursor = mDb.rawQuery(sql, null);
		return mCursor;
	}
	
	public String[] getAccountsSpinnerList()
    {
        String[] accountsArray = getAccountNameList();
        String[] currencyArray = getAccountCurrencyList();
        
        // The spinner lists one "All <currency> Accounts" entry per currency first, then the
        // account names. Example: 2 currencies and 3 accounts give 5 entries, where positions 0
        // and 1 are the currency groups.
        String[] accountsArray2 = new String[accountsArray.length + currencyArray.length];
        
        for (int i = 0; i < currencyArray.length; i ++)
        {
            accountsArray2[i] = mCtx.getString(R.string.all)+" "+currencyArray[i]+" "+mCtx.getString(R.string.accounts);
        }
        
        for (int i = currencyArray.length; i < accountsArray2.length; i ++)
        {
            accountsArray2[i] = accountsArray[i-currencyArray.length];
        }
        return accountsArray2;
    }
	
	public Cursor getAvailableColors() {
		String sql = "SELECT color_code FROM category_color WHERE color_code NOT IN (SELECT color FROM category) ORDER BY _id ASC";
		Cursor mCursor = mDb.rawQuery(sql, null);
		return mCursor;
	}
	
	public String getNewCategoryColor() {
		String color = "";
		
		if (color.equals("")) {
			color = Integer.toHexString(Common.getRandomColor());
		}
		
		return color;
	}
				
	public long createProject(String name, String description)
	{
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("description", description);
		
		mDb.beginTransaction();
		long retVal = 0;
		
		try {
			// insert returns -1 on failure without throwing, so -1 can come from either path.
			retVal = mDb.insert("project", null, values);
			mDb.setTransactionSuccessful();
		} catch (SQLException e) {
			retVal = -1;
		} finally {
			mDb.endTransaction();
		}
		
		return retVal;
	}
	
	public boolean updateProject(long rowId, String name, String description)
	{
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("description", description);
		
		mDb.beginTransaction();
		boolean retVal = false;
		
		try {
			// True only if at least one row was changed. An unknown rowId gives false.
			retVal = mDb.update("project", values, "_id="+rowId, null) > 0;
			mDb.setTransactionSuccessful();
		} catch (SQLException e) {
			retVal = false;
		} finally {
			mDb.endTransaction();
		}
		
		return retVal;
	}
	
	public Cursor fetchProject(long project_id) throws SQLException
	{
		String sql = "SELECT * FROM project WHERE _id = "+project_id;
		
		Cursor mCursor = mDb.rawQuery(sql, null);
		
		if (mCursor != null) mCursor.moveToFirst();
		
		return mCursor;
	}	
	
	public Cursor fetchProject(String project_name) throws SQLException
	{
		String sql = "SELECT * FROM project WHERE name = '"+project_name.replace("'", "''")+"'";
		
		Cursor mCursor = mDb.rawQuery(sql, null);
		
		if (mCursor != null) mCursor.moveToFirst();
		
		return mCursor;
	}	
	
	public long getProjectIdByName(String project_name)
	{
		long id = 0;
		Cursor mCursor = mDb.rawQuery("SELECT _id FROM project WHERE name = '"+project_name.replace("'", "''")+"'", null);
		
		if (mCursor != null) {
			if (mCursor.getCount() > 0) {
				mCursor.moveToFirst();
				id = mCursor.getLong(mCursor.getColumnIndex("_id"));
			}
			mCursor.close();
		}
		return id;
	}
	
	public boolean deleteProject(long project_id)
	{
		mDb.beginTransaction();
		boolean retVal = false;
		
		try {
			// The project row is deleted and its transactions are detached (project_id reset to 0)
			// in one transaction, so no transaction points at a missing project.
			mDb.execSQL("DELETE FROM project WHERE _id = "+project_id);		
			mDb.execSQL("UPDATE tran SET project_id = 0 WHERE project_id = "+project_id);
			mDb.setTransactionSuccessful();
			retVal = true;
		} catch (SQLException e) {
			retVal = false;
		} finally {
			mDb.endTransaction();
		}
		
		return retVal;
	}	
	
	public boolean updateCategory(long rowId, String name, String description, String color, String type, long parent_id)
	{
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("description", description);
		values.put("color", color);
		values.put("type", type);
		// A parent_id of 0 marks a top-level category, as the export query's CASE expects.
		values.put("parent_id", parent_id);
		
		mDb.beginTransaction();
		boolean retVal = false;
		
		try {
			retVal = mDb.update("category", values, "_id="+rowId, null) > 0;
			mDb.setTransactionSuccessful();
		} catch (SQLException e) {
			retVal = false;
		} finally {
			mDb.endTransaction();
		}
		
		return retVal;
	}
	
	public long createCategory(String name, String description, String color, String type, long parent_id)
	{
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("description", description);
		values.put("color", color);
		values.put("type", type);
		values.put("parent_id", parent_id);
		
		mDb.beginTransaction();
		long retVal = 0;
		
		try {
			retVal = mDb.insert("category", null, values);
			mDb.setTransactionSuccessful();
		} catch (SQLException e) {
			retVal = -1;
		} finally {
			mDb.endTransaction();
		}
		
		return retVal;
	}
	
	public Cursor fetchCategory(long category_id) throws SQLException
	{
		String sql = "SELECT * FROM category WHERE _id = "+category_id;
		
		Cursor mCursor = mDb.rawQuery(sql, null);
		
		if (mCursor != null) mCursor.moveToFirst();
		
		return mCursor;
	}	
	
	public Cursor fetchCategory(String category_name) throws SQLException
	{
		String sql = "SELECT * FROM category WHERE name = '"+category_name.replace("'", "''")+"'";
		
		Cursor mCursor = mDb.rawQuery(sql, null);
		
		if (mCursor != null) mCursor.moveToFirst();
		
		return mCursor;
	}	
	
	public Category getCategory(long categoryId)
	{
		Cursor cursor = fetchCategory(categoryId);
		Category objCategory = new Category();
		// The row has already been moved to first by fetchCategory before load reads it.
		objCategory.load(cursor);
		return objCategory;
	}
	
	public Category getCategoryByName(String categoryName)
	{
		long id = getCategoryIdByName(categoryName);
		Cursor cursor = fetchCategory(id);
		Category objCategory = new Category();
		if (cursor != null) {
			objCategory.load(cursor);
			cursor.close();
		}
		return objCategory;
	}
	
	public Cursor fetchAllCategories() {
		// The built-in Others, transfer and split categories are hidden from the list by name,
		// using the localized strings.
		String sql = "SELECT * FROM category WHERE name NOT IN ('"+mCtx.getString(R.string.others)+"','"+mCtx.getString(R.string.transfer_inward)+"','"+mCtx.getString(R.string.transfer_outward)+"','"+mCtx.getString(R.string.split_category_ellipsis)+"') ORDER BY name ASC";
		Cursor mCursor = mDb.rawQuery(sql, null);
		return mCursor;
	}
}
