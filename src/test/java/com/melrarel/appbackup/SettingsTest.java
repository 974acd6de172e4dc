/*
 * Robolectric tests for the Settings part, page 4 of the pager. Each row click is checked against
 * the stored AppSettings value, the row's checkbox, the visibility of dependent rows, and any
 * DetectorService action started. nextServiceAction and nextForResult pop the next started service
 * or activity and check its target class, and answer feeds a result back. DirectoryPicker is
 * tested on its own over folders made in external storage. Further tests check that the memory row
 * hides the memory bar on every part and that the device-admin row adds or removes the admin.
 */
package com.melrarel.appbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.melrarel.applock.BG_SelectorFragment;
import com.melrarel.applock.R;
import com.melrarel.applock.Set_Security_Question;
import com.melrarel.patternlock.AskPatternScr;
import com.melrarel.photo_vault.PhotoVaultFragment;
import com.melrarel.service.DetectorService;
import com.melrarel.util.AppSettings;
import com.melrarel.util.Policy;
import com.melrarel.video_vault.VideoVaultFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.cylabex.DirectoryPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The Settings part, DirectoryPicker, the memory bars, the device-admin row. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends PartsTest {

	private SettingFragments settings;

	private void openSettings() {
		activity = open(4);
		settings = part(activity, SettingFragments.class);
	}

	private boolean checked(int id) {
		return ((CompoundButton) view(settings, id)).isChecked();
	}

	private int shown(int id) {
		return view(settings, id).getVisibility();
	}

	private String text(int id) {
		return ((TextView) view(settings, id)).getText().toString();
	}

	private String nextServiceAction() {
		// Returns null when no service is queued. Otherwise it requires the service to be
		// DetectorService and returns its action.
		Intent service = shadowOf(app).getNextStartedService();
		if (service == null) {
			return null;
		}
		assertEquals(DetectorService.class.getName(), service.getComponent().getClassName());
		return service.getAction();
	}

	private IntentForResult nextForResult(Class<?> screen) {
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// Fails unless the next activity started for a result is the given screen.
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		return started;
	}

	private void answer(IntentForResult started, int code, Intent data) {
		// receiveResult matches the result to the original request and delivers it to the
		// activity's result handler.
		shadowOf(activity).receiveResult(started.intent, code, data);
		idle();
	}

	private AlertDialog openLanguages() {
		click(settings, R.id.layout_language);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void eachRowFlipsItsStoredSettingAndCheckbox() {
		openSettings();
		// Lock-new-apps starts on, so one click turns it off. Relock-after-screen-off starts off,
		// so its click turns it on.
		click(settings, R.id.layout_lockNewApps);
		assertFalse(AppSettings.isLockNewApps(app));
		assertFalse(checked(R.id.chk_lock_newApps));

		click(settings, R.id.layout_relockAfterScreen);
		assertTrue(AppSettings.isRelockAfterScreenOff(app));
		assertTrue(checked(R.id.chk_relock_afterScreen));

		// The time row appears only while relock time is on, and hides again when it is turned
		// off.
		assertEquals(View.GONE, shown(R.id.layout_time));
		click(settings, R.id.layout_relockTime);
		assertTrue(AppSettings.isRelockEnable(app));
		assertTrue(checked(R.id.chk_relock_time));
		assertEquals(View.VISIBLE, shown(R.id.layout_time));
		click(settings, R.id.layout_relockTime);
		assertFalse(AppSettings.isRelockEnable(app));
		assertEquals(View.GONE, shown(R.id.layout_time));

		click(settings, R.id.layout_Notification);
		assertTrue(AppSettings.isShowNofificationIcon(app));
		assertTrue(checked(R.id.chk_Notification));
		// Turning the notification icon on also starts DetectorService with the notification
		// action.
		assertEquals("com.action.start_notification", nextServiceAction());

		click(settings, R.id.layout_SystemApps);
		assertTrue(AppSettings.isShowSystemApp(app));
		assertTrue(checked(R.id.chk_systemApps));

		// The memory-use row starts on, so this click turns it off.
		click(settings, R.id.layout_externalUses);
		assertFalse(AppSettings.isShowMemoryUses(app));
		assertFalse(checked(R.id.chk_showMemory_uses));
	}

	@Test
	public void statusRowDisablesAndEnablesTheLock() {
		openSettings();
		assertTrue(checked(R.id.toggleButton1));
		click(settings, R.id.layout_app_status);
		assertFalse(AppSettings.isAppEnable(app));
		assertFalse(checked(R.id.toggleButton1));
		assertEquals(app.getString(R.string.applock_disable_now), ShadowToast.getTextOfLatestToast());
		// With DetectorService not running, disabling starts no service at all.
		assertNull(nextServiceAction());

		click(settings, R.id.layout_app_status);
		assertTrue(AppSettings.isAppEnable(app));
		assertTrue(checked(R.id.toggleButton1));
		assertEquals("com.action.full.start_lock_service", nextServiceAction());
	}

	@Test
	public void statusRowOnlyStopsAndRestartsTheTimerOfARunningService() {
		openSettings();
		ActivityManager.RunningServiceInfo detector = new ActivityManager.RunningServiceInfo();
		detector.service = new ComponentName(app, DetectorService.class);
		// Making DetectorService look running changes the status row's effect to stopping and
		// restarting the timer, instead of a full start.
		shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(detector));
		click(settings, R.id.layout_app_status);
		assertEquals("com.action.full.stop_timer", nextServiceAction());
		click(settings, R.id.layout_app_status);
		assertEquals("com.action.full.start_timer", nextServiceAction());
	}

	@Test
	public void patternRadioWithoutPatternAsksForOneAndCancelGoesBackToNumber() {
		openSettings();
		assertTrue(checked(R.id.rbNumber));
		// No pattern is stored yet, so choosing pattern opens AskPatternScr in create mode.
		click(settings, R.id.rbPattern);
		IntentForResult ask = nextForResult(AskPatternScr.class);
		assertEquals(AskPatternScr.ACTION_CREATE, ask.intent.getAction());

		// Cancelling the pattern screen puts the radios back on number.
		answer(ask, Activity.RESULT_CANCELED, null);
		assertTrue(checked(R.id.rbNumber));
		assertFalse(checked(R.id.rbPattern));
		// Number lock shows the change-passcode row and neither pattern row.
		assertEquals(View.VISIBLE, shown(R.id.layout_changePwd));
		assertEquals(View.GONE, shown(R.id.layout_changePatternPwd));
		assertEquals(View.GONE, shown(R.id.layout_pattern_visble));
	}

	@Test
	public void radiosSwitchStraightAwayWhenPatternAndPasscodeAreSet() {
		// With both a pattern and a passcode stored, the radios switch directly and restart the
		// lock service.
		AppSettings.setPatternLock(app, true);
		AppSettings.setPassword(app, "1234");
		openSettings();
		click(settings, R.id.rbPattern);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(AppSettings.isNumberLockSet(app));
		assertEquals("com.action.full.start_lock_service", nextServiceAction());
		assertEquals(View.GONE, shown(R.id.layout_changePwd));
		assertEquals(View.VISIBLE, shown(R.id.layout_changePatternPwd));

		click(settings, R.id.rbNumber);
		assertTrue(AppSettings.isNumberLockSet(app));
		assertEquals("com.action.full.start_lock_service", nextServiceAction());
		assertEquals(View.VISIBLE, shown(R.id.layout_changePwd));
		assertEquals(View.GONE, shown(R.id.layout_changePatternPwd));
	}

	@Test
	public void securityQuestionRowOffersChangeAfterOneIsSet() {
		openSettings();
		click(settings, R.id.layout_security_question);
		// Any RESULT_OK, even with an empty intent, turns the row's text into the change prompt.
		answer(nextForResult(Set_Security_Question.class), Activity.RESULT_OK, new Intent());
		assertEquals(app.getString(R.string.change_security_question), text(R.id.security_question1));
	}

	@Test
	public void backupFolderRowStoresThePickedFolder() {
		openSettings();
		assertEquals(AppSettings.getOutputFolder(app), text(R.id.txtOutPutPath));
		click(settings, R.id.layout_backupPath);
		// The stored folder gains a trailing slash: "/storage/Saved" becomes "/storage/Saved/".
		answer(nextForResult(DirectoryPicker.class), Activity.RESULT_OK,
				new Intent().putExtra("chosenDir", "/storage/Saved"));
		assertEquals("/storage/Saved/", AppSettings.getOutputFolder(app));
		assertEquals("/storage/Saved/", text(R.id.txtOutPutPath));
	}

	@Test
	public void languageDialogStoresTheChosenLanguage() {
		openSettings();
		AlertDialog dialog = openLanguages();
		ListView list = dialog.getListView();
		// getView builds a row to pass as the clicked view for item 2, which the test expects to
		// be shown as "Deutsch".
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		ok(dialog);
		assertEquals(2, AppSettings.getSelectedLanguageIndex(app));
		assertEquals("Deutsch", text(R.id.txtLanguage));
	}

	@Test
	public void languageDialogOkWithoutChoosingKeepsTheStoredLanguage() {
		AppSettings.setSelectedLanguageIndex(app, 3);
		openSettings();
		// OK without choosing keeps the stored index 3 and its name.
		ok(openLanguages());
		assertEquals(3, AppSettings.getSelectedLanguageIndex(app));
		assertEquals("Español", text(R.id.txtLanguage));
	}

	/**
	 * Makes the folders under the external storage root, plus a plain file that must not be
	 * listed. It then builds the picker, which lists the root when created.
	 */
	private DirectoryPicker pickerIn(String... folders) throws Exception {
		File root = Environment.getExternalStorageDirectory();
		for (String folder : folders) {
			// mkdirs also creates parents, so "Apps/Old" makes both Apps and Old.
			new File(root, folder).mkdirs();
		}
		new File(root, "notes.txt").createNewFile();
		return Robolectric.buildActivity(DirectoryPicker.class).setup().get();
	}

	private List<String> listed(DirectoryPicker picker) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < picker.getListView().getCount(); i++) {
			names.add((String) picker.getListView().getItemAtPosition(i));
		}
		return names;
	}

	private void open(DirectoryPicker picker, int row) {
		// The view is null because the picker's item-click handler uses only the position.
		picker.getListView().performItemClick(null, row, row);
		idle();
	}

	@Test
	public void directoryPickerReturnsTheOpenedSubFolder() throws Exception {
		DirectoryPicker picker = pickerIn("Music", "Apps/Old", ".cache");
		// ".cache" is hidden by the leading-dot rule, notes.txt is not a folder, and the names are
		// sorted.
		assertEquals(Arrays.asList("Apps", "Music"), listed(picker));
		open(picker, 0);
		assertEquals(Arrays.asList("Old"), listed(picker));
		// Choosing returns the folder that is open, Apps, not the Old row listed inside it.
		picker.findViewById(net.cylabex.R.id.btnChoose).performClick();
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "Apps").getAbsolutePath(),
				shadowOf(picker).getResultIntent().getStringExtra("chosenDir"));
	}

	@Test
	public void directoryPickerBackGoesUpThenCancelsAtStorageRoot() throws Exception {
		DirectoryPicker picker = pickerIn("Apps/Old");
		open(picker, 0);
		// The first BACK moves from Apps up to the start folder without finishing.
		picker.onBackPressed();
		assertFalse(picker.isFinishing());
		assertEquals(Arrays.asList("Apps"), listed(picker));
		// At the start folder BACK falls through to the default handling, which finishes with the
		// default cancelled result.
		picker.onBackPressed();
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
	}

	private int bar(Class<? extends Fragment> type) {
		return view(part(activity, type), R.id.memory_layout).getVisibility();
	}

	@Test
	public void memoryBarOfEveryPartFollowsTheMemoryRow() {
		// Opens page 3. The settings fragment is then found on page 4, held as the pager's
		// neighbouring page.
		activity = open(3);
		settings = part(activity, SettingFragments.class);
		// The memory row starts on, so this click hides the bars.
		click(settings, R.id.layout_externalUses);
		assertEquals(View.GONE, bar(SettingFragments.class));
		// Parts already shown learn of it through the "MemoryRefreshDownloadList" broadcast.
		assertEquals(View.GONE, bar(VideoVaultFragment.class));
		assertEquals(View.GONE, bar(BG_SelectorFragment.class));
		// Moving to page 0 brings AppBackupFragment and PhotoVaultFragment into the fragment
		// manager, and both must also show the bar hidden.
		page(activity, 0);
		assertEquals(View.GONE, bar(AppBackupFragment.class));
		assertEquals(View.GONE, bar(PhotoVaultFragment.class));

		page(activity, 3);
		// Turning the row back on makes the bar visible again on parts already shown.
		click(settings, R.id.layout_externalUses);
		assertEquals(View.VISIBLE, bar(VideoVaultFragment.class));
	}

	@Test
	public void deviceAdminRowAsksToAddAndRemovesWhenActive() {
		openSettings();
		ComponentName admin = new Policy(app).getPolicyAdmin();
		click(settings, R.id.layout_DeviceAdmin);
		Intent add = shadowOf(activity).getNextStartedActivity();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, add.getAction());
		assertEquals(admin, add.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
		// The checkbox turns on as soon as the request starts, before Android answers.
		assertTrue(checked(R.id.chk_deviceAdmin));
		// Declining Android's activation screen leaves the app no admin, and the row says so.
		shadowOf(activity).receiveResult(add, Activity.RESULT_CANCELED, null);
		idle();
		assertFalse(checked(R.id.chk_deviceAdmin));
		// The stored flag is read with a default of true, so reading false proves that false was
		// stored.
		assertFalse(app.getSharedPreferences("AppSettingsq", 0).getBoolean("AdtoDeviceAdmin", true));

		DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
		// With the admin already active, clicking the row removes it directly and starts no
		// activity.
		shadowOf(dpm).setActiveAdmin(admin);
		click(settings, R.id.layout_DeviceAdmin);
		assertFalse(dpm.isAdminActive(admin));
		assertFalse(checked(R.id.chk_deviceAdmin));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
