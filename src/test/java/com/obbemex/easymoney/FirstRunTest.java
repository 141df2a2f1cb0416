/*
 * A Robolectric test that walks the app's first starts through Main. Disagreeing with the licence
 * dialog closes Main and seeds nothing. Agreeing marks the licence agreed, seeds three accounts
 * and two payee tags linked to Cash, and opens AccountList. A later start shows no dialog and goes
 * straight to AccountList. The data rule, an AppDriver.DataFolder, gives the test its own folder.
 */
package com.obbemex.easymoney;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.obbemex.easymoney.AppDriver.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

	/**
	 * A TemporaryFolder subtype from AppDriver, created for this test and removed after it.
	 */
	@Rule
	public TemporaryFolder data = new AppDriver.DataFolder();

	@Test
	public void eulaDisagreeClosesAgreeSeedsAccountsAndLaterStartsGoStraightOn() {
		// I disagree: Main closes, nothing is seeded
		Main main = AppDriver.startMain();
		AlertDialog eula = AppDriver.latestAlert();
		assertEquals("Easy Money End User License Agreement", shadowOf(eula).getTitle().toString());
		assertEquals("I disagree", eula.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		AppDriver.click(eula, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(main.isFinishing());
		// No next activity was started, and the checks below show the licence still not agreed and
		// no accounts.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals("No;", rows("SELECT eula_agreed FROM license"));
		assertEquals("", rows("SELECT name FROM account"));

		// I agree: the licence is agreed, three accounts and two payee tags to cash, AccountList opens
		main = AppDriver.startMain();
		eula = AppDriver.latestAlert();
		assertEquals("I agree", eula.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		AppDriver.click(eula, DialogInterface.BUTTON_POSITIVE);
		AccountList list = AppDriver.open(main, AccountList.class).get();
		assertTrue(main.isFinishing());
		assertEquals("Yes;", rows("SELECT eula_agreed FROM license"));
		// Accounts in position order. The join shows both seeded payee tags filed under Transfer
		// Outward with Cash as their transfer account.
		assertEquals("Cash;Credit card;Bank account;", rows("SELECT name FROM account ORDER BY position"));
		assertEquals("ATM Withdrawal,Transfer Outward,Cash;Cashback,Transfer Outward,Cash;",
				rows("SELECT t.name, c.name, a.name FROM category_tag t JOIN category c ON c._id = t.category_id"
						+ " JOIN account a ON a._id = t.transfer_account_id ORDER BY t.name"));
		assertEquals(3, list.getListView().getAdapter().getCount());

		// A second start shows no dialog and goes straight to AccountList
		AlertDialog shown = AppDriver.latestAlert();
		main = AppDriver.startMain();
		assertTrue(shown == AppDriver.latestAlert());
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(AccountList.class.getName(), next.getComponent().getClassName());
		assertTrue(main.isFinishing());
	}
}
