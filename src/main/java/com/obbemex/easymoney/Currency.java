package com.obbemex.easymoney;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

/**
 * This class represents a Currency.
 *
 */
public class Currency {

	/** The Constant KEY_ID. */
	public static final String KEY_ID = "_id";

	/** The Constant KEY_CURRENCY_CODE. */
	public static final String KEY_CURRENCY_CODE = "currency_code";

	/** The Constant KEY_CURRENCY_SYMBOL. */
	public static final String KEY_CURRENCY_SYMBOL = "currency_symbol";

	/** The Constant KEY_PLACEMENT. */
	public static final String KEY_PLACEMENT = "placement";

	/** The Constant PLACEMENT_BEFORE_AMOUNT_AFTER_SIGN. */
	public static final long PLACEMENT_BEFORE_AMOUNT_AFTER_SIGN = 0;

	/** The Constant PLACEMENT_BEFORE_AMOUNT_BEFORE_SIGN. */
	public static final long PLACEMENT_BEFORE_AMOUNT_BEFORE_SIGN = 1;

	/** The Constant PLACEMENT_AFTER_AMOUNT_WITH_SPACING. */
	public static final long PLACEMENT_AFTER_AMOUNT_WITH_SPACING = 2;

	/** The Constant PLACEMENT_AFTER_AMOUNT_NO_SPACING. */
	public static final long PLACEMENT_AFTER_AMOUNT_NO_SPACING = 3;

	/** The Constant KEY_DECIMAL_PLACES. */
	public static final String KEY_DECIMAL_PLACES = "decimal_places";

	/** The Constant KEY_DECIMAL_SEPARATOR. */
	public static final String KEY_DECIMAL_SEPARATOR = "decimal_separator";

	/** The Constant KEY_GROUP_SEPARATOR. */
	public static final String KEY_GROUP_SEPARATOR = "group_separator";

	/** The Constant TABLE_NAME. */
	public static final String TABLE_NAME = "currency";

	/** The id. */
	protected long id;

	/** The currency code. */
	protected String currencyCode;

	/** The currency symbol. */
	protected String currencySymbol;

	/** The placement. */
	protected long placement;

	/** The decimal places. */
	protected long decimalPlaces;

	/** The decimal separator. */
	protected String decimalSeparator;

	/** The group separator. */
	protected String groupSeparator;

	/**
	 * Returns the id.
	 * 
	 * @return the id
	 */
	public long getId() {
		return id;
	}

	/**
	 * Sets the id.
	 * 
	 * @param id
	 *            the new id
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Returns the currency code.
	 * 
	 * @return the currency code
	 */
	public String getCurrencyCode() {
		return currencyCode;
	}

	/**
	 * Sets the currency code.
	 * 
	 * @param currencyCode
	 *            the new currency code
	 */
	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	/**
	 * Returns the currency symbol.
	 * 
	 * @return the currency symbol
	 */
	public String getCurrencySymbol() {
		return currencySymbol;
	}

	/**
	 * Sets the currency symbol.
	 * 
	 * @param currencySymbol
	 *            the new currency symbol
	 */
	public void setCurrencySymbol(String currencySymbol) {
		this.currencySymbol = currencySymbol;
	}

	/**
	 * Returns the placement.
	 * 
	 * @return the placement
	 */
	public long getPlacement() {
		return placement;
	}

	/**
	 * Sets the placement.
	 * 
	 * @param placement
	 *            the new placement
	 */
	public void setPlacement(long placement) {
		this.placement = placement;
	}

	/**
	 * Returns the decimal places.
	 * 
	 * @return the decimal places
	 */
	public long getDecimalPlaces() {
		return decimalPlaces;
	}

	/**
	 * Sets the decimal places.
	 * 
	 * @param decimalPlaces
	 *            the new decimal places
	 */
	public void setDecimalPlaces(long decimalPlaces) {
		this.decimalPlaces = decimalPlaces;
	}

	/**
	 * Returns the decimal separator.
	 * 
	 * @return the decimal separator
	 */
	public String getDecimalSeparator() {
		return decimalSeparator;
	}

	/**
	 * Sets the decimal separator.
	 * 
	 * @param decimalSeparator
	 *            the new decimal separator
	 */
	public void setDecimalSeparator(String decimalSeparator) {
		this.decimalSeparator = decimalSeparator;
	}

	/**
	 * Returns the group separator.
	 * 
	 * @return the group separator
	 */
	public String getGroupSeparator() {
		return groupSeparator;
	}

	/**
	 * Sets the group separator.
	 * 
	 * @param groupSeparator
	 *            the new group separator
	 */
	public void setGroupSeparator(String groupSeparator) {
		this.groupSeparator = groupSeparator;
	}

