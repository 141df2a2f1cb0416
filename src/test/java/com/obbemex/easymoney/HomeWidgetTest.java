package com.obbemex.easymoney;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static com.obbemex.easymoney.AppDriver.idle;
import static com.obbemex.easymoney.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home-screen widget (WidgetProvider), driven by the broadcasts a launcher sends. */
@RunWith(RobolectricTestRunner.class)
public class HomeWidgetTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

	@Test
	public void widgetShowsAccountsStepsThroughThemAndOpensTheApp() {
		AppDriver.firstRun();
		int id = widgets.createWidget(WidgetProvider.class, R.layout.widget);
		String bank = app.getString(R.string.bank_account);
		long bankId = accountId(bank);
		assertEquals(bank + " (USD)|" + app.getString(R.string.balance) + ": |$0.00", shown(id));

		// "next" goes through the accounts by name and wraps round to the first
		tap(id, R.id.arrow_right);
		assertEquals(app.getString(R.string.cash) + " (USD)", shown(id).split("\\|")[0]);
		tap(id, R.id.arrow_right);
		tap(id, R.id.arrow_right);
		assertEquals(bank + " (USD)", shown(id).split("\\|")[0]);

		tap(id, R.id.account_panel);
		Intent view = startedMain("TranList", bankId);
		Intent tranList = shadowOf(Robolectric.buildActivity(Main.class, view).setup().get()).getNextStartedActivity();
		assertEquals(TranList.class.getName(), tranList.getComponent().getClassName());
		assertEquals(bankId, tranList.getLongExtra(Common.getIntentName("TranList", "account_id"), 0));

		// Add transaction: Main opens TranEdit for the account, and the saved deposit updates the widget
		tap(id, R.id.icon);
		Main main = Robolectric.buildActivity(Main.class, startedMain("TranEdit", bankId)).setup().get();
		TranEdit tran = AppDriver.next(main, TranEdit.class);
		((Spinner) tran.findViewById(R.id.tran_type)).setSelection(0); // Deposit
		((TextView) tran.findViewById(R.id.title)).setText("Salary");
		((TextView) tran.findViewById(R.id.amount)).setText("25");
		tran.findViewById(R.id.save).performClick();
		fireWidgetUpdates();
		assertEquals(bank + " (USD)|" + app.getString(R.string.balance) + ": |$25.00", shown(id));

		// The launcher deletes the widget
		String key = String.format(WidgetProvider.PREFS_ACCOUNT_ID_FIELD_PATTERN, id);
		assertEquals(bankId, prefs().getLong(key, 0));
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.setComponent(new ComponentName(app, WidgetProvider.class))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		idle();
		assertFalse(prefs().contains(key));
	}

	@Test
	public void widgetWithoutAccountsOffersToCreateOne() {
		int id = widgets.createWidget(WidgetProvider.class, R.layout.widget);
		View widget = widgets.getViewFor(id);
		assertEquals(app.getString(R.string.no_account_found) + "||" + app.getString(R.string.tap_here_to_create_an_account),
				shown(id));
		assertEquals(View.GONE, widget.findViewById(R.id.arrow_right).getVisibility());
		assertEquals(View.GONE, widget.findViewById(R.id.info_label).getVisibility());

		// The tap opens the app at AccountEdit, after the licence agreement of a first run
		tap(id, R.id.account_panel);
		Main main = Robolectric.buildActivity(Main.class, startedMain("AccountEdit", 0)).setup().get();
		AppDriver.click(AppDriver.latestAlert(), AlertDialog.BUTTON_POSITIVE);
		AppDriver.next(main, AccountEdit.class);

		// The first run's accounts reach the widget through the app's own update
		fireWidgetUpdates();
		assertEquals(app.getString(R.string.bank_account) + " (USD)", shown(id).split("\\|")[0]);
	}

	/** The widget's three texts as the launcher shows them, joined by '|'. */
	private String shown(int id) {
		View widget = widgets.getViewFor(id);
		return text(widget, R.id.account_name) + "|" + text(widget, R.id.info_label) + "|" + text(widget, R.id.info_value);
	}

	/** Taps a view of the widget, which sends its pending broadcast. */
	private void tap(int id, int viewId) {
		shadowOf(app).clearNextStartedActivities();
		widgets.getViewFor(id).findViewById(viewId).performClick();
		idle();
	}

	/** The activity the widget started: Main, with the redirect and account it names. */
	private Intent startedMain(String redirect, long accountId) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Main.class.getName(), intent.getComponent().getClassName());
		assertEquals(redirect, intent.getStringExtra(Common.getIntentName("Main", "redirect")));
		assertEquals(accountId, intent.getLongExtra(Common.getIntentName("Main", "account_id"), 0));
		return intent;
	}

	/** Runs the widget-update alarms the app has set, as the alarm manager would. */
	private void fireWidgetUpdates() {
		idle();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		boolean fired = false;
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				alarms.fireAlarm(alarm);
				fired = true;
			}
		}
		assertTrue("no widget update scheduled", fired);
		idle();
	}

	private long accountId(String name) {
		DbAdapter db = new DbAdapter(app).open();
		long id = db.getAccountIdByName(name);
		db.close();
		return id;
	}

	private android.content.SharedPreferences prefs() {
		return app.getSharedPreferences(WidgetProvider.PREFS_NAME, Context.MODE_PRIVATE);
	}
}
