/*
 * Shows a monthly income chart and its labels for one account, or for all accounts in a currency,
 * optionally narrowed to one category. onCreate reads the category filter from saved state or
 * intent extras and records the screen size. onResume calls fillData each time, which first
 * refreshes the labels and currency in loadAccountInfo and then replaces the chart view. The menu
 * and list clicks open TranList with the same account, category, dates, period and currency the
 * chart uses, or open the report's dialogs.
 */
package com.obbemex.easymoney;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class MonthlyIncomeReport extends Report {

	protected static final int VIEW_TRANSACTIONS_ID = Menu.FIRST;
	protected static final int PERIOD_ID = Menu.FIRST+1;
	protected static final int CHARTS_ID = Menu.FIRST+2;
	protected static final int ACCOUNTS_ID = Menu.FIRST+3;
	protected static final int MORE_REPORTS_ID = Menu.FIRST+4;
	protected static final int FILTER_BY_CATEGORY_ID = Menu.FIRST+5;
	protected static final int SELECT_ACCOUNT_ID = Menu.FIRST+6;

	protected TextView mTotalText;
	protected TextView mReportingPeriod;
	protected TextView mAccountNameText;
	protected LinearLayout mChart;

	/**
	 * Static, so these values are shared by every instance of this class rather than held per
	 * screen.
	 */
	protected static double mMaxAmount = 0.0;
	protected static double mTotalAmount = 0.0;

	/**
	 * Static like the amounts above; onCreate overwrites them with the current display's pixel
	 * size each time an instance is created.
	 */
	protected static float mScreenWidth = 0.0f;
	protected static float mScreenHeight = 0.0f;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so the name is already set when the base class's onCreate
		// runs; the category key below is also built from it.
		IntentName = "MonthlyIncomeReport";
		super.onCreate(savedInstanceState);

		mCategoryId = (savedInstanceState != null) ? savedInstanceState.getLong(Common.getIntentName(IntentName, "category_id")) : null;
		if (mCategoryId == null) {
			Bundle extras = getIntent().getExtras();
			// With no saved state and no extras, the filter falls back to 0, which loadAccountInfo
			// treats as all categories.
			mCategoryId = (extras != null) ? extras.getLong(Common.getIntentName(IntentName, "category_id")) : 0l;
		}

		setContentView(R.layout.balance_report);

		mAccountNameText = (TextView) findViewById(R.id.account_name);
		mTotalText = (TextView) findViewById(R.id.total_label);
		mReportingPeriod = (TextView) findViewById(R.id.period_value);

		// The pixel size read here is passed to the chart constructor in fillData.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mScreenWidth = dm.widthPixels;
		mScreenHeight = dm.heightPixels;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The fourth argument is the display order, so the items appear in the order they are
		// added here, 0 to 5.
		menu.add(0, PERIOD_ID, 0, getString(R.string.change_period)).setIcon(R.drawable.ic_menu_today);
		menu.add(0, SELECT_ACCOUNT_ID, 1, getString(R.string.select_account)).setIcon(R.drawable.ic_accounts);
		menu.add(0, FILTER_BY_CATEGORY_ID, 2, getString(R.string.filter_by_category)).setIcon(R.drawable.ic_view_statistics);
		menu.add(0, VIEW_TRANSACTIONS_ID, 3, getString(R.string.view_transactions)).setIcon(R.drawable.ic_view_transactions);
		menu.add(0, ACCOUNTS_ID, 4, getString(R.string.accounts_overview)).setIcon(R.drawable.ic_home);
		menu.add(0, MORE_REPORTS_ID, 5, getString(R.string.more_reports)).setIcon(R.drawable.ic_view_reports);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean retValue = true;

		switch (item.getItemId()) {
		case VIEW_TRANSACTIONS_ID:
			viewTransactions();
			break;
		case PERIOD_ID:
			showDialog(PERIOD_DIALOG_ID);
			break;
		case MORE_REPORTS_ID:
			// The more reports item opens the charts dialog, not another activity.
			showDialog(CHARTS_DIALOG_ID);
			break;
		case FILTER_BY_CATEGORY_ID:
			showDialog(CATEGORY_DIALOG_ID);
			break;
		case SELECT_ACCOUNT_ID:
			showDialog(ACCOUNTS_DIALOG_ID);
			break;
		case ACCOUNTS_ID:
			listAccounts();
			break;
		default:
			// Any other item id is passed to the base class, and its result is returned.
			retValue = super.onMenuItemSelected(featureId, item);
			break;
		}
		return retValue;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Intent i = new Intent(this, TranList.class);
		i.putExtra(Common.getIntentName("TranList", "account_id"), mRowId);
		// The clicked row's id is passed as the category filter, together with the report's
		// current account, dates, period and currency.
		i.putExtra(Common.getIntentName("TranList", "category_id"), id);
		i.putExtra(Common.getIntentName("TranList", "start_date"), startDate);
		i.putExtra(Common.getIntentName("TranList", "end_date"), endDate);
		i.putExtra(Common.getIntentName("TranList", "period"), selectedPeriod);
		i.putExtra(Common.getIntentName("TranList", "currency_code"), mCurrencyCode);
		startActivity(i);
	}

	@Override
	protected void fillData() {
		// Runs first because it may replace mCurrencyCode from the account row, and the chart
		// below is built with that code.
		loadAccountInfo();

		// A new chart is built on every fill, using "Income" as its first argument and the current
		// account, dates, category and currency.
		View bChart = new MonthlyExpenseChart("Income", this, mScreenWidth, mScreenHeight, mRowId, startDate, endDate, mCategoryId, mCurrencyCode);
		bChart.setPadding(10, 5, 10, 5);
		mChart = (LinearLayout) findViewById(R.id.chart);
		// Clearing the container first keeps repeated onResume calls from stacking one chart on
		// top of another.
		mChart.removeAllViews();
		mChart.addView(bChart);
	}

	/**
	 * View transactions currently displayed
	 */
	private void viewTransactions() {
		Intent i = new Intent(this, TranList.class);
		i.putExtra(Common.getIntentName("TranList", "account_id"), mRowId);
		i.putExtra(Common.getIntentName("TranList", "start_date"), startDate);
		i.putExtra(Common.getIntentName("TranList", "end_date"), endDate);
		i.putExtra(Common.getIntentName("TranList", "period"), selectedPeriod);
		i.putExtra(Common.getIntentName("TranList", "currency_code"), mCurrencyCode);
		i.putExtra(Common.getIntentName("TranList", "category_id"), mCategoryId);
		startActivity(i);
	}

	/**
	 * Load account information
	 */
	private void loadAccountInfo() {
		// Built as the account label, then wrapped in a category prefix, e.g. category name + " ("
		// + account label + ")".
		String mAccountName = "";
		// A row id of 0 means all accounts; the label is then made from string resources around
		// the current currency code instead of an account name.
		if (mRowId != 0) {
			Cursor cursor = mDbHelper.fetchAccount(mRowId);
			if (cursor != null) {
				// Reading an account also switches the report's currency to that account's
				// currency.
				mCurrencyCode = cursor.getString(cursor.getColumnIndex("currency"));
				mAccountName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
				cursor.close();
			}
		} else {
			mAccountName = new StringBuilder().append(getString(R.string.all))
					.append(" ")
					.append(mCurrencyCode)
					.append(" ")
					.append(getString(R.string.accounts))
					.toString();
		}
		// A category id of 0 means no category filter, shown with the all categories text as the
		// prefix.
		if (mCategoryId != 0) {
			mAccountName = new StringBuilder().append(mDbHelper.getCategoryById(mCategoryId))
					.append(" (")
					.append(mAccountName)
					.append(")")
					.toString();
		} else {
			mAccountName = new StringBuilder().append(getString(R.string.all_categories))
					.append(" (")
					.append(mAccountName)
					.append(")")
					.toString();
		}

		// The combined label goes into mTotalText, and the period name goes into mAccountNameText.
		mTotalText.setText(mAccountName);
		mAccountNameText.setText(getPeriodById(selectedPeriod.intValue()));
	}

	/**
	 * View account list
	 */
	private void listAccounts() {
		Intent i = new Intent(this, AccountList.class);
		startActivity(i);
	}

	@Override
	protected void setDefaultPeriod() {
		// Uses the user's default chart period setting rather than a period chosen on this screen.
		setReportingPeriod(Common.userSettings.getDefaultReportingChartPeriod());
	}

	@Override
	public String[] getPeriods() {
		// Offers the chart period list in the period dialog.
		return mChartPeriods;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilding on resume refreshes the chart after returning from another screen, such as
		// TranList or AccountList.
		fillData();
	}

}
