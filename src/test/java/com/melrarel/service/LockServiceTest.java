/*
 * Tests DetectorService directly. setUp sets the code 1234, marks LOCKED in the apps prefs and
 * builds the service. Helpers bring apps to the front with usage events and onActivityStarting,
 * pass screen broadcasts on to onStartCommand, and read the overlays the service added to the
 * window manager. Tests that rely on the monitor thread poll with sleeps (awaitOverlays,
 * awaitMonitors) instead of only idling. tearDown clears the static isThreadRun flag and waits so
 * the thread can stop before the next test.
 */
package com.melrarel.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.melrarel.applock.PrefUtils;
import com.melrarel.applock.R;
import com.melrarel.patternlock.PatternView;
import com.melrarel.util.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

/**
 * The lock service: a locked app in front gets the overlay, the right code or pattern unlocks it,
 * BACK sends the user home, and the relock rules.
 */
@RunWith(RobolectricTestRunner.class)
public class LockServiceTest {
	private static final String LOCKED = "com.example.locked";
	private static final String OTHER = "com.example.other";

	private Application app;
	private DetectorService service;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		AppSettings.setPassword(app, "1234");
		PrefUtils.apply(PrefUtils.appsPrefs(app).edit().putBoolean(LOCKED, true));
		service = Robolectric.buildService(DetectorService.class).create().get();
	}

	@After
	public void tearDown() throws InterruptedException {
		DetectorService.isThreadRun = false;
		// The 250 ms pause gives the monitor thread time to see the flag cleared, so threads and
		// overlays from one test do not leak into the next.
		Thread.sleep(250);
	}

	private void start(String action, boolean monitor) {
		// Tests pass true when they rely on the monitor thread to notice usage events, and false
		// when they drive detection themselves through toFront.
		AppSettings.changeAppStatus(app, monitor);
		service.onStartCommand(new Intent(action), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void toFront(String pkg) {
		toFront(pkg, 1);
	}

	/** Brings a package to the front, as usage events ago ms old report it, and lets the service poll. */
	private void toFront(String pkg, long ago) {
		UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
		// The event is stamped ago ms in the past: toFront(LOCKED, 9_000) reports LOCKED as having
		// come forward 9 s ago.
		shadowOf(usm).addEvent(pkg, System.currentTimeMillis() - ago, UsageEvents.Event.MOVE_TO_FOREGROUND);
		// Calling onActivityStarting makes the service check the front app now, without waiting
		// for the monitor thread.
		service.onActivityStarting(pkg);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sends a screen broadcast and hands the service the command ScreenStateService starts for it. */
	private void screen(String action) {
		app.sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric only records started services, so the command ScreenStateService sent for
		// this broadcast (the last recorded one) is handed on by hand; get throws if none was
		// started.
		List<Intent> commands = shadowOf(app).getAllStartedServices();
		service.onStartCommand(commands.get(commands.size() - 1), 0, 3);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void awaitOverlays(int count) throws InterruptedException {
		// Polls at most 50 times at 100 ms, about 5 s, idling the main looper each round so work
		// handed over from the monitor thread runs.
		for (int i = 0; i < 50 && overlays().size() != count; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(count, overlays().size());
	}

	private List<View> overlays() {
		WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
		return ((ShadowWindowManagerImpl) shadowOf(wm)).getViews();
	}

	private void type(View overlay, String digits) {
		// keys[d] is the button id for digit d, so c - '0' indexes it; only characters 0 to 9 are
		// valid input.
		int[] keys = { R.id.numlock_b0, R.id.numlock_b1, R.id.numlock_b2, R.id.numlock_b3, R.id.numlock_b4,
				R.id.numlock_b5, R.id.numlock_b6, R.id.numlock_b7, R.id.numlock_b8, R.id.numlock_b9 };
		for (char c : digits.toCharArray()) {
			overlay.findViewById(keys[c - '0']).performClick();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void monitorCoversLockedAppAndRightCodeUnlocksIt() throws InterruptedException {
		start(DetectorService.ACTION_FULL_START, true);
		Robolectric.buildService(ScreenStateService.class).create().startCommand(0, 1);
		UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
		shadowOf(usm).addEvent(LOCKED, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
		awaitOverlays(1);
		View overlay = overlays().get(0);

		type(overlay, "9999");
		assertEquals(1, overlays().size());
		// Clear empties the wrong entry so the later "1234" is typed from scratch.
		overlay.findViewById(R.id.btnClear).performClick();
		// The lock on screen when the screen goes off is still the one the code removes.
		screen(Intent.ACTION_SCREEN_OFF);
		screen(Intent.ACTION_SCREEN_ON);
		// The same overlay must survive screen off and on, since the code typed next goes into the
		// view saved before.
		assertEquals(1, overlays().size());
		type(overlay, "1234");
		assertTrue(overlays().isEmpty());
	}

	@Test
	public void backOnOverlaySendsHomeAndOtherAppsStayOpen() throws InterruptedException {
		start(DetectorService.ACTION_FULL_START, false);
		// OTHER's event is 9.1 s old and LOCKED's 9 s old, so LOCKED is the newest front app when
		// the lock appears.
		toFront(OTHER, 9_100);
		assertTrue(overlays().isEmpty());
		toFront(LOCKED, 9_000);
		View overlay = overlays().get(0);
		// After the 1.1 s sleep LOCKED's event is about 10.1 s old, outside the 10 s window the
		// poll below looks back over.
		Thread.sleep(1_100);
		service.onActivityStarting(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("no app came to the front for 10 s: the lock stays", 1, overlays().size());

		// BACK on the overlay must start a home intent and remove the overlay.
		service.onKey(overlay, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		Intent home = shadowOf(app).getNextStartedActivity();
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertTrue(overlays().isEmpty());
	}

	@Test
	public void patternOverlayUnlocksWithStoredPattern() {
		AppSettings.setNumberOrPattern(app, false);
		// The pattern is stored as cell indices joined by '-'; 0-1-2 is the top row.
		new PrefUtils(app).put(R.string.pref_key_pattern, "0-1-2");
		start(DetectorService.ACTION_FULL_START, false);
		toFront(LOCKED);
		PatternView pattern = (PatternView) overlays().get(0).findViewById(R.id.patternView);
		pattern.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		// A 300 by 300 layout gives 100-pixel cells, the size draw() assumes when it places
		// touches.
		pattern.layout(0, 0, 300, 300);

		// 0-3-6 is the left column, a wrong pattern, so the overlay stays.
		draw(pattern, 0, 3, 6);
		assertEquals(1, overlays().size());
		draw(pattern, 0, 1, 2);
		assertTrue(overlays().isEmpty());
	}

	private void draw(PatternView view, int... cells) {
		long t = android.os.SystemClock.uptimeMillis();
		for (int i = 0; i < cells.length; i++) {
			// Cell n is touched at the centre of column n % 3 and row n / 3: cell 5 gives x = (2 +
			// 0.5) × 100 = 250 and y = (1 + 0.5) × 100 = 150.
			float x = (cells[i] % 3 + 0.5f) * 100, y = (cells[i] / 3 + 0.5f) * 100;
			// The first cell starts the gesture with DOWN, the rest extend it with MOVE, and UP on
			// the last cell ends it.
			int action = i == 0 ? android.view.MotionEvent.ACTION_DOWN : android.view.MotionEvent.ACTION_MOVE;
			view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, action, x, y, 0));
			if (i == cells.length - 1) {
				view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, x, y, 0));
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void relockTimerKeepsAppOpenUntilItsDelayEnds() {
		AppSettings.setRelockEnableDisable(app, true);
		AppSettings.setRelockIndex(app, 0); // 10 s
		start(DetectorService.ACTION_FULL_START, false);
		toFront(LOCKED);
		type(overlays().get(0), "1234");

		toFront(OTHER);
		toFront(LOCKED);
		assertTrue("back within the delay: still unlocked", overlays().isEmpty());

		toFront(OTHER);
		// idleFor moves the main looper clock 11 s ahead, past the 10 s relock delay, without real
		// waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		toFront(LOCKED);
		assertEquals("back after the delay: locked again", 1, overlays().size());
	}

	@Test
	public void withoutRelockTimerLeavingLocksAtOnce() {
		start(DetectorService.ACTION_FULL_START, false);
		toFront(LOCKED);
		type(overlays().get(0), "1234");
		toFront(OTHER);
		toFront(LOCKED);
		// With the relock timer off, leaving to OTHER locks LOCKED again at once.
		assertEquals(1, overlays().size());
	}

	@Test
	public void screenOffLocksAllOnlyWithRelockAfterScreenOff() throws InterruptedException {
		AppSettings.setRelockEnableDisable(app, true);
		// Both passes share one service: a stop-timer command with LOCK_ALL relocks an unlocked
		// app only when relock-after-screen-off is on.
		for (boolean afterScreenOff : new boolean[] { false, true }) {
			AppSettings.setRelockAfterScreenOff(app, afterScreenOff);
			start(DetectorService.ACTION_FULL_START, false);
			toFront(LOCKED);
			type(overlays().get(0), "1234");

			Intent off = new Intent(DetectorService.ACTION_STOP_TIMER).putExtra(DetectorService.LOCK_ALL, true);
			service.onStartCommand(off, 0, 2);
			toFront(OTHER);
			toFront(LOCKED);
			assertEquals(afterScreenOff ? 1 : 0, overlays().size());
			// OTHER is brought forward so the next pass starts with LOCKED not in front.
			toFront(OTHER);
		}
		// The locked app left open when the screen goes off is locked when it is in front again.
		toFront(LOCKED);
		type(overlays().get(0), "1234");
		// From here the monitor thread must notice the event, so the test waits with
		// awaitOverlays.
		AppSettings.changeAppStatus(app, true);
		Robolectric.buildService(ScreenStateService.class).create().startCommand(0, 1);
		screen(Intent.ACTION_SCREEN_OFF);
		screen(Intent.ACTION_SCREEN_ON);
		UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
		shadowOf(usm).addEvent(LOCKED, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
		awaitOverlays(1);
	}

	private static long monitors() {
		// Counts live threads whose class name ends in $MonitorlogThread; any such thread still
		// alive from an earlier test is counted too.
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.isAlive() && t.getClass().getName().endsWith("$MonitorlogThread")).count();
	}

	private static void awaitMonitors(long count) throws InterruptedException {
		for (int i = 0; i < 50 && monitors() != count; i++) {
			Thread.sleep(100);
		}
		assertEquals(count, monitors());
	}

	@Test
	public void eachStartLeavesOneMonitorAndDestroyEndsIt() throws InterruptedException {
		start(DetectorService.ACTION_FULL_START, true);
		start(DetectorService.ACTION_START_TIMER, true);
		start(DetectorService.ACTION_FULL_START, true);
		// Three start commands in a row must leave one monitor thread, not one per start.
		awaitMonitors(1);
		service.onDestroy();
		// onDestroy must end the remaining monitor thread within the polling window.
		awaitMonitors(0);
	}

	@Test
	public void notificationIconFollowsSetting() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		AppSettings.setShowNotifiation(app, true);
		start(DetectorService.ACTION_FULL_START, false);
		// The test looks up the service's notification by this fixed id.
		assertNotNull(shadowOf(nm).getNotification(11259186));

		AppSettings.setShowNotifiation(app, false);
		service.onStartCommand(new Intent(DetectorService.ACTION_START_NOTIFICATION), 0, 2);
		assertNull(shadowOf(nm).getNotification(11259186));
		// Turning the setting off and sending ACTION_START_NOTIFICATION must leave no notification
		// at all, not just none under that id.
		assertFalse(shadowOf(nm).getAllNotifications().size() > 0);
	}
}
