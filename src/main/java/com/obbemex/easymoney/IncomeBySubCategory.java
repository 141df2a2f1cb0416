/*
 * An income report screen that lists, for one category, each sub-category's income total for an
 * account, or for all accounts in one currency, over the selected period, with a proportional bar,
 * a percentage and a formatted amount per row. onResume takes the header text views from the skin,
 * sets the titles and calls fillData. fillData loads the account name and currency, sums the
 * cursor's totals, measures the screen and installs an adapter whose view binder draws each row
 * from those shared values. Tapping a row stores its id and opens a dialog that leads to income by
 * payee or to the matching transactions.
 */
package com.obbemex.easymoney;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;

public class IncomeBySubCategory extends Report {

	protected static final int VIEW_TRANSACTIONS_ID = Menu.FIRST;
	protected static final int PERIOD_ID = Menu.FIRST + 1;
	protected static final int MORE_REPORTS_ID = Menu.FIRST + 2;
	protected static final int ACCOUNTS_ID = Menu.FIRST + 3;	
	protected static final int SELECT_ACCOUNT_ID = Menu.FIRST + 4;	
	static final int VIEW_OPTION_DIALOG_ID = 11;
	
	protected TextView mAccountNameText;
	protected TextView mListHeaderLeftText;
	protected TextView mMainTitleText;
	protected TextView mTotalText;
	protected TextView mReportingPeriod;
	protected Currency mCurrency;
	
	protected long mSelectedCategory; // store the row id of selected item
	/**
	 * These statics are reset by fillData and read later by the view binder as rows are drawn, so
	 * they hold the figures of the most recent fill.
	 */
	protected static double mMaxAmount = 0;
	protected static double mTotalAmount = 0;
	protected static double mScreenWidth = 0;
	
    @Override public void onCreate(Bundle savedInstanceState) {
    	// Assigned before super.onCreate, so it is already set while the base class's onCreate
    	// runs.
    	IntentName = "IncomeBySubCategory";
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.income_by_category);
        registerForContextMenu(getListView());
        
