/*
 * Builds, off the main thread, the list of hidden photo or video files for a given type and hands
 * it to a PhotoVideoListner on the main thread. doInBackground gets a name-to-path table from
 * Util.findImageFiles and keeps only entries whose file still exists. For each kept entry it fills
 * a FileInfo with the name, the stored path and the original path computed by
 * Util.getOriginalFilePath. Exceptions thrown by the listener callbacks are swallowed.
 */
package com.melrarel.util;

import android.content.Context;
import android.os.AsyncTask;

import com.melrarel.photo_vault.FileInfo;
import com.melrarel.photo_vault.PhotoVideoListner;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public class PhotoLoader extends AsyncTask<Void, Void, ArrayList<FileInfo>> {

	private Context context;
	private int type;
	private PhotoVideoListner listner;

	public PhotoLoader(int type, PhotoVideoListner Listner, Context context) {
		this.type = type;
		this.listner = Listner;
		this.context = context;
	}

	@Override
	protected ArrayList<FileInfo> doInBackground(Void... params) {
		Hashtable<String, String> externalFolder = Util.findImageFiles(context, type);

		// Hashtable iteration order is unspecified, so the resulting list has no guaranteed order.
		Set<String> keySet = externalFolder.keySet();
		Iterator<String> iterator = keySet.iterator();
		ArrayList<FileInfo> hideFiles = new ArrayList<>();

		while (iterator.hasNext()) {
			String next = iterator.next();
			FileInfo fileInfo = new FileInfo();
			fileInfo.setFileName(next);
			String path = externalFolder.get(next);
			File file = new File(path);

			// Entries whose file no longer exists are silently left out of the list.
			if (file.exists()) {
				String newPath = Util.getOriginalFilePath(path);
				// FileInfo keeps both locations: the original path derived from the stored one,
				// and the stored path itself as newpath.
				fileInfo.setFilePath(newPath);
				fileInfo.setNewpath(path);
				hideFiles.add(fileInfo);
			}

		}

		return hideFiles;
	}

	@Override
	protected void onPreExecute() {
		try {
			listner.onPreExecute();
		} catch (Exception e) {
		}
	}

	@Override
	protected void onPostExecute(ArrayList<FileInfo> result) {
		try {
			listner.onPostExecute(result);
		} catch (Exception e) {
		}
	}

}
