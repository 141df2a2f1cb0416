/*
 * Stores payees as rows of the category_tag table, each with a name, a category id and an amount,
 * and reads the category table to build category pickers. Every method uses the mDb handle
 * inherited from DbAdapter, so that handle must be open before any call. Writes run inside a
 * transaction that is ended in finally on every path. Reads either close their cursor before
 * returning or return an open cursor that the caller must close.
 */
package com.obbemex.easymoney;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import java.util.ArrayList;

public class PayeeMgr extends DbAdapter {
    
    public PayeeMgr(Context ctx) {        
        super(ctx);
    }
    
    //get the id of a payee by its name
    public long getPayeeIdByName(String name) {    	
        // Zero is also the "not found" result when no row matches.
        long categoryId = 0;    	
        // Doubles each single quote so the name stays inside the quoted SQL literal, e.g. it's
        // becomes it''s.
        name = name.replace("'", "''");
        String sql = "SELECT _id FROM category_tag WHERE name = '" + name + "'";         
 
        Cursor mCursor = mDb.rawQuery(sql, null); 
        
        if (mCursor != null) {
        	if (mCursor.getCount() > 0) {
        		mCursor.moveToFirst();
        		// Only the first matching row is read, so for duplicate names the id returned
        		// depends on the order SQLite gives back.
        		categoryId = mCursor.getLong(mCursor.getColumnIndex("_id"));       		
        	}
        	mCursor.close();
        }
    	return categoryId;
    }    

    public long createPayee(String payee, long categoryId, double amount) {
        ContentValues initialValues = new ContentValues();
        long rowId = 0;
        
        initialValues.put("name", payee);
        initialValues.put("category_id", categoryId);
        initialValues.put("amount", amount);
        
    	mDb.beginTransaction();
    	try{    
    		// insert reports failure by returning -1 instead of throwing, so -1 can reach the
    		// caller. A thrown SQLException yields 0 instead, after finally has ended the
    		// transaction.
    		rowId = mDb.insert("category_tag", null, initialValues);
	    	mDb.setTransactionSuccessful();
    	} catch (SQLException e){	
    		return 0;
    	} finally {
    		mDb.endTransaction();
    	}        
        	
        return rowId;
    }   

    
    public boolean updatePayee(long rowId, String payee, long categoryId, double amount) {
    	ContentValues args = new ContentValues();
        args.put("name", payee);
        args.put("category_id", categoryId);
        args.put("amount", amount);
    	
    	boolean retVal = true;
    	mDb.beginTransaction();
    	try{    
    		// The result is true only when at least one row with this _id changed. An unknown id
    		// gives false, and the transaction is still committed.
    		if (mDb.update("category_tag", args, "_id=" + rowId, null) > 0) {
        		retVal = true;
        	} else {
        		retVal = false;
        	}	    	
	    	mDb.setTransactionSuccessful();
    	} catch (SQLException e){	
    		return false;
    	} finally {
    		mDb.endTransaction();
    	}        
        
        return retVal;
    }    
    
    //list all payees
    public Cursor fetchAllPayees() {
        // The inner join leaves out payees whose category_id matches no category row. LOWER makes
        // the name order ignore case. The returned cursor is open and belongs to the caller.
        return mDb.rawQuery("SELECT a.*, b.color, b.name AS category_name FROM "
        		+ "category_tag" + " a, " + "category" +  " b WHERE a.category_id = b._id "
        		+ "ORDER BY LOWER(a.name) ASC", null);      
    }      
    
    public Cursor fetchPayee(long rowId) throws SQLException {

        String sql = "SELECT * FROM " + "category_tag" + " WHERE " + "_id" + " = " + rowId;
        Cursor mCursor = mDb.rawQuery(sql, null);

        if (mCursor != null) {
            // Moves to the row so callers can read columns at once. The caller must close the
            // cursor.
            mCursor.moveToFirst();               
        }
        return mCursor;
    }    
    
