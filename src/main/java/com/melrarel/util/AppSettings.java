/*
 * Static accessors over one private SharedPreferences file, named by KEY, that hold every user
 * setting of the app lock and photo vault. Each getter supplies its own default when a key is
 * absent. Each setter writes with commit(), a synchronous disk write on the calling thread.
 * Nothing is cached: every call reopens the preferences through the context. Some values are
 * derived rather than stored directly: "password set" means a non-empty password, the toggle
 * methods flip the stored boolean, hidden photo and video lists are kept as Gson JSON, and the
 * install time is recorded lazily by the first isShowAds call.
 */
package com.melrarel.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.google.gson.Gson;
import com.melrarel.photo_vault.HideFile;

import java.util.concurrent.TimeUnit;

public class AppSettings {
	/**
	 * Name of the preferences file shared by every method here. Changing it would orphan all
	 * stored settings, including the password.
	 */
	private static final String KEY = "AppSettingsq";
	/**
	 * Both operands are compile-time constants, so this resolves to KEY_BG_INDEX followed by
	 * "PREF_PWD" even though KEY_BG_INDEX is declared below. Editing KEY_BG_INDEX therefore also
	 * changes the password key, which would make isPaswordSet return false for existing users.
	 */
	private static final String PREF_PWD = AppSettings.KEY_BG_INDEX + "PREF_PWD";


	/*********************  CONFIGURATION SETTINGS *************************/
	private static final String PREF_INSTALL_TIME = "InstallTime";
	private static final String PREF_APP_STATUS = "APP_STATUS";
	private static final String SHOW_SYSTEM_APP = "ShowSystemApp1";
	/**
	 * Also the prefix of PREF_PWD; the two keys differ only by that suffix, so they coexist in the
	 * file.
	 */
	private static final String KEY_BG_INDEX = "MEMORY_USESKEY_BG_INDEX";
	private static final String OUT_PUT_FOLDER = "outputFolder1";
	private static final String HIDE_PHOTO = "Hide_File_Prefrence1";
	private static final String HIDE_VIDEO = "Hide_VIDEO_PREFRENCE1";
	private static final String RELOCK = "RelockEnableDisable";
	/**
	 * Both relock keys are derived from RELOCK, so renaming RELOCK moves all three keys at once.
	 */
	private static final String RELOCK_INDEX = RELOCK+"_INDEX";
	private static final String RELOCK_AFTER_SCREEN_OFF = RELOCK+"_INDEXAFTER_SCREENOFF";
	private static final String NOTIFICATION_PREF = "Notification_setting";
	private static final String DEVICE_ADMIN = "AdtoDeviceAdmin";
	private static final String KEY_SELECTED_LANGUAGE = "selected_language";
	private static final String KEY_MEMORY_USES = "MEMORY_USES";
	private static final String PREF_PATTERN_NUM = "NUMBER_OR_PATTERN";
	private static final String PREF_LOCK_NEW_APPS = "Lock_NEW_APPS";
	private static final String PATTERN_LOCK_SET = "PATTERN_LOCK_SET";
	private static final String STELTH_MODE = "Stelth_mode";
	private static final String PREF_QUESTION = "SecurityQuestion";
	private static final String PREF_ANSWER = "SecurityAnswer";



	/*********************  LANGUAGE  *************************/

