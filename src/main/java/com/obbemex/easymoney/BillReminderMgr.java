/*
 * Keeps bill reminders in the tran, reminder, repeat and category_tag tables of the database that
 * DbAdapter exposes as mDb. Each reminder row points at its tran row through tran_id. A repeating
 * bill also has a Template tran and reminder pair, and a repeat row points at that pair through
 * reminder_id. Creation, payment, update and delete methods write their rows inside one
 * transaction and report a SQLException as -1 or false. The fetch methods return joined Cursors
 * filtered by reminder status and date, which callers close. createRepeatReminder takes a row from
 * fetchRepeatRemindersForCreation, creates the next occurrence and moves the repeat's next_date
 * forward.
 */
package com.obbemex.easymoney;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import java.util.ArrayList;

/**
 * mDb, mCtx and the lookups used here, such as fetchPayeeObj, fetchTranObj and getCategoryByTag,
 * come from DbAdapter.
 */
public class BillReminderMgr extends DbAdapter {

    public BillReminderMgr(Context ctx) {
        super(ctx);
    }

    /**
     * Inserts an Open tran and an Active reminder linked to it, records the payee in category_tag,
     * and returns the new tran _id. It returns -1 when a SQLException rolls all of these writes
     * back. When repeat is nonzero it first writes a Template tran, a Template reminder and a
     * repeat row, and the Active reminder then takes that repeat row's _id as its repeat_id.
     */
    public long createReminder(String payee, double amount, String remarks,
            long categoryId, long dueDate, long reminderDays, long reminderDate, long repeatId,
            long repeat, long repeatParam, long nextDate, String photoId, long transferAccountId) {
        
        ContentValues initialValues = new ContentValues();
        initialValues.put("title", payee);
        initialValues.put("amount", amount);
        initialValues.put("remarks", remarks);
        initialValues.put("category_id", categoryId);
        initialValues.put("photo_id", photoId);
        initialValues.put("transfer_account_id", transferAccountId);
        
        ContentValues reminderValues = new ContentValues();
        reminderValues.put("title", payee);
        reminderValues.put("due_date", dueDate);
        reminderValues.put("repeat_id", repeatId);
        reminderValues.put("reminder_days", reminderDays);
        reminderValues.put("reminder_date", reminderDate);
        
        String catOp;
        
        // Whether a payee object comes back for this name decides between inserting a new
        // category_tag row and updating the existing row with that name.
        Payee objPayee = fetchPayeeObj(payee);
        
        if (objPayee == null) {
            catOp = "insert";
        }
        else {
            catOp = "update";
        }
        
        mDb.beginTransaction();
        try {
            
            if (catOp == "insert") {
                
                // Quotes in payee are doubled so the name stays one SQL string literal. A new tag
                // starts with amount 0 and last_amount equal to this bill's amount.
                mDb.execSQL("INSERT INTO category_tag (" +
                        "category_id, " +
                        "name, " + 
                        "amount, " +
                        "last_amount, " +
                        "transfer_account_id" +
                        ") VALUES (" + 
                        categoryId + ", " +
                        "'" + payee.replace("'", "''") + "'" +
                        "," + 0 + ","+ amount + "," + transferAccountId + 
                        ")");
                
            }
            else if (catOp.equals("update")) {
                
                // Trace: stored last_amount 50 and amount 50 sets amount to 50; amount 60 sets
                // last_amount to 60 and leaves amount as it was. So amount changes only when the
                // same figure is entered twice in a row.
                if (amount == objPayee.getLastAmount()) {
                    objPayee.setAmount(amount);
                }
                else {
                    objPayee.setLastAmount(amount);
                }
               
                mDb.execSQL("UPDATE category_tag SET " +
                        "category_id = " + categoryId +
                        ", amount = " + objPayee.getAmount() +
                        ", last_amount = " + objPayee.getLastAmount() +
                        ", transfer_account_id = " + transferAccountId +
                        " WHERE name" + 
                        " = '" + payee.replace("'", "''") + "'");
                
            }
            
            ContentValues repeatValues = new ContentValues();
            // A repeat of 0 marks a one-off bill, and no template or repeat rows are written for
            // it.
            if (repeat != 0) {
                
                repeatValues.put("repeat", repeat);
                repeatValues.put("repeat_param", repeatParam);
                // next_date stores the next reminder time, which is nextDate moved back
                // reminderDays days. Adding reminderDays back, as fetchRepeatRemindersForCreation
                // and createRepeatReminder do, gives the due date again.
                repeatValues.put("next_date", Common.dateAdd(nextDate, -1 * reminderDays));

                initialValues.put("status", "Template");                
                // The insert order links the rows. The template tran's _id goes into the template
                // reminder, that reminder's _id goes into the repeat row, and the repeat _id
                // replaces the repeat_id parameter put earlier.
                reminderValues.put("tran_id", mDb.insert("tran", null, initialValues));
                reminderValues.put("status", "Template");                
                repeatValues.put("reminder_id", mDb.insert("reminder", null, reminderValues));
                reminderValues.put("repeat_id", mDb.insert("repeat", null, repeatValues));
            }

            long id;            
            // initialValues is reused, so status is overwritten from Template to Open.
            // reminderValues still holds the repeat_id from the repeat insert, and its tran_id and
            // status are replaced below.
            initialValues.put("status", "Open");
            id = mDb.insert("tran", null, initialValues);
            
            reminderValues.put("tran_id", id);
            reminderValues.put("status", "Active");
            mDb.insert("reminder", null, reminderValues);
        
            mDb.setTransactionSuccessful();
            return id;
        }
        catch (SQLException e) {
            // finally still ends the transaction. Because setTransactionSuccessful was not
            // reached, every insert and category_tag change is rolled back.
            return -1;
        }
        finally {
            mDb.endTransaction();
        }
    }
    
