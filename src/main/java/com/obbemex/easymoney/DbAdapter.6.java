package com.obbemex.easymoney;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Wraps the app's SQLite database. Every query method below uses mDb, so it must be open before
 * any of them is called.
 */
public class DbAdapter {

	/**
	 * Used to look up localized strings, such as the "Others" category name, that are matched
	 * against stored rows.
	 */
	protected final Context mCtx;
	
	protected SQLiteDatabase mDb;
	
	/**
	 * Opens the database file "data" and builds its schema on first use.
	 */
	protected static class DatabaseHelper extends SQLiteOpenHelper {
		
		protected Context mCtx;
		
		DatabaseHelper(Context context) {
			// Schema version 25. Raising it makes SQLiteOpenHelper call onUpgrade on existing
			// installs, and the new step must also be added to the upgradeDb chain in onCreate so
			// fresh installs reach the same schema.
			super(context, "data", null, 25);
			mCtx = context;
		}

		/**
		 * Builds the base tables and seed rows, then replays every upgrade step from 2 to 25, so a
		 * fresh install ends with the same schema and data as an upgraded one. Columns and tables
		 * used later in this class, such as tran.split_id, category.parent_id, budget and project,
		 * are not created in this block. They exist only after the upgradeDb calls have run.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			
			String create_tran_sql = "create table tran (_id integer primary key autoincrement, account_id integer null, "+
						"title text not null, "+
						"amount numeric not null, tran_date integer null, "+
						"remarks text not null, "+
						"category_id integer null, "+
                        "status text null, repeat_id integer null)";
			
			db.execSQL(create_tran_sql);
			
			String create_account_sql = "create table account (_id integer primary key autoincrement, name text not null, " +
					"description text not null, " +
					"start_balance numeric not null, create_date integer not null, " +
					"monthly_budget numeric null);";
			
			db.execSQL(create_account_sql);

			String create_category_sql = "create table category (_id integer primary key autoincrement, name text not null, " +
					"description text null, color text not null, type text null);";
			
			db.execSQL(create_category_sql);

            String create_category_tag_sql = "create table category_tag (_id integer primary key autoincrement, category_id integer not null, " +
                    "name text not null);";

            db.execSQL(create_category_tag_sql);

            String create_category_color_sql = "create table category_color (_id integer primary key autoincrement, category_id integer null, " +
                    "color_code text not null);";

            db.execSQL(create_category_color_sql);

			String create_reminder_sql = "create table reminder (_id integer primary key autoincrement, tran_id integer not null, " +
					"title text not null, " +
                    "due_date integer not null, " +
					"reminder_date integer null, " +
					"reminder_days integer null, " +
					"status text null, repeat_id integer null);";
			
			db.execSQL(create_reminder_sql);
			
			String create_repeat_sql = "create table repeat (_id integer primary key autoincrement, tran_id integer null, " +
					"reminder_id integer null, next_date integer null, repeat integer null, " +
					"repeat_param integer null);";
				
			db.execSQL(create_repeat_sql);

            String create_user_settings_sql = "create table user_settings (_id integer primary key autoincrement, " +
                    "default_reminder_days integer null, reminder_time text null, currency_symbol text null);";

            db.execSQL(create_user_settings_sql);

            String create_license_sql = "create table license (_id integer primary key autoincrement, " +
                    "eula_agreed text null, install_date integer null, license_key text null);";

            db.execSQL(create_license_sql);

			// Insert order fixes the autoincrement ids on a fresh table: accommodation = 1,
			// entertainment = 2, food = 3, and so on up to others = 25. The category_tag and
			// category_color rows below use these numbers directly, so reordering, adding or
			// removing a line here shifts every later id and attaches tags and colors to the wrong
			// category.
			db.execSQL("insert into category(name, color) values('"+mCtx.getString(R.string.accommodation)+"','FF9900')");
			db.execSQL("insert into category(name, color) values('"+mCtx.getString(R.string.entertainment)+"','CC0000')");
			db.execSQL("insert into category(name, color) values('"+mCtx.getString(R.string.food)+"','703E92')");
			db.execSQL("insert into category(name, color) values('"+mCtx.getString(R.string.household)+"','336699')");
			db.execSQL("insert into category(name, color) values('"+mCtx.getString(R.string.investment)+"','009900')");
			db.execSQL("insert into category(name, color) values('"+mCtx.getString(R.string.shopping)+"','666666')");
			db.execSQL("insert into category(name, color) values('"+mCtx.getString(R.string.transportation)+"','FFCC00')");
			db.execSQL("insert into category(name, color) values('"+mCtx.getString(R.string.vacation)+"','FF7171')");
			db.execSQL("insert into category(name, color) values('"+mCtx.getString(R.string.gifts_given)+"','C39DDC')");
			db.execSQL("insert into category(name, color) values('"+mCtx.getString(R.string.gifts_received)+"','55CCEE')");
			db.execSQL("insert into category(name, color) values('"+mCtx.getString(R.string.automobile)+"','AED0AB')");
			db.execSQL("insert into category(name, color) values('"+mCtx.getString(R.string.income)+"','CCCCCC')");
			db.execSQL("insert into category(name, color) values('"+mCtx.getString(R.string.donations)+"','FF6600')");
			db.execSQL("insert into category(name, color) values('"+mCtx.getString(R.string.credit_cards)+"','A40039')");
			db.execSQL("insert into category(name, color) values('"+mCtx.getString(R.string.tax)+"','003ED0')");
			db.execSQL("insert into category(name, color) values('"+mCtx.getString(R.string.insurance)+"','008DAC')");
			db.execSQL("insert into category(name, color) values('"+mCtx.getString(R.string.groceries)+"','336600')");
			db.execSQL("insert into category(name, color) values('"+mCtx.getString(R.string.utilities)+"','6D829B')");
			db.execSQL("insert into category(name, color) values('"+mCtx.getString(R.string.medicare)+"','FFCC66')");
			db.execSQL("insert into category(name, color) values('"+mCtx.getString(R.string.personal_care)+"','FF6699')");
			db.execSQL("insert into category(name, color) values('"+mCtx.getString(R.string.self_improvement)+"','9999CC')");
			db.execSQL("insert into category(name, color) values('"+mCtx.getString(R.string.child_support)+"','70D2EE')");
			db.execSQL("insert into category(name, color) values('"+mCtx.getString(R.string.pets)+"','C3F548')");
			db.execSQL("insert into category(name, color) values('"+mCtx.getString(R.string.sports_and_recreation)+"','B4C1D1')");
            db.execSQL("insert into category(name, color) values('"+mCtx.getString(R.string.others)+"','D74F0F')");
			
			// insert into category_tag
			db.execSQL("insert into category_tag(category_id, name) values('7','"+mCtx.getString(R.string.train)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('7','"+mCtx.getString(R.string.car)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('7','"+mCtx.getString(R.string.subway)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('11','"+mCtx.getString(R.string.petrol)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('11','"+mCtx.getString(R.string.fuel)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('11','"+mCtx.getString(R.string.parking)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('3','"+mCtx.getString(R.string.breakfast)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('3','"+mCtx.getString(R.string.lunch)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('3','"+mCtx.getString(R.string.dinner)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('3','"+mCtx.getString(R.string.supper)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('3','"+mCtx.getString(R.string.coffee)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('3','"+mCtx.getString(R.string.tea)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('2','"+mCtx.getString(R.string.movies)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('6','"+mCtx.getString(R.string.clothing)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('4','"+mCtx.getString(R.string.appliance)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('4','"+mCtx.getString(R.string.furniture)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('4','"+mCtx.getString(R.string.home_improvement)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('4','"+mCtx.getString(R.string.renovation)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('20','"+mCtx.getString(R.string.soap)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('11','"+mCtx.getString(R.string.auto_loan)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('11','"+mCtx.getString(R.string.car_loan)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('8','"+mCtx.getString(R.string.cruise)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('7','"+mCtx.getString(R.string.train)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('5','"+mCtx.getString(R.string.stocks)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('2','"+mCtx.getString(R.string.concert)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('2','"+mCtx.getString(R.string.party)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('1','"+mCtx.getString(R.string.rent)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('1','"+mCtx.getString(R.string.mortgage)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('1','"+mCtx.getString(R.string.hotel)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('1','"+mCtx.getString(R.string.lodging)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('5','"+mCtx.getString(R.string.mutual_fund)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('18','"+mCtx.getString(R.string.internet)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('18','"+mCtx.getString(R.string.cable_tv)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('18','"+mCtx.getString(R.string.phone)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('16','"+mCtx.getString(R.string.auto_insurance)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('18','"+mCtx.getString(R.string.cell_phone)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('18','"+mCtx.getString(R.string.mobile_phone)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('18','"+mCtx.getString(R.string.electricity)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('11','"+mCtx.getString(R.string.gas)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('18','"+mCtx.getString(R.string.water)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('23','"+mCtx.getString(R.string.pet_food)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('4','"+mCtx.getString(R.string.trash_service)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('21','"+mCtx.getString(R.string.books)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('21','"+mCtx.getString(R.string.magazines)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('21','"+mCtx.getString(R.string.courses)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('4','"+mCtx.getString(R.string.household_repairs)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('8','"+mCtx.getString(R.string.tour)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('20','"+mCtx.getString(R.string.haircut)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('19','"+mCtx.getString(R.string.surgery)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('19','"+mCtx.getString(R.string.medicine)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('19','"+mCtx.getString(R.string.hospital_stay)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('19','"+mCtx.getString(R.string.vaccination)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('11','"+mCtx.getString(R.string.car_maintenance)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('11','"+mCtx.getString(R.string.auto_maintenance)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('7','"+mCtx.getString(R.string.airfare)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('23','"+mCtx.getString(R.string.pet_grooming)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('19','"+mCtx.getString(R.string.dental_care)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('20','"+mCtx.getString(R.string.spa)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('20','"+mCtx.getString(R.string.massage)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('12','"+mCtx.getString(R.string.salary)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('12','"+mCtx.getString(R.string.allowance)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('12','"+mCtx.getString(R.string.dividends)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('12','"+mCtx.getString(R.string.investment_income)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('12','"+mCtx.getString(R.string.interest_income)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('12','"+mCtx.getString(R.string.profit)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('12','"+mCtx.getString(R.string.bonus)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('12','"+mCtx.getString(R.string.paycheck)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('15','"+mCtx.getString(R.string.income_tax)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('15','"+mCtx.getString(R.string.property_tax)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('6','"+mCtx.getString(R.string.shoes)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('6','"+mCtx.getString(R.string.pants)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('6','"+mCtx.getString(R.string.dress)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('6','"+mCtx.getString(R.string.handbag)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('6','"+mCtx.getString(R.string.watch)+"')");
			db.execSQL("insert into category_tag(category_id, name) values('16','"+mCtx.getString(R.string.life_insurance)+"')");
			
			// insert into category color
			db.execSQL("insert into category_color(category_id, color_code) values(1,'FF9900')");
			db.execSQL("insert into category_color(category_id, color_code) values(2,'CC0000')");
			db.execSQL("insert into category_color(category_id, color_code) values(3,'703E92')");
			db.execSQL("insert into category_color(category_id, color_code) values(4,'336699')");
			db.execSQL("insert into category_color(category_id, color_code) values(5,'009900')");
			db.execSQL("insert into category_color(category_id, color_code) values(6,'666666')");
			db.execSQL("insert into category_color(category_id, color_code) values(7,'FFCC00')");
			db.execSQL("insert into category_color(category_id, color_code) values(8,'FF7171')");
			db.execSQL("insert into category_color(category_id, color_code) values(0,'C39DDC')");
			db.execSQL("insert into category_color(category_id, color_code) values(0,'55CCEE')");
			db.execSQL("insert into category_color(category_id, color_code) values(0,'AED0AB')");
			db.execSQL("insert into category_color(category_id, color_code) values(0,'CCCCCC')");
			db.execSQL("insert into category_color(category_id, color_code) values(0,'FF6600')");
			db.execSQL("insert into category_color(category_id, color_code) values(0,'A40039')");
			db.execSQL("insert into category_color(category_id, color_code) values(0,'003ED0')");
			db.execSQL("insert into category_color(category_id, color_code) values(0,'008DAC')");
			db.execSQL("insert into category_color(category_id, color_code) values(0,'336600')");
			db.execSQL("insert into category_color(category_id, color_code) values(0,'6D829B')");
			db.execSQL("insert into category_color(category_id, color_code) values(0,'FFCC66')");
			db.execSQL("insert into category_color(category_id, color_code) values(0,'FF6699')");
			db.execSQL("insert into category_color(category_id, color_code) values(0,'9999CC')");
			db.execSQL("insert into category_color(category_id, color_code) values(0,'70D2EE')");
			db.execSQL("insert into category_color(category_id, color_code) values(0,'C3F548')");
			db.execSQL("insert into category_color(category_id, color_code) values(0,'B4C1D1')");
            db.execSQL("insert into category_color(category_id, color_code) values(0,'D74F0F')");
			// extra category colors
            db.execSQL("insert into category_color(category_id, color_code) values(0,'990099')");
            db.execSQL("insert into category_color(category_id, color_code) values(0,'007171')");
            db.execSQL("insert into category_color(category_id, color_code) values(0,'999900')");
            db.execSQL("insert into category_color(category_id, color_code) values(0,'FF9865')");
            db.execSQL("insert into category_color(category_id, color_code) values(0,'D79AD7')");
            db.execSQL("insert into category_color(category_id, color_code) values(0,'8DB4FF')");
            db.execSQL("insert into category_color(category_id, color_code) values(0,'66DDBB')");
            db.execSQL("insert into category_color(category_id, color_code) values(0,'E6E677')");
            db.execSQL("insert into category_color(category_id, color_code) values(0,'994D00')");
            db.execSQL("insert into category_color(category_id, color_code) values(0,'660022')");
            db.execSQL("insert into category_color(category_id, color_code) values(0,'4A1F61')");

            // insert default record in license
            db.execSQL("INSERT INTO license(eula_agreed, install_date) VALUES('No'," + Common.getTodayStart() + ")");

            // Every category is marked as an expense first, and the next statement then switches
            // income and gifts received. Running these two in reverse order would reset those two
            // back to expense.
            db.execSQL("UPDATE category SET type = '" + mCtx.getString(R.string.expense) + "'");
            // Matches on the localized names just inserted, so it only finds the rows if the
            // strings resolve the same way as in the inserts above.
            db.execSQL("UPDATE category SET type = '" + mCtx.getString(R.string.income)
                    + "' WHERE name IN ('" + mCtx.getString(R.string.income)
                    + "', '" + mCtx.getString(R.string.gifts_received) + "')");

            // insert default record in user_settings table
            db.execSQL("insert into user_settings(default_reminder_days, reminder_time, currency_symbol) values(5,'8:00', '$')");

            // The steps must run in ascending order, because each one builds on the schema left by
            // the one before.
            upgradeDb(db, 2);
            upgradeDb(db, 3);
            upgradeDb(db, 4);
            upgradeDb(db, 5);
            upgradeDb(db, 6);
            upgradeDb(db, 7);
            upgradeDb(db, 8);
            upgradeDb(db, 9);
            upgradeDb(db, 10);
            upgradeDb(db, 11);
            upgradeDb(db, 12);
            upgradeDb(db, 13);
            upgradeDb(db, 14);
            upgradeDb(db, 15);
            upgradeDb(db, 16);
            upgradeDb(db, 17);
            upgradeDb(db, 18);
            upgradeDb(db, 19);
            upgradeDb(db, 20);
            upgradeDb(db, 21);
            upgradeDb(db, 22);
            upgradeDb(db, 23);
            upgradeDb(db, 24);
            upgradeDb(db, 25);
            // Called with equal old and new versions, so whatever onUpgrade does outside a version
            // range still runs on a fresh install.
            onUpgrade(db, 25, 25);
		}

	}

	/**
	 * Deletes a category and reassigns everything that referenced it. Returns true only if all
	 * four statements succeed. On any SQLException nothing is changed and false is returned.
	 */
	public boolean deleteCategory(long rowId) {
		// The "Others" id is looked up by its localized name before the transaction starts, so the
		// reassignment below uses that id.
		long othersCategoryId = getCategoryIdByName(mCtx.getString(R.string.others));

		// All four statements share one transaction, so a failure part way leaves no orphaned
		// budgets, transactions or child categories.
		mDb.beginTransaction();

		boolean retVal = false;
		try {
			// delete category
            mDb.execSQL("DELETE FROM category WHERE _id = "+rowId);
			// delete budgets
			mDb.execSQL("DELETE FROM budget WHERE category_id = "+rowId);
            // move the category's transactions to "Others"
            mDb.execSQL("UPDATE tran SET category_id = " + othersCategoryId + " WHERE category_id = " + rowId);
			// set parent category id of its children to 0
			mDb.execSQL("UPDATE category SET parent_id = 0 WHERE parent_id = "+rowId);
            // Only reached if every statement succeeded. Without this call, endTransaction rolls
            // everything back.
            mDb.setTransactionSuccessful();
            retVal = true;
		} catch(SQLException e){
			retVal = false;
		} finally {
            // Runs on both paths, committing or rolling back, and always releases the transaction.
            mDb.endTransaction();
        }

		return retVal;
	}

