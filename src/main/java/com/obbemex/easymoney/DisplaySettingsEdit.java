/*
 * Edits display settings: the default short- and long-term reporting periods, how account balances
 * are shown, and two look-ahead periods in days, a general one and one for bills. onCreate loads
 * UserSettings through BillReminderMgr, fills each spinner from string lists, and populateFields
 * turns the stored values into positions. On save, the selections are mapped back to period ids,
 * positions and day counts, then persisted. After a successful save, shared state is reloaded,
 * widgets are updated and the app's service is started.
 */
package com.obbemex.easymoney;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

public class DisplaySettingsEdit extends MyActivity {
		
	private String[] mPeriodList;
	private String[] mAccountBalanceOptions;
	private String[] mForwardPeriodOptions;
	private UserSettings mSettings;
	private Spinner mShortTermReports;
	private Spinner mLongTermReports;
	private Spinner mAccountBalanceDisplay;
	private Spinner mForwardPeriod;
	private BillReminderMgr mBillMgr;
	private Spinner mForwardPeriodBills;
	private String[] mChartPeriodList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		mBillMgr = new BillReminderMgr(this);
		// The database is open only during setup; it is closed at the end of onCreate and reopened
		// in onResume.
		mBillMgr.open();		
		setContentView(R.layout.display_settings);
		
		mSettings = new UserSettings();
		mSettings.load(mBillMgr);
		mChartPeriodList = Report.getChartPeriodList(this);		
		// Must run before the short-term adapter is created, because it fills mPeriodList.
		getPeriodList();
		mAccountBalanceOptions = this.getResources().getStringArray(R.array.account_balance_display);
		mForwardPeriodOptions = this.getResources().getStringArray(R.array.forward_period);
    	
