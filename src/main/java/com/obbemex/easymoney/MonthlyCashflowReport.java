/*
 * Draws a monthly cashflow chart for one account or for all accounts of a currency, optionally
 * limited to one category, on top of the inherited Report screen. onCreate reads the category id
 * and records the screen size. onResume calls fillData, which refreshes the header labels and
 * replaces the chart with a new MonthlyExpenseChart built from the inherited account id, date
 * range and currency. Menu items open dialogs provided by Report or start the transaction and
 * account lists with the current filters.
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

public class MonthlyCashflowReport extends Report {

	protected final static int VIEW_TRANSACTIONS_ID = 1;
	protected final static int PERIOD_ID = 2;
	protected final static int CHARTS_ID = 3;	
	protected final static int ACCOUNTS_ID = 4;	
	protected final static int MORE_REPORTS_ID = 5;	
	protected final static int FILTER_BY_CATEGORY_ID = 6;	
	protected final static int SELECT_ACCOUNT_ID = 7;	
	/**
	 * Static, so the values are shared by all instances; the screen size is overwritten on each
	 * onCreate and passed to every chart.
	 */
	protected static double mMaxAmount = 0;
	protected static double mTotalAmount = 0;
	protected static float mScreenWidth = 0;
	protected static float mScreenHeight = 0;
	
	protected TextView mTotalText;
	protected TextView mAccountNameText;
	protected TextView mReportingPeriod;
	protected LinearLayout mChart;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		IntentName = "MonthlyCashflowReport";
		
		super.onCreate(savedInstanceState);
	    // Same lookup order as elsewhere: saved state first, then extras, else 0, which
	    // loadAccountInfo treats as all categories.
	    mCategoryId = (savedInstanceState != null) ? (Long) savedInstanceState.getLong(Common.getIntentName(IntentName, "category_id")) : null;
	    if (mCategoryId == null) {
	    	 Bundle extras = getIntent().getExtras();      
	    	 mCategoryId = extras != null ? extras.getLong(Common.getIntentName(IntentName, "category_id")) : 0;
	     }
		
		setContentView(R.layout.balance_report);
		mAccountNameText=(TextView)findViewById(R.id.account_name);
		mTotalText=(TextView)findViewById(R.id.total_label);
		mReportingPeriod=(TextView)findViewById(R.id.period_value);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mScreenWidth = (float) dm.widthPixels;
		mScreenHeight = (float) dm.heightPixels;

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuItem m0;
		// The fourth argument sets display order, so period comes first and more reports last.
		m0 = menu.add(0, PERIOD_ID, 0, getString(R.string.change_period));
		m0.setIcon(R.drawable.ic_menu_today);
		m0 = menu.add(0, SELECT_ACCOUNT_ID, 1, getString(R.string.select_account));
		m0.setIcon(R.drawable.ic_accounts);
		m0 = menu.add(0, FILTER_BY_CATEGORY_ID, 2, getString(R.string.filter_by_category));
		m0.setIcon(R.drawable.ic_view_statistics);
		m0 = menu.add(0, VIEW_TRANSACTIONS_ID, 3, getString(R.string.view_transactions));
		m0.setIcon(R.drawable.ic_view_transactions);
		m0 = menu.add(0, ACCOUNTS_ID, 4, getString(R.string.accounts_overview));
		m0.setIcon(R.drawable.ic_home);
		m0 = menu.add(0, MORE_REPORTS_ID, 5, getString(R.string.more_reports));
		m0.setIcon(R.drawable.ic_view_reports);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case VIEW_TRANSACTIONS_ID:
			viewTransactions();
			return true;
		case PERIOD_ID:
			// period dialog
			showDialog(PERIOD_DIALOG_ID);
			return true;
		case ACCOUNTS_ID:
			listAccounts();
			return true;
		case MORE_REPORTS_ID:
			// reports dialog
			showDialog(CHARTS_DIALOG_ID);
			return true;
		case FILTER_BY_CATEGORY_ID:
			// category selection dialog
			showDialog(CATEGORY_DIALOG_ID);
			return true;	
		case SELECT_ACCOUNT_ID:
			// account selection dialog
			showDialog(ACCOUNTS_DIALOG_ID);
			return true;	
		}

		// Items not handled above fall through to Report.
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The clicked row's id is passed as the category, together with the current account,
		// dates, period and currency.
		super.onListItemClick(l, v, position, id);
		Intent i = new Intent(this, TranList.class);
	    i.putExtra(Common.getIntentName("TranList", "account_id"), mRowId);
	    i.putExtra(Common.getIntentName("TranList", "category_id"), (long)id);
		i.putExtra(Common.getIntentName("TranList", "start_date"), startDate);
		i.putExtra(Common.getIntentName("TranList", "end_date"), endDate);
		i.putExtra(Common.getIntentName("TranList", "period"), selectedPeriod);
		i.putExtra(Common.getIntentName("TranList", "currency_code"), mCurrencyCode);
		startActivity(i);
	}
	
	@Override
	protected void fillData() {

		// Must run before the chart is built because for a single account it sets mCurrencyCode,
		// which the chart constructor receives.
		loadAccountInfo();
		
		MonthlyExpenseChart bChart = new MonthlyExpenseChart("Cashflow", this, mScreenWidth, mScreenHeight, mRowId, startDate, endDate, mCategoryId, mCurrencyCode);
		bChart.setPadding(10, 5, 10, 5);
		mChart = (LinearLayout) findViewById(R.id.chart);
		// Cleared first so that repeated onResume calls replace the chart instead of stacking
		// copies.
		mChart.removeAllViews();
		mChart.addView(bChart);
	}	

	private void viewTransactions() {
		Intent i = new Intent(this, TranList.class);
		i.putExtra(Common.getIntentName("TranList", "account_id"), mRowId);
		i.putExtra(Common.getIntentName("TranList", "start_date"), startDate);
		i.putExtra(Common.getIntentName("TranList", "end_date"), endDate);
		i.putExtra(Common.getIntentName("TranList", "period"), selectedPeriod);
		i.putExtra(Common.getIntentName("TranList", "currency_code"), mCurrencyCode);
		// Unlike a row click, this keeps the current category filter, which is 0 for all
		// categories.
		i.putExtra(Common.getIntentName("TranList", "category_id"), mCategoryId);
		startActivity(i);
	}

	 private void loadAccountInfo(){
		 
	 	  String mAccountName;
	 	  
		  // Account id 0 stands for all accounts; the label is then the all string, the current
		  // currency code and the accounts string, joined by spaces.
		  if (mRowId != 0) {

			  Cursor account_cursor = mDbHelper.fetchAccount(mRowId);
			  mCurrencyCode = account_cursor.getString(account_cursor.getColumnIndex("currency"));
			  
		      mAccountName = account_cursor.getString(
		    		  account_cursor.getColumnIndexOrThrow("name"));		    		  
		      account_cursor.close();
		      
		  } else {
		     mAccountName =  getString(R.string.all) + 
		    		 " " + mCurrencyCode +  " " + getString(R.string.accounts);
		  }
		  
		  
		  // The category name, or the all-categories string, wraps the account label as category
		  // (account).
		  if (mCategoryId != 0) {
			  String category = mDbHelper.getCategoryById(mCategoryId);
		      mAccountName = category + " (" + mAccountName + ")";
		  } else {
		      mAccountName = getString(R.string.all_categories) + " (" + mAccountName + ")";
		  }
		  
		  // The composed account and category label goes into the total view, and the period name
		  // goes into the account-name view.
		  mTotalText.setText(mAccountName);		    
		  mAccountNameText.setText(getPeriodById(selectedPeriod.intValue()));
	 }		
	 
	private void listAccounts() {
		Intent i = new Intent(this, AccountList.class);
		startActivity(i); 
	} 	 
		 
	@Override
	protected void setDefaultPeriod(){
		// Year to date is set first, then replaced by the user's default chart period.
		setReportingPeriod(PERIOD_YEAR_TO_DATE);
		setReportingPeriod(Common.userSettings.getDefaultReportingChartPeriod());
	}
		
	@Override
	public String[] getPeriods() {
		// Offers the chart period list held by Report.
		return mChartPeriods;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilding on each resume picks up account, category or period changes made while the
		// screen was in the background.
		fillData();
	}
	
}
