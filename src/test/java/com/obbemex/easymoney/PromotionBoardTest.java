/*
 * Checks the promotion board that AccountList starts after a first run. The board shows seven
 * pages, each with a title and a picture, and the fourth page's picture is an animation that is
 * already running. The download button is tried twice. When no activity handles the store link, a
 * toast appears and the board closes. When the link can be handled, the button sends a market
 * intent for the app. Ticking the do-not-show box stores a flag in the default shared preferences,
 * and once it is set later starts no longer open the board.
 */
package com.obbemex.easymoney;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbemex.fragments.AnimatedImageFragment;
import com.obbemex.fragments.ImageFragment;
import com.obbemex.promotionboard.PromotionActivity;
import com.obbemex.promotionboard.ShowCaseFragmentAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static com.obbemex.easymoney.AppDriver.click;
import static com.obbemex.easymoney.AppDriver.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PromotionBoardTest {

	/**
	 * Each test gets its own TemporaryFolder from AppDriver.DataFolder.
	 */
	@Rule
	public TemporaryFolder data = new AppDriver.DataFolder();

	/**
	 * The picture an ImageView shows. Picasso decodes off the main thread and hands its results over
	 * after a short delay of the (paused) clock, so the clock is moved on until the picture is there.
	 */
	private static Drawable picture(ImageView view) {
		// At most 100 rounds. Each round waits 50 ms of real time for the background decode, then
		// moves the paused clock 250 ms. That gives about 5 s of real waiting before the test
		// gives up.
		for (int i = 0; i < 100 && view.getDrawable() == null; i++) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// An interruption while waiting fails the test instead of being swallowed.
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		}
		// Still empty after all rounds: the test fails with "no picture".
		assertNotNull("no picture", view.getDrawable());
		return view.getDrawable();
	}

	@Test
	public void boardShowsSevenPagesStoresDoNotShowAndLinksToTheStore() {
		AccountList list = AppDriver.firstRun().get();
		PromotionActivity board = AppDriver.next(list, PromotionActivity.class);
		ViewPager pager = (ViewPager) board.findViewById(R.id.pager);
		ShowCaseFragmentAdapter pages = (ShowCaseFragmentAdapter) pager.getAdapter();
		assertEquals(7, pages.getCount());
		for (int i = 0; i < 7; i++) {
			// Each page is made current and the looper drained, so its fragment's view exists
			// before titles and pictures are read from it.
			pager.setCurrentItem(i);
			idle();
			Fragment page = pages.getItem(i);
			// Only index 3, the "Budgets" page, uses AnimatedImageFragment; every other page is a
			// plain ImageFragment.
			assertEquals(i == 3 ? AnimatedImageFragment.class : ImageFragment.class, page.getClass());
			assertEquals(new String[] { "Accounts", "Transactions", "Bill reminders", "Budgets", "Reports",
					"Photos", "Backup" }[i],
					((TextView) page.getView().findViewById(R.id.title)).getText().toString());
			Drawable image = picture((ImageView) page.getView().findViewById(R.id.image));
			// Only page 3's picture is an AnimationDrawable, and the next assertion checks that it
			// is running.
			assertEquals(i == 3, image instanceof AnimationDrawable);
			if (i == 3) {
				assertTrue(((AnimationDrawable) image).isRunning());
			}
		}

		// Nothing handles the store link: a toast, and the board closes
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		click(board, R.id.download);
		assertEquals("Activity not found", ShadowToast.getTextOfLatestToast());
		assertTrue(board.isFinishing());
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

		// Next start: shown again; the box stores do-not-show, the download image sends the store link
		list = AppDriver.next(AppDriver.startMain(), AccountList.class);
		board = AppDriver.next(list, PromotionActivity.class);
		CheckBox box = (CheckBox) board.findViewById(R.id.donotshow);
		assertFalse(box.isChecked());
		box.performClick();
		// A single tap on the box writes IS_DONT_SHOW = true at once, before the board closes.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(board).getBoolean(PromotionActivity.IS_DONT_SHOW, false));
		board.findViewById(R.id.download).performClick();
		Intent store = shadowOf(board).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The store link is the market details page for the app's own package id.
		assertEquals("market://details?id=com.obbemex.easymoney", store.getDataString());
		assertTrue(board.isFinishing());

		// Not shown again
		list = AppDriver.next(AppDriver.startMain(), AccountList.class);
		// Nothing was started from AccountList, so the stored flag kept the board away.
		assertNull(shadowOf(list).getNextStartedActivity());
	}
}
