package com.obbemex.easymoney;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

/**
 * Wraps the app's SQLite database. Methods named ...WithoutTran open no transaction of their own,
 * so callers must wrap them; the matching public methods run them in one transaction and refresh
 * widgets afterwards.
 */
public class DbAdapter {

	protected static final String TAG = "DbAdapter";

	protected DatabaseHelper mDbHelper;
	protected SQLiteDatabase mDb;
	protected static final int DATABASE_VERSION = 25;

	public static final String KEY_ROWID = "_id";
	public static final String KEY_NAME = "name";
	public static final String KEY_TITLE = "title";
	public static final String KEY_AMOUNT = "amount";
	public static final String KEY_DUE_DATE = "due_date";
	public static final String KEY_ACCOUNT_ID = "account_id";
	public static final String KEY_REMARKS = "remarks";
	public static final String KEY_CATEGORY_ID = "category_id";
	public static final String KEY_TRANSFER_ACCOUNT_ID = "transfer_account_id";
	
	public static final String KEY_STATUS = "status";
	public static final String KEY_REPEAT = "repeat";
	public static final String KEY_REPEAT_PARAM = "repeat_param";
	public static final String KEY_REPEAT_NEXT_DATE = "next_date";
	public static final String KEY_REMINDER_DATE = "reminder_date";
	public static final String KEY_REMINDER_DAYS = "reminder_days";	
	/**
	 * Account, category and payee tag tables all use the same "name" column, so these constants
	 * are interchangeable.
	 */
	public static final String KEY_CATEGORY_NAME = "name";
	public static final String KEY_CATEGORY_COLOR = "color";

	public static final String KEY_ACCT_NAME = "name";
	public static final String KEY_ACCT_DESCRIPTION = "description";
	public static final String KEY_ACCT_START_BALANCE = "start_balance";
	public static final String KEY_ACCT_CURRENCY = "currency";
	public static final String KEY_ACCT_DEFAULT_TRAN_STATUS = "default_tran_status";
	public static final String KEY_ACCT_MONTHLY_BUDGET = "monthly_budget";
	public static final String KEY_ACCT_EXCLUDE_FROM_TOTAL = "exclude_from_total";
	public static final String KEY_TRAN_DATE = "tran_date";
	public static final String KEY_ACCT_CREATE_DATE = "create_date";
	public static final String KEY_REPEAT_ID = "repeat_id";
	public static final String KEY_LAST_AMOUNT = "last_amount";
	public static final String KEY_PHOTO_ID = "photo_id";
	public static final String KEY_SPLIT_ID = "split_id";

	protected final Context mCtx;

	protected static final String DATABASE_NAME = "data";
	protected static final String DATABASE_TABLE = "tran";
 
	protected static final String DATABASE_CREATE_TABLE_TRAN = "create table tran (_id integer primary key autoincrement, "
			+ "account_id integer null, " 
			+ "title text not null, "
			+ "amount numeric not null, " 
			+ "tran_date integer null, " 
			+ "remarks text not null, " 
			+ "category_id integer null, " 
			+ "status text null, " 
			+ "repeat_id integer null" 
			+ ")";
		
	protected static final String DATABASE_CREATE_TABLE_ACCOUNT = "create table account (_id integer primary key autoincrement, "
			+ "name text not null, " 
			+ "description text not null, " 
			+ "start_balance numeric not null, " 
			+ "create_date integer not null, " 
			+ "monthly_budget numeric null" + ");";
	
	protected static final String DATABASE_CREATE_TABLE_REPEAT = "create table repeat (_id integer primary key autoincrement, "
			+ "tran_id integer null, " 
			+ "reminder_id integer null, " 
			+ "next_date integer null, "
			+ "repeat integer null, " 
			+ "repeat_param integer null" + ");";

	protected static final String DATABASE_CREATE_TABLE_REMINDER = "create table reminder (_id integer primary key autoincrement, "
			+ "tran_id integer not null, " 
			+ "title text not null, "
			+ "due_date integer not null, " 
			+ "reminder_date integer null, " 
			+ "reminder_days integer null, " 
			+ "status text null, " 
			+ "repeat_id integer null" + ");";

