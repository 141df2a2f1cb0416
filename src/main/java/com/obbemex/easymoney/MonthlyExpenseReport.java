/*
 * Activity that shows the monthly expense chart for the selected account, period and category,
 * with menu actions to change these or open other screens. onCreate reads the category filter and
 * screen size and inflates the layout. Each onResume runs fillData, which fills the header labels
 * from the account row and then replaces the chart container's contents with a new
 * MonthlyExpenseChart. Tapping a list item opens the transaction list for that item's id as a
 * category within the same account, dates, period and currency.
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

public class MonthlyExpenseReport extends Report {

	/**
	 * Static, so the screen size set in onCreate is shared by every instance; fillData passes it
	 * to the chart.
	 */
	protected static double mMaxAmount = 0;
	protected static double mTotalAmount = 0;
    protected static float mScreenWidth = 0;
    protected static float mScreenHeight = 0;

	protected TextView mAccountNameText;
    protected TextView mTotalText;
    protected TextView mReportingPeriod;
    protected LinearLayout mChart;
	 
    /**
     * Menu item ids are consecutive offsets from Menu.FIRST; onMenuItemSelected matches on them.
     */
    protected static final int VIEW_TRANSACTIONS_ID = Menu.FIRST;
    protected static final int PERIOD_ID = Menu.FIRST + 1;
    protected static final int CHARTS_ID = Menu.FIRST + 2;
    protected static final int ACCOUNTS_ID = Menu.FIRST + 3;
    protected static final int MORE_REPORTS_ID = Menu.FIRST + 4;
    protected static final int FILTER_BY_CATEGORY_ID = Menu.FIRST + 5;
    protected static final int SELECT_ACCOUNT_ID = Menu.FIRST + 6;
     
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Assigned before super.onCreate, so any use of it during the base class's creation sees
    	// this report's name.
    	IntentName = "MonthlyExpenseReport";
        super.onCreate(savedInstanceState);

        // A saved state wins; otherwise the launching intent's extra is used, and 0 (all
        // categories) when there are no extras.
        mCategoryId = (savedInstanceState == null) ? null
                : (Long) savedInstanceState.getLong(Common.getIntentName(IntentName,
                		"category_id"));
        if (mCategoryId == null) {
            Bundle extras = getIntent().getExtras();
            mCategoryId = extras != null ? extras.getLong(Common.getIntentName(IntentName,
            		"category_id")) : 0;
        } 

        setContentView(R.layout.balance_report);
                
        mAccountNameText = (TextView) findViewById(R.id.account_name);
        mTotalText = (TextView) findViewById(R.id.total_label);
        mReportingPeriod = (TextView) findViewById(R.id.period_value);
        
        // Screen size is read in pixels; the chart takes its width, height and text sizes from it.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	
    	// The third argument is each item's position in the menu, in the order listed here.
    	menu.add(Menu.NONE, PERIOD_ID, 0, getString(R.string.change_period)).setIcon(
    			R.drawable.ic_menu_today);
    	menu.add(Menu.NONE, SELECT_ACCOUNT_ID, 1, getString(R.string.select_account)).setIcon(
    			R.drawable.ic_accounts);
    	menu.add(Menu.NONE, FILTER_BY_CATEGORY_ID, 2, getString(R.string.filter_by_category)).setIcon(
    			R.drawable.ic_view_statistics);
    	menu.add(Menu.NONE, VIEW_TRANSACTIONS_ID, 3, getString(R.string.view_transactions)).setIcon(
    			R.drawable.ic_view_transactions);
    	menu.add(Menu.NONE, ACCOUNTS_ID, 4, getString(R.string.accounts_overview)).setIcon(
    			R.drawable.ic_home);
		menu.add(Menu.NONE, MORE_REPORTS_ID, 5, getString(R.string.more_reports)).setIcon(
				R.drawable.ic_view_reports);
    	return true;
	}
    
    @Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Period, category, report type and account changes go through dialogs; the other ids open
		// activities, and anything else is passed to the base class.
		switch(item.getItemId()) {
		case VIEW_TRANSACTIONS_ID:
			viewTransactions();
            return true;
		case PERIOD_ID:
			showDialog(PERIOD_DIALOG_ID);
            return true;
		case FILTER_BY_CATEGORY_ID:
			showDialog(CATEGORY_DIALOG_ID);
			return true;
		case MORE_REPORTS_ID:
		      showDialog(CHARTS_DIALOG_ID);
	          return true;
		case ACCOUNTS_ID:
			listAccounts();
            return true;
		case SELECT_ACCOUNT_ID:
            showDialog(ACCOUNTS_DIALOG_ID);
            return true;
		}
	    return super.onMenuItemSelected(featureId, item);
	}

	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The clicked item's id is sent as the category filter together with the current account,
        // dates, period and currency.
        Intent i = new Intent(this, TranList.class);
        i.putExtra(Common.getIntentName("TranList",
        		"account_id"), mRowId);
        i.putExtra(Common.getIntentName("TranList",
        		"category_id"), id);
        i.putExtra(Common.getIntentName("TranList",
        		"start_date"), startDate);
        i.putExtra(Common.getIntentName("TranList",
        		"end_date"), endDate);
        i.putExtra(Common.getIntentName("TranList",
        		"period"), selectedPeriod);
        i.putExtra(Common.getIntentName("TranList",
        		"currency_code"), mCurrencyCode);
        startActivity(i);
    }
    
    @Override
    protected void fillData() {
    	loadAccountInfo();
        
    	MonthlyExpenseChart bChart = new MonthlyExpenseChart("Expense", this, mScreenWidth, mScreenHeight, mRowId, startDate, endDate, mCategoryId, mCurrencyCode);

        bChart.setPadding(10, 5, 10, 5);
        mChart = (LinearLayout) findViewById(R.id.chart);
        // Old views are removed so each resume shows a single, newly built chart.
        mChart.removeAllViews();
        mChart.addView(bChart);
    }
    
    private void viewTransactions() {
    	Intent i = new Intent(this, TranList.class);
        i.putExtra(Common.getIntentName("TranList",
        		"account_id"), mRowId);
        i.putExtra(Common.getIntentName("TranList",
        		"start_date"), startDate);
        i.putExtra(Common.getIntentName("TranList",
        		"end_date"), endDate);
        i.putExtra(Common.getIntentName("TranList",
        		"period"), selectedPeriod);
        i.putExtra(Common.getIntentName("TranList",
        		"currency_code"), mCurrencyCode);
        i.putExtra(Common.getIntentName("TranList",
        		"category_id"), mCategoryId);
        startActivity(i);
    }

	private void loadAccountInfo() {
        String accountName;
        // An id of 0 means all accounts, and the label then names the currency instead of reading
        // an account row.
        if (mRowId != 0) {
	        Cursor account = mDbHelper.fetchAccount(mRowId);
	     	mCurrencyCode = account.getString(account.getColumnIndex("currency"));
	        accountName = account.getString(account.getColumnIndexOrThrow("name"));
	        account.close();
        } else {
        	accountName = getString(R.string.all) + " " + mCurrencyCode + " " + getString(R.string.accounts);
        }
    	// The category name, or the all-categories text, is put in front of the account label.
    	if (mCategoryId != 0) {
    		accountName = mDbHelper.getCategoryById(mCategoryId) + " (" + accountName + ")";  
        } else {
        	accountName = getString(R.string.all_categories) + " (" + accountName + ")";
        }
        mTotalText.setText(accountName);
        mAccountNameText.setText(getPeriodById(selectedPeriod.intValue()));
    } 

    private void listAccounts() {
        Intent i = new Intent(this, AccountList.class);
        startActivity(i);
    }

	@Override
	protected void setDefaultPeriod() {
		setReportingPeriod(Common.userSettings.getDefaultReportingChartPeriod());
	}

	@Override
	public String[] getPeriods() {
		return mChartPeriods;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        // The chart is rebuilt on every resume, so changes made in other screens or dialogs show
        // up on return.
        fillData();
	}
}
