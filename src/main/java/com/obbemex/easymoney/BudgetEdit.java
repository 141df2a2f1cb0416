/*
 * Lets the user create or edit one budget: an account or a per-currency "all accounts" entry, a
 * category or the "all categories" entry, and a monthly amount. onCreate fills both spinners from
 * DbAdapter, takes the row id from saved state or the launching intent (0 means new), and loads an
 * existing row through populateFields. Saving checks for a duplicate account, category and
 * currency combination, validates the amount, then creates or updates the row and finishes. The
 * database helper is closed at the end of onCreate and in onPause, and reopened in onResume.
 */
package com.obbemex.easymoney;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.ParseException;

public class BudgetEdit extends MyActivity {
    /**
     * Dialog ids passed to showDialog and built by id in onCreateDialog.
     */
    static final int ICON_DIALOG_ID = 0;
    static final int DELETE_DIALOG_ID = 1;
    static final int MONTHLY_BUDGET_ERROR_DIALOG_ID = 3;
    static final int DUPLICATE_BUDGET_ERROR_DIALOG_ID = 4;
    
    private DbAdapter mDbHelper;
    /**
     * Id of the budget row being edited. It is 0 for a new budget and is replaced by the inserted
     * id after a successful create.
     */
    private Long mRowId;
    private Spinner mAccount; 
    private Spinner mCategory; 
    private EditText mMonthlyBudgetText;

    private String[] mAccountSpinnerList;
    private String[] mCatSpinnerList;
    private TextView mHeading1Text;
    
    /**
     * Trimmed field text captured just before each edit. afterTextChanged puts it back when the
     * edited text fails validation.
     */
    private String inputBuffer;
    
    /**
     * Options menu ids; both items are added only when an existing row is being edited.
     */
    private static final int VIEW_TRANSACTIONS_ID = Menu.FIRST;
    private static final int DELETE_ID = Menu.FIRST + 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDbHelper = new DbAdapter(this);
        mDbHelper.open();
        
