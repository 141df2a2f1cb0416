/*
 * Shows expense totals per payee for one category, over the selected period, as bars with amounts
 * and percentages. The totals cover one account, or every account in mCurrencyCode when mRowId is
 * 0. Each onResume runs fillData, which sets mCurrency and the headings through loadAccountInfo
 * and passes mCategoryId and mIncludeSubCats to the query. It sums the totals into the static
 * mTotalAmount and binds rows through a ViewBinder that scales bars by screen width. Tapping a row
 * looks up the payee for that row id and opens the transaction list filtered by that payee and the
 * same category.
 */
package com.obbemex.easymoney;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;

public class ExpenseByPayee extends Report {

    /* Menu item ids */

    protected static final int VIEW_TRANSACTIONS_ID = Menu.FIRST;
    /**
     * Ids count up from Menu.FIRST, so the five items are distinct and none equals zero.
     */
    protected static final int PERIOD_ID            = Menu.FIRST + 1;
    protected static final int MORE_REPORTS_ID    = Menu.FIRST + 2;
    protected static final int ACCOUNTS_ID   		= Menu.FIRST + 3;
    protected static final int SELECT_ACCOUNT_ID    = Menu.FIRST + 4;
    
    /* Fields */
    
    protected TextView mReportTypeText;
    protected TextView mCategoryNameText;
    
    protected TextView mReportingPeriod;
    protected TextView mTotalText;
    
    protected TextView mCategoryText;
    
    /**
     * Payee name resolved in onListItemClick; viewTransactionsByPayee reads this field for its
     * payee extra.
     */
    protected String mSelectedPayee;
    
    protected Currency mCurrency;
    
    /**
     * Static and shared across instances. fillData zeroes both amounts before each load, and the
     * first row bound then sets mMaxAmount.
     */
    protected static double  mMaxAmount 	= 0;
    protected static double  mTotalAmount = 0;
    protected static double  mScreenWidth 	= 0;
    
    /**
     * Called when the activity is first created. This function will initialize the UI.
     * 
     * @param savedInstanceState
     * 
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	// Assigned before super.onCreate so it is already set while the base onCreate runs.
    	IntentName = "ExpenseByPayee";
    	
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.expense_by_payee);
        
        mReportTypeText	    	= (TextView) findViewById(R.id.report_type);
        mCategoryNameText    = (TextView) findViewById(R.id.category_name);
        
        mTotalText	     		= (TextView) findViewById(R.id.total_value);
        mReportingPeriod	 	= (TextView) findViewById(R.id.period_value);
            
        mCategoryText		    = (TextView) findViewById(R.id.category);
        
        registerForContextMenu(getListView());
        
        ListView lv = (ListView) findViewById(android.R.id.list);
        lv.clearFocus();

    }
    
    /**
     * Called when the menu is first created. This function will add items to the menu.
     * 
     * @param menu
     * 
     * @return boolean True if the menu was created successfully. False if it was not.
     * 
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
                
        // The display order is period, select account, view transactions, accounts overview, more
        // reports.
        menu.add(0, PERIOD_ID, 0, getString(R.string.change_period)).setIcon(R.drawable.ic_menu_today);
        menu.add(0, SELECT_ACCOUNT_ID, 1, getString(R.string.select_account)).setIcon(R.drawable.ic_accounts);
        menu.add(0, VIEW_TRANSACTIONS_ID, 2, getString(R.string.view_transactions)).setIcon(R.drawable.ic_view_transactions);
        menu.add(0, ACCOUNTS_ID, 3, getString(R.string.accounts_overview)).setIcon(R.drawable.ic_home);
        menu.add(0, MORE_REPORTS_ID, 4, getString(R.string.more_reports)).setIcon(R.drawable.ic_view_reports);
        
        return true;
    }
    
    /**
     * Manage actions based on options selected. For information on the options,
     * please refer to the corresponding case statements.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Stays true for handled ids; anything else takes its result from the superclass.
        boolean result = true;

        switch (item.getItemId()) {
        
        case VIEW_TRANSACTIONS_ID:
        	viewTransactions();
        	break;
        
        case PERIOD_ID:
            // The period, accounts and charts dialogs are not handled in this class and are left to the base class.
            showDialog(PERIOD_DIALOG_ID);
            break;
            
        case SELECT_ACCOUNT_ID:
        	showDialog(ACCOUNTS_DIALOG_ID);
        	break;
            
        case ACCOUNTS_ID:
        	listAccounts();
        	break;
            
        case MORE_REPORTS_ID:
            showDialog(CHARTS_DIALOG_ID);
            break;

        default:
            result = super.onMenuItemSelected(featureId, item);
            break;
        }

        return result;
    }
    
       
    /**
     * This function will load the expenses by payee in a list format using the expense_by_payee_row.xml
     * 
     */
    @Override
    protected void fillData() {

        loadAccountInfo();
        
        // Besides account, dates and currency, the query is narrowed by the category and whether
        // its sub-categories count.
        Cursor cursor = mDbHelper.fetchExpenseByPayee(mRowId, startDate, endDate, mCurrencyCode, mCategoryId, mIncludeSubCats);

        mTotalAmount = 0;
        mMaxAmount = 0;
        if (cursor != null) {
            cursor.moveToFirst();
            double amount;

            // Runs getCount times, advancing only until the last row, so each total is added once
            // and an empty cursor leaves 0.
            for (int i = 0; i < cursor.getCount(); i++) {

                amount = cursor.getDouble(cursor.getColumnIndex("total"));
                mTotalAmount += amount;

                if (!cursor.isLast()) {
                    cursor.moveToNext();
                }
            }
        }

        // Negated for display, e.g. a summed -80.00 shows as a formatted 80.00.
        mTotalText.setText(mCurrency.formatAmount(-1 * mTotalAmount));
    	
    	DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);

