/*
 * Drives the passcode feature through the app's own screens. It is switched on from AccountList's
 * Security settings, then set in NewPasscodeEntry, which asks for the code twice. On a new start
 * of Main the code is asked for by PasscodeEntry, and finally the feature is switched off again.
 * The test builds each activity itself, so a finished entry screen's result is handed back to Main
 * by hand. After each change the passcode table is read with SQL.
 */
package com.obbemex.easymoney;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static com.obbemex.easymoney.AppDriver.chooseAt;
import static com.obbemex.easymoney.AppDriver.idle;
import static com.obbemex.easymoney.AppDriver.menu;
import static com.obbemex.easymoney.AppDriver.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PasscodeTest {

	/**
	 * Each test gets its own TemporaryFolder from AppDriver.DataFolder, which JUnit creates before
	 * the test and removes after it.
	 */
	@Rule
	public TemporaryFolder data = new AppDriver.DataFolder();

	/**
	 * Indexed by digit value, so DIGITS[7] is the view id of the 7 key.
	 */
	private static final int[] DIGITS = { R.id.number_0, R.id.number_1, R.id.number_2, R.id.number_3,
			R.id.number_4, R.id.number_5, R.id.number_6, R.id.number_7, R.id.number_8, R.id.number_9 };

	/** Taps the code's digits and the login button of a passcode screen. */
	private static void enter(Activity entry, String code) {
		for (char c : code.toCharArray()) {
			// c - '0' turns '0'..'9' into 0..9; any other character would index outside the array
			// and throw.
			entry.findViewById(DIGITS[c - '0']).performClick();
		}
		// Login is pressed only after every digit, so the screen checks the code as a whole.
		entry.findViewById(R.id.login).performClick();
	}

	/** AccountList > Settings > Security, then picks Enable (0) or Disable (1). */
	private static void security(AccountList list, int choice) {
		menu(list, "Settings");
		// The first entry of the Settings list must be Security settings, which the title
		// assertion below confirms.
		chooseAt(0);
		AlertDialog security = AppDriver.latestAlert();
		assertEquals("Security settings", shadowOf(security).getTitle().toString());
		((Spinner) security.findViewById(R.id.passcode_enabled)).setSelection(choice);
		idle();
	}

	private static void giveResult(Activity parent, Activity child) {
		// The result is delivered against the child's own intent, with the child's result code and
		// data, as onActivityResult would receive it.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
		idle();
	}

	@Test
	public void setPasscodeTwiceLoginWithItAndDisableIt() {
		ActivityController<AccountList> listCtrl = AppDriver.firstRun();
		AccountList list = listCtrl.get();
		shadowOf(list).getNextStartedActivity(); // the promotion board

		// Enable: NewPasscodeEntry asks twice; two different entries start over
		security(list, 0);
		ActivityController<NewPasscodeEntry> newCtrl = AppDriver.open(list, NewPasscodeEntry.class);
		NewPasscodeEntry newEntry = newCtrl.get();
		TextView title = (TextView) newEntry.findViewById(R.id.title);
		assertEquals("Set passcode", title.getText().toString());
		enter(newEntry, "1234");
		assertEquals("Confirm passcode", title.getText().toString());
		// A confirmation that differs from the first entry sends the screen back to "Set
		// passcode". Only two equal entries in a row finish it.
		enter(newEntry, "5678");
		assertEquals("Set passcode", title.getText().toString());
		enter(newEntry, "1234");
		enter(newEntry, "1234");
		assertTrue(newEntry.isFinishing());
		AppDriver.back(listCtrl, newCtrl);
		// A single row, written as "passcode,enabled;".
		assertEquals("1234,Yes;", rows("SELECT passcode, enabled FROM passcode"));

		// Next start: PasscodeEntry asks; a wrong code is denied, the right one opens AccountList
		Main main = AppDriver.startMain();
		PasscodeEntry entry = AppDriver.next(main, PasscodeEntry.class);
		giveResult(main, entry); // the first entry screen of a start closes at once; Main asks again
		entry = AppDriver.next(main, PasscodeEntry.class);
		assertEquals("Enter passcode", ((TextView) entry.findViewById(R.id.title)).getText().toString());
		// 4321 does not match the stored 1234, so Main shows "Access denied"; its OK button starts
		// PasscodeEntry again.
		enter(entry, "4321");
		giveResult(main, entry);
		AlertDialog denied = AppDriver.latestAlert();
		assertEquals("Access denied", shadowOf(denied).getTitle().toString());
		AppDriver.click(denied, DialogInterface.BUTTON_POSITIVE);
		entry = AppDriver.next(main, PasscodeEntry.class);
		enter(entry, "1234");
		giveResult(main, entry);
		// With the right code Main opens AccountList and finishes itself.
		list = AppDriver.next(main, AccountList.class);
		assertTrue(main.isFinishing());

		// Disable turns it off: the next start goes straight on
		security(list, 1);
		// Disabling keeps the stored code and only sets enabled to No. The next start then goes to
		// AccountList with no PasscodeEntry in between.
		assertEquals("1234,No;", rows("SELECT passcode, enabled FROM passcode"));
		main = AppDriver.startMain();
		AppDriver.next(main, AccountList.class);
	}
}
