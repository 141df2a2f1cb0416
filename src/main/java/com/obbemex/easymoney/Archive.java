/*
 * Backs up and restores the app's SQLite tables as a text file holding one encrypted INSERT
 * statement per line, and moves one account's transactions to and from CSV. exportData writes a
 * header line and then calls the per-table export methods in turn. importData empties the same
 * tables, replays the file through importTran inside one transaction, and then fills missing
 * defaults and links. exportCSV formats rows from a cursor supplied by the passed DbAdapter.
 * importFromCSV and importCSV parse quoted fields, create categories when needed, insert rows, and
 * record any failure in errorLineNum, csvError and csvErrorMsg. backupFormat is shared state:
 * importTran sets it from a file's first line, and decrypt reads it to choose the cipher.
 */
package com.obbemex.easymoney;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Calendar;

/**
 * Every query and statement here runs on the inherited mDb handle, and every string resource is
 * read through the inherited mCtx.
 */
public class Archive extends DbAdapter {

	/**
	 * The folder paths are joined straight to file names by concatenation, so each one must end
	 * with a separator.
	 */
	public static String DATA_FOLDER_PATH = "/sdcard/EasyMoney/";
	/**
	 * This is the same folder as DATA_FOLDER_PATH, so getBackupFileList, purgeAllBackups and
	 * purgeOldBackups act on every .bak file there, whatever its name.
	 */
	public static String BACKUP_FOLDER_PATH = "/sdcard/EasyMoney/";
	/**
	 * exportCSV writes its output here, and makeDataFolders creates it.
	 */
	public static String CSV_FOLDER_PATH = "/sdcard/EasyMoney/csv_output/";
	/**
	 * getCSVFileList lists this folder and importFromCSV reads from it, so CSV files to import
	 * must be placed here.
	 */
	public static String CSV_INPUT_FOLDER_PATH = "/sdcard/EasyMoney/csv_input/";
	
	public static String TRIALBACKUP_FILENAME = "trial_data.bak";
	
	public String DATA_FILE_NAME = "data.bak";
	/**
	 * getAutoBackupCreationTime looks for this file name inside BACKUP_FOLDER_PATH.
	 */
	public String AUTOBACKUP_FILENAME = "daily_autobackup.bak";
	public String TRIALBACKUP_RESTORED_FILENAME = "trial_database.bak";
	/**
	 * This seed is passed to SimpleCrypto.decrypt and is used only when reading V1 backups.
	 */
	public String CRYPTO_SEED = "EasyMoney";
	
	/**
	 * Starts at -1 before any CSV import. importCSV sets it to 0 at the start of each run and, on
	 * failure, to the 1-based number of the line being parsed.
	 */
	public int errorLineNum = -1;
	/**
	 * Holds a short error code from Text, and is empty after a successful CSV import.
	 */
	public String csvError = "";
	public String csvErrorMsg = "";
	/**
	 * importTran sets this to V1 or V2 from a backup's first line, and decrypt reads it. It must
	 * be set before any line is decrypted.
	 */
	public String backupFormat = "V2";
	
	public Archive(Context ctx) {
		super(ctx);
	}