		mAccountBalanceDisplay = (Spinner) findViewById(R.id.account_balance_display);		
		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mAccountBalanceOptions);
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mAccountBalanceDisplay.setAdapter(adapter1);
		
		mForwardPeriod = (Spinner) findViewById(R.id.forward_period);		
		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mForwardPeriodOptions);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mForwardPeriod.setAdapter(adapter2);
		
		mForwardPeriodBills = (Spinner) findViewById(R.id.forward_period_bills);		
		// Both look-ahead spinners share one options array, so saveState parses both the same way.
		ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mForwardPeriodOptions);
		adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mForwardPeriodBills.setAdapter(adapter3);
		
		mShortTermReports = (Spinner) findViewById(R.id.short_term_reports);		
		ArrayAdapter<String> dataAdapter1a = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mPeriodList);
    	dataAdapter1a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	mShortTermReports.setAdapter(dataAdapter1a);    
    	
    	mLongTermReports = (Spinner) findViewById(R.id.long_term_reports);		
		ArrayAdapter<String> dataAdapter2a = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mChartPeriodList);
    	dataAdapter2a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	mLongTermReports.setAdapter(dataAdapter2a);
    	populateFields();		
		
		// Confirm button
		
		Button confirmButton = (Button) findViewById(R.id.save);
	    
	    confirmButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View view) {
	        	
	        	saveState();
	        	
	        	setResult(RESULT_OK);
	        	finish();
	        }
		});
	    
	    // Cancel button
		
		Button cancelButton = (Button) findViewById(R.id.cancel);
	    
	    cancelButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View view) {	        	
	        	setResult(RESULT_CANCELED);
	        	finish();
	        }
		});
	    
	    mBillMgr.close();
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
	    switch (item.getItemId()) {
	    }
	    
	    return super.onMenuItemSelected(featureId, item);
	}
	
	private void populateFields() {

		// Periods are stored as ids and shown as names: Report.getPeriodById turns the id into a
		// name, and the name's position in the list is selected.
		mShortTermReports.setSelection(Common.getArrayItemIndex(mPeriodList, Report.getPeriodById(mSettings.getDefaultReportingPeriod())));
		mLongTermReports.setSelection(Common.getArrayItemIndex(mChartPeriodList, Report.getPeriodById(mSettings.getDefaultReportingChartPeriod())));
		// The balance display option is stored directly as a position in account_balance_display.
		mAccountBalanceDisplay.setSelection(mSettings.getAccountBalanceDisplay());
		
		// Forward period
		
		int selection = 0;
		
		// A value of zero or less selects position 0. A positive count n is matched against the
		// text n, a space and the days_in_advance string; for 7, that is the entry made of 7
		// followed by that string.
		if (mSettings.getForwardPeriod() > 0) {
			selection = Common.getArrayItemIndex(mForwardPeriodOptions, mSettings.getForwardPeriod() + " " + getString(R.string.days_in_advance));
		}
		
		mForwardPeriod.setSelection(selection);
		
		selection = 0;
		
		if (mSettings.getForwardPeriodBills() > 0) {
			selection = Common.getArrayItemIndex(mForwardPeriodOptions, mSettings.getForwardPeriodBills() + " " + getString(R.string.days_in_advance));
		}
		
		mForwardPeriodBills.setSelection(selection);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		super.onCreateOptionsMenu(menu);
	    
	    return true;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	                 
	}
	
	@Override
	protected void onPause() {
		super.onPause();		
		mBillMgr.close();
	}
	
	@Override
	protected void onResume() {
		super.onResume();		
		mBillMgr.open();
	}
	
	private void saveState() {
		
		// Reverses populateFields by mapping the selected name back to a period id.
		mSettings.setDefaultReportingPeriod(Report.getPeriodIdByName(getBaseContext(), mShortTermReports.getSelectedItem().toString()));
		mSettings.setDefaultReportingChartPeriod(Report.getPeriodIdByName(getBaseContext(), mLongTermReports.getSelectedItem().toString()));
		mSettings.setAccountBalanceDisplay(mAccountBalanceDisplay.getSelectedItemPosition());
		
		int numDays = 0;
		
		// Position 0 stands for no look-ahead and saves 0. Other entries are parsed by removing
		// the days_in_advance text and trimming, which leaves the number; a non-numeric leftover
		// makes Integer.valueOf throw NumberFormatException.
		if (mForwardPeriod.getSelectedItemPosition() > 0) {
			String text = mForwardPeriod.getSelectedItem().toString();
			text = text.replace(getString(R.string.days_in_advance), "").trim();
			numDays = Integer.valueOf(text);
		}
		
		mSettings.setForwardPeriod(numDays);
		
		numDays = 0;
		
		if (mForwardPeriodBills.getSelectedItemPosition() > 0) {
			String text = mForwardPeriodBills.getSelectedItem().toString();
			text = text.replace(getString(R.string.days_in_advance), "").trim();
			numDays = Integer.valueOf(text);
		}
		
		mSettings.setForwardPeriodBills(numDays);
		
		// The follow-up steps run only when the save reports success.
		if (mSettings.save(mBillMgr)) {

			Common.init(mBillMgr);
			Common.updateWidgets(this);
			
			Intent serviceIntent = new Intent();
			serviceIntent.setAction("com.obbemex.easymoney.EasyMoney_Service");
			// Restricting the intent to this package lets the action resolve to this app's
			// service; newer Android versions reject fully implicit service intents in
			// startService.
			serviceIntent.setPackage(getPackageName());
			startService(serviceIntent);
		}
	}

	// Copies the period list without its first entry
	protected void getPeriodList() {

		String[] periods = Report.getPeriodList(this);
		
		// With five periods the result has four, periods[1] to periods[4]. An empty list would
		// give a size of -1 and throw NegativeArraySizeException.
		mPeriodList = new String[periods.length - 1];
		
		for (int i = 0; i < mPeriodList.length; i++) {			
			mPeriodList[i] = periods[i+1];
		}
	}
	
}
