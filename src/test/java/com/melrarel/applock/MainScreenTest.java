/*
 * Robolectric tests of MainActivity's five-page pager, the themes page and the banner on the
 * passcode screen. Each test builds fresh activities and drives them with pager moves, clicks and
 * the paused main looper. Results are read from shadows: page fragments and titles, receivers
 * registered with the application, the resource ids behind backgrounds, started services and views
 * added to the window manager. The theme test runs in three stages, so the choice stored by the
 * themes page is what the later passcode screens and the DetectorService overlay read. The banner
 * test writes the install stamp straight into preferences before building each lock screen.
 */
package com.melrarel.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import com.melrarel.appbackup.AppBackupFragment;
import com.melrarel.appbackup.SettingFragments;
import com.melrarel.photo_vault.PhotoVaultFragment;
import com.melrarel.service.DetectorService;
import com.melrarel.util.AppSettings;
import com.melrarel.video_vault.VideoVaultFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

/**
 * The main screen's parts, the themes part and the banner ads.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@After
	public void tearDown() {
		// isThreadRun is a static field, so it outlives the test in the same JVM; clearing it
		// after each test keeps one test's service state out of the next.
		DetectorService.isThreadRun = false;
	}

	/**
	 * Moves the pager to index and returns the adapter's item for that page; idling the main
	 * looper first runs the work queued by the page change, so the page is built before the
	 * adapter is asked for it.
	 */
	private Fragment showPart(MainActivity main, int index) {
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		pager.setCurrentItem(index);
		shadowOf(Looper.getMainLooper()).idle();
		return (Fragment) pager.getAdapter().instantiateItem(pager, index);
	}

	@Test
	public void mainScreenMovesBetweenItsFiveParts() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		assertEquals(5, pager.getAdapter().getCount());
		Class<?>[] parts = { AppBackupFragment.class, PhotoVaultFragment.class, VideoVaultFragment.class,
				BG_SelectorFragment.class, SettingFragments.class };
		int[] titles = { R.string.app_backup, R.string.photo_vault, R.string.video_vault, R.string.themes, R.string.settings };
		// Walks from index 4 down to 0, checking that index i holds parts[i] with the title
		// titles[i]; for example, index 3 must be a BG_SelectorFragment titled with
		// R.string.themes.
		for (int i = parts.length - 1; i >= 0; i--) {
			assertTrue(parts[i].isInstance(showPart(main, i)));
			assertEquals(main.getString(titles[i]), pager.getAdapter().getPageTitle(i));
		}
	}

	/**
	 * Counts the receivers registered on the application whose filter lists action; the result is
	 * 0 when none match.
	 */
	private static long receivers(String action) {
		return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.filter(w -> w.intentFilter.hasAction(action)).count();
	}

	@Test
	public void partsMadeAgainKeepOneReceiverEach() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		// Jumps without smooth scrolling through pages 4, 2, 0, 3 and back to 0, idling 300 ms
		// after each, so pages far from the current one can be dropped and made again; a part that
		// registered again on its return would raise the count past one per part.
		for (int i : new int[] { 4, 2, 0, 3, 0 }) {
			pager.setCurrentItem(i, false);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		}
		// App Backup, Photo Vault, Video Vault and Themes redraw the memory bar.
		assertEquals(4, receivers("MemoryRefreshDownloadList"));
	}

	@Test
	public void leavingBeforeThePartsStartIsSafe() {
		// Moves to the last page and tears the activity down before the main looper has run the
		// page change; the 300 ms idle afterwards runs whatever was left queued against the
		// destroyed activity, and the test passes if nothing throws.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		((ViewPager) main.get().findViewById(R.id.pager)).setCurrentItem(4);
		main.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	/**
	 * Resource id that the view's background drawable was loaded from, read through Robolectric's
	 * drawable shadow.
	 */
	private static int resOf(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	@Test
	public void chosenThemeShowsOnPasscodeScreensAndOverlay() throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View themes = showPart(main, 3).getView();
		for (int id : new int[] { R.id.img1, R.id.img2, R.id.img3, R.id.img4 }) {
			ImageView preview = (ImageView) themes.findViewById(id);
			// The preview may arrive from another thread: each round sleeps 100 ms and then runs
			// what was posted to the main looper, giving up after 50 rounds (about 5 seconds) so
			// that the assertion reports a missing drawable.
			for (int i = 0; i < 50 && preview.getDrawable() == null; i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertNotNull("the theme's preview shows", preview.getDrawable());
		}
		themes.findViewById(R.id.img3).performClick();
		// img3 is the third preview, so its stored index is 2; the passcode screens below expect
		// the matching resources numbered 3, such as bg3 and btn3_1.
		assertEquals(2, AppSettings.getBgIndex(app));
		// Choosing a theme starts DetectorService with ACTION_FULL_START; getNextStartedService
		// takes that intent off the shadow's queue.
		assertEquals(DetectorService.ACTION_FULL_START, shadowOf(app).getNextStartedService().getAction());

		// Both passcode screens are built after the choice, so they read the stored index while
		// creating their views.
		for (Class<? extends android.app.Activity> screen : new Class[] { AskPasswordScr.class, SetPasswordScr.class }) {
			android.app.Activity activity = Robolectric.buildActivity(screen).setup().get();
			assertEquals(R.drawable.bg3, resOf(activity.findViewById(R.id.mainLayout)));
			assertEquals(R.drawable.btn3_1, resOf(activity.findViewById(R.id.numlock_b1)));
			assertEquals(R.drawable.small3_elips, resOf(activity.findViewById(R.id.pwd0)));
		}

		// The overlay stage stores a passcode and marks com.example.locked as locked in the apps
		// preferences before the service starts. It then reports that package as moved to the
		// foreground 1 ms ago in the usage stats shadow and passes it to onActivityStarting.
		AppSettings.setPassword(app, "1234");
		PrefUtils.apply(PrefUtils.appsPrefs(app).edit().putBoolean("com.example.locked", true));
		AppSettings.changeAppStatus(app, false);
		DetectorService service = Robolectric.buildService(DetectorService.class).create().get();
		service.onStartCommand(new Intent(DetectorService.ACTION_FULL_START), 0, 1);
		UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
		shadowOf(usm).addEvent("com.example.locked", System.currentTimeMillis() - 1, UsageEvents.Event.MOVE_TO_FOREGROUND);
		service.onActivityStarting("com.example.locked");
		shadowOf(Looper.getMainLooper()).idle();
		WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
		java.util.List<View> windows = ((ShadowWindowManagerImpl) shadowOf(wm)).getViews();
		// The newest view added to the window manager is taken as the lock overlay.
		View overlay = windows.get(windows.size() - 1);
		assertEquals(R.drawable.bg3, resOf(overlay));
		assertEquals(R.drawable.btn3_ok, resOf(overlay.findViewById(R.id.numlock_OK)));
	}

	/** Moves the install stamp that the first screen wrote into the past. */
	private static void installedAgo(Duration age) {
		// commit writes synchronously, so the lock screen built next reads the new stamp; age is
		// subtracted from the current time, so two days plus a minute puts the stamp 2,881 minutes
		// back.
		RuntimeEnvironment.getApplication().getSharedPreferences("AppSettingsq", Context.MODE_PRIVATE).edit()
				.putLong("InstallTime", System.currentTimeMillis() - age.toMillis()).commit();
	}

	/**
	 * Builds a new lock screen on each call, so the banner decision is made again from the stamp
	 * stored at that moment.
	 */
	private static LinearLayout bannerOfNewLockScreen() {
		return (LinearLayout) Robolectric.buildActivity(AskPasswordScr.class).setup().get().findViewById(R.id.adview);
	}

	@Test
	public void bannerShowsOnlyTwoDaysAfterInstall() {
		// The boundary is two days: a fresh install and a stamp one minute short of it leave the
		// banner container empty, while one minute past it puts an AdView first in the container.
		assertEquals(0, bannerOfNewLockScreen().getChildCount());

		installedAgo(Duration.ofDays(2).minusMinutes(1));
		assertEquals(0, bannerOfNewLockScreen().getChildCount());

		installedAgo(Duration.ofDays(2).plusMinutes(1));
		assertTrue(bannerOfNewLockScreen().getChildAt(0) instanceof AdView);
	}
}