    /**
     * Returns one row per repeat row, showing the template tran's details with the repeat's
     * next_date named due_date. c._id is the template reminder's id. The filter values are bound
     * as ? arguments instead of being joined into the SQL.
     */
    public Cursor fetchRepeatingReminders (long startDate, long endDate, String categoryName) {
        String sql = "SELECT a.title, a.amount"
        + ", a.remarks, a.status, a.category_id" 
        + ", a.transfer_account_id" 
        + " , b.name AS category_name, b.color"
        + ", d.next_date AS due_date" +
                ", c._id" +
                " FROM tran a, " +
                "category b, " +
                "reminder c, " +
                "repeat d" +
                " WHERE " +
                " c._id = d.reminder_id AND " +
                "a._id = c.tran_id AND " +
                "a.category_id = b._id ";
        
        // A zero bound or an empty category name means no limit on that side.
        ArrayList<String> args = new ArrayList<String>();
        if (startDate != 0) {
            sql += " AND d.next_date >= ? ";
            args.add(String.valueOf(startDate));
        }
        
        if (endDate != 0) {
            sql += " AND d.next_date <= ? ";
            args.add(String.valueOf(endDate));
        }
        
        if (categoryName != null && categoryName.length() > 0) {
            sql += " AND b.name = ? ";
            args.add(categoryName);
        }
        
        sql += " ORDER BY d.next_date ASC";
        return mDb.rawQuery(sql, args.toArray(new String[0]));        
    }

    /**
     * Lists only Active reminders with their tran and category, earliest due first. A zero
     * startDate or endDate leaves that side of the due_date range open.
     */
    public Cursor fetchReminders(long startDate, long endDate) {
        String sql = "SELECT a.title, a.amount"
                + ", a.remarks, a.status, a.category_id"
                + ", a.transfer_account_id"  
                + ", c.repeat_id, b.name AS category_name, b.color"
                + ", c.due_date, c._id" 
                + ", a.photo_id" 
                + " FROM tran" 
                + " a, category b, reminder c" + 
                " WHERE c.status IN ('Active')" +
                " AND a._id = c.tran_id" +
                " AND a.category_id = b._id ";
        
        if (startDate != 0) {
            sql += " AND c.due_date >= " + startDate + " ";
        }
        
        if (endDate != 0) {
            sql += " AND c.due_date <= " + endDate + " ";
        }
        
        sql += " ORDER BY c.due_date ASC"; 
        
        return mDb.rawQuery(sql, null);
    }

