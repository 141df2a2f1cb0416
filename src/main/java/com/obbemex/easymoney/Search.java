/*
 * Shows a transaction filter dialog and returns the chosen filters to the caller. Spinners for
 * account, category, type, status and sort are filled from the database and fixed lists, then
 * preselected from saved state or the launching intent's extras. onCreate calls populateFields
 * while the database helper is still open, then closes the helper, and onResume reopens it so
 * search() can look up ids by name. Search returns the filters as result extras with RESULT_OK,
 * and Cancel returns RESULT_CANCELED.
 */
package com.obbemex.easymoney;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

public class Search extends MyActivity {
	/**
	 * Opened in onCreate and onResume, and closed at the end of onCreate and in onPause; every
	 * lookup needs it open.
	 */
	private DbAdapter mDbHelper;

    /**
     * Id 0 means the all-accounts or all-categories choice rather than one row.
     */
    private Long mAccountId;	
    private Long mCategoryId;
    
    /**
     * Currency of the all-accounts entry. It is used to find that entry's label, and search()
     * overwrites it when a per-currency row is picked.
     */
    private String mCurrencyCode;
    private String mStatus;
    private String mSort;
    
    private Spinner mAccount;
    private Spinner mCategory;
    private Spinner mTranType;
    private EditText mKeywords;
    private Spinner mTranStatus;
    private Spinner mSortBy;
    
    /**
     * Kept so populateFields can find a label's index and search() can map positions back to
     * values.
     */
    private String[] mAccountSpinnerList;   
    private String[] mCatSpinnerList;
    private String[] mStatusSpinnerList;
    
    private String IntentName;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {    	    	
    	mDbHelper = new DbAdapter(this);
        mDbHelper.open();
        IntentName = "Search";    	
        super.onCreate(savedInstanceState);           	
        setContentView(R.layout.search_dialog);     
        
        // Restored state wins over intent extras. A conditional mixing long and null has type
        // Long, so with no saved state this stays null and falls back to the extras. With a saved
        // Bundle, getLong returns 0 for a missing key, so the extras are not read.
        mAccountId = savedInstanceState != null ? savedInstanceState.getLong(Common.getIntentName(IntentName,"account_id")) : null;
        if(mAccountId==null){
        	Bundle extras = getIntent().getExtras();
        	mAccountId = extras != null ? extras.getLong(Common.getIntentName(IntentName,"account_id")) : 0;
        }
        
        mCategoryId = savedInstanceState != null ? savedInstanceState.getLong(Common.getIntentName(IntentName, "category_id"))
        : null;
        if(mCategoryId==null){
        	Bundle extras = getIntent().getExtras();
        	mCategoryId = extras != null ? extras.getLong(Common.getIntentName(IntentName, "category_id")) : 0;
        }               
		
        // getString returns null for a missing key, so the currency falls back to the extras even
        // with a saved Bundle. It can stay null if the extras lack it.
        mCurrencyCode = savedInstanceState != null ? savedInstanceState.getString(Common.getIntentName(IntentName, "currency_code"))
        : null;
        if(mCurrencyCode==null){
        	Bundle extras = getIntent().getExtras();
        	mCurrencyCode = extras != null ? extras.getString(Common.getIntentName(IntentName, "currency_code")) : "";
        }
        
        mStatus = savedInstanceState != null ? savedInstanceState.getString(Common.getIntentName(IntentName, "status"))
        : null;
        if(mStatus==null){
        	Bundle extras = getIntent().getExtras();
        	mStatus = extras != null ? extras.getString(Common.getIntentName(IntentName, "status")) : "";
        }
        
        mSort = savedInstanceState != null ? savedInstanceState.getString(Common.getIntentName(IntentName, "sort"))
        : null;
        if(mSort==null){
        	Bundle extras = getIntent().getExtras();
        	mSort = extras != null ? extras.getString(Common.getIntentName(IntentName, "sort")) : "";
        }
        // Sort and status are forced to empty here, so populateFields can call equals on them.
        if(mSort==null){mSort="";}
        if(mStatus==null){mStatus="";}
        
        mAccount = (Spinner) findViewById(R.id.account);//spinner
        mAccount.setSelected(false);
        // search() treats the first getAccountCurrencyList().length rows as per-currency
        // all-accounts rows in that list's order, and all later rows as account names.
        mAccountSpinnerList = mDbHelper.getAccountsSpinnerList();
        ArrayAdapter<String> accountsAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, mAccountSpinnerList);
        accountsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mAccount.setAdapter(accountsAdapter);
        mAccount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
    		