	/**
	 * Writes each account row as one INSERT that keeps its original _id. Single quotes in text
	 * values are doubled so the value stays one SQL literal; for example O'Neil becomes 'O''Neil'.
	 */
	public void exportAccount(FileWriter out) throws Exception {
		
		String queryStr = "SELECT * FROM account";
		Cursor cursor = mDb.rawQuery(queryStr, null);
		if (cursor != null) {
			// This is the cursor pattern used by every export here: start at the first row, run
			// getCount times, and advance only while not on the last row. With zero rows the loop
			// body never runs.
			cursor.moveToFirst();
			for (int i=0; i<cursor.getCount(); i++) {
				String strLine = "INSERT INTO account(_id, name, description, currency, start_balance, monthly_budget, create_date, position, default_tran_status, exclude_from_total) VALUES(" +
								 cursor.getLong(cursor.getColumnIndex("_id")) + ",'" + 
								 cursor.getString(cursor.getColumnIndex("name")).replace("'", "''") + "','" + 
								 cursor.getString(cursor.getColumnIndex("description")).replace("'", "''") + "','" + 
								 cursor.getString(cursor.getColumnIndex("currency")).replace("'", "''") + "'," +
								 cursor.getDouble(cursor.getColumnIndex("start_balance")) + "," +
								 cursor.getDouble(cursor.getColumnIndex("monthly_budget")) + "," +
								 cursor.getLong(cursor.getColumnIndex("create_date")) + "," + 
								 cursor.getLong(cursor.getColumnIndex("position")) + ",'" + 
								 cursor.getString(cursor.getColumnIndex("default_tran_status")).replace("'", "''") + "','" +
								 cursor.getString(cursor.getColumnIndex("exclude_from_total")).replace("'", "''") + "')";
				// Removes line breaks, including any inside text values, so that each statement
				// ends up on a single line. importTran reads the file one line per statement.
				strLine = strLine.replace("\n", "").replace("\r", "");
				
				// Encrypts the statement text and ends the record with CRLF. encrypt returns an
				// empty string if the cipher throws.
				out.write(encrypt(strLine));
				out.write("\r\n");
				
				if (!cursor.isLast()) {
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
	}

	/**
	 * Exports transactions with their _id, split_id and transfer_account_id, so that split and
	 * transfer links survive a restore.
	 */
	public void exportTran(FileWriter out) throws Exception {
		
		String queryStr = "SELECT * FROM tran";
		Cursor cursor = mDb.rawQuery(queryStr, null);
		if (cursor != null) {
			cursor.moveToFirst();
			for (int i=0; i<cursor.getCount(); i++) {
				
				String photoId = cursor.getString(cursor.getColumnIndex("photo_id"));
				// photo_id is the only nullable text column handled here. A null is written as an
				// empty string, so it comes back as '' rather than NULL.
				if (photoId == null) photoId = "";
				
				String strLine = "INSERT INTO tran(_id, account_id, title, amount, tran_date, remarks, category_id, status, repeat_id, photo_id, split_id, transfer_account_id) VALUES(" +
								 cursor.getLong(cursor.getColumnIndex("_id")) + "," + 
								 cursor.getLong(cursor.getColumnIndex("account_id")) + ",'" +
								 cursor.getString(cursor.getColumnIndex("title")).replace("'", "''") + "'," +
								 cursor.getDouble(cursor.getColumnIndex("amount")) + "," +
								 cursor.getLong(cursor.getColumnIndex("tran_date")) + ",'" + 
								 cursor.getString(cursor.getColumnIndex("remarks")).replace("'", "''") + "'," +
								 cursor.getLong(cursor.getColumnIndex("category_id")) + ",'" + 
								 cursor.getString(cursor.getColumnIndex("status")).replace("'", "''") + "'," +
								 cursor.getLong(cursor.getColumnIndex("repeat_id")) + ",'" +
								 photoId + "'," +
								 cursor.getLong(cursor.getColumnIndex("split_id")) + "," +
								 cursor.getLong(cursor.getColumnIndex("transfer_account_id")) + ")";
				strLine = strLine.replace("\n", "").replace("\r", "");
				out.write(encrypt(strLine));
				out.write("\r\n");
				
				if (!cursor.isLast()) {
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
	}

	/**
	 * Exports categories with parent_id, so the category tree is rebuilt on restore.
	 */
	public void exportCategory(FileWriter out) throws Exception {
		
		String queryStr = "SELECT * FROM category";
		Cursor cursor = mDb.rawQuery(queryStr, null);
		if (cursor != null) {
			cursor.moveToFirst();
			for (int i=0; i<cursor.getCount(); i++) {
				
				// A null description is written as '' to avoid calling replace on null.
				String desc = cursor.getString(cursor.getColumnIndex("description")); 
				if (desc == null) desc = "";
				
				String strLine = "INSERT INTO category(_id, name, description, color, type, parent_id) VALUES(" +
								 cursor.getLong(cursor.getColumnIndex("_id")) + ",'" +
								 cursor.getString(cursor.getColumnIndex("name")).replace("'", "''") + "','" +
								 desc.replace("'", "''") + "','" +
								 cursor.getString(cursor.getColumnIndex("color")).replace("'", "''") + "','" +
								 cursor.getString(cursor.getColumnIndex("type")).replace("'", "''") + "'," +
								 cursor.getLong(cursor.getColumnIndex("parent_id")) + ")";
				strLine = strLine.replace("\n", "").replace("\r", "");
				
				out.write(encrypt(strLine));
				out.write("\r\n");
				
				if (!cursor.isLast()) {
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
	}

	/**
	 * Every column in this table is numeric, so no quoting or escaping is needed.
	 */
	public void exportRepeat(FileWriter out) throws Exception {
		
		String queryStr = "SELECT * FROM repeat";
		Cursor cursor = mDb.rawQuery(queryStr, null);
		if (cursor != null) {
			cursor.moveToFirst();
			for (int i=0; i<cursor.getCount(); i++) {
				String strLine = "INSERT INTO repeat(_id, tran_id, reminder_id, next_date, repeat, repeat_param) VALUES(" +
								 cursor.getLong(cursor.getColumnIndex("_id")) + "," +
								 cursor.getLong(cursor.getColumnIndex("tran_id")) + "," +
								 cursor.getLong(cursor.getColumnIndex("reminder_id")) + "," +
								 cursor.getLong(cursor.getColumnIndex("next_date")) + "," +
								 cursor.getLong(cursor.getColumnIndex("repeat")) + "," +
								 cursor.getLong(cursor.getColumnIndex("repeat_param")) + ")";
				strLine = strLine.replace("\n", "").replace("\r", "");
				
				out.write(encrypt(strLine));
				out.write("\r\n");
				
				if (!cursor.isLast()) {
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
	}

	/**
	 * Exports reminders. Only title and status are text and need escaping.
	 */
	public void exportReminder(FileWriter out) throws Exception {
		
		String queryStr = "SELECT * FROM reminder";
		Cursor cursor = mDb.rawQuery(queryStr, null);
		if (cursor != null) {
			cursor.moveToFirst();
			for (int i=0; i<cursor.getCount(); i++) {
				String strLine = "INSERT INTO reminder(_id, tran_id, title, due_date, reminder_date, reminder_days, status, repeat_id, payment_date) VALUES(" +
								 cursor.getLong(cursor.getColumnIndex("_id")) + "," +
								 cursor.getLong(cursor.getColumnIndex("tran_id")) + ",'" +
								 cursor.getString(cursor.getColumnIndex("title")).replace("'", "''") + "'," +
								 cursor.getLong(cursor.getColumnIndex("due_date")) + "," +
								 cursor.getLong(cursor.getColumnIndex("reminder_date")) + "," + 
								 cursor.getLong(cursor.getColumnIndex("reminder_days")) + ",'" +
								 cursor.getString(cursor.getColumnIndex("status")).replace("'", "''") + "'," +
								 cursor.getLong(cursor.getColumnIndex("repeat_id")) + "," +
								 cursor.getLong(cursor.getColumnIndex("payment_date")) + ")";
				strLine = strLine.replace("\n", "").replace("\r", "");
				
				out.write(encrypt(strLine));
				out.write("\r\n");
				
				if (!cursor.isLast()) {
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
	}

	/**
	 * Exports category tags. amount and last_amount are written as doubles, for example 12.5.
	 */
	public void exportCategoryTag(FileWriter out) throws Exception {

		String queryStr = "SELECT * FROM category_tag";
		Cursor cursor = mDb.rawQuery(queryStr, null);
		if (cursor != null) {
			cursor.moveToFirst();
			for (int i=0; i<cursor.getCount(); i++) {
				String strLine = "INSERT INTO category_tag(_id, category_id, name, amount, last_amount, transfer_account_id) VALUES(" +
								 cursor.getLong(cursor.getColumnIndex("_id")) + "," +
								 cursor.getLong(cursor.getColumnIndex("category_id")) + ",'" +
								 cursor.getString(cursor.getColumnIndex("name")).replace("'", "''") + "'," +
								 cursor.getDouble(cursor.getColumnIndex("amount")) + "," +
								 cursor.getDouble(cursor.getColumnIndex("last_amount")) + "," +
								 cursor.getLong(cursor.getColumnIndex("transfer_account_id")) + ")";
				strLine = strLine.replace("\n", "").replace("\r", "");

				out.write(encrypt(strLine));
				out.write("\r\n");
				
				if (!cursor.isLast()) {
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
	}
	
	/**
	 * Exports color assignments by category_id. Only color_code is quoted.
	 */
	public void exportCategoryColor(FileWriter out) throws Exception {

		String queryStr = "SELECT * FROM category_color";
		Cursor cursor = mDb.rawQuery(queryStr, null);
		if (cursor != null) {
			cursor.moveToFirst();
			for (int i=0; i<cursor.getCount(); i++) {
				String strLine = "INSERT INTO category_color(_id, category_id, color_code) VALUES(" +
								 cursor.getLong(cursor.getColumnIndex("_id")) + "," +
								 cursor.getLong(cursor.getColumnIndex("category_id")) + ",'" +
								 cursor.getString(cursor.getColumnIndex("color_code")).replace("'", "''") + "')";
				strLine = strLine.replace("\n", "").replace("\r", "");

				out.write(encrypt(strLine));
				out.write("\r\n");
				
				if (!cursor.isLast()) {
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
	}
	
	/**
	 * Exports user settings. The column list here must match the columns that importData later
	 * fills with defaults.
	 */
	public void exportUserSettings(FileWriter out) throws Exception {
		
		String queryStr = "SELECT * FROM user_settings";
		Cursor cursor = mDb.rawQuery(queryStr, null);
		if (cursor != null) {
			cursor.moveToFirst();
			for (int i=0; i<cursor.getCount(); i++) {
				String strLine = "INSERT INTO user_settings(_id, default_reminder_days, reminder_time, currency_symbol, currency_code, bills_reminder_currency, default_reporting_period, default_reporting_chart_period, autobackup_time, autobackup_enabled, account_balance_display, forward_period, forward_period_bills, auto_delete_backup_enabled, auto_delete_backup_days, sound_fx_enabled) VALUES(" +
								 cursor.getLong(cursor.getColumnIndex("_id")) + "," +
								 cursor.getLong(cursor.getColumnIndex("default_reminder_days")) + ",'" +
								 cursor.getString(cursor.getColumnIndex("reminder_time")).replace("'", "''") + "','" +
								 cursor.getString(cursor.getColumnIndex("currency_symbol")).replace("'", "''") + "','" + 
								 cursor.getString(cursor.getColumnIndex("currency_code")).replace("'", "''") + "','" +
								 cursor.getString(cursor.getColumnIndex("bills_reminder_currency")).replace("'", "''") + "'," +
								 cursor.getLong(cursor.getColumnIndex("default_reporting_period")) + "," +
								 cursor.getLong(cursor.getColumnIndex("default_reporting_chart_period")) + ",'" +
								 cursor.getString(cursor.getColumnIndex("autobackup_time")).replace("'", "''") + "','" +
								 cursor.getString(cursor.getColumnIndex("autobackup_enabled")).replace("'", "''") + "'," + 
								 cursor.getLong(cursor.getColumnIndex("account_balance_display")) + "," +
								 cursor.getLong(cursor.getColumnIndex("forward_period")) + "," + 
								 cursor.getLong(cursor.getColumnIndex("forward_period_bills")) + ",'" +
								 cursor.getString(cursor.getColumnIndex("auto_delete_backup_enabled")).replace("'", "''") + "'," + 
								 cursor.getLong(cursor.getColumnIndex("auto_delete_backup_days")) + ",'" +
								 cursor.getString(cursor.getColumnIndex("sound_fx_enabled")).replace("'", "''") + "')";
				strLine = strLine.replace("\n", "").replace("\r", "");
				
				out.write(encrypt(strLine));
				out.write("\r\n");
				
				if (!cursor.isLast()) {
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
	}

	/**
	 * Exports budget rows, including the global budget rows that use account_id 0.
	 */
	public void exportBudget(FileWriter out) throws Exception {
		
		String queryStr = "SELECT * FROM budget";
		Cursor cursor = mDb.rawQuery(queryStr, null);
		if (cursor != null) {
			cursor.moveToFirst();
			for (int i=0; i<cursor.getCount(); i++) {
				String strLine = "INSERT INTO budget(_id, account_id, category_id, amount, currency) VALUES(" +
								 cursor.getLong(cursor.getColumnIndex("_id")) + "," +
								 cursor.getLong(cursor.getColumnIndex("account_id")) + "," +
								 cursor.getLong(cursor.getColumnIndex("category_id")) + "," +
								 cursor.getDouble(cursor.getColumnIndex("amount")) + "," +
								 (cursor.isNull(cursor.getColumnIndex("currency")) ? "NULL" : "'" + cursor.getString(cursor.getColumnIndex("currency")).replace("'", "''") + "'") + ")";
				strLine = strLine.replace("\n", "").replace("\r", "");

				out.write(encrypt(strLine));
				out.write("\r\n");
				
				if (!cursor.isLast()) {
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
	}

	/**
	 * Replays a backup file, executing each decrypted line as SQL inside a transaction. When
	 * called from importData, this transaction nests inside the caller's. An SQLException is
	 * rethrown after the transaction ends, while an IOException is only printed.
	 */
	public void importTran(FileReader fileReader) {
		String fileLine = "";
		
		mDb.beginTransaction();
		
		try	{
			BufferedReader input = new BufferedReader(fileReader);
			
			try {
				fileLine = input.readLine();				
				if (fileLine != null) {
					
					// A V2 file begins with a marker line that is not SQL, so it is skipped. Any
					// other first line means a V1 file with no header. That line is already a
					// statement, and it is decrypted only after backupFormat is set to V1 so that
					// the V1 cipher is chosen.
					if (fileLine.equals("[EASYMONEY_BACKUP]")) {
						backupFormat = "V2";
					} else {
						backupFormat = "V1";
						fileLine = decrypt(fileLine);
						mDb.execSQL(fileLine);
					}
				}
				
				// Reads until readLine returns null. Every remaining line is treated as one
				// complete statement.
				while (true ) {
					fileLine = input.readLine();
					if (fileLine != null) {
						fileLine = decrypt(fileLine);
						mDb.execSQL(fileLine);
					} else {
						break;
					}
				}
				
				// Marks success only after every line has executed. Any exception skips this, so
				// endTransaction rolls back all the inserts.
				mDb.setTransactionSuccessful();
			}
			catch (SQLException exSQL) {
				exSQL.printStackTrace();
				// The rethrow reaches importData's catch, which then returns false. The finally
				// block still ends the transaction and closes the reader.
				throw exSQL;
			} finally {
				mDb.endTransaction();
				input.close();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Deletes every .bak file listed in the backup folder. The result of each delete is ignored.
	 */
	public void purgeAllBackups(){
		String[] flist = getBackupFileList();
		
		for (int i=0; i<flist.length; i++) {
			new File(BACKUP_FOLDER_PATH + flist[i]).delete();
		}
	}
	
	/**
	 * Writes a full backup and returns its path. An empty fname produces a name built from
	 * Common.getTimestamp() plus .bak; any other value is used as given. The tables are written in
	 * call order, and importTran replays them in that same order.
	 */
	public String exportData(String fname) throws Exception {
		
		File folder = new File(BACKUP_FOLDER_PATH);
        folder.mkdirs();
        
        String timestamp = Common.getTimestamp();
        String fileName;
        if (fname.equals("")) {
        	fileName = timestamp + ".bak";	
        } else {
        	fileName = fname;
        }
        
		FileWriter f = new FileWriter(BACKUP_FOLDER_PATH + fileName);
		try {
		
		// This header marks the file as V2, so importTran skips this line instead of executing it.
		f.write("[EASYMONEY_BACKUP]");
		f.write("\r\n");
		
		exportAccount(f);
		exportTran(f);
		exportCategory(f);
		exportCategoryTag(f);
		exportCategoryColor(f);
		exportReminder(f);
		exportRepeat(f);
		exportUserSettings(f);
		exportBudget(f);
		} catch (Exception ex) {
			f.close();
			new File(BACKUP_FOLDER_PATH + fileName).delete();
			throw ex;
		}
		
		f.close();
		
		return BACKUP_FOLDER_PATH + fileName;
	}
	
	/**
	 * Restores from a file in the backup folder and returns false when the restore throws. The
	 * file is opened before anything is deleted, so a missing file fails with the tables
	 * untouched. The finally block runs on every path, so the defaults and repairs below are
	 * applied after both success and failure.
	 */
	public boolean importData(String filename) {
	
		try {
			FileReader f = new FileReader(BACKUP_FOLDER_PATH + filename);
			
			File folder = new File(BACKUP_FOLDER_PATH);
			folder.list();
			
			// The nine DELETEs and the replay share one transaction. If importTran throws,
			// setTransactionSuccessful is skipped and the deletes are rolled back, leaving the
			// previous data in place.
			mDb.beginTransaction();
			try {
			mDb.execSQL("DELETE FROM category");
			mDb.execSQL("DELETE FROM category_tag");
			mDb.execSQL("DELETE FROM category_color");
			mDb.execSQL("DELETE FROM account");
			mDb.execSQL("DELETE FROM tran");
			mDb.execSQL("DELETE FROM repeat");
			mDb.execSQL("DELETE FROM reminder");
			mDb.execSQL("DELETE FROM user_settings");
			mDb.execSQL("DELETE FROM budget");
			
			importTran(f);
			mDb.setTransactionSuccessful();
			} finally {
				mDb.endTransaction();
			}
		}
		
		catch (Exception ex) {
			// Returns false only after the finally block below has run.
			return false;
		} finally {
			/*	Check if there is any record in user_settings; if none, 
				insert default values. */

			String queryStr = "SELECT _id FROM user_settings";
			Cursor cursor = mDb.rawQuery(queryStr, null);
			if (cursor != null) {
				if (cursor.getCount() == 0) {
					// Adds one user_settings row with default values when the table is empty, for
					// example after restoring a backup that had no settings rows.
					mDb.execSQL("insert into user_settings(default_reminder_days, reminder_time, currency_symbol, default_reporting_period, default_reporting_chart_period, autobackup_time, autobackup_enabled, account_balance_display, forward_period, forward_period_bills) values(5,'8:00', '$', 9,7,'3:45','No', 1, 30, 30)");
				}
				cursor.close();
			}
						
			// Makes sure the two transfer categories, the others category and the split category
			// exist. Each is matched by its name in the current locale's strings, so a category
			// stored under another name does not count and a new one is inserted.
			queryStr = "SELECT _id FROM category WHERE name = '" + mCtx.getString(R.string.transfer_inward) + "'";
			cursor = mDb.rawQuery(queryStr, null); 
			if (cursor != null) {
				if (cursor.getCount() == 0) {
					mDb.execSQL("insert into category(name, color, type) values('" + mCtx.getString(R.string.transfer_inward) + "','CCFF99', '" + mCtx.getString(R.string.income) + "')");
				}
				cursor.close();
			}
			
			queryStr = "SELECT _id FROM category WHERE name = '" + mCtx.getString(R.string.transfer_outward) + "'";
			cursor = mDb.rawQuery(queryStr, null);
			if (cursor != null) {
				if (cursor.getCount() == 0) {
					mDb.execSQL("insert into category(name, color, type) values('" + mCtx.getString(R.string.transfer_outward) + "','FF9999', '" + mCtx.getString(R.string.expense) + "')");
				}
				cursor.close();
			}
			
			queryStr = "SELECT _id FROM category WHERE name = '" + mCtx.getString(R.string.others) + "'";
			cursor = mDb.rawQuery(queryStr, null);
			if (cursor != null) {
				if (cursor.getCount() == 0) {
					mDb.execSQL("insert into category(name, color, type) values('" + mCtx.getString(R.string.others) + "','D74F0F', '" + mCtx.getString(R.string.expense) + "')");
				}
				cursor.close();
			}
			
			queryStr = "SELECT _id FROM category WHERE name = '" + mCtx.getString(R.string.split_category_ellipsis) + "'";
			cursor = mDb.rawQuery(queryStr, null);
			if (cursor != null) {
				if (cursor.getCount() == 0) {
					mDb.execSQL("insert into category(name, color, type) values('" + mCtx.getString(R.string.split_category_ellipsis) + "','888888', '" + mCtx.getString(R.string.expense) + "')");
				}
				cursor.close();
			}
			
			// Moves each account's monthly_budget into a budget row with category_id 0, then sets
			// it to zero. For example, account 3 with 500 becomes budget(3, 0, 500). The insert
			// must run before the update, and the zeroing keeps a later restore from inserting the
			// row twice.
			mDb.execSQL("INSERT INTO budget(account_id, category_id, amount) SELECT _id AS account_id, 0 AS category_id, monthly_budget AS amount FROM account WHERE monthly_budget > 0");
			mDb.execSQL("UPDATE account SET monthly_budget = 0 WHERE monthly_budget > 0");
			// Clears repeat links that point to repeat rows which no longer exist.
			mDb.execSQL("UPDATE tran SET repeat_id = 0 WHERE repeat_id <> 0 AND repeat_id NOT IN (SELECT _id FROM repeat)");
			mDb.execSQL("UPDATE user_settings SET currency_symbol = '$' WHERE currency_symbol IS NULL");
			// This relies on the statement above having filled in a missing symbol first. It then
			// takes the currency code of the default currency row with the same symbol, for
			// example '$' with is_default 'Y'.
			mDb.execSQL("UPDATE user_settings SET currency_code = (SELECT currency_code FROM currency WHERE currency_symbol = user_settings.currency_symbol AND is_default = 'Y') WHERE currency_code IS NULL");
			mDb.execSQL("UPDATE user_settings SET bills_reminder_currency = (SELECT currency_code FROM currency WHERE currency_symbol = user_settings.currency_symbol AND is_default = 'Y') WHERE bills_reminder_currency IS NULL");
			// Accounts, and global budgets with account_id 0, that have no currency take
			// user_settings.currency_code. These statements must run after the code has been
			// filled in above.
			mDb.execSQL("UPDATE account SET currency  = (SELECT currency_code FROM user_settings) WHERE currency IS NULL OR currency = ''");
			mDb.execSQL("UPDATE budget SET currency  = (SELECT currency_code FROM user_settings) WHERE (currency IS NULL OR currency = '') AND account_id = 0");
			mDb.execSQL("UPDATE user_settings SET default_reporting_period = 0 WHERE default_reporting_period IS NULL");
			mDb.execSQL("UPDATE user_settings SET default_reporting_chart_period = 7 WHERE default_reporting_chart_period IS NULL");
			mDb.execSQL("UPDATE user_settings SET autobackup_time = '3:45' WHERE autobackup_time IS NULL");
			mDb.execSQL("UPDATE user_settings SET autobackup_enabled = 'No' WHERE autobackup_enabled IS NULL");
			mDb.execSQL("UPDATE user_settings SET account_balance_display = 1 WHERE account_balance_display IS NULL");
			mDb.execSQL("UPDATE user_settings SET forward_period = 30 WHERE forward_period IS NULL");
			mDb.execSQL("UPDATE user_settings SET forward_period_bills = 30 WHERE forward_period_bills IS NULL");
			mDb.execSQL("UPDATE category SET parent_id = 0 WHERE parent_id IS NULL");
			// Repeat rows for transactions with category_id 0 are deleted first, because the
			// subquery needs those transactions, which are removed on the next line.
			mDb.execSQL("DELETE FROM repeat WHERE _id IN (SELECT repeat_id FROM tran WHERE category_id = 0)");
			mDb.execSQL("DELETE FROM tran WHERE category_id = 0");
			mDb.execSQL("UPDATE user_settings SET auto_delete_backup_days = 30 WHERE auto_delete_backup_days IS NULL");
			mDb.execSQL("UPDATE user_settings SET auto_delete_backup_enabled = 'No' WHERE auto_delete_backup_enabled IS NULL");
			
			// A null position is set to the account's own _id, so every account gets a distinct
			// sort position.
			mDb.execSQL("UPDATE account SET position = _id WHERE position IS NULL");
			mDb.execSQL("UPDATE account SET position = _id WHERE position IS NULL");
			// These statements turn nulls into zero, presumably for rows restored from older
			// backups without these columns. updateTransferAccountIds below tests for 0 or NULL.
			mDb.execSQL("UPDATE category_tag SET amount = 0 WHERE amount IS NULL");
			mDb.execSQL("UPDATE category_tag SET last_amount = 0 WHERE last_amount IS NULL");
			mDb.execSQL("UPDATE category_tag SET transfer_account_id = 0 WHERE transfer_account_id IS NULL");
			mDb.execSQL("UPDATE tran SET split_id = 0 WHERE split_id IS NULL");
			mDb.execSQL("UPDATE tran SET transfer_account_id = 0 WHERE transfer_account_id IS NULL");
			mDb.execSQL("UPDATE account SET exclude_from_total = 'No' WHERE exclude_from_total IS NULL");
			mDb.execSQL("UPDATE account SET default_tran_status = 'Uncleared' WHERE default_tran_status IS NULL");
			
			// Must run after the transfer categories have been ensured above, because its query
			// matches transfer transactions by those category names.
			updateTransferAccountIds();
			
			// Removes split parts whose parent transaction no longer exists, including parents
			// deleted above by the category_id 0 rule.
			mDb.execSQL("DELETE FROM tran WHERE split_id IS NOT NULL AND split_id <> 0 AND split_id NOT IN (SELECT _id FROM tran)");
			
			mDb.execSQL("UPDATE user_settings SET sound_fx_enabled = 'Yes' WHERE sound_fx_enabled IS NULL");

			//force widgets to update data
			Common.updateWidgets(mCtx);
		}
		// Reached only when no exception was thrown during the restore.
		return true;
	}
	
	/**
	 * Lists backup files. The .bak match is case-sensitive.
	 */
	public String[] getBackupFileList() {
		File folder = new File(BACKUP_FOLDER_PATH);
		String[] fileList;
		
		FilenameFilter filter = new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".bak");
			}
		};
		
		/* Get list of files ending with .bak. */
		fileList = folder.list(filter);
		// File.list returns null when the folder is missing or cannot be read. An empty array lets
		// callers loop without a null check.
		if (fileList == null) {
			fileList = new String[0];
		}
		
		return fileList;
	}
	
	/**
	 * Deletes backups last modified before a cutoff, which is Common.getTodayStart() moved back
	 * numDays by Common.dateAdd. With numDays 30, a file last changed before the start of the day
	 * 30 days ago is deleted.
	 */
	public void purgeOldBackups(long numDays) {
		String[] flist = getBackupFileList();
		
		/* Get date that serves as a cut-off. */
		long cutoffDate = Common.getTodayStart();
		cutoffDate = Common.dateAdd(cutoffDate, -1 * numDays);
		
		for (int i=0; i<flist.length; i++) {
			File file = new File(BACKUP_FOLDER_PATH + flist[i]);
			if (file.lastModified() < cutoffDate) {
				file.delete();
			}
		}
	}
	
	/**
	 * Lists CSV files to import. Unlike the backup list, the .csv match ignores case, so DATA.CSV
	 * is included.
	 */
	public String[] getCSVFileList() {
		File folder = new File(CSV_INPUT_FOLDER_PATH);
		String[] fileList;

		FilenameFilter filter = new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String name) {
				return name.toLowerCase().endsWith(".csv");
			}
		};
		
		/* Get list of files ending with .csv. */
		fileList = folder.list(filter);
		if (fileList == null) {
			fileList = new String[0];
		}
		
		return fileList;
	}
	
	/**
	 * Returns an empty string if CEncrypt.encrypt throws. The exception is swallowed, so callers
	 * see no error.
	 */
	public String encrypt(String strText) {
		String text = "";
		
		try {
			
			text = CEncrypt.encrypt(strText);
			
		} catch (Exception ex) { }
		
		return text;
	}
	
	/**
	 * Chooses the cipher from backupFormat: CEncrypt for V2, and SimpleCrypto with CRYPTO_SEED for
	 * V1. On failure it logs and returns an empty string.
	 */
	public String decrypt(String strText) {
		String text = "";
		
		try {
			if (backupFormat.equals("V2")) {
				text = CEncrypt.decrypt(strText);
			} else {
				text = SimpleCrypto.decrypt(CRYPTO_SEED, strText);
			}
		} catch (Exception ex) {
			
			Log.e("Archival Crypto Decryption", ex.getMessage());
		}
		
		return text;
	}
	
	/**
	 * Creates all four folders. DATA_FOLDER_PATH and BACKUP_FOLDER_PATH are the same folder, so
	 * the second mkdirs creates nothing new.
	 */
	public static void makeDataFolders() {
		/* Make Data Directory */
	  	File folder = new File(Archive.DATA_FOLDER_PATH);
	    folder.mkdirs();
	    
	    /* Make archive (backup) Directory */
	  	File folder1= new File(Archive.BACKUP_FOLDER_PATH);
	    folder1.mkdirs();
	    
	    /* Make CSV Output Directory */
	  	File folder2 = new File(Archive.CSV_FOLDER_PATH);
	    folder2.mkdirs();
	    
	    /* Make CSV Input Directory */
	  	File folder3 = new File(Archive.CSV_INPUT_FOLDER_PATH);
	    folder3.mkdirs();
	}
	
	/**
	 * Writes every transaction of one account to a CSV file and returns the file's path. The
	 * columns are payee, category, amount, status, date and remarks, the same order importCSV
	 * reads.
	 */
	public String exportCSV(DbAdapter mDbHelper, long accountId, long startDate, long endDate, boolean hasColumnNames, String decimalSeparator, String fieldDelimiter) throws Exception {
		/* Make CSV Output Directory */
	  	File folder = new File(CSV_FOLDER_PATH);
	    folder.mkdirs();
	    
		String timestamp;
		Calendar c = Calendar.getInstance();
		timestamp = String.valueOf(c.get(Calendar.YEAR));
		int month = c.get(Calendar.MONTH) + 1;
		int day = c.get(Calendar.DAY_OF_MONTH);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int min = c.get(Calendar.MINUTE);
		int sec = c.get(Calendar.SECOND);
		
		if (month < 10) {
			timestamp = timestamp + "0" + String.valueOf(month);	
		} else {
			timestamp = timestamp + String.valueOf(month);
		}

		if (day < 10) {
			timestamp = timestamp + "0" + String.valueOf(day);	
		} else {
			timestamp = timestamp + String.valueOf(day);
		}


		if (hour < 10) {
			timestamp = timestamp + "0" + String.valueOf(hour);	
		} else {
			timestamp = timestamp + String.valueOf(hour);
		}
		
		if (min < 10) {
			timestamp = timestamp + "0" + String.valueOf(min);	
		} else {
			timestamp = timestamp + String.valueOf(min);
		}

		if (sec < 10) {
			timestamp = timestamp + "0" + String.valueOf(sec);	
		} else {
			timestamp = timestamp + String.valueOf(sec);
		}
		
		// Initialize Currency object (for use in amount formatting).
		Currency currency = new Currency();				
		currency.setCurrencySymbol("");
		currency.setDecimalPlaces(2);
		currency.setGroupSeparator("");
		currency.setDecimalSeparator(decimalSeparator);
		
		String currencyCode = mDbHelper.getCurrencyByAccountId(accountId);
		String fileName = mDbHelper.getAccountNameById(accountId) + " " + currencyCode;
		// The file name comes from the account name and its currency code. It is lowercased, and
		// spaces and slashes become underscores, so "My Wallet" with USD gives my_wallet_usd.csv.
		// FileWriter replaces any earlier file with that name.
		fileName = fileName.toLowerCase().replace(" ", "_").replace("\\", "_").replace("/", "_") + ".csv";

		FileWriter f = new FileWriter(CSV_FOLDER_PATH + fileName);
		
		Cursor cursor = null;
		try {
		cursor = mDbHelper.fetchTransForCSVExport(accountId, 0, 0);
		
		String withdrawal = mCtx.getString(R.string.withdrawal);
		
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				// The header row is written only when there are rows to export, so an account with
				// no transactions produces an empty file.
				if (hasColumnNames) {
				
					String strLine = mCtx.getString(R.string.csv_header_payee_item_desc) + fieldDelimiter
								   + mCtx.getString(R.string.csv_header_category) + fieldDelimiter
								   + mCtx.getString(R.string.csv_header_amount)   + fieldDelimiter
								   + mCtx.getString(R.string.csv_header_status)   + fieldDelimiter
								   + mCtx.getString(R.string.csv_header_tran_date) + fieldDelimiter
								   + mCtx.getString(R.string.csv_header_remarks); 
					
					f.write(strLine);
					f.write("\r\n");					
				}
				
				cursor.moveToFirst();
				for (int i=0; i<cursor.getCount(); i++) {
					String withdrawalStatus;
					double amount = cursor.getDouble(cursor.getColumnIndex("amount"));
					if (amount < 0) {
						withdrawalStatus = withdrawal;
					} else {
						withdrawalStatus = mCtx.getString(R.string.deposit);
					}
					
					String strAmount;
					// When the comma is both the decimal separator and the field delimiter, the
					// amount is quoted, as in "12,50". Without the quotes it would split into two
					// fields.
					if (decimalSeparator.equals(",") && fieldDelimiter.equals(",")) {
						strAmount = "\"" + currency.formatAmount(amount) + "\"";
					} else {
						strAmount = currency.formatAmount(amount);
					}
					
					// Each text field is wrapped in double quotes, with any inner double quotes
					// doubled. The line ends with a trailing delimiter after the remarks field.
					String strLine = "\"" +
									 cursor.getString(cursor.getColumnIndex("title")).replace("\"", "\"\"") + "\"" + fieldDelimiter +									 
									 "\"" + cursor.getString(cursor.getColumnIndex("category_name")).replace("\"", "\"\"") + "\"" + fieldDelimiter +
									 strAmount + fieldDelimiter +									 
									 "\"" + cursor.getString(cursor.getColumnIndex("status")).replace("\"", "\"\"") + "\"" + fieldDelimiter +
									 "\"" + Local.getDateString(cursor.getLong(cursor.getColumnIndex("tran_date"))).replace("\"", "\"\"") + "\"" + fieldDelimiter + 
									 "\"" + cursor.getString(cursor.getColumnIndex("remarks")).replace("\"", "\"\"") + "\"" + fieldDelimiter;
					// Line breaks are removed so that each transaction is exactly one line, which
					// importCSV reads with readLine.
					strLine = strLine.replace("\n", "").replace("\r", "");
					
					f.write(strLine);
					f.write("\r\n");
					
					if (!cursor.isLast()) {
						cursor.moveToNext();
					}
				}
			}
			
			cursor.close();
		}
		
		f.close();
		
		} catch (Exception ex) {
			// On failure the cursor and writer are closed and the exception is rethrown. The
			// partly written file stays on disk.
			if (cursor != null) cursor.close();
			f.close();
			throw ex;
		}
		return CSV_FOLDER_PATH + fileName;
	}
	
	/**
	 * Opens a file from the CSV input folder and passes it to importCSV. It returns -1 on failure.
	 * Only errors thrown outside importCSV, such as a missing file, get UNKNOWN_ERROR plus the
	 * exception message here.
	 */
	public int importFromCSV(String filename, long accountId, long startDate, long endDate, boolean hasColumnNames, String decimalSeparator, String fieldDelimiter) {
		int recordsInserted = -1;
		
		try {
			FileReader f = new FileReader(CSV_INPUT_FOLDER_PATH + filename);
			
			File folder = new File(CSV_INPUT_FOLDER_PATH);
			folder.list();
			
			recordsInserted = importCSV(f, accountId, hasColumnNames, decimalSeparator, fieldDelimiter);
		}
		
		catch (Exception ex) {
	
			this.csvError = Text.UNKNOWN_ERROR;
			this.csvErrorMsg = this.csvError + " " + ex.getMessage();
		} finally {
			//force widgets to update data
			Common.updateWidgets(mCtx);
		}
		
		return recordsInserted;
	}
	
	/**
	 * Imports every CSV line as a transaction for accountId. All lines share one transaction, so
	 * it is all-or-nothing. Returns the number of rows inserted, or -1 on failure, with the error
	 * details left in the error fields.
	 */
	public int importCSV(FileReader fileReader, long accountId, boolean hasColumnNames, String decimalSeparator, String fieldDelimiter) {
		String fileLine = "";
		int recordsInserted = 0;
		int lineNum = 0;
		
		errorLineNum = 0;
		csvError = "";
		csvErrorMsg = "";
		
		mDb.beginTransaction();
		
		try	{
			BufferedReader input = new BufferedReader(fileReader);
			
			try {
				while (true) {
					fileLine = input.readLine();
					
					if (fileLine != null) {
						
						/* If first line contains column names, skip. */
						if (!(lineNum == 0 && hasColumnNames)) {							
							// fieldDelimiter is passed to String.split, so it is read as a regular
							// expression. split also drops trailing empty strings, so the trailing
							// delimiter that exportCSV writes adds no column.
							String[] columns = fileLine.split(fieldDelimiter);
							
							int index = 0;
							
							/* Payee/Item/Description. */
							String payee = columns[index];
							
							// Rejoins a quoted field that was split at delimiters inside the
							// quotes. For example, "Smith, J" split on a comma gives the pieces
							// "Smith and  J", which are joined back together. The outer quotes are
							// then removed and doubled quotes become single ones. index is left on
							// the last piece used.
							if (columns[index].startsWith("\"")) {
								/* Join fields split inside a quoted value. */
								while (!columns[index].endsWith("\"")) {
									index++;
									payee = payee + fieldDelimiter + columns[index];
								}
								payee = payee.substring(1, payee.length() - 1);
								payee = payee.replace("\"\"", "\"");
							}
							
							/* Category. */
							index++;
							String category = columns[index];
							
							if (columns[index].startsWith("\"")) {
								/* Join fields split inside a quoted value. */
								while (!columns[index].endsWith("\"")) {
									index++;
									category = category + fieldDelimiter + columns[index];
								}
								category = category.substring(1, category.length() - 1).replace("\"\"", "\"").trim();
							}
							// A result of 0 is treated as no matching category, which leads to the
							// creation logic below.
							long categoryId = this.getCategoryIdByName(category);
							
							/* Amount. */
							index++;
							String strAmount = columns[index];
							if (columns[index].startsWith("\"")) {
								/* Join fields split inside a quoted value. */
								while (!columns[index].endsWith("\"")) {
									index++;
									strAmount = strAmount + fieldDelimiter + columns[index];
								}
								strAmount = strAmount.substring(1, strAmount.length() - 1);
								strAmount = strAmount.replace("\"\"", "\"");
							}
							
							// Replaces the decimal separator with a dot before parsing, so
							// "-12,50" with a comma separator becomes -12.5. A bad number throws
							// NumberFormatException, which maps to ERROR_READING_AMOUNT_FIELD.
							double amount = Double.valueOf(strAmount.replace(decimalSeparator, "."));
							
							String catType;
							// A new category's type follows the amount's sign: zero or more gives
							// income, and a negative amount gives expense.
							if (amount >= 0) { catType = mCtx.getString(R.string.income);
							} else { catType = mCtx.getString(R.string.expense);
							}
							
							if (categoryId == 0) {

								// A name such as Food:Groceries must have exactly one colon. A
								// missing parent is created. A missing child is created under the
								// parent, and an existing child is moved under it.
								if (category.contains(":")) {
									String[] categories = category.split(":");
									
									// Any other number of parts sets the category error and aborts
									// the whole import.
									if (categories.length != 2) {
										this.csvError = Text.ERROR_READING_CATEGORY_FIELD;
										throw new Exception();
									}
									
									long parentCatId = getCategoryIdByName(categories[0].trim());
									
									if (parentCatId == 0)
										parentCatId = createCategory(categories[0].trim(), "", getNewCategoryColor(), catType, 0);
																			
									categoryId = getCategoryIdByName(categories[1].trim());
									
									if (categoryId == 0) {	
										categoryId = createCategory(categories[1].trim(), "", getNewCategoryColor(), catType, parentCatId);
									} else {
										ContentValues values = new ContentValues();
										values.put("parent_id", Long.valueOf(parentCatId));
										mDb.update("category", values, "_id=" + categoryId, null);
									}
								
								} else {								
									/* Create category. */
									categoryId = createCategory(category, "", getNewCategoryColor(), catType, 0);
								}
							}
							
							/* Status. */
							index++;
							String status = columns[index];
							if (columns[index].startsWith("\"")) {
								/* Join fields split inside a quoted value. */
								while (!columns[index].endsWith("\"")) {
									index++;
									status = status + fieldDelimiter + columns[index];
								}
								status = status.substring(1, status.length() - 1);
								status = status.replace("\"\"", "\"");
							}
							
							// The status must match one of the four Text status constants exactly,
							// including case.
							if (status.equals(Text.TRAN_STATUS_UNCLEARED) || 
								status.equals(Text.TRAN_STATUS_CLEARED) ||
								status.equals(Text.TRAN_STATUS_RECONCILED) ||
								status.equals(Text.TRAN_STATUS_VOID)) {
							} else {
								this.csvError = Text.ERROR_READING_STATUS_FIELD;
								throw new Exception();
							}
							
							/* Transaction Date. */
							index++;
							String strTranDate = columns[index];
							if (columns[index].startsWith("\"")) {
								/* Join fields split inside a quoted value. */
								while (!columns[index].endsWith("\"")) {
									index++;
									strTranDate = strTranDate + fieldDelimiter + columns[index];
								}
								strTranDate = strTranDate.substring(1, strTranDate.length() - 1);
								strTranDate = strTranDate.replace("\"\"", "\"");
							}
							long tranDate = Local.getDateFromString(strTranDate);
							
							/* Remarks. */
							index++;
							String remarks = "";

							// Remarks are optional. Because split drops trailing empty strings, an
							// empty last field may not appear in columns at all, so the index is
							// checked before reading it.
							if (index <= columns.length - 1) {
								remarks = columns[index];
								
								if (!remarks.equals("")) {
									if (columns[index].startsWith("\"")) {
										/* Join fields split inside a quoted value. */
										while (!columns[index].endsWith("\"")) {
											index++;
											remarks = remarks + fieldDelimiter + columns[index];
										}
										
										remarks = remarks.substring(1, remarks.length() - 1);
										remarks = remarks.replace("\"\"", "\"");
									}
								}
							}
														
							/* Create transaction. */

							String sql = "INSERT INTO tran(account_id, title, category_id, amount, status, tran_date, remarks) VALUES(" +
									 accountId + ",'" + payee.replace("'", "''") + "'," + categoryId + "," + amount + ",'" + status.replace("'", "''") + "'," + tranDate + ",'" + remarks.replace("'", "''") + "')";
							mDb.execSQL(sql);
							
							recordsInserted++;
						}
						
						// Every physical line is counted, including the header. If the header is
						// followed by a second data row that fails, lineNum is 2 and errorLineNum
						// becomes 3, the third line of the file.
						lineNum++;
					} else {
						break;
					}
				}
				
				// Commits only when every line succeeded. Otherwise endTransaction rolls back all
				// the rows inserted from this file and any categories created along with them.
				mDb.setTransactionSuccessful();
			} catch (NumberFormatException ex) {
				recordsInserted = -1;
				this.csvError = Text.ERROR_READING_AMOUNT_FIELD;
			} catch (SQLException exSQL) {
				recordsInserted = -1;
			} catch (Exception ex){
				recordsInserted = -1;
			}
			 finally {
				mDb.endTransaction();
				input.close();
			}
		} catch (IOException ex) {
			recordsInserted = -1;
		}
		catch (SQLException exSQL) {
			recordsInserted = -1;
		}
		 catch (Exception ex) {
			recordsInserted = -1;
		}
		
		// Builds the message from the error code, the WHILE_PARSING_LINE text and the 1-based line
		// number.
		if (recordsInserted == -1) {
			this.errorLineNum = lineNum + 1;
			
			if (this.csvError.equals("")) {
				this.csvError = Text.UNKNOWN_ERROR;
			}
			this.csvErrorMsg = this.csvError + " " + Text.WHILE_PARSING_LINE + " " + this.errorLineNum;
		} else {
			this.csvError = "";
			this.csvErrorMsg = "";
		}
		
		return recordsInserted;
	}
	
	/**
	 * Returns the autobackup file's last-modified time in milliseconds, or 0 when the file does
	 * not exist.
	 */
	public long getAutoBackupCreationTime() {
		File objFile = new File(BACKUP_FOLDER_PATH, AUTOBACKUP_FILENAME);		
		
		if (objFile.exists()) {			
			return objFile.lastModified();
		} else {
			return 0;
		}		
	}
	
	/**
	 * For each transaction in one of the two transfer categories that has a transfer_account_id of
	 * 0 or NULL, finds its paired transaction through getXferTranPairId and fetchTranObj. It then
	 * stores the pair's account id on the transaction with one UPDATE per row.
	 */
	public void updateTransferAccountIds() {
		Cursor mCursor;
		
		// The transfer category names are read from the current string resources, so only
		// categories with those exact names match.
		String strSQL = "SELECT _id FROM tran WHERE (transfer_account_id IS NULL OR transfer_account_id = 0) AND category_id IN (SELECT _id FROM category WHERE name IN ('" + 
						mCtx.getString(R.string.transfer_inward) + "','" + mCtx.getString(R.string.transfer_outward) + "'))";
		
		mCursor = mDb.rawQuery(strSQL, null);
		
		if (mCursor != null) {
			if (mCursor.getCount() > 0) {
				mCursor.moveToFirst();
				for (int i=0; i<mCursor.getCount(); i++) {
					Long id = mCursor.getLong(mCursor.getColumnIndex("_id"));
					
					Long pairId = getXferTranPairId(id);
					
					Tran pairTran = fetchTranObj(pairId);
					
					strSQL = "UPDATE tran " +
							 "SET transfer_account_id = " + pairTran.getAccountId() + " " +
							 "WHERE _id = " + id;
					
					mDb.execSQL(strSQL);
					
					if (!mCursor.isLast()) {
						mCursor.moveToNext();
					}
				}
			}
			mCursor.close();
		}
	}
}