    /**
     * Lists Paid reminders with their payment_date, newest payment first, with no date filter.
     */
    public Cursor fetchPaidReminders() {
        String sql = "SELECT a.title, a.amount"
                + ", a.remarks, a.status, a.category_id"
                + ", c.repeat_id, b.name AS category_name, b.color"
                + ", c.due_date, c._id" 
                + ", c.payment_date" 
                + ", a.photo_id" 
                + " FROM tran" 
                + " a, category b, reminder c" + 
                " WHERE c.status = 'Paid'" +
                " AND a._id = c.tran_id" +
                " AND a.category_id = b._id ";
        
        sql += " ORDER BY c.payment_date DESC"; 
        
        return mDb.rawQuery(sql, null);
    }
    
    public Cursor fetchPendingReminders() {
        // Pending means due from the start of today onward, with no upper bound.
        return fetchReminders(Common.getStartOfDay(System.currentTimeMillis()), 0);
    }
    
    public Cursor fetchOverdueReminders() {
        // Overdue means due at any time up to the end of yesterday, so it never overlaps the
        // pending list.
        return fetchReminders(0, Common.getEndOfYesterday());
    }
    
    /**
     * reportType 0 gives pending, 1 gives overdue and 2 gives paid reminders. Any other value
     * returns null, which callers must check for.
     */
    public Cursor fetchReminders(long reportType) {
        if (reportType == 0) {
           return fetchPendingReminders();
        }
        else if (reportType == 1) {
            return fetchOverdueReminders();
        }
        else if (reportType == 2) {
            return fetchPaidReminders();
        }
        return null;
    }
    
    /**
     * With accountId 0, only the bill's own tran gets the payment date and amount. Otherwise that
     * tran is also moved to accountId, and a second entry is written, either a transfer or an
     * uncleared copy of the bill. The reminder is then marked Paid. Returns false and rolls back
     * on SQLException.
     */
    public boolean markBillPaid(long reminderId, long paymentDate, long accountId, double amount) {

        ContentValues args = new ContentValues();
        args.put("tran_date", paymentDate);
        args.put("amount", amount);

        // The tran id is read before the transaction starts and is later used to reload the bill's
        // tran once it has been updated.
        long originalTranId = getTranIdByReminderId(reminderId);
        
        mDb.beginTransaction();
        String sql;
        try {
            if (accountId == 0) {

                // The subquery finds the bill's tran through the reminder, so no tran id from the
                // caller is needed here.
                if (mDb.update("tran", args, "_id"
                        + "= ( SELECT tran_id FROM "
                        + "reminder WHERE _id"
                        + " = " + reminderId + ")", null) > 0) {
                }
            }
            else {

                args.put("account_id", accountId);
                if (mDb.update("tran", args, "_id"
                        + "= ( SELECT tran_id FROM "
                        + "reminder WHERE _id"
                        + " = " + reminderId + ")", null) > 0) {
                }
                
                // The reload runs inside the same transaction after the update, so objTran already
                // carries the paid amount and accountId.
                Tran objTran = fetchTranObj(originalTranId);
                
                // A bill whose category matches the transfer_outward string becomes a transfer
                // from accountId to the stored transfer account. The amount is made positive
                // first, e.g. -120.0 becomes 120.0.
                if (objTran.getCategory().equals(mCtx.getString(R.string.transfer_outward)))
                {
                    double transferAmount = objTran.getAmount();
                    if (transferAmount < 0) {
                        transferAmount = transferAmount * -1.0;
                    }
                    
                    createTransferTranWithoutTran(accountId, objTran.getTransferAccountId(), 
                            objTran.getPayee(), transferAmount, objTran.getRemarks(), 
                            objTran.getCategoryId(), 
                            paymentDate,
                            Text.TRAN_STATUS_UNCLEARED, 0, 0, 0, objTran.getPhotoId());
                }
                else {                
                    // Otherwise a copy of the bill's tran is inserted as a new uncleared entry
                    // with repeat_id 0. It reuses args, so account_id is still accountId.
                    args.put("title", objTran.getPayee());
                    args.put("amount", objTran.getAmount());
                    args.put("tran_date", paymentDate);
                    args.put("remarks", objTran.getRemarks());
                    args.put("category_id", objTran.getCategoryId());
                    args.put("status", Text.TRAN_STATUS_UNCLEARED);
                    args.put("repeat_id", 0);
                    args.put("photo_id", objTran.getPhotoId());
                    
                    mDb.insert("tran", null, args);
                }
            }
            
            // The reminder is marked Paid after the tran writes, so the status change and the new
            // entries commit or roll back together.
            sql = "update reminder SET " +
                    "status = 'Paid" +
                    "', payment_date = " + paymentDate +
                    " WHERE _id = " + reminderId;
            
            mDb.execSQL(sql);
            mDb.setTransactionSuccessful();
            return true;
        } catch (SQLException e) {
            return false;
        } finally {
            mDb.endTransaction();
            // Widgets are refreshed inside finally, so this runs after a commit or after a
            // rollback.
            Common.updateWidgets(mCtx);
        }
    }

