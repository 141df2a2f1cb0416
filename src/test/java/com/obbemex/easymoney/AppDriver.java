package com.obbemex.easymoney;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app through its own screens under Robolectric, the way a user would from the launcher.
 */
public final class AppDriver {

	private AppDriver() {
	}

	/** Points the app's data folders (backups, CSV, QIF, photos) at a folder of the test's. */
	public static void useDataFolder(File dir) {
		String root = dir.getAbsolutePath() + "/";
		Archive.DATA_FOLDER_PATH = root;
		Archive.BACKUP_FOLDER_PATH = root;
		Archive.CSV_FOLDER_PATH = root + "csv_output/";
		Archive.CSV_INPUT_FOLDER_PATH = root + "csv_input/";
		QIF.DATA_FOLDER_PATH = root;
		QIF.QIF_EXPORT_PATH = root + "qif_output/";
		QIF.QIF_IMPORT_PATH = root + "qif_input/";
		PhotoMgr.PHOTO_FOLDER_PATH = root + "photos/";
		PhotoMgr.THUMBNAIL_FOLDER_PATH = root + "photos/thumbnails/";
		PhotoMgr.TEMP_PHOTO_PATH = root + "photos/temp.jpg";
	}

	/** A TemporaryFolder rule that also points the app's data folders at itself (useDataFolder) before each test. */
	public static class DataFolder extends TemporaryFolder {
		@Override
		protected void before() throws Throwable {
			super.before();
			useDataFolder(getRoot());
		}
	}

	/** Starts the launcher activity, as the home screen does. */
	public static Main startMain() {
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	/** First run: starts Main, agrees to the licence agreement and opens the AccountList it starts. */
	public static ActivityController<AccountList> firstRun() {
		Main main = startMain();
		click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
		return open(main, AccountList.class);
	}

	/** The dialog shown last, which must be an AlertDialog. */
	public static AlertDialog latestAlert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no dialog shown", dialog);
		return dialog;
	}

	/** The dialog's title as it reads. */
	public static String title(AlertDialog dialog) {
		return String.valueOf(shadowOf(dialog).getTitle());
	}

