package com.obbemex.easymoney;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Query helpers over mDb. Reads return arrays for spinners and autocomplete, never null except
 * where noted. Writes run inside a database transaction and refresh widgets afterwards.
 */
public class DbAdapter {
    protected SQLiteDatabase mDb;
    protected final Context mCtx;

    /*
	 * Overall balance of all accounts
	 */
    public double getTotalBalance(long endDate) {
        double balance = 0.00;

        // Only transactions attached to an account (not NULL, not 0) are summed. Accounts flagged
        // exclude_from_total = 'Yes' are skipped. Status is matched against the three localized
        // resource strings, so rows whose stored status differs from the current text are left
        // out.
        String query = "SELECT SUM(amount) AS total FROM tran"
                + " WHERE account_id IS NOT NULL AND account_id <> 0"
                + " AND account_id NOT IN (SELECT _id FROM account WHERE exclude_from_total = 'Yes')"
                + " AND status IN ('" + mCtx.getString(R.string.transaction_status_cleared) + "', '" + mCtx.getString(R.string.transaction_status_uncleared) + "', '" + mCtx.getString(R.string.transaction_status_reconciled) + "') ";

        // An endDate of 0 means no upper bound; otherwise the bound is inclusive.
        if(endDate != 0){
            query += " AND tran_date <= " + endDate;
        }

        Cursor mCursor = mDb.rawQuery(query, null);

        if (mCursor != null) {
            // An aggregate query always returns exactly one row, so moveToFirst finds a row even
            // when no transaction matches.
            mCursor.moveToFirst();

            balance = mCursor.getDouble(mCursor
                    .getColumnIndex("total"));

            mCursor.close();
        }

        // Start balances are added whatever endDate is, since they belong to every period.
        balance += getTotalStartBalance();

        return balance;
    }

    public double getTotalStartBalance() throws SQLException {
        double startBalance = 0.00;

        // This keeps only accounts whose flag is exactly 'No', while getTotalBalance drops only
        // those flagged 'Yes'. An account with any other value has its transactions counted there
        // but not its start balance.
        Cursor mCursor = mDb.rawQuery("SELECT SUM(start_balance) AS total FROM account"
                + " WHERE exclude_from_total = 'No'", null);

        if (mCursor != null) {
            mCursor.moveToFirst();

            startBalance = mCursor.getDouble(mCursor
                    .getColumnIndex("total"));

            mCursor.close();
        }

        return startBalance;
    }

    /*
	 * For tags/labels autocomplete
	 */
    public String[] getAutoCompleteList() {
        // DISTINCT lists a tag name once even when it is attached to several categories.
        Cursor mCursor = mDb.rawQuery("SELECT DISTINCT name"
                + " FROM category_tag"
                + " ORDER BY name ASC", null);

        String[] tags = null;
        ArrayList<String> list = new ArrayList<String>();

        if (mCursor != null) {
            mCursor.moveToFirst();

            // The loop is bounded by getCount, and the isLast check avoids stepping past the final
            // row; an empty cursor gives an empty array.
            for (int i = 0; i < mCursor.getCount(); i++) {
                list.add(mCursor.getString(mCursor
                        .getColumnIndex("name")));

                if (!mCursor.isLast())
                    mCursor.moveToNext();
            }

            mCursor.close();
        }

        tags = new String[list.size()];

        for (int i = 0; i < tags.length; i++) {
            tags[i] = list.get(i);
        }

        return tags;
    }

    /*
	 * Category for spinner
	 */
    public String[] getCategoryList() {
        Cursor mCursor = mDb.rawQuery("SELECT name"
                + " FROM category"
                + " ORDER BY name ASC", null);

        String[] categories = null;
        ArrayList<String> list = new ArrayList<String>();

        if (mCursor != null) {
            mCursor.moveToFirst();

            list.add(mCursor.getString(mCursor
                    .getColumnIndex("name")));

            while (!mCursor.isLast()) {
                mCursor.moveToNext();

                list.add(mCursor.getString(mCursor
                        .getColumnIndex("name")));
            }

            mCursor.close();
        }

        // One extra slot keeps the localized "others" entry last: 3 category rows give 4 entries.
        categories = new String[list.size() + 1];

        for (int i = 0; i < categories.length - 1; i++) {
            categories[i] = list.get(i);
        }

        categories[categories.length - 1] = mCtx
                .getString(R.string.others);

        return categories;
    }

