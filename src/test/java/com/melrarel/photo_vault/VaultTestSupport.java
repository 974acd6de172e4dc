/*
 * Shared Robolectric harness for the photo and video vault pages of MainActivity. An in-memory
 * content provider replaces Robolectric's media provider, so rows come back under the URI they
 * were inserted with. AsyncTask work runs at once, while its results wait for the main looper to
 * idle. Helpers create files on external storage, open a page, press its plus button, run a picker
 * and deliver the result, then drive the grid, options menu and confirm dialogs. Checks compare
 * the HideFile store in AppSettings with the files on disk, and hideKeepRescanUnhideDelete chains
 * these steps into one sequence for either page.
 */
package com.melrarel.photo_vault;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.*;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.Window;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.melrarel.applock.MainActivity;
import com.melrarel.applock.R;
import com.melrarel.service.DetectorService;
import com.melrarel.util.AppSettings;
import com.melrarel.video_vault.VideoVaultFragment;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Drives the vault parts of MainActivity the way a user does; page 1 photos, page 2 videos. */
@RunWith(RobolectricTestRunner.class)
public abstract class VaultTestSupport {

	/**
	 * MediaStore rows per table. Robolectric's FakeMediaProvider refuses _data, renames the file
	 * and returns every row for every media URI (internal videos = external images).
	 */
	public static class Media extends ContentProvider {
		/**
		 * Rows are kept in insert order, and a row's position plus one is its _id.
		 */
		private final List<ContentValues> rows = new ArrayList<>();
		@Override public boolean onCreate() { return true; }
		@Override public Uri insert(Uri uri, ContentValues v) {
			// The copy leaves the caller's values untouched while _id and uri are added.
			v = new ContentValues(v);
			v.put("_id", rows.size() + 1);
			v.put("uri", uri.toString());
			rows.add(v);
			// After the add, rows.size() equals the new row's _id, so the third insert returns the
			// URI with 3 appended.
			return ContentUris.withAppendedId(uri, rows.size());
		}
		@Override public Cursor query(Uri uri, String[] cols, String s, String[] a, String sort) {
			MatrixCursor c = new MatrixCursor(cols);
			// Selection, arguments and sort order are ignored. Only rows inserted under the same
			// URI string are returned, newest first, and a column the row lacks reads as null.
			for (int i = rows.size() - 1; i >= 0; i--) { // _ID DESC
				if (!rows.get(i).getAsString("uri").equals(uri.toString())) continue;
				Object[] r = new Object[cols.length];
				for (int j = 0; j < cols.length; j++) r[j] = rows.get(i).get(cols[j]);
				c.addRow(r);
			}
			return c;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	protected Context app;
	protected MainActivity main;

	@Before public void setUp() {
		// AsyncTask work runs at execute(); its onPostExecute waits for idle().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Registers the provider under the authority media, which MediaStore URIs use, so inserts
		// and queries reach it.
		Robolectric.setupContentProvider(Media.class, "media");
		app = RuntimeEnvironment.getApplication();
	}

	@After public void tearDown() { DetectorService.isThreadRun = false; }

	protected static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	protected File file(String rel) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), rel);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), rel.getBytes());
		return f;
	}

	/** A MediaStore row for the file at rel, the file made when exists. */
	protected File media(Uri uri, String rel, boolean exists) throws Exception {
		File f = exists ? file(rel) : new File(Environment.getExternalStorageDirectory(), rel);
		ContentValues v = new ContentValues();
		v.put(MediaStore.MediaColumns.DATA, f.getPath());
		v.put(MediaStore.MediaColumns.DISPLAY_NAME, f.getName());
		app.getContentResolver().insert(uri, v);
		return f;
	}

	/** A new MainActivity moved to the page; returns that page's fragment. */
	protected Fragment open(int page) {
		// Each call builds a new MainActivity and stores it in main, so later helpers act on the
		// newest activity; page 1 looks for PhotoVaultFragment and any other page looks for
		// VideoVaultFragment.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(page);
		idle();
		Class<?> type = page == 1 ? PhotoVaultFragment.class : VideoVaultFragment.class;
		for (Fragment f : main.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return f;
		throw new AssertionError("no " + type);
	}

	/**
	 * Clicks the page's plus button and takes the intent that main started for a result, failing
	 * if it targets a different picker class.
	 */
	protected Intent pressPlus(Fragment f, Class<?> picker) {
		f.getView().findViewById(R.id.fab_1).performClick();
		Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(picker.getName(), started.getComponent().getClassName());
		return started;
	}

	/** Runs the picker, checks how many items it offers, taps the cells, presses done. */
	protected Intent runPicker(Class<? extends Activity> picker, Intent started, int offered, int... taps) {
		Activity a = Robolectric.buildActivity(picker, started).setup().get();
		idle();
		GridView grid = a.findViewById(R.id.gallery_grid);
		assertEquals(offered, grid.getAdapter().getCount());
		// performItemClick on a cell toggles its selection, so tapping a cell twice takes the
		// selection back; the position also serves as the id.
		for (int t : taps) grid.performItemClick(null, t, t);
		// clickMenuItem reports whether the done item was handled, and the picker must then have
		// set RESULT_OK.
		assertTrue(shadowOf(a).clickMenuItem(R.id.action_done));
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		return shadowOf(a).getResultIntent();
	}

	protected void deliver(Intent started, Intent result) {
		// Hands the result to main as if the picker had returned, then idles so the posted work
		// completes.
		shadowOf(main).receiveResult(started, Activity.RESULT_OK, result);
		idle();
	}

	protected static GridView grid(Fragment f) { return f.getView().findViewById(R.id.gallery_grid); }

	protected static int count(Fragment f) {
		ListAdapter a = grid(f).getAdapter();
		// A grid that has no adapter yet counts as 0 items.
		return a == null ? 0 : a.getCount();
	}

	protected static FileInfo select(Fragment f, int pos) {
		// Clicks the item to select it and returns the FileInfo the adapter holds at pos.
		grid(f).performItemClick(null, pos, pos);
		return (FileInfo) grid(f).getAdapter().getItem(pos);
	}

	/** Chooses a visible item of the activity's real options menu. */
	protected void menu(int id) {
		// The item must be visible in the options menu; it is then dispatched through
		// onMenuItemSelected the way a tap would be.
		MenuItem item = shadowOf(main).getOptionsMenu().findItem(id);
		assertTrue(item.isVisible());
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		idle();
	}

	protected static void confirm() {
		// Presses the positive button of the newest AlertDialog and idles so the work it starts
		// can finish.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	protected HideFile stored(int page) {
		// Page 1 reads the photo store; every other page reads the video store.
		return page == 1 ? AppSettings.getHidePhotoArray(app) : AppSettings.getHideVideoArray(app);
	}

	/** The store names exactly these originals; each is gone and its hidden file exists. */
	protected void assertHidden(int page, File... originals) {
		Set<String> paths = new HashSet<>();
		for (FileInfo i : stored(page).getFilesList()) {
			paths.add(i.getFilePath());
			// Each stored entry's original path must be gone and its new path must exist; the set
			// of paths must also equal the originals, with no extra or missing entry.
			assertFalse(new File(i.getFilePath()).exists());
			assertTrue(new File(i.getNewPath()).exists());
		}
		Set<String> want = new HashSet<>();
		for (File o : originals) want.add(o.getPath());
		assertEquals(want, paths);
	}

	/** From the picked result on: hide, list, keep, rescan after loss, unhide one, delete one. */
	protected void hideKeepRescanUnhideDelete(int page, Fragment f, Intent started, Intent result, File a, File b)
			throws Exception {
		deliver(started, result);
		assertHidden(page, a, b);
		assertEquals(2, count(f));

		// A fresh activity shows the same two items, so the list is rebuilt from the store.
		f = open(page);
		assertEquals(2, count(f));

		// The store is wiped, to null for photos and to an empty HideFile for videos; refresh plus
		// confirm must rebuild it from the hidden files and restore both entries.
		if (page == 1) AppSettings.saveHideFillesPhoto(app, null);
		else AppSettings.saveHideFillesVideo(app, new HideFile());
		menu(R.id.apps_menu_refresh);
		confirm();
		assertHidden(page, a, b);
		assertEquals(2, count(f));

		// Unhiding the first item moves it back to its original path and drops it from both the
		// grid and the store.
		FileInfo first = select(f, 0);
		menu(R.id.item_unlock);
		assertTrue(new File(first.getFilePath()).exists());
		assertFalse(new File(first.getNewPath()).exists());
		assertEquals(1, count(f));
		assertEquals(1, stored(page).getFilesList().size());

		// The remaining item is now at position 0; deleting it removes the hidden file and leaves
		// the grid and the store empty.
		FileInfo last = select(f, 0);
		menu(R.id.item_delete);
		confirm();
		assertFalse(new File(last.getNewPath()).exists());
		assertEquals(0, count(f));
		assertTrue(stored(page).getFilesList().isEmpty());

		// Files hidden after a rescan of the empty vault are listed.
		menu(R.id.apps_menu_refresh);
		confirm();
		assertEquals(0, count(f));
		// The originals are written again and the same result is delivered, so both files are
		// hidden anew.
		for (File o : new File[] { a, b }) Files.write(o.toPath(), o.getName().getBytes());
		f.getView().findViewById(R.id.fab_1).performClick();
		deliver(shadowOf(main).getNextStartedActivityForResult().intent, result);
		assertHidden(page, a, b);
		assertEquals(2, count(f));
	}
}