    		@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {			
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {				
				
			}});   
        
		mCategory = (Spinner) findViewById(R.id.category);//spinner
		mCategory.setSelected(false);
        // Index 0 is the all-categories label prepended by getCategorySpinnerList.
        mCatSpinnerList = this.getCategorySpinnerList();
		ArrayAdapter<String> catAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, mCatSpinnerList);
        catAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCategory.setAdapter(catAdapter);   
        mCategory.setSelection(0);
        mCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
    		
    		@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {			
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {								
				
			}});
		
        mTranType = (Spinner)findViewById(R.id.tran_type);
        ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource(
                this, R.array.tran_type_filter_list, android.R.layout.simple_spinner_item);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mTranType.setAdapter(adapter1);	
        // search() reads position 0 of tran_type_filter_list as no type filter.
        mTranType.setSelection(0);	
		    
        mKeywords = (EditText)findViewById(R.id.keyword);
        
        mTranStatus = (Spinner)findViewById(R.id.status);
        
        // One slot longer than strTranStatus: index 0 holds the all-status label and index i holds
        // strTranStatus[i-1].
        mStatusSpinnerList = new String[Common.strTranStatus.length+1];
        mStatusSpinnerList[0]=this.getString(R.string.all_status);
        String[] temp = Common.strTranStatus;
        
        for(int index =1;index < mStatusSpinnerList.length;index++){
        	mStatusSpinnerList[index]=temp[index-1];		        	
        }
        ArrayAdapter<String> statusAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, mStatusSpinnerList);
        statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mTranStatus.setAdapter(statusAdapter);
        
        mSortBy = (Spinner)findViewById(R.id.sort);            
        ArrayAdapter<String> sortByAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, Common.getSortSpinnerList());
        sortByAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSortBy.setAdapter(sortByAdapter);
        
        
        
 
        Button confirmButton = (Button) findViewById(R.id.search);        
        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	search();
            }
        });

        Button cancelButton = (Button) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {            	
            	// Cancel hands back no intent, so the caller receives no filter values.
            	setResult(RESULT_CANCELED);
                finish();
            }
        });
        
        // Must run before the close below, because it looks up account and category names by id.
        populateFields();
        
        // Closing here is balanced by onResume, which runs after onCreate and reopens the helper
        // before any button press reaches search().
        mDbHelper.close();
    }

    private void populateFields() {
        
        // Id 0 selects the all-accounts row whose label joins the all text, the currency code and
        // the accounts text with single spaces.
        if(mAccountId==Long.parseLong("0")){
        	
            mAccount.setSelection(Common.getArrayItemIndex(mAccountSpinnerList, getString(R.string.all)+" "+mCurrencyCode+" "+getString(R.string.accounts)));        	
        	
        }else{
        	String name = mDbHelper.getAccountNameById(mAccountId);              
        	mAccount.setSelection(Common.getArrayItemIndex(mAccountSpinnerList, name));        	
        }
        
        if(mCategoryId.equals(Long.parseLong("0"))){
        	
            mCategory.setSelection(0);        	
        	
        }else{
        	String name = mDbHelper.getCategoryById(mCategoryId);              
        	mCategory.setSelection(Common.getArrayItemIndex(mCatSpinnerList, name));
        	
        }
        
        // An empty status leaves the status spinner at its default, and an empty sort puts the
        // sort spinner on its first entry.
        if(!mStatus.equals("")){
        	mTranStatus.setSelection(Common.getArrayItemIndex(mStatusSpinnerList, mStatus));
        }
        
        if(!mSort.equals("")){
        	mSortBy.setSelection(Common.getArrayItemIndex(Common.getSortSpinnerList(), mSort));
        }else{
        	mSortBy.setSelection(0);
        }
        
    }
    
    protected void search(){
    	
    	// Only its length and order are used, to tell per-currency rows from account rows.
    	String[] accountCurrencyList = mDbHelper.getAccountCurrencyList();
    	
		// Example with two currencies: positions 0 and 1 set account id 0 and take the currency
		// from the list. Position 2 is looked up as an account name, and the currency code keeps
		// its earlier value.
		if(mAccount.getSelectedItemPosition() >= accountCurrencyList.length){
			mAccountId = mDbHelper.getAccountIdByName(mAccount.getSelectedItem().toString());
		}else{
			mAccountId = Long.parseLong("0");	
			mCurrencyCode = accountCurrencyList[mAccount.getSelectedItemPosition()];
		}  
    	
    	mCategoryId = Long.parseLong("0");
        if(mCategory.getSelectedItemPosition() != 0){
        	mCategoryId = mDbHelper.getCategoryIdByName(mCategory.getSelectedItem().toString());
        }
        
    	
    	String tran_type = "";
        // Position 0 in each filter spinner means no filter and is sent as an empty string.
        if(mTranType.getSelectedItemPosition() != 0){
        	tran_type = mTranType.getSelectedItem().toString();
        }
        
        String status = "";
    	if(mTranStatus.getSelectedItemPosition() != 0){
    		status = mTranStatus.getSelectedItem().toString();
    	}
        
	    Intent i = new Intent();	
	    
	    // Result extras use bare key names, unlike the prefixed names read in onCreate. Sort is
	    // always the selected label text, and keywords are trimmed.
	    i.putExtra("account_id", mAccountId);
    	i.putExtra("category_id", mCategoryId);
    	i.putExtra("currency_code", mCurrencyCode);
    	i.putExtra("status", status);
    	i.putExtra("sort", mSortBy.getSelectedItem().toString());
    	i.putExtra("tran_type", tran_type);
	    i.putExtra("keywords", mKeywords.getText().toString().trim());
	    
	    i.putExtra("mode", "Search");
	    
	    setResult(RESULT_OK, i);
	    finish();    	
    	
    	
    }    
	/**
	 * Puts an all-categories label in front of the database list, so each database entry sits one
	 * position later than its index in temp.
	 */
	protected String[] getCategorySpinnerList(){
		
		String[] temp = mDbHelper.getCategorySpinnerList();
		
        String[] catSpinnerList = new String[temp.length+1];
        catSpinnerList[0]=this.getString(R.string.all_categories);
        
        for(int index =1;index < catSpinnerList.length;index++){        	
        	catSpinnerList[index]=temp[index-1];       	
        }
		return catSpinnerList;
	}

    @Override
	protected void onPause() {
		super.onPause();
		// Paired with onResume, so the helper stays closed while the activity is paused.
		mDbHelper.close();		
	}
    
    @Override
	protected void onResume() {
		super.onResume();	
		mDbHelper.open();		
    }
}