	protected static final String DATABASE_CREATE_TABLE_CATEGORY = "create table category (_id integer primary key autoincrement, "
			+ "name text not null, " 
			+ "description text null, " 
			+ "color text not null, " 
			+ "type text null" + ");";
	
	protected static final String DATABASE_CREATE_TABLE_CATEGORY_TAG = "create table category_tag (_id integer primary key autoincrement, "
			+ "category_id integer not null, "
			+ "name text not null" + ");";
	
	protected static final String DATABASE_CREATE_TABLE_BUDGET = "create table budget (_id integer primary key autoincrement, "
			+ "account_id integer null, " 
			+ "category_id integer null, "
			+ "amount numeric not null" + ");";	
	
	protected static final String DATABASE_CREATE_TABLE_SYSTEM_SETTINGS = "create table system_settings (_id integer primary key autoincrement, "
			+ "version text null" + ");";
	
	protected static final String DATABASE_CREATE_TABLE_USER_SETTINGS = "create table user_settings (_id integer primary key autoincrement, "
			+ "default_reminder_days integer null, "
			+ "reminder_time text null, "
			+ "currency_symbol text null" + ");";
	
	protected static final String DATABASE_CREATE_TABLE_PASSCODE = "create table passcode (_id integer primary key autoincrement, "
			+ "passcode text null, " 
			+ "enabled text null" + ");";	
	
	protected static final String DATABASE_CREATE_TABLE_CURRENCY = "create table currency (_id integer primary key autoincrement, "
			+ "currency_code text null, "
			+ "currency_symbol text null, "
			+ "placement text null, "
			+ "is_default text null, "
			+ "decimal_places integer null, "
			+ "decimal_separator text null, "
			+ "group_separator text null" + ");";	
	
	protected static final String DATABASE_CREATE_TABLE_CURRENCY_SYMBOL = "create table currency_symbol (_id integer primary key autoincrement, "
			+ "currency_code text null, "
			+ "currency_symbol text null, "
			+ "is_default text null" + ");";
	
	protected static final String DATABASE_CREATE_TABLE_LICENSE = "create table license (_id integer primary key autoincrement, "
			+ "eula_agreed text null, " 
			+ "install_date integer null, "
			+ "license_key text null" + ");";
	
	protected static final String DATABASE_CREATE_TABLE_PROJECT = "create table project (_id integer primary key autoincrement, "
			+ "name text not null, " 
			+ "description text null" + ");";
	
	protected static final String DATABASE_CREATE_TABLE_CATEGORY_COLOR = "create table category_color (_id integer primary key autoincrement, "
			+ "category_id integer null, " 
			+ "color_code text not null" + ");";
	
	protected static final String DATABASE_CREATE_TABLE_SKIN = "create table skin (_id integer primary key autoincrement, "
			+ "name text null, " 
			+ "header_bg_start text null, " 
			+ "header_bg_end text null, "
			+ "h1_left text null, " 
			+ "h1_right text null, " 
			+ "h2_left text null, " 
			+ "h2_right text null, " 
			+ "divider_background text null, " 
			+ "divider_text text null, " 
			+ "summary_background text null, " 
			+ "summary_text text null, " 
			+ "button_background text null" + ");";	
	
	public DbAdapter(Context ctx) {
		this.mCtx = ctx;
	}

	/**
	 * Reuses the current connection while it is open and builds a fresh helper only when there is
	 * none or it was closed. Returns this so calls can be chained.
	 */
	public DbAdapter open() throws SQLException {
		if (mDb != null) {	
			if (!mDb.isOpen()) {
				mDbHelper = new DatabaseHelper(mCtx);
				mDb = mDbHelper.getWritableDatabase();				
			}	
		} else {
			mDbHelper = new DatabaseHelper(mCtx);
			mDb = mDbHelper.getWritableDatabase();				
		}	
		return this;
	}

