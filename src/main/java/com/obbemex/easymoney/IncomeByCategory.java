/*
 * Shows an income report for one account, or for every account in a currency when mRowId is 0, as
 * a list with one row per category holding its name, share of the total, a colored bar and the
 * amount. onResume maps the skin's header views and then calls fillData, which fills the header,
 * sums the category totals and binds the cursor through a ViewBinder. Tapping a row stores its id
 * in mSelectedCategory and opens an option dialog. That dialog starts the subcategory, payee or
 * transaction view with the same account, dates, period and currency. The options menu changes the
 * period or account, opens other reports or lists transactions.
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

public class IncomeByCategory extends Report{
	
	/**
	 * Menu item ids run from Menu.FIRST to Menu.FIRST+4 and are distinct, so onMenuItemSelected
	 * can dispatch on them. The display order comes from the order argument in
	 * onCreateOptionsMenu, not from these values.
	 */
	protected static final int ACCOUNTS_ID = Menu.FIRST+3;
	protected static final int MORE_REPORTS_ID = Menu.FIRST+2;
	protected static final int PERIOD_ID = Menu.FIRST+1;
	protected static final int VIEW_TRANSACTIONS_ID = Menu.FIRST;	
	protected static final int SELECT_ACCOUNT_ID = Menu.FIRST+4; 	
		
	protected TextView mAccountNameText;
	protected Currency mCurrency;
	protected TextView mTotalText;
	protected TextView mReportingPeriod;
	protected TextView mCategoryText;
	protected TextView mListHeaderLeftText;
	
	/**
	 * Row id of the last tapped category; the option dialog's listener reads it when an option is
	 * picked, not when the dialog is built.
	 */
	protected long mSelectedCategory;
	
	/**
	 * Static, so every instance of this activity shares them. fillData resets the total and the
	 * max before each binding pass, and the ViewBinder reads them while rows are drawn.
	 */
	protected static double mMaxAmount = 0;
	protected static double mTotalAmount = 0;
	protected static double mScreenWidth = 0;
	
	static final int VIEW_OPTION_DIALOG_ID = 11;	
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Assigned before super.onCreate, so it is already set while the base class's onCreate
		// runs.
		IntentName = "IncomeByCategory";
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.income_by_category);		
		
		registerForContextMenu(getListView());		
		
		ListView lv = (ListView)findViewById(android.R.id.list);
		lv.clearFocus();
	}	
		
	@Override
	protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        switch(id) {
	     case VIEW_OPTION_DIALOG_ID:	    	 
	    	 builder.setTitle(getString(R.string.select_option));
	    	 String [] option = getResources().getStringArray(R.array.main_category_view_option);
	    	 final ArrayAdapter<String> optionAdapter = new ArrayAdapter<String>(this,R.layout.simple_list_item_1, option);
	    	 
	    	 // Item positions map to actions: 0 opens the subcategory report, 1 the payee report
	    	 // and 2 the transaction list, each for mSelectedCategory; any other position does
	    	 // nothing.
	    	 builder.setAdapter(optionAdapter, new DialogInterface.OnClickListener() {
	 	      	public void onClick(DialogInterface dialog, int item) {					
				
	 	      		if(item == 0){
	 	      			viewIncomeBySubCategory(mSelectedCategory);
	 	      		} else if(item == 1){
	 	      			viewIncomeByPayee(mSelectedCategory);	
	 	      		} else if(item == 2){
	 	      			viewTransactions(mSelectedCategory);
	 	      		}	 	      		     			   
	 	      	}    	      	
	 	     });

	    	 dialog = builder.create();
	    	 break;
	     default:
	    	 dialog = super.onCreateDialog(id);	   
        }
        return dialog;
    }	
	
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	
        // The order arguments 0 to 4 list the menu as period, account, transactions, accounts
        // overview, more reports.
        menu.add(0, PERIOD_ID, 0, getString(R.string.change_period))
        	.setIcon(R.drawable.ic_menu_today);
        
        menu.add(0, SELECT_ACCOUNT_ID, 1, getString(R.string.select_account))
        	.setIcon(R.drawable.ic_accounts);        
		        
        menu.add(0, VIEW_TRANSACTIONS_ID, 2, getString(R.string.view_transactions))
        	.setIcon(R.drawable.ic_view_transactions);		        
		        
        menu.add(0, ACCOUNTS_ID, 3, getString(R.string.accounts_overview))
			.setIcon(R.drawable.ic_home);
			        
		menu.add(0, MORE_REPORTS_ID, 4, getString(R.string.more_reports))
			.setIcon(R.drawable.ic_view_reports);
		
        return true;
    }
	
	@Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Returns true for the five ids added in onCreateOptionsMenu; any other item goes to the
        // base class.
        switch(item.getItemId()) {
        	case VIEW_TRANSACTIONS_ID:       	
	    		viewTransactions();
	        	return true;
        	case PERIOD_ID: 
				// The period, charts and accounts dialogs are not handled in onCreateDialog here and fall through to
				// super.onCreateDialog.
				showDialog(PERIOD_DIALOG_ID);
	            return true;        		    
        	case SELECT_ACCOUNT_ID: 
				showDialog(ACCOUNTS_DIALOG_ID);
	            return true;        		    
        	case MORE_REPORTS_ID:
			    showDialog(CHARTS_DIALOG_ID);
			    return true;		    		    
			case ACCOUNTS_ID:
			    listAccounts();
			    return true;	
        }

        return super.onMenuItemSelected(featureId, item);
    }	
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
				
		// With a cursor adapter the id is the _id column of the clicked category row.
		mSelectedCategory = id;
		
		// removeDialog drops the dialog cached by showDialog, so onCreateDialog builds it again on
		// each tap.
		removeDialog(VIEW_OPTION_DIALOG_ID); 	
    	showDialog(VIEW_OPTION_DIALOG_ID);
	}
	
	@Override
	protected void fillData() {
		    	
		// Runs first because it sets mCurrency, which formats the total below, and fills the
		// header texts.
		loadAccountInfo();
		
    	Cursor cursor = mDbHelper.fetchIncomeByCategory(mRowId, startDate, endDate, mCurrencyCode);
    	
    	// Reset on every call. Leaving mMaxAmount at 0 lets the binder take the first bound row's
    	// amount as the bar scale.
    	mTotalAmount = 0;
    	mMaxAmount = 0;
    	
    	//compute total amount
    	if(cursor != null){
    		// Walks the rows once and skips moveToNext on the last row, so the loop runs getCount
    		// times. With zero rows it never runs and the total stays 0.
    		cursor.moveToFirst();
	    	for(int i=0; i < cursor.getCount(); i++){
	    		mTotalAmount += cursor.getDouble(cursor.getColumnIndex("total"));
		    	if(!cursor.isLast()){
		    		cursor.moveToNext();
		    	}	    		
	    	}
    	}
    	
    	mTotalText.setText(mCurrency.formatAmount(mTotalAmount));
    	
    	DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
    	mScreenWidth = (double)dm.widthPixels;
        // The amount column's share grows with the formatted total's length. A 9-character total
        // gives 9*0.01+0.15 = 0.24 of the screen, leaving a barWidth of 0.76 for a full-ratio bar.
        final double amountWidth = ((double)mTotalText.length()*0.01 + 0.15);	        
        final double barWidth = 1-amountWidth;  
    	    	
		// The binder ignores columnIndex and fills each view by its id, so these names only pair a
		// column with each of the four row views; total and category appear twice on purpose.
		String[] from = new String[] {"total", "category", "total", "category"};
		int[] to = new int[] { R.id.category, R.id.percent, R.id.bar, R.id.amount};
		
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.income_by_category_row, cursor, from, to);
        setListAdapter(adapter);
               
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
        	        	
           // Runs for each mapped view of each row and reads the row's values each time. Returning
           // true stops the adapter's default binding for the four known views.
           public boolean setViewValue(View view, Cursor cursor, int columnIndex){
        	  boolean retval = false;
        	  DecimalFormat numFormat = new DecimalFormat();        	  
        	  TextView tv = (TextView)view;
        	  double amount = cursor.getDouble(cursor.getColumnIndex("total"));
        	  String color = cursor.getString(cursor.getColumnIndex("color"));
        	               	      	   
        	  if(mMaxAmount == 0) mMaxAmount = amount; //set the first amount as the max amount
        	  
        	  // With rows of 300 then 100, the first bar gets ratio 1 and the second 0.333, and
        	  // percent gives 75.00% and 25.00% of the 400 total. A later row larger than the
        	  // first gives a ratio above 1.
        	  final double ratio = amount / mMaxAmount;	        	  
        	  final double percent = amount / mTotalAmount;  
        	  
        	  String name = cursor.getString(cursor.getColumnIndex("category"));
        	  
        	  switch(view.getId()){
	        	  case R.id.amount:
	        		  tv.setText(mCurrency.formatAmountShort(amount));	     	
	        		  tv.setWidth((int) (mScreenWidth * amountWidth));
	        		  retval = true; 
	        		  break;
	        	  case R.id.category:
	        		  tv.setText(name);
	        		  retval = true; 	     	
	        		  break;
	        	  case R.id.bar:
	        		  // The color column is prefixed with # to form the color string passed to
	        		  // GraphMgr.
	        		  tv.setBackgroundDrawable(GraphMgr.getExpenseBar("#" + color));
	        		  // On a 480-pixel screen with a barWidth of 0.76, a ratio of 0.333 gives
	        		  // (int)(480*0.333*0.76) = 121 pixels.
	        		  tv.setWidth((int) (mScreenWidth * ratio * barWidth));
	        		  retval = true; 	        	
	        		  break;
	        	  case R.id.percent:	     	
					// The 0.00 pattern keeps two decimals, so a percent of 0.75 prints as
					// (75.00%).
					numFormat.applyPattern("0.00");
					String strPercent = "(" + numFormat.format(percent*100) + "%)";
	        		  tv.setText(strPercent);
	        		  retval = true; 
	        		  break;	        	
	        }   	 
           return retval; 
           } 
        });
    }	
	
	/**
	 * Opens the transaction search for the report's account, dates, period and currency, with no
	 * category filter.
	 */
	private void viewTransactions(){

		Intent i = new Intent(this, TranList.class);		
		
		i.putExtra(Common.getIntentName("TranList","account_id"), mRowId);			            
		i.putExtra(Common.getIntentName("TranList","start_date"), startDate);
		i.putExtra(Common.getIntentName("TranList","end_date"), endDate); 
		i.putExtra(Common.getIntentName("TranList","period"), selectedPeriod);
		i.putExtra(Common.getIntentName("TranList","currency_code"), mCurrencyCode);
		i.putExtra(Common.getIntentName("TranList","mode"), "Search");
		startActivity(i);
	}
	
	/**
	 * Same search as viewTransactions() but limited to categoryId, with include_subcats set to
	 * true.
	 */
	private void viewTransactions(long categoryId){

		Intent i = new Intent(this, TranList.class);		
				
		i.putExtra(Common.getIntentName("TranList","account_id"), mRowId);
		i.putExtra(Common.getIntentName("TranList","category_id"), categoryId);			            
		i.putExtra(Common.getIntentName("TranList","start_date"), startDate);
		i.putExtra(Common.getIntentName("TranList","end_date"), endDate); 
		i.putExtra(Common.getIntentName("TranList","period"), selectedPeriod);
		i.putExtra(Common.getIntentName("TranList","currency_code"), mCurrencyCode);
		i.putExtra(Common.getIntentName("TranList","mode"), "Search"); 
		i.putExtra(Common.getIntentName("TranList","include_subcats"), true);
		startActivity(i);
	}
		
	/**
	 * Sets mCurrency and the header texts; fillData depends on mCurrency being set here.
	 */
	private void loadAccountInfo(){
		
		String mAccountName = "";
		
		// A non-zero mRowId names one account, whose name and currency come from its row. 0 means
		// all accounts in mCurrencyCode, labelled with the all and accounts strings around the
		// code.
		if(mRowId != 0){
			
			Cursor cursor = mDbHelper.fetchAccount(mRowId);
			
			if(cursor != null) {
	        	cursor.moveToFirst();	        	
	        	
	        	mAccountName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
	        	
	        	String currency_code = cursor.getString(cursor.getColumnIndex("currency"));
	        	mCurrency = mDbHelper.fetchCurrencyObj(currency_code);
	        	cursor.close();
			}
					
		}else{			
			mAccountName = getString(R.string.all) + " " + mCurrencyCode + " " + getString(R.string.accounts);
			mCurrency = mDbHelper.fetchCurrencyObj(mCurrencyCode);
		}		
        
		mAccountNameText.setText(mAccountName);
		updateReportingPeriodText(selectedPeriod.intValue());
		
	}
	
	private void listAccounts() {
		Intent i = new Intent(this, AccountList.class);
		startActivity(i);
	}
	
	/**
	 * Update the reporting period text based on the selected period
	 */
	protected void updateReportingPeriodText(int period){
		
		// Period 18 shows the explicit startDate to endDate range. Any other value shows the name
		// from getPeriodById, which is given selectedPeriod rather than the argument.
		if(period == 18){
			
			mReportingPeriod.setText(Local.getDateString(startDate)+ " to " + 
					Local.getDateString(endDate));
		}
		else{
			mReportingPeriod.setText(getPeriodById(selectedPeriod.intValue()));
		}		
	}
	
	/**
	 * Opens the payee report for categoryId with include_subcats set to true, carrying the same
	 * account, dates, period and currency.
	 */
	protected void viewIncomeByPayee(long categoryId){
		Intent i = new Intent(this, IncomeByPayee.class);		
		
		i.putExtra(Common.getIntentName("IncomeByPayee","account_id"), mRowId);			            
		i.putExtra(Common.getIntentName("IncomeByPayee","start_date"), startDate);
		i.putExtra(Common.getIntentName("IncomeByPayee","end_date"), endDate); 
		i.putExtra(Common.getIntentName("IncomeByPayee","period"), selectedPeriod);
		i.putExtra(Common.getIntentName("IncomeByPayee","currency_code"), mCurrencyCode);
		i.putExtra(Common.getIntentName("IncomeByPayee","category_id"), categoryId);	
		i.putExtra(Common.getIntentName("IncomeByPayee","include_subcats"), true);			
		startActivity(i);
		
	}
	
	/**
	 * Opens the subcategory report for categoryId; unlike the payee and transaction views, it
	 * passes no include_subcats extra.
	 */
	protected void viewIncomeBySubCategory(long categoryId){
		
		Intent i = new Intent(this, IncomeBySubCategory.class);
		
		i.putExtra(Common.getIntentName("IncomeBySubCategory", "account_id"), mRowId);
		i.putExtra(Common.getIntentName("IncomeBySubCategory", "start_date"), startDate);
		i.putExtra(Common.getIntentName("IncomeBySubCategory", "end_date"), endDate); 
		i.putExtra(Common.getIntentName("IncomeBySubCategory", "period"), selectedPeriod);
		i.putExtra(Common.getIntentName("IncomeBySubCategory", "currency_code"), mCurrencyCode);
		i.putExtra(Common.getIntentName("IncomeBySubCategory", "category_id"), categoryId);
		startActivity(i);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		initSkin(mDbHelper, "Income", false);
		
		// The header fields are copied from the base class's views only after initSkin. fillData
		// runs last because it writes into them.
		mAccountNameText = mH1LeftText;
		mTotalText = mH2RightText;
		mReportingPeriod = mDividerRightText;
		
		mCategoryText = mH2LeftText;
		mCategoryText.setText(getString(R.string.income_by_category));
		mListHeaderLeftText = mDividerLeftText;
		
		//update the text of the first left column of the list
		mListHeaderLeftText.setText(getString(R.string.category));		
		
		fillData();
		
	}
			
}
