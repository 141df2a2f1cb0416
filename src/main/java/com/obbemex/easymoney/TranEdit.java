/*
 * Drives a screen that creates, updates or deletes one account transaction, or in "Transfer" mode
 * creates a pair of rows moving money between two accounts. onCreate resolves the mode and the
 * row, account, category and split ids from saved state or intent extras, wires the widgets of the
 * chosen layout, and populateFields fills them from the database when mRowId is nonzero. The save
 * buttons call saveState, which writes through mDbHelper, while saveAndSplit passes the same
 * values to SplitEdit. onCreateDialog builds the date pickers, error messages, a new-category
 * form, photo options and a calculator whose state lives in mTempResult, mLastInput, mLastOp and
 * mMemory.
 */
package com.obbemex.easymoney;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaPlayer;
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
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

/**
 * The form state is kept in fields rather than in a model object; mRowId of 0 marks a new
 * transaction and a nonzero value an existing row, and many branches below test that value.
 */
public class TranEdit extends MyActivity{

	/**
	 * Ids passed to showDialog and switched on in onCreateDialog; several callers call
	 * removeDialog with the same id first, so the dialog is rebuilt from the current field values
	 * instead of reusing the cached instance.
	 */
	static final int DATE_DIALOG_ID = 0;
	static final int NEXT_DATE_DIALOG_ID = 1;
	static final int WEEKDAY_ERROR_DIALOG_ID = 2;
	static final int NEXT_DATE_PAST_DATE_ERROR_DIALOG_ID = 3;
	static final int NEXT_DATE_WEEKDAY_ERROR_DIALOG_ID = 4;
	static final int NEGATIVE_NUMBER_ERROR_DIALOG_ID = 5;
	static final int REPEATS_X_ERROR_DIALOG_ID = 6;
	static final int PAYEE_ERROR_DIALOG_ID = 7;
	static final int AMOUNT_ERROR_DIALOG_ID = 8;
	static final int TRANSFER_ACCOUNTS_ERROR_DIALOG_ID = 9;
	static final int DELETE_DIALOG_ID = 10;	
	static final int NEW_CATEGORY_DIALOG_ID = 11;
	static final int CATEGORY_NAME_ERROR_DIALOG_ID = 12;
	static final int PHOTO_DIALOG_ID = 13;
	static final int PHOTO_HELP_DIALOG_ID = 14;
	static final int CALCULATOR_DIALOG_ID = 15;
	
	/**
	 * Item id of the photo options menu entry, matched in onMenuItemSelected.
	 */
	protected static final int PHOTO_OPTIONS_ID = Menu.FIRST;

	/**
	 * Request codes for startActivityForResult, matched against requestCode in onActivityResult.
	 */
	protected static final int ACTIVITY_TAKE_PHOTO = 0;
	protected static final int ACTIVITY_VIEW_PHOTO = 1;
	protected static final int ACTIVITY_ATTACH_PHOTO = 2;
	protected static final int ACTIVITY_SPLIT_TRANSACTION = 3;

	private DbAdapter mDbHelper;
    private Spinner mTranType;
    private Spinner mTranStatus;    
    private LinearLayout mTranTypePanel;
    private LinearLayout mTransferPanel;    
    private Spinner mTransferAccount;
    private Spinner mFromAccount;
    private Spinner mToAccount;
    /**
     * Names of the other accounts with the same currency, backing mTransferAccount; also searched
     * to find the index of a payee's or a stored row's transfer account.
     */
    private String[] mAccountsArray;
    private TextView mFromToAccountLabel;
    
	private AutoCompleteTextView mTitleText;
    private Spinner mCategory;
    /**
     * Category names backing mCategory, including the new-category and split entries;
     * getCatItemIndex and the index lookups search this array, so it has to be replaced together
     * with the spinner's adapter, as loadCategorySpinner does.
     */
    private String[] catArray;       

	protected Button mSaveAndNewButton;    
    protected Button mSaveButton;
    protected Button mDeleteButton;
    protected Button mSaveAndSplitButton;
    private EditText mAmountText;
    private TextView mAmountLabel;
    private EditText mRemarksText;
    private EditText mDateDisplay;
    private EditText mNextDate;
    private EditText mRepeatsX;
    private ImageButton mPhotoButton;
    private LinearLayout mRepeatsPanel;
    private Spinner mRepeatsPeriod;
    private RadioButton mRepeatYes;
    private RadioButton mRepeatNo;
    private LinearLayout mNextDatePanel;
    private EditText mCalcDisplay;
    
    /**
     * Repeat id of the loaded row, read in populateFields and passed back unchanged to updateTran.
     */
    private Long mRepeatId;    
    /**
     * Nonzero when the form edits a split transaction; onCreate then hides the per-part controls
     * and saveState only updates the fields the split rows share.
     */
    private Long mSplitId;        
    /**
     * 0 for a new transaction, otherwise the id of the row being edited.
     */
    private Long mRowId;
    private Long mAccountId;
    private Long mCategoryId;
   
    /**
     * Transaction date as year, zero-based month and day, the form Calendar and DatePickerDialog
     * use; rendered by updateDateDisplay.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    
    /**
     * Other half of a transfer, found in populateFields by payee, date and amount; when set,
     * saveState updates both rows so they stay mirrored.
     */
    private Tran mPairedTran;
    
    /**
     * Calculator state: mTempResult is the running total, mLastInput the digits typed since the
     * last operator, mLastOp the pending operator ("+", "-", "x", "/" or empty) and mMemory the M+
     * value, all decimal strings with a dot separator.
     */
    private String mTempResult;
    private String mLastInput;
    private String mLastOp;
    private String mMemory;        
    /**
     * Text of a field just before an edit, saved by beforeTextChanged in both the amount and the
     * repeat-count watchers so an invalid edit can be rolled back.
     */
    private String inputBuffer;    
    /**
     * "Normal" or "Transfer"; onCreate always replaces this initial value, falling back to
     * "Normal".
     */
    private String mMode = "";    
    /**
     * Photo state: null or "" means no photo, "removed" means the user removed it during this
     * edit, any other value is a PhotoMgr id; saveState and saveAndSplit store "removed" as "".
     */
    private String mPhotoId;
    private Account mAccount;    
    private Currency mAccountCurrency;
    
    /**
     * Next due date of a repeating transaction, with a zero-based month; rendered by
     * updateNextDateDisplay and used to seed the next-date picker.
     */
    public int mDayNext;
    public int mMonthNext;
    public int mYearNext;
    
    // the callback received when the user "sets" the date in the dialog
    private DatePickerDialog.OnDateSetListener mDateSetListener =
		new DatePickerDialog.OnDateSetListener() {
		    
		    // Only new transactions get their next due date recomputed, so changing the date of an
		    // existing row keeps its stored next date.
		    public void onDateSet(DatePicker view, int year, 
					  int monthOfYear, int dayOfMonth) {
	    		mYear = year;
		        mMonth = monthOfYear;
		        mDay = dayOfMonth;
			    updateDateDisplay();

			    if ( mRowId == (long)0 ) {
	    			genNextDate();
			    }
		    }
    };
    
