/*
 * Screen for editing the bill-reminder settings. onCreate loads UserSettings and the matching
 * Currency through a BillReminderMgr and fills the reminder-days and currency spinners. It shows
 * the reminder time in an EditText that opens a TimePickerDialog when tapped; the picker sets
 * mHour and mMinute, which updateDisplay formats and saveState stores. Save writes the three
 * edited settings back, saves the settings and the currency, and finishes with RESULT_OK. Cancel
 * finishes with RESULT_CANCELED and writes nothing. The database helper is opened in onCreate and
 * onResume and closed at the end of onCreate and in onPause, so it is open while the screen is in
 * front.
 */
package com.obbemex.easymoney;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;

public class UserSettingsEdit extends MyActivity 
{	
	private UserSettings mSettings;
    private BillReminderMgr mBillMgr;
    private Spinner mReminderDays;
    private Spinner mBillsReminderCurrency;
    private EditText mReminderTime;
    private String[] mCurrencyCodeList;
    private Currency mCurrency;

    private static final int TIME_DIALOG_ID = 0;
    private int mHour;
    private int mMinute;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        mBillMgr = new BillReminderMgr(this);
	   	mBillMgr.open();
	   
	   	setContentView(R.layout.user_settings);
	   	
	   	mSettings = new UserSettings();
	   	mSettings.load(mBillMgr);
	   	
	   	// Currency object for the settings' currency code; saveState saves it after the settings.
	   	mCurrency = mBillMgr.fetchCurrencyObj(mSettings.getCurrencyCode());
	   	
	   		
		mReminderDays = (Spinner) findViewById(R.id.reminder_days);
	        
