package com.obbemex.easymoney;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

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

	/** Presses one of an AlertDialog's buttons (DialogInterface.BUTTON_POSITIVE, ...). */
	public static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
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
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}
}
