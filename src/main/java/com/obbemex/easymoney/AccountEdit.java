/*
 * Creates or edits one account record on an Android form backed by DbAdapter. onCreate opens the
 * adapter and wires the widgets. It then takes the row id from saved state or intent extras, where
 * 0 means a new account, fills the fields through populateFields and closes the adapter again;
 * onResume and onPause reopen and close it across the lifecycle. Pressing save runs isValidForm,
 * which checks that the name is present and unique, that the start balance parses and that the
 * budget is non-negative, then calls saveState to insert or update. For an existing account the
 * options menu offers its transactions and a delete that needs confirmation in a dialog.
 */
package com.obbemex.easymoney;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.ParseException;

/**
 * A form used to input account details.
 */
public class AccountEdit extends MyActivity{
	
	/**
	 * Dialog ids passed to showDialog and resolved in onCreateDialog; ICON_DIALOG_ID gets no
	 * dialog there, since that case returns null.
	 */
	static final int ICON_DIALOG_ID = 0;
	static final int DELETE_DIALOG_ID = 1;
	static final int START_BALANCE_ERROR_DIALOG_ID = 2;
	static final int MONTHLY_BUDGET_ERROR_DIALOG_ID = 3;
	/**
	 * Menu item ids start at Menu.FIRST, and onMenuItemSelected dispatches on them.
	 */
	private static final int VIEW_TRANSACTIONS_ID = Menu.FIRST;
	private static final int DELETE_ID = Menu.FIRST + 1;
	private EditText mNameText;
    private EditText mDescriptionText;
    private EditText mStartBalanceText;
    private EditText mMonthlyBudgetText;
    private DbAdapter mDbHelper;
    private Spinner mCurrency;
    /**
     * Backs the currency spinner, so a spinner position is an index into this array; codes are
     * turned into positions with Common.getArrayItemIndex.
     */
    private String[] mCurrencyCodeList;
    private Spinner mDefaultTranStatus;
    private Spinner mExcludeFromTotal;
    /**
     * Id of the account being edited, where 0 means a new account not yet in the database.
     * saveState replaces the 0 with the id that createAccount returns.
     */
    private Long mRowId;
    /**
     * Trimmed monthly budget text from just before the latest edit, put back into the field when
     * that edit leaves an invalid value.
     */
    private String inputBuffer;
    private TextView mHeading1Text;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);       
        
        // Open root db
    	mDbHelper = new DbAdapter(this);	
    	
    	// The adapter must be open here because Currency.getCodeList and populateFields read from
    	// it.
    	mDbHelper.open();
    	
    	// Display the screen
    	setContentView(R.layout.acct_edit);
    	
    	// Assign components in the layout
    	mHeading1Text = (TextView) findViewById(R.id.acct_edit_heading1);
        mNameText = (EditText) findViewById(R.id.acct_name);
        mDescriptionText = (EditText) findViewById(R.id.acct_description);
        mStartBalanceText = (EditText) findViewById(R.id.acct_start_balance);    
        
        // Initialize balance to 0
	    DecimalFormat numFormat = new DecimalFormat();
		// The pattern always shows two decimals, so 0 becomes "0.00" and 12.5 becomes "12.50".
		numFormat.applyPattern("0.00");
	    mStartBalanceText.setText(numFormat.format(0));
        
        mCurrencyCodeList = Currency.getCodeList(mDbHelper);  
    	mCurrency = (Spinner) findViewById(R.id.currency);
    	
    	ArrayAdapter<String> codesAdapter = new ArrayAdapter<String>(this,
        android.R.layout.simple_spinner_item,
        mCurrencyCodeList);
    	
    	codesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	mCurrency.setAdapter(codesAdapter);
    	
        // Adjust selected item base on default currency
    	mCurrency.setSelection(Common.getArrayItemIndex(mCurrencyCodeList, Common.defaultCurrency.getCurrencyCode()));
    	mMonthlyBudgetText = (EditText) findViewById(R.id.acct_monthly_budget);
    	
    	// Initialize to 0;
    	numFormat.applyPattern("0.00");
	    mMonthlyBudgetText.setText(numFormat.format(0));
	    
	    // Checks the budget after every change. If the new text is blank, negative or unparsable,
	    // the text from before the change is restored, the error dialog is shown and the field is
	    // selected. For example, deleting the only digit of "5" leaves "", which is rejected, so
	    // "5" comes back.
	    mMonthlyBudgetText.addTextChangedListener(new TextWatcher()
	    {
	         public void afterTextChanged(Editable s)
	         {
	        	if(isValidMonthlyBudget() == false) 
	        	{
	        		mMonthlyBudgetText.setText(inputBuffer);
	        		showDialog(MONTHLY_BUDGET_ERROR_DIALOG_ID);   
	        		mMonthlyBudgetText.selectAll();	
	        	}
	            return;
	         }
	         public void beforeTextChanged(CharSequence s, int start,
	                 int count, int after)
	         {
	        	 // Runs before each change, so inputBuffer always holds the last text seen before
	        	 // the current edit.
	        	 inputBuffer = s.toString().trim();
	        	 return;
	         }
	         public void onTextChanged(CharSequence s, int start,
	                 int before, int count)
	         {
	             return;
	         }
	     });
        
        // Saved state takes priority over the launching intent. A missing extras bundle, or a
        // missing key, both give 0, which selects new-account mode.
        mRowId = (savedInstanceState == null) ? null :
            (Long) savedInstanceState.getLong(Common.getIntentName("AccountEdit", "_id"));
        if (mRowId == null) {
            Bundle extras = getIntent().getExtras();            
            mRowId = extras != null ? extras.getLong(Common.getIntentName("AccountEdit", "_id"))
                                    : 0;
        }
        
        // The heading tells new and existing accounts apart by the same 0 test used by
        // populateFields, the menu and saveState.
        if (mRowId == 0)
        	// Add new account
        	mHeading1Text.setText(getResources().getString(R.string.new_account));
        else
        	// Edit account
        	mHeading1Text.setText(getResources().getString(R.string.edit_account));
        
        mDefaultTranStatus = (Spinner) findViewById(R.id.tran_status);
    	
    	ArrayAdapter<String> codesAdapter1 = new ArrayAdapter<String>(this,
        android.R.layout.simple_spinner_item,
        Common.strTranStatus);
    	
    	codesAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	mDefaultTranStatus.setAdapter(codesAdapter1);
    	
        // Second status entry is the default
        mDefaultTranStatus.setSelection(1);
        
        mExcludeFromTotal = (Spinner) findViewById(R.id.exclude_from_total);
        
        ArrayAdapter<CharSequence> codesAdapter2 = ArrayAdapter.createFromResource(
        		this, R.array.yes_no, android.R.layout.simple_spinner_item);

        codesAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mExcludeFromTotal.setAdapter(codesAdapter2);
        // Position 0 of the yes_no array means excluded and position 1 means not excluded;
        // populateFields and saveState use the same mapping.
        mExcludeFromTotal.setSelection(1);
        
        // This must run after the spinner adapters are set, because it selects items in them, and
        // before the adapter is closed below.
        populateFields();
        
        Button confirmButton = (Button) findViewById(R.id.save);
        
        confirmButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) 
            {            	
            	/* Validate inputs. If there are errors, tell users to take action
                 * Otherwise, save the data to the database.
                 */
            	if (isValidForm()) {
            		saveState(); // Save changes
            		// RESULT_OK is set only after a successful save, so the caller can tell a save
            		// from a cancel.
            		setResult(RESULT_OK);
            		finish();
            	}
            }
        });
        
        Button cancelButton = (Button) findViewById(R.id.cancel);
        
        cancelButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) 
            {
            	setResult(RESULT_CANCELED);
            	finish();
            }
        });
        
        // The adapter is closed once setup ends; onResume, which follows onCreate, reopens it for
        // saving and deleting.
        mDbHelper.close();
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case VIEW_TRANSACTIONS_ID:	
            	Intent iAccountTransactions = new Intent(this, com.obbemex.easymoney.TranList.class);
            	// The current row id is passed to TranList as the account to list.
            	iAccountTransactions.putExtra(Common.getIntentName("TranList", "account_id"), mRowId);           	               		                
                startActivity(iAccountTransactions);	
                return true;
            case DELETE_ID:        
            	showDialog(DELETE_DIALOG_ID);
                return true;
        }

        return super.onMenuItemSelected(featureId, item);
    }
    
    /**
     * Does nothing for a new account. Otherwise it loads the stored Account and copies each value
     * into its widget, formatting both amounts with two decimals.
     */
    private void populateFields() {
    	
        if (mRowId != 0) {
        	
            Account objAcct = mDbHelper.fetchAccountObj(mRowId);
            mNameText.setText(objAcct.getName());
            mDescriptionText.setText(objAcct.getDescription());
            double startBalance = objAcct.getStartBalance();            
        	DecimalFormat numFormat = new DecimalFormat();
        	numFormat.applyPattern("0.00");
        	mStartBalanceText.setText(numFormat.format(startBalance));  
        	double monthlyBudget = objAcct.getMonthlyBudget();            
        	mMonthlyBudgetText.setText(numFormat.format(monthlyBudget)); 
        	// Spinners are set by finding the stored string in the same array that backs the
        	// adapter.
        	mCurrency.setSelection(Common.getArrayItemIndex(mCurrencyCodeList, objAcct.getCurrency()));
        	mDefaultTranStatus.setSelection(Common.getArrayItemIndex(Common.strTranStatus, objAcct.getDefaultTranStatus()));
        	if(objAcct.isExcludeFromTotal() == true)
        		mExcludeFromTotal.setSelection(0);
        	else
        		mExcludeFromTotal.setSelection(1);	
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        
        // The transactions and delete items are only added when an existing account is being
        // edited.
        if(mRowId != 0)
        {
        	menu.add(0, VIEW_TRANSACTIONS_ID, 0, getResources().getString(R.string.view_transactions)).setIcon(R.drawable.ic_view_transactions);
            menu.add(0, DELETE_ID, 1, getResources().getString(R.string.delete_account)).setIcon(R.drawable.ic_delete_account);
        }
        return true;
    }    
    
    @Override
	protected Dialog onCreateDialog(int id) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	AlertDialog alertDialog;

		switch(id) {
		
		 case DELETE_DIALOG_ID:

		    builder.setTitle(getResources().getString(R.string.delete_account));
		    builder.setIcon(R.drawable.ic_info);
		    builder.setMessage(getResources().getString(R.string.delete_account_warning));
		   
		    // The activity closes only if deleteAccount reports success; on failure the dialog
		    // closes and the form stays open.
		    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() 
		    {
	                public void onClick(DialogInterface dialog, int whichButton) 
	                {
	                	if(mDbHelper.deleteAccount(mRowId) == true) {
		                    showDeletedMsg();
		                    finish();
	                	}   
	                }
	        });
		    
		    builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() 
		    {
	                public void onClick(DialogInterface dialog, int whichButton) 
	                {
	                 // Do nothing when users clicked "No".
	                }
	        });
		    
	        alertDialog = builder.create();
	        return alertDialog;
		 case START_BALANCE_ERROR_DIALOG_ID:
		
			 builder.setTitle(getResources().getString(R.string.error_with_exclamation));
			 builder.setIcon(R.drawable.ic_info);
			 builder.setMessage(getResources().getString(R.string.account_start_balance_error_msg));
		     // Retry puts focus back on the field that failed, so the user can correct it straight
		     // away.
		     builder.setPositiveButton(getResources().getString(R.string.retry), new DialogInterface.OnClickListener() 
		     {
		    		public void onClick(DialogInterface dialog, int whichButton) {
		    			mStartBalanceText.requestFocus();
		            }
		     });
		    
		     alertDialog = builder.create();
		     return alertDialog; 
		     
		 case MONTHLY_BUDGET_ERROR_DIALOG_ID:
		
			 builder.setTitle(getResources().getString(R.string.error_with_exclamation));
			 builder.setIcon(R.drawable.ic_info);
			 builder.setMessage(getResources().getString(R.string.account_monthly_budget_error_msg));
		     builder.setPositiveButton(getResources().getString(R.string.retry), new DialogInterface.OnClickListener() 
		     {
		    		public void onClick(DialogInterface dialog, int whichButton) {
		    			mMonthlyBudgetText.requestFocus();
		            }
		     });
		    
		     alertDialog = builder.create();
		     return alertDialog; 
		 case ICON_DIALOG_ID:
		 default:
			 return null;
		}
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the row id across activity recreation, which the start of onCreate reads back; 0
        // is stored for an unsaved account.
        outState.putLong(Common.getIntentName("AccountEdit", "_id"), mRowId);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the open in onResume, so the adapter is open only while the screen is in the
        // foreground.
        mDbHelper.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mDbHelper.open();
    }
    
    /**
     * Blank amounts are saved as 0.00; any other text goes through Common.parseCurrency.
     */
    private void saveState() {
        String name = mNameText.getText().toString().trim();
        String desc = mDescriptionText.getText().toString().trim();
        double startBalance = 0.00;
        if (!mStartBalanceText.getText().toString().trim().equals(""))
        	startBalance = Common.parseCurrency(mStartBalanceText.getText().toString().trim());      
        double monthlyBudget = 0.00;
        if (!mMonthlyBudgetText.getText().toString().trim().equals(""))
        	monthlyBudget = Common.parseCurrency(mMonthlyBudgetText.getText().toString().trim());
        String currency = mCurrency.getSelectedItem().toString();
        String defaultTranStatus = mDefaultTranStatus.getSelectedItem().toString();
        String excludeFromTotal = mExcludeFromTotal.getSelectedItem().toString();
        
        
        Account objAcct = new Account();
      
		objAcct.setName(name);
		objAcct.setDescription(desc);
		objAcct.setStartBalance(startBalance);
		objAcct.setMonthlyBudget(monthlyBudget);
		objAcct.setCurrency(currency);
		objAcct.setDefaultTranStatus(defaultTranStatus);
		objAcct.setExcludeFromTotal(excludeFromTotal);
		
		// The boolean flag comes from the spinner position: 0 (yes) gives true, and any other
		// position gives false.
		if (mExcludeFromTotal.getSelectedItemPosition() == 0)
			objAcct.setExcludeFromTotal(true);
		else	
			objAcct.setExcludeFromTotal(false);	
    		// A new account is inserted and its returned id is kept only when positive; an
    		// existing one is updated under mRowId.
    		if (mRowId == 0) {
	            long id = mDbHelper.createAccount(objAcct);
	            if (id > 0) {
	                mRowId = id;
	            }
	        } else {
	        	objAcct.setId(mRowId);
	            mDbHelper.updateAccount(objAcct);
	        }    
    	} 
    
    	/**
    	 * Looks up an account by the trimmed text and treats a match as a conflict only when the
    	 * match is a different row. For example, editing row 5 with a name that row 5 already has
    	 * gives id 5, equal to mRowId, so the check passes; a name held by row 7 shows the dialog
    	 * and returns false. The adapter is opened first because the lookup needs it.
    	 */
    	public boolean checkUniqueField(Context context, EditText editText, String fieldname) {
    		boolean result = true;
            String text = editText.getText().toString().trim(); 
            mDbHelper.open(); 
            long id = mDbHelper.getAccountIdByName(text);
            if ((id != 0) && (id != mRowId)) {
            	result = false;
            	Dialog dialog = DialogMgr.UniqueFieldDialog(context, editText, fieldname);
            	dialog.show();            
            	editText.requestFocus();
            }
            return result;
    	}
    	
    	/**
    	 * The && short-circuits, so uniqueness is queried only when the name is present.
    	 */
    	private boolean isValidName() {
    		return (ValidateMgr.checkRequiredField(this, mNameText, "Name")
    		&& (checkUniqueField(this, mNameText, "Name")));
    	}
    	
    	/**
    	 * Blank is valid and saved as 0.00. Negative values pass, and because DecimalFormat.parse
    	 * reads a leading number, text such as "12abc" is accepted as long as it starts with
    	 * digits.
    	 */
    	private boolean isValidStartBalance() {
    		boolean result = true;
            String text = mStartBalanceText.getText().toString().trim();
            
            if (text.equals("")) {
            	// Allow this field to be blank
            	result = true;
            }
            else {
                 try {
                	 DecimalFormat numFormat = new DecimalFormat();
                     numFormat.applyPattern("0.00");
                     numFormat.parse(text);
                 } 
                 catch (ParseException e) {
                	 result = false;
                 }
            }
            return result;
    	}
    	
    	/**
    	 * Unlike the start balance, blank is invalid here and so are negative values. For example,
    	 * "" and "-5" both return false, while "0" returns true.
    	 */
    	private boolean isValidMonthlyBudget() {
    		boolean result = true;
            String text = mMonthlyBudgetText.getText().toString().trim();
            
            if (text.equals("")) {
            	// This field is required
            	result = false;
            }
            else {
                 try {
                     DecimalFormat numFormat = new DecimalFormat();
                     numFormat.applyPattern("0.00");
                     double value = numFormat.parse(text).doubleValue();
                     
                     if (value < 0)
                    	 result = false;
                     
                 } catch(ParseException ex) {
                	 result = false;
                 }
            }
            return result;
    	}
    	
    	/**
    	 * Checks run in the order name, start balance, budget, and only the first failure shows
    	 * its dialog and selects the text of its field. Name failures show their own dialogs from
    	 * the helper methods.
    	 */
    	private boolean isValidForm() {
    		if (isValidName()) {
            	if (isValidStartBalance() == false) {
            		showDialog(START_BALANCE_ERROR_DIALOG_ID);
            		mStartBalanceText.selectAll();
            		return false;
            	} else if (isValidMonthlyBudget() == false) {
                		showDialog(MONTHLY_BUDGET_ERROR_DIALOG_ID);
                		mMonthlyBudgetText.selectAll();
                		return false;
            	}
            	else
            		return true;
            }
            else
            	return false;
    	}
    	
    	/**
    	 * Shows the shared deleted notice, using the localized word for an account as the item
    	 * name.
    	 */
    	protected void showDeletedMsg() 
    	{
    		Messages.showDeletedMsg(this, getResources().getString(R.string.account));
    	}    	
}
