package com.melrarel.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.melrarel.applock.R;
import com.melrarel.photo_vault.ImageUnHider;
import com.melrarel.service.DetectorService;
import com.melrarel.service.ScreenStateService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Helpers shared by the screens, the services and the vaults.
 */
public class Util {

	public static boolean isScreenStateServiceRunning(Context context) {
		return isServiceRunning(context, ScreenStateService.class);
	}

	public static boolean isDetectorServiceRunning(Context context) {
		return isServiceRunning(context, DetectorService.class);
	}

	private static boolean isServiceRunning(Context context, Class<?> service) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (service.getName().equals(info.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The installed application's info, or null when the package is not installed.
	 */
	public static ApplicationInfo getaApplicationInfo(String packageName, Context context) {
		try {
			return context.getPackageManager().getApplicationInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static void setBackgroundDrawable(View view, Drawable drawable) {
		view.setBackground(drawable);
	}

	/**
	 * Copies one file to another path; false on any failure, and then a copy begun is removed.
	 */
	public static boolean copyFile(String from, String to) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(from);
			out = new FileOutputStream(to);
			byte[] buff = new byte[1024 * 8];
			int read;
			while ((read = in.read(buff)) != -1) {
				out.write(buff, 0, read);
			}
			return true;
		} catch (Exception e) {
			if (out != null) {
				new File(to).delete();
			}
			return false;
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
			try {
				out.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Shows used and total external storage in the memory bar of a part's layout, or hides the bar
	 * when the setting is off.
	 */
	public static void showMemoryBar(View rootView, Context context) {
		View layout = rootView.findViewById(R.id.memory_layout);
		if (!AppSettings.isShowMemoryUses(context)) {
			layout.setVisibility(View.GONE);
			return;
		}
		layout.setVisibility(View.VISIBLE);
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		long total = stat.getTotalBytes();
		long used = total - stat.getAvailableBytes();
		ProgressBar bar = (ProgressBar) rootView.findViewById(R.id.memory_bar);
		bar.setMax(100);
		bar.setProgress(total == 0 ? 0 : (int) (used * 100 / total));
		((TextView) rootView.findViewById(R.id.txtMemory)).setText(context.getString(R.string.memory_used,
				Formatter.formatFileSize(context, used), Formatter.formatFileSize(context, total)));
	}

	/**
	 * Puts the banner into its layout and asks for an ad, only once ads are due.
	 */
	public static void showBannerAd(AdView adView, LinearLayout layout, Context context) {
		if (AppSettings.isShowAds(context)) {
			layout.addView(adView);
			adView.loadAd();
		}
	}

	public static void showInterstitialAd(InterstitialAd interstitialAd, Context context) {
		if (AppSettings.isShowAds(context)) {
			interstitialAd.loadAd();
			if (interstitialAd.isLoaded()) {
				interstitialAd.show();
			}
		}
	}

	/**
	 * File name -> hidden path for every file in the vault folder of a type (1 photos, 2 videos).
	 * The vault mirrors the original absolute paths, so its sub-folders are searched too.
	 */
	public static Hashtable<String, String> findImageFiles(Context ctx, int type) {
		Hashtable<String, String> found = new Hashtable<>();
		ArrayList<File> folders = new ArrayList<>();
		folders.add(ImageUnHider.getVaultFolder(type));
		while (!folders.isEmpty()) {
			File[] files = folders.remove(folders.size() - 1).listFiles();
			if (files == null) {
				continue;
			}
			for (File file : files) {
				if (file.isDirectory()) {
					folders.add(file);
				} else {
					found.put(file.getName(), file.getPath());
				}
			}
		}
		return found;
	}

	/**
	 * The path a hidden file came from: what follows the type folder inside the vault, e.g.
	 * /sdcard/.applock_vault/photos/sdcard/DCIM/a.jpg gives /sdcard/DCIM/a.jpg.
	 */
	public static String getOriginalFilePath(String hiddenPath) {
		String vault = "/" + ImageUnHider.VAULT_FOLDER + "/";
		int start = hiddenPath.indexOf(vault) + vault.length();
		return hiddenPath.substring(hiddenPath.indexOf('/', start));
	}

	/**
	 * The duration in milliseconds, or 0 when it is unknown or cannot be read.
	 */
	public static long getVideoDuration(String path, Context ctx) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			return duration == null ? 0 : Long.parseLong(duration);
		} catch (Exception e) {
			return 0;
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
			}
		}
	}
}
