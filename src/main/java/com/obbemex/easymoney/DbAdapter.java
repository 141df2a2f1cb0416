/*
 * Keeps a ledger in one SQLite database and wraps the reads and writes made on it: transactions in
 * tran, accounts, budgets, categories with optional parents, payee tags, currencies, projects and
 * settings. Callers construct it with a Context and call open() before any other method. Queries
 * return Cursors that the caller closes, and most writes run inside one database transaction and
 * then call Common.updateWidgets. A transfer is two tran rows whose titles name the other account,
 * a recurring entry is a Template row plus a repeat row, and split parts share split_id.
 * DatabaseHelper creates the schema and applies numbered upgrades up to version 25.
 */
package com.obbemex.easymoney;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * One Context and one writable SQLiteDatabase are shared by all methods, and the methods use mDb
 * directly, so open() has to run before any of them. Methods named ...WithoutTran skip the begin
 * and end transaction calls, so an outer method can group several writes into one database
 * transaction.
 */
public class DbAdapter {

	protected static final String TAG = "DbAdapter";

	/**
	 * Helper that owns the database file. open() creates a new one whenever it has no open handle,
	 * and close() closes through it.
	 */
	protected DatabaseHelper mDbHelper;
	/**
	 * Writable handle used by every query and write in this class; only open() assigns it.
	 */
	protected SQLiteDatabase mDb;
	/**
	 * Schema version 25, the highest number upgradeDb handles. DatabaseHelper passes its own
	 * literal 25 to SQLiteOpenHelper, so adding an upgrade step means raising that literal, this
	 * constant and the case list together.
	 */
	protected static final int DATABASE_VERSION = 25;

	/**
	 * Column names for ContentValues. Many queries below spell the same columns as string
	 * literals, so a column rename has to be made in both places.
	 */
	public static final String KEY_ROWID = "_id";
	public static final String KEY_NAME = "name";
	public static final String KEY_TITLE = "title";
	public static final String KEY_AMOUNT = "amount";
	public static final String KEY_DUE_DATE = "due_date";
	public static final String KEY_ACCOUNT_ID = "account_id";
	public static final String KEY_REMARKS = "remarks";
	public static final String KEY_CATEGORY_ID = "category_id";
	public static final String KEY_TRANSFER_ACCOUNT_ID = "transfer_account_id";
	
	/**
	 * Columns of the repeat table (repeat, repeat_param, next_date) and of the reminder table
	 * (reminder_date, reminder_days); KEY_REPEAT_NEXT_DATE names the column next_date.
	 */
	public static final String KEY_STATUS = "status";
	public static final String KEY_REPEAT = "repeat";
	public static final String KEY_REPEAT_PARAM = "repeat_param";
	public static final String KEY_REPEAT_NEXT_DATE = "next_date";
	public static final String KEY_REMINDER_DATE = "reminder_date";
	public static final String KEY_REMINDER_DAYS = "reminder_days";	
	/**
	 * KEY_CATEGORY_NAME, KEY_ACCT_NAME and KEY_NAME all hold the same text, 'name', each used for
	 * its own table.
	 */
	public static final String KEY_CATEGORY_NAME = "name";
	public static final String KEY_CATEGORY_COLOR = "color";

	public static final String KEY_ACCT_NAME = "name";
	public static final String KEY_ACCT_DESCRIPTION = "description";
	public static final String KEY_ACCT_START_BALANCE = "start_balance";
	public static final String KEY_ACCT_CURRENCY = "currency";
	/**
	 * createAccount fills this column with the uncleared status string when the caller passes an
	 * empty string.
	 */
	public static final String KEY_ACCT_DEFAULT_TRAN_STATUS = "default_tran_status";
	public static final String KEY_ACCT_MONTHLY_BUDGET = "monthly_budget";
	/**
	 * The balance queries compare this column with the texts 'No' and 'Yes'; only accounts marked
	 * 'No' count toward all-account totals.
	 */
	public static final String KEY_ACCT_EXCLUDE_FROM_TOTAL = "exclude_from_total";
	public static final String KEY_TRAN_DATE = "tran_date";
	/**
	 * Set to the current time when an account is created and again every time it is updated.
	 */
	public static final String KEY_ACCT_CREATE_DATE = "create_date";
	/**
	 * Links a tran row to its repeat row; 0 means the row does not recur.
	 */
	public static final String KEY_REPEAT_ID = "repeat_id";
	/**
	 * Belongs to category_tag, where it keeps the most recent amount entered for a payee.
	 */
	public static final String KEY_LAST_AMOUNT = "last_amount";
	public static final String KEY_PHOTO_ID = "photo_id";
	/**
	 * Groups split rows: all parts share it, and the parent part's split_id equals its own _id. A
	 * value of 0 or NULL means the row is not part of a split.
	 */
	public static final String KEY_SPLIT_ID = "split_id";

	/**
	 * Gives access to the string resources used for statuses, category names and transfer labels,
	 * all of which queries compare as text. It is also the Context passed to Common.updateWidgets.
	 */
	protected final Context mCtx;

	/**
	 * File name passed to the helper; DatabaseHelper repeats the same literal.
	 */
	protected static final String DATABASE_NAME = "data";
	/**
	 * Transaction table name used in inserts and a few queries; most queries spell tran literally.
	 */
	protected static final String DATABASE_TABLE = "tran";
 
	/**
	 * Base tran columns. photo_id, split_id and transfer_account_id are added later by upgrade
	 * steps 15 and 23.
	 */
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
		
	/**
	 * Base account columns. currency, position, default_tran_status and exclude_from_total come
	 * from steps 6, 21 and 23. Since step 4, monthly_budget is superseded by budget rows with
	 * category_id 0.
	 */
	protected static final String DATABASE_CREATE_TABLE_ACCOUNT = "create table account (_id integer primary key autoincrement, "
			+ "name text not null, " 
			+ "description text not null, " 
			+ "start_balance numeric not null, " 
			+ "create_date integer not null, " 
			+ "monthly_budget numeric null" + ");";
	
	/**
	 * One row per recurrence rule. tran_id points at the Template row that serves as the pattern,
	 * and next_date holds the date of the next occurrence.
	 */
	protected static final String DATABASE_CREATE_TABLE_REPEAT = "create table repeat (_id integer primary key autoincrement, "
			+ "tran_id integer null, " 
			+ "reminder_id integer null, " 
			+ "next_date integer null, "
			+ "repeat integer null, " 
			+ "repeat_param integer null" + ");";

	/**
	 * Bill reminders keyed by tran_id; upgrade step 12 adds payment_date.
	 */
	protected static final String DATABASE_CREATE_TABLE_REMINDER = "create table reminder (_id integer primary key autoincrement, "
			+ "tran_id integer not null, " 
			+ "title text not null, "
			+ "due_date integer not null, " 
			+ "reminder_date integer null, " 
			+ "reminder_days integer null, " 
			+ "status text null, " 
			+ "repeat_id integer null" + ");";

	/**
	 * Categories. type holds the income or expense resource string, and parent_id, added in step
	 * 17, is 0 for a top-level category.
	 */
	protected static final String DATABASE_CREATE_TABLE_CATEGORY = "create table category (_id integer primary key autoincrement, "
			+ "name text not null, " 
			+ "description text null, " 
			+ "color text not null, " 
			+ "type text null" + ");";
	
	/**
	 * Payee tags, each a name tied to a category. Step 23 adds amount, last_amount and
	 * transfer_account_id, which the transaction writers use to remember a payee's amounts.
	 */
	protected static final String DATABASE_CREATE_TABLE_CATEGORY_TAG = "create table category_tag (_id integer primary key autoincrement, "
			+ "category_id integer not null, "
			+ "name text not null" + ");";
	
	/**
	 * Budgets. category_id 0 marks an account-level monthly budget, and account_id 0 marks a
	 * budget that spans accounts and carries its own currency, a column added in step 6.
	 */
	protected static final String DATABASE_CREATE_TABLE_BUDGET = "create table budget (_id integer primary key autoincrement, "
			+ "account_id integer null, " 
			+ "category_id integer null, "
			+ "amount numeric not null" + ");";	
	
	/**
	 * Single-row table created in step 9 that holds a version string.
	 */
	protected static final String DATABASE_CREATE_TABLE_SYSTEM_SETTINGS = "create table system_settings (_id integer primary key autoincrement, "
			+ "version text null" + ");";
	
	/**
	 * Single-row settings table; upgrade steps add many more columns, such as currency_code and
	 * the backup options.
	 */
	protected static final String DATABASE_CREATE_TABLE_USER_SETTINGS = "create table user_settings (_id integer primary key autoincrement, "
			+ "default_reminder_days integer null, "
			+ "reminder_time text null, "
			+ "currency_symbol text null" + ");";
	
	/**
	 * Passcode table, created in step 2 with one row holding an empty passcode and enabled set to
	 * 'No'.
	 */
	protected static final String DATABASE_CREATE_TABLE_PASSCODE = "create table passcode (_id integer primary key autoincrement, "
			+ "passcode text null, " 
			+ "enabled text null" + ");";	
	
	/**
	 * One row per currency code with its display data: symbol, placement, decimal places and
	 * separators.
	 */
	protected static final String DATABASE_CREATE_TABLE_CURRENCY = "create table currency (_id integer primary key autoincrement, "
			+ "currency_code text null, "
			+ "currency_symbol text null, "
			+ "placement text null, "
			+ "is_default text null, "
			+ "decimal_places integer null, "
			+ "decimal_separator text null, "
			+ "group_separator text null" + ");";	
	
	/**
	 * Lets one currency code carry several symbols, with is_default 'Y' marking the chosen one.
	 */
	protected static final String DATABASE_CREATE_TABLE_CURRENCY_SYMBOL = "create table currency_symbol (_id integer primary key autoincrement, "
			+ "currency_code text null, "
			+ "currency_symbol text null, "
			+ "is_default text null" + ");";
	
	/**
	 * Holds a single row, seeded in onCreate with eula_agreed 'No' and an install date.
	 */
	protected static final String DATABASE_CREATE_TABLE_LICENSE = "create table license (_id integer primary key autoincrement, "
			+ "eula_agreed text null, " 
			+ "install_date integer null, "
			+ "license_key text null" + ");";
	
	/**
	 * Projects, created in upgrade step 23 and handled by the project methods near the end of this
	 * class.
	 */
	protected static final String DATABASE_CREATE_TABLE_PROJECT = "create table project (_id integer primary key autoincrement, "
			+ "name text not null, " 
			+ "description text null" + ");";
	
	/**
	 * Palette of category colors; getAvailableColors offers the codes that no category uses yet.
	 */
	protected static final String DATABASE_CREATE_TABLE_CATEGORY_COLOR = "create table category_color (_id integer primary key autoincrement, "
			+ "category_id integer null, " 
			+ "color_code text not null" + ");";
	
	/**
	 * Named color sets, created and seeded in upgrade step 23.
	 */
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
	
	/**
	 * Keeps only the Context; nothing touches the database until open() is called.
	 */
	public DbAdapter(Context ctx) {
		this.mCtx = ctx;
	}

	/**
	 * Returns this so that construction and opening can be chained. getWritableDatabase on a new
	 * helper creates the file through onCreate or brings an older file up through onUpgrade, so
	 * the first open after an install or update can run many statements.
	 */
	public DbAdapter open() throws SQLException {
		// A handle that is still open is reused as it is; a closed one is replaced by a new helper
		// and a new handle.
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

	/**
	 * Closing the helper also closes the handle it returned. When that handle is already closed,
	 * nothing more is done.
	 */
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
	 * Writes one transaction without opening a database transaction, so createTran and
	 * createTransferTranWithoutTran can group it with other writes. Besides the tran row it
	 * records the payee in category_tag and, when repeat is non-zero, also writes a Template row
	 * and a repeat row. Returns the id of the visible row, or -1 when SQLiteDatabase.insert fails.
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
		// The row starts with no recurrence; the repeat branch replaces this with the new repeat
		// row's id before the visible row is inserted.
		initialValues.put(KEY_REPEAT_ID, 0);
		// The photo_id and transfer_account_id columns exist only after upgrade steps 15 and 23.
		initialValues.put(KEY_PHOTO_ID, photoId);
		initialValues.put(KEY_TRANSFER_ACCOUNT_ID, accountIdTo);
		
		// The payee is looked up by its exact title to decide whether category_tag needs a new row
		// or an update.
		Payee objPayee = fetchPayeeObj(title);
		String catOp = "";
		if (objPayee == null) {
			catOp = "insert";
		} else {
			catOp = "update";
		}
		
		if (catOp == "insert") {			
			// A new payee is stored with its category, amount 0, last_amount set to this entry's
			// amount, and the transfer account. Single quotes in the title are doubled so they
			// stay inside the SQL literal: Joe's becomes 'Joe''s'.
			String query = "INSERT INTO category_tag (" +
					"category_id, name, amount, last_amount, transfer_account_id) " +
					"VALUES (" + categoryId + ", " + 
					"'" + title.replace("'", "''") + "',0," + amount + "," + accountIdTo + ")"; 
			mDb.execSQL(query);	
		} else {
			if (catOp.equals("update")) {	
				// An amount becomes the payee's amount only when it repeats the stored
				// last_amount; otherwise it just becomes last_amount. With amount 5 and
				// last_amount 7, entering 7 sets amount to 7, while entering 9 keeps amount 5 and
				// sets last_amount to 9.
				if (amount == objPayee.getLastAmount()) {
					objPayee.setAmount(amount);
				} else {
					objPayee.setLastAmount(amount);
				}				
				// The UPDATE matches by name, so every category_tag row with this title gets the
				// same values.
				String query = "UPDATE category_tag SET category_id = " + categoryId + ", " +
					"amount = " + objPayee.getAmount() + ", " +
					"last_amount = " + objPayee.getLastAmount() + ", " +					
					"transfer_account_id = " + accountIdTo + " " +
					"WHERE name = '" + title.replace("'", "''") + "'";
				mDb.execSQL(query);					
			}
		}
			
		// A recurring entry makes three rows in a fixed order: the Template tran, then the repeat
		// row that needs the template's id, then the visible tran that needs the repeat row's id.
		if (repeat != 0) {
			// Create repeat record
			ContentValues rep = new ContentValues();
			rep.put(KEY_REPEAT, repeat);
			rep.put(KEY_REPEAT_PARAM, repeatParam);
			rep.put(KEY_REPEAT_NEXT_DATE, nextRepeatDate);

			// Create template tran
			initialValues.put(KEY_STATUS, "Template");
			// The Template copy goes in first because its new _id becomes the repeat row's
			// tran_id.
			rep.put("tran_id", mDb
					.insert(DATABASE_TABLE, null, initialValues));

			// Create repeat tran
			initialValues.put(KEY_STATUS, status);
			// The repeat row's new _id becomes the visible row's repeat_id.
			initialValues.put(KEY_REPEAT_ID, mDb.insert("repeat",
					null, rep));

			// rowId is the visible row rather than the template, so callers receive the entry the
			// user edits.
			rowId = mDb.insert(DATABASE_TABLE, null, initialValues);

		} else {
			// A one-off entry is a single row with repeat_id 0.
			initialValues.put(KEY_STATUS, status);
			rowId = mDb.insert(DATABASE_TABLE, null, initialValues);
		}	
			
		return rowId;
	}

	/**
	 * Writes both legs of a transfer without opening a database transaction. The outward leg goes
	 * in accountId with a negative amount, titled with the transfer_to label and the target
	 * account's name. The inward leg goes in accountIdTo with the positive amount, titled with the
	 * transfer_from label and the source name, unless a matching inward row already exists. The
	 * title and categoryId arguments do not reach the rows, and the method returns the outward
	 * row's id.
	 */
	public long createTransferTranWithoutTran(long accountId,
			long accountIdTo, String title, double amount, String remarks,
			long categoryId, long tranDate, String status, long repeat,
			long repeatParam, long nextRepeatDate, String photoId) throws SQLException {

		// The sign is normalised so the legs always get opposite signs: an input of -50 or 50 both
		// give an outward -50 and an inward 50.
		if(amount < 0) {
			amount *= -1;
		}
		
		// These names go into the titles, which fetchXferTran later parses to find the other leg.
		String tagName = getAccountNameById(accountIdTo);
		String fromTagName = getAccountNameById(accountId);

		// Transfer categories are resolved by their resource names; a missing category yields id
		// 0.
		long catTransferOutward = getCategoryIdByName(mCtx.getString(R.string.transfer_outward));
		long catTransferInward = getCategoryIdByName(mCtx.getString(R.string.transfer_inward));
		
		long rowId = createTranWithoutTran(accountId, mCtx
				.getString(R.string.transfer_to)
				+ " " + tagName, -1 * amount, remarks, catTransferOutward, tranDate,
				status, repeat, repeatParam, nextRepeatDate, photoId, accountIdTo);
		
		// Looks for an existing inward row in the target account with the same date and the
		// negated amount, so a second inward leg is not written if one is already there. For an
		// outward -50 on date T, it searches the target account for an inward 50 on T.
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
	 * Runs createTransferTranWithoutTran inside one database transaction, so both legs and their
	 * payee and repeat rows commit together or not at all.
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
			// An SQLException leaves the transaction unmarked, so endTransaction rolls everything
			// back. The method then returns the last value assigned to rowId, which is 0 when the
			// call threw. Widgets are refreshed whether or not the write succeeded.
			mDb.endTransaction();	
			
			Common.updateWidgets(mCtx);
		}
		
