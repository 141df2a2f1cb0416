/*
 * Shows bill reminders from the database as a list filtered by report type (pending, overdue or
 * paid), with a header showing the matching total, and lets the user add, edit, mark as paid or
 * delete reminders. onCreate reads the category and report type from saved state or the launching
 * intent. onResume opens billMgr and calls fillData, which sets the header texts and totals, binds
 * the reminder cursor to rows through a custom ViewBinder, and rewires the buttons. The buttons
 * change mReportType and call fillData again. Menu and row actions start other activities or show
 * dialogs. billMgr is closed in onPause, so fillData and the dialog handlers depend on it being
 * open while the activity is resumed.
 */
package com.obbemex.easymoney;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.Calendar;

public class BillReminderList extends MyListActivity {

	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them to decide
	 * which message to show.
	 */
	protected static final int ACTIVITY_CREATE = 0;
	protected static final int ACTIVITY_EDIT = 1;
	protected static final int ACTIVITY_USER_SETTINGS = 2;
	protected static final int ACTIVITY_MARK_PAID = 3;
	//menu item ids
	protected static final int CREATE_ID = Menu.FIRST;
	/**
	 * Option and context menu ids, from Menu.FIRST+1 up to Menu.FIRST+9. They must stay distinct
	 * because onMenuItemSelected and onContextItemSelected switch on them.
	 */
	protected static final int DELETE_ID = Menu.FIRST+1;
	protected static final int ACCOUNTS_ID = Menu.FIRST+2;
	protected static final int PERIOD_ID = Menu.FIRST+3;
	protected static final int CHARTS_ID = Menu.FIRST+5;
	protected static final int MANAGE_CATEGORIES_ID = Menu.FIRST+4;
	protected static final int MARK_PAID_ID = Menu.FIRST+6;
	protected static final int EDIT_ID = Menu.FIRST+7;
	protected static final int USER_SETTINGS_ID = Menu.FIRST+8;
	protected static final int MANAGE_BUDGETS_ID = Menu.FIRST+9;
	
	/**
	 * Report type codes held in mReportType and passed to billMgr.fetchReminders. Comparisons use
	 * Long.equals, so arguments must be long values such as 2l; an int 2 would box to Integer and
	 * never match.
	 */
	static final long REPORT_TYPE_PENDING_ID = 0L;
	static final long REPORT_TYPE_OVERDUE_ID = 1L;
	static final long REPORT_TYPE_PAID_ID = 2L;
	
    /**
     * Zero means all categories; any other value makes loadAccountInfo look up and show that
     * category's name.
     */
    protected Long mCategoryId;
    /**
     * Boxed so onCreate can use null to mean "not restored yet" before falling back to the intent
     * extras.
     */
    protected Long mReportType;
    protected double mStartBalance;
    protected double mEndBalance;
    protected double mCurrentBalance;
    protected String mAccountName;
    protected String mCategoryName = "";
    /**
     * Opened briefly in onCreate, then opened in onResume and closed in onPause; queries run only
     * while it is open.
     */
    protected BillReminderMgr billMgr;
    protected long markPaidId;
    /**
     * Recomputed by displayAccountInfo on every fillData, so it always matches the current report
     * type.
     */
    protected double mTotal = 0;
    protected TextView mReportingPeriod;
    
	private int mYear = 0;
	private int mMonth = 0;
	private int mDay = 0;

    /**
     * Loaded in fillData and drawn by the ViewBinder as ImageSpans over the text markers; bounds
     * are set so the spans have a size to draw.
     */
    protected Drawable mPhotoIcon;
    protected Drawable mNoteIcon;
    protected Drawable mRepeatIcon;
    
	
	/**
	 * Ids for showDialog; onCreateDialog builds the delete and payment-account dialogs, and any
	 * other id goes to the superclass.
	 */
	static final int PERIOD_DIALOG_ID = 0;
	static final int CHARTS_DIALOG_ID = 1;
	static final int MARK_PAID_ACCOUNT_DIALOG_ID = 2;
	static final int MARK_PAID_DATE_DIALOG_ID = 3;
	static final int DELETE_DIALOG_ID = 4;
	
	protected String mTitle;
	
