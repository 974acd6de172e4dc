/*
 * Checks that FirstScrren, launched with no passcode stored, starts SetPasswordScr next.
 */
package com.melrarel.applock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: the launcher activity routes a fresh install to the set-passcode screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherRoutesFreshInstallToSetPasscode() {
		FirstScrren first = Robolectric.buildActivity(FirstScrren.class).setup().get();
		Intent next = shadowOf(first).getNextStartedActivity();
		// Prints the class the launcher started so it can be read in the test log before the
		// assertion runs.
		System.out.println("FirstScrren opened " + next.getComponent().getClassName());
		assertEquals(SetPasswordScr.class.getName(), next.getComponent().getClassName());
	}
}
