/*
 * Runs an Android screen that enters or edits one category line of a split transaction, with a
 * calculator dialog for the amount. For a new split, each "save and new" appends the current
 * category, amount, type or transfer account, and remarks to delimited strings. It then passes
 * them, with the running remainder, to a fresh instance of the same screen started for result. The
 * final save writes every accumulated entry in one database transaction, links the rows by a
 * shared split id and adds mirror rows for transfers. When a nonzero transaction id arrives, only
 * that row is updated or deleted. Each instance that returns RESULT_OK makes the instance that
 * launched it finish too, so the chain closes back to its first caller.
 */
package com.obbemex.easymoney;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.SQLException;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * The instance fields hold both the pending split entries and the calculator state. Every value
 * read in onCreate from saved state or intent extras uses the same keys that onSaveInstanceState
 * and anotherCategory write, so the three places must change together.
 */
public class SplitEdit extends MyActivity 
{
	/**
	 * Dialog ids go to showDialog and removeDialog and are dispatched in onCreateDialog. That
	 * method builds only the delete, negative number, amount, new category, category name and
	 * calculator dialogs, and returns null for any other id.
	 */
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
	static final int DATE_DIALOG_ID = 0;
    /**
     * These are request codes for startActivityForResult. onActivityResult reacts only to
     * ACTIVITY_NEW_SPLIT, the code anotherCategory uses when it chains to a fresh instance of this
     * screen.
     */
    protected static final int ACTIVITY_TAKE_PHOTO = 0;
    protected static final int ACTIVITY_VIEW_PHOTO = 1;
    protected static final int ACTIVITY_ATTACH_PHOTO = 2;
    protected static final int ACTIVITY_NEW_SPLIT = 3;
    protected static final int PHOTO_OPTIONS_ID = 1;
        
