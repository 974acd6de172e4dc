/*
 * Base class for part tests. It builds MainActivity with Robolectric, moves its ViewPager to a
 * part index, finds that part's fragment by class, and clicks its views, advancing the main looper
 * after each step. Before each test, AsyncTask background work is set to run inline. After each
 * test, DetectorService's static run flag is cleared.
 */
package com.melrarel.appbackup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.melrarel.applock.MainActivity;
import com.melrarel.applock.R;
import com.melrarel.service.DetectorService;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Opens MainActivity on a part, as the app does, and clicks its real views. */
abstract class PartsTest {

	final Application app = RuntimeEnvironment.getApplication();
	MainActivity activity;

	@Before
	public void runTasksInline() {
		// Background work runs on the calling thread as soon as a task is executed. Its results
		// are still posted to the main looper, which idle() then runs.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopDetector() {
		// isThreadRun is static, so clearing it stops one test's detector state from carrying into
		// the next test.
		DetectorService.isThreadRun = false;
	}

	/** Runs the main thread past the parts' init(), due 200 ms after onCreateView. */
	static void idle() {
		// 300 ms covers the 200 ms delay with 100 ms to spare.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	static MainActivity open(int part) {
		// setup() takes the activity through create, start, resume and visible, so the pager and
		// its first fragments exist.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		page(activity, part);
		return activity;
	}

	static void page(MainActivity activity, int part) {
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(part);
		idle();
	}

	static <T extends Fragment> T part(MainActivity activity, Class<T> type) {
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			// Returns the first attached fragment of that class and fails the test when there is
			// none.
			if (type.isInstance(f)) {
				return type.cast(f);
			}
		}
		throw new AssertionError(type.getSimpleName() + " not shown");
	}

	static View view(Fragment part, int id) {
		// The part must already have created its view, otherwise getView is null.
		return part.getView().findViewById(id);
	}

	static void click(Fragment part, int id) {
		view(part, id).performClick();
		idle();
	}
}
