/*
 * Shows one category's expenses split by sub-category for the current account, period and
 * currency, as a list where each row has a name, a percentage, a proportional bar and an amount.
 * onResume calls fillData, which loads the account heading and currency, sums the cursor's total
 * column into the static mTotalAmount, sizes the columns from the screen width, and binds rows
 * through a ViewBinder that reads those shared values. Tapping a row stores its id in
 * mSelectedCategory and shows an option dialog that opens either the payee report or the
 * transaction list for that sub-category. The options menu reaches the period, account and report
 * dialogs.
 */
package com.obbemex.easymoney;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;

public class ExpenseBySubCategory extends Report
{	
	protected static final int VIEW_TRANSACTIONS_ID = Menu.FIRST;
	protected static final int PERIOD_ID = Menu.FIRST + 1;
	protected static final int MORE_REPORTS_ID = Menu.FIRST + 2;
	protected static final int ACCOUNTS_ID = Menu.FIRST + 3;
	protected static final int SELECT_ACCOUNT_ID = Menu.FIRST + 4;

	static final int VIEW_OPTION_DIALOG_ID = 11;
	
	/**
	 * These are static, so the anonymous ViewBinder and every instance share them; fillData resets
	 * the total and the max before each rebind.
	 */
	protected static double mMaxAmount = 0;
	protected static double mTotalAmount = 0;
	protected static double mScreenWidth = 0;
	
	/**
	 * Row id of the last tapped list item, read by the option dialog's click listener when an
	 * option is picked, not when the dialog is built.
	 */
	protected long mSelectedCategory;
	protected TextView mAccountNameText;
	protected TextView mTotalText;
	protected TextView mMainTitleText;
	protected TextView mListHeaderLeftText;
	protected TextView mReportingPeriod;
	protected Currency mCurrency;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		IntentName = "ExpenseBySubCategory";
			
		super.onCreate(savedInstanceState);
		
		mDbHelper.open();
		
		setContentView(R.layout.expense_by_category);
		
		mAccountNameText = (TextView)findViewById(R.id.heading1);
		mTotalText = (TextView)findViewById(R.id.total_value);
		mReportingPeriod = (TextView)findViewById(R.id.period_value);
		mMainTitleText = (TextView)findViewById(R.id.heading2);
		mListHeaderLeftText = (TextView)findViewById(R.id.listheader_left);
		mListHeaderLeftText.setText(getString(R.string.expense_by_sub_category));
		// The heading shows the parent category's name, and the row binder compares sub-category
		// names against this text to mark the parent's own row.
		mMainTitleText.setText(mDbHelper.getCategoryById(mCategoryId.longValue()));
		registerForContextMenu(getListView());
		
		ListView lv = (ListView) findViewById(android.R.id.list);
		lv.clearFocus();
		mDbHelper.close();
		
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
		switch(id)
		{
			case VIEW_OPTION_DIALOG_ID:
				builder.setTitle(getString(R.string.select_option));
				//add a callback function 
				String[] options = getResources().getStringArray(R.array.sub_category_view_option);

				ArrayAdapter<String> optionsAdapter = new ArrayAdapter<String>(this,
				    R.layout.simple_list_item_1, options);
				
				builder.setAdapter(optionsAdapter,  
					new DialogInterface.OnClickListener()
				{
					// Any position beyond the second does nothing.
					public void onClick(DialogInterface dialog, int item)
					{
						// First item views expenses by payee, second item views the transactions
						if(item == 0)
						{
							viewExpenseByPayee(mSelectedCategory);							
						}
						else if(item == 1)
						{
							viewTransactions(mSelectedCategory);
						}
					}
				});
								
				dialog = builder.create();
				break;
				
			default:
				dialog = super.onCreateDialog(id);
			
		}

