/*
 * Robolectric tests of the security question. Set_Security_Question stores a chosen question index
 * and answer. Ask_Security_Answer shows the stored question and, on a matching answer, opens
 * SetPasswordScr so a new passcode can be set. Screens are driven by setting the spinner or text
 * fields and clicking OK, and outcomes are read from AppSettings, toasts, the activity result and
 * the next started activity.
 */
package com.melrarel.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.melrarel.util.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Setting the security question, and answering it to reset the passcode. */
@RunWith(RobolectricTestRunner.class)
public class SecurityQuestionTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private static Set_Security_Question questionScreen() {
		return Robolectric.buildActivity(Set_Security_Question.class).setup().get();
	}

	/**
	 * Builds the answer screen, types the answer and presses OK, then returns the screen so tests
	 * can read what followed.
	 */
	private static Ask_Security_Answer answerScreen(String answer) {
		Ask_Security_Answer screen = Robolectric.buildActivity(Ask_Security_Answer.class).setup().get();
		((EditText) screen.findViewById(R.id.edtAnswer)).setText(answer);
		screen.findViewById(R.id.btnOk).performClick();
		return screen;
	}

	@Test
	public void chosenQuestionAndAnswerAreSaved() {
		Set_Security_Question screen = questionScreen();
		assertEquals(app.getString(R.string.security__question), screen.getSupportActionBar().getTitle());
		((Spinner) screen.findViewById(R.id.spiner)).setSelection(2);
		((EditText) screen.findViewById(R.id.edtPwd)).setText(" Pizza ");
		screen.findViewById(R.id.btnOk).performClick();

		assertEquals(2, AppSettings.getQuestionIndex(app));
		assertEquals("Pizza", AppSettings.getAnswer(app));
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void blankAnswerIsRefused() {
		Set_Security_Question screen = questionScreen();
		((Spinner) screen.findViewById(R.id.spiner)).setSelection(3);
		((EditText) screen.findViewById(R.id.edtPwd)).setText("   ");
		screen.findViewById(R.id.btnOk).performClick();

		assertEquals(app.getString(R.string.enter_answer), ShadowToast.getTextOfLatestToast());
		assertEquals("", AppSettings.getAnswer(app));
		assertEquals(0, AppSettings.getQuestionIndex(app));
		assertFalse(screen.isFinishing());
	}

	@Test
	public void rightAnswerInAnyCaseOpensSetPasscode() {
		AppSettings.setQuestionIndex(app, 1);
		AppSettings.setAnswer(app, "blue");
		// The stored "blue" matches the entry "BLUE", so the comparison ignores case.
		Ask_Security_Answer screen = answerScreen("BLUE");

		// The question text is entry 1 of the security_question array, matching the stored index.
		assertEquals(app.getResources().getStringArray(R.array.security_question)[1],
				((TextView) screen.findViewById(R.id.txtQuestion)).getText().toString());
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(SetPasswordScr.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void wrongAnswerIsRefused() {
		AppSettings.setAnswer(app, "blue");
		Ask_Security_Answer screen = answerScreen("green");

		assertEquals(app.getString(R.string.wrong_answer), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertFalse("the screen stays for another try", screen.isFinishing());
	}
}
