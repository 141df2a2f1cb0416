/*
 * Robolectric tests that drive the category, payee and project managers from the account list and
 * check the results with SQL through AppDriver.rows and number. Each test opens a manager from the
 * AccountList options menu and adds entries through its edit screen. It checks the dialogs that
 * refuse blank or repeated names, edits an entry by tapping its row, and deletes from a row's
 * context menu confirmed with the positive button. A DbAdapter opened before each test supplies
 * ids looked up by name and direct SQL. Steps inside a test depend on each other, since later
 * lookups use rows and ids created earlier.
 */
package com.obbemex.easymoney;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;

import static com.obbemex.easymoney.AppDriver.chooseAt;
import static com.obbemex.easymoney.AppDriver.click;
import static com.obbemex.easymoney.AppDriver.idle;
import static com.obbemex.easymoney.AppDriver.menu;
import static com.obbemex.easymoney.AppDriver.message;
import static com.obbemex.easymoney.AppDriver.number;
import static com.obbemex.easymoney.AppDriver.rows;
import static com.obbemex.easymoney.AppDriver.selectAndCheck;
import static com.obbemex.easymoney.AppDriver.str;
import static com.obbemex.easymoney.AppDriver.text;
import static com.obbemex.easymoney.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

/** Categories, payees and projects, driven from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class CategoryPayeeProjectTest {

	/**
	 * Controller for the AccountList screen that firstRun starts; every test opens its manager
	 * screen from this activity's menu.
	 */
	private ActivityController<AccountList> accounts;
	/**
	 * Opened in start and closed in stop; used for id lookups by name and, through mDb, for raw
	 * SQL that bypasses the screens.
	 */
	private DbAdapter db;

	@Before
	public void start() {
		// The adapter below opens on the same application context, so it reads the database the
		// running app writes.
		accounts = AppDriver.firstRun();
		db = new DbAdapter(RuntimeEnvironment.getApplication()).open();
	}

	@After
	public void stop() {
		// Releases the adapter opened in start, so each test opens and closes its own.
		db.close();
	}

	/** Long-presses a list row and picks the context menu item with this title. */
	private static void contextMenu(Activity activity, ListView list, int position, String title) {
		// Collects the items the activity adds while it builds its context menu; the proxy below
		// forwards to it.
		final RoboMenu items = new RoboMenu(activity);
		// ContextMenu is an interface, so a dynamic proxy stands in for it. Calls declared on
		// Menu, such as add, go to items, while ContextMenu-only calls such as header setters do
		// nothing and return null.
		ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(),
				new Class<?>[] { ContextMenu.class },
				(proxy, method, args) -> method.getDeclaringClass() == Menu.class ? method.invoke(items, args) : null);
		// Carries the row view, position and adapter id, as a real long press does, so the
		// activity can tell which record the chosen item acts on.
		final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(
				list.getChildAt(position), position, list.getAdapter().getItemId(position));
		activity.onCreateContextMenu(menu, list, info);
		// Items are found by title, so the tests do not depend on item ids or order; the assertion
		// names the missing title.
		MenuItem item = items.findMenuItem(title);
		assertNotNull("no context menu item " + title, item);
		// A bare RoboMenuItem returns no menu info, so getMenuInfo is overridden to hand back the
		// same info the menu was built with.
		activity.onContextItemSelected(new RoboMenuItem(item.getItemId()) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
		// Runs queued main-looper work, so a confirm dialog or a refreshed list exists before the
		// caller goes on.
		idle();
	}

	/** Position of the list row whose "name" column holds this text, -1 if none. */
	private static int row(ListView list, String name) {
		// Linear scan in which each adapter item is a Cursor on that row and the first match wins;
		// getColumnIndexOrThrow fails if the cursor has no name column.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Cursor c = (Cursor) list.getAdapter().getItem(i);
			if (name.equals(c.getString(c.getColumnIndexOrThrow("name"))))
				return i;
		}
		// The -1 lets callers assert that a row is gone after a delete.
		return -1;
	}

	/**
	 * Builds the row's view from the adapter and clicks it with the adapter's item id, which is
	 * what the list's click listener receives; idle lets the started edit screen be picked up.
	 */
	private static void clickRow(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position,
				list.getAdapter().getItemId(position));
		idle();
	}

	/** Clicks Save and expects the dialog with this message instead of closing. */
	private static void saveRefused(Activity edit, String expected) {
		// message() reads the latest dialog, which should be the refusal. The positive button
		// dismisses it, and isFinishing being false shows the edit screen stayed open for another
		// try.
		click(edit, R.id.save);
		assertEquals(expected, message());
		AppDriver.click(AppDriver.latestAlert(), DialogInterface.BUTTON_POSITIVE);
		assertFalse(edit.isFinishing());
	}

	@Test
	public void categoriesAreCreatedEditedAndDeleted() {
		menu(accounts.get(), str(R.string.manage_categories));
		ActivityController<CategoryList> list = AppDriver.open(accounts.get(), CategoryList.class);

		// New category: empty and repeated names are refused, then a child of Food with a picked colour
		click(list.get(), R.id.add);
		ActivityController<CategoryEdit> edit = AppDriver.open(list.get(), CategoryEdit.class);
		// The first save has an empty name; the next uses the seeded Food name to trigger the
		// duplicate check.
		saveRefused(edit.get(), str(R.string.category_name) + " cannot be blank");
		type(edit.get(), R.id.name, str(R.string.food));
		saveRefused(edit.get(), str(R.string.category_name) + " already exists");
		type(edit.get(), R.id.name, "Hobbies");
		type(edit.get(), R.id.description, "Free time");
		selectAndCheck(edit.get().findViewById(R.id.type), str(R.string.income));
		selectAndCheck(edit.get().findViewById(R.id.parent), str(R.string.food));
		click(edit.get(), R.id.color);
		// The colour picker's swatch is found by a view tag equal to the colour int. The same int
		// is then checked in the table: Color.parseColor("#339933") is 0xFF339933, so
		// Integer.toHexString gives "ff339933".
		int green = Color.parseColor("#339933");
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag(green).performClick();
		idle();
		click(edit.get(), R.id.save);
		AppDriver.back(list, edit);
		long foodId = db.getCategoryIdByName(str(R.string.food));
		// rows() ends each result row with ';', and the SQL joins the fields with '|', so one
		// matching category gives exactly one such line.
		assertEquals("Free time|Income|" + Integer.toHexString(green) + "|" + foodId + ";",
				rows("SELECT description || '|' || type || '|' || color || '|' || parent_id FROM category WHERE name = 'Hobbies'"));

		// Edit: lifted to the top level and renamed, from a tap on its row
		ListView rows = list.get().getListView();
		// A tap on the row reopens the edit screen with the saved values; the name field confirms
		// which category was loaded.
		clickRow(rows, row(rows, "Hobbies"));
		edit = AppDriver.open(list.get(), CategoryEdit.class);
		assertEquals("Hobbies", text(edit.get(), R.id.name));
		// The empty parent entry means top level, stored as parent_id 0 as asserted below.
		selectAndCheck(edit.get().findViewById(R.id.parent), "");
		type(edit.get(), R.id.name, "Leisure");
		click(edit.get(), R.id.save);
		AppDriver.back(list, edit);
		long leisureId = db.getCategoryIdByName("Leisure");
		assertEquals("0;", rows("SELECT parent_id FROM category WHERE _id = ?", leisureId));
		// The list view is read again after returning, since its contents may have been rebuilt.
		rows = list.get().getListView();
		assertNotEquals(-1, row(rows, "Leisure"));

		// A child of Leisure and a transaction in Leisure
		click(list.get(), R.id.add);
		edit = AppDriver.open(list.get(), CategoryEdit.class);
		type(edit.get(), R.id.name, "Stamps");
		selectAndCheck(edit.get().findViewById(R.id.parent), "Leisure");
		click(edit.get(), R.id.save);
		AppDriver.back(list, edit);
		// Inserted directly into tran so that deleting Leisure has a transaction to move.
		db.mDb.execSQL("INSERT INTO tran (account_id, title, amount, tran_date, remarks, category_id, status) "
				+ "VALUES (1, 'Kite', -20, 0, '', ?, 'Uncleared')", new Object[] { leisureId });

		// Delete Leisure: its transaction goes to Others, Stamps to the top level
		rows = list.get().getListView();
		// Confirms the delete; the checks then show the category gone, the transaction moved to
		// Others' id, the child Stamps at parent 0 and the row gone from the list.
		contextMenu(list.get(), rows, row(rows, "Leisure"), str(R.string.delete_category));
		AppDriver.click(AppDriver.latestAlert(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("", rows("SELECT _id FROM category WHERE _id = ?", leisureId));
		assertEquals(db.getCategoryIdByName(str(R.string.others)) + ";",
				rows("SELECT category_id FROM tran WHERE title = 'Kite'"));
		assertEquals("0;", rows("SELECT parent_id FROM category WHERE name = 'Stamps'"));
		assertEquals(-1, row(list.get().getListView(), "Leisure"));
	}

	@Test
	public void payeesAreCreatedEditedAndDeleted() {
		menu(accounts.get(), str(R.string.manage_payees));
		ActivityController<PayeeList> list = AppDriver.open(accounts.get(), PayeeList.class);
		// Payee count before any change; one add and one delete should bring the list back to it.
		int seeded = list.get().getListView().getAdapter().getCount();

		click(list.get(), R.id.add);
		ActivityController<PayeeEdit> edit = AppDriver.open(list.get(), PayeeEdit.class);
		saveRefused(edit.get(), str(R.string.payee) + " cannot be blank");
		// The train string is a seeded payee name, so this save hits the duplicate check.
		type(edit.get(), R.id.payee, str(R.string.train));
		saveRefused(edit.get(), str(R.string.payee) + " already exists");
		type(edit.get(), R.id.payee, "Bakery");
		type(edit.get(), R.id.amount, "12.50");
		selectAndCheck(edit.get().findViewById(R.id.category), str(R.string.food));
		click(edit.get(), R.id.save);
		AppDriver.back(list, edit);
		long foodId = db.getCategoryIdByName(str(R.string.food));
		// Payees are rows of category_tag; 12.50 is stored as a real, so SQL text concatenation
		// shows 12.5.
		assertEquals(foodId + "|12.5;", rows("SELECT category_id || '|' || amount FROM category_tag WHERE name = 'Bakery'"));

		ListView rows = list.get().getListView();
		int pos = row(rows, "Bakery");
		assertNotEquals(-1, pos);
		// The row's remarks view shows the payee's category name.
		View view = rows.getAdapter().getView(pos, null, rows);
		assertEquals(str(R.string.food), text(view, R.id.remarks));

		// Edit from a tap on its row: the screen shows what was saved
		clickRow(rows, pos);
		edit = AppDriver.open(list.get(), PayeeEdit.class);
		assertEquals("Bakery", text(edit.get(), R.id.payee));
		// The edit screen shows the amount with two decimals, though the table holds 12.5; the
		// later 8 reads back as 8.
		assertEquals("12.50", text(edit.get(), R.id.amount));
		assertEquals(str(R.string.food), ((Spinner) edit.get().findViewById(R.id.category)).getSelectedItem().toString());
		type(edit.get(), R.id.payee, "Baker");
		type(edit.get(), R.id.amount, "8");
		click(edit.get(), R.id.save);
		AppDriver.back(list, edit);
		assertEquals(foodId + "|8;", rows("SELECT category_id || '|' || amount FROM category_tag WHERE name = 'Baker'"));

		// Single delete removes that payee only
		rows = list.get().getListView();
		// The payee list uses the same delete_category title as the category list.
		contextMenu(list.get(), rows, row(rows, "Baker"), str(R.string.delete_category));
		AppDriver.click(AppDriver.latestAlert(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("", rows("SELECT _id FROM category_tag WHERE name = 'Baker'"));
		assertEquals(seeded, list.get().getListView().getAdapter().getCount());
		// Deleting a payee leaves its category in place.
		assertEquals(foodId + ";", rows("SELECT _id FROM category WHERE _id = ?", foodId));

		// Payees have no system entries: the one whose id is Others' category id is edited and deleted
		long othersId = db.getCategoryIdByName(str(R.string.others));
		int same = 0;
		while (rows.getAdapter().getItemId(same) != othersId)
			same++;
		contextMenu(list.get(), rows, same, str(R.string.view_edit_category));
		// Only checks that PayeeEdit opens from the context menu; the screen is not used further.
		AppDriver.next(list.get(), PayeeEdit.class);
		contextMenu(list.get(), rows, same, str(R.string.delete_category));
		AppDriver.click(AppDriver.latestAlert(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, number("SELECT COUNT(*) FROM category_tag WHERE _id = ?", othersId));
		// Tracks the expected payee count after this delete for the bulk actions below.
		seeded--;

		// Select all counts every payee; unselect all, tick two, delete those two
		multiAction(list.get(), 1);
		multiAction(list.get(), 0);
		assertEquals("Delete the " + seeded + " selected payees?", message());
		AppDriver.click(AppDriver.latestAlert(), DialogInterface.BUTTON_NEGATIVE);
		multiAction(list.get(), 2);
		rows = list.get().getListView();
		// Names are read through the ids of the first two rows before deleting, so their absence
		// can be checked afterwards; replace drops the row terminator.
		String first = rows("SELECT name FROM category_tag WHERE _id = ?", rows.getAdapter().getItemId(0))
				.replace(";", "");
		String second = rows("SELECT name FROM category_tag WHERE _id = ?", rows.getAdapter().getItemId(1))
				.replace(";", "");
		((CheckBox) rows.getChildAt(0).findViewById(R.id.checkbox)).performClick();
		((CheckBox) rows.getChildAt(1).findViewById(R.id.checkbox)).performClick();
		multiAction(list.get(), 0);
		assertEquals("Delete the 2 selected payees?", message());
		AppDriver.click(AppDriver.latestAlert(), DialogInterface.BUTTON_POSITIVE);
		// The table count and the adapter count both drop by the two ticked payees.
		assertEquals(seeded - 2, number("SELECT COUNT(*) FROM category_tag"));
		assertEquals(0, number("SELECT COUNT(*) FROM category_tag WHERE name IN (?, ?)", first, second));
		assertEquals(seeded - 2, list.get().getListView().getAdapter().getCount());
	}

	@Test
	public void projectsAreCreatedEditedAndDeleted() {
		menu(accounts.get(), str(R.string.manage_projects));
		ActivityController<ProjectList> list = AppDriver.open(accounts.get(), ProjectList.class);

		// Both projects go through the same add, type, save and back path.
		for (String name : new String[] { "Kitchen", "Garden" }) {
			click(list.get(), R.id.add);
			ActivityController<ProjectEdit> edit = AppDriver.open(list.get(), ProjectEdit.class);
			type(edit.get(), R.id.name, name);
			type(edit.get(), R.id.description, name + " works");
			click(edit.get(), R.id.save);
			AppDriver.back(list, edit);
		}
		assertEquals("Kitchen works;", rows("SELECT description FROM project WHERE name = 'Kitchen'"));

		// Edit Garden from its row: the name must stay unique
		ListView rows = list.get().getListView();
		clickRow(rows, row(rows, "Garden"));
		ActivityController<ProjectEdit> edit = AppDriver.open(list.get(), ProjectEdit.class);
		assertEquals("Garden works", text(edit.get(), R.id.description));
		// Renaming Garden to the existing Kitchen is refused; Yard is then accepted and keeps
		// Garden's description.
		type(edit.get(), R.id.name, "Kitchen");
		saveRefused(edit.get(), str(R.string.project_name) + " already exists");
		type(edit.get(), R.id.name, "Yard");
		click(edit.get(), R.id.save);
		AppDriver.back(list, edit);
		assertEquals("Garden works;", rows("SELECT description FROM project WHERE name = 'Yard'"));

		rows = list.get().getListView();
		// The project list's context item is titled plainly delete; group_concat over all names
		// shows only Yard remains.
		contextMenu(list.get(), rows, row(rows, "Kitchen"), str(R.string.delete));
		AppDriver.click(AppDriver.latestAlert(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("Yard;", rows("SELECT group_concat(name) FROM project"));
		assertEquals(-1, row(list.get().getListView(), "Kitchen"));
	}

	/** Select action > the action at this position of the list. */
	private static void multiAction(Activity list, int position) {
		// Opens the list's action control, then chooses the entry at this position.
		click(list, R.id.action);
		chooseAt(position);
	}
}