        setContentView(R.layout.budget_edit);
        
        
        mHeading1Text = (TextView) findViewById(R.id.acct_edit_heading1);
        
        
        mAccount = (Spinner) findViewById(R.id.account);
        mAccount.setSelected(false);
        mAccountSpinnerList = getAccountsSpinnerList();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
            android.R.layout.simple_spinner_item, mAccountSpinnerList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mAccount.setAdapter(adapter);
        mAccount.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            }

            public void onNothingSelected(AdapterView<?> arg0) { /* do nothing */ }
        });
        
        mCategory = (Spinner) findViewById(R.id.category);
        mCategory.setSelected(false);
        
        mCatSpinnerList = getCategorySpinnerList();
        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this,
            android.R.layout.simple_spinner_item, mCatSpinnerList);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCategory.setAdapter(adapter2);
        mCategory.setSelection(0);
        mCategory.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            }

            public void onNothingSelected(AdapterView<?> arg0) { /* do nothing */ }
        });
        mMonthlyBudgetText = (EditText) findViewById(R.id.monthly_budget);
        
        // The field starts at 0 formatted with two decimals. That value passes validation, and
        // populateFields overwrites it for an existing row.
        DecimalFormat numFormat = new DecimalFormat();
        numFormat.applyPattern("0.00");
        String val = numFormat.format(0);
        mMonthlyBudgetText.setText(val);
        mMonthlyBudgetText.addTextChangedListener (new TextWatcher () {
            // Restoring the old text fires this watcher again. The restored text had already
            // passed validation, so that second pass does nothing. Because an empty amount is
            // rejected, clearing the field completely is undone as well.
            public void afterTextChanged(Editable s) {
                boolean flag = isValidMonthlyBudget();
                if (!flag) {
                	mMonthlyBudgetText.setText(inputBuffer);
                	showDialog(MONTHLY_BUDGET_ERROR_DIALOG_ID);
                	mMonthlyBudgetText.selectAll();
                }
            }
            public void beforeTextChanged (CharSequence s, int start, 
                        int count, int after) 
            {
                String str = s.toString().trim();
                inputBuffer = str;
            }
        
            public void onTextChanged (CharSequence s, int start, int before, int count) 
            {}
        });

        // Bundle.getLong returns 0 for a missing key, so a restored bundle always yields a
        // non-null id. The intent is read only when there is no saved state.
        mRowId = (savedInstanceState == null) ? null :
            (Long) savedInstanceState.getLong(Common.getIntentName("BudgetEdit", BaseColumns._ID));
        if (mRowId == null) {
            Bundle extras = getIntent().getExtras();            
            mRowId = extras != null ? extras.getLong(Common.getIntentName("BudgetEdit", BaseColumns._ID)) 
                                    : (long) 0;
        }

        // Id 0 marks a new budget throughout: the heading, populateFields, the options menu and
        // saveState's create-or-update branch all depend on it.
        if (mRowId == 0)
        	mHeading1Text.setText(getString(R.string.new_budget));
        else
        	mHeading1Text.setText(getString(R.string.edit_budget));

        populateFields();

        Button confirmButton = (Button) findViewById(R.id.save);
        confirmButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                saveState();
            }

        });
        
        Button cancelButton = (Button) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	setResult(RESULT_CANCELED);
            	finish();
            }
        });
        
        // The helper is reopened in onResume, which the lifecycle runs after onCreate, so the
        // click and dialog handlers find it open.
        mDbHelper.close();
        
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case VIEW_TRANSACTIONS_ID:
            	// Loads the current row as a Budget object and starts the screen that
            	// BudgetList.budgetTransactions builds for it.
            	startActivity(BudgetList.budgetTransactions(this, mDbHelper.fetchBudgetObj(mRowId)));
                break;
            case DELETE_ID:
            	showDialog(DELETE_DIALOG_ID);
                break;
            default:
                return super.onMenuItemSelected(featureId, item);
        }
        
        return true;
    }
    
    
    private void populateFields() {
        // A new budget keeps the defaults set in onCreate.
        if (mRowId != 0) {
            Cursor budget = mDbHelper.fetchBudget(mRowId);
            DecimalFormat numFormat = new DecimalFormat();
            numFormat.applyPattern("0.00");
            
            long accountId  = budget.getLong(budget.getColumnIndex(Budget.KEY_ACCOUNT_ID));
            String currency = budget.getString(budget.getColumnIndex(Budget.KEY_CURRENCY));
            if (accountId == 0) {
            	// Account id 0 means all accounts of one currency. The spinner entry is found by a
            	// label built as the "all" string, the currency, then the "accounts" string,
            	// separated by spaces.
            	mAccount.setSelection(Common.getArrayItemIndex(mAccountSpinnerList, getString(R.string.all) + " " + currency + " " + getString(R.string.accounts)));
            } else {
            	// For a specific account, the spinner entry is found by the cursor's account_name
            	// column.
            	String account = budget.getString(budget.getColumnIndex("account_name"));	
            	mAccount.setSelection(Common.getArrayItemIndex(mAccountSpinnerList, account));
            }
            
            long categoryId = budget.getLong(budget.getColumnIndex(Budget.KEY_CATEGORY_ID));
            // Category id 0 is the "all categories" entry that getCategorySpinnerList puts at
            // index 0.
            if (categoryId == 0) {
            	mCategory.setSelection(0);
            } else {
            	String category = mDbHelper.getCategoryFullNameById(categoryId);	
            	mCategory.setSelection(Common.getArrayItemIndex(mCatSpinnerList, category));
            }

            double monthlyBudget = budget.getDouble(budget.
            			getColumnIndexOrThrow(Budget.KEY_AMOUNT));
            mMonthlyBudgetText.setText(numFormat.format(monthlyBudget));
            budget.close();
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Viewing transactions and deleting both need a stored row, so a new budget gets no menu
        // items.
        if (mRowId != 0) {
	        MenuItem item = menu.add(0, VIEW_TRANSACTIONS_ID, 0, getString(R.string.view_transactions));
	        item.setIcon(R.drawable.ic_view_transactions);
	        MenuItem deleteItem = menu.add(0, DELETE_ID, 1, getString(R.string.delete_budget));
	        deleteItem.setIcon(R.drawable.ic_delete_account);
        }
        return true;
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	// Builds the dialog for each known id; any other id returns null.
    	AlertDialog dialog = null;

    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch(id) {

            case MONTHLY_BUDGET_ERROR_DIALOG_ID: {
	        	builder.setTitle(getString(R.string.error_with_exclamation));
	        	builder.setIcon(R.drawable.ic_info);
			    builder.setMessage(getString(R.string.monthly_budget_amount_error));
			    builder.setPositiveButton(getString(R.string.retry),
					    new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int whichButton) {
					            mMonthlyBudgetText.requestFocus();
					        }
			    });
			    dialog = builder.create();
		        break;
        	}
	        case DELETE_DIALOG_ID: {
	        	builder.setTitle(getString(R.string.delete));
	        	builder.setIcon(R.drawable.ic_info);
			    builder.setMessage(getString(R.string.delete_budget_warning));
			    builder.setPositiveButton(getString(R.string.yes),
			    		new DialogInterface.OnClickListener() {
			    		    public void onClick(DialogInterface dialog, int whichButton) {
				    	        // If deleteBudget returns false, the dialog just closes and the
				    	        // screen stays open.
				    	        if (mDbHelper.deleteBudget(mRowId)) {
			        	        	showDeletedMsg();
			 			            finish();
			 			        }
			    		   }
			    });
			    builder.setNegativeButton(getString(R.string.no),
				    new DialogInterface.OnClickListener() {
				    	public void onClick(DialogInterface dialog, int whichButton) {
				    	}
				    });      
		        dialog = builder.create();
		        break;
	        }
	        case DUPLICATE_BUDGET_ERROR_DIALOG_ID: {
	        	builder.setTitle(getString(R.string.error_with_exclamation));
	        	builder.setIcon(R.drawable.ic_info);
			    builder.setMessage(getString(R.string.duplicate_budget_error));
			    builder.setPositiveButton(getString(R.string.retry),
					    new DialogInterface.OnClickListener() {
					        // The empty handler only lets the button dismiss the dialog, so the
					        // user can change the selection.
					        public void onClick(DialogInterface dialog, int whichButton) {
					        }
			    });
			    dialog = builder.create();
		        break;
	        }
	        default:
	            dialog = null;
        }
        
        return dialog;
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The id is read back in onCreate before the intent is checked, so a recreated screen
        // keeps editing the same row.
        outState.putLong(Common.getIntentName("BudgetEdit", BaseColumns._ID), mRowId);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume, so the helper is open only while the screen is in the foreground.
        mDbHelper.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mDbHelper.open();
    }

    private void saveState() {
    	long accountId = 0;
    	long categoryId = 0;
    	double monthlyBudget;
    	String currency = "";
    	
        // The first entries of the account spinner are the per-currency "all accounts" items
        String[] currencies = mDbHelper.getAccountCurrencyList();
        // Example: with currencies {A, B}, positions 0 and 1 pick all accounts in A or B; they set
        // only currency and leave accountId at 0. From position 2 onward the entry is a named
        // account: its id is looked up by its label and currency stays empty.
        if (mAccount.getSelectedItemPosition() >= currencies.length) {
			accountId = mDbHelper.getAccountIdByName(mAccount.getSelectedItem().toString());
		} else {
			currency = currencies[mAccount.getSelectedItemPosition()];
		}
        
        // Position 0 is "all categories" and keeps id 0. Any other entry is resolved to an id by
        // its label.
        if (!(mCategory.getSelectedItemPosition()==0)) {
        	categoryId = mDbHelper.getCategoryIdByName(mCategory.getSelectedItem().toString());
        }
        // An empty field counts as 0 here, but isValidForm below rejects it before anything is
        // written.
        if (!mMonthlyBudgetText.getText().toString().trim().equals("")) {
        	monthlyBudget = Common.parseCurrency(mMonthlyBudgetText.getText().toString().trim());	
        } else {
        	monthlyBudget = 0d;
        }
        // Looks for a budget with the same account, category and currency. A match with another
        // row aborts with the duplicate dialog; when creating, mRowId is 0, so any match counts. A
        // match with the row being edited is allowed.
        Cursor bc = mDbHelper.fetchBudget( accountId, categoryId, currency);
        if (bc != null) {
        	if (bc.getCount() > 0) {
        		bc.moveToFirst();
        		long rId = bc.getLong( bc.getColumnIndex(Budget.KEY_ID));
        		if (rId != mRowId) {
        	    	showDialog( DUPLICATE_BUDGET_ERROR_DIALOG_ID);
        	    	bc.close();
        			return;
        		}
        	} 
        	bc.close();
        }

        // The duplicate check runs first, so a duplicate is reported even when the amount is also
        // invalid.
        if (isValidForm()) {
	        if (mRowId == 0) {
	            long id = mDbHelper.createBudget(accountId, categoryId, monthlyBudget, currency);
	            // A positive id means the insert succeeded. Either way the screen finishes with
	            // RESULT_OK.
	            if (id > 0) {
	                mRowId = id;
	            }
	        } else {
	        	mDbHelper.updateBudget(mRowId, accountId, categoryId, monthlyBudget, currency);
	        }

        	this.setResult(RESULT_OK);
        	finish();
        }
    }
    
    private boolean isValidForm() {
    	if (!isValidMonthlyBudget()) {
            showDialog(MONTHLY_BUDGET_ERROR_DIALOG_ID);
            mMonthlyBudgetText.selectAll();
            return false;
        }

        return true;
    }

    /**
     * Treats the field as unique when no account has that name (the lookup returns 0) or when the
     * id found equals mRowId. Otherwise it shows the unique-field dialog and returns focus to the
     * field.
     */
    public boolean checkUniqueField(Context context, EditText field, String fieldName) {
        String account = field.getText().toString().trim();
        long id = mDbHelper.getAccountIdByName(account);
        if ((id == 0) || (id == mRowId))
        	return true;
        else {
        	Dialog dialog = DialogMgr.UniqueFieldDialog(context, field, fieldName);
        	dialog.show();
        	field.requestFocus();
        	return false;
        }
    }
    
    /**
     * Rejects empty text, unparsable text and negative values. DecimalFormat.parse reads a leading
     * number and ignores anything after it, so "12x" passes as 12, while "x12" fails.
     */
    private boolean isValidMonthlyBudget() {
        String limit = mMonthlyBudgetText.getText().toString().trim();
        if (limit.equals(""))
        	return false;
        
        try {
            DecimalFormat numFormat = new DecimalFormat();
            numFormat.applyPattern("0.00");
            Number valueAmount = numFormat.parse(limit);
            if (valueAmount.doubleValue() < 0)
                return false;
        } catch (ParseException e) {
	        return false;
        }

        return true;
    }
    
    protected String[] getAccountsSpinnerList() {
    	return mDbHelper.getAccountsSpinnerList();
    }

    /**
     * Shows the shared deleted message with the localized budget label.
     */
    protected void showDeletedMsg() {
        Messages.showDeletedMsg(this, getString(R.string.budget));

    }

    protected String[] getCategorySpinnerList() {
	    String catArray[] = mDbHelper.getCategorySpinnerList();
	    // The array is one slot larger so every category shifts up by one. Example: 3 categories
	    // become 4 entries, with the originals at indices 1 to 3, which is why saveState maps
	    // position 0 to id 0.
	    String catArray2[] = new String[catArray.length+1];
	    
	    // Special first entry for an overall budget, stored with category id 0
	    catArray2[0] = getString(R.string.all_categories);
	    for (int r = 1; r < catArray2.length; r++) {
	    	catArray2[r] = catArray[r-1];
	    }
    	return catArray2;
    }
    
}