	/**
	 * Set before showDeleteDialog is shown and read by its OK listener when clicked, because a
	 * managed dialog is built once and reused for later rows.
	 */
	protected long mDeleteId;
	/**
	 * Chosen in the payment-account dialog before the date dialog is requested.
	 */
	protected long markPaidAccountId;
	protected long markPaidDate;
	/**
	 * Prefix passed to Common.getIntentName, so extras and saved-state keys use the same names.
	 */
	private String IntentName = "BillReminderList";

    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		billMgr = new BillReminderMgr(this);
		billMgr.open();
		
		mTitle = getString(R.string.bills_reminder);
		
		//category id restricts the list to a single category; 0 means all categories
		mCategoryId = (savedInstanceState != null) ? savedInstanceState.getLong(Common.getIntentName(IntentName, "category_id")) : null;
		
		if(mCategoryId == null) {
			Bundle extras = getIntent().getExtras();
			// With no extras the list covers all categories (0).
			mCategoryId = extras != null ? extras.getLong(Common.getIntentName(IntentName, "category_id")) : 0;
		}  
		
		//determines which reminders are fetched:
		//0 pending, 1 overdue, 2 paid
		mReportType = (savedInstanceState != null) ? savedInstanceState.getLong(Common.getIntentName(IntentName, "report_type")) : null;
		if(mReportType == null) {
			Bundle extras = getIntent().getExtras();
			// With no extras the pending report (0) is shown.
			mReportType = extras != null ? extras.getLong(Common.getIntentName(IntentName, "report_type")) : 0;
		}
		
		// The layout must be set before initSkin and before getListView, because ListActivity
		// needs the layout's list view.
		setContentView(R.layout.bill_reminder_list);
		initSkin(billMgr, "Budget", true);
		
		registerForContextMenu(getListView());
		 
