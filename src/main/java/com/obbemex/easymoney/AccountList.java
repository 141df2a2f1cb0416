/*
 * Runs the accounts overview screen: it lists every account with its balance and a two-part
 * monthly budget bar. It is also the hub for transactions, transfers, reports, settings, passcode
 * security, licensing, and backup and CSV/QIF import and export. onResume opens the database,
 * loads the license, settings and passcode, and calls main, which skins the layout and fills the
 * list; onPause closes the database again. Most actions run through numbered dialogs built in
 * onCreateDialog that share fields such as mArchive, mQIF and the CSV/QIF spinners, so the step
 * that sets a field must run before the dialog that reads it. Long backup and import jobs run on
 * worker threads that pass their outcome back through result fields and runOnUiThread, and most
 * closing dialogs call restart to rebuild the screen.
 */
package com.obbemex.easymoney;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.obbemex.promotionboard.PromotionActivity;

import java.util.Calendar;

public class AccountList extends MyListActivity {
	/**
	 * Dialog ids passed to showDialog. The values 0 to 36 are each used exactly once, so a new
	 * dialog needs an unused number, or onCreateDialog would build some other dialog for it.
	 */
	static final int DELETE_DIALOG_ID = 0;
	static final int IMPORT_DATA_DIALOG_ID = 6;
	static final int CONFIRM_IMPORT_DATA_DIALOG_ID = 7;
	static final int REGISTER_DIALOG_ID = 2;
	static final int INVALID_LICENSE_KEY_DIALOG_ID = 3;
	static final int REGISTRATION_SUCCESS_DIALOG_ID = 4;
	static final int BACKUP_DIALOG_ID = 8;
	static final int PURGE_BACKUP_DIALOG_ID = 9;
	static final int BACKUP_DISABLED_DIALOG_ID = 11;
	static final int PASSCODE_DIALOG_ID = 12;
	static final int SETTINGS_DIALOG_ID = 13;
	static final int SECURITY_DIALOG_ID = 14;
	static final int LOGIN_ERROR_DIALOG_ID = 16;
	static final int RESTORE_SUCCESS_DIALOG_ID = 17;
	static final int SET_PASSCODE_ERROR_DIALOG_ID = 15;
	static final int UNKNOWN_ERROR_DIALOG_ID = 22;
	static final int MAKE_TRANSFER_DIALOG_ID = 19;
	static final int CSV_IMPORT_ERROR_DIALOG_ID = 25;
	static final int IMPORT_CSV_SUCCESS_DIALOG_ID = 26;
	static final int IMPORT_QIF_SUCCESS_DIALOG_ID = 36;
	static final int QIF_END_DATE_DIALOG_ID = 32;
	/**
	 * Menu item ids for the options and context menus. These are a separate numbering from the
	 * dialog ids, so ABOUT_ID and BACKUP_DIALOG_ID can both be 8, but within the menus every id
	 * must stay distinct for the switch statements to route picks correctly.
	 */
	private static final int ABOUT_ID = 8;
	private static final int MANAGE_CATEGORIES_ID = 2;
	private static final int BILL_REMINDERS_ID = 4;
	private static final int USER_SETTINGS_ID = 12;
	private static final int BACKUP_ID = 11;
	private static final int IMPORT_ID = 10;
	private static final int EXPORT_ID = 9;
	private static final int REORDER_ACCOUNT_ID = 18;
	private static final int VIEW_REPORTS_ID = 17;
	private static final int ACCOUNTS_TRANSFER_ID = 16;
	private static final int MANAGE_PROJECTS_ID = 19;
	private static final int MANAGE_PAYEES_ID = 20;
	static final int REPORT_ACCOUNTS_DIALOG_ID = 27;
	static final int SELECT_REPORT_DIALOG_ID = 28;
	static final int REORDER_ACCOUNT_DIALOG_ID = 29;
	/**
	 * Request codes for startActivityForResult. They share one numbering with the ACTIVITY_
	 * constants below, the values 0 to 13 are each used once, and onActivityResult dispatches on
	 * them.
	 */
	protected static final int NEW_PASSCODE = 3;
	protected static final int CONFIRM_PASSCODE = 4;
	static final int BACKUP_SUCCESS_DIALOG_ID = 18;
	static final int EXPORT_CSV_DIALOG_ID = 20;
	static final int EXPORT_SUCCESS_DIALOG_ID = 21;
	static final int WHATSNEW_DIALOG_ID = 23;
	static final int IMPORT_CSV_DIALOG_ID = 24;
	static final int QIF_DIALOG_ID = 30;
	static final int QIF_START_DATE_DIALOG_ID = 31;
	private static final int EDIT_ID = 6;
	private static final int DELETE_ID = 7;
	private static final int ADD_TRAN_ID = 15;
	private static final int TRANSFER_ID = 14;
	private static final int VIEW_ID = 13;
	static final int ABOUT_DIALOG_ID = 1;
	static final int EULA_DIALOG_ID = 10;
	static final int TRIAL_EXPIRED_DIALOG_ID = 5;
	static final int QIF_ACCOUNT_DIALOG_ID = 34;
	static final int QIF_IMPORT_ERROR_DIALOG_ID = 35;
	static final int QIF_DATE_ERROR_DIALOG_ID = 33;
	/**
	 * Day, month and year of the QIF start and end dates, kept in DatePicker form, where the month
	 * is zero-based (January is 0). They seed the date picker dialogs and are turned into text by
	 * updateStartDateDisplay and updateEndDateDisplay.
	 */
	public int mStartDay;
	public int mStartMonth;
	public int mStartYear;
	public int mEndDay;
	public int mEndMonth;
	public int mEndYear;
	protected static final int ACTIVITY_CREATE = 0;
	protected static final int ACTIVITY_EDIT = 1;
	protected static final int ACTIVITY_VIEW = 2;
	protected static final int ACTIVITY_EDIT_SETTINGS = 8;
	protected static final int ACTIVITY_EDIT_CURRENCY_SETTINGS = 9;
	protected static final int ACTIVITY_EDIT_DISPLAY_SETTINGS = 10;
	protected static final int ACTIVITY_EDIT_BACKUP_SETTINGS = 11;
	protected static final int ACTIVITY_EDIT_OTHER_SETTINGS = 12;
	protected static final int ACTIVITY_UPGRADE = 13;
	protected static final int ACTIVITY_LOGIN = 5;
	protected static final int ACTIVITY_TRANSFER = 6;
	protected static final int ACTIVITY_ADD_TRAN = 7;
	/**
	 * Row id of the account picked for deletion from the context menu. The delete confirmation
	 * reads it only when Yes is clicked, so the cached dialog can be reused for any account.
	 */
	private long mDeleteId;
	/**
	 * Account chosen first when reordering; the swap dialog pairs it with the account picked
	 * second.
	 */
	private long mFirstAccountId;
	/**
	 * Backup file names shown by the restore dialog. The click handler indexes into this same
	 * array, so position item in the list maps to mDataFileList[item].
	 */
	private String[] mDataFileList;
	private AlertDialog mSecurityDialog;
	private Spinner mSecurityToggle;
	/**
	 * Starts true so that the first onItemSelected call from the security spinner, which fires
	 * when the spinner is set up rather than on a user tap, is swallowed. The handler then clears
	 * the flag so that later choices take effect.
	 */
	private boolean mDisablePasscodeSpinner = true;
	private Button mChangePasscodeButton;
	/**
	 * Passcodes returned by the entry screens. The new-passcode result is stored in
	 * mConfirmPasscode and saved, while a confirm result is compared against mNewPasscode.
	 */
	protected String mNewPasscode = "";
	protected String mConfirmPasscode = "";
	private Passcode mPasscode;
	private String mSelectedFile;
	/**
	 * Outcome flags written by worker threads and read in the runOnUiThread callbacks that follow
	 * them. Each worker resets its flag to false before it starts work.
	 */
	private boolean mImportResult;
	private boolean mBackupResult;
	private Button mBuyFullVersionButton;
	private EditText mKey;
	private LicenseMgr mLicense;
	/**
	 * Path returned by the last backup, appended to the backup success message.
	 */
	private String mBackupLocation;
	private TextView mTotalBalance;
	private TextView mTotalBalanceLabel;
	private LinearLayout mTotalBalancePanel;
	/**
	 * Path returned by the last CSV or QIF export, appended to the export success message.
	 */
	private String mExportLocation;
	/**
	 * Row count from the last CSV or QIF import, where -1 means the import failed and 0 still
	 * counts as success.
	 */
	private int mRecordsImported;
	/**
	 * Backup archive handle shared across calls. importData and purgeBackupData open it before
	 * their dialogs use it, and the CSV error dialog reads its csvErrorMsg.
	 */
	private Archive mArchive;
	/**
	 * Name of the account that received a CSV or QIF import. It is filled on the UI thread after
	 * success and shown in both success messages.
	 */
	private String mCSVImportAccount;
	protected SystemSettings mSystemSettings;
	protected DbAdapter mDbHelper;
	/**
	 * CSV option spinners, reassigned by both the import and the export CSV dialogs. importCSV and
	 * exportToCSV read whichever dialog built them last.
	 */
	protected Spinner mCSVFieldDelimiter;
	protected Spinner mCSVDecimalSeparator;
	protected Spinner mCSVFile;
	protected Spinner mCSVAccount;
	protected Spinner mCSVFirstLineFormat;
	protected TextView mH2Text;
	protected TextView mH1LeftText;
	protected TextView mH1RightText;
	protected TextView mSummaryBottomText;
	protected TextView mSummaryBottomText2;
	protected LinearLayout mSummaryBottom;
	protected LinearLayout mButtonPanel;
	protected LinearLayout mHeader;
	protected TextView mDividerLeftText;
	protected TextView mDividerRightText;
	protected LinearLayout mDivider;
	/**
	 * Report position picked in the report list, the chosen account (0 when a currency was picked
	 * instead) and that currency code, all handed to viewChart.
	 */
	protected int mSelectedReportId;
	protected long mSelectedReportAccountId;
	protected String mSelectedReportCurrency;
	/**
	 * QIF dialog controls and state. mQIFMode holds the localized import or export label and
	 * decides which spinner the dialog shows. mQIFAccountId is the import target, chosen in the
	 * account dialog before the QIF dialog opens.
	 */
	protected Spinner mQIFAccount;
	protected EditText mQIFEndDate;
	protected long mQIFAccountId;
	protected Spinner mQIFFile;
	protected Spinner mQIFDateFormat;
	protected String mQIFMode;
	/**
	 * Importer kept after importQIF so that the QIF error dialog can show its mErrorMsg.
	 */
	protected QIF mQIF;
	protected EditText mQIFStartDate;
	/**
	 * Accepts a picked start date only if it is not after the date in the end box; otherwise it
	 * shows the date error and leaves the start fields unchanged. Both sides are parsed through
	 * Local's string form, so the comparison uses the same format as the text boxes.
	 */
	private DatePickerDialog.OnDateSetListener mStartDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// Example: if the end box shows the 3rd, picking the 5th of the same month gives a
			// larger selectedDate and opens the error dialog. Picking the 3rd itself is accepted,
			// because equal dates pass.
			String strDate = Local.getDateString(dayOfMonth, monthOfYear, year);
			long selectedDate = Local.getDateFromString(strDate);
			if (selectedDate > Local.getDateFromString(mQIFEndDate.getText().toString().trim()))
				showDialog(QIF_DATE_ERROR_DIALOG_ID);
			else {
				mStartYear = year;
				mStartMonth = monthOfYear;
				mStartDay = dayOfMonth;
				updateStartDateDisplay();
			}
		}
	};
	/**
	 * Mirror of the start listener: an end date earlier than the start box is rejected, and an
	 * equal one is accepted.
	 */
	private DatePickerDialog.OnDateSetListener mEndDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			String strDate = Local.getDateString(dayOfMonth, monthOfYear, year);
			long selectedDate = Local.getDateFromString(strDate);
			if (selectedDate < Local.getDateFromString(mQIFStartDate.getText().toString().trim()))
				showDialog(QIF_DATE_ERROR_DIALOG_ID);
			else {
				mEndYear = year;
				mEndMonth = monthOfYear;
				mEndDay = dayOfMonth;
				updateEndDateDisplay();
			}
		}
	};

	/**
	 * Only creates the database helper here; it is opened in onResume and closed in onPause, and
	 * the screen itself is built by main on every resume. The promotion board is started with
	 * request code 123, which no case in onActivityResult handles, so its result is ignored.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDbHelper = new DbAdapter(this);
		
		if (PromotionActivity.isShown(this)) {
			//open promotion board activity
			startActivityForResult(new Intent(this, PromotionActivity.class), 123);
		}
	}

	/**
	 * Fills the header texts and chooses the balance column label. The label must agree with the
	 * balances fillData computes, which uses the same Common.accountBalanceDisplay test: 1 means
	 * final balance, and any other value means the balance at the end of today.
	 */
	public void initHeader() {
		TextView topLeftH1, topLeftH2, topRightH1, topRightH2;
		topLeftH1 = (TextView) findViewById(R.id.top_left_h1);
		topLeftH2 = (TextView) findViewById(R.id.top_left_h2);
		topRightH1 = (TextView) findViewById(R.id.top_right_h1);
		topRightH2 = (TextView) findViewById(R.id.top_right_h2);
		topLeftH1.setText(getString(R.string.app_name) + " v" + getString(R.string.app_version));
		topLeftH2.setText(getString(R.string.accounts_overview));
		topRightH1.setVisibility(View.GONE);
		topRightH2.setVisibility(View.GONE);

		TextView balanceLabel = (TextView) findViewById(R.id.divider_right);
		if (Common.accountBalanceDisplay == 1)
			balanceLabel.setText(getString(R.string.final_balance));
		else
			balanceLabel.setText(getString(R.string.todays_balance));
	}

	/** Standard options menu with icons */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Items are placed by the running pos counter, so the menu order is simply the order of
		// these add calls.
		super.onCreateOptionsMenu(menu);
		int pos = 0;
		menu.add(Menu.NONE, VIEW_REPORTS_ID, pos++, getString(R.string.view_reports)).setIcon(R.drawable.ic_view_reports);
		menu.add(Menu.NONE, ACCOUNTS_TRANSFER_ID, pos++, getString(R.string.make_a_transfer)).setIcon(R.drawable.ic_transfer); // ACCOUNT_TRANSFER_MENU
		menu.add(Menu.NONE, MANAGE_CATEGORIES_ID, pos++, getString(R.string.manage_categories)).setIcon(R.drawable.ic_manage_categories); // CATEGORY_MENU
		menu.add(Menu.NONE, MANAGE_PAYEES_ID, pos++, getString(R.string.manage_payees));
		menu.add(Menu.NONE, MANAGE_PROJECTS_ID, pos++, getString(R.string.manage_projects));
		menu.add(Menu.NONE, USER_SETTINGS_ID, pos++, getString(R.string.settings)).setIcon(R.drawable.ic_tools); // SETTINGS_MENU
		menu.add(Menu.NONE, BACKUP_ID, pos++, getString(R.string.database_tools)).setIcon(R.drawable.ic_save); // TOOLS_MENU
		// Relies on mLicense, which onResume creates. Full-version users see an About entry and
		// others an Upgrade entry, but both use ABOUT_ID and open the same About dialog, which
		// adds the upgrade button when the license is a trial.
		if (mLicense.isFullVersion())
			menu.add(Menu.NONE, ABOUT_ID, pos++, getString(R.string.about_easymoney)).setIcon(R.drawable.ic_about); // HELP_MENU
		else 
			menu.add(Menu.NONE, ABOUT_ID, pos++, getString(R.string.upgrade_easymoney)).setIcon(R.drawable.ic_upgrade); // HELP_MENU

		return true;
	}

	/**
	 * Routes options-menu picks by item id. Ids not handled here go to the superclass, and its
	 * answer becomes the return value.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case BILL_REMINDERS_ID:
			billReminders();
			break;
		case MANAGE_CATEGORIES_ID:
			manageCategories();
			break;
		case USER_SETTINGS_ID:
			showDialog(SETTINGS_DIALOG_ID);
			break;
		case BACKUP_ID:
			showDialog(BACKUP_DIALOG_ID);
			break;
		case EXPORT_ID:
			exportData();
			break;
		case IMPORT_ID:
			importData(); // restore data
			break;
		case ABOUT_ID:
			showAbout();
			break;
		case ACCOUNTS_TRANSFER_ID:
			// removeDialog forces the source-account list to be rebuilt. Otherwise Android reuses
			// the dialog built the first time, which would keep the account names of that moment.
			removeDialog(MAKE_TRANSFER_DIALOG_ID);
			showDialog(MAKE_TRANSFER_DIALOG_ID); // pick source account for transfer
			break;
		case VIEW_REPORTS_ID:
			showDialog(SELECT_REPORT_DIALOG_ID); // pick a report
			break;
		case MANAGE_PROJECTS_ID:
			manageProjects();
			break;
		case MANAGE_PAYEES_ID:
			managePayees();
			break;
		default:
			result = super.onMenuItemSelected(featureId, item);
		}
		return result;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu info id is the cursor's _id for the long-pressed row, which is the account row
		// id used by every case below.
		AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		boolean result = true;
		switch (item.getItemId()) {
		case EDIT_ID:
			Intent i = new Intent(this, AccountEdit.class);
			i.putExtra(Common.getIntentName("AccountEdit", "_id"), adapterMenuInfo.id); // account_id
			startActivityForResult(i, ACTIVITY_EDIT);
			break;
		case VIEW_ID:
			viewTransactions(adapterMenuInfo.id); // account_id
			break;
		case DELETE_ID:
			mDeleteId = adapterMenuInfo.id;
			showDialog(DELETE_DIALOG_ID);
			break;
		case TRANSFER_ID:
			makeTransfer(adapterMenuInfo.id);
			break;
		case ADD_TRAN_ID:
			addTransaction(adapterMenuInfo.id);
			break;
		case REORDER_ACCOUNT_ID:
			// The pressed account becomes the first side of the swap. The reorder dialog is
			// rebuilt so that its list reflects the current account names.
			mFirstAccountId = adapterMenuInfo.id;
			removeDialog(REORDER_ACCOUNT_DIALOG_ID);
			showDialog(REORDER_ACCOUNT_DIALOG_ID);
			break;
		default:
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The order argument, 0 to 5, fixes the display order of these context entries
		// independently of the add order.
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, ADD_TRAN_ID, 0, getString(R.string.add_transaction)); // TRANSACTION_ADD_MENU
		menu.add(0, TRANSFER_ID, 1, getString(R.string.make_a_transfer)); // ACCOUNT_TRANSFER_MENU
		menu.add(0, VIEW_ID, 2, getString(R.string.view_transactions)); // TRANSACTION_LIST_MENU
		menu.add(0, EDIT_ID, 3, getString(R.string.view_edit_account_info)); // ACCOUNT_EDIT_MENU
		menu.add(0, DELETE_ID, 4, getString(R.string.delete_account)); // ACCOUNT_DELETE_MENU
		menu.add(0, REORDER_ACCOUNT_ID, 5, getString(R.string.reorder_account)); // REORDER ACCOUNT
	}

	/**
	 * Opens the account editor with no id; a RESULT_OK back under ACTIVITY_CREATE shows the
	 * created message.
	 */
	private void createAccount() {
		Intent i = new Intent(this, AccountEdit.class);
		startActivityForResult(i, ACTIVITY_CREATE);
	}

	private void manageCategories() {
		Intent i = new Intent(this, CategoryList.class);
		startActivity(i);
	}

	private void viewBudgets() {
		Intent i = new Intent(this, BudgetList.class);
		startActivity(i);
	}

	private void editUserSettings() {
		Intent i = new Intent(this, UserSettingsEdit.class);
		startActivityForResult(i, ACTIVITY_EDIT_SETTINGS);
	}

	private void editDisplaySettings() {
		Intent i = new Intent(this, DisplaySettingsEdit.class);
		startActivityForResult(i, ACTIVITY_EDIT_DISPLAY_SETTINGS);
	}

	private void editOtherSettings() {
		Intent i = new Intent(this, OtherSettingsEdit.class);
		startActivityForResult(i, ACTIVITY_EDIT_OTHER_SETTINGS);
	}

	/**
	 * Backup settings open only for the full version; any other license gets the trial-limitation
	 * dialog, whose Upgrade button leads to registration.
	 */
	private void editBackupSettings() {
		if (mLicense.isFullVersion()) {
			Intent i = new Intent(this, BackupSettingsEdit.class);
			startActivityForResult(i, ACTIVITY_EDIT_BACKUP_SETTINGS);
		} else {
			showDialog(BACKUP_DISABLED_DIALOG_ID);
		}
	}

	private void editCurrencySettings() {
		Intent i = new Intent(this, CurrencySettingsEdit.class);
		startActivityForResult(i, ACTIVITY_EDIT_CURRENCY_SETTINGS);
	}

	private void billReminders() {
		Intent i = new Intent(this, BillReminderList.class);
		startActivity(i);
	}

	private void showAbout() {
		showDialog(ABOUT_DIALOG_ID);
	}

	private void showWhatsNew() {
		showDialog(WHATSNEW_DIALOG_ID);
	}

	/**
	 * Dispatches child-activity results by request code. Codes without a case, such as
	 * ACTIVITY_VIEW and the settings screens, are ignored here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		case ACTIVITY_CREATE:
			if (resultCode == RESULT_OK) {
				Messages.showCreatedMsg(this, getString(R.string.account));
			}
			break;
		case ACTIVITY_EDIT:
			if (resultCode == RESULT_OK) {
				Messages.showUpdatedMsg(this, getString(R.string.account));
			}
			break;
		case NEW_PASSCODE:
			if (resultCode == RESULT_OK) {
				// A set-passcode result. The first successful set also switches passcode security
				// on. The passcode is then saved and Common.init is called while the database is
				// still open, and the security dialog is redrawn so the toggle, icon and button
				// match the saved state.
				mConfirmPasscode = intent.getExtras().getString("Passcode");
				if (!mPasscode.isPasscodeEnabled()) {
					// enable passcode security by default
					mPasscode.setPasscodeEnabled(true);
					Messages.showMsg(this, getString(R.string.passcode_security_enabled));
				} else Messages.showMsg(this, getString(R.string.passcode_changed_successfully));
				mPasscode.setPasscode(mConfirmPasscode);
				mDbHelper.open();
				mPasscode.save(mDbHelper);
				Common.init(mDbHelper);
				mDbHelper.close();
				renderSecurityDialog(mSecurityDialog);
			} else if (resultCode == RESULT_CANCELED) {
				renderSecurityDialog(mSecurityDialog);
			}
			break;
		case CONFIRM_PASSCODE:
			if (resultCode == RESULT_OK) {
				mConfirmPasscode = intent.getExtras().getString("Passcode");
				// A mismatch opens the error dialog, whose Retry runs confirmPasscode again and
				// whose Cancel redraws the security dialog.
				if (!mConfirmPasscode.equals(mNewPasscode)) {
					// show error screen saying passcodes dont match
					showDialog(SET_PASSCODE_ERROR_DIALOG_ID);
				}
			} else if (resultCode == RESULT_CANCELED) {
				renderSecurityDialog(mSecurityDialog);
			}
			break;
		case ACTIVITY_LOGIN:
			if (resultCode == RESULT_OK) {
				String passcode = intent.getExtras().getString("Passcode");
				// A wrong passcode shows the login error, whose Retry reopens the passcode screen.
				// Any result other than OK, such as backing out, finishes this activity.
				if (!passcode.equals(mPasscode.getPasscode())) {
					showDialog(LOGIN_ERROR_DIALOG_ID);
				}
			} else {
				finish();
			}
			break;
		case ACTIVITY_TRANSFER:
			if (resultCode == RESULT_OK) {
				Messages.showMsg(this, getString(R.string.transfer_completed_msg));
			}
			break;
		case ACTIVITY_ADD_TRAN:
			if (resultCode == RESULT_OK) {
				// After a transaction is added, the app opens that account's transaction list,
				// using the account id returned by the edit screen.
				long accountId = intent.getExtras().getLong("account_id");
				viewTransactions(accountId);
				Messages.showMsg(this, getString(R.string.transaction_added));
			}
			break;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		viewTransactions(id);
	}

	/**
	 * Binds every account row from fetchAllAccounts into acct_row and then fills the total-balance
	 * footer. The view binder takes over the description, balance and two budget-bar views. It
	 * returns false for the name and for non-empty descriptions, so SimpleCursorAdapter writes the
	 * raw column text itself.
	 */
	private void fillData() {
		Cursor acctCursor = mDbHelper.fetchAllAccounts();
		// Columns are matched to views by position: name to text1, description to text2,
		// start_balance to text3, and the two budget columns to the bar views. text3 and both bars
		// are then overwritten by the binder.
		String[] from = new String[] { "name", "description", "start_balance", "monthly_budget", "create_date", };
		int[] to = new int[] { R.id.text1, R.id.text2, R.id.text3, R.id.bar, R.id.bar2 };

		SimpleCursorAdapter accounts = new SimpleCursorAdapter(this, R.layout.acct_row, acctCursor, from, to);
		setListAdapter(accounts);
		accounts.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			// Called once per bound view of each row, so the budget figures below are recomputed
			// for every column of every row. Each call opens its own DbAdapter and closes it
			// before returning.
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				boolean retval = false;
				DbAdapter mDbHelper = new DbAdapter(view.getContext());
				mDbHelper.open();
				String code = cursor.getString(cursor.getColumnIndex("currency"));
				Currency currency = mDbHelper.fetchCurrencyObj(code);
				String strSpentOrSurplus = getString(R.string.spent);
				long accountId = cursor.getLong(cursor.getColumnIndex("_id"));
				double mTotalExpense = 0, mTotalSpent = 0;
				// for budgets
				double budget = cursor.getDouble(cursor.getColumnIndex("monthly_budget"));
				// default budget warning = 100%
				double cutoff = (double) 1;
				// A budget of 0 or less means no budget: the totals stay 0, cutoff stays 1, and
				// both bar cases hide their views.
				if (budget > 0) {
					// get the first and last day of this month
					Calendar c = Calendar.getInstance();
					// set month == this month
					int year = c.get(Calendar.YEAR);
					int month = c.get(Calendar.MONTH);
					c.set(Calendar.YEAR, year);
					c.set(Calendar.MONTH, month);
					c.set(Calendar.DAY_OF_MONTH, 1);
					// The month window runs from the start of the first day to the end of the last
					// day. getActualMaximum gives the real last day, so February or a 30-day month
					// ends correctly.
					long mStartDate = Common.getStartOfDay(c); // first day of month @ 00:00:00
					// to get last day of month
					c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
					long mEndDate = Common.getEndOfDay(c); // last day of month @23:59:59
					// get total expense for this month
					mTotalExpense = mDbHelper.getTotalExpense(accountId, 0, mStartDate, mEndDate, currency.getCurrencyCode()); // for budget graph
					// getTotalExpense is treated as a signed net figure: a negative value is
					// spending and is flipped to positive, and a positive value is a surplus.
					// Example with budget 500: -200 gives spent 200. +50 gives the surplus label
					// with mTotalExpense 50 and mTotalSpent 50 + 500 = 550.
					if (mTotalExpense < 0) {
						// multiply by -1 to show a positive value
						mTotalExpense *= -1;
						mTotalSpent = mTotalExpense;
					} else if (mTotalExpense == 0) {
						mTotalSpent = mTotalExpense;
					} else {
						strSpentOrSurplus = getString(R.string.surplus);
						mTotalSpent = mTotalExpense + budget;
					}
					// adjust budget cutoff % based on how much time has passed for this month
					int numDaysInMonth = c.getActualMaximum(Calendar.DAY_OF_MONTH);
					long currTime = System.currentTimeMillis();
					// check if current time is before this month's end date
					if (mEndDate > currTime) {
						c = Calendar.getInstance();
						int currDay = c.get(Calendar.DAY_OF_MONTH);
						cutoff = (double) currDay / numDaysInMonth;
					}
				}//if
				switch (view.getId()) {
				case R.id.text2:
					String desc = cursor.getString(columnIndex);
					double startBalance = cursor.getDouble(cursor.getColumnIndex("start_balance"));
					// opening balance
					if (desc.equals("")) {
						TextView tv = (TextView) view;
						tv.setText(getString(R.string.initial_balance) + ": " + currency.formatAmount(startBalance));
						retval = true;
					}
					break;
				case R.id.text3:
					// The start_balance column mapped to this view is not shown. The value is the
					// account balance: final when accountBalanceDisplay is 1 (date argument 0),
					// otherwise as of the end of today, matching the label initHeader chose.
					TextView tv = (TextView) view;
					double amount = 0;
					// balance
					if (Common.accountBalanceDisplay == 1) {
						// get this account's row id
						long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
						amount = mDbHelper.getBalance(rowId, 0, "");
					} else {
						amount = mDbHelper.getBalance(cursor.getLong(cursor.getColumnIndex("_id")), Common.getTodayEnd(), "");
					}
					// Negative balances are drawn red and others in the fixed green. Both paths
					// return true, so the adapter does not overwrite the text with the column
					// value.
					if (amount < 0) {
						tv.setTextColor(Color.RED);
						tv.setText(currency.formatAmount(amount));
						retval = true;
					} else {
						tv.setTextColor(Color.parseColor("#324C00"));
						tv.setText(currency.formatAmount(amount));
						retval = true;
					}
					break;
				case R.id.bar:
					// budgeted
					TextView bar = (TextView) view;
					// if a budget amount is set, show budget
					if (budget > 0) {
						// The used part of the budget. Its width is the used share, capped at 1
						// when over budget, times the screen width less 10 pixels. Example on a
						// 480-pixel screen with budget 500 and spending 200: length 0.4, width
						// 188, label 'Spent: 200', since 0.4 lies between 0.35 and 0.65.
						double mBarLength;
						// get budget usage
						if (mTotalExpense > budget) {
							bar.setBackgroundDrawable(GraphMgr.getOverBudgetBar());
							mBarLength = 1;
						} else {
							// set budget tool tips if amount is near budget
							if (mTotalExpense / budget > cutoff) {
								bar.setBackgroundDrawable(GraphMgr.getWarningBudgetBar());
							} else {
								bar.setBackgroundDrawable(GraphMgr.getHealthyBudgetBar());
							}
							mBarLength = mTotalExpense / budget;
						}
						// if this is a surplus, then change color
						if (strSpentOrSurplus.equals(getString(R.string.surplus))) {
							bar.setBackgroundDrawable(GraphMgr.getSurplusBudgetBar());
						}
						// used up
						String used = currency.formatAmount(mTotalExpense);
						// adjust width of bar to occupy full screen
						// get metrics
						DisplayMetrics dm = new DisplayMetrics();
						getWindowManager().getDefaultDisplay().getMetrics(dm);
						int mScreenWidth = dm.widthPixels - 10;
						bar.setWidth((int) (mScreenWidth * mBarLength));
						// if length of bar graph exceeds 65%, then show label in bar graph
						if (mBarLength > 0.65) {
							String text = strSpentOrSurplus + "/" + getString(R.string.budget) + ": " + currency.formatAmount(mTotalSpent) + "/" + currency.formatAmount(budget);
							bar.setText(text);
						}
						// if length of bar graph is between 35 and 65, we don't have enough space to
						// show the full label so we show only the spent amount
						else if (mBarLength > 0.35) {
							String text = strSpentOrSurplus + ": " + currency.formatAmount(mTotalSpent);
							bar.setText(text);
						} else
							bar.setText("");
						// re-enable bar if it was previously disabled
						bar.setVisibility(View.VISIBLE);
						retval = true;
					} else {
						// With no budget the bar is hidden but still returns true, so no column
						// text lands in it. The white background and empty text clear anything a
						// reused row view still shows.
						bar.setVisibility(View.INVISIBLE);
						bar.setText("");
						bar.setBackgroundColor(Color.WHITE);
						retval = true;
					}
					break;
				case R.id.bar2:
					// budget
					TextView bar2 = (TextView) view;
					// The remaining part of the budget, drawn beside the used bar. Its length is 1
					// minus the used share, so the two widths add up to about the screen width
					// less 10. Example: spending 200 of 500 gives 0.6, width 282 on a 480-pixel
					// screen, labelled 'Budget: 500'. Over budget gives length 0 and no label.
					if (budget > 0) {
						double mBarLength;
						if (mTotalExpense > budget)
							mBarLength = 1;
						else
							mBarLength = mTotalExpense / budget;
						mBarLength = 1 - mBarLength;
						// adjust bar width so that it fills whole screen
						// get metrics
						DisplayMetrics dm = new DisplayMetrics();
						getWindowManager().getDefaultDisplay().getMetrics(dm);
						int mScreenWidth = dm.widthPixels - 10;
						bar2.setWidth((int) (mScreenWidth * mBarLength));
						// if length of bar graph exceeds 65%, then show label in bar graph
						if (mBarLength > 0.65) {
							String text = strSpentOrSurplus + "/" + getString(R.string.budget) + ": " + currency.formatAmount(mTotalSpent) + "/" + currency.formatAmount(budget);
							bar2.setText(text);
						}
						// if length of bar graph is 35% or less, there is no space for a label
						else if (mBarLength <= 0.35)
							bar2.setText("");
						else {
							// for budget overview - bar 2 is budget so show budget
							String text = getString(R.string.budget) + ": " + currency.formatAmount(budget);
							bar2.setText(text);
						}
						// set budget properties
						bar2.setBackgroundColor(Color.parseColor("#dddddd")); 
						bar2.setVisibility(View.VISIBLE);
						retval = true;
					} else {
						bar2.setVisibility(View.INVISIBLE);
						bar2.setText("");
						bar2.setBackgroundColor(Color.WHITE);
						retval = true;
					}
					break;
				}//switch
				mDbHelper.close();
				return retval;
			}
		});

		// Currency codes used by the accounts. A summed total only makes sense for one currency,
		// so with two or more, or with none, the footer is hidden.
		String[] currencyList = mDbHelper.getAccountsOverviewCurrencies();
		// create headings layout for bottom row
		mTotalBalanceLabel = (TextView) findViewById(R.id.total_balance_label);
		mTotalBalance = (TextView) findViewById(R.id.total_balance_value);
		mTotalBalancePanel = (LinearLayout) findViewById(R.id.total_balance);
		// show total balance only if system has exactly 1 currency
		if (currencyList.length == 1) {
			// get balance
			if (Common.accountBalanceDisplay == 1) {
				// Formats the grand total in the single currency. The date argument follows the
				// same rule as the row balances: 0 for final, end of today otherwise.
				mTotalBalance.setText(mDbHelper.fetchCurrencyObj(currencyList[0]).formatAmount(mDbHelper.getTotalBalance(0)));
			} else {
				// get balance as of end of today
				mTotalBalance.setText(mDbHelper.fetchCurrencyObj(currencyList[0]).formatAmount(mDbHelper.getTotalBalance(Common.getTodayEnd())));
			}
		} else {
			// hide headers
			mTotalBalanceLabel.setVisibility(View.INVISIBLE);
			mTotalBalance.setVisibility(View.INVISIBLE);
			mTotalBalancePanel.setVisibility(View.GONE);
		}
	}

	/** Show dialogs */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds each dialog the first time its id is shown, and Android caches the result;
		// dialogs that must show fresh data are therefore removed with removeDialog before
		// showDialog. The local mDbHelper hides the field and is open only while the dialog is
		// built, so click handlers that query it reopen and close it themselves. An id with no
		// case returns null.
		LinearLayout layout;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		Dialog dialog = null;
		final DbAdapter mDbHelper = new DbAdapter(this);
		mDbHelper.open();

		switch (id) {
		case DELETE_DIALOG_ID:
			builder.setTitle(getString(R.string.delete));
			builder.setIcon(R.drawable.ic_info);
			builder.setMessage(getString(R.string.delete_account_warning));
			builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Reopens the dialog's own helper, which was closed when onCreateDialog
					// returned. restart then rebuilds the list whether or not the delete
					// succeeded.
					mDbHelper.open();
					if (mDbHelper.deleteAccount(mDeleteId)) {
						showDeletedMsg();
					}
					mDbHelper.close();
					restart();
				}
			});
			builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// user clicked no, do nothing
				}
			});
			dialog = builder.create();
			break;
		case ABOUT_DIALOG_ID:
			LayoutInflater a_inflater = getLayoutInflater();
			ScrollView aboutLayout = (ScrollView) a_inflater.inflate(R.layout.about_dialog, (ScrollView) findViewById(R.id.layout_root));
			builder.setTitle(getString(R.string.app_name) + " v" + getString(R.string.app_version));

			builder.setIcon(R.drawable.icon_64x64);
			builder.setView(aboutLayout);
			TextView productIdText = (TextView) aboutLayout.findViewById(R.id.product_id);
			productIdText.setText(getString(R.string.product_serial_id) + ": " + mLicense.getProductId());
			TextView trialText = (TextView) aboutLayout.findViewById(R.id.trial);
			// Trial line: a valid trial shows the days left, an expired trial or an invalid
			// license shows expired, and a valid full license shows the version.
			if (mLicense.isValid()) {
				if (mLicense.isTrialVersion()) {
					if (mLicense.isValidTrial()) {
						trialText.setText(getString(R.string.trial_version) + ": " + mLicense.getTrialDays() + " " + getString(R.string.days_remaining));
					} else {
						trialText.setText(getString(R.string.trial_version_colon_expired));
					}
				} else {
					trialText.setText(getString(R.string.full_version) + ": " + getString(R.string.app_version));
				}
			} else {
				trialText.setText(getString(R.string.trial_version_colon_expired));
			}
			/* Copyright */
			TextView copyrightText = (TextView) aboutLayout.findViewById(R.id.copyright);

			// text
			TextView aboutText = (TextView) aboutLayout.findViewById(R.id.text);
			aboutText.setPadding(0, 10, 0, 10);

			builder.setPositiveButton(getString(R.string.whats_new), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					showDialog(WHATSNEW_DIALOG_ID);
				}
			});
			if (mLicense.isTrialVersion()) {
				aboutText.setText(getString(R.string.trial_to_full_upgrade_info));
				builder.setNeutralButton(getString(R.string.upgrade_to_full_version_now), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						showDialog(REGISTER_DIALOG_ID);
					}
				});
			} else {
				aboutText.setText(getString(R.string.copyright_warning));
				copyrightText.setText(getString(R.string.copyright_all_rights_reserved));
				builder.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// user clicked ok, do nothing
					}
				});
			}
			dialog = builder.create();
			break;
		case REGISTER_DIALOG_ID:
			LayoutInflater inflater2 = getLayoutInflater();
			layout = (LinearLayout) inflater2.inflate(R.layout.register_dialog, (LinearLayout) findViewById(R.id.layout_root));
			builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.ic_write_2);
			builder.setTitle(getString(R.string.product_registration) + " (" + getString(R.string.serial_id) + ": " + mLicense.getProductId() + ")");
			builder.setView(layout);
			TextView text = (TextView) layout.findViewById(R.id.text);
			text.setPadding(0, 0, 0, 5);
			text.setText(getString(R.string.product_registration_instructions) + " " + "http://vendor.example/order-form.aspx" + "?pid=" + mLicense.getProductId());
			// Linkify turns the web address in the instructions into a tappable link.
			Linkify.addLinks(text, Linkify.WEB_URLS);
			mKey = (EditText) layout.findViewById(R.id.key);
			// The key field is cleared each time the dialog is built and kept in mKey so that the
			// Unlock handler can read it.
			mKey.setText("");
			mBuyFullVersionButton = (Button) layout.findViewById(R.id.buy);
			mBuyFullVersionButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					buyFullVersion();
				}
			});
			builder.setPositiveButton(getString(R.string.unlock), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String licenseKey = mKey.getText().toString().trim();
					// A valid key is registered, and the success dialog then restarts the screen
					// so that the new license state is loaded in onResume. An invalid key opens a
					// dialog whose Retry comes back to this dialog.
					if (mLicense.validateKey(licenseKey)) {
						mLicense.registerProduct(licenseKey);
						showDialog(REGISTRATION_SUCCESS_DIALOG_ID);
					} else {
						showDialog(INVALID_LICENSE_KEY_DIALOG_ID);
					}
				}
			});
			builder.setNeutralButton(getString(R.string.order_license_key), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Opens the order page for this product id in a browser and closes this
					// screen.
					openURL();
					finish();
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
					// if the user presses the back button without a valid license, close
					if (!mLicense.isValid())
						finish();
				}
			});
			dialog = builder.create();
			break;
		case INVALID_LICENSE_KEY_DIALOG_ID:
			builder.setTitle(getString(R.string.registration_failed));
			builder.setIcon(R.drawable.ic_minus_sign);
			builder.setMessage(getString(R.string.invalid_license_key_message));
			builder.setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					showDialog(REGISTER_DIALOG_ID);
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
					// if the user presses the back button without a valid license, close
					if (!mLicense.isValid())
						finish();
				}
			});
			dialog = builder.create();
			break;
		case REGISTRATION_SUCCESS_DIALOG_ID:
			builder.setTitle(getString(R.string.registration_successful));
			builder.setIcon(R.drawable.ic_check_mark);
			builder.setMessage(getString(R.string.thank_you_for_your_support));
			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					restart(); // restart activity
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
					restart(); // restart activity
				}
			});
			dialog = builder.create();
			break;
		case TRIAL_EXPIRED_DIALOG_ID:
			builder.setTitle(getString(R.string.trial_expired));
			builder.setIcon(R.drawable.ic_minus_sign);
			builder.setMessage(getString(R.string.product_serial_id) + ": " + mLicense.getProductId() + "\n\n" + getString(R.string.trial_expired_message));
			builder.setPositiveButton(getString(R.string.register), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// take user to registration dialog
					showDialog(REGISTER_DIALOG_ID);
				}
			});
			// Backing out of the expired-trial notice always finishes, so the only way forward is
			// registration.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
					// if the user presses the back button, close
					finish();
				}
			});
			dialog = builder.create();
			break;
		case BACKUP_DIALOG_ID:
			builder.setTitle(getString(R.string.database_tools));
			builder.setIcon(R.drawable.ic_save);
			// Choices are matched by their label text, not by position. Each array entry must
			// therefore equal one of these string resources exactly, and an entry with no match
			// does nothing.
			final String[] strChoices = getResources().getStringArray(R.array.database_functions);
			ArrayAdapter<String> choiceAdapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_1, strChoices);
			builder.setAdapter(choiceAdapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					if (strChoices[item].equals(getString(R.string.create_backup_file))) {
						exportData();
					} else if (strChoices[item].equals(getString(R.string.restore_database_from_backup_file))) {
						importData(); // restore data
					} else if (strChoices[item].equals(getString(R.string.purge_all_backup_files))) {
						purgeBackupData();
					} else if (strChoices[item].equals(getString(R.string.import_csv))) {
						importCSV();
					} else if (strChoices[item].equals(getString(R.string.import_qif))) {
						importQIF();
					} else if (strChoices[item].equals(getString(R.string.export_csv))) {
						exportCSV();
					} else if (strChoices[item].equals(getString(R.string.export_qif))) {
						exportQIF();
					} else if (strChoices[item].equals(getString(R.string.auto_backup_settings))) {
						editBackupSettings();
					}
				}
			});
			dialog = builder.create();
			break;
		case PURGE_BACKUP_DIALOG_ID:
			// User clicked Purge All Backups
			builder.setTitle(getString(R.string.delete_all_backup_files));
			builder.setIcon(R.drawable.ic_warning);
			builder.setMessage(getString(R.string.delete_all_backup_files_warning));
			builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Uses the archive opened by purgeBackupData, which must run before this
					// dialog is shown.
					mArchive.purgeAllBackups();
					showMsg(getString(R.string.all_backup_files_deleted));
				}
			});
			builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// user clicked no, do nothing
				}
			});
			dialog = builder.create();
			break;
		case EULA_DIALOG_ID:
			// Show EULA
			LayoutInflater e_inflater = getLayoutInflater();
			LinearLayout eulaLayout = (LinearLayout) e_inflater.inflate(R.layout.eula_dialog, (LinearLayout) findViewById(R.id.layout_root));
			builder.setTitle(getString(R.string.easymoney_end_user_license_agreement));
			builder.setIcon(R.drawable.icon_64x64);
			builder.setView(eulaLayout);
			TextView eulaText = (TextView) eulaLayout.findViewById(R.id.text);
			eulaText.setPadding(0, 10, 0, 10);
			String strText = getString(R.string.eula_text);
			eulaText.setText(strText);

			// Agreeing records acceptance and restarts, so that onResume loads the screen
			// normally. Declining or backing out finishes the activity.
			builder.setPositiveButton(getString(R.string.agree), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					mLicense.userAgreedToEula();
					restart();
				}
			});
			builder.setNegativeButton(getString(R.string.decline), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
					finish();
				}
			});
			dialog = builder.create();
			break;
		case BACKUP_DISABLED_DIALOG_ID:
			//is trial version, show upgrade dialog
			LayoutInflater a_inflater1 = getLayoutInflater();
			ScrollView scrollLayout = (ScrollView) a_inflater1.inflate(R.layout.info_dialog, (ScrollView) findViewById(R.id.layout_root));
			builder.setView(scrollLayout);
			builder.setTitle(getString(R.string.trial_version_limitation));
			builder.setIcon(R.drawable.ic_warning);
			TextView infoText = (TextView) scrollLayout.findViewById(R.id.text);
			infoText.setText(getString(R.string.trial_version_limitation_msg));
			builder.setPositiveButton(getString(R.string.upgrade), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					showDialog(REGISTER_DIALOG_ID);
				}
			});
			builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// user clicked cancel, do nothing
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
					// if the user presses the back button without a valid license, close
					if (!mLicense.isValid())
						finish();
				}
			});
			dialog = builder.create();
			break;
		case SETTINGS_DIALOG_ID:
			// Choices are matched by position, so settings_menu_options must keep the order
			// security, currency, general, display, other.
			String[] options = getResources().getStringArray(R.array.settings_menu_options);
			ArrayAdapter<String> array_adapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_1, options);
			builder.setTitle(getString(R.string.change_settings));
			builder.setAdapter(array_adapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					if (item == 0) {
						// Security Settings
						removeDialog(SECURITY_DIALOG_ID);
						showDialog(SECURITY_DIALOG_ID);
					} else if (item == 1) { // Currency Settings
						editCurrencySettings();
					} else if (item == 2) { // General Settings
						editUserSettings();
					} else if (item == 3) { // Display Settings
						editDisplaySettings();
					} else if (item == 4) { // Other Settings
						editOtherSettings();
					}
				}
			});
			dialog = builder.create();
			break;
		case SECURITY_DIALOG_ID:
			LayoutInflater s_inflater = getLayoutInflater();
			LinearLayout s_layout = (LinearLayout) s_inflater.inflate(R.layout.security_settings_dialog, (LinearLayout) findViewById(R.id.layout_root));
			builder.setTitle(getString(R.string.security_settings));

			builder.setView(s_layout);

			mChangePasscodeButton = (Button) s_layout.findViewById(R.id.set_passcode);
			mChangePasscodeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					changePasscode();
				}
			});

			mSecurityToggle = (Spinner) s_layout.findViewById(R.id.passcode_enabled);
			ArrayAdapter<CharSequence> passcodeAdapter = ArrayAdapter.createFromResource(this, R.array.enable_disable, android.R.layout.simple_spinner_item);
			passcodeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mSecurityToggle.setAdapter(passcodeAdapter);
			// Passcode state is reloaded while the dialog's helper is open; renderSecurityDialog
			// below reads it.
			mPasscode = new Passcode();
			mPasscode.load(mDbHelper);
			mSecurityToggle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
					if (mDisablePasscodeSpinner == false) {
						// ArrayAdapter ids equal positions, so id 0 is the enable entry and any
						// other id disables. Enabling saves nothing yet: it starts the
						// new-passcode screen, and the NEW_PASSCODE result enables security and
						// saves.
						if (id == 0) // enable passcode security
							changePasscode();
						else {
							mPasscode.setPasscodeEnabled(false);
							mDbHelper.open();
							mPasscode.save(mDbHelper);
							mDbHelper.close();
							mChangePasscodeButton.setEnabled(false);
							mSecurityDialog.setIcon(R.drawable.ic_unlock);
							showMsg(getString(R.string.passcode_security_disabled));
						}
					} else {
						// do nothing
						// this is only here to prevent the passcode setter from running when
						// the screen initially opens
						mDisablePasscodeSpinner = false;
					}
				}

				public void onNothingSelected(AdapterView<?> arg0) {
					// Do nothing
				}
			});
			builder.setPositiveButton(getString(R.string.done), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// do nothing
				}
			});
			// The flag is raised just before the toggle's selection is applied, so the spinner's
			// first selection event is ignored.
			mSecurityDialog = builder.create();
			mDisablePasscodeSpinner = true;
			renderSecurityDialog(mSecurityDialog);
			dialog = mSecurityDialog;
			break;
		case SET_PASSCODE_ERROR_DIALOG_ID:
			builder.setTitle(getString(R.string.error_with_exclamation));
			builder.setIcon(R.drawable.ic_info);
			builder.setMessage(getString(R.string.passcode_confirmation_error_message));
			builder.setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Retry opens the confirm screen again; its result is checked against
					// mNewPasscode in onActivityResult.
					confirmPasscode();
				}
			}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// user clicked cancel, cancel passcode 'creation'
					renderSecurityDialog(mSecurityDialog);
				}
			});
			dialog = builder.create();
			break;
		case LOGIN_ERROR_DIALOG_ID:
			builder.setTitle(getString(R.string.access_denied)); // login_error
			builder.setIcon(R.drawable.ic_minus_sign);
			builder.setMessage(getString(R.string.login_error_msg));
			builder.setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Retry starts the login screen again, and Cancel closes the activity.
					performLogin();
				}
			}).setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// user clicked cancel, exit
					finish();
				}
			});
			dialog = builder.create();
			break;
		case RESTORE_SUCCESS_DIALOG_ID:
			// Runs after a restore, while this dialog's helper is still open: Common.init and
			// Common.updateWidgets are called before the success message is shown.
			Common.init(mDbHelper);
			Common.updateWidgets(this);
			// managed to restore from zip file
			builder.setTitle(getString(R.string.import_successful));
			builder.setIcon(R.drawable.ic_check_mark);
			builder.setMessage(getString(R.string.import_successful_message));
			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// goto account list screen
					restart();
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
					// goto account list screen
					restart();
				}
			});
			dialog = builder.create();
			break;
		case BACKUP_SUCCESS_DIALOG_ID:
			//managed to backup into zip file
			builder.setTitle(getString(R.string.backup_successful));
			builder.setIcon(R.drawable.ic_check_mark);
			// The location is read when the dialog is first built. OK and cancel both restart, and
			// finishing the activity discards the cached dialog.
			builder.setMessage(getString(R.string.backup_successful_message) + mBackupLocation);
			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// show account list screen
					restart();
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
					// show account list screen
					restart();
				}
			});
			dialog = builder.create();
			break;
		case MAKE_TRANSFER_DIALOG_ID:
			builder.setTitle(getString(R.string.select_source_account));
			// Accounts are resolved by their displayed name, so two accounts with the same name
			// map to whatever getAccountIdByName returns. The list is rebuilt each time the
			// dialog is shown.
			final String[] accounts = mDbHelper.getAccountNameList();
			ArrayAdapter<String> accountsAdapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_1, accounts);
			builder.setAdapter(accountsAdapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					mDbHelper.open();
					makeTransfer(mDbHelper.getAccountIdByName(accounts[item]));
					mDbHelper.close();
				}
			});
			dialog = builder.create();
			break;
		case EXPORT_CSV_DIALOG_ID:
			// Export CSV
			LayoutInflater ex_inflater = getLayoutInflater();
			ScrollView layoutRoot = (ScrollView) ex_inflater.inflate(R.layout.export_csv_dialog, (ScrollView) findViewById(R.id.layout_root));
			AlertDialog.Builder einBuilder = new AlertDialog.Builder(this);
			einBuilder.setIcon(R.drawable.ic_export);
			einBuilder.setTitle(getString(R.string.export_to_csv));
			einBuilder.setView(layoutRoot);

			// Account names fill the spinner; the Export button maps the chosen name back to an
			// account id.
			mCSVAccount = (Spinner) layoutRoot.findViewById(R.id.account);
			String[] accounts3 = mDbHelper.getAccountNameList();
			ArrayAdapter<String> acctAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, accounts3);
			acctAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mCSVAccount.setAdapter(acctAdapter);

			// Spinner positions, not labels, decide the separator and delimiter in exportToCSV, so
			// these arrays' order must match the position checks there.
			mCSVDecimalSeparator = (Spinner) layoutRoot.findViewById(R.id.decimal_separator);
			ArrayAdapter<String> decimalSeparatorAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.decimal_separator_in_words));
			decimalSeparatorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mCSVDecimalSeparator.setAdapter(decimalSeparatorAdapter);

			mCSVFieldDelimiter = (Spinner) layoutRoot.findViewById(R.id.field_delimiter);
			ArrayAdapter<String> fieldDelimiterAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.field_delimiter_in_words));
			fieldDelimiterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mCSVFieldDelimiter.setAdapter(fieldDelimiterAdapter);

			mCSVFirstLineFormat = (Spinner) layoutRoot.findViewById(R.id.first_line_format);
			ArrayAdapter<String> firstLineAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.csv_first_line_format));
			firstLineAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mCSVFirstLineFormat.setAdapter(firstLineAdapter);

			einBuilder.setPositiveButton(getString(R.string.export), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					mDbHelper.open();
					// Maps the chosen name to an account id and runs the export on the UI thread.
					// exportToCSV shows the success or error dialog itself.
					long accountid = mDbHelper.getAccountIdByName(mCSVAccount.getSelectedItem().toString());
					exportToCSV(accountid);
					mDbHelper.close();
				}
			});
			einBuilder.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// do nothing
				}
			});
			einBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
					// do nothing
				}
			});
			dialog = einBuilder.create();
			break;
		case EXPORT_SUCCESS_DIALOG_ID:
			builder.setTitle(getString(R.string.export_successsful));
			builder.setIcon(R.drawable.ic_check_mark);
			builder.setMessage(getString(R.string.export_successsful_message) + mExportLocation);
			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// show account list screen
					restart();
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
					// goto account list screen
					restart();
				}
			});
			dialog = builder.create();
			break;
		case UNKNOWN_ERROR_DIALOG_ID:
			builder.setTitle(getString(R.string.unknown_error));
			builder.setIcon(R.drawable.ic_minus_sign);
			builder.setMessage(getString(R.string.unknown_error_detailed_message));
			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// show account list screen
					restart();
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
					// show account list screen
					restart();
				}
			});
			dialog = builder.create();
			break;
		case WHATSNEW_DIALOG_ID:
			// Show what's new
			LayoutInflater w_inflater = getLayoutInflater();
			ScrollView whatsnewLayout = (ScrollView) w_inflater.inflate(R.layout.whatsnew_dialog, (ScrollView) findViewById(R.id.layout_root));
			builder.setTitle(getString(R.string.whats_new));
			builder.setIcon(R.drawable.icon_64x64);
			builder.setView(whatsnewLayout);

			// OK restarts the screen. main has already saved the new version, so this dialog does
			// not come back on the next start.
			builder.setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					restart();
				}
			});
			dialog = builder.create();
			break;
		case IMPORT_CSV_DIALOG_ID:
			// Import CSV
			LayoutInflater in_inflater = getLayoutInflater();
			ScrollView layoutRoot2 = (ScrollView) in_inflater.inflate(R.layout.import_csv_dialog, (ScrollView) findViewById(R.id.layout_root));
			AlertDialog.Builder inBuilder = new AlertDialog.Builder(this);
			inBuilder.setIcon(R.drawable.ic_import);
			inBuilder.setTitle(getString(R.string.import_csv));
			inBuilder.setView(layoutRoot2);

			mCSVFile = (Spinner) layoutRoot2.findViewById(R.id.file);
			// CSV files are listed from an archive opened only for the listing. importCSV later
			// opens a fresh archive for the import itself.
			mArchive = new Archive(this);
			mArchive.open();
			String[] files = mArchive.getCSVFileList();
			mArchive.close();
			ArrayAdapter<String> fileAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, files);
			fileAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mCSVFile.setAdapter(fileAdapter);

			mCSVAccount = (Spinner) layoutRoot2.findViewById(R.id.account);
			String[] accounts2 = mDbHelper.getAccountNameList();
			ArrayAdapter<String> acctAdapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, accounts2);
			acctAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mCSVAccount.setAdapter(acctAdapter2);

			mCSVDecimalSeparator = (Spinner) layoutRoot2.findViewById(R.id.decimal_separator);
			ArrayAdapter<String> decimalSeparatorAdapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.decimal_separator_in_words));
			decimalSeparatorAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mCSVDecimalSeparator.setAdapter(decimalSeparatorAdapter2);

			mCSVFieldDelimiter = (Spinner) layoutRoot2.findViewById(R.id.field_delimiter);
			ArrayAdapter<String> fieldDelimiterAdapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.field_delimiter_in_words));
			fieldDelimiterAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mCSVFieldDelimiter.setAdapter(fieldDelimiterAdapter2);

			mCSVFirstLineFormat = (Spinner) layoutRoot2.findViewById(R.id.first_line_format);
			ArrayAdapter<String> firstLineAdapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.csv_first_line_format));
			firstLineAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mCSVFirstLineFormat.setAdapter(firstLineAdapter2);

			inBuilder.setPositiveButton(getResources().getString(R.string.import_button_label), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					mDbHelper.open();
					// Starts the background import. The helper is closed right away because
					// importCSVFile returns at once and reports through its own dialogs.
					long accountid = mDbHelper.getAccountIdByName(mCSVAccount.getSelectedItem().toString());
					importCSVFile(accountid);
					mDbHelper.close();
				}
			});
			inBuilder.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// do nothing
				}
			});
			inBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
					// do nothing
				}
			});
			dialog = inBuilder.create();
			break;
		case CONFIRM_IMPORT_DATA_DIALOG_ID:
			// CONFIRMATION DIALOG FOR RESTORE FROM BACKUP
			builder.setTitle(getString(R.string.restore_from_backup));
			builder.setIcon(R.drawable.ic_warning);
			builder.setMessage(getString(R.string.restore_from_backup_warning));
			builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Restores mSelectedFile on a worker thread; No or back restarts the screen
					// instead.
					importDataFile();
				}
			});
			builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// user clicked no, go back to account list screen
					restart();
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
					restart();
				}
			});
			dialog = builder.create();
			break;
		case IMPORT_DATA_DIALOG_ID:
			// shows file selection dialog
			builder.setTitle(getString(R.string.select_backup_file));
			// Relies on importData having opened mArchive. The chosen name is stored before the
			// confirmation dialog, which reads it when Yes is clicked.
			mDataFileList = mArchive.getBackupFileList();
			ArrayAdapter<String> filesAdapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_1, mDataFileList);
			builder.setAdapter(filesAdapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					mSelectedFile = mDataFileList[item];
					showDialog(CONFIRM_IMPORT_DATA_DIALOG_ID);
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
					restart();
				}
			});
			dialog = builder.create();
			break;
		case CSV_IMPORT_ERROR_DIALOG_ID:
			builder.setTitle(getString(R.string.csv_import_error));
			builder.setIcon(R.drawable.ic_minus_sign);
			// Shows the message the last CSV import left in the archive. importCSVFile removes
			// this dialog before showing it, so the message is current.
			builder.setMessage(mArchive.csvErrorMsg);
			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// show account list screen
					restart();
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
					// goto account list screen
					restart();
				}
			});
			dialog = builder.create();
			break;
		case IMPORT_CSV_SUCCESS_DIALOG_ID:
			builder.setTitle(getString(R.string.csv_import_successful));
			builder.setIcon(R.drawable.ic_check_mark);
			// mRecordsImported may be 0, which still counts as a success.
			builder.setMessage(mRecordsImported + " " + getString(R.string.csv_import_successful_message) + " " + mCSVImportAccount);
			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// show account list screen
					restart();
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
					// goto account list screen
					restart();
				}
			});
			dialog = builder.create();
			break;
		case REPORT_ACCOUNTS_DIALOG_ID:
			// The list is treated as starting with one entry per currency from
			// getAccountCurrencyList, followed by account names. Example with currencies A and B
			// and three accounts: item 1 selects currency B with account 0, and item 3 selects the
			// second account by name.
			final String[] rptAcctArray = mDbHelper.getAccountsSpinnerList();
			ArrayAdapter<String> accountsAdapter2 = new ArrayAdapter<String>(this, R.layout.simple_list_item_1, rptAcctArray);
			builder.setTitle(getString(R.string.select_account));
			builder.setAdapter(accountsAdapter2, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					mDbHelper.open();
					String[] currencyList = mDbHelper.getAccountCurrencyList();
					if (item >= currencyList.length) {
						// user selected an account
						mSelectedReportAccountId = mDbHelper.getAccountIdByName(rptAcctArray[item]);
					} else {
						// user selected a currency
						mSelectedReportAccountId = 0;
						mSelectedReportCurrency = currencyList[item];
					}
					viewChart(mSelectedReportId, mSelectedReportAccountId, mSelectedReportCurrency);
					mDbHelper.close();
				}
			});
			dialog = builder.create();
			break;
		case SELECT_REPORT_DIALOG_ID:
			String[] items = getResources().getStringArray(R.array.report);
			ArrayAdapter<String> reportAdapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_1, items);
			builder.setTitle(getString(R.string.select_a_report));
			builder.setAdapter(reportAdapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					// The position in R.array.report becomes the report id compared against the
					// Report constants in viewChart, so the array order must match them.
					mSelectedReportId = item;
					removeDialog(REPORT_ACCOUNTS_DIALOG_ID);
					showDialog(REPORT_ACCOUNTS_DIALOG_ID);
				}
			});
			dialog = builder.create();
			break;
		case REORDER_ACCOUNT_DIALOG_ID:
			builder.setTitle(getString(R.string.swap_position_with_ellipsis));
			// The second pick is looked up by name; swapAccountPos then restarts the screen to
			// show the new order.
			final String[] accts = mDbHelper.getAccountNameList();
			ArrayAdapter<String> accountsAdapter4 = new ArrayAdapter<String>(this, R.layout.simple_list_item_1, accts);
			builder.setAdapter(accountsAdapter4, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					mDbHelper.open();
					swapAccountPos(mFirstAccountId, mDbHelper.getAccountIdByName(accts[item]));
					mDbHelper.close();
				}
			});
			dialog = builder.create();
			break;
		case QIF_DIALOG_ID:
			// Import / export QIF
			LayoutInflater qif_inflater = getLayoutInflater();
			ScrollView qifLayout = (ScrollView) qif_inflater.inflate(R.layout.export_qif_dialog, (ScrollView) findViewById(R.id.layout_root));
			AlertDialog.Builder qifBuilder = new AlertDialog.Builder(this);
			qifBuilder.setView(qifLayout);

			// Import mode lists QIF files and hides the account spinner, because the target
			// account was already chosen in QIF_ACCOUNT_DIALOG_ID. Export mode lists accounts and
			// hides the file spinner.
			mQIFAccount = (Spinner) qifLayout.findViewById(R.id.account);
			TextView accountLabel = (TextView) qifLayout.findViewById(R.id.account_label);
			TextView fileLabel = (TextView) qifLayout.findViewById(R.id.file_label);
			mQIFFile = (Spinner) qifLayout.findViewById(R.id.file);
			//don't show account selection spinner if mode == import
			if (mQIFMode.equals(getString(R.string.import_))) {
				QIF qif = new QIF(mDbHelper);
				String[] files2 = qif.getFileList();
				ArrayAdapter<String> fileAdapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, files2);
				fileAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				mQIFFile.setAdapter(fileAdapter2);
				mQIFAccount.setVisibility(View.GONE);
				accountLabel .setVisibility(View.GONE);
				qifBuilder.setIcon(R.drawable.ic_import);
				qifBuilder.setTitle(getString(R.string.import_qif));
			} else {
				String[] accounts4 = mDbHelper.getAccountNameList();
				ArrayAdapter<String> acctAdapter4 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, accounts4);
				acctAdapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				mQIFAccount.setAdapter(acctAdapter4);
				qifBuilder.setIcon(R.drawable.ic_export);
				qifBuilder.setTitle(getString(R.string.export_qif));
				mQIFFile.setVisibility(View.GONE);
				fileLabel.setVisibility(View.GONE);
			}

			mQIFDateFormat = (Spinner) qifLayout.findViewById(R.id.date_format);
			String[] dateFormats = getResources().getStringArray(R.array.date_formats);
			ArrayAdapter<String> dateFormatAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, dateFormats);
			dateFormatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mQIFDateFormat.setAdapter(dateFormatAdapter);

			/*
			 * Set start date
			 */
			mQIFStartDate = (EditText) qifLayout.findViewById(R.id.start_date);
			// The date boxes look like dropdowns and show no cursor; a tap opens a date picker
			// rather than editing the text.
			mQIFStartDate.setBackgroundDrawable(getResources().getDrawable(android.R.drawable.btn_dropdown));
			mQIFStartDate.setCursorVisible(false);
			mQIFStartDate.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					removeDialog(QIF_START_DATE_DIALOG_ID);
					showDialog(QIF_START_DATE_DIALOG_ID);
				}
			});
			// Returns false so the touch still reaches the rest of the view's handling. Both
			// listeners rebuild the picker so that it opens on the current stored date.
			mQIFStartDate.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					removeDialog(QIF_START_DATE_DIALOG_ID);
					showDialog(QIF_START_DATE_DIALOG_ID);
					return false;
				}
			});

			/*
			 * Set end date
			 */
			mQIFEndDate = (EditText) qifLayout.findViewById(R.id.end_date);
			mQIFEndDate.setBackgroundDrawable(getResources().getDrawable(android.R.drawable.btn_dropdown));
			mQIFEndDate.setSingleLine();
			mQIFEndDate.setCursorVisible(false);
			mQIFEndDate.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					removeDialog(QIF_END_DATE_DIALOG_ID);
					showDialog(QIF_END_DATE_DIALOG_ID);
				}
			});
			mQIFEndDate.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					removeDialog(QIF_END_DATE_DIALOG_ID);
					showDialog(QIF_END_DATE_DIALOG_ID);
					return false;
				}
			});

			// Both dates default to the current month's first and last day, replacing any dates
			// left from an earlier QIF dialog.
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(Common.getCurrentMonthStart());
			mStartYear = c.get(Calendar.YEAR);
			mStartMonth = c.get(Calendar.MONTH);
			mStartDay = c.get(Calendar.DAY_OF_MONTH);
			updateStartDateDisplay();

			c.setTimeInMillis(Common.getCurrentMonthEnd());
			mEndYear = c.get(Calendar.YEAR);
			mEndMonth = c.get(Calendar.MONTH);
			mEndDay = c.get(Calendar.DAY_OF_MONTH);
			updateEndDateDisplay();

			// The button label is the mode string, which is also what the handler compares to
			// choose between import and export.
			qifBuilder.setPositiveButton(mQIFMode, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// date
					long startDate = Local.getDateFromString(mQIFStartDate.getText().toString());
					// The end date is moved to the end of that day so that items dated on it are
					// included. These two values are used only for export; the import reads the
					// boxes again in importQIF.
					long endDate = Common.getEndOfDay(Local.getDateFromString(mQIFEndDate.getText().toString()));
					mDbHelper.open();
					if (mQIFMode.equals(mDbHelper.mCtx.getString(R.string.import_))) {
						importQIFFile(mQIFAccountId);
					} else {
						long accountid = mDbHelper.getAccountIdByName(mQIFAccount.getSelectedItem().toString());
						exportToQIF(accountid, startDate, endDate, mQIFDateFormat.getSelectedItem().toString());
					}
					mDbHelper.close();
				}
			});
			qifBuilder.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// do nothing
				}
			});
			qifBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
					// do nothing
				}
			});
			dialog = qifBuilder.create();
			break;
		case QIF_START_DATE_DIALOG_ID:
			// Pickers open on the stored date fields, and their listeners check the order of the
			// dates before accepting a pick.
			dialog = new DatePickerDialog(this, mStartDateSetListener, mStartYear, mStartMonth, mStartDay);
			break;
		case QIF_END_DATE_DIALOG_ID:
			dialog = new DatePickerDialog(this, mEndDateSetListener, mEndYear, mEndMonth, mEndDay);
			break;
		case QIF_DATE_ERROR_DIALOG_ID:
			builder.setTitle(getString(R.string.error_with_exclamation));
			builder.setMessage(getString(R.string.custom_date_error_message));
			builder.setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					removeDialog(QIF_END_DATE_DIALOG_ID);
					showDialog(QIF_END_DATE_DIALOG_ID);
				}
			}).setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// do nothing
				}
			});
			dialog = builder.create();
			break;
		case QIF_ACCOUNT_DIALOG_ID:
			final String[] qifAcctArray = mDbHelper.getAccountNameList();
			ArrayAdapter<String> accountsAdapter3 = new ArrayAdapter<String>(this, R.layout.simple_list_item_1, qifAcctArray);
			builder.setTitle(getString(R.string.import_into_ellipsis));
			builder.setAdapter(accountsAdapter3, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					// remember the target account, then show the QIF options
					mDbHelper.open();
					// The account id is kept for the QIF dialog's import button. That dialog is
					// rebuilt now, in the import mode set by importQIF.
					mQIFAccountId = mDbHelper.getAccountIdByName(qifAcctArray[item]);
					mDbHelper.close();
					removeDialog(QIF_DIALOG_ID);
					showDialog(QIF_DIALOG_ID);
				}
			});
			dialog = builder.create();
			break;
		case QIF_IMPORT_ERROR_DIALOG_ID:
			builder.setTitle(getString(R.string.qif_import_error));
			builder.setIcon(R.drawable.ic_minus_sign);
			// Shows the error left by the importer created in the most recent importQIF call.
			builder.setMessage(mQIF.mErrorMsg);
			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// show account list screen
					restart();
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
					// goto account list screen
					restart();
				}
			});
			dialog = builder.create();
			break;
		case IMPORT_QIF_SUCCESS_DIALOG_ID:
			builder.setTitle(getString(R.string.qif_import_successful));
			builder.setIcon(R.drawable.ic_check_mark);
			// Shares mCSVImportAccount with the CSV path; here it holds the QIF target's name,
			// filled just before this dialog is shown.
			builder.setMessage(mRecordsImported + " " + getString(R.string.qif_import_successful_message) + " " + mCSVImportAccount);
			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// show account list screen
					restart();
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
					// goto account list screen
					restart();
				}
			});
			dialog = builder.create();
			break;
		}

		// Closes this build's helper; click handlers reopen it when they need it.
		mDbHelper.close();
		return dialog;
	}

	protected void showDeletedMsg() {
		Messages.showDeletedMsg(this, getString(R.string.account));
	}

	protected void openURL() {
		Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/order-form.aspx" + "?pid=" + mLicense.getProductId()));
		startActivity(myIntent);
	}

	/** restart current activity */
	protected void restart() {
		// Refreshes the screen by starting a new AccountList and finishing this one. The new
		// instance goes through onResume, which reloads the license, settings and passcode and
		// rebuilds the list.
		Intent i = new Intent(this, AccountList.class);
		startActivity(i);
		finish();
	}

	/**
	 * Full version only. Opens a new archive and hands it to exportDataFile, whose worker closes
	 * it. If starting the export throws, the archive is closed here and the error dialog is shown.
	 */
	protected void exportData() {
		if (mLicense.isFullVersion()) {
			// initialize
			mBackupLocation = "";
			// create backup and zip file
			mArchive = new Archive(this);
			mArchive.open(); // open db
			try {
				exportDataFile();
			} catch (Exception e) {
				mArchive.close();
				showDialog(UNKNOWN_ERROR_DIALOG_ID);
			}
		} else {
			showDialog(BACKUP_DISABLED_DIALOG_ID);
		}
	}
	
	//Backup
	protected void exportDataFile() {
		// do backup in a separate thread so that we can show a progress dialog
		this.mBackupResult = false;
		// An indeterminate progress dialog stays up while the worker runs, and only the UI-thread
		// callback dismisses it.
		final ProgressDialog myProgressDialog = ProgressDialog.show(this, getString(R.string.please_wait_ellipsis), getString(R.string.creating_backup_file_ellipsis), true);
		myProgressDialog.setIcon(R.drawable.ic_save);
		new Thread() {
			public void run() {
				try {
					mBackupLocation = "";
					// exportData returns the backup path; if it throws, mBackupResult stays false.
					mBackupLocation = mArchive.exportData("");
					mBackupResult = true;
				} catch (Exception e) {
					mBackupResult = false;
				} finally {
					mArchive.close();
					// Dialogs must be shown on the UI thread, so the worker posts back. On failure
					// the progress dialog simply closes and no further dialog follows.
					getOuterClass().runOnUiThread(new Runnable() {
						public void run() {
							myProgressDialog.dismiss();
							if (mBackupResult) {
								// managed to backup to zip file
								showDialog(BACKUP_SUCCESS_DIALOG_ID);
							}
						}
					});
				}
			}
		}.start();
	}

	// Import
	protected boolean importCSV(long accountId) {
		// Runs on the importCSVFile worker thread. It opens a fresh archive, which importCSVFile
		// closes in its finally block, reads the options from the import dialog's spinners, and
		// returns true unless importFromCSV reports -1.
		this.mRecordsImported = 0;
		this.mCSVImportAccount = "";

		mArchive = new Archive(this);
		mArchive.open();

		boolean hasColumnNames;

		// Position 0 of the first-line spinner means the file starts with a header row; any other
		// position means data starts on the first line.
		int selectedFirstLineFormat = mCSVFirstLineFormat.getSelectedItemPosition();
		if (selectedFirstLineFormat == 0) // has a 1st line describing the content of import file
			hasColumnNames = true;
		else hasColumnNames = false;

		String fileName = mCSVFile.getSelectedItem().toString();

		String fieldDelimiter = ",";
		int selectedFieldDelimiterPos = mCSVFieldDelimiter.getSelectedItemPosition();
		// Positions 0 to 3 give comma, semicolon, tab and pipe, and any other position keeps the
		// comma. Here the pipe is passed escaped as \\|, while exportToCSV passes it bare.
		if (selectedFieldDelimiterPos == 0)
			fieldDelimiter = ",";
		else if (selectedFieldDelimiterPos == 1)
			fieldDelimiter = ";";
		else if (selectedFieldDelimiterPos == 2)
			fieldDelimiter = "\t";
		else if (selectedFieldDelimiterPos == 3)
			fieldDelimiter = "\\|";

		String decimalSeparator = ".";
		int selectedDecimalSeparatorPos = mCSVDecimalSeparator.getSelectedItemPosition();
		// Position 0 is a point and 1 a comma; any other position keeps the point.
		if (selectedDecimalSeparatorPos == 0)
			decimalSeparator = ".";
		else if (selectedDecimalSeparatorPos == 1)
			decimalSeparator = ",";

		mRecordsImported = mArchive.importFromCSV(fileName, accountId, 0, 0, hasColumnNames, decimalSeparator, fieldDelimiter);

		boolean result = false;
		if (mRecordsImported != -1)
			result = true;
		return result;
	}

	/**
	 * Writes the account to CSV with the options from the export dialog, then shows the success
	 * dialog with the file path or the error dialog. The finally block closes the archive in every
	 * case.
	 */
	protected void exportToCSV(long accountId) {
		// initialize
		mExportLocation = "";
		// create archive
		mArchive = new Archive(this);
		mArchive.open(); // open db
		try {
			boolean hasColumnNames;
			int selectedFirstLineFormat = mCSVFirstLineFormat.getSelectedItemPosition();
			if (selectedFirstLineFormat == 0) // put in 1st line description of file content
				hasColumnNames = true;
			else hasColumnNames = false;
			String fieldDelimiter = ",";
			int selectedFieldDelimiterPos = mCSVFieldDelimiter.getSelectedItemPosition();
			if (selectedFieldDelimiterPos == 0)
				fieldDelimiter = ",";
			else if (selectedFieldDelimiterPos == 1)
				fieldDelimiter = ";";
			else if (selectedFieldDelimiterPos == 2)
				fieldDelimiter = "\t";
			else if (selectedFieldDelimiterPos == 3)
				fieldDelimiter = "|";
			String decimalSeparator = ".";
			int selectedDecimalSeparatorPos = mCSVDecimalSeparator.getSelectedItemPosition();
			if (selectedDecimalSeparatorPos == 0)
				decimalSeparator = ".";
			else if (selectedDecimalSeparatorPos == 1)
				decimalSeparator = ",";
			mExportLocation = mArchive.exportCSV(mDbHelper, accountId, 0, 0, hasColumnNames, decimalSeparator, fieldDelimiter);
			showDialog(EXPORT_SUCCESS_DIALOG_ID);
		} catch (Exception e) {
			showDialog(UNKNOWN_ERROR_DIALOG_ID);
		} finally {
			mArchive.close();
		}
	}

	/** import sqlite db file from another instance of easymoney */
	protected void importData() {
		// Full version only. Opens mArchive and rebuilds the file-list dialog, which reads the
		// backup names from it; importDataFile later uses the same archive after confirmation.
		if (mLicense.isFullVersion()) {
			// open archive
			mArchive = new Archive(this);
			mArchive.open(); // open db
			try {
				removeDialog(IMPORT_DATA_DIALOG_ID);
				showDialog(IMPORT_DATA_DIALOG_ID);
			} catch (Exception e) {
				showDialog(UNKNOWN_ERROR_DIALOG_ID);
			}
		} else {
			showDialog(BACKUP_DISABLED_DIALOG_ID);
		}
	}

	/**
	 * Full version only. Opens mArchive, which the purge dialog's Yes handler uses to delete the
	 * backups.
	 */
	protected void purgeBackupData() {
		if (mLicense.isFullVersion()) {
			// open archive
			mArchive = new Archive(this);
			mArchive.open(); // open db
			mDataFileList = mArchive.getBackupFileList();
			showDialog(PURGE_BACKUP_DIALOG_ID);
		} else {
			showDialog(BACKUP_DISABLED_DIALOG_ID);
		}
	}

	protected void showMsg(String msg) {
		Messages.showMsg(this, msg);
	}

	/**
	 * Passes the account id under the extra name built by Common.getIntentName. ACTIVITY_VIEW has
	 * no case in onActivityResult, so nothing happens on return beyond onResume's rebuild.
	 */
	protected void viewTransactions(long id) {
		Intent i = new Intent(this, TranList.class);
		i.putExtra(Common.getIntentName("TranList", "account_id"), id); // account_id
		startActivityForResult(i, ACTIVITY_VIEW);
	}
	
	/**
	 * Builds the whole screen: layout, skin colors, header texts, button handlers, list and
	 * context menu. Skin values go through Color.parseColor, which throws on a string that is not
	 * a color. It needs the database open and mSystemSettings loaded, which onResume does before
	 * calling it.
	 */
	protected void main() {
		setContentView(R.layout.acct_list);

		Skin skin = new Skin();
		skin.load(mDbHelper, "EasyMoney");

		mHeader = (LinearLayout) findViewById(R.id.header);
		mH1LeftText = (TextView) findViewById(R.id.top_left_h1);
		mH2Text = (TextView) findViewById(R.id.top_left_h2);
		mH1RightText = (TextView) findViewById(R.id.top_right_h1);
		mDivider = (LinearLayout) findViewById(R.id.divider);
		mDividerLeftText = (TextView) findViewById(R.id.divider_left);
		mDividerRightText = (TextView) findViewById(R.id.divider_right);
		mSummaryBottom = (LinearLayout) findViewById(R.id.total_balance);
		mSummaryBottomText = (TextView) findViewById(R.id.total_balance_label);
		mSummaryBottomText2 = (TextView) findViewById(R.id.total_balance_value);
		mButtonPanel = (LinearLayout) findViewById(R.id.button_panel);

		// set skin for header
		mHeader.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_header));
		mH1LeftText.setTextColor(Color.parseColor(skin.getH1Left()));
		mH1RightText.setTextColor(Color.parseColor(skin.getH1Right()));
		mH2Text.setTextColor(Color.parseColor(skin.getH2Left()));
		// set skin for divider
		mDivider.setBackgroundColor(Color.parseColor(skin.getDividerBackground()));
		mDividerLeftText.setTextColor(Color.parseColor(skin.getDividerText()));
		mDividerRightText.setTextColor(Color.parseColor(skin.getDividerText()));
		// set skin for bottom summary
		mSummaryBottom.setBackgroundColor(Color.parseColor(skin.getSummaryBackground()));
		mSummaryBottomText.setTextColor(Color.parseColor(skin.getSummaryText()));
		mSummaryBottomText2.setTextColor(Color.parseColor(skin.getSummaryText()));
		// set skin for button panel
		mButtonPanel.setBackgroundColor(Color.parseColor(skin.getButtonBackground()));
		// initialize texts to be displayed
		initHeader();

		Button addButton = (Button) findViewById(R.id.add);
		addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				createAccount();
			}
		});
		Button viewBudgetsButton = (Button) findViewById(R.id.view_budgets);
		viewBudgetsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				viewBudgets();
			}
		});
		Button billsReminderButton = (Button) findViewById(R.id.billsReminder);
		billsReminderButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				billReminders();
			}
		});
		fillData();
		registerForContextMenu(getListView());
		// Show whats new screen if this version is not the same as the current version
		if (!(mSystemSettings.getVersion().equals(getString(R.string.app_version)))) {
			showWhatsNew();
			// Saving the current version makes the What's New dialog appear only once per version.
			mSystemSettings.setVersion(getString(R.string.app_version));
			mSystemSettings.save(mDbHelper);
		}
		AppRater.app_launched(this);
	}

	/**
	 * Starts the new-passcode screen in Set mode; its result arrives under NEW_PASSCODE.
	 */
	protected void changePasscode() {
		Intent i = new Intent(this, NewPasscodeEntry.class);
		i.putExtra(Common.getIntentName("PasscodeEntry", "mode"), "Set");
		startActivityForResult(i, NEW_PASSCODE);
	}

	protected void confirmPasscode() {
		Intent i = new Intent(this, PasscodeEntry.class);
		i.putExtra(Common.getIntentName("PasscodeEntry", "mode"), "Confirm");
		startActivityForResult(i, CONFIRM_PASSCODE);
	}

	/**
	 * Makes the toggle, icon and change button match mPasscode. Setting the selection can fire the
	 * spinner's listener, which is why onCreateDialog raises mDisablePasscodeSpinner first.
	 */
	protected void renderSecurityDialog(AlertDialog builder) {
		// set passcode status based on whether passcode security is enabled
		if (mPasscode.isPasscodeEnabled()) {
			// Position 0 means enabled and 1 disabled, the same mapping the spinner listener uses
			// with its id check.
			mSecurityToggle.setSelection(0); // show passcode enabled
			builder.setIcon(R.drawable.ic_lock);
			mChangePasscodeButton.setEnabled(true);
		} else {
			mSecurityToggle.setSelection(1); // show passcode disabled
			builder.setIcon(R.drawable.ic_unlock);
			mChangePasscodeButton.setEnabled(false);
		}
	}

	/**
	 * Starts the passcode screen in Login mode; its ACTIVITY_LOGIN result is compared with the
	 * stored passcode.
	 */
	protected void performLogin() {
		Intent i = new Intent(this, PasscodeEntry.class);
		i.putExtra(Common.getIntentName("PasscodeEntry", "mode"), "Login");
		startActivityForResult(i, ACTIVITY_LOGIN);
	}

	protected void makeTransfer(long id) {
		// check if there is more than 1 account before allowing transfer
		// -get accounts of same currency and only allow transfer if more than 1
		String[] accounts = mDbHelper.getAccountNameListByCurrency(mDbHelper.getCurrencyByAccountId(id));
		if (accounts.length > 1) {
			Intent i = new Intent(this, TranEdit.class);
			i.putExtra(Common.getIntentName("TranEdit", "mode"), "Transfer");
			i.putExtra(Common.getIntentName("TranEdit", "account_id"), id); // account_id
			startActivityForResult(i, ACTIVITY_TRANSFER);
		} else {
			Messages.showMsg(this, getString(R.string.account_transfer_error_message));
		}
	}

	/**
	 * The edit screen returns the account id, which onActivityResult uses to open that account's
	 * transactions.
	 */
	protected void addTransaction(long id) {
		Intent i = new Intent(this, TranEdit.class);
		i.putExtra(Common.getIntentName("TranEdit", "account_id"), id); // account_id
		startActivityForResult(i, ACTIVITY_ADD_TRAN);
	}

	/**
	 * Restores mSelectedFile, chosen in the file-list dialog, through the mArchive opened by
	 * importData. A failure dismisses the progress dialog and shows the error dialog.
	 */
	protected void importDataFile() {
		final ProgressDialog myProgressDialog = ProgressDialog.show(this, getString(R.string.please_wait_ellipsis), getString(R.string.importing_data_ellipsis), true);
		myProgressDialog.setIcon(R.drawable.ic_import);
		new Thread() {
			public void run() {
				mImportResult = false;
				try {
					mImportResult = mArchive.importData(mSelectedFile);
				} catch (Exception e) {
					mImportResult = false;
				} finally {
					getOuterClass().runOnUiThread(new Runnable() {
						public void run() {
							myProgressDialog.dismiss();
							if (mImportResult) {
								// The success dialog calls Common.init against the restored data,
								// and its OK or cancel restarts the screen.
								showDialog(RESTORE_SUCCESS_DIALOG_ID);
							} else {
								showDialog(UNKNOWN_ERROR_DIALOG_ID);
							}
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Runs importCSV on a worker thread and closes the archive it opened in the finally block. The
	 * UI-thread callback then looks up the account name and rebuilds the success or error dialog,
	 * so the message uses the latest values.
	 */
	protected void importCSVFile(final long accountId) {
		final ProgressDialog myProgressDialog = ProgressDialog.show(this, getString(R.string.please_wait_ellipsis), getString(R.string.importing_csv_ellipsis), true);
		myProgressDialog.setIcon(R.drawable.ic_import);
		new Thread() {
			public void run() {
				mImportResult = false;
				try {
					mImportResult = importCSV(accountId);
				} catch (Exception e) {
					mImportResult = false;
				} finally {
					mArchive.close();
					getOuterClass().runOnUiThread(new Runnable() {
						public void run() {
							myProgressDialog.dismiss();
							if (mImportResult) {
								long id = accountId;
								// Uses the field helper, which onResume opened and onPause closes.
								mCSVImportAccount = mDbHelper.getAccountNameById(id);
								removeDialog(IMPORT_CSV_SUCCESS_DIALOG_ID);
								showDialog(IMPORT_CSV_SUCCESS_DIALOG_ID);
							} else {
								removeDialog(CSV_IMPORT_ERROR_DIALOG_ID);
								showDialog(CSV_IMPORT_ERROR_DIALOG_ID);
							}
						}
					});
				}
			}
		}.start();
	}

	// Import
	private void importCSV() {
		// Always rebuilds the CSV import dialog so that its file and account lists are current;
		// this path has no license check.
		removeDialog(IMPORT_CSV_DIALOG_ID);
		showDialog(IMPORT_CSV_DIALOG_ID);
	}

	private void exportCSV() {
		// Full version only; the dialog is rebuilt each time so its account list is current.
		if (mLicense.isFullVersion()) {
			removeDialog(EXPORT_CSV_DIALOG_ID);
			showDialog(EXPORT_CSV_DIALOG_ID);
		} else {
			showDialog(BACKUP_DISABLED_DIALOG_ID);
		}
	}

	/**
	 * Opens the chart activity for the report id, with the account id and currency code as extras;
	 * the report account dialog passes account 0 when a whole currency was picked. An unknown
	 * report id does nothing.
	 */
	protected void viewChart(int reportId, long accountId, String currencyCode) {
		switch (reportId) {
		case Report.CHART_EXPENSE_BY_CAT:
			Intent i1 = new Intent(this, ExpenseByCategory.class);
			i1.putExtra(Common.getIntentName("ExpenseByCategory", "account_id"), accountId);
			i1.putExtra(Common.getIntentName("ExpenseByCategory", "currency_code"), currencyCode);
			startActivity(i1);
			break;
		case Report.CHART_INCOME_BY_CAT:
			Intent i8 = new Intent(this, IncomeByCategory.class);
			i8.putExtra(Common.getIntentName("IncomeByCategory", "account_id"), accountId);
			i8.putExtra(Common.getIntentName("IncomeByCategory", "currency_code"), currencyCode);
			startActivity(i8);
			break;
		case Report.MONTHLY_EXPENSE_REPORT:
			Intent i2 = new Intent(this, MonthlyExpenseReport.class);
			i2.putExtra(Common.getIntentName("MonthlyExpenseReport", "account_id"), accountId);
			i2.putExtra(Common.getIntentName("MonthlyExpenseReport", "currency_code"), currencyCode);
			startActivity(i2);
			break;
		case Report.MONTHLY_INCOME_REPORT:
			Intent i11 = new Intent(this, MonthlyIncomeReport.class);
			i11.putExtra(Common.getIntentName("MonthlyIncomeReport", "account_id"), accountId);
			i11.putExtra(Common.getIntentName("MonthlyIncomeReport", "currency_code"), currencyCode);
			startActivity(i11);
			break;
		case Report.MONTHLY_CASHFLOW_REPORT:
			Intent i3 = new Intent(this, MonthlyCashflowReport.class);
			i3.putExtra(Common.getIntentName("MonthlyCashflowReport", "account_id"), accountId);
			i3.putExtra(Common.getIntentName("MonthlyCashflowReport", "currency_code"), currencyCode);
			startActivity(i3);
			break;
		case Report.BALANCE_REPORT:
			Intent i4 = new Intent(this, BalanceReport.class);
			i4.putExtra(Common.getIntentName("BalanceReport", "account_id"), accountId);
			i4.putExtra(Common.getIntentName("BalanceReport", "currency_code"), currencyCode);
			startActivity(i4);
			break;
		default:
			break;
		}
	}

	/**
	 * Swaps the two accounts' stored positions, then restarts so that the list is reloaded in the
	 * new order.
	 */
	protected void swapAccountPos(long firstAccountId, long secondAccountId) {
		mDbHelper.swapAccountPosition(firstAccountId, secondAccountId);
		restart();
	}

	/**
	 * Runs on the calling thread and reports through the export success dialog with the file path,
	 * or the error dialog if the export throws.
	 */
	protected void exportToQIF(long accountId, long startDate, long endDate, String dateFormat) {
		// initialize
		mExportLocation = "";
		QIF objQIF = new QIF(mDbHelper);
		try {
			mExportLocation = objQIF.exportQIF(accountId, startDate, endDate, dateFormat);
			showDialog(EXPORT_SUCCESS_DIALOG_ID);
		} catch (Exception e) {
			showDialog(UNKNOWN_ERROR_DIALOG_ID);
		}
	}

	/**
	 * Imports on the calling thread, storing the row count in mRecordsImported before showing a
	 * dialog; any exception shows the error dialog instead.
	 */
	protected void importToQIF(String filename, long accountId, long startDate, long endDate, String dateFormat) {
		// initialize number of records imported
		mRecordsImported = 0;
		QIF objQIF = new QIF(mDbHelper);
		try {
			mRecordsImported = objQIF.importFromQIF(filename, accountId, startDate, endDate, dateFormat);
			showDialog(IMPORT_CSV_SUCCESS_DIALOG_ID);
		} catch (Exception e) {
			showDialog(UNKNOWN_ERROR_DIALOG_ID);
		}
	}

	/**
	 * Full version only. The mode must be set before showDialog, because onCreateDialog reads it
	 * to lay out the QIF dialog.
	 */
	private void exportQIF() {
		if (mLicense.isFullVersion()) {
			removeDialog(QIF_DIALOG_ID);
			mQIFMode = getString(R.string.export);
			showDialog(QIF_DIALOG_ID);
		} else {
			showDialog(BACKUP_DISABLED_DIALOG_ID);
		}
	}

	private void importQIF() {
		// select the account you want the imported data to go to
		removeDialog(QIF_ACCOUNT_DIALOG_ID);
		// Import goes through the account dialog first and then the QIF dialog; the mode set here
		// is what that QIF dialog reads when it is built.
		mQIFMode = getString(R.string.import_);
		showDialog(QIF_ACCOUNT_DIALOG_ID);
	}

	// update the date in the custom date pickers
	private void updateStartDateDisplay() {
		// Writes the stored fields in Local's date format, the same format the date listeners and
		// importQIF parse back.
		String strDate = Local.getDateString(mStartDay, mStartMonth, mStartYear);
		mQIFStartDate.setText(strDate);
	}

	// update the date in the custom date pickers
	private void updateEndDateDisplay() {
		String strDate = Local.getDateString(mEndDay, mEndMonth, mEndYear);
		mQIFEndDate.setText(strDate);
	}

	/**
	 * Runs importQIF on a worker thread. On the UI thread it shows either a rebuilt success dialog
	 * with the account name or the error dialog with mQIF's message.
	 */
	protected void importQIFFile(final long accountId) {
		final ProgressDialog myProgressDialog = ProgressDialog.show(this, getString(R.string.please_wait_ellipsis), getString(R.string.importing_qif_ellipsis), true);
		myProgressDialog.setIcon(R.drawable.ic_import);
		new Thread() {
			public void run() {
				mImportResult = false;
				try {
					mImportResult = importQIF(accountId);
				} catch (Exception e) {
					mImportResult = false;
				} finally {
					getOuterClass().runOnUiThread(new Runnable() {
						public void run() {
							myProgressDialog.dismiss();
							if (mImportResult) {
								long id = accountId;
								mCSVImportAccount = mDbHelper.getAccountNameById(id);
								removeDialog(IMPORT_QIF_SUCCESS_DIALOG_ID);
								showDialog(IMPORT_QIF_SUCCESS_DIALOG_ID);
							} else {
								removeDialog(QIF_IMPORT_ERROR_DIALOG_ID);
								showDialog(QIF_IMPORT_ERROR_DIALOG_ID);
							}
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Reads the file, date range and date format from the QIF dialog, keeps the importer in mQIF
	 * for the error dialog, and returns true unless importFromQIF reports -1.
	 */
	protected boolean importQIF(long accountId) {
		boolean result = false;
		// initialize number of records imported
		mRecordsImported = 0;
		mQIF = new QIF(mDbHelper);
		String fileName = mQIFFile.getSelectedItem().toString();
		long startDate = Local.getDateFromString(mQIFStartDate.getText().toString());
		// The end date is stretched to the end of that day, as in the export path, so entries on
		// the last day are included.
		long endDate = Common.getEndOfDay(Local.getDateFromString(mQIFEndDate.getText().toString()));
		String dateFormat = mQIFDateFormat.getSelectedItem().toString(); // determines how to parse date
		mRecordsImported = mQIF.importFromQIF(fileName, accountId, startDate, endDate, dateFormat);
		// -1 records imported means an import error
		if (mRecordsImported != -1)
			result = true;
		return result;
	}

/**
 * Opens the project list; nothing is read back on return.
 */
private void manageProjects() {
	Intent i = new Intent(this, ProjectList.class);

	startActivity(i);
}

	private void managePayees() {
		Intent i = new Intent(this, PayeeList.class);
		startActivity(i);
	}
	
	/**
	 * Closes the helper opened in onResume. Lookups on the field helper rely on it staying open
	 * between the two calls.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mDbHelper.close();
	}

	@Override
	protected void onResume() {
		// Every resume reopens the database, reloads the license, settings and passcode, and
		// rebuilds the whole screen through main, so returning from any child activity refreshes
		// the balances.
		super.onResume();
		mDbHelper.open();
		mLicense = new LicenseMgr(this, mDbHelper);
		mSystemSettings = new SystemSettings();
		mSystemSettings.load(mDbHelper);
		mPasscode = new Passcode();
		mPasscode.load(mDbHelper);
		main();
	}

	/**
	 * Gives the worker threads' inner classes a handle to this activity for runOnUiThread.
	 */
	protected AccountList getOuterClass() {
		return this;
	}
	
	protected void buyFullVersion() {
		Common.buyFullVersionFromMarket(this);
	}
}
