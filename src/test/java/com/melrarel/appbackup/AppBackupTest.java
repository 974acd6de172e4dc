/*
 * Robolectric tests that drive AppBackupFragment, page 0 of MainActivity's pager, through its real
 * views using PartsTest's helpers. install() fakes launcher apps in the shadow package manager,
 * each with an optional APK file whose bytes are known. The tests then read row texts and
 * checkboxes from the ListView's laid-out children, click footer buttons, and inspect the output
 * folder, dialogs, toasts and started intents. The h1000dp qualifier makes the screen tall enough
 * for every row to be a child. The last loading test replaces the inline AsyncTask executor with a
 * queue, so it can choose when background work runs.
 */
package com.melrarel.appbackup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.MenuItem;
import android.support.v7.widget.SearchView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.melrarel.applock.R;
import com.melrarel.util.AppSettings;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The App Backup list and its Backup, Share, Uninstall and check-all footer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class AppBackupTest extends PartsTest {

	/**
	 * Set by openBackup, so a test must call openBackup before using the row helpers.
	 */
	private AppBackupFragment part;

	/** A launcher app whose APK, if readable, holds its package name. */
	private byte[] install(String pkg, String label, int flags, boolean readable) throws Exception {
		// The fake APK lives in the app's files folder. When readable is false it is never
		// written, so sourceDir names a file that does not exist.
		File apk = new File(app.getFilesDir(), pkg + ".apk");
		if (readable) {
			// The content is the package name plus a fixed suffix, for example "com.a apk bytes",
			// so each copy can be matched to its source.
			Files.write(apk.toPath(), (pkg + " apk bytes").getBytes());
		}
		ApplicationInfo ai = new ApplicationInfo();
		ai.packageName = pkg;
		ai.sourceDir = apk.getPath();
		ai.flags = flags;
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.versionName = "1.0";
		pi.applicationInfo = ai;
		// Registers the package, and the resolve info below makes it answer a MAIN/LAUNCHER query,
		// which is what puts the app in the list.
		shadowOf(app.getPackageManager()).installPackage(pi);
		ResolveInfo ri = new ResolveInfo();
		ri.nonLocalizedLabel = label;
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = pkg;
		ri.activityInfo.name = pkg + ".Main";
		ri.activityInfo.applicationInfo = ai;
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
		// Returns the bytes so a test can compare them with the backup copy. Returns null for an
		// unreadable app.
		return readable ? Files.readAllBytes(apk.toPath()) : null;
	}

	private void openBackup() {
		activity = open(0);
		part = part(activity, AppBackupFragment.class);
	}

	private ListView list() {
		return (ListView) view(part, R.id.app_list);
	}

	private List<String> rows(int id) {
		List<String> texts = new ArrayList<>();
		// Reads only the rows the ListView has laid out as children, which is why the class asks
		// for a tall screen.
		for (int i = 0; i < list().getChildCount(); i++) {
			texts.add(((TextView) list().getChildAt(i).findViewById(id)).getText().toString());
		}
		return texts;
	}

	private List<Boolean> checks() {
		List<Boolean> checks = new ArrayList<>();
		for (int i = 0; i < list().getChildCount(); i++) {
			checks.add(((CheckBox) list().getChildAt(i).findViewById(R.id.ckhBox)).isChecked());
		}
		return checks;
	}

	/** The app's own launcher "App Lock" is listed too. */
	private void clickRow(String label) {
		// The child index is used as the adapter position, which holds only while the list is not
		// scrolled.
		int pos = rows(R.id.tvDetail).indexOf(label);
		// performItemClick calls the same item-click listener a tap would, which toggles the row's
		// check.
		list().performItemClick(list().getChildAt(pos), pos, list().getItemIdAtPosition(pos));
		idle();
	}

	private String footer() {
		return ((TextView) view(part, R.id.lblChecked)).getText().toString();
	}

	@Test
	public void backupCopiesCheckedApksUnderCleanedLabelsAndMarksThemOnSdCard() throws Exception {
		// Labels with ':', '\' and '|' check the naming of backup files. The test expects "Zeta:
		// Pro" to become "ZetaPro.apk" and "My\App|1" to become "MyApp1.apk", while the rows keep
		// showing the labels unchanged.
		byte[] zeta = install("com.zeta", "Zeta: Pro", 0, true);
		byte[] my = install("com.my", "My\\App|1", 0, true);
		// System apps are hidden by default here, so Settings is not among the rows that follow.
		install("com.sys", "Settings", ApplicationInfo.FLAG_SYSTEM, true);
		openBackup();
		assertEquals(Arrays.asList("App Lock", "My\\App|1", "Zeta: Pro"), rows(R.id.tvDetail));

		clickRow("Zeta: Pro");
		clickRow("My\\App|1");
		click(part, R.id.layoutBackup);

		// Tasks run inline, so by now the progress dialog already shows the done text under its
		// in-progress title.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.backup_in_progress), shadowOf(progress).getTitle());
		assertEquals(app.getString(R.string.done),
				((TextView) progress.findViewById(R.id.txtDone)).getText().toString());
		String onSd = app.getString(R.string.onsdCard);
		// Only the two checked rows gain the on-SD-card text. The first row, App Lock, was not
		// checked.
		assertEquals(Arrays.asList("", onSd, onSd), rows(R.id.tvOnSdCard));
		File out = new File(AppSettings.getOutputFolder(app));
		String[] names = out.list();
		Arrays.sort(names);
		assertEquals(Arrays.asList("MyApp1.apk", "ZetaPro.apk"), Arrays.asList(names));
		assertArrayEquals(my, Files.readAllBytes(new File(out, "MyApp1.apk").toPath()));
		assertArrayEquals(zeta, Files.readAllBytes(new File(out, "ZetaPro.apk").toPath()));
	}

	@Test
	public void shareOpensChooserSendingCopiesOfCheckedApks() throws Exception {
		install("com.b", "Bravo", 0, true);
		install("com.a", "Alpha", 0, true);
		openBackup();
		clickRow("Bravo");
		clickRow("Alpha");
		click(part, R.id.layoutShare);

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, files.size());
		// Alpha comes first even though Bravo was checked first, so the shared files follow row
		// order. The file has Alpha's label as its name and com.a's bytes as its content.
		assertEquals("Alpha.apk", files.get(0).getLastPathSegment());
		assertEquals("com.a apk bytes", new String(Files.readAllBytes(new File(files.get(0).getPath()).toPath())));
	}

	@Test
	public void uninstallAsksThenOpensSystemUninstallPerCheckedApp() throws Exception {
		install("com.b", "Bravo", 0, true);
		install("com.a", "Alpha", 0, true);
		openBackup();
		clickRow("Bravo");
		clickRow("Alpha");
		click(part, R.id.layoutDelete);
		// Nothing starts until the confirmation dialog is accepted.
		assertNull(shadowOf(activity).getNextStartedActivity());

		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		List<String> removed = new ArrayList<>();
		// Drains every started activity. Each one must be a delete request, one for each checked
		// app.
		for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null;) {
			assertEquals(Intent.ACTION_DELETE, i.getAction());
			removed.add(i.getData().toString());
		}
		// Sorted because the order of the delete requests is not part of the expectation.
		removed.sort(null);
		assertEquals(Arrays.asList("package:com.a", "package:com.b"), removed);
	}

	@Test
	public void withNothingCheckedBackupShareAndUninstallOnlyAskToSelect() throws Exception {
		install("com.a", "Alpha", 0, true);
		openBackup();
		clickRow("Alpha");
		// The second click unchecks the row again, leaving nothing checked.
		clickRow("Alpha");
		for (int button : new int[] { R.id.layoutBackup, R.id.layoutShare, R.id.layoutDelete }) {
			// Cleared before each button so the assertion sees only that button's toast.
			ShadowToast.reset();
			click(part, button);
			assertEquals(app.getString(R.string.select_item), ShadowToast.getTextOfLatestToast());
		}
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(shadowOf(activity).getNextStartedActivity());
		// The output folder must exist and stay empty, because list() on a missing folder returns
		// null.
		assertEquals(0, new File(AppSettings.getOutputFolder(app)).list().length);
	}

	@Test
	public void checkAllFooterFollowsTheRows() throws Exception {
		install("com.b", "Bravo", 0, true);
		install("com.a", "Alpha", 0, true);
		openBackup();
		String checkAll = app.getString(R.string.checkedunCheckedAll);
		String uncheckAll = app.getString(R.string.UncheckedunCheckedAll);
		assertEquals(checkAll, footer());

		click(part, R.id.layoutChecked);
		// Three rows in label order: Alpha, App Lock, Bravo.
		assertEquals(Arrays.asList(true, true, true), checks());
		assertEquals(uncheckAll, footer());

		clickRow("Alpha");
		assertEquals(Arrays.asList(false, true, true), checks());
		// A single unchecked row is enough to turn the footer back to offering "Check all".
		assertEquals(checkAll, footer());

		// The label offers "Check all", so pressing it must check every row.
		click(part, R.id.layoutChecked);
		assertEquals(Arrays.asList(true, true, true), checks());
		assertEquals(uncheckAll, footer());
		assertTrue(((CheckBox) view(part, R.id.chkFooter)).isChecked());
	}

	@Test
	public void listKeepsSystemAppsOnlyWhenShownAndSkipsUnreadableApks() throws Exception {
		install("com.sys", "Settings", ApplicationInfo.FLAG_SYSTEM, true);
		install("com.gone", "Gone", 0, false);
		install("com.a", "Alpha", 0, true);
		// Turns on system apps, so Settings is listed. Gone has no APK file on disk and must be
		// dropped.
		AppSettings.showSystemApp(app);
		File out = new File(AppSettings.getOutputFolder(app));
		out.mkdirs();
		// An empty file with the app's cleaned label is enough to mark Alpha as already on the SD
		// card.
		new File(out, "Alpha.apk").createNewFile();
		openBackup();
		assertEquals(Arrays.asList("Alpha", "App Lock", "Settings"), rows(R.id.tvDetail));
		assertEquals(Arrays.asList(app.getString(R.string.onsdCard), "", ""), rows(R.id.tvOnSdCard));
	}

	@Test
	public void refreshReloadsTheListWithOneReceiver() throws Exception {
		openBackup();
		// Installed after the list first loaded, so only a refresh can show it.
		install("com.a", "Alpha", 0, true);
		// Refreshing twice checks that each refresh does not register one more "Refresh List"
		// receiver.
		for (int i = 0; i < 2; i++) {
			click(part, R.id.layoutRefresh);
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
		}
		assertEquals(Arrays.asList("Alpha", "App Lock"), rows(R.id.tvDetail));
		long reloaders = shadowOf(app).getRegisteredReceivers().stream()
				.filter(w -> w.intentFilter.hasAction("Refresh List")).count();
		assertEquals(1, reloaders);
	}

	@Test
	public void failedCopyLeavesNoBackupBehind() throws Exception {
		install("com.a", "Alpha", 0, true);
		openBackup();
		clickRow("Alpha");
		new File(app.getFilesDir(), "com.a.apk").delete();
		click(part, R.id.layoutBackup);
		assertEquals(0, new File(AppSettings.getOutputFolder(app)).list().length);
	}

	/** Runs the background work of the queued tasks; their results wait for the main thread. */
	private static void runAll(List<Runnable> background) {
		while (!background.isEmpty()) {
			// Runs tasks in queue order, and the loop also runs any task queued while another
			// runs. Their results are posted to the main looper and wait there until idle().
			background.remove(0).run();
		}
	}

	@Test
	public void searchAndReloadWhileLoadingLeaveTheShownListIntact() throws Exception {
		List<Runnable> background = new ArrayList<>();
		// Replaces PartsTest's inline executor with a queue, so background work runs only when
		// runAll is called.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		install("com.a", "Alpha", 0, true);
		openBackup();
		// Makes the activity build its options menu so the search item can be found.
		activity.invalidateOptionsMenu();
		idle();
		MenuItem search = shadowOf(activity).getOptionsMenu().findItem(R.id.apps_menu_search);
		((SearchView) search.getActionView()).setQuery("Alpha", true);
		runAll(background);
		idle();
		assertEquals(Arrays.asList("Alpha", "App Lock"), rows(R.id.tvDetail));

		install("com.b", "Bravo", 0, true);
		// Asks for a reload while the search is still applied, then runs that reload's background
		// work before the main thread gets its result.
		app.sendBroadcast(new Intent("Refresh List"));
		idle();
		runAll(background);
		// ListView keeps its own item count. If the loader changed the adapter's data without the
		// main thread telling the list, the two counts would differ.
		assertEquals("the list on screen is not changed from the loader's thread", list().getCount(),
				list().getAdapter().getCount());
		idle();
		// Once the result is handled on the main thread, the reload shows all three apps.
		assertEquals(Arrays.asList("Alpha", "App Lock", "Bravo"), rows(R.id.tvDetail));
	}

	@Test
	public void labelsSortByTheirShownText() {
		PackageInfoImp spaced = new PackageInfoImp(), plain = new PackageInfoImp();
		// A plain string compare would put " Bravo" first, because a space sorts before 'A'. The
		// test requires it to sort after "Alpha".
		spaced.setLabel(" Bravo");
		plain.setLabel("Alpha");
		assertTrue(spaced.compareTo(plain) > 0);
		assertTrue(plain.compareTo(spaced) < 0);
	}
}
