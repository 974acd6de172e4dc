/*
 * Robolectric tests of the pattern lock on AskPatternScr: creating a pattern with ACTION_CREATE
 * and comparing against the stored one with ACTION_COMPARE. Patterns are drawn as real touch
 * gestures on the screen's PatternView, with cells numbered 0 to 8 row by row on a 3 by 3 grid.
 * Results are read from the pattern preference, AppSettings, toasts, the activity result and the
 * next started activity.
 */
package com.melrarel.applock;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.melrarel.patternlock.AskPatternScr;
import com.melrarel.patternlock.PatternView;
import com.melrarel.service.DetectorService;
import com.melrarel.util.AppSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Creating a pattern lock and unlocking with it. */
@RunWith(RobolectricTestRunner.class)
public class PatternLockTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void stopMonitor() {
		DetectorService.isThreadRun = false;
	}

	/** Draws a pattern such as "0-1-2-5" on the screen's PatternView with one stroke. */
	private static void draw(Activity activity, String pattern) {
		View view = activity.findViewById(R.id.patternView);
		// An unlaid view has width 0, which would put every point at 0,0, so it is measured and
		// laid out at 300 by 300 first.
		if (view.getWidth() == 0) {
			view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
			view.layout(0, 0, 300, 300);
		}
		String[] cells = pattern.split("-");
		long down = SystemClock.uptimeMillis();
		for (int k = 0; k < cells.length; k++) {
			int i = Integer.parseInt(cells[k]);
			// Centre of cell i is at column i % 3 and row i / 3; for cell 5 on a 300-pixel view
			// that gives x = 2.5 * 100 = 250 and y = 1.5 * 100 = 150.
			float x = ((i % 3) + 0.5f) * view.getWidth() / 3;
			float y = ((i / 3) + 0.5f) * view.getHeight() / 3;
			// All events share one down time, so the view sees a single stroke: DOWN on the first
			// cell, MOVE through the rest and UP on the last cell's point.
			int action = k == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			send(view, down, action, x, y);
			if (k == cells.length - 1) {
				send(view, down, MotionEvent.ACTION_UP, x, y);
			}
		}
	}

	private static void send(View view, long down, int action, float x, float y) {
		// The meta state is 0, and the event is recycled once dispatched because obtained
		// MotionEvents come from a pool.
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}

	private static AskPatternScr createScreen() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AskPatternScr.class)
				.setAction(AskPatternScr.ACTION_CREATE);
		return Robolectric.buildActivity(AskPatternScr.class, intent).setup().get();
	}

	private AskPatternScr lockScreenWithPattern(String pattern) {
		// A passcode is stored, number-or-pattern is set to false and a pattern is saved; with
		// these, FirstScrren must route to AskPatternScr in compare mode, as the asserts check.
		AppSettings.setPassword(app, "1234");
		AppSettings.setNumberOrPattern(app, false);
		new PrefUtils(app).put(R.string.pref_key_pattern, pattern);
		FirstScrren first = Robolectric.buildActivity(FirstScrren.class).setup().get();
		Intent routed = shadowOf(first).getNextStartedActivity();
		assertEquals(AskPatternScr.class.getName(), routed.getComponent().getClassName());
		assertEquals(AskPatternScr.ACTION_COMPARE, routed.getAction());
		return Robolectric.buildActivity(AskPatternScr.class, routed).setup().get();
	}

	private static String next(Activity activity) {
		Intent next = shadowOf(activity).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void patternDrawnTwiceIsStoredAsTheLock() {
		AskPatternScr screen = createScreen();
		draw(screen, "0-1-2-5");
		// The first drawing is only held for confirmation, so the preference stays unset.
		assertNull(new PrefUtils(app).getString(R.string.pref_key_pattern));
		draw(screen, "0-1-2-5");

		assertEquals("0-1-2-5", new PrefUtils(app).getString(R.string.pref_key_pattern));
		assertFalse(AppSettings.isNumberLockSet(app));
		assertTrue(AppSettings.isPatternLockSet(app));
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void differentConfirmationIsRejectedAndCreationStartsOver() {
		AskPatternScr screen = createScreen();
		draw(screen, "0-1-2-5");
		// A different, three-cell pattern is the failed confirmation.
		draw(screen, "6-4-2");
		assertEquals(app.getString(R.string.pattern_mismatch), ShadowToast.getTextOfLatestToast());
		assertNull(new PrefUtils(app).getString(R.string.pref_key_pattern));
		assertFalse(AppSettings.isPatternLockSet(app));
		assertFalse(screen.isFinishing());

		// The rejected drawing is forgotten: the next two drawings make a new pattern.
		draw(screen, "6-4-2");
		draw(screen, "6-4-2");
		assertEquals("6-4-2", new PrefUtils(app).getString(R.string.pref_key_pattern));
	}

	@Test
	public void rightPatternUnlocks() {
		AskPatternScr lock = lockScreenWithPattern("0-4-8-7");
		draw(lock, "0-4-8-7");
		assertEquals(MainActivity.class.getName(), next(lock));
		assertTrue(lock.isFinishing());
	}

	@Test
	public void wrongPatternIsRefusedThenClearedForAnotherTry() {
		AskPatternScr lock = lockScreenWithPattern("0-4-8-7");
		// 0-4-8 is the stored pattern without its last cell, so a prefix does not pass.
		draw(lock, "0-4-8");
		assertEquals(app.getString(R.string.locker_invalid_pattern),
				ShadowToast.getTextOfLatestToast());
		assertNull(next(lock));
		assertFalse(lock.isFinishing());

		PatternView view = lock.findViewById(R.id.patternView);
		// The drawing is cleared after a delay; running 700 ms of main-looper time lets that
		// clearing happen before the pattern string is read.
		shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(700));
		assertEquals("", view.getPatternString());

		draw(lock, "0-4-8-7");
		assertEquals(MainActivity.class.getName(), next(lock));
	}
}
