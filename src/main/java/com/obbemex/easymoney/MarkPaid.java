/*
 * Records a bill reminder as paid or received. It takes the reminder id and account id from saved
 * state or the launching intent, then fills in the amount and today's date. The paid button passes
 * account, date and signed amount to BillReminderMgr.markBillPaid and finishes with RESULT_OK. The
 * sign of the stored bill amount sets the direction: a negative amount is shown as a positive
 * number under the payment-account label and is negated again when saved. The manager is opened in
 * onCreate, onResume and markPaid, and closed at the end of onCreate and in onPause.
 */
package com.obbemex.easymoney;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.Calendar;

public class MarkPaid extends MyActivity {

	private String						IntentName;
	private BillReminderMgr				mBillMgr;
	private EditText					mAmountText;
	private EditText					mDateDisplay;
	private Spinner						mAccount;	
	private TextView					mAccountLabel;
	private TextView					mAmountLabel;
	private String[]					mAccountSpinnerList;

	private int 						mYear;
	private int 						mMonth;
	private int 						mDay;

	private Long 						mReminderId = null;
	private Long						mAccountId = null;
	private LinearLayout     			mAccountPanel;
	private String						mCurrencyCode;
	/**
	 * Bill amount as stored, sign included; markPaid uses the sign to restore a direction the
	 * amount field never shows.
	 */
	private Double						mAmount;
	/**
	 * Amount text just before the latest edit, captured in beforeTextChanged so afterTextChanged
	 * can restore it when the new text fails isValidAmount.
	 */
	private String						inputBuffer;
	
	static final int  DATE_DIALOG_ID = 0;
	static final int AMOUNT_ERROR_DIALOG_ID = 1;
	
	 @Override
	protected void onCreate(Bundle savedInstanceState) {

		 // Opened before anything else because the account list and the bill amount below are read
		 // through the manager.
		 mBillMgr = new BillReminderMgr(this);
	     mBillMgr.open();

	     // Prefix for every extra and saved-state key, combined via Common.getIntentName.
	     IntentName = "MarkPaid";
		 super.onCreate(savedInstanceState);
	     setContentView(R.layout.mark_paid_dialog);
	     
	     // With a saved state its value is used even when the key is absent, since getLong then
	     // yields 0. Intent extras are read only without saved state, and with no extras the id is
	     // 0.
	     mReminderId = (savedInstanceState != null) ? (Long) savedInstanceState.getLong(Common.getIntentName(IntentName, "reminder_id")) : null;
	     if (mReminderId == null) {
			    	 Bundle extras = getIntent().getExtras();      
			    	 mReminderId = extras != null ? extras.getLong(Common.getIntentName(IntentName, "reminder_id")) : 0;
			     }

	     mAccountId = (savedInstanceState != null) ? (Long) savedInstanceState.getLong(Common.getIntentName(IntentName, "account_id")) : null;
	     if (mAccountId == null) {
			    	 Bundle extras = getIntent().getExtras();      
			    	 mAccountId = extras != null ? extras.getLong(Common.getIntentName(IntentName, "account_id")) : 0;
			     }
	
	     mAccount=(Spinner) findViewById(R.id.account);
	     mAccount.setSelected(false);
	     
	    // Populate list of existing accounts
	    mAccountSpinnerList = mBillMgr.getAccountNameListByCurrency(Common.billsReminderCurrency.getCurrencyCode());	             
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mAccountSpinnerList);
	    adapter.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
	    mAccount.setAdapter(adapter);

	    mAccount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
		
	    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {}
	    
