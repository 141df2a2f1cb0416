/*
 * Checks the report screens against one fixed set of data. Before each test, a first-run database
 * gets two sub-categories and transactions in Cash and Bank account: one void row, two transfers
 * and one expense from last month. Each test opens a report through AccountList's menu and
 * dialogs, or from another report or TranList. It then compares rows, totals, the extras handed to
 * the next screen and the texts a chart view draws. The expected percentages and sums all follow
 * from these amounts, so changing an amount in setup means recomputing the assertions.
 */
package com.obbemex.easymoney;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static com.obbemex.easymoney.AppDriver.chooseStartingWith;
import static com.obbemex.easymoney.AppDriver.idle;
import static com.obbemex.easymoney.AppDriver.menuItem;
import static com.obbemex.easymoney.AppDriver.pickDate;
import static com.obbemex.easymoney.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Reports and charts, opened from AccountList > View reports and from one another, over
 * transactions entered with the DbAdapter calls that TranEdit and CategoryEdit make.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

	/**
	 * The raw item id that AccountList's options menu uses for View reports.
	 */
	private static final int VIEW_REPORTS_ID = 17; // AccountList's menu item
	// Report screens' menu items
	private static final int VIEW_TRANSACTIONS_ID = 1;
	private static final int PERIOD_ID = 2;
	private static final int MORE_REPORTS_ID = 3;
	private static final int SELECT_ACCOUNT_ID = 5;
	/**
	 * Used on TranList's menu, not a report's, to reach its chart choices.
	 */
	private static final int TRAN_LIST_CHARTS_ID = 6;

	/**
	 * Set by enterTransactions before each test and read by the tests and by openReport.
	 */
	private AccountList accounts;
	private long cash;
	private long food;
	private long income;

	@Before
	public void enterTransactions() {
		// The first run creates the Cash and Bank account accounts and the categories looked up by
		// name below.
		accounts = AppDriver.firstRun().get();
		DbAdapter db = new DbAdapter(accounts).open();
		cash = db.getAccountIdByName("Cash");
		long bank = db.getAccountIdByName("Bank account");
		food = db.getCategoryIdByName("Food");
		income = db.getCategoryIdByName("Income");
		// Restaurant is a child of Food and Bonus a child of Income, so category reports roll them
		// into their parents.
		long restaurant = db.createCategory("Restaurant", "", "FF0000", "Expense", food);
		long bonus = db.createCategory("Bonus", "", "00FF00", "Income", income);
		// Every row is dated now except Bakery, so all but Bakery fall in this month. Cash
		// expenses are Diner 30, Market 10 and Shop 20, for 60. Cash income is Boss 200, Lottery
		// 100 and Aunt 50, for 350.
		long now = System.currentTimeMillis();
		tran(db, cash, "Diner", -30, restaurant, now, "Uncleared");
		tran(db, cash, "Market", -10, food, now, "Uncleared");
		// The Void row stays out of every sum checked, yet TranList still lists it.
		tran(db, cash, "Voided", -500, food, now, "Void");
		tran(db, cash, "Shop", -20, db.getCategoryIdByName("Groceries"), now, "Cleared");
		tran(db, cash, "Boss", 200, income, now, "Uncleared");
		tran(db, cash, "Lottery", 100, bonus, now, "Reconciled");
		tran(db, cash, "Aunt", 50, db.getCategoryIdByName("Gifts received"), now, "Uncleared");
		tran(db, bank, "Landlord", -100, db.getCategoryIdByName("Accommodation"), now, "Uncleared");
		// 100 moves from Cash to Bank and 70 comes back. Category reports leave both transfers
		// out, while cash flow counts them.
		db.createTransferTran(cash, bank, "", 100, "", 0, now, "Uncleared", 0, 0, 0, "");
		db.createTransferTran(bank, cash, "", 70, "", 0, now, "Uncleared", 0, 0, 0, "");
		Calendar lastMonth = Calendar.getInstance();
		lastMonth.add(Calendar.MONTH, -1);
		// The 15th of last month lies outside this month. Bakery's 5 therefore appears only under
		// Last month and the custom range.
		lastMonth.set(Calendar.DAY_OF_MONTH, 15);
		tran(db, cash, "Bakery", -5, food, lastMonth.getTimeInMillis(), "Uncleared");
		db.close();
	}

	private static void tran(DbAdapter db, long account, String payee, double amount, long category,
			long date, String status) {
		// The remaining arguments are passed as zero or empty.
		db.createTran(account, payee, amount, "", category, date, status, 0, 0, 0, "", 0);
	}

	/** AccountList > View reports > report > account. */
	private <T extends Activity> T openReport(String report, String account, Class<T> type) {
		// The menu item opens a report list, then an account list; the chosen report is started
		// from AccountList.
		menuItem(accounts, VIEW_REPORTS_ID);
		chooseStartingWith(report);
		chooseStartingWith(account);
		return AppDriver.next(accounts, type);
	}

	/** Taps a row of a report and picks one of the options it offers. */
	private static void tapRow(ListActivity report, int row, String option) {
		// The click opens a dialog of options. A null option is for rows that open their screen
		// directly, such as payee rows.
		shadowOf(report.getListView()).performItemClick(row);
		idle();
		if (option != null) {
			chooseStartingWith(option);
		}
	}

	/** Each row as "name (percent) amount". */
	private static List<String> rows(ListActivity report, int nameId) {
		ListView lv = report.getListView();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Rows are built through the adapter with no recycled view, so rows off the screen are
			// read too, e.g. "Food (66.67%) $40".
			View row = lv.getAdapter().getView(i, null, lv);
			rows.add(text(row, nameId) + " " + text(row, R.id.percent) + " " + text(row, R.id.amount));
		}
		return rows;
	}

	private static long extra(Activity screen, String name) {
		String cls = screen.getClass().getSimpleName();
		// Extras are named after the receiving screen's simple class name. The default -1 tells a
		// missing extra apart from a sent 0.
		return screen.getIntent().getLongExtra(Common.getIntentName(cls, name), -1);
	}

	private static boolean subCats(Activity screen) {
		String cls = screen.getClass().getSimpleName();
		return screen.getIntent().getBooleanExtra(Common.getIntentName(cls, "include_subcats"), false);
	}

	private static String stringExtra(Activity screen, String name) {
		String cls = screen.getClass().getSimpleName();
		return screen.getIntent().getStringExtra(Common.getIntentName(cls, name));
	}

	/** Draws the report's chart view on a canvas and returns the texts drawn. */
	private static List<String> drawChart(Activity report, Class<? extends View> type) {
		// The chart is the single view placed in the R.id.chart container.
		View chart = ((ViewGroup) report.findViewById(R.id.chart)).getChildAt(0);
		assertEquals(type, chart.getClass());
		// The chart must already be laid out, since a bitmap needs a positive width and height.
		assertTrue(chart.getWidth() > 0 && chart.getHeight() > 0);
		Canvas canvas = new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(),
				Bitmap.Config.ARGB_8888));
		chart.draw(canvas);
		ShadowCanvas shadow = shadowOf(canvas);
		List<String> texts = new ArrayList<String>();
		// ShadowCanvas keeps drawText calls in order, so the list's last entry is the last text
		// drawn.
		for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
			texts.add(shadow.getDrawnTextEvent(i).text);
		}
		return texts;
	}

	@Test
	public void expenseAndIncomeByCategory() {
		ExpenseByCategory expense = openReport("Expenses by category", "Cash", ExpenseByCategory.class);
		// Restaurant rolls into Food; the void row and the transfers are left out
		assertEquals(Arrays.asList("Food (66.67%) $40", "Groceries (33.33%) $20"), rows(expense, R.id.category));
		assertEquals("$60.00", text(expense.getWindow().getDecorView(), R.id.total_value));
		ListView lv = expense.getListView();
		int foodBar = lv.getChildAt(0).findViewById(R.id.bar).getWidth();
		// Bars scale with amounts: Groceries' 20 is half of Food's 40, within one pixel.
		assertEquals(foodBar / 2.0, lv.getChildAt(1).findViewById(R.id.bar).getWidth(), 1);

		tapRow(expense, 0, "Expense by sub-category");
		ExpenseBySubCategory sub = AppDriver.next(expense, ExpenseBySubCategory.class);
		assertEquals(food, extra(sub, "category_id"));
		tapRow(expense, 0, "View by payee");
		ExpenseByPayee payee = AppDriver.next(expense, ExpenseByPayee.class);
		assertEquals(food, extra(payee, "category_id"));
		assertTrue(subCats(payee));
		tapRow(expense, 0, "View transactions");
		TranList trans = AppDriver.next(expense, TranList.class);
		assertEquals(food, extra(trans, "category_id"));
		assertTrue(subCats(trans));
		assertEquals(cash, extra(trans, "account_id"));
		assertEquals(3, trans.getListView().getAdapter().getCount()); // Diner, Market, Voided

		// Income by category from the Cash account's transaction list
		ListView accountRows = accounts.getListView();
		int row = 0;
		// The account rows are searched for Cash by item id, since its position is not fixed.
		while (accountRows.getAdapter().getItemId(row) != cash) {
			row++;
		}
		shadowOf(accountRows).performItemClick(row);
		TranList cashList = AppDriver.next(accounts, TranList.class);
		menuItem(cashList, TRAN_LIST_CHARTS_ID);
		chooseStartingWith("Income by category");
		IncomeByCategory inc = AppDriver.next(cashList, IncomeByCategory.class);
		// Income is Boss 200 plus Bonus's Lottery 100, or 300 of 350: 85.71%. Gifts received is 50
		// of 350: 14.29%.
		assertEquals(Arrays.asList("Income (85.71%) $300", "Gifts received (14.29%) $50"), rows(inc, R.id.category));
		assertEquals("$350.00", text(inc.getWindow().getDecorView(), R.id.h2_right));
		// The income report offers the same option texts as the expense one, and this one leads to
		// IncomeBySubCategory.
		tapRow(inc, 0, "Expense by sub-category");
		assertEquals(income, extra(AppDriver.next(inc, IncomeBySubCategory.class), "category_id"));
		tapRow(inc, 0, "View by payee");
		IncomeByPayee incPayee = AppDriver.next(inc, IncomeByPayee.class);
		assertEquals(income, extra(incPayee, "category_id"));
		assertTrue(subCats(incPayee));
		tapRow(inc, 0, "View transactions");
		trans = AppDriver.next(inc, TranList.class);
		assertEquals(income, extra(trans, "category_id"));
		assertEquals(2, trans.getListView().getAdapter().getCount()); // Boss, Lottery
	}

	@Test
	public void bySubCategoryAndByPayee() {
		ExpenseByCategory expense = openReport("Expenses by category", "Cash", ExpenseByCategory.class);
		tapRow(expense, 0, "Expense by sub-category");
		ExpenseBySubCategory sub = AppDriver.next(expense, ExpenseBySubCategory.class);
		// Restaurant is 30 of Food's 40: 75%. Market's 10, booked on Food itself, shows as "Food
		// (Others)".
		assertEquals(Arrays.asList("Restaurant (75.00%) $30", "Food (Others) (25.00%) $10"), rows(sub, R.id.category));
		assertEquals("$40.00", text(sub.getWindow().getDecorView(), R.id.total_value));
		tapRow(sub, 0, "View by payee");
		ExpenseByPayee payee = AppDriver.next(sub, ExpenseByPayee.class);
		// From the Restaurant sub-category only Diner's row counts.
		assertEquals(Arrays.asList("Diner (100.00%) $30"), rows(payee, R.id.payee));

		tapRow(expense, 0, "View by payee");
		payee = AppDriver.next(expense, ExpenseByPayee.class);
		assertEquals(Arrays.asList("Diner (75.00%) $30", "Market (25.00%) $10"), rows(payee, R.id.payee));
		assertEquals("$40.00", text(payee.getWindow().getDecorView(), R.id.total_value));
		// A payee row opens TranList at once, with no options dialog.
		tapRow(payee, 1, null);
		TranList trans = AppDriver.next(payee, TranList.class);
		assertEquals("Market", stringExtra(trans, "payee"));
		assertEquals(1, trans.getListView().getAdapter().getCount());

		IncomeByCategory inc = openReport("Income by category", "Cash", IncomeByCategory.class);
		tapRow(inc, 0, "Expense by sub-category");
		IncomeBySubCategory incSub = AppDriver.next(inc, IncomeBySubCategory.class);
		// Income's own 200 is shown as "Income (Others)" next to Bonus's 100, out of 300.
		assertEquals(Arrays.asList("Income (Others) (66.67%) $200", "Bonus (33.33%) $100"), rows(incSub, R.id.category));
		assertEquals("$300.00", text(incSub.getWindow().getDecorView(), R.id.h2_right));
		// Row 1 is Bonus, whose only payee is Lottery.
		tapRow(incSub, 1, "View by payee");
		IncomeByPayee incPayee = AppDriver.next(incSub, IncomeByPayee.class);
		assertEquals(Arrays.asList("Lottery (100.00%) $100"), rows(incPayee, R.id.payee));
		tapRow(inc, 0, "View by payee");
		incPayee = AppDriver.next(inc, IncomeByPayee.class);
		assertEquals(Arrays.asList("Boss (66.67%) $200", "Lottery (33.33%) $100"), rows(incPayee, R.id.payee));
		assertEquals("$300.00", text(incPayee.getWindow().getDecorView(), R.id.h2_right));

		// Diner also spends in Groceries; Food's payee report lists Diner's Restaurant row only
		DbAdapter db = new DbAdapter(accounts).open();
		// Diner now also has 15 in Groceries, outside Food.
		tran(db, cash, "Diner", -15, db.getCategoryIdByName("Groceries"), System.currentTimeMillis(), "Uncleared");
		db.close();
		tapRow(expense, 0, "View by payee");
		payee = AppDriver.next(expense, ExpenseByPayee.class);
		tapRow(payee, 0, null);
		trans = AppDriver.next(payee, TranList.class);
		assertEquals("Diner", stringExtra(trans, "payee"));
		// The list for Diner under Food holds only the Restaurant row; the Groceries row is not
		// counted.
		assertEquals(1, trans.getListView().getAdapter().getCount());
	}

	@Test
	public void monthlyAndBalanceCharts() {
		// The monthly charts cover the year to date, one bar per month, this month's last
		List<String> texts = drawChart(openReport("Monthly expense", "Cash", MonthlyExpenseReport.class),
				MonthlyExpenseChart.class);
		// On failure the message prints every drawn text.
		assertTrue(texts.toString(), texts.contains("Monthly expense report"));
		// This month's bar comes last, labelled with Cash's 60 of non-void expenses.
		assertEquals("$60", texts.get(texts.size() - 1));
		texts = drawChart(openReport("Monthly income", "Cash", MonthlyIncomeReport.class), MonthlyExpenseChart.class);
		assertTrue(texts.toString(), texts.contains("Monthly income report"));
		assertEquals("$350", texts.get(texts.size() - 1));
		// Cash flow keeps transfers: 350 - 60 - 100 + 70
		texts = drawChart(openReport("Monthly cash flow", "Cash", MonthlyCashflowReport.class), MonthlyExpenseChart.class);
		assertTrue(texts.toString(), texts.contains("Monthly cash flow report"));
		// The flow is drawn with a leading plus sign for a positive amount.
		assertEquals("+260", texts.get(texts.size() - 1));

		Calendar today = Calendar.getInstance();
		// The first of this month, whose date string the balance chart must draw.
		today.set(Calendar.DAY_OF_MONTH, 1);
		texts = drawChart(openReport("Daily balance", "Cash", BalanceReport.class), BalanceChart.class);
		assertTrue(texts.toString(), texts.contains("Daily balance chart"));
		assertTrue(texts.toString(), texts.contains(Local.getDateString(today.getTimeInMillis())));
	}

	@Test
	public void reportMenu() {
		ExpenseByCategory expense = openReport("Expenses by category", "Cash", ExpenseByCategory.class);
		View screen = expense.getWindow().getDecorView();

		menuItem(expense, SELECT_ACCOUNT_ID);
		chooseStartingWith("All USD Accounts");
		assertEquals("All USD Accounts", text(screen, R.id.heading1));
		// All USD accounts adds Bank's Accommodation 100, for 160 in all. That gives 100/160 =
		// 62.5%, 40/160 = 25% and 20/160 = 12.5%.
		assertEquals(Arrays.asList("Accommodation (62.50%) $100", "Food (25.00%) $40", "Groceries (12.50%) $20"),
				rows(expense, R.id.category));

		menuItem(expense, PERIOD_ID);
		chooseStartingWith("Last month");
		assertTrue(text(screen, R.id.period_value).startsWith("Last month"));
		// Last month holds only Bakery's 5 in Food, so it takes 100%.
		assertEquals(Arrays.asList("Food (100.00%) $5"), rows(expense, R.id.category));

		// Custom range: start on the 1st of last month; an end before it shows the error, Retry
		// asks again
		Calendar start = Calendar.getInstance();
		start.add(Calendar.MONTH, -1);
		start.set(Calendar.DAY_OF_MONTH, 1);
		Calendar before = (Calendar) start.clone();
		// The day before the start, i.e. the last day of the month before last, an end that comes
		// before the start.
		before.add(Calendar.DAY_OF_MONTH, -1);
		Calendar today = Calendar.getInstance();
		menuItem(expense, PERIOD_ID);
		chooseStartingWith("Custom date range");
		pickDate(start);
		pickDate(before);
		AlertDialog error = AppDriver.latestAlert();
		assertEquals("Error!", shadowOf(error).getTitle().toString());
		// The positive button asks for the end date again; the start is kept.
		AppDriver.click(error, DialogInterface.BUTTON_POSITIVE);
		pickDate(today);
		assertEquals(Local.getDateString(start.getTimeInMillis()) + " to " + Local.getDateString(today.getTimeInMillis()),
				text(screen, R.id.period_value));
		// The range adds Bakery to Food, for 45 of 165 in all. That gives 100/165 = 60.61%, 45/165
		// = 27.27% and 20/165 = 12.12%.
		assertEquals(Arrays.asList("Accommodation (60.61%) $100", "Food (27.27%) $45", "Groceries (12.12%) $20"),
				rows(expense, R.id.category));

		menuItem(expense, VIEW_TRANSACTIONS_ID);
		TranList trans = AppDriver.next(expense, TranList.class);
		// The report's current choices carry over to TranList: account 0 with USD for All USD
		// Accounts, the start of the range's first day, and Search mode.
		assertEquals(0, extra(trans, "account_id"));
		assertEquals("USD", stringExtra(trans, "currency_code"));
		assertEquals(Common.getStartOfDay(start), extra(trans, "start_date"));
		assertEquals("Search", stringExtra(trans, "mode"));

		menuItem(expense, MORE_REPORTS_ID);
		chooseStartingWith("Monthly cash flow");
		MonthlyCashflowReport flow = AppDriver.next(expense, MonthlyCashflowReport.class);
		// Monthly cash flow receives the same account 0 and currency, and only its chart class and
		// size are checked.
		assertEquals(0, extra(flow, "account_id"));
		assertEquals("USD", stringExtra(flow, "currency_code"));
		drawChart(flow, MonthlyExpenseChart.class);
	}
}
