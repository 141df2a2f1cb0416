/*
 * Entry activity that decides what the app shows first, and in what order. It reads a target
 * screen, account ID and report type from saved state or the launching intent, starts the
 * background service and opens the database. It then shows the EULA if it has not been agreed to,
 * a trial-expired notice if the license is invalid, passcode entry if a passcode is enabled, and
 * otherwise forwards straight on. Dialogs are built on demand in onCreateDialog by ID, and their
 * buttons lead into one another. Every successful path ends in launch(), which sets shared Common
 * flags, closes the database and finishes.
 */
package com.obbemex.easymoney;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

public class Main extends Activity {
	// Databases
	private DbAdapter mDbHelper;
	// Dialog IDs
	static final int ABOUT_DIALOG_ID = 0;
	/**
	 * Each ID selects one case in onCreateDialog; an ID not handled there falls to the default
	 * branch and yields a null dialog.
	 */
	static final int REGISTER_DIALOG_ID = 1;
	static final int INVALID_LICENSE_KEY_DIALOG_ID = 2;
	static final int REGISTRATION_SUCCESS_DIALOG_ID = 3;
	static final int TRIAL_EXPIRED_DIALOG_ID = 4;
	static final int EULA_DIALOG_ID = 5;
	static final int LOGIN_ERROR_DIALOG_ID = 6;
	static final int EXIT_DIALOG_ID = 7;
	static final int RESTORE_TRIAL_DIALOG_ID = 8;
	static final int RESTORE_TRIAL_SUCCESS_DIALOG_ID = 9;
	// Controls in the dialog box
	private EditText mKey;
	// Objects
	private LicenseMgr mLicense;
	/**
	 * Loaded once in onCreate; its stored passcode is what the PasscodeEntry result is compared
	 * against.
	 */
	private Passcode mPasscode;
	// Activities
	protected final static int ACTIVITY_LOGIN = 1;
	// Intent
	protected Long mAccountId;
	/**
	 * Name of the screen launch() forwards to; null means the account list, and a name that
	 * matches no branch starts no screen but still finishes this activity.
	 */
	protected String mRedirect;
	protected Long mReportType;
	protected String mNewPasscode = "";
	protected String mConfirmPasscode = "";
	/**
	 * Written by the import worker thread and read later in the runnable it posts to the UI
	 * thread.
	 */
	protected boolean mImportResult = false;
	// Progress dialog
	protected ProgressDialog loginProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Extract intent info
		mAccountId = (savedInstanceState != null ? savedInstanceState
				.getLong(Common.getIntentName("Main", "account_id")) : null);
		if (mAccountId == null) {
			Bundle extras = getIntent().getExtras();
			// Without extras the account ID becomes 0, while the redirect and report type stay
			// null.
			mAccountId = extras != null ? extras.getLong(Common.getIntentName(
					"Main", "account_id")) : 0L;
		}
		mRedirect = (savedInstanceState != null ? savedInstanceState
				.getString(Common.getIntentName("Main", "redirect")) : null);
		if (mRedirect == null) {
			Bundle extras = getIntent().getExtras();
			mRedirect = extras != null ? extras.getString(Common
					.getIntentName("Main", "redirect")) : null;
		}
		mReportType = (savedInstanceState != null ? savedInstanceState
				.getLong(Common.getIntentName("Main", "report_type")) : null);
		if (mReportType == null) {
			Bundle extras = getIntent().getExtras();
			mReportType = extras != null ? extras.getLong(Common
					.getIntentName("Main", "report_type")) : null;
		}
		// UI
		setContentView(R.layout.login);
		// Start service if it's not running yet
		Intent serviceIntent = new Intent();
		// Setting the package makes the action-based intent resolve only within this app; if the
		// service is already running, Android delivers the intent to it instead of creating a
		// second instance.
		serviceIntent.setAction("com.obbemex.easymoney.EasyMoney_Service");
		serviceIntent.setPackage(getPackageName());
		startService(serviceIntent);
		// Open DB
		mDbHelper = new DbAdapter(this);
		// The database stays open until launch() closes it, so every dialog and setup path below
		// can use it.
		mDbHelper.open();
		// Load text
		Text.loadText(this);
		// Common.init reads from the database, so it must come after open().
		Common.init(mDbHelper);
		// Marks a fresh start; onActivityResult uses this flag to allow one silent retry of a
		// cancelled login.
		Common.started = false;
		// License
		mLicense = new LicenseMgr(this, mDbHelper);
		// Load passcode
		mPasscode = new Passcode();
		mPasscode.load(mDbHelper);