	public void close() {
		if (mDb != null) {
			if (mDb.isOpen()) {
				mDbHelper.close();
			}	
		} else {
			mDbHelper.close();
		}	
	}

	/**
	 * Writes the payee tag first, then the transaction rows. Returns the id of the visible
	 * transaction, never the template row.
	 */
	public long createTranWithoutTran(long accountId,
			String title, double amount, String remarks, long categoryId,
			long tranDate, String status, long repeat, long repeatParam,
			long nextRepeatDate, String photoId, long accountIdTo) throws SQLException {

		ContentValues initialValues;
		long rowId = 0;
		 
		initialValues = new ContentValues();
		initialValues.put(KEY_ACCOUNT_ID, accountId);
		initialValues.put(KEY_TITLE, title);
		initialValues.put(KEY_AMOUNT, amount);
		initialValues.put(KEY_TRAN_DATE, tranDate);
		initialValues.put(KEY_REMARKS, remarks);
		initialValues.put(KEY_CATEGORY_ID, categoryId);
		initialValues.put(KEY_STATUS, status);
		initialValues.put(KEY_REPEAT_ID, 0);
		initialValues.put(KEY_PHOTO_ID, photoId);
		initialValues.put(KEY_TRANSFER_ACCOUNT_ID, accountIdTo);
		
		// A payee is keyed by title. A new title gets a tag row with amount 0 and last_amount set
		// to this amount.
		Payee objPayee = fetchPayeeObj(title);
		String catOp = "";
		if (objPayee == null) {
			catOp = "insert";
		} else {
			catOp = "update";
		}
		
		// Doubling single quotes keeps a title such as O'Neil (written O''Neil) inside the SQL
		// string literal.
		if (catOp == "insert") {			
			String query = "INSERT INTO category_tag (" +
					"category_id, name, amount, last_amount, transfer_account_id) " +
					"VALUES (" + categoryId + ", " + 
					"'" + title.replace("'", "''") + "',0," + amount + "," + accountIdTo + ")"; 
			mDb.execSQL(query);	
		} else {
			if (catOp.equals("update")) {	
				// The amount is remembered only when it repeats. With last_amount 20, entering 20
				// sets amount to 20. Entering 25 instead only moves last_amount to 25 and leaves
				// amount unchanged.
				if (amount == objPayee.getLastAmount()) {
					objPayee.setAmount(amount);
				} else {
					objPayee.setLastAmount(amount);
				}				
				String query = "UPDATE category_tag SET category_id = " + categoryId + ", " +
					"amount = " + objPayee.getAmount() + ", " +
					"last_amount = " + objPayee.getLastAmount() + ", " +					
					"transfer_account_id = " + accountIdTo + " " +
					"WHERE name = '" + title.replace("'", "''") + "'";
				mDb.execSQL(query);					
			}
		}
			
		// A repeating entry creates three rows in this order. A template tran with status
		// "Template" comes first, and its id goes into repeat.tran_id. The repeat row comes next,
		// and its id goes into the real tran's repeat_id. The real tran comes last.
		if (repeat != 0) {
			// Create repeat record
			ContentValues rep = new ContentValues();
			rep.put(KEY_REPEAT, repeat);
			rep.put(KEY_REPEAT_PARAM, repeatParam);
			rep.put(KEY_REPEAT_NEXT_DATE, nextRepeatDate);

			// Create template tran
			initialValues.put(KEY_STATUS, "Template");
			rep.put("tran_id", mDb
					.insert(DATABASE_TABLE, null, initialValues));

			// Create repeat tran
			initialValues.put(KEY_STATUS, status);
			initialValues.put(KEY_REPEAT_ID, mDb.insert("repeat",
					null, rep));

			rowId = mDb.insert(DATABASE_TABLE, null, initialValues);

		} else {
			initialValues.put(KEY_STATUS, status);
			rowId = mDb.insert(DATABASE_TABLE, null, initialValues);
		}	
			
		return rowId;
	}

