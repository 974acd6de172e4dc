package com.melrarel.applock;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Preference helpers: the locked-apps preferences (one boolean per package) and the default
 * preferences keyed by a string resource's text, where the pattern lives.
 */
public class PrefUtils {
	private static final String APPS_PREFS = "locked_apps";

	private final SharedPreferences mPrefs;
	private final Context mContext;

	public PrefUtils(Context context) {
		mContext = context;
		mPrefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
	}

	public static SharedPreferences appsPrefs(Context context) {
		return context.getSharedPreferences(APPS_PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * A new mutable set of the packages stored as locked.
	 */
	public static Set<String> getLockedApps(Context context) {
		Set<String> apps = new HashSet<String>();
		for (Map.Entry<String, ?> entry : appsPrefs(context).getAll().entrySet()) {
			if (Boolean.TRUE.equals(entry.getValue())) {
				apps.add(entry.getKey());
			}
		}
		return apps;
	}

	public static void apply(SharedPreferences.Editor editor) {
		editor.apply();
	}

	public String getString(int keyResId) {
		return mPrefs.getString(mContext.getString(keyResId), null);
	}

	public void put(int keyResId, String value) {
		apply(mPrefs.edit().putString(mContext.getString(keyResId), value));
	}
}
