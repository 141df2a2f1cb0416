package com.obbemex.easymoney;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * This holds the application context. The schema setup for each version lives in DatabaseHelper.
 */
public class DbAdapter {
	protected final Context mCtx;
	
	// Applies the schema changes for each database version from 2 to 25,
	// running them in order when the database is upgraded.
	protected static class DatabaseHelper extends SQLiteOpenHelper {
    	/**
    	 * Steps 3 and 10 read localized strings through this field, so it must be set before
    	 * onUpgrade reaches them.
    	 */
    	protected Context mCtx;
               
        /**
         * newVersion names the single step to apply, not the target version. Any value outside 2
         * to 25 falls to default and changes nothing. Each step assumes it has never run on this
         * database. Running one again fails on its CREATE TABLE or ADD COLUMN, or adds duplicate
         * seed rows.
         */
        public void upgradeDb(SQLiteDatabase db, int newVersion){
        	
    		// Each case is a separate step that ends in break, so one call never falls through
    		// into the next version.
    		switch (newVersion) {
			case 2:
				db.execSQL("create table passcode (_id integer primary key autoincrement, " + "passcode text null, " + "enabled text null);");
				// This seeds the single passcode row that later reads expect to find, with an
				// empty passcode and enabled set to 'No'.
				db.execSQL("INSERT INTO passcode(passcode, enabled) VALUES('', 'No')");
				break;
			case 3:
				// These strings are read in the device's current language at upgrade time, and the
				// same values are used both to match existing rows and to insert new ones.
				String INCOME = mCtx.getString(R.string.income);
				String EXPENSE = mCtx.getString(R.string.expense);
				String INWARD_TRANS = mCtx.getString(R.string.transfer_inward);
				String INWARD_TRANS_UNDERSCORE = mCtx.getString(R.string.transfer_underscore_inward);
				String OUTWARD_TRANS = mCtx.getString(R.string.transfer_outward);
				String OUTWARD_TRANS_UNDERSCORE = mCtx.getString(R.string.transfer_underscore_outward);
				// Existing categories that already use the plain transfer names are renamed before
				// the new ones are inserted. In the reverse order these two updates would also
				// rename the rows just inserted. The names come from the device's current
				// language, so only categories saved under that language's wording are matched.
				db.execSQL("UPDATE category SET name = '" + INWARD_TRANS_UNDERSCORE + "' WHERE name = '" + INWARD_TRANS + "'");
				db.execSQL("UPDATE category SET name = '" + OUTWARD_TRANS_UNDERSCORE + "' WHERE name = '" + OUTWARD_TRANS + "'");
				// These colours are stored without a leading '#', unlike the skin colours added in
				// step 23.
				db.execSQL("insert into category(name, color, type) values('" + INWARD_TRANS + "','CCFF99', '" + INCOME + "')");
				db.execSQL("insert into category(name, color, type) values('" + OUTWARD_TRANS + "','FF9999', '" + EXPENSE + "')");   				
				break;
			case 4:
				db.execSQL("create table budget (_id integer primary key autoincrement, " + "account_id integer null, " + "category_id integer null, " + "amount numeric not null);");
				// Each account with a positive monthly_budget becomes one budget row with
				// category_id 0. For example, an account with _id 5 and monthly_budget 300 gives
				// the row (5, 0, 300). Accounts at zero or below get no row.
				db.execSQL("INSERT INTO budget(account_id, category_id, amount) SELECT _id AS account_id, 0 AS category_id, monthly_budget AS amount FROM account WHERE monthly_budget > 0");
				// This must run after the copy, because it wipes the values the copy reads.
				// Afterwards the amount is held only in budget.
				db.execSQL("UPDATE account SET monthly_budget = 0 WHERE monthly_budget > 0");
				break;				
			case 5:                     
				// A repeat_id of 0 is treated as no repeat. This resets every transaction whose
				// repeat_id points at a repeat row that does not exist.
				db.execSQL("UPDATE tran SET repeat_id = 0 WHERE repeat_id <> 0 AND repeat_id NOT IN (SELECT _id FROM repeat)");
				break;
			case 6:                     
				// currency
				db.execSQL("create table currency (_id integer primary key autoincrement, "
						+ "currency_code text null, "
						+ "currency_symbol text null, "
						+ "placement text null, "
						+ "is_default text null, "
						+ "decimal_places integer null, "
						+ "decimal_separator text null, "
						+ "group_separator text null);");
				
				// This table can hold several symbols per currency code, with is_default telling
				// them apart. In this step RUB, SGD and USD each get an extra 'N' row beside their
				// 'Y' row, and every other code gets one 'Y' row.
				db.execSQL("create table currency_symbol (_id integer primary key autoincrement, "
						+ "currency_code text null, "
						+ "currency_symbol text null, "
						+ "is_default text null);");
				
				// Flags in the currency tables use 'Y' and 'N', while user_settings and account
				// flags use 'Yes' and 'No'. placement is written as an integer even though its
				// column is declared text. decimal_places is 0 for IDR, JPY, KPW and KRW and 2 for
				// the rest of this list. Several currencies share a symbol, and is_default decides
				// which of them the symbol lookup below can pick.
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('ALL','Lek',2,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('ANG','\u0192',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('ARS','$',0,'N', 2,',','.')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('AUD','$',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('AWG','\u0192',2,'N', 2,',','.')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('AZN','\u043C\u0430\u043D',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('BAM','KM',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('BBD','$',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('BGN','\u043B\u0432',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('BMD','$',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('BND','$',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('BOB','Bs',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('BRL','R$',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('BSD','$',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('BWP','P',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('BYR','p.',2,'Y', 2,',','.')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('BZD','BZ$',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('CAD','$',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('CHF','CHF',1,'Y', 2,',','.')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('CLP','$',0,'N', 2,',','.')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('CNY','\u5143',3,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('COP','$',0,'N', 2,',','.')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('CRC','\ufffd',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('CZK','K\u010d',2,'Y', 2,',','\u00a0')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('DKK','kr',2,'N', 2,',','.')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('DOP','RD$',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('EEK','kr',2,'N', 2,',','.')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('EGP','\ufffd',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('EUR','\ufffd',2,'Y', 2,',','.')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('FJD','$',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('FKP','\ufffd',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('GBP','\ufffd',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('GGP','\ufffd',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('GHC','\ufffd',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('GIP','\ufffd',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('GTQ','Q',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('GYD','$',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('HKD','$',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('HNL','L',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('HRK','kn',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('HUF','Ft',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('IDR','Rp',0,'Y', 0,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('IMP','\ufffd',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('INR','Rs',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('ISK','kr',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('JEP','\ufffd',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('JMD','J$',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('JPY','\ufffd',0,'Y', 0,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('KGS','\u043B\u0432',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('KPW','W',0,'N', 0,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('KRW','W',0,'Y', 0,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('KYD','$',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('KZT','\u043B\u0432',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('LBP','\ufffd',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('LKR','Rs',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('LRD','$',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('LTL','Lt',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('LVL','Ls',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('MUR','Rs',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('MXN','$',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('MYR','RM',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('MZN','MT',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('NAD','$',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('NIO','C$',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('NOK','kr',2,'Y', 2,',','.')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('NPR','Rs',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('NZD','$',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('PAB','B/.',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('PEN','S/.',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('PHP','Php',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('PKR','Rs',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('PLN','z\u0142',2,'Y', 2,',','\u00a0')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('PYG','Gs',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('RON','lei',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('RSD','\u0414\u0438\u043D.',2,'Y', 2,',','\u00a0')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('RUB','\u0440.',2,'Y', 2,',','\u00a0')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('SBD','$',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('SCR','Rs',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('SEK','kr',2,'Y', 2,',','.')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('SGD','$',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('SHP','\ufffd',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('SOS','S',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('SRD','$',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('SVC','$',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('SYP','\ufffd',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('THB','\u0e3f',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('TRL','\ufffd',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('TRY','TL',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('TTD','TT$',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('TVD','$',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('TWD','NT$',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('USD','$',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('UYU','$U',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('UZS','\u043B\u0432',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('VEF','Bs',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('XCD','$',0,'N', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('ZAR','R',0,'Y', 2,'.',',')");
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('ZWD','Z$',0,'Y', 2,'.',',')");
				
				// pre-populate currency symbols
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('ALL','Lek','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('ANG','\u0192','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('ARS','$','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('AUD','$','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('AWG','\u0192','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('AZN','\u043C\u0430\u043D','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('BAM','KM','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('BBD','$','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('BGN','\u043B\u0432','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('BMD','$','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('BND','$','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('BOB','Bs','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('BRL','R$','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('BSD','$','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('BWP','P','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('BYR','p.','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('BZD','BZ$','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('CAD','$','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('CLP','$','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('CNY','\u5143','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('COP','$','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('CRC','\ufffd','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('CZK','K\u010d','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('DKK','kr','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('DOP','RD$','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('EEK','kr','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('EGP','\ufffd','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('EUR','\ufffd','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('FJD','$','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('FKP','\ufffd','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('GBP','\ufffd','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('GGP','\ufffd','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('GHC','\ufffd','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('GIP','\ufffd','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('GTQ','Q','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('GYD','$','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('HKD','$','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('HNL','L','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('HRK','kn','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('HUF','Ft','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('IDR','Rp','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('IMP','\ufffd','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('INR','Rs','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('ISK','kr','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('JEP','\ufffd','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('JMD','J$','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('JPY','\ufffd','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('KGS','\u043B\u0432','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('KPW','W','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('KRW','W','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('KYD','$','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('KZT','\u043B\u0432','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('LBP','\ufffd','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('LKR','Rs','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('LRD','$','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('LTL','Lt','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('LVL','Ls','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('MUR','Rs','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('MXN','$','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('MYR','RM','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('MZN','MT','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('NAD','$','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('NIO','C$','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('NOK','kr','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('NPR','Rs','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('NZD','$','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('PAB','B/.','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('PEN','S/.','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('PKR','Rs','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('PLN','z\u0142','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('PYG','Gs','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('RON','lei','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('RSD','\u0414\u0438\u043D.','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('RUB','\u0440\u0443\u0431','N')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('RUB','\u0440.','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('SBD','$','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('SCR','Rs','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('SEK','kr','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('SGD','$','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('SGD','S$','N')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('SHP','\ufffd','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('SOS','S','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('SRD','$','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('SVC','$','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('SYP','\ufffd','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('THB','\u0e3f','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('TRL','\ufffd','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('TRY','TL','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('TTD','TT$','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('TVD','$','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('TWD','NT$','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('USD','$','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('USD','US$','N')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('UYU','$U','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('UZS','\u043B\u0432','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('VEF','Bs','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('XCD','$','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('ZAR','R','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('ZWD','Z$','Y')");
				
				// modify user_settings
				db.execSQL("ALTER TABLE user_settings ADD COLUMN currency_code text");
				db.execSQL("ALTER TABLE user_settings ADD COLUMN bills_reminder_currency text");
				// This finds the code for the stored symbol among currencies with is_default 'Y'.
				// A scalar subquery gives NULL when no row matches and the first match when
				// several do, as happens for symbols shared by more than one 'Y' currency.
				db.execSQL("UPDATE user_settings SET currency_code = "
						+ "(SELECT currency_code FROM currency "
						+ "WHERE currency_symbol = user_settings.currency_symbol "
						+ "AND is_default = 'Y')");
				db.execSQL("UPDATE user_settings SET bills_reminder_currency = "
						+ "(SELECT currency_code FROM currency "
						+ "WHERE currency_symbol = user_settings.currency_symbol "
						+ "AND is_default = 'Y')");
	
				// overwrite both currencies with the device's local currency code
				String languageCode = Common.getLocalCurrencyCode();
				// This runs after the symbol lookups, so every row ends up with the local code
				// whatever those lookups found.
				db.execSQL("UPDATE user_settings SET currency_code = '" + languageCode + "'");
				db.execSQL("UPDATE user_settings SET bills_reminder_currency = '" + languageCode + "'");
	
				// modify account
				db.execSQL("ALTER TABLE account ADD COLUMN currency text");
				// This must follow the overwrite above so that accounts take the local code. With
				// no WHERE, the subquery reads the first user_settings row and gives NULL if the
				// table is empty.
				db.execSQL("UPDATE account SET currency  = (SELECT currency_code FROM user_settings)");
	
				// modify budget
				db.execSQL("ALTER TABLE budget ADD COLUMN currency text");
				// Only budgets with account_id 0 get a currency. Budgets tied to an account,
				// including those copied in step 4 from accounts with a nonzero _id, keep NULL.
				db.execSQL("UPDATE budget SET currency  = (SELECT currency_code FROM user_settings) WHERE account_id = 0");
				break;
			case 7:
				// modify user_settings
				db.execSQL("ALTER TABLE user_settings ADD COLUMN default_reporting_period integer");
				db.execSQL("ALTER TABLE user_settings ADD COLUMN default_reporting_chart_period integer");
	
				db.execSQL("UPDATE user_settings SET default_reporting_period = 0");
				db.execSQL("UPDATE user_settings SET default_reporting_chart_period = 7");
				break;
			case 8:
				// modify user_settings
				db.execSQL("ALTER TABLE user_settings ADD COLUMN autobackup_time text");
				db.execSQL("ALTER TABLE user_settings ADD COLUMN autobackup_enabled text");
					
				// The time is stored as text in H:MM form, with no leading zero on the hour.
				db.execSQL("UPDATE user_settings SET autobackup_time = '3:45'");
				db.execSQL("UPDATE user_settings SET autobackup_enabled = 'Yes'");
				break;				
			case 9:                     
				// settings
				db.execSQL("create table system_settings (_id integer primary key autoincrement, version text null);");
				// This seeds the single system_settings row, with an empty version string.
				db.execSQL("INSERT INTO system_settings(version) VALUES('')");
				break;
			case 10:
				// Transactions whose status equals the cleared string get the uncleared string.
				// Both strings come from the language active at upgrade time, so statuses stored
				// in another language are not touched.
				db.execSQL("UPDATE tran SET status = '" + mCtx.getString(R.string.transaction_status_uncleared) + "' WHERE status = '" + mCtx.getString(R.string.transaction_status_cleared) + "'");
				break;
			case 11:
				// modify user_settings
				db.execSQL("ALTER TABLE user_settings ADD COLUMN account_balance_display integer");
				// Existing rows get 1 so the new column is never NULL for users who upgrade.
				db.execSQL("UPDATE user_settings SET account_balance_display = 1");
				break;
			case 12:
				// new currency MDL Moldovan leu
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('MDL','lei',2,'Y', 2,'.',',')");
				// pre-populate currency symbols
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('MDL','lei','Y')");

				// reminders - payment date
				db.execSQL("ALTER TABLE reminder ADD COLUMN payment_date integer");
				break;
			case 13:
				// This step changes no table. It only calls Archive.makeDataFolders, which still
				// counts as version 13 for the guards in onUpgrade.
				Archive.makeDataFolders();
				break;
			case 14:
				db.execSQL("ALTER TABLE user_settings ADD COLUMN forward_period integer");
				db.execSQL("ALTER TABLE user_settings ADD COLUMN forward_period_bills integer");
	
				db.execSQL("UPDATE user_settings SET forward_period = 0");
				db.execSQL("UPDATE user_settings SET forward_period_bills = 30");
				break;
			case 15:
				db.execSQL("ALTER TABLE tran ADD COLUMN photo_id text null");
				// Existing transactions get an empty photo_id rather than NULL. The folder call
				// comes after the column is added.
				db.execSQL("UPDATE tran SET photo_id = ''");
				PhotoMgr.createFolders();
				break;
			case 16:
				// new currency XOF CFA Franc BCEAO
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('XOF','CFA',2,'Y', 2,',','.')");
				// new currency XAF CFA Franc BEAC
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('XAF','CFA',2,'Y', 2,',','.')");
				// new currency XAG Silver (ounce)
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('XAG','oz',2,'Y', 2,'.',',')");
				// new currency XAU Gold (ounce)
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('XAU','oz',2,'Y', 2,'.',',')");
				// new currency XPD Palladium (ounce)
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('XPD','oz',2,'Y', 2,'.',',')");
				// new currency XPT Platinum (ounce)
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('XPT','oz',2,'Y', 2,'.',',')");
				
				// pre-populate currency symbols
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('XOF','CFA','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('XAF','CFA','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('XAG','oz','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('XAU','oz','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('XPD','oz','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('XPT','oz','Y')");
				break;
			case 17:
				// categories - parent
				db.execSQL("ALTER TABLE category ADD COLUMN parent_id integer");
				// Existing categories all start with parent_id 0. Later code can then compare
				// against 0 instead of testing for NULL.
				db.execSQL("UPDATE category SET parent_id = 0");
				// new currency VND Vietnamese Dong
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('VND','₫',2,'Y', 0,'.',',')");
				// pre-populate currency symbols	
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('VND','₫','Y')");
				break;
			case 18:
				// remove transactions without a category that have no reminder, and their repeats
				db.execSQL("DELETE FROM repeat WHERE _id IN (SELECT repeat_id FROM tran WHERE category_id = 0 AND _id NOT IN (SELECT tran_id FROM reminder))");
				db.execSQL("DELETE FROM tran WHERE category_id = 0 AND _id NOT IN (SELECT tran_id FROM reminder)");
				break;
			case 19:
				// reminder transactions without a category get 'Others'; reminders without a transaction are removed
				db.execSQL("UPDATE tran SET category_id = (SELECT _id FROM category WHERE name = 'Others') WHERE category_id = 0 AND _id IN (SELECT tran_id FROM reminder)");
				// This removes reminders left pointing at transactions deleted in step 18 or
				// earlier.
				db.execSQL("DELETE FROM reminder WHERE tran_id NOT IN (SELECT _id FROM tran)");
				break;
			case 20:
				// auto-delete of old backups
				db.execSQL("ALTER TABLE user_settings ADD COLUMN auto_delete_backup_days integer");
				db.execSQL("ALTER TABLE user_settings ADD COLUMN auto_delete_backup_enabled text");
				// Automatic deletion starts switched off, with a 30-day setting ready for when it
				// is turned on.
				db.execSQL("UPDATE user_settings SET auto_delete_backup_days = 30");
				db.execSQL("UPDATE user_settings SET auto_delete_backup_enabled = 'No'");
				// This also sets autobackup_enabled back to 'Yes' on every row, whatever value it
				// held before.
				db.execSQL("UPDATE user_settings SET autobackup_enabled = 'Yes'");
				break;
			case 21:
				// account position
				db.execSQL("ALTER TABLE account ADD COLUMN position integer");
				// Right after ADD COLUMN every position is NULL, so each account takes its own
				// _id. That keeps the existing id order as the starting order: accounts 1, 4 and 7
				// get positions 1, 4 and 7.
				db.execSQL("UPDATE account SET position = _id WHERE position IS NULL");
				break;
			case 22:
				// new currency AED United Arab Emirates Dirham
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('AED','Dh',2,'Y', 2,'.',',')");
				// new currency ILS Israeli New Sheqel
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('ILS','NIS',0,'Y', 2,'.',',')");
				// new currency QAR Qatari Rial
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('QAR','QR',0,'Y', 2,'.',',')");
				// new currency SAR Saudi Riyal
				db.execSQL("INSERT INTO currency(currency_code, currency_symbol,placement,is_default,decimal_places,decimal_separator,group_separator) VALUES('SAR','SR',0,'Y', 2,'.',',')");
				
				// pre-populate currency symbols
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('AED','Dh','Y')");
				// ILS gets only an 'N' symbol row, so unlike the other codes added in this step it
				// has no 'Y' symbol row.
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('ILS','NIS','N')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('QAR','QR','Y')");
				db.execSQL("INSERT INTO currency_symbol(currency_code, currency_symbol, is_default) VALUES('SAR','SR','Y')");
				break;
			case 23:
				// skins
				db.execSQL("create table skin (_id integer primary key autoincrement, "
						+ "name text null, "
						+ "header_bg_start text null, "
						+ "header_bg_end text null, "
						+ "h1_left text null, "
						+ "h1_right text null, "
						+ "h2_left text null, "
						+ "h2_right text null, "
						+ "divider_background text null, "
						+ "divider_text text null, "
						+ "summary_background text null, "
						+ "summary_text text null, "
						+ "button_background text null);");
				//projects
				db.execSQL("create table project (_id integer primary key autoincrement, "
						+ "name text not null, "
						+ "description text null);");
				// transactions - split enabled
				db.execSQL("ALTER TABLE tran ADD COLUMN split_id integer null");
				// 0 marks a transaction that is not part of a split. Step 24 treats a nonzero
				// split_id as the _id of another tran row.
				db.execSQL("UPDATE tran SET split_id = 0");
				
				// transactions - transfer account
				db.execSQL("ALTER TABLE tran ADD COLUMN transfer_account_id integer null");
				db.execSQL("UPDATE tran SET transfer_account_id = 0");

				// accounts - status and exclude from total
				db.execSQL("ALTER TABLE account ADD COLUMN default_tran_status text null");
				// This stores the English literal 'Uncleared', not the localized string that step
				// 10 uses.
				db.execSQL("UPDATE account SET default_tran_status = 'Uncleared'");
				db.execSQL("ALTER TABLE account ADD COLUMN exclude_from_total text null");
				db.execSQL("UPDATE account SET exclude_from_total = 'No'");

				// category_tag - amounts and transfer account
				db.execSQL("ALTER TABLE category_tag ADD COLUMN amount numeric null");
				db.execSQL("UPDATE category_tag SET amount = 0");
				db.execSQL("ALTER TABLE category_tag ADD COLUMN last_amount numeric null");
				db.execSQL("UPDATE category_tag SET last_amount = 0");
				// This column is declared numeric here, while tran.transfer_account_id is integer.
				// Both start at 0.
				db.execSQL("ALTER TABLE category_tag ADD COLUMN transfer_account_id numeric null");
				db.execSQL("UPDATE category_tag SET transfer_account_id = 0");
							
				QIF.makeDataFolders();

				// These six built-in skins store every colour as a '#rrggbb' text string.
				db.execSQL("insert into skin(name, header_bg_start, header_bg_end, h1_left, h1_right, h2_left, h2_right, divider_background, divider_text, summary_background, summary_text, button_background) "
					+ "values('Expense','#000000','#0f1007','#ffffff','#ffffff', '#ffffff','#ffffff','#da5449','#ffffff','#f28775','#000000','#643d42')");	
				
				db.execSQL("insert into skin(name, header_bg_start, header_bg_end, h1_left, h1_right, h2_left, h2_right, divider_background, divider_text, summary_background, summary_text, button_background) "
					+ "values('Income','#000000','#0f1007','#d8e282','#d8e282', '#eef1dd','#99ff00','#c5cf00','#2c3134','#f5f6ca','#2c3134','#c5cf00')");	
				db.execSQL("insert into skin(name, header_bg_start, header_bg_end, h1_left, h1_right, h2_left, h2_right, divider_background, divider_text, summary_background, summary_text, button_background) "
					+ "values('Mova','#000000','#0f1007','#ffcc38','#ffcc38', '#ffffff', '#ffffff','#c7c7ad','#333333','#f2f2d3','#333333','#76766a')");	
				db.execSQL("insert into skin(name, header_bg_start, header_bg_end, h1_left, h1_right, h2_left, h2_right, divider_background, divider_text, summary_background, summary_text, button_background) "
					+ "values('Bullion','#000000','#0f1007','#f8951e','#f8951e', '#b6ada4', '#b6ada4','#f8951e','#1b1610','#fff2df','#2c231a','#c8c8ad')");	
				db.execSQL("insert into skin(name, header_bg_start, header_bg_end, h1_left, h1_right, h2_left, h2_right, divider_background, divider_text, summary_background, summary_text, button_background) "
					+ "values('EasyMoney','#000000','#0f1007','#d8e282','#d8e282', '#ffffff', '#ffffff' ,'#232410','#d8e282','#eef1dd','#4e5240','#cccc99')");	
				db.execSQL("insert into skin(name, header_bg_start, header_bg_end, h1_left, h1_right, h2_left, h2_right, divider_background, divider_text, summary_background, summary_text, button_background) "
					+ "values('Budget','#000000','#0f1007','#ff9c0b','#ff9c0b', '#ffffff', '#ffffff','#ff9c0b','#212121','#fff2df','#2c231a','#666666')");		
				break;	
			case 24:
				// remove split records whose parent transaction no longer exists
				db.execSQL("DELETE FROM tran WHERE split_id IS NOT NULL AND split_id <> 0 AND split_id NOT IN (SELECT _id FROM tran)");
				break;			
			case 25:
				// user settings - sound fx on off
				db.execSQL("ALTER TABLE user_settings ADD COLUMN sound_fx_enabled text");
				// Existing users start with sound effects on.
				db.execSQL("UPDATE user_settings SET sound_fx_enabled = 'Yes'");
				break;					
			default:
				break;				
			}
        }
        
        /**
         * Each guard compares only against oldVersion, so every step above it runs, up to 25,
         * whatever newVersion says. For example, an old version of 21 runs steps 22, 23, 24 and 25
         * in that order. The order matters because later steps change tables and columns made by
         * earlier ones: step 6 adds a column to the budget table created in step 4, step 19 relies
         * on the rows step 18 kept, and step 24 reads the split_id column added in step 23.
         * SQLiteOpenHelper calls this inside a transaction, so a failing SQL statement rolls back
         * the database changes of every step. That rollback covers only the database, not the work
         * done by the calls in steps 13, 15 and 23.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	// apply every step newer than the old version, in order
			if (oldVersion < 2)
			{
				upgradeDb(db, 2);
			}	
			if (oldVersion < 3)
			{
				upgradeDb(db, 3);
			}
			if (oldVersion < 4)
			{
				upgradeDb(db, 4);
			}
			if (oldVersion < 5)
			{
				upgradeDb(db, 5);
			}
			if (oldVersion < 6)
			{
				upgradeDb(db, 6);
			}
			if (oldVersion < 7)
			{
				upgradeDb(db, 7);
			}
			if (oldVersion < 8)
			{
				upgradeDb(db, 8);
			}		
			if (oldVersion < 9)
			{
				upgradeDb(db, 9);
			}
			if (oldVersion < 10)
			{
				upgradeDb(db, 10);
			}
			if (oldVersion < 11)
			{
				upgradeDb(db, 11);
			}
			if (oldVersion < 12)
			{
				upgradeDb(db, 12);
			}
			if (oldVersion < 13)
			{
				upgradeDb(db, 13);
			}	
			if (oldVersion < 14)
			{
				upgradeDb(db, 14);
			}
			if (oldVersion < 15)
			{
				upgradeDb(db, 15);
			}
			if (oldVersion < 16)
			{
				upgradeDb(db, 16);
			}			
			if (oldVersion < 17)
			{
				upgradeDb(db, 17);
			}
			if (oldVersion < 18)
			{
				upgradeDb(db, 18);
			}
			if (oldVersion < 19)
			{
				upgradeDb(db, 19);
			}			
			if (oldVersion < 20)
			{
				upgradeDb(db, 20);
			}
			if (oldVersion < 21)
			{
				upgradeDb(db, 21);
			}
			if (oldVersion < 22)
			{
				upgradeDb(db, 22);
			}
			if (oldVersion < 23)
			{
				upgradeDb(db, 23);
			}
			if (oldVersion < 24)
			{
				upgradeDb(db, 24);
			} 				
			// A new version needs both a case in upgradeDb and a guard here. Without the guard its
			// case never runs, because newVersion is not consulted.
			if (oldVersion < 25)
			{
				upgradeDb(db, 25);
			}								
        }     
        
    }    	
}