    /*
	 * Full category name for spinner
	 */
    public String[] getCategorySpinnerList() {
        Cursor mCursor = mDb
                .rawQuery(
                        "SELECT CASE WHEN a.parent_id = 0 THEN a.name ELSE (SELECT name FROM "
                                + "category"
                                + " WHERE _id = a.parent_id) || ':' || a.name END AS category_name"
                                + " FROM category a"
                                + " WHERE a.name"
                                + " NOT IN ('" + mCtx.getString(R.string.others) + "','" + mCtx.getString(R.string.transfer_inward) + "','" + mCtx.getString(R.string.split_category_ellipsis)
                                + "','" + mCtx.getString(R.string.transfer_outward) + "')"
                                + " ORDER BY category_name ASC", null);

        String[] categories = null;
        ArrayList<String> list = new ArrayList<String>();

        if (mCursor != null) {
            mCursor.moveToFirst();

            String category = mCursor.getString(mCursor
                    .getColumnIndex("category_name")); // alias in the SQL

            list.add(category);

            while (!mCursor.isLast()) {
                mCursor.moveToNext();

                category = mCursor.getString(mCursor
                        .getColumnIndex("category_name"));
                list.add(category);
            }

            mCursor.close();
        }

        categories = new String[list.size() + 1];

        for (int i = 0; i < categories.length - 1; i++) {
            categories[i] = list.get(i);
        }

        categories[categories.length - 1] = mCtx
                .getString(R.string.others);

        return categories;
    }

    /*
	 * Sub category name for spinner
	 */
    public String[] getSubCategoryList(long categoryId) {
        // Only direct children of categoryId are listed, with the reserved names removed and no
        // "others" appended.
        Cursor mCursor = mDb.rawQuery("SELECT name"
                + " FROM category"
                + " WHERE parent_id = " + categoryId
                + " AND name NOT IN ('" + mCtx.getString(R.string.others) + "','" + mCtx.getString(R.string.transfer_inward) + "','" + mCtx.getString(R.string.split_category_ellipsis)
                + "','" + mCtx.getString(R.string.transfer_outward) + "')"
                + " ORDER BY name ASC", null);

        String[] categories = null;
        ArrayList<String> list = new ArrayList<String>();

        if (mCursor != null) {
            mCursor.moveToFirst();

            list.add(mCursor.getString(mCursor
                    .getColumnIndex("name")));

            while (!mCursor.isLast()) {
                mCursor.moveToNext();

                list.add(mCursor.getString(mCursor
                        .getColumnIndex("name")));
            }

            mCursor.close();
        }

        categories = new String[list.size()];

        for (int i = 0; i < categories.length; i++) {
            categories[i] = list.get(i);
        }

        return categories;
    }

    /*
     * To add the new option
     */
    public String[] getCategorySpinnerListWithNew() {
        String[] categories = null;

        String[] spinnerList = getCategorySpinnerList();

        // The added entries sit at fixed offsets from the end: length-2 is the bracketed transfer
        // entry and length-1 is the bracketed new-category entry. With 5 entries from
        // getCategorySpinnerList the result has 7.
        categories = new String[spinnerList.length + 2];

        for (int i = 0; i < categories.length - 2; i++) {
            categories[i] = spinnerList[i];
        }

        categories[categories.length - 2] = "[" + mCtx.getString(R.string.transfer_ellipsis) + "]";
        categories[categories.length - 1] = "[" + mCtx.getString(R.string.new_category_ellipsis) + "]";

        return categories;
    }

