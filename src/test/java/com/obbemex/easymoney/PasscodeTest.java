package com.obbemex.easymoney;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.view.Menu;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PasscodeTest {

	@Rule
	public TemporaryFolder data = new TemporaryFolder();

	@Before
	public void useDataFolder() {
		AppDriver.useDataFolder(data.getRoot());
	}

	private static final int[] DIGITS = { R.id.number_0, R.id.number_1, R.id.number_2, R.id.number_3,
			R.id.number_4, R.id.number_5, R.id.number_6, R.id.number_7, R.id.number_8, R.id.number_9 };

	/** Taps the code's digits and the login button of a passcode screen. */
	private static void enter(Activity entry, String code) {
		for (char c : code.toCharArray()) {
			entry.findViewById(DIGITS[c - '0']).performClick();
		}
		entry.findViewById(R.id.login).performClick();
	}

	/** Picks an options menu item by its title. */
	private static void menu(Activity activity, String title) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(title)) {
				activity.onMenuItemSelected(0, menu.getItem(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/** AccountList > Settings > Security, then picks Enable (0) or Disable (1). */
	private static void security(AccountList list, int choice) {
		menu(list, "Settings");
		shadowOf(AppDriver.latestAlert()).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog security = AppDriver.latestAlert();
		assertEquals("Security settings", shadowOf(security).getTitle().toString());
		((Spinner) security.findViewById(R.id.passcode_enabled)).setSelection(choice);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void giveResult(Activity parent, Activity child) {
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String passcodeRow() {
		DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication()).open();
		Cursor c = db.mDb.rawQuery("SELECT passcode, enabled FROM passcode", null);
		c.moveToFirst();
		String row = c.getString(0) + "," + c.getString(1);
		c.close();
		db.close();
		return row;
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
		enter(newEntry, "5678");
		assertEquals("Set passcode", title.getText().toString());
		enter(newEntry, "1234");
		enter(newEntry, "1234");
		assertTrue(newEntry.isFinishing());
		AppDriver.back(listCtrl, newCtrl);
		assertEquals("1234,Yes", passcodeRow());

		// Next start: PasscodeEntry asks; a wrong code is denied, the right one opens AccountList
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		PasscodeEntry entry = AppDriver.next(main, PasscodeEntry.class);
		giveResult(main, entry); // the first entry screen of a start closes at once; Main asks again
		entry = AppDriver.next(main, PasscodeEntry.class);
		assertEquals("Enter passcode", ((TextView) entry.findViewById(R.id.title)).getText().toString());
		enter(entry, "4321");
		giveResult(main, entry);
		AlertDialog denied = AppDriver.latestAlert();
		assertEquals("Access denied", shadowOf(denied).getTitle().toString());
		AppDriver.click(denied, DialogInterface.BUTTON_POSITIVE);
		entry = AppDriver.next(main, PasscodeEntry.class);
		enter(entry, "1234");
		giveResult(main, entry);
		list = AppDriver.next(main, AccountList.class);
		assertTrue(main.isFinishing());

		// Disable turns it off: the next start goes straight on
		security(list, 1);
		assertEquals("1234,No", passcodeRow());
		main = AppDriver.startMain();
		AppDriver.next(main, AccountList.class);
	}
}
