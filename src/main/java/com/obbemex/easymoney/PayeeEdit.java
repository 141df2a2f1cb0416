/*
 * Creates a new payee or edits an existing one, storing the name, category and amount through
 * PayeeMgr. onCreate reads the row id and category id, fills the category spinner and attaches a
 * watcher to the amount field that puts back the previous text after any invalid edit. It then
 * wires the Save and Cancel buttons and calls populateFields, which loads the stored row when the
 * id is not 0. Save runs isValidForm, which requires a name that no other payee uses. It then
 * calls saveState to create or update the row and finishes with RESULT_OK.
 */
package com.obbemex.easymoney;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DecimalFormat;

/**
 * Editor for one payee: name, category and amount. A row id of 0 means a new payee; any other
 * id edits that row.
 */
public class PayeeEdit extends MyActivity {

	private EditText mPayeeText;
	private EditText mAmountText;
	/**
	 * Row being edited, with 0 meaning a new payee; saveState and checkUniqueField both branch on
	 * it.
	 */
	private Long mRowId;
	/**
	 * Category to preselect in the spinner, with 0 meaning none was supplied.
	 */
	private Long mCategoryId; 
	private PayeeMgr mPayeeMgr;
	private Spinner mCategory;
	private TextView mHeading1Text;
	/**
	 * Spinner entries; category ids are matched against it by full name and mapped back by name in
	 * saveState.
	 */
	private String[] catArray; 
    /**
     * Trimmed amount text captured just before each edit, so afterTextChanged can put it back if
     * the edit is invalid.
     */
    private String inputBuffer;
	
	static final int AMOUNT_ERROR_DIALOG_ID = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// row id from saved state, else from intent extras
		mRowId = (savedInstanceState == null) ? null : savedInstanceState.getLong(Common.getIntentName("PayeeEdit", "_id"));
		// Bundle.getLong returns a primitive, so once a saved state exists this is never null and
		// the extras are not read; a missing key yields 0.
		if (mRowId == null) {
			Bundle extras = getIntent().getExtras();
			mRowId = extras != null ? extras.getLong(Common.getIntentName("PayeeEdit", "_id"))
					: 0;
		}				
		// category id from saved state, else from intent extras
		mCategoryId = (savedInstanceState == null) ? null : savedInstanceState.getLong(Common.getIntentName("PayeeEdit", "category_id"));
		if (mCategoryId == null) {
			Bundle extras = getIntent().getExtras();
			mCategoryId = extras != null ? extras.getLong(Common.getIntentName("PayeeEdit", "category_id"))
					: 0;
		}				
		mPayeeMgr = new PayeeMgr(this);
		mPayeeMgr.open(); 
		