		return rowId;
	}
	
	/**
	 * Transactional wrapper around createTranWithoutTran, so the tran, its payee tag and any
	 * Template and repeat rows commit together. Returns the new visible row id, or -1 when an
	 * SQLException rolled the writes back; widgets are refreshed in both cases.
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
	
	/**
	 * Unpacks an Account object into the field-based overload below.
	 */
	public long createAccount(com.obbemex.easymoney.Account objAccount) {
		return createAccount(objAccount.getName(), objAccount.getDescription(), objAccount.getStartBalance(), objAccount.getMonthlyBudget(), 
				objAccount.getCurrency(), objAccount.getDefaultTranStatus(), objAccount.getExcludeFromTotal());
	}
	
	/**
	 * Inserts the account, its optional account-level budget and its list position in one database
	 * transaction. Returns the new account id, or 0 when an SQLException rolled the writes back;
	 * widgets are refreshed either way.
	 */
	public long createAccount(String name, String desc, double balance,
			double monthlyBudget, String currency, String defaultTranStatus, String excludeFromTotal) {

		long rowId = 0;

		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_NAME, name);
		initialValues.put(KEY_ACCT_DESCRIPTION, desc);
		initialValues.put(KEY_ACCT_START_BALANCE, balance);
		// create_date is the moment of insertion in milliseconds.
		initialValues.put(KEY_ACCT_CREATE_DATE, System.currentTimeMillis());
		initialValues.put(KEY_ACCT_CURRENCY, currency);
		// An empty status falls back to the uncleared resource string. A null defaultTranStatus
		// throws NullPointerException here, before any write.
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
			
			// The budget goes into the budget table with category_id 0, the marker that
			// fetchAllAccounts and fetchAccount read as monthly_budget. Amounts of 0 or less add
			// no row.
			if (monthlyBudget > 0) {
				mDb.execSQL("INSERT INTO budget(account_id, category_id, amount) " +
						"VALUES(" + rowId + ", 0, " + monthlyBudget + ")");		 
			}
			
			// New rows have a NULL position. Setting it to _id puts the account after the existing
			// ones in fetchAllAccounts, because autoincrement ids only grow.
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
	 * Inserts one budget row without a database transaction or a widget refresh, and returns the
	 * new id or -1 when insert fails. The currency column is read by fetchBudget(accountId,
	 * categoryId, currency) and by getAccountCurrencyList.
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
	 * Finds the other leg of a transfer by handing the row's title, date and amount to
	 * fetchXferTran, and returns that leg's _id, or 0 when there is none. rowId must name an
	 * existing row, because fetchTranObj returns null for an unknown id.
	 */
	public long getXferTranPairId(long rowId) { 
		Tran objTran = fetchTranObj(rowId);
		long tranId = 0;
		
		// For an ordinary entry, the whole title is taken as an account name. A match then needs
		// an account of that name holding the negated amount on the same date under the inward
		// transfer category, so most ordinary rows get 0.
		Cursor c = fetchXferTran(objTran.getPayee(), objTran.getTranDate(), objTran.getAmount());
		if (c != null) {
			if (c.getCount() > 0) {
				// fetchXferTran has already moved a non-empty cursor to its first row, so only the
				// first match is used.
				tranId = c.getLong(c.getColumnIndex("_id"));
			}	
			c.close();	
		}	
		
		return tranId;
	}
	
	/**
	 * Deletes an entry and the other leg of any transfer in one database transaction. Returns
	 * false on SQLException after rollback and true otherwise, refreshing widgets in both cases.
	 */
	public boolean deleteTran(long rowId) {

		long tranId = 0;
		
		mDb.beginTransaction();
		try {

				// Check if the tran is part of split; if it is then delete all
				// split tran as well
				Tran[] tranList = fetchTranObjBySplitId(rowId);
				// A split parent has split_id equal to its own _id, so this list includes the
				// parent as well as its parts. For a non-split row or a single split part the list
				// is empty, and only that row is removed.
				if(tranList.length > 0) {
					for(int x=0; x<tranList.length; x++) {					
						// The pair is looked up before the delete because getXferTranPairId reads
						// the row being removed.
						tranId = getXferTranPairId(tranList[x].getId());
						mDb.execSQL("delete FROM tran WHERE _id = " + tranList[x].getId());
						// When there is no pair, tranId is 0, which matches no row because
						// autoincrement ids start at 1.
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
	 * Performs the same deletions as deleteTran but without a database transaction or widget
	 * refresh, for a caller that already holds a transaction. An SQLException reaches the caller;
	 * otherwise true is returned.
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
	 * Removes an account together with its transactions, their repeat rows and its budgets in one
	 * database transaction, and returns false on SQLException after rollback. The other leg of
	 * each transfer lives in the other account and stays.
	 */
	public boolean deleteAccount(long rowId) {

		mDb.beginTransaction();
		try {

			// Repeat rows go first because their ids are read from tran.repeat_id, which is gone
			// once the tran rows are deleted.
			mDb.execSQL("delete FROM repeat WHERE _id IN " + "(SELECT repeat_id FROM tran WHERE account_id = " + rowId + ")");
			// Template rows carry the account's id too, so this account's recurring patterns are
			// removed here as well.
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
	 * Deletes one budget row in a database transaction and returns false on SQLException. Unlike
	 * the account and transaction writers, it does not refresh widgets.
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
	 * Totals expenses per category, rolling each sub-category into its parent: _id, category and
	 * color come from the parent whenever parent_id is non-zero. With accountId 0, every account
	 * in the given currency counts. Void, Template and transfer rows are left out, and both date
	 * bounds are inclusive. GROUP BY 2 groups on the second column, the rolled-up _id. Example:
	 * Lunch, a child of Food, with -10, and Food itself with -5, give one Food row with total -15.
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
				if(accountId != 0) {
					q += " AND a.account_id = " + accountId;
				} else {
					q += " AND a.account_id IN (SELECT _id FROM account WHERE currency = ?)";
					// String.valueOf turns a null currency into the text 'null', which matches an
					// account only if its currency holds that text.
					args = new String[] { String.valueOf(currency) };
				}	
				q += " AND b.type = '" + mCtx.getString(R.string.expense) + "' ";
				// Expense amounts are negative (fetchAllTrans treats withdrawals as amount < 0),
				// so ascending order lists the largest spending first.
				q += " AND a." + KEY_TRAN_DATE + " >= " + dateFrom + " AND a." + KEY_TRAN_DATE + " <= " + dateTo + "" +
				"  GROUP BY 2 ORDER BY total ASC";
		Cursor c = mDb.rawQuery(q, args);
		return c;
	}
	
	/**
	 * Income counterpart of fetchExpenseByCategory: the same roll-up into parent categories and
	 * the same account, status and date filters, restricted to income-type categories.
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
				// Income amounts are positive, so descending order puts the largest income first.
				q += " AND a." + KEY_TRAN_DATE + " >= " + dateFrom + " AND a." + KEY_TRAN_DATE + " <= " + dateTo + "" +
				"  GROUP BY 2 ORDER BY total DESC";
		Cursor c = mDb.rawQuery(q, args);
		return c;
	}	
	
	/**
	 * Lists expense totals for one category and its direct children, one row per actual
	 * category_id with no roll-up, so each sub-category of a rolled-up parent gets its own total.
	 * Food with the children Lunch and Dinner yields up to three rows.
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
				"  GROUP BY a.category_id ORDER BY total ASC";
		Cursor c = mDb.rawQuery(q, args);
		return c;
	}		


	/**
	 * Income version of fetchExpenseBySubCategory: totals for categoryId and its direct children,
	 * one row per category, largest first.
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
		if (accountId != 0)
			sql += " AND a.account_id = " + accountId;
		else
		{
			sql += " AND a.account_id IN (SELECT _id FROM account WHERE currency = ?)";
			// Here the currency is bound as given, without String.valueOf.
			args = new String[] { currency };
		}

		sql += " AND b.type = '" + mCtx.getString(R.string.income) + "' ";
		sql += " AND a.tran_date >= " + startDate + 
		    " AND a.tran_date <= " + endDate +
		    "  GROUP BY a.category_id ORDER BY total DESC";
		final Cursor cursor = mDb.rawQuery(sql, args);
 
		return cursor;
	}

	/**
	 * Totals expense rows per payee title within one category, optionally including its direct
	 * children, for one account or for every account in the currency. _id comes from one of the
	 * grouped rows, since SQLite returns a plain column in an aggregate from some row of each
	 * group.
	 */
	public Cursor fetchExpenseByPayee(final long accountId, final long startDate, final long endDate, final String currency, long categoryId, final boolean includeSubCats)
	{
		String sql = "SELECT a._id AS _id, SUM(amount) AS total, a.title AS payee, b.color AS color FROM tran a, category b WHERE a.category_id = b._id ";
		
		// includeSubCats widens the match to rows whose category has categoryId as its parent;
		// otherwise only that exact category counts.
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
		// GROUP BY a.title merges rows of the same payee even when they sit in different
		// sub-categories, and color then comes from one of them.
		sql += " AND a.tran_date >= " + startDate + 
		    " AND a.tran_date <= " + endDate +
		    "  GROUP BY a.title ORDER BY total ASC";
		
		return mDb.rawQuery(sql, args);
	}

	/**
	 * Income version of fetchExpenseByPayee, sorted with the largest total first.
	 */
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
	 * Builds the transaction list query from optional filters, where an empty string or 0 means no
	 * filter on that field. With categoryId 0 each split appears once: its parent row shows the
	 * sum of all parts and the other parts are hidden. With a category set, the individual parts
	 * of that category are listed with their own amounts.
	 */
	public Cursor fetchAllTrans(final long accountId, final long startDate, final long endDate, final long categoryId,
			final String currency, final String status, final String sort, final String tranType, final String keywords, final boolean includeSubCats, final String payee)
	{
		String sql = "SELECT a.*, b.name AS category_name, b.color, ";
		
		// For consolidated transaction of split transaction
		if (categoryId == 0)
		{
			// Example: parent 10 with amount -30 and part 11 with -20, both with split_id 10, show
			// as one row 10 with amount -50.
			sql += " CASE WHEN a.split_id = a._id THEN " +
				"(SELECT SUM(amount) FROM tran WHERE split_id = a._id) ELSE " +
				"a.amount END AS amount ";		
		}
		else
			sql += " a.amount ";

		sql += " FROM tran a, category b WHERE ";
		
		sql += " a.category_id = b._id" +
			   " AND a.tran_date >= "+ startDate + " AND a.tran_date <= " + endDate;

		// Keeps split parents and non-split rows (split_id 0 or NULL), and drops the remaining
		// parts of each split.
		if (categoryId == 0)
		{
			// For consolidated transaction in split transaction
			sql += " AND (a.split_id = a._id OR " +
				    "a.split_id = 0 OR " + "a.split_id IS NULL) ";
		}
		
		String[] args = null;
		// accountId 0 selects every account in the currency, including accounts excluded from
		// totals; the currency is a bound parameter.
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
		// A given status is matched exactly, with quotes doubled. An empty status lists cleared,
		// uncleared, reconciled and void rows, which leaves out Template rows.
		if (!status.equals(""))
			sql += " AND a.status = '" + status.replace("'", "''") + "' ";
		else
			sql += " AND a.status IN ('" + mCtx.getString(R.string.transaction_status_cleared) + "', '" +
			mCtx.getString(R.string.transaction_status_uncleared) + "', '" +		
			mCtx.getString(R.string.transaction_status_reconciled) + "', '" +
			mCtx.getString(R.string.transaction_status_void) + "') ";    
		
		// The type filter tests the row's own amount: the withdrawal string keeps negative
		// amounts, and any other non-empty value keeps zero and positive ones. For a split parent
		// this tests its own part, not the summed amount shown.
		if (!tranType.equals(""))
		{
			if (tranType.equals(mCtx.getString(R.string.withdrawal)))
				sql += " AND a.amount < 0 ";
			else
				sql += " AND a.amount >= 0 ";
		}
		
		// Keywords match anywhere in remarks or title; any % or _ typed by the user acts as a LIKE
		// wildcard.
		if (!keywords.equals(""))
			sql += " AND (a.remarks LIKE '%" + keywords.replace("'", "''") + "%' OR " +
			       "a.title LIKE '%" + keywords.replace("'", "''") + "%') ";
		
		// payee has to equal the title exactly.
		if (!payee.equals(""))
			sql += " AND a.title = '" + payee.replace("'", "''") + "' ";

		// Default sort by date
		if (sort.equals(""))
			sql += " ORDER BY a.tran_date ASC, " + "a._id ASC";
		else
			sql += Common.getSortSql(sort) + ", a._id ASC";
		
		// Whichever order is chosen, _id ASC breaks ties. The text from Common.getSortSql is
		// followed directly by ', a._id ASC', so it has to end in an ORDER BY term list.
		final Cursor cursor =  mDb.rawQuery(sql, args);
		
		return cursor;
	}
	
	/**
	 * Lists every part of one split, including the parent whose split_id is its own _id, with
	 * category name and color. Void parts are included, and the most negative amount comes first.
	 */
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
	 * Returns one running balance per day from startDate to endDate inclusive. The opening value
	 * is getBalance up to the day before startDate, and each day adds the amounts whose
	 * Common.getStartOfDay value equals that day. With accountId 0, accounts excluded from totals
	 * are skipped, as in getBalance.
	 */
	public double[] fetchBalance(final long accountId, final long startDate, final long endDate, final String categoryName, final String currency)
	{
		// Get transactions from start date to end date
		long dayBeforeStartDate = Common.getEndOfDay(Common.dateAdd(startDate, -1L));
		// The opening balance includes start balances plus every counted row up to
		// Common.getEndOfDay of the day before startDate.
		double dayBalance = getBalance(accountId, dayBeforeStartDate, currency);
		// currDate tracks the day whose rows are being summed; each pass of the loop below
		// advances it by Common.dateAdd.
		long currDate = Common.getStartOfDay(startDate);
		// Both ends count: a range from day 1 to day 3 gives three entries.
		long numDays = Common.wholeDaysBetween(startDate, endDate) + 1L;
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
			sql += " AND a.account_id IN (SELECT _id FROM account WHERE exclude_from_total = 'No' AND currency = ?)" ;
			args = new String[] { currency };
		}
		
		if (!categoryName.equals(""))
			sql += " AND b.name = '" + categoryName.replace("'", "''") + "' " ;
		
		// Rows must arrive in date order for the day-by-day walk below.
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
				 
				// Walks days and rows together: for each day it consumes the rows dated that day,
				// then records the running total. Example: an opening of 100, -20 on day 1 and +50
				// on day 3 give [80, 80, 130].
				while(dayIndex < numDays)
				{
					while(currDate == Common.getStartOfDay(cursor.getLong(cursor.getColumnIndex("tran_date"))))
					{
						dayBalance += cursor.getDouble(cursor.getColumnIndex("amount"));
						// At the last row the inner loop stops without moving. Later days compare
						// against that row's earlier day, so the row is never added twice.
						if (cursor.isLast()) 
							break;
						else
							cursor.moveToNext();
					}
				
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
	
	/**
	 * Lists every budget with its account and category names. The outer joins keep budgets whose
	 * account_id or category_id is 0, with NULL names. SQLite sorts NULL first, so account-level
	 * budgets with category_id 0 lead the list.
	 */
	public Cursor fetchAllBudgets()
	{
		return mDb.rawQuery("SELECT a.*, b.name AS account_name, c.name AS category_name" +
							" FROM budget a LEFT OUTER JOIN account b" +
							" ON a.account_id = b._id" +
							" LEFT OUTER JOIN category c" +
							" ON a.category_id = c._id" +
							" ORDER BY category_name ASC, account_name ASC", null);
	}
	
	/**
	 * Lists accounts in the order kept by the position column, which swapAccountPosition changes.
	 * monthly_budget is read from the account-level budget row, not from the account column of
	 * that name.
	 */
	public Cursor fetchAllAccounts()
	{
		String sql = "SELECT _id, name, description, start_balance, (SELECT amount FROM budget WHERE budget.account_id = account._id AND budget.category_id = 0) AS monthly_budget, " +
				"create_date, currency FROM account ORDER BY position ASC";			
		
		return mDb.rawQuery(sql, null);
	}

	/**
	 * Loads the account row positioned by fetchAccount into an Account, then closes the cursor.
	 */
	public Account fetchAccountObj(long id)
	{
		Cursor cursor = fetchAccount(id);
		Account objAcct = new Account();
		objAcct.load(cursor);
		cursor.close();
		return objAcct;
	}
	
	/**
	 * Fetches one account with its monthly budget taken from the budget row with category_id 0.
	 * The cursor is moved to its first row, and the caller must close it.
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

	/**
	 * Fetches one budget with its account and category names, positioned on the first row; the
	 * outer joins keep rows whose account or category id is 0.
	 */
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

	/**
	 * Finds the budget for an account and category pair in a currency. The currency is bound as a
	 * parameter, and the cursor is moved to its first row.
	 */
	public Cursor fetchBudget(final long accountId, final long categoryId, final String currency) throws SQLException
	{
		String sql = "SELECT * FROM budget WHERE account_id = " + accountId + " AND " +
		             "category_id = " + categoryId + " AND currency = ?";
		
		Cursor mCursor = mDb.rawQuery(sql, new String[] { currency });
		if (mCursor != null)
			mCursor.moveToFirst();
		
		return mCursor;
	}

	/**
	 * Fetches one transaction with its recurrence fields. The outer join leaves repeat,
	 * repeat_param and next_date NULL when repeat_id points at no repeat row.
	 */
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
	 * Finds the other leg of a transfer from one leg's title, date and amount. A title containing
	 * the transfer_from label marks an inward leg, so the match is an outward row; any other title
	 * is treated as an outward leg whose match is an inward row. The other account's name is the
	 * title with the label removed, resolved through getAccountIdByName, so it must equal the
	 * account's current name; updateAccount keeps this true by rewriting titles when an account is
	 * renamed.
	 */
	public Cursor fetchXferTran(String sourcePayee, long  tranDate, double amount)
	{
		String category = "";
		String accountName = "";
		
		// contains matches the label anywhere in the title, not only at its start.
		if (sourcePayee.contains(mCtx.getString(R.string.transfer_from)))
		{
			category = mCtx.getString(R.string.transfer_outward);
			// replace removes every occurrence of the label, and the result is then trimmed.
			accountName = sourcePayee.replace(mCtx.getString(R.string.transfer_from), "").trim();
		}
		else
		{
			category = mCtx.getString(R.string.transfer_inward);
			accountName = sourcePayee.replace(mCtx.getString(R.string.transfer_to), "").trim();
		}
		
		long categoryId = getCategoryIdByName(category);
		// An unknown name gives 0, and autoincrement ids never produce 0, so no row matches.
		long accountId = getAccountIdByName(accountName); 
		
		// The match must have exactly the same tran_date, the negated amount, the expected
		// transfer category and the named account. A leg titled with the transfer_to label and
		// Savings, amount -50, looks in Savings for an inward 50 on the same date.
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
		// The cursor is positioned only when it has rows; an empty cursor is returned as it is,
		// and the caller closes it.
		if (mCursor != null)
		{
			if (mCursor.getCount() > 0)
				mCursor.moveToFirst();
		}
			
		return mCursor;
	}
	
	/**
	 * Variant that takes the account to search directly instead of parsing a title. A negative
	 * amount selects the outward transfer category and any other amount the inward one, and the
	 * row must hold the negated amount on the same date. For example, -50 looks in
	 * transferAccountId for an outward-category row of 50.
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
	 * Loads one budget into a Budget object. When fetchBudget yields no cursor, the object is
	 * returned as constructed.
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
	 * Returns a Tran for every row whose split_id equals splitId, including a split parent itself,
	 * or an empty array when there are none.
	 */
	public Tran[] fetchTranObjBySplitId(long splitId)
	{
		// Only ids are read here; the full rows are loaded one by one through fetchTranObj after
		// this cursor is closed.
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
		for (int i=0; i<tranList.length; i++)
			tranList[i] = fetchTranObj(list.get(i));
		
		return tranList;
	}
	
	/**
	 * Loads one transaction row into a Tran and returns null when no row has that id. next_date
	 * and repeat_param are NULL for rows without a repeat, and Cursor.getLong gives 0 for them.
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
			// The category name comes from a second query, in plain form without the parent.
			objTran.setCategory(getCategoryById(objTran.getCategoryId()));
			objTran.setPayee(cursor.getString(cursor.getColumnIndex("title")));
			objTran.setRemarks(cursor.getString(cursor.getColumnIndex("remarks")));
			objTran.setStatus(cursor.getString(cursor.getColumnIndex("status")));
			objTran.setPhotoId(cursor.getString(cursor.getColumnIndex("photo_id")));
			objTran.setSplitId(cursor.getLong(cursor.getColumnIndex("split_id")));
			objTran.setNextDate(cursor.getLong(cursor.getColumnIndex("next_date")));
			objTran.setRepeatParam(cursor.getLong(cursor.getColumnIndex("repeat_param")));
			objTran.setTransferAccountId(cursor.getLong(cursor.getColumnIndex("transfer_account_id")));
		}
		if (cursor != null)
			cursor.close();
		
		return objTran;
	}
	
	/**
	 * Returns the first category_tag row with this exact name as a Payee, or null when the name is
	 * unknown.
	 */
	public Payee fetchPayeeObj(String name)
	{
		Payee objPayee = null;
		// Quotes are doubled so that a name like Joe's still matches.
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
	


	/**
	 * Sets one status on a row and on its split parts in one database transaction, returning false
	 * on SQLException after rollback. The other leg of a transfer keeps its status.
	 */
	public boolean updateTranStatus(long rowId, String status) {
		
		ContentValues args = new ContentValues();
		args.put("status", status);

        mDb.beginTransaction();
        boolean retVal = false;
		try{
			// The row's own update count is kept so it can be combined with the split parts' count
			// below.
			long update = mDb.update("tran", args, "_id=" + rowId, null);
			if (update > 0){
	    		//do nothing
			}
			
			// The return value is true when the row itself or any row with split_id equal to
			// rowId was updated.
			retVal = (mDb.update("tran", args, "split_id=" + rowId, null) > 0) || update > 0;

	        mDb.setTransactionSuccessful();
	         
        }catch (SQLException e) {
        	return false;
        }finally {
        	mDb.endTransaction();
        	Common.updateWidgets(mCtx);
        }

        return retVal;
	}
			
	/**
	 * Returns the account's position, or 0 when the account does not exist or its position is
	 * NULL.
	 */
	public long getAccountPosById(long accountId) {
    	long pos = 0;
    	String query = "SELECT position FROM account WHERE _id = " + accountId;
    	Cursor mCursor = mDb.rawQuery(query, null);
        
        if (mCursor != null) {
        	if (mCursor.getCount() > 0){
        		mCursor.moveToFirst();
        		pos = mCursor.getLong(mCursor.getColumnIndex("position"));
        	}
        	mCursor.close();
        }        
        
        return pos;
    }
			
	/**
	 * Exchanges the positions of two accounts so fetchAllAccounts lists them in swapped places.
	 * Example: a source at 2 and a target at 5 end with the source at 5 and the target at 2.
	 * Returns false on SQLException after rollback.
	 */
	public boolean swapAccountPosition(long srcAccountId, long targetAccountId) {
    	// The source position is read before the first UPDATE overwrites it.
    	long srcAcctPos = getAccountPosById(srcAccountId);
    	boolean retVal = true;
    	mDb.beginTransaction();
    	try {
    	
	    	// The target's position is copied through a subquery while it is still unchanged.
	    	mDb.execSQL("UPDATE account" + 
	    			" SET position = (SELECT position FROM account WHERE _id = " + targetAccountId + ")" + 
	    			" WHERE _id = " + srcAccountId);
	    	
	    	mDb.execSQL("UPDATE account" + 
	    			" SET position = " + srcAcctPos +
	    			" WHERE _id = " + targetAccountId);
	    	mDb.setTransactionSuccessful();
	         
        }catch (SQLException e) {
        	retVal = false;
        }finally {
        	mDb.endTransaction();
        	Common.updateWidgets(mCtx);
        }        
        return retVal;
    }
		
	/**
	 * Rewrites a transaction and its recurrence in one database transaction. templateId is a
	 * repeat row id: it is matched against repeat._id and stored as repeat_id. A frequency of 0
	 * removes the recurrence. A non-zero frequency replaces the Template row with a fresh copy of
	 * the edited values and either repoints the existing repeat row or creates one. Returns false
	 * on SQLException.
	 */
	public boolean updateTran(long accountId, long rowId, String title, double amount,
			String desc, long categoryId, long tranDate, String status, long templateId, long frequency, long param, long nextDate, String photoId, long transferAccountId) {    	
        ContentValues args = new ContentValues();
        args.put("account_id", accountId);
        args.put("title", title);
        args.put("amount", amount);
        args.put("tran_date", tranDate);
        args.put("remarks", desc);         
        args.put("category_id", categoryId);
        args.put("status", status);
        // transferAccountId is written only to the payee tag; the tran row's transfer_account_id
        // is not in args and keeps its value.
        args.put("photo_id", photoId);         

        // The payee is read before the database transaction begins. Its insert or update follows
        // the same rule as createTranWithoutTran, where a new amount becomes amount only after it
        // matches last_amount.
        Payee objPayee = fetchPayeeObj(title);
        String catOp = "";
        if (objPayee == null)
        	catOp = "insert";
        else
        	catOp = "update";
        
    	mDb.beginTransaction();
    	try {
			if (catOp == "insert") {
				mDb.execSQL("INSERT INTO category_tag (" + 
						"category_id, name, " + 
						"amount, last_amount, " + 
						"transfer_account_id) VALUES (" + 
						categoryId + ", '"+ title.replace("'", "''") + "',0," + amount + "," + transferAccountId + ")");				
        	}else if (catOp.equals("update")) {				
				
				if (amount == objPayee.getLastAmount())
					objPayee.setAmount(amount);
				else
					objPayee.setLastAmount(amount);

				mDb.execSQL("UPDATE category_tag" + 
						" SET " +
						"category_id = " + categoryId + ", " +
						"amount = " + objPayee.getAmount() + ", " +
						"last_amount = " + objPayee.getLastAmount() + ", " +
						"transfer_account_id = " + transferAccountId +
						" WHERE name = '" + title.replace("'", "''") + "'");
					
			}
			
        	ContentValues templateArgs = new ContentValues();
        	
        	// Ending a recurrence: the Template row is found through repeat.tran_id, so it has to
        	// be deleted before the repeat row it is read from.
        	if(frequency == 0){ // no frequency
				
        		//delete the template		
        		mDb.execSQL("DELETE FROM tran WHERE _id = " + 
						"(SELECT tran_id FROM repeat" + 
						" WHERE _id = " + templateId + ")");
        		
        		//delete the rule in repeat table
        		mDb.execSQL("DELETE FROM repeat" + 
        				" WHERE _id = " + templateId);
        		
        		//detach the transactions from the deleted rule
        		mDb.execSQL("UPDATE tran" + 
        				" SET repeat_id = 0 WHERE " + 
        				"repeat_id = " + templateId);
        		
        		// templateId becomes 0 so the edited row is stored with repeat_id 0.
        		templateId = 0;
        		
        	}else{
        		templateArgs.put("repeat", frequency);
        		templateArgs.put("repeat_param", param);
        		templateArgs.put("next_date", nextDate);
        		//insert template tran in tran table
        		args.put("status", "Template");

        		// The new Template row copies args, which at this point carry every edited field
        		// and status Template but no repeat_id.
        		long returnVal = mDb.insert("tran", null, args);
				
        		// An existing rule keeps its repeat id: the old Template row is deleted and the
        		// repeat row is pointed at the new one, with the new frequency, parameter and next
        		// date.
        		if (templateId != 0){
        			String query = "DELETE FROM tran" + 
        			" WHERE _id = (SELECT " + 
        			"tran_id FROM repeat" + 
        			" WHERE _id = " + templateId + ")";        		
        			mDb.execSQL(query);

        			//update repeat table
        			templateArgs.put("tran_id", returnVal);
        			if (mDb.update("repeat", templateArgs, "_id=" + templateId, null) > 0){
        				
        			}
        		}else{
        			//insert repeat table
        			templateArgs.put("tran_id", returnVal);		
        			// A new rule takes the new repeat row's id as templateId.
        			templateId = mDb.insert("repeat", null, templateArgs);			
        		}
        	}                		
        	
        	//assign repeat id to main tran
        	args.put("repeat_id", templateId);        		       	
        	//update main tran with original status
        	args.put("status", status);
        	// Returns whether the edited row changed. The writes above still commit when it did
        	// not, for example when rowId is unknown.
        	boolean retVal = mDb.update("tran", args, "_id=" + rowId, null) > 0;

	        mDb.setTransactionSuccessful();
	        
			return retVal;
	         
        }catch (SQLException e) {        	
        	return false;
        }finally {
        	mDb.endTransaction();
        	Common.updateWidgets(mCtx);
        }

    }			

    /**
     * Applies a split's shared fields (title, date, status, photo) to every row whose split_id is
     * rowId, parent included, and ties the payee title to the split category. Returns whether any
     * row changed, or false on SQLException.
     */
    public boolean updateSplitTran(long rowId, String currTitle, String remarks, long tranDate, String status, String photoId) {

        ContentValues args = new ContentValues();
        args.put("title", currTitle);
        args.put("tran_date", tranDate);
        args.put("status", status);
        args.put("photo_id", photoId);

        // The split category is resolved by its resource name; upgrade step 23 adds it.
        long categoryId = getCategoryIdByName(mCtx.getString(R.string.split_category_ellipsis));        
        
        // getCategoryByTag returns 0 for an unknown tag, which leads to an insert below.
        long currCatByTag = getCategoryByTag(currTitle);
        
        String catOp = "";
        
        // catOp none leaves unchanged a tag that already points at the split category.
        if (currCatByTag == 0)
        	catOp = "insert";
        else if (currCatByTag == categoryId)
        	catOp = "none";	//its already Split category
        else
        	catOp = "update";
        
    	mDb.beginTransaction();
    	try {
			if (catOp == "insert") {			
				mDb.execSQL("INSERT INTO category_tag" + 
						" (category_id" + 
						", name)" + 
						" VALUES(" + categoryId + ", '"+ currTitle.replace("'", "''") + "')");				
			}else if (catOp.equals("update")) {
				mDb.execSQL("UPDATE category_tag" + 
						" SET category_id = " + categoryId +
						" WHERE name = '"+ currTitle.replace("'", "''") + "'");
			}
						
			// Updates every row of the split, including the parent, since its split_id equals its
			// own _id.
			boolean retVal = mDb.update("tran", args, "split_id=" + rowId, null) > 0;
			
	        mDb.setTransactionSuccessful();
	         
			return retVal;
        }catch (SQLException e) {
        	return false;
        }finally {
        	mDb.endTransaction();
        	Common.updateWidgets(mCtx);
        }

    }	
    
    /**
     * Changes the amount, category and remarks of one split part in a database transaction;
     * returns whether the row changed, or false on SQLException.
     */
    public boolean updateSplit(long rowId, long categoryId, double amount, String remarks) {    	
        ContentValues args = new ContentValues();
        args.put("amount", amount);
        args.put("category_id", categoryId);
        args.put("remarks", remarks);        
        
    	mDb.beginTransaction();
    	try {
	    	boolean retVal = mDb.update("tran", args, "_id=" + rowId, null) > 0;

	        mDb.setTransactionSuccessful();
	         
	        return retVal;
         
        }catch (SQLException e) {
        	return false;
        }finally {
        	mDb.endTransaction();
        	Common.updateWidgets(mCtx);
        }
        
    }		

    /**
     * Deletes one split part and the other leg of any transfer it belongs to, and returns the
     * split id the remaining parts now share. When the parent itself is deleted, another part is
     * promoted and every part is repointed to it, so the new parent's split_id equals its own _id.
     * Example: parts 10 (parent), 11 and 12 with split_id 10; deleting 10 makes 11 and 12 carry 11
     * and returns 11.
     */
    public long deleteSplit(long tranId, long splitId) {
    	long nextSplitId = splitId;
    	// The pair is found before any delete, because the lookup reads the row.
    	long pairedTranId = getXferTranPairId(tranId);
    	
    	if(tranId == splitId){
    		
    		// This is 0 when the parent has no other part, and the method then returns 0.
    		nextSplitId = getNextSplitId(splitId);
    		
        	mDb.beginTransaction();
        	try {
        		// The repointing runs before the deletes, inside the same database transaction, so
        		// the parts never refer to a missing parent once committed.
        		mDb.execSQL("UPDATE tran" +
        				" SET split_id = " + nextSplitId +
        				" WHERE split_id = " + splitId);
        		
        		mDb.execSQL("delete FROM tran WHERE _id = " + tranId);
        		mDb.execSQL("delete FROM tran WHERE _id = " + pairedTranId);

            	mDb.setTransactionSuccessful();
	         
	        }catch (SQLException e) {
	        	// On SQLException the writes roll back, but the computed nextSplitId is still
	        	// returned.
	        	return nextSplitId;
	        }finally {
	        	mDb.endTransaction();
	        	Common.updateWidgets(mCtx);
	        }
    	}else{
        	mDb.beginTransaction();
        	try {
        		mDb.execSQL("delete FROM tran WHERE _id = " + tranId);
        		mDb.execSQL("delete FROM tran WHERE _id = " + pairedTranId);

            	mDb.setTransactionSuccessful();
	         
	        }catch (SQLException e) {
	        	return nextSplitId;
	        }finally {
	        	mDb.endTransaction();
	        	Common.updateWidgets(mCtx);
	        }        		
    	}
    	
    	return nextSplitId;
    }
    
    /**
     * Unpacks an Account object into the field-based overload.
     */
    public boolean updateAccount(Account objAcct){
    	
		return updateAccount(objAcct.getId(), objAcct.getName(), 
    			objAcct.getDescription(), objAcct.getStartBalance(), objAcct.getMonthlyBudget(),
    			objAcct.getCurrency(), objAcct.getDefaultTranStatus(), 
    			objAcct.getExcludeFromTotal());
    }

    /**
     * Updates an account, replaces its account-level budget and renames transfer titles that
     * mention its old name, all in one database transaction. Returns true only when the account
     * row itself changed, and false on SQLException after rollback.
     */
    public boolean updateAccount(long rowId, String name, 
    		String desc, double startBalance, double monthlyBudget,
			String currency, String defaultTranStatus, String excludeFromTotal) {
    	
    	// The old name is read first because the title rewrite below needs it.
    	String oldAccountName = getAccountNameById(rowId);

        ContentValues args = new ContentValues();
        args.put("name", name);
        args.put("description", desc);
        args.put("start_balance", startBalance);
        // create_date is overwritten with the current time on every update.
        args.put("create_date", System.currentTimeMillis());
        args.put("currency", currency);
        args.put("default_tran_status", defaultTranStatus);
        args.put("exclude_from_total", excludeFromTotal);
        
    	boolean retVal = false;    	
    	mDb.beginTransaction();
    	// The account-level budget is deleted and re-added, so a monthlyBudget of 0 or less leaves
    	// the account without one.
    	try {	
	    	//update budget
	    	//delete the account level budget
	    	mDb.execSQL("DELETE FROM budget" + 
	    			" WHERE category_id = 0 AND " + 
	    			"account_id = " + rowId);
	    	
	    	//only then insert account level budget amount
	    	if(monthlyBudget > 0)
	    		mDb.execSQL("INSERT INTO budget" + 
				"(account_id" + 
				", category_id" + 
				", amount)" + 
				" VALUES(" + rowId + ", 0, " + monthlyBudget + ")");
			
	    	//update transfer tran titles
	    	String xferTo = mCtx.getString(R.string.transfer_to) + " ";
	    	String xferFrom = mCtx.getString(R.string.transfer_from) + " ";
	    	// Titles of both transfer legs are rewritten so fetchXferTran keeps finding this
	    	// account. With the old name Savings and the new name Reserve, a title made of the
	    	// transfer_to label plus Savings becomes the label plus Reserve, and likewise for
	    	// transfer_from. Only rows in the two transfer categories change, and the names travel
	    	// as bound arguments.
	    	mDb.execSQL("UPDATE tran" + 
	    			" SET title" + 
	    			" = CASE WHEN title = ? THEN ? ELSE ? END" +
	    			" WHERE title IN (?, ?)" +
	    			" AND category_id IN (" +
	    			getCategoryIdByName(mCtx.getString(R.string.transfer_inward)) + 
	    			"," + 
	    			getCategoryIdByName(mCtx.getString(R.string.transfer_outward)) + 
	    	")", new Object[] { xferTo + oldAccountName, xferTo + name, xferFrom + name,
	    			xferTo + oldAccountName, xferFrom + oldAccountName });
    		
    		if (mDb.update("account", args, "_id=" + rowId, null) > 0)
    			retVal = true;
    		
    		mDb.setTransactionSuccessful();
	         
        }catch (SQLException e) {
        	return false;
        }finally {        	
        	mDb.endTransaction();
        	Common.updateWidgets(mCtx);
        }
        return retVal;
    }
    
    /**
     * Rewrites every field of one budget row in a database transaction. Returns whether the row
     * changed, or false on SQLException, and does not refresh widgets.
     */
    public boolean updateBudget(long rowId, long accountId, long categoryId, 
    		double monthlyBudget, String currency) {    	
        ContentValues args = new ContentValues();
        args.put("account_id", accountId);
        args.put("category_id", categoryId);
        args.put("amount", monthlyBudget);
        args.put("currency", currency);
        
    	boolean retVal = false;    	
    	mDb.beginTransaction();
    	try {	    		
    		if (mDb.update("budget", args, "_id=" + rowId, null) > 0)
    			retVal = true;
    		
    		mDb.setTransactionSuccessful();
	         
        }catch (SQLException e) {
        	return false;
        }finally {
        	mDb.endTransaction();
        }

        return retVal;
    }
    
    /**
     * Sums start_balance of one account, or of every account in the currency that is not excluded
     * from totals. SUM over no rows is NULL, which getDouble reads as 0.
     */
    public double getStartBalance(long accountId, String currency) throws SQLException {
    	double startBalance = 0;
    	String query =
    			"SELECT SUM(start_balance) AS total " + 
    			"FROM account" + 
    			" WHERE ";
		
		if (accountId != 0)
			query += " _id = " + accountId;
		else
			query += " exclude_from_total = 'No' AND currency = ?";

        // The currency is bound only when accountId is 0, matching the single ? in that branch.
        Cursor mCursor = mDb.rawQuery(query, accountId != 0 ? null : new String[] { currency });

        if (mCursor != null) {
        	mCursor.moveToFirst();
        	startBalance = mCursor.getDouble(mCursor.getColumnIndex("total"));
        	mCursor.close();
        }

        return startBalance;
    } 
    
    /**
     * Adds the start balance to the amounts of cleared, uncleared and reconciled rows, which
     * leaves out void and Template rows. Example: a start of 100 with rows of -20 and +5 gives 85.
     */
    public double getBalance(long accountId, long selectedDate, String currency) {
    	double balance = 0;

    	String query =
    			"SELECT SUM(amount) AS total " + 
    			"FROM tran" + 
    			" WHERE ";

    	query += "status IN ('" + mCtx.getString(R.string.transaction_status_cleared) + "', '" +
    			mCtx.getString(R.string.transaction_status_uncleared) + "', '" + 
    			mCtx.getString(R.string.transaction_status_reconciled) + "') ";

    	// A selectedDate of 0 adds no upper limit; otherwise only rows dated up to
    	// Common.getEndOfDay(selectedDate) count.
    	if(selectedDate != 0)
    		query += " AND tran_date <= " + Common.getEndOfDay(selectedDate);

   		// With accountId 0, accounts excluded from totals are skipped and the currency is bound as
   		// a parameter.
   		if (accountId != 0)
			query += " AND account_id = " + accountId;
		else
			query += " AND account_id IN (SELECT _id FROM account WHERE exclude_from_total = 'No' AND currency = ?)";
        	
		Cursor mCursor = mDb.rawQuery(query, accountId != 0 ? null : new String[] { currency });

        if (mCursor != null) {
        	mCursor.moveToFirst();
        	balance = mCursor.getDouble(mCursor.getColumnIndex("total"));
        	mCursor.close();
        }        		
    	
    	// getStartBalance applies the same account and currency rule, so both parts cover the same
    	// accounts.
    	return getStartBalance(accountId, currency) + balance;
    }
    
    
    /**
     * Works like getBalance but counts only cleared and reconciled rows. selectedDate is always
     * used as a limit, even when it is 0.
     */
    public double getPostedBalance(long accountId, long selectedDate, String currency) {
    	double balance = 0;
    	String query =
				"SELECT SUM(amount) AS total " + 
				"FROM tran" + 
				" WHERE ";

    	query += "status IN ('" + mCtx.getString(R.string.transaction_status_cleared) + "', '" +
    			mCtx.getString(R.string.transaction_status_reconciled) + "') ";

        query += "AND tran_date <= " + Common.getEndOfDay(selectedDate);

        if (accountId != 0)
			query += " AND account_id = " + accountId;
		else
			query += " AND account_id IN (SELECT _id FROM account WHERE exclude_from_total = 'No' AND currency = ?)";
		
		Cursor mCursor = mDb.rawQuery(query, accountId != 0 ? null : new String[] { currency });

        if (mCursor != null) {
        	mCursor.moveToFirst();
        	balance = mCursor.getDouble(mCursor.getColumnIndex("total"));
        	mCursor.close();
        }        		
    	
    	return getStartBalance(accountId, currency) + balance;
    }    
    
    /**
     * Balance just after entry tranId on selectedDate, with start balances added. Example: rows 7
     * (-10), 9 (-5) and 12 (+20) on the selected day with tranId 9 contribute -15, and row 12 is
     * left out.
     */
    public double getBalanceAtTran(long accountId, long tranId, long selectedDate, String currency) {
    	double balance = 0;
    	// previousDate comes from Common.dateAdd with -1 applied to
    	// Common.getEndOfDay(selectedDate); its own end of day bounds the earlier-days part.
    	long previousDate = Common.dateAdd(Common.getEndOfDay(selectedDate), -1L);    	
		
		String query =
				"SELECT SUM(amount) AS total " + 
				"FROM tran" + 
				" WHERE ";
		
		query += "status IN ('" + mCtx.getString(R.string.transaction_status_cleared) + "', '" +
    			mCtx.getString(R.string.transaction_status_uncleared) + "', '" + 
    			mCtx.getString(R.string.transaction_status_reconciled) + "') ";

        // A row counts if it falls on an earlier day, or on the same day with an _id no greater
        // than tranId.
        query += "AND (tran_date <= " + Common.getEndOfDay(previousDate);
        
        // The OR also admits earlier-day rows with _id up to tranId, which the first part already
        // covers. A WHERE counts each row once, so nothing is added twice.
        query += " OR (tran_date <= " + Common.getEndOfDay(selectedDate) + " AND " +
        		"_id <= " + tranId + "))";

        if (accountId != 0)
			query += " AND account_id = " + accountId;
		else
			query += " AND account_id IN (SELECT _id FROM account WHERE exclude_from_total = 'No' AND currency = ?)";

        Cursor mCursor = mDb.rawQuery(query, accountId != 0 ? null : new String[] { currency });

        if (mCursor != null) {
        	mCursor.moveToFirst();
        	balance = mCursor.getDouble(mCursor.getColumnIndex("total"));
        	mCursor.close();
        }
        
        return getStartBalance(accountId, currency) + balance;
    }        
    
    /**
     * Sums expense-type rows of a category and its direct children, or of all categories when
     * categoryId is 0, leaving out the transfer categories. accountId 0 covers every account in
     * the currency, including excluded ones. The result is normally negative because expense rows
     * carry negative amounts.
     */
    public double getTotalExpense(long accountId, long categoryId, long startDate, long endDate, String currency) {
    	double balance = 0;
    	String query =
				"SELECT SUM(amount) AS total " + 
				"FROM tran a, category b " + 
				"WHERE a.category_id = b._id" + 
				" AND b._id NOT IN (" +
				Common.INWARD_TRANSFER_CATEGORY_ID + "," +
				Common.OUTWARD_TRANSFER_CATEGORY_ID + 
		") ";

    	query += "AND a.status IN ('" + mCtx.getString(R.string.transaction_status_cleared) + "', '" +
    			mCtx.getString(R.string.transaction_status_uncleared) + "', '" + 
    			mCtx.getString(R.string.transaction_status_reconciled) + "') ";

        query += "AND tran_date <= " + Common.getEndOfDay(endDate);

        query += " AND tran_date >= " + Common.getStartOfDay(startDate);
    	
    	if (accountId != 0)
			query += " AND a.account_id = " + accountId;
		else
			query += " AND a.account_id IN (SELECT _id FROM account WHERE currency = ?)";
		
		// A non-zero categoryId includes only its direct children, since parent_id links one
		// level.
		if (categoryId != 0)
			query += " AND (b._id = " + categoryId +
			" OR b.parent_id = " + categoryId + ")";
		
		query += " AND b.type = '" + mCtx.getString(R.string.expense) + "' ";
		
		Cursor mCursor = mDb.rawQuery(query, accountId != 0 ? null : new String[] { currency });

        if (mCursor != null) {
        	mCursor.moveToFirst();
        	balance = mCursor.getDouble(mCursor.getColumnIndex("total"));
        	mCursor.close();
        }

        return balance;
    }

    /**
     * Sums every budget row regardless of account, category or currency; returns 0 when there are
     * none.
     */
    public double getTotalBudget() {
    	double balance = 0;
    	String query =
				"SELECT SUM(amount) AS total " + 
				"FROM budget";

		Cursor mCursor = mDb.rawQuery(query, null);

        if (mCursor != null) {
        	mCursor.moveToFirst();
        	balance = mCursor.getDouble(mCursor.getColumnIndex("total"));
        	mCursor.close();
        }

        return balance;
    }
    
    /**
     * Sums amounts with optional filters, where 0 turns a filter off. categoryId matches that
     * exact category and not its children, and the date bounds are used as passed.
     */
    public double getTotal(long accountId, long startDate, long endDate, long categoryId, String currency) {
    	String query =
    			"SELECT SUM(amount) AS total " + 
    			"FROM tran" + 
    			" WHERE ";

    	query += "status IN ('" + mCtx.getString(R.string.transaction_status_cleared) + "', '" +
    			mCtx.getString(R.string.transaction_status_uncleared) + "', '" + 
    			mCtx.getString(R.string.transaction_status_reconciled) + "')";
        
    	if (accountId != 0)
			query += " AND account_id = " + accountId;
		else
			query += " AND account_id IN (SELECT _id FROM account WHERE currency = ?)";
        	
    	if (categoryId != 0)
        	query += " AND category_id = " + categoryId;

    	if (startDate != 0)
        	query += " AND tran_date >= " + startDate;

     	if(endDate != 0)
        	query += " AND tran_date <= " + endDate;
        	
        double balance = 0;

        Cursor mCursor = mDb.rawQuery(query, accountId != 0 ? null : new String[] { currency });

        if (mCursor != null) {
        	mCursor.moveToFirst();
        	balance = mCursor.getDouble(mCursor.getColumnIndex("total"));
        	mCursor.close();
        }

        return balance;
    }
    
    /**
     * Earliest tran_date of the counted rows, ignoring NULL and 0 dates. Returns 0 when there is
     * none, since MIN over no rows is NULL.
     */
    public long getFirstTranDate(long accountId, String currency) {
    	String query = "SELECT MIN(tran_date) AS " + "first_tran_date " + 
    			"FROM tran" + 
    			" WHERE tran_date IS NOT NULL AND tran_date > 0 AND " +
    			"status IN ('" + mCtx.getString(R.string.transaction_status_cleared) + "', '" +
    			mCtx.getString(R.string.transaction_status_uncleared) + "', '" + 
    			mCtx.getString(R.string.transaction_status_reconciled) + "') ";
    	
    	// accountId 0 covers every account in the currency, including excluded ones.
    	if(accountId != 0)
    		query += " AND account_id = " + accountId;
    	else
    		query += " AND account_id IN (SELECT _id FROM account WHERE currency = ?)";
    	
    	long firstTranDate = 0;

        Cursor mCursor = mDb.rawQuery(query, accountId != 0 ? null : new String[] { currency });

        if (mCursor != null) {
        	mCursor.moveToFirst();        	
        	firstTranDate = mCursor.getLong(mCursor.getColumnIndex("first_tran_date"));
        	mCursor.close();
        }

        return firstTranDate;
    }    
    
    /**
     * Latest tran_date of the counted rows, or 0 when there is none.
     */
    public long getLastTranDate(long accountId, String currency) {
    	String query = "SELECT MAX(tran_date) AS " + "last_tran_date " + 
    			"FROM tran" + 
    			" WHERE ";
    			
    	query += "status IN ('" + mCtx.getString(R.string.transaction_status_cleared) + "', '" +
    			mCtx.getString(R.string.transaction_status_uncleared) + "', '" + 
    			mCtx.getString(R.string.transaction_status_reconciled) + "') ";
    	
    	if(accountId != 0)
    		query += " AND account_id = " + accountId;
    	else
    		query += " AND account_id IN (SELECT _id FROM account WHERE currency = ?)";
    	
    	long lastTranDate = 0;

        Cursor mCursor = mDb.rawQuery(query, accountId != 0 ? null : new String[] { currency });

        if (mCursor != null) {
        	mCursor.moveToFirst();        	
        	lastTranDate = mCursor.getLong(mCursor.getColumnIndex("last_tran_date"));
        	mCursor.close();
        }

        return lastTranDate;
    }       

    /*
	 * Overall balance of all accounts
	 */
    public double getTotalBalance(long endDate) {
        // Adds the counted rows of every account not marked 'Yes' for exclusion, summing all
        // currencies together, to getTotalStartBalance. endDate 0 means no limit; otherwise it is
        // compared with tran_date as passed.
        double balance = 0.00;

        // Rows with a NULL or 0 account_id are left out.
        String query = "SELECT SUM(amount) AS total FROM tran"
                + " WHERE account_id IS NOT NULL AND account_id <> 0"
                + " AND account_id NOT IN (SELECT _id FROM account WHERE exclude_from_total = 'Yes')"
                + " AND status IN ('" + mCtx.getString(R.string.transaction_status_cleared) + "', '" + mCtx.getString(R.string.transaction_status_uncleared) + "', '" + mCtx.getString(R.string.transaction_status_reconciled) + "') ";

        if(endDate != 0){
            query += " AND tran_date <= " + endDate;
        }

        Cursor mCursor = mDb.rawQuery(query, null);

        if (mCursor != null) {
            mCursor.moveToFirst();

            balance = mCursor.getDouble(mCursor
                    .getColumnIndex("total"));

            mCursor.close();
        }

        balance += getTotalStartBalance();

        return balance;
    }

    /**
     * Sums the start balances of accounts whose exclude_from_total is 'No', across all currencies.
     */
    public double getTotalStartBalance() throws SQLException {
        double startBalance = 0.00;

        Cursor mCursor = mDb.rawQuery("SELECT SUM(start_balance) AS total FROM account"
                + " WHERE exclude_from_total = 'No'", null);

        if (mCursor != null) {
            mCursor.moveToFirst();

            startBalance = mCursor.getDouble(mCursor
                    .getColumnIndex("total"));

            mCursor.close();
        }

        return startBalance;
    }

    /*
	 * For tags/labels autocomplete
	 */
    public String[] getAutoCompleteList() {
        // Distinct payee names in alphabetical order. The loop reads exactly getCount rows, so an
        // empty table gives an empty array.
        Cursor mCursor = mDb.rawQuery("SELECT DISTINCT name"
                + " FROM category_tag"
                + " ORDER BY name ASC", null);

        String[] tags = null;
        ArrayList<String> list = new ArrayList<String>();

        if (mCursor != null) {
            mCursor.moveToFirst();

            for (int i = 0; i < mCursor.getCount(); i++) {
                list.add(mCursor.getString(mCursor
                        .getColumnIndex("name")));

                if (!mCursor.isLast())
                    mCursor.moveToNext();
            }

            mCursor.close();
        }

        tags = new String[list.size()];

        for (int i = 0; i < tags.length; i++) {
            tags[i] = list.get(i);
        }

        return tags;
    }

    /*
	 * Category for spinner
	 */
    public String[] getCategoryList() {
        // Plain category names sorted by name, with the others resource string appended as a final
        // entry.
        Cursor mCursor = mDb.rawQuery("SELECT name"
                + " FROM category"
                + " ORDER BY name ASC", null);

        String[] categories = null;
        ArrayList<String> list = new ArrayList<String>();

        if (mCursor != null) {
            mCursor.moveToFirst();

            list.add(mCursor.getString(mCursor
                    .getColumnIndex("name")));

            while (!mCursor.isLast()) {
                mCursor.moveToNext();

                list.add(mCursor.getString(mCursor
                        .getColumnIndex("name")));
            }

            mCursor.close();
        }

        categories = new String[list.size() + 1];

        for (int i = 0; i < categories.length - 1; i++) {
            categories[i] = list.get(i);
        }

        categories[categories.length - 1] = mCtx
                .getString(R.string.others);

        return categories;
    }

    /*
	 * Full category name for spinner
	 */
    public String[] getCategorySpinnerList() {
        // Category names for selection, excluding the four system categories. Each sub-category is
        // written as Parent:Child, as in Food:Lunch, and the list is sorted by that full name; the
        // others string is appended after the sorted names.
        Cursor mCursor = mDb
                .rawQuery(
                        "SELECT CASE WHEN a.parent_id = 0 THEN a.name ELSE (SELECT name FROM "
                                + "category"
                                + " WHERE _id = a.parent_id) || ':' || a.name END AS category_name"
                                + " FROM category a"
                                + " WHERE a.name"
                                + " NOT IN ('" + mCtx.getString(R.string.others) + "','" + mCtx.getString(R.string.transfer_inward) + "','" + mCtx.getString(R.string.split_category_ellipsis)
                                + "','" + mCtx.getString(R.string.transfer_outward) + "')"
                                + " ORDER BY category_name ASC", null);

        String[] categories = null;
        ArrayList<String> list = new ArrayList<String>();

        if (mCursor != null) {
            mCursor.moveToFirst();

            String category = mCursor.getString(mCursor
                    .getColumnIndex("category_name")); // alias in the SQL

            list.add(category);

            while (!mCursor.isLast()) {
                mCursor.moveToNext();

                category = mCursor.getString(mCursor
                        .getColumnIndex("category_name"));
                list.add(category);
            }

            mCursor.close();
        }

        categories = new String[list.size() + 1];

        for (int i = 0; i < categories.length - 1; i++) {
            categories[i] = list.get(i);
        }

        categories[categories.length - 1] = mCtx
                .getString(R.string.others);

        return categories;
    }

    /*
	 * Sub category name for spinner
	 */
    public String[] getSubCategoryList(long categoryId) {
        // Direct children of categoryId by plain name, sorted and without the system categories.
        Cursor mCursor = mDb.rawQuery("SELECT name"
                + " FROM category"
                + " WHERE parent_id = " + categoryId
                + " AND name NOT IN ('" + mCtx.getString(R.string.others) + "','" + mCtx.getString(R.string.transfer_inward) + "','" + mCtx.getString(R.string.split_category_ellipsis)
                + "','" + mCtx.getString(R.string.transfer_outward) + "')"
                + " ORDER BY name ASC", null);

        String[] categories = null;
        ArrayList<String> list = new ArrayList<String>();

        // An empty result is closed at once and gives an empty array.
        if (mCursor != null && mCursor.getCount() == 0) {
            mCursor.close();
        } else if (mCursor != null) {
            mCursor.moveToFirst();

            list.add(mCursor.getString(mCursor
                    .getColumnIndex("name")));

            while (!mCursor.isLast()) {
                mCursor.moveToNext();

                list.add(mCursor.getString(mCursor
                        .getColumnIndex("name")));
            }

            mCursor.close();
        }

        categories = new String[list.size()];

        for (int i = 0; i < categories.length; i++) {
            categories[i] = list.get(i);
        }

        return categories;
    }

    /*
     * To add the new option
     */
    public String[] getCategorySpinnerListWithNew() {
        // Appends two bracketed entries after the category list, transfer first and then
        // new-category, so they occupy the last two indexes.
        String[] categories = null;

        String[] spinnerList = getCategorySpinnerList();

        categories = new String[spinnerList.length + 2];

        for (int i = 0; i < categories.length - 2; i++) {
            categories[i] = spinnerList[i];
        }

        categories[categories.length - 2] = "[" + mCtx.getString(R.string.transfer_ellipsis) + "]";
        categories[categories.length - 1] = "[" + mCtx.getString(R.string.new_category_ellipsis) + "]";

        return categories;
    }

    /*
	 * To add the new option and split option
	 */
    public String[] getCategorySpinnerListWithNewAndSplit() {
        // Appends outward, inward, split and a bracketed new-category entry after the list, in its
        // last four indexes.
        String[] categories = null;

        String[] spinnerList = getCategorySpinnerList();

        categories = new String[spinnerList.length + 4];

        for (int i = 0; i < categories.length - 4; i++) {
            categories[i] = spinnerList[i];
        }

        categories[categories.length - 4] = mCtx
                .getString(R.string.transfer_outward);
        categories[categories.length - 3] = mCtx
                .getString(R.string.transfer_inward);
        categories[categories.length - 2] = mCtx
                .getString(R.string.split_category_ellipsis);
        categories[categories.length - 1] = "[" + mCtx.getString(R.string.new_category_ellipsis) + "]";

        return categories;
    }

    /*
	 * To add the transfer options and new option, without split option
	 */
    public String[] getCategorySpinnerListWithoutSplit() {
        // Like the split variant but with three extras: outward, inward and the bracketed
        // new-category entry.
        String[] categories = null;

        String[] spinnerList = getCategorySpinnerList();

        categories = new String[spinnerList.length + 3];

        for (int i = 0; i < categories.length - 3; i++) {
            categories[i] = spinnerList[i];
        }

        categories[categories.length - 3] = mCtx
                .getString(R.string.transfer_outward);
        categories[categories.length - 2] = mCtx
                .getString(R.string.transfer_inward);
        categories[categories.length - 1] = "[" + mCtx.getString(R.string.new_category_ellipsis) + "]";

        return categories;
    }

    /*
	 * Categories for transfer transactions
	 */
    public String[] getCategorySpinnerListForXferTran() {
        // Returns only the two transfer categories, inward first.
        return new String[]{mCtx.getString(R.string.transfer_inward), mCtx.getString(R.string.transfer_outward)};
    }


    // Category id for a tag name
    public long getCategoryByTag(String tag) {
        // Category id of a payee tag by exact name, or 0 when the tag is unknown or its category
        // row is missing; the first matching row wins.
        long idCat = 0;

        Cursor mCursor = mDb.rawQuery(
                "SELECT b._id"
                        + " FROM category_tag a, "
                        + "category b" + " WHERE a."
                        + "category_id" + " = b."
                        + "_id" + " AND a."
                        + "name" + " = '"
                        + tag.replace("'", "''") + "'", null);

        if (mCursor != null) {
            if (mCursor.getCount() > 0) {
                mCursor.moveToFirst();
                idCat = mCursor.getLong(mCursor
                        .getColumnIndex("_id"));
            }

            mCursor.close();
        }

        return idCat;
    }


    /*
	 * Retrieve category name using id
	 * For unformatted (without parent) category name
	 */
    public String getCategoryById(long id) {
        // Plain name of a category without its parent, or an empty string when the id is unknown.
        String category = "";

        Cursor mCursor = mDb.rawQuery("SELECT name"
                + " FROM category"
                + " WHERE _id = " + id,
               null);

        if (mCursor != null) {
            if (mCursor.getCount() > 0) {
                mCursor.moveToFirst();

                category = mCursor.getString(mCursor
                        .getColumnIndex("name"));
            }

            mCursor.close();
        }

        return category;
    }

    /*
	 * Retrieve category name using id
	 */
    public String getCategoryFullNameById(long id) {
        // Category name prefixed with its parent's, as in Food:Lunch, or just the name for a
        // top-level category; an empty string when the id is unknown.
        String category = "";

        Cursor mCursor = mDb
                .rawQuery(
                        "SELECT CASE WHEN a.parent_id = 0 THEN a.name ELSE (SELECT name FROM "
                                + "category"
                                + " WHERE _id = a.parent_id) || ':' || a.name END AS name"
                                + " FROM category"
                                + " a WHERE a._id = " + id, null);

        if (mCursor != null) {
            if (mCursor.getCount() > 0) {
                mCursor.moveToFirst();
                category = mCursor.getString(mCursor
                        .getColumnIndex("name"));
            }

            mCursor.close();
        }

        return category;
    }

    /*
	 * Currency fetching
	 */
    public String getCurrencyByAccountId(long id) {
        // Currency code stored on an account, or an empty string when the account is unknown.
        String currency = "";

        Cursor mCursor = mDb.rawQuery("SELECT currency"
                + " FROM account"
                + " WHERE _id = " + id,
               null);

        if (mCursor != null) {
            if (mCursor.getCount() > 0) {
                mCursor.moveToFirst();

                currency = mCursor.getString(mCursor
                        .getColumnIndex("currency"));
            }

            mCursor.close();
        }

        return currency;
    }

    /**
     * Resolves a name in the Parent:Child form that getCategoryFullNameById produces: a
     * sub-category has to be given with its parent, a top-level one by name alone. SQLite lets the
     * WHERE use the computed alias. The first match is returned, or 0 when there is none.
     */
    public long getCategoryIdByName(String name) {
        String query = "SELECT a._id"
                + ", CASE WHEN a.parent_id = 0 THEN a.name"
                + " ELSE (SELECT name FROM category"
                + " WHERE _id = a.parent_id"
                + ") || ':' || a.name END AS category_name"
                + " FROM category a"
                + " WHERE category_name = '" + name.replace("'", "''") + "'";

        Cursor cursor = mDb.rawQuery(query, null);

        long categoryId = 0;

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                categoryId = cursor.getLong(cursor.getColumnIndex("_id"));
            }

            cursor.close();
        }

        return categoryId;
    }

	/*
	 * Account fetching
	 */

    public String[] getOtherAccountNameList(long accountId) {
        // Names of all accounts except accountId, sorted; an empty array when there are none.
        String[] accounts;
        Cursor mCursor = mDb.rawQuery("SELECT name"
                + " FROM account"
                + " WHERE _id <> " + accountId
                + " ORDER BY name ASC", null);

        ArrayList<String> list = new ArrayList<String>();

        if (mCursor != null) {
            if(mCursor.getCount() > 0){
                mCursor.moveToFirst();

                list.add(mCursor.getString(mCursor
                        .getColumnIndex("name")));

                while (!mCursor.isLast()) {
                    mCursor.moveToNext();

                    list.add(mCursor.getString(mCursor
                            .getColumnIndex("name")));
                }

                accounts = new String[list.size()];

                for (int i = 0; i < accounts.length; i++) {
                    accounts[i] = list.get(i);
                }

                mCursor.close();
                return accounts;
            }

            mCursor.close();
        }

        accounts = new String[0];

        return accounts;
    }

    /**
     * Names of all accounts sorted by name; an empty array when there are none.
     */
    public String[] getAccountNameList() {
        String[] accounts;
        Cursor mCursor = mDb.rawQuery("SELECT name"
                + " FROM account"
                + " ORDER BY name ASC", null);

        ArrayList<String> list = new ArrayList<String>();
        accounts = new String[0];

        if (mCursor != null) {
            if(mCursor.getCount() > 0){
                mCursor.moveToFirst();

                list.add(mCursor.getString(mCursor
                        .getColumnIndex("name")));

                while (!mCursor.isLast()) {
                    mCursor.moveToNext();

                    list.add(mCursor.getString(mCursor
                            .getColumnIndex("name")));
                }

                accounts = new String[list.size()];

                for (int i = 0; i < accounts.length; i++) {
                    accounts[i] = list.get(i);
                }
            }

            mCursor.close();
        }

        return accounts;
    }

    /**
     * Names of the accounts in one currency. The code is quoted inline with single quotes doubled,
     * and a null currency becomes the text 'null'.
     */
    public String[] getAccountNameListByCurrency(String currency) {
        String[] accounts;
        Cursor mCursor = mDb.rawQuery("SELECT name"
                + " FROM account"
                + " WHERE currency = '" + String.valueOf(currency).replace("'", "''") + "'"
                + " ORDER BY name ASC", null);

        ArrayList<String> list = new ArrayList<String>();
        accounts = new String[0];

        if (mCursor != null) {
            if(mCursor.getCount() > 0){
                mCursor.moveToFirst();

                list.add(mCursor.getString(mCursor
                        .getColumnIndex("name")));

                while (!mCursor.isLast()) {
                    mCursor.moveToNext();

                    list.add(mCursor.getString(mCursor
                            .getColumnIndex("name")));
                }

                accounts = new String[list.size()];

                for (int i = 0; i < accounts.length; i++) {
                    accounts[i] = list.get(i);
                }
            }

            mCursor.close();
        }

        return accounts;
    }

    /**
     * Names of the accounts in one currency other than accountId, sorted.
     */
    public String[] getOtherAccountNameListByCurrency(long accountId, String currency) {
        String[] accounts;
        Cursor mCursor = mDb.rawQuery("SELECT name"
                + " FROM account"
                + " WHERE _id <> " + accountId
                + " AND currency = '" + String.valueOf(currency).replace("'", "''") + "'"
                + " ORDER BY name ASC", null);

        ArrayList<String> list = new ArrayList<String>();
        accounts = new String[0];

        if (mCursor != null) {
            if(mCursor.getCount() > 0){
                mCursor.moveToFirst();

                list.add(mCursor.getString(mCursor
                        .getColumnIndex("name")));

                while (!mCursor.isLast()) {
                    mCursor.moveToNext();

                    list.add(mCursor.getString(mCursor
                            .getColumnIndex("name")));
                }

                accounts = new String[list.size()];

                for (int i = 0; i < accounts.length; i++) {
                    accounts[i] = list.get(i);
                }
            }

            mCursor.close();
        }

        return accounts;
    }

    /*
	 * Currencies used by accounts
	 */
    public String[] getAccountsOverviewCurrencies() {
        // Distinct non-empty currency codes of accounts, in the order SQLite returns them.
        String[] currencies;
        Cursor mCursor = mDb.rawQuery("SELECT DISTINCT currency"
                + " FROM account"
                + " WHERE currency IS NOT NULL AND currency <> ''", null);

        if (mCursor != null) {
            int count = mCursor.getCount();

            if(count > 0){
                mCursor.moveToFirst();

                currencies = new String[count];

                for (int i = 0; i < count; i++) {
                    currencies[i] = mCursor.getString(mCursor
                            .getColumnIndex("currency"));

                    if (!mCursor.isLast())
                        mCursor.moveToNext();
                }

                mCursor.close();
                return currencies;
            }

            mCursor.close();
            currencies = new String[0];
        } else {
            currencies = new String[0];
        }

        return currencies;
    }

    /*
	 * Currencies used by accounts and budgets
	 */
    public String[] getAccountCurrencyList() {
        // Distinct non-empty currencies from accounts and from budgets, merged by UNION.
        String[] currencies;
        Cursor mCursor = mDb.rawQuery("SELECT DISTINCT currency FROM ("
                + "SELECT currency FROM account WHERE currency IS NOT NULL AND currency <> ''"
                + " UNION SELECT currency FROM budget WHERE currency IS NOT NULL AND currency <> '')"
                + " WHERE currency IS NOT NULL AND currency <> ''", null);

        ArrayList<String> list = new ArrayList<String>();

        if (mCursor != null) {
            if(mCursor.getCount() > 0){
                mCursor.moveToFirst();

                String currency = mCursor.getString(mCursor
                        .getColumnIndex("currency"));

                // NULL and the literal text 'null' are skipped here as well.
                if (currency != null && !currency.equals("null"))
                    list.add(currency);

                while (!mCursor.isLast()) {
                    mCursor.moveToNext();

                    currency = mCursor.getString(mCursor
                            .getColumnIndex("currency"));

                    if (currency != null && !currency.equals("null"))
                        list.add(currency);
                }

                currencies = new String[list.size()];

                for (int i = 0; i < currencies.length; i++) {
                    currencies[i] = list.get(i);
                }

                mCursor.close();
                return currencies;
            }

            mCursor.close();
        }

        currencies = new String[0];

        return currencies;
    }

    /*
	 * Currencies used by budgets, through their account or their own currency
	 */
    public String[] getBudgetCurrencyList() {
        // Currencies that budgets use: the account's currency for account budgets and the budget's
        // own column for rows with account_id 0.
        String[] currencies;
        Cursor mCursor = mDb.rawQuery("SELECT DISTINCT currency FROM ("
                + "SELECT account.currency AS currency FROM account, budget WHERE budget.account_id = account._id"
                + " UNION SELECT currency FROM budget WHERE account_id = 0 AND currency IS NOT NULL AND currency <> '')"
                + " WHERE currency IS NOT NULL AND currency <> ''", null);

        if (mCursor != null) {
            int count = mCursor.getCount();

            if(count > 0){
                currencies = new String[count];

                mCursor.moveToFirst();

                for (int i = 0; i < count; i++) {
                    currencies[i] = mCursor.getString(mCursor
                            .getColumnIndex("currency"));

                    if (!mCursor.isLast())
                        mCursor.moveToNext();
                }

                mCursor.close();
                return currencies;
            }

            mCursor.close();
            currencies = new String[0];
        } else {
            currencies = new String[0];
        }

        return currencies;
    }

    /**
     * Name of an account, or an empty string when the id is unknown; transfer titles are built
     * from it.
     */
    public String getAccountNameById(long id) {
        String name = "";

        Cursor mCursor = mDb.rawQuery("SELECT name"
                + " FROM account"
                + " WHERE _id = " + id,
               null);

        if (mCursor != null) {
            if (mCursor.getCount() > 0) {
                mCursor.moveToFirst();

                name = mCursor.getString(mCursor.getColumnIndex("name"));
            }

            mCursor.close();
        }

        return name;
    }

    /**
     * Id of the first account with this exact name, or 0 when there is none. fetchXferTran
     * resolves names parsed from transfer titles here.
     */
    public long getAccountIdByName(String name) {
        long id = 0;

        Cursor mCursor = mDb.rawQuery("SELECT _id"
                + " FROM account"
                + " WHERE name = '"
                + name.replace("'", "''") + "'", null);

        if (mCursor != null) {
            if (mCursor.getCount() > 0) {
                mCursor.moveToFirst();

                id = mCursor.getLong(mCursor.getColumnIndex("_id"));
            }

            mCursor.close();
        }

        return id;
    }

    /*
	 * Others
	 */
    public Long getTranIdByReminderId(long id) {
        // tran_id of a reminder, or 0 when the reminder is unknown.
        Cursor mCursor = mDb.rawQuery("SELECT tran_id"
                + " FROM reminder"
                + " WHERE _id = " + id, null);

        long idTran = 0;

        if (mCursor != null) {
            if (mCursor.getCount() > 0) {
                mCursor.moveToFirst();

                idTran = mCursor.getLong(mCursor.
                        getColumnIndex("tran_id"));
            }

            mCursor.close();
        }

        return idTran;
    }


    /*
	 * Operations
	 */
    //copy transaction
    public void copyTran(long originalTranId) {
        // Copies a non-split entry as a new one-off entry through createTran, which also updates
        // its payee tag; rows whose split id is non-zero are not copied. The copy keeps the date,
        // status, photo and transfer account but no recurrence.
        Tran objTran = fetchTranObj(originalTranId);

        if (objTran.getSplitId() == 0) {
            createTran(objTran.getAccountId(), objTran.getPayee(),
                    objTran.getAmount(), objTran.getRemarks(), objTran.getCategoryId(), objTran.getTranDate(),
                    objTran.getStatus(), 0, 0, 0, objTran.getPhotoId(), objTran.getTransferAccountId());
        }
    }


    /**
     * Creates a one-off entry from a Tran through the transactional createTran.
     */
    public void createTran(Tran objTran) {
        createTran(objTran.getAccountId(), objTran.getPayee(),
                objTran.getAmount(), objTran.getRemarks(), objTran.getCategoryId(), objTran.getTranDate(),
                objTran.getStatus(), 0, 0, 0, objTran.getPhotoId(), objTran.getTransferAccountId());
    }

    /*
     * Create recurring tran and move its repeat to the next occurrence date
     */
    public long createRepeatTran(Tran objTran, long repeat, long repeatParam) {
        // Inserts one occurrence of a recurring entry with the Tran's repeat_id, and moves that
        // repeat row's next_date on by Repeat.getNextOccurrenceDate from the occurrence date. Both
        // happen in one database transaction, so a failure leaves neither change. Returns the new
        // row id, or -1 on SQLException. The payee tag is not updated, and photo_id is not set.
        ContentValues initialValues = new ContentValues();

        initialValues.put("account_id", objTran.getAccountId());
        initialValues.put("title", objTran.getPayee());
        initialValues.put("amount", objTran.getAmount());
        initialValues.put("tran_date", objTran.getTranDate());
        initialValues.put("remarks", objTran.getRemarks());
        initialValues.put("category_id", objTran.getCategoryId());
        initialValues.put("status", objTran.getStatus());
        initialValues.put("repeat_id", objTran.getRepeatId());
        initialValues.put("transfer_account_id", objTran.getTransferAccountId());

        long id = 0;

        mDb.beginTransaction();

        try {
            id = mDb.insert("tran", null, initialValues);

            ContentValues args = new ContentValues();

            long nextDate = Repeat.getNextOccurrenceDate(repeat, repeatParam, objTran.getTranDate());
            args.put("next_date", nextDate);

            mDb.update("repeat", args, "_id=" + objTran.getRepeatId(), null);

            mDb.setTransactionSuccessful();
        } catch(SQLException ex) {
            return -1;
        } finally {
            mDb.endTransaction();

            Common.updateWidgets(mCtx);
        }

        return id;
    }

    /*
	 * Move transaction from one account to another
	 */
    public void moveTran(long tranId, long newAccountId) {
        // Moves one row to another account in a database transaction. An SQLException is rolled
        // back without being reported, and widgets are refreshed either way.
        String query = "UPDATE tran"
                + " SET account_id = "
                + newAccountId + " WHERE _id = "
                + tranId;

        mDb.beginTransaction();

        try {
            mDb.execSQL(query);

            mDb.setTransactionSuccessful();
        } catch (SQLException ex) {
            return;
        } finally {
            mDb.endTransaction();

            Common.updateWidgets(mCtx);
        }
    }

    /**
	 * Change transaction status (group operation)
	 */
    public int updateAllTranStatus(ArrayList<String> tranIds, String status) {
        // Sets one status on the listed ids and on every split part whose parent is listed.
        // ArrayList.toString gives [1, 2], which is rewritten to (1, 2). An empty list leaves both
        // IN lists blank, the statement fails to parse and -1 is returned. Otherwise the method
        // returns the number of ids given, not the number of rows changed.
        String strTranIds = "";

        if (tranIds.size() > 0) {
            strTranIds = tranIds.toString().replace("[", "(").replace("]", ")");
        }

        mDb.beginTransaction();

        try {
            mDb.execSQL("UPDATE tran"
                    + " SET status = '" + String.valueOf(status).replace("'", "''")
                    + "' WHERE _id IN " + strTranIds
                    + " OR split_id IN " + strTranIds);

            mDb.setTransactionSuccessful();
        } catch (SQLException ex) {
            return -1;
        } finally {
            mDb.endTransaction();

            Common.updateWidgets(mCtx);
        }

        return tranIds.size();
    }

    /*
	 * Get possible transfer transactions
	 */
    public Long[] getPossibleTransferTransList(ArrayList<String> tranIds) {
        // Returns the listed ids whose transfer_account_id is non-zero. NULL does not pass the <>
        // 0 test, so rows with that column unset are left out.
        Long[] transferTran = null;
        String strTranIds = tranIds.toString().replace("[", "(").
                replace("]", ")");

        Cursor mCursor = mDb.rawQuery("SELECT _id"
                + " FROM tran"
                + " WHERE transfer_account_id <> 0"
                + " AND _id IN " + strTranIds, null);

        ArrayList<Long> list = new ArrayList<Long>();

        if (mCursor != null) {
            if(mCursor.getCount() > 0){
                mCursor.moveToFirst();

                list.add(mCursor.getLong(mCursor
                        .getColumnIndex("_id")));

                while (!mCursor.isLast()) {
                    mCursor.moveToNext();

                    list.add(mCursor.getLong(mCursor
                            .getColumnIndex("_id")));
                }

                transferTran = new Long[list.size()];

                for (int i = 0; i < transferTran.length; i++) {
                    transferTran[i] = list.get(i);
                }

                mCursor.close();
                return transferTran;
            }

            mCursor.close();
        }

        transferTran = new Long[0];
        return transferTran;
    }
	
	/**
	 * Deletes the listed rows, the other leg of each transfer among them, and every part of any
	 * listed split, in one database transaction. Returns the number of ids given, or -1 after
	 * rollback on SQLException. An empty list leaves the IN list blank, so the statement fails and
	 * -1 is returned.
	 */
	public int deleteAllTran(ArrayList<String> selectedId)
	{
		String strTranIds = "";
		
		if (selectedId.size() > 0)
		{
			// toString gives [4, 7]; removing the brackets leaves 4, 7, so pair ids can be
			// appended.
			strTranIds = selectedId.toString().replace("[", "").replace("]", "");
			
			//Get all transfer trans from selected
			Long[] possibleTranIds = getPossibleTransferTransList(selectedId);
			
			// Pairs are looked up before the deletes, since the lookup reads the rows; with 7
			// paired to 8, the list becomes (4, 7,8).
			for (int i = 0; i < possibleTranIds.length; i++)
			{
				long pairedTranId = getXferTranPairId(possibleTranIds[i]);
				if (pairedTranId != 0)
				{
					strTranIds = strTranIds+","+String.valueOf(pairedTranId);
				}
			}
			
			strTranIds = "("+strTranIds+")";
		} 
		
		mDb.beginTransaction();
		int retVal = 0;
		
		try
		{
	        mDb.execSQL("DELETE FROM tran WHERE _id IN "+strTranIds);
	        
	        // A deleted split parent takes its parts with it through the split_id match.
	        mDb.execSQL("DELETE FROM tran WHERE split_id IN "+strTranIds);
			
			mDb.setTransactionSuccessful();
			retVal = selectedId.size();
		}
		catch (SQLException e)
		{
			retVal = -1;
		}
		finally
		{
			mDb.endTransaction();
			Common.updateWidgets(mCtx);
		}
		
		return retVal;
	}
	
	/**
	 * Returns Template rows with their repeat rule whose next_date is on or before
	 * Common.getEndOfDay of now moved by days through Common.dateAdd. b._id is selected again
	 * under the name repeat_id, the id of the rule.
	 */
	public Cursor fetchTransForCreation(int days)
	{
		long endDate = System.currentTimeMillis();
		endDate = Common.getEndOfDay(Common.dateAdd(endDate, days));
		
		String sql = "SELECT a.*, b.repeat, b.repeat_param, b.next_date, b._id AS repeat_id FROM tran a, repeat b WHERE b.tran_id = a._id AND a.status IN ('Template') AND b.next_date <= "+endDate;
		Cursor mCursor = mDb.rawQuery(sql, null);
		return mCursor;
	}
	
	/**
	 * Expense-type rows in a date range with category name and color, oldest first, excluding
	 * transfer categories and void or Template rows. categoryId includes its direct children, and
	 * the currency is quoted inline when accountId is 0.
	 */
	public Cursor fetchAllExpenses(long accountId, long startDate, long endDate, long categoryId, String currency)
	{
		String sql = "SELECT a.*, b._id AS category_id, b.name AS category_name, b.color FROM tran a, category b WHERE a.category_id NOT IN ("+Common.INWARD_TRANSFER_CATEGORY_ID+","+Common.OUTWARD_TRANSFER_CATEGORY_ID+") AND a.status IN ('"+mCtx.getString(R.string.transaction_status_cleared)+"', '"+mCtx.getString(R.string.transaction_status_uncleared)+"', '"+mCtx.getString(R.string.transaction_status_reconciled)+"') AND a.category_id = b._id AND a.tran_date >= "+startDate+" AND a.tran_date <= "+endDate;
		
		if (accountId != 0) sql += " AND a.account_id = "+accountId;
		else sql += " AND a.account_id IN (SELECT _id FROM account WHERE currency = '"+String.valueOf(currency).replace("'", "''")+"')";
		
		//Include sub categories of the selected category
		if (categoryId != 0) sql += " AND (b._id = "+categoryId+" OR b.parent_id = "+categoryId+") ";
		
		sql += " AND b.type = '"+mCtx.getString(R.string.expense)+"' ";
		sql += " ORDER BY a.tran_date ASC";
		
		Cursor mCursor = mDb.rawQuery(sql, null);
		return mCursor;
	}
	
	/**
	 * Income-type rows in a date range, oldest first. Unlike fetchAllExpenses, a non-zero
	 * categoryId matches that category only.
	 */
	public Cursor fetchAllIncome(long accountId, long startDate, long endDate, long categoryId, String currency)
	{
		String sql = "SELECT a.*, b._id AS category_id, b.name AS category_name, b.color FROM tran a, category b WHERE a.category_id NOT IN ("+Common.INWARD_TRANSFER_CATEGORY_ID+","+Common.OUTWARD_TRANSFER_CATEGORY_ID+") AND a.status IN ('"+mCtx.getString(R.string.transaction_status_cleared)+"', '"+mCtx.getString(R.string.transaction_status_uncleared)+"', '"+mCtx.getString(R.string.transaction_status_reconciled)+"') AND a.category_id = b._id AND a.tran_date >= "+startDate+" AND a.tran_date <= "+endDate;
		
		if (accountId != 0) sql += " AND a.account_id = "+accountId;
		else sql += " AND a.account_id IN (SELECT _id FROM account WHERE currency = '"+String.valueOf(currency).replace("'", "''")+"')";
		
		if (categoryId != 0) sql += " AND b._id = "+categoryId+" ";
		
		sql += " AND b.type = '"+mCtx.getString(R.string.income)+"' ";
		sql += " ORDER BY a.tran_date ASC";
		
		Cursor mCursor = mDb.rawQuery(sql, null);
		return mCursor;
	}
	
	/**
	 * All counted rows in a date range with no type filter, so transfers are included; a non-zero
	 * categoryId matches that category only.
	 */
	public Cursor fetchAllCashflow(long accountId, long startDate, long endDate, long categoryId, String currency)
	{
		String sql = "SELECT a.*, b._id AS category_id, b.name AS category_name, b.color FROM tran a, category b WHERE a.status IN ('"+mCtx.getString(R.string.transaction_status_cleared)+"', '"+mCtx.getString(R.string.transaction_status_uncleared)+"', '"+mCtx.getString(R.string.transaction_status_reconciled)+"') AND a.category_id = b._id AND a.tran_date >= "+startDate+" AND a.tran_date <= "+endDate;
		
		if (accountId != 0) sql += " AND a.account_id = "+accountId;
		else sql += " AND a.account_id IN (SELECT _id FROM account WHERE currency = '"+String.valueOf(currency).replace("'", "''")+"')";
		
		if (categoryId != 0) sql += " AND b._id = "+categoryId+" ";
		
		sql += " ORDER BY a.tran_date ASC";
		
		Cursor mCursor = mDb.rawQuery(sql, null);
		return mCursor;
	}
	
	/**
	 * Returns one expense total per calendar month, from startDate's month to endDate's month
	 * inclusive, each as a positive number.
	 */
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
		// Calendar months count from 0. A start in month 10 of one year and an end in month 1 of
		// the next give 1*12 + 1 - 10 = 3, plus one for the inclusive end, which makes 4 buckets.
		if (endYear - startYear > 0) numMonths = (endYear - startYear) * 12 + endMonth - startMonth;
		else numMonths = endMonth - startMonth;
		numMonths++;
		
		double[] monthlyExpenses = new double[numMonths];
		for (int i = 0; i < monthlyExpenses.length; i++) monthlyExpenses[i] = 0;
		
		//First day of the month after startDate
		Calendar nextMonth = Calendar.getInstance();
		nextMonth.setTimeInMillis(Common.getStartOfDay(startDate));
		// A start on day 15 of month 3 gives day 1 of month 4 here, the point where bucket 0 ends.
		nextMonth.set(Calendar.DAY_OF_MONTH, 1);
		nextMonth.add(Calendar.MONTH, 1);
		
		int j = 0;
		// fetchAllExpenses uses the same bounds, so every row falls within the buckets.
		Cursor cursor = fetchAllExpenses(accountId, startDate, endDate, categoryId, currency);
		if (cursor != null)
		{
			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				// Rows arrive in date order, so the bucket index j only moves forward, and months
				// without rows stay 0.
				for (int i = 0; i < cursor.getCount(); i++)
				{
					//Move on to the bucket of this transaction's month
					while (cursor.getLong(cursor.getColumnIndex("tran_date")) >= nextMonth.getTimeInMillis())
					{
						nextMonth.add(Calendar.MONTH, 1);
						j++;
					}
					// Expense amounts are negative, so subtracting turns -20 into a bucket total
					// of 20.
					monthlyExpenses[j] -= cursor.getDouble(cursor.getColumnIndex("amount"));
					if (!cursor.isLast()) cursor.moveToNext();
				}
			}
			cursor.close();
		}
		return monthlyExpenses;
	}
	
	/**
	 * Monthly totals of income rows, built the same way as getMonthlyExpenses but adding the
	 * amounts as they are.
	 */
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
	
	/**
	 * Monthly net totals of all counted rows from fetchAllCashflow, adding signed amounts so
	 * spending and income offset each other.
	 */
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
					monthlyCashflow[j] += cursor.getDouble(cursor.getColumnIndex("amount"));
					if (!cursor.isLast()) cursor.moveToNext();
				}
			}
			cursor.close();
		}
		return monthlyCashflow;
	}
	
	/**
	 * Currency choices formatted as the code followed by the symbol in parentheses, sorted by
	 * code; an empty array when the table is empty.
	 */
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
	
	/**
	 * Symbol for a currency code, or an empty string when the code is unknown; the first matching
	 * row wins.
	 */
	public String getCurrencySymbolByCode(String currency)
	{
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
	
	/**
	 * Fetches a currency row by code; the cursor is positioned only when it has rows.
	 */
	public Cursor fetchCurrency(String currencyCode) throws SQLException {
		
		String sql = "SELECT * FROM currency WHERE currency_code = '"+String.valueOf(currencyCode).replace("'", "''")+"'";
		Cursor mCursor = mDb.rawQuery(sql, null);
		
		if (mCursor != null && mCursor.getCount() > 0) mCursor.moveToFirst();
		return mCursor;
	}
	
	/**
	 * Loads a currency row into a Currency object; for an unknown code, load receives an empty
	 * cursor.
	 */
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
	
	/**
	 * Rows for an export file: title, amount, date, status, account currency and name, full
	 * category name and remarks, oldest first. Outer joins keep rows whose account or category is
	 * missing, with NULL names. Void rows are included, and 0 turns off the account or date
	 * filters.
	 */
	public Cursor fetchTransForCSVExport(long accountId, long dateStart, long dateEnd)
	{
		String sql = "SELECT a.title, a.amount, a.tran_date, a.status, c.currency AS currency, c.name AS account_name, CASE WHEN b.parent_id = 0 THEN b.name ELSE (SELECT name FROM category WHERE _id = b.parent_id) || ':' || b.name END AS category_name, a.remarks" +
				" FROM tran a" +
				" LEFT OUTER JOIN category b ON a.category_id = b._id" +
				" LEFT OUTER JOIN account c ON a.account_id = c._id" +
				" WHERE a.status IN ('"+mCtx.getString(R.string.transaction_status_cleared)+"', '"+mCtx.getString(R.string.transaction_status_uncleared)+"', '"+mCtx.getString(R.string.transaction_status_reconciled)+"', '"+mCtx.getString(R.string.transaction_status_void)+"')";
		
		if (accountId != 0) sql += " AND a.account_id = "+accountId;
		if (dateStart != 0) sql += " AND a.tran_date >= "+dateStart;
		if (dateEnd != 0) sql += " AND a.tran_date <= "+dateEnd;
		
		sql += " ORDER BY a.tran_date ASC";
		
		Cursor mCursor = mDb.rawQuery(sql, null);
		return mCursor;
	}
	
	/**
	 * Builds the account selector: one entry per currency, made of the all and accounts strings
	 * around the code, followed by the account names. With currencies EUR and USD and one account
	 * Cash, indexes 0 and 1 are the currency entries and index 2 is Cash.
	 */
	public String[] getAccountsSpinnerList()
    {
        String[] accountsArray = getAccountNameList();
        String[] currencyArray = getAccountCurrencyList();
        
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
	
	/**
	 * Palette colors that no category uses, in palette order; the caller closes the cursor.
	 */
	public Cursor getAvailableColors() {
		String sql = "SELECT color_code FROM category_color WHERE color_code NOT IN (SELECT color FROM category) ORDER BY _id ASC";
		Cursor mCursor = mDb.rawQuery(sql, null);
		return mCursor;
	}
	
	/**
	 * Always returns a random color, since color starts empty. Integer.toHexString drops leading
	 * zeros, and a negative int gives eight hex digits.
	 */
	public String getNewCategoryColor() {
		String color = "";
		
		if (color.equals("")) {
			color = Integer.toHexString(Common.getRandomColor());
		}
		
		return color;
	}
				
	/**
	 * Inserts a project in a database transaction and returns the new id, or -1 from an insert
	 * failure or an SQLException.
	 */
	public long createProject(String name, String description)
	{
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("description", description);
		
		mDb.beginTransaction();
		long retVal = 0;
		
		try {
			retVal = mDb.insert("project", null, values);
			mDb.setTransactionSuccessful();
		} catch (SQLException e) {
			retVal = -1;
		} finally {
			mDb.endTransaction();
		}
		
		return retVal;
	}
	
	/**
	 * Renames or redescribes a project and returns whether the row changed, or false on
	 * SQLException.
	 */
	public boolean updateProject(long rowId, String name, String description)
	{
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("description", description);
		
		mDb.beginTransaction();
		boolean retVal = false;
		
		try {
			retVal = mDb.update("project", values, "_id="+rowId, null) > 0;
			mDb.setTransactionSuccessful();
		} catch (SQLException e) {
			retVal = false;
		} finally {
			mDb.endTransaction();
		}
		
		return retVal;
	}
	
	/**
	 * Fetches a project by id, moved to the first row; the caller closes it.
	 */
	public Cursor fetchProject(long project_id) throws SQLException
	{
		String sql = "SELECT * FROM project WHERE _id = "+project_id;
		
		Cursor mCursor = mDb.rawQuery(sql, null);
		
		if (mCursor != null) mCursor.moveToFirst();
		
		return mCursor;
	}	
	
	/**
	 * Fetches a project by exact name, with quotes doubled; the cursor is moved to the first row.
	 */
	public Cursor fetchProject(String project_name) throws SQLException
	{
		String sql = "SELECT * FROM project WHERE name = '"+project_name.replace("'", "''")+"'";
		
		Cursor mCursor = mDb.rawQuery(sql, null);
		
		if (mCursor != null) mCursor.moveToFirst();
		
		return mCursor;
	}	
	
	/**
	 * Id of the first project with this name, or 0 when there is none.
	 */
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
	
	/**
	 * Deletes a project row in a database transaction and returns false on SQLException.
	 */
	public boolean deleteProject(long project_id)
	{
		mDb.beginTransaction();
		boolean retVal = false;
		
		try {
			// No transaction refers to a project (tran has no project column), so only the row goes.
			mDb.execSQL("DELETE FROM project WHERE _id = "+project_id);		
			mDb.setTransactionSuccessful();
			retVal = true;
		} catch (SQLException e) {
			retVal = false;
		} finally {
			mDb.endTransaction();
		}
		
		return retVal;
	}	
	
	/**
	 * Rewrites all fields of a category in a database transaction and returns whether the row
	 * changed. A parent_id of 0 makes it top-level, which the roll-up queries test with parent_id
	 * = 0.
	 */
	public boolean updateCategory(long rowId, String name, String description, String color, String type, long parent_id)
	{
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("description", description);
		values.put("color", color);
		values.put("type", type);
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
	
	/**
	 * Inserts a category and returns its id, or -1 on failure. A top-level category needs
	 * parent_id 0, not NULL, for the roll-up queries to treat it as one.
	 */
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
	
	/**
	 * Fetches a category by id, moved to the first row.
	 */
	public Cursor fetchCategory(long category_id) throws SQLException
	{
		String sql = "SELECT * FROM category WHERE _id = "+category_id;
		
		Cursor mCursor = mDb.rawQuery(sql, null);
		
		if (mCursor != null) mCursor.moveToFirst();
		
		return mCursor;
	}	
	
	/**
	 * Fetches by plain name; unlike getCategoryIdByName, it does not accept the Parent:Child form.
	 */
	public Cursor fetchCategory(String category_name) throws SQLException
	{
		String sql = "SELECT * FROM category WHERE name = '"+category_name.replace("'", "''")+"'";
		
		Cursor mCursor = mDb.rawQuery(sql, null);
		
		if (mCursor != null) mCursor.moveToFirst();
		
		return mCursor;
	}	
	
	/**
	 * Loads a category by id into a Category object and closes the cursor.
	 */
	public Category getCategory(long categoryId)
	{
		Cursor cursor = fetchCategory(categoryId);
		Category objCategory = new Category();
		objCategory.load(cursor);
		cursor.close();
		return objCategory;
	}
	
	/**
	 * Resolves a name, in Parent:Child form for sub-categories, to an id and loads that row; an
	 * unknown name looks up id 0.
	 */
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
	
	/**
	 * All categories except the four system ones, sorted by plain name.
	 */
	public Cursor fetchAllCategories() {
		String sql = "SELECT * FROM category WHERE name NOT IN ('"+mCtx.getString(R.string.others)+"','"+mCtx.getString(R.string.transfer_inward)+"','"+mCtx.getString(R.string.transfer_outward)+"','"+mCtx.getString(R.string.split_category_ellipsis)+"') ORDER BY name ASC";
		Cursor mCursor = mDb.rawQuery(sql, null);
		return mCursor;
	}
	
	// Applies the schema changes for each database version from 2 to 25,
	// running them in order when the database is upgraded.

	protected static class DatabaseHelper extends SQLiteOpenHelper {
		
		/**
		 * Context for the resource strings written into seeded rows and upgrade steps.
		 */
		protected Context mCtx;
		
		/**
		 * Opens the file named data at version 25, the same values as DATABASE_NAME and
		 * DATABASE_VERSION.
		 */
		DatabaseHelper(Context context) {
			super(context, "data", null, 25);
			mCtx = context;
		}

		/**
		 * Builds the first-version schema and seeds it, then replays upgrade steps 2 to 25, so a
		 * new install ends with the same tables and columns as an upgraded one.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			
			String create_tran_sql = "create table tran (_id integer primary key autoincrement, account_id integer null, "+
						"title text not null, "+
						"amount numeric not null, tran_date integer null, "+
						"remarks text not null, "+
						"category_id integer null, "+
                        "status text null, repeat_id integer null)";
			
			db.execSQL(create_tran_sql);
			
			String create_account_sql = "create table account (_id integer primary key autoincrement, name text not null, " +
					"description text not null, " +
					"start_balance numeric not null, create_date integer not null, " +
					"monthly_budget numeric null);";
			
			db.execSQL(create_account_sql);

			String create_category_sql = "create table category (_id integer primary key autoincrement, name text not null, " +
					"description text null, color text not null, type text null);";
			
			db.execSQL(create_category_sql);

            String create_category_tag_sql = "create table category_tag (_id integer primary key autoincrement, category_id integer not null, " +
                    "name text not null);";

            db.execSQL(create_category_tag_sql);

            String create_category_color_sql = "create table category_color (_id integer primary key autoincrement, category_id integer null, " +
                    "color_code text not null);";

            db.execSQL(create_category_color_sql);

			String create_reminder_sql = "create table reminder (_id integer primary key autoincrement, tran_id integer not null, " +
					"title text not null, " +
                    "due_date integer not null, " +
					"reminder_date integer null, " +
					"reminder_days integer null, " +
					"status text null, repeat_id integer null);";
			
			db.execSQL(create_reminder_sql);
			
			String create_repeat_sql = "create table repeat (_id integer primary key autoincrement, tran_id integer null, " +
					"reminder_id integer null, next_date integer null, repeat integer null, " +
					"repeat_param integer null);";
				
			db.execSQL(create_repeat_sql);

            String create_user_settings_sql = "create table user_settings (_id integer primary key autoincrement, " +
                    "default_reminder_days integer null, reminder_time text null, currency_symbol text null);";

            db.execSQL(create_user_settings_sql);

            String create_license_sql = "create table license (_id integer primary key autoincrement, " +
                    "eula_agreed text null, install_date integer null, license_key text null);";

            db.execSQL(create_license_sql);

			// On a new table, autoincrement ids start at 1, so insertion order fixes the ids the
			// tag and color rows below refer to: the first category gets 1 and the seventh gets 7.
			db.execSQL("insert into category(name, color) values('"+mCtx.getString(R.string.accommodation)+"','FF9900')");
			db.execSQL("insert into category(name, color) values('"+mCtx.getString(R.string.entertainment)+"','CC0000')");
			db.execSQL("insert into category(name, color) values('"+mCtx.getString(R.string.food)+"','703E92')");
			db.execSQL("insert into category(name, color) values('"+mCtx.getString(R.string.household)+"','336699')");
			db.execSQL("insert into category(name, color) values('"+mCtx.getString(R.string.investment)+"','009900')");
			db.execSQL("insert into category(name, color) values('"+mCtx.getString(R.string.shopping)+"','666666')");
			db.execSQL("insert into category(name, color) values('"+mCtx.getString(R.string.transportation)+"','FFCC00')");
			db.execSQL("insert into category(name, color) values('"+mCtx.getString(R.string.vacation)+"','FF7171')");
			db.execSQL("insert into category(name, color) values('"+mCtx.getString(R.string.gifts_given)+"','C39DDC')");
			db.execSQL("insert into category(name, color) values('"+mCtx.getString(R.string.gifts_received)+"','55CCEE')");
			db.execSQL("insert into category(name, color) values('"+mCtx.getString(R.string.automobile)+"','AED0AB')");
			db.execSQL("insert into category(name, color) values('"+mCtx.getString(R.string.income)+"','CCCCCC')");
			db.execSQL("insert into category(name, color) values('"+mCtx.getString(R.string.donations)+"','FF6600')");
			db.execSQL("insert into category(name, color) values('"+mCtx.getString(R.string.credit_cards)+"','A40039')");
			db.execSQL("insert into category(name, color) values('"+mCtx.getString(R.string.tax)+"','003ED0')");
			db.execSQL("insert into category(name, color) values('"+mCtx.getString(R.string.insurance)+"','008DAC')");
			db.execSQL("insert into category(name, color) values('"+mCtx.getString(R.string.groceries)+"','336600')");
			db.execSQL("insert into category(name, color) values('"+mCtx.getString(R.string.utilities)+"','6D829B')");
			db.execSQL("insert into category(name, color) values('"+mCtx.getString(R.string.medicare)+"','FFCC66')");
			db.execSQL("insert into category(name, color) values('"+mCtx.getString(R.string.personal_care)+"','FF6699')");
			db.execSQL("insert into category(name, color) values('"+mCtx.getString(R.string.self_improvement)+"','9999CC')");
			db.execSQL("insert into category(name, color) values('"+mCtx.getString(R.string.child_support)+"','70D2EE')");
			db.execSQL("insert into category(name, color) values('"+mCtx.getString(R.string.pets)+"','C3F548')");
			db.execSQL("insert into category(name, color) values('"+mCtx.getString(R.string.sports_and_recreation)+"','B4C1D1')");
            // The others category goes in last, as row 25.
            db.execSQL("insert into category(name, color) values('"+mCtx.getString(R.string.others)+"','D74F0F')");
			
			// insert into category_tag
			db.execSQL("insert into category_tag(category_id, name) values('7','"+mCtx.getString(R.string.train)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('7','"+mCtx.getString(R.string.car)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('7','"+mCtx.getString(R.string.subway)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('11','"+mCtx.getString(R.string.petrol)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('11','"+mCtx.getString(R.string.fuel)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('11','"+mCtx.getString(R.string.parking)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('3','"+mCtx.getString(R.string.breakfast)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('3','"+mCtx.getString(R.string.lunch)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('3','"+mCtx.getString(R.string.dinner)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('3','"+mCtx.getString(R.string.supper)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('3','"+mCtx.getString(R.string.coffee)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('3','"+mCtx.getString(R.string.tea)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('2','"+mCtx.getString(R.string.movies)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('6','"+mCtx.getString(R.string.clothing)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('4','"+mCtx.getString(R.string.appliance)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('4','"+mCtx.getString(R.string.furniture)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('4','"+mCtx.getString(R.string.home_improvement)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('4','"+mCtx.getString(R.string.renovation)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('20','"+mCtx.getString(R.string.soap)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('11','"+mCtx.getString(R.string.auto_loan)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('11','"+mCtx.getString(R.string.car_loan)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('8','"+mCtx.getString(R.string.cruise)+"')");
			// The train tag is inserted a second time. fetchPayeeObj reads the first row with that
			// name, and UPDATEs by name change both rows.
			db.execSQL("insert into category_tag(category_id, name) values('7','"+mCtx.getString(R.string.train)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('5','"+mCtx.getString(R.string.stocks)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('2','"+mCtx.getString(R.string.concert)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('2','"+mCtx.getString(R.string.party)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('1','"+mCtx.getString(R.string.rent)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('1','"+mCtx.getString(R.string.mortgage)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('1','"+mCtx.getString(R.string.hotel)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('1','"+mCtx.getString(R.string.lodging)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('5','"+mCtx.getString(R.string.mutual_fund)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('18','"+mCtx.getString(R.string.internet)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('18','"+mCtx.getString(R.string.cable_tv)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('18','"+mCtx.getString(R.string.phone)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('16','"+mCtx.getString(R.string.auto_insurance)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('18','"+mCtx.getString(R.string.cell_phone)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('18','"+mCtx.getString(R.string.mobile_phone)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('18','"+mCtx.getString(R.string.electricity)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('11','"+mCtx.getString(R.string.gas)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('18','"+mCtx.getString(R.string.water)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('23','"+mCtx.getString(R.string.pet_food)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('4','"+mCtx.getString(R.string.trash_service)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('21','"+mCtx.getString(R.string.books)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('21','"+mCtx.getString(R.string.magazines)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('21','"+mCtx.getString(R.string.courses)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('4','"+mCtx.getString(R.string.household_repairs)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('8','"+mCtx.getString(R.string.tour)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('20','"+mCtx.getString(R.string.haircut)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('19','"+mCtx.getString(R.string.surgery)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('19','"+mCtx.getString(R.string.medicine)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('19','"+mCtx.getString(R.string.hospital_stay)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('19','"+mCtx.getString(R.string.vaccination)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('11','"+mCtx.getString(R.string.car_maintenance)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('11','"+mCtx.getString(R.string.auto_maintenance)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('7','"+mCtx.getString(R.string.airfare)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('23','"+mCtx.getString(R.string.pet_grooming)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('19','"+mCtx.getString(R.string.dental_care)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('20','"+mCtx.getString(R.string.spa)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('20','"+mCtx.getString(R.string.massage)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('12','"+mCtx.getString(R.string.salary)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('12','"+mCtx.getString(R.string.allowance)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('12','"+mCtx.getString(R.string.dividends)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('12','"+mCtx.getString(R.string.investment_income)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('12','"+mCtx.getString(R.string.interest_income)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('12','"+mCtx.getString(R.string.profit)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('12','"+mCtx.getString(R.string.bonus)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('12','"+mCtx.getString(R.string.paycheck)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('15','"+mCtx.getString(R.string.income_tax)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('15','"+mCtx.getString(R.string.property_tax)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('6','"+mCtx.getString(R.string.shoes)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('6','"+mCtx.getString(R.string.pants)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('6','"+mCtx.getString(R.string.dress)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('6','"+mCtx.getString(R.string.handbag)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('6','"+mCtx.getString(R.string.watch)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('16','"+mCtx.getString(R.string.life_insurance)+"')");
			
			// insert into category color
			db.execSQL("insert into category_color(category_id, color_code) values(1,'FF9900')");
			db.execSQL("insert into category_color(category_id, color_code) values(2,'CC0000')");
			db.execSQL("insert into category_color(category_id, color_code) values(3,'703E92')");
			db.execSQL("insert into category_color(category_id, color_code) values(4,'336699')");
			db.execSQL("insert into category_color(category_id, color_code) values(5,'009900')");
			db.execSQL("insert into category_color(category_id, color_code) values(6,'666666')");
			db.execSQL("insert into category_color(category_id, color_code) values(7,'FFCC00')");
			db.execSQL("insert into category_color(category_id, color_code) values(8,'FF7171')");
			db.execSQL("insert into category_color(category_id, color_code) values(0,'C39DDC')");
			db.execSQL("insert into category_color(category_id, color_code) values(0,'55CCEE')");
			db.execSQL("insert into category_color(category_id, color_code) values(0,'AED0AB')");
			db.execSQL("insert into category_color(category_id, color_code) values(0,'CCCCCC')");
			db.execSQL("insert into category_color(category_id, color_code) values(0,'FF6600')");
			db.execSQL("insert into category_color(category_id, color_code) values(0,'A40039')");
			db.execSQL("insert into category_color(category_id, color_code) values(0,'003ED0')");
			db.execSQL("insert into category_color(category_id, color_code) values(0,'008DAC')");
			db.execSQL("insert into category_color(category_id, color_code) values(0,'336600')");
			db.execSQL("insert into category_color(category_id, color_code) values(0,'6D829B')");
			db.execSQL("insert into category_color(category_id, color_code) values(0,'FFCC66')");
			db.execSQL("insert into category_color(category_id, color_code) values(0,'FF6699')");
			db.execSQL("insert into category_color(category_id, color_code) values(0,'9999CC')");
			db.execSQL("insert into category_color(category_id, color_code) values(0,'70D2EE')");
			db.execSQL("insert into category_color(category_id, color_code) values(0,'C3F548')");
			db.execSQL("insert into category_color(category_id, color_code) values(0,'B4C1D1')");
            db.execSQL("insert into category_color(category_id, color_code) values(0,'D74F0F')");
			// extra category colors
            db.execSQL("insert into category_color(category_id, color_code) values(0,'990099')");
            // These extra colors match no seeded category, so getAvailableColors has colors to
            // offer for new categories.
            db.execSQL("insert into category_color(category_id, color_code) values(0,'007171')");
            db.execSQL("insert into category_color(category_id, color_code) values(0,'999900')");
            db.execSQL("insert into category_color(category_id, color_code) values(0,'FF9865')");
            db.execSQL("insert into category_color(category_id, color_code) values(0,'D79AD7')");
            db.execSQL("insert into category_color(category_id, color_code) values(0,'8DB4FF')");
            db.execSQL("insert into category_color(category_id, color_code) values(0,'66DDBB')");
            db.execSQL("insert into category_color(category_id, color_code) values(0,'E6E677')");
            db.execSQL("insert into category_color(category_id, color_code) values(0,'994D00')");
            db.execSQL("insert into category_color(category_id, color_code) values(0,'660022')");
            db.execSQL("insert into category_color(category_id, color_code) values(0,'4A1F61')");

            // insert default record in license
            db.execSQL("INSERT INTO license(eula_agreed, install_date) VALUES('No'," + Common.getTodayStart() + ")");

            // Every category is first marked expense, and then the income and gifts-received
            // categories are switched to income; reversing the two statements would leave all of
            // them marked expense.
            db.execSQL("UPDATE category SET type = '" + mCtx.getString(R.string.expense) + "'");
            db.execSQL("UPDATE category SET type = '" + mCtx.getString(R.string.income)
                    + "' WHERE name IN ('" + mCtx.getString(R.string.income)
                    + "', '" + mCtx.getString(R.string.gifts_received) + "')");

            // insert default record in user_settings table
            db.execSQL("insert into user_settings(default_reminder_days, reminder_time, currency_symbol) values(5,'8:00', '$')");

            // Each step is applied once, in ascending order, exactly as onUpgrade would apply them
            // starting from version 1.
            upgradeDb(db, 2);
            upgradeDb(db, 3);
            upgradeDb(db, 4);
            upgradeDb(db, 5);
            upgradeDb(db, 6);
            upgradeDb(db, 7);
            upgradeDb(db, 8);
            upgradeDb(db, 9);
            upgradeDb(db, 10);
            upgradeDb(db, 11);
            upgradeDb(db, 12);
            upgradeDb(db, 13);
            upgradeDb(db, 14);
            upgradeDb(db, 15);
            upgradeDb(db, 16);
            upgradeDb(db, 17);
            upgradeDb(db, 18);
            upgradeDb(db, 19);
            upgradeDb(db, 20);
            upgradeDb(db, 21);
            upgradeDb(db, 22);
            upgradeDb(db, 23);
            upgradeDb(db, 24);
            upgradeDb(db, 25);
            // No step runs here: every check in onUpgrade is oldVersion < n, and 25 is not below
            // any step number.
            onUpgrade(db, 25, 25);
		}

        /**
         * Applies the schema and data change for one version number; numbers outside 2 to 25 do
         * nothing. A step cannot run twice on one database, because ALTER TABLE ADD COLUMN fails
         * when the column already exists.
         */
        public void upgradeDb(SQLiteDatabase db, int newVersion){
        	
    		switch (newVersion) {
			case 2:
				// The passcode starts empty and disabled.
				db.execSQL("create table passcode (_id integer primary key autoincrement, " + "passcode text null, " + "enabled text null);");
				db.execSQL("INSERT INTO passcode(passcode, enabled) VALUES('', 'No')");
				break;
			case 3:
				String INCOME = mCtx.getString(R.string.income);
				String EXPENSE = mCtx.getString(R.string.expense);
				String INWARD_TRANS = mCtx.getString(R.string.transfer_inward);
				String INWARD_TRANS_UNDERSCORE = mCtx.getString(R.string.transfer_underscore_inward);
				String OUTWARD_TRANS = mCtx.getString(R.string.transfer_outward);
				String OUTWARD_TRANS_UNDERSCORE = mCtx.getString(R.string.transfer_underscore_outward);
				// The old transfer categories are renamed to the underscore names before the new
				// ones are inserted under the plain names, so lookups by the plain names find the
				// new rows. On a new install the renames match nothing.
				db.execSQL("UPDATE category SET name = '" + INWARD_TRANS_UNDERSCORE + "' WHERE name = '" + INWARD_TRANS + "'");
				db.execSQL("UPDATE category SET name = '" + OUTWARD_TRANS_UNDERSCORE + "' WHERE name = '" + OUTWARD_TRANS + "'");
				db.execSQL("insert into category(name, color, type) values('" + INWARD_TRANS + "','CCFF99', '" + INCOME + "')");
				db.execSQL("insert into category(name, color, type) values('" + OUTWARD_TRANS + "','FF9999', '" + EXPENSE + "')");   				
				break;
			case 4:
				db.execSQL("create table budget (_id integer primary key autoincrement, " + "account_id integer null, " + "category_id integer null, " + "amount numeric not null);");
				// Account-level monthly budgets move into budget rows with category_id 0, and the
				// old column is then zeroed so only the budget rows carry the value.
				db.execSQL("INSERT INTO budget(account_id, category_id, amount) SELECT _id AS account_id, 0 AS category_id, monthly_budget AS amount FROM account WHERE monthly_budget > 0");
				db.execSQL("UPDATE account SET monthly_budget = 0 WHERE monthly_budget > 0");
				break;				
			case 5:                     
				// Clears repeat_id values that point at no repeat row, so those rows count as
				// one-off.
				db.execSQL("UPDATE tran SET repeat_id = 0 WHERE repeat_id <> 0 AND repeat_id NOT IN (SELECT _id FROM repeat)");
				break;
			// Creates and seeds the currency tables, then gives user_settings, accounts and
			// account-free budgets a currency code.
			case 6:                     
				// currency
				db.execSQL("create table currency (_id integer primary key autoincrement, "
						+ "currency_code text null, "
						+ "currency_symbol text null, "
						+ "placement text null, "
						+ "is_default text null, "
						+ "decimal_places integer null, "
						+ "decimal_separator text null, "
						+ "group_separator text null);");
				
				db.execSQL("create table currency_symbol (_id integer primary key autoincrement, "
						+ "currency_code text null, "
						+ "currency_symbol text null, "
						+ "is_default text null);");
				
				// One row per code. Many codes share a symbol, and is_default 'Y' marks the code
				// chosen when a symbol is turned back into a code below.
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('ALL','Lek',2,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('ANG','\u0192',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('ARS','$',0,'N', 2,',','.')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('AUD','$',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('AWG','\u0192',2,'N', 2,',','.')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('AZN','\u043C\u0430\u043D',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('BAM','KM',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('BBD','$',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('BGN','\u043B\u0432',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('BMD','$',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('BND','$',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('BOB','Bs',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('BRL','R$',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('BSD','$',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('BWP','P',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('BYR','p.',2,'Y', 2,',','.')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('BZD','BZ$',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('CAD','$',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('CHF','CHF',1,'Y', 2,',','.')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('CLP','$',0,'N', 2,',','.')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('CNY','\u5143',3,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('COP','$',0,'N', 2,',','.')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('CRC','\ufffd',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('CZK','K\u010d',2,'Y', 2,',','\u00a0')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('DKK','kr',2,'N', 2,',','.')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('DOP','RD$',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('EEK','kr',2,'N', 2,',','.')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('EGP','\ufffd',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('EUR','\ufffd',2,'Y', 2,',','.')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('FJD','$',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('FKP','\ufffd',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('GBP','\ufffd',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('GGP','\ufffd',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('GHC','\ufffd',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('GIP','\ufffd',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('GTQ','Q',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('GYD','$',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('HKD','$',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('HNL','L',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('HRK','kn',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('HUF','Ft',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('IDR','Rp',0,'Y', 0,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('IMP','\ufffd',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('INR','Rs',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('ISK','kr',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('JEP','\ufffd',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('JMD','J$',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('JPY','\ufffd',0,'Y', 0,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('KGS','\u043B\u0432',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('KPW','W',0,'N', 0,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('KRW','W',0,'Y', 0,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('KYD','$',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('KZT','\u043B\u0432',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('LBP','\ufffd',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('LKR','Rs',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('LRD','$',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('LTL','Lt',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('LVL','Ls',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('MUR','Rs',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('MXN','$',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('MYR','RM',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('MZN','MT',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('NAD','$',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('NIO','C$',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('NOK','kr',2,'Y', 2,',','.')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('NPR','Rs',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('NZD','$',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('PAB','B/.',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('PEN','S/.',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('PHP','Php',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('PKR','Rs',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('PLN','z\u0142',2,'Y', 2,',','\u00a0')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('PYG','Gs',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('RON','lei',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('RSD','\u0414\u0438\u043D.',2,'Y', 2,',','\u00a0')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('RUB','\u0440.',2,'Y', 2,',','\u00a0')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('SBD','$',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('SCR','Rs',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('SEK','kr',2,'Y', 2,',','.')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('SGD','$',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('SHP','\ufffd',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('SOS','S',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('SRD','$',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('SVC','$',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('SYP','\ufffd',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('THB','\u0e3f',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('TRL','\ufffd',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('TRY','TL',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('TTD','TT$',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('TVD','$',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('TWD','NT$',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('USD','$',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('UYU','$U',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('UZS','\u043B\u0432',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('VEF','Bs',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('XCD','$',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('ZAR','R',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('ZWD','Z$',0,'Y', 2,'.',',')");
				
				// pre-populate currency symbols
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('ALL','Lek','Y')");
				// A code may have several rows here, one marked is_default 'Y' and the others 'N',
				// as RUB, SGD and USD do below.
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('ANG','\u0192','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('ARS','$','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('AUD','$','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('AWG','\u0192','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('AZN','\u043C\u0430\u043D','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('BAM','KM','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('BBD','$','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('BGN','\u043B\u0432','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('BMD','$','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('BND','$','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('BOB','Bs','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('BRL','R$','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('BSD','$','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('BWP','P','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('BYR','p.','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('BZD','BZ$','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('CAD','$','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('CLP','$','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('CNY','\u5143','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('COP','$','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('CRC','\ufffd','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('CZK','K\u010d','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('DKK','kr','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('DOP','RD$','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('EEK','kr','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('EGP','\ufffd','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('EUR','\ufffd','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('FJD','$','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('FKP','\ufffd','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('GBP','\ufffd','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('GGP','\ufffd','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('GHC','\ufffd','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('GIP','\ufffd','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('GTQ','Q','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('GYD','$','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('HKD','$','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('HNL','L','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('HRK','kn','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('HUF','Ft','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('IDR','Rp','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('IMP','\ufffd','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('INR','Rs','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('ISK','kr','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('JEP','\ufffd','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('JMD','J$','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('JPY','\ufffd','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('KGS','\u043B\u0432','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('KPW','W','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('KRW','W','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('KYD','$','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('KZT','\u043B\u0432','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('LBP','\ufffd','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('LKR','Rs','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('LRD','$','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('LTL','Lt','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('LVL','Ls','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('MUR','Rs','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('MXN','$','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('MYR','RM','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('MZN','MT','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('NAD','$','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('NIO','C$','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('NOK','kr','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('NPR','Rs','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('NZD','$','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('PAB','B/.','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('PEN','S/.','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('PKR','Rs','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('PLN','z\u0142','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('PYG','Gs','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('RON','lei','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('RSD','\u0414\u0438\u043D.','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('RUB','\u0440\u0443\u0431','N')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('RUB','\u0440.','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('SBD','$','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('SCR','Rs','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('SEK','kr','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('SGD','$','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('SGD','S$','N')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('SHP','\ufffd','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('SOS','S','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('SRD','$','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('SVC','$','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('SYP','\ufffd','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('THB','\u0e3f','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('TRL','\ufffd','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('TRY','TL','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('TTD','TT$','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('TVD','$','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('TWD','NT$','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('USD','$','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('USD','US$','N')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('UYU','$U','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('UZS','\u043B\u0432','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('VEF','Bs','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('XCD','$','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('ZAR','R','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('ZWD','Z$','Y')");
				
				// modify user_settings
				db.execSQL("ALTER TABLE user_settings ADD COLUMN currency_code text");
				db.execSQL("ALTER TABLE user_settings ADD COLUMN bills_reminder_currency text");
				// Maps the stored symbol to a code through the first currency row with that symbol
				// and is_default 'Y'; with no such row, the value is NULL.
				db.execSQL("UPDATE user_settings SET currency_code = "
						+ "(SELECT currency_code FROM currency "
						+ "WHERE currency_symbol = user_settings.currency_symbol "
						+ "AND is_default = 'Y')");
				db.execSQL("UPDATE user_settings SET bills_reminder_currency = "
						+ "(SELECT currency_code FROM currency "
						+ "WHERE currency_symbol = user_settings.currency_symbol "
						+ "AND is_default = 'Y')");
	
				// overwrite both currencies with the device's local currency code
				String languageCode = Common.getLocalCurrencyCode();
				db.execSQL("UPDATE user_settings SET currency_code = '" + languageCode + "'");
				db.execSQL("UPDATE user_settings SET bills_reminder_currency = '" + languageCode + "'");
	
				// modify account
				db.execSQL("ALTER TABLE account ADD COLUMN currency text");
				// Every existing account takes the single user_settings currency code.
				db.execSQL("UPDATE account SET currency  = (SELECT currency_code FROM user_settings)");
	
				// modify budget
				db.execSQL("ALTER TABLE budget ADD COLUMN currency text");
				// Only budgets with account_id 0 get a currency; account budgets are resolved
				// through their account, as getBudgetCurrencyList does.
				db.execSQL("UPDATE budget SET currency  = (SELECT currency_code FROM user_settings) WHERE account_id = 0");
				break;
			// Adds the reporting period settings with fixed defaults.
			case 7:
				// modify user_settings
				db.execSQL("ALTER TABLE user_settings ADD COLUMN default_reporting_period integer");
				db.execSQL("ALTER TABLE user_settings ADD COLUMN default_reporting_chart_period integer");
	
				db.execSQL("UPDATE user_settings SET default_reporting_period = 0");
				db.execSQL("UPDATE user_settings SET default_reporting_chart_period = 7");
				break;
			// Adds the automatic backup settings, enabled with a fixed time.
			case 8:
				// modify user_settings
				db.execSQL("ALTER TABLE user_settings ADD COLUMN autobackup_time text");
				db.execSQL("ALTER TABLE user_settings ADD COLUMN autobackup_enabled text");
					
				db.execSQL("UPDATE user_settings SET autobackup_time = '3:45'");
				db.execSQL("UPDATE user_settings SET autobackup_enabled = 'Yes'");
				break;				
			// Adds system_settings with one row whose version is empty.
			case 9:                     
				// settings
				db.execSQL("create table system_settings (_id integer primary key autoincrement, version text null);");
				db.execSQL("INSERT INTO system_settings(version) VALUES('')");
				break;
			// Turns every row that has the cleared resource string as its status into uncleared.
			case 10:
				db.execSQL("UPDATE tran SET status = '" + mCtx.getString(R.string.transaction_status_uncleared) + "' WHERE status = '" + mCtx.getString(R.string.transaction_status_cleared) + "'");
				break;
			// Adds the account balance display setting, set to 1.
			case 11:
				// modify user_settings
				db.execSQL("ALTER TABLE user_settings ADD COLUMN account_balance_display integer");
				db.execSQL("UPDATE user_settings SET account_balance_display = 1");
				break;
			// Adds one currency with its symbol, and the reminder payment_date column.
			case 12:
				// new currency MDL Moldovan leu
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('MDL','lei',2,'Y', 2,'.',',')");
				// pre-populate currency symbols
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('MDL','lei','Y')");

				// reminders - payment date
				db.execSQL("ALTER TABLE reminder ADD COLUMN payment_date integer");
				break;
			case 13:
				// Creates data folders through Archive, outside the database; on a new install
				// this also runs from onCreate.
				Archive.makeDataFolders();
				break;
			// Adds the forward period settings with defaults of 0 and 30.
			case 14:
				db.execSQL("ALTER TABLE user_settings ADD COLUMN forward_period integer");
				db.execSQL("ALTER TABLE user_settings ADD COLUMN forward_period_bills integer");
	
				db.execSQL("UPDATE user_settings SET forward_period = 0");
				db.execSQL("UPDATE user_settings SET forward_period_bills = 30");
				break;
			case 15:
				// Adds photo_id, sets it to an empty string on existing rows and creates the photo
				// folders.
				db.execSQL("ALTER TABLE tran ADD COLUMN photo_id text null");
				db.execSQL("UPDATE tran SET photo_id = ''");
				PhotoMgr.createFolders();
				break;
			// Adds six currency codes with their symbols.
			case 16:
				// new currency XOF CFA Franc BCEAO
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('XOF','CFA',2,'Y', 2,',','.')");
				// new currency XAF CFA Franc BEAC
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('XAF','CFA',2,'Y', 2,',','.')");
				// new currency XAG Silver (ounce)
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('XAG','oz',2,'Y', 2,'.',',')");
				// new currency XAU Gold (ounce)
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('XAU','oz',2,'Y', 2,'.',',')");
				// new currency XPD Palladium (ounce)
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('XPD','oz',2,'Y', 2,'.',',')");
				// new currency XPT Platinum (ounce)
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('XPT','oz',2,'Y', 2,'.',',')");
				
				// pre-populate currency symbols
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('XOF','CFA','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('XAF','CFA','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('XAG','oz','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('XAU','oz','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('XPD','oz','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('XPT','oz','Y')");
				break;
			case 17:
				// categories - parent
				db.execSQL("ALTER TABLE category ADD COLUMN parent_id integer");
				db.execSQL("UPDATE category SET parent_id = 0");
				// new currency VND Vietnamese Dong
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('VND','₫',2,'Y', 0,'.',',')");
				// pre-populate currency symbols	
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('VND','₫','Y')");
				break;
			case 18:
				// remove transactions without a category that have no reminder, and their repeats
				db.execSQL("DELETE FROM repeat WHERE _id IN (SELECT repeat_id FROM tran WHERE category_id = 0 AND _id NOT IN (SELECT tran_id FROM reminder))");
				db.execSQL("DELETE FROM tran WHERE category_id = 0 AND _id NOT IN (SELECT tran_id FROM reminder)");
				break;
			case 19:
				// reminder transactions without a category get 'Others'; reminders without a transaction are removed
				db.execSQL("UPDATE tran SET category_id = (SELECT _id FROM category WHERE name = 'Others') WHERE category_id = 0 AND _id IN (SELECT tran_id FROM reminder)");
				db.execSQL("DELETE FROM reminder WHERE tran_id NOT IN (SELECT _id FROM tran)");
				break;
			case 20:
				// auto-delete of old backups
				db.execSQL("ALTER TABLE user_settings ADD COLUMN auto_delete_backup_days integer");
				db.execSQL("ALTER TABLE user_settings ADD COLUMN auto_delete_backup_enabled text");
				db.execSQL("UPDATE user_settings SET auto_delete_backup_days = 30");
				db.execSQL("UPDATE user_settings SET auto_delete_backup_enabled = 'No'");
				db.execSQL("UPDATE user_settings SET autobackup_enabled = 'Yes'");
				break;
			case 21:
				// account position
				db.execSQL("ALTER TABLE account ADD COLUMN position integer");
				// The initial order follows creation order, the same rule createAccount applies to
				// new accounts.
				db.execSQL("UPDATE account SET position = _id WHERE position IS NULL");
				break;
			// Adds four currency codes with their symbols.
			case 22:
				// new currency AED United Arab Emirates Dirham
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('AED','Dh',2,'Y', 2,'.',',')");
				// new currency ILS Israeli New Sheqel
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('ILS','NIS',0,'Y', 2,'.',',')");
				// new currency QAR Qatari Rial
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('QAR','QR',0,'Y', 2,'.',',')");
				// new currency SAR Saudi Riyal
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('SAR','SR',0,'Y', 2,'.',',')");
				
				// pre-populate currency symbols
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('AED','Dh','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('ILS','NIS','N')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('QAR','QR','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('SAR','SR','Y')");
				break;
			// The largest step. It adds the skin and project tables, the split and transfer
			// columns on tran, the status and exclusion columns on account, and the amount memory
			// on category_tag. It also adds the split category, creates data folders and seeds six
			// skins.
			case 23:
				// skins
				db.execSQL("create table skin (_id integer primary key autoincrement, "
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
						+ "button_background text null);");
				//projects
				db.execSQL("create table project (_id integer primary key autoincrement, "
						+ "name text not null, "
						+ "description text null);");
				// transactions - split enabled
				db.execSQL("ALTER TABLE tran ADD COLUMN split_id integer null");
				// 0 marks a row outside any split; fetchAllTrans treats 0 and NULL the same way.
				db.execSQL("UPDATE tran SET split_id = 0");
				// Bound arguments carry the split category's resource name, so quotes in it need
				// no escaping.
				db.execSQL("insert into category(name, color, type, parent_id) values(?, ?, ?, ?)", new Object[] {
						mCtx.getString(R.string.split_category_ellipsis), "888888", mCtx.getString(R.string.expense), 0 });
				
				// transactions - transfer account
				db.execSQL("ALTER TABLE tran ADD COLUMN transfer_account_id integer null");
				// 0 means no transfer account; getPossibleTransferTransList selects rows with a
				// non-zero value.
				db.execSQL("UPDATE tran SET transfer_account_id = 0");

				// accounts - status and exclude from total
				db.execSQL("ALTER TABLE account ADD COLUMN default_tran_status text null");
				db.execSQL("UPDATE account SET default_tran_status = 'Uncleared'");
				db.execSQL("ALTER TABLE account ADD COLUMN exclude_from_total text null");
				// Existing accounts count toward totals; the balance queries compare this column
				// with 'No' and 'Yes'.
				db.execSQL("UPDATE account SET exclude_from_total = 'No'");

				// category_tag - amounts and transfer account
				db.execSQL("ALTER TABLE category_tag ADD COLUMN amount numeric null");
				// Payee amounts start at 0 for existing tags.
				db.execSQL("UPDATE category_tag SET amount = 0");
				db.execSQL("ALTER TABLE category_tag ADD COLUMN last_amount numeric null");
				db.execSQL("UPDATE category_tag SET last_amount = 0");
				db.execSQL("ALTER TABLE category_tag ADD COLUMN transfer_account_id numeric null");
				db.execSQL("UPDATE category_tag SET transfer_account_id = 0");
							
				// Creates folders through QIF, outside the database.
				QIF.makeDataFolders();

				// Seeds six named color sets.
				db.execSQL("insert into skin(name, header_bg_start, header_bg_end, h1_left, h1_right, h2_left, h2_right, divider_background, divider_text, summary_background, summary_text, button_background) "
					+ "values('Expense','#000000','#0f1007','#ffffff','#ffffff', '#ffffff','#ffffff','#da5449','#ffffff','#f28775','#000000','#643d42')");	
				
				db.execSQL("insert into skin(name, header_bg_start, header_bg_end, h1_left, h1_right, h2_left, h2_right, divider_background, divider_text, summary_background, summary_text, button_background) "
					+ "values('Income','#000000','#0f1007','#d8e282','#d8e282', '#eef1dd','#99ff00','#c5cf00','#2c3134','#f5f6ca','#2c3134','#c5cf00')");	
				db.execSQL("insert into skin(name, header_bg_start, header_bg_end, h1_left, h1_right, h2_left, h2_right, divider_background, divider_text, summary_background, summary_text, button_background) "
					+ "values('Mova','#000000','#0f1007','#ffcc38','#ffcc38', '#ffffff', '#ffffff','#c7c7ad','#333333','#f2f2d3','#333333','#76766a')");	
				db.execSQL("insert into skin(name, header_bg_start, header_bg_end, h1_left, h1_right, h2_left, h2_right, divider_background, divider_text, summary_background, summary_text, button_background) "
					+ "values('Bullion','#000000','#0f1007','#f8951e','#f8951e', '#b6ada4', '#b6ada4','#f8951e','#1b1610','#fff2df','#2c231a','#c8c8ad')");	
				db.execSQL("insert into skin(name, header_bg_start, header_bg_end, h1_left, h1_right, h2_left, h2_right, divider_background, divider_text, summary_background, summary_text, button_background) "
					+ "values('EasyMoney','#000000','#0f1007','#d8e282','#d8e282', '#ffffff', '#ffffff' ,'#232410','#d8e282','#eef1dd','#4e5240','#cccc99')");	
				db.execSQL("insert into skin(name, header_bg_start, header_bg_end, h1_left, h1_right, h2_left, h2_right, divider_background, divider_text, summary_background, summary_text, button_background) "
					+ "values('Budget','#000000','#0f1007','#ff9c0b','#ff9c0b', '#ffffff', '#ffffff','#ff9c0b','#212121','#fff2df','#2c231a','#666666')");		
				break;	
			case 24:
				// remove split records whose parent transaction no longer exists
				db.execSQL("DELETE FROM tran WHERE split_id IS NOT NULL AND split_id <> 0 AND split_id NOT IN (SELECT _id FROM tran)");
				break;			
			// Adds the sound effects setting, on by default.
			case 25:
				// user settings - sound fx on off
				db.execSQL("ALTER TABLE user_settings ADD COLUMN sound_fx_enabled text");
				db.execSQL("UPDATE user_settings SET sound_fx_enabled = 'Yes'");
				break;					
			// Any other number changes nothing.
			default:
				break;				
			}
        }
        
        /**
         * Example: a database at version 20 runs steps 21 to 25. newVersion does not limit which
         * steps run, and onCreate calls this with 25 and 25 so that nothing runs.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	// apply every step newer than the old version, in order
			if (oldVersion < 2)
			{
				upgradeDb(db, 2);
			}	
			if (oldVersion < 3)
			{
				upgradeDb(db, 3);
			}
			if (oldVersion < 4)
			{
				upgradeDb(db, 4);
			}
			if (oldVersion < 5)
			{
				upgradeDb(db, 5);
			}
			if (oldVersion < 6)
			{
				upgradeDb(db, 6);
			}
			if (oldVersion < 7)
			{
				upgradeDb(db, 7);
			}
			if (oldVersion < 8)
			{
				upgradeDb(db, 8);
			}		
			if (oldVersion < 9)
			{
				upgradeDb(db, 9);
			}
			if (oldVersion < 10)
			{
				upgradeDb(db, 10);
			}
			if (oldVersion < 11)
			{
				upgradeDb(db, 11);
			}
			if (oldVersion < 12)
			{
				upgradeDb(db, 12);
			}
			if (oldVersion < 13)
			{
				upgradeDb(db, 13);
			}	
			if (oldVersion < 14)
			{
				upgradeDb(db, 14);
			}
			if (oldVersion < 15)
			{
				upgradeDb(db, 15);
			}
			if (oldVersion < 16)
			{
				upgradeDb(db, 16);
			}			
			if (oldVersion < 17)
			{
				upgradeDb(db, 17);
			}
			if (oldVersion < 18)
			{
				upgradeDb(db, 18);
			}
			if (oldVersion < 19)
			{
				upgradeDb(db, 19);
			}			
			if (oldVersion < 20)
			{
				upgradeDb(db, 20);
			}
			if (oldVersion < 21)
			{
				upgradeDb(db, 21);
			}
			if (oldVersion < 22)
			{
				upgradeDb(db, 22);
			}
			if (oldVersion < 23)
			{
				upgradeDb(db, 23);
			}
			if (oldVersion < 24)
			{
				upgradeDb(db, 24);
			} 				
			if (oldVersion < 25)
			{
				upgradeDb(db, 25);
			}								
        }     
        
	}

	/**
	 * Deletes a category in a database transaction, moving its transactions to the others category
	 * and making its children top-level. The others id is resolved by resource name before the
	 * transaction. Returns false on SQLException and does not refresh widgets.
	 */
	public boolean deleteCategory(long rowId) {
		long othersCategoryId = getCategoryIdByName(mCtx.getString(R.string.others));

		mDb.beginTransaction();

		boolean retVal = false;
		try {
			// delete category
            mDb.execSQL("DELETE FROM category WHERE _id = "+rowId);
			// delete budgets
			mDb.execSQL("DELETE FROM budget WHERE category_id = "+rowId);
            // move the category's transactions to "Others"
            mDb.execSQL("UPDATE tran SET category_id = " + othersCategoryId + " WHERE category_id = " + rowId);
			// set parent category id of its children to 0
			mDb.execSQL("UPDATE category SET parent_id = 0 WHERE parent_id = "+rowId);
            mDb.setTransactionSuccessful();
            retVal = true;
		} catch(SQLException e){
			retVal = false;
		} finally {
            mDb.endTransaction();
        }

		return retVal;
	}

    /**
     * The four system category names that the category and spinner lists leave out.
     */
    public String[] getSystemCategoriesList() {
        return new String[] {
				mCtx.getString(R.string.others),
				mCtx.getString(R.string.transfer_inward),
				mCtx.getString(R.string.transfer_outward),
				mCtx.getString(R.string.split_category_ellipsis)
		};
    }

	/**
	 * Id of another row in the same split, or 0 when the parent is alone. The query has no ORDER
	 * BY, so it does not fix which part SQLite returns first.
	 */
	public long getNextSplitId(long splitId) {
		Cursor mCursor = mDb.rawQuery("SELECT _id FROM tran WHERE split_id = "+splitId+" AND _id <> "+splitId, null);
		long nextSplitId = 0;
		if(mCursor != null){
			if(mCursor.getCount() > 0){
				mCursor.moveToFirst();
				nextSplitId = mCursor.getLong(mCursor.getColumnIndex("_id"));
			}
			mCursor.close();
		}
		return nextSplitId;
	}

    /**
     * All projects sorted by name; the caller closes the cursor.
     */
    public Cursor fetchAllProjects(){
        return mDb.rawQuery("SELECT * FROM project ORDER BY name ASC", null);
    }

	/**
	 * Title of a transaction, or an empty string when the id is unknown.
	 */
	public String getPayeeByTranId(long id) {
		String payee = "";

		Cursor mCursor = mDb.rawQuery("SELECT title FROM tran WHERE _id = "+id, null);
		if(mCursor != null) {
			if(mCursor.getCount() > 0) {
				mCursor.moveToFirst();
				payee = mCursor.getString(mCursor.getColumnIndex("title"));
			}
			mCursor.close();
		}

		return payee;
	}
}
