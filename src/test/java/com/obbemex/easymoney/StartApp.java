/*
 * Resolves the package's launcher activity, builds it through its whole startup, and prints the
 * visible texts of whichever shows on top, either the latest showing dialog or the activity
 * window.
 */
package com.obbemex.easymoney;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Starts the app the way a launcher does: the manifest's launcher activity on a fresh install under
 * Robolectric, then prints the title and texts of its first window or dialog. Run by the README's start
 * command; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		android.content.Context context = RuntimeEnvironment.getApplication();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context.getPackageName());
		List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(launcher, 0);
		// Exactly one activity must answer the launcher intent; otherwise choosing found.get(0)
		// would be arbitrary.
		assertEquals(1, found.size());
		String name = found.get(0).activityInfo.name;
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
		// setup() runs create, start, postCreate and resume, so any dialog shown at launch is
		// already up.
		Activity activity = Robolectric.buildActivity(type, launcher).setup().get();

		StringBuilder out = new StringBuilder("Launcher activity: " + name + "\n");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			// A title is read only for AlertDialog through its shadow; other dialogs print null.
			CharSequence title = dialog instanceof AlertDialog
					? org.robolectric.Shadows.shadowOf((AlertDialog) dialog).getTitle() : null;
			out.append("Dialog: ").append(title).append('\n');
			collect(dialog.getWindow().getDecorView(), out);
		} else {
			out.append("Window: ").append(activity.getTitle()).append('\n');
			collect(activity.getWindow().getDecorView(), out);
		}
		System.out.println(out);
	}

	/**
	 * Walks the tree depth first and skips an invisible view together with all of its children;
	 * empty texts are left out.
	 */
	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append("  ").append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
