package com.obbemex.easymoney;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

// This class help do database control
public class DbAdapter
{

	protected final Context mCtx;
	protected SQLiteDatabase mDb;

	/**
	 * Totals each category that is categoryId itself or a direct child of it, leaving out the two
	 * transfer categories, largest total first.
	 */
	public Cursor fetchIncomeBySubCategory(final long accountId, final long categoryId, final long startDate, final long endDate, final String currency)
	{
		String sql = "SELECT SUM(amount) AS total, a.category_id AS _id,  b.name AS category, b.color" + 
						" AS color FROM tran a, category b " +
						"WHERE a.category_id = b._id" +
						" AND (b.parent_id = " + categoryId + " OR a.category_id = " + categoryId + ")" +
						" AND a.category_id NOT IN (" + Common.INWARD_TRANSFER_CATEGORY_ID + "," + Common.OUTWARD_TRANSFER_CATEGORY_ID + ")" +
						" AND a.status IN ('" + mCtx.getString(R.string.transaction_status_cleared) + "', '" +
						mCtx.getString(R.string.transaction_status_uncleared)  + "', '" +		
						mCtx.getString(R.string.transaction_status_reconciled) + "')";

		String[] args = null;
		// An accountId of 0 means every account in the given currency; only that branch binds
		// currency as the single query argument.
		if (accountId != 0)
			sql += " AND a.account_id = " + accountId;
		else
		{
			sql += " AND a.account_id IN (SELECT _id FROM account WHERE currency = ?)";
			args = new String[] { currency };
		}

		sql += " AND b.type = '" + mCtx.getString(R.string.income) + "' ";
		sql += " AND a.tran_date >= " + startDate + 
		    " AND a.tran_date <= " + endDate +
		    "  GROUP BY _id ORDER BY total DESC";
		final Cursor cursor = mDb.rawQuery(sql, args);
 
		return cursor;
	}

	/**
	 * Totals per payee title inside one category, or the category and its direct children when
	 * includeSubCats is set.
	 */
	public Cursor fetchExpenseByPayee(final long accountId, final long startDate, final long endDate, final String currency, long categoryId, final boolean includeSubCats)
	{
		String sql = "SELECT a._id AS _id, SUM(amount) AS total, a.title AS payee, b.color AS color FROM tran a, category b WHERE a.category_id = b._id ";
		
		if (includeSubCats)
			sql += " AND (b._id = " + categoryId + " OR b.parent_id = " + categoryId + ")";
		else
			sql += " AND b._id = " + categoryId + " ";

		sql += " AND a.status IN ('" + mCtx.getString(R.string.transaction_status_cleared) + "', '" +
		mCtx.getString(R.string.transaction_status_uncleared) + "', '" +		
		mCtx.getString(R.string.transaction_status_reconciled) + "')";

		String[] args = null;
		if (accountId != 0)
			sql += " AND a.account_id = " + accountId;
		else
		{
			sql += " AND a.account_id IN (SELECT _id FROM account WHERE currency = ?)";
			args = new String[] { currency };
		}

		sql += " AND b.type = '" + mCtx.getString(R.string.expense) + "' ";
		sql += " AND a.tran_date >= " + startDate + 
		    " AND a.tran_date <= " + endDate +
		    "  GROUP BY a.title ORDER BY total ASC";
		
		return mDb.rawQuery(sql, args);
	}

	public Cursor fetchIncomeByPayee(final long accountId, final long startDate, final long endDate, final String currency, long categoryId, final boolean includeSubCats)
	{
		String sql = "SELECT a._id AS _id, SUM(amount) AS total, a.title AS payee, b.color AS color FROM tran a, category b WHERE a.category_id = b._id ";
		
		if (includeSubCats)
			sql += " AND (b._id = " + categoryId + " OR b.parent_id = " + categoryId + ")";
		else
			sql += " AND b._id = " + categoryId + " ";

		sql += " AND a.status IN ('" + mCtx.getString(R.string.transaction_status_cleared) + "', '" +
		mCtx.getString(R.string.transaction_status_uncleared) + "', '" +		
		mCtx.getString(R.string.transaction_status_reconciled) + "')";

		String[] args = null;
		if (accountId != 0)
			sql += " AND a.account_id = " + accountId;
		else
		{
			sql += " AND a.account_id IN (SELECT _id FROM account WHERE currency = ?)";
			args = new String[] { currency };
		}

		sql += " AND b.type = '" + mCtx.getString(R.string.income) + "' ";
		sql += " AND a.tran_date >= " + startDate + 
		    " AND a.tran_date <= " + endDate +
		    "  GROUP BY a.title ORDER BY total DESC";
		
		return mDb.rawQuery(sql, args);
	}