	    public void onNothingSelected(AdapterView<?> parent) {}

	    });	
	    
	    mAccountPanel = (LinearLayout) findViewById(R.id.account_panel);
	    // With no matching accounts the panel is hidden and the spinner has no selection, so
	    // markPaid records account id 0.
	    if (mAccountSpinnerList.length == 0) mAccountPanel.setVisibility(View.GONE);

	    mAccountLabel = (TextView) findViewById(R.id.account_label);
	    mAmountLabel = (TextView) findViewById(R.id.amount_label);
	    mAmountLabel.setText(getString(R.string.amount)  + " (" + Common.BILLS_REMINDER_CURRENCY + ")");
	    
	    mAmountText = (EditText) findViewById(R.id.amount);
	    DecimalFormat df = new DecimalFormat();
	    df.applyPattern("0.00");
	    
	    // The field shows only the magnitude: a stored -25.5 appears as 25.50 with the
	    // payment-account label, while 25.5 appears as 25.50 with the receiving-account label.
	    mAmount = mBillMgr.getBillAmount(mReminderId);
	    double displayAmount = mAmount;
	    if (displayAmount < 0) {
	        displayAmount *= -1;
	        mAccountLabel.setText(getString(R.string.payment_account));
	    } else mAccountLabel.setText(getString(R.string.receiving_account));
	    
	    mAmountText.setText(df.format(displayAmount));
	    
	    mAmountText.addTextChangedListener(new TextWatcher() {

	         public void afterTextChanged(Editable s) {
	        	 // Restoring inputBuffer fires this watcher again with the pre-edit text. Deleting
	        	 // all text also counts as invalid, so the field cannot be left empty; the text is
	        	 // selected so the next keystroke replaces it.
	        	 if (!isValidAmount()) {  
	        		 mAmountText.setText(inputBuffer);
		             showDialog(AMOUNT_ERROR_DIALOG_ID);
		             mAmountText.selectAll();
	        	 }
	        }

	         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	             inputBuffer = s.toString();
	         }

	         public void onTextChanged(CharSequence s, int start, int before, int count) {}

	     });  

	    mDateDisplay = (EditText) findViewById(R.id.payment_date);
        // The dropdown background and hidden cursor make the text field act as a picker button
        // rather than a typing target.
        mDateDisplay.setBackgroundDrawable(getResources().getDrawable(android.R.drawable.btn_dropdown));
        mDateDisplay.setCursorVisible(false);
        mDateDisplay.setOnClickListener(new View.OnClickListener() {      
            public void onClick(View v) {
            	// recreate the dialog so it picks up the displayed date
        		removeDialog(DATE_DIALOG_ID);
        		// showDialog caches dialogs by id, so removeDialog is needed for onCreateDialog to
        		// run again and read the current text.
        		showDialog(DATE_DIALOG_ID);
            }
        });  
        
        mDateDisplay.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
            	// recreate the dialog so it picks up the displayed date
        		removeDialog(DATE_DIALOG_ID);
        		showDialog(DATE_DIALOG_ID);
                // Returning false lets the touch continue to the view's default handling.
                return false;
            }
        });
             
		// get the current date
        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
	
        // display the current date
	    updateDateDisplay();
	     
        // Paid commits through markPaid; cancel finishes with RESULT_CANCELED and writes nothing.
        Button searchButton = (Button) findViewById(R.id.paid);
        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	markPaid();
            }

        });

        Button cancelButton = (Button) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	setResult(RESULT_CANCELED);
                finish();
            }

        });
        
	    // Closed here, but onResume reopens it before the user can press paid.
	    mBillMgr.close();
	 }
    
	 private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
	        // Stores the picked date and rewrites the field, which is where both the next picker
	        // and markPaid read the date from.
	        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
	            mYear = year;
	            mMonth = monthOfYear;
	            mDay = dayOfMonth;
	            updateDateDisplay();
	        }
	    }; 
	 
	    @Override
	    protected Dialog onCreateDialog(int id) {
	    	Dialog dialog = null;
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);;
            Calendar c = Calendar.getInstance();
	    	 switch (id) {
	        	case DATE_DIALOG_ID:
	        		// The date is parsed back from the displayed text, so the picker opens on
	        		// whatever the field currently shows.
	        		c.setTimeInMillis(Local.getDateFromString(mDateDisplay.getText().toString().trim()));
		            mDay = c.get(Calendar.DAY_OF_MONTH);
		            mMonth = c.get(Calendar.MONTH);
		            mYear = c.get(Calendar.YEAR);
	                dialog = new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
	                break;

	            case AMOUNT_ERROR_DIALOG_ID:
	           	 builder.setTitle(getString(R.string.error_with_exclamation));
	           	 builder.setIcon(R.drawable.ic_info); 
	           	 builder.setMessage(getString(R.string.amount_must_be_greater_than_or_equal_to_0));
	           	 builder.setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
	                 public void onClick(DialogInterface dialog, int whichButton) {
	              	         // Retry only returns focus to the amount field; the rejected edit was
	              	         // already rolled back by the watcher.
	              	         mAmountText.requestFocus();
	                 }});
	           dialog = builder.create();
	           break;
	            	default:
	                dialog = null;
	                break;
	        }
	        
	        return dialog;
	    }
    
	 // Mark bill paid or received
	 protected void markPaid() {

		mBillMgr.open();
	        	   
		// No selection maps to account id 0; otherwise the selected name is resolved back to its
		// id.
		if (mAccount.getSelectedItem() == null) {
	        	mAccountId = (long) 0;
	            }
	        else {
	        	mAccountId = mBillMgr.getAccountIdByName(mAccount.getSelectedItem().toString());
	            }
	        long paymentDate = Local.getDateFromString(mDateDisplay.getText().toString().trim());
	        // The field holds a non-negative magnitude, so the stored sign is reapplied: with
	        // mAmount -40 and field text 35.00, the bill is marked with -35.
	        double confirmedAmount = Common.parseCurrency(mAmountText.getText().toString().trim());
	        if (mAmount < 0) confirmedAmount *= -1;
	        mBillMgr.markBillPaid(mReminderId, paymentDate, mAccountId, confirmedAmount);
		    setResult(RESULT_OK);
		    finish();	
		}

	    
	  private void updateDateDisplay() {
	    	// The text is later parsed by Local.getDateFromString in onCreateDialog and markPaid,
	    	// so the two Local methods must agree on format.
	    	String strDate = Local.getDateString(mDay, mMonth, mYear);
	    	mDateDisplay.setText(strDate);
	    }
	    
	    private boolean isValidAmount() {
	        // Empty text, text that makes Common.parseCurrency throw NumberFormatException, and
	        // negative values are invalid; zero is accepted.
	        boolean valid = true;
	        String text = mAmountText.getText().toString().trim();
	        if (text.equals(""))
	            valid = false;
	        else {
	            try {
	                if (Common.parseCurrency(text) < 0)
	                    valid = false;
	            } catch (NumberFormatException nfe) {
	                valid = false;
	            }
	        }
	        return valid;
	    }
	    
	    @Override
	    protected void onSaveInstanceState(Bundle outState) {
	        super.onSaveInstanceState(outState);
	        // Written under the same prefixed keys that onCreate reads back.
	        outState.putLong(Common.getIntentName(IntentName, "reminder_id"), mReminderId);
	        outState.putLong(Common.getIntentName(IntentName, "account_id"), mAccountId);
	        }

	    @Override
	    protected void onPause() {
	        super.onPause();
	        // Paired with the open in onResume so the manager is released while the screen is not
	        // in front.
	        mBillMgr.close();      
	        }

	    @Override
	    protected void onResume() {
	        super.onResume();
	        mBillMgr.open();
	        }

}