    /**
     * Removes repeat row id together with its template rows. The tran deletes find their rows
     * through reminder and repeat, so they must run before those rows are deleted. Afterwards
     * repeat_id is set to NULL on any reminder or tran rows still pointing at id, which turns
     * existing bills into one-offs.
     */
    public boolean deleteRepeat(long id) {

        String sql;
        mDb.beginTransaction();
        try {

            sql = "delete FROM "
                    + "tran"
                    + " WHERE _id = (SELECT "
                    + "tran_id FROM repeat" 
                    + " WHERE repeat._id = " + id + ")";
            mDb.execSQL(sql);
    
            sql = "delete FROM "
                    + "tran"
                    + " WHERE _id = (SELECT "
                    + "tran_id FROM reminder WHERE reminder._id = "
                            + "(SELECT reminder_id FROM repeat WHERE repeat._id = " + id + "))";
            mDb.execSQL(sql);
            
            sql = "delete FROM "
                    + "reminder"
                    + " WHERE _id = (SELECT "
                    + "reminder_id FROM repeat" 
                    + " WHERE repeat._id = " + id + ")";
            
            mDb.execSQL(sql);
    
            sql = "delete FROM "
                + "repeat"
                + " WHERE _id = " + id;
            mDb.execSQL(sql);
            
            sql = "UPDATE "
                + "reminder"
                + " SET repeat_id = NULL" 
                + " WHERE repeat_id = " + id;
            mDb.execSQL(sql);
            
            sql = "UPDATE "
                    + "tran"
                    + " SET repeat_id = NULL" 
                    + " WHERE repeat_id = " + id;
            mDb.execSQL(sql);
            
            mDb.setTransactionSuccessful();
            return true;
        } catch (SQLException e) {
            return false;
        } finally {
            mDb.endTransaction();
        }
    }

    public boolean deleteReminder(long id) {

        boolean retVal = true;
        
        String sql;

        // The repeat_id and the number of reminders that share it are both read before the
        // transaction starts.
        Cursor cursor = mDb.rawQuery("SELECT repeat_id FROM reminder"
                + " WHERE _id = " + id, null);

        long repeatId = 0;        
        if (cursor != null) {
            cursor.moveToFirst();
            repeatId = cursor.getLong(cursor.getColumnIndex("repeat_id"));
            cursor.close();
        }

        cursor = mDb.rawQuery("SELECT _id FROM reminder"
                + " WHERE repeat_id = " + repeatId, null);
        
        // The count includes this reminder. A count of 1 means this is the last reminder on the
        // repeat, and in that case the repeat row is deleted as well.
        int numReminders = 0;
        if (cursor != null) {
            numReminders = cursor.getCount();
            cursor.close();
        }
        
        mDb.beginTransaction();
        try {
            // Both branches delete the reminder's tran and then the reminder. Only a reminder that
            // has a repeat can also remove the repeat row.
            if (repeatId != 0) {

                sql = "delete FROM "
                    + "tran"
                    + " WHERE _id = (SELECT "
                    + "tran_id FROM reminder" 
                    + " WHERE _id = " + id + ")";
                mDb.execSQL(sql);

                sql = "delete FROM "
                        + "reminder"
                        + " WHERE _id = " + id;
                mDb.execSQL(sql);

                if (numReminders == 1) {
                    
                    sql = "delete FROM repeat" +
                            " WHERE _id = " + repeatId;
                    mDb.execSQL(sql);
                }
            }
            else {
                
                sql = "delete FROM "
                        + "tran"
                        + " WHERE _id = (SELECT "
                        + "tran_id FROM reminder" 
                        + " WHERE _id = " + id + ")";
                mDb.execSQL(sql);
        
                sql = "delete FROM "
                        + "reminder"
                        + " WHERE _id = " + id;
                mDb.execSQL(sql);
            }
            
            mDb.setTransactionSuccessful();
        } catch (SQLException e) {
            retVal = false;
        } finally {
            mDb.endTransaction();
        }
        
        return retVal;
    }