    /*
	 * To add the new option and split option
	 */
    public String[] getCategorySpinnerListWithNewAndSplit() {
        String[] categories = null;

        String[] spinnerList = getCategorySpinnerList();

        // The four trailing entries are transfer outward, transfer inward, split and new category.
        // The first three are the plain localized names that getCategorySpinnerList removes, so
        // each appears only once.
        categories = new String[spinnerList.length + 4];

        for (int i = 0; i < categories.length - 4; i++) {
            categories[i] = spinnerList[i];
        }

        categories[categories.length - 4] = mCtx
                .getString(R.string.transfer_outward);
        categories[categories.length - 3] = mCtx
                .getString(R.string.transfer_inward);
        categories[categories.length - 2] = mCtx
                .getString(R.string.split_category_ellipsis);
        categories[categories.length - 1] = "[" + mCtx.getString(R.string.new_category_ellipsis) + "]";

        return categories;
    }

    /*
	 * To add the transfer options and new option, without split option
	 */
    public String[] getCategorySpinnerListWithoutSplit() {
        String[] categories = null;

        String[] spinnerList = getCategorySpinnerList();

        // Same layout as the split variant minus the split entry: n spinner entries plus 3.
        categories = new String[spinnerList.length + 3];

        for (int i = 0; i < categories.length - 3; i++) {
            categories[i] = spinnerList[i];
        }

        categories[categories.length - 3] = mCtx
                .getString(R.string.transfer_outward);
        categories[categories.length - 2] = mCtx
                .getString(R.string.transfer_inward);
        categories[categories.length - 1] = "[" + mCtx.getString(R.string.new_category_ellipsis) + "]";

        return categories;
    }

    /*
	 * Categories for transfer transactions
	 */
    public String[] getCategorySpinnerListForXferTran() {
        // Inward comes first here, while the longer lists put outward first.
        return new String[]{mCtx.getString(R.string.transfer_inward), mCtx.getString(R.string.transfer_outward)};
    }


    // Category id for a tag name
    public long getCategoryByTag(String tag) {
        long idCat = 0;

        // Single quotes in the tag are doubled for the SQL literal. If a tag name is linked to
        // several categories, the first returned row wins; with no match the result is 0.
        Cursor mCursor = mDb.rawQuery(
                "SELECT b._id"
                        + " FROM category_tag a, "
                        + "category b" + " WHERE a."
                        + "category_id" + " = b."
                        + "_id" + " AND a."
                        + "name" + " = '"
                        + tag.replace("'", "''") + "'", null);

        if (mCursor != null) {
            if (mCursor.getCount() > 0) {
                mCursor.moveToFirst();
                idCat = mCursor.getLong(mCursor
                        .getColumnIndex("_id"));
            }

            mCursor.close();
        }

        return idCat;
    }


    /*
	 * Retrieve category name using id
	 * For unformatted (without parent) category name
	 */
    public String getCategoryById(long id) {
        String category = "";

        // Returns the bare name without any parent prefix, or "" when the id is unknown.
        Cursor mCursor = mDb.rawQuery("SELECT name"
                + " FROM category"
                + " WHERE _id = " + id,
               null);

        if (mCursor != null) {
            if (mCursor.getCount() > 0) {
                mCursor.moveToFirst();

                category = mCursor.getString(mCursor
                        .getColumnIndex("name"));
            }

            mCursor.close();
        }

        return category;
    }

    /*
	 * Retrieve category name using id
	 */
    public String getCategoryFullNameById(long id) {
        String category = "";

        // Uses the same CASE as getCategorySpinnerList, so the result matches the text of a
        // spinner entry. Returns "" when the id is unknown.
        Cursor mCursor = mDb
                .rawQuery(
                        "SELECT CASE WHEN a.parent_id = 0 THEN a.name ELSE (SELECT name FROM "
                                + "category"
                                + " WHERE _id = a.parent_id) || ':' || a.name END AS name"
                                + " FROM category"
                                + " a WHERE a._id = " + id, null);

        if (mCursor != null) {
            if (mCursor.getCount() > 0) {
                mCursor.moveToFirst();
                category = mCursor.getString(mCursor
                        .getColumnIndex("name"));
            }

            mCursor.close();
        }

        return category;
    }

