/*
 * Drives the transaction screens from a fresh app start. Most tests open Cash's TranList through
 * openCash and add withdrawals through add, then act on rows by tapping or through context menus.
 * They check the tran, repeat, category and account tables through rows(), and the on-screen rows
 * through shown(). The row helpers scroll the ListView before touching a child, because only rows
 * that are laid out exist as views. The seeded accounts are Cash (id 1, list row 0), Credit card
 * (id 2) and Bank account (id 3), as the transfer rows show.
 */
package com.obbemex.easymoney;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static com.obbemex.easymoney.AppDriver.choose;
import static com.obbemex.easymoney.AppDriver.click;
import static com.obbemex.easymoney.AppDriver.contextMenu;
import static com.obbemex.easymoney.AppDriver.idle;
import static com.obbemex.easymoney.AppDriver.menu;
import static com.obbemex.easymoney.AppDriver.message;
import static com.obbemex.easymoney.AppDriver.number;
import static com.obbemex.easymoney.AppDriver.pickDate;
import static com.obbemex.easymoney.AppDriver.rows;
import static com.obbemex.easymoney.AppDriver.select;
import static com.obbemex.easymoney.AppDriver.str;
import static com.obbemex.easymoney.AppDriver.text;
import static com.obbemex.easymoney.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Transactions, status and bulk actions, transfers, splits, search and photos. */
@RunWith(RobolectricTestRunner.class)
public class TranJobsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static String selected(Activity a, int spinnerId) {
		// This reads the selected item's text and fails with an exception if the spinner has
		// nothing selected.
		return ((Spinner) a.findViewById(spinnerId)).getSelectedItem().toString();
	}

	private static void ok() {
		// Presses the positive button of the latest AlertDialog, such as OK, Retry or a
		// confirmation.
		AppDriver.click(AppDriver.latestAlert(), DialogInterface.BUTTON_POSITIVE);
	}

	private static View row(ListView list, int position) {
		// setSelection scrolls the row into view and idle() lays it out.
		list.setSelection(position);
		idle();
		// getChildAt counts only on-screen rows, so the adapter position is shifted by the first
		// visible one; for example, position 12 with row 10 at the top gives child 2.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static void tap(ListView list, int position) {
		// Passing the laid-out row and the adapter's id makes the click reach the list's item
		// listener as a user tap would.
		list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
		idle();
	}

	/** What each TranList row shows: title, amount and running balance. */
	private static String shown(ActivityController<TranList> list) {
		ListView view = list.get().getListView();
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			View row = view.getAdapter().getView(i, null, view);
			// Each row is built fresh from the adapter, and its three texts are joined by spaces,
			// so an empty balance leaves a trailing space.
			out.add(text(row, R.id.text1) + " " + text(row, R.id.text2) + " " + text(row, R.id.status));
		}
		return out.toString();
	}

	private static long startOfDay(Calendar c) {
		// Mutates the passed Calendar in place; for example, the 1st at 14:30 becomes the 1st at
		// 00:00.
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/** Taps the Cash account in AccountList. */
	private static ActivityController<TranList> openCash(ActivityController<AccountList> accounts) {
		// Row 0 is the Cash account.
		tap(accounts.get().getListView(), 0);
		return AppDriver.open(accounts.get(), TranList.class);
	}

	/** Adds a withdrawal through TranList's Add button and TranEdit's Save. */
	private static void add(ActivityController<TranList> list, String title, String amount) {
		click(list.get(), R.id.add);
		ActivityController<TranEdit> edit = AppDriver.open(list.get(), TranEdit.class);
		type(edit.get(), R.id.title, title);
		type(edit.get(), R.id.amount, amount);
		click(edit.get(), R.id.save);
		// AppDriver.back hands control back to TranList after TranEdit saves.
		AppDriver.back(list, edit);
	}

	@Test
	public void addEditDeleteTransactionsInTranList() {
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Each created player's shadow is kept, so the test can check both the count and the sound
		// resource.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		ActivityController<TranList> list = openCash(AppDriver.firstRun());
		click(list.get(), R.id.add);

		// A repeating, cleared deposit dated the 1st, its amount worked out on the calculator
		TranEdit edit = AppDriver.next(list.get(), TranEdit.class);
		type(edit, R.id.title, "Salary");
		select(edit, R.id.category, "Income");
		assertEquals(str(R.string.deposit), selected(edit, R.id.tran_type));
		click(edit, R.id.calculator_button);
		Dialog calc = ShadowDialog.getLatestDialog();
		// The keys 4, 0, ×, 5 compute 40 × 5 = 200, and OK writes "200.00" into the amount.
		for (int key : new int[] { R.id.btn_4, R.id.btn_0, R.id.btn_multiply, R.id.btn_5 }) {
			calc.findViewById(key).performClick();
		}
		ok();
		assertEquals("200.00", text(edit, R.id.amount));
		click(edit, R.id.dateDisplay);
		Calendar first = Calendar.getInstance();
		// The date is the 1st of the current month; later assertions on the dates are based on
		// this.
		pickDate(first.get(Calendar.YEAR), first.get(Calendar.MONTH), 1);
		select(edit, R.id.tran_status, str(R.string.transaction_status_cleared));
		type(edit, R.id.remarks, "pay");
		click(edit, R.id.repeat_yes);
		// Only the deposit plays a sound: one player using the cash_register resource.
		click(edit, R.id.save_and_new);
		assertEquals(1, players.size());
		assertEquals(R.raw.cash_register, players.get(0).getSourceResId());

		// Save&New twice with a seeded payee, which fills its category; the second use makes its
		// amount known
		for (int i = 0; i < 2; i++) {
			edit = AppDriver.next(edit, TranEdit.class);
			type(edit, R.id.title, "Lunch");
			assertEquals("Food", selected(edit, R.id.category));
			assertEquals(str(R.string.withdrawal), selected(edit, R.id.tran_type));
			type(edit, R.id.amount, "12.50");
			// The first pass uses Save&New and the second uses Save. The second use of the payee
			// is what makes its amount known.
			click(edit, i == 0 ? R.id.save_and_new : R.id.save);
		}
		// The two withdrawals created no further players.
		assertEquals(1, players.size());
		// TranList is cycled through pause and resume, as happens when the edit screens on top of
		// it finish.
		list.pause().resume();
		idle();
		// Running balance: 200.00 − 12.50 = 187.50, then − 12.50 = 175.00.
		assertEquals("[Salary [r] [n] [c] $200.00 $200.00, Lunch -$12.50 $187.50, Lunch -$12.50 $175.00]",
				shown(list));
		assertEquals("3 records", text(list.get(), R.id.divider_right));
		assertTrue(text(list.get(), R.id.summary_bottom_text).contains("$175.00"));
		// The repeating deposit is stored twice: a Template row for the repeat and the Cleared
		// transaction itself.
		assertEquals("Salary,200,12,Template,pay;Salary,200,12,Cleared,pay;",
				rows("SELECT title, amount, category_id, status, remarks FROM tran WHERE title = 'Salary'"));
		first.set(Calendar.DAY_OF_MONTH, 1);
		long firstDay = startOfDay(first);
		// The stored date is cut to its start of day before comparing, because the time of day is
		// not under the test's control.
		assertEquals(firstDay, Common.getStartOfDay(number("SELECT MAX(tran_date) FROM tran WHERE title = 'Salary'")));
		first.add(Calendar.MONTH, 1);
		// next_date is midnight of the 1st, one month later than the saved deposit.
		assertEquals("11,1," + startOfDay(first) + ";", rows("SELECT repeat, repeat_param, next_date FROM repeat"));

		// The known payee fills category, type and amount; bad amounts and a repeat count of 0
		// are refused; a new category is created and selected; leaving saves nothing
		click(list.get(), R.id.add);
		edit = AppDriver.next(list.get(), TranEdit.class);
		type(edit, R.id.title, "Lunch");
		assertEquals("Food", selected(edit, R.id.category));
		assertEquals(str(R.string.withdrawal), selected(edit, R.id.tran_type));
		assertEquals("12.50", text(edit, R.id.amount));
		// An empty amount and a negative amount get the same message, and the previous 12.50 is
		// put back.
		for (String bad : new String[] { "", "-5" }) {
			type(edit, R.id.amount, bad);
			assertEquals(str(R.string.amount_must_be_greater_than_or_equal_to_0), message());
			assertEquals("12.50", text(edit, R.id.amount));
		}
		click(edit, R.id.repeat_yes);
		type(edit, R.id.repeat_x, "0");
		assertEquals(str(R.string.negative_number_error_message), message());
		// A repeat count of 0 is refused and reset to 1.
		assertEquals("1", text(edit, R.id.repeat_x));
		select(edit, R.id.category, "[" + str(R.string.new_category_ellipsis) + "]");
		// The first OK submits a blank name; the next OK is Retry, which shows the name dialog
		// again.
		ok(); // a blank name shows its error, Retry offers the dialog again
		assertEquals(str(R.string.category_name_cannot_be_blank), message());
		ok();
		((EditText) AppDriver.latestAlert().findViewById(R.id.name)).setText("Snacks");
		ok();
		assertEquals("Snacks", selected(edit, R.id.category));
		// The new category is stored with type Expense.
		assertEquals("Expense;", rows("SELECT type FROM category WHERE name = 'Snacks'"));
		// Finishing without Save adds nothing: the count stays at 2 Salary rows plus 2 Lunch rows.
		edit.finish();
		assertEquals(4, number("SELECT COUNT(*) FROM tran"));

		// Edit the first withdrawal (dated today, it takes the time of the edit and moves below the
		// other), then delete the other
		tap(list.get().getListView(), 1);
		ActivityController<TranEdit> change = AppDriver.open(list.get(), TranEdit.class);
		assertEquals("12.50", text(change.get(), R.id.amount));
		type(change.get(), R.id.amount, "20");
		click(change.get(), R.id.save);
		AppDriver.back(list, change);
		tap(list.get().getListView(), 1);
		change = AppDriver.open(list.get(), TranEdit.class);
		click(change.get(), R.id.delete);
		ok();
		AppDriver.back(list, change);
		// With Lunch at 20 and the other deleted: 200.00 − 20.00 = 180.00.
		assertEquals("[Salary [r] [n] [c] $200.00 $200.00, Lunch -$20.00 $180.00]", shown(list));
		// _id 3, the first Lunch, remains, which confirms the edited row was kept and the other
		// was deleted.
		assertEquals("3;", rows("SELECT _id FROM tran WHERE title = 'Lunch'"));

		// A grouped amount keeps its thousands
		add(list, "TV", "1,234.50");
		// The grouping comma is dropped, and the withdrawal is stored as negative: "1,234.50"
		// becomes -1234.5.
		assertEquals("-1234.5;", rows("SELECT amount FROM tran WHERE title = 'TV'"));
		// 180.00 − 1,234.50 = −1,054.50.
		assertEquals("[Salary [r] [n] [c] $200.00 $200.00, Lunch -$20.00 $180.00, TV -$1,234.50 -$1,054.50]",
				shown(list));
	}

	@Test
	public void statusCopyMoveAndBulkActionsInTranList() {
		ActivityController<TranList> list = openCash(AppDriver.firstRun());
		add(list, "Rent", "500");
		add(list, "Taxi", "20");
		add(list, "Milk", "2");
		ListView rows = list.get().getListView();
		// Rows 0, 1 and 2 are Rent, Taxi and Milk in the order they were added.
		contextMenu(row(rows, 0), str(R.string.menu_clear_transaction));
		contextMenu(row(rows, 1), str(R.string.menu_reconcile_transaction));
		contextMenu(row(rows, 2), str(R.string.menu_void_transaction));
		assertEquals("Rent,1,Cleared;Taxi,1,Reconciled;Milk,1,Void;",
				rows("SELECT title, account_id, status FROM tran ORDER BY _id"));
		contextMenu(row(rows, 1), str(R.string.menu_unclear_transaction));
		// Copy adds a new Uncleared Taxi row. Move, answered with Bank account, puts Rent under
		// account 3.
		contextMenu(row(rows, 1), str(R.string.menu_copy_transaction));
		contextMenu(row(rows, 0), str(R.string.menu_move_transaction));
		choose(str(R.string.bank_account));
		assertEquals("Rent,3,Cleared;Taxi,1,Uncleared;Milk,1,Void;Taxi,1,Uncleared;",
				rows("SELECT title, account_id, status FROM tran ORDER BY _id"));
		// The voided row counts in neither the running balance nor the balance
		assertEquals("[Taxi -$20.00 -$20.00, Taxi -$20.00 -$40.00, Milk -$2.00 -$40.00]", shown(list));

		// Tick two rows, then clear them and delete them through the Action button
		for (int action : new int[] { R.string.clear_transactions, R.string.delete_transactions }) {
			((CheckBox) row(rows, 0).findViewById(R.id.checkbox)).performClick();
			((CheckBox) row(rows, 1).findViewById(R.id.checkbox)).performClick();
			// idle() lets the ticks reach the list before the Action button reads them.
			idle();
			click(list.get(), R.id.action);
			choose(str(action));
			// Confirms the bulk action in its alert.
			ok();
			if (action == R.string.clear_transactions) {
				assertEquals("Taxi,Cleared;Milk,Void;Taxi,Cleared;",
						rows("SELECT title, status FROM tran WHERE account_id = 1 ORDER BY _id"));
			}
		}
		// Only the moved Rent and the void Milk survive.
		assertEquals("Rent,3;Milk,1;", rows("SELECT title, account_id FROM tran ORDER BY _id"));
	}

	/** Fills TranEdit's Transfer form and saves it. */
	private static void transfer(TranEdit edit, String from, String to, String amount) {
		assertEquals(str(R.string.transfer_transaction), text(edit, R.id.acct_edit_heading1));
		select(edit, R.id.from_account, from);
		select(edit, R.id.to_account, to);
		type(edit, R.id.amount, amount);
		click(edit, R.id.save);
	}

	@Test
	public void transfersFromAccountListAndTranList() {
		ActivityController<AccountList> accounts = AppDriver.firstRun();
		String cash = str(R.string.cash), card = str(R.string.credit_card), bank = str(R.string.bank_account);
		menu(accounts.get(), R.string.make_a_transfer);
		// Choosing Cash in the menu's account list makes it the preselected source account.
		choose(cash);
		TranEdit edit = AppDriver.next(accounts.get(), TranEdit.class);
		assertEquals(cash, selected(edit, R.id.from_account));
		transfer(edit, cash, bank, "50");
		assertTrue(edit.isFinishing());

		// Row 1 is Credit card, so the context menu preselects it as the source.
		contextMenu(row(accounts.get().getListView(), 1), str(R.string.make_a_transfer));
		edit = AppDriver.next(accounts.get(), TranEdit.class);
		assertEquals(card, selected(edit, R.id.from_account));
		// A transfer to the same account is refused with a message, and the screen stays open.
		// Only the first transfer's two rows exist.
		transfer(edit, card, card, "7");
		assertEquals(str(R.string.transfer_account_error_message), message());
		assertFalse(edit.isFinishing());
		assertEquals(2, number("SELECT COUNT(*) FROM tran"));
		transfer(edit, card, cash, "7");

		ActivityController<TranList> list = openCash(accounts);
		menu(list.get(), R.string.make_a_transfer);
		transfer(AppDriver.next(list.get(), TranEdit.class), bank, cash, "5");
		// Each transfer writes two rows: a negative Transfer Outward on the source and a positive
		// Transfer Inward on the target, with transfer_account_id naming the other account.
		assertEquals("Cash,Transfer to Bank account,-50,Transfer Outward,3;"
				+ "Bank account,Transfer from Cash,50,Transfer Inward,1;"
				+ "Credit card,Transfer to Cash,-7,Transfer Outward,1;"
				+ "Cash,Transfer from Credit card,7,Transfer Inward,2;"
				+ "Bank account,Transfer to Cash,-5,Transfer Outward,1;"
				+ "Cash,Transfer from Bank account,5,Transfer Inward,3;",
				rows("SELECT a.name, t.title, t.amount, c.name, t.transfer_account_id FROM tran t, account a,"
						+ " category c WHERE a._id = t.account_id AND c._id = t.category_id ORDER BY t._id"));

		// Renaming Cash to Bank, then Bank to Wallet, rewrites only the titles naming that account
		for (String name : new String[] { "Bank", "Wallet" }) {
			contextMenu(row(accounts.get().getListView(), 0), str(R.string.view_edit_account_info));
			ActivityController<AccountEdit> account = AppDriver.open(accounts.get(), AccountEdit.class);
			type(account.get(), R.id.acct_name, name);
			click(account.get(), R.id.save);
			AppDriver.back(accounts, account);
		}
		assertEquals("Transfer to Bank account;Transfer from Wallet;Transfer to Wallet;Transfer from Credit card;"
				+ "Transfer to Wallet;Transfer from Bank account;", rows("SELECT title FROM tran ORDER BY _id"));
	}

	@Test
	public void splitTransactionsAreWrittenListedEditedAndDeleted() {
		ActivityController<TranList> list = openCash(AppDriver.firstRun());
		click(list.get(), R.id.add);
		ActivityController<TranEdit> edit = AppDriver.open(list.get(), TranEdit.class);
		type(edit.get(), R.id.title, "Market");
		type(edit.get(), R.id.amount, "30");
		select(edit.get(), R.id.category, str(R.string.split_category_ellipsis));
		// Save&Split opens the first split already holding the full 30.00.
		click(edit.get(), R.id.save_and_split);
		ActivityController<SplitEdit> first = AppDriver.open(edit.get(), SplitEdit.class);
		assertEquals("30.00", text(first.get(), R.id.amount));
		select(first.get(), R.id.category, "[" + str(R.string.new_category_ellipsis) + "]");
		ok(); // a blank name shows its error and leaves the screen as it was
		assertEquals(str(R.string.category_name_cannot_be_blank), message());
		select(first.get(), R.id.category, "Food");
		type(first.get(), R.id.amount, "20");
		click(first.get(), R.id.save_and_new);
		ActivityController<SplitEdit> second = AppDriver.open(first.get(), SplitEdit.class);
		// The second split is offered the remainder, 30.00 − 20.00 = 10.00.
		assertEquals("10.00", text(second.get(), R.id.amount));
		select(second.get(), R.id.category, "Household");
		click(second.get(), R.id.save);
		// The screens are unwound in reverse order of opening: second split, first split, then
		// TranEdit.
		AppDriver.back(first, second);
		AppDriver.back(edit, first);
		AppDriver.back(list, edit);
		// Each split is its own negative tran row, and split_id 1 points at the first split's _id,
		// including on that row itself.
		assertEquals("1,Market,-20,Food,1;2,Market,-10,Household,1;", rows("SELECT t._id, title, amount, c.name,"
				+ " split_id FROM tran t, category c WHERE c._id = t.category_id ORDER BY t._id"));
		// The payee is remembered as split
		assertEquals(str(R.string.split_category_ellipsis) + ";", rows("SELECT c.name FROM category_tag t,"
				+ " category c WHERE c._id = t.category_id AND t.name = 'Market'"));
		// TranList shows the splits as one row with their total of −30.00.
		assertEquals("[Market -$30.00 -$30.00]", shown(list));

		tap(list.get().getListView(), 0);
		// Tapping a split row opens SplitTranEdit, which lists the parts.
		ActivityController<SplitTranEdit> splits = AppDriver.open(list.get(), SplitTranEdit.class);
		assertEquals(2, splits.get().getListView().getAdapter().getCount());
		tap(splits.get().getListView(), 0);
		ActivityController<SplitEdit> part = AppDriver.open(splits.get(), SplitEdit.class);
		assertEquals("Food", selected(part.get(), R.id.category));
		assertEquals("20.00", text(part.get(), R.id.amount));
		click(part.get(), R.id.calculator_button);
		Dialog calc = ShadowDialog.getLatestDialog();
		// The second dot is ignored, so 1.5 + 1 = 2.5 is shown as "2.50".
		for (int key : new int[] { R.id.btn_1, R.id.btn_dot, R.id.btn_dot, R.id.btn_5, R.id.btn_plus, R.id.btn_1,
				R.id.btn_equal }) {
			calc.findViewById(key).performClick();
		}
		ok();
		assertEquals("2.50", text(part.get(), R.id.amount));
		// The calculator result is then replaced by typing 25.
		type(part.get(), R.id.amount, "25");
		click(part.get(), R.id.save);
		AppDriver.back(splits, part);
		contextMenu(row(splits.get().getListView(), 1), str(R.string.delete_split));
		ok();
		assertEquals(1, splits.get().getListView().getAdapter().getCount());
		// After the delete, only the first split remains, with −25 and split_id 1.
		assertEquals("1,-25,1;", rows("SELECT _id, amount, split_id FROM tran"));
	}

	@Test
	public void advancedSearchFiltersTranList() {
		ActivityController<TranList> list = openCash(AppDriver.firstRun());
		add(list, "Rent", "500");
		add(list, "Taxi", "20");
		add(list, "Taxi back", "18");
		// Row 2 is "Taxi back", now Cleared.
		contextMenu(row(list.get().getListView(), 2), str(R.string.menu_clear_transaction));
		menu(list.get(), R.string.advanced_search);
		ActivityController<Search> search = AppDriver.open(list.get(), Search.class);
		// The search screen starts with the account that TranList shows.
		assertEquals(str(R.string.cash), selected(search.get(), R.id.account));
		type(search.get(), R.id.keyword, "Taxi");
		select(search.get(), R.id.status, str(R.string.transaction_status_uncleared));
		click(search.get(), R.id.search);
		AppDriver.back(list, search);
		// Rent lacks the keyword and the cleared "Taxi back" is filtered out by status, so one row
		// remains; search results show no running balance.
		assertEquals("[Taxi -$20.00 ]", shown(list));
		assertEquals(str(R.string.total_amount) + ": -$20.00", text(list.get(), R.id.summary_bottom_text));
	}

	/**
	 * Stands in for the device's media provider, which Android asks to scan the file:// output
	 * of a camera intent from an app targeting an SDK below 30; it answers with a content Uri.
	 */
	public static class MediaScanner extends ContentProvider {
		/**
		 * Static, so the test can read the argument of the last call through whatever instance
		 * Robolectric builds.
		 */
		static String scanned;

		@Override
		public Bundle call(String authority, String method, String arg, Bundle extras) {
			scanned = arg;
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return out;
		}

		@Override
		public boolean onCreate() {
			// The remaining operations hold no data and return null or 0.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void photosAreCapturedAttachedViewedAndRemoved() throws Exception {
		// Photo files go to a temporary folder that the rule deletes after the test.
		AppDriver.useDataFolder(folder.getRoot());
		// The camera feature must be reported, or the photo button would not start a capture.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		// Registered under MediaStore's authority so the app's scan request reaches MediaScanner.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		ActivityController<TranList> list = openCash(AppDriver.firstRun());
		click(list.get(), R.id.add);
		ActivityController<TranEdit> edit = AppDriver.open(list.get(), TranEdit.class);
		type(edit.get(), R.id.title, "Receipt");
		type(edit.get(), R.id.amount, "5");
		click(edit.get(), R.id.photo_button);
		Intent camera = shadowOf(edit.get()).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The app asked for its temporary photo path to be scanned.
		assertEquals(PhotoMgr.TEMP_PHOTO_PATH, MediaScanner.scanned);
		// Writes a 120×90 JPEG where the camera would have written it, before the result is
		// delivered.
		FileOutputStream out = new FileOutputStream(PhotoMgr.TEMP_PHOTO_PATH);
		Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// Delivering RESULT_OK hands the photo to TranEdit, which keeps it when the transaction is
		// saved.
		shadowOf(edit.get()).receiveResult(camera, Activity.RESULT_OK, null);
		idle();
		click(edit.get(), R.id.save);
		AppDriver.back(list, edit);
		// rows() ends the single value with ';', which is stripped to leave the photo id.
		String id = rows("SELECT photo_id FROM tran").replace(";", "");
		assertTrue(new File(PhotoMgr.getPhotoPath(id)).length() > 0);
		assertTrue(new File(PhotoMgr.getThumbnailPath(id)).length() > 0);
		// Both the photo and its thumbnail are written, and the temporary file is removed.
		assertFalse(new File(PhotoMgr.TEMP_PHOTO_PATH).exists());

		// Attach the stored photo to a second transaction through PhotoList
		add(list, "Second", "3");
		// Row 1 is the Second transaction.
		tap(list.get().getListView(), 1);
		edit = AppDriver.open(list.get(), TranEdit.class);
		menu(edit.get(), R.string.photo_options);
		choose(str(R.string.attach_photo));
		ActivityController<PhotoList> photos = AppDriver.open(edit.get(), PhotoList.class);
		GridView grid = photos.get().findViewById(R.id.photos);
		assertEquals(1, grid.getAdapter().getCount());
		// Clicking the only photo in the grid opens a choice, in which Attach photo is picked.
		grid.getAdapter().getView(0, null, grid).performClick();
		idle();
		choose(str(R.string.attach_photo));
		AppDriver.back(edit, photos);
		click(edit.get(), R.id.save);
		AppDriver.back(list, edit);
		// Both transactions now share the same photo id.
		assertEquals("Receipt," + id + ";Second," + id + ";", rows("SELECT title, photo_id FROM tran ORDER BY _id"));

		// View the first one's photo, then remove it
		tap(list.get().getListView(), 0);
		edit = AppDriver.open(list.get(), TranEdit.class);
		click(edit.get(), R.id.photo_button);
		choose(str(R.string.view_photo));
		Intent view = shadowOf(edit.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// View opens the stored photo's file path.
		assertEquals(PhotoMgr.getPhotoPath(id), view.getData().getPath());
		click(edit.get(), R.id.photo_button);
		choose(str(R.string.remove_photo));
		click(edit.get(), R.id.save);
		// Remove empties only Receipt's photo_id; Second still refers to the photo.
		assertEquals("Receipt,;Second," + id + ";", rows("SELECT title, photo_id FROM tran ORDER BY _id"));
	}
}
