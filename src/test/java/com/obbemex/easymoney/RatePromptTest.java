package com.obbemex.easymoney;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.obbemex.easymoney.AppDriver.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RatePromptTest {

	@Rule
	public TemporaryFolder data = new AppDriver.DataFolder();

	/** Brings AccountList back to the front n times; true if the rate prompt is showing then. */
	private static boolean resume(ActivityController<AccountList> list, int n) {
		for (int i = 0; i < n; i++) {
			list.pause().resume();
			idle();
		}
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d.isShowing() && "Rate Easy Money".equals(shadowOf(d).getTitle().toString());
	}

	/** AppRater reads the wall clock, which Robolectric does not move: the first launch is moved back instead. */
	private static void daysPass(Context context, int days) {
		SharedPreferences prefs = context.getSharedPreferences(AppRater.PREFS_NAME, Context.MODE_PRIVATE);
		long first = prefs.getLong(AppRater.PREFS_DATE_FIRST_LAUNCH, 0);
		prefs.edit().putLong(AppRater.PREFS_DATE_FIRST_LAUNCH, first - days * 24L * 60 * 60 * 1000).commit();
	}

	@Test
	public void ratePromptComesAfterLaunchesAndDaysAndRemembersTheChoice() {
		ActivityController<AccountList> listCtrl = AppDriver.firstRun(); // launch 1
		AccountList list = listCtrl.get();
		assertFalse(resume(listCtrl, 6)); // 7 launches within the first day
		daysPass(list, 3);
		assertTrue(resume(listCtrl, 1));

		// Later: launches and days count again from here
		AppDriver.click(AppDriver.latestAlert(), DialogInterface.BUTTON_NEUTRAL);
		daysPass(list, 3);
		assertFalse(resume(listCtrl, 6));
		assertTrue(resume(listCtrl, 1));

		// Rate: opens the store listing and never asks again
		AppDriver.click(AppDriver.latestAlert(), DialogInterface.BUTTON_POSITIVE);
		Intent store = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.obbemex.easymoney", store.getDataString());
		daysPass(list, 30);
		assertFalse(resume(listCtrl, 10));
	}
}