	public static void setSelectedLanguageIndex(Context context,int index) {
		// Any failure is swallowed, which leaves the previously stored index in place.
		try {
			SharedPreferences preferences = context.getSharedPreferences(KEY,Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt(KEY_SELECTED_LANGUAGE, index);
			editor.commit();
		} catch (Exception e) {
		}
	}

	public static int getSelectedLanguageIndex(Context context) {
		final SharedPreferences preferences =context.getSharedPreferences(KEY,Context.MODE_PRIVATE);
		// Defaults to index 0 when nothing has been chosen.
		return preferences.getInt(KEY_SELECTED_LANGUAGE, 0);
	}

	/*********************  ADS (shown two days after install) *************************/
	public static boolean isShowAds(Context context){
		// The result stays false on the very first call and on every call until the two-day window
		// has passed.
		boolean isShow = false;
		SharedPreferences preferences = context.getSharedPreferences(KEY,Context.MODE_PRIVATE);
		long installTime = preferences.getLong(PREF_INSTALL_TIME, 0);
		// A stored 0 means "never recorded". The first call stores the current time and returns
		// false, so the clock starts then rather than at actual install.
		if(installTime==0){
			preferences.edit().putLong(PREF_INSTALL_TIME, System.currentTimeMillis()).commit();
		}else{
			long systemtime = System.currentTimeMillis();
			// The comparison is strict. If the install time is stored as T, the result becomes
			// true only once now exceeds T + 172,800,000 ms; at exactly that instant it is still
			// false.
			if(TimeUnit.DAYS.toMillis(2)+installTime<systemtime){
				isShow = true;
			}
		}
		return isShow;
	}

	/*********************  ENABLE DISABLE APP  ************************/
	public static void changeAppStatus(Context context, boolean status){
		SharedPreferences preferences = context.getSharedPreferences(KEY,Context.MODE_PRIVATE);
		// The stored status is read back by isAppEnable, which the receivers check before acting
		// on screen and boot events.
		preferences.edit().putBoolean(PREF_APP_STATUS, status).commit();
	}

	public static boolean isAppEnable(Context context){
		// Defaults to enabled, both when the key is absent and when reading the preferences
		// throws.
		boolean isEnable = true;
		try{
			SharedPreferences preferences = context.getSharedPreferences(KEY,Context.MODE_PRIVATE);
			isEnable = preferences.getBoolean(PREF_APP_STATUS, true);
		}catch(Exception e){}

		return isEnable;
	}

	/*********************  APP PASSWORD  ************************/
	public static void setPassword(Context context, String password){
		SharedPreferences preferences = context.getSharedPreferences(KEY,Context.MODE_PRIVATE);
		preferences.edit().putString(PREF_PWD, password).commit();
	}

	public static String getPassword(Context context){
		SharedPreferences preferences = context.getSharedPreferences(KEY,Context.MODE_PRIVATE);
		// An empty string is returned when no password is stored, and isPaswordSet depends on that
		// default.
		return preferences.getString(PREF_PWD, "");
	}

	public static boolean isPaswordSet(Context context){
		// Storing an empty string is treated the same as having no password at all.
		return !getPassword(context).isEmpty();
	}


	/****************  Set Background **********************************/
	public static void setBgIndex(Context context, int bgIndex){
		SharedPreferences preferences = context.getSharedPreferences(KEY,Context.MODE_PRIVATE);
		preferences.edit().putInt(KEY_BG_INDEX, bgIndex).commit();
	}

	public static int getBgIndex(Context context){
		SharedPreferences preferences = context.getSharedPreferences(KEY,Context.MODE_PRIVATE);
		// Defaults to index 1, not 0, when no background has been chosen.
		return preferences.getInt(KEY_BG_INDEX, 1);
	}

	/***************** SHOW System APP ************************/
	public static boolean isShowSystemApp(Context context){
		SharedPreferences preferences = context.getSharedPreferences(KEY,Context.MODE_PRIVATE);
		return preferences.getBoolean(SHOW_SYSTEM_APP, false);
	}

	public static void showSystemApp(Context context){
		SharedPreferences preferences = context.getSharedPreferences(KEY,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// Writes the negation of the current value, so two calls restore the original. With the
		// default false, the first call turns system apps on.
		editor.putBoolean(SHOW_SYSTEM_APP, !isShowSystemApp(context));
		editor.commit();
	}

	/*************** Output folder *********************************************/

	public static void setOutputFolder(Context context, String folder){
		SharedPreferences preferences = context.getSharedPreferences(KEY,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// A trailing slash is always appended, so "/sdcard/Backup" is stored as "/sdcard/Backup/".
		// This matches the slash-terminated default, so callers can concatenate file names
		// directly.
		editor.putString(OUT_PUT_FOLDER,folder+"/");
		editor.commit();
	}

	public static String getOutputFolder(Context context){
		SharedPreferences preferences = context.getSharedPreferences(KEY,Context.MODE_PRIVATE);
		// The default is recomputed on each call from external storage and is never written to the
		// preferences.
		String defPath = Environment.getExternalStorageDirectory()+"/App Backup/";
		return preferences.getString(OUT_PUT_FOLDER, defPath);
	}

	/*********************** Hide Photos Array list ****************/

	public static void saveHideFillesPhoto(Context context,HideFile files){
		SharedPreferences sharedPreferences = context.getSharedPreferences(KEY,Context.MODE_PRIVATE);
		Gson gson = new Gson();
		// The whole HideFile is serialized to one JSON string, and each save replaces the previous
		// list entirely.
		String json = gson.toJson(files);
		sharedPreferences.edit().putString(HIDE_PHOTO, json).commit();
	}

	public static HideFile getHidePhotoArray(Context context){
		SharedPreferences sharedPreferences = context.getSharedPreferences(KEY,Context.MODE_PRIVATE);
		String joson = sharedPreferences.getString(HIDE_PHOTO, "");
		Gson gson = new Gson();
		// Gson returns null for the empty default string, so the first read yields a fresh empty
		// HideFile instead of null.
		HideFile files= gson.fromJson(joson, HideFile.class);
		if(files==null){
			files = new HideFile();
		}
		return files;
	}

	public static void showMemoryUses(Context context){
		try {
			SharedPreferences preferences = context.getSharedPreferences(KEY,Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			// A toggle like showSystemApp, but the default is true, so the first call turns the
			// memory display off. Failures leave the setting unchanged.
			editor.putBoolean(KEY_MEMORY_USES, !isShowMemoryUses(context));
			editor.commit();
		} catch (Exception e) {
		}
	}

	public static boolean isShowMemoryUses(Context context){
		SharedPreferences preferences = context.getSharedPreferences(KEY,Context.MODE_PRIVATE);
		return preferences.getBoolean(KEY_MEMORY_USES, true);
	}

	/************** Hide Videos Array List ***********************/

	public static void saveHideFillesVideo(Context context,HideFile files){
		// A null list is ignored, and the previously saved video list is kept.
		if(files!=null){
			SharedPreferences sharedPreferences = context.getSharedPreferences(KEY,Context.MODE_PRIVATE);
			Gson gson = new Gson();
			String json = gson.toJson(files);
			sharedPreferences.edit().putString(HIDE_VIDEO, json).commit();
		}
	}

	public static HideFile getHideVideoArray(Context context){
		SharedPreferences sharedPreferences = context.getSharedPreferences(KEY,Context.MODE_PRIVATE);
		String joson = sharedPreferences.getString(HIDE_VIDEO, "");
		Gson gson = new Gson();
		// Like the photo list, an absent key deserializes to null and is replaced with an empty
		// HideFile.
		HideFile files= gson.fromJson(joson, HideFile.class);
		if(files==null){
			files = new HideFile();
		}
		return files;
	}

	/********************  RELOCK ENABLE DISABLE  **************************/

	public static boolean isRelockEnable(Context context){
		SharedPreferences preferences = context.getSharedPreferences(KEY,Context.MODE_PRIVATE);
		// Relock defaults to off.
		return preferences.getBoolean(RELOCK, false);
	}

	public static void setRelockEnableDisable(Context context,boolean isEnable){
		SharedPreferences preferences = context.getSharedPreferences(KEY,Context.MODE_PRIVATE);
		preferences.edit().putBoolean(RELOCK, isEnable).commit();
	}

	/*************** RELOCK INDEX **********************/

	public static int getRelockIndex(Context context){
		SharedPreferences preferences = context.getSharedPreferences(KEY,Context.MODE_PRIVATE);
		// Defaults to index 0 when none has been saved.
		return preferences.getInt(RELOCK_INDEX, 0);
	}

	public static void setRelockIndex(Context context,int index){
		SharedPreferences preferences = context.getSharedPreferences(KEY,Context.MODE_PRIVATE);
		preferences.edit().putInt(RELOCK_INDEX, index).commit();
	}

	/********************  Relock on screen off **************************/

	public static boolean isRelockAfterScreenOff(Context context){
		SharedPreferences preferences = context.getSharedPreferences(KEY,Context.MODE_PRIVATE);
		// Defaults to false when nothing has been stored.
		return preferences.getBoolean(RELOCK_AFTER_SCREEN_OFF, false);
	}

	public static void setRelockAfterScreenOff(Context context,boolean isEnable){
		SharedPreferences preferences = context.getSharedPreferences(KEY,Context.MODE_PRIVATE);
		preferences.edit().putBoolean(RELOCK_AFTER_SCREEN_OFF, isEnable).commit();
	}

	/********************  NOTIFICATION IN SYSTEM TRAY  **************************/
	public static boolean isShowNofificationIcon(Context context){
		SharedPreferences preferences = context.getSharedPreferences(KEY,Context.MODE_PRIVATE);
		// The tray notification defaults to off.
		return preferences.getBoolean(NOTIFICATION_PREF, false);
	}

	public static void setShowNotifiation(Context context,boolean showNotification){
		SharedPreferences preferences = context.getSharedPreferences(KEY,Context.MODE_PRIVATE);
		preferences.edit().putBoolean(NOTIFICATION_PREF, showNotification).commit();
	}

	/************************* device admin prefernce ***************************/
	public static void setAdToDeviceAdmin(Context context,boolean addAdmin){
		SharedPreferences preferences = context.getSharedPreferences(KEY,Context.MODE_PRIVATE);
		preferences.edit().putBoolean(DEVICE_ADMIN, addAdmin).commit();
	}

	/******************  PATTERN OF Number lock *********************/

	public static boolean isNumberLockSet(Context context){
		SharedPreferences preferences = context.getSharedPreferences(KEY,Context.MODE_PRIVATE);
		// Defaults to true when nothing is stored, so a fresh install reports the number lock.
		return preferences.getBoolean(PREF_PATTERN_NUM, true);
	}

	public static void setNumberOrPattern(Context context,boolean isNumberpattern){
		SharedPreferences preferences = context.getSharedPreferences(KEY,Context.MODE_PRIVATE);
		preferences.edit().putBoolean(PREF_PATTERN_NUM, isNumberpattern).commit();
	}


	/*******************  PATTERN LOCK SET **********************/
	public static boolean isPatternLockSet(Context context){
		SharedPreferences preferences = context.getSharedPreferences(KEY,Context.MODE_PRIVATE);
		// Defaults to false until setPatternLock stores true.
		return preferences.getBoolean(PATTERN_LOCK_SET, false);
	}

	public static void setPatternLock(Context context,boolean isPatternLock){
		SharedPreferences preferences = context.getSharedPreferences(KEY,Context.MODE_PRIVATE);
		preferences.edit().putBoolean(PATTERN_LOCK_SET, isPatternLock).commit();
	}
	/*******************  STELTH MODE **********************/

	public static boolean isPatternVisble(Context context){
		SharedPreferences preferences = context.getSharedPreferences(KEY,Context.MODE_PRIVATE);
		// Reads the same STELTH_MODE key that setStelthMode writes, defaulting to false.
		return preferences.getBoolean(STELTH_MODE, false);
	}

	public static void setStelthMode(Context context,boolean isStelth){
		SharedPreferences preferences = context.getSharedPreferences(KEY,Context.MODE_PRIVATE);
		preferences.edit().putBoolean(STELTH_MODE, isStelth).commit();
	}

	/*******************  LOCK NEW APPS **********************/

	public static boolean isLockNewApps(Context context){
		SharedPreferences preferences = context.getSharedPreferences(KEY,Context.MODE_PRIVATE);
		// Defaults to true, so BootUpReceiver offers to lock each newly installed app unless this
		// is turned off.
		return preferences.getBoolean(PREF_LOCK_NEW_APPS, true);
	}

	public static void setLockNewApps(Context context,boolean isNewAppLockEnable){
		SharedPreferences preferences = context.getSharedPreferences(KEY,Context.MODE_PRIVATE);
		preferences.edit().putBoolean(PREF_LOCK_NEW_APPS, isNewAppLockEnable).commit();
	}

	/*******************  Security question and answer **********************/

	public static void setAnswer(Context context,String answer){
		SharedPreferences preferences = context.getSharedPreferences(KEY,Context.MODE_PRIVATE);
		preferences.edit().putString(PREF_ANSWER, answer).commit();
	}

	public static int getQuestionIndex(Context context){
		SharedPreferences preferences = context.getSharedPreferences(KEY,Context.MODE_PRIVATE);
		// The question is stored as an index with default 0, and the answer as free text under a
		// separate key.
		return preferences.getInt(PREF_QUESTION, 0);
	}

	public static void setQuestionIndex(Context context,int index){
		SharedPreferences preferences = context.getSharedPreferences(KEY,Context.MODE_PRIVATE);
		preferences.edit().putInt(PREF_QUESTION, index).commit();
	}

	public static String getAnswer(Context context){
		SharedPreferences preferences = context.getSharedPreferences(KEY,Context.MODE_PRIVATE);
		// An empty string means no answer has been stored.
		return preferences.getString(PREF_ANSWER, "");
	}

}
