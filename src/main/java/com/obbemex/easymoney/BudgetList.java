/*
 * Shows one month's budgets as a list, each row with its category, account, remaining amount and
 * spent/remaining bars, plus header and footer totals when all budgets share a single currency.
 * onResume opens the DbAdapter and runs main(), which builds the layout, resets the period to the
 * current month through initDates, wires buttons and swipe detection, and calls fillData; onPause
 * closes the adapter. The viewed month is held in mYear, mMonth, mStartDate, mEndDate,
 * mDaysInMonth and mCurrDayOfMonth. fillData's row binder, viewTransactions and the month-stepping
 * methods all share these fields. Menu items, buttons and flings change the period through
 * prevMonth or nextMonth and then re-run fillData, while deleting goes through the context menu,
 * mDeleteId and a confirmation dialog.
 */
package com.obbemex.easymoney;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.Calendar;

/**
 * Relies on inherited header, divider and summary TextViews such as mH1LeftText, mDividerLeftText
 * and mSummaryBottomText, and overrides initSkin to bind its own summary views.
 */
public class BudgetList extends MyListActivity {
    	
    /**
     * Options menu item ids; they only need to differ from one another within the options menu,
     * and onMenuItemSelected matches on them.
     */
    private static final int PREV_MONTH_ID = 9;
    private static final int NEXT_MONTH_ID = 10;
    private static final int CREATE_BUDGET_ID = 1;
    private static final int MANAGE_CATEGORIES_ID = 2;
    private static final int BILL_REMINDERS_ID = 4;
    private static final int ACCOUNTS_ID = 8;
    
    /**
     * Context menu item ids for a long-pressed budget row, matched in onContextItemSelected.
     */
    private static final int EDIT_ID = 5;
    private static final int DELETE_ID = 6;
    private static final int VIEW_ID = 7;
    
    /**
     * Request codes for startActivityForResult; onActivityResult reacts only to ACTIVITY_CREATE
     * and ACTIVITY_EDIT, and only when the result is RESULT_OK.
     */
    protected static final int ACTIVITY_CREATE = 0;
    protected static final int ACTIVITY_EDIT = 1;
    protected static final int ACTIVITY_VIEW = 2;
    
    /**
     * Request codes passed by the passcode and transaction launchers further down.
     */
    protected static final int CONFIRM_PASSCODE = 4;
    protected static final int ACTIVITY_LOGIN = 5;
    protected static final int ACTIVITY_TRANSFER = 6;
    protected static final int ACTIVITY_ADD_TRAN = 7;
    
    protected static final int NEW_PASSCODE = 3;
    /**
     * Created in onCreate, opened in onResume and closed in onPause, so this activity's database
     * calls are expected between those two callbacks.
     */
    private DbAdapter mDbHelper;
     
    // these variables store the period currently being viewed
    private int mYear ;
    /**
     * Holds Calendar.MONTH's zero-based value, 0 for January through 11 for December, which
     * prevMonth and nextMonth wrap around.
     */
    private int mMonth ;
    /**
     * Both feed the elapsed-fraction test in the row binder; mCurrDayOfMonth is always today's day
     * of month, even when another month is being viewed.
     */
    private int mDaysInMonth;
    private int mCurrDayOfMonth;
    /**
     * Epoch milliseconds for the start of day 1 and the end of the last day of the viewed month,
     * from Common.getStartOfDay and getEndOfDay; used as the expense query window and passed on to
     * TranList.
     */
    private long mStartDate ;
    private long mEndDate ;
    private TextView mPeriodText;
    
    /**
     * Row id of the budget picked for deletion, stored by the context menu before the dialog shows
     * and read only when Yes is pressed.
     */
    private long mDeleteId;
    
    /**
     * Footer summary views, bound and coloured in initSkin and filled by fillData only when all
     * budgets share one currency.
     */
    private TextView mTotalBudgetLabel;
    private TextView mTotalBudgetText;
    private TextView mTotalSpentLabel;
    private	TextView mTotalSpentText;
    
    /**
     * Running totals reset at the start of each fillData; the summary loop adds each row's budget
     * and raw getTotalExpense result, and the text3 binder also adds to them as rows are drawn.
     */
    private double mTotalExpenses =0;
    private double mTotalBudget =0;
    
    /* gesture detector and view flipper for left/right flipping between dates */ 
    private ViewFlipper viewFlipper;
    /**
     * Receives touch events through onTouchEvent and reports flings to MyGestureDetector.
     */
    private GestureDetector gestureDetector;
    View.OnTouchListener gestureListener;
    /**
     * Loaded in main(); the left pair is used when moving forward a month, the right pair when
     * moving back.
     */
    private Animation slideLeftIn;
    private Animation slideLeftOut;
    private Animation slideRightIn;
    private Animation slideRightOut;
    
