/*
 * Walks each settings screen the way a user does, starting from AccountList's menu, then checks
 * what was saved in the database and how other screens use it. Every test shares the `list` field,
 * the AccountList controller to which each child screen returns. `openSettings` or `firstRun`
 * creates it on first use, and each helper relies on it being set. The class-wide spinner property
 * means a selection reaches its listener only after `idle()` runs layout, which is why `pick`
 * always idles.
 */
package com.obbemex.easymoney;

import android.app.Activity;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import static com.obbemex.easymoney.AppDriver.builtMenu;
import static com.obbemex.easymoney.AppDriver.chooseAt;
import static com.obbemex.easymoney.AppDriver.click;
import static com.obbemex.easymoney.AppDriver.idle;
import static com.obbemex.easymoney.AppDriver.number;
import static com.obbemex.easymoney.AppDriver.pickTime;
import static com.obbemex.easymoney.AppDriver.rows;
import static com.obbemex.easymoney.AppDriver.select;
import static com.obbemex.easymoney.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Settings > Currency, General, Display and Other, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

	// Rows of the settings list dialog (R.array.settings_menu_options)
	private static final int CURRENCY = 1, GENERAL = 2, DISPLAY = 3, OTHER = 4;

	/**
	 * One constant is used both to pick the CZK symbol and to build the expected strings, so both
	 * sides match exactly.
	 */
	private static final String KC = "K\u010d";

	/**
	 * JUnit builds a new instance for each test, so this is null at the start of every test until
	 * openSettings or firstRun sets it.
	 */
	private ActivityController<AccountList> list;

	/** Spinners report a selection once, when laid out, as on a device (not at once on setSelection). */
	@BeforeClass
	public static void realSpinnerSelection() {
		// This must be set before Robolectric builds any activity in the class; otherwise a
		// selection is reported when setSelection is called, not at layout.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@AfterClass
	public static void restoreSpinnerSelection() {
		// Clearing the property lets later test classes in the same JVM get Robolectric's default
		// spinner behaviour.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	@After
	public void tearDown() {
		// The sound test installs a counting listener; without this reset, players created in
		// later tests would still reach its array.
		ShadowMediaPlayer.setCreateListener(null);
	}

	@Test
	public void currencySettingsAreSavedAndAmountsFormatThatWay() {
		ActivityController<CurrencySettingsEdit> edit = openSettings(CURRENCY, CurrencySettingsEdit.class);
		select(edit.get(), R.id.bills_reminder_currency, "GBP");
		select(edit.get(), R.id.default_currency, "CZK");
		// Choosing the default currency also moves the currency_code spinner, so that row of the
		// currency table is the one being edited.
		assertEquals("CZK", ((Spinner) edit.get().findViewById(R.id.currency_code)).getSelectedItem());
		select(edit.get(), R.id.currency_symbol, KC);
		select(edit.get(), R.id.decimal_places, "1");
		select(edit.get(), R.id.decimal_separator, ".");
		select(edit.get(), R.id.group_separator, ",");
		pick(edit.get(), R.id.placement, 0); // before the amount, after the sign
		saveAndGoBack(edit);

		// rows() joins columns with ',' and ends each row with ';', so one user_settings row reads
		// "CZK,GBP;".
		assertEquals("CZK,GBP;", rows("SELECT currency_code, bills_reminder_currency FROM user_settings"));
		// The separators are commas and dots themselves, so the values are joined by '|'
		assertEquals(KC + "|0|1|.|,;", rows("SELECT currency_symbol || '|' || placement || '|' || decimal_places || '|'"
				+ " || decimal_separator || '|' || group_separator FROM currency WHERE currency_code = 'CZK'"));

		// Opened again, the screen shows the default currency as saved, not the bills currency
		edit = openSettings(CURRENCY, CurrencySettingsEdit.class);
		// The placement spinner shows a sample amount in the saved format: one decimal place with
		// ',' grouping and '.' decimals gives 1,234.6, with the symbol after the minus sign
		// because of position 0.
		assertEquals("CZK|" + KC + "|-" + KC + "1,234.6|1|.|,|GBP", shown(edit.get(), R.id.currency_code,
				R.id.currency_symbol, R.id.placement, R.id.decimal_places, R.id.decimal_separator, R.id.group_separator,
				R.id.bills_reminder_currency));
		// Cancel leaves the screen without saving, so the currency table keeps the values checked
		// above.
		edit.get().findViewById(R.id.cancel).performClick();
		AppDriver.back(list, edit);

		// A new account takes the default currency and shows its balance in that format
		list.get().findViewById(R.id.add).performClick();
		// Pressing Add in AccountList opens AccountEdit, which preselects the default currency.
		ActivityController<AccountEdit> account = AppDriver.open(list.get(), AccountEdit.class);
		assertEquals("CZK", ((Spinner) account.get().findViewById(R.id.currency)).getSelectedItem());
		((TextView) account.get().findViewById(R.id.acct_name)).setText("Savings");
		((TextView) account.get().findViewById(R.id.acct_start_balance)).setText("-1234.56");
		saveAndGoBack(account);
		// Position 3 holds the new Savings account. A balance of -1234.56 in the one-decimal CZK
		// format becomes -Kč-style 1,234.6, with the symbol after the sign.
		assertEquals("-" + KC + "1,234.6", rowText(3, R.id.text3));
	}

	@Test
	public void generalSettingsAreSaved() {
		ActivityController<UserSettingsEdit> edit = openSettings(GENERAL, UserSettingsEdit.class);
		// Position 3 is saved as default_reminder_days 3, as the query below shows.
		pick(edit.get(), R.id.reminder_days, 3);
		click(edit.get(), R.id.reminder_time);
		// pickTime answers the time dialog that the click opened; the time is stored as "21:05".
		pickTime(21, 5);
		select(edit.get(), R.id.bills_reminder_currency, "JPY");
		saveAndGoBack(edit);

		// currency_code keeps the seeded USD because the General screen changes only the bills
		// currency.
		assertEquals("3,21:05,JPY,USD;", rows("SELECT default_reminder_days, reminder_time, bills_reminder_currency,"
				+ " currency_code FROM user_settings"));
		// Saving also updates the in-memory Common value, not only the database row.
		assertEquals("JPY", Common.BILLS_REMINDER_CURRENCY);
	}

	@Test
	public void displaySettingsAreSavedAndUsedByReportsAndAccountList() {
		ActivityController<DisplaySettingsEdit> edit = openSettings(DISPLAY, DisplaySettingsEdit.class);
		// Periods are selected by the label that Report gives each period id, so the saved ids can
		// be compared with the constants.
		select(edit.get(), R.id.short_term_reports, Report.getPeriodById(Report.PERIOD_LAST_30_DAYS));
		select(edit.get(), R.id.long_term_reports, Report.getPeriodById(Report.PERIOD_LAST_12_MONTHS));
		pick(edit.get(), R.id.account_balance_display, 0); // balance as of today
		// Labels are built from a count and the days_in_advance string; they are stored as the
		// bare numbers 14 and 7.
		select(edit.get(), R.id.forward_period, "14 " + edit.get().getString(R.string.days_in_advance));
		select(edit.get(), R.id.forward_period_bills, "7 " + edit.get().getString(R.string.days_in_advance));
		saveAndGoBack(edit);

		assertEquals(Report.PERIOD_LAST_30_DAYS + "," + Report.PERIOD_LAST_12_MONTHS + ",0,14,7;",
				rows("SELECT default_reporting_period, default_reporting_chart_period, account_balance_display,"
						+ " forward_period, forward_period_bills FROM user_settings"));
		AccountList accounts = list.get();
		// account_balance_display 0 changes the heading AccountList shows in its right divider.
		assertEquals(accounts.getString(R.string.todays_balance),
				text(accounts, R.id.divider_right));

		// Clicking the first account opens its TranList, whose left divider names the short-term
		// period.
		shadowOf(accounts.getListView()).performItemClick(0);
		idle();
		assertEquals(Report.getPeriodById(Report.PERIOD_LAST_30_DAYS),
				text(AppDriver.next(accounts, TranList.class), R.id.divider_left));
		// Report row 2 opens MonthlyExpenseReport, whose header shows the long-term period.
		assertEquals(Report.getPeriodById(Report.PERIOD_LAST_12_MONTHS),
				text(openReport(2, MonthlyExpenseReport.class), R.id.account_name));
	}

	@Test
	public void soundEffectsSettingIsSavedAndTranEditHonoursIt() {
		// A one-element array lets the lambda count created players.
		final int[] players = {0};
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players[0]++);
		list = AppDriver.firstRun();
		addDeposit();
		// With the default setting, the deposit creates exactly one media player.
		assertEquals(1, players[0]);

		ActivityController<OtherSettingsEdit> edit = openSettings(OTHER, OtherSettingsEdit.class);
		// Position 0 is the enabled state that the app starts with.
		assertEquals(0, ((Spinner) edit.get().findViewById(R.id.sound_fx_enable_disable)).getSelectedItemPosition());
		pick(edit.get(), R.id.sound_fx_enable_disable, 1); // Disable
		saveAndGoBack(edit);
		assertEquals("No;", rows("SELECT sound_fx_enabled FROM user_settings"));

		addDeposit();
		// No new player is created once sound is disabled, yet the second deposit is still saved,
		// so two rows have amount 10.
		assertEquals(1, players[0]);
		assertEquals(2, number("SELECT COUNT(*) FROM tran WHERE amount = 10"));
	}

	/** AccountList > long press on the first account > Add transaction: a deposit of 10. */
	private void addDeposit() {
		ListView accounts = list.get().getListView();
		// A long press opens the account's option list; chooseAt(0) picks Add transaction from it.
		accounts.getChildAt(0).performLongClick();
		idle();
		chooseAt(0);
		ActivityController<TranEdit> tran = AppDriver.open(list.get(), TranEdit.class);
		pick(tran.get(), R.id.tran_type, 0); // Deposit
		((TextView) tran.get().findViewById(R.id.title)).setText("Salary");
		((TextView) tran.get().findViewById(R.id.amount)).setText("10");
		saveAndGoBack(tran);
		// Adding a transaction opens that account's transactions
		assertEquals(TranList.class.getName(),
				shadowOf(list.get()).getNextStartedActivity().getComponent().getClassName());
	}

	/** Starts the app, then AccountList's menu > Settings > the given row. */
	private <T extends Activity> ActivityController<T> openSettings(int row, Class<T> type) {
		// The app is started only once per test, so a second openSettings reuses the same
		// AccountList.
		if (list == null) {
			list = AppDriver.firstRun();
		}
		// builtMenu picks Settings from AccountList's menu, and chooseAt picks the settings row
		// from the list dialog it shows.
		builtMenu(list.get(), R.string.settings);
		chooseAt(row);
		return AppDriver.open(list.get(), type);
	}

	/** AccountList's menu > View reports > the given report > the first entry (all USD accounts). */
	private Activity openReport(int report, Class<? extends Activity> type) {
		// Two choices are needed: the report, then the first account entry of that report.
		builtMenu(list.get(), R.string.view_reports);
		chooseAt(report);
		chooseAt(0);
		return AppDriver.next(list.get(), type);
	}

	private void saveAndGoBack(ActivityController<? extends Activity> child) {
		// The child is saved before AppDriver.back returns control to the shared AccountList.
		click(child.get(), R.id.save);
		AppDriver.back(list, child);
	}

	private static void pick(Activity activity, int spinnerId, int position) {
		((Spinner) activity.findViewById(spinnerId)).setSelection(position);
		// Under real spinner selection, the listener fires only when layout runs, which idle()
		// allows.
		idle();
	}

	/** The spinners' selected items, joined by '|'. */
	private static String shown(Activity activity, int... spinnerIds) {
		StringBuilder items = new StringBuilder();
		for (int id : spinnerIds) {
			// A separator is added only before the second and later items, so ids for CZK and GBP
			// give "CZK|GBP".
			items.append(items.length() > 0 ? "|" : "").append(((Spinner) activity.findViewById(id)).getSelectedItem());
		}
		return items.toString();
	}

	/** The text a row of AccountList's list shows in the given view. */
	private String rowText(int position, int id) {
		ListView accounts = list.get().getListView();
		// Each row is built fresh from the adapter with no recycled view, so rows that are not
		// laid out on screen can be read too.
		return text(accounts.getAdapter().getView(position, null, accounts), id);
	}
}
