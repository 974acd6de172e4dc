/*
 * Photo vault tests on page 1 of MainActivity, built on VaultTestSupport. Files get MediaStore
 * image rows, are picked through ImagePickerActivity, and the result is delivered back to the
 * fragment, which hides them. The first test hands off to the shared hide, keep, rescan, unhide
 * and delete sequence; the second checks a pick with nothing selected.
 */
package com.melrarel.photo_vault;

import static org.junit.Assert.*;

import android.content.Intent;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.melrarel.applock.R;

import java.io.File;
import java.util.*;

import nl.solmerel.polypicker.ImagePickerActivity;
import org.junit.Test;

public class PhotoVaultTest extends VaultTestSupport {

	/**
	 * A picker result in the form the vault reads it: the chosen paths under the all_path extra.
	 */
	private Intent pick(String... paths) {
		return new Intent().putExtra("all_path", paths);
	}

	@Test
	public void pickedPhotosAreHiddenListedKeptRescannedUnhiddenAndDeleted() throws Exception {
		File a = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera/a.jpg", true);
		File b = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Pictures/b.jpg", true);
		Fragment f = open(1);
		Intent started = pressPlus(f, ImagePickerActivity.class);
		Intent result = runPicker(ImagePickerActivity.class, started, 2, 0, 1);
		// The paths are compared as sets because their order depends on the provider's
		// newest-first rows and on the tap order.
		assertEquals(new HashSet<>(Arrays.asList(b.getPath(), a.getPath())),
				new HashSet<>(Arrays.asList(result.getStringArrayExtra("all_path"))));
		hideKeepRescanUnhideDelete(1, f, started, result, a, b);
	}

	@Test
	public void pickWithNothingSelectedChangesNothing() throws Exception {
		// a is a plain file with no MediaStore row and is hidden through a hand-made result; b has
		// a row, so it is the picker's single item.
		File a = file("DCIM/a.jpg"), b = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/b.jpg", true);
		Fragment f = open(1);
		deliver(pressPlus(f, ImagePickerActivity.class), pick(a.getPath()));
		Intent started = pressPlus(f, ImagePickerActivity.class);
		Intent result = runPicker(ImagePickerActivity.class, started, 1, 0, 0); // tap, untap
		// Done with nothing selected returns an empty array, and delivering it leaves a as the
		// only hidden file with b still in place.
		assertEquals(0, result.getStringArrayExtra("all_path").length);
		deliver(started, result);
		assertHidden(1, a);
		assertTrue(b.exists());
		assertEquals(1, count(f));
	}
}