		setContentView(R.layout.payee_edit);
		mHeading1Text = (TextView) findViewById (R.id.heading1);
		mPayeeText = (EditText) findViewById(R.id.payee);
		mAmountText = (EditText) findViewById(R.id.amount);
		//set default value if amount text box is empty
		DecimalFormat df = new DecimalFormat();
		// With pattern "0.00", 0 shows as two decimals; the separator follows the locale, which is
		// why isValidAmount turns commas into dots.
		df.applyPattern("0.00");
		mAmountText.setText(df.format(0));
		//assign filter
		mAmountText.addTextChangedListener(new TextWatcher() {        
			public void afterTextChanged(Editable s) {
				
				// Example: clearing "0.00" leaves "", which isValidAmount rejects, so "0.00" is
				// put back, the error dialog opens and the text is selected for retyping; the
				// restored text is valid, so re-entering the watcher stops there.
				if (!isValidAmount()) {
					mAmountText.setText(inputBuffer);
					showDialog(AMOUNT_ERROR_DIALOG_ID);
					mAmountText.selectAll();
				}
			}     
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	            inputBuffer = s.toString().trim(); 
			}     
			public void onTextChanged(CharSequence s, int start, int before, int count){}}); 		
 		
		mCategory = (Spinner) findViewById(R.id.category); 

		//clear current selection
		mCategory.setSelected(false);		
		//Get category list		
		catArray = mPayeeMgr.getCategorySpinnerListWithNewAndSplit(); 
		ArrayAdapter<String> adapter = 
				new ArrayAdapter<String>(this,
						android.R.layout.simple_spinner_item, catArray);		
		//add layout/style for spinners when drop down appears
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mCategory.setAdapter(adapter);  
		
		//set current selection from list of categories
		if (mCategoryId.longValue() != 0) {
			mCategory.setSelection(Common.getArrayItemIndex(catArray, 
					mPayeeMgr.getCategoryFullNameById(mCategoryId.longValue())));
		}
		else
		{   
			// With no category id, the selection is counted back five entries from the end of the
			// list, so it depends on how getCategorySpinnerListWithNewAndSplit builds and orders
			// that list.
			mCategory.setSelection(catArray.length - 5);
		}		
		
		Button confirmButton = (Button) findViewById(R.id.save);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) { 
				// Only the name is checked here, since the amount watcher already blocks empty or
				// negative amounts while typing.
				if (isValidForm()) {
					saveState();
					setResult(RESULT_OK); 
					finish();
				}			
			}
		});		
		Button cancelButton = (Button) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		// The same 0 test picks the heading and button label here and the create or update call in
		// saveState.
		if(mRowId == 0) {
			mHeading1Text.setText(getString(R.string.new_payee));			
		} else {
			mHeading1Text.setText(getString(R.string.edit_payee));
			confirmButton.setText(getString(R.string.update));
		}		
		populateFields();
	}
	 
	/**
	 * Runs after onCreate's default selection, so for an existing payee the stored category
	 * replaces it when its name is in the list.
	 */
	private void populateFields() {
		if (mRowId != 0) {
			Cursor payee = mPayeeMgr.fetchPayee(mRowId);
			long category_id = payee.getLong(payee.getColumnIndex("category_id"));
			
			// set spinner to current value
			int pos = Common.getArrayItemIndex(catArray, 
					mPayeeMgr.getCategoryFullNameById(category_id));
			if (pos != -1) {
				mCategory.setSelection(pos, true);				
			}	
			
			double last_amount = payee.getDouble(payee.getColumnIndex("amount"));	

			DecimalFormat df = new DecimalFormat();
			df.applyPattern("0.00");
						
			// The amount is shown as a positive value; for example, a stored -12.5 appears as
			// "12.50".
			if (last_amount < 0) {
				last_amount = -1 * last_amount;
				mAmountText.setText(df.format(last_amount));
			} else {
				mAmountText.setText(df.format(last_amount));
			}		
			
			mPayeeText.setText(payee.getString(
					payee.getColumnIndexOrThrow("name")));	
			payee.close();
		}
	}
	
	private void saveState() {
		String payee = mPayeeText.getText().toString().trim();
		// The typed amount is stored as parsed, so a payee saved from this form never gets a
		// negative amount.
		double last_amount = Common.parseCurrency(mAmountText.getText().toString().trim());
		String category = mCategory.getSelectedItem().toString();	
		// The category is resolved back to an id by the selected display name, so it relies on
		// names in catArray matching PayeeMgr's lookup.
		long category_id = mPayeeMgr.getCategoryIdByName(category);

		if (mRowId == 0) {
			// new
			mPayeeMgr.createPayee(payee, category_id, last_amount);
		} else {
			// edit
			mPayeeMgr.updatePayee(mRowId, payee, category_id, last_amount);
		}
	}

	/**
	 * showDialog builds each dialog once per id and reuses it, so the content here must not depend
	 * on changing state.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog alert;
		switch (id) {
		case AMOUNT_ERROR_DIALOG_ID: 
			builder.setTitle(getString(R.string.error_with_exclamation));
			builder.setIcon(R.drawable.ic_info); 
			builder.setMessage(getString(R.string.amount_must_be_greater_than_or_equal_to_0));			
			builder.setPositiveButton(getString(R.string.retry), 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {		
							mAmountText.requestFocus();
						}});			
			alert = builder.create();
			break;
		default:
			alert = null;
			break;
		}
		return alert;
	} 
	
	/**
	 * A name passes if no payee has it (lookup gives 0) or the match is this same row. For
	 * example, editing row 7 named "Rent" passes when the lookup returns 7, but fails when it
	 * returns 3; that case shows a dialog and refocuses the field.
	 */
	public boolean checkUniqueField(Context con, EditText txtField, String property_name) {
		boolean result = true;
		long rowId = mRowId;	

		String fieldValue = txtField.getText().toString().trim();		
		long itemId = mPayeeMgr.getPayeeIdByName(fieldValue);
		
		if((0 != itemId) && (itemId != rowId)) { 
			// Value exists in record not in the same record.
			result = false;
			Dialog dialog = DialogMgr.UniqueFieldDialog(con, txtField, property_name);		 
			dialog.show();
			txtField.requestFocus();
		}
		return result;
	}
	
	private boolean isValidName() {
		// && short-circuits, so the uniqueness lookup only runs once the required check has
		// passed.
		return ValidateMgr.checkRequiredField(this, this.mPayeeText, getString(R.string.payee)) &&
				checkUniqueField(this, this.mPayeeText, getString(R.string.payee));
	}   
	 
	private boolean isValidForm() {
		return isValidName();
	}	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the row id is saved, under the key onCreate reads first, so a recreated editor
		// stays in create or edit mode.
		outState.putLong(Common.getIntentName("PayeeEdit", "_id"), mRowId);
	}
	
	/**
	 * Puts an empty first entry before the list from PayeeMgr; for example, ["A","B"] becomes
	 * ["","A","B"].
	 */
	protected String[] getParentCategorySpinnerList() {
		String[] cat = mPayeeMgr.getParentCategorySpinnerList(mRowId);
		String[] catArray = new String[cat.length + 1];
		catArray[0] = "";
		for(int i = 1; i < catArray.length; i++) {
			catArray[i] = cat[i-1];
		}
		return catArray;
	}
   
    private boolean isValidAmount() {
    	boolean isValid = true;
    	String amount = mAmountText.getText().toString().trim();
		if(amount.equals("")) {
			// empty amount is invalid
			isValid = false;
		} else {
			try {
				// Commas become dots before parsing; for example, "3,50" is parsed as "3.50". The
				// amount is valid unless it is negative, and a NumberFormatException counts as
				// invalid.
				isValid = !(Common.parseCurrency(amount.replace(",", ".")) < 0);		
			} catch (NumberFormatException e) {
				return false;
			}
		}    	
    	return isValid;
    }  
}
