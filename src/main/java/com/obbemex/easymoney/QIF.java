/*
 * Converts between one account's transactions in the database and QIF text files. Export writes a
 * "!Type:Cash" header to a new file in the export folder, then walks a cursor of the account's
 * transactions in a date range and turns each row into a record of one-letter tagged lines ending
 * with "^". Import reads a named file from the import folder, first parses every record into Tran
 * objects, and only then inserts those whose date falls in range inside a single database
 * transaction. Category text is mapped to ids by processCategoryField and handleCategory, which
 * create missing accounts and categories. mErrorMsg collects warnings from the current import.
 */
package com.obbemex.easymoney;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.text.format.DateFormat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class QIF {
	protected DbAdapter mDbHelper;
	/**
	 * Appended to by buildErrorMsg with no separator, and reset to empty at the start of each
	 * importQIF call.
	 */
	protected String mErrorMsg;
	/**
	 * Export files are created here, and getFileList and importFromQIF read from QIF_IMPORT_PATH;
	 * makeDataFolders creates both folders. These fields are static but not final, so they can be
	 * reassigned at run time.
	 */
	public static String QIF_EXPORT_PATH = "/sdcard/EasyMoney/qif_output/";
	public static String QIF_IMPORT_PATH = "/sdcard/EasyMoney/qif_input/";
	public static String DATA_FOLDER_PATH = "/sdcard/EasyMoney/";	
    
    public QIF(DbAdapter dbAdapter) {
        mDbHelper = dbAdapter;        
    }
    
    /**
     * Writes one record for the row the cursor currently points at; the caller positions the
     * cursor. The whole record is built in one string and written with a single call, so a record
     * is never half written by this method.
     */
    public void exportTran(Cursor cursor, FileWriter out, Currency objCurrency, String dateFormat, DecimalFormat numFormat) throws IOException {
    	// Transaction status
    	String strLine = "";
    	String status = cursor.getString(cursor.getColumnIndex("status"));
	    long splitId = cursor.getLong(cursor.getColumnIndex("split_id"));
		// Void transactions produce no output at all, not even the "^" terminator.
		if (!status.equals(mDbHelper.mCtx.getString(R.string.transaction_status_void))) {
			// Transaction date
			long tranDate = cursor.getLong(cursor.getColumnIndex("tran_date"));
			// Android DateFormat formats the epoch-millisecond value with the caller's pattern;
			// importQIF must be given a matching pattern to read it back.
			strLine += "D" + DateFormat.format(dateFormat, tranDate);
			strLine += "\n";
			// Amount
			double amount = cursor.getDouble(cursor.getColumnIndex("amount"));
			// numFormat uses the pattern "0.00", so -12.5 is written as "T-12.50". The separator
			// follows the default locale, and the parseNumber method on import accepts either a
			// comma or a period.
			strLine += "T" + numFormat.format(amount);
			strLine += "\n";
			// Remarks
			String memo = cursor.getString(cursor.getColumnIndex("remarks"));
			// Split parents leave out the M line, because their notes travel on the E lines of
			// each split. Line breaks are flattened so the memo stays on one tagged line.
			if (splitId == 0 && !memo.equals("")) {
				strLine += "M" + memo.replace("\n", " ").replace("\r", "");
				strLine += "\n";
			}
		    // Reconcile
			if (status.equals(mDbHelper.mCtx.getString(R.string.transaction_status_cleared))) {
				strLine += "C" + "*";	
				strLine += "\n";
			} else if(status.equals(mDbHelper.mCtx.getString(R.string.transaction_status_reconciled))) {
				strLine += "C" + "R";
				strLine += "\n";
			}
			// Payee
			String payee = cursor.getString(cursor.getColumnIndex("title"));
			strLine += "P" + payee;
			strLine += "\n";
			// Category
			long categoryId = cursor.getLong(cursor.getColumnIndex("category_id"));
			long transferAccountId = cursor.getLong(cursor.getColumnIndex("transfer_account_id"));
			String category = mDbHelper.getCategoryFullNameById(categoryId);
			// Transfers are written as the other account's name in brackets, for example
			// "L[Savings]", the form getTransferAccountName recognises on import.
			if (category.equals(mDbHelper.mCtx.getString(R.string.transfer_inward)) || category.equals(mDbHelper.mCtx.getString(R.string.transfer_outward))) {				
				strLine += "L" + "[" + mDbHelper.getAccountNameById(transferAccountId) + "]";
				strLine += "\n";
			} else {
				strLine += "L" + category;
				strLine += "\n";
			}
			// Split
			if (splitId != 0) {
				// Every row sharing this split id becomes an S line, a $ line and an optional E
				// line. Split amounts go through the currency object instead of numFormat.
				Cursor splitsCursor = mDbHelper.fetchSplitTrans(splitId);
				if (splitsCursor != null && splitsCursor.getCount() > 0) {
					splitsCursor.moveToFirst();
					for (int i = 0; i < splitsCursor.getCount(); i++) {
						// Split Status
				    	String splitStatus = splitsCursor.getString(splitsCursor.getColumnIndex("status"));
						if (!splitStatus.equals(mDbHelper.mCtx.getString(R.string.transaction_status_void))) {
							long splitCategoryId = splitsCursor.getLong(splitsCursor.getColumnIndex("category_id"));
							long splitTransferAccountId = splitsCursor.getLong(splitsCursor.getColumnIndex("transfer_account_id"));
							String splitCategory = mDbHelper.getCategoryFullNameById(splitCategoryId);
							if (splitCategory.equals(mDbHelper.mCtx.getString(R.string.transfer_inward)) || splitCategory.equals(mDbHelper.mCtx.getString(R.string.transfer_outward))) {				
								strLine += "S" + "[" + mDbHelper.getAccountNameById(splitTransferAccountId) + "]";
								strLine += "\n";
							} else {
								strLine += "S" + splitCategory;
								strLine += "\n";
							}
					    	// Split Amount
							double splitAmount = splitsCursor.getDouble(splitsCursor.getColumnIndex("amount"));
							strLine += "$" + objCurrency.formatAmountWithoutSymbol(splitAmount);
							strLine += "\n";
							// Split Notes
							String splitMemo = splitsCursor.getString(splitsCursor.getColumnIndex("remarks"));
							if (!splitMemo.equals("")) {
								strLine += "E" + splitMemo.replace("\n", " ").replace("\r", "");
								strLine += "\n";
							}
						}
						// The loop is bounded by the row count, so the cursor is not moved past
						// the last row.
						if (!splitsCursor.isLast()) {
							splitsCursor.moveToNext();
						}
					}
			    }
				if (splitsCursor != null) {
					splitsCursor.close();
				}
			}
			// The caret closes the record; importQIF finalises a transaction only when it reads
			// this line.
			strLine += "^";
			strLine += "\n";
			
			out.write(strLine);
		}
    }
    
    /**
     * A null or empty cursor writes nothing. A single DecimalFormat is built once and shared by
     * every row. The cursor is left on its last row and is not closed here.
     */
    public void exportQIF(Cursor cursor, FileWriter out, Currency objCurrency, String dateFormat) throws IOException {
		if (cursor == null || cursor.getCount() <=0) {
			return;
		}		
	    cursor.moveToFirst();

	    DecimalFormat numFormat = new DecimalFormat();
	    numFormat.applyPattern("0.00");

	    for (int i = 0; i < cursor.getCount(); i++) {
	    	exportTran(cursor, out, objCurrency, dateFormat, numFormat);
		    if (!cursor.isLast()) {
		    	cursor.moveToNext();
		    }
    	}
    }
    
    /**
     * Returns the full path of the new file, named accountName_timestamp.qif. The header line
     * starts with "!", which matches no tag the importer reads, so the importer skips it.
     */
    public String exportQIF(long accountId, long startDate, long endDate, String dateFormat) throws IOException {
    	Currency objCurrency = mDbHelper.fetchCurrencyObj(mDbHelper.getCurrencyByAccountId(accountId));
    	String accountName = mDbHelper.getAccountNameById(accountId);
		String timestamp = Common.getTimestamp();
    	String fileName = accountName + "_" + timestamp + ".qif";
    	String fileLocation = QIF_EXPORT_PATH + fileName;
		// FileWriter throws IOException if the export folder does not exist; makeDataFolders
		// creates it.
		FileWriter f = new FileWriter(fileLocation);
		Cursor cursor = fetchTransToExport(accountId, startDate, endDate);
		f.write("!Type:Cash" + "\n");
		exportQIF(cursor, f, objCurrency, dateFormat);
        cursor.close();
        f.close();

        return fileLocation;
    }
    
    public Cursor fetchTransToExport(long accountId, long startDate, long endDate) {
		// Passes the account and date range, with the remaining filter arguments set to zero,
		// empty strings or false.
		Cursor cursor = mDbHelper.fetchAllTrans(accountId, startDate, endDate, 0, "", "", "", "", "", false, "");
    	return cursor;
    }
    
    /**
     * Returns bare file names, not paths, whose names end in ".qif" in any letter case. File.list
     * returns null when the folder is missing or cannot be read, and that case becomes an empty
     * array.
     */
    public String[] getFileList() {
    	File folder = new File(QIF_IMPORT_PATH);
    	FilenameFilter filter = new FilenameFilter() {
    		public boolean accept(File dir, String name) {
    			return name.toLowerCase().endsWith(".qif");
    		}
    	};

    	String[] fileList = folder.list(filter);
    	if (fileList == null) {
    		fileList = new String[0];
    	}
    	
    	return fileList;
    }
    
    /**
     * Works in two phases: it parses the whole file into tranList, then inserts from that list. It
     * returns the number of records inserted, where a split group counts once, or -1 if parsing or
     * the database step fails. A failure while parsing means nothing is inserted.
     */
    public int importQIF(FileReader fr, long accountId, long startDate, long endDate, String dateFormat) {    	
	    int recordsInserted = 0;
	    int lineNum = 0;
	    mErrorMsg = "";
	    ArrayList<Tran> tranList = new ArrayList<Tran>();
	    	    
	    // Read entire file
	    try {
	    	BufferedReader input =  new BufferedReader(fr);
	        try {
	        	String line = null;
	        	// Variables to hold values for a tran
	        	Tran objTran = new Tran();
	        	String strPayee = "";
	        	String strRemarks = "";
	        	String strAmount = "";
	        	String strDate = "";
	        	String strCategory = "";
	        	String strStatus = "";
	        	ArrayList<String> strSplitCategories = new ArrayList<String>();
	        	ArrayList<String> strSplitAmounts = new ArrayList<String>();
	        	ArrayList<String> strSplitMemos = new ArrayList<String>();
	        	
	        	SimpleDateFormat df = new SimpleDateFormat(dateFormat);
	        	Calendar c = Calendar.getInstance();
	        	
	        	// Process each record
	        	int recNum = 0;
	        	while (( line = input.readLine()) != null){        		
	        		// A record with no date or no amount still goes into the list; buildErrorMsg
	        		// gets a warning. Its date stays 0, so the range check later drops it unless
	        		// startDate is 0 or less.
	        		if (line.startsWith("^")) {
	        			Date objDate;
	        			long tranDate = 0;
	        			double amount = 0;
	        			long categoryId = 0;
	        			String status = mDbHelper.mCtx.getString(R.string.transaction_status_uncleared);
	        			
	        			if (!strDate.equals("")) {
	        				// Apostrophes become slashes before parsing, so "1/15'2010" is read as
	        				// "1/15/2010". A ParseException is caught by the generic handler and
	        				// the import returns -1.
	        				strDate = strDate.replace("'", "/");
	        				objDate = df.parse(strDate);
	    		        	c.setTime(objDate);
	    		        	tranDate = c.getTimeInMillis();
	    		        	objTran.setTranDate(tranDate);
	        			} else {
	        				buildErrorMsg(mDbHelper.mCtx.getString(R.string.transaction_date_not_found));
	        			}
	        			
	        			if (!strAmount.equals("")) {
	        				// parseNumber strips currency symbols and thousands separators first.
	        				// A NumberFormatException raised here is caught below, and the import
	        				// aborts with an amount error.
	        				amount = Common.parseCurrency(parseNumber(strAmount));
	        				objTran.setAmount(amount);
	        			} else {
	    				    buildErrorMsg(mDbHelper.mCtx.getString(R.string.amount_not_found));
	        			}
	        			
	        			if (!strCategory.equals("")) {
	        				// processCategoryField has already created any missing transfer
	        				// account, so the lookup by name on the next lines finds it.
	        				categoryId = processCategoryField(strCategory, amount, accountId);
	        				if (categoryId == mDbHelper.getCategoryIdByName(mDbHelper.mCtx.getString(R.string.transfer_outward)) ||
	        						categoryId == mDbHelper.getCategoryIdByName(mDbHelper.mCtx.getString(R.string.transfer_inward))) {
	            				objTran.setTransferAccountId(mDbHelper.getAccountIdByName(getTransferAccountName(strCategory)));
	        				}
	        				objTran.setCategoryId(categoryId);
	        			} else {
	        				// With no L line, the category is looked up from the payee, and the
	        				// "others" category is used when that returns 0.
	        				categoryId = mDbHelper.getCategoryByTag(strPayee);
	        				if (categoryId==0) {
	        					categoryId = mDbHelper.getCategoryIdByName(mDbHelper.mCtx.getString(R.string.others));
	        				}
	        				objTran.setCategoryId(categoryId);
	        			}
	        			
	        			if (!strPayee.equals("")) {
	        				objTran.setPayee(strPayee);
	        			} else {
	        				buildErrorMsg(mDbHelper.mCtx.getString(R.string.payee_not_found_or_invalid));
	        			}
	        			
	        			if (!strStatus.equals("")) {
	        				// "*" or "c" means cleared, and "R" or "X" means reconciled. Any other
	        				// value keeps the uncleared default.
	        				if (strStatus.equals("*") || strStatus.equals("c")){
	        					status = mDbHelper.mCtx.getString(R.string.transaction_status_cleared);
	        				} else if (strStatus.equals("R") || strStatus.equals("X")) {
	        					status = mDbHelper.mCtx.getString(R.string.transaction_status_reconciled);
	        				}
	        			}
	        			
	        			if (!strRemarks.equals("")) {
	        				objTran.setRemarks(strRemarks);
	        			}
	        			
	        			// Insert to Transaction table
	        			if (strSplitCategories.size() > 0) {
	        				// Split transactions
	        				for (int i=0; i<strSplitCategories.size(); i++) {
	        					// Each S line becomes its own Tran, and objTran is discarded.
	        					// Amounts come from the $ line at the same index without going
	        					// through parseNumber. Fewer $ lines than S lines throws
	        					// IndexOutOfBoundsException, which makes the import return -1.
	        					Tran objSplitTran = new Tran();
	        					
	        					objSplitTran.setAccountId(accountId);
	        					objSplitTran.setPayee(strPayee);
	        					amount = Common.parseCurrency(strSplitAmounts.get(i));
	        					objSplitTran.setAmount(amount);	
	        					
	        					categoryId = processCategoryField(strSplitCategories.get(i), amount, accountId);
	        					String transferAccountName = this.getTransferAccountName(strSplitCategories.get(i));
	        					long transferAccountId = mDbHelper.getAccountIdByName(transferAccountName);
	        					objSplitTran.setTransferAccountId(transferAccountId);
	        					objSplitTran.setCategoryId(categoryId);
	        					// This is a position marker (1, 2, 3...), not a database id. The
	        					// insert phase treats marker 1 as the head of the group and swaps
	        					// the markers for the head's real row id.
	        					objSplitTran.setSplitId(i+1);
	        					objSplitTran.setRemarks(strSplitMemos.get(i));
	        					objSplitTran.setTranDate(tranDate);
	            				objSplitTran.setStatus(status);
	            				tranList.add(objSplitTran);
	            			}
	        			} else {
	        				// Single, non-split transaction
	        				objTran.setAccountId(accountId);
	        				objTran.setPayee(strPayee);
	        				objTran.setAmount(amount);
	        				objTran.setCategoryId(categoryId);
	        				objTran.setRemarks(strRemarks);
	        				objTran.setTranDate(tranDate);
	        				objTran.setStatus(status);
	        				// Split id 0 marks a standalone transaction in the insert phase.
	        				objTran.setSplitId(0);
	        				tranList.add(objTran);
	        			}
	        			
	        			// Reset variables
	    				recNum++;
	    				// A fresh Tran and new lists are needed because the previous ones are now
	    				// held in tranList.
	    				objTran = new Tran();
			        	strPayee = "";
			        	strRemarks = "";
			        	strAmount = "";
			        	strDate = "";
			        	strCategory = "";
			        	strStatus = "";
			        	strSplitCategories = new ArrayList<String>();
			        	strSplitAmounts = new ArrayList<String>();
			        	strSplitMemos = new ArrayList<String>();
	        		} else {
	        			// The first character is the tag and the rest of the line is the value. A
	        			// repeated D, T, P, M, L or C line overwrites the earlier one, while S and
	        			// $ lines append. Lines with any other first character are ignored.
	        			if (line.startsWith("D")) {
	        				strDate = line.substring(1);
	        			} else if (line.startsWith("T")) {
	        				strAmount = line.substring(1);
	        			} else if (line.startsWith("P")) {
	        				strPayee = line.substring(1);
	        			} else if (line.startsWith("M")) {
	        				strRemarks = line.substring(1);
	        			} else if (line.startsWith("L")) {
	        				strCategory = line.substring(1);
	        			} else if (line.startsWith("S")) {
	        				strSplitCategories.add(line.substring(1));
	        				// An empty placeholder keeps the memo list aligned with the split
	        				// categories, so a following E line replaces the memo of the latest
	        				// split. An E line before any S line calls set(-1), which throws, and
	        				// the import returns -1.
	        				strSplitMemos.add("");
	        			} else if (line.startsWith("$")) {
	        				strSplitAmounts.add(line.substring(1));
	        			} else if (line.startsWith("E")) {
	        				strSplitMemos.set(strSplitCategories.size() -1, line.substring(1));
	        			} else if (line.startsWith("C")) {
	        				strStatus = line.substring(1);
	        			}
	        		}
	        		lineNum++;
	        	}
	        } catch (NumberFormatException e) {		
				recordsInserted = -1;
				buildErrorMsg(Text.ERROR_READING_AMOUNT_FIELD);
			} catch (Exception e) {
				recordsInserted = -1;
			} finally{
	        	input.close();
	        }
	    } catch (SQLException e) {
	    	recordsInserted = -1;
	    } catch (IOException e) {
	    	recordsInserted = -1;
	    } catch (Exception e) {
	    	recordsInserted = -1;
	    }

	    // Stopping here makes a parse failure all-or-nothing: no rows reach the database.
	    if (recordsInserted == -1) {
	    	return recordsInserted;
	    }

	    // Every insert and split update runs in one SQLite transaction, which is committed only if
	    // setTransactionSuccessful is reached.
	    mDbHelper.mDb.beginTransaction();        
	    try {
	    	long splitId = 0;
	    	long tranId;
			// Both ends of the range are inclusive.
			for (int i=0; i<tranList.size(); i++) {
				Tran objTran = tranList.get(i);
				
				// Only import transactions that fall within the date range
				if (objTran.getTranDate() >= startDate && objTran.getTranDate() <= endDate) {					
					tranId = mDbHelper.createTranWithoutTran(
							objTran.getAccountId(), objTran.getPayee(), objTran.getAmount(), 
							objTran.getRemarks(), objTran.getCategoryId(), objTran.getTranDate(), 
							objTran.getStatus(), objTran.getRepeatId(), objTran.getRepeatParam(), 
							objTran.getNextDate(), objTran.getPhotoId(), objTran.getTransferAccountId());
					// Example: three S lines insert rows 50, 51 and 52. Marker 1 sets splitId to
					// 50, every row is updated to split_id 50, and recordsInserted grows by one. A
					// standalone row resets splitId to 0.
					if (objTran.getSplitId() > 0) {
						if (objTran.getSplitId() == 1) {
							splitId = tranId;
							recordsInserted++;
						}
						
						ContentValues args = new ContentValues();
						args.put("split_id", splitId);
						mDbHelper.mDb.update("tran", args, "_id=" + tranId, null);
					} else {
						splitId = 0;
						recordsInserted++;
					}
				}
			}
			mDbHelper.mDb.setTransactionSuccessful();
		} catch (Exception e) {
			// Every insert is rolled back, so report a failure
			return -1;
		} finally {
			// endTransaction rolls back unless the transaction was marked successful, and it runs
			// before the return in the catch block hands back its value.
			mDbHelper.mDb.endTransaction();
		}
		
	    return recordsInserted;
    }
    
    /**
     * Messages are joined with no separator, so each resource string must supply its own spacing.
     */
    public void buildErrorMsg(String msg) {
    	mErrorMsg += msg;
    }
	    
    /**
     * Opens the named file inside the import folder and returns -1 if it cannot be opened. Widgets
     * are refreshed in the finally block whether the import succeeds or fails.
     */
    public int importFromQIF(String filename, long accountId, long startDate, long endDate, String dateFormat) {
		int recordsInserted = -1;
	   
		try {		 
		    FileReader f = new FileReader(QIF_IMPORT_PATH + filename);
		    File folder = new File(QIF_IMPORT_PATH);
		    folder.list();
		    recordsInserted = importQIF(f, accountId, startDate, endDate, dateFormat);
		} catch(Exception e) {
			return recordsInserted;
		} finally {
			Common.updateWidgets(mDbHelper.mCtx);
		}
		return recordsInserted;	
    }
    
    /**
     * Bracketed text such as "[Savings]" is a transfer. A missing account is created with the
     * currency of the account being imported into. A negative amount picks the outward-transfer
     * category, and zero or more picks inward; for example "[Savings]" with -20 gives outward. Any
     * other text goes to handleCategory.
     */
    public long processCategoryField(String strCategory, double amount, long accountId) {
    	long categoryId;    	
    	String accountName = getTransferAccountName(strCategory);
    	if (!accountName.equals("")) {
			if (mDbHelper.getAccountIdByName(accountName)==0) {
			    mDbHelper.createAccount(accountName, "", 0, 0, 
			    		mDbHelper.getCurrencyByAccountId(accountId), "", "No");
			}
			if (amount < 0) {
				categoryId = mDbHelper.getCategoryIdByName(mDbHelper.mCtx.getString(R.string.transfer_outward));
			} else {
				categoryId = mDbHelper.getCategoryIdByName(mDbHelper.mCtx.getString(R.string.transfer_inward));
			}
        } else {
        	categoryId = handleCategory(strCategory, amount);
        }
    	return categoryId;
    }
    
    /**
     * Tries an exact name match first. If none is found, a new category is typed as income for
     * amounts of zero or more and as expense otherwise. For "Auto:Fuel", the parent Auto is found
     * or created, and Fuel is created under it or, if it already exists, moved under it. Text that
     * splits into other than two parts, such as "a:b:c" or "a:", returns 0.
     */
    public long handleCategory(String strCategory, double amount) {
    	long categoryId = mDbHelper.getCategoryIdByName(strCategory);
		long parentCatId;
		String catType;
		if (amount >= 0) {
			catType = mDbHelper.mCtx.getString(R.string.income);
		} else {
			catType = mDbHelper.mCtx.getString(R.string.expense);
		}
		if (categoryId == 0) {
			// Check if category contains a hierarchy - e.g. Car Loan: Car
			if (strCategory.contains(":")) {
				String[] categories = strCategory.split(":");
				if (categories.length == 2) {
					parentCatId = mDbHelper.getCategoryIdByName(categories[0].trim());
					if (parentCatId == 0) {
						parentCatId = mDbHelper.createCategory(categories[0].trim(), "", mDbHelper.getNewCategoryColor(), catType, 0);				
					}
					categoryId = mDbHelper.getCategoryIdByName(categories[1].trim());
					if (categoryId == 0) {
						categoryId = mDbHelper.createCategory(categories[1].trim(), "", mDbHelper.getNewCategoryColor(), catType, parentCatId);
					} else {
						ContentValues values = new ContentValues();
						values.put("parent_id", parentCatId);
						mDbHelper.mDb.update("category", values, "_id=" + categoryId, null);
					}
				}
			} else {
				categoryId = mDbHelper.createCategory(strCategory, "", mDbHelper.getNewCategoryColor(), catType, 0);
			}
		}
		return categoryId;
    }
    
    public String getTransferAccountName(String strCategory) {
    	// Only the text before the first "/" counts. "[Savings]/Class" gives "Savings", while
    	// "Food" or "[]" gives "", which callers treat as not a transfer.
    	String accountName = strCategory.split("/")[0];
    	if (accountName.startsWith("[") && accountName.endsWith("]")) {
    		accountName = accountName.substring(1, accountName.length() -1);
    	} else {
    		accountName = "";
    	}
    	return accountName;
    }
	
	/**
	 * mkdirs also creates the parent data folder. Its false result when a folder already exists is
	 * ignored.
	 */
	public static void makeDataFolders() {
		File folder = new File(QIF_EXPORT_PATH);
		folder.mkdirs();
		folder = new File(QIF_IMPORT_PATH);
		folder.mkdirs();
	}
	
	/**
	 * The scan runs from the right, so the rightmost comma or period is the one kept as the
	 * decimal mark. For "1,234.56" the period is kept and the comma dropped, giving "1234.56";
	 * "1.234,56" gives "1234,56"; "$-12.50" gives "-12.50". Input with no digits returns "".
	 */
	protected String parseNumber(String strValue) {
		// Keep digits and minus signs, plus only the last comma or period
    	int i = strValue.length();
		String output = "";
		int decimalCount = 0;
    	for (int j=0; j<i; j++) {
    		char c = strValue.charAt(i - j -1);
    		if (c == ',' || c == '.') {
    			if (decimalCount <= 0) {
        			decimalCount++;
        			output = c + output;
    			}

    		} else if (c == '0' ||
    				c == '1' ||
    				c == '2' ||
    				c == '3' ||
    				c == '4' ||
    				c == '5' ||
    				c == '6' ||
    				c == '7' ||
    				c == '8' ||
    				c == '9' ||
    				c == '-') {    			
	    		output = c + output;
    		}
    	}
		return output;
    }
}
