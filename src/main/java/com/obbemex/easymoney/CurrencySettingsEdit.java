/*
 * Lets the user edit currency settings: the default currency, the bills-reminder currency, and the
 * symbol, placement, decimal places and separators of the currency being edited. onCreate opens
 * BillReminderMgr, loads UserSettings and fetches the Currency object for the saved code. It then
 * gives each Spinner an adapter and a listener, and calls populateFields to select the stored
 * values. Listeners write selections straight into mCurrency and rebuild the placement spinner,
 * whose labels come from mCurrency. The save button copies every spinner into mSettings and
 * mCurrency and persists both; cancel finishes without saving.
 */
package com.obbemex.easymoney;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

public class CurrencySettingsEdit extends MyActivity{
	
	private Spinner mCurrencyDecimalSeparator;
	private Spinner mCurrencySymbol;
	private Spinner mCurrencySymbolPlacement;
	private Spinner mCurrencyDecimalPlaces;
	private Spinner mCurrencyGroupSeparator;
	private Spinner mDefaultCurrency;
	private String[] mCurrencySymbolList;
	private String[] mCurrencyCodeList;
	private BillReminderMgr mBillMgr;
	private UserSettings mSettings;
	private Spinner mCurrencyCode;
	private Spinner mBillsReminderCurrency;
	private Currency mCurrency;
	/**
	 * Stays true until the currency-code spinner delivers its first selection event. While it is
	 * true, the default and bills-reminder spinners do not push their selection onto the
	 * currency-code spinner, and the code listener does not reload mCurrency, so the values set by
	 * populateFields are not overwritten.
	 */
	private boolean mFirstLoad = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Init objects
		
		mBillMgr = new BillReminderMgr(this);
		// The database stays open only for the setup below. It is closed at the end of onCreate
		// and reopened in onResume, which Android calls before the screen takes input.
		mBillMgr.open();
		
		setContentView(R.layout.currency_settings);
		
		mSettings = new UserSettings();
		// Settings must load first, because the saved currency code chooses which Currency record
		// is fetched and which symbols are listed below.
		mSettings.load(mBillMgr);
		
		// Load currency specific items
		
		mCurrency = mBillMgr.fetchCurrencyObj(mSettings.getCurrencyCode());
		// The same code list backs three spinners (default currency, currency code and
		// bills-reminder currency), so a position in one names the same code in the others.
		mCurrencyCodeList = Currency.getCodeList(mBillMgr);
		
		// Add setting items
		
		// Default currency
		