	    mScreenWidth = dm.widthPixels;
	    
	    // E.g. a 6-character total gives amountWidth 0.21 and barWidth 0.79 of the screen width.
	    double extra = mTotalText.length() * 0.01;
	    
	    double amountWidth   =  0.15 + extra;
	    double barWidth      =  1-amountWidth;
	    
        // The binder reads columns by name and chooses content from the view id, so these pairs
        // only select the four views to bind.
        String[] from = new String[] {"total", "payee", "total", "payee"};
        int[] to = new int[] {R.id.payee, R.id.percent, R.id.bar, R.id.amount};
        
        SimpleCursorAdapter accounts = new SimpleCursorAdapter(this,  R.layout.expense_by_payee_row, cursor, from, to);
        setListAdapter(accounts);
            
        accounts.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

        	@Override
            public boolean setViewValue(View view, Cursor cursor,int columnIndex) {
            	
            	boolean retval = false;

            	DecimalFormat numFormat = new DecimalFormat();

            	TextView tv = (TextView)view;

            	double amount   		 = cursor.getDouble(cursor.getColumnIndex("total"));
            	String color        = cursor.getString(cursor.getColumnIndex("color"));

            	// The first row bound after fillData sets the scale; later bars are sized relative
            	// to its amount.
            	if(mMaxAmount == 0) {
            		mMaxAmount = amount;
            	}

            	double  ratio       	 = amount/mMaxAmount;
            	// E.g. amount -20 with total -80 gives 0.25, shown as "(25.00%)".
            	double  percent         = amount/mTotalAmount;
            	String name = cursor.getString(cursor.getColumnIndex("payee"));

            	String strPercent = null;
            	
            	switch( view.getId() ) {

            	case R.id.bar:
            		tv.setBackgroundDrawable(GraphMgr.getExpenseBar("#" + color));
            		// E.g. 480 px, ratio 0.5, barWidth 0.79 gives (int)189.6 = 189 px.
            		tv.setWidth((int) (mScreenWidth * ratio * barWidth));
            		retval = true;
            		break;

            	case R.id.amount:
            		tv.setText(mCurrency.formatAmountShort(-1 * amount));
            		tv.setWidth((int) (mScreenWidth * amountWidth));
            		retval = true;
            		break;

            	case R.id.payee:

            		tv.setText(name);
            		retval = true;
            		break;

            	case R.id.percent:

            		numFormat.applyPattern("0.00");
            		strPercent  = "(" + numFormat.format(percent * 100) + "%)";
            		tv.setText(strPercent);
            		retval = true;
            		break;
            	}

            	// false lets the adapter apply its default binding to any view not handled above.
            	return retval;
            }    	
        });
    }
    
	/*
	 * This function will start the TranList activity.
	 */
	private void viewTransactions() {
		Intent i = new Intent(this, TranList.class);

		i.putExtra(Common.getIntentName("TranList", "account_id"), mRowId);
		// Keeps the report's category filter but not the payee, so all payees in the category are
		// listed.
		i.putExtra(Common.getIntentName("TranList", "category_id"), mCategoryId);
		i.putExtra(Common.getIntentName("TranList", "start_date"), startDate);
		i.putExtra(Common.getIntentName("TranList", "end_date"), endDate);
		i.putExtra(Common.getIntentName("TranList", "period"), selectedPeriod);
		i.putExtra(Common.getIntentName("TranList", "currency_code"), mCurrencyCode);
		i.putExtra(Common.getIntentName("TranList", "mode"), "Search");
		
		startActivity(i);
	}
	
	private void viewTransactionsByPayee(String payee) {
		Intent i = new Intent(this, TranList.class);

		i.putExtra(Common.getIntentName("TranList", "account_id"), mRowId);
		i.putExtra(Common.getIntentName("TranList", "start_date"), startDate);
		i.putExtra(Common.getIntentName("TranList", "end_date"), endDate);
		i.putExtra(Common.getIntentName("TranList", "period"), selectedPeriod);
		i.putExtra(Common.getIntentName("TranList", "currency_code"), mCurrencyCode);
		i.putExtra(Common.getIntentName("TranList", "mode"), "Search");
		i.putExtra(Common.getIntentName("TranList", "category_id"), mCategoryId);
		// Carries over both the category and whether its sub-categories count, matching the query
		// in fillData.
		i.putExtra(Common.getIntentName("TranList", "include_subcats"), mIncludeSubCats);
		i.putExtra(Common.getIntentName("TranList", "payee"), mSelectedPayee);
		startActivity(i);
	}
	
	/**
	 * Load the account info based on the ID passed into the activity
	 * via the Intent. 
	 * 
	 */
	private void loadAccountInfo() {

		// Zero means every account in mCurrencyCode; otherwise the currency comes from the
		// account's row.
		if(mRowId != 0) {
			Cursor cursor = mDbHelper.fetchAccount(mRowId);
	
			if(cursor != null) {

				mCurrency = mDbHelper.fetchCurrencyObj(cursor.getString(cursor.getColumnIndex("currency")));
			
				cursor.close();
			}
			
		} else {

			mCurrency = mDbHelper.fetchCurrencyObj(mCurrencyCode);
		}

		mReportTypeText.setText(getString(R.string.expenses_by_payee_item));
		// The heading shows the name of the category whose payees are totalled.
		mCategoryNameText.setText(mDbHelper.getCategoryById(mCategoryId));
	
		updateReportingPeriodText(selectedPeriod.intValue());
	}
	
	private void listAccounts() {
		Intent i = new Intent(this, AccountList.class);
		startActivity(i);
	}

	 protected void updateReportingPeriodText(int period) {
	     
	     // Period 18 is a custom date range
	     if (period == 18) {
	         mReportingPeriod.setText(Local.getDateString(startDate) + " to "
	                 + Local.getDateString(endDate));
	     } else {
	         // Other period ids are turned into display text by getPeriodById.
	         mReportingPeriod.setText(getPeriodById(selectedPeriod.intValue()));
	     }
	 
	 }
	 
	 @Override
	protected void onResume() {
		super.onResume();
		// Reloads every time the activity returns to the foreground.
		fillData();
	}
	 
	 /**
	     * This function gets called when a particular payee is clicked (selected).
	     * 
	     * @param l
	     * @param v
	     * @param position
	     * @param id
	     * 
	     */
	    @Override
	    protected void onListItemClick(ListView l, View v, int position, long id) {
	        super.onListItemClick(l, v, position, id);
	        // The tapped row's id is handed to getPayeeByTranId, and the name it returns is stored
	        // before the list is opened.
	        mSelectedPayee = mDbHelper.getPayeeByTranId(id);
	        viewTransactionsByPayee(mSelectedPayee);
	    }
}
