/*
 * Holds the stored version string and copies it between this object and the system_settings table
 * through a DbAdapter's mDb.
 */
package com.obbemex.easymoney;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

public class SystemSettings {

	protected String version;
	
	//table and field names
	public static final String TABLE_NAME="system_settings";
	public static final String KEY_ID = "_id";
	public static final String KEY_VERSION = "version";
	
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	
	//load settings
    public void load(DbAdapter mDbHelper){
    	// The cursor is closed here after the row is read.
    	Cursor cursor = mDbHelper.mDb.rawQuery("SELECT * FROM "+SystemSettings.TABLE_NAME, null);
    	if(cursor!=null){
    		load(cursor);
    		cursor.close();
    	}
    }
    
    public void load(Cursor cursor){
    	// With no row, or no version column, the current version is left unchanged.
    	if(cursor!=null && cursor.moveToFirst()){
    		int columnIndex=cursor.getColumnIndex(SystemSettings.KEY_VERSION);
    		if(columnIndex!=-1)
    			setVersion(cursor.getString(columnIndex));
    	}
    }
    
  //save settings
    public boolean save(DbAdapter mDbHelper) {
    	
    	//write to database directly
    	ContentValues args = new ContentValues();
		args.put(SystemSettings.KEY_VERSION,getVersion());
		
		boolean ret=false;
		mDbHelper.mDb.beginTransaction();
		try {
			// Returns true only when at least one row changed; an SQLException gives false.
			ret=(mDbHelper.mDb.update(SystemSettings.TABLE_NAME, args, "", null) > 0);
			mDbHelper.mDb.setTransactionSuccessful();
		} catch (SQLException e) {
			ret=false;
		}finally{
			// Runs on every path, so the transaction is always ended.
			mDbHelper.mDb.endTransaction();
		}
		
		return ret;
    }
	
}