	/**
	 * Load the currency data.
	 * 
	 * @param curCurrency
	 *            the cur currency
	 */
	public void load(Cursor curCurrency) {

		// Reads only the first row, and does not close the cursor. A null or empty cursor, or a
		// missing column, leaves the matching fields as they were.
		if (curCurrency != null && curCurrency.getCount() > 0) {

			curCurrency.moveToFirst();

			int index = curCurrency.getColumnIndex(Currency.KEY_ID);
			if (index != -1)
				setId(curCurrency.getLong(index));

			index = curCurrency.getColumnIndex(Currency.KEY_CURRENCY_CODE);
			if (index != -1)
				setCurrencyCode(curCurrency.getString(index));

			index = curCurrency.getColumnIndex(Currency.KEY_CURRENCY_SYMBOL);
			if (index != -1)
				setCurrencySymbol(curCurrency.getString(index));

			index = curCurrency.getColumnIndex(Currency.KEY_PLACEMENT);
			if (index != -1)
				setPlacement(curCurrency.getLong(index));

			index = curCurrency.getColumnIndex(Currency.KEY_DECIMAL_PLACES);
			if (index != -1)
				setDecimalPlaces(curCurrency.getLong(index));

			index = curCurrency.getColumnIndex(Currency.KEY_DECIMAL_SEPARATOR);
			if (index != -1)
				setDecimalSeparator(curCurrency.getString(index));

			index = curCurrency.getColumnIndex(Currency.KEY_GROUP_SEPARATOR);
			if (index != -1)
				setGroupSeparator(curCurrency.getString(index));
		}
	}

	/**
	 * Returns the symbols stored in DB for the given currency code, followed
	 * by the currency code itself.
	 * 
	 * @param mDbHelper
	 *            the m db helper
	 * @param currencyCode
	 *            the currency code
	 * @return the symbol list
	 */
	public static String[] getSymbolList(DbAdapter mDbHelper, String currencyCode) {

		// Each currency code may have several rows here, one per symbol.
		Cursor curSymbols = mDbHelper.mDb.rawQuery("SELECT " + KEY_CURRENCY_SYMBOL + " FROM currency_symbol WHERE " + KEY_CURRENCY_CODE + " = ?",
				new String[] { String.valueOf(currencyCode) });

		ArrayList<String> tempSymbols = new ArrayList<String>();

		if (curSymbols != null) {
			if (curSymbols.getCount() > 0) {
				// Walks every row until isLast(); the empty case is skipped so moveToFirst() is
				// only called on a non-empty result.
				curSymbols.moveToFirst();
				tempSymbols.add(curSymbols.getString(curSymbols.getColumnIndex(KEY_CURRENCY_SYMBOL)));

				while (!curSymbols.isLast()) {
					curSymbols.moveToNext();
					tempSymbols.add(curSymbols.getString(curSymbols.getColumnIndex(KEY_CURRENCY_SYMBOL)));
				}
			}

			curSymbols.close();
		}

		// One extra slot so the currency code itself is always the last choice. With no stored
		// symbols, the result is just the code.
		String[] symbols = new String[tempSymbols.size() + 1];
		int i;

		for (i = 0; i < symbols.length - 1; i++) {
			symbols[i] = tempSymbols.get(i);
		}

		symbols[symbols.length - 1] = currencyCode;

		return symbols;
	}

	/**
	 * Returns a list from DB.
	 * 
	 * @param mDbHelper
	 *            the m db helper
	 * @return the code list
	 */
	public static String[] getCodeList(DbAdapter mDbHelper) {

		// Codes come back in ascending order; an empty table yields a zero-length array.
		Cursor curCodes = mDbHelper.mDb.rawQuery("SELECT " + KEY_CURRENCY_CODE + " FROM currency ORDER BY " + KEY_CURRENCY_CODE + " ASC", null);

		ArrayList<String> tempSymbols = new ArrayList<String>();

		if (curCodes != null) {
			if (curCodes.getCount() > 0) {
				curCodes.moveToFirst();
				tempSymbols.add(curCodes.getString(curCodes.getColumnIndex(KEY_CURRENCY_CODE)));

				while (!curCodes.isLast()) {
					curCodes.moveToNext();
					tempSymbols.add(curCodes.getString(curCodes.getColumnIndex(KEY_CURRENCY_CODE)));
				}
			}

			curCodes.close();
		}

		String[] symbols = new String[tempSymbols.size()];
		int i;

		for (i = 0; i < symbols.length; i++) {
			symbols[i] = tempSymbols.get(i);
		}

		return symbols;
	}

