/*
 * Holds one budget row: the account, category, currency and amount of a spending limit, plus the
 * column names used to read it from the budget table. load copies values from a Cursor row, and
 * the getters and setters expose them to callers such as the edit screen.
 */
package com.obbemex.easymoney;

import android.database.Cursor;

public class Budget {
	public static final String TABLE_NAME = "budget";
    public static final String KEY_ID = "_id";
    public static final String KEY_ACCOUNT_ID = "account_id";
    public static final String KEY_CURRENCY = "currency";
    public static final String KEY_CATEGORY_ID = "category_id";
    public static final String KEY_AMOUNT = "amount";

	/**
	 * In BudgetEdit, an accountId of 0 with a currency stands for all accounts in that currency,
	 * and a categoryId of 0 stands for all categories.
	 */
	protected long id;
	protected long accountId;
	protected long categoryId;
	protected double amount;
	protected String currency;
	
	public String getCurrency() {
		return currency;
	}
	public void setCurrency(String currency) {
		this.currency = currency;
	}
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public long getAccountId() {
		return accountId;
	}
	public void setAccountId(long accountId) {
		this.accountId = accountId;
	}
	public long getCategoryId() {
		return categoryId;
	}
	public void setCategoryId(long categoryId) {
		this.categoryId = categoryId;
	}
	public double getAmount() {
		return amount;
	}
	public void setAmount(double amount) {
		this.amount = amount;
	}
	
    /**
     * Each column is found by name and copied only when getColumnIndex finds it (it returns -1
     * otherwise). A cursor with a narrower projection therefore leaves the missing fields at their
     * earlier values. The cursor must already point at a row.
     */
    public void load(Cursor c) {
        int columnIndex = c.getColumnIndex(KEY_ID);
        if (columnIndex != -1)
            this.setId(c.getLong(columnIndex));
        
        columnIndex = c.getColumnIndex(KEY_ACCOUNT_ID);
        if (columnIndex != -1)
            this.setAccountId(c.getLong(columnIndex));
        
        columnIndex = c.getColumnIndex(KEY_CATEGORY_ID);
        if (columnIndex != -1)
            this.setCategoryId(c.getLong(columnIndex));
        
        columnIndex = c.getColumnIndex(KEY_AMOUNT);
        if (columnIndex != -1)
            this.setAmount(c.getDouble(columnIndex));

        columnIndex = c.getColumnIndex(KEY_CURRENCY);
        if (columnIndex != -1)
            this.setCurrency(c.getString(columnIndex));
    }
}
