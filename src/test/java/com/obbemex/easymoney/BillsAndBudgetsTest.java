/*
 * Drives the app from its first run through Robolectric to check bill reminders, paying bills,
 * budgets and the background alarm service, asserting on both what the screens show and the
 * database rows behind them. The passage of time is simulated by shifting stored dates back by
 * whole days. This runs in the UTC default zone that utc installs and restoreZone puts back, so
 * the day starts built by dayStart match the stored values. Screen helpers open a child activity,
 * fill its fields, confirm it and return to the parent controller, so tests chain them in order.
 * The service test also points the data folder at a temporary folder, ages its files, and runs the
 * service until it stops itself.
 */
package com.obbemex.easymoney;

import android.app.Activity;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import static com.obbemex.easymoney.AppDriver.choose;
import static com.obbemex.easymoney.AppDriver.click;
import static com.obbemex.easymoney.AppDriver.contextMenu;
import static com.obbemex.easymoney.AppDriver.idle;
import static com.obbemex.easymoney.AppDriver.menu;
import static com.obbemex.easymoney.AppDriver.message;
import static com.obbemex.easymoney.AppDriver.number;
import static com.obbemex.easymoney.AppDriver.pickDate;
import static com.obbemex.easymoney.AppDriver.pickTime;
import static com.obbemex.easymoney.AppDriver.rows;
import static com.obbemex.easymoney.AppDriver.select;
import static com.obbemex.easymoney.AppDriver.text;
import static com.obbemex.easymoney.AppDriver.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Bill reminders, marking bills paid, budgets and the background service, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class BillsAndBudgetsTest {

	/**
	 * Gives each test a fresh folder that is deleted afterwards; only the service test uses it, as
	 * the app's data folder.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Holds the default zone that was in place before utc replaced it, so restoreZone can
	 * reinstate it and later tests in the same JVM do not run in UTC.
	 */
	private TimeZone zone;

	/** Whole days without daylight-saving jumps, so that moving dates back by days keeps them at midnight. */
	@Before
	public void utc() {
		// Saved before the default is changed; saving it afterwards would only capture UTC.
		zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
	}

	@After
	public void restoreZone() {
		// Runs even when a test fails, so a failed assertion does not leave UTC as the default.
		TimeZone.setDefault(zone);
	}

	/**
	 * Midnight of the day daysFromToday away in the default zone, reduced by Common.getStartOfDay;
	 * for example, dayStart(10) is what a bill picked 10 days ahead should store as due_date.
	 */
	private static long dayStart(int daysFromToday) {
		Calendar c = Calendar.getInstance();
		// Calendar.add on DAY_OF_MONTH carries over into the next month and year, so 10 days from
		// the 25th lands early in the following month.
		c.add(Calendar.DAY_OF_MONTH, daysFromToday);
		return Common.getStartOfDay(c.getTimeInMillis());
	}

	/** Time passes: every stored date moves back, as if the clock had moved on by that many days. */
	private static void daysPass(int days) {
		// Opens its own DbAdapter on the application and closes it after the three updates.
		DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication()).open();
		// One day is 86,400,000 ms, so 5 days is 432,000,000. The L suffix makes the product a
		// long, which would otherwise overflow int beyond 24 days.
		Object[] ms = {days * 86400000L};
		// The ?1 placeholder binds the same argument twice, so due and reminder dates move
		// together and the gap between them stays. A bill due in 3 days is due 2 days ago after
		// daysPass(5).
		db.mDb.execSQL("UPDATE reminder SET due_date = due_date - ?1, reminder_date = reminder_date - ?1", ms);
		// Moving next_date too means a weekly repeat whose next date was 7 days ahead falls due
		// today after daysPass(7).
		db.mDb.execSQL("UPDATE repeat SET next_date = next_date - ?", ms);
		// Transaction dates move as well, so a transaction entered today counts as entered days
		// ago.
		db.mDb.execSQL("UPDATE tran SET tran_date = tran_date - ?", ms);
		db.close();
	}

	/**
	 * Clicks a row the way the list's item listener receives it, using the adapter's id for that
	 * position, then calls idle before the caller looks for whatever the tap started.
	 */
	private static void tapRow(ListActivity list, int position) {
		ListView lv = list.getListView();
		lv.performItemClick(null, position, lv.getItemIdAtPosition(position));
		idle();
	}

	/**
	 * Counts adapter rows rather than laid-out children, so rows that would be off screen are
	 * still counted.
	 */
	private static int rowCount(ListActivity list) {
		return list.getListView().getAdapter().getCount();
	}

	/** A row of the list, bound as the list binds it. */
	private static String rowText(ListActivity list, int position, int id) {
		// getView with no view to recycle inflates and binds a fresh row, so this reads the bound
		// text without depending on layout.
		ListView lv = list.getListView();
		return text(lv.getAdapter().getView(position, null, lv), id);
	}

	private static ActivityController<BillReminderList> openBills(AccountList accounts) {
		// The bills button on AccountList starts the reminder list, which open then hands back as
		// a controller.
		click(accounts, R.id.billsReminder);
		return AppDriver.open(accounts, BillReminderList.class);
	}

	/** Picks a due date in the edit screen's date picker, `days` from today. */
	private static void pickDueDate(BillReminderEdit edit, int days) {
		// Opens the date picker from the shown due date; pickDate then answers it with the
		// computed day.
		click(edit, R.id.dateDisplay);
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		pickDate(c);
	}

	/** Adds a payable bill through the list's add button and BillReminderEdit. */
	private static void addBill(ActivityController<BillReminderList> list, String payee, String amount,
			String category, int dueInDays, int reminderDays, boolean weekly) {
		click(list.get(), R.id.add);
		ActivityController<BillReminderEdit> edit = AppDriver.open(list.get(), BillReminderEdit.class);
		BillReminderEdit e = edit.get();
		type(e, R.id.title, payee);
		select(e, R.id.category, category);
		select(e, R.id.tran_type, "Payable");
		type(e, R.id.amount, amount);
		// reminderDays is passed straight to the reminder-period spinner as its position; the
		// first test reads position 3 back as reminder_days 3.
		pickDueDate(e, dueInDays);
		((Spinner) e.findViewById(R.id.reminds_period)).setSelection(reminderDays);
		// Only the period is chosen; the first test shows the stored repeat_param is then 1, that
		// is, every single week.
		if (weekly) {
			click(e, R.id.repeat_yes);
			select(e, R.id.repeats_period, "Week(s)");
		}
		click(e, R.id.confirm);
		// Fails here, rather than later, if a validation dialog kept the edit screen open.
		assertTrue(e.isFinishing());
		// Returns to the list controller so the list resumes and shows the new bill.
		AppDriver.back(list, edit);
	}

	/** Enters a withdrawal in the first account through TranList and TranEdit. */
	private static void addWithdrawal(ActivityController<AccountList> accounts, String payee, String category,
			String amount, boolean weekly) {
		// Row 0 is the first account; its transaction list hosts the add button.
		tapRow(accounts.get(), 0);
		ActivityController<TranList> trans = AppDriver.open(accounts.get(), TranList.class);
		click(trans.get(), R.id.add);
		ActivityController<TranEdit> tran = AppDriver.open(trans.get(), TranEdit.class);
		type(tran.get(), R.id.title, payee);
		select(tran.get(), R.id.category, category);
		select(tran.get(), R.id.tran_type, "Withdrawal");
		type(tran.get(), R.id.amount, amount);
		if (weekly) {
			click(tran.get(), R.id.repeat_yes);
			select(tran.get(), R.id.repeats_period, "Week(s)");
		}
		click(tran.get(), R.id.save);
		// Returns to TranList; callers carry on with the AccountList controller.
		AppDriver.back(trans, tran);
	}

	/**
	 * Covers one bill's life: stored rows, list row and total, an amount edit, an overdue second
	 * bill deleted from the context menu, and a deletion from the edit screen.
	 */
	@Test
	public void billIsCreatedEditedAndDeletedAndEachViewListsItsBills() {
		ActivityController<AccountList> accounts = AppDriver.firstRun();
		ActivityController<BillReminderList> list = openBills(accounts.get());
		addBill(list, "Power Co", "45.50", "Utilities", 10, 3, true);

		// rows joins each row's columns and ends each row with a semicolon. The due date is
		// midnight of the picked day.
		assertEquals(dayStart(10) + "|3;", rows("SELECT due_date || '|' || reminder_days FROM reminder WHERE status = 'Active'"));
		// A payable bill is held as a linked Open transaction with a negative amount; SQLite
		// renders the stored 45.50 as 45.5.
		assertEquals("-45.5|Open|Utilities;", rows("SELECT a.amount || '|' || a.status || '|' || b.name"
				+ " FROM tran a, category b, reminder c WHERE c.tran_id = a._id AND a.category_id = b._id"
				+ " AND c.status = 'Active'"));
		// The weekly repeat hangs off a template reminder; the bill points at it
		assertEquals(1, number("SELECT COUNT(*) FROM repeat r, reminder t, reminder b WHERE r.reminder_id = t._id"
				+ " AND t.status = 'Template' AND b.repeat_id = r._id AND b.status = 'Active' AND r.repeat_param = 1"
				+ " AND r.repeat = ?", "" + Repeat.getRepeatTypeByString(list.get(), "Week(s)")));
		// The list row and the header total both show the amount in currency form.
		assertEquals(1, rowCount(list.get()));
		assertTrue(rowText(list.get(), 0, R.id.text1).startsWith("Power Co"));
		assertEquals("$45.50", rowText(list.get(), 0, R.id.text2));
		assertEquals("$45.50", text(list.get(), R.id.h2_right));

		tapRow(list.get(), 0);
		ActivityController<BillReminderEdit> edit = AppDriver.open(list.get(), BillReminderEdit.class);
		// The edit screen shows two decimals; typing 50 then stores -50 on the same linked
		// transaction.
		assertEquals("45.50", text(edit.get(), R.id.amount));
		type(edit.get(), R.id.amount, "50");
		click(edit.get(), R.id.confirm);
		AppDriver.back(list, edit);
		assertEquals("-50;", rows("SELECT a.amount FROM tran a, reminder c WHERE c.tran_id = a._id AND c.status = 'Active'"));

		// A bill due in 3 days is overdue 5 days later: the overdue view lists it with its total
		addBill(list, "Water Board", "20", "Utilities", 3, 1, false);
		// After five days, Power Co is due in 5 days and Water Board was due 2 days ago.
		daysPass(5);
		// Pause and resume make the list re-read the shifted dates; the upcoming view keeps one
		// row while Water Board moves to the overdue view.
		list.pause().resume();
		idle();
		assertEquals(1, rowCount(list.get()));
		assertEquals(View.VISIBLE, list.get().findViewById(R.id.changePeriod).getVisibility());
		// changePeriod switches to the overdue view; clicking it again switches back.
		click(list.get(), R.id.changePeriod);
		assertEquals(1, rowCount(list.get()));
		assertTrue(rowText(list.get(), 0, R.id.text1).startsWith("Water Board"));
		assertTrue(text(list.get(), R.id.h1_right).startsWith("Total past due"));
		assertEquals("$20.00", text(list.get(), R.id.h2_right));

		// The context menu acts on the row's view; the positive button confirms, and both the
		// reminder and its transaction go.
		contextMenu(list.get().getListView().getChildAt(0), "Delete reminder");
		AppDriver.click(AppDriver.latestAlert(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, number("SELECT COUNT(*) FROM reminder WHERE title = 'Water Board'"));
		assertEquals(0, number("SELECT COUNT(*) FROM tran WHERE title = 'Water Board'"));

		// Back to the upcoming view, delete from the edit screen
		click(list.get(), R.id.changePeriod);
		tapRow(list.get(), 0);
		edit = AppDriver.open(list.get(), BillReminderEdit.class);
		// Deleting from the edit screen answers no alert here, and the active reminder is gone at
		// once.
		click(edit.get(), R.id.delete);
		AppDriver.back(list, edit);
		assertEquals(0, number("SELECT COUNT(*) FROM reminder WHERE status = 'Active'"));
		assertEquals(0, rowCount(list.get()));
	}

	/**
	 * Each invalid input is answered by its own dialog while the screen stays open, and cancelling
	 * leaves both tables empty.
	 */
	@Test
	public void blankPayeeNegativeAmountAndPastDueDateShowTheirDialogsAndSaveNothing() {
		ActivityController<AccountList> accounts = AppDriver.firstRun();
		ActivityController<BillReminderList> list = openBills(accounts.get());
		click(list.get(), R.id.add);
		BillReminderEdit edit = AppDriver.next(list.get(), BillReminderEdit.class);

		// With the payee blank, confirm shows its dialog and the screen does not finish.
		click(edit, R.id.confirm);
		assertEquals(edit.getString(R.string.payee_item_cannot_be_blank), message());
		assertFalse(edit.isFinishing());

		type(edit, R.id.title, "Rent");
		// The amount is checked as it is typed rather than on confirm, and a negative value is
		// reset to 0.00.
		type(edit, R.id.amount, "-5");
		assertEquals(edit.getString(R.string.amount_must_be_greater_than_or_equal_to_0), message());
		assertEquals("0.00", text(edit, R.id.amount));

		// Kept so the check can show that a rejected past date leaves the shown date as it was.
		String due = text(edit, R.id.dateDisplay);
		pickDueDate(edit, -1);
		assertEquals(edit.getString(R.string.please_enter_future_date), message());
		assertEquals(due, text(edit, R.id.dateDisplay));

		click(edit, R.id.cancel);
		assertTrue(edit.isFinishing());
		assertEquals(0, number("SELECT COUNT(*) FROM reminder"));
		assertEquals(0, number("SELECT COUNT(*) FROM tran"));
	}

	/** Pays the bill in MarkPaid from the given account and returns to the screen that opened it. */
	private static void markPaid(ActivityController<? extends Activity> from, String account) {
		// Works from either the bill list or the bill's edit screen, whichever started MarkPaid.
		ActivityController<MarkPaid> markPaid = AppDriver.open(from.get(), MarkPaid.class);
		select(markPaid.get(), R.id.account, account);
		click(markPaid.get(), R.id.paid);
		AppDriver.back(from, markPaid);
	}

	/**
	 * Pays a payable bill from the list's context menu, then a transfer bill from its edit screen,
	 * checking the payment rows and the paid and pending views.
	 */
	@Test
	public void markPaidRecordsThePaymentAndATransferPairForATransferBill() {
		ActivityController<AccountList> accounts = AppDriver.firstRun();
		ActivityController<BillReminderList> list = openBills(accounts.get());
		addBill(list, "Power Co", "45.50", "Utilities", 7, 3, false);

		contextMenu(list.get().getListView().getChildAt(0), "Mark as paid");
		ActivityController<MarkPaid> markPaid = AppDriver.open(list.get(), MarkPaid.class);
		// Recreating the screen must keep the bill amount shown as 45.50.
		markPaid.recreate(); // as a rotation does
		assertEquals("45.50", text(markPaid.get(), R.id.amount));
		select(markPaid.get(), R.id.account, "Cash");
		click(markPaid.get(), R.id.paid);
		AppDriver.back(list, markPaid);
		// Paying sets the reminder to Paid and stamps the payment date with today's midnight.
		assertEquals("Paid|" + dayStart(0) + ";", rows("SELECT status || '|' || payment_date FROM reminder"));
		// The payment is a separate Uncleared transaction in Cash dated today; the status filter
		// leaves out the bill's own Open transaction.
		assertEquals("-45.5|" + dayStart(0) + "|Uncleared;", rows("SELECT a.amount || '|' || a.tran_date || '|' || a.status"
				+ " FROM tran a, account b WHERE a.account_id = b._id AND b.name = 'Cash' AND a.status <> 'Open'"));
		// A paid bill leaves the pending view; paid_pending_button toggles to the paid view, which
		// shows the payment date and the total paid.
		assertEquals(0, rowCount(list.get()));
		click(list.get(), R.id.paid_pending_button);
		assertEquals(1, rowCount(list.get()));
		assertEquals(list.get().getString(R.string.paid_on) + " " + Local.getDateString(dayStart(0)),
				rowText(list.get(), 0, R.id.remarks));
		assertEquals("$45.50", text(list.get(), R.id.h2_right));

		// A transfer bill, paid from its edit screen
		click(list.get(), R.id.paid_pending_button);
		click(list.get(), R.id.add);
		ActivityController<BillReminderEdit> edit = AppDriver.open(list.get(), BillReminderEdit.class);
		type(edit.get(), R.id.title, "Savings");
		// Choosing the transfer category turns the bill into a transfer whose other account is
		// Bank account.
		select(edit.get(), R.id.category, edit.get().getString(R.string.transfer_menu_option));
		select(edit.get(), R.id.transfer_account, "Bank account");
		type(edit.get(), R.id.amount, "100");
		click(edit.get(), R.id.confirm);
		AppDriver.back(list, edit);

		tapRow(list.get(), 0);
		edit = AppDriver.open(list.get(), BillReminderEdit.class);
		// The edit screen's paid button starts MarkPaid, and after payment the edit screen
		// finishes as well.
		click(edit.get(), R.id.paid);
		markPaid(edit, "Cash");
		assertTrue(edit.get().isFinishing());
		AppDriver.back(list, edit);
		assertEquals("Paid;", rows("SELECT status FROM reminder WHERE title = 'Savings'"));
		// Finds one transfer leg by account name and title.
		String leg = "SELECT a.amount FROM tran a, account b WHERE a.account_id = b._id AND b.name = ? AND a.title = ?";
		// The transfer gives two legs: -100 in Cash titled as going to Bank account, and +100 in
		// Bank account titled as coming from Cash.
		assertEquals("-100;", rows(leg, "Cash", list.get().getString(R.string.transfer_to) + " Bank account"));
		assertEquals("100;", rows(leg, "Bank account", list.get().getString(R.string.transfer_from) + " Cash"));
		assertEquals(0, rowCount(list.get()));
	}

	/** Opens a budget screen from BudgetList's add button or context menu, sets its fields and saves. */
	private static ActivityController<BudgetEdit> saveBudget(ActivityController<BudgetList> list, String account,
			String category, String amount) {
		// With a null account the fields are left as loaded, which is how an existing budget is
		// edited: only the amount changes. The caller has already asked for the screen through add
		// or the context menu.
		ActivityController<BudgetEdit> edit = AppDriver.open(list.get(), BudgetEdit.class);
		if (account != null) {
			select(edit.get(), R.id.account, account);
			select(edit.get(), R.id.category, category);
		}
		type(edit.get(), R.id.monthly_budget, amount);
		click(edit.get(), R.id.save);
		return edit;
	}

	private static void backToBudgets(ActivityController<BudgetList> list, ActivityController<? extends Activity> child) {
		// Besides returning, waits 100 ms of main-looper time for the rebuilt screen.
		AppDriver.back(list, child);
		// The list rebuilds its screen on every resume; let it lay out
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static String month(int fromNow) {
		Calendar c = Calendar.getInstance();
		// Day 1 is set first, so shifting by months always lands on the first of the target month.
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.add(Calendar.MONTH, fromNow);
		// Month is passed zero-based, as Calendar reports it.
		return Local.getYearMonthDateString(c.get(Calendar.YEAR), c.get(Calendar.MONTH));
	}

	private static int[] barColors(ListActivity list, int position) {
		ListView lv = list.getListView();
		// Binds a fresh row and reads its bar's gradient colours, which are compared with
		// GraphMgr's over-budget and healthy bars.
		View bar = lv.getAdapter().getView(position, null, lv).findViewById(R.id.bar);
		return ((GradientDrawable) bar.getBackground()).getColors();
	}

	/**
	 * Creates two budgets against a 150 grocery spend, checks this month's figures and bar
	 * colours, refuses a duplicate, edits one, moves between months, lists its transactions and
	 * deletes it.
	 */
	@Test
	public void budgetsShowThisMonthsSpendingAndAreCreatedEditedAndDeleted() {
		ActivityController<AccountList> accounts = AppDriver.firstRun();
		addWithdrawal(accounts, "Grocer", "Groceries", "150", false);
		click(accounts.get(), R.id.view_budgets);
		ActivityController<BudgetList> list = AppDriver.open(accounts.get(), BudgetList.class);
		click(list.get(), R.id.add);
		backToBudgets(list, saveBudget(list, "All USD Accounts", "Groceries", "100"));
		click(list.get(), R.id.add);
		backToBudgets(list, saveBudget(list, "Cash", "Utilities", "50"));
		// All USD Accounts is stored as account_id 0 with currency USD.
		assertEquals("0|USD|100;", rows("SELECT a.account_id || '|' || a.currency || '|' || a.amount"
				+ " FROM budget a, category b WHERE a.category_id = b._id AND b.name = 'Groceries'"));
		assertEquals("Cash;", rows("SELECT c.name FROM budget a, category b, account c"
				+ " WHERE a.category_id = b._id AND b.name = 'Utilities' AND a.account_id = c._id"));

		// This month: groceries overspent (red bar), utilities untouched (healthy bar)
		assertEquals(month(0), text(list.get(), R.id.h2_left));
		assertEquals("Groceries", rowText(list.get(), 0, R.id.text1));
		assertEquals("Account: All USD Accounts", rowText(list.get(), 0, R.id.text2));
		// Remaining is budget minus spent: 100 - 150 = -50, formatted by the default currency.
		assertEquals(Common.defaultCurrency.formatAmount(-50), rowText(list.get(), 0, R.id.text3));
		assertEquals("Spent/Budget: $150.00/$100.00", rowText(list.get(), 0, R.id.bar));
		assertArrayEquals(GraphMgr.getOverBudgetBar().getColors(), barColors(list.get(), 0));
		assertEquals("Account: Cash", rowText(list.get(), 1, R.id.text2));
		assertEquals("$50.00", rowText(list.get(), 1, R.id.text3));
		// The second row shows its text on bar2 rather than bar.
		assertEquals("Spent/Budget: $0.00/$50.00", rowText(list.get(), 1, R.id.bar2));
		assertArrayEquals(GraphMgr.getHealthyBudgetBar().getColors(), barColors(list.get(), 1));
		// Budgets 100 + 50 and spending 150 + 0 both come to 150; the previous month shows $0.00
		// in summary_bottom_text_2, so that one follows spending.
		assertEquals("$150.00", text(list.get(), R.id.summary_bottom_text_4));
		assertEquals("$150.00", text(list.get(), R.id.summary_bottom_text_2));

		// The same account and category again is refused
		click(list.get(), R.id.add);
		// The same account and category pair is refused with a dialog, and cancelling leaves two
		// budgets.
		ActivityController<BudgetEdit> edit = saveBudget(list, "All USD Accounts", "Groceries", "70");
		assertEquals(edit.get().getString(R.string.duplicate_budget_error), message());
		click(edit.get(), R.id.cancel);
		backToBudgets(list, edit);
		assertEquals(2, number("SELECT COUNT(*) FROM budget"));

		contextMenu(list.get().getListView().getChildAt(0), list.get().getString(R.string.view_edit_budget_info));
		// Opened from the context menu, so the account and category stay and only the amount
		// becomes 200.
		backToBudgets(list, saveBudget(list, null, null, "200"));
		assertEquals("200;", rows("SELECT amount FROM budget WHERE account_id = 0"));

		// Nothing was spent last month, nor next month
		menu(list.get(), list.get().getString(R.string.previous_month));
		// With nothing spent, the whole 200 remains. Two next-month steps go from one month back
		// to one month ahead.
		assertEquals(month(-1), text(list.get(), R.id.h2_left));
		assertEquals("$200.00", rowText(list.get(), 0, R.id.text3));
		assertEquals("$0.00", text(list.get(), R.id.summary_bottom_text_2));
		menu(list.get(), list.get().getString(R.string.next_month));
		menu(list.get(), list.get().getString(R.string.next_month));
		assertEquals(month(1), text(list.get(), R.id.h2_left));
		assertEquals("$200.00", rowText(list.get(), 0, R.id.text3));

		// BudgetEdit's View transactions lists the budget's account and category
		contextMenu(list.get().getListView().getChildAt(0), list.get().getString(R.string.view_edit_budget_info));
		edit = AppDriver.open(list.get(), BudgetEdit.class);
		// View transactions lists the one Grocer withdrawal, matching the budget's account and
		// category.
		menu(edit.get(), R.string.view_transactions);
		TranList view = AppDriver.next(edit.get(), TranList.class);
		assertEquals(1, rowCount(view));
		assertTrue(rowText(view, 0, R.id.text1).startsWith("Grocer"));

		// BudgetEdit's Delete removes the budget, not an account
		menu(edit.get(), R.string.delete_budget);
		// Delete first warns, and the positive button confirms with a toast.
		assertEquals(edit.get().getString(R.string.delete_budget_warning), message());
		AppDriver.click(AppDriver.latestAlert(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("Budget Deleted", ShadowToast.getTextOfLatestToast());
		backToBudgets(list, edit);
		assertEquals(0, number("SELECT COUNT(*) FROM budget WHERE account_id = 0"));
		// The three accounts of the first run are untouched, and one budget row is left.
		assertEquals(3, number("SELECT COUNT(*) FROM account"));
		assertEquals(1, rowCount(list.get()));
	}

	/** Opens a settings screen and sets its time field to midnight through its time picker; the caller saves. */
	private static ActivityController<? extends Activity> midnight(ActivityController<AccountList> accounts,
			Class<? extends Activity> screen, int field) {
		// Starts the screen from AccountList, opens the picker from the given field and answers it
		// with 00:00.
		ActivityController<? extends Activity> edit = AppDriver.open(accounts.get(), screen);
		click(edit.get(), field);
		pickTime(0, 0);
		return edit;
	}

	private static void save(ActivityController<AccountList> accounts, ActivityController<? extends Activity> edit) {
		// Saves, then returns to AccountList so the next menu acts there.
		click(edit.get(), R.id.save);
		AppDriver.back(accounts, edit);
	}

	/**
	 * Sets reminders and backups to midnight, adds a weekly rent, three bills and an old backup,
	 * moves seven days ahead, runs the service, then checks the created items, notifications,
	 * backup file, cleanup and QIF export.
	 */
	@Test
	public void serviceCreatesDueItemsNotifiesOfBillsAndBacksUp() throws Exception {
		// Set before the first run, so backups and export folders are made in the temporary
		// folder.
		AppDriver.useDataFolder(tmp.getRoot());
		ActivityController<AccountList> accounts = AppDriver.firstRun();
		// The intent the first run used to start the service, reused below so the service starts
		// the same way.
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Bill reminders and the daily backup are due from midnight on
		menu(accounts.get(), accounts.get().getString(R.string.settings));
		choose("General settings");
		// A reminder time of midnight means bills are due for notice at any time of day.
		save(accounts, midnight(accounts, UserSettingsEdit.class, R.id.reminder_time));
		menu(accounts.get(), accounts.get().getString(R.string.database_tools));
		choose(accounts.get().getString(R.string.auto_backup_settings));
		ActivityController<? extends Activity> backups = midnight(accounts, BackupSettingsEdit.class, R.id.backup_time);
		select(backups.get(), R.id.auto_delete_backup_enable_disable, "Enable"); // backups older than 7 days go
		type(backups.get(), R.id.auto_delete_backup_days, "7");
		save(accounts, backups);

		// Rent is weekly from today, so after seven days its next date is today.
		addWithdrawal(accounts, "Rent", "Accommodation", "500", true);
		ActivityController<BillReminderList> list = openBills(accounts.get());
		// After seven days, Phone Co is due in 3 days within its 7-day notice and is unpaid. Water
		// Board is 4 days overdue, and the weekly Gym is due today.
		addBill(list, "Phone Co", "30", "Utilities", 10, 7, false);
		addBill(list, "Water Board", "20", "Utilities", 3, 1, false);
		addBill(list, "Gym", "15", "Sports and recreation", 7, 0, true);
		daysPass(7);
		// An old backup, and every entry of the data folder last changed ten days ago
		File old = new File(tmp.getRoot(), "old.bak");
		assertTrue(old.createNewFile());
		// Every entry, including the data folder's own subfolders, is aged past the 7-day limit.
		for (File f : tmp.getRoot().listFiles()) {
			f.setLastModified(dayStart(-10));
		}

		// Started as Main starts it; it does its round on a thread of its own, then stops itself
		ServiceController<AlarmService_Service> service =
				Robolectric.buildService(AlarmService_Service.class, sent).create().startCommand(0, 1);
		// Polls every 50 ms for up to 1200 rounds, about 60 seconds, since the service works on
		// its own thread.
		for (int i = 0; i < 1200 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
			Thread.sleep(50);
		}
		assertTrue("the service did not finish", shadowOf(service.get()).isStoppedBySelf());
		service.destroy();

		// The weekly rent falls due today; the gym bills due within the next 30 days are created
		assertEquals(2, number("SELECT COUNT(*) FROM tran WHERE title = 'Rent' AND status <> 'Template'"));
		// The original rent, now seven days old, plus one new -500 rent dated today, make the
		// count of 2.
		assertEquals("-500;", rows("SELECT amount FROM tran WHERE title = 'Rent' AND tran_date = ?", "" + dayStart(0)));
		// Gym bills fall on days 0, 7, 14, 21 and 28: five active reminders, the last at
		// dayStart(28).
		assertEquals(5, number("SELECT COUNT(*) FROM reminder WHERE title = 'Gym' AND status = 'Active'"));
		assertEquals(dayStart(28), number("SELECT MAX(due_date) FROM reminder WHERE title = 'Gym'"));

		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> posted = shadowOf(nm).getAllNotifications();
		// One notice for the upcoming bill and one for the overdue bill, in that order.
		assertEquals(2, posted.size());
		String[] tickers = {"Unpaid bill: Phone Co", "Overdue bill: Water Board"};
		int[] views = {R.string.upcoming_bills, R.string.overdue_bills};
		for (int type = 0; type < 2; type++) {
			Notification n = posted.get(type);
			assertEquals(tickers[type], n.tickerText.toString());
			// Tapping it opens Main, which redirects to the bills of that kind
			Main main = Robolectric.buildActivity(Main.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
			BillReminderList bills = AppDriver.next(main, BillReminderList.class);
			assertEquals(bills.getString(views[type]), text(bills, R.id.h2_left));
		}

		File backup = new File(tmp.getRoot(), "daily_autobackup.bak");
		assertTrue(backup.exists());
		try (BufferedReader in = new BufferedReader(new FileReader(backup))) {
			// The backup's first line is its header.
			assertEquals("[EASYMONEY_BACKUP]", in.readLine());
		}
		// Old backups go after 7 days; the data folder's own folders stay, so QIF export still works
		assertFalse(old.exists());
		// Aged like the old backup, these folders must still exist.
		for (String folder : new String[] {"csv_input", "csv_output", "qif_input", "qif_output"}) {
			assertTrue(folder, new File(tmp.getRoot(), folder).isDirectory());
		}
		menu(accounts.get(), accounts.get().getString(R.string.database_tools));
		choose(accounts.get().getString(R.string.export_qif));
		// Confirms the export; the result alert's title reports success.
		AppDriver.click(AppDriver.latestAlert(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(accounts.get().getString(R.string.export_successsful), AppDriver.title(AppDriver.latestAlert()));
	}
}