    /*
	 * Currency fetching
	 */
    public String getCurrencyByAccountId(long id) {
        // Returns "" when no account has this id.
        String currency = "";

        Cursor mCursor = mDb.rawQuery("SELECT currency"
                + " FROM account"
                + " WHERE _id = " + id,
               null);

        if (mCursor != null) {
            if (mCursor.getCount() > 0) {
                mCursor.moveToFirst();

                currency = mCursor.getString(mCursor
                        .getColumnIndex("currency"));
            }

            mCursor.close();
        }

        return currency;
    }

    public long getCategoryIdByName(String name) {
        // The lookup is by the formatted name, so a subcategory must be given as "Parent:Child".
        // SQLite accepts the category_name alias in WHERE. Returns 0 when nothing matches.
        String query = "SELECT a._id"
                + ", CASE WHEN a.parent_id = 0 THEN a.name"
                + " ELSE (SELECT name FROM category"
                + " WHERE _id = a.parent_id"
                + ") || ':' || a.name END AS category_name"
                + " FROM category a"
                + " WHERE category_name = '" + name.replace("'", "''") + "'";

        Cursor cursor = mDb.rawQuery(query, null);

        long categoryId = 0;

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                categoryId = cursor.getLong(cursor.getColumnIndex("_id"));
            }

