/*
 * Creates or edits one bill reminder. A reminder holds a payee, an amount (stored negative when
 * payable), a category or a transfer account, a due date, a notification lead time, an optional
 * repeat schedule with its next date, and an optional photo. onCreate wires every widget and
 * listener, then populateFields loads the stored row when the row id passed in is not 0; Save or
 * Update runs isValidForm and saveState, which write through BillReminderMgr before finishing with
 * a result. Callers that open the date, category, photo and calculator dialogs call removeDialog
 * first, so onCreateDialog builds them afresh from current state. A small calculator dialog keeps
 * its running state in mTempResult, mLastInput and mLastOp and copies its display into the amount
 * field on Done.
 */
package com.obbemex.easymoney;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.text.DecimalFormat;
import java.util.Calendar;

public class BillReminderEdit extends MyActivity {

	/**
	 * Dialog ids read by the single switch in onCreateDialog; together with the ids declared
	 * further down (0, 3, 4, 5, 7, 8) they must stay distinct, or one dialog would be built in
	 * place of another.
	 */
	static final int DUE_DATE_PAST_DATE_ERROR_DIALOG_ID = 6;
	static final int PAYEE_ERROR_DIALOG_ID = 9;
	static final int AMOUNT_ERROR_DIALOG_ID = 10;
	static final int NEW_CATEGORY_DIALOG_ID = 11;
	static final int CATEGORY_NAME_ERROR_DIALOG_ID = 12;
	static final int PHOTO_DIALOG_ID = 13;
	static final int PHOTO_HELP_DIALOG_ID = 14;
	static final int CALCULATOR_DIALOG_ID = 15;

	/**
	 * Due date fields shown in mDateDisplay; mMonth is zero-based as Calendar.MONTH returns it, so
	 * 0 is January.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;

	/**
	 * Opened in onCreate and onResume and closed at the end of onCreate and in onPause, so the
	 * calls made from listeners and dialogs run while the activity is resumed and the manager is
	 * open.
	 */
	private BillReminderMgr billMgr;

	/**
	 * Request codes handed to startActivityForResult and matched in onActivityResult.
	 */
	protected static final int ACTIVITY_TAKE_PHOTO = 0;
	protected static final int ACTIVITY_VIEW_PHOTO = 1;
	protected static final int ACTIVITY_ATTACH_PHOTO = 2;
	protected static final int ACTIVITY_MARK_PAID = 3;

	/**
	 * Menu item id, added in onCreateOptionsMenu only when a camera is present.
	 */
	protected static final int PHOTO_OPTIONS_ID = 1;

	private AutoCompleteTextView mTitleText;
	private EditText mRemarksText;
	private RadioButton mRepeatYes;
	private RadioButton mRepeatNo;
	private EditText mAmountText;
	private TextView mAmountLabel;
	private Spinner mCategory;
	/**
	 * Id of the last ordinary category chosen; the new-category dialog puts the spinner back on
	 * this category when it is cancelled.
	 */
	private Long mCategoryId;
	private TextView mFromToAccountLabel;
	private Spinner mTransferAccount;
	/**
	 * Account names in the reminder currency backing mTransferAccount; the payee watcher and
	 * populateFields find an account's spinner position by its name in this array.
	 */
	private String[] mAccountsArray;
	private EditText mDateDisplay;
	private LinearLayout mNextDatePanel;
	private EditText mNextDate;
	/**
	 * Category spinner entries from getCategorySpinnerListWithNew; loadCategorySpinner replaces
	 * the array after a category is added, so any index into it is valid only for the current
	 * list.
	 */
	private String[] catArray;
	private EditText mCalcDisplay;
	/**
	 * Calculator state: mTempResult is the running left operand, mLastInput the digits typed since
	 * the last operator (empty when none), mLastOp the pending operator (empty when none) and
	 * mMemory the value stored by M+.
	 */
	private String mTempResult;
	private String mLastInput;
	private String mLastOp;
	private String mMemory;
	private UserSettings mUserSettings;
	/**
	 * Repeat row id read from the stored reminder and handed back unchanged by saveState; 0 means
	 * the reminder does not repeat.
	 */
	private Long mRepeatId = 0L;
	private ImageButton mPhotoButton;
	/**
	 * null, empty or the marker "removed" mean no photo; any other value is a photo id turned into
	 * file paths through PhotoMgr.
	 */
	private String mPhotoId;
	/**
	 * Text before the current edit, shared by the amount and repeat-count watchers so either can
	 * roll back an invalid edit.
	 */
	private String inputBuffer;
	private int mPaymentYear = 0;
	private int mPaymentMonth = 0;
	private int mPaymentDay = 0;
	private Spinner mTranType;
	private LinearLayout mTranTypePanel;
	private Spinner mRemindsPeriod;
	private Spinner mRepeatsPeriod;
	private LinearLayout mRepeatsPanel;
	private EditText mRepeatsX;
	/**
	 * Set true by the Yes repeat listener and false by the No listener.
	 */
	private boolean mRepeats;
	protected long markPaidDate;
	protected long markPaidTranId;
	protected long markPaidAccountId;
	/**
	 * 0 for a new reminder, otherwise the row being edited; set to the new id after the first
	 * successful insert so a later save updates instead of inserting.
	 */
	private Long mRowId;
	private LinearLayout mTransferPanel;

	/**
	 * Get the index of selected category item.
	 * @param strCat		Category name
	 * @return				The item index of the category name in the category spinner control
	 */
	private int getCatItemIndex(String strCat) {
		int i;
		
		// Exact, case-sensitive match over catArray; the first match wins and -1 means none, which
		// callers treat as leaving the selection alone.
		for (i=0; i<catArray.length; i++) {
			if (catArray[i].equals(strCat)) {
				return i;
			}
		}
		return -1;
	}
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
   
        // The manager stays open only for the body of onCreate and is closed on its last line;
        // onResume reopens it right after.
        billMgr = new BillReminderMgr(this);
		 billMgr.open();
		setContentView(R.layout.bill_reminder_edit);

		// A saved state wins over the launching intent so a recreated activity keeps the same row;
		// with neither, mRowId becomes 0 and the screen creates a new reminder.
		mRowId = (savedInstanceState == null) ? null : (Long)
				savedInstanceState.getLong(Common.getIntentName("BillReminderEdit", "_id"));
		if (mRowId == null) {
			Bundle extras = getIntent().getExtras();			
			mRowId = extras != null ? extras.getLong(Common.getIntentName("BillReminderEdit", "_id"))
									: 0L;
		}

		// Only a saved state supplies a photo id here; for an existing reminder populateFields
		// reads it from the row only while this is still null, so a photo captured or removed
		// before a rotation is not replaced by the stored one.
		mPhotoId = (savedInstanceState == null) ? null :
				savedInstanceState.getString(Common.getIntentName("BillReminderEdit", "photo_id"));

      	// Get user's settings/preference
		mUserSettings = new UserSettings();
		// Settings supply the default reminder lead time used for the reminds spinner below.
		mUserSettings.load(billMgr);