    /**
     * Rewrites the reminder's tran and reminder rows and rebuilds its repeat setup. repeat 0
     * removes the schedule and any other value writes a fresh Template pair. The category_tag row
     * is synced first. Returns true only when the reminder row was updated, and false on
     * SQLException.
     */
    public boolean updateReminder(long reminderId, String payee, double amount, String remarks,
            long categoryId, long dueDate, long reminderDays, long reminderDate, long repeatId,
            long repeat, long repeatParam, long nextDate, String photoId, long transferAccountId) {
        
        ContentValues args = new ContentValues();
        args.put("title", payee);
        args.put("amount", amount);
        args.put("remarks", remarks);
        args.put("category_id", categoryId);
        args.put("photo_id", photoId);
        args.put("transfer_account_id", transferAccountId);

        ContentValues reminderValues = new ContentValues();
        reminderValues.put("title", payee);
        reminderValues.put("due_date", dueDate);
        reminderValues.put("reminder_days", reminderDays);
        reminderValues.put("reminder_date", reminderDate);
                
        boolean retVal;
        
        // A result of 0 means no tag exists, so one is inserted. The same category gives "none",
        // and neither statement runs. Any other category updates the tag.
        long currCatByTag = getCategoryByTag(payee);
        String catOp;
        
        if (currCatByTag == 0) {
            catOp = "insert";
        }
        else if (currCatByTag == categoryId) {
            catOp = "none";
        }
        else {
            catOp = "update";
        }
        
        mDb.beginTransaction();
        try {
            if (catOp == "insert") {
                
                mDb.execSQL("INSERT INTO category_tag (" + 
                        "category_id, " +
                        "name" +
                        ") VALUES(" +
                        categoryId + 
                        ", '" + payee.replace("'", "''") + "'" +
                        ")");
            }
            else if (catOp.equals("update")) {
               mDb.execSQL("UPDATE category_tag SET "
                     + "category_id = " + categoryId
                     + " WHERE name = '" + payee.replace("'", "''") + "'");
            }
            
            // repeatValues is built on every path but is only written in the repeating branch.
            ContentValues repeatValues = new ContentValues();
            repeatValues.put("repeat", repeat);
            repeatValues.put("repeat_param", repeatParam);
            repeatValues.put("next_date", Common.dateAdd(nextDate, -1 * reminderDays));

            long reminderTemplateId;
            
            // repeat 0 turns repetition off. The template tran, template reminder and repeat row
            // are deleted, and remaining reminders on that repeat get repeat_id 0. repeatId is
            // reset so that this reminder is saved without a repeat.
            if (repeat == 0) {
                mDb.execSQL("DELETE FROM tran"
                        + " WHERE _id"
                        + " = (SELECT tran_id FROM reminder WHERE _id"
                        + " = (SELECT reminder_id FROM " +
                        "repeat WHERE _id = " + repeatId + "))");
                
                mDb.execSQL("DELETE FROM reminder"
                        + " WHERE _id"
                        + " = (SELECT reminder_id FROM " +
                        "repeat WHERE _id = " + repeatId + ")");

                mDb.execSQL("DELETE FROM repeat"
                        + " WHERE _id = " + repeatId);
                
                mDb.execSQL("UPDATE reminder SET repeat_id"
                        + " = 0 WHERE repeat_id = " + repeatId);
                
                repeatId = 0;
            }
            else {
                // A new Template tran and reminder are always created from the edited values. An
                // existing repeat then has its old template rows deleted, and its row is repointed
                // at the new template with the new schedule. Otherwise a new repeat row is
                // inserted.
                args.put("status", "Template");
                reminderValues.put("tran_id", mDb.insert("tran", null, args));
                reminderValues.put("status", "Template");
                reminderTemplateId = mDb.insert("reminder", null, reminderValues);
                
                /* Delete the records of the existing repeat template before linking the new one */
                if (repeatId != 0) {
                    mDb.execSQL("DELETE FROM tran"
                        + " WHERE _id"
                        + " = (SELECT tran_id FROM reminder WHERE _id"
                        + " = (SELECT reminder_id FROM " +
                        "repeat WHERE _id = " + repeatId + "))");
                    
                    mDb.execSQL("DELETE FROM reminder"
                        + " WHERE _id"
                        + " = (SELECT reminder_id FROM " +
                        "repeat WHERE _id = " + repeatId + ")");
                                        
                    repeatValues.put("reminder_id", reminderTemplateId);
                    if (mDb.update("repeat", repeatValues, "_id=" + repeatId, null) > 0) {
                    }
                }
                else {
                    repeatValues.put("reminder_id", reminderTemplateId);
                    repeatId = mDb.insert("repeat", null, repeatValues);
                }
            }
            
            // In the repeating branch args still holds status Template, so status is reset to Open
            // before the bill's own tran is updated.
            args.put("status", "Open");
            if (mDb.update("tran", args,
                    "_id" + 
                    "= (SELECT tran_id FROM reminder WHERE " +
                    "reminder._id = " + reminderId + ")", null) > 0) {
            }
            
            reminderValues.put("repeat_id", repeatId);

            // tran_id and status were only needed for the template insert. Removing them keeps
            // this reminder's link and Active or Paid status unchanged.
            reminderValues.remove("tran_id"); 
            reminderValues.remove("status");
            
            // retVal only reports whether the reminder row matched reminderId. The transaction
            // commits either way.
            if (mDb.update("reminder", reminderValues, " "
                    + "_id =" + reminderId, null) > 0) {
                retVal = true;
            }
            else {
                retVal = false;
            }
            
            mDb.setTransactionSuccessful();
        }
        catch (SQLException e) {
            return false;
        }
        finally {
            mDb.endTransaction();
        }
        
        return retVal;
    }

