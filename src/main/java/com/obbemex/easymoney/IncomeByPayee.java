/*
 * Shows income grouped by payee for the category in mCategoryId, optionally with its
 * subcategories, over the report's account, dates and currency. onResume maps the skin's header
 * views and calls fillData. fillData sets the currency and header texts, sums the payee totals and
 * binds rows through a ViewBinder that draws the name, percent, bar and amount. Tapping a row
 * looks up a payee from the row id and opens the transaction search for it. The options menu
 * changes the period or account, opens other reports or lists the category's transactions.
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

public class IncomeByPayee extends Report{

	protected static final int ACCOUNTS_ID = Menu.FIRST+3;
	protected static final int MORE_REPORTS_ID = Menu.FIRST+2;
	protected static final int PERIOD_ID = Menu.FIRST+1;
	protected static final int VIEW_TRANSACTIONS_ID = Menu.FIRST;	
	protected static final int SELECT_ACCOUNT_ID = Menu.FIRST+4;
	
	/**
	 * Static, so every instance of this activity shares them; fillData resets the total and the
	 * max before each binding pass.
	 */
	protected static double mMaxAmount = 0;
	protected static double mTotalAmount = 0;
	protected static double mScreenWidth = 0;
	
	protected TextView mReportTypeText;
	protected TextView mCategoryNameText;
	protected TextView mTotalText;
	protected TextView mReportingPeriod;
	protected TextView mCategoryText;
	
	protected Currency mCurrency;
	
	/**
	 * Payee name set by onListItemClick and read by viewTransactionsByPayee.
	 */
	protected String mSelectedPayee;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Assigned before super.onCreate, so it is already set while the base class's onCreate
		// runs.
		IntentName = "IncomeByPayee";
		
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.income_by_payee);
		
		registerForContextMenu(getListView());	
		
		ListView lv = (ListView)findViewById(android.R.id.list);
		lv.clearFocus();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	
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
    protected void fillData() {
		    	
		loadAccountInfo();
		
    	// Unlike the category report, this query also filters by mCategoryId and mIncludeSubCats.
    	Cursor cursor = mDbHelper.fetchIncomeByPayee(mRowId, startDate, endDate, mCurrencyCode, mCategoryId, mIncludeSubCats);
        
    	// Reset on every call so the binder takes the first bound row's amount as the bar scale.
    	mTotalAmount = 0;
    	mMaxAmount = 0;
    	
    	if(cursor != null){
    	 //compute total amount
	    	cursor.moveToFirst();
	    	// Steps through the rows once and skips moveToNext on the last row. With zero rows the
	    	// total stays 0.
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
        // A 10-character total gives 10*0.01+0.15 = 0.25 of the screen width to the amount column,
        // and 0.75 to a full-ratio bar.
        final double amountWidth = ((double)mTotalText.length()*0.01 + 0.15);	        
        final double barWidth = 1-amountWidth;        
        
    	// The binder dispatches on view id and ignores columnIndex, so these names only give each
    	// of the four views a column.
    	String[] from = new String[] {"total", "payee", "total", "payee"};
		int[] to = new int[] { R.id.payee, R.id.percent, R.id.bar, R.id.amount};
		
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.income_by_payee_row, cursor, from, to);
        setListAdapter(adapter);
        
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
           // Returns true for the four known views so the adapter skips its default text binding
           // for them.
           public boolean setViewValue(View view, Cursor cursor, int columnIndex){
        	  boolean retval = false;  
        	  DecimalFormat numFormat = new DecimalFormat();        	  
        	  TextView tv = (TextView)view;
        	  double amount = cursor.getDouble(cursor.getColumnIndex("total"));
        	  String color = cursor.getString(cursor.getColumnIndex("color"));
        	      	   
        	  if(mMaxAmount == 0) mMaxAmount = amount; //set the first amount as the max amount
        	  
        	  // With payee totals of 200 then 50, the first row gets ratio 1 and 80.00%, the
        	  // second ratio 0.25 and 20.00%. On a 480-pixel screen with a barWidth of 0.75, the
        	  // second bar is (int)(480*0.25*0.75) = 90 pixels.
        	  final double ratio = (amount / mMaxAmount);        	       	  
        	  final double percent = amount / mTotalAmount;  
        	  
        	  String name = cursor.getString(cursor.getColumnIndex("payee"));        	        	 
        	 
        	  switch(view.getId()){
	        	  case R.id.amount:
	        		  tv.setText(mCurrency.formatAmountShort(amount));	     	
	        		  tv.setWidth((int) (mScreenWidth * amountWidth));
	        		  retval = true; 
	        		  break;
	        	  case R.id.payee:
	        		  tv.setText(name);
	        		  retval = true; 	     	
	        		  break;
	        	  case R.id.bar:
	        		  tv.setBackgroundDrawable(GraphMgr.getExpenseBar("#" + color));
	        		  tv.setWidth((int) (mScreenWidth * ratio * barWidth));
	        		  retval = true; 	        	
	        		  break;
	        	  case R.id.percent:	     	
	        		  numFormat.applyPattern("0.00");
		    	      tv.setText("(" + numFormat.format(percent*100) + "%)");	   
	        		  retval = true; 
	        		  break;	        	
	        }   	 
           return retval; 
           } 
        });
    }	
	
	/**
	 * Lists transactions for the report's account, category, dates, period and currency. Unlike
	 * viewTransactionsByPayee, it passes no include_subcats extra.
	 */
	private void viewTransactions(){

		Intent i = new Intent(this, TranList.class);		
				
		i.putExtra(Common.getIntentName("TranList", "account_id"), mRowId);
		i.putExtra(Common.getIntentName("TranList", "category_id"), mCategoryId);			            
		i.putExtra(Common.getIntentName("TranList", "start_date"), startDate);
		i.putExtra(Common.getIntentName("TranList", "end_date"), endDate); 
		i.putExtra(Common.getIntentName("TranList", "period"), selectedPeriod);
		i.putExtra(Common.getIntentName("TranList", "currency_code"), mCurrencyCode);
		i.putExtra(Common.getIntentName("TranList", "mode"), "Search"); 
		startActivity(i);
	}	
		
	/**
	 * Sets mCurrency from the account's currency when mRowId is non-zero, otherwise from
	 * mCurrencyCode. It then fills the report type, category name and period headers; fillData
	 * needs mCurrency before it formats the total.
	 */
	private void loadAccountInfo(){
		
		if(mRowId != 0){
			
			Cursor cursor = mDbHelper.fetchAccount(mRowId);
			
			if(cursor != null) {
	        	String currency_code = cursor.getString(cursor.getColumnIndex("currency"));
	        	mCurrency = mDbHelper.fetchCurrencyObj(currency_code);
	        	cursor.close();
			}		
			
		}else{			
			mCurrency = mDbHelper.fetchCurrencyObj(mCurrencyCode);
		}		
        
		mReportTypeText.setText(getString(R.string.income_by_payee_item));		
		mCategoryNameText.setText(mDbHelper.getCategoryById(mCategoryId));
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
		
		// Period 18 shows the startDate to endDate range; other values show getPeriodById of
		// selectedPeriod.
		if(period == 18){
			
			mReportingPeriod.setText(Local.getDateString(startDate)+ " to " + 
					Local.getDateString(endDate));
		}
		else{
			mReportingPeriod.setText(getPeriodById(selectedPeriod.intValue()));
		}		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The header fields are copied from the base class's views only after initSkin, and
		// fillData runs last because it writes into them.
		initSkin(mDbHelper, "Income", false);
		
		mReportTypeText = mH1LeftText; 
		mCategoryNameText = mH2LeftText;
		mTotalText = mH2RightText;
		mReportingPeriod = mDividerRightText;
		mCategoryText = mDividerLeftText;
		
		fillData();		
	}
	
	/**
	 * Opens the transaction search with the same account, category, period and currency extras as
	 * viewTransactions, plus the payee read from mSelectedPayee.
	 */
	private void viewTransactionsByPayee(String payee){
		Intent i = new Intent(this, TranList.class);		
		
		i.putExtra(Common.getIntentName("TranList","account_id"), mRowId);			            
		i.putExtra(Common.getIntentName("TranList","category_id"), mCategoryId);
		i.putExtra(Common.getIntentName("TranList","include_subcats"), mIncludeSubCats);
		i.putExtra(Common.getIntentName("TranList","start_date"), startDate);
		i.putExtra(Common.getIntentName("TranList","end_date"), endDate); 
		i.putExtra(Common.getIntentName("TranList","period"), selectedPeriod);
		i.putExtra(Common.getIntentName("TranList","currency_code"), mCurrencyCode);
		i.putExtra(Common.getIntentName("TranList","mode"), "Search");
		i.putExtra(Common.getIntentName("TranList","payee"), mSelectedPayee);
		startActivity(i);
	}
		
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// The clicked row id is passed to getPayeeByTranId, and the returned name is stored before
		// the search opens.
		mSelectedPayee = mDbHelper.getPayeeByTranId(id);
		
		viewTransactionsByPayee(mSelectedPayee);
	}
	
}
