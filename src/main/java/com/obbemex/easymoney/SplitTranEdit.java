/*
 * Shows the splits of one split transaction as a list, under a header with payee, date, status and
 * the net total of the non-void splits. Each onResume runs main, which reloads the master
 * transaction by mSplitTranId, and then fillData binds the split cursor and wires the buttons.
 * Tapping a row, or Edit in its context menu, opens SplitEdit for that split. The add button opens
 * SplitEdit prefilled from the master, and the edit button opens TranEdit for the master.
 * mSplitTranId is the shared state: a delete or a split edit can hand back a different id, and the
 * next main call then uses it.
 */
package com.obbemex.easymoney;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class SplitTranEdit extends Report{
	
	protected ListView mList;
	protected Tran mTran;
	protected long moveTranId;
	protected double mStartBalance;
	protected double mCurrentBalance;
	protected double mEndBalance;
	protected double mEndBalancePosted;
	protected double mInitialBalance;
	protected double mTotal;
	
	protected TextView mReportingPeriod;
	protected TextView mNumRecords;
	protected String mAccountName;
	protected String mPayee;
	protected String mCategoryName="";
	protected Drawable mNoteIcon;
	protected Drawable mRepeatIcon;
	protected Drawable mClearedIcon;
	protected Drawable mReconciledIcon;
	protected Drawable mPhotoIcon;
	/**
	 * Id of the master transaction whose splits are listed; it comes from saved state or the
	 * launch extras, and is replaced when a delete or split edit returns a different nonzero id.
	 */
	protected Long mSplitTranId;
	
	/**
	 * Request codes for startActivityForResult; only the split-edit and transaction-edit codes
	 * have a branch in onActivityResult.
	 */
	protected static final int ACTIVITY_CREATE=0;
	protected static final int ACTIVITY_EDIT_SPLIT=1;
	protected static final int ACTIVITY_EDIT_TRANSACTION=2;
	protected static final int INSERT_ID = Menu.FIRST;
    protected static final int DELETE_ID = Menu.FIRST + 1;
    protected static final int EDIT_ID = Menu.FIRST + 9;
    
    /**
     * Dialog ids; onCreateDialog builds only DELETE_DIALOG_ID itself and passes every other id to
     * the parent class.
     */
    static final int PERIOD_DIALOG_ID = 0;
    static final int CHARTS_DIALOG_ID = 1;
    static final int MOVE_TRAN_DIALOG_ID = 2;
    static final int DELETE_DIALOG_ID = 3;
    static final int SELECT_ACCOUNT_DIALOG_ID = 4;
    static final int CLEAR_ALL_DIALOG_ID = 5;
    static final int MASS_ACTION_DIALOG_ID = 6;
    static final int UNCLEAR_ALL_DIALOG_ID = 7;
    static final int DELETE_ALL_DIALOG_ID = 8;
    static final int RECONCILE_ALL_DIALOG_ID = 9;
    static final int UNRECONCILE_ALL_DIALOG_ID = 10;
    
    protected int mPosition=0;
    protected String mMode="";
    
    /**
     * Row id of the split chosen for deletion, kept until the confirmation dialog's OK button uses
     * it.
     */
    protected long mDeleteId;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	// Every saved-state and extras key read below is built from this name through
    	// Common.getIntentName, so callers must use the same prefix.
    	IntentName="SplitTranEdit";
        super.onCreate(savedInstanceState);
        this.getWindow().setBackgroundDrawableResource(android.R.color.background_light);
        
        // Each value prefers saved instance state and falls back to the launch extras; a key
        // missing from saved state gives null, which triggers the fallback.
        mCurrencyCode = (savedInstanceState == null) ? null : savedInstanceState
                .getString(Common.getIntentName(IntentName,"currency_code"));
        if (mCurrencyCode == null) {
        	Bundle extras = getIntent().getExtras(); 
            mCurrencyCode = extras != null ? extras.getString(Common.getIntentName(IntentName,"currency_code")) : "";
        }
        
        mPayee = (savedInstanceState == null) ? null : savedInstanceState
                .getString(Common.getIntentName(IntentName,"payee"));
        if (mPayee == null) {
        	Bundle extras = getIntent().getExtras(); 
            mPayee = extras != null ? extras.getString(Common.getIntentName(IntentName,"payee")) : "";
        }
        
        // getLong returns a primitive that is boxed here, so with saved state present the result
        // is never null and the extras are not read; a missing key then yields 0.
        mSplitTranId = (savedInstanceState == null) ? null : (Long) savedInstanceState
                .getLong(Common.getIntentName(IntentName,"_id"));
        if (mSplitTranId == null) {
        	Bundle extras = getIntent().getExtras(); 
            mSplitTranId = extras != null ? extras.getLong(Common.getIntentName(IntentName,"_id")) : 0L;
        }
        
        mMode = (savedInstanceState == null) ? "" : savedInstanceState
                .getString(Common.getIntentName(IntentName,"mode"));
        if (mMode == null || mMode.equals("")) {
        	Bundle extras = getIntent().getExtras(); 
            mMode = extras != null ? extras.getString(Common.getIntentName(IntentName,"mode")) : "";
        }
        // extras.getString can still return null when the key is absent, so it is normalised to an
        // empty string.
        if(mMode==null) mMode="";
    }
    
    @Override
    protected void fillData() {
    	mCurrency = mDbHelper.fetchCurrencyObj(mCurrencyCode);
        // loadAccountInfo reads mTran, so main must fetch the master before calling fillData.
        loadAccountInfo(startDate, endDate);
        double total=0f;
        Cursor splitCursor=mDbHelper.fetchSplitTrans(mSplitTranId);
        // Sums every split except void ones; for example, splits of -20, -30 (void) and +5 give a
        // total of -15.
        if(splitCursor!=null && splitCursor.getCount()>0){
        	splitCursor.moveToFirst();
        	for(int i=0; i<splitCursor.getCount(); i++){
        		String status=splitCursor.getString(splitCursor.getColumnIndex("status"));
        		if(!status.equals(getString(R.string.transaction_status_void))) //not include if status is void
        			total+=splitCursor.getDouble(splitCursor.getColumnIndex("amount"));
        		// Advances only while not on the last row, so the getCount iterations never move
        		// past the end.
        		if(splitCursor.isLast()==false)
        			splitCursor.moveToNext();
        	}
        	// Rewinds so the adapter starts from the first split.
        	splitCursor.moveToFirst();
        }	
        mTotal=total;
        	
        // Runs after mTotal is set, because the header shows that total.
        displayAccountInfo();
        
         // Get all of the rows from the database and create the item list
        String[] from = new String[] { "category_name", "amount", "color", "status", "remarks" };
        
        // text1 and status have no case in the binder below, so the adapter's default text binding
        // fills them.
        SimpleCursorAdapter splitAdapter =
            new SimpleCursorAdapter(this, R.layout.split_list_row, splitCursor, from,
            		new int[] { R.id.text1, R.id.text2, R.id.color_strip, R.id.status, R.id.remarks } );
        setListAdapter(splitAdapter);
        
        //load note icon
        mNoteIcon = getResources().getDrawable(R.drawable.ic_small_note);
        mNoteIcon.setBounds(0, 0, mNoteIcon.getIntrinsicWidth(),mNoteIcon.getIntrinsicHeight());
        
        //load repeat icon
        mRepeatIcon = getResources().getDrawable(R.drawable.ic_small_reload);
        mRepeatIcon.setBounds(0, 0, mRepeatIcon.getIntrinsicWidth(),mRepeatIcon.getIntrinsicHeight());
        
        //load cleared icon
        mClearedIcon = getResources().getDrawable(R.drawable.ic_small_cleared);
        mClearedIcon.setBounds(0, 0, mClearedIcon.getIntrinsicWidth(),mClearedIcon.getIntrinsicHeight());
        
        //load reconciled icon
        mReconciledIcon = getResources().getDrawable(R.drawable.ic_small_reconciled);
        mReconciledIcon.setBounds(0, 0, mReconciledIcon.getIntrinsicWidth(),mReconciledIcon.getIntrinsicHeight());
        
        //load photo icon
        mPhotoIcon = getResources().getDrawable(R.drawable.ic_small_photo);
        mPhotoIcon.setBounds(0, 0, mPhotoIcon.getIntrinsicWidth(),mPhotoIcon.getIntrinsicHeight());
        
        splitAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // Returning false lets SimpleCursorAdapter bind the view itself; each handled case
                // sets true.
                boolean retval=false;
                TextView tv = (TextView) view;
                cursor.getString(cursor.getColumnIndex("category_name"));
                switch(view.getId())
                {
                case R.id.text2:
                	//check status
                	String status=cursor.getString(cursor.getColumnIndex("status"));
                	// Void splits are struck through, and the flag is cleared otherwise because
                	// row views are reused for other splits.
                	if(status.equals(getString(R.string.transaction_status_void))){
                		tv.setPaintFlags(tv.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
                	}else{
                		tv.setPaintFlags(tv.getPaintFlags()& (~Paint.STRIKE_THRU_TEXT_FLAG));
                	}
                	//check amount
                    double amount = cursor.getDouble(columnIndex);
                    if (amount < 0){ //<0
                    	// Amounts of magnitude 100000 or more use the short format; for example,
                    	// -250000 goes to formatAmountShort and -99999 to formatAmount. Negatives
                    	// are red, while zero and positives are green.
                    	if(amount<=-100000){
                    		tv.setText(mCurrency.formatAmountShort(amount));
                        	tv.setTextSize(14);
                        }else{
                    		tv.setText(mCurrency.formatAmount(amount));
                        	tv.setTextSize(14);
                        }
                        tv.setTextColor(Color.RED); //red fore color
                        retval=true;
                    } else { //0 is positive / 0
                    	if(amount>=100000){
                    		tv.setText(mCurrency.formatAmountShort(amount));
                        	tv.setTextSize(14);
                        }else{
                    		tv.setText(mCurrency.formatAmount(amount));
                        	tv.setTextSize(14);
                        }
                        tv.setTextColor(Color.parseColor("#324C00"));
                        retval=true;
                    }
                    break;
                case R.id.color_strip:
                	String category_color = cursor.getString(columnIndex);
                    // The column holds a colour without a leading '#', so one is added before the
                    // strip is built.
                    GradientDrawable d = GraphMgr.getCategoryStrip("#"+category_color);
                    tv.setBackgroundDrawable(d);
                    retval=true;
                    break;
                case R.id.remarks:
                	String remarks=cursor.getString(cursor.getColumnIndex("remarks"));
                	// Empty remarks hide the view. Remarks longer than 50 characters are cut to
                	// their first 49 plus '...', so a 60-character remark shows 49 characters and
                	// the ellipsis.
                	if(remarks.equals("")){
                		tv.setVisibility(View.GONE);
                	}else{
                		if(remarks.length()>50){
                			remarks=remarks.subSequence(0, 49)+"...";
                		}
                		tv.setText(remarks);
                		tv.setVisibility(View.VISIBLE);
                	}
                	
                	tv.setEnabled(true);
                	
                	retval=true;
                	break;
                
                }
                
                return retval;
            }
        });
        
        Button addButton = (Button) findViewById(R.id.add);
        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	createTran();
            }
        });
        
        Button editButton = (Button) findViewById(R.id.edit);
        editButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	editTransaction();
            }
        });
        // Selects the last split; mList was set in main before fillData ran.
        scrollTo(mList.getCount()-1);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, EDIT_ID, 0, getString(R.string.edit_split));
        // Delete is offered only when more than one split exists, so the last remaining split
        // cannot be removed from this menu.
        if(mList.getCount()>1)
        	menu.add(0, DELETE_ID, 1, R.string.delete_split);
        
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch(item.getItemId()) {
            case DELETE_ID:
            	// The row id is stored because the dialog's OK callback runs later and has no
            	// access to this menu item.
            	mDeleteId=info.id;
                showDialog(DELETE_DIALOG_ID); //confirm deleting because SPLIT is involved
                break;
            case EDIT_ID:
            	editSplit(info.id);
                break;
        }

        return super.onContextItemSelected(item);
    }
	
	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
        editSplit(id);
    }
	
	private void createTran(){
		createTran(mSplitTranId);
	}
	
	/**
	 * Opens SplitEdit for a new split, copying the master's split id, account, payee, status,
	 * dates, photo and repeat settings, with empty remarks and zero remainder and total.
	 * onActivityResult has no branch for ACTIVITY_CREATE; the list is rebuilt when onResume calls
	 * main.
	 */
	private void createTran(long accountId){
		Tran objTran=mDbHelper.fetchTranObj(mSplitTranId);
		Intent i = new Intent(this, SplitEdit.class);
		i.putExtra(Common.getIntentName("SplitEdit","split_id"),objTran.getSplitId());
		i.putExtra(Common.getIntentName("SplitEdit","account_id"),objTran.getAccountId());
		i.putExtra(Common.getIntentName("SplitEdit","payee"),objTran.getPayee());
		i.putExtra(Common.getIntentName("SplitEdit","status"),objTran.getStatus());
		i.putExtra(Common.getIntentName("SplitEdit","tran_date"),objTran.getTranDate());
		i.putExtra(Common.getIntentName("SplitEdit","next_date"),objTran.getNextDate());
		i.putExtra(Common.getIntentName("SplitEdit","photo_id"),objTran.getPhotoId());
		i.putExtra(Common.getIntentName("SplitEdit","remarks"),"");
    	i.putExtra(Common.getIntentName("SplitEdit","repeat"),objTran.getRepeatId());
		i.putExtra(Common.getIntentName("SplitEdit","repeat_param"),objTran.getRepeatParam());
		i.putExtra(Common.getIntentName("SplitEdit","remainder"),0);
        i.putExtra(Common.getIntentName("SplitEdit","total_amount"), 0);
        startActivityForResult(i, ACTIVITY_CREATE);
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Bundle extras;
        switch(requestCode) {
            case ACTIVITY_EDIT_SPLIT:
            	if (resultCode == RESULT_OK && (extras = intent.getExtras()) != null) {
                    // getLong gives 0 when the key is absent, and the check below ignores that
                    // value.
                    Long nextSplitId = extras.getLong("split_id");
                    if (nextSplitId != null && nextSplitId!=0 && nextSplitId!=mSplitTranId) {
                    	mSplitTranId = nextSplitId; //if there is addition after removing last split, need to keep the new split id
                    }
            	}
                break;
            case ACTIVITY_EDIT_TRANSACTION:
            	if (resultCode == RESULT_OK) {
            		//check split id
            		mDbHelper.open();
                	Tran objTran=mDbHelper.fetchTranObj(mSplitTranId);
            		if(objTran==null)
            			finish();
            		else{
                		mDbHelper.close();
            		}
            	}
                break;
        }
    }

 
    private void loadAccountInfo(long startDate, long endDate) {
    	this.mH2LeftText.setText(mPayee+" ("+Local.getDateString(mTran.getTranDate())+")");
    	this.mH1LeftText.setText(getString(R.string.split_transaction)+" ("+mTran.getStatus()+")");
	}

	private void displayAccountInfo() {
		TextView currentBalanceLabel = this.mH1RightText;
		TextView currentBalanceValue = this.mH2RightText;
		
		if(mTotal<0f){ //negative
			currentBalanceLabel.setText(getString(R.string.total_spent)+":");
			currentBalanceValue.setTextColor(Color.RED); //red fore color
            currentBalanceValue.setText(mCurrency.formatAmount(-1.0f * mTotal));
		}else if(mTotal==0f){ //zero
			currentBalanceLabel.setText(getString(R.string.total_spent)+":");
			currentBalanceValue.setTextColor(Color.RED); //red fore color
            currentBalanceValue.setText(mCurrency.formatAmount(1.0f * mTotal));
		}else{
			currentBalanceLabel.setText(getString(R.string.total_received)+":");
			currentBalanceValue.setTextColor(Color.parseColor("#99ff00"));
            currentBalanceValue.setText(mCurrency.formatAmount(1.0f * mTotal));
		}
	}
    
	@Override
    protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(this);
    
        switch(id) {
        case DELETE_DIALOG_ID:
        	builder.setTitle(getString(R.string.delete));
        	builder.setIcon(R.drawable.ic_info);
	        builder.setMessage(getString(R.string.the_transaction_will_be_deleted));
	        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	// deleteSplit returns the split id to keep using; a nonzero value that differs
	            	// from the current one replaces mSplitTranId before the reload.
	            	long nextSplitId=mDbHelper.deleteSplit(mDeleteId,mSplitTranId);
	            	
	            	//keep the split id returned after deleting
	            	if (nextSplitId != 0 && nextSplitId!=mSplitTranId) {
                    	mSplitTranId = nextSplitId;
                    }
	            	// main refetches the master and rebinds the list, so the deleted row
	            	// disappears.
	            	main(); //reload the screen
	            }
	        });
	
	        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            }
	        });
	        dialog = builder.create();
	        break;
        default:
            dialog = super.onCreateDialog(id);
        }
    
        return dialog;
    }
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the master id is saved; currency code, payee and mode are absent from the state, so
        // onCreate reads them from the launch extras again.
        outState.putLong(Common.getIntentName(IntentName,"_id"), mSplitTranId);
    }
	
	protected void showDeletedMsg(){
		Messages.showDeletedMsg(this,getString(R.string.transaction));
	}
	
	protected void showOpSuccessMsg(int numRecordsAffected){
		// For example, 3 affected records turns the placeholder [?num_records] into 3.
		Messages.showMsg(this, getString(R.string.mass_operation_successful_message)
				.replace("[?num_records]", String.valueOf(numRecordsAffected)));
	}
	
	protected void scrollTo(int pos){
		mList.setSelection(pos); 
	}
	
	//launch trans edit to edit the split master tran
	protected void editTransaction() {
        Intent i = new Intent(this, TranEdit.class);
        // The master id is passed both as the transaction to edit and as its split id.
        i.putExtra(Common.getIntentName("TranEdit","_id"), mSplitTranId);
        i.putExtra(Common.getIntentName("TranEdit","split_id"), mSplitTranId);
        startActivityForResult(i, ACTIVITY_EDIT_TRANSACTION);
    }
	
	protected void editSplit(long id) {
        Intent i = new Intent(this, SplitEdit.class);
        // tran_id is the chosen split row, and split_id ties it to the master.
        i.putExtra(Common.getIntentName("SplitEdit","tran_id"), id);
        i.putExtra(Common.getIntentName("SplitEdit","split_id"), mSplitTranId);
        startActivityForResult(i, ACTIVITY_EDIT_SPLIT);
    }
	
	/**
	 * Rebuilds the whole screen. The master must be fetched before fillData, whose header code
	 * reads mTran, and mList must be set before fillData scrolls it.
	 */
	protected void main(){
		setContentView(R.layout.split_tran_list);
		initSkin(mDbHelper,"Income",true);
		mTran = mDbHelper.fetchTranObj(mSplitTranId);
		mList = (ListView) findViewById(android.R.id.list);
		fillData();
        registerForContextMenu(getListView());
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        // Rebuilding on every resume picks up changes made in SplitEdit or TranEdit and any new
        // mSplitTranId.
        main();
	}
}