		// Closed here because onResume reopens billMgr before fillData runs.
		billMgr.close();
		
	}
	
    /**
     * Rebuilds the whole screen for the current mReportType: header titles, totals, list rows and
     * button actions. It is called on resume and after every action that changes data or the
     * report type.
     */
    protected void fillData() {
        
    	loadAccountInfo();
    	displayAccountInfo();
    	
        //Generate the reminders list from database
    	Cursor reminderCursor = billMgr.fetchReminders(mReportType);

    	// Cursor columns paired by index with the row views in the next array. The binder also
    	// reads repeat_id, photo_id, status and payment_date, so fetchReminders must return those
    	// columns too.
    	String[] from = new String[] {
    			"title",
    			"amount",
    			"due_date",
    			"remarks",
    			"color"
    			};
    	
        // and an array of the fields we want to bind those fields to
    	int[] to = new int[] {
    			R.id.text1,
    			R.id.text2,
    			R.id.text3,
    			R.id.remarks,
    			R.id.color_strip
    			};

        SimpleCursorAdapter reminders = new SimpleCursorAdapter(
            this, R.layout.bill_reminder_row, reminderCursor, from, to);
        setListAdapter(reminders);
        
        mNoteIcon = BillReminderList.this.getResources().getDrawable(R.drawable.ic_small_note); 
        mNoteIcon.setBounds(0, 0, mNoteIcon.getIntrinsicWidth(), mNoteIcon.getIntrinsicHeight());
        mRepeatIcon = BillReminderList.this.getResources().getDrawable(R.drawable.ic_small_reload); 
        mRepeatIcon.setBounds(0, 0, mRepeatIcon.getIntrinsicWidth(), mRepeatIcon.getIntrinsicHeight());
        mPhotoIcon = BillReminderList.this.getResources().getDrawable(R.drawable.ic_small_photo); 
        mPhotoIcon.setBounds(0, 0, mPhotoIcon.getIntrinsicWidth(), mPhotoIcon.getIntrinsicHeight());
        
        // Returning true means the binder filled the view. Returning false lets
        // SimpleCursorAdapter apply its default text binding, which happens here only for a title
        // that has no markers.
        reminders.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

                boolean retval = false;
                // Every bound view is cast to TextView, including the color strip.
                TextView tv = (TextView)view;

                switch(view.getId()) {

                case R.id.text1:

                	String text_title = cursor.getString(cursor.getColumnIndex("title"));
                	String text_remarks = cursor.getString(cursor.getColumnIndex("remarks"));
                	long text_repeat_id = cursor.getLong(cursor.getColumnIndex("repeat_id"));
                	String text_photo_id = cursor.getString(cursor.getColumnIndex("photo_id"));
                	// Markers are appended in the order repeat, note, photo. Each is four
                	// characters: a space plus a three-character tag that the icon spans will
                	// cover.
                	if(text_repeat_id != 0)
                		text_title += " [r]";
                	if(!text_remarks.equals(""))
                		text_title += " [n]";
                	if(text_photo_id != null && !text_photo_id.equals(""))
                		text_title += " [p]";

                	tv.setText(text_title, TextView.BufferType.SPANNABLE);
                	Spannable str = (Spannable) tv.getText();
                	// Spans are placed from the end backwards, in reverse of the append order,
                	// stepping back 4 for each marker. For example, "Rent [r] [n]" (length 12)
                	// gets the note icon over 9..12, then the repeat icon over 5..8.
                	int i = text_title.length() - 3;
                	int n = text_title.length();
                	if(text_photo_id != null && !text_photo_id.equals("")) {
                		ImageSpan sicon = new ImageSpan(mPhotoIcon, ImageSpan.ALIGN_BASELINE);
                		str.setSpan(sicon, i, n, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                		//move to the next icon
                		i = i - 4; n = n - 4;
                		retval = true;
                	}
                	if(!text_remarks.equals("")) {
                		ImageSpan sicon = new ImageSpan(mNoteIcon, ImageSpan.ALIGN_BASELINE);
                		str.setSpan(sicon, i, n, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                		//move to the next icon
                		i = i - 4; n = n - 4;
                		retval = true;
                	}
                	if(text_repeat_id != 0) {
                		ImageSpan sicon = new ImageSpan(mRepeatIcon, ImageSpan.ALIGN_BASELINE);
                		str.setSpan(sicon, i, n, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                		retval = true;
                	}
                	break;
                	
                case R.id.text2://amount
                	// The strike-through flag is set or cleared on every bind because list rows
                	// are recycled and could keep a previous row's flag.
                	String status = cursor.getString(cursor.getColumnIndex("status"));
                	if(status.equals(Text.TRAN_STATUS_VOID))
                		tv.setPaintFlags(tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                	else
                		tv.setPaintFlags(tv.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                	
            		double amount = cursor.getDouble(columnIndex);
                	// Negative amounts are shown as their absolute value in red, and positive ones
                	// in dark green. Magnitudes of a million or more use the short format; for
                	// example, -1500000 becomes formatAmountShort(1500000) in red.
                	if(amount < 0) {
            			if (amount <= -1000000)
            				tv.setText(Common.billsReminderCurrency.formatAmountShort(-1 * amount));
            			else
            				tv.setText(Common.billsReminderCurrency.formatAmount(-1 * amount));
                		tv.setTextColor(Color.RED);
                    	retval = true;
                	}
                	else {
            			if (amount >= 1000000)
            				tv.setText(Common.billsReminderCurrency.formatAmountShort(amount));
            			else
            				tv.setText(Common.billsReminderCurrency.formatAmount(amount));
                		tv.setTextColor(Color.parseColor("#324C00"));
                    	retval = true;
                	}
                	break;

                case R.id.text3:
                	// The due date is stored as epoch milliseconds and shown as month and day.
                	tv.setText(Local.getMonthDayDateString(cursor.getLong(columnIndex)));
                	retval = true;
                	break;
                                    
                case R.id.remarks:

                	// In the paid report, the remarks line shows the payment date instead of the
                	// remarks.
                	if(mReportType.equals(2l)) {
                		long paymentDate = cursor.getLong(cursor.getColumnIndex("payment_date"));
                		tv.setText(getString(R.string.paid_on) + " " + Local.getDateString(paymentDate));
                		tv.setVisibility(View.VISIBLE);
                		tv.setEnabled(true);
                	}
                	else {
                		String remarks = cursor.getString(columnIndex);
                		if(!remarks.equals("")) {
                			// Long remarks are cut to their first 49 characters plus "..."; for
                			// example, a 60-character remark shows 52 characters.
                			if(remarks.length() > 50)
                				remarks = remarks.subSequence(0, 49) + "...";
                			tv.setText(remarks);
                			tv.setVisibility(View.VISIBLE);
                			tv.setEnabled(true);
                		}
                		else {
                			long due_date = cursor.getLong(cursor.getColumnIndex("due_date"));
                			Calendar due_date_cldr = Calendar.getInstance();
                			due_date_cldr.setTimeInMillis(due_date);
                			long now = System.currentTimeMillis();
        		            
                			// Positive means the due date is ahead. For example, 3 gives the "due
                			// in" text with 3 put in place of [?numdays], -2 gives the past-due
                			// text with 2, and 0 gives "due today".
                			long daysDiff = Common.wholeDaysBetween(now, due_date);

                			if(daysDiff == 0)
                				tv.setText(getString(R.string.due_today));
                			else if(daysDiff == 1) {
                				String due_in_x_days = getString(R.string.due_in_x_days);
                				due_in_x_days = due_in_x_days.replace("[?numdays]", String.valueOf(daysDiff));
                				tv.setText(due_in_x_days);
                			}
                			else if(daysDiff == -1) {
                				String x_days_past_due = getString(R.string.x_days_past_due);
                				x_days_past_due = x_days_past_due.replace("[?numdays]", String.valueOf(-1 * daysDiff));
                				tv.setText(x_days_past_due);
                			}
                			else if(daysDiff > 0) {
                				String due_in_x_days = getString(R.string.due_in_x_days);
                				due_in_x_days = due_in_x_days.replace("[?numdays]", String.valueOf(daysDiff));
                				tv.setText(due_in_x_days);
                			}
                			else if(daysDiff < 0) {
                				String x_days_past_due = getString(R.string.x_days_past_due);
                				x_days_past_due = x_days_past_due.replace("[?numdays]", String.valueOf(-1 * daysDiff));
                				tv.setText(x_days_past_due);
                			}
                			tv.setVisibility(View.VISIBLE);
                			tv.setEnabled(true);
                		}
                	}
                	// The remarks view counts as bound in every path, so the adapter never
                	// overwrites it.
                	retval = true;
                	break;
               	
                case R.id.color_strip:
                	String category_color = cursor.getString(columnIndex);
                 	// The color column is stored without a leading '#', which is added here before
                 	// building the strip.
                 	GradientDrawable d = GraphMgr.getCategoryStrip("#" + category_color);
                 	tv.setBackgroundDrawable(d);
                 	retval = true;
                	break;
                }
                return retval;
            }
        });
        
        // The label and target depend on the current report type, so the listener is replaced on
        // every fillData. From the paid report it returns to pending; from any other report it
        // goes to paid.
        Button paidButton = (Button) findViewById(R.id.paid_pending_button);
        if(mReportType.equals(2l)) {
        	paidButton.setText(getString(R.string.upcoming_bills));
        	paidButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    mReportType = 0l;
                    fillData();
                }
            });
        }
        else {
        	paidButton.setText(getString(R.string.paid_bills));
        	paidButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    mReportType = 2l;
                    fillData();
                }
            });
        }

        Button addButton = (Button) findViewById(R.id.add);
        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                createReminder();
            }
        });
        
        Button changeButton = (Button) findViewById(R.id.changePeriod);
        // From the pending or paid report, the button leads to overdue bills and is shown only
        // when some exist. In the overdue report, the same button returns to pending.
        if(mReportType.equals(0l) || mReportType.equals(2l)) {
        	changeButton.setText(getString(R.string.overdue_bills));
      		if(billMgr.getNumOverdueBills() > 0) {
      			changeButton.setVisibility(View.VISIBLE);
      			changeButton.setOnClickListener(new View.OnClickListener() {
      				public void onClick(View view) {
      					mReportType = 1l;
      					fillData();
      				}
      			});
      		}
      		else {
      			changeButton.setVisibility(View.GONE);
      		}
        }
        else if(mReportType.equals(1l)) {
        	changeButton.setText(getString(R.string.upcoming_bills));
        	changeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    mReportType = 0l;
                    fillData();
                }
            });
        }
                
        //Need to clear Focus of the ListView
      	ListView lv = (ListView) this.findViewById(android.R.id.list);
      	lv.clearFocus();
    }      	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// pos increments so the items keep the order they are added in, 0 to 4.
		int pos = 0;
		menu.add(0, CREATE_ID, pos++, getString(R.string.new_reminder)).setIcon(R.drawable.ic_add_bill_reminder);
		menu.add(0, ACCOUNTS_ID, pos++, R.string.menu_accounts).setIcon(R.drawable.ic_home);
		menu.add(0, MANAGE_BUDGETS_ID, pos++, getString(R.string.view_budgets)).setIcon(R.drawable.ic_calculator);
		menu.add(0, MANAGE_CATEGORIES_ID, pos++, getString(R.string.manage_categories)).setIcon(R.drawable.ic_manage_categories);
		menu.add(0, USER_SETTINGS_ID, pos++, getString(R.string.settings)).setIcon(R.drawable.ic_tools);
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
        case CREATE_ID:
        	createReminder();
            return true;
        case ACCOUNTS_ID:
        	listAccounts();
            return true;
        case PERIOD_ID:
        	showDialog(PERIOD_DIALOG_ID);
            return true;
        case MANAGE_CATEGORIES_ID:
        	manageCategories();
        	return true;
        case USER_SETTINGS_ID:
        	editUserSettings();
        	return true;
        case MANAGE_BUDGETS_ID:
        	viewBudgets();
        	return true;
        }

        // Ids not handled above go to the superclass.
        return super.onMenuItemSelected(featureId, item);
	}

	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, EDIT_ID, 0, getString(R.string.view_edit_reminder));
        // Marking as paid is offered only outside the paid report.
        if(mReportType.longValue() != REPORT_TYPE_PAID_ID)
        	menu.add(0, MARK_PAID_ID, 1, getString(R.string.mark_as_paid));
        menu.add(0, DELETE_ID, 2, getString(R.string.delete_reminder));
        
    }
    
	@Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.id is the row's _id from the cursor, which SimpleCursorAdapter requires.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
        case DELETE_ID:
        	mDeleteId = info.id;
            showDialog(DELETE_DIALOG_ID);
            return true;
        case EDIT_ID:
        	editReminder(info.id);
            return true;
        case MARK_PAID_ID:
        	markAsPaid(info.id);
            // The list is refreshed at once, and again by onResume when the MarkPaid activity
            // returns.
            fillData();
            return true;
        }
        return super.onContextItemSelected(item);
    }
           
	//launch the next activity
    private void createReminder() {
        Intent i = new Intent(this, BillReminderEdit.class);
        startActivityForResult(i, ACTIVITY_CREATE);
    }

    private void listAccounts() {
        Intent i = new Intent(this, AccountList.class);
        startActivity(i);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
    	// Tapping a row opens the same editor as the context menu's edit item.
    	editReminder(id);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	super.onActivityResult(requestCode, resultCode, intent);
    	Bundle extras = null;
		String result = null;
		switch(requestCode) {
		
		case ACTIVITY_CREATE:
	        if (resultCode == Activity.RESULT_OK)
	        	Messages.showCreatedMsg(this, getString(R.string.reminder));
	        break;
		
		case ACTIVITY_EDIT:
	        if (resultCode == Activity.RESULT_OK) {
	        	extras = intent.getExtras(); 
	        	// The editor reports "Updated" or "Deleted" in the "result" extra; any other value
	        	// shows no message.
	        	result = extras.getString("result");
	        	if(result.equals("Updated"))
	        		Messages.showUpdatedMsg(this, getString(R.string.reminder));
	        	if(result.equals("Deleted"))
	        		Messages.showDeletedMsg(this, getString(R.string.reminder));
	        }
	        break;
	        
		case ACTIVITY_USER_SETTINGS:
	        break;
		}
        

    }

    private void loadAccountInfo() {
        
    	// The title follows the report type. A value outside 0 to 2 leaves the previous mTitle in
    	// place.
    	if(mReportType.equals(REPORT_TYPE_PENDING_ID)) {
    		mTitle = getString(R.string.upcoming_bills);
    	}
    	else if(mReportType.equals(REPORT_TYPE_OVERDUE_ID)) {
    		mTitle = getString(R.string.overdue_bills);
    	}
    	else if(mReportType.equals(REPORT_TYPE_PAID_ID)) {
    		mTitle = getString(R.string.paid_bills);
    	}
    	   	
    	// For all categories, the report title goes in the second header line under the app title;
    	// for a single category, the report title moves up and the category name takes the second
    	// line.
    	if(mCategoryId == 0) {
    		mH2LeftText.setText(mTitle);
    		mH1LeftText.setText(getString(R.string.bills_reminder));
    	}
    	else {
        	mCategoryName = billMgr.getCategoryById(mCategoryId);
    		mH1LeftText.setText(mTitle);
    		mH2LeftText.setText(mCategoryName);
    	}
    }
    
    private void displayAccountInfo() {	 	
    	
    	TextView currentBalanceLabel = mH1RightText;
    	TextView currentBalanceValue = mH2RightText;
    	TextView dividerRight = mDividerRightText;
    	
    	//not visible in Reminder List
    	mSummaryTopText.setVisibility(View.GONE);
    	mSummaryBottom.setVisibility(View.GONE);
    	mSummaryBottomText.setVisibility(View.GONE);
    	
        //display balance
    	double totalOverdue = billMgr.getTotalOverdue();
    	double totalPending = billMgr.getTotalPending();
    	double totalPaid = billMgr.getTotalPaid();
    	if(mReportType.equals(REPORT_TYPE_OVERDUE_ID)) {
    		mTotal = totalOverdue;
    		currentBalanceLabel.setText(getString(R.string.total_past_due) + " (" + Common.billsReminderCurrency.getCurrencyCode() + ")" + ":");
    		dividerRight.setText(getString(R.string.amount_past_due));
    	}
    	else if(mReportType.equals(REPORT_TYPE_PENDING_ID)) {
    		dividerRight.setText(getString(R.string.amount));
    		mTotal = totalPending + totalOverdue;
    		currentBalanceLabel.setText(getString(R.string.total_payable) + " (" + Common.billsReminderCurrency.getCurrencyCode() + ")" + ":");
    		//there are over due bills
    		if(totalOverdue < 0) {
    			//1 electricity bills totalling $100.00 are already past due
    			mSummaryBottomText.setText("+" + billMgr.getNumOverdueBills() + " " +
    					getString(R.string.bills_totalling) + " " + 
    					Common.billsReminderCurrency.formatAmount(-1 * totalOverdue) + 
    					" " + getString(R.string.already_past_due));
    			mSummaryBottom.setVisibility(View.VISIBLE);
    			mSummaryBottomText.setVisibility(View.VISIBLE);
    		}
    	}
    	else if(mReportType.equals(REPORT_TYPE_PAID_ID)) {
    		dividerRight.setText(getString(R.string.amount));
    		mTotal = totalPaid;
    		currentBalanceLabel.setText(getString(R.string.total_paid) + " (" + Common.billsReminderCurrency.getCurrencyCode() + ")" + ":");
    		//there are over due bills
    		if(totalOverdue < 0) {
    			//1 electricity bills totalling $100.00 are already past due
    			mSummaryBottomText.setText(billMgr.getNumOverdueBills() + " " +
    					getString(R.string.bills_totalling) + " " + 
    					Common.billsReminderCurrency.formatAmount(-1 * totalOverdue) + 
    					" " + getString(R.string.already_past_due));
    			mSummaryBottom.setVisibility(View.VISIBLE);
    			mSummaryBottomText.setVisibility(View.VISIBLE);
    		}
    	}
    	// Non-negative totals are shown in light green and negative totals as their absolute value
    	// in red.
    	if (mTotal >= 0) {
            currentBalanceValue.setTextColor(Color.parseColor("#99ff00"));
            currentBalanceValue.setText(Common.billsReminderCurrency.formatAmount(mTotal));
    	}    			
    	else {
            currentBalanceValue.setTextColor(Color.RED);
            currentBalanceValue.setText(Common.billsReminderCurrency.formatAmount(-1 * mTotal));
    	}
	}
 	   
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog;
	    // Managed dialogs are built once per id, so content fixed here, such as the account list,
	    // stays the same until the dialog is recreated.
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);

	    switch(id) {
        case DELETE_DIALOG_ID:
            builder.setTitle(getString(R.string.delete));
            builder.setIcon(R.drawable.ic_info);
            builder.setMessage(getString(R.string.the_reminder_will_be_deleted));
            builder.setPositiveButton(getString(R.string.ok), 
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The deleted message appears only when the delete succeeds, but the list
                        // is refreshed either way.
                        if(billMgr.deleteReminder(mDeleteId))
                        	showDeletedMsg();
                    	fillData();
                    }
                }
            );
            builder.setNegativeButton(getString(R.string.cancel), 
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        /* User clicked Cancel */
                    }
                }
            );
	        dialog = builder.create();
	        break;
	        
        case MARK_PAID_ACCOUNT_DIALOG_ID:        
            builder.setTitle(getString(R.string.select_payment_account));
            
            //Generate account names for currency into list
            final String[] accounts = billMgr.getAccountNameListByCurrency(Common.billsReminderCurrency.getCurrencyCode());
            
            ArrayAdapter<String> accountsAdapter = new ArrayAdapter<String>( this, R.layout.simple_list_item_1, accounts);
     
            builder.setAdapter(accountsAdapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                	// The chosen name is turned back into an account id, then the date dialog is
                	// requested next.
                	markPaidAccountId = billMgr.getAccountIdByName(accounts[item]); 
                	showDialog(MARK_PAID_DATE_DIALOG_ID);
                }
            });
	        dialog = builder.create();
	        break;
	    default:
	        dialog = super.onCreateDialog(id);
	        break;
	    }
	    
	    return dialog;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // Saved under the same keys onCreate reads, so a recreated activity keeps its category and
	    // report type.
	    outState.putLong(Common.getIntentName(IntentName, "category_id"), mCategoryId);
	    outState.putLong(Common.getIntentName(IntentName, "report_type"), mReportType);
	}
		
	/**
	 * Landscape hides the button panel and uses 25-pixel margins; portrait shows it and uses 75.
	 * The bottom panel's negative top margin pulls it up by the same amount the list reserves at
	 * its bottom.
	 */
	private void handleOrientationChange() {		
	    View buttonPanel = findViewById(R.id.button_panel);
	    RelativeLayout bottomPanel = (RelativeLayout) findViewById(R.id.bottom_panel);
	    LinearLayout mainList = (LinearLayout) findViewById(R.id.main_list);
	    
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			buttonPanel.setVisibility(View.GONE);
			((ViewGroup.MarginLayoutParams) bottomPanel.getLayoutParams()).setMargins(0,-25,0,0);
		    ((ViewGroup.MarginLayoutParams) mainList.getLayoutParams()).setMargins(0,0,0,25);
		}
		else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			buttonPanel.setVisibility(View.VISIBLE);
			((ViewGroup.MarginLayoutParams) bottomPanel.getLayoutParams()).setMargins(0,-75,0,0);
		    ((ViewGroup.MarginLayoutParams) mainList.getLayoutParams()).setMargins(0,0,0,75);
		}
	}

    private void manageCategories() {
        Intent i = new Intent(this, CategoryList.class);
        startActivity(i);
    }

	protected void markAsPaid(long _id) {
		Intent i = new Intent(this, MarkPaid.class);
	    // The reminder id is passed under a key built with the "MarkPaid" prefix.
	    i.putExtra(Common.getIntentName("MarkPaid", "reminder_id"), _id);
	    startActivityForResult(i, ACTIVITY_MARK_PAID);
	}
	
	@Override
    protected void onNewIntent(Intent intent) {
        // Replacing the stored intent makes later getIntent calls see the new extras.
        setIntent(intent);
        super.onNewIntent(intent);
    }
		
	protected void showDeletedMsg() {
		Messages.showDeletedMsg(this, getString(R.string.reminder));
	}

	protected void editReminder(long _id) {
        Intent i = new Intent(this, BillReminderEdit.class);
        // The reminder id is passed under a key built with the "BillReminderEdit" prefix;
        // onActivityResult then shows the editor's outcome.
        i.putExtra(Common.getIntentName("BillReminderEdit", "_id"), _id);
        startActivityForResult(i, ACTIVITY_EDIT);
	}

    private void editUserSettings() {
        Intent i = new Intent(this, UserSettingsEdit.class);
        startActivityForResult(i, ACTIVITY_USER_SETTINGS);
    }
    
	protected void showMsg(String msg) {
		Messages.showMsg(this, msg);
	}

    private void viewBudgets() {
        Intent i = new Intent(this, BudgetList.class);
        startActivity(i);
    }
    
    @Override
	protected void onPause() {
		super.onPause();
		// billMgr is closed while the activity is in the background; onResume reopens it.
		billMgr.close();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		billMgr.open();
		// Refilling on every resume shows changes made by the editor, MarkPaid or settings
		// screens.
		fillData();
	}
	
}