	/**
	 * An empty string for status, tranType, keywords, payee or sort turns that filter off; a null
	 * in any of them throws on equals.
	 */
	public Cursor fetchAllTrans(final long accountId, final long startDate, final long endDate, final long categoryId,
			final String currency, final String status, final String sort, final String tranType, final String keywords, final boolean includeSubCats, final String payee)
	{
		String sql = "SELECT a.*, b.name AS category_name, b.color, ";
		
		// For consolidated transaction of split transaction
		if (categoryId == 0)
		{
			sql += " CASE WHEN a.split_id = a._id THEN " +
				"(SELECT SUM(amount) FROM tran WHERE split_id = a._id) ELSE " +
				"a.amount END AS amount ";		
		}
		else
			sql += " a.amount ";

		sql += " FROM tran a, category b WHERE ";
		
		sql += " a.category_id = b._id" +
			   " AND a.tran_date >= "+ startDate + " AND a.tran_date <= " + endDate;

		// Only parents and unsplit rows (split_id 0 or NULL) are kept here, so split parts are not
		// listed beside their parent.
		if (categoryId == 0)
		{
			// For consolidated transaction in split transaction
			sql += " AND (a.split_id = a._id OR " +
				    "a.split_id = 0 OR " + "a.split_id IS NULL) ";
		}
		
		String[] args = null;
		if (accountId != 0)
			sql += " AND a.account_id = " + accountId ;
		else
		{
			sql += " AND a.account_id IN (SELECT _id FROM account WHERE currency = ?)";
			args = new String[] { currency };
		}

		if (categoryId != 0)
		{
			if (includeSubCats)
				sql += " AND (b._id = " + categoryId + " OR b.parent_id = " + categoryId + ")";
			else
				sql += " AND b._id = " + categoryId + " ";
		}
		// Single quotes are doubled because these values are written into the SQL as string
		// literals.
		if (!status.equals(""))
			sql += " AND a.status = '" + status.replace("'", "''") + "' ";
		else
			sql += " AND a.status IN ('" + mCtx.getString(R.string.transaction_status_cleared) + "', '" +
			mCtx.getString(R.string.transaction_status_uncleared) + "', '" +		
			mCtx.getString(R.string.transaction_status_reconciled) + "', '" +
			mCtx.getString(R.string.transaction_status_void) + "') ";    
		
		if (!tranType.equals(""))
		{
			// Any tranType other than the withdrawal string, such as a deposit, selects amounts of
			// zero or more.
			if (tranType.equals(mCtx.getString(R.string.withdrawal)))
				sql += " AND a.amount < 0 ";
			else
				sql += " AND a.amount >= 0 ";
		}
		
		if (!keywords.equals(""))
			sql += " AND (a.remarks LIKE '%" + keywords.replace("'", "''") + "%' OR " +
			       "a.title LIKE '%" + keywords.replace("'", "''") + "%') ";
		
		if (!payee.equals(""))
			sql += " AND a.title = '" + payee.replace("'", "''") + "' ";

		// Default sort by date
		if (sort.equals(""))
			sql += " ORDER BY a.tran_date ASC, " + "a._id ASC";
		else
			sql += Common.getSortSql(sort) + ", a._id ASC";
		
		final Cursor cursor =  mDb.rawQuery(sql, args);
		
		return cursor;
	}
	
	public Cursor fetchSplitTrans(final long splitTranId)
	{
		String sql = "SELECT a.*, b.name AS category_name, b.color" + 
						" FROM tran a, category b WHERE a.split_id = " + splitTranId + " AND a.category_id" +
						" = b._id ";
		sql += " AND a.status IN ('" + mCtx.getString(R.string.transaction_status_cleared) + "', '" +
						mCtx.getString(R.string.transaction_status_uncleared) + "', '" +		
						mCtx.getString(R.string.transaction_status_reconciled) + "', '" +
						mCtx.getString(R.string.transaction_status_void) + "') ";    
		
		sql += " ORDER BY a.amount ASC";
		
		return mDb.rawQuery(sql, null);
	}

