/*
 * Activity that edits the auto backup settings: on or off, the backup time, whether old backups
 * are deleted automatically, and how many days they are kept. onCreate loads UserSettings from the
 * database, fills the widgets and wires the listeners. Save writes everything back and
 * re-initialises Common, while Cancel just finishes. The picked time lives in mHour and mMinute
 * between the picker and saveState, and the days field is checked on every edit.
 */
package com.obbemex.easymoney;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;

public class BackupSettingsEdit extends MyActivity {

	/**
	 * Opened and closed inside onCreate, then reopened in onResume and closed in onPause, so it is
	 * open while the user can press Save.
	 */
	private DbAdapter mDbHelper;
	private UserSettings mSettings;

	/**
	 * Spinner position 0 means enabled and 1 means disabled, in both populateFields and saveState.
	 */
	private Spinner mEnableDisable;
	
	private EditText mBackupTime;	
	/**
	 * Hour in 24-hour form, as TimePickerDialog reports it.
	 */
	private int mHour;
    private int mMinute;

    private static final int TIME_DIALOG_ID = 0;
    private static final int AUTO_DELETE_BACKUP_DAYS_ERROR_DIALOG_ID = 1;

    private EditText mAutoDeleteBackupDays;  
    private Spinner mAutoDeleteEnableDisable;
    
    /**
     * Text of the days field as it was before the latest edit, used to undo an invalid edit.
     */
    private String inputBuffer;
    
