/*
 * Holds one row of the account table in memory, with the table and column names kept as constants.
 * load(DbAdapter) looks up a row by the current id and hands the cursor to load(Cursor), which
 * copies each column it finds through the setters, so the id must be set before that call. The
 * exclude-from-total flag is exchanged as the text "Yes" or "No" through the String overloads.
 */
package com.obbemex.easymoney;

import android.database.Cursor;

public class Account {
	/**
	 * Starts at 0 because neither constructor sets it; setId or load fills it in.
	 */
	protected long id;
	protected String name;
	protected String description;
	protected double startBalance;
	protected double monthlyBudget;
	protected String currency;
	protected long position;
	protected String defaultTranStatus;
	protected boolean excludeFromTotal;
	/**
	 * Milliseconds since the epoch when set by the no-argument constructor.
	 */
	protected long createDate;

	public static final String TABLE_NAME = "account";

	public static final String KEY_ID = "_id";

	public static final String KEY_NAME = "name";
	public static final String KEY_DESCRIPTION = "description";
	public static final String KEY_START_BALANCE = "start_balance";
	public static final String KEY_MONTHLY_BUDGET = "monthly_budget";
	public static final String KEY_CURRENCY = "currency";
	public static final String KEY_POSITION = "position";
	public static final String KEY_DEFAULT_TRAN_STATUS = "default_tran_status";
	public static final String KEY_EXCLUDE_FROM_TOTAL = "exclude_from_total";
	public static final String KEY_CREATE_DATE = "create_date";

	/**
	 * Every field except id is taken as given, so id stays 0 until setId is called.
	 */
	public Account(String name, String description, double startBalance,
			double monthlyBudget, String currency, long position,
			String defaultTranStatus, boolean excludeFromTotal, long createDate) {
		super();
		this.name = name;
		this.description = description;
		this.startBalance = startBalance;
		this.monthlyBudget = monthlyBudget;
		this.currency = currency;
		this.position = position;
		this.defaultTranStatus = defaultTranStatus;
		this.excludeFromTotal = excludeFromTotal;
		this.createDate = createDate;
	}

	/**
	 * Text fields start empty, amounts and position at zero, and the creation time is the current
	 * clock reading.
	 */
	public Account() {
		super();
		this.name = "";
		this.description = "";
		this.startBalance = 0.00;
		this.monthlyBudget = 0.00;
		this.currency = "";
		this.position = 0;
		this.defaultTranStatus = "";
		this.excludeFromTotal = false;
		this.createDate = System.currentTimeMillis();
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getCreateDate() {
		return createDate;
	}

	public void setCreateDate(long createDate) {
		this.createDate = createDate;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public double getStartBalance() {
		return startBalance;
	}

	public void setStartBalance(double startBalance) {
		this.startBalance = startBalance;
	}

	public double getMonthlyBudget() {
		return monthlyBudget;
	}

	public void setMonthlyBudget(double monthlyBudget) {
		this.monthlyBudget = monthlyBudget;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public long getPosition() {
		return position;
	}

	public void setPosition(long position) {
		this.position = position;
	}

	public String getDefaultTranStatus() {
		return defaultTranStatus;
	}

	public void setDefaultTranStatus(String defaultTranStatus) {
		this.defaultTranStatus = defaultTranStatus;
	}

	public boolean isExcludeFromTotal() {
		return excludeFromTotal;
	}

	public void setExcludeFromTotal(boolean excludeFromTotal) {
		this.excludeFromTotal = excludeFromTotal;
	}

	/**
	 * Only the exact, case-sensitive texts "Yes" and "No" change the flag; any other text leaves
	 * it as it was.
	 */
	public void setExcludeFromTotal(String strBooleanValue) {
		if (strBooleanValue.equals("Yes"))
			setExcludeFromTotal(true);
		else if (strBooleanValue.equals("No"))
			setExcludeFromTotal(false);
	}

	/**
	 * Inverse of the String setter, so a value read from here and written back gives the same
	 * flag.
	 */
	public String getExcludeFromTotal() {
		String result = "No";
		if (isExcludeFromTotal())
			result = "Yes";
		return result;
	}

	/**
	 * Reads the row whose id is this account's id. The cursor is closed here.
	 */
	public void load(DbAdapter mDbHelper) {
		// SELECT * returns every column, so load(Cursor) fills all fields that the row holds.
		String sql = "SELECT * FROM " + TABLE_NAME + " WHERE " + KEY_ID + " = ?";
		// The id is passed as a bound argument in text form rather than joined into the SQL.
		Cursor mCursor = mDbHelper.mDb.rawQuery(sql, new String[] { String.valueOf(getId()) });
		if (mCursor != null) {
			load(mCursor);
			mCursor.close();
		}
	}

	/**
	 * Reads the cursor's first row. An empty cursor, and columns that are absent, leave the
	 * fields as they were.
	 */
	public void load(Cursor mCursor) {
		if (mCursor != null && mCursor.moveToFirst()) {

			int idx = mCursor.getColumnIndex(KEY_ID);
			// getColumnIndex returns -1 for a column the cursor lacks, so a cursor with only some
			// columns updates only those fields.
			if (idx != -1)
				setId(mCursor.getLong(idx));

			idx = mCursor.getColumnIndex(KEY_NAME);
			if (idx != -1)
				setName(mCursor.getString(idx));

			idx = mCursor.getColumnIndex(KEY_DESCRIPTION);
			if (idx != -1)
				setDescription(mCursor.getString(idx));

			idx = mCursor.getColumnIndex(KEY_START_BALANCE);
			if (idx != -1)
				setStartBalance(mCursor.getDouble(idx));

			idx = mCursor.getColumnIndex(KEY_MONTHLY_BUDGET);
			if (idx != -1)
				setMonthlyBudget(mCursor.getDouble(idx));

			idx = mCursor.getColumnIndex(KEY_CURRENCY);
			if (idx != -1)
				setCurrency(mCursor.getString(idx));

			idx = mCursor.getColumnIndex(KEY_POSITION);
			if (idx != -1)
				setPosition(mCursor.getLong(idx));

			idx = mCursor.getColumnIndex(KEY_DEFAULT_TRAN_STATUS);
			if (idx != -1)
				setDefaultTranStatus(mCursor.getString(idx));

			idx = mCursor.getColumnIndex(KEY_EXCLUDE_FROM_TOTAL);
			// Read as text and passed through the String overload, so a stored value other than
			// "Yes" or "No" keeps the current flag.
			if (idx != -1)
				setExcludeFromTotal(mCursor.getString(idx));

			idx = mCursor.getColumnIndex(KEY_CREATE_DATE);
			// A row that holds a creation time replaces the time the no-argument constructor took
			// from the clock.
			if (idx != -1)
				setCreateDate(mCursor.getLong(idx));

		}
	}

}