	    ArrayAdapter<String> remindsAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, mBillMgr.getReminderDaysList());                  
	    remindsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    mReminderDays.setAdapter(remindsAdapter); 
	    // This initial position is replaced by populateFields, which selects the stored default
	    // reminder days.
	    mReminderDays.setSelection(5);
	    
	          
	    mCurrencyCodeList = Currency.getCodeList(mBillMgr);
	    mBillsReminderCurrency = (Spinner) findViewById(R.id.bills_reminder_currency); 
	            
	    ArrayAdapter<String> billsCurrencyAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mCurrencyCodeList);          
	    billsCurrencyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    mBillsReminderCurrency.setAdapter(billsCurrencyAdapter); 
	    mBillsReminderCurrency.setSelection(Common.getArrayItemIndex(mCurrencyCodeList, mSettings.getBillsReminderCurrency()));
		   	
	    mReminderTime = (EditText) findViewById(R.id.reminder_time);
	    mReminderTime.setBackgroundDrawable(getResources().getDrawable(android.R.drawable.btn_dropdown));
	    mReminderTime.setSingleLine();
	    mReminderTime.setCursorVisible(false);
	  
	    mReminderTime.setOnClickListener(new View.OnClickListener() 
	    {	 							
		    	public void onClick(View v) 
		    	{
					 // showDialog reuses a dialog it has already created for the id. Removing it
					 // first makes onCreateDialog build a new picker that starts at the current
					 // mHour and mMinute.
					 removeDialog(TIME_DIALOG_ID);
					 showDialog(TIME_DIALOG_ID);					 				
				}
			});
		
		   	mReminderTime.setOnTouchListener(new View.OnTouchListener() 
			         {	 							
					 	 public boolean onTouch(View v, MotionEvent event) 
					 	 {
							 if (event.getAction() == MotionEvent.ACTION_UP)
							 {
								 removeDialog(TIME_DIALOG_ID);
								 showDialog(TIME_DIALOG_ID);
								 // Consuming the release keeps the click listener from showing
								 // the picker a second time.
								 return true;
							 }
							
							 // Returning false leaves other events unconsumed, so the field still
							 // handles them normally.
							 return false;
						 }
		    		 });
		   	
		   	
		// The stored reminder time must be "hour:minute" text, or these calls throw while the
		// screen is being built.
		mHour = mSettings.getReminderHour();
		mMinute = mSettings.getReminderMin();
		
		updateDisplay();
			    
	    // populateFields runs after updateDisplay and sets the time field to the stored text as it
	    // is, so the field shows the stored string whether or not it is padded.
	    populateFields();
	    
	    Button confirmButton = (Button) findViewById(R.id.save);
	    confirmButton.setOnClickListener(new View.OnClickListener() 
	    {
	    	public void onClick(View view) 
            {
                saveState();
                UserSettingsEdit.this.setResult(RESULT_OK);
                UserSettingsEdit.this.finish();
            }
        });
	    
	    Button cancelButton = (Button) findViewById(R.id.cancel);
        
	    cancelButton.setOnClickListener(new View.OnClickListener() 
	    {
	    	public void onClick(View view) 
            {
		        UserSettingsEdit.this.setResult(RESULT_CANCELED);
	    		UserSettingsEdit.this.finish();
            }
        });
	    
	    // Closed here; onResume, which Android calls after onCreate, opens it again before the
	    // user can press Save.
	    mBillMgr.close();
    }
    
    

	public boolean onMenuItemSelected(int featureId, MenuItem item) 
    {
          switch (item.getItemId()) 
          {
          }
          
          return super.onMenuItemSelected(featureId, item);
    }    
    
    
	private void populateFields() 
    {     
        mBillsReminderCurrency.setSelection(Common.getArrayItemIndex(mCurrencyCodeList, mSettings.getBillsReminderCurrency()));
        // The spinner position and the stored day count are the same number. saveState writes the
        // selected position back, so position 3 is saved as 3 and selected again as position 3 on
        // the next visit.
        mReminderDays.setSelection((int) mSettings.getDefaultReminderDays());
        mReminderTime.setText(mSettings.getReminderTime());
    }    
          
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        super.onCreateOptionsMenu(menu);
                             
        return true;
    }
    
    
    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
        super.onSaveInstanceState(outState);
    }
    
    
    protected void onPause() 
    {
        super.onPause();
             
        mBillMgr.close();
    }

    
    protected void onResume() 
    {
        super.onResume();
        
        mBillMgr.open();
    }   
    
    
    protected Dialog onCreateDialog(int id) 
    {
        Dialog dialog = null;
           
        switch (id) 
        {
            case TIME_DIALOG_ID:            	
            	// is24HourView is false, so the picker shows a 12-hour clock, but onTimeSet still
            	// receives hourOfDay from 0 to 23. Any other id returns a null dialog.
            	dialog = new TimePickerDialog(this, mTimeSetListener, mHour, mMinute, false);
		        
		        break;
        }
             
        return dialog;
    }  
    

    private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() 
    {
	    public void onTimeSet(TimePicker view, int hourOfDay, int minute) 
	    {
		        mHour = hourOfDay;
		        mMinute = minute;
		        
		        updateDisplay();  
	    }
    };
  	
    private void updateDisplay()
	{	
	    mReminderTime.setText(
            new StringBuilder()	                 
	                  .append(pad(mHour)).append(":")
	                  .append(pad(mMinute)));	             
	}
	 
	/**
	 * Adds one leading zero below 10: 7 becomes "07", and 12 stays "12".
	 */
	private static String pad(int c) 
	{
	    if (c >= 10)
	        return String.valueOf(c);
	    else
	        return "0" + String.valueOf(c);
	}
    
       
    /**
     * Only the reminder days, time and bills currency come from this screen. The other settings
     * keep the values load read, so save writes them back unchanged.
     */
    private void saveState() 
    {          	
    	mSettings.setDefaultReminderDays(mReminderDays.getSelectedItemPosition());
    	mSettings.setReminderTime(pad(mHour) + ":" + pad(mMinute));
    	mSettings.setBillsReminderCurrency(mBillsReminderCurrency.getSelectedItem().toString());
    	
    	// The && short-circuits: the currency is saved only if the settings update succeeded, and
    	// Common.init runs only when both saves return true.
    	if (mSettings.save(mBillMgr) && mCurrency.save(mBillMgr))
    		Common.init(mBillMgr);
    }
    
}