	/**
	 * Creates both legs of a transfer. The sign of amount is ignored: -50 and 50 both give -50 in
	 * accountId and +50 in accountIdTo.
	 */
	public long createTransferTranWithoutTran(long accountId,
			long accountIdTo, String title, double amount, String remarks,
			long categoryId, long tranDate, String status, long repeat,
			long repeatParam, long nextRepeatDate, String photoId) throws SQLException {

		if(amount < 0) {
			amount *= -1;
		}
		
		String tagName = getAccountNameById(accountIdTo);
		String fromTagName = getAccountNameById(accountId);

		// The transfer categories are looked up by their localized names, so these strings must
		// match the category rows.
		long catTransferOutward = getCategoryIdByName(mCtx.getString(R.string.transfer_outward));
		long catTransferInward = getCategoryIdByName(mCtx.getString(R.string.transfer_inward));
		
		long rowId = createTranWithoutTran(accountId, mCtx
				.getString(R.string.transfer_to)
				+ " " + tagName, -1 * amount, remarks, catTransferOutward, tranDate,
				status, repeat, repeatParam, nextRepeatDate, photoId, accountIdTo);
		
		// The inward leg is written only when no tran already matches the outward leg's payee,
		// date and amount.
		long transferTranId = getXferTranPairId(rowId);
		if (transferTranId == 0) {
			createTranWithoutTran(accountIdTo, mCtx
					.getString(R.string.transfer_from)
					+ " " + fromTagName, amount, remarks, catTransferInward,
					tranDate, status, repeat, repeatParam, nextRepeatDate, photoId, accountId);		
		} 
			
		return rowId;		
	}
	
	/**
	 * On an SQLException the transaction rolls back and rowId stays 0. Widgets refresh either way.
	 */
	public long createTransferTran(long accountId,
			long accountIdTo, String title, double amount, String remarks,
			long categoryId, long tranDate, String status, long repeat,
			long repeatParam, long nextRepeatDate, String photoId) throws SQLException {

		long rowId = 0;
		
		mDb.beginTransaction();		
		try {	
			rowId = createTransferTranWithoutTran(accountId,
					accountIdTo, title, amount, remarks, categoryId, tranDate,
					status, repeat, repeatParam, nextRepeatDate, photoId);
			
			mDb.setTransactionSuccessful();
		} catch (SQLException e) {					
		} finally {
			mDb.endTransaction();	
			
			Common.updateWidgets(mCtx);
		}
		
		return rowId;
	}
	
	/**
	 * Same as createTranWithoutTran inside one transaction. Returns -1 if an SQLException rolls it
	 * back.
	 */
	public long createTran(long accountId, String title, double amount,
			String remarks, long categoryId, long tranDate, String status,
			long repeat, long repeatParam, long nextRepeatDate, String photoId, long accountIdTo) {

		long rowId = 0;

		mDb.beginTransaction();
		try {
			rowId = createTranWithoutTran(accountId, title, amount, remarks, categoryId, tranDate,
					status, repeat, repeatParam, nextRepeatDate, photoId, accountIdTo);
			
			mDb.setTransactionSuccessful();
		} catch (SQLException e) {
			rowId = -1;
		} finally {
			mDb.endTransaction();
			Common.updateWidgets(mCtx);
		}
		return rowId;
	}
	
	public long createAccount(com.obbemex.easymoney.Account objAccount) {
		return createAccount(objAccount.getName(), objAccount.getDescription(), objAccount.getStartBalance(), objAccount.getMonthlyBudget(), 
				objAccount.getCurrency(), objAccount.getDefaultTranStatus(), objAccount.getExcludeFromTotal());
	}
	