    /**
     * Returns all reminder columns plus tran fields for Active reminders whose tran is still Open
     * and whose due_date is no later than the end of yesterday.
     */
    public Cursor fetchOverdueBills() {
        String sql = "SELECT a.*, b.tran_date, b.amount, b.photo_id, b.transfer_account_id"
                + " FROM reminder a, tran b" + 
                " WHERE a.tran_id = b._id" +
                " AND b.status IN ('Open')" +
                " AND a.due_date <= " + Common.getEndOfYesterday() + 
                " AND a.status IN ('Active')";
                                
        return mDb.rawQuery(sql, null);
    }
    
    /**
     * Narrows the overdue set to reminders with notifications on (reminder_days > 0) whose
     * reminder_date is at or before the start of today.
     */
    public Cursor fetchOverdueBillsForCreation() {
    	long currTime = Common.getStartOfDay(System.currentTimeMillis());

        String sql = "SELECT a.*, b.tran_date, b.amount, b.photo_id, b.transfer_account_id"
                + " FROM reminder a, tran b" + 
                " WHERE a.reminder_days > 0" +
                " AND a.tran_id = b._id" +
                " AND a.reminder_date <= " + currTime + 
                " AND b.status IN ('Open')" +
                " AND a.due_date <= " + Common.getEndOfYesterday() +
                " AND a.status IN ('Active')";
                                
        return mDb.rawQuery(sql, null);
        
    }

    /**
     * Runs as a single statement outside any transaction.
     */
    public void updateReminderDate(long id, long nextReminderDate) {
        mDb.execSQL("UPDATE reminder SET " +
                "reminder_date = " + nextReminderDate +
                " WHERE _id = " + id);                
    }
    
    /**
     * Selects Active reminders with notifications on whose reminder time has come (reminder_date
     * <= currTime) and whose due date has not passed (due_date >= currTime).
     */
    public Cursor fetchRemindersForCreation(long currTime) {

        String sql = "SELECT a.*, b.tran_date, b.amount, b.photo_id" +
                " FROM reminder a, tran b" +
                " WHERE a.reminder_days > 0" +
                " AND a.tran_id = b._id" +
                " AND b.status IN ('Open')" +
                " AND a.reminder_date <= " + currTime + 
                " AND a.due_date >= " + currTime + 
                " AND a.status IN ('Active')";
                                
        return mDb.rawQuery(sql, null);        
    }
    