    private DbAdapter mDbHelper;
    /**
     * The payee name is written on the non-transfer rows. It also selects the category_tag row
     * that saveState points at the split category.
     */
    private String mPayee;
    /**
     * A comma-joined list with one item per entry: the tran type spinner text for ordinary
     * categories, or the other account's name for transfer categories.
     */
    private String mTransactionType;
    /**
     * The amounts of the accumulated entries, joined by ';'. Index i here, in mCategoryId, in
     * mTransactionType and in mRemarks all describe the same entry, so the four lists must grow
     * together.
     */
    private String mAmount;
    /**
     * The account the split belongs to. When only a transaction id arrives, onCreate reads it from
     * that stored transaction.
     */
    private Long mAccountId;
    private Long mNextDate;
    private Long mTranDate;
    private String mMode = "";
    private String mStatus;
    private Long mTranId;
    /**
     * The split id shared by all rows of one split. When it is zero, saveState uses the id of the
     * first row it inserts.
     */
    private Long mSplitId;
    /**
     * The remarks of the accumulated entries. Each one is followed by the "<;>" marker and a
     * space, so splitting on the marker and trimming gives one remark per entry.
     */
    private String mRemarks;    
    private Long mRepeatId;
    private Button mSaveButton;
    /**
     * The last chosen category that was neither a transfer nor the new-category entry. The
     * new-category dialog restores it on cancel.
     */
    private Long mOldCategoryId;
    private String mCategoryId;
    private String mPhotoId;
    private Long mRepeat;
    private Long mRepeatParam;
    /**
     * The part of the split not yet given to a category. Its sign picks which type onCreate
     * preselects, and its absolute value fills the amount field.
     */
    private Double mRemainder;
    /**
     * The split total carried unchanged along the chain of screens; anotherCategory checks its
     * sign.
     */
    private Double mTotalAmount;
    private Spinner mCategory;
    private Spinner mTranType;
    private EditText mAmountText;
    private TextView mRemarksText;
    private TextView mSummaryText;
    private Currency mAccountCurrency;
    private LinearLayout mTranTypePanel;
    private LinearLayout mTransferPanel;
    private TextView mFromToAccountLabel;    
    private Spinner mTransferAccount;
    /**
     * The account names offered for a transfer. saveState turns the chosen name back into an id
     * with getAccountIdByName.
     */
    private String []mAccountsArray;
    /**
     * The entries of the category spinner. The new-category dialog swaps in a different list, and
     * every index lookup uses whichever array is current.
     */
    private String []catArray;
    /**
     * The calculator state. mCalcDisplay shows the operand or the result, mTempResult is the
     * running result, mLastInput is the operand being typed, mLastOp is the pending operator and
     * mMemory is the memory register; all of them are reset each time the dialog is built.
     */
    private EditText mCalcDisplay;
    private String mTempResult;
    private String mLastInput;
    private String mLastOp;
    private String mMemory;
    /**
     * Holds the amount field's text from just before the latest edit, so an invalid edit can be
     * put back.
     */
    private String inputBuffer;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);        
        // The adapter opened here is closed again at the end of onCreate. onResume runs next in
        // the lifecycle and reopens it, so the handlers touch an open adapter while the screen is
        // in front.
        mDbHelper = new DbAdapter(this);
        mDbHelper.open();
        
        // Each value is read from the saved state first and from the launching intent second. With
        // a saved state, getLong returns a primitive that is boxed, so the value is not null and a
        // missing key reads as 0. The intent is therefore consulted only on first creation. A
        // nonzero tran id means an existing row is being edited.
        mTranId = (savedInstanceState != null) ? savedInstanceState.getLong(Common.getIntentName("SplitEdit","tran_id")) : null;
        if(mTranId == null)
        {
            Bundle intent = getIntent().getExtras();
            mTranId = (intent != null) ? intent.getLong(Common.getIntentName("SplitEdit","tran_id")) : 0;
        }        
        // A new entry opens with the keyboard shown so the amount can be typed at once; editing
        // keeps the keyboard hidden.
        if(mTranId == 0) getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        else getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        mAccountId = (savedInstanceState != null) ? savedInstanceState.getLong(Common.getIntentName("SplitEdit","account_id")) : null;
        if (mAccountId == null)
        {
            Bundle intent = getIntent().getExtras();
            mAccountId = (intent != null) ? intent.getLong(Common.getIntentName("SplitEdit","account_id")) : (long) 0;        	
        }
        // The account is taken from the stored transaction because the currency and the transfer
        // account list below depend on it.
        if ((mAccountId == 0) && (mTranId != 0))
        {
        	Tran objNewTran = mDbHelper.fetchTranObj(mTranId);
        	mAccountId = objNewTran.getAccountId();
        }
        
        mSplitId = (savedInstanceState != null) ? savedInstanceState.getLong(Common.getIntentName("SplitEdit","split_id")) : null;
        if(mSplitId == null)
        {
            Bundle intent = getIntent().getExtras();
            mSplitId = (intent != null) ? intent.getLong(Common.getIntentName("SplitEdit","split_id")) : 0;
        }

        mRepeat = (savedInstanceState != null) ? savedInstanceState.getLong(Common.getIntentName("SplitEdit","repeat")) : null;
        if(mRepeat == null)
        {
            Bundle intent = getIntent().getExtras();
            mRepeat = (intent != null) ? intent.getLong(Common.getIntentName("SplitEdit","repeat")) : 0;
        }

        mRepeatParam = (savedInstanceState != null) ? savedInstanceState.getLong(Common.getIntentName("SplitEdit","repeat_param")) : null;
        if(mRepeatParam == null)
        {
            Bundle intent = getIntent().getExtras();
            mRepeatParam = (intent != null) ? intent.getLong(Common.getIntentName("SplitEdit","repeat_param")) : 0;
        }

        mTranDate = (savedInstanceState != null) ? savedInstanceState.getLong(Common.getIntentName("SplitEdit","tran_date")) : null;
        if(mTranDate == null)
        {
            Bundle intent = getIntent().getExtras();
            mTranDate = (intent != null) ? intent.getLong(Common.getIntentName("SplitEdit","tran_date")) : 0;
        }

        mNextDate = (savedInstanceState != null) ? savedInstanceState.getLong(Common.getIntentName("SplitEdit","next_date")) : null;
        if(mNextDate == null)
        {
            Bundle intent = getIntent().getExtras();
            mNextDate = (intent != null) ? intent.getLong(Common.getIntentName("SplitEdit","next_date")) : 0;
        }

        // Without any extras the strings default to "". Bundle.getString still returns null for an
        // absent key, so mCategoryId, mAmount and mTransactionType may be null here; the summary
        // check and saveState handle null.
        mCategoryId = (savedInstanceState != null) ? savedInstanceState.getString(Common.getIntentName("SplitEdit","category_id")) : null;
        if(mCategoryId == null)
        {
            Bundle intent = getIntent().getExtras();
            mCategoryId = (intent != null) ? intent.getString(Common.getIntentName("SplitEdit","category_id")) : "";
        }

        mPayee = (savedInstanceState != null) ? savedInstanceState.getString(Common.getIntentName("SplitEdit","payee")) : null;
        if(mPayee == null)
        {
            Bundle intent = getIntent().getExtras();
            mPayee = (intent != null) ? intent.getString(Common.getIntentName("SplitEdit","payee")) : "";
        }
        
        mStatus = (savedInstanceState != null) ? savedInstanceState.getString(Common.getIntentName("SplitEdit","status")) : null;
        if(mStatus == null)
        {
            Bundle intent = getIntent().getExtras();
            mStatus = (intent != null) ? intent.getString(Common.getIntentName("SplitEdit","status")) : "";
        }
        
        mTransactionType = (savedInstanceState != null) ? savedInstanceState.getString(Common.getIntentName("SplitEdit","tran_type")) : null;
        if(mTransactionType == null)
        {
            Bundle intent = getIntent().getExtras();
            mTransactionType = (intent != null) ? intent.getString(Common.getIntentName("SplitEdit","tran_type")) : "";
        }
        
        mAmount = (savedInstanceState != null) ? savedInstanceState.getString(Common.getIntentName("SplitEdit","amount")) : null;
        if(mAmount == null)
        {
            Bundle intent = getIntent().getExtras();
            mAmount = (intent != null) ? intent.getString(Common.getIntentName("SplitEdit","amount")) : "";
        }
                
        // The same pattern applied to doubles. A missing key reads as 0.0, which makes the
        // remainder and the total zero.
        mRemainder = (savedInstanceState != null) ? savedInstanceState.getDouble(Common.getIntentName("SplitEdit","remainder")) : null;
        if(mRemainder == null)
        {
            Bundle intent = getIntent().getExtras();
            mRemainder = (intent != null) ? intent.getDouble(Common.getIntentName("SplitEdit","remainder")) : 0;        	
        }
        
        mTotalAmount = (savedInstanceState != null) ? savedInstanceState.getDouble(Common.getIntentName("SplitEdit","total_amount")) : null;
        if(mTotalAmount == null)
        {
            Bundle intent = getIntent().getExtras();
            mTotalAmount = (intent != null) ? intent.getDouble(Common.getIntentName("SplitEdit","total_amount")) : 0;        	
        }

        mRemarks = (savedInstanceState != null) ? savedInstanceState.getString(Common.getIntentName("SplitEdit","remarks")) : null;
        if(mRemarks == null)
        {
            Bundle intent = getIntent().getExtras();
            mRemarks = (intent != null) ? intent.getString(Common.getIntentName("SplitEdit","remarks")) : "";
        }        

        mPhotoId = (savedInstanceState != null) ? savedInstanceState.getString(Common.getIntentName("SplitEdit","photo_id")) : null;
        if(mPhotoId == null)
        {
            Bundle intent = getIntent().getExtras();
            mPhotoId = (intent != null) ? intent.getString(Common.getIntentName("SplitEdit","photo_id")) : "";
        }

        // The account's currency formats the summary amounts and supplies the currency code used
        // to fetch the transfer accounts.
        mAccountCurrency = mDbHelper.fetchCurrencyObj(mDbHelper.getCurrencyByAccountId(mAccountId));
        setContentView(R.layout.split_edit);
        
        // Income/Expense Panel, Amount, and Remarks
        mTranTypePanel = (LinearLayout)findViewById(R.id.tran_type_panel);               
        mTranType = (Spinner)findViewById(R.id.tran_type);
        ArrayAdapter<CharSequence> arrayAdapter = ArrayAdapter.createFromResource(this, R.array.tran_type, android.R.layout.simple_spinner_item);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mTranType.setAdapter(arrayAdapter);
        // A negative remainder preselects the second entry of the tran_type array, and zero or
        // more preselects the first.
        if (mRemainder < 0)
                mTranType.setSelection(1);
        else
                mTranType.setSelection(0);
        
        mCategory = (Spinner)findViewById(R.id.category);
        mCategory.setSelected(false);
        catArray = mDbHelper.getCategorySpinnerListWithoutSplit();
        ArrayAdapter<String> arrayAdapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, catArray);
        arrayAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCategory.setAdapter(arrayAdapter2);
        mCategory.setSelection(catArray.length - 4);
		// Choosing the bracketed new-category entry opens the dialog. Choosing a transfer category
		// swaps the type panel for the account panel and labels it "from" (inward) or "to"
		// (outward). Any other category shows the type panel, records its id in mOldCategoryId and
		// sets the type from the category's stored type: income selects the first entry, anything
		// else the second.
		mCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) 
			{
				if (mCategory.getSelectedItem().toString().equals("[" + getString(R.string.new_category_ellipsis) + "]"))
				{
					// Removing the dialog first makes Android build it anew, so the name field
					// starts empty.
					removeDialog(NEW_CATEGORY_DIALOG_ID);
					showDialog(NEW_CATEGORY_DIALOG_ID);
				}
				else 
				{
					if (mCategory.getSelectedItem().toString().equals(getString(R.string.transfer_inward)))
					{
						mTranTypePanel.setVisibility(LinearLayout.GONE);
						mTransferPanel.setVisibility(LinearLayout.VISIBLE);
						mFromToAccountLabel.setText(getString(R.string.from_account));
					}
					else if (mCategory.getSelectedItem().toString().equals(getString(R.string.transfer_outward)))
					{
						mTranTypePanel.setVisibility(LinearLayout.GONE);
						mTransferPanel.setVisibility(LinearLayout.VISIBLE);
						mFromToAccountLabel.setText(getString(R.string.to_account));
					}
					else
					{ 
						mTranTypePanel.setVisibility(LinearLayout.VISIBLE);
						mTransferPanel.setVisibility(LinearLayout.GONE);
						mOldCategoryId = mDbHelper.getCategoryIdByName(mCategory.getSelectedItem().toString());
						Category objCategory = mDbHelper.getCategoryByName(mCategory.getSelectedItem().toString());
						String type = objCategory.getType();
						
						if (type.equals(getString(R.string.income)))
							mTranType.setSelection(0);
						else
							mTranType.setSelection(1);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});        
        
        mAmountText = (EditText)findViewById(R.id.amount);
        // DecimalFormat without symbols uses the default locale, so the decimal separator may be a
        // comma. That is why isValidAmount and the calculator replace commas with dots. Example: a
        // remainder of -12.5 is shown as 12.50.
        DecimalFormat numFormat = new DecimalFormat();
        numFormat.applyPattern("0.00");
        if (mRemainder < 0)
        	mAmountText.setText(numFormat.format(-1* mRemainder));
        else
        	mAmountText.setText(numFormat.format(mRemainder));

        // Invalid edits are undone. beforeTextChanged keeps the old text; afterTextChanged checks
        // the new text and, if it is empty, negative or unparseable, puts the old text back, shows
        // the amount error and selects the field. The setText call fires the watcher again with
        // the restored text.
        mAmountText.addTextChangedListener(new TextWatcher() 
		{
			@Override
			public void afterTextChanged(Editable s) 
			{
				if (isValidAmount() == false)
				{
					mAmountText.setText(inputBuffer);
					showDialog(AMOUNT_ERROR_DIALOG_ID);
					mAmountText.selectAll();
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) 
			{
				inputBuffer = s.toString().trim();
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
			}            	
		});
                        
        Button saveNewButton = (Button)findViewById(R.id.save_and_new);
        // Save and new records the current entry only in the accumulated lists and opens another
        // instance for the next category. Nothing is written to the database until the last screen
        // saves.
        saveNewButton.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View view) 
            {
            	if (isValidForm() == true)
            	{
            		anotherCategory();
                    showCreatedMsg();
            	}
            }
        });

        mSaveButton = (Button)findViewById(R.id.save);
        mSaveButton.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View view) 
            {
            	if (isValidForm() == true)
            	{
            		// saveState writes the rows and calls finish itself. The message shown then
            		// depends on whether the write succeeded and whether an existing row was
            		// edited.
            		boolean saved = saveState();
            		Intent mIntent = new Intent();
            		mIntent.putExtra("account_id", mAccountId);
                	if (!saved)
                	{
                		Messages.showMsg(SplitEdit.this, getString(R.string.unknown_error_detailed_message));
                	}
                	else if (mTranId != 0)
                	{
                		showUpdatedMsg();
                	}
                	else
                	{
                		showCreatedMsg();
                	}
            		setResult(RESULT_OK, mIntent);
                	finish();
            	}
            }
        });
        
        Button deleteButton = (Button)findViewById(R.id.delete);
        deleteButton.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View view) 
            {
            	showDialog(DELETE_DIALOG_ID);
            }
        });
        
        ImageButton calculatorButton = (ImageButton)findViewById(R.id.calculator_button);
        calculatorButton.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View view) 
            {
            	// Remove first to prevent multiple copies
            	removeDialog(CALCULATOR_DIALOG_ID);
            	showDialog(CALCULATOR_DIALOG_ID);	
            }
        });

        // Start the calculator when the user touches the amount field on large screens
        if ((this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) 
        {
        	mAmountText.setOnTouchListener(new View.OnTouchListener() 
            {
                public boolean onTouch(View v, MotionEvent event) 
                {
                	// Remove first to prevent multiple copies
                	removeDialog(CALCULATOR_DIALOG_ID);
                	showDialog(CALCULATOR_DIALOG_ID);
                	// Returning false leaves the touch to the field's own handling as well.
                	return false;
                }
            });
        }
        
        deleteButton.setVisibility(View.GONE);        	
                
        mRemarksText = (EditText)findViewById(R.id.remarks);

        mSummaryText = (TextView)findViewById(R.id.summary);
        // New split only: summary of the categories entered so far
        if ((mSplitId == 0) && (mCategoryId != null))
        {
        	mSummaryText.setVisibility(View.VISIBLE);
        	String strSummary = "";
        	String []strAmounts = mAmount.split(";");
        	String []strCatIds = mCategoryId.split(",");
        	double total = 0;
                for (int i=0; i < strAmounts.length; i++)
                {
        		strSummary = strSummary + mDbHelper.getCategoryById(Long.valueOf(strCatIds[i]));
        		strSummary = strSummary + "=";
        		strSummary = strSummary + mAccountCurrency.formatAmount(Common.parseCurrency(strAmounts[i]));
        		strSummary = strSummary + ", ";
        		total += Common.parseCurrency(strAmounts[i]);
        	}
        	strSummary = strSummary + getString(R.string.total_amount);
        	strSummary = strSummary + "=";
        	strSummary = strSummary + mAccountCurrency.formatAmount(total);        	
        	mSummaryText.setText(strSummary);
        }
        else
        {
        	mSummaryText.setVisibility(View.GONE);
        }
        
        // Editing existing split: delete is only offered when there is more than one split
        if (mTranId != 0)
        {
        	// The rows that share this split id. Editing also hides save-and-new, because chaining
        	// only gathers entries for a new split.
        	Tran[] objSplitTransArr = mDbHelper.fetchTranObjBySplitId(mSplitId); 
        	if (objSplitTransArr.length > 1)
        		deleteButton.setVisibility(View.VISIBLE);
        	saveNewButton.setVisibility(View.GONE);
        	mSaveButton.setText(R.string.update);
        	TextView headingText = (TextView)findViewById(R.id.heading);
        	headingText.setText(R.string.edit_split);
        }
            	        	            
        // Inward, Outward Transfers
        mTransferPanel = (LinearLayout)findViewById(R.id.transfer_panel);
        mFromToAccountLabel = (TextView)findViewById(R.id.from_to_account);
        mTransferAccount = (Spinner)findViewById(R.id.transfer_account);
        // The transfer choices are what getOtherAccountNameListByCurrency returns for this account
        // and its currency code.
        mAccountsArray = mDbHelper.getOtherAccountNameListByCurrency(mAccountId, mAccountCurrency.getCurrencyCode());
        ArrayAdapter<String> sAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mAccountsArray);
        sAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mTransferAccount.setAdapter(sAdapter);
                
        // populateFields selects positions in the spinners, so it must run after all three
        // adapters are set.
        populateFields();                
        mDbHelper.close();
    }
        
    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
    	// Writes the keys onCreate reads, so the accumulated lists, remainder and total survive
    	// recreation. Widget contents are left to the superclass's view state.
    	super.onSaveInstanceState(outState);
        outState.putLong(Common.getIntentName("SplitEdit","tran_id"), mTranId);
        outState.putLong(Common.getIntentName("SplitEdit","account_id"), mAccountId);
    	outState.putString(Common.getIntentName("SplitEdit","photo_id"), mPhotoId);
        outState.putLong(Common.getIntentName("SplitEdit","split_id"), mSplitId);
        outState.putString(Common.getIntentName("SplitEdit","payee"), mPayee);
        outState.putString(Common.getIntentName("SplitEdit","amount"), mAmount);
        outState.putString(Common.getIntentName("SplitEdit","status"), mStatus);
        outState.putString(Common.getIntentName("SplitEdit","tran_type"), mTransactionType);
        outState.putLong(Common.getIntentName("SplitEdit","tran_date"), mTranDate);
        outState.putLong(Common.getIntentName("SplitEdit","next_date"), mNextDate);
    	outState.putString(Common.getIntentName("SplitEdit","remarks"), mRemarks);
        outState.putLong(Common.getIntentName("SplitEdit","repeat"), mRepeat);
        outState.putLong(Common.getIntentName("SplitEdit","repeat_param"), mRepeatParam);
        outState.putString(Common.getIntentName("SplitEdit","category_id"), mCategoryId);
    	outState.putDouble(Common.getIntentName("SplitEdit","remainder"), mRemainder);
    	outState.putDouble(Common.getIntentName("SplitEdit","total_amount"), mTotalAmount);    	
    }

    @Override
    protected void onPause() 
    {
    	super.onPause();
        // Closed whenever the screen leaves the foreground; onResume reopens it.
        mDbHelper.close();
    }
    
    @Override
    protected void onResume() 
    {
    	super.onResume();
        mDbHelper.open();
    }
    
    /**
     * First appends the on-screen entry to the accumulated lists, as anotherCategory does. It then
     * either inserts every entry (new split) or updates the single edited row. It returns false
     * when an SQLException stops the insert, and finishes the activity in every case.
     */
    private boolean saveState()
    {
    	boolean saved = true;
    
    	String category = mCategory.getSelectedItem().toString();
    	long catId = mDbHelper.getCategoryIdByName(category);
    	
    	// Category IDs
    	if (mCategoryId == null) mCategoryId = "";
    	if (mCategoryId.equals(""))
    		mCategoryId = String.valueOf(catId);
    	else
    		mCategoryId = mCategoryId + "," + String.valueOf(catId);
    	
    	// Remarks
    	String remarks = mRemarksText.getText().toString();
        if(!remarks.equals("")) remarks = remarks.trim();
        // Example: after two entries the string is "a<;> b<;> ", which splits into "a", " b" and "
        // " and trims to "a", "b" and "".
        mRemarks = mRemarks + remarks + "<;> ";
        
        // Amount
    	if (mAmount == null) mAmount = "";
    	if (mAmount.equals(""))
    		mAmount = mAmountText.getText().toString().trim();
    	else
    		mAmount = mAmount + ";" + mAmountText.getText().toString().trim();
    	
    	// Transaction type
    	if (mTransactionType == null) mTransactionType = "";
    	if (mTransactionType.equals(""))
    	{
    		// For transfer categories the stored item is the other account's name, which the
    		// insert loop reads back as the counterparty.
    		if (category.equals(getString(R.string.transfer_inward)) || category.equals(getString(R.string.transfer_outward)))
    			mTransactionType = mTransferAccount.getSelectedItem().toString();
    		else
    			mTransactionType = mTranType.getSelectedItem().toString();
    	}
    	else
    	{
    		if (category.equals(getString(R.string.transfer_inward)) || category.equals(getString(R.string.transfer_outward)))
    			mTransactionType = mTransactionType + "," + mTransferAccount.getSelectedItem().toString();
    		else
    			mTransactionType = mTransactionType + "," + mTranType.getSelectedItem().toString();
    	}
    	    	
    	// The lists are split into parallel arrays, and amt receives each entry's signed amount.
    	// Date, status, repeat settings and photo are shared by all entries.
    	String []amounts = mAmount.split(";");
    	String []trantypes = mTransactionType.split(",");
    	double []amt = new double[amounts.length];
    	String photoId = mPhotoId;
    	long date = mTranDate;
    	long nextDate = mNextDate;
    	long repeat = mRepeat;
    	long repeatParam = mRepeatParam;
    	String []strRemarks = mRemarks.split("<;>");
        for (int i = 0; i < strRemarks.length; i++)
        {
            strRemarks[i] = strRemarks[i].trim();
        }

    	String []catIds = mCategoryId.split(",");
    	long splitId = 0;	
    	// Each entry's category id is compared with these two ids to choose how it is stored.
    	long outToAcctCatId = mDbHelper.getCategoryIdByName(getString(R.string.transfer_outward));
    	long inFromAcctCatId = mDbHelper.getCategoryIdByName(getString(R.string.transfer_inward));

		if (mTranId == 0)
		{	    	        
            // All entries of a new split are inserted in one database transaction. An SQLException
            // skips setTransactionSuccessful, so endTransaction rolls back every row written for
            // this split, and saveState returns false. Widgets are refreshed either way.
            mDbHelper.mDb.beginTransaction();
            try 
            {
            	// Example: when mSplitId is 0 and the first row is inserted as id 42, every
            	// entry's main row gets split_id 42. A nonzero mSplitId replaces that value for
            	// all entries.
            	for (int i=0; i < catIds.length; i++)
            	{
            		long catIdByItem = Long.valueOf(catIds[i]);
            		// An inward transfer writes a positive row on this account that names the
            		// source account. It also writes a negative mirror row on the source account,
            		// categorised as an outward transfer, that points back here.
            		if (catIdByItem == inFromAcctCatId)
                	{
                		amt[i] = Common.parseCurrency(amounts[i]);
                		String fromAcctName = trantypes[i];
                		String toAcctName = mDbHelper.getAccountNameById(mAccountId);
                		long fromAcctId = mDbHelper.getAccountIdByName(fromAcctName);
                		String transferType = getString(R.string.transfer_from) + " " + fromAcctName;
            			long rowId = mDbHelper.createTranWithoutTran(mAccountId, transferType, amt[i], strRemarks[i], 
                										inFromAcctCatId, date, mStatus, repeat, repeatParam,
                										nextDate, photoId, fromAcctId);

            			if (i == 0) splitId = rowId;
            			if (mSplitId != 0) splitId = mSplitId;
            			// Only the row on this account receives the split id; the mirror row
            			// written next is not updated. The payee's category_tag row is pointed at
            			// the split category, with single quotes doubled inside the SQL string
            			// literal.
            			mDbHelper.mDb.execSQL("UPDATE tran SET split_id = " + splitId + " WHERE _id = " + rowId);
            			mDbHelper.mDb.execSQL("UPDATE category_tag SET category_id = " + 
            					mDbHelper.getCategoryIdByName(getString(R.string.split_category_ellipsis)) +
            					" WHERE name = '" + mPayee.replace("'","''") + "'");

            			String toTransferType = getString(R.string.transfer_to) + " " + toAcctName;          			
            			mDbHelper.createTranWithoutTran(fromAcctId, toTransferType, -1 * amt[i], strRemarks[i],
                				outToAcctCatId, date, mStatus, repeat, repeatParam, nextDate, photoId, mAccountId);                			
						}		                		
                	else if (catIdByItem == outToAcctCatId)
                	{
                		amt[i] = Common.parseCurrency(amounts[i]);
                        String toAcctName = trantypes[i];
                    	String fromAcctName = mDbHelper.getAccountNameById(mAccountId);
                		long toAcctId = mDbHelper.getAccountIdByName(toAcctName);
            			String transferType = getString(R.string.transfer_to) + " " + toAcctName;
                		long rowId = mDbHelper.createTranWithoutTran(mAccountId, transferType, -1 * amt[i], strRemarks[i], 
                    					outToAcctCatId, date, mStatus, repeat, repeatParam, nextDate, photoId, toAcctId);
                        if (i == 0) splitId = rowId;
            			if (mSplitId != 0) splitId = mSplitId;
                		mDbHelper.mDb.execSQL("UPDATE tran SET split_id = " + splitId + " WHERE _id = " + rowId);
            			mDbHelper.mDb.execSQL("UPDATE category_tag SET category_id = " + 
            					mDbHelper.getCategoryIdByName(getString(R.string.split_category_ellipsis)) +
            					" WHERE name = '" + mPayee.replace("'","''") + "'");

            			String fromTransferType = getString(R.string.transfer_from) + " " + fromAcctName;
                		mDbHelper.createTranWithoutTran(toAcctId, fromTransferType, amt[i], strRemarks[i],
                    				inFromAcctCatId, date, mStatus, repeat, repeatParam, nextDate, photoId, mAccountId);                			
                	}
            		else
            		{
                		amt[i] = Common.parseCurrency(amounts[i]);
                		// An ordinary entry stores a negative amount when its type is the
                		// withdrawal string and a positive one otherwise. Example: "25.00" as a
                		// withdrawal becomes -25.0. Its transfer account id is 0.
                		if (trantypes[i].equals(getString(R.string.withdrawal)))
                			amt[i] = -1 * amt[i];
                		long rowId = mDbHelper.createTranWithoutTran(mAccountId, mPayee, amt[i], strRemarks[i], 
            								catIdByItem, date, mStatus, repeat, repeatParam,
            								nextDate, photoId, 0);

                		if (i == 0) splitId = rowId;
            			if (mSplitId != 0) splitId = mSplitId;
                		mDbHelper.mDb.execSQL("UPDATE tran SET split_id = " + splitId + " WHERE _id = " + rowId);
            			mDbHelper.mDb.execSQL("UPDATE category_tag SET category_id = " + 
            					mDbHelper.getCategoryIdByName(getString(R.string.split_category_ellipsis)) +
            					" WHERE name = '" + mPayee.replace("'","''") + "'");
            		}
            	}
                // This is reached only when every insert and update completed; otherwise
                // endTransaction discards them.
                mDbHelper.mDb.setTransactionSuccessful();
            }
            catch(SQLException e)
            {
            	saved = false;
            }
            finally
            {
                // End the transaction.
                mDbHelper.mDb.endTransaction();
        		Common.updateWidgets(mDbHelper.mCtx);
            }
		}
		else  // Existing Split ID
    	{    	
        	// Editing recomputes from the widgets rather than from the accumulated lists.
        	// updateSplit changes this row's category, signed amount and remarks, and its result
        	// becomes the return value.
        	long catIdByItem = mDbHelper.getCategoryIdByName(category);
        	double amt1 = Common.parseCurrency(mAmountText.getText().toString().trim());
        	remarks = mRemarksText.getText().toString();
            if(!remarks.equals("")) remarks = remarks.trim();
        	if (mTranType.getSelectedItem().toString().equals(getString(R.string.withdrawal)))
        		amt1 = -1 * amt1;
            saved = mDbHelper.updateSplit(mTranId, catIdByItem, amt1, remarks);        		        		
    	}
    	
		// saveState finishes the activity itself in both branches, and returns whether the rows
		// were written. Callers must not expect the screen to stay open after calling it.
		Intent mIntent = new Intent();
		mIntent.putExtra("split_id", mSplitId);		
    	setResult(RESULT_OK, mIntent);
    	finish();
    	return saved;
    }
    
    @Override
    protected Dialog onCreateDialog(int id) 
    {
        Dialog dialog;
        AlertDialog.Builder builder;
            
        switch(id) 
        {
         	// deleteSplit receives the row and the split id, and the id it returns is handed back
         	// to the caller as split_id.
         	case DELETE_DIALOG_ID:
         		builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.delete));
                builder.setIcon(R.drawable.ic_info);
                builder.setMessage(getString(R.string.the_split_category_will_be_deleted));
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() 
                {
	                public void onClick(DialogInterface dialog, int whichButton) 
	                {
	                	long currentId = mDbHelper.deleteSplit(mTranId, mSplitId);

	            		showDeletedMsg();	            	        
	            		Intent mIntent = new Intent();
	            		mIntent.putExtra("split_id", currentId);		
	                    setResult(RESULT_OK, mIntent);
	                    finish();
	                }
                });
                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() 
                {
	                public void onClick(DialogInterface dialog, int whichButton) 
	                {
	                    return;
	                }
                });
                dialog = builder.create();
                break;

        	case NEGATIVE_NUMBER_ERROR_DIALOG_ID:
                builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.error_with_exclamation));
                builder.setIcon(R.drawable.ic_info);
                builder.setMessage(getString(R.string.negative_number_error_message));
                builder.setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int whichButton) 
                    {
                    	
                    }
                });
                dialog = builder.create();
                break;            

        	case AMOUNT_ERROR_DIALOG_ID:
                builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.error_with_exclamation));
                builder.setIcon(R.drawable.ic_info);
                builder.setMessage(getString(R.string.amount_must_be_greater_than_or_equal_to_0));
                builder.setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int whichButton) 
                    {
                    	// Retry moves focus back to the amount field, whose text the watcher has
                    	// already selected.
                    	mAmountText.requestFocus();
                    }
                });
                dialog = builder.create();
                break;            

        	case NEW_CATEGORY_DIALOG_ID:

            	LayoutInflater inflater = (LayoutInflater) getLayoutInflater();
                // The layout is inflated each time the dialog is built. The type spinner starts on
                // the second entry of the income_expense array.
                ScrollView layout = (ScrollView) inflater.inflate(R.layout.new_category_dialog, (ScrollView) findViewById(R.id.layout_root));
                builder = new AlertDialog.Builder(this);
                builder.setIcon(R.drawable.ic_add_folder);
                builder.setTitle(getString(R.string.new_category_ellipsis));
                builder.setView(layout);
                final EditText categoryName = (EditText) layout.findViewById(R.id.name);
                
                final Spinner categoryType = (Spinner)layout.findViewById(R.id.type);
                ArrayAdapter<CharSequence> arrAdapter = ArrayAdapter.createFromResource(this, R.array.income_expense, android.R.layout.simple_spinner_item);
                arrAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                categoryType.setAdapter(arrAdapter);
                categoryType.setSelection(1);                

                builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() 
            	{
                    public void onClick(DialogInterface dialog, int whichButton) 
                    {
                    	if (categoryName.getText().toString().trim().equals(""))
                    	{
                    		showDialog(CATEGORY_NAME_ERROR_DIALOG_ID);
                    		return;
                    	}
                    	else
                    	{
                    		// A name that already has a nonzero id is not created again. Either
                    		// way the spinner is reloaded and the named category selected, so
                    		// entering an existing name just selects it.
                    		if (mDbHelper.getCategoryIdByName(categoryName.getText().toString().trim()) == 0)
                    		{
                    			String randomColor = mDbHelper.getNewCategoryColor();
	                    		mDbHelper.createCategory(categoryName.getText().toString().trim(), "",
	                    				randomColor, categoryType.getSelectedItem().toString(), 0);
                    		}
                    	}                	
                    	// loadCategorySpinner replaces catArray, so the index lookup has to come
                    	// after the reload.
                    	loadCategorySpinner();
                    	long categoryId = mDbHelper.getCategoryIdByName(categoryName.getText().toString().trim());
                    	mCategory.setSelection(Common.getArrayItemIndex(catArray, mDbHelper.getCategoryById(categoryId)));
                    }
                });
                
                // Both cancel and back return the spinner to the entry for mOldCategoryId, so the
                // new-category entry does not stay selected.
                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int whichButton) 
                    {
                        // Canceled.
                    	mCategory.setSelection(Common.getArrayItemIndex(catArray, mDbHelper.getCategoryFullNameById(mOldCategoryId)));                            	
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() 
                {
                        public void onCancel(DialogInterface arg0) 
                        {
                        	mCategory.setSelection(Common.getArrayItemIndex(catArray, mDbHelper.getCategoryFullNameById(mOldCategoryId)));                            	
                        }
                });
                dialog = builder.create();
                break;

        	case CATEGORY_NAME_ERROR_DIALOG_ID:
                builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.error_with_exclamation));
                builder.setIcon(R.drawable.ic_info);
                builder.setMessage(getString(R.string.category_name_cannot_be_blank));
                builder.setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int whichButton) 
                    {
                    	// Retry calls showDialog without removing the dialog first, so Android
                    	// shows the already built dialog with what was typed.
                    	showDialog(NEW_CATEGORY_DIALOG_ID);
                    }
                });
                dialog = builder.create();
                break;

        	case CALCULATOR_DIALOG_ID:
            	inflater = (LayoutInflater) getLayoutInflater();
                LinearLayout calcLayout = (LinearLayout) inflater.inflate(R.layout.calculator, (LinearLayout) findViewById(R.id.layout_root));
                // The display is seeded from the amount field with commas turned into dots, so
                // Double.valueOf can read it. That text also becomes the running result.
                mCalcDisplay = new EditText(this);
                mCalcDisplay.setFocusable(false);
                mCalcDisplay.setTextSize(36);
                mCalcDisplay.setText(mAmountText.getText().toString().trim().replace(",", "."));
                mCalcDisplay.setGravity(Gravity.RIGHT);
                builder = new AlertDialog.Builder(this);
                builder.setCustomTitle(mCalcDisplay);
                builder.setView(calcLayout);
                mTempResult = mCalcDisplay.getText().toString();		
                mLastInput = "";
        		mLastOp = "";
        		mMemory = "0";

        		Button mrButton = (Button) calcLayout.findViewById(R.id.btn_mr);
                mrButton.setOnClickListener(new View.OnClickListener() 
                {
					public void onClick(View v) 
					{
						// The recalled value becomes the operand being typed, so later digits
						// append to it.
						mLastInput = mMemory;
						mCalcDisplay.setText(mMemory);
					}        	
                });
        	
                Button mplusButton = (Button) calcLayout.findViewById(R.id.btn_mplus);
                mplusButton.setOnClickListener(new View.OnClickListener() 
                {
					public void onClick(View v) 
					{
						// M+ replaces the memory with the displayed text; it does not add to it.
						mMemory = mCalcDisplay.getText().toString().trim();
					}        	
                });        	

                Button equalButton = (Button) calcLayout.findViewById(R.id.btn_equal);
                equalButton.setOnClickListener(new View.OnClickListener() 
                {
					public void onClick(View v) 
					{
						// Equals does nothing without a pending operator. With no new operand it
						// reuses the running result, so 4 x = gives 16.00.
						if (mLastOp.equals(""))
							return;
						if (mLastInput.equals(""))
							mLastInput = mTempResult;
						handleEqual();   
					}
                });
                
                Button plusButton = (Button) calcLayout.findViewById(R.id.btn_plus);
                plusButton.setOnClickListener(new View.OnClickListener() 
                {
					public void onClick(View v) 
					{
						// With both an operator and a new operand pending, the pending step is
						// evaluated first, so 2 + 3 + shows 5.00 before storing the new +.
						// Otherwise the displayed text becomes the running result. The same rule
						// holds for all four operator buttons.
						if (!mLastInput.equals("") && !mLastOp.equals(""))
							handleEqual(); 
						else
						{
							mTempResult = mCalcDisplay.getText().toString().trim();
							mLastInput = "";
						}
						mLastOp = "+";
					}
                });
                
                Button minusButton = (Button) calcLayout.findViewById(R.id.btn_minus);
                minusButton.setOnClickListener(new View.OnClickListener() 
                {
					public void onClick(View v) 
					{
						if (!mLastInput.equals("") && !mLastOp.equals("")) 
							handleEqual(); 
						else
						{
							mTempResult = mCalcDisplay.getText().toString().trim();
							mLastInput = "";
						}
						mLastOp = "-";
					}
                });        	
        		
                Button multiplyButton = (Button) calcLayout.findViewById(R.id.btn_multiply);
                multiplyButton.setOnClickListener(new View.OnClickListener() 
                {
					public void onClick(View v) 
					{
						if (!mLastInput.equals("") && !mLastOp.equals("")) 
							handleEqual(); 
						else
						{
							mTempResult = mCalcDisplay.getText().toString().trim();
							mLastInput = "";
						}
						mLastOp = "x";
					}
                });
                
                Button divideButton = (Button) calcLayout.findViewById(R.id.btn_divide);
                divideButton.setOnClickListener(new View.OnClickListener() 
                {
					public void onClick(View v) 
					{
						if (!mLastInput.equals("") && !mLastOp.equals("")) 
							handleEqual(); 
						else
						{
							mTempResult = mCalcDisplay.getText().toString().trim();
							mLastInput = "";
						}
						mLastOp = "/";
					}
                });
                
                Button dotButton = (Button) calcLayout.findViewById(R.id.btn_dot);
                dotButton.setOnClickListener(new View.OnClickListener() 
                {
					public void onClick(View v) 
					{
						// A point is added only once. An empty operand becomes "0.", and "12"
						// becomes "12.".
						if (!mLastInput.contains(".")) mLastInput = (mLastInput.equals("") ? "0" : mLastInput) + ".";
						mCalcDisplay.setText(mLastInput);
					}
                });
        		
                Button oneButton = (Button) calcLayout.findViewById(R.id.btn_1);
                oneButton.setOnClickListener(new View.OnClickListener() 
                {
					public void onClick(View v) 
					{
						handleNumber("1");
					}        	
                });        	

                Button twoButton = (Button) calcLayout.findViewById(R.id.btn_2);
                twoButton.setOnClickListener(new View.OnClickListener() 
                {
					public void onClick(View v) 
					{
						handleNumber("2");
					}        	
                });        	

                Button threeButton = (Button) calcLayout.findViewById(R.id.btn_3);
                threeButton.setOnClickListener(new View.OnClickListener() 
                {
					public void onClick(View v) 
					{
						handleNumber("3");
					}        	
                });        	

                Button fourButton = (Button) calcLayout.findViewById(R.id.btn_4);
                fourButton.setOnClickListener(new View.OnClickListener() 
                {
					public void onClick(View v) 
					{
						handleNumber("4");
					}        	
                });        	

                Button fiveButton = (Button) calcLayout.findViewById(R.id.btn_5);
                fiveButton.setOnClickListener(new View.OnClickListener() 
                {
					public void onClick(View v) 
					{
						handleNumber("5");
					}  		        	
                });        	
                Button sixButton = (Button) calcLayout.findViewById(R.id.btn_6);
                sixButton.setOnClickListener(new View.OnClickListener() 
                {
					public void onClick(View v) 
					{
						handleNumber("6");
					}        	
                });        	

                Button sevenButton = (Button) calcLayout.findViewById(R.id.btn_7);
                sevenButton.setOnClickListener(new View.OnClickListener() 
                {
					public void onClick(View v) 
					{
						handleNumber("7");
					}
                });        	
                
                Button eightButton = (Button) calcLayout.findViewById(R.id.btn_8);
                eightButton.setOnClickListener(new View.OnClickListener() 
                {
					public void onClick(View v) 
					{
						handleNumber("8");
					}        	
                });        	

                Button nineButton = (Button) calcLayout.findViewById(R.id.btn_9);
                nineButton.setOnClickListener(new View.OnClickListener() 
                {
					public void onClick(View v) 
					{
						handleNumber("9");
					}        	
                });        	


                Button zeroButton = (Button) calcLayout.findViewById(R.id.btn_0);
                zeroButton.setOnClickListener(new View.OnClickListener() 
                {
					public void onClick(View v) 
					{
						handleNumber("0");
					}        	
                });        	
                
                Button percentButton = (Button) calcLayout.findViewById(R.id.btn_percent);
                percentButton.setOnClickListener(new View.OnClickListener() 
                {
					public void onClick(View v) 
					{
						handlePercent();
					}        	
                });        	
                
                Button resetButton = (Button) calcLayout.findViewById(R.id.btn_clearall);
                resetButton.setOnClickListener(new View.OnClickListener() 
                {
					public void onClick(View v) 
					{
						// Clear all sets both the operand and the running result to "0" and drops
						// the pending operator; the memory is kept.
						mLastInput = mTempResult = "0";
						mLastOp = "";
						mCalcDisplay.setText(mLastInput);
					}        	
                });        	
                
                builder.setPositiveButton(getString(R.string.done), new DialogInterface.OnClickListener() 
            	{
                    public void onClick(DialogInterface dialog, int whichButton) 
                    {
                    	// Copying the result into the amount field fires its watcher, which
                    	// rejects a negative or empty value and restores the previous amount.
                    	mAmountText.setText(mCalcDisplay.getText());
                    }
                });
                
                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int whichButton) 
                    {
                        // Canceled.
                    }
                });                
                dialog = builder.create();
                break;

            default:
            	dialog = null;
                break;
        }
        
        return dialog;
    }  
    
	/**
	 * Returns false for empty text, for a value below zero once commas become dots, and when
	 * parseCurrency throws NumberFormatException. Zero is accepted. Example: "-3,5" becomes "-3.5"
	 * and fails.
	 */
	private boolean isValidAmount()
	{
		String amt = mAmountText.getText().toString().trim();
		if (amt.equals(""))
		{
			return false;
		}
		else
		{
			try
			{
				if (Common.parseCurrency(amt.replace(",", ".")) < 0)
				{
					return false;
				}
			}
			catch (NumberFormatException e)
			{
				return false;
			}
		}
		return true;
	}
	
	private boolean isValidForm()
	{
		boolean valid = true;
        mMode.equals("Normal");
		return valid;
	}
        
    /**
     * Replaces this screen with TranEdit for the same account and passes the mode.
     */
    protected void restart()
    {
        Intent i = new Intent(this, TranEdit.class);
        i.putExtra(Common.getIntentName("SplitEdit","mode"), mMode);
        i.putExtra(Common.getIntentName("SplitEdit","account_id"), mAccountId);
        startActivity(i);
        finish();
    }
        
    protected void showCreatedMsg()
    {
		Messages.showCreatedMsg(this, getString(R.string.split_category));								
    }
        
    protected void showUpdatedMsg()
    {
		Messages.showUpdatedMsg(this, getString(R.string.split_category));								
    }
        
    protected void showDeletedMsg()
    {
		Messages.showDeletedMsg(this, getString(R.string.split_category));								
    }

    /**
     * Rebinds the spinner to the list that includes the new-category entry. No selection is
     * restored here, so the caller must select one.
     */
    protected void loadCategorySpinner()
    {
        mCategory = (Spinner)findViewById(R.id.category);
        catArray = mDbHelper.getCategorySpinnerListWithNew();
        ArrayAdapter<String> arrAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, catArray);
        arrAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCategory.setAdapter(arrAdapter);
    }
        
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
    	super.onActivityResult(requestCode, resultCode, intent);
       
    	// When a chained instance returns OK, this one also returns OK and finishes. The chain of
    	// split screens therefore closes back to the first caller. Any other result leaves this
    	// screen open.
    	switch (requestCode) 
    	{
    		case ACTIVITY_NEW_SPLIT:
    			if (resultCode == RESULT_OK) 
    			{    				
    				setResult(RESULT_OK);
    				finish();
    			}
    			break;
    	}
 	}
	/**
	 * Computes result op operand, with an empty string counting as 0. Subtraction and division put
	 * the running result first. Examples: "12" - "3" gives "9.00", and "%" with 200 and 15 gives
	 * "30.00". An unknown operator leaves the running result unchanged.
	 */
	public String calculate(String lastOp, String lastInput, String tempResult)
	{
		double result = 0; 
		double tmpResult;
		double lstInput;
		if(tempResult.equals("")) tmpResult = 0.00;
			else tmpResult = Double.valueOf(tempResult);
		if (lastInput.equals("")) lstInput = 0.00;
			else lstInput = Double.valueOf(lastInput);
		result = tmpResult;
        // Locale.US fixes a dot as the separator, so Double.valueOf can read the text back on the
        // next step.
        DecimalFormat numFormat = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
        numFormat.applyPattern("0.00");
        if(lastOp.equals("+")) result = lstInput + tmpResult;    
        else if (lastOp.equals("-")) result = tmpResult - lstInput;
        if(lastOp.equals("x")) result = tmpResult * lstInput;    
        else if (lastOp.equals("/")) result = tmpResult / lstInput;
        else if (lastOp.equals("%")) result = tmpResult * lstInput * 0.01;
        else if (lastOp.equals("")) result = tmpResult;
        // The result is always formatted with two decimals, with a dot as the decimal separator.
        return numFormat.format(result);
	}
	public void handleEqual()
	{
		// The result becomes both the running result and the display. The operator and operand are
		// cleared, so the next digits start a new operand.
		mTempResult = calculate(mLastOp, mLastInput, mTempResult);
		mLastOp = "";
		mLastInput = "";  
		mCalcDisplay.setText(String.valueOf(mTempResult));
	}
	public void handlePercent()
	{
		// Percent ignores any pending operator. Example: a running result of 200 with operand 15
		// gives 30.00; with no operand it gives 0.00.
		mTempResult = calculate("%", mLastInput, mTempResult);
		mLastOp = "";
		mLastInput = "";        	
		mCalcDisplay.setText(String.valueOf(mTempResult));
	}
	public void handleNumber(String num)
	{
		// A lone "0" is replaced, so "0" then "7" gives "7", while "0." then "5" gives "0.5".
		if(mLastInput.equals("0"))
			mLastInput = num;
		else                       
			mLastInput = mLastInput + num;  
		mCalcDisplay.setText(mLastInput);
	}
	 /**
	  * Appends the on-screen entry to the accumulated lists exactly as saveState does, adjusts the
	  * remainder and starts a new instance for the next category.
	  */
	 public void anotherCategory()
	 {
	    	String category = mCategory.getSelectedItem().toString();
	    	long catId = mDbHelper.getCategoryIdByName(category);
	    	if (mCategoryId == null) mCategoryId = "";
	    	if (mCategoryId.equals(""))
	    		mCategoryId = String.valueOf(catId);
	    	else
	    		mCategoryId = mCategoryId + "," + String.valueOf(catId);
	    	
	    	if (mAmount == null) mAmount = "";
	    	if (mAmount.equals(""))
	    		mAmount = mAmountText.getText().toString().trim();
	    	else
	    		mAmount = mAmount + ";" + mAmountText.getText().toString().trim();
	    	
	    	if (mTransactionType == null) mTransactionType = "";
	    	if (mTransactionType.equals(""))
	    	{
	    		if (category.equals(getString(R.string.transfer_inward)) || category.equals(getString(R.string.transfer_outward)))
	    			mTransactionType = mTransferAccount.getSelectedItem().toString();
	    		else
	    			mTransactionType = mTranType.getSelectedItem().toString();
	    	}
	    	else
	    	{
	    		if (category.equals(getString(R.string.transfer_inward)) || category.equals(getString(R.string.transfer_outward)))
	    			mTransactionType = mTransactionType + "," + mTransferAccount.getSelectedItem().toString();
	    		else
	    			mTransactionType = mTransactionType + "," + mTranType.getSelectedItem().toString();
	    	}  	
            
            mRemarks = mRemarks + mRemarksText.getText().toString().trim() + "<;> ";
            
            // A withdrawal adds its amount to the remainder and any other type subtracts it,
            // whatever the total's sign. Example: a remainder of -50 with a 20 withdrawal becomes
            // -30, so the next screen preselects the second type and shows 30.00.
            if (mTotalAmount < 0)
            {
            	if (mTranType.getSelectedItem().toString().equals(getString(R.string.withdrawal)))
            		mRemainder += Common.parseCurrency(mAmountText.getText().toString().trim());
            	else
            		mRemainder -= Common.parseCurrency(mAmountText.getText().toString().trim());
            }
            else
            {
            	if (mTranType.getSelectedItem().toString().equals(getString(R.string.withdrawal)))
            		mRemainder += Common.parseCurrency(mAmountText.getText().toString().trim());
            	else
            		mRemainder -= Common.parseCurrency(mAmountText.getText().toString().trim());
            }
            
            // Every value goes under the same keys onCreate reads. The screen is started for
            // result so that its final OK can unwind this instance too.
            Intent i = new Intent(this, SplitEdit.class);
            i.putExtra(Common.getIntentName("SplitEdit","account_id"), mAccountId);
            i.putExtra(Common.getIntentName("SplitEdit","split_id"), mSplitId);
            i.putExtra(Common.getIntentName("SplitEdit","payee"), mPayee);
            i.putExtra(Common.getIntentName("SplitEdit","amount"), mAmount);
            i.putExtra(Common.getIntentName("SplitEdit","status"), mStatus);
            i.putExtra(Common.getIntentName("SplitEdit","tran_type"), mTransactionType);
            i.putExtra(Common.getIntentName("SplitEdit","tran_date"), mTranDate);
            i.putExtra(Common.getIntentName("SplitEdit","next_date"), mNextDate);
            i.putExtra(Common.getIntentName("SplitEdit","photo_id"), mPhotoId);
            i.putExtra(Common.getIntentName("SplitEdit","remarks"), mRemarks);
            i.putExtra(Common.getIntentName("SplitEdit","repeat"), mRepeat);
            i.putExtra(Common.getIntentName("SplitEdit","repeat_param"), mRepeatParam);
            i.putExtra(Common.getIntentName("SplitEdit","category_id"), mCategoryId);
            i.putExtra(Common.getIntentName("SplitEdit","remainder"), mRemainder);
            i.putExtra(Common.getIntentName("SplitEdit","total_amount"), mTotalAmount);
            startActivityForResult(i, ACTIVITY_NEW_SPLIT);
	 }
     protected void populateFields()
     {    	
        // Only used when editing. The stored category is found by its full name and left
        // unselected when the lookup returns -1. A negative amount selects the second type and
        // shows its absolute value, so -25 shows as 25.00.
        if(mTranId != 0)
        {
        	// Update
        	Tran objTran = mDbHelper.fetchTranObj(mTranId);
        	long categoryId = objTran.getCategoryId();
        	int catPosition = Common.getArrayItemIndex(catArray, mDbHelper.getCategoryFullNameById(categoryId));
            if (catPosition != -1)
            	mCategory.setSelection(catPosition, true);

            double amount = objTran.getAmount();
        	DecimalFormat numFormat = new DecimalFormat();
        	numFormat.applyPattern("0.00");
        	if (amount < 0)
        	{
        		mTranType.setSelection(1);
        		mAmountText.setText(numFormat.format(-1 * amount));
        	}
        	else
        	{
            	mTranType.setSelection(0);
                mAmountText.setText(numFormat.format(amount));
        	}
             
        	mRemarksText.setText(objTran.getRemarks());            

            if (mAccountsArray == null) 
        		mAccountsArray = mDbHelper.getOtherAccountNameListByCurrency(mAccountId, mAccountCurrency.getCurrencyCode());
            // The counterparty account is looked up by name in the transfer list and selected only
            // when found.
            int acctPosition = Common.getArrayItemIndex(mAccountsArray, mDbHelper.getAccountNameById(objTran.getTransferAccountId()));
            if (acctPosition != -1)
            	mTransferAccount.setSelection(acctPosition, true);
            
            mTransferAccount.setEnabled(false);
            // The transfer account is always disabled when editing. For a transfer row the
            // category is also locked and save is hidden, so only delete remains, and only when it
            // is visible.
            if (isTransferCategory())
            {
            	mTransferAccount.setEnabled(false);
            	mCategory.setEnabled(false);
            	mSaveButton.setVisibility(Button.GONE);
            }
        }
    }
     
 	/**
 	 * Compares the selected display text with the two transfer labels.
 	 */
 	public boolean isTransferCategory()
 	{
 		return mCategory.getSelectedItem().toString().equals(getString(R.string.transfer_inward)) ||
 				mCategory.getSelectedItem().toString().equals(getString(R.string.transfer_outward));
 	}
}