		return dialog;
	}

	//Create the options menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// The third argument sets menu order, so items appear in the 0 to 4 order given here
		// regardless of their ids.
		menu.add(0, PERIOD_ID, 0, getString(R.string.change_period)).setIcon(R.drawable.ic_menu_today);
		menu.add(0, SELECT_ACCOUNT_ID, 1,getString(R.string.select_account)).setIcon(R.drawable.ic_accounts);
		menu.add(0, VIEW_TRANSACTIONS_ID, 2,getString(R.string.view_transactions)).setIcon(R.drawable.ic_view_transactions);
		menu.add(0, ACCOUNTS_ID, 3,getString(R.string.accounts_overview)).setIcon(R.drawable.ic_home);
		menu.add(0, MORE_REPORTS_ID, 4,getString(R.string.more_reports)).setIcon(R.drawable.ic_view_reports);
		
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		// Ids handled here return true, and all others take the superclass result.
		boolean result = true;
		
		switch(item.getItemId())
		{
			case VIEW_TRANSACTIONS_ID:
				viewTransactions();
				break;
			case PERIOD_ID:
				// period selection dialog
				showDialog(PERIOD_DIALOG_ID);
				break;
			case SELECT_ACCOUNT_ID:
				// account selection dialog
				showDialog(ACCOUNTS_DIALOG_ID);
				break;
			case MORE_REPORTS_ID:
				// report menu dialog
				showDialog(CHARTS_DIALOG_ID);
				break;
			case ACCOUNTS_ID:
				listAccounts();
				break;
			default:
				result = super.onMenuItemSelected(featureId, item);
		}
		
		return result;

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{	
		super.onListItemClick(l, v, position, id);
			
		mSelectedCategory = id;
        // Removing first drops the dialog cached by an earlier showDialog, so onCreateDialog runs
        // again and builds a fresh one.
        removeDialog(VIEW_OPTION_DIALOG_ID);
        showDialog(VIEW_OPTION_DIALOG_ID);
	}
	
	@Override
	protected void fillData()
	{
		// This must run before the total is formatted, since it sets mCurrency.
		loadAccountInfo();

		Cursor cursor = mDbHelper.fetchExpenseBySubCategory(mRowId, mCategoryId, startDate, endDate, mCurrencyCode);

		// Get total expense
		mTotalAmount = 0;
		mMaxAmount = 0;
		
		if(cursor != null)
		{		
			// Walks every row summing total; the move is skipped on the last row, so the loop ends
			// there without stepping past the end, and the adapter repositions the cursor itself
			// when binding.
			cursor.moveToFirst();
			
			for(int i = 0; i < cursor.getCount(); i++)
			{		
				mTotalAmount += cursor.getDouble(cursor.getColumnIndex("total"));
					
				if (cursor.isLast() == false)
				{
					cursor.moveToNext();
				}
			}
		}
		
		// The sum is negated before formatting, the same way each row's amount is.
		mTotalText.setText(mCurrency.formatAmount(-1*mTotalAmount));
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mScreenWidth = dm.widthPixels;
		// The amount column gets 15% of the width plus 1% per character of the formatted total,
		// and the bars get the rest. Example: a 10 character total on a 480 px screen gives 0.25
		// for amounts (120 px) and 0.75 for bars, so a row at half the scale amount draws
		// 480*0.5*0.75 = 180 px.
		double extra = mTotalText.length()*0.01; 
		double ammountWidth = 0.15 + extra; 
		double barWidth = 1 - ammountWidth;

		// Columns pair with view ids by position; total and category are each bound twice because
		// setViewValue ignores the column, reads what it needs from the cursor by name and
		// switches on the view id.
		String[] from = new String[] {"total", "category", "total", "category" };
		SimpleCursorAdapter accounts = new SimpleCursorAdapter(this, R.layout.expense_by_category_row, cursor,
			from, new int[] { R.id.category, R.id.percent, R.id.bar, R.id.amount });
		setListAdapter(accounts);
		
		accounts.setViewBinder(new SimpleCursorAdapter.ViewBinder()
		{		
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex)
			{
				boolean retval = false;
				DecimalFormat numFormat = new DecimalFormat();
				TextView tv = (TextView) view;				
				double amount = cursor.getDouble(cursor.getColumnIndex("total"));
				String color = cursor.getString(cursor.getColumnIndex("color"));
				
				// Set from the first row bound after a refresh, so every bar is sized relative to
				// that row, whose ratio is 1.
				if(mMaxAmount == 0)
				{
					mMaxAmount = amount;
				}
			
				double ratio = amount/mMaxAmount;
				// Both amounts share a sign, so the fraction is positive: a row of -25 against a
				// total of -100 gives 0.25, shown as (25.00%). With no rows the binder never runs.
				double percent = (amount/mTotalAmount);
				String name = cursor.getString(cursor.getColumnIndex("category"));
				
				switch (view.getId())
				{
					case R.id.bar:
						// The color column is prefixed with # so Color.parseColor can read it.
						tv.setBackgroundDrawable(GraphMgr.getExpenseBar("#" + color));
						tv.setWidth((int)(mScreenWidth * ratio * barWidth));
						retval = true;
						break;
	
					case R.id.amount:
						tv.setText(mCurrency.formatAmountShort(-1 * amount));
						tv.setWidth((int)(mScreenWidth * ammountWidth));
						retval = true;
						break;
						
					case R.id.category:
						// A sub-category row whose name equals the parent title holds the parent's
						// own expenses and is labelled with the others suffix.
						if(name.equals(mMainTitleText.getText().toString()))
						{
							tv.setText(name + " (" + getString(R.string.others) + ")");
						}
						else
						{
							tv.setText(name);
						}
						retval = true;
						break;

					case R.id.percent:
						numFormat.applyPattern("0.00");
						tv.setText("(" + numFormat.format(percent*100) + "%)");
						retval = true;
						break;
				}
				
				// Returning false for any other view lets the adapter apply its default binding.
				return retval;
			}
		});

	}
	
	/**
	 * Opens the transaction list in search mode for the whole account, period and currency,
	 * without a category filter.
	 */
	private void viewTransactions()
	{
		Intent i = new Intent(this, TranList.class);
		i.putExtra(Common.getIntentName("TranList", "account_id"), mRowId);
		i.putExtra(Common.getIntentName("TranList", "start_date"), startDate);
		i.putExtra(Common.getIntentName("TranList", "end_date"), endDate);
		i.putExtra(Common.getIntentName("TranList", "period"), selectedPeriod);
		i.putExtra(Common.getIntentName("TranList", "currency_code"), mCurrencyCode);
		i.putExtra(Common.getIntentName("TranList", "mode") , "Search");
		
		startActivity(i);
	}
	
	/**
	 * Same as the overload above, but limited to the given sub-category id.
	 */
	private void viewTransactions(long categoryId)
	{
		Intent i = new Intent(this, TranList.class);
		i.putExtra(Common.getIntentName("TranList", "account_id"), mRowId);
		i.putExtra(Common.getIntentName("TranList", "category_id"), categoryId);
		i.putExtra(Common.getIntentName("TranList", "start_date"), startDate);
		i.putExtra(Common.getIntentName("TranList", "end_date"), endDate);
		i.putExtra(Common.getIntentName("TranList", "period"), selectedPeriod);
		i.putExtra(Common.getIntentName("TranList", "currency_code"), mCurrencyCode);
		i.putExtra(Common.getIntentName("TranList", "mode") , "Search");
		
		startActivity(i);
	}
	
	private void loadAccountInfo()
	{
		// An mRowId of 0 means all accounts in mCurrencyCode, so the heading and currency come
		// from that code; otherwise both come from the account row. If fetchAccount returns null,
		// the heading stays empty and mCurrency keeps its previous value.
		String mAccountName = "";

		if(mRowId != 0)
		{	
			Cursor cursor = mDbHelper.fetchAccount(mRowId);
			
			if(cursor != null)
			{
				mAccountName = cursor.getString(cursor.getColumnIndexOrThrow("name")); 
				mCurrency = mDbHelper.fetchCurrencyObj(cursor.getString(cursor.getColumnIndex("currency")));
				cursor.close();
			}
			
		}
		else
		{
			mAccountName = getString(R.string.all) + " " + mCurrencyCode + " " + getString(R.string.accounts);
			mCurrency = mDbHelper.fetchCurrencyObj(mCurrencyCode);
		}
		
		mAccountNameText.setText(mAccountName);
		updateReportingPeriodText(selectedPeriod.intValue());
	}
	
	private void listAccounts()
	{
		Intent i = new Intent(this, AccountList.class);
		startActivity(i);
	}
	
	protected void updateReportingPeriodText(int period)
	{
		// custom period: show the explicit date range
		if(period == 18)
		{
			mReportingPeriod.setText(Local.getDateString(startDate.longValue()) + " to " + Local.getDateString(endDate.longValue()));
		}
		else
		{
			mReportingPeriod.setText(getPeriodById(selectedPeriod.intValue()));
		}
	}
	
	/**
	 * Opens the payee breakdown for the chosen sub-category with the same account, period and
	 * currency filters.
	 */
	protected void viewExpenseByPayee(long categoryId)
	{
		Intent i = new Intent(this, ExpenseByPayee.class);
		i.putExtra(Common.getIntentName("ExpenseByPayee", "account_id"), mRowId);
		i.putExtra(Common.getIntentName("ExpenseByPayee", "start_date"), startDate);
		i.putExtra(Common.getIntentName("ExpenseByPayee", "end_date"), endDate);
		i.putExtra(Common.getIntentName("ExpenseByPayee", "period"), selectedPeriod);
		i.putExtra(Common.getIntentName("ExpenseByPayee", "currency_code"), mCurrencyCode);
		i.putExtra(Common.getIntentName("ExpenseByPayee", "category_id"), categoryId);
		startActivity(i);
	}
	
	@Override
	protected void onResume()
	{	
		super.onResume();
		// Refreshing on every resume rebuilds the list whenever the activity returns to the
		// foreground, including after the screens it launches.
		fillData();
	}

}
