package com.obbemex.easymoney;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

/*
 * Database helpers for updating transactions, splits, accounts and budgets,
 * and for computing balances and totals.
 */
public class DbAdapter {

    protected SQLiteDatabase mDb;
    protected final Context mCtx;

	public boolean updateTranStatus(long rowId, String status) {
		
		ContentValues args = new ContentValues();
		args.put("status", status);

        // The status goes to the row itself and to every row whose split_id is rowId, in one
        // transaction so they cannot end up disagreeing.
        mDb.beginTransaction();
        boolean retVal = false;
		try{
			long update = mDb.update("tran", args, "_id=" + rowId, null);
			if (update > 0){
	    		//do nothing
			}
			
			// The return value reflects only this update, so it is false when no row has split_id
			// equal to rowId, even if the row itself was updated.
			retVal = (mDb.update("tran", args, "split_id=" + rowId, null) > 0);

	        mDb.setTransactionSuccessful();
	         
        }catch (SQLException e) {
        	return false;
        }finally {
        	mDb.endTransaction();
        	// Widgets are refreshed in finally, so they refresh even after a rollback.
        	Common.updateWidgets(mCtx);
        }

        return retVal;
	}
			
	/**
	 * Returns 0 when no account has this id.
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
			
	public boolean swapAccountPosition(long srcAccountId, long targetAccountId) {
    	// The source position is read before the transaction because the first UPDATE overwrites
    	// it. The second UPDATE then gives that saved value to the target. Reordering these
    	// statements would leave both accounts with the same position.
    	long srcAcctPos = getAccountPosById(srcAccountId);
    	boolean retVal = true;
    	mDb.beginTransaction();
    	try {
    	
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
        args.put("photo_id", photoId);         

        // category_tag remembers, per payee title, the category, transfer account and amounts last
        // used. It is keyed by name, so quotes are doubled to keep the SQL literal intact.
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
				
				// An amount becomes the remembered amount only after it has been entered twice in
				// a row. Example: amount 10, last_amount 25. Entering 25 sets amount to 25.
				// Entering 30 only sets last_amount to 30.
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
        	
        	// Frequency 0 removes any repeat rule. The template row is deleted first because its
        	// subquery reads repeat.tran_id, which is gone once the repeat row is deleted.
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
        		
        		// Zero is written as the main transaction's repeat_id below, which detaches it.
        		templateId = 0;
        		
        	}else{
        		templateArgs.put("repeat", frequency);
        		templateArgs.put("repeat_param", param);
        		templateArgs.put("next_date", nextDate);
        		//insert template tran in tran table
        		args.put("status", "Template");

        		// The template is a copy of the edited fields with status Template. repeat_id is
        		// added to args only after this insert, so the template row never gets one.
        		long returnVal = mDb.insert("tran", null, args);
				
        		// For an existing rule, the old template is deleted while the repeat row still
        		// points to it. The row is then repointed to the new template.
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
        			// A new rule's id becomes the main transaction's repeat_id.
        			templateId = mDb.insert("repeat", null, templateArgs);			
        		}
        	}                		
        	
        	//assign repeat id to main tran
        	args.put("repeat_id", templateId);        		       	
        	//update main tran with original status
        	args.put("status", status);
        	// The status is set back because args still holds Template from the insert above.
        	boolean retVal = mDb.update("tran", args, "_id=" + rowId, null) > 0;

	        mDb.setTransactionSuccessful();
	        
			// Returning inside try still runs finally, which commits or rolls back.
			return retVal;
	         
        }catch (SQLException e) {        	
        	return false;
        }finally {
        	mDb.endTransaction();
        	Common.updateWidgets(mCtx);
        }

    }			

    public boolean updateSplitTran(long rowId, String currTitle, String notes, long tranDate, String status, String photoId) {

        ContentValues args = new ContentValues();
        args.put("title", currTitle);
        args.put("tran_date", tranDate);
        args.put("status", status);
        args.put("photo_id", photoId);

        // The Split category is looked up by its localized name. The payee's tag is moved to it,
        // inserted if absent, and left alone when already there.
        long categoryId = getCategoryIdByName(mCtx.getString(R.string.split_category_ellipsis));        
        
        long currCatByTag = getCategoryByTag(currTitle);
        
        String catOp = "";
        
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
						
			// Updates every row with split_id equal to rowId. Amounts and categories are not
			// touched; updateSplit changes those per row.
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
    
    public boolean updateSplit(long rowId, long categoryId, double amount, String notes) {    	
        ContentValues args = new ContentValues();
        args.put("amount", amount);
        args.put("category_id", categoryId);
        args.put("remarks", notes);        
        
    	mDb.beginTransaction();
    	try {
	    	// Only this one split row changes; its siblings and the head are untouched.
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
     * Returns the split_id the remaining rows of the group carry after the delete.
     */
    public long deleteSplit(long tranId, long splitId) {
    	long nextSplitId = splitId;
    	long pairedTranId = getXferTranPairId(tranId);
    	
    	// When the deleted row is the head of the group, the other members are first moved to the
    	// next split id. The deleted head also carries the old id, but this is harmless because it
    	// is deleted next.
    	if(tranId == splitId){
    		
    		nextSplitId = getNextSplitId(splitId);
    		
        	mDb.beginTransaction();
        	try {
        		mDb.execSQL("UPDATE tran" +
        				" SET split_id = " + nextSplitId +
        				" WHERE split_id = " + splitId);
        		
        		mDb.execSQL("delete FROM tran WHERE _id = " + tranId);
        		// The paired transfer transaction is deleted together with the split so no half of
        		// a transfer remains.
        		mDb.execSQL("delete FROM tran WHERE _id = " + pairedTranId);

            	mDb.setTransactionSuccessful();
	         
	        }catch (SQLException e) {
	        	// nextSplitId is computed before the transaction, so this returns it even though
	        	// the changes were rolled back.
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
    
    public boolean updateAccount(Account objAcct){
    	
		return updateAccount(objAcct.getId(), objAcct.getName(), 
    			objAcct.getDescription(), objAcct.getStartBalance(), objAcct.getMonthlyBudget(),
    			objAcct.getCurrency(), objAcct.getDefaultTranStatus(), 
    			objAcct.getExcludeFromTotal());
    }

    public boolean updateAccount(long rowId, String name, 
    		String desc, double startBalance, double monthlyBudget,
			String currency, String defaultTranStatus, String excludeFromTotal) {
    	
    	// The old name is read before the account row changes, because it is needed to rewrite
    	// transfer titles.
    	String oldAccountName = getAccountNameById(rowId);

        ContentValues args = new ContentValues();
        args.put("name", name);
        args.put("description", desc);
        args.put("start_balance", startBalance);
        // create_date is reset to the current time on every edit.
        args.put("create_date", System.currentTimeMillis());
        args.put("currency", currency);
        args.put("default_tran_status", defaultTranStatus);
        args.put("exclude_from_total", excludeFromTotal);
        
    	boolean retVal = false;    	
    	mDb.beginTransaction();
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
	    	mDb.execSQL("UPDATE tran" + 
	    			" SET title" + 
	    			" = REPLACE(title" + 
	    			",'" + oldAccountName.replace("'", "''") + "','" + name.replace("'", "''") + "')" + 
	    			" WHERE category_id IN (" +
	    			getCategoryIdByName(mCtx.getString(R.string.transfer_inward)) + 
	    			"," + 
	    			getCategoryIdByName(mCtx.getString(R.string.transfer_outward)) + 
	    	")");
    		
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
    		// Unlike the other updates, this one does not refresh widgets.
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
    
    public double getStartBalance(long accountId, String currency) throws SQLException {
    	double startBalance = 0;
    	String query =
    			"SELECT SUM(start_balance) AS total " + 
    			"FROM account" + 
    			" WHERE ";
		
		// accountId 0 means every account in the given currency that is not excluded from totals.
		// The currency is bound only in that case.
		if (accountId != 0)
			query += " _id = " + accountId;
		else
			query += " exclude_from_total = 'No' AND currency = ?";

        Cursor mCursor = mDb.rawQuery(query, accountId != 0 ? null : new String[] { currency });

        // SUM always returns one row, so moveToFirst succeeds. With no matching rows the total is
        // NULL and is read as 0.
        if (mCursor != null) {
        	mCursor.moveToFirst();
        	startBalance = mCursor.getDouble(mCursor.getColumnIndex("total"));
        	mCursor.close();
        }

        return startBalance;
    } 
    
    public double getBalance(long accountId, long selectedDate, String currency) {
    	double balance = 0;

    	String query =
    			"SELECT SUM(amount) AS total " + 
    			"FROM tran" + 
    			" WHERE ";

    	// Only cleared, uncleared and reconciled rows count, so Template and other statuses are
    	// left out. selectedDate 0 removes the date limit.
    	query += "status IN ('" + mCtx.getString(R.string.transaction_status_cleared) + "', '" +
    			mCtx.getString(R.string.transaction_status_uncleared) + "', '" + 
    			mCtx.getString(R.string.transaction_status_reconciled) + "') ";

    	if(selectedDate != 0)
    		query += " AND tran_date <= " + Common.getEndOfDay(selectedDate);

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
    
    
    public double getPostedBalance(long accountId, long selectedDate, String currency) {
    	double balance = 0;
    	String query =
				"SELECT SUM(amount) AS total " + 
				"FROM tran" + 
				" WHERE ";

    	// Posted balance leaves out uncleared rows. The date limit always applies, here as in
    	// getBalanceAtTran.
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
    
    public double getBalanceAtTran(long accountId, long tranId, long selectedDate, String currency) {
    	double balance = 0;
    	long previousDate = Common.dateAdd(Common.getEndOfDay(selectedDate), -1L);    	
		
		String query =
				"SELECT SUM(amount) AS total " + 
				"FROM tran" + 
				" WHERE ";
		
		query += "status IN ('" + mCtx.getString(R.string.transaction_status_cleared) + "', '" +
    			mCtx.getString(R.string.transaction_status_uncleared) + "', '" + 
    			mCtx.getString(R.string.transaction_status_reconciled) + "') ";

        // A row must pass both the previous-day cutoff and the combined date and _id condition.
        query += "AND tran_date <= " + Common.getEndOfDay(previousDate);
        
        query += " AND (tran_date <= " + Common.getEndOfDay(selectedDate) + " AND " +
        		"_id <= " + tranId + ")";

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
    
    public double getTotalExpense(long accountId, long categoryId, long startDate, long endDate, String currency) {
    	double balance = 0;
    	// Transfers are excluded by their fixed category ids, so moving money between accounts
    	// never counts as expense.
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

        // Whole days are covered: the start of startDate through the end of endDate.
        query += "AND tran_date <= " + Common.getEndOfDay(endDate);

        query += " AND tran_date >= " + Common.getStartOfDay(startDate);
    	
    	if (accountId != 0)
			query += " AND a.account_id = " + accountId;
		else
			query += " AND a.account_id IN (SELECT _id FROM account WHERE currency = ?)";
		
		// A category matches itself and its direct children only; deeper descendants are not
		// included.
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

    public double getTotalBudget() {
    	double balance = 0;
    	// Sums every budget row across accounts and currencies, including account-level rows.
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

    	// Dates are compared as given, not widened to day bounds. A value of 0 turns each bound
    	// off, and categoryId must match exactly.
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
    
    public long getFirstTranDate(long accountId, String currency) {
    	// Rows with a null or non-positive date are ignored. The result is 0 when nothing matches.
    	String query = "SELECT MIN(tran_date) AS " + "first_tran_date " + 
    			"FROM tran" + 
    			" WHERE tran_date IS NOT NULL AND tran_date > 0 AND " +
    			"status IN ('" + mCtx.getString(R.string.transaction_status_cleared) + "', '" +
    			mCtx.getString(R.string.transaction_status_uncleared) + "', '" + 
    			mCtx.getString(R.string.transaction_status_reconciled) + "') ";
    	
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
}