	/**
	 * Method to get different possible placement combinations, given the ones
	 * set for the target currency.
	 * 
	 * @return the placement list
	 */
	public String[] getPlacementList() {
		// Entry i is formatted with the placement constant whose value is i, so a chosen position
		// in this list maps straight to a placement value.
		String[] placementList = new String[4];
		// A negative amount with grouping and more decimals than usual shows the sign, the group
		// separator, the decimal separator and the rounding in every sample.
		double sampleAmount = -1234.5678;

		// Separators are handled as in formatAmount: first character only, and an empty group
		// separator turns grouping off.
		placementList[0] = formatWithPlacement(PLACEMENT_BEFORE_AMOUNT_AFTER_SIGN,
				sampleAmount);

		placementList[1] = formatWithPlacement(PLACEMENT_BEFORE_AMOUNT_BEFORE_SIGN,
				sampleAmount);

		placementList[2] = formatWithPlacement(PLACEMENT_AFTER_AMOUNT_WITH_SPACING,
				sampleAmount);

		placementList[3] = formatWithPlacement(PLACEMENT_AFTER_AMOUNT_NO_SPACING,
				sampleAmount);

		return placementList;
	}

	private String formatWithPlacement(long samplePlacement, double amount) {
		long savedPlacement = placement;
		placement = samplePlacement;
		try {
			return formatAmount(amount);
		} finally {
			placement = savedPlacement;
		}
	}

	/**
	 * Format amount without symbol.
	 * 
	 * @param amount
	 *            the amount
	 * @return the string
	 */
	public String formatAmountWithoutSymbol(double amount) {

		DecimalFormat df = new DecimalFormat();
		DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();

		// The decimal separator must be non-empty; only its first character is used.
		dfs.setDecimalSeparator(getDecimalSeparator().charAt(0));

		// An empty group separator keeps the default grouping character, but the pattern below
		// then drops grouping, so no separator appears.
		if (!getGroupSeparator().equals(""))
			dfs.setGroupingSeparator(getGroupSeparator().charAt(0));

		dfs.setCurrencySymbol(getCurrencySymbol());

		df.setDecimalFormatSymbols(dfs);

		String pattern;

		// "##0" still prints at least one integer digit, so 0.5 with no decimal places gives "0"
		// or "1" after rounding, never an empty string.
		if (!getGroupSeparator().equals(""))
			pattern = "#,##0";
		else
			pattern = "##0";

		if (getDecimalPlaces() > 0) {

			pattern += ".";

			for (int i = 0; i < getDecimalPlaces(); i++) {
				pattern += "0";
			}
		}

		df.applyPattern(pattern);

		String sign = "";

		// The sign is kept apart to match the layout used by formatAmount, although no symbol is
		// added here.
		if (amount < 0) {
			sign = "-";
			amount *= -1;
		}

		String formatted = df.format(amount);

		return sign + formatted;
	}

	/**
	 * Formats a given amount, given the instantiated currency.
	 * 
	 * @param amount
	 *            the amount to be formatted
	 * @return String Formatted amount
	 */
	public String formatAmount(double amount) {

		DecimalFormat df = new DecimalFormat();
		DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();

		// Separator handling matches formatAmountWithoutSymbol: first character only, and an empty
		// group separator turns grouping off.
		dfs.setDecimalSeparator(getDecimalSeparator().charAt(0));

		if (!getGroupSeparator().equals(""))
			dfs.setGroupingSeparator(getGroupSeparator().charAt(0));

		dfs.setCurrencySymbol(getCurrencySymbol());

		df.setDecimalFormatSymbols(dfs);

		String pattern;

		if (!getGroupSeparator().equals(""))
			pattern = "#,##0";
		else
			pattern = "##0";

		if (getDecimalPlaces() > 0) {

			pattern += ".";

			for (int i = 0; i < getDecimalPlaces(); i++) {
				pattern += "0";
			}
		}

		df.applyPattern(pattern);

		String sign = "";

		if (amount < 0) {
			sign = "-";
			amount *= -1;
		}

		// Math.abs turns a negative zero (-1 * 0.0) into 0, which the format would print as "-0".
		String formatted = df.format(Math.abs(amount));

		// With symbol "$", 2 places, '.' and ',', the value -1234.5678 gives "-$1,234.57", "$
		// -1,234.57", "-1,234.57 $" and "-1,234.57$" for placements 0 to 3.
		if (getPlacement() == PLACEMENT_BEFORE_AMOUNT_AFTER_SIGN) {
			return sign + getCurrencySymbol() + formatted;
		} else if (getPlacement() == PLACEMENT_BEFORE_AMOUNT_BEFORE_SIGN) {
			return getCurrencySymbol() + " " + sign + formatted;
		} else if (getPlacement() == PLACEMENT_AFTER_AMOUNT_WITH_SPACING) {
			return sign + formatted + " " + getCurrencySymbol();
		} else if (getPlacement() == PLACEMENT_AFTER_AMOUNT_NO_SPACING) {
			return sign + formatted + getCurrencySymbol();
		} else {
			return sign + getCurrencySymbol() + formatted;
		}
	}

