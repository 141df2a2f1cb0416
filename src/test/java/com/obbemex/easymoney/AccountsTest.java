/*
 * Runs one user scenario through the accounts screens from first launch to the About dialog,
 * checking both what the screens show and what the database holds. AppDriver starts activities,
 * presses buttons and menus, and returns the controllers so back can deliver results, while rows
 * and DbAdapter read or seed the data directly. Each step depends on the state the previous one
 * left, such as the Savings id kept for the delete check.
 */
package com.obbemex.easymoney;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static com.obbemex.easymoney.AppDriver.choose;
import static com.obbemex.easymoney.AppDriver.click;
import static com.obbemex.easymoney.AppDriver.contextMenu;
import static com.obbemex.easymoney.AppDriver.idle;
import static com.obbemex.easymoney.AppDriver.menu;
import static com.obbemex.easymoney.AppDriver.message;
import static com.obbemex.easymoney.AppDriver.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// A tall screen, so that every account row is laid out
@Config(qualifiers = "h1200dp")
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

	/**
	 * A new temporary folder per test, with the app's data paths pointed at it before the test
	 * runs.
	 */
	@Rule
	public TemporaryFolder data = new AppDriver.DataFolder();

	/** The row of AccountList's list that shows the named account. */
	private static View row(AccountList list, String account) {
		// Searches only the list's laid-out children, so the account must be on screen.
		ListView view = list.getListView();
		int pos = 0;
		while (!((TextView) view.getChildAt(pos).findViewById(R.id.text1)).getText().toString().equals(account)) {
			pos++;
		}
		return view.getChildAt(pos);
	}

	/** The name and balance shown in each row, and the total. */
	private static String shown(AccountList list) {
		// Runs pending work first so the list shows the latest data.
		idle();
		ListView view = list.getListView();
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < view.getChildCount(); i++) {
			s.append(((TextView) view.getChildAt(i).findViewById(R.id.text1)).getText()).append(',')
					.append(((TextView) view.getChildAt(i).findViewById(R.id.text3)).getText()).append(';');
		}
		// The total follows the last row with no separator, as in "Cash,$0.00;...;$0.00".
		return s.append(((TextView) list.findViewById(R.id.total_balance_value)).getText()).toString();
	}

	private static void save(AccountEdit edit, String name) {
		((EditText) edit.findViewById(R.id.acct_name)).setText(name);
		click(edit, R.id.save);
	}

	@Test
	public void accountsShowBalancesAndAreCreatedEditedReorderedDeleted() {
		// Agrees to the licence and opens the AccountList that Main starts.
		ActivityController<AccountList> listCtrl = AppDriver.firstRun();
		AccountList list = listCtrl.get();
		// What's new shows once for this version, with its text
		AlertDialog whatsNew = AppDriver.latestAlert();
		assertEquals("What's new", shadowOf(whatsNew).getTitle().toString());
		assertEquals(list.getString(R.string.whats_new_text),
				((TextView) ((ScrollView) whatsNew.findViewById(R.id.layout_root)).getChildAt(0)).getText().toString());
		assertEquals("1.0;", rows("SELECT version FROM system_settings"));
		// Three accounts on first run, all at zero, so the total is zero too.
		assertEquals("Cash,$0.00;Credit card,$0.00;Bank account,$0.00;$0.00", shown(list));
		assertEquals("Total", ((TextView) list.findViewById(R.id.total_balance_label)).getText().toString());

		// Add: an empty or repeated name shows its dialog and saves nothing
		list.findViewById(R.id.add).performClick();
		ActivityController<AccountEdit> editCtrl = AppDriver.open(list, AccountEdit.class);
		AccountEdit edit = editCtrl.get();
		// A single space counts as blank: the message shows and the screen stays open.
		save(edit, " ");
		assertEquals("Name cannot be blank", message());
		save(edit, "Cash");
		assertEquals("Name already exists", message());
		assertFalse(edit.isFinishing());
		// Neither failed save added a row.
		assertEquals("Cash;Credit card;Bank account;", rows("SELECT name FROM account"));
		((EditText) edit.findViewById(R.id.acct_start_balance)).setText("250");
		((EditText) edit.findViewById(R.id.acct_monthly_budget)).setText("100");
		save(edit, "Savings");
		assertTrue(edit.isFinishing());
		// Delivers AccountEdit's result, which produces the created toast.
		AppDriver.back(listCtrl, editCtrl);
		assertEquals("Account Created", ShadowToast.getTextOfLatestToast());
		// The monthly budget is stored as a budget row with category_id 0, joined here to its
		// account.
		assertEquals("Savings,250,100;", rows("SELECT a.name, a.start_balance, b.amount FROM account a"
				+ " JOIN budget b ON b.account_id = a._id AND b.category_id = 0"));

		// A spending today shows in the balance, the total and this month's budget bar
		DbAdapter db = new DbAdapter(list).open();
		long savings = db.getAccountIdByName("Savings");
		db.createTran(savings, "Shop", -50, "", db.getCategoryIdByName("Food"), System.currentTimeMillis(), "Cleared", 0, 0, 0, "", 0);
		db.close();
		// Pause and resume make the list reload with the new transaction.
		listCtrl.pause().resume();
		// 250 start balance minus the 50 spent gives $200.00, and the total equals it since the
		// other accounts are zero.
		assertEquals("Cash,$0.00;Credit card,$0.00;Bank account,$0.00;Savings,$200.00;$200.00", shown(list));
		// Child 3 is the fourth row, Savings.
		assertEquals("Spent: $50.00", ((TextView) list.getListView().getChildAt(3).findViewById(R.id.bar)).getText().toString());

		// Reorder offered before a rename is offered afresh after it
		contextMenu(row(list, "Savings"), "Reorder account");
		// Opened and closed without choosing, before the rename below.
		AppDriver.latestAlert().cancel();

		// View/edit updates it
		contextMenu(row(list, "Savings"), "View/edit account info");
		editCtrl = AppDriver.open(list, AccountEdit.class);
		edit = editCtrl.get();
		// The stored 250 is shown with two decimals.
		assertEquals("250.00", ((EditText) edit.findViewById(R.id.acct_start_balance)).getText().toString());
		// Renaming keeps the start balance and budget, as the query below checks.
		save(edit, "Reserve");
		AppDriver.back(listCtrl, editCtrl);
		assertEquals("Account Updated", ShadowToast.getTextOfLatestToast());
		assertEquals("Reserve,250,100;", rows("SELECT a.name, a.start_balance, b.amount FROM account a"
				+ " JOIN budget b ON b.account_id = a._id AND b.category_id = 0"));

		// Reorder swaps two accounts' positions
		contextMenu(row(list, "Reserve"), "Reorder account");
		AlertDialog swap = AppDriver.latestAlert();
		assertEquals("Swap position with...", shadowOf(swap).getTitle().toString());
		// The offered list includes the account itself at its own position, 3.
		assertEquals("Reserve", swap.getListView().getAdapter().getItem(3).toString());
		// Swapping with Cash moves Reserve to the first position and Cash to the fourth.
		choose("Cash");
		assertEquals("Reserve;Credit card;Bank account;Cash;", rows("SELECT name FROM account ORDER BY position"));
		// Picking a swap target starts a fresh AccountList, which open checks and builds.
		listCtrl = AppDriver.open(list, AccountList.class);
		list = listCtrl.get();
		assertEquals("Reserve,$200.00;Credit card,$0.00;Bank account,$0.00;Cash,$0.00;$200.00", shown(list));

		// Delete removes the account with its transactions and budgets
		contextMenu(row(list, "Reserve"), "Delete account");
		AppDriver.click(AppDriver.latestAlert(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("Credit card;Bank account;Cash;", rows("SELECT name FROM account ORDER BY position"));
		// The id saved before the rename still identifies the deleted account, and no transactions
		// or budgets remain for it.
		assertEquals("0,0;", rows("SELECT (SELECT COUNT(*) FROM tran WHERE account_id = " + savings
				+ "), (SELECT COUNT(*) FROM budget WHERE account_id = " + savings + ")"));
		// An account loads its own row, and a deleted one loads as empty
		db = new DbAdapter(list).open();
		Account bank = new Account();
		bank.setId(db.getAccountIdByName("Bank account"));
		bank.load(db);
		assertEquals("Bank account", bank.getName());
		// Fetching the deleted id gives an account with an empty name.
		assertEquals("", db.fetchAccountObj(savings).getName());
		db.close();

		// About, and What's new from it
		menu(list, "About Easy Money");
		AlertDialog about = AppDriver.latestAlert();
		assertEquals("Easy Money v1.0", shadowOf(about).getTitle().toString());
		assertEquals("Full version: 1.0", ((TextView) about.findViewById(R.id.trial)).getText().toString());
		// The About dialog's positive button leads on to the What's new dialog.
		AppDriver.click(about, DialogInterface.BUTTON_POSITIVE);
		assertEquals("What's new", shadowOf(AppDriver.latestAlert()).getTitle().toString());
	}
}