	/**
	 * defaultTranStatus must not be null. An empty string stands for the localized "uncleared"
	 * status. Returns 0 if the insert rolls back.
	 */
	public long createAccount(String name, String desc, double balance,
			double monthlyBudget, String currency, String defaultTranStatus, String excludeFromTotal) {

		long rowId = 0;

		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_NAME, name);
		initialValues.put(KEY_ACCT_DESCRIPTION, desc);
		initialValues.put(KEY_ACCT_START_BALANCE, balance);
		initialValues.put(KEY_ACCT_CREATE_DATE, System.currentTimeMillis());
		initialValues.put(KEY_ACCT_CURRENCY, currency);
		if (defaultTranStatus.equals("")) {
			initialValues.put(KEY_ACCT_DEFAULT_TRAN_STATUS, mCtx
					.getString(R.string.transaction_status_uncleared));
		} else {
			initialValues.put(KEY_ACCT_DEFAULT_TRAN_STATUS, defaultTranStatus);
		}
		initialValues.put(KEY_ACCT_EXCLUDE_FROM_TOTAL, excludeFromTotal);

		mDb.beginTransaction();
		try {
			rowId = mDb.insert("account", null, initialValues);
			
			// A budget row is written only for a positive monthly budget. category_id 0 marks it
			// as the budget for the whole account.
			if (monthlyBudget > 0) {
				mDb.execSQL("INSERT INTO budget(account_id, category_id, amount) " +
						"VALUES(" + rowId + ", 0, " + monthlyBudget + ")");		 
			}
			
			// New accounts get position equal to their id, which places them after existing ones.
			// Rows that already have a position keep it.
			mDb.execSQL("UPDATE account SET position = _id WHERE position IS NULL");
			
			mDb.setTransactionSuccessful();
		} catch (SQLException e) {
			return 0;
		} finally {
			mDb.endTransaction();
			Common.updateWidgets(mCtx);
		}