    /**
     * Fling thresholds in pixels and pixels per second: a swipe must travel more than 100 px
     * horizontally, drift no more than 250 px vertically, and move faster than 200 px/s
     * horizontally.
     */
    private static final int SWIPE_MIN_DISTANCE = 100;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    
	/**
	 * Dialog ids for showDialog; onCreateDialog builds the delete and login-error dialogs and
	 * returns null for any other id, SETTINGS_DIALOG_ID included.
	 */
	static final int DELETE_DIALOG_ID = 0;

	static final int LOGIN_ERROR_DIALOG_ID = 16;
	
	static final int SETTINGS_DIALOG_ID = 13;

	
    	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only the adapter object is made here; the layout, period and list are built by main()
        // from onResume, so they are rebuilt each time the activity returns to the foreground.
        super.onCreate(savedInstanceState);
        mDbHelper = new DbAdapter(this);
  
    }
    
    /**
     * Sets the left header title; main() calls it after initSkin.
     */
    public void initHeader()
	{
		TextView topLeftH1 = mH1LeftText;
		topLeftH1.setText(getString(R.string.monthly_budgets));
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // base grows by one per item, fixing the order as previous, next, new budget, accounts,
        // bills, categories.
        int base = 0;
        menu.add(0, PREV_MONTH_ID, base++, getString(R.string.previous_month)).setIcon(R.drawable.ic_prev_month);
        menu.add(0, NEXT_MONTH_ID, base++, getString(R.string.next_month)).setIcon(R.drawable.ic_next_month);
        menu.add(0, CREATE_BUDGET_ID, base++, getString(R.string.new_budget)).setIcon(R.drawable.ic_add_budget);
        menu.add(0, ACCOUNTS_ID, base++, R.string.menu_accounts).setIcon(R.drawable.ic_home);
        menu.add(0, BILL_REMINDERS_ID, base++, getString(R.string.bills_reminder)).setIcon(R.drawable.ic_bill_reminders);
        menu.add(0, MANAGE_CATEGORIES_ID, base++, getString(R.string.manage_categories)).setIcon(R.drawable.ic_manage_categories);
        return true;
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Each handled id consumes the selection; any other id goes to the superclass.
        switch (item.getItemId()) {
        case PREV_MONTH_ID:
        	gotoPrevMonth();
            return true;
        case NEXT_MONTH_ID:
        	gotoNextMonth();
            return true;
        case CREATE_BUDGET_ID:
        	createBudget();
            return true;
        case MANAGE_CATEGORIES_ID:
        	manageCategories();
        	return true;
        case BILL_REMINDERS_ID:
        	billReminders();
        	return true;
        case ACCOUNTS_ID:
            listAccounts();
            return true;
        }

        return super.onMenuItemSelected(featureId, item);
    }
    
    

    
	public boolean onContextItemSelected(MenuItem item) {
    	// info.id is the row id of the long-pressed budget in the list's cursor and is used as the
    	// budget id below.
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch(item.getItemId()) {
        
            case EDIT_ID:
                Intent i = new Intent(this, BudgetEdit.class);
                // Unlike createBudget, the edit intent carries the budget id under BudgetEdit's
                // _id extra name.
                i.putExtra(Common.getIntentName("BudgetEdit","_id"), info.id);
                startActivityForResult(i, ACTIVITY_EDIT);
                return true;
            case DELETE_ID:
            	// Deletion waits for the confirmation dialog, so the id is kept in a field that
            	// the dialog's Yes handler reads.
            	mDeleteId = info.id;
            	showDialog(DELETE_DIALOG_ID);
            	return true;
            case VIEW_ID:
                viewTransactions(info.id);
                return true;
        }
        return super.onContextItemSelected(item);
    }

	public void onCreateContextMenu(ContextMenu menu, View v, 
									 ContextMenu.ContextMenuInfo menuInfo) {
    	// Items are ordered view, edit, delete; main() attaches this menu to the list with
    	// registerForContextMenu.
    	super.onCreateContextMenu(menu, v, menuInfo);
    	menu.add(0, VIEW_ID, 0, getString(R.string.view_transactions));
    	menu.add(0, EDIT_ID, 1, getString(R.string.view_edit_budget_info));
    	menu.add(0, DELETE_ID, 2, getString(R.string.delete_budget));

    }

    private void createBudget() {
    	// A budget needs an account first: with an empty account list only an error message is
    	// shown and BudgetEdit is not opened.
    	String[] accounts = mDbHelper.getAccountNameList();
    	
    	if(accounts.length < 1)
    	{
    		Messages.showMsg(this, getString(R.string.new_budget_error_message));
    	
    	}
    	else
    	{
	        Intent i = new Intent(this, BudgetEdit.class);
	        startActivityForResult(i, ACTIVITY_CREATE);
    	}
       
    }
    
    private void manageCategories() {
        Intent i = new Intent(this, CategoryList.class);
        startActivity(i);
    }

    private void billReminders() {
        Intent i = new Intent(this, BillReminderList.class);
        startActivity(i);
    }

    
    /**
     * Only shows a created or updated message on RESULT_OK; the list itself is reloaded by
     * onResume, which runs main() and fillData when this activity comes back.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
        case ACTIVITY_CREATE:
        	if(resultCode == RESULT_OK)
        		Messages.showCreatedMsg(this, getString(R.string.budget));
            break;
        case ACTIVITY_EDIT:
        	if(resultCode == RESULT_OK)
        		Messages.showUpdatedMsg(this, getString(R.string.budget));
        	
      
        	break;
        
        }
	    
    }

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// A plain tap opens the budget's transactions for the viewed month, the same as the View
		// context item.
		viewTransactions(id);
	}
	
	

    
    /**
     * Binds all budgets to budget_row and then fills the header and footer; the ViewBinder returns
     * true for each of the five mapped views, so it draws every one of them instead of the
     * adapter's default text.
     */
    private void fillData() {
    	mDbHelper.open();
    	// The from names below must be columns of this cursor, and the binder also reads a
    	// currency column; as a CursorAdapter it needs an _id column, which info.id and
    	// onListItemClick rely on.
    	Cursor cursor = mDbHelper.fetchAllBudgets();
    	
                String[] from = new String[] {
                		"category_name",
                		"account_name",
                		"account_id",
                		"category_id",
                		"amount"                        
                
                };
                 
               
                // Positions pair with from: category name to text1, account name to text2,
                // account_id to text3 (remaining amount), category_id to bar (spent bar) and
                // amount to bar2 (remaining bar); the binder picks content by view id, not by
                // column.
                int[] to = new int[] {
                		R.id.text1, 
                		R.id.text2,
                		R.id.text3,
                		R.id.bar,
                		R.id.bar2
                		};
                        
                
               
                final SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.budget_row, cursor, from, to);
                
                setListAdapter(adapter);
                // Totals restart from zero on each reload, so a previous month's figures do not
                // carry over.
                mTotalExpenses = 0;
                mTotalBudget = 0;
                
                // Called once per mapped view of each row; every call looks up the row's currency
                // and expense total before switching on the view id.
                adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder(){

					
					public boolean setViewValue(View view, Cursor cursor,
							int columnIndex) {
				
						boolean retval = false;
						Currency currency = null;
						
						mDbHelper.open();
						long accountId = cursor.getLong(cursor.getColumnIndex("account_id"));
						 
						// An account_id of 0 marks a budget not tied to one account; its currency
						// then comes from the row's own currency column.
						if(accountId != 0)  
						{
							currency = mDbHelper.fetchCurrencyObj(mDbHelper.getCurrencyByAccountId(accountId));
						}
						else
						{
							currency = mDbHelper.fetchCurrencyObj(cursor.getString(cursor.getColumnIndex("currency")));
						}
						
						long categoryId = cursor.getLong(cursor.getColumnIndex("category_id"));
						double budget = cursor.getDouble(cursor.getColumnIndex("amount"));
						 
						TextView tv = (TextView) view;
						String strSpentOrSurplus = getString(R.string.spent);

						// A negative result is treated as spending and a positive one as net
						// income; the branches below turn it into a positive amount with a spent
						// or surplus label.
						double totalExpense = mDbHelper.getTotalExpense(accountId, categoryId, mStartDate, mEndDate, currency.getCurrencyCode());
						
						double totalSpent;
						
						// With a budget of 100, a result of -30 gives totalExpense 30, label spent
						// and totalSpent 30; +20 keeps totalExpense 20, labels it surplus and sets
						// totalSpent to 120; 0 stays spent with 0.
						if(totalExpense < 0)
						{
							totalExpense *=-1;
							totalSpent = totalExpense;
						}
						else if(totalExpense == 0)
						{
							totalSpent = totalExpense;
						}
						else
						{
							strSpentOrSurplus = getString(R.string.surplus);
							totalSpent = totalExpense + budget;
						}
						
						
						double mBarLength;
			        	double diff;
			        	long currTime = System.currentTimeMillis();

			    		// Share of the month already elapsed: on day 15 of a 30-day current month
			    		// it is 0.5, a future month counts one day (1/30), and a past month counts
			    		// as fully elapsed, 1. The bar case recomputes the same value as
			    		// eligibleSpendingLimit.
			    		if(mEndDate > currTime)
			    		{			
			    			if(currTime >= mStartDate)
			    			{
			    				diff = mCurrDayOfMonth/(double)mDaysInMonth;
			    			}
			    			else
			    			{
			    				diff = 1/(double)mDaysInMonth; 
			    			}
			    			
			    			
			    		}
			    		else
			    		{
			    			diff = 1;
			    		}
						
						

			    		
						switch(view.getId())
						{
							case R.id.text1:
								
								String categoryName = cursor.getString(columnIndex);
								// A null category name marks a budget that covers every category.
								if(categoryName == null)
								{
									categoryName = getString(R.string.all_categories);
								}
								 
								tv.setText(categoryName);
								retval = true;
								break;
								
							case R.id.text2:
								String accountName = cursor.getString(columnIndex);
								// A null account name marks a budget over every account in its
								// currency, shown with the currency code found above.
								if(accountName == null)
								{
									accountName = getString(R.string.all) + " " + currency.getCurrencyCode() + " " + getString(R.string.accounts);
								}
								tv = (TextView)view;
		                 	
		        	
			        			tv.setText(getString(R.string.account) + ": " + accountName);
			                	
			       
								retval = true;
								break;
								
							case R.id.text3:
								tv = (TextView)view;
								// Remaining is budget minus spending, or budget plus income in
								// surplus: 100 with 30 spent leaves 70 in green, 130 spent leaves
								// -30 in red, and a 20 surplus gives 120.
								double remaining = (budget - totalExpense);
								if(strSpentOrSurplus.equals(getString(R.string.surplus)))
								{
									remaining = (budget + totalExpense);
								}
								if(remaining < 0)
								{
									tv.setTextColor(Color.RED);
									tv.setText(currency.formatAmount(remaining));
									retval = true;
								}
								else
								
								{
									tv.setTextColor(Color.parseColor("#324C00"));
									tv.setText(currency.formatAmount(remaining));
									retval = true;
								}
								// Also adds to the class totals each time this view is bound,
								// adding spending and subtracting surplus income.
								mTotalBudget += budget;
								if(strSpentOrSurplus.equals(getString(R.string.spent)))
								{
									mTotalExpenses += totalExpense;
								}
								else
								{
									mTotalExpenses -= totalExpense;
								}
								break;
								
							case R.id.bar:
								long accountId1 = cursor.getLong(cursor.getColumnIndex("account_id"));
								long categoryId1 = cursor.getLong(cursor.getColumnIndex("category_id"));
								budget = cursor.getDouble(cursor.getColumnIndex("amount"));
			                	tv = (TextView)view;
			                	// Bars are drawn only for a positive budget, which also keeps the
			                	// totalExpense/budget division below away from zero; otherwise the
			                	// bar is hidden and blanked.
			                	if(budget > 0)
				        		{
				        			//Get date info
				        			
				        			long currTime1 = System.currentTimeMillis();
				        			
				        			/*
				        			 * If end date has not passed, only the elapsed fraction of the
				        			 * period counts as the eligible spending limit for that period.
				        			 */
			        				double eligibleSpendingLimit = 0;
			        				
				    	        	
				        			if(mEndDate > currTime1)
				        			{
				        				
				        				if(currTime1 >= mStartDate)
				        				{
				        					eligibleSpendingLimit = mCurrDayOfMonth/(double)mDaysInMonth;
				        				}
				        				else
				        				{
				        					eligibleSpendingLimit = 1/(double)mDaysInMonth;
				        				}
				        				
				        		 				
				        			}
				        			else
				        			{
				        				eligibleSpendingLimit = 1;
				        				
				        			}
									
			        				// Overspending caps the bar at full width; otherwise the bar
			        				// is a warning when the spent share is ahead of the elapsed
			        				// share, else healthy. Example: budget 200, spent 120, day 15
			        				// of 30 gives 0.6 > 0.5, so a warning bar at 60% width.
			        				if(totalExpense > budget)
			        				{
			        					tv.setBackgroundDrawable(GraphMgr.getOverBudgetBar());
			        					mBarLength = 1D;
			        					
			        				}
			        				else
			        				{
			        					
			        					if((totalExpense/budget) > eligibleSpendingLimit)
			        					{
			        						tv.setBackgroundDrawable(GraphMgr.getWarningBudgetBar());
			        					}
			        					else
			        					{
			        						tv.setBackgroundDrawable(GraphMgr.getHealthyBudgetBar());
			        					}
			        					mBarLength = totalExpense/budget;
			        				}
			        				// In surplus the background is replaced by the surplus bar
			        				// after the choice above, while the width still comes from the
			        				// income-to-budget ratio.
			        				if(strSpentOrSurplus.equals(getString(R.string.surplus)))
			        				{
			        					tv.setBackgroundDrawable(GraphMgr.getSurplusBudgetBar());
			        				}
			        				
			        				String currencySymbol = currency.formatAmount(totalExpense);
			    					DisplayMetrics dm = new DisplayMetrics();
			    		            getWindowManager().getDefaultDisplay().getMetrics(dm);
			    		            // The width is a fraction of the screen width less 10 pixels,
			    		            // so a fraction of 1.0 spans nearly the whole row.
			    		            int mScreenWidth = (dm.widthPixels - 10);
			    					tv.setWidth((int)(mScreenWidth * mBarLength));
			    					// The label depends on the bar fraction: above 0.65 it has
			    					// room for both amounts, at or below 0.35 the bar stays blank,
			    					// and in between only the spent amount is shown.
			    					if(mBarLength > .65)
			    					{
			    						String text = strSpentOrSurplus+"/"+getString(R.string.budget)+": " +  currency.formatAmount(totalSpent) + "/" + currency.formatAmount(budget);
			        					tv.setText(text);
			    					}
			    					else if(mBarLength <= .35){
			    						tv.setText("");
			    					}
			    					else
			    					{
			    						String text = strSpentOrSurplus+": " +  currency.formatAmount(totalSpent);
			        					tv.setText(text);
			    					}
			        				
			    					tv.setVisibility(View.VISIBLE);
			    					
				        		}
				        		else
				        		{
				        			tv.setVisibility(View.INVISIBLE);
			        				tv.setText("");	
			        				tv.setBackgroundColor(Color.WHITE);
				        		}
								
			    				retval = true;
			    				break;
			                
							case R.id.bar2:
								accountId = cursor.getLong(cursor.getColumnIndex("account_id"));
								categoryId = cursor.getLong(cursor.getColumnIndex("category_id"));
								budget = cursor.getDouble(cursor.getColumnIndex("amount"));
			                	tv = (TextView)view;
			                	
			                	// Same guard as the spent bar: a zero or negative budget hides
			                	// this bar and skips the division.
			                	if(budget > 0)
				        		{
			                		
			                		// The remaining bar is the complement of the spent share,
			                		// capped so overspending gives zero width: 120 spent of 200
			                		// leaves 0.4, which falls in the middle band and shows only
			                		// the budget amount.
			                		if(totalExpense > budget)
			                		{
			                			diff = 1D;
	        							
			                		}
			                		else
			                		{
			                			
			                			diff = totalExpense/budget;
			                		}
			                		double barLength = (1-diff);
			
			            			DisplayMetrics dm = new DisplayMetrics();
			    		            getWindowManager().getDefaultDisplay().getMetrics(dm);
			    		            int mScreenWidth = (dm.widthPixels - 10);
			    					
			    		            tv.setWidth((int)(mScreenWidth * barLength));
			    					
			    					if(barLength > .65)
			    					{
			    						String text = strSpentOrSurplus+"/"+getString(R.string.budget)+": " +  currency.formatAmount(totalSpent) + "/" + currency.formatAmount(budget);
			        					tv.setText(text);
			    					}
			    					else if(barLength <= .35){
			    						tv.setText("");
			    					}
			    					else
			    					{
			    						String text = getString(R.string.budget)+": " + currency.formatAmount(budget);
			        					tv.setText(text);
			    					}
			        				
			    					tv.setBackgroundColor(Color.parseColor("#dddddd"));
			    					
				        			tv.setVisibility(View.VISIBLE);
				        		}
				        		else
				        		{
				        			tv.setVisibility(View.INVISIBLE);
			        				tv.setText("");	
			        				tv.setBackgroundColor(Color.WHITE);
				        		}
				        		retval = true;
				        		break;
						}
						
						return retval;
					}

                	
                });
                
                

                // The divider shows the column caption, and the header subtitle shows the viewed
                // year and month from mYear and mMonth.
                mPeriodText = mDividerLeftText;
                
                mPeriodText.setText(getString(R.string.category) + "/" + getString(R.string.account));
                
                /** Display Period in Subtitle */
                TextView topLeftH2 = mH2LeftText;
                topLeftH2.setText(Local.getYearMonthDateString(mYear, mMonth));
            
                TextView topRightH1 = mH1RightText;
                TextView topRightH2 = mH2RightText;
               
            	// Totals are summed and shown only when budgets use exactly one currency;
            	// otherwise this block is skipped and the header and footer totals are not written
            	// here.
            	String[] currencyList = mDbHelper.getBudgetCurrencyList();
   				
            	if(currencyList.length == 1)
            	{
            		Currency currency = mDbHelper.fetchCurrencyObj(currencyList[0]);
            		
            		// Walks the cursor once, adding each budget and its raw expense result in that
            		// currency; the isLast check stops moveToNext from stepping past the final
            		// row.
            		if(cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
            	    
            	    for(int i = 0; i < cursor.getCount(); i++)
            	    {
            	          long accountId = cursor.getLong(cursor.getColumnIndex("account_id"));
            	          long categoryId = cursor.getLong(cursor.getColumnIndex("category_id"));
            	          double budget = cursor.getDouble(cursor.getColumnIndex("amount"));
            	          mTotalBudget += budget;
            	          mTotalExpenses += mDbHelper.getTotalExpense(accountId, categoryId, mStartDate, mEndDate, currency.getCurrencyCode());
            	    
            	        if(!cursor.isLast())
            	            cursor.moveToNext();
            	    }
            		}

                
            		mTotalBudgetLabel.setText(getString(R.string.total_budget)+": ");
            		mTotalBudgetText.setText(currency.formatAmount(mTotalBudget));
            		
            		mTotalSpentLabel.setText(getString(R.string.total_spent)+": ");
            		// Spending is summed as negative numbers, so the sign is flipped for display:
            		// budgets 100 and 50 with results -30 and -80 give a total budget of 150,
            		// spent 110 and a remaining total of 40.
            		mTotalSpentText.setText(currency.formatAmount(-1* mTotalExpenses)); 
            		
            		topRightH1.setText(getString(R.string.total_budget_deficit)+": ");
            		double totalSurplus = mTotalBudget + mTotalExpenses;
            		topRightH2.setText(currency.formatAmount(totalSurplus));
            		// A negative sum means spending exceeds the combined budgets and is shown in
            		// red; zero or more is shown in green.
            		if(totalSurplus < 0)
            		{
            			topRightH2.setTextColor(Color.RED);
            			
            		}	
            		else
            		{
            			topRightH2.setTextColor(Color.parseColor("#99ff00"));
            			
            		}
	            	
            	}
            	
    }
    
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch(id) {
	        case DELETE_DIALOG_ID:
	        	builder.setTitle(getString(R.string.delete));
				builder.setIcon(R.drawable.ic_info);
				builder.setMessage(getString(R.string.delete_budget_warning));
				
				builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                	
		                	// The list is reloaded whether or not deleteBudget reports success;
		                	// the deleted message appears only on success.
		                	if(mDbHelper.deleteBudget(mDeleteId))
		                	{
		                		showDeletedMsg();
		                	}
		                	
			                fillData();
		                }
		            }
		        );

				builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                }
		            }
		        );
				
				dialog = builder.create();
				break;
			
			case LOGIN_ERROR_DIALOG_ID:
	        	builder.setTitle(getString(R.string.access_denied));
				builder.setIcon(R.drawable.ic_minus_sign);
				builder.setMessage(getString(R.string.login_error_msg));
				
				// Retry restarts the passcode login, and cancel closes this activity.
				builder.setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                	
		                	performLogin();
		                }
		            }
		        )
		        .setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	
	                	finish();
	                }
	            }
	        );

				
				
				dialog = builder.create();
				break;
				
	        default:
	        	dialog = null;
        }
        return dialog;
	}

	protected void showDeletedMsg() {
		Messages.showDeletedMsg(this,getString(R.string.budget));
		
	}

	protected void showMsg(String msg) {
		Messages.showMsg(this, msg);
		
	}
	
	/** TranList for the budget's account, currency and category, with its sub-categories. */
	static Intent budgetTransactions(Context context, Budget objBudget) {
        Intent i = new Intent(context, TranList.class);
		i.putExtra(Common.getIntentName("TranList","account_id"), objBudget.getAccountId());
		i.putExtra(Common.getIntentName("TranList","currency_code"), objBudget.getCurrency());
		i.putExtra(Common.getIntentName("TranList","category_id"), objBudget.getCategoryId());
	    i.putExtra(Common.getIntentName("TranList","include_subcats"), true);
	    return i;
	}

	protected void viewTransactions(long id){

        // Adds the viewed month's window and a fixed period value to the budget's intent; the
        // budget is loaded by id, so that id must still exist in the database.
        Intent i = budgetTransactions(this, mDbHelper.fetchBudgetObj(id));
		i.putExtra(Common.getIntentName("TranList","start_date"), mStartDate);
		i.putExtra(Common.getIntentName("TranList","end_date"), mEndDate);
		i.putExtra(Common.getIntentName("TranList","period"), 18L);

        startActivityForResult(i, ACTIVITY_VIEW);    	
	}

	protected void main() {
		// Rebuilds the whole screen on every resume: layout, skin with footer, header, period,
		// swipe setup, buttons, and then the list. initSkin must come before fillData, which
		// writes to the summary views it binds.
		setContentView(R.layout.budget_list);
    	
    	initSkin(mDbHelper, "Income", true);
		
		Common.init(mDbHelper);
		
		initHeader();
		
		
		// Resetting here means that coming back to this screen always shows the current month,
		// whatever month was viewed before.
		initDates();	
		
		/* For left/right swipe gesture handling */
		viewFlipper = (ViewFlipper) this.findViewById(R.id.flipper);
		slideLeftIn = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
        slideLeftOut = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
        slideRightIn = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
        slideRightOut = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);
        
        // Flings are detected from the touch events that onTouchEvent forwards to this detector.
        gestureDetector = new GestureDetector(new MyGestureDetector());
        gestureListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (gestureDetector.onTouchEvent(event)) {
                    return true;
                }
                return false;
            }
        };
        
        
        Button addButton = (Button)findViewById(R.id.add);
        addButton.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View view) {
		        	createBudget();
		        }

        	}
        );
        
        Button accountsButton = (Button)findViewById(R.id.accounts_button);
        accountsButton.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View view) {
		        	listAccounts();
		        }

        	}
        );
        
        Button billsReminderButton = (Button)findViewById(R.id.billsReminder);
        billsReminderButton.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View view) {
		        	billReminders();
		        }

        	}
        );
        
    	// Runs after initDates so the expense queries use the current month's mStartDate and
    	// mEndDate.
    	fillData();
		// Attaches onCreateContextMenu to long presses on the list rows.
		registerForContextMenu(getListView());

	}

	/**
	 * The three PasscodeEntry launchers differ only in the mode extra and the request code they
	 * pass.
	 */
	protected void changePasscode() {
		Intent i = new Intent(this, PasscodeEntry.class);
        i.putExtra(Common.getIntentName("PasscodeEntry","mode"), "Set");
        startActivityForResult(i, NEW_PASSCODE);
		
	}
	
	protected void confirmPasscode() {

		Intent i = new Intent(this, PasscodeEntry.class);
        i.putExtra(Common.getIntentName("PasscodeEntry","mode"), "Confirm");
        startActivityForResult(i, CONFIRM_PASSCODE);
		
	}

	protected void performLogin() {
        
        Intent i = new Intent(this, PasscodeEntry.class);
        i.putExtra(Common.getIntentName("PasscodeEntry","mode"), "Login");
        startActivityForResult(i, ACTIVITY_LOGIN);	
	}

	/**
	 * Both open TranEdit for an account id; this one also sets the mode extra to Transfer.
	 */
	protected void makeTransfer(long id) {
        Intent i = new Intent(this, TranEdit.class);
        i.putExtra(Common.getIntentName("TranEdit","mode"), "Transfer");
        i.putExtra(Common.getIntentName("TranEdit","account_id"),id);
        startActivityForResult(i, ACTIVITY_TRANSFER);
	}

	protected void addTransaction(long id) {
		Intent i = new Intent(this, TranEdit.class);
        i.putExtra(Common.getIntentName("TranEdit","account_id"), id);
        startActivityForResult(i, ACTIVITY_ADD_TRAN);
		
	}
	
	private void listAccounts() {
        final Intent i = new Intent(this, AccountList.class);
        startActivity(i);
    }

	/**
	 * Day 1 is set before anything reads the calendar, so a current day such as the 31st cannot
	 * roll a shorter month forward; getActualMaximum then gives the last day, such as 28 or 29 for
	 * February.
	 */
	private void initDates() {
        // Get the year, month and date from the Date
        Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mCurrDayOfMonth = c.get(Calendar.DAY_OF_MONTH);
        
        c.set(Calendar.YEAR, mYear);
        c.set(Calendar.MONTH, mMonth);
        c.set(Calendar.DAY_OF_MONTH, 1);
        mStartDate = Common.getStartOfDay(c);

        mDaysInMonth = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        c.set(Calendar.DAY_OF_MONTH, mDaysInMonth);
        mEndDate = Common.getEndOfDay(c);
        
        
	}
	
	/**
	 * Touches that reach the activity go to the gesture detector, and its result is returned
	 * unchanged.
	 */
	public boolean onTouchEvent(MotionEvent event) {
        if (gestureDetector.onTouchEvent(event))
            return true;
        else
            return false;
	}
	
	 /**
	  * month is zero-based as in Calendar; today's day of month is kept for the elapsed-fraction
	  * test even when the month changes, and the calendar steps match initDates.
	  */
	 public void changeDate(int month, int year)
	 {
		mYear = year;
		mMonth = month; 
		Calendar c = Calendar.getInstance();
        mCurrDayOfMonth = c.get(Calendar.DAY_OF_MONTH);
        
        c.set(Calendar.YEAR, mYear);
        c.set(Calendar.MONTH, mMonth);
        c.set(Calendar.DAY_OF_MONTH, 1);
        mStartDate = Common.getStartOfDay(c);
         
        mDaysInMonth = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        c.set(Calendar.DAY_OF_MONTH, mDaysInMonth);
        mEndDate = Common.getEndOfDay(c);
	 }
	
	 protected void prevMonth()
	 {
		 // January (0) wraps to December (11) of the previous year.
		 if(mMonth == 0)
		 {
			changeDate(11,mYear-1); 
		 }
		 else
		 {
			changeDate(mMonth-1,mYear); 
		 }
		
	 }
	 
	 protected void nextMonth()
	 {
		 // December (11) wraps to January (0) of the next year.
		 if(mMonth == 11)
		 {
			changeDate(0,mYear+1); 
		 }
		 else
		 {
			changeDate(mMonth+1,mYear); 
		 }
	 }

	@Override
	protected void initSkin(DbAdapter mDbHelper, String skinName,
			boolean hasFooter) {
		// The base call comes first; mSummaryBottomText and mSkin are read only after it.
		super.initSkin(mDbHelper, skinName, hasFooter);
		
		mTotalBudgetLabel = (TextView)findViewById(R.id.summary_bottom_text_3);
		mTotalBudgetText = (TextView)findViewById(R.id.summary_bottom_text_4);
		
		mTotalSpentLabel = mSummaryBottomText;
		mTotalSpentText = (TextView)findViewById(R.id.summary_bottom_text_2);
		
		mTotalBudgetLabel.setTextColor(Color.parseColor(mSkin.getSummaryText()));
		mTotalBudgetText.setTextColor(Color.parseColor(mSkin.getSummaryText()));
		mTotalSpentLabel.setTextColor(Color.parseColor(mSkin.getSummaryText()));
		mTotalSpentText.setTextColor(Color.parseColor(mSkin.getSummaryText()));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the open in onResume.
		mDbHelper.close();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mDbHelper.open();
    	main();
	}
	
	
	/**
	 * Flips to the previous month and reloads the list
	 */
	protected void gotoPrevMonth()
	{
		// The flipper only plays the animation; the month change and reload that follow are what
		// change the data.
		viewFlipper.setInAnimation(slideRightIn);
		viewFlipper.setOutAnimation(slideRightOut);
		viewFlipper.showPrevious();
		prevMonth();
		fillData();
	}
	
	/**
	 * Flips to the next month and reloads the list
	 */
	protected void gotoNextMonth()
	{
		// Mirrors gotoPrevMonth but moves forward with the left-slide animations.
		viewFlipper.setInAnimation(slideLeftIn);
		viewFlipper.setOutAnimation(slideLeftOut);
		viewFlipper.showNext();
		nextMonth();
		fillData();
	}
	
	/*******************************************************
	 * Simple class to handle gestures, e.g., left/right swipe
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	    	  
	    	// Any exception raised while handling a fling is swallowed, and the fling is ignored.
	    	try {
	            // Movements that drift more than 250 px vertically are ignored, so scrolling the
	            // list does not change the month.
	            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
	                return false;
	            // right to left swipe
	            if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	                // A leftward swipe of more than 100 px at over 200 px/s moves to the next
	                // month, and a matching rightward swipe moves to the previous one, the same
	                // steps as gotoNextMonth and gotoPrevMonth.
	                viewFlipper.setInAnimation(slideLeftIn);
	                viewFlipper.setOutAnimation(slideLeftOut);
	                viewFlipper.showNext();
	                nextMonth();
	        		fillData();
	            }  else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	            	viewFlipper.setInAnimation(slideRightIn);
	                viewFlipper.setOutAnimation(slideRightOut);
	                viewFlipper.showPrevious();
	                prevMonth();
	        		fillData();
	            }
	        } catch (Exception e) {
	            // ignore failed swipes
	        }
	        // Returns false even after a swipe is handled, so the fling is not reported as
	        // consumed.
	        return false;
	    }

	}

	

	
	
}