		// clear listview focus which grabbed by top header image
		ListView lv = (ListView) findViewById(android.R.id.list);
		lv.clearFocus();
    }
    
    @Override protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
		AlertDialog.Builder builder;
    	        
        switch(id) {
        // Only the view-option dialog is built here; every other id, such as the period, accounts
        // and charts dialogs, goes to the base class.
        case VIEW_OPTION_DIALOG_ID:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.select_option));
			String[] options = getResources().getStringArray(R.array.sub_category_view_option);
			ArrayAdapter<String> optionsAdapter = new ArrayAdapter<String>(
					this, R.layout.simple_list_item_1, options);
			
			builder.setAdapter(optionsAdapter,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {							

							// The tapped index follows the order of
							// R.array.sub_category_view_option: 0 opens income by payee and 1
							// opens the transaction list. Both read mSelectedCategory at click
							// time.
							if (item == 0) {
								viewIncomeByPayee(mSelectedCategory);
							} else if (item == 1) {
								viewTransactions(mSelectedCategory);
							}
						}
					});            
            dialog = builder.create();
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
	}
	   
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
                
	    menu.add(0, PERIOD_ID ,0, getString(R.string.change_period)).setIcon(R.drawable.ic_menu_today);	    
	    menu.add(0, SELECT_ACCOUNT_ID ,1, getString(R.string.select_account)).setIcon(R.drawable.ic_accounts);	    
	    menu.add(0, VIEW_TRANSACTIONS_ID,2 , getString(R.string.view_transactions)).setIcon(R.drawable.ic_view_transactions);	    
	    menu.add(0, ACCOUNTS_ID, 3, getString(R.string.accounts_overview)).setIcon(R.drawable.ic_home);
	    menu.add(0, MORE_REPORTS_ID, 4, getString(R.string.more_reports)).setIcon(R.drawable.ic_view_reports);
	    
	    return true;
	} 
	
    @Override public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch(item.getItemId()) {        	
	    case VIEW_TRANSACTIONS_ID:
	        viewTransactions();
	        return true;	        
	    case ACCOUNTS_ID:
	    	listAccounts();
	    	return true;
	    case PERIOD_ID:
	    	showDialog(PERIOD_DIALOG_ID);
	        return true;    	
	    case MORE_REPORTS_ID:
	    	showDialog(CHARTS_DIALOG_ID);
	        return true;
	    case SELECT_ACCOUNT_ID:
	    	showDialog(ACCOUNTS_DIALOG_ID);
	        return true;    
        
        }
 
        return super.onMenuItemSelected(featureId, item);
    }
    
    @Override protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        mSelectedCategory = id;

        // removeDialog drops the cached dialog, so onCreateDialog builds a new one on every row
        // tap instead of reusing the first.
        removeDialog(VIEW_OPTION_DIALOG_ID);
        showDialog(VIEW_OPTION_DIALOG_ID);
    }

	@Override protected void fillData() {
        
        // Must run first, because it sets mCurrency, which formats the total below and every
        // amount in the binder.
        loadAccountInfo();
        
        Cursor cursor = mDbHelper.fetchIncomeBySubCategory(mRowId,mCategoryId, startDate, endDate, mCurrencyCode );
        
        // Traverse latest cursor to find out total amount.
        mTotalAmount=0;
        // The max is reset to 0 so that the binder takes its reference from the first row it draws
        // after this fill.
        mMaxAmount = 0;
        
        // Sums the "total" column over all rows. With an empty cursor getCount is 0, so the total
        // stays 0. The isLast check keeps the cursor from stepping past the final row.
        if (cursor != null) {    
        	cursor.moveToFirst();
			for (int i = 0; i < cursor.getCount(); i++) {
				mTotalAmount += cursor.getDouble(cursor.getColumnIndex("total"));				
				if (!cursor.isLast())
					cursor.moveToNext();
			}	
        }
		
		mTotalText.setText(mCurrency.formatAmount(mTotalAmount));
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mScreenWidth = dm.widthPixels ;		
		// Column widths are fractions of the screen width that grow with the length of the total
		// text. A 9-character total gives extra 0.09, amountWidth 0.24 and barWidth 0.76, so on a
		// 480-pixel screen the amount column is 115 pixels wide.
		double extra = 0 + (mTotalText.length()*0.01);
		double amountWidth = 0.15 + extra;
		double barWidth = 1 - amountWidth;

        // The binder ignores columnIndex, reads columns by name and switches on the view id, so
        // these column-to-view pairs only decide which four views get a binder call.
        String[] from = new String[] { "total", "category", "total", "category"};
        int[] to = new int[] { R.id.category, R.id.percent, R.id.bar , R.id.amount};
        final SimpleCursorAdapter accounts =
            new SimpleCursorAdapter(this, R.layout.income_by_category_row, cursor, from, to);

        setListAdapter(accounts);
        
        
        
        // Called once per mapped view for each row as it is drawn, with the cursor positioned on
        // that row.
        accounts.setViewBinder(new SimpleCursorAdapter.ViewBinder() { 
             public boolean setViewValue(View view, Cursor cursor, int columnIndex) { 
                  
            	boolean retval= false;
            	DecimalFormat numFormat = new DecimalFormat();
            	double amount, ratio, percent;
            	String name, color;
            	
                TextView tv = (TextView) view; 
                amount = cursor.getDouble(cursor.getColumnIndex("total"));
				color = cursor.getString(cursor.getColumnIndex("color"));
                
				// The first row drawn sets the scale, and every bar is sized against it. If the
				// first amount is 200, a row of 50 gets ratio 0.25.
				if (mMaxAmount==0)
					mMaxAmount = amount;
				ratio = amount/ mMaxAmount; // for expense bar				
                
				percent = amount / mTotalAmount; // for percentage display               
				                
                // For main layout
                name = cursor.getString(cursor.getColumnIndex("category"));
                
                switch(view.getId()) {
                	
					case R.id.bar:
						tv.setBackgroundDrawable( GraphMgr.getExpenseBar("#"+color));
						// With ratio 0.25 and barWidth 0.76 on a 480-pixel screen, the bar is
						// (int)91.2 = 91 pixels wide.
						tv.setWidth((int)(mScreenWidth * ratio * barWidth));
						retval= true;
						break;
						
                	case R.id.amount:
					    tv.setText(mCurrency.formatAmountShort(amount));
					    tv.setWidth((int)(mScreenWidth * amountWidth));
						retval = true;
						break;
                					
					case R.id.category:
						// A sub-category named the same as the category shown in the header gets
						// the "others" label appended, so the two can be told apart.
						if ( name.equals( mMainTitleText.getText().toString())) {
							tv.setText( name + " (" + getString(R.string.others) + ")");
						} else {
							tv.setText( name );
						}
						retval= true;
						break;
						
					case R.id.percent:
						numFormat.applyPattern("0.00");
						// A percent of 0.1234 is shown as "(12.34%)".
						tv.setText( "(" + numFormat.format (100*percent) + "%)" );
						retval= true;
						break;
                }
				// Returning false lets SimpleCursorAdapter apply its default binding to any view
				// the switch does not handle.
				return retval;
             } 
        }); 
    }

    /**
     * Opens the transaction list in search mode for the account, period and currency, without a
     * category filter.
     */
    private void viewTransactions() {
        Intent i = new Intent(this, TranList.class);
        i.putExtra(Common.getIntentName("TranList", "account_id"), mRowId);
		i.putExtra(Common.getIntentName("TranList", "start_date"), startDate);
		i.putExtra(Common.getIntentName("TranList", "end_date"), endDate);
		i.putExtra(Common.getIntentName("TranList", "period"), selectedPeriod);
		i.putExtra(Common.getIntentName("TranList", "currency_code"), mCurrencyCode);
		i.putExtra(Common.getIntentName("TranList", "mode"), "Search");
        startActivity(i);
    }
    
    /**
     * Same as the method above, but also filters by the category id passed in, which is the tapped
     * sub-category's row id.
     */
    private void viewTransactions(long categoryId) {
    	Intent i = new Intent(this, TranList.class);
        i.putExtra(Common.getIntentName("TranList", "account_id"), mRowId);
    	i.putExtra(Common.getIntentName("TranList", "category_id"), categoryId);
        
		i.putExtra(Common.getIntentName("TranList", "start_date"), startDate);
		i.putExtra(Common.getIntentName("TranList", "end_date"), endDate);
		i.putExtra(Common.getIntentName("TranList", "period"), selectedPeriod);
		i.putExtra(Common.getIntentName("TranList", "currency_code"), mCurrencyCode);
		i.putExtra(Common.getIntentName("TranList", "mode"), "Search");
        
        startActivity(i);
    }

    private void loadAccountInfo() {
    	
    	String mAccountName = "";
    	
        // A row id of 0 means all accounts in mCurrencyCode, so the label is built from strings
        // and the currency is looked up by code. Otherwise the account row supplies both. If that
        // cursor is null, mCurrency keeps its earlier value.
        if (mRowId != 0) {
	    	Cursor cursor = mDbHelper.fetchAccount(mRowId);
	        if (cursor != null) {    
	            mAccountName = cursor.getString(cursor.getColumnIndexOrThrow("name")); 
	    		mCurrency = mDbHelper.fetchCurrencyObj(cursor.getString(cursor.getColumnIndex("currency")));
	    	    cursor.close();
	        }
		}
		else 
		{	
			mAccountName = getString(R.string.all)+" "+ mCurrencyCode +" " + getString(R.string.accounts) ;
			mCurrency = mDbHelper.fetchCurrencyObj(mCurrencyCode);
		}	
		mAccountNameText.setText(mAccountName);
		
		updateReportingPeriodText(selectedPeriod.intValue());
    }
    
	private void listAccounts() {
	    Intent i = new Intent(this, AccountList.class);
	    startActivity(i);
	}
	
	protected void updateReportingPeriodText(int period) {
		if( period == 18)
		{
			// User select duration by date picker
			mReportingPeriod.setText( Local.getDateString(startDate) + " to " + Local.getDateString(endDate));
		}else
		{
			mReportingPeriod.setText(getPeriodById(selectedPeriod.intValue()));
		}
	}
	
	/**
	 * Passes the sub-category's row id along with the current account, period and currency.
	 */
	protected void viewIncomeByPayee(long categoryId) {
        Intent i = new Intent(this, IncomeByPayee.class);
        i.putExtra(Common.getIntentName("IncomeByPayee", "account_id"), mRowId);
    	i.putExtra(Common.getIntentName("IncomeByPayee", "start_date"), startDate);
	    i.putExtra(Common.getIntentName("IncomeByPayee", "end_date"), endDate);
        i.putExtra(Common.getIntentName("IncomeByPayee", "period"), selectedPeriod);
        i.putExtra(Common.getIntentName("IncomeByPayee", "currency_code"), mCurrencyCode);
        i.putExtra(Common.getIntentName("IncomeByPayee", "category_id"), categoryId);
        startActivity(i);
	}
	
    @Override protected void onResume() {
    	super.onResume();
    	
    	// initSkin has to run first because the header fields below are copied from it. fillData
    	// comes last because it writes to those views and compares row names with mMainTitleText.
    	initSkin(mDbHelper, "Income", false);
    	
    	mAccountNameText = mH1LeftText;
    	mTotalText = mH2RightText;
    	mReportingPeriod = mDividerRightText;
    	mListHeaderLeftText = mDividerLeftText;
    	mListHeaderLeftText.setText(getString(R.string.income_by_sub_category));
    	mMainTitleText = mH2LeftText;
    	// Shows the parent category's name, which the binder uses to mark its "others" row.
    	mMainTitleText.setText(mDbHelper.getCategoryById(mCategoryId));
    	
    	fillData();
	} 

}