    private TimePickerDialog.OnTimeSetListener mTimeSetListener =
        new TimePickerDialog.OnTimeSetListener() {
            // Only the fields and the display change here; nothing is stored until Save.
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                mHour = hourOfDay;
                mMinute = minute;
                updateDisplay();
            }
        };	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mDbHelper = new DbAdapter(this);
		mDbHelper.open();

		setContentView(R.layout.backup_settings);
		
		mSettings = new UserSettings();		
		mSettings.load(mDbHelper);
		
		mEnableDisable = (Spinner) findViewById(R.id.enable_disable);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.enable_disable, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mEnableDisable.setAdapter(adapter);
		
		mBackupTime = (EditText) findViewById(R.id.backup_time);
		// The field is styled as a dropdown with a hidden cursor, so it acts as a button that
		// opens the picker.
		mBackupTime.setBackgroundDrawable(getResources().getDrawable(android.R.drawable.btn_dropdown)); 
		mBackupTime.setSingleLine();
		mBackupTime.setCursorVisible(false);
		
		mBackupTime.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Removing the dialog first makes onCreateDialog rebuild the picker from the
				// current mHour and mMinute instead of reusing the cached one.
				removeDialog(TIME_DIALOG_ID);
				showDialog(TIME_DIALOG_ID);
			}
		});
		
		mBackupTime.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					removeDialog(TIME_DIALOG_ID);
					showDialog(TIME_DIALOG_ID);
					// Consuming the release keeps the click listener from showing the picker a
					// second time.
					return true;
				}
				return false;
			}
		});
				
		mHour = mSettings.getAutoBackupHour();
		mMinute = mSettings.getAutoBackupMin();

		mAutoDeleteEnableDisable = (Spinner) findViewById(R.id.auto_delete_backup_enable_disable);
		adapter = ArrayAdapter.createFromResource(
				this, R.array.enable_disable, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mAutoDeleteEnableDisable.setAdapter(adapter);
		
		mAutoDeleteBackupDays = (EditText) findViewById(R.id.auto_delete_backup_days);
		
		
		mAutoDeleteBackupDays.addTextChangedListener(new TextWatcher() 
		{

			public void afterTextChanged(Editable s) 
			{
	            // An invalid edit is reverted, for example "12" cleared to "" is restored to "12",
	            // and the error dialog is shown. Setting the old text fires this watcher again,
	            // this time with a valid value.
	            if( !isValidAutoDeleteBackupDays() ) 
	            {
	            	mAutoDeleteBackupDays.setText(inputBuffer);  
	            	showDialog(AUTO_DELETE_BACKUP_DAYS_ERROR_DIALOG_ID); 
	            	mAutoDeleteBackupDays.selectAll();
	            }       			
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) 
			{
				inputBuffer = s.toString();
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

		});	
		
  
        // populateFields runs after updateDisplay, so the stored time string overwrites the padded
        // one in mBackupTime.
        updateDisplay();
        populateFields();
        
		Button confirmButton = (Button) findViewById(R.id.save);

		confirmButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				saveState();

				setResult(RESULT_OK);
				finish();
			}

		});

		Button cancelButton = (Button) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		// The adapter is closed here; onResume reopens it before the user can interact.
		mDbHelper.close();
	}

	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		}

		return super.onMenuItemSelected(featureId, item);
	}

	private void populateFields() 
	{		
		if( mSettings.isAutoBackupEnabled() )
			mEnableDisable.setSelection(0);
		else
			mEnableDisable.setSelection(1);
		
		// The time text comes from the stored string, not from the pad() format.
		mBackupTime.setText(mSettings.getAutoBackupTime());

		if( mSettings.isAutoDeleteBackupEnabled() )
			mAutoDeleteEnableDisable.setSelection(0);
		else
			mAutoDeleteEnableDisable.setSelection(1);
		
		// This setText also passes through the TextWatcher, which records inputBuffer.
		mAutoDeleteBackupDays.setText(String.valueOf(mSettings.getAutoDeleteBackupDays()));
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
	
	protected void onPause() {
		super.onPause();
		
		mDbHelper.close();		
	}
	
	protected void onResume() {
		super.onResume();

		mDbHelper.open();
	}
	
    protected Dialog onCreateDialog(int id) 
    {
    	Dialog dialog = null;	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	
        switch (id) 
        {
        case TIME_DIALOG_ID:
         	// The last argument selects the 12-hour display, while onTimeSet still reports a
         	// 24-hour hour.
         	dialog = new TimePickerDialog(this, mTimeSetListener, mHour, mMinute, false);
         	break;
            
        case AUTO_DELETE_BACKUP_DAYS_ERROR_DIALOG_ID:
  
        	 builder.setTitle(getString(R.string.error_with_exclamation));
        	 builder.setIcon(R.drawable.ic_info);

        	 // The same message is shown for empty or non-numeric input as for negative numbers.
        	 builder.setMessage(getString(R.string.negative_number_error_message)); 

        	 builder.setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() 
        	 {
        		 public void onClick(DialogInterface dialog, int whichButton) 
        		 {

        		 }
        	 });

  
        	 dialog = builder.create();
        	 break;
  
        default:
         	dialog = null;
        }
        
        return dialog;
    }    
  
	private void saveState() 
	{
		// The backup time is saved as the picked time, such as "07:05" for 7:05.
		mSettings.setAutoBackupTime(pad(mHour) + ":" + pad(mMinute));

		if(mEnableDisable.getSelectedItemPosition() == 0)
			mSettings.setAutoBackupEnabled(true);
		else
			mSettings.setAutoBackupEnabled(false);

		if(mAutoDeleteEnableDisable.getSelectedItemPosition() == 0)
			mSettings.setAutoDeleteBackupEnabled(true);
		else
			mSettings.setAutoDeleteBackupEnabled(false);						
		
		// Parsing relies on the text watcher keeping the field a non-negative number.
		long daysToKeep = Long.parseLong (mAutoDeleteBackupDays.getText().toString().trim());		
		mSettings.setAutoDeleteBackupDays(daysToKeep);
			
		// Common is re-initialised only when save reports success.
		if( mSettings.save(mDbHelper) )
		{
			Common.init(mDbHelper);
		}
		
	}
    
    private void updateDisplay()
    {
    	// For example, mHour 7 and mMinute 5 show as "07:05".
    	mBackupTime.setText(new StringBuilder()
                .append(pad(mHour)).append(":")
                .append(pad(mMinute)));        
    }
    
    /**
     * Values below 10 get a leading zero: 9 becomes "09" and 10 stays "10".
     */
    private static String pad(int c) {
        return c >= 10 ? String.valueOf(c) : "0" + String.valueOf(c);
    }  
    
    /**
     * Valid means non-empty after trimming, parseable as a long, and not negative. " 30 " passes;
     * "-1" and "abc" fail, and a value beyond the long range fails through NumberFormatException.
     */
    private boolean isValidAutoDeleteBackupDays(){
    	boolean result = true;
    	
    	String text = mAutoDeleteBackupDays.getText().toString().trim();
    	
    	if (text.equals("")) result = false;
    	else 
        {
    		try
    		{
    			long parsedInt = Long.parseLong(text);
    			
    			if( parsedInt < 0) result = false;
    		}
    		catch (NumberFormatException nfe) 
    		{ 
    			result = false;
    		}
        }
    	
    	return result;
    }     
}
