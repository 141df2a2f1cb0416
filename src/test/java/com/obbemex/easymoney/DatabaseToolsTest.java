/*
 * Robolectric tests of the Database tools menu on AccountList: backup, restore, purge, auto-backup
 * settings, and CSV and QIF import and export. Each tool is reached through tools(n), which opens
 * menu item 11 and picks entry n. The app's data folders point at a JUnit temporary folder before
 * firstRun, so files the app writes can be read back and input files written beforehand are found.
 * Work running off the main thread reports through a dialog, and awaitTitle polls the main looper
 * until that dialog's title appears. Database state is compared through dump, a text image of the
 * listed tables, and through transactions, a per-account listing of tran rows.
 */
package com.obbemex.easymoney;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static com.obbemex.easymoney.AppDriver.choose;
import static com.obbemex.easymoney.AppDriver.chooseAt;
import static com.obbemex.easymoney.AppDriver.click;
import static com.obbemex.easymoney.AppDriver.idle;
import static com.obbemex.easymoney.AppDriver.menuItem;
import static com.obbemex.easymoney.AppDriver.message;
import static com.obbemex.easymoney.AppDriver.number;
import static com.obbemex.easymoney.AppDriver.pickDate;
import static com.obbemex.easymoney.AppDriver.pickTime;
import static com.obbemex.easymoney.AppDriver.rows;
import static com.obbemex.easymoney.AppDriver.selectAndCheck;
import static com.obbemex.easymoney.AppDriver.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * AccountList > Database tools. Backup, restore (V2 and V1 files) and purge; auto backup
 * settings; CSV and QIF export and import. The data folders are a temporary folder.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseToolsTest {

	/**
	 * Tables that dump compares before and after a restore; the backup must also have more lines
	 * than one header plus one per table.
	 */
	private static final String[] TABLES = { "account", "tran", "category", "category_tag", "category_color",
			"reminder", "repeat", "user_settings", "budget" };

	/**
	 * A fresh folder per test, deleted afterwards, so no backup or import file leaks into another
	 * test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ActivityController<AccountList> listScreen;
	private AccountList list;
	private DbAdapter db;
	private long cash;

	@Before
	public void start() {
		// Must run before firstRun so the app starts with the temporary folder as its data folder.
		AppDriver.useDataFolder(tmp.getRoot());
		listScreen = AppDriver.firstRun();
		list = listScreen.get();
		db = new DbAdapter(list).open();
		// Cash is the account most tests write to and read back.
		cash = db.getAccountIdByName("Cash");
	}

	@Test
	public void backupRestoreV2AndV1ThenPurge() throws Exception {
		// The data spans a category, a normal and a transfer transaction, a budget, an extra
		// account and a split category, so the dump covers several tables.
		long bank = db.getAccountIdByName("Bank account");
		long food = db.createCategory("Dining", "", "336699", list.getString(R.string.expense), 0);
		db.createTran(cash, "Grocer's", -12.5, "weekly", food, System.currentTimeMillis(),
				list.getString(R.string.transaction_status_cleared), 0, 0, 0, "", 0);
		db.createTransferTran(cash, bank, "", 40, "", 0, System.currentTimeMillis(),
				list.getString(R.string.transaction_status_uncleared), 0, 0, 0, "");
		db.createBudget(cash, food, 100, "USD");
		db.createAccount("Holiday", "", 0, 50, "USD", "", "No");
		db.createCategory(list.getString(R.string.split_category_ellipsis), "", "888888", list.getString(R.string.expense), 0);
		// The state that each restore below must reproduce exactly.
		String before = dump();

		tools(0); // Create backup file
		awaitTitle(R.string.backup_successful);
		// The backup writes exactly one .bak file into the data folder.
		File[] baks = tmp.getRoot().listFiles((d, n) -> n.endsWith(".bak"));
		assertEquals(1, baks.length);
		List<String> lines = Files.readAllLines(baks[0].toPath(), StandardCharsets.UTF_8);
		// The file is a header line followed by one encrypted SQL line per record.
		assertEquals("[EASYMONEY_BACKUP]", lines.get(0));
		StringBuilder v1 = new StringBuilder();
		// Each data line, decrypted with CEncrypt, must be an INSERT. Re-encrypting it with
		// SimpleCrypto and joining with CRLF, without a header, builds old.bak so the V1 restore
		// path is exercised.
		for (String line : lines.subList(1, lines.size())) {
			String sql = CEncrypt.decrypt(line);
			assertTrue(sql, sql.startsWith("INSERT INTO "));
			v1.append(SimpleCrypto.encrypt("EasyMoney", sql)).append("\r\n");
		}
		assertTrue(lines.size() > 1 + TABLES.length);
		File v1File = new File(tmp.getRoot(), "old.bak");
		try (FileWriter w = new FileWriter(v1File)) {
			w.write(v1.toString());
		}

		// The V2 and V1 files run the same steps. The database is changed first so the dump
		// differs, which proves the restore really rewrites it.
		for (String file : new String[] { baks[0].getName(), v1File.getName() }) {
			db.createAccount("Later", "", 0, 0, "USD", "", "No");
			db.mDb.execSQL("DELETE FROM tran");
			db.mDb.execSQL("UPDATE category SET name = 'Changed' WHERE _id = " + food);
			assertNotEquals(before, dump());

			tools(1); // Restore database from backup file
			choose(file);
			AppDriver.click(AppDriver.latestAlert(), DialogInterface.BUTTON_POSITIVE);
			awaitTitle(R.string.import_successful);
			// Exactly one budget row has a NULL currency after each restore; the file name labels
			// any failure.
			assertEquals(file, 1, number("SELECT COUNT(*) FROM budget WHERE currency IS NULL"));
			assertEquals(file, before, dump());
		}

		// Repeating the last INSERT makes the restore fail with unknown_error. The dump still
		// equal to before shows that the failed restore left the data as it was.
		write("clash.bak", String.join("\r\n", lines) + "\r\n" + lines.get(lines.size() - 1) + "\r\n");
		tools(1);
		choose("clash.bak");
		AppDriver.click(AppDriver.latestAlert(), DialogInterface.BUTTON_POSITIVE);
		awaitTitle(R.string.unknown_error);
		assertEquals(list.getString(R.string.unknown_error_detailed_message), message());
		assertEquals(before, dump());

		// Purge removes only .bak files; the qif_output folder still being there is checked below.
		tools(2); // Purge all backup files
		AppDriver.click(AppDriver.latestAlert(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, tmp.getRoot().listFiles((d, n) -> n.endsWith(".bak")).length);
		assertTrue(new File(tmp.getRoot(), "qif_output").isDirectory()); // only backup files go
	}

	@Test
	public void autoBackupSettingsSavedInUserSettings() {
		tools(7); // Auto backup settings
		// tools(7) starts BackupSettingsEdit.
		ActivityController<BackupSettingsEdit> screen = AppDriver.open(list, BackupSettingsEdit.class);
		BackupSettingsEdit edit = screen.get();
		((Spinner) edit.findViewById(R.id.enable_disable)).setSelection(0);
		click(edit, R.id.backup_time);
		pickTime(22, 5);
		((Spinner) edit.findViewById(R.id.auto_delete_backup_enable_disable)).setSelection(0);
		EditText days = (EditText) edit.findViewById(R.id.auto_delete_backup_days);
		// A non-numeric entry brings up the negative-number dialog once idle runs, and the field
		// falls back to 30.
		days.setText("1x");
		idle();
		assertEquals(edit.getString(R.string.negative_number_error_message), message());
		assertEquals("30", days.getText().toString());
		days.setText("14");
		edit.findViewById(R.id.save).performClick();
		AppDriver.back(listScreen, screen);

		// Column order is enabled, time, delete enabled, days; pickTime(22, 5) is stored as 22:05.
		assertEquals("Yes,22:05,Yes,14;", rows("SELECT autobackup_enabled, autobackup_time, auto_delete_backup_enabled,"
				+ " auto_delete_backup_days FROM user_settings"));
	}

	@Test
	public void csvExportWritesChosenDelimiterDecimalsAndHeader() throws Exception {
		// Two transactions on one date, the second one millisecond later. The second title holds
		// quotes so the export must double them inside a quoted field.
		long date = new Calendar.Builder().setDate(2024, Calendar.MARCH, 5).build().getTimeInMillis();
		db.createTran(cash, "Grocer's", -12.5, "weekly", db.getCategoryIdByName("Food"), date,
				"Cleared", 0, 0, 0, "", 0);
		db.createTran(cash, "Say \"hi\"", 1000, "", db.getCategoryIdByName("Income"), date + 1,
				"Uncleared", 0, 0, 0, "", 0);

		tools(5); // Export CSV
		AlertDialog dialog = AppDriver.latestAlert();
		selectAndCheck(dialog.findViewById(R.id.account), "Cash");
		((Spinner) dialog.findViewById(R.id.decimal_separator)).setSelection(1); // comma
		((Spinner) dialog.findViewById(R.id.field_delimiter)).setSelection(1); // semicolon
		((Spinner) dialog.findViewById(R.id.first_line_format)).setSelection(0); // column names
		AppDriver.click(dialog, DialogInterface.BUTTON_POSITIVE);

		assertEquals(list.getString(R.string.export_successsful), title(AppDriver.latestAlert()));
		// The file is named from the account and its currency. Data lines end with a trailing
		// delimiter but the header does not, and -12.5 is written as -12,50.
		List<String> lines = Files.readAllLines(new File(tmp.getRoot(), "csv_output/cash_usd.csv").toPath());
		assertEquals(Arrays.asList("Payee/Item;Category;Amount;Status;Date;Remarks",
				"\"Grocer's\";\"Food\";-12,50;\"Cleared\";\"5 Mar 2024\";\"weekly\";",
				"\"Say \"\"hi\"\"\";\"Income\";1000,00;\"Uncleared\";\"5 Mar 2024\";\"\";"), lines);
	}

	@Test
	public void csvImportAddsRowsAndCategoriesAndReportsCount() throws Exception {
		// The first data line quotes a field holding a comma, and its category has a colon that
		// the import creates as its own category. The second line is unquoted with five fields, so
		// its remarks come out empty.
		write("csv_input/bank.csv", "Payee,Category,Amount,Status,Date,Remarks\r\n"
				+ "\"Smith, J\",\"Travel:Fares\",-2.40,\"Cleared\",\"5 Mar 2024\",\"to work\"\r\n"
				+ "Salary,Income,1500,Uncleared,6 Mar 2024\r\n");

		tools(3); // Import CSV
		AlertDialog dialog = AppDriver.latestAlert();
		selectAndCheck(dialog.findViewById(R.id.account), "Bank account");
		AppDriver.click(dialog, DialogInterface.BUTTON_POSITIVE);

		awaitTitle(R.string.csv_import_successful);
		// The success message gives the imported row count, then the account name.
		assertEquals("2 " + list.getString(R.string.csv_import_successful_message) + " Bank account",
				message());
		long fares = db.getCategoryIdByName("Travel:Fares");
		// One line per tran row of the account, in id order: title, amount, status, remarks,
		// category id.
		assertEquals("Smith, J|-2.4|Cleared|to work|" + fares + "\nSalary|1500|Uncleared||"
				+ db.getCategoryIdByName("Income") + "\n", transactions(db.getAccountIdByName("Bank account")));
	}

	@Test
	public void csvImportReportsTheLineOfABadStatusOrAmount() throws Exception {
		String[][] cases = { { "status.csv", "A,Food,1.5,Cleared,5 Mar 2024,\r\nB,Food,2,Paid,5 Mar 2024,\r\n",
				"Error reading status field While parsing line 2" },
				{ "amount.csv", "A,Food,1.5,Cleared,5 Mar 2024,\r\nB,Food,1..0,Void,5 Mar 2024,\r\n",
						"Error reading amount field While parsing line 2" } };
		for (String[] c : cases) {
			write("csv_input/" + c[0], c[1]);
			tools(3);
			AlertDialog dialog = AppDriver.latestAlert();
			selectAndCheck(dialog.findViewById(R.id.file), c[0]);
			((Spinner) dialog.findViewById(R.id.first_line_format)).setSelection(1); // data on line 1
			AppDriver.click(dialog, DialogInterface.BUTTON_POSITIVE);
			awaitTitle(R.string.csv_import_error);
			assertEquals(c[2], message());
			// Cash gets no rows, not even from the valid first line.
			assertEquals("", transactions(cash));
		}
	}

	@Test
	public void qifExportWritesTransactionsSplitsAndTransfers() throws Exception {
		// Everything is dated in the current month so it falls in the export's range.
		long day = Common.getCurrentMonthStart(); // the export range is this month
		long bank = db.getAccountIdByName("Bank account");
		db.createTran(cash, "Grocer's", -12.5, "weekly", db.getCategoryIdByName("Food"), day, "Cleared", 0, 0, 0, "", 0);
		db.createTransferTran(cash, bank, "", 40, "", 0, day, "Reconciled", 0, 0, 0, "");
		// Two rows made without the usual transaction step, then both given split's id as
		// split_id. The export writes one Market entry with a -50.00 total and S, $ and E lines
		// for each part.
		long split = db.createTranWithoutTran(cash, "Market", -30, "fruit", db.getCategoryIdByName("Food"), day,
				"Uncleared", 0, 0, 0, "", 0);
		long part = db.createTranWithoutTran(cash, "Market", -20, "soap", db.getCategoryIdByName("Household"), day,
				"Uncleared", 0, 0, 0, "", 0);
		db.mDb.execSQL("UPDATE tran SET split_id = " + split + " WHERE _id IN (" + split + "," + part + ")");
		// Noon on the range's last day shows that the end day is included.
		long lastDay = Common.getStartOfDay(Common.getCurrentMonthEnd()) + 12 * 3600000L; // noon, the range's end day
		db.createTran(cash, "Rent", -70, "", db.getCategoryIdByName("Household"), lastDay, "Uncleared", 0, 0, 0, "", 0);

		tools(6); // Export QIF
		AlertDialog dialog = AppDriver.latestAlert();
		selectAndCheck(dialog.findViewById(R.id.account), "Cash");
		selectAndCheck(dialog.findViewById(R.id.date_format), "yyyy-MM-dd");
		AppDriver.click(dialog, DialogInterface.BUTTON_POSITIVE);

		assertEquals(list.getString(R.string.export_successsful), title(AppDriver.latestAlert()));
		File[] files = new File(tmp.getRoot(), "qif_output").listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().startsWith("Cash_"));
		// Expected QIF: C* for Cleared and CR for Reconciled, the transfer's category as
		// L[account], and ^ closing each entry.
		String d = "D" + new SimpleDateFormat("yyyy-MM-dd").format(day);
		assertEquals(Arrays.asList("!Type:Cash",
				d, "T-12.50", "Mweekly", "C*", "PGrocer's", "LFood", "^",
				d, "T-40.00", "CR", "PTransfer to Bank account", "L[Bank account]", "^",
				d, "T-50.00", "PMarket", "LFood", "SFood", "$-30.00", "Efruit", "SHousehold", "$-20.00", "Esoap", "^",
				"D" + new SimpleDateFormat("yyyy-MM-dd").format(lastDay), "T-70.00", "PRent", "LHousehold", "^"),
				Files.readAllLines(files[0].toPath()));
	}

	@Test
	public void qifImportAddsTransactionsInTheChosenRange() throws Exception {
		// Dates for last month, this month and three months back, formatted MM/dd/yyyy.
		Calendar month = Calendar.getInstance();
		month.setTimeInMillis(Common.getCurrentMonthStart());
		Calendar lastMonth = (Calendar) month.clone();
		lastMonth.add(Calendar.MONTH, -1);
		Calendar old = (Calendar) month.clone();
		old.add(Calendar.MONTH, -3);
		SimpleDateFormat f = new SimpleDateFormat("MM/dd/yyyy");
		// Entries: last month with CX, a two-part split this month, a transfer in from Savings
		// marked C*, and one dated three months back.
		write("qif_input/bank.qif", "!Type:Bank\n"
				+ "D" + f.format(lastMonth.getTime()) + "\nT-8.25\nPBakery\nLFood:Bread\nCX\n^\n"
				+ "D" + f.format(month.getTime()) + "\nT-60.00\nPMarket\nLFood\nSFood\n$-45.00\nEfruit\nSHousehold\n$-15.00\n^\n"
				+ "D" + f.format(month.getTime()) + "\nT100.00\nPTransfer from Savings\nL[Savings]\nC*\n^\n"
				+ "D" + f.format(old.getTime()) + "\nT-5.00\nPOld\nLFood\n^\n");

		tools(6); // Export QIF, then Cancel
		AppDriver.click(AppDriver.latestAlert(), DialogInterface.BUTTON_NEUTRAL);
		tools(4); // Import QIF
		// Import first asks for the target account, given by its position in getAccountNameList.
		chooseAt(Arrays.asList(db.getAccountNameList()).indexOf("Cash"));
		AlertDialog dialog = AppDriver.latestAlert();
		selectAndCheck(dialog.findViewById(R.id.file), "bank.qif");
		selectAndCheck(dialog.findViewById(R.id.date_format), "MM/dd/yyyy");
		// The range start is moved to day 1 of last month, so Bakery is imported and Old, three
		// months back, is not; the message reports 3.
		dialog.findViewById(R.id.start_date).performClick(); // start the range a month earlier
		idle();
		pickDate(lastMonth.get(Calendar.YEAR), lastMonth.get(Calendar.MONTH), 1);
		AppDriver.click(dialog, DialogInterface.BUTTON_POSITIVE);

		awaitTitle(R.string.qif_import_successful);
		assertEquals("3 " + list.getString(R.string.qif_import_successful_message) + " Cash",
				message());
		long savings = db.getAccountIdByName("Savings");
		long split = number("SELECT MIN(_id) FROM tran WHERE title = 'Market'");
		// CX becomes Reconciled, C* Cleared and no C line Uncleared. Food:Bread is created as a
		// category, only the two split parts appear, and the transfer gets the Transfer Inward
		// category.
		assertEquals("Bakery|-8.25|Reconciled||" + db.getCategoryIdByName("Food:Bread") + "\n"
				+ "Market|-45|Uncleared|fruit|" + db.getCategoryIdByName("Food") + "\n"
				+ "Market|-15|Uncleared||" + db.getCategoryIdByName("Household") + "\n"
				+ "Transfer from Savings|100|Cleared||" + db.getCategoryIdByName("Transfer Inward") + "\n", transactions(cash));
		// The two Market parts share the lowest Market id as split_id, and one row links to the
		// Savings account the import created, giving 3.
		assertEquals(3, number("SELECT COUNT(*) FROM tran WHERE split_id = " + split
				+ " OR transfer_account_id = " + savings));
	}

	private void tools(int item) {
		// Position 11 in the options menu is Database tools; item picks the tool by its index in
		// the list that follows, as noted at each call.
		menuItem(list, 11); // Database tools
		chooseAt(item);
	}

	private void write(String name, String text) throws Exception {
		// Creates any subfolder such as csv_input, then writes the text as UTF-8.
		File file = new File(tmp.getRoot(), name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private String transactions(long account) {
		StringBuilder out = new StringBuilder();
		// A NULL column would appear as the text null, since StringBuilder.append prints a null
		// String that way.
		Cursor c = db.mDb.rawQuery("SELECT title, amount, status, remarks, category_id FROM tran WHERE account_id = "
				+ account + " ORDER BY _id", null);
		while (c.moveToNext()) {
			out.append(c.getString(0)).append('|').append(c.getString(1)).append('|').append(c.getString(2))
					.append('|').append(c.getString(3)).append('|').append(c.getString(4)).append('\n');
		}
		c.close();
		return out.toString();
	}

	/** Waits for the background thread to post its result dialog to the main looper. */
	private static void awaitTitle(int title) throws InterruptedException {
		// Polls for up to 20 seconds: each pass runs the main looper, checks the latest alert's
		// title, fails once the deadline passes and otherwise sleeps 10 ms.
		String want = RuntimeEnvironment.getApplication().getString(title);
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			if (d != null && want.equals(title(d))) return;
			assertTrue("no dialog: " + want, System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	private String dump() {
		StringBuilder out = new StringBuilder();
		for (String table : TABLES) {
			// Every row of each table, in id order, as table|column=value.
			Cursor c = db.mDb.rawQuery("SELECT * FROM " + table + " ORDER BY _id", null);
			while (c.moveToNext()) {
				out.append(table);
				for (int i = 0; i < c.getColumnCount(); i++) {
					// NULL is written to the backup as the value the app reads for it: 0 or ''.
					String v = c.getString(i);
					// "0" and NULL both print as empty, so a value restored as NULL, 0 or ''
					// compares equal.
					out.append('|').append(c.getColumnName(i)).append('=').append("0".equals(v) ? "" : v == null ? "" : v);
				}
				out.append('\n');
			}
			c.close();
		}
		return out.toString();
	}
}