		// Title suggestions come from getAutoCompleteList; choosing or typing a known payee
		// triggers the watcher below, which fills the other fields.
		ArrayAdapter<String> autoAdapter = 
				new ArrayAdapter<String>(this, R.layout.dropdown_item, billMgr.getAutoCompleteList());
		mTitleText = (AutoCompleteTextView) findViewById(R.id.title);
		mTitleText.setAdapter(autoAdapter);
		mTitleText.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			public void afterTextChanged(Editable s) {
				int i;
				
				// Opens its own DbAdapter on the manager's context for each edit and closes it at
				// the end of the callback, so it does not rely on billMgr being open.
				DbAdapter dbHelper = new DbAdapter(billMgr.mCtx); 
				dbHelper.open();
				// Runs after every keystroke; only a text that exactly names a stored payee fills
				// in the category, amount and account.
				Payee objPayee = dbHelper.fetchPayeeObj(s.toString());
				if (objPayee != null) {
					String sCategoryName = dbHelper.getCategoryFullNameById(objPayee.getCategoryId());
					
					// Get the category name
					if (!sCategoryName.equals("")) {
						// Both transfer directions map to the single transfers entry, found at
						// catArray.length - 2.
						if (sCategoryName.equals(getString(R.string.transfer_outward)) ||
							sCategoryName.equals(getString(R.string.transfer_inward))) {
							i = catArray.length - 2;	// -2 for "Transfers" category menu option 
						}
						else {
							i = getCatItemIndex(sCategoryName);
						}
							
						if (i != -1) {
							mCategory.setSelection(i, true);
						}							
							
						// The payee's default amount is copied only while the current amount
						// parses to 0, so an amount the user typed is never overwritten. For a
						// payee amount of -45.5 the type spinner goes to index 1 and the field
						// shows 45.50.
						if ((objPayee.getAmount() != 0) && (Common.parseCurrency(mAmountText.getText().toString().trim()) == 0)) {
							DecimalFormat numFormat = new DecimalFormat();
							numFormat.applyPattern("0.00");		
							
							if (objPayee.getAmount() < 0) {
								mTranType.setSelection(1);		// Payable
								mAmountText.setText(numFormat.format(objPayee.getAmount() * -1));
							}
							else {
								mTranType.setSelection(0);		// Receivable
								mAmountText.setText(numFormat.format(objPayee.getAmount()));
							}
						}
						
						if (sCategoryName.equals(getString(R.string.transfer_inward)) ||
							sCategoryName.equals(getString(R.string.transfer_outward))) {
							
							// Loaded here if still null, so the name lookup below has a list to
							// search.
							if (mAccountsArray == null) {
								mAccountsArray = billMgr.getAccountNameListByCurrency(Common.billsReminderCurrency.getCurrencyCode());
							}
							// Get the account name
							i = Common.getArrayItemIndex(mAccountsArray,
      		    					dbHelper.getAccountNameById(objPayee.getTransferAccountId()));					
							if (i != -1) {
								mTransferAccount.setSelection(i, true);
							}
						}							
					}
				}
				dbHelper.close();
			}
		});
		
		// Category
		mCategory = (Spinner) findViewById(R.id.category);
		mCategory.setSelected(false);
		catArray = billMgr.getCategorySpinnerListWithNew();
		ArrayAdapter<String> catAdapter = new ArrayAdapter<String>(this, 
				android.R.layout.simple_spinner_item, catArray);
		catAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mCategory.setAdapter(catAdapter);
		// The default category is the entry three from the end of catArray; the selection is set
		// before the listener below is attached.
		mCategory.setSelection(catArray.length - 3);
		mCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      		public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
      			DbAdapter dbHelper = new DbAdapter(billMgr.mCtx); 
   				dbHelper.open();
   				
      			// Choosing the new-category entry opens a freshly built dialog, which then moves
      			// the selection to the new category or back to mCategoryId.
      			if (mCategory.getSelectedItem().toString().equals(getString(R.string.new_category_menu_option))) {
      				removeDialog(NEW_CATEGORY_DIALOG_ID);
      				showDialog(NEW_CATEGORY_DIALOG_ID);
      				
         			mTranTypePanel.setVisibility(View.VISIBLE);
         			mTransferPanel.setVisibility(View.GONE);
      			}
      			else if (isTransferCategory()) {
      				mTranTypePanel.setVisibility(View.GONE);
         			mTransferPanel.setVisibility(View.VISIBLE);
         			mFromToAccountLabel.setText(getString(R.string.to_account));
      				
         			if (mRowId == 0) {
         				showMsg(getString(R.string.please_select_destination_account));
         			}
      			}
      			else {
		      		// Ordinary categories update mCategoryId and switch the type spinner: index 0
		      		// for categories of the income type, index 1 for any other.
		      		mCategoryId = 
		      				dbHelper.getCategoryIdByName(mCategory.getSelectedItem().toString());
		      		// Switch transaction type selection according to the selected category type      		
		      		if (dbHelper.getCategoryByName(mCategory.getSelectedItem().toString()).getType().equals(getString(R.string.income)))
		      			mTranType.setSelection(0);
		      		else
		      			mTranType.setSelection(1);

		         	mTranTypePanel.setVisibility(View.VISIBLE);
		         	mTransferPanel.setVisibility(View.GONE);	// the "To Account" spinner
		         }
      			
      			dbHelper.close();
      		}

      		public void onNothingSelected(AdapterView<?> arg0) {
  			}          
        });	
		
        mDateDisplay = (EditText) findViewById(R.id.dateDisplay);
        mDateDisplay.setBackgroundDrawable(getResources().getDrawable(android.R.drawable.btn_dropdown));
        mDateDisplay.setCursorVisible(false);
        // A click or a touch opens the due-date picker; removeDialog first makes onCreateDialog
        // build it again so it opens on the date currently shown.
        mDateDisplay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	removeDialog(DATE_DIALOG_ID);
            	showDialog(DATE_DIALOG_ID);
            }
        });
        // Returning false lets the touch event continue to the view's normal handling.
        mDateDisplay.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				removeDialog(DATE_DIALOG_ID);
            	showDialog(DATE_DIALOG_ID);
				return false;
			}
		});
              
        // default due date is one week from today
        final Calendar c = Calendar.getInstance();
        // Default due date is today plus 7 days; Calendar.add carries into the month and year, so
        // a date 3 days before the end of a year gives the 4th day of the next.
        c.add(Calendar.DAY_OF_MONTH, 7);
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);

        // display the date
        updateDateDisplay();

        mNextDatePanel = (LinearLayout) findViewById(R.id.next_date);
        mNextDate = (EditText) findViewById(R.id.next_date_value);
        mNextDate.setBackgroundDrawable(getResources().getDrawable(android.R.drawable.btn_dropdown));
        mNextDate.setSingleLine();
        mNextDate.setCursorVisible(false);
        // Same pattern as the due date: each click or touch rebuilds and shows the next-date
        // picker.
        mNextDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	removeDialog(NEXT_DATE_DIALOG_ID);
            	showDialog(NEXT_DATE_DIALOG_ID);
            }
        });
        mNextDate.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				removeDialog(NEXT_DATE_DIALOG_ID);
            	showDialog(NEXT_DATE_DIALOG_ID);
				return false;
			}
		});

        mAmountLabel = (TextView) findViewById(R.id.amount_label);
		mAmountText = (EditText) findViewById(R.id.amount);
		// The amount starts as 0.00, so Common.parseCurrency reads 0 and the payee watcher may
		// fill in a default amount.
		DecimalFormat numFormat = new DecimalFormat();
		numFormat.applyPattern("0.00");		
		mAmountText.setText(numFormat.format(0));
		mAmountText.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			// Snapshot taken before each edit so that an invalid result can be put back.
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				inputBuffer = s.toString();
			}
			
			public void afterTextChanged(Editable s) {
				// Empty, negative or unparsable text restores the previous text. That setText call
				// enters this watcher again and passes, because the restored text was valid.
				// Deleting the whole amount therefore shows the error dialog and brings back the
				// old value.
				if (!isValidAmount()) {
					mAmountText.setText(inputBuffer);
					showDialog(AMOUNT_ERROR_DIALOG_ID);
					// Select the whole amount text so the user can retype it
					mAmountText.selectAll();
				}
			}
		});
		
		mTranTypePanel = (LinearLayout) findViewById(R.id.tran_type_panel);
		// bill_type entries are used throughout as index 0 receivable and index 1 payable; a new
		// reminder starts as payable.
		mTranType = (Spinner) findViewById(R.id.tran_type);
		ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource(
		        this, R.array.bill_type, android.R.layout.simple_spinner_item);		
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mTranType.setAdapter(adapter1);
		mTranType.setSelection(1);

		mRemindsPeriod = (Spinner) findViewById(R.id.reminds_period);
		// Fifteen entries: index 0 means no notification and index i reads as i days before due,
		// so a position equals the day count that saveState stores.
		String[] strReminds = new String[15];
		for (int i=0; i<strReminds.length; i++) {
			if (i == 0) {
				strReminds[i] = getString(R.string.do_not_send_notification);
			}
			else {
				strReminds[i] = i + " " + getString(R.string.days_before_due);
			}
		}
		ArrayAdapter<String> remindsAdapter = new ArrayAdapter<String>(this, 
				android.R.layout.simple_spinner_item, strReminds);
		remindsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mRemindsPeriod.setAdapter(remindsAdapter);
		// Setup the user's preference back
		mRemindsPeriod.setSelection((int) mUserSettings.getDefaultReminderDays());

		mRepeatsPanel = (LinearLayout) findViewById(R.id.repeat_panel);
		if (mRepeats) mRepeatsPanel.setVisibility(View.VISIBLE);		
		
		mRepeatsX = (EditText) findViewById(R.id.repeat_x);
		mRepeatsX.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				inputBuffer = s.toString();
			}
			
			public void afterTextChanged(Editable s) {
				// A repeat count must parse as a whole number above 0; a valid change recomputes
				// the next date through genNextDate, and an invalid one is rolled back like the
				// amount.
				if (!isValidRepeatsX()) {
					mRepeatsX.setText(inputBuffer);
					showDialog(REPEATS_X_ERROR_DIALOG_ID);
					// Select the whole repeat count so the user can retype it
					mRepeatsX.selectAll();
				}
				else {
					genNextDate();
				}
			}
		});
		
		mRepeatsPeriod = (Spinner) findViewById(R.id.repeats_period);
		ArrayAdapter<String> repeatsPeriodAdapter = new ArrayAdapter<String>(this, 
				android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.repeat_period));
		repeatsPeriodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mRepeatsPeriod.setAdapter(repeatsPeriodAdapter);
		// The default repeat period is entry 2 of repeat_period.
		mRepeatsPeriod.setSelection(2);
		mRepeatsPeriod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      		public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
   				mNextDatePanel.setVisibility(View.VISIBLE);

   				long tranDate = java.sql.Date.parse(mDateDisplay.getText().toString().trim());
      			// The next date is recomputed for a new reminder, or for an existing one whose
      			// next date is still blank, so changing the period on a stored reminder keeps its
      			// stored next date.
      			if ((mRowId == 0) || (mNextDate.getText().toString().trim().equals(""))) {
   					// Setup Next Date value
   					int repeatType = Repeat.getRepeatTypeByString(getBaseContext(), Common.strRepeatPeriod[(int) id]);
   					long repeatParam = Long.parseLong(mRepeatsX.getText().toString().trim());
   					// If the first occurrence after the due date falls on or before the start of
   					// today, the step is applied again from the start of today, so an old due date
   					// still gives an upcoming next date.
   					long nextOccurDate = Repeat.getNextOccurrenceDate(repeatType, repeatParam, tranDate);
   					// Avoid creating an alert with next date (i.e. the next scheduled reminder) before today
   					if (nextOccurDate <= Common.getStartOfDay(System.currentTimeMillis())) {
   						// Re-calc from today
   						nextOccurDate = Repeat.getNextOccurrenceDate(repeatType, repeatParam, 
   								Common.getStartOfDay(System.currentTimeMillis()));
   					}
   	      			// Splits the millis into the next-date fields read by updateNextDateDisplay.
   	      			Calendar c = Calendar.getInstance();
   	      			c.setTimeInMillis(nextOccurDate);
   	      			mDayNext = c.get(Calendar.DAY_OF_MONTH);
   	      			mMonthNext = c.get(Calendar.MONTH);
   	      			mYearNext = c.get(Calendar.YEAR);
   	   				updateNextDateDisplay();
   				}
      		}

      		public void onNothingSelected(AdapterView<?> arg0) {
  			}          
        });

        
        mRemarksText = (EditText) findViewById(R.id.remarks);
		// The Yes and No listeners uncheck each other by hand and show or hide the repeat panels.
		mRepeatYes = (RadioButton) findViewById(R.id.repeat_yes);
		mRepeatNo = (RadioButton) findViewById(R.id.repeat_no);
		mRepeatYes.setOnClickListener(repeatYesListener);
		mRepeatNo.setOnClickListener(repeatNoListener);
		        
        Button confirmButton = (Button) findViewById(R.id.confirm);
        Button deleteButton = (Button) findViewById(R.id.delete);
        
        confirmButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
				// Only the payee is checked here; the amount and repeat count are kept valid by
				// their watchers. The caller receives RESULT_OK with a result extra of Updated for
				// both a new and an edited reminder.
				if (isValidForm()) { 					
	            	saveState();
	            	Intent i = new Intent();
	            	i.putExtra("result", "Updated");
	                setResult(RESULT_OK, i);
	                finish();
            	}
            }


        });

        Button cancelButton = (Button) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

            	// Cancel returns RESULT_CANCELED and writes nothing.
            	setResult(RESULT_CANCELED);
                finish();
            }


        });

		// An existing reminder gets Paid and Delete buttons, the confirm button reads Update and
		// Cancel is hidden; a new one hides Delete and keeps Cancel.
		if (mRowId != 0) {		// Existing alert item

			Button paidButton = (Button) findViewById(R.id.paid);
			paidButton.setOnClickListener(new View.OnClickListener() {

	            public void onClick(View view) {
	            	// Opens MarkPaid; its OK result is handled in onActivityResult, which also
	            	// closes this screen.
	            	markAsPaid(mRowId);
	            }

	        });

	        deleteButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					
					// The screen closes only when deleteReminder reports success; otherwise it
					// stays open and shows nothing.
					if (billMgr.deleteReminder(mRowId)) {
						Intent i = new Intent();
		            	i.putExtra("result", "Deleted");
		                setResult(RESULT_OK, i);
		                finish();
					}
				}
			});
	        
	        confirmButton.setText(getString(R.string.update));
	        paidButton.setVisibility(View.VISIBLE);
	        deleteButton.setVisibility(View.VISIBLE);
	        cancelButton.setVisibility(View.GONE);
		}
		else {		// Create new alert item
			confirmButton.setText(getString(R.string.save));
			deleteButton.setVisibility(View.GONE);
		}

		mPhotoButton = (ImageButton) findViewById(R.id.photo_button);
		mPhotoButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.thumbnail_frame));
		// Shows the saved-state photo, if any, before the stored row is read; populateFields
		// refreshes the button again after taking the row's photo id.
		refreshPhotoButton();
		// Without a camera the photo button is hidden, and onCreateOptionsMenu also leaves out the
		// photo options item.
		if (!hasCamera()) {
			mPhotoButton.setVisibility(View.GONE);
		}
		
		// handler for the Calculator button
		ImageButton calcButton = (ImageButton) findViewById(R.id.calculator_button);
		calcButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
            	removeDialog(CALCULATOR_DIALOG_ID);
            	showDialog(CALCULATOR_DIALOG_ID);
			}

        });
        // Show the calculator dialog when the user touches the amount text box on large screens
		if ((getResources().getConfiguration().screenLayout &
			    Configuration.SCREENLAYOUT_SIZE_MASK) >=
			        Configuration.SCREENLAYOUT_SIZE_LARGE) {
	        // The size bits come from screenLayout masked with SCREENLAYOUT_SIZE_MASK; on large
	        // and extra-large screens a touch on the amount also opens the calculator.
	        mAmountText.setOnTouchListener(new View.OnTouchListener() {
				
				public boolean onTouch(View v, MotionEvent event) {
					removeDialog(CALCULATOR_DIALOG_ID);
	            	showDialog(CALCULATOR_DIALOG_ID);
					return false;
				}
			});
		}
		
		mTransferPanel = (LinearLayout) findViewById(R.id.transfer_panel);		
		mFromToAccountLabel = (TextView) findViewById(R.id.from_to_account);
		mTransferAccount = (Spinner) findViewById(R.id.transfer_account);
		mTransferAccount.setSelected(false);
		// Only accounts in the reminder currency are offered as transfer targets.
		mAccountsArray = billMgr.getAccountNameListByCurrency(
				Common.billsReminderCurrency.getCurrencyCode());		
		ArrayAdapter<String> accountsAdapter = new ArrayAdapter<String>(this, 
				 				android.R.layout.simple_spinner_item, mAccountsArray);
		accountsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mTransferAccount.setAdapter(accountsAdapter);
	   
        
        // Runs after every widget and adapter exists, since it sets texts and selections on all of
        // them.
        populateFields();
    	
   		billMgr.close();
	}

    private void populateFields() {
        // A new reminder reads nothing; it only gets the No repeat choice, a hidden repeat panel
        // and focus on the title.
        if (mRowId != 0) {
            // The cursor is read at once without moving it, so fetchReminder has to return it
            // positioned on the row.
            Cursor reminderCursor = billMgr.fetchReminder(mRowId);
            mTitleText.setText(reminderCursor.getString(
                    reminderCursor.getColumnIndexOrThrow("title")));
           	double amount = reminderCursor.getDouble(reminderCursor.getColumnIndexOrThrow("amount"));
    		DecimalFormat numFormat = new DecimalFormat();
    		numFormat.applyPattern("0.00");		
    		// Amounts are stored signed: a negative value selects Payable and shows the absolute
    		// value, so -120 shows as 120.00 with Payable chosen.
    		if (amount < 0) {
                mTranType.setSelection(1);
               	mAmountText.setText(numFormat.format(-1 * amount));
    			
    		}
    		else {
    			mTranType.setSelection(0);
    			mAmountText.setText(numFormat.format(amount));
    		}
            mRemarksText.setText(reminderCursor.getString(
                    reminderCursor.getColumnIndexOrThrow("remarks")));
			// reminder_days is used directly as the spinner position, matching the 0 to 14 layout
			// built in onCreate.
			mRemindsPeriod.setSelection((int) reminderCursor.getLong(
					reminderCursor.getColumnIndex("reminder_days")));
			String categoryName = billMgr.getCategoryFullNameById(
					reminderCursor.getLong(reminderCursor.getColumnIndexOrThrow("category_id")));
            int i;

            // Express "Transfer" category in outward format because it is
            // too confusing to show inward format in this activity.
            if (categoryName.equals(getString(R.string.transfer_outward))) {
            	i = Common.getArrayItemIndex(catArray, getString(R.string.transfer_menu_option));				
            }
            else {
                // Any other name, the inward transfer one included, is looked up by its full name;
                // -1 keeps the current selection.
                i = Common.getArrayItemIndex(catArray, 
                	billMgr.getCategoryFullNameById(
						reminderCursor.getLong(reminderCursor.getColumnIndexOrThrow("category_id"))));
            }
         
            if (i != -1) {
				mCategory.setSelection(i, true);
            }
           
			// Due-date millis are split into the fields read by updateDateDisplay and the due-date
			// picker.
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(reminderCursor.getLong(reminderCursor.getColumnIndex("due_date")));
			mYear = c.get(Calendar.YEAR);
			mMonth = c.get(Calendar.MONTH);
			mDay = c.get(Calendar.DAY_OF_MONTH);
			// display the date
			updateDateDisplay();
			
			// Check if the reminder is repeating
			mRepeatId = reminderCursor.getLong(reminderCursor.getColumnIndexOrThrow("repeat_id"));
			// A non-zero repeat id marks a repeating reminder, so the repeat panels are shown and
			// filled.
			if (mRepeatId != 0) {
				mNextDatePanel.setVisibility(View.VISIBLE);

				long reminderDays = reminderCursor.getLong(reminderCursor.getColumnIndex("reminder_days"));
	        	long nextDate = reminderCursor.getLong(reminderCursor.getColumnIndex("next_date"));
				// The shown next date is next_date moved forward by reminder_days, the same day
				// count saveState subtracts from the due date; with 3 reminder days it shows three
				// days after the stored value.
				nextDate = Common.dateAdd(nextDate, reminderDays);
				Long repeatParam = reminderCursor.getLong(reminderCursor.getColumnIndex("repeat_param")); 
				mRepeatsX.setText(repeatParam.toString());
	            mRepeatYes.setChecked(true);
	            mRepeatNo.setChecked(false);
	         	LinearLayout repeatPanel = (LinearLayout) findViewById(R.id.repeat_panel);
	         	repeatPanel.setVisibility(View.VISIBLE);
	         	
	         	c.setTimeInMillis(nextDate);
				mYearNext = c.get(Calendar.YEAR);
				mMonthNext = c.get(Calendar.MONTH);
				mDayNext = c.get(Calendar.DAY_OF_MONTH);    		
	    		mNextDate.setVisibility(View.VISIBLE);
	    		updateNextDateDisplay();
	    		
	            // The stored repeat type is matched back to a period position by converting each
	            // Common.strRepeatPeriod entry in turn; with no match the period spinner keeps its
	            // default.
	            long repeatType = reminderCursor.getLong(reminderCursor.getColumnIndexOrThrow("repeat"));	         	
	         	for (int j=0; j<Common.strRepeatPeriod.length; j++) {
	         		if (Repeat.getRepeatTypeByString(getBaseContext(), Common.strRepeatPeriod[j]) == repeatType) {
	         			mRepeatsPeriod.setSelection(j);
	         			break;
	         		}
	         	}
			}
			else {
				mRepeatNo.setChecked(true);
				mRepeatsPanel.setVisibility(View.GONE);
			}

			// Hide the "Paid" button if this is a paid reminder
			if (reminderCursor.getLong(reminderCursor.getColumnIndex("payment_date")) != 0) {
				Button paidButton = (Button) findViewById(R.id.paid);
				paidButton.setVisibility(View.GONE);
			}
         	
    		if (mPhotoId == null) {
    			mPhotoId = reminderCursor.getString(
						reminderCursor.getColumnIndexOrThrow("photo_id"));
    		}
    		refreshPhotoButton();
    		
    		// The transfer account is selected by name for every stored reminder, transfer or not;
    		// -1 leaves the spinner alone.
    		i = Common.getArrayItemIndex(mAccountsArray,
    				billMgr.getAccountNameById(
    						reminderCursor.getLong(reminderCursor.getColumnIndexOrThrow(
    								"transfer_account_id"))));
			if (i != -1) {
				mTransferAccount.setSelection(i, true);
			}

    		// Closed only after the last column read.
    		reminderCursor.close();

    		mTitleText.requestFocus();
        }
        else {
        	mRepeatNo.setChecked(true);
			mRepeatsPanel.setVisibility(View.GONE);
			mTitleText.requestFocus();
        }
        mAmountLabel = (TextView) findViewById(R.id.amount_label);
		// Shows the reminder currency code in the label, for example Amount (EUR).
		mAmountLabel.setText("Amount (" + Common.billsReminderCurrency.getCurrencyCode() + ")");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the row id and photo id are saved here; onCreate reads both back under the same
        // keys.
        outState.putLong(Common.getIntentName("BillReminderEdit", "_id"), mRowId);
        outState.putString(Common.getIntentName("BillReminderEdit", "photo_id"), mPhotoId);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the manager while the activity is not in the foreground.
        billMgr.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reopens the manager that onCreate or onPause closed.
        billMgr.open();
      }

    /**
     * Reads every field, turns names into ids and the type into a sign, then inserts when mRowId
     * is 0 or updates that row otherwise; validation is done beforehand by isValidForm.
     */
    private void saveState() {
        String title = mTitleText.getText().toString().trim();
        double amount = Common.parseCurrency(mAmountText.getText().toString().trim());

        String category = mCategory.getSelectedItem().toString();
        String remarks = mRemarksText.getText().toString().trim();
        long categoryId;
        
        // Handle "Transfers" category
        if (isTransferCategory()) {
        	// Make it "Transfer Outward" category
        	categoryId = billMgr.getCategoryIdByName(getString(R.string.transfer_outward));
        }
        else {
        	// Translate the category to category ID
        	categoryId = billMgr.getCategoryIdByName(category); 
        }
               
        // Stays 0 unless the transfers entry is selected and the account spinner has an item.
        long transferAccountId = 0L;
        if (mTransferAccount.getSelectedItem() != null) {
            String transferAccountName = mTransferAccount.getSelectedItem().toString();
            // Transfer category
            if (isTransferCategory()) {
            	transferAccountId = billMgr.getAccountIdByName(transferAccountName);
            }            
        }
        
        // null and the removed marker are both stored as an empty photo id.
        String photoId = mPhotoId;
 		if (mPhotoId == null) {
 			photoId = "";
 		}
 		else if (mPhotoId.equals("removed")) {
 			photoId = "";
 		}
        
        // The due date is read back from the displayed text with the same Local helper that wrote
        // it.
        long dueDate = Local.getDateFromString(mDateDisplay.getText().toString().trim());
        // Reminder date
        long reminderDays = mRemindsPeriod.getSelectedItemId();
        // reminderDays is the reminds position, which is also its item id. A reminder due in 10
        // days with 3 days gives a reminder date 7 days from now; if the result falls before the
        // start of tomorrow, it becomes the start of tomorrow.
        long reminderDate = Common.dateAdd(dueDate, (reminderDays * -1));
		if (reminderDate < Common.getTomorrowStart()) {
			// Cannot notify past event
			reminderDate = Common.getTomorrowStart();
		}        
        // The repeat type is taken from the period spinner only when Yes is checked.
        long repeat = 0L;        
        if (mRepeatYes.isChecked()) {
         	repeat = Repeat.getRepeatTypeByString(getBaseContext(), 
         			mRepeatsPeriod.getSelectedItem().toString());
        }
        // The repeat count and next date are read and stored whether or not the reminder repeats.
        long repeatParam = Long.parseLong(mRepeatsX.getText().toString().trim());
        long repeatId = mRepeatId;
        long nextDate = Local.getDateFromString(mNextDate.getText().toString().trim());        
        // No forces the repeat type to 0 whatever the period spinner shows.
        if (mRepeatNo.isChecked()) {
        	repeat = 0;
        }
        
        // Get payable/receivable
		if (mTranType.getSelectedItem().equals(getString(R.string.payable))) {
			// Payable amounts are saved negative, so 45.50 payable is stored as -45.5; receivable
			// amounts keep their sign.
			amount *= -1;
		}
        
        if (mRowId == 0) {		// Create new alert item
        	long id = billMgr.createReminder(title, amount, 
        			remarks, categoryId, dueDate, reminderDays, reminderDate, repeatId,
        			repeat, repeatParam, nextDate, photoId,
					transferAccountId);
         	// A non-positive id leaves mRowId at 0, so another save would try to insert again.
         	if (id > 0) {
                mRowId = id;
            }
        }
        else {		// Update existing alert item
        	billMgr.updateReminder(mRowId, title, amount,
        			remarks, categoryId, dueDate, reminderDays, reminderDate, repeatId,
        			repeat, repeatParam, nextDate, photoId,
					transferAccountId);
        }
    }

    // updates the date we display in the TextView
    private void updateDateDisplay() {
    	// Local.getDateString formats the day, zero-based month and year; the same text is parsed
    	// back with Local.getDateFromString.
    	String strDate = Local.getDateString(mDay, mMonth, mYear);
        mDateDisplay.setText(strDate);
    }

    // the callback received when the user "sets" the date in the dialog
    private DatePickerDialog.OnDateSetListener mDateSetListener =
        new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, 
                                  int monthOfYear, int dayOfMonth) {
            	
            	// The picked date is formatted and parsed back so it is compared in the same form
            	// saveState stores. Anything before the start of tomorrow, today included, is
            	// rejected and the error dialog offers a retry.
            	String strDate = Local.getDateString(dayOfMonth, monthOfYear, year);
            	long selectedDate = Local.getDateFromString(strDate);
            	
            	if (selectedDate < Common.getTomorrowStart()) {
            		showDialog(DUE_DATE_PAST_DATE_ERROR_DIALOG_ID);
            	}
            	else {
	                mYear = year;
	                mMonth = monthOfYear;
	                mDay = dayOfMonth;
	                updateDateDisplay();
	                // Generate the next date
	    			if (mRowId == 0) {
	    				// Only a new reminder gets a regenerated next date; an existing one keeps
	    				// its stored next date.
	    				genNextDate();	    				
	    			}
            	}
            }
        };

    /**
     * Next-date fields, with a zero-based month as for the due date.
     */
    public int mYearNext;
    public int mMonthNext;
    public int mDayNext;

    /**
     * Further dialog ids in the same numbering as the ones at the top of the class.
     */
    static final int DATE_DIALOG_ID = 0;
    static final int NEXT_DATE_DIALOG_ID = 3;
    static final int WEEKDAY_ERROR_DIALOG_ID = 4;
    static final int NEXT_DATE_PAST_DATE_ERROR_DIALOG_ID = 5;
    static final int NEXT_DATE_WEEKDAY_ERROR_DIALOG_ID = 7;
    static final int REPEATS_X_ERROR_DIALOG_ID = 8;

    @Override
    protected Dialog onCreateDialog(int id) {
        final Calendar c = Calendar.getInstance();
        // One builder is shared by the error dialogs; the layout-based cases fill it with their
        // own views.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	switch (id) {
        case DATE_DIALOG_ID:
        	// The fields are reset from the displayed text, so the picker always opens on the date
        	// the user sees.
        	c.setTimeInMillis(Local.getDateFromString(mDateDisplay.getText().toString().trim()));
            mDay = c.get(Calendar.DAY_OF_MONTH);
            mMonth = c.get(Calendar.MONTH);
            mYear = c.get(Calendar.YEAR);

        	return new DatePickerDialog(this,
                    mDateSetListener,
                    mYear, mMonth, mDay);
            
    	case NEXT_DATE_DIALOG_ID:
        	// Same for the next date, read from its own text field.
        	c.setTimeInMillis(Local.getDateFromString(mNextDate.getText().toString().trim()));
            mDayNext = c.get(Calendar.DAY_OF_MONTH);
            mMonthNext = c.get(Calendar.MONTH);
            mYearNext = c.get(Calendar.YEAR);

        	return new DatePickerDialog(this,
                    mNextDateSetListener,
                    mYearNext, mMonthNext, mDayNext);
   			
    	// Retry reopens the next-date picker; Cancel only clears the next-date field's focus.
    	case NEXT_DATE_PAST_DATE_ERROR_DIALOG_ID:
    		
    		builder.setTitle(getString(R.string.error_with_exclamation));
    		builder.setIcon(R.drawable.ic_info);
   			builder.setMessage(getString(R.string.please_enter_future_date));
   			builder.setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
   				public void onClick(DialogInterface dialog, int whichButton) {
   					showDialog(NEXT_DATE_DIALOG_ID);
   				}
   			}).setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
   				public void onClick(DialogInterface dialog, int whichButton) {
   					mNextDate.clearFocus();
   				}
   			});
   			
   			return builder.create();

    	// Retry reopens the due-date picker.
    	case DUE_DATE_PAST_DATE_ERROR_DIALOG_ID:
    		builder.setTitle(getString(R.string.error_with_exclamation));
    		builder.setIcon(R.drawable.ic_info);
   			builder.setMessage(getString(R.string.please_enter_future_date));
   			builder.setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
   				public void onClick(DialogInterface dialog, int whichButton) {
   					showDialog(DATE_DIALOG_ID);
   				}
   			}).setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
   				public void onClick(DialogInterface dialog, int whichButton) {
   					mNextDate.clearFocus();
   				}
   			});
   			
   			return builder.create();

    	// Retry only closes the dialog; the watcher has already restored the previous count.
    	case REPEATS_X_ERROR_DIALOG_ID:
    		builder.setTitle(getString(R.string.error_with_exclamation));
    		builder.setIcon(R.drawable.ic_info);
   			builder.setMessage(getString(R.string.please_enter_a_number_greater_than_0));
   			builder.setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
   				public void onClick(DialogInterface dialog, int whichButton) {
   				}
   			});
   			
   			return builder.create();

    	// Retry moves focus back to the payee field.
    	case PAYEE_ERROR_DIALOG_ID:
    		builder.setTitle(getString(R.string.error_with_exclamation));
    		builder.setIcon(R.drawable.ic_info);
   			builder.setMessage(getString(R.string.payee_item_cannot_be_blank));
   			builder.setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
   				public void onClick(DialogInterface dialog, int whichButton) {
   					mTitleText.requestFocus();
   				}
   			});
   			
   			return builder.create();

    	// Retry calls showDialog without removeDialog, so the cached new-category dialog comes
    	// back rather than a rebuilt one.
    	case CATEGORY_NAME_ERROR_DIALOG_ID:
    		builder.setTitle(getString(R.string.error_with_exclamation));
    		builder.setIcon(R.drawable.ic_info);
   			builder.setMessage(getString(R.string.category_name_cannot_be_blank));
   			builder.setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
   				public void onClick(DialogInterface dialog, int whichButton) {
   					showDialog(NEW_CATEGORY_DIALOG_ID);
   				}
   			});
   			
   			return builder.create();
   			
    	// Built on a fresh builder around the new_category_dialog layout; the type spinner starts
    	// at entry 1 of income_expense.
    	case NEW_CATEGORY_DIALOG_ID:
    		LayoutInflater inflater = getLayoutInflater();
    		ScrollView layout = (ScrollView) inflater.inflate(R.layout.new_category_dialog,
    				(ScrollView) findViewById(R.id.layout_root));    		
    		builder = new AlertDialog.Builder(this);    		
    		builder.setIcon(R.drawable.ic_add_folder);
    		builder.setTitle(getString(R.string.new_category_ellipsis));
    		builder.setView(layout);
    		
    		// Add layout to apply type spinner control
    		final EditText categoryName = (EditText)layout.findViewById(R.id.name);    		
    		final Spinner categoryType = (Spinner)layout.findViewById(R.id.type);
    		ArrayAdapter<CharSequence> catTypeAdapter = ArrayAdapter.createFromResource(
    		        this, R.array.income_expense, android.R.layout.simple_spinner_item);
    		catTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    		categoryType.setAdapter(catTypeAdapter);
    		categoryType.setSelection(1);
    		
    		builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int whichButton) {
    				if (categoryName.getText().toString().trim().equals("")) {
    					showDialog(CATEGORY_NAME_ERROR_DIALOG_ID);
    					return;
    				}
    				else {
        				// A name that already exists is not created again; either way the spinner
        				// is reloaded and the named category selected, which fires the category
        				// listener.
        				if (billMgr.getCategoryIdByName(categoryName.getText().toString().trim()) == 0) {
       						String randomColor = billMgr.getNewCategoryColor();

       						billMgr.createCategory(categoryName.getText().toString().trim(),
            						"", randomColor, categoryType.getSelectedItem().toString(), 0);
       					} 
    				}
       				// Reloading replaces catArray, so the new name gets an index before the
       				// selection is set.
       				loadCategorySpinner();
       				// Get the new category ID and set it as selected item to please spinner onItemSelected() method
   					mCategoryId = billMgr.getCategoryIdByName(categoryName.getText().toString().trim());
   					mCategory.setSelection(Common.getArrayItemIndex(catArray,
                				billMgr.getCategoryById(mCategoryId)));
    			}
    		});
    		// Cancel and the back key both put the spinner back on mCategoryId's category, so the
    		// new-category entry does not stay selected.
    		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int whichButton) {
    				// Set the category back to previous selection
    				mCategory.setSelection(Common.getArrayItemIndex(catArray, 
            				billMgr.getCategoryById(mCategoryId)));
    			}
    		});
    		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				public void onCancel(DialogInterface arg0) {
					// Set the category back to previous selection
    				mCategory.setSelection(Common.getArrayItemIndex(catArray, 
            				billMgr.getCategoryById(mCategoryId)));
				}
			});
    		
    		return builder.create();
    		
    	case AMOUNT_ERROR_DIALOG_ID:
    		builder.setTitle(getString(R.string.error_with_exclamation));
    		builder.setIcon(R.drawable.ic_info);
   			builder.setMessage(getString(R.string.amount_must_be_greater_than_or_equal_to_0));
   			builder.setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
   				public void onClick(DialogInterface dialog, int whichButton) {
   					mAmountText.requestFocus();    					
   				}
   			});
   			
   			return builder.create();
    	case PHOTO_DIALOG_ID:
    		// options2 is a copy read by the click handler; choices are matched by their label
    		// text, so a label that matches none of the five does nothing.
    		String[] options = PhotoMgr.getPhotoOptions(this, mPhotoId);
    		final String[] options2 = new String[options.length];
    		System.arraycopy(options, 0, options2, 0, options.length);
    		
			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, 
					R.layout.simple_list_item_1, options);
			builder.setTitle(getString(R.string.select_option));			
    		builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

    			public void onClick(DialogInterface dialog, int item) {    			
    				if (options2[item].equals(getString(R.string.view_photo))) {
    					viewPhoto(mPhotoId);
    				}
  					else if (options2[item].equals(getString(R.string.capture_a_new_photo))) {
  						capturePhoto();
   					}
					else if (options2[item].equals(getString(R.string.remove_photo))) {
						removePhoto();
					}
					else if (options2[item].equals(getString(R.string.attach_photo))) {
						attachPhoto();
					}
  					else if (options2[item].equals(getString(R.string.help))) {
  						showPhotoHelp();
   					}
    			}
    		});
    		
	        return builder.create();

    	case PHOTO_HELP_DIALOG_ID:    	
    		LayoutInflater inflater1 = getLayoutInflater();
        	ScrollView helpLayout = (ScrollView) inflater1.inflate(R.layout.info_dialog,
        					(ScrollView) findViewById(R.id.layout_root));
        	
        	builder.setView(helpLayout);
        	builder.setTitle(getString(R.string.help_on_using_photo_feature));
        	builder.setIcon(R.drawable.ic_info);    		
    		TextView infoText = (TextView)helpLayout.findViewById(R.id.text);
    		infoText.setText(getString(R.string.photo_help));
    		
	        builder.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int whichButton) {
 	        	}
	        });
	        return builder.create();
	        
    	case CALCULATOR_DIALOG_ID:    	
    		inflater = getLayoutInflater();
    		LinearLayout calcLayout = (LinearLayout) inflater.inflate(R.layout.calculator,
    				(LinearLayout) findViewById(R.id.layout_root));
    		// The display is an EditText used as the custom title; it starts with the amount text,
    		// commas turned into dots, and that text also becomes mTempResult.
    		mCalcDisplay = new EditText(this);
    		mCalcDisplay.setFocusable(false);
    		mCalcDisplay.setTextSize(36);
    		mCalcDisplay.setText(mAmountText.getText().toString().trim().replace(",","."));
    		mCalcDisplay.setGravity(Gravity.RIGHT);    		
    		builder.setCustomTitle(mCalcDisplay);
    		builder.setView(calcLayout);
    		
    		// Calculator buttons
    		mTempResult = mCalcDisplay.getText().toString();
    		mLastInput = "";
    		mLastOp="";
    		// Memory starts at 0 each time the dialog is built, because CALCULATOR_DIALOG_ID is
    		// always removed before it is shown.
    		mMemory="0";
    		
    		Button btnMR = (Button) calcLayout.findViewById(R.id.btn_mr);   	    	
    		btnMR.setOnClickListener(new Button.OnClickListener() {
    			public void onClick(View view) {
    				// MR makes the memory the current input, so a following operator or equals
    				// uses it as the right operand.
    				mLastInput=mMemory;
    				mCalcDisplay.setText(mMemory);	
    			}
    		});
    		
    		Button btnMplus = (Button) calcLayout.findViewById(R.id.btn_mplus);   	    	
    		btnMplus.setOnClickListener(new Button.OnClickListener() {
    			public void onClick(View view) {    				
    				// M+ replaces the memory with the display text instead of adding to it.
    				mMemory=mCalcDisplay.getText().toString().trim();
    			}
    		});

    		Button btnEqual = (Button) calcLayout.findViewById(R.id.btn_equal);   	    	
    		btnEqual.setOnClickListener(new Button.OnClickListener() {
    			public void onClick(View view) {
    				// With a pending operator but no new digits, the running value also serves as
    				// the right operand, so 5 + = gives 10.00.
    				if (!mLastOp.equals("")) {
         				if (mLastInput.equals("")) {
         					mLastInput = mTempResult;
        				}
         				handleEqual();
        			}
    			}
    		});

    		Button btnPlus = (Button) calcLayout.findViewById(R.id.btn_plus);   	    	
    		btnPlus.setOnClickListener(new Button.OnClickListener() {
    			public void onClick(View view) {    				
    				// Chained operators evaluate the pending one first: 12 + 3 + shows 15.00 and
    				// leaves + pending. Without both a pending operator and new digits, the
    				// display becomes the left operand and the input is cleared.
    				if ((!mLastInput.equals("")) && (!mLastOp.equals(""))) {
    					handleEqual();
             		}
             		else {
             			mTempResult = mCalcDisplay.getText().toString().trim();
             			mLastInput = "";
             		}
             		mLastOp = "+";
    			}
    		});

    		Button btnMinus = (Button) calcLayout.findViewById(R.id.btn_minus);   	    	
    		btnMinus.setOnClickListener(new Button.OnClickListener() {
    			public void onClick(View view) {    				
    				// Same chaining as plus, with - left pending.
    				if ((!mLastInput.equals("")) && (!mLastOp.equals(""))) {
    					handleEqual();
             		}
             		else {
             			mTempResult = mCalcDisplay.getText().toString().trim();
             			mLastInput = "";
             		}
             		mLastOp = "-";
    			}
    		});
    		
    		Button btnMultiply = (Button) calcLayout.findViewById(R.id.btn_multiply);   	    	
    		btnMultiply.setOnClickListener(new Button.OnClickListener() {
    			public void onClick(View view) {    				
    				// Same chaining as plus, with x left pending.
    				if ((!mLastInput.equals("")) && (!mLastOp.equals(""))) {
    					handleEqual();
             		}
             		else {
             			mTempResult = mCalcDisplay.getText().toString().trim();
             			mLastInput = "";
             		}
             		mLastOp = "x";  
    			}
    		});
    		
    		Button btnDivide = (Button) calcLayout.findViewById(R.id.btn_divide);   	    	
    		btnDivide.setOnClickListener(new Button.OnClickListener() {
    			public void onClick(View view) {    				
    				// Same chaining as plus, with / left pending.
    				if ((!mLastInput.equals("")) && (!mLastOp.equals(""))) {
    					handleEqual();
        			}
        			else {
        				mTempResult = mCalcDisplay.getText().toString().trim();
        				mLastInput = "";
        			}
        			mLastOp = "/";
    			}
    		});
    		
    		Button btnDot = (Button) calcLayout.findViewById(R.id.btn_dot);   	    	
    		btnDot.setOnClickListener(new Button.OnClickListener() {
    			public void onClick(View view) {
    				// A second dot in one operand is ignored, and a dot on an empty operand starts
    				// it as 0., so the display shows 0. rather than a bare dot.
    				if (mLastInput.contains(".")) {
    					return;
    				}
    				if (mLastInput.equals("")) {
    					mLastInput = "0";
    				}
    				mLastInput += ".";
             		mCalcDisplay.setText(mLastInput);
    			}
    		});
    		
    		Button btn1 = (Button) calcLayout.findViewById(R.id.btn_1);   	    	
    		btn1.setOnClickListener(new Button.OnClickListener() {
    			public void onClick(View view) {
    			    // Every digit key goes through handleNumber, which appends to the current
    			    // operand.
    			    handleNumber("1");
    			}
    		});
    		
    		Button btn2 = (Button) calcLayout.findViewById(R.id.btn_2);   	    	
    		btn2.setOnClickListener(new Button.OnClickListener() {
    			public void onClick(View view) {
    			    handleNumber("2");
    			}
    		});

    		Button btn3 = (Button) calcLayout.findViewById(R.id.btn_3);   	    	
    		btn3.setOnClickListener(new Button.OnClickListener() {
    			public void onClick(View view) {
    			    handleNumber("3");
    			}
    		});      


    		Button btn4 = (Button) calcLayout.findViewById(R.id.btn_4);   	    	
    		btn4.setOnClickListener(new Button.OnClickListener() {
    			public void onClick(View view) {
    			    handleNumber("4");
    			}
    		});
    		
    		Button btn5 = (Button) calcLayout.findViewById(R.id.btn_5);   	    	
    		btn5.setOnClickListener(new Button.OnClickListener() {
    			public void onClick(View view) {
    			    handleNumber("5");
    			}
    		});

    		Button btn6 = (Button) calcLayout.findViewById(R.id.btn_6);   	    	
    		btn6.setOnClickListener(new Button.OnClickListener() {
    			public void onClick(View view) {
    			    handleNumber("6");
    			}
    		});      


    		Button btn7 = (Button) calcLayout.findViewById(R.id.btn_7);   	    	
    		btn7.setOnClickListener(new Button.OnClickListener() {
    			public void onClick(View view) {
    			    handleNumber("7");
    			}
    		});
    		
    		Button btn8 = (Button) calcLayout.findViewById(R.id.btn_8);   	    	
    		btn8.setOnClickListener(new Button.OnClickListener() {
    			public void onClick(View view) {
    			    handleNumber("8");
    			}
    		});

    		Button btn9 = (Button) calcLayout.findViewById(R.id.btn_9);   	    	
    		btn9.setOnClickListener(new Button.OnClickListener() {
    			public void onClick(View view) {
    			    handleNumber("9");
    			}
    		});      


    		Button btn0 = (Button) calcLayout.findViewById(R.id.btn_0);   	    	
    		btn0.setOnClickListener(new Button.OnClickListener() {
    			public void onClick(View view) {
    			    handleNumber("0");
    			}
    		});        
    		
    		Button btnPercent = (Button) calcLayout.findViewById(R.id.btn_percent);   	    	
    		btnPercent.setOnClickListener(new Button.OnClickListener() {
    			public void onClick(View view) {
    			    handlePercent();
    			}
    		});        
    		    		

    		Button btnClearAll = (Button) calcLayout.findViewById(R.id.btn_clearall);   	    	
    		btnClearAll.setOnClickListener(new Button.OnClickListener() {
    			public void onClick(View view) {
    				// Clear all resets the input and result to 0 and drops the pending operator;
    				// the memory is kept.
    				mLastInput="0";
             		mTempResult="0";
             		mLastOp="";
             		mCalcDisplay.setText(mLastInput);
    			}
    		});        

    	    builder.setPositiveButton(getString(R.string.done), new DialogInterface.OnClickListener() {
    	    	public void onClick(DialogInterface dialog, int whichButton) {
    	    		// Applies any pending operator as the equals key does, then writes the display
    	    		// into the amount field, where the amount watcher checks it and rolls back
    	    		// text that does not parse to a value of 0 or more.
    	    		if (!mLastOp.equals("")) {
    	    			if (mLastInput.equals("")) {
    	    				mLastInput=mTempResult;
    	    			}
    	    			handleEqual();
    	    		}
    	    		mAmountText.setText(mCalcDisplay.getText());
     	    	}
    	    });
    	    builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
    	        public void onClick(DialogInterface dialog, int whichButton) {
    	        }
    	    });
			return builder.create();


	    default:
            break;
        }
        // An id with no case gets no dialog.
        return null;
    }
    
    // the callback received when the user "sets" the next date in the dialog
    private DatePickerDialog.OnDateSetListener mNextDateSetListener =
        new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, 
                                  int monthOfYear, int dayOfMonth) {
            	
            	String strDate = Local.getDateString(dayOfMonth, monthOfYear, year);
            	long selectedDate = Local.getDateFromString(strDate);
            	
            	// Same rule as the due date: a next date before the start of tomorrow is rejected
            	// and the error dialog offers a retry.
            	if (selectedDate < Common.getTomorrowStart()) {
            		showDialog(NEXT_DATE_PAST_DATE_ERROR_DIALOG_ID);
            	}
            	else {
	                mYearNext = year;
	                mMonthNext = monthOfYear;
	                mDayNext = dayOfMonth;
	                updateNextDateDisplay();
            	}
            }
        };
          

    // updates the date we display in the NextDate TextView
    private void updateNextDateDisplay() {
    	// Formats the next-date fields into mNextDate in the same form as the due date.
    	String strDate = Local.getDateString(mDayNext, mMonthNext, mYearNext);
    	mNextDate.setText(strDate);
    }

    
    // the callback received when the user clicks the "Yes" radio button in the Repeat panel
    // @see onCreate()
    View.OnClickListener repeatYesListener = new View.OnClickListener() {
    
		public void onClick(View v) {    	
         	// Yes shows both repeat panels, focuses the count with all of its text selected for
         	// retyping, and unchecks No.
         	LinearLayout repeatPanel = (LinearLayout) findViewById(R.id.repeat_panel);
         	repeatPanel.setVisibility(View.VISIBLE);
         	
         	mNextDatePanel.setVisibility(View.VISIBLE);

         	mRepeatsX.requestFocus();
         	mRepeatsX.selectAll();
         	
         	mRepeatNo.setChecked(false);
    		mRepeats = true;
    	}
    };    
    
    // the callback received when the user clicks the "No" radio button in the Repeat panel
    // @see onCreate()
    View.OnClickListener repeatNoListener = new View.OnClickListener() {
        
		public void onClick(View v) {
			// No hides both repeat panels and unchecks Yes; the values in them are kept, and
			// saveState stores the type as 0.
			LinearLayout repeatPanel = (LinearLayout) findViewById(R.id.repeat_panel);
         	repeatPanel.setVisibility(View.GONE);
         	
         	mNextDatePanel.setVisibility(View.GONE);

         	mRepeatYes.setChecked(false);
         	mRepeats = false;
    	}
    };  
    
    private void genNextDate() {
    	// Same calculation as the period listener in onCreate, but it reads the period from the
    	// spinner's current item id; it runs after a valid repeat-count edit and after a new due
    	// date on a new reminder. With a monthly step and a due date 40 days back, the first
    	// result is already past, so the step is applied from today instead.
    	long dueDate = java.sql.Date.parse(mDateDisplay.getText().toString().trim());
		int repeatType = Repeat.getRepeatTypeByString(getBaseContext(), 
				Common.strRepeatPeriod[(int) mRepeatsPeriod.getSelectedItemId()]);
		long repeatParam = Long.parseLong(mRepeatsX.getText().toString().trim());
		long nextOccurDate = Repeat.getNextOccurrenceDate(repeatType, repeatParam, dueDate);
		if (nextOccurDate <= Common.getStartOfDay(System.currentTimeMillis())) {
			// Re-calc from today
			nextOccurDate = Repeat.getNextOccurrenceDate(repeatType, repeatParam, 
					Common.getStartOfDay(System.currentTimeMillis()));
		}		
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(nextOccurDate);
		mDayNext = c.get(Calendar.DAY_OF_MONTH);
		mMonthNext = c.get(Calendar.MONTH);
		mYearNext = c.get(Calendar.YEAR);
		updateNextDateDisplay();
    }
    
    private boolean isValidPayee() {
    	boolean result = true;

    	// Blank or whitespace-only titles fail.
    	if (mTitleText.getText().toString().trim().equals("")) {
    		result = false;
    	}
    	return result;
    }
    
    private boolean isValidAmount() {
    	boolean result = true;
    	// Empty text, text Common.parseCurrency cannot parse and values below 0 fail; 0 itself
    	// passes.
    	String text = mAmountText.getText().toString().trim();
    	
    	if (text.equals("")) {
    		result = false;
    	}
    	else {
    		try {
    			if (Common.parseCurrency(text) < 0) {
    				result = false;
    			}
    		}
    		catch (NumberFormatException e) {
    			result = false;
    		}
    	}
    	
    	return result;
    }
    
    private boolean isValidRepeatsX() {
    	boolean result = true;
    	String text = mRepeatsX.getText().toString().trim();
    	
     	if (text.equals("")) {
    		result = false;
    	}
    	else {
    		try {
    			// Long.parseLong rejects decimals such as 1.5, so only whole numbers above 0 pass.
    			if (Long.parseLong(text)	<= 0) {
    				result = false;
    			}
    		}
    		catch (NumberFormatException e) {
    			result = false;
    		}
    	}  	
    	return result;
    }
    
    private boolean isValidForm() {
    	boolean result = true;
    	
    	// The payee is the only check done on Save; a failure shows its error dialog and nothing
    	// is saved.
    	if (!isValidPayee()) {
    		showDialog(PAYEE_ERROR_DIALOG_ID);
    		result = false;
    	}
    	return result; 
    }
    
	protected void showMsg(String msg) {
		// Short messages are shown through Messages.showMsg.
		Messages.showMsg(this, msg);
	}

	/**
	 * Load categories spinner
	 */
	protected void loadCategorySpinner() {
		// Category
		mCategory = (Spinner) findViewById(R.id.category);
		// Rebuilds catArray and the adapter; the selection is not restored here, so the caller
		// must set it, as the new-category dialog does.
		catArray = billMgr.getCategorySpinnerListWithNew();
		ArrayAdapter<String> catAdapter = new ArrayAdapter<String>(this, 
				android.R.layout.simple_spinner_item, catArray);
		catAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mCategory.setAdapter(catAdapter);
	}
	
	/**
	 * Call camera to capture a photo.
	 * Display the captured photo on the photo button when onActivityResult() is called.
	 */
    protected void capturePhoto() {
        Intent i = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes to PhotoMgr.TEMP_PHOTO_PATH, and createThumbnail reads that file when
        // the result comes back.
        i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(PhotoMgr.TEMP_PHOTO_PATH)));        	
        startActivityForResult(i, ACTIVITY_TAKE_PHOTO);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
      super.onActivityResult(requestCode, resultCode, intent);
      // Each case acts only on RESULT_OK; a cancelled camera, photo list or MarkPaid leaves the
      // form unchanged.
      switch (requestCode) {
      case ACTIVITY_TAKE_PHOTO:
          if (resultCode == RESULT_OK) {
          	// Set the thumbnail to the photo button
     		createThumbnail();
     		refreshPhotoButton();
          }
          break;
          
      case ACTIVITY_ATTACH_PHOTO:
          if (resultCode == RESULT_OK) {
          	// PhotoList returns the chosen photo id in its photo_id extra.
          	mPhotoId = intent.getExtras().getString("photo_id");
          	refreshPhotoButton();
          }
          break;
          
      case ACTIVITY_MARK_PAID:
          if (resultCode == RESULT_OK) {
          	// A successful MarkPaid closes this screen too, passing Mark Paid as the result to the
          	// caller.
          	Intent i = new Intent();
        	i.putExtra("result", "Mark Paid");
            setResult(RESULT_OK, i);
            showMsg(getString(R.string.bill_marked_as_paid));          	
          	finish();
          }
          break;
      }      
    }
    
    protected void viewPhoto(String photoId) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        // The full photo is handed to any app that views image/jpeg files.
        File file = new File(PhotoMgr.getPhotoPath(photoId));
    	i.setDataAndType(Uri.fromFile(file), "image/jpeg");
    	startActivity(i);
    }
    
    /**
     * Set mPhotoId to "removed" and update the photo button image.
     * When the reminder is saved, a "removed" photo id is stored as an
     * empty photo_id.
     */
    protected void removePhoto() {
    	// The marker keeps the removal apart from a never-set id; saveState turns it into an empty
    	// photo id.
    	mPhotoId = "removed";
        refreshPhotoButton();
    }
    
    /**
     * Convert the captured photo to thumbnail for display in the photo button.
     */
    protected void createThumbnail() {
		// Writes a 64 by 64 centre-cropped JPEG thumbnail under a new id, then moves or copies the
		// full photo to that id's path and makes it mPhotoId.
		String newPhotoId = "";
		String capturedImagePath = PhotoMgr.TEMP_PHOTO_PATH;
		boolean imageInPath = true;
		FileOutputStream out = null;

		try {
			newPhotoId = PhotoMgr.genNewPhotoId();
			out = new FileOutputStream(PhotoMgr.getThumbnailPath(newPhotoId));
			
			Bitmap original = BitmapFactory.decodeFile(capturedImagePath);

			// Fall back to the latest image in the media store
			if (original == null) {
				// When the temp file cannot be decoded, the newest image in the media store, by
				// datetaken descending, is used instead, and it is later copied rather than moved.
				imageInPath = false;				
				String[] proj = { MediaStore.Images.Media.DATA };
				Cursor cursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
						proj, null, null, "datetaken DESC");		    
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				capturedImagePath = cursor.getString(column_index);				
				original = BitmapFactory.decodeFile(capturedImagePath);
			}

			int width = original.getWidth();
			int height = original.getHeight();
			int newHeight = 64;
			int newWidth = 64;
			int i;
			
			// Create a matrix for the manipulation
			Matrix matrix = new Matrix();

			// The shorter side is scaled to 64 and i is the scaled length of the longer side: a
			// 640 by 480 image gives a ratio of 64/480, about 0.133, and i = 85.
			if (width > height) {
			    // landscape
			    float ratio = (float) newHeight / height;			    
			    i = (int) (width * ratio);
			    // resize the bit map
			    matrix.postScale(ratio, ratio);
			} else {
			    // portrait
			    float ratio = (float) newWidth / width;
			    i = (int) (height * ratio);
			    // resize the bit map
			    matrix.postScale(ratio, ratio);
			}
			
			//create a bitmap object
			Bitmap thumbnail = Bitmap.createBitmap(original, 
										0, 0, width, height, matrix, true);
			// Recycle
			original.recycle();
		
			// save the new cropped bitmap
			Bitmap cropped;
			// The crop is centred along the longer side: with i = 85 the offset is (85 - 64) / 2 =
			// 10.
			if (width > height) {
				cropped = Bitmap.createBitmap(thumbnail, (i - newWidth) / 2, 0, newWidth, newHeight);
			}
			else {
				cropped = Bitmap.createBitmap(thumbnail, 0, (i - newHeight) / 2, newWidth, newHeight);
			}
			// The cropped bitmap is written to the thumbnail file as JPEG at quality 90.
			cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
			
			// Recycle
			cropped.recycle();
	        thumbnail.recycle();
	
			// Close the thumbnail file
			out.close();

		} catch (FileNotFoundException e) {
		    e.printStackTrace();
		} catch (IOException e) {
		    e.printStackTrace();
		}
		finally {
			// The finally block closes the stream if it is still open, adopts the new id, moves
			// the temp file or copies the media-store file to the photo path, and refreshes the
			// button.
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			mPhotoId = newPhotoId;
			
			// Save the photo file
			File imgFile = new File(capturedImagePath);
			File destFile = new File(PhotoMgr.getPhotoPath(mPhotoId));
			if (imageInPath) {
				imgFile.renameTo(destFile);
			}
			else {
				Common.copyFile(capturedImagePath, PhotoMgr.getPhotoPath(mPhotoId));
			}
			
			// Update photo button
			refreshPhotoButton();
		}
    }
    
    protected void refreshPhotoButton() {

    	// A real id shows its thumbnail, and a click or long click opens the photo options; with
    	// no photo the camera icon is shown and a click starts a capture.
    	if (mPhotoId != null) {
    		if (!mPhotoId.equals("") && !mPhotoId.equals("removed")) {
    	        mPhotoButton.setImageBitmap(PhotoMgr.getThumbnail(mPhotoId));
    			
	        	mPhotoButton.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View v) {
	                	removeDialog(PHOTO_DIALOG_ID);
	                	showDialog(PHOTO_DIALOG_ID);
	                }
	            });
				mPhotoButton.setOnLongClickListener(new View.OnLongClickListener() {

					public boolean onLongClick(View arg0) {
						removeDialog(PHOTO_DIALOG_ID);
	                	showDialog(PHOTO_DIALOG_ID);						
						return true;
					}
				});

    		}
        	else {
	        	// Load an embedded image
	        	mPhotoButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_camera_2));
	        	mPhotoButton.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View v) {
	                	capturePhoto();
	                }
	            });
        	}
    	}
        else {
        	// Load an embedded image
        	mPhotoButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_camera_2));
        	mPhotoButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	capturePhoto();
                }
            });
        }
    }
    
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
   
    	int group = 0, order=0;
    	
    	// Photo options are offered only on devices with a camera.
    	if (hasCamera()) {
    		menu.add(group, PHOTO_OPTIONS_ID, order++, getString(R.string.photo_options))
    				.setIcon(R.drawable.ic_photo_48x48);    		
    	}
    	
    	return true;
    }
    
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		switch (item.getItemId()) {
		// Rebuilds the photo options so their labels match the current mPhotoId.
		case PHOTO_OPTIONS_ID:
			removeDialog(PHOTO_DIALOG_ID);
        	showDialog(PHOTO_DIALOG_ID);
			return true;
		}

		return super.onMenuItemSelected(featureId, item);
	}
	
	public void attachPhoto() {
         // PhotoList returns the chosen id, which onActivityResult stores in mPhotoId.
         Intent i = new Intent(this, PhotoList.class);
         startActivityForResult(i, ACTIVITY_ATTACH_PHOTO);    
	}


	
	public void showPhotoHelp() {
		// Shown without removeDialog, so the help dialog is built once and reused.
		showDialog(PHOTO_HELP_DIALOG_ID);   		
	}
	
	/**
	 * Calculate function.
	 * <br>
	 * This method recalculates tempResult variable in base of the method argument.
	 * @param lastOp
	 * @param lastInput
	 * @param tempResult
	 */
	public String calculate(String lastOp, String lastInput, String tempResult) {
		
		// Empty operands count as 0 and commas are read as decimal points; the result is formatted
		// with two decimals.
		double tmpResult = 0;
		if (!tempResult.equals("")) {
			Double tmp = Double.valueOf(tempResult.replace(",", "."));
			tmpResult = tmp;
		}

		double lstInput = 0;
		if (!lastInput.equals("")) {
			Double tmp = Double.valueOf(lastInput.replace(",", "."));
			lstInput = tmp;
		}
		
		double result = tmpResult;
		
		DecimalFormat numFormat = new DecimalFormat();
		numFormat.applyPattern("0.00");
		
		/* First key pressed is + or - */
		if (lastOp.equals("+")) {
			// For + the two operands are added; for - the right operand is taken from the running
			// value, so 10 - 4 gives 6.00.
			result = lstInput + tmpResult;
		}
		else if (lastOp.equals("-")) {
			result = tmpResult - lstInput; 
		}

		/* First key pressed is x or / */
		if (lastOp.equals("x")) {
			// x and / use the running value as the left operand: 12 / 4 gives 3.00.
			result = tmpResult * lstInput;
		}
		else if (lastOp.equals("/")) {
			result = tmpResult / lstInput;			
		}
		else if (lastOp.equals("%")) {
			// % gives that percentage of the running value: 200 and 15 give 30.00.
			result = tmpResult * lstInput * .01;
		}
		else if (lastOp.equals("")) {
			result = tmpResult;
		}

		return numFormat.format(result);
	}
		
	/**
	 * Handle pressing on equal key.
	 */
	public void handleEqual() {
		// Folds the pending operator into mTempResult, clears the operator and input, and shows
		// the result.
		mTempResult = calculate(mLastOp, mLastInput, mTempResult);
		mLastOp="";
		mLastInput="";

		mCalcDisplay.setText(String.valueOf(mTempResult));
	}
	
	/**
	 * Handle percent calculation.
	 */
	public void handlePercent() {
		// Percent ignores any pending operator and drops it: 200 + 15 % shows 30.00 and the plus
		// is lost.
		mTempResult = calculate("%", mLastInput, mTempResult);
		mLastOp="";
		mLastInput="";

		mCalcDisplay.setText(String.valueOf(mTempResult));
	}
	
	/**
	 * Handle pressing on number key.
	 */
	public void handleNumber(String num) {
		
		// A lone 0, as left by clear-all, is replaced so pressing 5 shows 5, not 05; otherwise the
		// digit is appended, and after an operator the empty input starts a new operand.
		if (this.mLastInput.equals("0")) {
			this.mLastInput = num;
		}else{
			this.mLastInput += num;
		}

		mCalcDisplay.setText(mLastInput);		
	}

	public boolean isTransferCategory() {
		
		// Transfers are recognised by the spinner label matching the transfers menu entry, not by
		// a category id.
		String catName = mCategory.getSelectedItem().toString();
		
		if (catName.equals(getString(R.string.transfer_menu_option))) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Mark the reminder as paid by starting the MarkPaid activity.
	 * 
	 * @param id
	 */
	protected void markAsPaid(long id) {
        // The reminder id is passed under the MarkPaid intent key; the result comes back to
        // onActivityResult as ACTIVITY_MARK_PAID.
        Intent i = new Intent(this, MarkPaid.class);
        i.putExtra(Common.getIntentName("MarkPaid", "reminder_id"), id);
        startActivityForResult(i, ACTIVITY_MARK_PAID);
   	}
}