		mDefaultCurrency = (Spinner) findViewById(R.id.default_currency);		
		ArrayAdapter<String> dataAdapter1a = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mCurrencyCodeList);
    	dataAdapter1a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	mDefaultCurrency.setAdapter(dataAdapter1a);
    	mDefaultCurrency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@SuppressWarnings("rawtypes")
			@Override
			public void onItemSelected(AdapterView parent, View view, int position, long id) {
				if (!mFirstLoad) {
					// Mirrors the chosen default onto the currency-code spinner. ArrayAdapter ids
					// equal positions, so id is a valid index into the shared code list.
					mCurrencyCode.setSelection((int)id);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
    		
    	});	
    		
		// Currency code and currency symbol
		
		mCurrencyCode = (Spinner) findViewById(R.id.currency_code);		
		ArrayAdapter<String> dataAdapter2a = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mCurrencyCodeList);
    	dataAdapter2a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	mCurrencyCode.setAdapter(dataAdapter2a);
    	mCurrencyCode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@SuppressWarnings("rawtypes")
			@Override
			public void onItemSelected(AdapterView parent, View view, int position, long id) {
				// The first event comes from the initial selection made in populateFields. It only
				// clears the flag, so the stored values already shown for mCurrency are kept.
				if (mFirstLoad) {
					mFirstLoad = false;
				} else {
				
					// Switching code replaces mCurrency with the stored record for that code. For
					// example, position 1 of a list [EUR, USD] loads the USD record, and every
					// dependent spinner is then reset from it.
					mCurrency = mBillMgr.fetchCurrencyObj(mCurrencyCodeList[(int)id]);
					
					// Symbols are listed per currency, so the list is rebuilt before the record's
					// symbol is looked up in it.
					refreshCurrencySymbolSpinner(mCurrency.getCurrencyCode());
					mCurrencySymbol.setSelection(Common.getArrayItemIndex(mCurrencySymbolList, mCurrency.getCurrencySymbol()));
					mCurrencyDecimalPlaces.setSelection((int)mCurrency.getDecimalPlaces());
					mCurrencyDecimalSeparator.setSelection(Common.getArrayItemIndex(getResources().getStringArray(R.array.currency_separator), mCurrency.getDecimalSeparator()));
					mCurrencyGroupSeparator.setSelection(Common.getArrayItemIndex(getResources().getStringArray(R.array.currency_separator), mCurrency.getGroupSeparator()));
					// Placement labels depend on the new currency's fields, so they are rebuilt
					// before the stored placement index is selected.
					refreshPlacementSpinner();
					mCurrencySymbolPlacement.setSelection((int)mCurrency.getPlacement());
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
    		
    	});
    	
    	// The first symbol list is for the saved currency code; refreshCurrencySymbolSpinner
    	// replaces this list and its adapter when the code changes.
    	mCurrencySymbolList = Currency.getSymbolList(mBillMgr, mSettings.getCurrencyCode());
    	mCurrencySymbol = (Spinner) findViewById(R.id.currency_symbol);		
		ArrayAdapter<String> dataAdapter2b = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mCurrencySymbolList);
    	dataAdapter2b.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	mCurrencySymbol.setAdapter(dataAdapter2b);
    	
    	mCurrencySymbol.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@SuppressWarnings("rawtypes")
			@Override
			public void onItemSelected(AdapterView parent, View view, int position, long id) {
				// mCurrencySymbolList is read at event time, so the index applies to whichever
				// list the adapter currently holds.
				mCurrency.setCurrencySymbol(mCurrencySymbolList[(int)id]);
				
				// A symbol equal to the currency code goes after the amount
				if (mCurrency.getCurrencySymbol().equals(mCurrencyCode.getSelectedItem().toString())) {
					mCurrency.setPlacement(1L);
					// Refreshing before setSelection(1) matters: the refresh restores the old
					// position, and the later call then overrides it with the forced index.
					refreshPlacementSpinner();
					mCurrencySymbolPlacement.setSelection(1);
				} else {
					refreshPlacementSpinner();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
    		
    	});
    	
    	// Placement
    	
    	mCurrencySymbolPlacement = (Spinner) findViewById(R.id.placement);		
		// Placement has no listener; its value reaches mCurrency only through the symbol listener
		// or through saveState.
		ArrayAdapter<String> dataAdapter2c = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mCurrency.getPlacementList());
    	dataAdapter2c.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	mCurrencySymbolPlacement.setAdapter(dataAdapter2c);
    	
    	// Decimal places
    	
    	mCurrencyDecimalPlaces = (Spinner) findViewById(R.id.decimal_places);		
		ArrayAdapter<String> dataAdapter2d = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.currency_decimal_places));
    	dataAdapter2d.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	mCurrencyDecimalPlaces.setAdapter(dataAdapter2d);
    	mCurrencyDecimalPlaces.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@SuppressWarnings("rawtypes")
			@Override
			public void onItemSelected(AdapterView parent, View view, int position, long id) {
				// The position doubles as the number of decimal places (position 2 means 2
				// places). This matches populateFields, which selects getDecimalPlaces() as an
				// index.
				mCurrency.setDecimalPlaces(id);
				refreshPlacementSpinner();				
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
    		
    	});
    	
    	mCurrencyDecimalSeparator = (Spinner) findViewById(R.id.decimal_separator);		
		ArrayAdapter<String> dataAdapter2e = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.currency_separator));
    	dataAdapter2e.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	mCurrencyDecimalSeparator.setAdapter(dataAdapter2e);
    	mCurrencyDecimalSeparator.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@SuppressWarnings("rawtypes")
			@Override
			public void onItemSelected(AdapterView parent, View view, int position, long id) {
				// The separator is stored as the displayed text of the chosen currency_separator
				// entry.
				mCurrency.setDecimalSeparator(mCurrencyDecimalSeparator.getSelectedItem().toString());
				refreshPlacementSpinner();				
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
    		
    	});
    	
    	mCurrencyGroupSeparator = (Spinner) findViewById(R.id.group_separator);		
		ArrayAdapter<String> dataAdapter2f = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.currency_separator));
    	dataAdapter2f.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	mCurrencyGroupSeparator.setAdapter(dataAdapter2f);
    	mCurrencyGroupSeparator.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@SuppressWarnings("rawtypes")
			@Override
			public void onItemSelected(AdapterView parent, View view, int position, long id) {
				mCurrency.setGroupSeparator(mCurrencyGroupSeparator.getSelectedItem().toString());
				refreshPlacementSpinner();				
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
    		
    	});
    	
    	// BillsReminder reporting currency
		
		mBillsReminderCurrency = (Spinner) findViewById(R.id.bills_reminder_currency);		
		ArrayAdapter<String> dataAdapter3a = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mCurrencyCodeList);
    	dataAdapter3a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	mBillsReminderCurrency.setAdapter(dataAdapter3a);
    	mBillsReminderCurrency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@SuppressWarnings("rawtypes")
			@Override
			public void onItemSelected(AdapterView parent, View view, int position, long id) {
				// Like the default-currency spinner, this one moves the currency-code spinner to
				// the same index, so the editable details follow the last code picked in either
				// spinner.
				if (!mFirstLoad) {
					mCurrencyCode.setSelection((int)id);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
    		
    	});
    	
    	// Runs after every adapter is set, since each setSelection indexes into its adapter's
    	// entries.
    	populateFields();		
		
		// Confirm button
		
		Button confirmButton = (Button) findViewById(R.id.save);
	    
	    confirmButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View view) {
	        	
	        	// Runs while the database is open, because onResume reopens it before any click
	        	// can arrive.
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

		// Each stored string is turned into a position by searching the spinner's backing array;
		// decimal places and placement are already stored as positions.
		mBillsReminderCurrency.setSelection(Common.getArrayItemIndex(mCurrencyCodeList, mSettings.getBillsReminderCurrency()));
		mDefaultCurrency.setSelection(Common.getArrayItemIndex(mCurrencyCodeList, mSettings.getCurrencyCode()));
		mCurrencyCode.setSelection(Common.getArrayItemIndex(mCurrencyCodeList, mSettings.getCurrencyCode()));		
		mCurrencySymbol.setSelection(Common.getArrayItemIndex(mCurrencySymbolList, mCurrency.getCurrencySymbol()));
		mCurrencyDecimalSeparator.setSelection(Common.getArrayItemIndex(getResources().getStringArray(R.array.currency_separator), String.valueOf(mCurrency.getDecimalSeparator())));
		mCurrencyGroupSeparator.setSelection(Common.getArrayItemIndex(getResources().getStringArray(R.array.currency_separator), String.valueOf(mCurrency.getGroupSeparator())));
		mCurrencyDecimalPlaces.setSelection((int)mCurrency.getDecimalPlaces());
		mCurrencySymbolPlacement.setSelection((int)mCurrency.getPlacement());
		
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
	
	private void saveState() {
		
		// The saved currency code comes from the default-currency spinner, not from the
		// currency-code spinner.
		mSettings.setCurrencyCode(mDefaultCurrency.getSelectedItem().toString());
		mSettings.setBillsReminderCurrency(mBillsReminderCurrency.getSelectedItem().toString());
		mCurrency.setCurrencySymbol(mCurrencySymbol.getSelectedItem().toString());
		mCurrency.setPlacement(mCurrencySymbolPlacement.getSelectedItemPosition());
		mCurrency.setDecimalPlaces(mCurrencyDecimalPlaces.getSelectedItemPosition());
		mCurrency.setDecimalSeparator(mCurrencyDecimalSeparator.getSelectedItem().toString());
		mCurrency.setGroupSeparator(mCurrencyGroupSeparator.getSelectedItem().toString());
		
		// The currency is saved only after the settings save returns true, and Common.init reloads
		// shared state only when both saves succeed.
		if (mSettings.save(mBillMgr)) {
			if (mCurrency.save(mBillMgr)) {
				Common.init(mBillMgr);	
			}
		}
	}
	
	private void refreshCurrencySymbolSpinner(String currencyCode) {
    	
    	mCurrencySymbolList = Currency.getSymbolList(mBillMgr, currencyCode);
    	// The spinner gets a new adapter and its old selection is not kept, so callers select a
    	// symbol afterwards.
    	mCurrencySymbol = (Spinner) findViewById(R.id.currency_symbol);		
		ArrayAdapter<String> dataAdapter2b = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mCurrencySymbolList);
    	dataAdapter2b.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	mCurrencySymbol.setAdapter(dataAdapter2b); 
	}
	
	private void refreshPlacementSpinner() {
		
		// The position is captured before the adapter swap and restored after it, so a rebuild
		// changes the labels without changing the chosen placement.
		int selected = mCurrencySymbolPlacement.getSelectedItemPosition();		
		mCurrencySymbolPlacement = (Spinner) findViewById(R.id.placement);		
		ArrayAdapter<String> dataAdapter2c = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mCurrency.getPlacementList());
    	dataAdapter2c.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	mCurrencySymbolPlacement.setAdapter(dataAdapter2c);
    	mCurrencySymbolPlacement.setSelection(selected);
	}
	
	@Override
	protected void onPause() {
		super.onPause();		
		// Closing here pairs with the open in onResume, so the listeners and buttons always run
		// with the database open.
		mBillMgr.close();
	}
	
	@Override
	protected void onResume() {
		super.onResume();		
		mBillMgr.open();
	}
	
}