		return rowId;
	}
	
	/**
	 * Runs no transaction and does not refresh widgets; the caller decides both.
	 */
	public long createBudget(long accountId, long categoryId, double amount, String currency) {

		long rowId = 0;

		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_ACCOUNT_ID, accountId);
		initialValues.put(KEY_CATEGORY_ID, categoryId);
		initialValues.put(KEY_AMOUNT, amount);
		initialValues.put("currency", currency);

		rowId = mDb.insert("budget", null, initialValues);
		
		return rowId;
	}

	/**
	 * Finds the other leg of a transfer by payee, date and amount. Returns 0 when there is none.
	 */
	public long getXferTranPairId(long rowId) { 
		Tran objTran = fetchTranObj(rowId);
		long tranId = 0;
		
		Cursor c = fetchXferTran(objTran.getPayee(), objTran.getTranDate(), objTran.getAmount());
		if (c != null) {
			if (c.getCount() > 0) {
				tranId = c.getLong(c.getColumnIndex("_id"));
			}	
			c.close();	
		}	
		
		return tranId;
	}
	
	/**
	 * Each pair id is read before its row is deleted, because the lookup reads the tran row
	 * itself. When there is no pair, the delete of _id 0 removes nothing, since autoincrement ids
	 * start at 1.
	 */
	public boolean deleteTran(long rowId) {

		long tranId = 0;
		
		mDb.beginTransaction();
		try {

				// Check if the tran is part of split; if it is then delete all
				// split tran as well
				Tran[] tranList = fetchTranObjBySplitId(rowId);
				// A non-empty list means rowId heads a split, so each split row and its transfer
				// pair are removed.
				if(tranList.length > 0) {
					for(int x=0; x<tranList.length; x++) {					
						tranId = getXferTranPairId(tranList[x].getId());
						mDb.execSQL("delete FROM tran WHERE _id = " + tranList[x].getId());
						mDb.execSQL("delete FROM tran WHERE _id = " + tranId);
					}
				} else {
					tranId = getXferTranPairId(rowId);
					mDb.execSQL("delete FROM tran WHERE _id = " + rowId);
					mDb.execSQL("delete FROM tran WHERE _id = " + tranId);
				}
			
			mDb.setTransactionSuccessful();
		} catch (SQLException e) {
			return false;
		} finally {
			mDb.endTransaction();
			Common.updateWidgets(mCtx);
		}

		return true;
	}

	/**
	 * Same deletion as deleteTran, without a transaction or a widget refresh. An SQLException
	 * reaches the caller, and any normal return is true.
	 */
	public boolean deleteTranWithoutTran(long rowId) {

		long tranId = 0;
		
		// Check if the tran is part of split; if it is then delete all
		// split tran as well
		Tran[] tranList = fetchTranObjBySplitId(rowId);
		if(tranList.length > 0) {
			for(int x=0; x<tranList.length; x++) {					
				tranId = getXferTranPairId(tranList[x].getId());
				mDb.execSQL("delete FROM tran WHERE _id = " + tranList[x].getId());
				mDb.execSQL("delete FROM tran WHERE _id = " + tranId);
			}
		} else {
			tranId = getXferTranPairId(rowId);
			mDb.execSQL("delete FROM tran WHERE _id = " + rowId);
			mDb.execSQL("delete FROM tran WHERE _id = " + tranId);
		}
		
		return true;
	}
	
	/**
	 * Repeat rows go first because the subquery reads repeat_id from the tran rows that are
	 * deleted next.
	 */
	public boolean deleteAccount(long rowId) {

		mDb.beginTransaction();
		try {

			mDb.execSQL("delete FROM repeat WHERE _id = " + "(SELECT repeat_id FROM tran WHERE account_id = " + rowId + ")");
			mDb.execSQL("delete FROM tran WHERE account_id = " + rowId);
			mDb.execSQL("delete FROM budget WHERE account_id = " + rowId);
			mDb.execSQL("delete FROM account WHERE _id = " + rowId);

			mDb.setTransactionSuccessful();
		} catch (SQLException e) {
			return false;
		} finally {
			mDb.endTransaction();
			Common.updateWidgets(mCtx);
		}

		return true;
	}
	
	/**
	 * Unlike the other deletes, this one does not refresh widgets.
	 */
	public boolean deleteBudget(long rowId) {

		mDb.beginTransaction();
		try {
			mDb.execSQL("delete FROM budget WHERE _id = " + rowId);
			mDb.setTransactionSuccessful();
		} catch (SQLException e) {
			return false;
		} finally {
			mDb.endTransaction();
		}

		return true;
	}

	
	/**
	 * Totals expenses per top-level category. A subcategory (parent_id not 0) is folded into its
	 * parent's id, name and color. Transfers are left out, and so are template rows, because only
	 * cleared, uncleared and reconciled statuses count. The date range includes both ends.
	 */
	public Cursor fetchExpenseByCategory(long accountId, long dateFrom, long dateTo, String currency) {
		
		String q = "SELECT SUM(amount) AS total, "+
				"CASE WHEN b.parent_id = 0 THEN a.category_id " +
				"ELSE b.parent_id END AS _id, " + 
				" CASE WHEN b.parent_id = 0 THEN b.name " +
				"ELSE (SELECT name FROM category WHERE _id = b.parent_id) END AS category, " +
				"CASE WHEN b.parent_id = 0 THEN b.color " +
				"ELSE (SELECT color FROM category WHERE _id = b.parent_id) END AS color " +
				"FROM " + DATABASE_TABLE + " a, category b " +
				"WHERE a.category_id = b._id AND a.category_id NOT IN (" + Common.INWARD_TRANSFER_CATEGORY_ID + 
				"," + Common.OUTWARD_TRANSFER_CATEGORY_ID + ") " + 
				"AND a.status IN ('" + mCtx.getString(R.string.transaction_status_cleared) + "', '" + mCtx.getString(R.string.transaction_status_uncleared) + "', '" + 
				mCtx.getString(R.string.transaction_status_reconciled) + "')"; 
				// Currency is bound as a parameter when filtering across all accounts
				String[] args = null;
				// accountId 0 means every account whose currency equals currency; any other value
				// filters to that account only and ignores currency.
				if(accountId != 0) {
					q += " AND a.account_id = " + accountId;
				} else {
					q += " AND a.account_id IN (SELECT _id FROM account WHERE currency = ?)";
					args = new String[] { String.valueOf(currency) };
				}	
				q += " AND b.type = '" + mCtx.getString(R.string.expense) + "' ";
				q += " AND a." + KEY_TRAN_DATE + " >= " + dateFrom + " AND a." + KEY_TRAN_DATE + " <= " + dateTo + "" +
				"  GROUP BY _id ORDER BY total ASC";
		Cursor c = mDb.rawQuery(q, args);
		return c;
	}
	
	/**
	 * Income counterpart of fetchExpenseByCategory, with the same roll-up, filters and inclusive
	 * date range, sorted by total descending.
	 */
	public Cursor fetchIncomeByCategory(long accountId, long dateFrom, long dateTo, String currency) {
		
		String q = "SELECT SUM(amount) AS total, "+
				"CASE WHEN b.parent_id = 0 THEN a.category_id " +
				"ELSE b.parent_id END AS _id, " + 
				" CASE WHEN b.parent_id = 0 THEN b.name " +
				"ELSE (SELECT name FROM category WHERE _id = b.parent_id) END AS category, " +
				"CASE WHEN b.parent_id = 0 THEN b.color " +
				"ELSE (SELECT color FROM category WHERE _id = b.parent_id) END AS color " +
				"FROM " + DATABASE_TABLE + " a, category b " +
				"WHERE a.category_id = b._id AND a.category_id NOT IN (" + Common.INWARD_TRANSFER_CATEGORY_ID +
				"," + Common.OUTWARD_TRANSFER_CATEGORY_ID + ") " + 
				"AND a.status IN ('" + mCtx.getString(R.string.transaction_status_cleared) + "', '" + mCtx.getString(R.string.transaction_status_uncleared) + "', '" + 
				mCtx.getString(R.string.transaction_status_reconciled) + "')"; 
				// Currency is bound as a parameter when filtering across all accounts
				String[] args = null;
				if(accountId != 0) {
					q += " AND a.account_id = " + accountId;
				} else {
					q += " AND a.account_id IN (SELECT _id FROM account WHERE currency = ?)";
					args = new String[] { String.valueOf(currency) };
				}	
				q += " AND b.type = '" + mCtx.getString(R.string.income) + "' ";
				q += " AND a." + KEY_TRAN_DATE + " >= " + dateFrom + " AND a." + KEY_TRAN_DATE + " <= " + dateTo + "" +
				"  GROUP BY _id ORDER BY total DESC";
		Cursor c = mDb.rawQuery(q, args);
		return c;
	}	
	
	/**
	 * Breaks one category into its parts: rows filed directly under category plus rows under its
	 * direct children, each with its own total. The filters match fetchExpenseByCategory.
	 */
	public Cursor fetchExpenseBySubCategory(long accountId, long category, long dateFrom, long dateTo, String currency) {
		
		String q = "SELECT SUM(amount) AS total, "+
				"a.category_id AS _id, " + 
				" b.name AS category, " +
				"b.color AS color " +
				"FROM " + DATABASE_TABLE + " a, category b " +
				"WHERE a.category_id = b._id AND (b.parent_id = " + category + " OR a.category_id = " + category + ") AND a.category_id NOT IN (" + Common.INWARD_TRANSFER_CATEGORY_ID + 
				"," + Common.OUTWARD_TRANSFER_CATEGORY_ID + ") " + 
				"AND a.status IN ('" + mCtx.getString(R.string.transaction_status_cleared) + "', '" + mCtx.getString(R.string.transaction_status_uncleared) + "', '" + 
				mCtx.getString(R.string.transaction_status_reconciled) + "')"; 
				// Currency is bound as a parameter when filtering across all accounts
				String[] args = null;
				if(accountId != 0) {
					q += " AND a.account_id = " + accountId;
				} else {
					q += " AND a.account_id IN (SELECT _id FROM account WHERE currency = ?)";
					args = new String[] { String.valueOf(currency) };
				}	
				q += " AND b.type = '" + mCtx.getString(R.string.expense) + "' ";
				q += " AND a." + KEY_TRAN_DATE + " >= " + dateFrom + " AND a." + KEY_TRAN_DATE + " <= " + dateTo + "" +
				"  GROUP BY _id ORDER BY total ASC";
		Cursor c = mDb.rawQuery(q, args);
		return c;
	}		
}
