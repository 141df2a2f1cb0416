/*
 * Counts launches and keeps the first-launch time in the private "apprater" preferences, then
 * shows a three-button rating dialog once both thresholds are met. Each app_launched call reads,
 * increments and commits the counters before testing them, and only then calls showRateDialog. The
 * dialog's handlers touch the same preferences: two set the stop flag through dontShowAgain, the
 * third resets the counters. No state is kept in memory between launches.
 */
package com.obbemex.easymoney;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

/**
 * Asks the user to rate the app once it has been used for a while: after DAYS_UNTIL_PROMPT days
 * from the first launch and LAUNCHES_UNTIL_PROMPT launches. "Rate" and "No, thanks" end the
 * asking for good; "Later" starts the count again.
 */
public class AppRater {
	/**
	 * With these values the prompt first appears on the 7th launch, provided 3 days have also
	 * passed since the first one; both tests must hold.
	 */
	public static final int DAYS_UNTIL_PROMPT = 3;
	public static final int LAUNCHES_UNTIL_PROMPT = 7;

	public static final String PREFS_NAME = "apprater";
	public static final String PREFS_DONT_SHOW_AGAIN = "dontshowagain";
	public static final String PREFS_LAUNCH_COUNT = "launch_count";
	public static final String PREFS_DATE_FIRST_LAUNCH = "date_firstlaunch";

	/**
	 * Called on every launch. Never throws: any failure only skips the prompt.
	 */
	public static void app_launched(Context context) {
		try {
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			// Once the flag is set the method returns before counting, so the stored counters stay
			// frozen from then on.
			if (prefs.getBoolean(PREFS_DONT_SHOW_AGAIN, false)) {
				return;
			}

			SharedPreferences.Editor editor = prefs.edit();

			// A missing key reads as 0, so the very first launch stores 1.
			long launchCount = prefs.getLong(PREFS_LAUNCH_COUNT, 0) + 1;
			editor.putLong(PREFS_LAUNCH_COUNT, launchCount);

			long dateFirstLaunch = prefs.getLong(PREFS_DATE_FIRST_LAUNCH, 0);
			// 0 marks a first-launch time never stored; it is filled with the current time once
			// and kept after that.
			if (dateFirstLaunch == 0) {
				dateFirstLaunch = System.currentTimeMillis();
				editor.putLong(PREFS_DATE_FIRST_LAUNCH, dateFirstLaunch);
			}
			// Committed before the threshold test, so the count is kept even if building the
			// dialog throws.
			editor.commit();

			// 24L keeps the product in long arithmetic: 3 days are 259,200,000 ms. Dismissing the
			// dialog without a button changes nothing, so it shows again on the next launch.
			if (launchCount >= LAUNCHES_UNTIL_PROMPT && System.currentTimeMillis() >= dateFirstLaunch
					+ (DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000)) {
				showRateDialog(context, prefs);
			}
		} catch (Exception e) {
			Log.e("AppRater", "app_launched", e);
		}
	}

	private static void showRateDialog(final Context context, final SharedPreferences prefs) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.rate_app_title));
		builder.setIcon(R.drawable.icon);
		builder.setMessage(context.getString(R.string.rate_app_message));

		builder.setPositiveButton(context.getString(R.string.rate_now), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The flag is set before the store is opened, so prompting stops even when no
				// activity handles the market link.
				dontShowAgain(prefs);
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + context.getPackageName()));
				try {
					context.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(context, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
				}
			}
		});

		// Later: the launch count and first-launch date start again.
		builder.setNeutralButton(context.getString(R.string.remind_me_later), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Count 0 and a fresh start time mean another 7 launches and 3 days must pass
				// before the next prompt.
				prefs.edit().putLong(PREFS_LAUNCH_COUNT, 0)
						.putLong(PREFS_DATE_FIRST_LAUNCH, System.currentTimeMillis()).commit();
			}
		});

		builder.setNegativeButton(context.getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dontShowAgain(prefs);
			}
		});

		builder.create().show();
	}

	private static void dontShowAgain(SharedPreferences prefs) {
		prefs.edit().putBoolean(PREFS_DONT_SHOW_AGAIN, true).commit();
	}
}