	/**
	 * Returns one running balance per calendar day from startDate to endDate inclusive, e.g. three
	 * days gives three slots.
	 */
	public double[] fetchBalance(final long accountId, final long startDate, final long endDate, final String categoryName, final String currency)
	{
		// Get transactions from start date to end date
		long dayBeforeStartDate = Common.getEndOfDay(Common.dateAdd(startDate, -1L));
		// Opening balance is everything up to the end of the day before startDate, so day 0 adds
		// only its own rows.
		double dayBalance = getBalance(accountId, dayBeforeStartDate, currency);
		long currDate = Common.getStartOfDay(startDate);
		long numDays = Common.dateDiffInDays(startDate, endDate) + 1L;
		double[] balance = new double[(int) numDays];
		
		String sql = "SELECT a.*, b.name AS category_name, b.color " +
						"FROM tran a, category b WHERE a.status IN ('" + mCtx.getString(R.string.transaction_status_cleared) + "', '" +
						mCtx.getString(R.string.transaction_status_uncleared) + "', '" +		
						mCtx.getString(R.string.transaction_status_reconciled) + "') AND " +
						"a.category_id = b._id" + 
							   " AND a.tran_date >= " + Common.getStartOfDay(startDate) + 
							   " AND a.tran_date <= " + Common.getEndOfDay(endDate);

		String[] args = null;
		if (accountId != 0)
			sql += " AND a.account_id = " + accountId;
		else
		{
			// For all accounts, those marked exclude_from_total are left out of the balance.
			sql += " AND a.account_id IN (SELECT _id FROM account WHERE exclude_from_total = 'No' AND currency = ?)" ;
			args = new String[] { currency };
		}
		
		if (!categoryName.equals(""))
			sql += " AND b.name = '" + categoryName.replace("'", "''") + "' " ;
		
		// The per-day walk below depends on this ascending date order; out-of-order rows would
		// never be added.
		sql += " ORDER BY a.tran_date ASC";
		
		final Cursor cursor = mDb.rawQuery(sql, args);

		// Calculate balance per day
		if (cursor != null) 
		{
			// No transaction within this period
			if (cursor.getCount() == 0) 
			{
				for (int i=0; i<numDays; i++)
					balance[i] = dayBalance;
			}
			else
			{
				int dayIndex = 0;
				cursor.moveToFirst();
				 
				while(dayIndex < numDays)
				{
					// Adds every row dated on currDate. On the last row the loop breaks instead of
					// moving on, so later days see the same row and no longer match it.
					while(currDate == Common.getStartOfDay(cursor.getLong(cursor.getColumnIndex("tran_date"))))
					{
						dayBalance += cursor.getDouble(cursor.getColumnIndex("amount"));
						if (cursor.isLast()) 
							break;
						else
							cursor.moveToNext();
					}
				
					// Days with no rows carry the previous day's balance forward.
					balance[dayIndex] = dayBalance;

					currDate = Common.getStartOfDay(Common.dateAdd(currDate, 1L));
					dayIndex++;
				}
			}
			
			// Make sure to close the cursor
			cursor.close();
		}		
		return balance;
	}
	
	public Cursor fetchAllBudgets()
	{
		return mDb.rawQuery("SELECT a.*, b.name AS account_name, c.name AS category_name" +
							" FROM budget a LEFT OUTER JOIN account b" +
							" ON a.account_id = b._id" +
							" LEFT OUTER JOIN category c" +
							" ON a.category_id = c._id" +
							" ORDER BY category_name ASC, account_name ASC", null);
	}
	
	public Cursor fetchAllAccounts()
	{
		// monthly_budget is the account's budget row with category_id 0.
		String sql = "SELECT _id, name, description, start_balance, (SELECT amount FROM budget WHERE budget.account_id = account._id AND budget.category_id = 0) AS monthly_budget, " +
				"create_date, currency FROM account ORDER BY position ASC";			
		
		return mDb.rawQuery(sql, null);
	}

	public Account fetchAccountObj(long id)
	{
		Cursor cursor = fetchAccount(id);
		Account objAcct = new Account();
		objAcct.load(cursor);
		cursor.close();
		return objAcct;
	}
	
	/**
	 * Moves to the first row; the caller closes the cursor.
	 */
	public Cursor fetchAccount(final long id) throws SQLException
	{
		String sql = "SELECT _id, name, description, start_balance, default_tran_status, exclude_from_total, " +
				"(SELECT amount FROM budget WHERE budget.account_id = account._id AND budget.category_id = 0) AS monthly_budget, " +
		        "create_date, currency FROM account WHERE account._id = " + id;	
		
		Cursor cursor = mDb.rawQuery(sql, null);
		
		if (cursor != null)
			cursor.moveToFirst();

		return cursor;
	}