    /**
     * The LEFT OUTER JOIN keeps reminders that have no repeat row; for those, repeat, repeat_param
     * and next_date come back null. The cursor is returned already on its first row, and the
     * caller closes it.
     */
    public Cursor fetchReminder(long id) throws SQLException {
        
        String sql = "SELECT a.reminder_date"
                + ", a.reminder_days, a.due_date"
                + ", a.repeat_id, b.title, b.amount" 
                + ", b.tran_date"
                + ", b.category_id, b.remarks"
                + ", b.status, b.transfer_account_id"
                + ", c.repeat, c.repeat_param"
                + ", c.next_date"
                + ", a.payment_date, b.photo_id" 
                + " FROM reminder a"
                + " INNER JOIN tran b ON a.tran_id = b._id"
                + " LEFT OUTER JOIN repeat c ON a.repeat_id = c._id"
                + " WHERE a._id = " + id;
        
        Cursor cursor = mDb.rawQuery(sql, null);
        
        if (cursor != null) {
            cursor.moveToFirst();
        }
        
        return cursor;
    }
    
    /**
     * Counts the rows of fetchOverdueBills, with the same Active, Open and end-of-yesterday
     * filters.
     */
    public long getNumOverdueBills() {
        long numBills = 0;
        
        Cursor mCursor = fetchOverdueBills();
        if (mCursor != null) {
            numBills = mCursor.getCount();
            mCursor.close();
        }
        return numBills;
    }

    /**
     * Sums amounts for Active reminders due before the start of today. Unlike fetchOverdueBills,
     * it does not filter on tran status.
     */
    public double getTotalOverdue() {
        double total = 0;
        
        Cursor mCursor = mDb.rawQuery("SELECT SUM(amount) AS total FROM " + 
                "tran a, reminder b " +
                " WHERE b.status IN ('Active')" +
                " AND a._id = b.tran_id" +
                " AND b.due_date < " + Common.getStartOfDay(System.currentTimeMillis()), null);

        if (mCursor != null) {
            mCursor.moveToFirst();        
            total = mCursor.getDouble(mCursor.getColumnIndex("total"));
            mCursor.close();
        }
        
        return total;
    }

    /**
     * Covers the other side of the same cutoff: Active reminders due from the start of today
     * onward.
     */
    public double getTotalPending() {
        
        double total = 0;
        
        Cursor mCursor = mDb.rawQuery("SELECT SUM(amount) AS total FROM " + 
                "tran a, reminder b " +
                " WHERE b.status IN ('Active')" +
                " AND a._id = b.tran_id" +
                " AND b.due_date >= " + Common.getStartOfDay(System.currentTimeMillis()), null);

        if (mCursor != null) {
            mCursor.moveToFirst();        
            total = mCursor.getDouble(mCursor.getColumnIndex("total"));
            mCursor.close();
        }
        
        return total;
    }

    /**
     * Sums the tran amounts of all Paid reminders, with no date limit.
     */
    public double getTotalPaid() {
        double total = 0;
        
        Cursor mCursor = mDb.rawQuery("SELECT SUM(amount) AS total FROM " + 
                "tran a, reminder b " +
                " WHERE b.status = 'Paid'" +
                " AND a._id = b.tran_id ", null);

        if (mCursor != null) {
            mCursor.moveToFirst();        
            total = mCursor.getDouble(mCursor.getColumnIndex("total"));
            mCursor.close();
        }
        
        return total;
    }