    /**
     * Names of the built-in categories, resolved in the current locale. A new array is returned on
     * each call.
     */
    public String[] getSystemCategoriesList() {
        return new String[] {
				mCtx.getString(R.string.others),
				mCtx.getString(R.string.transfer_inward),
				mCtx.getString(R.string.transfer_outward),
				mCtx.getString(R.string.split_category_ellipsis)
		};
    }

	/**
	 * Returns the id of another transaction that shares the given split_id, excluding the row
	 * whose id equals splitId. Returns 0 if there is none. With no ORDER BY, which match comes
	 * first is not fixed. For example, if rows 10, 11 and 12 all have split_id 10,
	 * getNextSplitId(10) returns 11 or 12.
	 */
	public long getNextSplitId(long splitId) {
		Cursor mCursor = mDb.rawQuery("SELECT _id FROM tran WHERE split_id = "+splitId+" AND _id <> "+splitId, null);
		long nextSplitId = 0;
		// Returns 0 for a null cursor as well as an empty one, so callers cannot tell "no other
		// row" from a failed query.
		if(mCursor != null){
			if(mCursor.getCount() > 0){
				mCursor.moveToFirst();
				nextSplitId = mCursor.getLong(mCursor.getColumnIndex("_id"));
			}
			// Closed on both the empty and non-empty paths, so no cursor is left open.
			mCursor.close();
		}
		return nextSplitId;
	}

    /**
     * Projects sorted by name. The caller owns the returned cursor and must close it.
     */
    public Cursor fetchAllProjects(){
        return mDb.rawQuery("SELECT * FROM project ORDER BY name ASC", null);
    }

	/**
	 * The payee is stored in tran.title. Returns "" when no transaction has this id. Because title
	 * is declared not null, a found row never gives null.
	 */
	public String getPayeeByTranId(long id) {
		String payee = "";

		Cursor mCursor = mDb.rawQuery("SELECT title FROM tran WHERE _id = "+id, null);
		if(mCursor != null) {
			if(mCursor.getCount() > 0) {
				mCursor.moveToFirst();
				payee = mCursor.getString(mCursor.getColumnIndex("title"));
			}
			mCursor.close();
		}

		return payee;
	}
}