    //delete all selected payees
    public int deleteAllPayee(ArrayList<String> itemIds)  {
    	String strItemIds = "";
    	int retVal = 0;
    	
    	if (itemIds.size() > 0) {
    		// ArrayList.toString gives "[3, 7]", which the two replacements turn into the SQL list
    		// "(3, 7)".
    		strItemIds = itemIds.toString();
    		strItemIds = strItemIds.replace("[", "(");    		
    		strItemIds = strItemIds.replace("]", ")");
    	} else {
    		// An empty list returns 0 without touching the database.
    		return 0;
    	}
    	
    	mDb.beginTransaction();
    	try {  
    		mDb.execSQL("DELETE FROM " + "category_tag" + " WHERE " + "_id" + " IN " + strItemIds);       	
        	mDb.setTransactionSuccessful();
        	// The count is the number of ids passed in, not the number of rows actually deleted.
        	// -1 means an SQL error.
        	retVal = itemIds.size();
    	} catch (SQLException e){    		
    		retVal = -1;
    	} finally {
    		mDb.endTransaction();
    	}    
    	
    	return retVal;
    }    
    
    public String[] getParentCategorySpinnerList(long categoryId) {
        // Selects top-level categories (parent_id 0 or NULL), sorted by name. When categoryId is
        // nonzero, the row with that _id is left out.
        String sql = "SELECT " + "parent_id"  + ", " + "name" +  
        		" FROM " + "category" + 
        		" WHERE (" + "parent_id" + " = 0 OR " + "parent_id" + " IS NULL) ";
        if (categoryId != 0) {
        	sql += " AND  " + "_id" + " <> " + categoryId;
        }
        
		// The three reserved localized names are excluded here, and "others" is added back at the
		// end below.
		sql += " AND " + "name" + " NOT IN ('" + 
		mCtx.getString(R.string.others) + "','" +
		mCtx.getString(R.string.transfer_inward) + "','" + 
		mCtx.getString(R.string.transfer_outward) + "')" +
		" ORDER BY " + "name" + " ASC";        
        
        Cursor mCursor = mDb.rawQuery(sql, null); 
        
    	ArrayList<String> list = new ArrayList<String>();         
        if ((mCursor != null)) {
        	if (mCursor.getCount() > 0) {
        		mCursor.moveToFirst(); //move to 1st record
        		list.add(mCursor.getString(mCursor.getColumnIndex("name")));
        		
        		// moveToFirst has already read the first row, and each step advances one row until
        		// the last, so every row is read once.
        		while (!mCursor.isLast()) {
        			mCursor.moveToNext();
        			list.add(mCursor.getString(mCursor.getColumnIndex("name")));
        		} 
        	}        

        	mCursor.close();
        }
		        
        // One extra slot holds "others", so two matches give [A, B, others] and no matches give
        // just [others].
        String tags[] = new String[list.size() + 1];
        
        for (int i = 0; i < tags.length - 1; i++) {
        	tags[i] = list.get(i);       	
        }
        tags[tags.length - 1] = mCtx.getString(R.string.others);
        
    	return tags;     
    }     
    

    public Long[] getSubCategoryIdList(long categoryId) {
        // Returns the _id of each direct child of categoryId. Only one level is read, and a
        // category with no children gives an empty array.
        String sql = "SELECT " + "_id"  +  
        		" FROM " + "category" + 
        		" WHERE " + "parent_id" + " = " + categoryId;
        
        Cursor mCursor = mDb.rawQuery(sql, null); 
        
    	ArrayList<Long> list = new ArrayList<Long>();         
        if ((mCursor != null)) {
        	if (mCursor.getCount() > 0) {
        		mCursor.moveToFirst(); //move to 1st record
        		list.add(mCursor.getLong(mCursor.getColumnIndex("_id")));
        		
        		while (!mCursor.isLast()) {
        			mCursor.moveToNext();
        			list.add(mCursor.getLong(mCursor.getColumnIndex("_id")));
        		} 
        	}        

        	mCursor.close();
        }
		        
        Long tags[] = new Long[list.size()];
        
        for (int i = 0; i < tags.length; i++) {
        	tags[i] = list.get(i);       	
        }
        
    	return tags;     
    }    
}