    /**
     * The window ends at the end of the day numDays after today. reminder_days * 86400000 turns
     * days into milliseconds, so next_date plus that is the next due date. For example, numDays 7
     * selects templates whose next due date falls by the end of the seventh day from today.
     */
    public Cursor fetchRepeatRemindersForCreation(int numDays) {
        long endDate = Common.getTodayStart();
        endDate = Common.getEndOfDay(Common.dateAdd(endDate, numDays));
        
        String sql = "SELECT a.*, b.due_date, b.reminder_date, b.reminder_days"
                + ", b.repeat_id, b.status AS reminder_status" 
                + ", c.repeat, c.repeat_param, c.next_date"
                + ", c._id AS repeat_id "
                + ", a.photo_id"
                + " FROM tran a, " 
                + "reminder b, "
                + "repeat c " +
                " WHERE a._id = b.tran_id" +
                " AND c.reminder_id = b._id" +
                " AND b.status IN ('Template')" +
                " AND (c.next_date + (b.reminder_days * 86400000)) <= " + endDate;
                                
        return mDb.rawQuery(sql, null);
    }

    /**
     * Builds the next occurrence from a row of fetchRepeatRemindersForCreation. The due date is
     * next_date plus reminderDays. createReminder gets repeat 0, so it writes only an Open tran
     * and an Active reminder and no further template. The repeat's next_date is then moved to the
     * following occurrence minus reminderDays.
     */
    public void createRepeatReminder(Cursor cursor) {

        String payee = cursor.getString(cursor.getColumnIndex("title"));
        String remarks = cursor.getString(cursor.getColumnIndex("remarks"));
        double amount = cursor.getDouble(cursor.getColumnIndex("amount"));
        long categoryId = cursor.getLong(cursor.getColumnIndex("category_id"));        
        long reminderDate = cursor.getLong(cursor.getColumnIndex("next_date"));        
        long reminderDays = cursor.getLong(cursor.getColumnIndex("reminder_days"));
        long dueDate = Common.dateAdd(reminderDate, reminderDays); 
        long repeatId = cursor.getLong(cursor.getColumnIndex("repeat_id"));
        long repeat = cursor.getLong(cursor.getColumnIndex("repeat"));
        long repeatParam = cursor.getLong(cursor.getColumnIndex("repeat_param"));
        // The new occurrence is created with an empty photo id instead of the template's photo.
        String photoId = "";
        long transferAccountId = cursor.getLong(cursor.getColumnIndex("transfer_account_id"));
        
        createReminder(payee, amount, remarks, categoryId, dueDate, 
                reminderDays, reminderDate, repeatId, 0, 0, 0, photoId, transferAccountId);
        
        long nextDate;
        
        
        ContentValues repeatValues = new ContentValues();
      
        // The following occurrence is computed from this occurrence's due date, so each call moves
        // next_date forward by one repeat step.
        nextDate = Repeat.getNextOccurrenceDate(repeat, repeatParam, dueDate);
        repeatValues.put("next_date", Common.dateAdd(nextDate, -1 * reminderDays));
        mDb.update("repeat", repeatValues, "_id" 
                + "=" + repeatId, null);
    }
    
    /**
     * Returns 15 labels. Index 0 is the no-notification text, and indexes 1 to 14 read "n days
     * before due" with n equal to the index, so a selected position can be stored directly as
     * reminder_days.
     */
    public String[] getReminderDaysList() {
    	String[] strReminds = new String[15];
		for (int i = 0; i < strReminds.length; i++) {
			if (i == 0) {
				strReminds[i] = mCtx
						.getString(R.string.do_not_send_notification);
			} else
				strReminds[i] = i + " "
						+ mCtx.getString(R.string.days_before_due);
		}
		return strReminds;
    }

    /**
     * With a nonzero accountId, the [?account_name] placeholder in the success text is replaced
     * with that account's name. With accountId 0, the plain marked-as-paid text is used.
     */
    protected String getMarkPaidMsg(long accountId)
    {
    	String msg;
        if (accountId != 0) {
            msg = mCtx.getString(R.string.mark_paid_op_success_msg);
            msg = msg.replace("[?account_name]", getAccountNameById(accountId));
        }
        else {
        	msg = mCtx.getString(R.string.bill_marked_as_paid);
        }
        
        return msg;
    }
    
    /**
     * Reads the amount through fetchReminder and returns 0 when no reminder has that id.
     */
    protected double getBillAmount(long billId)
    {
    	double amount = 0;
    	Cursor cursor = fetchReminder(billId);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				amount = cursor.getDouble(cursor.getColumnIndex("amount"));
			}
			cursor.close();
		}
		return amount;
    }
}