		// Checks run EULA first, then license, then passcode. For example, an agreed EULA with a
		// valid license and a passcode enabled opens PasscodeEntry, while an agreed EULA with an
		// invalid license shows the trial-expired dialog.
		if (mLicense.eulaAgreed()) {
			if (mLicense.isValid()) {
				if (mPasscode.isPasscodeEnabled()) {
					// Login
					performLogin();
				} else {
					launch();
				}
			} else {
				// Trial version expired
				showDialog(TRIAL_EXPIRED_DIALOG_ID);
			}
		} else {
			// Show EULA
			showDialog(EULA_DIALOG_ID);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case ACTIVITY_LOGIN:
			if (resultCode == RESULT_OK) {
				// PasscodeEntry returns the typed code in the "Passcode" extra. A match launches
				// the app; a mismatch shows the login error, whose retry and cancel both reopen
				// passcode entry.
				if (data.getExtras().getString("Passcode").equals(
						mPasscode.getPasscode())) {
					// Login successful
					launch();
				} else {
					showDialog(LOGIN_ERROR_DIALOG_ID);
				}
			} else {
				// The first cancel after a fresh start sets started and reopens entry at once;
				// later cancels show the exit dialog, whose button and cancel also lead back to
				// login.
				if (!Common.started) {
					// Passcode entry cancelled. Try again.
					Common.started = true;
					performLogin();
				} else {
					showDialog(EXIT_DIALOG_ID);
				}
			}
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// Android calls this once per ID and then reuses the dialog, so the setup in each case,
		// including clearing mKey, runs only at first creation.
		switch (id) {
		case REGISTER_DIALOG_ID:
			// Show register dialog
			LayoutInflater factory = getLayoutInflater();
			final View mRegisterDialog = factory.inflate(
					R.layout.register_dialog,
					(LinearLayout) findViewById(R.id.layout_root));
			builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.ic_write_2);
			// The title carries the product ID so the user can quote it; the same ID is appended
			// to the order link below.
			builder.setTitle(getString(R.string.product_registration) + " ("
					+ getString(R.string.serial_id) + ": "
					+ mLicense.getProductId() + ")");
			builder.setView(mRegisterDialog);
			TextView text = (TextView) mRegisterDialog.findViewById(R.id.text);
			text.setPadding(0, 0, 0, 5);
			text.setText(getString(R.string.product_registration_instructions)
					+ " " + "http://vendor.example/easymoney/order-form.aspx"
					+ "?pid=" + mLicense.getProductId());
			// Makes the order link in the instructions tappable.
			Linkify.addLinks(text, Linkify.WEB_URLS);
			mKey = (EditText) mRegisterDialog.findViewById(R.id.key);
			mKey.setText("");
			builder.setPositiveButton(getString(R.string.unlock),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// The key is trimmed so surrounding spaces do not cause a valid key to
							// be rejected.
							String licenseKey = mKey.getText().toString()
									.trim();

							// A valid key is stored and the success dialog restarts Main, so
							// onCreate re-runs the license check with the new registration; an
							// invalid key shows an error whose Retry reopens this dialog.
							if (mLicense.validateKey(licenseKey)) {
								// Valid license key
								// Register product;
								mLicense.registerProduct(licenseKey);

								// Force restart
								showDialog(REGISTRATION_SUCCESS_DIALOG_ID);
							} else {
								showDialog(INVALID_LICENSE_KEY_DIALOG_ID);
							}
						}
					});
			builder.setNeutralButton(getString(R.string.order_license_key),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Ordering a key leaves the app: the browser opens and this activity
							// ends.
							openURL();
							finish();
						}
					});
			builder.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					// Cancelling ends the activity only while the license is still invalid; with a
					// valid license the dialog just closes.
					if (!mLicense.isValid()) {
						finish();
					}
				}
			});
			dialog = builder.create();
			break;

		case INVALID_LICENSE_KEY_DIALOG_ID:
			// Show "Invalid license key" error
			builder.setTitle(getString(R.string.registration_failed));
			builder.setIcon(R.drawable.ic_minus_sign);
			builder.setMessage(getString(R.string.invalid_license_key_message));
			builder.setPositiveButton(getString(R.string.retry),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Retry
							showDialog(REGISTER_DIALOG_ID);
						}
					});
			builder.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					if (!mLicense.isValid()) {
						finish();
					}
				}
			});
			dialog = builder.create();
			break;

		case REGISTRATION_SUCCESS_DIALOG_ID:
			// Successfully unlocked software
			builder.setTitle(getString(R.string.registration_successful));
			builder.setIcon(R.drawable.ic_check_mark);
			builder.setMessage(getString(R.string.thank_you_for_your_support));
			builder.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// OK and cancel both restart, so the registered state takes effect
							// either way.
							restart();
						}
					});
			builder.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					restart();
				}
			});
			dialog = builder.create();
			break;

		case TRIAL_EXPIRED_DIALOG_ID:
			// Show trial expired message
			builder.setTitle(getString(R.string.trial_expired));
			builder.setIcon(R.drawable.ic_minus_sign);
			builder.setMessage(getString(R.string.product_serial_id) + ": "
					+ mLicense.getProductId() + "\n\n"
					+ getString(R.string.trial_expired_message));
			builder.setPositiveButton(getString(R.string.register),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							showDialog(REGISTER_DIALOG_ID);
						}
					});
			// Cancelling ends the activity, because without a key there is no way forward.
			builder.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					finish();
				}
			});
			dialog = builder.create();
			break;

		case EULA_DIALOG_ID:
			// Show EULA
			LayoutInflater factoryEula = getLayoutInflater();
			final View mEULADialog = factoryEula.inflate(R.layout.eula_dialog,
					(LinearLayout) findViewById(R.id.layout_root));
			builder.setTitle(getString(R.string.easymoney_end_user_license_agreement));
			builder.setIcon(R.drawable.icon_64x64);
			builder.setView(mEULADialog);
			TextView eulaText = (TextView) mEULADialog.findViewById(R.id.text);
			eulaText.setPadding(0, 10, 0, 10);
			eulaText.setText(R.string.eula_text);
			builder.setPositiveButton(getString(R.string.i_agree),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Agreeing records consent and runs first-time setup; disagreeing or
							// cancelling ends the activity, so the app never proceeds past this
							// dialog without agreement.
							userAgreedToEula();
						}
					});
			builder.setNegativeButton(getString(R.string.i_disagree),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							finish();
						}
					});
			builder.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					finish();
				}
			});
			dialog = builder.create();
			break;

		case LOGIN_ERROR_DIALOG_ID:
			// Show login error dialog
			builder.setTitle(getString(R.string.access_denied));
			builder.setIcon(R.drawable.ic_minus_sign);
			builder.setMessage(getString(R.string.login_error_msg));
			builder.setPositiveButton(getString(R.string.retry),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							performLogin();
						}
					});
			builder.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					performLogin();
				}
			});
			dialog = builder.create();
			break;

		case EXIT_DIALOG_ID:
			// Exiting app
			builder.setTitle(getString(R.string.logging_out_ellipsis));
			builder.setIcon(R.drawable.ic_exit);
			builder.setMessage(getString(R.string.exit_app_instruction));
			builder.setPositiveButton(getString(R.string.login_again),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							performLogin();
						}
					});
			builder.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					performLogin();
				}
			});
			dialog = builder.create();
			break;

		case RESTORE_TRIAL_DIALOG_ID:
			// Restore trial data backup if it exists
			builder.setTitle(getResources().getString(R.string.restore_trial));
			builder.setIcon(R.drawable.ic_info);
			builder.setMessage(getResources().getString(
					R.string.restore_trial_msg));
			builder.setPositiveButton(getString(R.string.yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							restoreTrial();
						}
					});
			builder.setNegativeButton(getResources().getString(R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							launch();
						}
					});
			dialog = builder.create();
			break;

		case RESTORE_TRIAL_SUCCESS_DIALOG_ID:
			// Restore trial succeeded
			Common.init(mDbHelper);
			Common.updateWidgets(this);
			builder.setTitle(getString(R.string.import_successful));
			builder.setIcon(R.drawable.ic_check_mark);
			builder.setMessage(getString(R.string.import_successful_message));
			builder.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							launch();
						}
					});
			builder.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					launch();
				}
			});
			dialog = builder.create();
			break;

		default:
			dialog = null;
		}

		return dialog;
	}

	/**
	 * Opens PasscodeEntry in "Login" mode; its result arrives in onActivityResult under
	 * ACTIVITY_LOGIN.
	 */
	protected void performLogin() {
		Intent i = new Intent(this, PasscodeEntry.class);
		i.putExtra(Common.getIntentName("PasscodeEntry", "mode"), "Login");
		startActivityForResult(i, ACTIVITY_LOGIN);
	}

	protected void launch() {
		// Launch activity based on intent
		if (mRedirect != null) {
			// TranList and TranEdit receive the account ID, BillReminderList receives the report
			// type and the current time, and AccountEdit receives nothing.
			if (mRedirect.equals("TranList")) {
				Intent i = new Intent(this, TranList.class);
				i.putExtra(Common.getIntentName("TranList", "account_id"),
						mAccountId);
				startActivity(i);
			} else if (mRedirect.equals("TranEdit")) {
				Intent i = new Intent(this, TranEdit.class);
				i.putExtra(Common.getIntentName("TranEdit", "account_id"),
						mAccountId);
				startActivity(i);
			} else if (mRedirect.equals("AccountEdit")) {
				Intent i = new Intent(this, AccountEdit.class);
				startActivity(i);
			} else if (mRedirect.equals("BillReminderList")) {
				Intent i = new Intent(this, BillReminderList.class);
				i.putExtra(Common
						.getIntentName("BillReminderList", "report_type"),
						mReportType);
				i.putExtra(Common.getIntentName("BillReminderList", "timestamp"),
						System.currentTimeMillis());
				startActivity(i);
			}
		} else {
			Intent i = new Intent(this, AccountList.class);
			startActivity(i);
		}
		// Remind user of days remaining
		if (mLicense.isTrialVersion()
				&& mLicense.getTrialDays() <= 30) {
			showMsg(getString(R.string.trial_version)
					+ ": "
					+ mLicense.getTrialDays()
					+ " "
					+ getString(R.string.days_remaining)
							.toLowerCase());
		}
		// Update common variables
		Common.passcodeChecked = true;
		// Shared state in Common records that the passcode was handled and when login happened,
		// for use by other screens.
		Common.started = true;
		Common.lastLoginTime = System.currentTimeMillis();
		// This activity closes the database and finishes after forwarding, so it does not stay in
		// the back stack; nothing may use mDbHelper after this point.
		mDbHelper.close();
		finish();
	}

	protected void showMsg(String msg) {
		Messages.showMsg(this, msg);
	}

	/**
	 * Starts a new Main and finishes this one, so onCreate repeats every check from the start.
	 */
	protected void restart() {
		// Restart EasyMoney
		Intent i = new Intent(this, Main.class);
		startActivity(i);
		finish();
	}

	/**
	 * Opens the order page for this product ID in the browser.
	 */
	protected void openURL() {
		// Open URL in default web browser
		Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
				"http://vendor.example/easymoney/order-form.aspx?pid="
						+ mLicense.getProductId()));
		startActivity(myIntent);
	}

	/**
	 * Seeds three starter accounts with zero amounts in the user's currency. It then adds two tags
	 * under the outward-transfer category, both pointing at the cash account, which it looks up by
	 * name and so must be created first.
	 */
	protected void initialSetup() {
		// Initial setup
		UserSettings objSettings = new UserSettings();
		objSettings.load(mDbHelper);

		mDbHelper.createAccount(getString(R.string.cash),
				getString(R.string.tap_and_hold_here_to_edit_delete_account),
				0, 0, objSettings.getCurrencyCode(), "", "No");
		mDbHelper
				.createAccount(getString(R.string.credit_card),
						getString(R.string.tap_and_hold_here_to_edit_delete_account),
						0, 0, objSettings.getCurrencyCode(), "", "No");
		mDbHelper
				.createAccount(getString(R.string.bank_account),
						getString(R.string.tap_and_hold_here_to_edit_delete_account),
						0, 0, objSettings.getCurrencyCode(), "", "No");
		long outTransferCatId = mDbHelper
				.getCategoryIdByName(getString(R.string.transfer_outward));
		long cashAccountId = mDbHelper.getAccountIdByName(getString(R.string.cash));
		mDbHelper.mDb.execSQL("INSERT INTO category_tag(category_id, name, transfer_account_id) values(?,?,?)",
				new Object[] { outTransferCatId,
						getString(R.string.cashback), cashAccountId });
		mDbHelper.mDb.execSQL("INSERT INTO category_tag(category_id, name, transfer_account_id) values(?,?,?)",
				new Object[] { outTransferCatId,
						getString(R.string.atm_withdrawal), cashAccountId });
		
		// Only a full license looks for a trial backup; if the backup file exists the user is
		// asked about importing it, and otherwise the app launches directly.
		if (mLicense.isFullVersion()) {
			// Look for a trial backup to import
			new Archive(this);
			File objFile = new File(Archive.DATA_FOLDER_PATH,
					Archive.TRIALBACKUP_FILENAME);
			if (objFile.exists()) {
				showDialog(RESTORE_TRIAL_DIALOG_ID);
			} else {
				launch();
			}
		} else {
			launch();
		}
	}

	/**
	 * Agreement is recorded before setup, so a later start skips the EULA dialog.
	 */
	protected void userAgreedToEula() {
		// User agreed to EULA
		mLicense.userAgreedToEula();

		// Initial setup
		initialSetup();
	}

	/**
	 * The progress dialog is shown on the UI thread while the import runs on a worker thread,
	 * which keeps the UI responsive during a long import.
	 */
	protected void restoreTrial() {
		// Import backup
		// Show progress dialog
		final ProgressDialog myProgressDialog = ProgressDialog.show(this,
				getString(R.string.please_wait_ellipsis),
				getString(R.string.importing_data_ellipsis), true);
		myProgressDialog.setIcon(R.drawable.ic_import);
		// Import in separate thread
		final Archive mArchive = new Archive(this);
		new Thread() {
			public void run() {
				// The result is reset so a value left over from an earlier import cannot leak into
				// this one.
				mImportResult = false;
				try {
					mArchive.open();

					File objFile = new File(Archive.DATA_FOLDER_PATH,
							Archive.TRIALBACKUP_FILENAME);
					// The file is checked again here; if it is missing, the import is skipped but
					// the result is still true, so the success dialog appears.
					if(objFile.exists()) {
						mArchive.importData(Archive.TRIALBACKUP_FILENAME);
						// Renaming the backup after import means the existence check in
						// initialSetup will no longer find it.
						objFile.renameTo(new File(Archive.DATA_FOLDER_PATH, mArchive.TRIALBACKUP_RESTORED_FILENAME));
					}
					mImportResult = true;
				} catch (Exception e) {
					// On any exception, only the progress dialog closes and no further dialog is
					// shown.
					mImportResult = false;
				} finally {
					// Dialog work must run on the UI thread. Because this sits in finally, the
					// archive is closed and the progress dialog dismissed whether the import
					// succeeded or threw.
					getOuterClass().runOnUiThread(new Runnable() {
						public void run() {
							mArchive.close();
							myProgressDialog.dismiss();
							if (mImportResult) {
								showDialog(RESTORE_TRIAL_SUCCESS_DIALOG_ID);
							}
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Inside the anonymous Thread, this refers to the thread, so this method supplies the activity
	 * for runOnUiThread.
	 */
	protected Main getOuterClass() {
		return Main.this;
	}
}