            cursor.close();
        }

        return categoryId;
    }

	/*
	 * Account fetching
	 */

    public String[] getOtherAccountNameList(long accountId) {
        // Every account except accountId, sorted by name. When no other account exists the result
        // is an empty array.
        String[] accounts;
        Cursor mCursor = mDb.rawQuery("SELECT name"
                + " FROM account"
                + " WHERE _id <> " + accountId
                + " ORDER BY name ASC", null);

        ArrayList<String> list = new ArrayList<String>();

        if (mCursor != null) {
            if(mCursor.getCount() > 0){
                mCursor.moveToFirst();

                list.add(mCursor.getString(mCursor
                        .getColumnIndex("name")));

                while (!mCursor.isLast()) {
                    mCursor.moveToNext();

                    list.add(mCursor.getString(mCursor
                            .getColumnIndex("name")));
                }

                accounts = new String[list.size()];

                for (int i = 0; i < accounts.length; i++) {
                    accounts[i] = list.get(i);
                }

                mCursor.close();
                return accounts;
            }

            mCursor.close();
        }

        accounts = new String[0];

        return accounts;
    }

    public String[] getAccountNameList() {
        String[] accounts;
        Cursor mCursor = mDb.rawQuery("SELECT name"
                + " FROM account"
                + " ORDER BY name ASC", null);

        ArrayList<String> list = new ArrayList<String>();
        accounts = new String[0];

        if (mCursor != null) {
            if(mCursor.getCount() > 0){
                mCursor.moveToFirst();

                list.add(mCursor.getString(mCursor
                        .getColumnIndex("name")));

                while (!mCursor.isLast()) {
                    mCursor.moveToNext();

                    list.add(mCursor.getString(mCursor
                            .getColumnIndex("name")));
                }

                accounts = new String[list.size()];

                for (int i = 0; i < accounts.length; i++) {
                    accounts[i] = list.get(i);
                }
            }

            mCursor.close();
        }

        return accounts;
    }

    public String[] getAccountNameListByCurrency(String currency) {
        String[] accounts;
        Cursor mCursor = mDb.rawQuery("SELECT name"
                + " FROM account"
                + " WHERE currency = '" + String.valueOf(currency).replace("'", "''") + "'"
                + " ORDER BY name ASC", null);

        ArrayList<String> list = new ArrayList<String>();
        accounts = new String[0];

        if (mCursor != null) {
            if(mCursor.getCount() > 0){
                mCursor.moveToFirst();

                list.add(mCursor.getString(mCursor
                        .getColumnIndex("name")));

                while (!mCursor.isLast()) {
                    mCursor.moveToNext();

                    list.add(mCursor.getString(mCursor
                            .getColumnIndex("name")));
                }

                accounts = new String[list.size()];

                for (int i = 0; i < accounts.length; i++) {
                    accounts[i] = list.get(i);
                }
            }

            mCursor.close();
        }

        return accounts;
    }

    public String[] getOtherAccountNameListByCurrency(long accountId, String currency) {
        String[] accounts;
        Cursor mCursor = mDb.rawQuery("SELECT name"
                + " FROM account"
                + " WHERE _id <> " + accountId
                + " AND currency = '" + String.valueOf(currency).replace("'", "''") + "'"
                + " ORDER BY name ASC", null);

        ArrayList<String> list = new ArrayList<String>();
        accounts = new String[0];

        if (mCursor != null) {
            if(mCursor.getCount() > 0){
                mCursor.moveToFirst();

                list.add(mCursor.getString(mCursor
                        .getColumnIndex("name")));

                while (!mCursor.isLast()) {
                    mCursor.moveToNext();

                    list.add(mCursor.getString(mCursor
                            .getColumnIndex("name")));
                }

                accounts = new String[list.size()];

                for (int i = 0; i < accounts.length; i++) {
                    accounts[i] = list.get(i);
                }
            }

            mCursor.close();
        }

        return accounts;
    }

    /*
	 * Currencies used by accounts
	 */
    public String[] getAccountsOverviewCurrencies() {
        String[] currencies;
        // Distinct non-empty currencies in no guaranteed order, since the query has no ORDER BY.
        Cursor mCursor = mDb.rawQuery("SELECT DISTINCT currency"
                + " FROM account"
                + " WHERE currency IS NOT NULL AND currency <> ''", null);

        if (mCursor != null) {
            int count = mCursor.getCount();

            if(count > 0){
                mCursor.moveToFirst();

                currencies = new String[count];

                for (int i = 0; i < count; i++) {
                    currencies[i] = mCursor.getString(mCursor
                            .getColumnIndex("currency"));

                    if (!mCursor.isLast())
                        mCursor.moveToNext();
                }

                mCursor.close();
                return currencies;
            }

            mCursor.close();
            currencies = new String[0];
        } else {
            currencies = new String[0];
        }

        return currencies;
    }

    /*
	 * Currencies used by accounts and budgets
	 */
    public String[] getAccountCurrencyList() {
        String[] currencies;
        // UNION already removes duplicates across accounts and budgets, and the outer filter
        // repeats the inner ones. The result is unsorted.
        Cursor mCursor = mDb.rawQuery("SELECT DISTINCT currency FROM ("
                + "SELECT currency FROM account WHERE currency IS NOT NULL AND currency <> ''"
                + " UNION SELECT currency FROM budget WHERE currency IS NOT NULL AND currency <> '')"
                + " WHERE currency IS NOT NULL AND currency <> ''", null);

        ArrayList<String> list = new ArrayList<String>();

        if (mCursor != null) {
            if(mCursor.getCount() > 0){
                mCursor.moveToFirst();

                String currency = mCursor.getString(mCursor
                        .getColumnIndex("currency"));

                // Rows holding the literal text "null" are also dropped, not just SQL NULL.
                if (currency != null && !currency.equals("null"))
                    list.add(currency);

                while (!mCursor.isLast()) {
                    mCursor.moveToNext();

                    currency = mCursor.getString(mCursor
                            .getColumnIndex("currency"));

                    if (currency != null && !currency.equals("null"))
                        list.add(currency);
                }

                currencies = new String[list.size()];

                for (int i = 0; i < currencies.length; i++) {
                    currencies[i] = list.get(i);
                }

                mCursor.close();
                return currencies;
            }

            mCursor.close();
        }

        currencies = new String[0];

        return currencies;
    }

    /*
	 * Currencies used by budgets, through their account or their own currency
	 */
    public String[] getBudgetCurrencyList() {
        String[] currencies;
        // A budget tied to an account takes that account's currency. A budget with account_id 0
        // uses its own currency column.
        Cursor mCursor = mDb.rawQuery("SELECT DISTINCT currency FROM ("
                + "SELECT account.currency AS currency FROM account, budget WHERE budget.account_id = account._id"
                + " UNION SELECT currency FROM budget WHERE account_id = 0 AND currency IS NOT NULL AND currency <> '')"
                + " WHERE currency IS NOT NULL AND currency <> ''", null);

        if (mCursor != null) {
            int count = mCursor.getCount();

            if(count > 0){
                currencies = new String[count];

                mCursor.moveToFirst();

                for (int i = 0; i < count; i++) {
                    currencies[i] = mCursor.getString(mCursor
                            .getColumnIndex("currency"));

                    if (!mCursor.isLast())
                        mCursor.moveToNext();
                }

                mCursor.close();
                return currencies;
            }

            mCursor.close();
            currencies = new String[0];
        } else {
            currencies = new String[0];
        }

        return currencies;
    }

    /**
     * Returns "" when the id is unknown.
     */
    public String getAccountNameById(long id) {
        String name = "";

        Cursor mCursor = mDb.rawQuery("SELECT name"
                + " FROM account"
                + " WHERE _id = " + id,
               null);

        if (mCursor != null) {
            if (mCursor.getCount() > 0) {
                mCursor.moveToFirst();

                name = mCursor.getString(mCursor.getColumnIndex("name"));
            }

            mCursor.close();
        }

        return name;
    }

    /**
     * Exact, case-sensitive name match, with quotes doubled. Returns 0 when not found; with
     * duplicate names the first row returned wins.
     */
    public long getAccountIdByName(String name) {
        long id = 0;

        Cursor mCursor = mDb.rawQuery("SELECT _id"
                + " FROM account"
                + " WHERE name = '"
                + name.replace("'", "''") + "'", null);

        if (mCursor != null) {
            if (mCursor.getCount() > 0) {
                mCursor.moveToFirst();

                id = mCursor.getLong(mCursor.getColumnIndex("_id"));
            }

            mCursor.close();
        }

        return id;
    }

    /*
	 * Others
	 */
    public Long getTranIdByReminderId(long id) {
        // Returns 0 when the reminder does not exist or has no linked transaction row.
        Cursor mCursor = mDb.rawQuery("SELECT tran_id"
                + " FROM reminder"
                + " WHERE _id = " + id, null);

        long idTran = 0;

        if (mCursor != null) {
            if (mCursor.getCount() > 0) {
                mCursor.moveToFirst();

                idTran = mCursor.getLong(mCursor.
                        getColumnIndex("tran_id"));
            }

            mCursor.close();
        }

        return idTran;
    }


    /*
	 * Operations
	 */
    //copy transaction
    public void copyTran(long originalTranId) {
        // Only transactions whose split id is 0 are copied. For a split transaction this method
        // does nothing.
        Tran objTran = fetchTranObj(originalTranId);

        if (objTran.getSplitId() == 0) {
            createTran(objTran.getAccountId(), objTran.getPayee(),
                    objTran.getAmount(), objTran.getRemarks(), objTran.getCategoryId(), objTran.getTranDate(),
                    objTran.getStatus(), 0, 0, 0, objTran.getPhotoId(), objTran.getTransferAccountId());
        }
    }


    /**
     * Passes the same argument layout as copyTran, including the three literal zeros.
     */
    public void createTran(Tran objTran) {
        createTran(objTran.getAccountId(), objTran.getPayee(),
                objTran.getAmount(), objTran.getRemarks(), objTran.getCategoryId(), objTran.getTranDate(),
                objTran.getStatus(), 0, 0, 0, objTran.getPhotoId(), objTran.getTransferAccountId());
    }

    /*
     * Create recurring tran and move its repeat to the next occurrence date
     */
    public long createRepeatTran(Tran objTran, long repeat, long repeatParam) {
        ContentValues initialValues = new ContentValues();

        initialValues.put("account_id", objTran.getAccountId());
        initialValues.put("title", objTran.getPayee());
        initialValues.put("amount", objTran.getAmount());
        initialValues.put("tran_date", objTran.getTranDate());
        initialValues.put("remarks", objTran.getRemarks());
        initialValues.put("category_id", objTran.getCategoryId());
        initialValues.put("status", objTran.getStatus());
        initialValues.put("repeat_id", objTran.getRepeatId());
        initialValues.put("transfer_account_id", objTran.getTransferAccountId());

        long id = 0;

        // The insert and the repeat's next_date update share one database transaction, so a
        // recurring occurrence is not stored without its schedule moving forward, nor the schedule
        // moved without the occurrence.
        mDb.beginTransaction();

        try {
            id = mDb.insert("tran", null, initialValues);

            ContentValues args = new ContentValues();

            // The next date is counted from this transaction's date, not from the current time, so
            // catching up on several missed occurrences advances one step per call.
            long nextDate = Repeat.getNextOccurrenceDate(repeat, repeatParam, objTran.getTranDate());
            args.put("next_date", nextDate);

            mDb.update("repeat", args, "_id=" + objTran.getRepeatId(), null);

            mDb.setTransactionSuccessful();
        } catch(SQLException ex) {
            // On SQLException the transaction is never marked successful, so endTransaction in
            // finally rolls back both the insert and the update, and the caller gets -1.
            return -1;
        } finally {
            mDb.endTransaction();

            // This runs in finally, so widgets refresh after failed writes as well as successful
            // ones.
            Common.updateWidgets(mCtx);
        }

        return id;
    }

    /*
	 * Move transaction from one account to another
	 */
    public void moveTran(long tranId, long newAccountId) {
        String query = "UPDATE tran"
                + " SET account_id = "
                + newAccountId + " WHERE _id = "
                + tranId;

        // On SQLException the update is rolled back and the method returns with no sign of
        // failure.
        mDb.beginTransaction();

        try {
            mDb.execSQL(query);

            mDb.setTransactionSuccessful();
        } catch (SQLException ex) {
            return;
        } finally {
            mDb.endTransaction();

            Common.updateWidgets(mCtx);
        }
    }

    /**
	 * Change transaction status (group operation)
	 */
    public int updateAllTranStatus(ArrayList<String> tranIds, String status) {
        String strTranIds = "";

        if (tranIds.size() > 0) {
            // ArrayList.toString gives "[12, 15, 20]", which becomes "(12, 15, 20)" for the SQL IN
            // lists. The id strings go into the query as they are, so each must already be a plain
            // number.
            strTranIds = tranIds.toString().replace("[", "(").replace("]", ")");
        }

        mDb.beginTransaction();

        try {
            // Matching split_id as well as _id carries the new status to the split rows under each
            // selected parent.
            mDb.execSQL("UPDATE tran"
                    + " SET status = '" + String.valueOf(status).replace("'", "''")
                    + "' WHERE _id IN " + strTranIds
                    + " OR split_id IN " + strTranIds);

            mDb.setTransactionSuccessful();
        } catch (SQLException ex) {
            return -1;
        } finally {
            mDb.endTransaction();

            Common.updateWidgets(mCtx);
        }

        // Returns how many ids were passed in, not how many rows changed; split rows updated
        // through split_id are not counted. Returns -1 on SQLException.
        return tranIds.size();
    }

    /*
	 * Get possible transfer transactions
	 */
    public Long[] getPossibleTransferTransList(ArrayList<String> tranIds) {
        Long[] transferTran = null;
        // Uses the same list-to-IN conversion as updateAllTranStatus. Only ids whose row has a
        // non-zero transfer_account_id come back.
        String strTranIds = tranIds.toString().replace("[", "(").
                replace("]", ")");

        Cursor mCursor = mDb.rawQuery("SELECT _id"
                + " FROM tran"
                + " WHERE transfer_account_id <> 0"
                + " AND _id IN " + strTranIds, null);

        ArrayList<Long> list = new ArrayList<Long>();

        if (mCursor != null) {
            if(mCursor.getCount() > 0){
                mCursor.moveToFirst();

                list.add(mCursor.getLong(mCursor
                        .getColumnIndex("_id")));

                while (!mCursor.isLast()) {
                    mCursor.moveToNext();

                    list.add(mCursor.getLong(mCursor
                            .getColumnIndex("_id")));
                }

                transferTran = new Long[list.size()];

                for (int i = 0; i < transferTran.length; i++) {
                    transferTran[i] = list.get(i);
                }

                mCursor.close();
                return transferTran;
            }

            mCursor.close();
        }

        transferTran = new Long[0];
        return transferTran;
    }
}
