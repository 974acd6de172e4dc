/*
 * Drives the app's broadcast receivers and services under Robolectric. setUp installs a package,
 * and packageAdded hands PACKAGE_ADDED to its single manifest receiver and returns whatever
 * activity that receiver started. answerPopup then runs that PopupActivity and clicks one dialog
 * button. The boot test follows the chain from boot to ScreenStateService to DetectorService, then
 * through screen off and on, reading the static DetectorService.isThreadRun flag. tearDown resets
 * that flag so it does not carry into the next test.
 */
package com.melrarel.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.melrarel.applock.PopupActivity;
import com.melrarel.applock.PrefUtils;
import com.melrarel.service.DetectorService;
import com.melrarel.service.ScreenStateService;
import com.melrarel.util.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/**
 * The broadcasts Android sends: a new package offers to lock it, boot starts the services, and the
 * screen turning off stops the timer with lock-all.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {
	private static final String NEW_APP = "com.example.fresh";

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		PackageInfo info = new PackageInfo();
		info.packageName = NEW_APP;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = NEW_APP;
		info.applicationInfo.nonLocalizedLabel = "Fresh App";
		// The non-localized label is what the popup later carries as APP_NAME ("Fresh App").
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	@After
	public void tearDown() {
		// isThreadRun is static and shared by every test in the process, so a test that left it
		// true would change the next one's start.
		DetectorService.isThreadRun = false;
	}

	/** Delivers PACKAGE_ADDED to the receivers the manifest registers for it. */
	private Intent packageAdded(boolean replacing) {
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + NEW_APP))
				.putExtra(Intent.EXTRA_REPLACING, replacing);
		List<BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(added);
		// Exactly one receiver must be registered for this intent; calling onReceive directly runs
		// it at once rather than through the looper.
		assertEquals(1, receivers.size());
		receivers.get(0).onReceive(app, added);
		// Null when the receiver started no activity, which is how the no-offer test detects that
		// the popup was suppressed.
		return shadowOf(app).getNextStartedActivity();
	}

	private void answerPopup(Intent popup, int button) {
		Robolectric.buildActivity(PopupActivity.class, popup).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		// Idling lets any main-thread work queued by the click finish before the caller asserts on
		// locked apps or started services.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void newAppOffersLockAndOkLocksIt() {
		// A password must be set for the offer to appear; the first case of the no-offer test
		// checks the opposite.
		AppSettings.setPassword(app, "1234");
		Intent popup = packageAdded(false);
		assertEquals(PopupActivity.class.getName(), popup.getComponent().getClassName());
		assertEquals(NEW_APP, popup.getStringExtra("packageName"));
		assertEquals("Fresh App", popup.getStringExtra("APP_NAME"));

		answerPopup(popup, DialogInterface.BUTTON_POSITIVE);
		assertTrue(PrefUtils.getLockedApps(app).contains(NEW_APP));
		Intent service = shadowOf(app).getNextStartedService();
		// Locking the new app restarts DetectorService with a full start so it covers the new
		// package.
		assertEquals(DetectorService.ACTION_FULL_START, service.getAction());
	}

	@Test
	public void cancelLocksNothing() {
		AppSettings.setPassword(app, "1234");
		answerPopup(packageAdded(false), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(PrefUtils.getLockedApps(app).contains(NEW_APP));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void noOfferWithoutPasswordOrWithSettingOffOrOnUpdate() {
		// Three separate cases each expect no popup: no password, the lock-new-apps setting off,
		// and a replacing (update) install.
		assertNull(packageAdded(false));
		AppSettings.setPassword(app, "1234");
		AppSettings.setLockNewApps(app, false);
		assertNull(packageAdded(false));
		AppSettings.setLockNewApps(app, true);
		assertNull(packageAdded(true));
	}

	@Test
	public void bootStartsScreenServiceWhichStartsLockServiceAndScreenOffLocksAll() {
		AppSettings.setPassword(app, "1234");
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent screen = shadowOf(app).getNextStartedService();
		assertEquals(ScreenStateService.class.getName(), screen.getComponent().getClassName());
		// Boot starts two services in this order: ScreenStateService first, then DetectorService.
		assertEquals(DetectorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// The first start command is expected to start DetectorService with ACTION_FULL_START.
		ScreenStateService screenService = Robolectric.buildService(ScreenStateService.class, screen).create()
				.startCommand(0, 1).get();
		assertEquals(DetectorService.ACTION_FULL_START, shadowOf(app).getNextStartedService().getAction());
		// A second start command keeps the one screen receiver.
		screenService.onStartCommand(screen, 0, 2);
		assertEquals(DetectorService.ACTION_FULL_START, shadowOf(app).getNextStartedService().getAction());

		// Set true so screen off has a running thread to stop; the assertion below checks that it
		// is cleared.
		DetectorService.isThreadRun = true;
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		Intent stop = shadowOf(app).getNextStartedService();
		assertEquals(DetectorService.ACTION_STOP_TIMER, stop.getAction());
		assertTrue(stop.getBooleanExtra(DetectorService.LOCK_ALL, false));
		assertFalse(DetectorService.isThreadRun);
		// The queue must now be empty; a duplicated screen receiver from the second start command
		// would have produced a second stop.
		assertNull("one stop per screen off", shadowOf(app).getNextStartedService());

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DetectorService.ACTION_FULL_START, shadowOf(app).getNextStartedService().getAction());
		// Screen on sets the flag again along with sending the full start.
		assertTrue(DetectorService.isThreadRun);
		screenService.onDestroy();
	}

	@Test
	public void bootWithoutPasswordStartsOnlyScreenService() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ScreenStateService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		// Without a password DetectorService is not started at boot, so nothing follows
		// ScreenStateService in the queue.
		assertNull(shadowOf(app).getNextStartedService());
	}
}
