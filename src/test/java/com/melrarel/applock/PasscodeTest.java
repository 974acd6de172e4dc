/*
 * Robolectric tests of the numeric passcode: setting the first one on SetPasswordScr and unlocking
 * with it on AskPasswordScr. Keys are pressed on the screens' own keypad buttons. Outcomes are
 * read from AppSettings, the latest toast, the next started activity or service, and the latest
 * dialog. Lock screens are reached through FirstScrren with a stored passcode, so they get the
 * intent the app itself routes with.
 */
package com.melrarel.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;

import com.melrarel.service.DetectorService;
import com.melrarel.util.AppSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Setting the first passcode, and unlocking with it. */
@RunWith(RobolectricTestRunner.class)
public class PasscodeTest {

	/**
	 * Button ids in digit order, so DIGITS[d] is the key for digit d.
	 */
	private static final int[] DIGITS = { R.id.numlock_b0, R.id.numlock_b1, R.id.numlock_b2,
			R.id.numlock_b3, R.id.numlock_b4, R.id.numlock_b5, R.id.numlock_b6, R.id.numlock_b7,
			R.id.numlock_b8, R.id.numlock_b9 };

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void stopMonitor() {
		DetectorService.isThreadRun = false;
	}

	/** Types the digits on the real keypad; "C" presses clear and "K" presses OK. */
	private static void type(Activity activity, String keys) {
		for (char c : keys.toCharArray()) {
			// Any other character maps to DIGITS[c - '0']: for '7' that is 55 - 48 = 7, giving
			// numlock_b7, while a character outside '0' to '9' falls outside the array.
			int id = c == 'K' ? R.id.numlock_OK : c == 'C' ? R.id.btnClear : DIGITS[c - '0'];
			activity.findViewById(id).performClick();
		}
	}

	/**
	 * Class name of the next started activity, or null when there is none; Robolectric removes the
	 * intent it returns, so each started activity is seen once.
	 */
	private static String next(Activity activity) {
		Intent next = shadowOf(activity).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	/**
	 * Stores the passcode, lets FirstScrren route, checks that the route leads to AskPasswordScr
	 * and builds the lock screen from that very intent.
	 */
	private AskPasswordScr lockScreenWithPassword(String password) {
		AppSettings.setPassword(app, password);
		FirstScrren first = Robolectric.buildActivity(FirstScrren.class).setup().get();
		Intent routed = shadowOf(first).getNextStartedActivity();
		assertEquals(AskPasswordScr.class.getName(), routed.getComponent().getClassName());
		return Robolectric.buildActivity(AskPasswordScr.class, routed).setup().get();
	}

	@Test
	public void firstPasscodeIsSavedAfterConfirmationAndStartsLocking() {
		SetPasswordScr screen = Robolectric.buildActivity(SetPasswordScr.class).setup().get();
		type(screen, "4711K");
		// The first entry only asks for confirmation; nothing is saved until the same digits are
		// entered again.
		assertEquals("", AppSettings.getPassword(app));
		type(screen, "4711K");

		assertEquals("4711", AppSettings.getPassword(app));
		assertTrue(AppSettings.isNumberLockSet(app));
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(DetectorService.class.getName(), service.getComponent().getClassName());
		assertEquals("com.action.full.start_lock_service", service.getAction());
		assertEquals(MainActivity.class.getName(), next(screen));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void shortEntryAndMismatchedConfirmationAreRefused() {
		SetPasswordScr screen = Robolectric.buildActivity(SetPasswordScr.class).setup().get();
		// A two-digit entry is refused with a toast, and nothing is saved.
		type(screen, "12K");
		assertEquals(app.getString(R.string.please_enter_pwd), ShadowToast.getTextOfLatestToast());

		assertEquals("", AppSettings.getPassword(app));

		// C clears any digits left from the refused entry before 5678 becomes the first entry;
		// 5679 then fails as the confirmation.
		type(screen, "C5678K");
		type(screen, "5679K");
		assertEquals(app.getString(R.string.confirm_pwd_not_match),
				ShadowToast.getTextOfLatestToast());
		assertEquals("", AppSettings.getPassword(app));
		assertNull(next(screen));

		// The first entry is kept: a matching confirmation now completes.
		type(screen, "5678K");
		assertEquals("5678", AppSettings.getPassword(app));
		assertEquals(MainActivity.class.getName(), next(screen));
	}

	@Test
	public void rightPasscodeUnlocks() {
		AskPasswordScr lock = lockScreenWithPassword("2580");
		// There is no OK press here: the fourth digit alone completes the check.
		type(lock, "2580");
		assertEquals(MainActivity.class.getName(), next(lock));
		assertTrue(lock.isFinishing());
	}

	@Test
	public void wrongPasscodeToastsAndIsCleared() {
		AskPasswordScr lock = lockScreenWithPassword("2580");
		// Four wrong digits start nothing; pressing OK afterwards shows the wrong-passcode toast.
		type(lock, "1111");
		assertNull(next(lock));
		type(lock, "K");
		assertEquals(app.getString(R.string.enter_password_wrong),
				ShadowToast.getTextOfLatestToast());
		assertNull(next(lock));
		assertFalse(lock.isFinishing());

		// The same lock accepts the right code next, so the wrong digits did not stay in the
		// entry.
		type(lock, "2580");
		assertEquals(MainActivity.class.getName(), next(lock));
	}

	@Test
	public void fifthWrongAttemptOffersSecurityQuestionOnlyWhenAnswerStored() {
		AppSettings.setAnswer(app, "blue");
		AskPasswordScr lock = lockScreenWithPassword("2580");
		// Each "1111C" is one wrong attempt, checked at the fourth digit and then cleared by C;
		// attempts 1 to 4 show no dialog.
		for (int attempt = 1; attempt <= 4; attempt++) {
			type(lock, "1111C");
			assertNull("bar shown after attempt " + attempt, ShadowDialog.getLatestDialog());
		}
		type(lock, "1111C");
		Dialog bar = ShadowDialog.getLatestDialog();
		assertNotNull(bar);
		assertTrue(bar.isShowing());

		// The bar's layout is the content view's first child; clicking its second child must
		// dismiss the bar and open Ask_Security_Answer.
		ViewGroup content = bar.findViewById(android.R.id.content);
		((ViewGroup) content.getChildAt(0)).getChildAt(1).performClick();
		assertFalse(bar.isShowing());
		assertEquals(Ask_Security_Answer.class.getName(), next(lock));

		// Without a stored answer there is no bar, however many attempts fail.
		AppSettings.setAnswer(app, "");
		// reset drops the earlier bar, so getLatestDialog reports only dialogs from the new
		// screen.
		ShadowDialog.reset();
		// This screen is built directly, not through FirstScrren; six failures, one more than the
		// threshold above, still show no bar.
		AskPasswordScr other = Robolectric.buildActivity(AskPasswordScr.class).setup().get();
		for (int attempt = 1; attempt <= 6; attempt++) {
			type(other, "1111C");
		}
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void unlockingAfterWrongAttemptsDoesNotOfferSecurityQuestion() {
		AppSettings.setAnswer(app, "blue");
		AskPasswordScr lock = lockScreenWithPassword("2580");
		for (int attempt = 1; attempt <= 4; attempt++) {
			type(lock, "1111C");
		}
		// After four failures the count sits one short of the bar, and the right code then unlocks
		// without showing it.
		assertNull(ShadowDialog.getLatestDialog());
		type(lock, "2580");
		assertEquals(MainActivity.class.getName(), next(lock));
		assertNull("bar shown on a successful unlock", ShadowDialog.getLatestDialog());
	}
}