	public Cursor fetchBudget(final long rowId) throws SQLException
	{
		String sql = "SELECT a.*, b.name AS account_name, c.name AS category_name" +
		             " FROM budget a LEFT OUTER JOIN account b" +
		             " ON a.account_id = b._id" +
		             " LEFT OUTER JOIN category c" +
		             " ON a.category_id = c._id" +
		             " WHERE a._id = " + rowId;	
		
		Cursor mCursor = mDb.rawQuery(sql, null);
		
		if (mCursor != null)
			mCursor.moveToFirst();
		
		return mCursor;
	}

	public Cursor fetchBudget(final long accountId, final long categoryId, final String currency) throws SQLException
	{
		String sql = "SELECT * FROM budget WHERE account_id = " + accountId + " AND " +
		             "category_id = " + categoryId + " AND currency = ?";
		
		Cursor mCursor = mDb.rawQuery(sql, new String[] { currency });
		if (mCursor != null)
			mCursor.moveToFirst();
		
		return mCursor;
	}

	public Cursor fetchTran(final long rowId) throws SQLException
	{
		String sql = "SELECT a.*, b.repeat, b.repeat_param" + 
						", b.next_date FROM tran a LEFT OUTER JOIN repeat b ON a.repeat_id = b._id " +
						"WHERE a._id = " + rowId;	
		
		Cursor mCursor = mDb.rawQuery(sql, null);
		
		if (mCursor != null)
			mCursor.moveToFirst();
		
		return mCursor;
	}
	
	/**
	 * Finds the other leg of a transfer: same date, negated amount (50.0 matches -50.0), transfer
	 * category and the account named in the payee text.
	 */
	public Cursor fetchXferTran(String sourcePayee, long  tranDate, double amount)
	{
		String category = "";
		String accountName = "";
		
		// A payee holding the transfer_from text marks the matching leg as outward in the named
		// account.
		if (sourcePayee.contains(mCtx.getString(R.string.transfer_from)))
		{
			category = mCtx.getString(R.string.transfer_outward);
			accountName = sourcePayee.replace(mCtx.getString(R.string.transfer_from), "").trim();
		}
		else
		{
			category = mCtx.getString(R.string.transfer_inward);
			accountName = sourcePayee.replace(mCtx.getString(R.string.transfer_to), "").trim();
		}
		
		long categoryId = getCategoryIdByName(category);
		long accountId = getAccountIdByName(accountName); 
		
		String sql = "SELECT a.*, b.repeat, b.repeat_param" + 
				", b.next_date FROM tran a LEFT OUTER JOIN repeat b ON a.repeat_id = b._id " +
				"WHERE a.status IN ('" + mCtx.getString(R.string.transaction_status_cleared) + "', '" +
				mCtx.getString(R.string.transaction_status_uncleared) + "', '" +		
				mCtx.getString(R.string.transaction_status_reconciled) + "', '" +
				mCtx.getString(R.string.transaction_status_void) + "') AND " +		
				"a.tran_date = " + tranDate + 
				" AND a.amount = " + (-1.0 * amount) +
				" AND a.category_id = " + categoryId +
				" AND a.account_id = " + accountId;
		
		Cursor mCursor = mDb.rawQuery(sql, null);
		if (mCursor != null)
		{
			// The cursor is only positioned when a row exists, so callers must check getCount
			// before reading.
			if (mCursor.getCount() > 0)
				mCursor.moveToFirst();
		}
			
		return mCursor;
	}
	
	/**
	 * Same lookup as above, with the category picked from the sign of amount and the account
	 * passed in directly.
	 */
	public Cursor fetchXferTran(long transferAccountId, long tranDate, double amount)
	{
		long accountId = transferAccountId;
		String category = "";
		
		if (amount < 0)
			category = mCtx.getString(R.string.transfer_outward);
		else
			category = mCtx.getString(R.string.transfer_inward);
		long categoryId = getCategoryIdByName(category);
		
		String sql = "SELECT a.*, b.repeat, b.repeat_param" + 
				", b.next_date FROM tran a LEFT OUTER JOIN repeat b ON a.repeat_id = b._id " +
				"WHERE a.status IN ('" + mCtx.getString(R.string.transaction_status_cleared) + "', '" +
				mCtx.getString(R.string.transaction_status_uncleared) + "', '" +		
				mCtx.getString(R.string.transaction_status_reconciled) + "', '" +
				mCtx.getString(R.string.transaction_status_void) + "') AND " +		
				"a.tran_date = " + tranDate + 
				" AND a.amount = " + (-1.0 * amount) +
				" AND a.category_id = " + categoryId +
				" AND a.account_id = " + accountId;
		
		Cursor mCursor = mDb.rawQuery(sql, null);
		if (mCursor != null)
		{
			if (mCursor.getCount() > 0)
				mCursor.moveToFirst();
		}
			
		return mCursor;
	}
	
