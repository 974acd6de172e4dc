/*
 * Tests the video side of the vault through its fragment. Selections come back as an Intent
 * carrying a CustomParsableObject under "all_path", and the tests then check the stored list and
 * the fragment's item count. video() registers media files and makes them playable by giving them
 * a duration. pick() builds such a result by hand so a test can skip the picker, and picked()
 * reads the selected set back out of a result.
 */
package com.melrarel.photo_vault;

import static org.junit.Assert.*;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.melrarel.applock.R;

import java.io.File;
import java.util.*;

import nl.solmerel.polypicker.VideoPickerActivity;
import nl.solmerel.polypicker.utils.CustomParsableObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

public class VideoVaultTest extends VaultTestSupport {

	/** A video listed in MediaStore, its file made when exists, playable when it has a duration. */
	private File video(String rel, boolean exists, boolean playable) throws Exception {
		File f = media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, rel, exists);
		// Registering a duration for the path is what makes the video playable; without it the
		// file is still listed in MediaStore but is not expected in the picker's result.
		if (playable) ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(f.getPath()),
				MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
		return f;
	}

	private static Set<FileInfo> picked(Intent result) {
		return ((CustomParsableObject) result.getSerializableExtra("all_path")).getmSelectedVideos();
	}

	/**
	 * Builds the same kind of result the picker returns, one FileInfo per file holding only path
	 * and name; the HashSet keeps no order, so tests that index the stored list cannot rely on
	 * argument order.
	 */
	private static Intent pick(File... files) {
		Set<FileInfo> set = new HashSet<>();
		for (File f : files) {
			FileInfo i = new FileInfo();
			i.setFilePath(f.getPath());
			i.setFileName(f.getName());
			set.add(i);
		}
		CustomParsableObject o = new CustomParsableObject();
		o.addData(set);
		return new Intent().putExtra("all_path", o);
	}

	@Test
	public void playableVideosPickedAreHiddenListedKeptRescannedUnhiddenAndDeleted() throws Exception {
		File a = video("Movies/a.mp4", true, true), b = video("DCIM/b.mp4", true, true);
		video("Movies/silent.mp4", true, false);
		video("Movies/gone.mp4", false, true);
		Fragment f = open(2);
		Intent started = pressPlus(f, VideoPickerActivity.class);
		Intent result = runPicker(VideoPickerActivity.class, started, 2, 0, 1);
		Set<String> paths = new HashSet<>();
		for (FileInfo i : picked(result)) paths.add(i.getFilePath());
		// Of the four videos only a and b come back: silent.mp4 has no duration and gone.mp4 has
		// no file on disk.
		assertEquals(new HashSet<>(Arrays.asList(a.getPath(), b.getPath())), paths);
		hideKeepRescanUnhideDelete(2, f, started, result, a, b);
	}

	@Test
	public void staleEntriesAreDroppedAndTheOthersStillListed() throws Exception {
		Fragment f = open(2);
		deliver(pressPlus(f, VideoPickerActivity.class), pick(file("a.mp4"), file("b.mp4"), file("c.mp4")));
		// Index 1 of three entries is taken so the dropped entry sits between two that stay,
		// checking that removal neither shifts nor loses its neighbours.
		FileInfo stale = stored(2).getFilesList().get(1); // between two that stay
		// Deleting the moved copy at getNewPath is what makes the stored entry stale.
		assertTrue(new File(stale.getNewPath()).delete());
		// Reopening the fragment is where the stale entry is expected to leave both the stored
		// list and the shown count.
		f = open(2);
		assertEquals(2, stored(2).getFilesList().size());
		assertFalse(stored(2).getFilesList().contains(stale));
		assertEquals(2, count(f));
	}

	@Test
	public void pickWithNothingSelectedChangesNothing() throws Exception {
		File a = file("DCIM/a.mp4"), b = video("DCIM/b.mp4", true, true);
		Fragment f = open(2);
		deliver(pressPlus(f, VideoPickerActivity.class), pick(a));
		Intent started = pressPlus(f, VideoPickerActivity.class);
		Intent result = runPicker(VideoPickerActivity.class, started, 1, 0, 0); // tap, untap
		// With nothing selected the result carries an empty set; delivering it must leave a
		// hidden, b in place and the count at one.
		assertTrue(picked(result).isEmpty());
		deliver(started, result);
		assertHidden(2, a);
		assertTrue(b.exists());
		assertEquals(1, count(f));
	}
}