	/** Presses one of an AlertDialog's buttons (DialogInterface.BUTTON_POSITIVE, ...). */
	public static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	/** Creates and resumes the activity that `from` started last, checking its class. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		return open(from, type).get();
	}

	/** Like next, but hands back the controller, so the test can pause it and return its result. */
	public static <T extends Activity> ActivityController<T> open(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	/**
	 * Goes back from a child screen that has finished to the screen that started it: the parent is
	 * paused, the child pauses (saving what it saves then), the parent gets the child's result and
	 * resumes.
	 */
	public static void back(ActivityController<? extends Activity> parent,
			ActivityController<? extends Activity> child) {
		parent.pause();
		child.pause();
		shadowOf(parent.get()).receiveResult(child.getIntent(), shadowOf(child.get()).getResultCode(),
				shadowOf(child.get()).getResultIntent());
		parent.resume();
		idle();
	}

	/** Runs what is waiting on the main looper, as the device does between the user's actions. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** One of the app's strings, by its resource id. */
	public static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** The rows a query returns from the app's database, columns joined by ',' and each row ended by ';'. */
	public static String rows(String sql, Object... args) {
		String[] params = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			params[i] = String.valueOf(args[i]);
		}
		DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication()).open();
		Cursor c = db.mDb.rawQuery(sql, params);
		StringBuilder out = new StringBuilder();
		while (c.moveToNext()) {
			for (int i = 0; i < c.getColumnCount(); i++) {
				out.append(i == 0 ? "" : ",").append(c.getString(i));
			}
			out.append(';');
		}
		c.close();
		db.close();
		return out.toString();
	}

	/** The one whole number a query returns (one row of one column), such as a COUNT(*). */
	public static long number(String sql, Object... args) {
		return Long.parseLong(rows(sql, args).replaceFirst(";$", ""));
	}

	/** Opens the options menu afresh (onCreateOptionsMenu) and picks the item with this title. */
	public static void menu(Activity activity, String title) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		pickMenuItem(activity, menu, title);
	}

	/** Like menu(Activity, String), with the title given by its string resource id. */
	public static void menu(Activity activity, int titleId) {
		menu(activity, activity.getString(titleId));
	}

	/** Like menu(Activity, int), but from the options menu the activity has built itself, not a fresh one. */
	public static void builtMenu(Activity activity, int titleId) {
		pickMenuItem(activity, shadowOf(activity).getOptionsMenu(), activity.getString(titleId));
	}

	private static void pickMenuItem(Activity activity, Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(title)) {
				activity.onMenuItemSelected(0, menu.getItem(i));
				idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/** Picks an options menu item by its item id alone, without building the menu. */
	public static void menuItem(Activity activity, int itemId) {
		shadowOf(activity).clickMenuItem(itemId);
		idle();
	}

	/** Long-presses a row and picks the item of the context menu dialog that shows, by its text. */
	public static void contextMenu(View row, String item) {
		row.performLongClick();
		idle();
		choose(item);
	}

	/** Picks the item of the list dialog (or context menu) shown last whose text is item. */
	public static void choose(String item) {
		chooseItem(item, false);
	}

	/** Like choose, but picks the first item whose text starts with the given text. */
	public static void chooseStartingWith(String text) {
		chooseItem(text, true);
	}

	private static void chooseItem(String text, boolean prefix) {
		ListAdapter items = latestAlert().getListView().getAdapter();
		List<String> offered = new ArrayList<String>();
		for (int i = 0; i < items.getCount(); i++) {
			String item = items.getItem(i).toString();
			offered.add(item);
			if (prefix ? item.startsWith(text) : item.equals(text)) {
				chooseAt(i);
				return;
			}
		}
		throw new AssertionError(text + " not in " + offered);
	}

	/** Picks the item at this position of the list dialog shown last. */
	public static void chooseAt(int position) {
		shadowOf(latestAlert()).clickOnItem(position);
		idle();
	}

	/** Selects the item of one of the activity's spinners that reads as given. */
	public static void select(Activity activity, int spinnerId, String item) {
		select((Spinner) activity.findViewById(spinnerId), item);
	}

	/** Selects the spinner's item that reads as given, and lets the screen take it in. */
	public static void select(Spinner spinner, String item) {
		for (int i = 0; i < spinner.getCount(); i++) {
			if (spinner.getItemAtPosition(i).toString().equals(item)) {
				spinner.setSelection(i);
				idle();
				return;
			}
		}
		throw new AssertionError(item + " not offered");
	}

	/** Like select, then checks that the screen has kept the item selected. */
	public static void selectAndCheck(Spinner spinner, String item) {
		select(spinner, item);
		assertEquals(item, spinner.getSelectedItem().toString());
	}

	/** Types a text into one of the activity's text fields. */
	public static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
		idle();
	}

	/** The text one of the activity's text views shows. */
	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The text a text view inside the given view shows. */
	public static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Clicks one of the activity's views. */
	public static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/** The message of the AlertDialog shown last. */
	public static String message() {
		return shadowOf(latestAlert()).getMessage().toString();
	}

	/** Sets the date picker dialog shown last to this day (month from 0) and presses its OK button. */
	public static void pickDate(int year, int month, int day) {
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		click(picker, DialogInterface.BUTTON_POSITIVE);
	}

	/** Like pickDate(int, int, int), with the day of a calendar. */
	public static void pickDate(Calendar date) {
		pickDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
	}

	/** Sets the time picker dialog shown last to this time and presses its OK button. */
	public static void pickTime(int hour, int minute) {
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		click(picker, DialogInterface.BUTTON_POSITIVE);
	}
}
