/*
 * Holds the app's passcode and its enabled flag, and reads and writes them from the passcode
 * table. The flag is stored as the text "Yes" or "No". load reads only the first row of the table.
 * save only updates existing rows and never inserts one.
 */
package com.obbemex.easymoney;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

public class Passcode {

	public static final String TABLE_NAME = "passcode";
	
	public static final String KEY_PASSCODE = "passcode";
	public static final String KEY_PASSCODE_ENABLED = "enabled";
	
	/**
	 * The number of digits the entry screens collect before they accept a passcode.
	 */
	public static final int PASSCODE_LENGTH = 4;
	
	protected String passcode;
	protected boolean passcodeEnabled;

	public String getPasscode() {
		return passcode;
	}

	public void setPasscode(String passcode) {
		this.passcode = passcode;
	}

	public boolean isPasscodeEnabled() {
		return passcodeEnabled;
	}

	public void setPasscodeEnabled(boolean passcodeEnabled) {
		this.passcodeEnabled = passcodeEnabled;
	}
	
	public void setPasscodeEnabled(String passcodeEnabled) {
		// Any value other than "Yes" or "No" leaves the flag unchanged, and a null argument throws
		// NullPointerException.
		if (passcodeEnabled.equals("Yes")) {
			setPasscodeEnabled(true);
		} else if (passcodeEnabled.equals("No")) {
			setPasscodeEnabled(false);
		}
	}
	
	public String getPasscodeEnabled() {
		return isPasscodeEnabled() ? "Yes" : "No";
	}
	
	public void load(DbAdapter mDbHelper) {
		Cursor cursor = mDbHelper.mDb.rawQuery("SELECT * FROM " + TABLE_NAME, null);
		if (cursor != null) {
			load(cursor);
			cursor.close();
		}
	}
	
	public void load(Cursor cursor) {
		// Only the first row is read; a missing column leaves its field as it was, and an empty
		// result leaves both fields unchanged.
		if (cursor != null && cursor.moveToFirst()) {
			int index = cursor.getColumnIndex(KEY_PASSCODE);
			if (index != -1) {
				setPasscode(cursor.getString(index));
			}
			
			index = cursor.getColumnIndex(KEY_PASSCODE_ENABLED);
			if (index != -1) {
				setPasscodeEnabled(cursor.getString(index));
			}
		}
	}
	
	public boolean save(DbAdapter mDbHelper) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_PASSCODE, getPasscode());
		initialValues.put(KEY_PASSCODE_ENABLED, getPasscodeEnabled());
		
		boolean retValue = false;
		
		mDbHelper.mDb.beginTransaction();
		try {
			// Returns true only when at least one row changed, so an empty table gives false
			// because no row is ever inserted.
			retValue = (mDbHelper.mDb.update(TABLE_NAME, initialValues, "", null) > 0);
			mDbHelper.mDb.setTransactionSuccessful();
		} catch (SQLException e) {
			// The finally block still ends the transaction here, and since it was not marked
			// successful the update is rolled back.
			return false;
		} finally {
			mDbHelper.mDb.endTransaction();
		}
		
		return retValue;
	}
}