	/**
	 * Formats a given amount, given the instantiated currency, with no decimal
	 * places.
	 * 
	 * @param amount
	 *            the amount to be formatted
	 * @return String Formatted amount
	 */
	public String formatAmountShort(double amount) {

		return formatAmountShort(amount, true);
	}

	/**
	 * Format amount short, with no decimal places. Spacing between symbol and
	 * amount is a non-breaking space.
	 * 
	 * @param amount
	 *            the amount
	 * @param withSymbol
	 *            the with symbol
	 * @return the string
	 */
	public String formatAmountShort(double amount, boolean withSymbol) {

		DecimalFormat df = new DecimalFormat();
		DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();

		dfs.setDecimalSeparator(getDecimalSeparator().charAt(0));

		if (!getGroupSeparator().equals(""))
			dfs.setGroupingSeparator(getGroupSeparator().charAt(0));

		dfs.setCurrencySymbol(getCurrencySymbol());

		df.setDecimalFormatSymbols(dfs);

		String pattern;

		if (!getGroupSeparator().equals(""))
			pattern = "#,##0";
		else
			pattern = "##0";

		// No decimal part is added to the pattern, so the amount is rounded to a whole number
		// whatever decimalPlaces is.
		df.applyPattern(pattern);

		String sign = "";

		if (amount < 0) {
			sign = "-";
			amount *= -1;
		}

		String formatted = df.format(amount);

		if (withSymbol) {
			if (getPlacement() == PLACEMENT_BEFORE_AMOUNT_AFTER_SIGN) {
				return sign + getCurrencySymbol() + formatted;
			} else if (getPlacement() == PLACEMENT_BEFORE_AMOUNT_BEFORE_SIGN) {
				// A non-breaking space keeps the symbol and the number on one line when text
				// wraps.
				return getCurrencySymbol() + "\u00a0" + sign + formatted;
			} else if (getPlacement() == PLACEMENT_AFTER_AMOUNT_WITH_SPACING) {
				return sign + formatted + "\u00a0" + getCurrencySymbol();
			} else if (getPlacement() == PLACEMENT_AFTER_AMOUNT_NO_SPACING) {
				return sign + formatted + getCurrencySymbol();
			} else {
				return sign + getCurrencySymbol() + formatted;
			}
		} else {
			return sign + formatted;
		}
	}

	/**
	 * Format amount short without symbol.
	 * 
	 * @param amount
	 *            the amount
	 * @return the string
	 */
	public String formatAmountShortWithoutSymbol(double amount) {

		return formatAmountShort(amount, false);
	}

	/**
	 * Save data to DB.
	 * 
	 * @param mDbHelper
	 *            the m db helper
	 * @return true, if saved
	 */
	public boolean save(DbAdapter mDbHelper) {

		boolean saved = false;

		ContentValues values = new ContentValues();

		// The id is written into the values as well as used in the WHERE clause, so the row keeps
		// the same key.
		values.put(KEY_ID, getId());
		values.put(KEY_CURRENCY_CODE, getCurrencyCode());
		values.put(KEY_CURRENCY_SYMBOL, getCurrencySymbol());
		values.put(KEY_PLACEMENT, getPlacement());
		values.put(KEY_DECIMAL_PLACES, getDecimalPlaces());
		values.put(KEY_DECIMAL_SEPARATOR, String.valueOf(getDecimalSeparator()));
		values.put(KEY_GROUP_SEPARATOR, String.valueOf(getGroupSeparator()));

		mDbHelper.mDb.beginTransaction();

		try {
			// Only updates an existing row with this id; nothing is inserted. It returns false
			// when no row matched.
			saved = mDbHelper.mDb.update(Currency.TABLE_NAME, values, Currency.KEY_ID + "=" + getId(), null) > 0;

			// Reached only if update() did not throw. Otherwise endTransaction() runs without this
			// mark, and the change is rolled back.
			mDbHelper.mDb.setTransactionSuccessful();
		} catch (SQLException sqle) {
			// The finally block still ends the transaction before this value is returned.
			return false;
		} finally {
			mDbHelper.mDb.endTransaction();
		}

		return saved;
	}
}