	/**
	 * Returns an empty Budget rather than null when the cursor is null.
	 */
	public Budget fetchBudgetObj(long rowId)
	{
		Budget objBudget = new Budget();
		
		Cursor cursor = fetchBudget(rowId);
		if (cursor != null)
		{
			cursor.moveToFirst();	
			objBudget.load(cursor);
			cursor.close();
		}
		
		return objBudget;
	}
	
	/**
	 * Because a split parent carries its own _id as split_id, the parent is returned together with
	 * its parts.
	 */
	public Tran[] fetchTranObjBySplitId(long splitId)
	{
		Cursor mCursor = mDb.rawQuery("SELECT _id FROM tran WHERE split_id = " + splitId, null);
		ArrayList<Long> list = new ArrayList<Long>();
		Tran[] tranList;
		
		if (mCursor != null)
		{
			if (mCursor.getCount() > 0)
			{
				mCursor.moveToFirst();
				Long id = mCursor.getLong(mCursor.getColumnIndex("_id"));
				list.add(id);
				
				while (!mCursor.isLast())
				{
					mCursor.moveToNext();
					Long id2 = mCursor.getLong(mCursor.getColumnIndex("_id"));
					list.add(id2);
				}
			}
			mCursor.close();
		}
		
		tranList = new Tran[list.size()];
		// Each id is reloaded with its own query; an entry is null when fetchTranObj finds no row.
		for (int i=0; i<tranList.length; i++)
			tranList[i] = fetchTranObj(list.get(i));
		
		return tranList;
	}
	
	/**
	 * Returns null when no transaction has this rowId.
	 */
	public Tran fetchTranObj(long rowId)
	{
		Tran objTran = null;
		
		Cursor cursor = fetchTran(rowId);
		if (cursor != null && cursor.getCount() > 0)
		{
			objTran = new Tran();
			cursor.moveToFirst();
			objTran.setId(rowId);
			objTran.setAccountId(cursor.getLong(cursor.getColumnIndex("account_id")));
			objTran.setAmount(cursor.getDouble(cursor.getColumnIndex("amount")));
			objTran.setTranDate(cursor.getLong(cursor.getColumnIndex("tran_date")));
			objTran.setCategoryId(cursor.getLong(cursor.getColumnIndex("category_id")));
			// The category name comes from a second lookup by id.
			objTran.setCategory(getCategoryById(objTran.getCategoryId()));
			objTran.setPayee(cursor.getString(cursor.getColumnIndex("title")));
			objTran.setRemarks(cursor.getString(cursor.getColumnIndex("remarks")));
			objTran.setStatus(cursor.getString(cursor.getColumnIndex("status")));
			objTran.setPhotoId(cursor.getString(cursor.getColumnIndex("photo_id")));
			objTran.setSplitId(cursor.getLong(cursor.getColumnIndex("split_id")));
			objTran.setNextDate(cursor.getLong(cursor.getColumnIndex("next_date")));
			objTran.setRepeatParam(cursor.getLong(cursor.getColumnIndex("repeat_param")));
			objTran.setTransferAccountId(cursor.getLong(cursor.getColumnIndex("transfer_account_id")));
			
			cursor.close();
		}
		
		return objTran;
	}
	
	/**
	 * Payee defaults live in category_tag; returns null when the name is not found.
	 */
	public Payee fetchPayeeObj(String name)
	{
		Payee objPayee = null;
		String sql = "SELECT * FROM category_tag WHERE name = '" + name.replace("'", "''") + "'";
		Cursor cursor = mDb.rawQuery(sql, null);
		
		if (cursor != null)
		{
			if (cursor.getCount() > 0)
			{
				objPayee = new Payee();
				cursor.moveToFirst();
				
				objPayee.setName(cursor.getString(cursor.getColumnIndex("name")));
				objPayee.setAmount(cursor.getDouble(cursor.getColumnIndex("amount")));
				objPayee.setLastAmount(cursor.getDouble(cursor.getColumnIndex("last_amount")));
				objPayee.setCategoryId(cursor.getLong(cursor.getColumnIndex("category_id")));
				objPayee.setTransferAccountId(cursor.getLong(cursor.getColumnIndex("transfer_account_id")));
			}
			
			cursor.close();
		}
		return objPayee;
	}
	
}
