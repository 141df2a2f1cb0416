/*
 * Shows expense totals per category over the selected date range, as a list of coloured bars with
 * amounts and percentages. The totals cover one account, or every account in mCurrencyCode when
 * mRowId is 0. Each onResume calls fillData, which first runs loadAccountInfo to set the headings
 * and mCurrency. It then sums the query's totals into the static mTotalAmount and binds rows
 * through a ViewBinder that sizes each bar from the screen width. Tapping a row stores its id in
 * mSelectedCategory and opens a three-choice dialog that drills into sub-categories, payees or
 * transactions, each started with the same account, date, period and currency extras.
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

public class ExpenseByCategory extends Report {

    /* Menu item ids */

    protected static final int VIEW_TRANSACTIONS_ID = Menu.FIRST;
    /**
     * Ids count up from Menu.FIRST, so the five items are distinct and none equals zero.
     */
    protected static final int PERIOD_ID            = Menu.FIRST + 1;
    protected static final int MORE_REPORTS_ID    = Menu.FIRST + 2;
    protected static final int ACCOUNTS_ID   		= Menu.FIRST + 3;
    protected static final int SELECT_ACCOUNT_ID    = Menu.FIRST + 4;

    
    /*Dialog ids*/
    
    static final int VIEW_OPTION_DIALOG_ID   = 11;
    
    /* Fields */
    
    protected TextView mCategoryText;
    protected TextView mListHeaderLeftText;
    protected TextView mReportingPeriod;
    protected TextView mAccountNameText;
    protected TextView mTotalText;
    
    protected Currency mCurrency;
    
    /**
     * Row id of the last tapped list row, read by the option dialog's listener when a choice is
     * made.
     */
    protected long mSelectedCategory;

    /**
     * Static, so these are shared by every instance of this activity. fillData zeroes both amounts
     * before each load, and the binder then sets mMaxAmount from the first row it draws.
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

    	// Assigned before super.onCreate so the value is already in place while the base onCreate
    	// runs.
    	IntentName = "ExpenseByCategory";
    	
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.expense_by_category);
        
        mAccountNameText    = (TextView) findViewById(R.id.heading1);
        mTotalText	     		= (TextView) findViewById(R.id.total_value);
        mReportingPeriod	 	= (TextView) findViewById(R.id.period_value);
        
        mCategoryText		    = (TextView) findViewById(R.id.heading2);
        mCategoryText.setText(getString(R.string.expenses_by_category));
        
        mListHeaderLeftText = (android.widget.TextView)findViewById(R.id.listheader_left);
        mListHeaderLeftText.setText(getString(R.string.category));
        
        registerForContextMenu(getListView());
        
        ListView lv = (ListView) findViewById(android.R.id.list);
        lv.clearFocus();

    }
    
    /**
    *
    * Create the dialog for selecting various options.
    *
    * @param id - The id of the dialog.
    *
    * @return A new Dialog.
    */
  @Override
   protected Dialog onCreateDialog(int id) {

	  AlertDialog.Builder builder;
	  Dialog dialog;

	  builder = new AlertDialog.Builder(this);

	  switch(id) {

	  /* Category view options data */

	  case VIEW_OPTION_DIALOG_ID:

		  builder.setTitle(getString(R.string.select_option));

		  // The order of entries in this array must match the indices handled below: 0 opens
		  // sub-categories, 1 opens payees and 2 opens transactions.
		  String [] options = getResources().getStringArray(R.array.main_category_view_option);
		  ArrayAdapter<String> optionsAdapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_1, options);

		  builder.setAdapter(optionsAdapter, new DialogInterface.OnClickListener() {
			  // mSelectedCategory is read at tap time, so it reflects the row tapped just before
			  // the dialog opened.
			  public void onClick(DialogInterface dialog, int item) {
				  if(item==0) {
					  viewExpenseBySubCategory(mSelectedCategory);
				  } else if(item==1) { 
					  viewExpenseByPayee(mSelectedCategory);
				  } else if(item==2) {
					  viewTransactions(mSelectedCategory);
				  }

			  }
		  });

		  dialog = builder.create();
		  break;

	  default:

		  // Every other id, including the period, accounts and charts dialogs, is built by the
		  // superclass.
		  dialog = super.onCreateDialog(id);
		  break;

	  }

	  return dialog;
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
                
        // The fourth argument is the display order, so items appear as period, select account,
        // view transactions, accounts overview, more reports.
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
        // Stays true for the five ids handled here; unknown ids take their result from the
        // superclass.
        boolean result = true;

        switch (item.getItemId()) {
        
        case VIEW_TRANSACTIONS_ID:
        	// The no-argument version lists transactions for the account and period without a
        	// category filter.
        	viewTransactions();
        	break;
        
        case PERIOD_ID:
            // The period, accounts and charts dialogs are not handled in onCreateDialog here and go to
            // super.onCreateDialog through the default branch.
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
     * This function gets called when a particular category is clicked (selected).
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
        // For a cursor-backed list the id is the row's _id value, kept here for the dialog
        // listener.
        mSelectedCategory = id;
        // Removing the managed dialog first makes showDialog rebuild it through onCreateDialog
        // instead of reusing the cached instance.
        removeDialog(VIEW_OPTION_DIALOG_ID);
        showDialog(VIEW_OPTION_DIALOG_ID);
    }
    
    /**
     * This function will load the expenses by category in a list format using the expense_by_category_row.xml
     * 
     */
    @Override
    protected void fillData() {

        // Must run first because it sets mCurrency, which formats the total below and the row
        // amounts in the binder.
        loadAccountInfo();
        
        // The cursor is handed to the adapter below and is not closed here.
        Cursor cursor = mDbHelper.fetchExpenseByCategory(mRowId, startDate, endDate, mCurrencyCode);

        mTotalAmount = 0;
        mMaxAmount = 0;
        if (cursor != null) {
            cursor.moveToFirst();
            double amount;

            // The loop runs getCount times and advances only while not on the last row, so each
            // row's total is added once. An empty cursor adds nothing and leaves the total at 0.
            for (int i = 0; i < cursor.getCount(); i++) {

                amount = cursor.getDouble(cursor.getColumnIndex("total"));
                mTotalAmount += amount;

                if (!cursor.isLast()) {
                    cursor.moveToNext();
                }
            }
        }

        // Totals are negated for display, e.g. a summed -150.00 is shown as a formatted 150.00.
        mTotalText.setText(mCurrency.formatAmount(-1 * mTotalAmount));
    	
    	DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);

	    mScreenWidth = dm.widthPixels;
	    
	    // The amount column gets 15% of the width plus 1% per character of the total text, and the
	    // bar gets the rest. E.g. an 8-character total gives amountWidth 0.23 and barWidth 0.77.
	    double extra = mTotalText.length() * 0.01;
	    
	    double amountWidth   =  0.15 + extra;
	    double barWidth      =  1-amountWidth;
	    
        // The binder below ignores the column it is given, reads columns by name and picks its
        // content from the view id. The pairing here therefore only decides which four views are
        // bound.
        String[] from = new String[] {"total", "category", "total", "category"};
        int[] to = new int[] {R.id.category, R.id.percent, R.id.bar, R.id.amount};
        
        SimpleCursorAdapter accounts = new SimpleCursorAdapter(this,  R.layout.expense_by_category_row, cursor, from, to);
        setListAdapter(accounts);
            
        // Bind the data in the cursor to the TextViews in expense_by_category_row.xml
        accounts.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
        	@Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                DecimalFormat numFormat = new DecimalFormat();

                TextView tv = (TextView)view;

                double amount   		 = cursor.getDouble(cursor.getColumnIndex("total"));
                String color        = cursor.getString(cursor.getColumnIndex("color"));
                
                // Right after fillData this is 0, so the first row bound becomes the scale; every
                // later bar's length is its amount over that row's amount.
                if(mMaxAmount == 0) {
                	mMaxAmount = amount;
                }
                
                // E.g. amount -30 with mMaxAmount -60 and mTotalAmount -120 gives ratio 0.5 and
                // percent 0.25; the signs cancel.
                double  ratio       	 = amount/mMaxAmount;
                double  percent         = amount/mTotalAmount;
                String name = cursor.getString(cursor.getColumnIndex("category"));
                
                String strPercent = null;
                boolean retval = false;
                
                switch( view.getId() ) {

                case R.id.bar:
                	tv.setBackgroundDrawable(GraphMgr.getExpenseBar("#" + color));
                	// E.g. screen 480 px, ratio 0.5, barWidth 0.77 gives (int)184.8 = 184 px.
                	tv.setWidth((int) (mScreenWidth * ratio * barWidth));
                	retval = true;
                	break;

                case R.id.amount:
                	tv.setText(mCurrency.formatAmountShort(-1 * amount));
                	// E.g. 480 px times 0.23 gives (int)110.4 = 110 px, the same for every row.
                	tv.setWidth((int) (mScreenWidth * amountWidth));
                	retval = true;
                	break;

                case R.id.category:
                    tv.setText(name);
                    retval = true;
                    break;
                    
                case R.id.percent:
                	numFormat.applyPattern("0.00");
                	// E.g. percent 0.25 becomes "(25.00%)"; the pattern always shows two decimals.
                	strPercent  = "(" + numFormat.format(percent * 100) + "%)";
                    tv.setText(strPercent);
                    retval = true;
                    break;
                }

                // Returning false lets SimpleCursorAdapter fall back to its default binding for
                // views not handled above.
                return retval;
            }    	
        });
    }

	/*
	 * This function will start the TranList activity.
	 */
	private void viewTransactions() {
		Intent i = new Intent(this, TranList.class);

		// Each extra key is built by Common.getIntentName from the target activity's name and a
		// field name.
		i.putExtra(Common.getIntentName("TranList", "account_id"), mRowId);
		i.putExtra(Common.getIntentName("TranList", "start_date"), startDate);
		i.putExtra(Common.getIntentName("TranList", "end_date"), endDate);
		i.putExtra(Common.getIntentName("TranList", "period"), selectedPeriod);
		i.putExtra(Common.getIntentName("TranList", "currency_code"), mCurrencyCode);
		i.putExtra(Common.getIntentName("TranList", "mode"), "Search");
		
		startActivity(i);
	}
	
	 private void viewTransactions(long categoryId) {
         Intent i = new Intent(this, TranList.class);
         
         i.putExtra(Common.getIntentName("TranList", "account_id"), mRowId);
         i.putExtra(Common.getIntentName("TranList", "category_id"), categoryId);
         i.putExtra(Common.getIntentName("TranList", "start_date"), startDate);
         i.putExtra(Common.getIntentName("TranList", "end_date"), endDate);
         i.putExtra(Common.getIntentName("TranList", "period"), selectedPeriod);
         i.putExtra(Common.getIntentName("TranList", "currency_code"), mCurrencyCode);
         i.putExtra(Common.getIntentName("TranList", "mode"), "Search");
         // Asks the transaction list to include sub-categories of the chosen category as well.
         i.putExtra(Common.getIntentName("TranList", "include_subcats"), true);
         startActivity(i);
 }
	
	/**
	 * Load the account info based on the ID passed into the activity
	 * via the Intent. 
	 * 
	 */
	private void loadAccountInfo() {
		String mAccountName = "";
		
		// A zero row id stands for all accounts in mCurrencyCode rather than a single account.
		if(mRowId != 0) {
			Cursor cursor = mDbHelper.fetchAccount(mRowId);
	
			if(cursor != null) {
				cursor.moveToFirst();

				mAccountName       = cursor.getString(cursor.getColumnIndexOrThrow("name"));
				// For a single account, the currency comes from that account's own row, not from
				// mCurrencyCode.
				mCurrency          = mDbHelper.fetchCurrencyObj(cursor.getString(cursor.getColumnIndex("currency")));
				
				cursor.close();
			}
			
		} else {
			
			// Builds a heading from the "all" string, the currency code and the "accounts" string.
			mAccountName = getString(R.string.all) + " " + mCurrencyCode + " " + getString(R.string.accounts) ;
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
	     
	     // Period 18 is a custom date range
	     if (period == 18) {
	         mReportingPeriod.setText(Local.getDateString(startDate) + " to "
	                 + Local.getDateString(endDate));
	     } else {
	         // Any other period id is turned into its display text by getPeriodById.
	         mReportingPeriod.setText(getPeriodById(selectedPeriod.intValue()));
	     }
	 
	 }
	 
	 protected void viewExpenseByPayee(long categoryId) {
			Intent i = new Intent(this, ExpenseByPayee.class);

			i.putExtra(Common.getIntentName("ExpenseByPayee", "account_id"), mRowId);
			i.putExtra(Common.getIntentName("ExpenseByPayee", "start_date"), startDate);
			i.putExtra(Common.getIntentName("ExpenseByPayee", "end_date"), endDate);
			i.putExtra(Common.getIntentName("ExpenseByPayee", "period"), selectedPeriod);
			i.putExtra(Common.getIntentName("ExpenseByPayee", "currency_code"), mCurrencyCode);
			// Passes the tapped category with sub-categories included, so the payee report can
			// narrow its totals.
			i.putExtra(Common.getIntentName("ExpenseByPayee", "category_id"), categoryId);
			i.putExtra(Common.getIntentName("ExpenseByPayee", "include_subcats"), true);
			startActivity(i);
		}
		 
	 protected void viewExpenseBySubCategory(long categoryId) {
			Intent i = new Intent(this, ExpenseBySubCategory.class);

			i.putExtra(Common.getIntentName("ExpenseBySubCategory", "account_id"), mRowId);
			i.putExtra(Common.getIntentName("ExpenseBySubCategory", "start_date"), startDate);
			i.putExtra(Common.getIntentName("ExpenseBySubCategory", "end_date"), endDate);
			i.putExtra(Common.getIntentName("ExpenseBySubCategory", "period"), selectedPeriod);
			i.putExtra(Common.getIntentName("ExpenseBySubCategory", "currency_code"), mCurrencyCode);
			// Unlike the payee and transaction drill-downs, no include_subcats extra is sent here.
			i.putExtra(Common.getIntentName("ExpenseBySubCategory", "category_id"), categoryId);
			startActivity(i);
		}
		 
	 @Override
		protected void onResume() {
			super.onResume();
			// Reloads on every resume so the list reflects changes made in activities started from
			// here.
			fillData();
		}
}
