/*
 * Holds one transaction row in memory. The constructor sets the string fields to empty strings and
 * the dates, amounts and link ids to zero. load then overwrites whichever fields have a matching
 * column in the cursor's current row. Fields the cursor lacks keep their earlier values, so one
 * Tran can be filled from a query that selects only some columns. load writes through the setters
 * rather than assigning fields directly.
 */
package com.obbemex.easymoney;

import android.database.Cursor;

public class Tran
{
	protected long        id;      		   // primary key

	/**
	 * Set from the account_id column; the constructor does not touch id or accountId, so they
	 * start at Java's default of zero.
	 */
	protected long		  accountId;
	protected long        repeatId;
	protected long        categoryId;
	
	protected String      payee;           // account payee name
	/**
	 * load maps no column to category, so it stays at the constructor's empty string unless a
	 * caller sets it.
	 */
	protected String      category;
	protected String      remarks;           
	protected double      amount;
	protected long        tranDate;
	protected String      tranType; 
	protected String      status;
	protected long        nextDate;
	protected String      photoId;
	protected long        splitId;
	protected long        repeatParam;
	protected long        transferAccountId;
		

	public long getTransferAccountId()
	{
		return transferAccountId;
	}


	public void setTransferAccountId(long transferAccountId)
	{
		this.transferAccountId = transferAccountId;
	}


	public long getRepeatParam()
	{
		return repeatParam;
	}

	
	public void setRepeatParam(long repeatParam)
	{
		this.repeatParam = repeatParam;
	}

	
	public long getSplitId()
	{
		return splitId;
	}

	
	public void setSplitId(long splitId)
	{
		this.splitId = splitId;
	}

	
	public String getPhotoId()
	{
		return photoId;
	}

	
	public void setPhotoId(String photoId)
	{
		this.photoId = photoId;
	}

	
	public long getRepeatId()
	{
		return repeatId;
	}

	
	public void setRepeatId(long repeatId)
	{
		this.repeatId = repeatId;
	}
	
	
	public long getCategoryId()
	{
		return categoryId;
	}

	
	public void setCategoryId(long categoryId)
	{
		this.categoryId = categoryId;
	}

	
	/**
	 * These starting values give callers non-null strings before load runs; any column missing
	 * from a later cursor leaves the default in place.
	 */
	public Tran()
	{
		payee      = "";
		category   = "";
		categoryId = 0;
		remarks    = "";
		amount     = 0;
		tranDate   = 0;
		tranType   = "";
	    status     = "";
	    repeatId   = 0;
	    photoId    = "";
	    splitId    = 0;
	    nextDate   = 0;
	    repeatParam = 0;
	    transferAccountId = 0;
	} 	 	  


	public long getId()
	{
		return id;
	}


	public void setId(long id)
	{
		this.id = id;
	}


	public long getAccountId()
	{
		return accountId;
	}


	public void setAccountId(long accountId)
	{
		this.accountId = accountId;
	}
	  
	
	public String getPayee()
	{
		return payee;
	}


	public void setPayee(String payee)
	{
		this.payee = payee;
	}
	
	
	public String getCategory()
	{
		return category;
	}


	public void setCategory(String category)
	{
		this.category = category;
	}
	
	
	public String getRemarks()
	{
		return remarks;
	}


	public void setRemarks(String remarks)
	{
		this.remarks = remarks;
	}


	public double getAmount()
	{
		return amount;
	}


	public void setAmount(double amount)
	{
		this.amount = amount;
	}


	public long getTranDate()
	{
		return tranDate;
	}


	public void setTranDate(long tranDate)
	{
		this.tranDate = tranDate;
	}


	public String getTranType()
	{
		return tranType;
	}


	public void setTranType(String tranType)
	{
		this.tranType = tranType;
	}


	public String getStatus()
	{
		return status;
	}


	public void setStatus(String status)
	{
		this.status = status;
	}


	public long getNextDate()
	{
		return nextDate;
	}


	public void setNextDate(long nextDate)
	{
		this.nextDate = nextDate;
	}


	/**
	 * Copies columns from the row the cursor already points at, so the caller must first move it
	 * onto a row. getColumnIndex returns -1 for a column the query did not select, and each check
	 * then skips that field instead of failing.
	 */
	public void load(Cursor cursor)
	{
		int idx;

		idx = cursor.getColumnIndex("_id");
		  if (idx != -1)
			  setId(cursor.getLong(idx));
		   
		  idx = cursor.getColumnIndex("account_id");
		  if (idx != -1)
			  setAccountId(cursor.getLong(idx));
		  	
		  idx = cursor.getColumnIndex("repeat_id");
		  if (idx != -1)
			  setRepeatId(cursor.getLong(idx));
		  
		  idx = cursor.getColumnIndex("category_id");
		  if (idx != -1)
			  setCategoryId(cursor.getLong(idx));
		  
	      // The payee is read from the title column.
	      idx = cursor.getColumnIndex("title");
		  if (idx != -1)
			  setPayee(cursor.getString(idx)); 
		   	  
		  idx = cursor.getColumnIndex("amount");
		  if (idx != -1)
			  setAmount(cursor.getDouble(idx));
		   
		  idx = cursor.getColumnIndex("tran_date");
		  if (idx != -1)
			   setTranDate(cursor.getLong(idx));
		   
		  idx = cursor.getColumnIndex("tran_type");
		  if (idx != -1)
			  setTranType(cursor.getString(idx));
		  
		  idx = cursor.getColumnIndex("status");
		  if (idx != -1)
			  setStatus(cursor.getString(idx));
		  
		  idx = cursor.getColumnIndex("remarks");
		  if (idx != -1)
			  setRemarks(cursor.getString(idx));
		  
		  // photo_id is read as a string, while the other id columns are read as longs.
		  idx = cursor.getColumnIndex("photo_id");
		  if (idx != -1)
			  setPhotoId(cursor.getString(idx));
		  
		  idx = cursor.getColumnIndex("split_id");
		  if (idx != -1)
			  setSplitId(cursor.getLong(idx));
		  
		  idx = cursor.getColumnIndex("next_date");
		  if (idx != -1)
			  setNextDate(cursor.getLong(idx));
		  
		  idx = cursor.getColumnIndex("repeat_param");
			  if (idx != -1)
				  setRepeatParam(cursor.getLong(idx));
		  
		  idx = cursor.getColumnIndex("transfer_account_id");
		  if (idx != -1)
			  setTransferAccountId(cursor.getLong(idx));
		  
	}


}