    private DatePickerDialog.OnDateSetListener mNextDateSetListener =
    		new DatePickerDialog.OnDateSetListener() {
    		    
    		    public void onDateSet(DatePicker view, int year, 
    					  int monthOfYear, int dayOfMonth) {
    		    	String strDate;
    		    	long selectedDate;
    		    	
    		    	// The picked fields are rendered to a string and parsed back to milliseconds
    		    	// so they can be compared with the start of tomorrow; a date of today or
    		    	// earlier is rejected with an error whose Retry reopens the picker, and the
    		    	// stored next date stays as it was.
    		    	strDate = Local.getDateString(dayOfMonth, monthOfYear, year);
    		    	selectedDate = Local.getDateFromString(strDate);
    		    	
    		    	
					if ( selectedDate < Common.getTomorrowStart() ) {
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
    	
    	/**
    	 * Linear search returning the index of the first exact match in catArray, or -1 when the
    	 * name is absent or the array is empty.
    	 */
    	private int getCatItemIndex(String strCat) {
    		int i;
    		int intItemIndex = -1;
    		
    		for ( i = 0; i < catArray.length; i++ ) {
    			if ( catArray[i].equals(strCat) ) {
    				intItemIndex = i;
    				break;
    			}
    		}
    		
    		return intItemIndex;
    	}    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		mDbHelper = new DbAdapter(this);
		mDbHelper.open();        
        
		// onSaveInstanceState never stores the mode, so after a restore this reads null and the
		// mode comes from the intent extras, then "Normal" if neither holds it.
		mMode = (savedInstanceState == null) ? null : savedInstanceState.getString(Common.getIntentName("TranEdit", "mode"));
		if (mMode == null) {
			Bundle extras = getIntent().getExtras();			
			mMode = extras != null ? extras.getString(Common.getIntentName("TranEdit", "mode")) : "Normal";
		}

		if (mMode == null) {
			mMode = "Normal";			
		}
		
		//Get row id
		mRowId = (savedInstanceState == null) ? null : (Long) savedInstanceState.getLong(Common.getIntentName("TranEdit", "_id"));
		// Bundle.getLong returns a primitive, never null, so the intent is consulted only when
		// there is no saved state; a missing key yields 0, which means a new transaction.
		if (mRowId == null) {
			Bundle extras = getIntent().getExtras();
			mRowId = extras != null ? extras.getLong(Common.getIntentName("TranEdit", "_id"))
									: 0;
		}

		//Get account id
		mAccountId = (savedInstanceState == null) ? null : (Long) savedInstanceState.getLong(Common.getIntentName("TranEdit", "account_id"));
		if (mAccountId == null) {
			Bundle extras = getIntent().getExtras();
			mAccountId = extras != null ? extras.getLong(Common.getIntentName("TranEdit", "account_id"))
									: 0;
		}
			
		// The currency is looked up for the intent's account; populateFields looks it up again
		// after reading the stored row's own account.
		mAccountCurrency = mDbHelper.fetchCurrencyObj(mDbHelper.getCurrencyByAccountId(mAccountId));
		
		if (mAccountId != 0) {			
			mAccount = mDbHelper.fetchAccountObj(mAccountId);
		}
		
		// New forms open with the soft keyboard shown, existing rows with it hidden.
		if ( mRowId == (long)0 ) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
		else {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);			
		}

		//Get category id
		mCategoryId = (savedInstanceState == null) ? null : (Long) savedInstanceState.getLong(Common.getIntentName("TranEdit", "category_id"));
		if (mCategoryId == null) {
			Bundle extras = getIntent().getExtras();
			mCategoryId = extras != null ? extras.getLong(Common.getIntentName("TranEdit", "category_id"))
									: 0;			
		}

		//Get split id
		mSplitId = (savedInstanceState == null) ? null : (Long) savedInstanceState.getLong(Common.getIntentName("TranEdit", "split_id"));		 
		if (mSplitId == null) {
			Bundle extras = getIntent().getExtras();
			mSplitId = extras != null ? extras.getLong(Common.getIntentName("TranEdit", "split_id"))
									: 0;			
		}
				
		//Get photo id
		mPhotoId = (savedInstanceState == null) ? null : savedInstanceState.getString(Common.getIntentName("TranEdit", "photo_id"));

		// Normal mode uses the full transaction layout; Transfer mode below uses a layout with
		// from and to accounts plus the shared date, amount, status and repeat fields.
		if (mMode.equals("Normal")) {
			setContentView(R.layout.tran_edit);
			ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(this,
					R.layout.dropdown_item, mDbHelper.getAutoCompleteList());
			
			//Auto complete list for Payee
			mTitleText = (AutoCompleteTextView) findViewById(R.id.title);
			mTitleText.setAdapter(mAdapter);

			// Each payee edit looks the exact text up as a stored payee and on a match pre-fills
			// the form: the payee's category, its amount only while the amount field still parses
			// to 0, and for transfer categories the transfer account. A separate DbAdapter is
			// opened and closed around each lookup.
			mTitleText.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					int i;
					DbAdapter dbHelper = new DbAdapter(mDbHelper.mCtx);
					dbHelper.open();
					
					Payee objPayee = dbHelper.fetchPayeeObj(s.toString());
					
					if ( objPayee != null ) {
		    			String suggestedCategory = dbHelper.getCategoryFullNameById(objPayee.getCategoryId());
		    			if  ( !suggestedCategory.equals("") ) {
		    				
		    				i = getCatItemIndex(suggestedCategory);
							if ( i != -1 ) {
								mCategory.setSelection(i, true);
							}    		    						
		    		        
		    		        if ( objPayee.getAmount() != 0 ) {

		    		        	double amount = Common.parseCurrency(mAmountText.getText().toString()
								.trim());
		    		        	
		    		        // The stored amount's sign picks the transaction type and its absolute
		    		        // value is shown with two decimals; e.g. a stored -45.5 selects type
		    		        // index 1 and writes "45.50", while 12 selects index 0 and writes
		    		        // "12.00".
		    		        if ( amount == 0 ) {
		    		        	DecimalFormat numFormat = new DecimalFormat();
		    					numFormat.applyPattern("0.00");

				    		    if (objPayee.getAmount() <0) {
				    		    	mTranType.setSelection(1);
				    		    	mAmountText.setText(numFormat.format(objPayee.getAmount()*-1));
				    		    }
				    			else {
				    				mTranType.setSelection(0);
				    				mAmountText.setText(numFormat.format(objPayee.getAmount()));
				    			}		    			
		    		        }
		    		        }
		    		        
		    		        if ( suggestedCategory.equals(getString(R.string.transfer_inward)) ||
		    		        		suggestedCategory.equals(getString(R.string.transfer_outward))) {
		    		        	if ( mAccountsArray == null ) {
		    		        		mAccountsArray = dbHelper.getOtherAccountNameListByCurrency(mAccountId, 
		    		        				mAccountCurrency.getCurrencyCode());
		    		        	}
		    		        	
		    		    		// The payee's transfer account is matched by name within the
		    		    		// other-accounts list; a name missing from the list leaves the
		    		    		// current selection alone.
		    		    		i = Common.getArrayItemIndex(mAccountsArray, dbHelper.getAccountNameById(objPayee.getTransferAccountId()));
		    					if ( i != -1 ) {
		    						mTransferAccount.setSelection(i);
		    					}    		        					    		        	
		    		        }		    				
		    			}
		    			
					}
					
					dbHelper.close();
				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
					// don't care about this one...
				}

				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					// don't care about this one...
				}
			});
	
			mTranTypePanel = (LinearLayout) findViewById(R.id.tran_type_panel);

			//Transaction type
			mTranType = (Spinner) findViewById(R.id.tran_type);			
			ArrayAdapter<CharSequence> adapterTranType = ArrayAdapter
					.createFromResource(this, R.array.tran_type,
							android.R.layout.simple_spinner_item);
			adapterTranType
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mTranType.setAdapter(adapterTranType);
			// Index 1 is the type this class pairs with negative amounts; the category listener
			// and populateFields overwrite this default.
			mTranType.setSelection(1);

			//Transaction status
			mTranStatus = (Spinner) findViewById(R.id.tran_status);			
			ArrayAdapter<String> adapterTranStatus = new ArrayAdapter<String>(
					this, android.R.layout.simple_spinner_item,
							Common.strTranStatus);	
			adapterTranStatus
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mTranStatus.setAdapter(adapterTranStatus);
			// New rows start with the account's default status; existing rows take their stored
			// status in populateFields.
			if (mRowId == (long)0) {
				mTranStatus.setSelection(Common.getArrayItemIndex(Common.strTranStatus, mAccount.getDefaultTranStatus()));
			}			

			//Fill category spinner
			mCategory = (Spinner) findViewById(R.id.category);
			mCategory.setSelected(false);
			
			catArray = mDbHelper.getCategorySpinnerListWithNewAndSplit();
			ArrayAdapter<String> adapterCategory = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, catArray);
			adapterCategory.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mCategory.setAdapter(adapterCategory);

			// A category id from the intent preselects that category; otherwise the item five
			// places from the end of catArray is chosen.
			if (mCategoryId != (long)0) {				
				mCategory.setSelection(Common.getArrayItemIndex(catArray, mDbHelper.getCategoryFullNameById(mCategoryId)));				
			}
			else {
				mCategory.setSelection(catArray.length-5);
			}
	
			// The "[new category]" entry opens the new-category dialog and the split entry
			// switches the buttons to split mode; any other entry records mCategoryId, sets the
			// type from the category's income or expense type, and shows either the
			// transfer-account panel or the type panel.
			mCategory.setOnItemSelectedListener(new OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View v,
						int position, long id) {
					DbAdapter dbHelper = new DbAdapter(mDbHelper.mCtx);
					dbHelper.open();

					if ( mCategory.getSelectedItem().toString().equals(
							"[" + getString(R.string.new_category_ellipsis) + "]") ) {
						// Removing first makes the dialog inflate a fresh layout, so the name
						// field starts empty each time instead of showing the previous text.
						removeDialog(NEW_CATEGORY_DIALOG_ID);
						showDialog(NEW_CATEGORY_DIALOG_ID);
					}
					else if ( mCategory.getSelectedItem().toString().equals(getString(R.string.split_category_ellipsis)) ) {
						prepareButtons("Split");															

						mTranTypePanel.setVisibility(View.VISIBLE);
						mTransferPanel.setVisibility(View.GONE);						
					}
					else {
						prepareButtons("Normal");						
						mCategoryId = dbHelper.getCategoryIdByName(mCategory.getSelectedItem().toString());

						if ( dbHelper.getCategoryByName(
								mCategory.getSelectedItem().toString()).getType().equals(getString(R.string.income))) {
							mTranType.setSelection(0);
						}
						else {
							mTranType.setSelection(1);
						}

						if ( mCategory.getSelectedItem().toString().equals(getString(R.string.transfer_inward)) ) {
							mTranTypePanel.setVisibility(View.GONE);
							mTransferPanel.setVisibility(View.VISIBLE);
							mFromToAccountLabel.setText(getString(R.string.from_account));
							// The hint to pick an account is shown only while creating, not when
							// populateFields selects a stored transfer category.
							if ( mRowId == (long)0 ) {
								showMsg(getString(R.string.please_select_source_account));
							}
						}
						else if ( mCategory.getSelectedItem().toString().equals(getString(R.string.transfer_outward)) ) {
							mTranTypePanel.setVisibility(View.GONE);
							mTransferPanel.setVisibility(View.VISIBLE);
							mFromToAccountLabel.setText(getString(R.string.to_account));							
							if ( mRowId == (long)0 ) {
								showMsg(getString(R.string.please_select_destination_account));							
							}
						}
						else {
							mTranTypePanel.setVisibility(View.VISIBLE);
							mTransferPanel.setVisibility(View.GONE);
						}
					}
					
					dbHelper.close();
				}

				public void onNothingSelected(AdapterView<?> arg0) {
	
				}
			});

			mPhotoButton = (ImageButton) findViewById(R.id.photo_button);
			mPhotoButton.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.thumbnail_frame));

			refreshPhotoButton();
	
			// The photo button is hidden on devices without a camera; onCreateOptionsMenu likewise
			// adds the photo entry only when hasCamera is true.
			if ( !hasCamera() ) {
				mPhotoButton.setVisibility(View.GONE);
			}
			
			//Save and split button. Can only be used for normal mode
			mSaveAndSplitButton = (Button) findViewById(R.id.save_and_split);					
			// This button exists only in the Normal layout; prepareButtons makes it visible only
			// while the split category is chosen.
			mSaveAndSplitButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					if ( isValidForm() ) {						
						saveAndSplit();
					}					
				}

			});

			mTransferPanel = (LinearLayout) findViewById(R.id.transfer_panel);
			mFromToAccountLabel = (TextView) findViewById(R.id.from_to_account); 
								
			mTransferAccount = (Spinner) findViewById(R.id.transfer_account);
			mTransferAccount.setSelected(false);
			
			// Transfer targets are limited to other accounts with this account's currency, so both
			// sides of a transfer share one currency.
			mAccountsArray = mDbHelper.getOtherAccountNameListByCurrency(mAccountId, 
					mAccountCurrency.getCurrencyCode());			
			ArrayAdapter<String> adapterAccounts = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, mAccountsArray);						
			adapterAccounts.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mTransferAccount.setAdapter(adapterAccounts);
		}
		else if (mMode.equals("Transfer")){			
			setContentView(R.layout.transfer);
		
			mFromAccount = (Spinner) findViewById(R.id.from_account);
			mFromAccount.setSelected(false);

			// Both spinners share one adapter over the same array, which lets
			// isValidTransferAccounts compare the selected items by reference: the same position
			// yields the same String object.
			String[] accountsArray = mDbHelper.getAccountNameListByCurrency(mAccountCurrency.getCurrencyCode());
			ArrayAdapter<String> adapterAccounts = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, accountsArray);
			adapterAccounts.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mFromAccount.setAdapter(adapterAccounts);
			mFromAccount.setOnItemSelectedListener(new OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View v,
						int position, long id) {
					mToAccount.getSelectedItemId();
				}
	
				public void onNothingSelected(AdapterView<?> arg0) {					
				}
			});

			mToAccount = (Spinner) findViewById(R.id.to_account);			
			mToAccount.setSelected(false);
			mToAccount.setAdapter(adapterAccounts);
			mToAccount.setOnItemSelectedListener(new OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View v,
						int position, long id) {
					mFromAccount.getSelectedItemId();					
				}	
				public void onNothingSelected(AdapterView<?> arg0) {
					
				}
			});
			
			//Transaction status
			mTranStatus = (Spinner) findViewById(R.id.tran_status);			
			ArrayAdapter<String> adapterTranStatus = new ArrayAdapter<String>(
					this, android.R.layout.simple_spinner_item,
							Common.strTranStatus);	
			adapterTranStatus
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mTranStatus.setAdapter(adapterTranStatus);
			if (mRowId == (long)0) {
				mTranStatus.setSelection(Common.getArrayItemIndex(Common.strTranStatus, mAccount.getDefaultTranStatus()));
			}						
			
		}
		
		// The date field is drawn as a dropdown with a hidden cursor; click and touch both open
		// the picker, and the touch listener returns false so the normal touch handling still
		// runs.
		mDateDisplay = (EditText) findViewById(R.id.dateDisplay);
		mDateDisplay.setBackgroundDrawable(getResources().
		   		     getDrawable(android.R.drawable.btn_dropdown));
		mDateDisplay.setCursorVisible(false);
		mDateDisplay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				removeDialog(DATE_DIALOG_ID);
				showDialog(DATE_DIALOG_ID);

			}
		});
		mDateDisplay.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
            	removeDialog(DATE_DIALOG_ID);
        		showDialog(DATE_DIALOG_ID);
                    return false;
            }
        });

		mNextDatePanel = (LinearLayout)findViewById(R.id.next_date);		

		mNextDate = (EditText) findViewById(R.id.next_date_value);
		mNextDate.setBackgroundDrawable(getResources().getDrawable(
				android.R.drawable.btn_dropdown));		
		mNextDate.setSingleLine();
		mNextDate.setCursorVisible(false);
		
		mNextDate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				removeDialog(NEXT_DATE_DIALOG_ID);
				showDialog(NEXT_DATE_DIALOG_ID);
			}
		});

		mNextDate.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				removeDialog(NEXT_DATE_DIALOG_ID);
				showDialog(NEXT_DATE_DIALOG_ID);
				return false;
			}
		});		
				
		// The amount starts as "0.00"; the payee watcher treats an amount that parses to 0 as not
		// yet entered.
		mAmountText = (EditText) findViewById(R.id.amount);
		DecimalFormat numFormat = new DecimalFormat();
		numFormat.applyPattern("0.00");		
		mAmountText.setText(numFormat.format(0));		
		// Any edit that leaves the amount empty, unparsable or negative is undone by putting back
		// the text saved in beforeTextChanged and showing an error; e.g. changing "12.50" to
		// "-12.50" restores "12.50". As a result the field can never be fully cleared, and the
		// restoring setText runs this watcher again with the earlier text.
		mAmountText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				if (!isValidAmount()) {
					mAmountText.setText(inputBuffer);
					showDialog(AMOUNT_ERROR_DIALOG_ID);
					mAmountText.selectAll();
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				inputBuffer = s.toString().trim();
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// don't care about this one...
			}
		});

		mRepeatsX = (EditText) findViewById(R.id.repeat_x);
		// The repeat count is rolled back the same way when it is not a whole number above 0, and
		// a valid change recomputes the next due date for new rows.
		mRepeatsX.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				if (!isValidRepeatsX()) {
					mRepeatsX.setText(inputBuffer);
					showDialog(REPEATS_X_ERROR_DIALOG_ID);
					mRepeatsX.selectAll();
				}
				else if ( mRowId == (long)0 ) {
	    			genNextDate();
				}
				
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				inputBuffer = s.toString();
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// don't care about this one...
			}
		});

		mRepeatsPanel = (LinearLayout) findViewById(R.id.repeat_panel);		
		mRepeatsPeriod = (Spinner) findViewById(R.id.repeats_period);
		ArrayAdapter<String> adapterRepeatsPeriod = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_item, Common.strRepeatPeriod);			
		adapterRepeatsPeriod
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mRepeatsPeriod.setAdapter(adapterRepeatsPeriod);
		// Preselects the third repeat period in Common.strRepeatPeriod.
		mRepeatsPeriod.setSelection(2);
		
		mRepeatsPeriod.setOnItemSelectedListener(new OnItemSelectedListener(){

            // Choosing a period shows the next-date panel and, for a new row or an empty next
            // date, recomputes it the same way genNextDate does; existing rows keep their stored
            // next date, which matters because populateFields selects the stored period on this
            // spinner.
            public void onItemSelected(AdapterView<?> parent,
                    View v,
                    int position,
                    long id){
                
        		mNextDatePanel.setVisibility(View.VISIBLE);

                // Date.parse is inherited from java.util.Date and reads the displayed date text
                // into milliseconds.
                long tranDate = Date.parse(mDateDisplay.getText().toString().trim());

                if ( mRowId == (long)0 || mNextDate.getText().toString().trim().equals("") ) {
                	//===============================
                	//Generate next due date
    				int repeatType = Repeat.getRepeatTypeByString(getBaseContext(),
    						Common.strRepeatPeriod[(int)id]);
    				// The spinner id indexes Common.strRepeatPeriod because an ArrayAdapter
    				// reports each item's position as its id.
    				long repeatParam = Long.parseLong(mRepeatsX.getText().toString().trim());
    				long nextOccurDate = Repeat.getNextOccurrenceDate(repeatType, repeatParam, tranDate);
    				
    				// Special case, if the next occurrence date is today, then find the
    				// one after that
    				if (nextOccurDate <= Common.getStartOfDay(System.currentTimeMillis())) {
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
                
            }

            public void onNothingSelected(AdapterView<?> arg0){

            }
        });		
        
		mRepeatYes = (RadioButton) findViewById(R.id.repeat_yes);
		mRepeatNo = (RadioButton) findViewById(R.id.repeat_no);
		mRepeatYes.setOnClickListener(repeatYesListener);
		mRepeatNo.setOnClickListener(repeatNoListener);
	    
		/* Get the current date */
		final Calendar c = Calendar.getInstance();
		// The form defaults to today; populateFields replaces these values for an existing row.
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);

		updateDateDisplay();

		mRemarksText = (EditText) findViewById(R.id.remarks);

		mSaveAndNewButton = (Button) findViewById(R.id.save_and_new);		
		// Save-and-new writes the row, then restart reopens a blank form for the same account and
		// mode.
		mSaveAndNewButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				if ( isValidForm() ) {
					saveState();					
					showCreatedMsg();					
					restart();					
				}					
			}
		});
		
		mSaveButton = (Button) findViewById(R.id.save);
		mSaveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if ( isValidForm() ) {
					saveState();

					// The caller receives the account id under "account_id" together with
					// RESULT_OK.
					Intent i = new Intent();				
					i.putExtra("account_id", mAccountId);
					if ( mRowId != (long)0  ) {						
						showUpdatedMsg();
					}
					else {
						showCreatedMsg();
					}
					setResult(RESULT_OK, i);
					finish();
				}
			}

		});

		mDeleteButton = (Button) findViewById(R.id.delete);		
		mDeleteButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				// Deleting always goes through the confirmation dialog, whose OK performs the
				// delete.
				showDialog(DELETE_DIALOG_ID);
			}
		});

		ImageButton calcButton = (ImageButton) findViewById(R.id.calculator_button);
		
		// Removing first makes the calculator start from the current amount each time it opens.
		calcButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {	
				removeDialog(CALCULATOR_DIALOG_ID);
				showDialog(CALCULATOR_DIALOG_ID);				
			}
		});	
		
		// On large or bigger screens, touching the amount field also opens the calculator.
		if ( (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) 
				>= Configuration.SCREENLAYOUT_SIZE_LARGE ) {
			mAmountText.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					removeDialog(CALCULATOR_DIALOG_ID);
					showDialog(CALCULATOR_DIALOG_ID);
					return false;
				}
			});		

		}	
		
		// Sets the initial button set; the category listener switches it to "Split" when the split
		// category is chosen.
		prepareButtons("Normal");
		
		// When editing a split, the amount, type, remarks and repeat choice are hidden; saveState
		// then writes only the payee, remarks, date, status and photo to the rows of the split.
		if ( mSplitId != 0 ) {
			LinearLayout amountPanel = (LinearLayout) findViewById(R.id.amount_panel);
			amountPanel.setVisibility(View.GONE);
					
			mTranTypePanel.setVisibility(View.GONE);
		
			LinearLayout remarksPanel = (LinearLayout) findViewById(R.id.remarks_panel);
			remarksPanel.setVisibility(View.GONE);
			
			RadioGroup repeatRadioGroup = (RadioGroup) findViewById(R.id.repeat_radio_group);
			repeatRadioGroup.setVisibility(View.GONE);			
		}
		
        // populateFields needs mDbHelper open; the helper is closed right after and reopened in
        // onResume, which runs before the user can act on the form.
        populateFields();
        mDbHelper.close();
        
    }

    /**
     * In Transfer mode this preselects the current account as the source and the first different
     * account as the destination; in Normal mode it loads mRowId's row when nonzero, otherwise it
     * only sets a heading with the account name. In every case the amount label gets the account's
     * currency code.
     */
    private void populateFields(){
        
    	TextView headingText = (TextView) findViewById(R.id.acct_edit_heading1);
    	
    	if (!mMode.equals("Normal")) {
    		headingText.setText(getString(R.string.transfer_transaction));    		    	
    		
	    	mRepeatNo.setChecked(true);
	    	mRepeatsPanel.setVisibility(View.GONE);			    	

	    	String[] accountsList = mDbHelper.getAccountNameListByCurrency(mAccountCurrency.getCurrencyCode());	    	
	    	String fromAccount = mDbHelper.getAccountNameById(mAccountId);
			mFromAccount.setSelection(Common.getArrayItemIndex(accountsList, fromAccount));
			
			String defaultToAccount = "";
			// First account whose name differs from the source; if no name differs,
			// defaultToAccount stays "".
			for ( int i=0; i<accountsList.length; i++ ) {
				if ( !accountsList[i].equals(fromAccount) ) {
					defaultToAccount = accountsList[i]; 
					break;		
				}
			}
			
			mToAccount.setSelection(Common.getArrayItemIndex(accountsList, defaultToAccount));    		
    	}
    	else {
	        if ( mRowId != (long)0  ) { 

	        	headingText.setText(getString(R.string.view_edit_transaction));
	        	
	            Cursor tranCursor = mDbHelper.fetchTran(mRowId);            
	            // The stored row's account replaces the intent's account id, and the currency, the
	            // account object and the transfer-account list are rebuilt for it.
	            mAccountId = tranCursor.getLong(tranCursor.getColumnIndex("account_id"));
				mAccountCurrency = mDbHelper.fetchCurrencyObj(mDbHelper.getCurrencyByAccountId(mAccountId));
				
				mAccount = mDbHelper.fetchAccountObj(mAccountId);
								
	            mAccountsArray = mDbHelper.getOtherAccountNameListByCurrency(mAccountId, 
    			mAccountCurrency.getCurrencyCode());			
	            ArrayAdapter<String> adapterAccounts = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, mAccountsArray);						
	            adapterAccounts.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	            mTransferAccount.setAdapter(adapterAccounts);
	                        
	            String payee = tranCursor.getString(tranCursor.getColumnIndexOrThrow("title"));
	            mTitleText.setText(payee);
	            mRemarksText.setText(tranCursor.getString(tranCursor.getColumnIndexOrThrow("remarks")));
	            
	            // Obtain the amount
	            double amount = tranCursor.getDouble(tranCursor.getColumnIndexOrThrow("amount"));
	            
				DecimalFormat numFormat = new DecimalFormat();
				numFormat.applyPattern("0.00");	            

				// Amounts are stored signed; the form shows the absolute value and encodes the
				// sign in the type spinner, e.g. -30 becomes type index 1 with "30.00".
				if (amount < 0) {
					mTranType.setSelection(1);
					mAmountText.setText(numFormat.format((-1)*amount));
				}
				else {
					mTranType.setSelection(0);
					mAmountText.setText(numFormat.format(amount));
				}
				
	            Calendar c = Calendar.getInstance();
	            
	            long tranDate = tranCursor.getLong(tranCursor.getColumnIndex("tran_date"));
	            c.setTimeInMillis(tranDate);
	            mYear = c.get(Calendar.YEAR);
	            mMonth = c.get(Calendar.MONTH);
	            mDay = c.get(Calendar.DAY_OF_MONTH);
	            updateDateDisplay();

	            long categoryId = tranCursor.getLong(tranCursor.getColumnIndexOrThrow("category_id"));	            
	        
	            int i = Common.getArrayItemIndex(catArray, 
	            		mDbHelper.getCategoryFullNameById(
	            				tranCursor.getLong(tranCursor.getColumnIndexOrThrow("category_id"))));
	            
				if ( i != -1 ) {
					mCategory.setSelection(i, true);
				}										         	        

				i = Common.getArrayItemIndex(Common.strTranStatus, tranCursor.getString(tranCursor.getColumnIndexOrThrow("status")));
				if ( i != -1 ) {
					mTranStatus.setSelection(i, true);
				}					
	            
				if ( mAccountsArray == null ) {
	        		mAccountsArray = mDbHelper.getOtherAccountNameListByCurrency(mAccountId, 
	        				mAccountCurrency.getCurrencyCode());
	        	}
				
				int k = Common.getArrayItemIndex(mAccountsArray, 
			    		mDbHelper.getAccountNameById(
			    				tranCursor.getLong(tranCursor.getColumnIndexOrThrow("transfer_account_id"))));
				
	            if ( k != -1 ) {
	            	mTransferAccount.setSelection(k);
	            }
				
	            String category = mDbHelper.getCategoryById(categoryId);
	            // Transfer rows get a reduced category list and have category, payee, type and
	            // transfer account locked, leaving amount, date, status, remarks and repeat
	            // editable.
	            if ( category.equals(getString(R.string.transfer_inward)) || 
	            	category.equals(getString(R.string.transfer_outward)) ) {
	    			
	    			String[] newCatArray = mDbHelper.getCategorySpinnerListForXferTran();    				
	    			ArrayAdapter<String> adapterCategory = new ArrayAdapter<String>(this,
	    					android.R.layout.simple_spinner_item, newCatArray);
	    			adapterCategory.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    			mCategory.setAdapter(adapterCategory);
	    			mCategory.setSelection(Common.getArrayItemIndex(newCatArray, category));
	    			mCategory.setEnabled(false);	    				    			

	    			mTitleText.setFocusable(false);
	    			mTranType.setEnabled(false);
	    			mTransferAccount.setEnabled(false);
	    			
	            	// The counterpart row is found by payee, date and amount, loaded into
	            	// mPairedTran with its category name set; the cursor is closed whether or not
	            	// a row matched.
	            	Cursor cursor = mDbHelper.fetchXferTran(payee, tranDate, amount);
	            	if ( cursor != null && cursor.getCount() > 0 ) {
	            		mPairedTran = new Tran();
	            		mPairedTran.load(cursor);
	            		mPairedTran.setCategory(mDbHelper.getCategoryById(mPairedTran.getCategoryId()));
	            	}
	            	if ( cursor != null ) {
	            		cursor.close();
	            	}
	            }
	            
	            mRepeatId = tranCursor.getLong(tranCursor.getColumnIndexOrThrow("repeat_id"));            
	            
	            // A nonzero repeat id marks a recurring row: the repeat panel is shown with the
	            // stored count and next date, and the period spinner is set to the entry whose
	            // repeat type equals the stored "repeat" value.
	            if ( mRepeatId != 0 ) {
	            	mNextDatePanel.setVisibility(View.VISIBLE);

	            	long nextDate = tranCursor.getLong(tranCursor.getColumnIndex("next_date"));
	            	
		        	Long repeatParam = tranCursor.getLong(
		        			tranCursor.getColumnIndex("repeat_param"));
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
	                
		            long repeatType = tranCursor.getLong(tranCursor.getColumnIndexOrThrow("repeat"));

					// Scans the period labels in order; when none matches, the spinner keeps its
					// default.
					for ( int j=0; j < Common.strRepeatPeriod.length; j++ ) {
						 if ( Repeat.getRepeatTypeByString(getBaseContext(),Common.strRepeatPeriod[j]) == repeatType ) {
						    mRepeatsPeriod.setSelection(j);
						    break;
						}
					}
					
	        	}
	        	else {
	        		mRepeatNo.setChecked(true);
	            	mRepeatsPanel.setVisibility(View.GONE);			    			    	
	        	}
	        
				// A photo id restored from saved state takes precedence over the stored one, so a
				// photo taken or removed before a configuration change is kept.
				if ( mPhotoId == null ) {
					mPhotoId = tranCursor.getString(tranCursor.getColumnIndexOrThrow("photo_id"));
				}

				refreshPhotoButton();
	            tranCursor.close();	            
	        } else {
	        	
	        	mRepeatNo.setChecked(true);
		    	mRepeatsPanel.setVisibility(View.GONE);			    	
		    	headingText.setText(getString(R.string.new_transaction) + " (" +
		    			mDbHelper.getAccountNameById(mAccountId) + ")");
	        }       
    	}
    	
    	mAmountLabel = (TextView) findViewById(R.id.amount_label);    		
    	mAmountLabel.setText(getString(R.string.amount) + " (" + mAccountCurrency.getCurrencyCode() + ")");;    		          
    }

	/**
	 * Only the row id, the account id and the photo id are written to the saved state.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    outState.putLong(Common.getIntentName("TranEdit", "_id"), mRowId);
	    outState.putLong(Common.getIntentName("TranEdit", "account_id"), mAccountId);
	    outState.putString(Common.getIntentName("TranEdit", "photo_id"), mPhotoId);
	}

	/**
	 * Values common to all branches are computed first; the write then depends on mMode and, in
	 * Normal mode, on whether a split is edited, a new row is created or an existing row is
	 * updated.
	 */
	private void saveState(){    		                   
		mDbHelper.open();
		
		String photoId, title;
		double amount;
		long tranDate, categoryId;
		
		// Parsed as entered; the sign is applied later from the type spinner, or forced positive
		// for transfers.
		amount = Common.parseCurrency(mAmountText.getText().toString().trim());
        String remarks = mRemarksText.getText().toString().trim();
                
        if ( mPhotoId != null ) {

			if ( mPhotoId.equals("removed") ) {				
				photoId = "";
			}
			else {
				photoId = mPhotoId;
			}
        }
        else {
			photoId = "";        	
        }

        tranDate = Local.getDateFromString(mDateDisplay.getText().toString().trim());
        // A date equal to today is replaced by the current time, so the row carries the moment of
        // saving; other dates keep the value Local parses from the text.
        if ( Common.getStartOfDay(tranDate) == Common.getTodayStart() ) {
        	tranDate = System.currentTimeMillis();
        }        
        // The next date is read even when repeat is off, in which case repeat stays 0.
        long nextDate =	Local.getDateFromString(mNextDate.getText().toString().trim());
        
    	long repeat = 0;
    	if ( mRepeatYes.isChecked() ) {
    		repeat = Repeat.getRepeatTypeByString(getBaseContext(),mRepeatsPeriod.getSelectedItem().toString());
    	}
		long repeatParam = Long.parseLong(mRepeatsX.getText().toString().trim());
		
        if (mMode.equals("Normal")) {		
        	title = mTitleText.getText().toString().trim();
        	String category = mCategory.getSelectedItem().toString();
        	categoryId = mDbHelper.getCategoryIdByName(category);
    		// A blank payee falls back to the category name.
    		if (title.equals("")) {
    			title = category;
    		}
	        
	        String status;

	        status = mTranStatus.getSelectedItem().toString();

	        // Withdrawals are stored negative: 25 typed with the withdrawal type becomes -25.
	        if (mTranType.getSelectedItem().equals(getString(R.string.withdrawal))) {
	        	amount = amount * (-1);
	        }	                

	        if ( mSplitId != 0 ) {
	        	//Update the shared fields of the split transactions
	        	Tran[] trans;		        	
	        	trans = mDbHelper.fetchTranObjBySplitId(mSplitId);
	        	for (int i=0; i<trans.length; i++) {
		        	mDbHelper.updateSplitTran(mSplitId, title, remarks, tranDate, status, photoId);        		
	        	}
	        }	
	        else if ( mRowId == (long)0 ) {

		        // For an inward transfer the current account is the destination and the selected
		        // transfer account the source; for an outward one it is the reverse. The amount is
		        // made positive so the type spinner's sign has no effect, e.g. 30 typed as a
		        // withdrawal is written as 30.
		        if (isTransferCategory()) {
		        
			        long toAccountId;
			        long fromAccountId;		        
			        
			        if (mCategory.getSelectedItem().toString().equals(getString(R.string.transfer_inward)) ) {
						String fromAccountName = mTransferAccount.getSelectedItem().toString();
						toAccountId = mAccountId;
						fromAccountId = mDbHelper.getAccountIdByName(fromAccountName);				        	
			        }
			        else {
						String toAccountName = mTransferAccount.getSelectedItem().toString();
				        fromAccountId = mAccountId;
				        toAccountId = mDbHelper.getAccountIdByName(toAccountName);			            	
			        }			        
			        
	                if (amount < 0) {
	                	amount = amount * (-1);
	                }		        
			        
					mDbHelper.createTransferTran(fromAccountId,toAccountId, title,
	        				amount, remarks, 
	        				categoryId, tranDate, status, repeat, repeatParam, 
	        				nextDate, photoId);
					        
		        }        
		        else {
					mDbHelper.createTran(mAccountId, title, amount, remarks, 
							categoryId, tranDate, status, repeat, repeatParam, 
		        			nextDate, photoId, 0);
					
					// Only positive amounts in new non-transfer rows play the sound, and only when
					// the user setting enables it; the loop waits for playback to end before
					// releasing the player, and any exception is swallowed so the save itself is
					// unaffected.
					if ( amount > 0 ) {
    					UserSettings objUserSettings = new UserSettings();
    					objUserSettings.load(mDbHelper);
    					
						if ( objUserSettings.isSoundFxEnabled() ) {
							try {
								final MediaPlayer mp = MediaPlayer.create(this, R.raw.cash_register);
								mp.start();
					            while (mp.isPlaying()) {}
					            mp.release();
							} catch (Exception e) {
					           
							}
						}  						
					}		        		
		        }
	        }
	        else {
		        // Without a counterpart the last updateTran argument is 0; with one it is the
		        // counterpart's account id, and the counterpart row gets the negated amount with
		        // its own payee, category and repeat id, e.g. saving 50 here writes -50 there.
		        if ( mPairedTran == null ) {
		    		mDbHelper.updateTran(mAccountId, mRowId, title, amount, remarks, 
		        			categoryId, tranDate, status, mRepeatId, repeat, 
		        			repeatParam, nextDate, photoId, 0);        	
		        }
		        else {
		    		mDbHelper.updateTran(mAccountId, mRowId, title, amount, remarks, 
		        			categoryId, tranDate, status, mRepeatId, repeat, 
		        			repeatParam, nextDate, photoId, mPairedTran.getAccountId());	    			
		    		
		        	mDbHelper.updateTran(mPairedTran.getAccountId(), mPairedTran.getId(), 
	    					mPairedTran.getPayee(), (-1)*amount, remarks, 
	    	            	mPairedTran.getCategoryId(), tranDate, status, 
	    	            	mPairedTran.getRepeatId(), repeat, repeatParam, nextDate, photoId, mAccountId);			    		
		        }
	        }
        }
        else if (mMode.equals("Transfer")){
        	
        	// Transfer mode creates two rows: the source account gets -amount titled with the
        	// destination's name, the destination gets +amount titled with the source's name, and
        	// each row refers to the other account; e.g. 100 from A to B records -100 in A and 100
        	// in B.
        	String fromAccountName, toAccountName;
        	long fromAccountId, toAccountId;
        	
			toAccountName = mToAccount.getSelectedItem().toString();
	        fromAccountName = mFromAccount.getSelectedItem().toString();
	        
	        toAccountId = mDbHelper.getAccountIdByName(toAccountName);
	        fromAccountId = mDbHelper.getAccountIdByName(fromAccountName);
	        
	        long outTranCatId = mDbHelper.getCategoryIdByName(getString(R.string.transfer_outward));
	        long inTranCatId = mDbHelper.getCategoryIdByName(getString(R.string.transfer_inward));
	        
	        String status;

	        status = mTranStatus.getSelectedItem().toString();
	        
			mDbHelper.createTran(fromAccountId,
	    				getString(R.string.transfer_to) + " " + toAccountName, (-1)*amount, remarks, 
	    				outTranCatId, tranDate, status, repeat, repeatParam, 
	    				nextDate, photoId, toAccountId);

			mDbHelper.createTran(toAccountId,
    				getString(R.string.transfer_from) + " " + fromAccountName, amount, remarks, 
    				inTranCatId, tranDate, status, repeat, repeatParam, 
    				nextDate, photoId, fromAccountId);		        	

        }

    }

    // General utility function to update date display text
	private void updateDateDisplay() {
		
    	String strDate;
    	
    	// Local.getDateString takes day, zero-based month and year in that order; saveState and
    	// saveAndSplit parse this text back with Local.getDateFromString, so both must agree on
    	// the format.
    	strDate = Local.getDateString(mDay, mMonth, mYear);    		
    	mDateDisplay.setText(strDate);
	}
	
	private void updateNextDateDisplay() {
	
    	String strDate;
    	
    	strDate = Local.getDateString(mDayNext, mMonthNext, mYearNext);
    	mNextDate.setText(strDate);
	}
	
	// the dialog factory method
	@Override
	protected Dialog onCreateDialog(int id) {
		// One builder serves all cases except NEW_CATEGORY, which makes its own; an id without a
		// case returns null.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog alertDialog;
		
	    switch (id) {	 

	    case DATE_DIALOG_ID:
	        // The pickers open on the stored date fields, which is why callers remove the dialog
	        // before showing it again.
	        alertDialog = new DatePickerDialog( this,
	                mDateSetListener, mYear, mMonth, mDay);
	        break;
			           
		case NEXT_DATE_DIALOG_ID:
			alertDialog = new DatePickerDialog( this,
					mNextDateSetListener, mYearNext, mMonthNext, mDayNext);
			break;			
		
		case NEXT_DATE_PAST_DATE_ERROR_DIALOG_ID:
			builder
					.setTitle(getString(R.string.error_with_exclamation));
				
			builder.setMessage(getString(R.string.next_date_past_date_error_message));
			builder
				.setPositiveButton(getString(R.string.retry),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
							int whichButton) {
						// Retry reopens the next-date picker so another date can be chosen.
						showDialog(NEXT_DATE_DIALOG_ID);
					}
				})
				.setNeutralButton(getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							mNextDate.clearFocus();
						}
					});
			alertDialog = builder.create();
			break;
		
		case NEGATIVE_NUMBER_ERROR_DIALOG_ID:
			builder
			.setTitle(getString(R.string.error_with_exclamation))
			.setIcon(R.drawable.ic_info);
		
			builder.setMessage(getString(R.string.negative_number_error_message));
			builder
				.setPositiveButton(getString(R.string.retry),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						});
			alertDialog = builder.create();	
			break;
		
		case REPEATS_X_ERROR_DIALOG_ID:
			builder
			.setTitle(getString(R.string.error_with_exclamation))
			.setIcon(R.drawable.ic_info);
		
			builder.setMessage(getString(R.string.negative_number_error_message));
			builder
				.setPositiveButton(getString(R.string.retry),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
							int whichButton) {
					}
				});

			alertDialog = builder.create();
			break;			

		case PAYEE_ERROR_DIALOG_ID:
			
			builder
			.setTitle(getString(R.string.error_with_exclamation))
			.setIcon(R.drawable.ic_info);

			builder.setMessage(getString(R.string.payee_item_cannot_be_blank));

			builder
				.setPositiveButton(getString(R.string.retry),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
							int whichButton) {
							mTitleText.requestFocus();
						}
					});

			alertDialog = builder.create();
			break;
		
		case AMOUNT_ERROR_DIALOG_ID:
			
			builder
			.setTitle(getString(R.string.error_with_exclamation))
			.setIcon(R.drawable.ic_info);

			builder.setMessage(getString(R.string.amount_must_be_greater_than_or_equal_to_0));

			builder
				.setPositiveButton(getString(R.string.retry),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
							int whichButton) {
							mAmountText.requestFocus();
						}
					});

			alertDialog = builder.create();
			break;			
		
		case TRANSFER_ACCOUNTS_ERROR_DIALOG_ID:
			
			builder
			.setTitle(getString(R.string.error_with_exclamation))
			.setIcon(R.drawable.ic_info);

			builder.setMessage(getString(R.string.transfer_account_error_message));

			builder
				.setPositiveButton(getString(R.string.retry),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
							int whichButton) {
						}
					});

			alertDialog = builder.create();
			break;						
		
		case PHOTO_DIALOG_ID:

			// The option labels depend on mPhotoId, and the click handler matches the chosen label
			// text to an action, so these comparisons must use the same strings PhotoMgr returns.
			final String[] options = PhotoMgr.getPhotoOptions(this, mPhotoId);
			
		    ArrayAdapter<String> array_adapter = new ArrayAdapter<String>(
	                this, R.layout.simple_list_item_1, options);			
		    
	        builder.setTitle(getString(R.string.select_option));	         
		    builder.setAdapter(array_adapter, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int item) {
                if ( options[item].equals(getString(R.string.view_photo)) ) {
                	viewPhoto(mPhotoId);
                } else if ( options[item].equals(getString(R.string.capture_a_new_photo)) ) {
        	    	capturePhoto();  	
                } else if ( options[item].equals(getString(R.string.remove_photo)) ) {
                	removePhoto();
                } else if ( options[item].equals(getString(R.string.attach_photo)) ) {
                	attachPhoto();
                } else if ( options[item].equals(getString(R.string.help)) ) {
                	showPhotoHelp();
                }
		        }
		    });  
			alertDialog = builder.create();
			break;		

		case PHOTO_HELP_DIALOG_ID:
			LayoutInflater inflater = getLayoutInflater();
			ScrollView helpLayout = (ScrollView) inflater.inflate(R.layout.info_dialog,
			                               (ScrollView) findViewById(R.id.layout_root));
			builder.setView(helpLayout);
			
			builder.setTitle(getString(R.string.help_on_using_photo_feature));
			builder.setIcon(R.drawable.ic_info);
			
			TextView infoText = (TextView) helpLayout.findViewById(R.id.text);
			infoText.setText(getString(R.string.photo_help));
				
			builder
				.setPositiveButton(getString(R.string.close),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						});

			alertDialog = builder.create();
			break;
		
		case CALCULATOR_DIALOG_ID:		
			//Calculator with click handlers on all its buttons
			LayoutInflater calcInflater = getLayoutInflater();
			LinearLayout calcLayout = (LinearLayout) calcInflater.inflate(R.layout.calculator,
			                               (LinearLayout) findViewById(R.id.layout_root));
			
			final EditText amountTextParam = mAmountText;
			
		    mCalcDisplay = new EditText(this);
		    mCalcDisplay.setFocusable(false);
		    mCalcDisplay.setTextSize(36);
		    // The amount may use a comma separator; it is converted to a dot because calculate
		    // parses with Double.valueOf and formats with US symbols.
		    mCalcDisplay.setText(amountTextParam.getText().toString().trim().replace(",","."));
		    mCalcDisplay.setGravity(Gravity.RIGHT);
			builder.setCustomTitle(mCalcDisplay);
			builder.setView(calcLayout);
		    
		    // The opening amount is the starting total, so an operator pressed first applies to
		    // it; e.g. opening on "10.00" and pressing "+", "5", "=" gives 15.00.
		    mTempResult = mCalcDisplay.getText().toString();
		    
		    mLastInput = "";
		    mLastOp = "";
		    mMemory = "0";

		    Button btnMR = (Button) calcLayout.findViewById(R.id.btn_mr);
		    // Recalls memory as the current operand without touching the pending operator.
		    btnMR.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {		
					mLastInput = mMemory;	            		
				    mCalcDisplay.setText(mMemory);	
				}
			});		    
		    
		    Button btnMplus = (Button) calcLayout.findViewById(R.id.btn_mplus);
		    // Stores the displayed value; memory starts at "0" each time the dialog is built.
		    btnMplus.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {			            		
					mMemory = mCalcDisplay.getText().toString().trim();	            		
				}
			});		    		    
		    		    
		    Button btnEqual = (Button) calcLayout.findViewById(R.id.btn_equal);
		    // "=" does nothing without a pending operator; with one but no new operand it reuses
		    // the running total, so "10 + =" gives 20.00.
		    btnEqual.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {		
				    if ( !mLastOp.equals("") ) {
				    	if ( mLastInput.equals("") ) {
				    		mLastInput = mTempResult;
				    	}
				        handleEqual();    	
				    };					
				}
			});		    		    		    
		    
		    Button btnPlus = (Button) calcLayout.findViewById(R.id.btn_plus);
		    // An operator key first completes any pending operation, so "10 + 5 -" shows 15.00
		    // before the minus; otherwise it takes the displayed number as the running total. It
		    // then records itself as the pending operator. Minus, multiply and divide follow the
		    // same pattern.
		    btnPlus.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if ( !mLastInput.equals("") && !mLastOp.equals("") ) {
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
		    btnMinus.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {		
					if ( !mLastInput.equals("") && !mLastOp.equals("") ) {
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
		    btnMultiply.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {		
					if ( !mLastInput.equals("") && !mLastOp.equals("") ) {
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
		    // Division is done in double arithmetic, so a zero or empty operand does not throw.
		    btnDivide.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {		
					if ( !mLastInput.equals("") && !mLastOp.equals("") ) {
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
		    btnDot.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {		
					// Adds at most one dot, and an empty operand becomes "0.", so pressing "."
					// then "5" gives "0.5".
					if (!mLastInput.contains(".")) mLastInput = (mLastInput.equals("") ? "0" : mLastInput) + ".";
				    mCalcDisplay.setText(mLastInput);					
				}
			});		    		    	    

		    Button btn1 = (Button) calcLayout.findViewById(R.id.btn_1);
		    btn1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {		
					handleNumber("1");								
				}
			});		    		    	    		    

		    Button btn2 = (Button) calcLayout.findViewById(R.id.btn_2);
		    btn2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {		
					handleNumber("2");	
				}
			});		    		    	    		    

		    Button btn3 = (Button) calcLayout.findViewById(R.id.btn_3);
		    btn3.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {		
					handleNumber("3");		            		
				}
			});		    		    	    		    

		    Button btn4 = (Button) calcLayout.findViewById(R.id.btn_4);
		    btn4.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {		
					handleNumber("4");		            		
				}
			});		    		    	    		    

		    Button btn5 = (Button) calcLayout.findViewById(R.id.btn_5);
		    btn5.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {		
					handleNumber("5");		            		
				}
			});		    		    	    		    

		    Button btn6 = (Button) calcLayout.findViewById(R.id.btn_6);
		    btn6.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {		
					handleNumber("6");		            		
				}
			});		    		    	    		    
		    
		    Button btn7 = (Button) calcLayout.findViewById(R.id.btn_7);
		    btn7.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {		
					handleNumber("7");		            		
				}
			});		    		    	    		    		    
		    
		    Button btn8 = (Button) calcLayout.findViewById(R.id.btn_8);
		    btn8.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {		
					handleNumber("8");		            		
				}
			});		    		    	    		    		    
		    
		    Button btn9 = (Button) calcLayout.findViewById(R.id.btn_9);
		    btn9.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {		
					handleNumber("9");					
				}
			});		    		    	    		    		    
		    
		    Button btn0 = (Button) calcLayout.findViewById(R.id.btn_0);
		    btn0.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {		
					handleNumber("0");					
				}
			});		    		    	    		    		    
		    
		    Button btnPercent = (Button) calcLayout.findViewById(R.id.btn_percent);
		    btnPercent.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {		
					handlePercent();				
				}
			});		    		    	    		    		    
		    
		    Button btnClearAll = (Button) calcLayout.findViewById(R.id.btn_clearall);
		    btnClearAll.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {		        		
				    // Clear all resets to 0 with no pending operator; handleNumber replaces this
				    // "0" operand with the next digit.
				    mLastInput = "0";
				    mTempResult = "0";
				    mLastOp = "";
				    mCalcDisplay.setText(mLastInput);		
				}
			});		    		    	    		    		    		    

			builder.setPositiveButton(getString(R.string.done),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
					    // Done completes any pending operation as "=" does and copies the display
					    // into the amount field, whose watcher then validates it; Cancel leaves
					    // the amount unchanged.
					    if ( !mLastOp.equals("") ) {
					    	if ( mLastInput.equals("") ) {
					    		mLastInput = mTempResult;
					    	}
					        handleEqual();    	
					    };					

						amountTextParam.setText(mCalcDisplay.getText());				
					}
			});

			builder.setNegativeButton(getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
			
			alertDialog = builder.create();

			break;
			
		case DELETE_DIALOG_ID:			
			builder.setTitle(getString(R.string.delete));
			builder.setIcon(R.drawable.ic_info);
			builder.setMessage(getString(R.string.the_transaction_will_be_deleted));
			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The screen closes only when deleteTran reports success; otherwise the form
					// stays open.
					if ( mDbHelper.deleteTran(mRowId) ) {
						showDeletedMsg();
						setResult(RESULT_OK);
						finish();
					}
				}
			});
			builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					//ignore
				}
			});			
			alertDialog = builder.create();
			break;
			
		case NEW_CATEGORY_DIALOG_ID:
						
			LayoutInflater inflaterCat = getLayoutInflater();
			ScrollView layoutCat = (ScrollView) inflaterCat.inflate(R.layout.new_category_dialog,								
			                               (ScrollView) findViewById(R.id.layout_root));					
			
			builder = new AlertDialog.Builder(this);			
			builder.setIcon(R.drawable.ic_add_folder);
			builder.setTitle(getString(R.string.new_category_ellipsis));
			builder.setView(layoutCat);
						
			final EditText categoryName = (EditText) layoutCat.findViewById(R.id.name);
						
			final Spinner categoryType = (Spinner) layoutCat.findViewById(R.id.type);
			ArrayAdapter<CharSequence> adapterType = ArrayAdapter
					.createFromResource(this, R.array.income_expense,
							android.R.layout.simple_spinner_item);
			adapterType
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			categoryType.setAdapter(adapterType);
			categoryType.setSelection(1);			

			builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {					
					// A blank name shows an error whose Retry reopens this dialog; a name that
					// already exists is not created again, and either way the spinner is reloaded
					// and the named category selected.
					if (categoryName.getText().toString().trim().equals("")) {
						showDialog(CATEGORY_NAME_ERROR_DIALOG_ID);
						return;
					}
					else if ( mDbHelper.getCategoryIdByName(categoryName.getText().toString().trim()) == 0 ) {
						// New categories get a color from getNewCategoryColor, an empty second
						// argument and the chosen income or expense type.
						String randomColor = mDbHelper.getNewCategoryColor();
						mDbHelper.createCategory(categoryName.getText().toString().trim(), 
							"", randomColor, categoryType.getSelectedItem().toString(), 0);										
					}
					
					prepareButtons("Normal");																	

					loadCategorySpinner();
					
					mCategoryId = mDbHelper.getCategoryIdByName(categoryName.getText().toString().trim());
					
					mCategory.setSelection(Common.getArrayItemIndex(catArray, 
							mDbHelper.getCategoryFullNameById(mCategoryId)));
				}
			});						
			// Cancel and Back both reselect the category held in mCategoryId, so the "[new
			// category]" entry does not stay selected.
			builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					mCategory.setSelection(Common.getArrayItemIndex(catArray, 
						mDbHelper.getCategoryFullNameById(mCategoryId)));				
				}
			});						
			builder.setOnCancelListener(new OnCancelListener() {				
				public void onCancel(DialogInterface arg0) {
					mCategory.setSelection(Common.getArrayItemIndex(catArray, 
							mDbHelper.getCategoryFullNameById(mCategoryId)));				
					
				}
			});						
			
			alertDialog = builder.create();
			break;

		case CATEGORY_NAME_ERROR_DIALOG_ID:
			builder.setTitle(getString(R.string.error_with_exclamation))
			.setIcon(R.drawable.ic_info);
		
			builder.setMessage(getString(R.string.category_name_cannot_be_blank));
		
			builder
				.setPositiveButton(getString(R.string.retry),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
						int whichButton) {
						showDialog(NEW_CATEGORY_DIALOG_ID);
					}
				});

			alertDialog = builder.create();
			break;					
			
		default:
			alertDialog = null;
	    }
	    return alertDialog;
	}
	
	/**
	 * Computes the next due date from the date field, the repeat period and the repeat count. If
	 * the first occurrence after the transaction date is at or before the start of today, it is
	 * computed again from the start of today, so a back-dated transaction is not given a date that
	 * has already passed.
	 */
	private void genNextDate() {
    	long dueDate = Date.parse(mDateDisplay.getText().toString().trim());
    	
    	//Generate next due date
		int repeatType = Repeat.getRepeatTypeByString(getBaseContext(),
				Common.strRepeatPeriod[(int)mRepeatsPeriod.getSelectedItemId()]);
		// Throws NumberFormatException if the count is not a whole number; the repeat-count
		// watcher only calls this after isValidRepeatsX accepts the text.
		long repeatParam = Long.parseLong(mRepeatsX.getText().toString().trim());
		long nextOccurDate = Repeat.getNextOccurrenceDate(repeatType, repeatParam, dueDate);
		
		// Special case, if the next occurrence date is today, then find the
		// one after that
		if (nextOccurDate <= Common.getStartOfDay(System.currentTimeMillis())) {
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

	/**
	 * Empty text, a negative value or text that raises NumberFormatException while parsing is
	 * invalid; commas are read as dots, e.g. "3,50" passes as 3.50.
	 */
	private boolean isValidAmount() {
		boolean result;
		
		result = true;

		String text = mAmountText.getText().toString().trim();

		if (text.equals("")) {
			result = false;
		} else {
			try {
				if (Common.parseCurrency(text.replace(",", ".")) < 0) {
					result = false;
				} 
			} catch (NumberFormatException e) {
				result = false;
			}
		}

		return result;
	}	
	
	/**
	 * Valid only for a whole number above 0; "0", "-2", "" and "2.5" are rejected.
	 */
	private boolean isValidRepeatsX() {
		boolean result;
		
		result = true;

		String text = mRepeatsX.getText().toString().trim();

		if (text.equals("")) {
			result = false;
		} else {
			try {
				if (Long.parseLong(text) <= 0) {
					result = false;
				} 
			} catch (NumberFormatException e) {
				result = false;
			}
		}

		return result;
	}	
		
	/**
	 * Compares references, which works because both spinners share one adapter over one array.
	 */
	private boolean isValidTransferAccounts() {
		boolean result;
		
		result = true;

		if (mFromAccount.getSelectedItem() == mToAccount.getSelectedItem()) {
			result = false;
		}
		
		return result;
	}	
	
	/**
	 * Only Transfer mode is checked here, for identical from and to accounts; a Normal mode form
	 * returns true.
	 */
	private boolean isValidForm() {
		boolean result;

		result = true;

		if (!mMode.equals("Normal")) {
			if (mMode.equals("Transfer") && !isValidTransferAccounts()) {
				result = false;
				showDialog(TRANSFER_ACCOUNTS_ERROR_DIALOG_ID);
			}
		}

		return result;
	}
	
	/**
	 * Relaunches this activity with only the mode and account, so the new instance starts with row
	 * id 0 as a blank new transaction, then finishes this one.
	 */
	protected void restart() {
		Intent i = new Intent(this, TranEdit.class);
		i.putExtra(Common.getIntentName("TranEdit", "mode"), mMode);		
		i.putExtra(Common.getIntentName("TranEdit", "account_id"), mAccountId);
		startActivity(i);
		finish();
	}
	
	protected void showCreatedMsg() {
		Messages.showCreatedMsg(this, getString(R.string.transaction));
	}
	
	protected void showUpdatedMsg() {
		Messages.showUpdatedMsg(this, getString(R.string.transaction));
	}
	
	protected void showDeletedMsg() {
		Messages.showDeletedMsg(this, getString(R.string.transaction));
	}
	
	protected void showMsg(String msg) {
		Messages.showMsg(this, msg);
	}

	/**
	 * Rebuilds catArray and the adapter together, so index lookups after adding a category use the
	 * fresh list.
	 */
	protected void loadCategorySpinner() {
		//Fill category spinner
		mCategory = (Spinner) findViewById(R.id.category);
		
		catArray = mDbHelper.getCategorySpinnerListWithNewAndSplit();
				
		ArrayAdapter<String> adapterCategory = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, catArray);
		adapterCategory.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mCategory.setAdapter(adapterCategory);		
	}
	
	/**
	 * The camera app writes its image to PhotoMgr.TEMP_PHOTO_PATH, which createThumbnail reads in
	 * onActivityResult.
	 */
	protected void capturePhoto() {            
		Intent i = new Intent("android.media.action.IMAGE_CAPTURE");
		i.putExtra(MediaStore.EXTRA_OUTPUT, 
				Uri.fromFile(new File(PhotoMgr.TEMP_PHOTO_PATH)));
		
		startActivityForResult(i, ACTIVITY_TAKE_PHOTO);
    }
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch(requestCode) {
	    // A cancelled capture leaves mPhotoId untouched.
	    case ACTIVITY_TAKE_PHOTO:	    	    	
	    	if (resultCode == RESULT_OK) {
	    		createThumbnail();
	    		refreshPhotoButton();
	    	}	    	
	        break;
		    
	    case ACTIVITY_ATTACH_PHOTO:
	    	if (resultCode == RESULT_OK) {
	    		Bundle extras = intent.getExtras();
	    		mPhotoId = extras.getString("photo_id");
	    		refreshPhotoButton();
	    	}	    	
	    	break; 
	    	
	    // A completed split closes this editor as well.
	    case ACTIVITY_SPLIT_TRANSACTION:
	    	if (resultCode == RESULT_OK) {
	    		finish();
	    	}	    	
	    	break;
	    	
		}	
    }	

	protected void viewPhoto(String photoId) {
		Intent i  = new Intent(android.content.Intent.ACTION_VIEW);
		File file = new File(PhotoMgr.getPhotoPath(photoId));
		i.setDataAndType(android.net.Uri.fromFile(file), "image/jpeg");
		startActivity(i);
	}
	
	/**
	 * The marker is kept until saving, where it becomes an empty photo id.
	 */
	protected void removePhoto() {
		mPhotoId = "removed";
		refreshPhotoButton();
	}	
	
	/**
	 * Makes a 64-pixel square JPEG thumbnail from the captured image and stores the full image
	 * under a new photo id. If the temp file cannot be decoded, the most recently taken image in
	 * the media store is used instead.
	 */
	protected void createThumbnail(){
	
    	String newPhotoId = "";
    	String capturedImagePath = PhotoMgr.TEMP_PHOTO_PATH;
    	boolean imageInPath = true;
    	FileOutputStream out = null;
    	
    	try {

    		newPhotoId = PhotoMgr.genNewPhotoId();

    		out = new FileOutputStream(PhotoMgr.getThumbnailPath(newPhotoId));
    		Bitmap original = BitmapFactory.decodeFile(capturedImagePath);	    		

	    	//If the captured image is not at the temp path, use the latest image in the media store
	    	if (original == null) {
	    		imageInPath = false;		    		
        		String[] proj = { MediaStore.Images.Media.DATA };            		
        		Cursor cursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, null, null, "datetaken DESC");           		
        		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        		cursor.moveToFirst();
        		capturedImagePath = cursor.getString(column_index);                            
        		original = BitmapFactory.decodeFile(capturedImagePath);
        	}		    
	    	
	    	int width = original.getWidth();
	    	int height = original.getHeight();
	    	int newHeight = 64;
	    	int scaledLength;
	    	float scale;	    	
	    	
	    	// Scale the shorter side to the thumbnail size
	    	if (width > height) {
	    		// The shorter side is scaled to 64: a 1600x1200 image gets scale 64/1200, about
	    		// 0.0533, so the longer side becomes (int)(1600 * 0.0533) = 85.
	    		scale = ((float) newHeight) / height;
	    		scaledLength = (int) (width * scale);		    		
	    	}
	    	else {
	    		scale = ((float) newHeight) / width;
	    		scaledLength = (int) (height * scale);		    		
	    	}	
	    	
	    	Matrix matrix = new Matrix();		    
	    	matrix.postScale(scale, scale);

	    	Bitmap resized = Bitmap.createBitmap(original, 0, 0, width,
    										height, matrix, true);
	    	
			original.recycle();
			Bitmap resizedBitmap;

	    	// Crop the centre square
	    	if (width > height) {
	    		// Crops the middle of the longer side; in that example (85 - 64) / 2 = 10 pixels
	    		// are skipped on the left.
	    		resizedBitmap = Bitmap.createBitmap(resized, (scaledLength - newHeight)/2, 0, newHeight, newHeight);	    		
	    	}
	    	else {
	    		resizedBitmap = Bitmap.createBitmap(resized, 0, (scaledLength - newHeight)/2, newHeight, newHeight);	    		
	    	}
			
	    	resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
	    	resizedBitmap.recycle();
	    	resized.recycle();	
	    	
    	    out.close();	    	    
    	    	    	    
    	} catch (FileNotFoundException e){
            e.printStackTrace();
            return;
        } catch (IOException e) {
    	    e.printStackTrace();
    	    return;
    	} finally {
			// The finally block also runs after either catch returns, so the new id is assigned
			// and the full image moved or copied in those cases too; a temp-path image is renamed
			// into place, while a media-store image is copied so its original stays.
			if ( out != null ) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			mPhotoId = newPhotoId;
			
    		File imgFile = new File(capturedImagePath);
    		File destFile = new File(PhotoMgr.getPhotoPath(mPhotoId));

    		if ( imageInPath ) {
    			imgFile.renameTo(destFile);
    		}
    		else {
    			Common.copyFile(capturedImagePath, PhotoMgr.getPhotoPath(mPhotoId));
    		}
    		
			refreshPhotoButton();		    		
    	}
	}
	
	/**
	 * null, "" and "removed" show the camera icon and capture on click; any other id shows its
	 * thumbnail and opens the photo options on click or long click.
	 */
	protected void refreshPhotoButton() {
				
		if ( mPhotoId != null ) {
			if ( mPhotoId.equals("") || mPhotoId.equals("removed") ) {
				mPhotoButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_camera_2));
				mPhotoButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						capturePhoto();					
					}
				});	 				
			}
			else {
				mPhotoButton.setImageBitmap(PhotoMgr.getThumbnail(mPhotoId));
				mPhotoButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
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
		}
		else {
			mPhotoButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_camera_2));
			mPhotoButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					capturePhoto();					
				}
			});	 						
		}
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// The photo options entry is added only outside Transfer mode and only when a camera is
		// present.
		int pos = 0;
		
		if ( !mMode.equals("Transfer") ) {
			if ( hasCamera() ) {
				menu.add(0, PHOTO_OPTIONS_ID, pos++, getString(R.string.photo_options)).setIcon(R.drawable.ic_photo_48x48);
			}		
		}
		
	    return true;
	}	
	
	@Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result = true;
		
        switch (item.getItemId()) {
        case PHOTO_OPTIONS_ID:
        	removeDialog(PHOTO_DIALOG_ID);
			showDialog(PHOTO_DIALOG_ID);
        	break;
        default:
        	result = super.onMenuItemSelected(featureId,item);
        }    

        return result;
    }	

	public void attachPhoto() {
		Intent i = new Intent (this, PhotoList.class);		
	    startActivityForResult(i, ACTIVITY_ATTACH_PHOTO);	    		
	}
	
	public void showPhotoHelp() {
		showDialog(PHOTO_HELP_DIALOG_ID);	    		
	}
	
	/**
	 * Applies lastOp with tempResult as the left operand and lastInput as the right, treating
	 * empty strings as 0, and returns two decimals. "+" and "-" sit in a separate if-chain, but
	 * only one branch matches any operator; e.g. ("-", "4", "10.00") gives "6.00" and ("%", "15",
	 * "200.00") gives "30.00". An unknown operator returns tempResult reformatted.
	 */
	public String calculate(String lastOp, String lastInput, String tempResult) {
	    double lstInput;
	    double tmpResult;
	    double result;
	    DecimalFormat numFormat;
	    
	    tmpResult = 0;
	    if ( !tempResult.equals("") ) {
	    	tmpResult = Double.valueOf(tempResult);
	    }
	    
	    lstInput = 0;
	    if ( !lastInput.equals("") ) {
	    	lstInput = Double.valueOf(lastInput);
	    }
	    
	    result = tmpResult;
	    
	    // US symbols keep the separator a dot whatever the device locale, so the result can be
	    // parsed by Double.valueOf again.
	    numFormat = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
		numFormat.applyPattern("0.00");
	    
	    if (lastOp.equals("+")) {
	    	result = lstInput + tmpResult;
	    }
	    else if (lastOp.equals("-")) {
	    	result = tmpResult - lstInput;
	    }
	    
	    if (lastOp.equals("x")) {
	    	result = tmpResult * lstInput;
	    }
	    else if (lastOp.equals("/")) {
	    	result = tmpResult / lstInput;
	    }   
	    else if (lastOp.equals("%")) {
	    	result = tmpResult * lstInput * 0.01;
	    }   
	    else if (lastOp.equals("")) {
	    	result = tmpResult;
	    }   
    
	    return numFormat.format(result);		
	}
	
	/**
	 * Stores the result as the new running total and clears the operator and operand, so the next
	 * digit starts a fresh number.
	 */
	public void handleEqual() {
	    mTempResult = calculate(mLastOp, mLastInput, mTempResult);
	    
	    mLastOp = "";
	    mLastInput = "";	    
	    mCalcDisplay.setText(String.valueOf(mTempResult));		
	}
	
	/**
	 * Percent of the running total: opening on 200.00 and typing 15 then % shows 30.00.
	 */
	public void handlePercent() {
	    mTempResult = calculate("%", mLastInput, mTempResult);
	    
	    mLastOp = "";
	    mLastInput = "";	    
	    mCalcDisplay.setText(String.valueOf(mTempResult));		
		
	}
	
	/**
	 * A lone "0" operand is replaced, so after clear all typing 7 shows "7" rather than "07";
	 * otherwise digits are appended.
	 */
	public void handleNumber(String num) {
		if (mLastInput.equals("0")) {
			mLastInput = num;;            			
		}
		else {
			mLastInput = mLastInput + num;          			            			
		}
		
	    mCalcDisplay.setText(mLastInput);
	}

	/**
	 * "Split" hides save, save-and-new and delete, shows save-and-split, and forces repeat off
	 * with a message because split transactions cannot repeat. Any other value restores the
	 * buttons; existing rows get Update and lose save-and-new, new rows lose Delete.
	 */
	public void prepareButtons(String mode) {       	
		
		if ( mode.equals("Split") ) {
    		// mSaveAndSplitButton is only looked up in Normal mode, hence these mode checks.
    		if ( mMode.equals("Normal") ) {
    			mSaveAndSplitButton.setVisibility(View.VISIBLE);
    		}
    		
    		mSaveButton.setVisibility(View.GONE);    		
    		mSaveAndNewButton.setVisibility(View.GONE);
			mDeleteButton.setVisibility(View.GONE);	    		

			if ( mRepeatYes.isChecked() ) {
				mRepeatNo.setChecked(true);
				Messages.showMsg(this, getString(R.string.split_transactions_cannot_be_set_to_repeat));				
			}
			mRepeatYes.setEnabled(false);				
        	mRepeatsPanel.setVisibility(View.GONE);			    			    			    		
    	}
		else {
			if ( mMode.equals("Normal") ) {
				mSaveAndSplitButton.setVisibility(View.GONE);
			}			
			mSaveAndNewButton.setVisibility(View.VISIBLE);
    		mSaveButton.setVisibility(View.VISIBLE);    		
			mDeleteButton.setVisibility(View.VISIBLE);
  		
			mRepeatYes.setEnabled(true);
			
			if (mRowId != (long)0) {
				mSaveButton.setText(R.string.update);
				mSaveAndNewButton.setVisibility(View.GONE);	    							
			}
			else {
				mDeleteButton.setVisibility(View.GONE);
			}
    	}
	}      
	
	/**
	 * Gathers the same values as saveState without writing anything and passes them to SplitEdit;
	 * remainder and total both start as the full signed amount, e.g. a withdrawal of 80 sends -80
	 * for each.
	 */
	public void saveAndSplit() {
		long tranDate, nextDate;
		double amount;
				
		amount = Common.parseCurrency(mAmountText.getText().toString().trim());
		
        String remarks = mRemarksText.getText().toString().trim();
        String photoId;

        if ( mPhotoId != null ) {

			if ( mPhotoId.equals("removed") ) {				
				photoId = "";
			}
			else {
				photoId = mPhotoId;
			}
        }
        else {
			photoId = "";        	
        }
        
        tranDate = Local.getDateFromString(mDateDisplay.getText().toString().trim());
        if ( Common.getStartOfDay(tranDate) == Common.getTodayStart() ) {
        	tranDate = System.currentTimeMillis();
        }
        
		nextDate =	Local.getDateFromString(mNextDate.getText().toString().trim());
        
    	long repeat = 0;
    	if ( mRepeatYes.isChecked() ) {
    		repeat = Repeat.getRepeatTypeByString(getBaseContext(),mRepeatsPeriod.getSelectedItem().toString());
    	}
		long repeatParam = Long.parseLong(mRepeatsX.getText().toString().trim());
		
		String title = mTitleText.getText().toString().trim();
    	String category = mCategory.getSelectedItem().toString();
		if (title.equals("")) {
			title = category;
		}
        
        String status;

        status = mTranStatus.getSelectedItem().toString();
        
        if (mTranType.getSelectedItem().equals(getString(R.string.withdrawal))) {
        	amount = amount * (-1);
        }
        
		Intent i = new Intent(this, SplitEdit.class);		
		i.putExtra(Common.getIntentName("SplitEdit", "account_id"), mAccountId);
		i.putExtra(Common.getIntentName("SplitEdit", "payee"), title);
		i.putExtra(Common.getIntentName("SplitEdit", "status"), status);        	
		i.putExtra(Common.getIntentName("SplitEdit", "tran_date"), tranDate);
		i.putExtra(Common.getIntentName("SplitEdit", "next_date"), nextDate);
		i.putExtra(Common.getIntentName("SplitEdit", "photo_id"), photoId);
		i.putExtra(Common.getIntentName("SplitEdit", "remarks"), remarks);
		i.putExtra(Common.getIntentName("SplitEdit", "repeat"), repeat);
		i.putExtra(Common.getIntentName("SplitEdit", "repeat_param"), repeatParam);
		i.putExtra(Common.getIntentName("SplitEdit", "remainder"), amount);
		i.putExtra(Common.getIntentName("SplitEdit", "total_amount"), amount);	    				
		
		//Display split screen
	    startActivityForResult(i, ACTIVITY_SPLIT_TRANSACTION);
		
	}	
	
	public boolean isTransferCategory() {
		boolean result;
		
		// True when the selected category is either the inward or the outward transfer category.
		result = mCategory.getSelectedItem().toString().equals(
				getString(R.string.transfer_inward)) || 
        			mCategory.getSelectedItem().toString()
        			.equals(getString(R.string.transfer_outward));
		
		return result;
	}
		
    /**
     * Shows the repeat and next-date panels and focuses the repeat count with its text selected,
     * then unchecks the No button.
     */
    View.OnClickListener repeatYesListener = new View.OnClickListener() {
        public void onClick(View v) {
            LinearLayout repeatPanel = (LinearLayout) findViewById(R.id.repeat_panel);
            repeatPanel.setVisibility(View.VISIBLE);            
    		mNextDatePanel.setVisibility(View.VISIBLE);    
    		
			// By default put the cursor on repeats every text and select it
			mRepeatsX.requestFocus();
			mRepeatsX.selectAll();                	        		
			
    		mRepeatNo.setChecked(false);    		
        }
    };

    /**
     * Hides both panels and unchecks Yes; the next date text remains and saveState still reads it.
     */
    View.OnClickListener repeatNoListener = new View.OnClickListener() {
        public void onClick(View v) {
            LinearLayout repeatPanel = (LinearLayout) findViewById(R.id.repeat_panel);
            repeatPanel.setVisibility(View.GONE);            
    		mNextDatePanel.setVisibility(View.GONE);
    		
    		mRepeatYes.setChecked(false);    		
        }
    }; 

	@Override
	protected void onPause() {
		super.onPause();
		
    	// Paired with onResume, which reopens the helper; onCreate's own close at its end is
    	// undone by that first onResume.
    	mDbHelper.close();

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
    	mDbHelper.open();		
	}	    
}
