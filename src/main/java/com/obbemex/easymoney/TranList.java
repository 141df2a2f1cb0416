/*
 * Shows a list of transactions for one account, or for every account in a currency when mRowId is
 * 0, optionally narrowed to a category or to search filters, with running balances, status icons
 * and a multi-select mode. onCreate restores the currency, category, mode and selection from saved
 * state or intent extras; onResume then calls fillData, which loads balances through
 * loadAccountInfo, queries the transactions, precomputes per-row running totals and binds rows
 * through a custom ViewBinder. Row checkboxes maintain mCheckedList, and whether it is empty
 * decides between the normal button panel and the multi-select panel. Bulk actions go through
 * confirmation dialogs that act on that list and then reload. Single-row actions come from the
 * context menu, while edits, searches and transfers launch other activities, and returning from
 * them triggers another fillData through onResume.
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
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class TranList extends Report {
	/**
	 * Ids passed to showDialog and dispatched in onCreateDialog; ACTION_DIALOG_ID is removed and
	 * recreated before each show so its title and count are current.
	 */
	static final int PERIOD_DIALOG_ID = 0;
	static final int CHARTS_DIALOG_ID = 1;
	static final int MOVE_TRAN_DIALOG_ID = 2;
	static final int DELETE_DIALOG_ID = 3;
	static final int SELECT_ACCOUNT_DIALOG_ID = 4;
	static final int CLEAR_ALL_DIALOG_ID = 5;
	static final int UNCLEAR_ALL_DIALOG_ID = 7;
	static final int DELETE_ALL_DIALOG_ID = 8;
	static final int RECONCILE_ALL_DIALOG_ID = 9;
	static final int UNRECONCILE_ALL_DIALOG_ID = 10;
	static final int MULTI_ACTION_DIALOG_ID = 11;
	static final int ACTION_DIALOG_ID = 12;

	/**
	 * Request codes for startActivityForResult; only ACTIVITY_SEARCH is acted on in
	 * onActivityResult.
	 */
	protected static final int ACTIVITY_CREATE = 0;
	protected static final int ACTIVITY_EDIT = 1;
	protected static final int ACTIVITY_SEARCH = 2;
	protected static final int ACTIVITY_TRANSFER = 3;

	/**
	 * Menu item ids as offsets from Menu.FIRST, shared by the options menu and the row context
	 * menu, so the values handled in one switch must stay distinct.
	 */
	protected static final int INSERT_ID = Menu.FIRST;
	protected static final int DELETE_ID = Menu.FIRST + 1;
	protected static final int MANAGE_CATEGORIES_ID = Menu.FIRST + 4;
	protected static final int MANAGE_PAYEES_ID = Menu.FIRST + 22;
	protected static final int PERIOD_ID = Menu.FIRST + 3;
	protected static final int CHARTS_ID = Menu.FIRST + 5;
	protected static final int ACCOUNTS_ID = Menu.FIRST + 2;
	protected static final int BILL_REMINDERS_ID = Menu.FIRST + 6;
	protected static final int CLEAR_ID = Menu.FIRST + 12;
	protected static final int UNCLEAR_ID = Menu.FIRST + 20;
	protected static final int COPY_ID = Menu.FIRST + 7;
	protected static final int MOVE_ID = Menu.FIRST + 8;
	protected static final int EDIT_ID = Menu.FIRST + 9;
	protected static final int SEARCH_ID = Menu.FIRST + 10;
	protected static final int ACCOUNTS_TRANSFER_ID = Menu.FIRST + 11;
	protected static final int VOID_ID = Menu.FIRST + 13;
	protected static final int CLEAR_ALL_ID = Menu.FIRST + 14;
	protected static final int UNCLEAR_ALL_ID = Menu.FIRST + 15;
	protected static final int DELETE_ALL_ID = Menu.FIRST + 17;
	protected static final int RECONCILE_ID = Menu.FIRST + 18;
	protected static final int RECONCILE_ALL_ID = Menu.FIRST + 19;
	protected static final int UNRECONCILE_ALL_ID = Menu.FIRST + 21;
	protected static final int SELECT_ALL_ID = Menu.FIRST + 23;

	protected String mAccountName;
	protected String mCategoryName = "";
	/**
	 * Balances loaded by loadAccountInfo: the account's opening balance, the balance just before
	 * the period, the end-of-period balance, its posted part and the current balance shown top
	 * right.
	 */
	protected double mInitialBalance;
	protected double mStartBalance;
	protected double mEndBalance;
	protected double mEndBalancePosted;
	protected double mCurrentBalance;
	/**
	 * Sum of non-void amounts in the period, shown as the total in search and category views.
	 */
	protected double mTotal;

	protected ListView mList;
	protected TextView mReportingPeriod;
	protected TextView mNumRecords;
	protected LinearLayout mMultiSelectButtonPanel;

	protected Drawable mNoteIcon;
	protected Drawable mRepeatIcon;
	protected Drawable mClearedIcon;
	protected Drawable mReconciledIcon;
	protected Drawable mPhotoIcon;

	/**
	 * Row id captured by the single-delete context action and consumed by the DELETE_DIALOG_ID
	 * confirm button.
	 */
	protected long mDeleteId;
	/**
	 * Transaction chosen for moving, read by the MOVE_TRAN_DIALOG_ID click handler after the
	 * dialog is shown.
	 */
	protected long moveTranId;
	protected int mPosition = 0;
	/**
	 * "Search" when the list reflects search results, which hides running totals and changes the
	 * summary; onCreate never leaves it null.
	 */
	protected String mMode = "";
	/**
	 * Ids of checked rows as trimmed strings; whether it is empty decides between single and bulk
	 * context actions and which button panel shows. fillData replaces it with an empty list.
	 */
	protected ArrayList<String> mCheckedList;
	/**
	 * Ids of every row of the current query in cursor order, so selectAll can mark rows that have
	 * no view on screen.
	 */
	protected ArrayList<String> mFullItemList;
	/**
	 * Running balance after each row, indexed by cursor position; filled by fillData and read when
	 * binding the status column.
	 */
	protected double[] mRunningTotal;

	/**
	 * Label of the pending bulk action; it selects both the confirmation message and the operation
	 * run by ACTION_DIALOG_ID, compared as a localized string.
	 */
	protected String mActionType = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Set before super.onCreate and before any key below is built, since every saved-state and
		// extras key is prefixed with this name through Common.getIntentName.
		IntentName = "TranList";

		super.onCreate(savedInstanceState);

		getWindow().setBackgroundDrawableResource(
				android.R.color.background_light);

		// With no account the currency comes from saved state, then from the intent extras,
		// falling back to an empty string; with an account it is looked up in the database.
		if (mRowId == 0) {
			mCurrencyCode = (savedInstanceState == null) ? null
					: savedInstanceState.getString(Common.getIntentName(
							IntentName, "currency_code"));
			if (mCurrencyCode == null) {
				Bundle extras = getIntent().getExtras();
				mCurrencyCode = extras != null ? extras.getString(Common
						.getIntentName(IntentName, "currency_code")) : "";
			}
		} else {
			mDbHelper.open();
			mCurrencyCode = mDbHelper.getCurrencyByAccountId(mRowId);
			mDbHelper.close();
		}

		// Bundle.getLong returns 0 for a missing key, so when saved state exists the result is
		// never null and the extras fallback only runs on a fresh start; without extras the
		// category is 0, which the rest of the class treats as the unfiltered view.
		mCategoryId = (savedInstanceState == null) ? null : (Long) savedInstanceState.getLong(Common
				.getIntentName(IntentName, "category_id"));
		if (mCategoryId == null) {
			Bundle extras = getIntent().getExtras();
			mCategoryId = extras != null ? extras.getLong(Common.getIntentName(
					IntentName, "category_id")) : 0;
		}

		// Mode falls back from saved state to extras when absent or empty; the null check below
		// covers extras that lack the key.
		mMode = (savedInstanceState == null) ? "" : savedInstanceState
				.getString(Common.getIntentName(IntentName, "mode"));
		if (mMode == null || mMode.equals("")) {
			Bundle extras = getIntent().getExtras();
			mMode = extras != null ? extras.getString(Common.getIntentName(
					IntentName, "mode")) : "";
		}

		if (mMode == null) {
			mMode = "";
		}

		// The restored selection may be null here; fillData replaces it with a fresh list on every
		// load.
		mCheckedList = (savedInstanceState == null) ? null
				: (ArrayList<String>) savedInstanceState
						.getStringArrayList(Common.getIntentName(IntentName,
								"checked_list"));
		if (mCheckedList == null) {
			Bundle extras = getIntent().getExtras();
			mCheckedList = extras != null ? (ArrayList<String>) extras
					.getStringArrayList(Common.getIntentName(IntentName,
							"checked_list")) : null;
		}

		setContentView(R.layout.acct_tran_list);

		mList = getListView();
		// A long press on the list opens the menu built in onCreateContextMenu.
		registerForContextMenu(mList);

		mMultiSelectButtonPanel = (LinearLayout) findViewById(R.id.multi_select_button_panel);
	}

	/**
	 * Opens the editor for the pressed row through editTran.
	 */
	protected void onLongListItemClick(View v, int pos, long id) {
		editTran(id);
	}

	/**
	 * Rebuilds the screen from the database: period label, currency, header balances, the
	 * transaction cursor with precomputed running totals, the row adapter and its binder, and the
	 * button handlers. It also discards the current selection.
	 */
	@Override
	protected void fillData() {

		mReportingPeriod = (TextView) findViewById(R.id.divider_left);
		mReportingPeriod.setVisibility(View.VISIBLE);
		updateReportingPeriodText(selectedPeriod.intValue());

		// The currency object is resolved on each call, from the account when one is selected,
		// otherwise from mCurrencyCode.
		if (mRowId != 0) {
			mCurrency = mDbHelper.fetchCurrencyObj(mDbHelper
					.getCurrencyByAccountId(this.mRowId));
		} else {
			mCurrency = mDbHelper.fetchCurrencyObj(mCurrencyCode);
		}

		// Must run before the running totals below, which start from the mStartBalance it loads.
		loadAccountInfo(startDate, endDate);

		// The query combines account, period, category, currency and the search filters; an mRowId
		// of 0 spans all accounts of the currency.
		Cursor tranCursor = mDbHelper.fetchAllTrans(mRowId, startDate,
				endDate, mCategoryId, mCurrency.getCurrencyCode(), mStatus, mSort,
				mTranType, mKeywords, mIncludeSubCats, mPayee);

		// Selection is reset on every reload, so checkboxes bound afterwards start unchecked and a
		// bulk action sees only rows checked since.
		mCheckedList = new ArrayList<String>();
		mFullItemList = new ArrayList<String>();

		// Voided rows are listed but left out of both sums. Example: a start balance of 100 with
		// amounts -30, 50 (void) and 20 gives running totals 70, 70, 90 and a period total of -10.
		double total = 0;
		double runningTotal = mStartBalance;

		if (tranCursor != null && tranCursor.getCount() > 0) {

			// Sized to this query so its indexes match the cursor positions used when binding the
			// status column; on an empty result the previous array is kept but no row reads it.
			mRunningTotal = new double[tranCursor.getCount()];

			tranCursor.moveToFirst();
			for (int i = 0; i < tranCursor.getCount(); i++) {

				long id = tranCursor.getLong(tranCursor
						.getColumnIndex("_id"));
				mFullItemList.add(String.valueOf(id).trim());

				String status = tranCursor.getString(tranCursor.
						getColumnIndex("status"));
				
				
				if ( ! status.equals(getString(R.string.transaction_status_void))) {
					total += tranCursor.getDouble(tranCursor
							.getColumnIndex("amount"));
					runningTotal += tranCursor.getDouble(tranCursor
							.getColumnIndex("amount"));
				}
							
				mRunningTotal[i] = runningTotal;

				// Advancing is skipped on the last row so the cursor is never moved past the end.
				if ( ! tranCursor.isLast()) {
					tranCursor.moveToNext();
				}
			}
			// get back to first
			tranCursor.moveToFirst();
		}

		mTotal = total;

		mNumRecords = (TextView) findViewById(R.id.divider_right);
		// [?number] in the localized template is replaced by the row count.
		mNumRecords.setText(getString(R.string.record_count).replace(
				"[?number]", String.valueOf(tranCursor.getCount())));

		// Runs after the loop because the category and search summaries show mTotal.
		displayAccountInfo();

		// Each column is paired with the view at the same index; the binder below decides how each
		// of these views is filled, and _id drives the checkbox.
		String[] from = new String[] { "title", "amount", "tran_date",
				"remarks", "color", "status", "_id" };
		int[] to = new int[] { R.id.text1, R.id.text2, R.id.text3,
				R.id.remarks, R.id.color_strip, R.id.status, R.id.checkbox };
		SimpleCursorAdapter tranAdapter = new SimpleCursorAdapter(this,
				R.layout.tran_row, tranCursor, from, to);
		setListAdapter(tranAdapter);

		// Icons
		mNoteIcon = getResources().getDrawable(R.drawable.ic_small_note);
		// ImageSpan draws a Drawable within its bounds, so each icon gets its intrinsic size
		// before use.
		mNoteIcon.setBounds(0, 0, mNoteIcon.getIntrinsicWidth(),
				mNoteIcon.getIntrinsicHeight());

		mRepeatIcon = getResources().getDrawable(R.drawable.ic_small_reload);
		mRepeatIcon.setBounds(0, 0, mRepeatIcon.getIntrinsicWidth(),
				mRepeatIcon.getIntrinsicHeight());

		mClearedIcon = getResources().getDrawable(R.drawable.ic_small_cleared);
		mClearedIcon.setBounds(0, 0, mClearedIcon.getIntrinsicWidth(),
				mClearedIcon.getIntrinsicHeight());

		mReconciledIcon = getResources().getDrawable(
				R.drawable.ic_small_reconciled);
		mReconciledIcon.setBounds(0, 0, mReconciledIcon.getIntrinsicWidth(),
				mReconciledIcon.getIntrinsicHeight());

		mPhotoIcon = getResources().getDrawable(R.drawable.ic_small_photo);
		mPhotoIcon.setBounds(0, 0, mPhotoIcon.getIntrinsicWidth(),
				mPhotoIcon.getIntrinsicHeight());

		// Returning true tells SimpleCursorAdapter the view is fully bound; false lets it apply
		// its default text binding for that column.
		tranAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

			@Override
			public boolean setViewValue(View view, Cursor cursor,
					int columnIndex) {

				boolean retval = false;
				TextView tv = (TextView) view;

				switch (view.getId()) {
				case R.id.text1:

					// Each marker added below is four characters, a space plus a three-character
					// placeholder, appended in the order repeat, note, cleared or reconciled,
					// photo.
					String title = cursor.getString(cursor
							.getColumnIndex("title"));
					String remarks = cursor.getString(cursor
							.getColumnIndex("remarks"));
					String status = cursor.getString(cursor
							.getColumnIndex("status"));
					long repeatId = cursor.getLong(cursor
							.getColumnIndex("repeat_id"));
					String photoId = cursor.getString(cursor
							.getColumnIndex("photo_id"));

					// spannable text for icons
					if (repeatId != 0) {
						title += " [r]";
					}
					if ( ! remarks.equals("")) {
						title += " [n]";
					}
					if (status.equals(getString(R.string.transaction_status_cleared)) ||
							status.equals(getString(R.string.transaction_status_reconciled))) {
						title += " [c]";
					}
					if (photoId != null && ! photoId.equals("")) {
						title += " [p]";
					}

					// The SPANNABLE buffer type lets getText be cast to Spannable so spans can be
					// added in place.
					tv.setText(title, TextView.BufferType.SPANNABLE);
					Spannable spannable = (Spannable) tv.getText();
					// Icons are laid over the placeholders from the end backwards, covering the
					// three bracket characters and leaving the space, and each placed icon moves
					// the window four characters left. Example: "Rent [r] [n]" has length 12, so
					// the note icon covers 9 to 12 and the repeat icon 5 to 8.
					int startPos = title.length() - 3;
					int endPos = title.length();

					if (photoId != null && ! photoId.equals("")) {
						ImageSpan photoIcon = new ImageSpan(mPhotoIcon,
								ImageSpan.ALIGN_BASELINE);
						spannable.setSpan(photoIcon, startPos, endPos,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

						startPos -= 4;
						endPos -= 4;
						retval = true;
					}

					// Cleared and reconciled share one placeholder, so only one of the two icons
					// is placed.
					if (status.equals(getString(R.string.transaction_status_cleared))) {
						ImageSpan clearedIcon = new ImageSpan(mClearedIcon,
								ImageSpan.ALIGN_BASELINE); 
						spannable.setSpan(clearedIcon, startPos, endPos,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						
						startPos -= 4;
						endPos -= 4;
						retval = true;
					} else if (status.equals(getString(R.string.transaction_status_reconciled))) {
						ImageSpan reconciledIcon = new ImageSpan(
								mReconciledIcon, ImageSpan.ALIGN_BASELINE);
						spannable.setSpan(reconciledIcon, startPos, endPos,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						
						startPos -= 4;
						endPos -= 4;
						retval = true;
					}
					
					if ( ! remarks.equals("")) {
						ImageSpan noteIcon = new ImageSpan(mNoteIcon,
								ImageSpan.ALIGN_BASELINE);
						spannable.setSpan(noteIcon, startPos, endPos,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						
						startPos -= 4;
						endPos -= 4;
						retval = true;
					}
					
					// Last in the chain, so the window is not shifted afterwards.
					if (repeatId != 0) {
						ImageSpan repeatIcon = new ImageSpan(mRepeatIcon,
								ImageSpan.ALIGN_BASELINE);
						spannable.setSpan(repeatIcon, startPos, endPos,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						
						retval = true;
					}
					
					break;

				case R.id.text2:
					// mark as strike through if void, color amount line
					status = cursor.getString(cursor
							.getColumnIndex("status"));
					// Strike-through is both set and removed because the list reuses row views, so
					// a flag left from a void row would otherwise carry over.
					if (status.equals(getString(R.string.transaction_status_void))) {
						tv.setPaintFlags(tv.getPaintFlags()
								| Paint.STRIKE_THRU_TEXT_FLAG);
					} else {
						tv.setPaintFlags(tv.getPaintFlags()
								& ~Paint.STRIKE_THRU_TEXT_FLAG);
					}

					double amount = cursor.getDouble(columnIndex);
					// Amounts whose magnitude reaches 100000 use the short format; negatives are
					// red and the rest dark green. For example, -150000 gets the short form in red
					// and 99999.99 the full form in green.
					if (amount < 0) {
						// negative, short format for large amounts
						if (amount <= -100000) {
							tv.setText(mCurrency.formatAmountShort(amount));
							tv.setTextSize(14);
						} else {
							tv.setText(mCurrency.formatAmount(amount));
							tv.setTextSize(14);
						}
						tv.setTextColor(Color.RED);
						retval = true;

					} else {
						// positive
						if (amount >= 100000) {
							tv.setText(mCurrency.formatAmountShort(amount));
							tv.setTextSize(14);
						} else {
							tv.setText(mCurrency.formatAmount(amount));
							tv.setTextSize(14);
						}
						tv.setTextColor(0xFF324C00);
						retval = true;
					}
					break;

				case R.id.text3:

					// The transaction date is stored as a long and shown as a month-day string.
					String tran_date = Local.getMonthDayDateString(cursor
							.getLong(columnIndex));
					tv.setText(tran_date);
					retval = true;
					break;

				case R.id.remarks:
					String category = cursor.getString(cursor
							.getColumnIndex("category_name"));
					long accountId = cursor.getLong(cursor
							.getColumnIndex("account_id"));
					long spltId = cursor.getLong(cursor
							.getColumnIndex("split_id"));

					// Split transactions show a generic split label instead of their category.
					if (spltId != 0) {
						category = getString(R.string.split_category);
					}

					remarks = cursor.getString(columnIndex);
					
					// The single-account view shows the remark, cut to its first 49 characters
					// plus "..." when longer than 50, or the category when there is no remark; the
					// multi-account view names the account instead.
					if (mRowId != 0) {				
						if (! remarks.equals("")) {
							remarks = (remarks.length() > 50) ? remarks.subSequence(
									0, 49) + "..." : remarks;
							tv.setText(remarks);
						} else {
							tv.setText(category);
						}

					} else {
						// A local DbAdapter is opened and closed for each bound row to resolve the
						// account name, shadowing the activity's mDbHelper.
						DbAdapter mDbHelper = new DbAdapter(view.getContext());
						mDbHelper.open();
						
						// With a category filter only the account name is shown; otherwise the
						// category and account appear together.
						if (mCategoryId != 0) {
							tv.setText(getString(R.string.account) + ": " + mDbHelper.getAccountNameById(accountId));
						} else {
							tv.setText(category + " (" + mDbHelper.getAccountNameById(accountId) + ")");
						}
						
						mDbHelper.close();
					}

					tv.setVisibility(View.VISIBLE);
					tv.setEnabled(true);

					retval = true;
					break;

				case R.id.color_strip:
					String category_color = cursor.getString(columnIndex);

		            // A # is prepended to the stored color before it is handed to
		            // GraphMgr.getCategoryStrip.
		            GradientDrawable gd = GraphMgr.getCategoryStrip("#" + category_color);
		            tv.setBackgroundDrawable(gd);
		            retval = true;
					break;

				case R.id.checkbox:
					final CheckBox cb = (CheckBox) view;

					// The id string becomes the checkbox tag, which the change listener, selectAll
					// and unselectAll use to find the row's id.
					String strItemId = String.valueOf(cursor.getLong(cursor
							.getColumnIndex("_id"))).trim();
					cb.setTag(strItemId);

					// The row layout is the checkbox's grandparent, and its background marks the
					// selection.
					final LinearLayout row = (LinearLayout) cb.getParent()
							.getParent();

					// Check state comes from mCheckedList rather than from the reused view, so
					// scrolling keeps each row's selection.
					int index = mCheckedList.indexOf(strItemId);

					if (index != -1) {
						cb.setChecked(true);
						row.setBackgroundColor(Color.parseColor("#e7e7e7"));
					} else {
						cb.setChecked(false);
						row.setBackgroundColor(Color.parseColor("#ffffff"));
					}

					// The listener reads the tag at event time, so it acts on whatever id the
					// reused checkbox now carries. Checking adds the id only when absent and
					// unchecking removes it only when present, keeping the list free of
					// duplicates.
					cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton button,
								boolean checked) {

							LinearLayout row = (LinearLayout) button
									.getParent().getParent();

							String tag = button.getTag().toString();
							int i = mCheckedList.indexOf(tag);

							if (checked) {
								row.setBackgroundColor(Color
										.parseColor("#e7e7e7"));
								if (i == -1) {
									mCheckedList.add(tag);
								}
							} else {
								row.setBackgroundColor(Color
										.parseColor("#ffffff"));
								if (i != -1) {
									mCheckedList.remove(i);
								}
							}

							// show/hide action panel
							if (!mCheckedList.isEmpty()) {
								showActionPanel();
							} else {
								hideActionPanel();
							}
						}
					});
					retval = true;
					break;

				case R.id.status:
					
					// Running totals are hidden in search results; otherwise the value precomputed
					// for this cursor position is shown.
					if ( ! mMode.equals("Search")) {
						tv.setText(mCurrency.formatAmount(mRunningTotal[cursor
						                									.getPosition()]));
					} else {
						tv.setText("");
					}
					
					retval = true;
					break;

				default:
					break;
				}

				return retval;
			}
		});

		// Button handlers are reattached on each reload; the clear button drops the whole
		// selection and restores the normal panel.
		Button button = (Button) findViewById(R.id.add);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				createTran();
			}
		});

		button = (Button) findViewById(R.id.changePeriod);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showDialog(PERIOD_DIALOG_ID);
			}
		});

		button = (Button) findViewById(R.id.action);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showDialog(MULTI_ACTION_DIALOG_ID);
			}
		});

		button = (Button) findViewById(R.id.clear);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				unselectAll();
				hideActionPanel();
			}
		});

		// The list opens scrolled to its last row.
		scrollTo(mList.getCount() - 1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu
				.add(0, ACCOUNTS_TRANSFER_ID, 0, getString(R.string.make_a_transfer))
				.setIcon(R.drawable.ic_transfer);
		menu
				.add(0, CHARTS_ID, 1, getString(R.string.view_reports))
				.setIcon(R.drawable.ic_view_reports);
		menu
				.add(0, SEARCH_ID, 2, getString(R.string.advanced_search))
				.setIcon(R.drawable.ic_find);
		menu
				.add(0, MANAGE_CATEGORIES_ID, 3,
						getString(R.string.manage_categories)).setIcon(
						R.drawable.ic_manage_categories);
		menu
				.add(0, ACCOUNTS_ID, 4, getString(R.string.accounts_overview))
				.setIcon(R.drawable.ic_home);

		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Ids not handled here fall through to the superclass.
		switch (item.getItemId()) {
		case INSERT_ID:
			createTran();
			return true;
		case PERIOD_ID:
			showDialog(PERIOD_DIALOG_ID);
			return true;
		case CHARTS_ID:
			showDialog(CHARTS_DIALOG_ID);
			return true;
		case SEARCH_ID:
			search();
			return true;
		case MANAGE_PAYEES_ID:
			managePayees();
			return true;
		case MANAGE_CATEGORIES_ID:
			manageCategories();
			return true;
		case ACCOUNTS_ID:
			listAccounts();
			return true;
		case ACCOUNTS_TRANSFER_ID:
			makeTransfer();
			return true;
		}

		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		// With no selection the menu acts on the pressed row and includes copy and move; with a
		// selection the labels switch to plural bulk actions, and copy and move are left out.
		if (mCheckedList.size() <= 0) {
			menu.add(0, SELECT_ALL_ID, 0, R.string.select_all);
			menu.add(0, DELETE_ID, 1, R.string.menu_delete);
			menu
					.add(0, CLEAR_ID, 2,
							R.string.menu_clear_transaction);
			menu
					.add(0, RECONCILE_ID, 3,
							R.string.menu_reconcile_transaction);
			menu
					.add(0, UNCLEAR_ID, 4,
							R.string.menu_unclear_transaction);
			menu.add(0, VOID_ID, 5, R.string.menu_void_transaction);
			menu.add(0, COPY_ID, 6, R.string.menu_copy_transaction);
			menu.add(0, MOVE_ID, 7, R.string.menu_move_transaction);
		} else {
			menu.add(0, SELECT_ALL_ID, 0, R.string.select_all);
			menu.add(0, DELETE_ID, 1, R.string.delete_transactions);
			menu
					.add(0, CLEAR_ID, 2,
							R.string.clear_transactions);
			menu
					.add(0, RECONCILE_ID, 3,
							R.string.reconcile_transactions);
			menu
					.add(0, UNCLEAR_ID, 4,
							R.string.unclear_transactions);
			menu.add(0, VOID_ID, 5, R.string.void_transactions);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// info gives the pressed row's id and list position; single-row actions use it, while bulk
		// actions ignore it and act on mCheckedList.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();

		switch (item.getItemId()) {
		case DELETE_ID:
			// A single delete stores the id and asks for confirmation. A bulk delete sets the
			// action label and rebuilds ACTION_DIALOG_ID so its message carries the current count,
			// since showDialog otherwise reuses a dialog created earlier.
			if (mCheckedList.size() <= 0) {
				mDeleteId = info.id;
				showDialog(DELETE_DIALOG_ID);
			} else {
				mActionType = getString(R.string.delete_transactions);
				removeDialog(ACTION_DIALOG_ID);
				showDialog(ACTION_DIALOG_ID);
			}
			break;

		case EDIT_ID:
			editTran(info.id);
			break;

		case COPY_ID:

			// Split transactions and either side of a transfer pair (a non-zero pair id) are
			// refused; either way the list is reloaded and scrolled back to the pressed row.
			Tran objTran = mDbHelper.fetchTranObj(info.id);

			if (objTran.getSplitId() != 0) {
				Messages.showMsg(this, getString(R.string.this_transaction_cannot_be_copied));
			} else {

				if (mDbHelper.getXferTranPairId(info.id) == 0) {
					mDbHelper.copyTran(info.id);
				} else {
					Messages.showMsg(this, getString(R.string.this_transaction_cannot_be_copied));
				}
			}

			fillData();
			scrollTo(info.position);
			break;

		case MOVE_ID:
			// Uses the same checks as copy; the move itself only happens through the account
			// chooser dialog, which reads moveTranId.
			moveTranId = info.id;
			objTran = mDbHelper.fetchTranObj(info.id);

			if (objTran.getSplitId() != 0) {
				Messages.showMsg(this, getString(R.string.this_transaction_cannot_be_moved));
			} else {

				if (mDbHelper.getXferTranPairId(info.id) == 0) {
					showDialog(MOVE_TRAN_DIALOG_ID);
				} else {
					Messages.showMsg(this, getString(R.string.this_transaction_cannot_be_moved));
				}
			}

			break;

		case SELECT_ALL_ID:
			selectAll();
			break;			
			
		case CLEAR_ID:

			if (mCheckedList.size() <= 0) {
				// Statuses are stored as the localized labels, the same strings the row binder and
				// fillData compare against.
				mDbHelper.updateTranStatus(info.id,
						getString(R.string.transaction_status_cleared));

				Messages.showMsg(this, getString(R.string.the_transaction_has_been_marked_as_cleared));

				fillData();
				scrollTo(info.position);
			} else {
				mActionType = getString(R.string.clear_transactions);
				removeDialog(ACTION_DIALOG_ID);
				showDialog(ACTION_DIALOG_ID);
			}
			break;

		case RECONCILE_ID:

			if (mCheckedList.size() <= 0) {			
				mDbHelper.updateTranStatus(info.id,
						getString(R.string.transaction_status_reconciled));

				Messages.showMsg(this,
						getString(R.string.the_transaction_has_been_marked_as_reconciled));

				fillData();
				scrollTo(info.position);
			} else {
				mActionType = getString(R.string.reconcile_transactions);
				removeDialog(ACTION_DIALOG_ID);
				showDialog(ACTION_DIALOG_ID);
			}
			break;

		case UNCLEAR_ID:
			
			if (mCheckedList.size() <= 0) {		
				mDbHelper.updateTranStatus(info.id,
						getString(R.string.transaction_status_uncleared));
	
				Messages.showMsg(this, getString(R.string.the_transaction_has_been_marked_as_uncleared));
	
				fillData();
				scrollTo(info.position);
			} else {
				mActionType = getString(R.string.unclear_transactions);
				removeDialog(ACTION_DIALOG_ID);
				showDialog(ACTION_DIALOG_ID);
			}			
			
			break;

		case VOID_ID:
			
			if (mCheckedList.size() <= 0) {	
				mDbHelper.updateTranStatus(info.id,
						getString(R.string.transaction_status_void));

				Messages.showMsg(this, getString(R.string.the_transaction_has_been_marked_as_void));

				fillData();
				scrollTo(info.position);
			} else {
				mActionType = getString(R.string.void_transactions);
				removeDialog(ACTION_DIALOG_ID);
				showDialog(ACTION_DIALOG_ID);
			}	
			
			break;
		}

		// The superclass is still called after a handled item, and its result is returned.
		return super.onContextItemSelected(item);
	}

	/**
	 * Without a current account, the user first picks one from SELECT_ACCOUNT_DIALOG_ID, which
	 * then calls the overload.
	 */
	private void createTran() {
		if (mRowId != 0) {
			createTran(mRowId);
		} else {
			showDialog(SELECT_ACCOUNT_DIALOG_ID);
		}
	}

	/**
	 * Opens TranEdit for a new transaction prefilled with the account and the current category
	 * filter; the list refreshes through onResume when it returns.
	 */
	private void createTran(long accountId) {
		Intent i = new Intent(this, TranEdit.class);
		i.putExtra(Common.getIntentName("TranEdit", "account_id"), accountId);
		i.putExtra(Common.getIntentName("TranEdit", "category_id"), mCategoryId);
		startActivityForResult(i, ACTIVITY_CREATE);
	}

	private void listAccounts() {
		Intent i = new Intent(this, AccountList.class);
		startActivity(i);
	}

	/**
	 * A tap on a row does nothing while any row is checked.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// edit only if no selection made
		if (mCheckedList.isEmpty()) {
			editTran(id);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Only search results are handled; they replace the filters, account and currency. The
		// reload happens in onResume, which runs after this callback.
		switch (requestCode) {
		case ACTIVITY_SEARCH:
			if (resultCode == RESULT_OK) {

				long accountId = intent.getExtras().getLong("account_id");
				long categoryId = intent.getExtras().getLong("category_id");
				String currencyCode = intent.getExtras().getString(
						"currency_code");
				String status = intent.getExtras().getString("status");
				String sort = intent.getExtras().getString("sort");
				String tranType = intent.getExtras().getString("tran_type");
				String keywords = intent.getExtras().getString("keywords");
				String mode = intent.getExtras().getString("mode");

				if (!status.equals("")) {
					mStatus = status;
				} else {
					mStatus = "";
				}

				// A blank sort falls back to date ascending, while a blank status or mode becomes
				// empty.
				if (!sort.equals("")) {
					mSort = sort;
				} else {
					mSort = Common.SORT_BY_DATE_ASCENDING;
				}

				if (!mode.equals("")) {
					mMode = mode;
				} else {
					mMode = "";
				}

				mTranType = tranType;
				mKeywords = keywords;
				mCategoryId = categoryId;
				// An account of 0 from the search spans all accounts of the chosen currency, so
				// the currency then comes from the result instead of an account.
				mRowId = accountId;

				// set currency code
				mDbHelper.open();

				if (accountId != 0) {
					mCurrencyCode = mDbHelper
							.getCurrencyByAccountId(accountId);
				} else {
					mCurrencyCode = currencyCode;
				}

				mCurrency = mDbHelper.fetchCurrencyObj(mCurrencyCode);
				mDbHelper.close();
			}

			break;
		}
	}

	/**
	 * Fills the header with account and category names and loads every balance used by fillData
	 * and displayAccountInfo; for a single account it also overwrites mCurrencyCode from the
	 * account row.
	 */
	private void loadAccountInfo(long startDate, long endDate) {
		TextView mAccountNameText = mH1LeftText;
		TextView mTopLeftH2Text = mH2LeftText;

		if (mRowId != 0){
			Cursor accountCursor = mDbHelper.fetchAccount(mRowId);

			mAccountName = accountCursor.getString(accountCursor
					.getColumnIndexOrThrow("name"));
			mCurrencyCode = accountCursor.getString(accountCursor
					.getColumnIndex("currency"));

			accountCursor.close();
		} else {
			mAccountName = getString(R.string.all) + " " + mCurrencyCode
					+ " " + getString(R.string.accounts);
		}
		
		// A category filter shows the account name with an expenses suffix and the category name
		// underneath.
		if (mCategoryId != 0) {
			mCategoryName = mDbHelper.getCategoryById(mCategoryId);

			mAccountNameText.setText(mAccountName + ": " + getString(R.string.expenses));
			mTopLeftH2Text.setText(mCategoryName);
		} else {
			mCategoryName = "";

			mTopLeftH2Text.setText(getString(R.string.transactions));
			mAccountNameText.setText(mAccountName);
		}

		mInitialBalance = mDbHelper.getStartBalance(mRowId, mCurrencyCode);
		// Balance as of the end of the day before startDate; fillData adds each row's amount to it
		// to get the running totals.
		mStartBalance = mDbHelper.getBalance(mRowId,
				Common.getEndOfDay(Common.dateAdd(startDate, -1)),
				mCurrencyCode);
		mEndBalance = mDbHelper.getBalance(mRowId, endDate, mCurrencyCode);
		mEndBalancePosted = mDbHelper.getPostedBalance(mRowId, endDate,
				mCurrencyCode);

		// When accountBalanceDisplay is 1, 0 is passed as the date and the value is labelled final
		// balance; otherwise the balance runs to the end of today.
		if (Common.accountBalanceDisplay == 1) {
			mCurrentBalance = mDbHelper.getBalance(mRowId, 0, mCurrencyCode);
		} else {
			mCurrentBalance = mDbHelper.getBalance(mRowId, Common.getTodayEnd(),
					mCurrencyCode);
		}

		TextView h1Right = mH1RightText;

		if (Common.accountBalanceDisplay == 1) {
			h1Right.setText(getString(R.string.final_balance));
		} else {
			h1Right.setText(getString(R.string.todays_balance));
		}
	}

	/**
	 * Update account filter summary of a list screen
	 */
	private void displayAccountInfo() {

		TextView mCurrentBalanceLabel = mH1RightText;
		TextView mCurrentBalanceValue = mH2RightText;

		// Without a category filter the summary shows either the search criteria and total, or the
		// period's start and end balances, and the top-right value is the current balance.
		if (mCategoryId == 0) {
			if (mMode.equals("Search")) {
				String searchParams = "";
				
				// Only non-empty criteria are listed, each as a quoted pair and joined with
				// commas.
				if (!mStatus.equals(""))
					searchParams += getString(R.string.status) + "='" + mStatus + "'";
				if (!mKeywords.equals(""))
					searchParams += (!searchParams.equals("") ? ", " : "")
							+ getString(R.string.keywords) + "='" + mKeywords + "'";
				if (!mTranType.equals(""))
					searchParams += (!searchParams.equals("") ? ", " : "")
							+ getString(R.string.tran_type) + "='" + mTranType + "'";
				
				mSummaryTopText.setText(searchParams + " ");

				mSummaryBottomText.setVisibility(View.VISIBLE);
				mSummaryBottomText.setText(getString(R.string.total_amount) + ": "
						+ mCurrency.formatAmount(mTotal));
			} else {

				mSummaryTopText.setText(getString(R.string.balance_at_start_of) + " "
						+ Local.getDateString(startDate) + ": "
						+ mCurrency.formatAmount(mStartBalance));
				mSummaryTopText.setTextSize(13);

				Date date = new Date(endDate);
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(date);

				// When the posted balance at the end date differs from the opening balance, the
				// line also shows the cleared part in brackets and uses a smaller text size.
				if (mEndBalancePosted != mInitialBalance) {
					mSummaryBottomText.setText(getString(R.string.balance) + " ("
							+ Local.getMonthDayDateString(calendar
									.getTimeInMillis()) + "): "
							+ mCurrency.formatAmount(mEndBalance) + " ("
							+ getString(R.string.transaction_status_cleared) + ": "
							+ mCurrency.formatAmount(mEndBalancePosted) + ")");
					mSummaryBottomText.setTextSize(12);
				} else {
					mSummaryBottomText.setText(getString(R.string.balance_at_end_of)
							+ " " + Local.getDateString(endDate) + ": "
							+ mCurrency.formatAmount(mEndBalance));
					mSummaryBottomText.setTextSize(13);
				}
			}

			mCurrentBalanceValue.setText(mCurrency
					.formatAmount(mCurrentBalance));

			if (mCurrentBalance < 0) {
				mCurrentBalanceValue.setTextColor(Color.RED);
			} else {
				mCurrentBalanceValue.setTextColor(0xFF99ff00);
			}
		} else {

			// With a category filter the total replaces both summary lines and the header value. A
			// negative or zero total is labelled spent and shown in red with its sign flipped, and
			// a positive total is labelled received in green; for example, -250 shows as 250
			// spent.
			mSummaryTopText.setVisibility(View.GONE);
			mSummaryBottomText.setVisibility(View.VISIBLE);

			mSummaryBottomText.setText(getString(R.string.total_amount) + ": "
					+ mCurrency.formatAmount(mTotal));

			// toggle/set negative as positive incomes are found
			if (mTotal < 0) {
				// retain expenses label
				mCurrentBalanceLabel.setText(getString(R.string.total_spent)
						+ ":");

				mCurrentBalanceValue.setTextColor(Color.RED);
				mCurrentBalanceValue.setText(mCurrency.formatAmount(-1 * mTotal));
			} else if (mTotal == 0) {

				// retain expenses label
				mCurrentBalanceLabel.setText(getString(R.string.total_spent)
						+ ":");

				mCurrentBalanceValue.setTextColor(Color.RED);
				mCurrentBalanceValue.setText(mCurrency.formatAmount(1 * mTotal));

			} else {

				// show incomes label
				mCurrentBalanceLabel.setText(getString(R.string.total_received)
						+ ":");

				mCurrentBalanceValue.setTextColor(0xFF99ff00);
				mCurrentBalanceValue.setText(mCurrency.formatAmount(mTotal));
			}
		}
	}

	/**
	 * Refreshes the period label after the superclass applies the new period.
	 */
	@Override
	protected void updateReportingPeriod(int period) {
		super.updateReportingPeriod(period);
		updateReportingPeriodText(period);
	}

	/**
	 * Update tranlist reporting period text
	 * 
	 * @param period
	 *            Selected period id
	 */
	protected void updateReportingPeriodText(int period) {

		// from/to period
		if (period == 18) {

			// Period id 18 shows the explicit start and end dates; any other id shows its name
			// from getPeriodById.
			mReportingPeriod.setText(Local.getDateString(startDate) + " "
					+ getString(R.string.to) + " "
					+ Local.getDateString(endDate));
		} else {
			mReportingPeriod.setText(getPeriodById(selectedPeriod.intValue()));
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The superclass result is kept for ids not handled here.
		Dialog dialog = super.onCreateDialog(id);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// This local helper stays open while lists are built and is closed at the end; click
		// handlers run later, so each one reopens and closes it.
		final DbAdapter mDbHelper = new DbAdapter(this);
		mDbHelper.open();

		switch (id) {
		case CHARTS_DIALOG_ID:

			// The chosen index is handed straight to viewChart.
			String[] items = getResources().getStringArray(R.array.report);
			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
					R.layout.simple_list_item_1, items);

			builder.setTitle(getString(R.string.select_a_report));
			builder.setAdapter(arrayAdapter,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							viewChart(item);
						}
					});

			dialog = builder.create();
			break;
		case MOVE_TRAN_DIALOG_ID:
			builder.setTitle(getString(R.string.select_account));
			// Target accounts are limited to the current currency and resolved back to an id by
			// name; the list is fixed when the dialog is first created.
			final String[] accountsList = mDbHelper.getAccountNameListByCurrency(mCurrencyCode);
			ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this,
					R.layout.simple_list_item_1, accountsList);
			builder.setAdapter(adapter1,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {

							mDbHelper.open();
							mDbHelper.moveTran(moveTranId, mDbHelper
									.getAccountIdByName(accountsList[item]));
							mDbHelper.close();

							fillData();
						}
					});
			dialog = builder.create();
			break;

		case DELETE_DIALOG_ID:
			builder.setTitle(getString(R.string.delete));
			builder.setIcon(R.drawable.ic_info);
			builder.setMessage(getString(R.string.the_transaction_will_be_deleted));
			builder.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							mDbHelper.open();
							// The deleted message only appears when deleteTran reports success,
							// and the list reloads either way.
							if (mDbHelper.deleteTran(mDeleteId)) {
								showDeletedMsg();
							}
							mDbHelper.close();
							fillData();
						}
					});
			builder.setNegativeButton(getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					});
			dialog = builder.create();
			break;

		// New transactions in an all-accounts view go to the account picked here, limited to the
		// current currency.
		case SELECT_ACCOUNT_DIALOG_ID:
			builder.setTitle(getString(R.string.select_account));
			final String[] accounts = mDbHelper
					.getAccountNameListByCurrency(mCurrency.getCurrencyCode());
			ArrayAdapter<String> accountsAdapter = new ArrayAdapter<String>(
					this, R.layout.simple_list_item_1, accounts);
			builder.setAdapter(accountsAdapter,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {

							mDbHelper.open();
							createTran(mDbHelper.getAccountIdByName(accounts[item]));
							mDbHelper.close();
						}
					});
			dialog = builder.create();
			break;

		case MULTI_ACTION_DIALOG_ID:

			mActionType = "";

			String[] multiActions = getResources().getStringArray(
					R.array.multi_action);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					R.layout.simple_list_item_1, multiActions);

			builder.setTitle(getString(R.string.select_action));
			builder.setAdapter(adapter,
					new DialogInterface.OnClickListener() {
						// Each action sets its label and recreates the confirmation dialog; item 5
						// selects everything without confirmation.
						public void onClick(DialogInterface dialog, int item) {

							// 0=delete, 1=clear, 2=reconcile, 3=unclear, 4=void, 5=select all
							if (item == 0) {
								// confirm

								mActionType = getString(R.string.delete_transactions);
								removeDialog(ACTION_DIALOG_ID);
								showDialog(ACTION_DIALOG_ID);

							} else if (item == 1) {
								// confirm

								mActionType = getString(R.string.clear_transactions);
								removeDialog(ACTION_DIALOG_ID);
								showDialog(ACTION_DIALOG_ID);

							} else if (item == 2) {
								// confirm

								mActionType = getString(R.string.reconcile_transactions);
								removeDialog(ACTION_DIALOG_ID);
								showDialog(ACTION_DIALOG_ID);

							} else if (item == 3) {
								// confirm

								mActionType = getString(R.string.unclear_transactions);
								removeDialog(ACTION_DIALOG_ID);
								showDialog(ACTION_DIALOG_ID);

							} else if (item == 4) {
								// confirm

								mActionType = getString(R.string.void_transactions);
								removeDialog(ACTION_DIALOG_ID);
								showDialog(ACTION_DIALOG_ID);

							} else if (item == 5) {
								selectAll();
							}
						}
					});
			dialog = builder.create();
			break;

		case ACTION_DIALOG_ID:
			builder.setTitle(mActionType);
			builder.setIcon(R.drawable.ic_info);

			String message = "";
			
			// The message template follows the label; an unknown label leaves it empty.
			if (mActionType.equals(getString(R.string.delete_transactions))) {
				message = getString(R.string.delete_transactions_confirmation_message);
			} else if (mActionType.equals(getString(R.string.clear_transactions))) {
				message = getString(R.string.clear_transactions_confirmation_message);
			} else if (mActionType.equals(getString(R.string.unclear_transactions))) {
				message = getString(R.string.unclear_transactions_confirmation_message);
			} else if (mActionType.equals(getString(R.string.reconcile_transactions))) {
				message = getString(R.string.reconcile_transactions_confirmation_message);
			} else if (mActionType.equals(getString(R.string.void_transactions))) {
				message = getString(R.string.void_transactions_confirmation_message);
			}
			
			// [?number] becomes the number of checked rows at the time the dialog is built, so
			// callers remove the dialog before showing it.
			message = message.replace("[?number]", String.valueOf(mCheckedList.size()));
			
			builder.setMessage(message);
			builder.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

							mDbHelper.open();

							// The result stays -1 only when no label matched, and then no success
							// message is shown; otherwise the count returned by the helper is
							// reported.
							int result = -1;

							if (mActionType.equals(getString(R.string.delete_transactions))) {
								result = mDbHelper.deleteAllTran(mCheckedList);
							} else if (mActionType.equals(getString(R.string.clear_transactions))) {
								result = mDbHelper.updateAllTranStatus(mCheckedList, 
										getString(R.string.transaction_status_cleared));
							} else if (mActionType.equals(getString(R.string.unclear_transactions))) {
								result = mDbHelper.updateAllTranStatus(mCheckedList, 
										getString(R.string.transaction_status_uncleared));
							} else if (mActionType.equals(getString(R.string.reconcile_transactions))) {
								result = mDbHelper.updateAllTranStatus(mCheckedList, 
										getString(R.string.transaction_status_reconciled));
							} else if (mActionType.equals(getString(R.string.void_transactions))) {
								result = mDbHelper.updateAllTranStatus(mCheckedList, 
										getString(R.string.transaction_status_void));
							}
							
							if (result != -1) {
								showOpSuccessMsg(result);
							}

							mDbHelper.close();

							// Reloading also empties mCheckedList.
							fillData();
						}
					});

			builder.setNegativeButton(getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// noop
						}
					});

			dialog = builder.create();
			break;
		}

		mDbHelper.close();

		return dialog;
	}

	/**
	 * Saves the account, period bounds, period id and selection under keys prefixed with
	 * IntentName; among these, onCreate in this class reads back only the selection.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong(
				Common.getIntentName(IntentName, "account_id"), mRowId);
		outState.putLong(
				Common.getIntentName(IntentName, "start_date"),
				startDate);
		outState.putLong(
				Common.getIntentName(IntentName, "end_date"), endDate);
		outState.putLong(
				Common.getIntentName(IntentName, "period"),
				selectedPeriod);

		outState.putStringArrayList(Common.getIntentName(IntentName, "checked_list"),
				mCheckedList);
	}

	private void manageCategories() {
		Intent i = new Intent(this, CategoryList.class);
		startActivity(i);
	}

	private void managePayees() {
		Intent i = new Intent(this, PayeeList.class);
		startActivity(i);
	}

	/**
	 * The current filters are passed so the search screen starts from them; its result returns
	 * through onActivityResult under ACTIVITY_SEARCH.
	 */
	private void search() {
		Intent i = new Intent(this, Search.class);
		i.putExtra(Common.getIntentName("Search", "account_id"), mRowId);
		i.putExtra(Common.getIntentName("Search", "category_id"), mCategoryId);
		i.putExtra(Common.getIntentName("Search", "currency_code"), mCurrencyCode);
		i.putExtra(Common.getIntentName("Search", "status"), mStatus);
		i.putExtra(Common.getIntentName("Search", "sort"), mSort);
		startActivityForResult(i, ACTIVITY_SEARCH);
	}

	protected void showDeletedMsg() {
		Messages.showDeletedMsg(this, getString(R.string.transaction));
	}
	
	protected void showOpSuccessMsg(int numRecordsAffected) {
		// [?num_records] is replaced by the count of affected rows.
		Messages.showMsg(this, getString(R.string.mass_operation_successful_message).replace("[?num_records]", String.valueOf(numRecordsAffected)));
	}
	

	/**
	 * Split transactions open the split editor keyed by split id, with payee and currency; plain
	 * ones open TranEdit by id.
	 */
	protected void editTran(long id) {
		mDbHelper.open();

		Tran objTran = mDbHelper.fetchTranObj(id);

		// if transaction has split categories then handle it differently
		if (objTran.getSplitId() != 0) {
			Intent i = new Intent(this, SplitTranEdit.class);
			i.putExtra(Common.getIntentName("SplitTranEdit", "_id"), objTran.getSplitId());
			i.putExtra(Common.getIntentName("SplitTranEdit", "payee"), objTran.getPayee());
			i.putExtra(Common.getIntentName("SplitTranEdit", "currency_code"), mCurrencyCode);
			startActivityForResult(i, ACTIVITY_EDIT);

		} else {
			Intent i = new Intent(this, TranEdit.class);
			i.putExtra(Common.getIntentName("TranEdit", "_id"), id);
			startActivityForResult(i, ACTIVITY_EDIT);
		}
	}

	protected void makeTransfer() {

		// Transfers need at least two accounts in the current account's currency; otherwise an
		// error message is shown.
		String[] accounts = mDbHelper
				.getAccountNameListByCurrency(mDbHelper.getCurrencyByAccountId(mRowId));

		if (accounts.length > 1) {
			Intent i = new Intent(this, TranEdit.class);
			i.putExtra(Common.getIntentName("TranEdit", "mode"), "Transfer");
			i.putExtra(Common.getIntentName("TranEdit", "account_id"), mRowId);

			startActivityForResult(i, ACTIVITY_TRANSFER);
		} else {
			Messages.showMsg(this, getString(R.string.transfer_currency_error_message));
		}
	}

	/**
	 * Scroll to a position on the list
	 */
	protected void scrollTo(int position) {
		mList.setSelection(position);
	}

	/**
	 * The multi-select panel replaces the normal buttons while any row is checked.
	 */
	protected void showActionPanel() {
		mButtonPanel.setVisibility(View.GONE);
		mMultiSelectButtonPanel.setVisibility(View.VISIBLE);
	}

	protected void hideActionPanel() {
		mButtonPanel.setVisibility(View.VISIBLE);
		mMultiSelectButtonPanel.setVisibility(View.GONE);
	}
	
	/**
	 * Only rows with a visible checkbox can be found by tag, but every id is still added so rows
	 * bound later come back checked. Checking a found box fires its listener, which already adds
	 * the id, so the contains test prevents duplicates.
	 */
	protected void selectAll() {
		ListView lv = getListView();

		for (int i = 0; i < mFullItemList.size(); i++) {

			String strTranId = mFullItemList.get(i);
			CheckBox cb = (CheckBox) lv.findViewWithTag(strTranId);

			if (cb != null) {
				cb.setChecked(true);
			}

			if (!mCheckedList.contains(strTranId)) {
				mCheckedList.add(strTranId);
			}
		}		
	}
	
	/**
	 * Unchecks the visible boxes and empties the selection; the clear runs inside the loop, so
	 * with an empty mFullItemList the selection is left as it is.
	 */
	protected void unselectAll() {
		ListView lv = getListView();

		for (int i = 0; i < mFullItemList.size(); i++) {

			String strTranId = mFullItemList.get(i);
			CheckBox cb = (CheckBox) lv.findViewWithTag(strTranId);

			if (cb != null) {
				cb.setChecked(false);
			}

			mCheckedList.clear();
		}	
	}

	/**
	 * Every return to the screen reapplies the skin and reloads, which also picks up filters set
	 * in onActivityResult and edits made in other activities.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		initSkin(mDbHelper, "EasyMoney", true);
		fillData();
	}
	

}
