/*
 * Runs in the background and polls every 100 ms for the app that most recently moved to the
 * foreground. When a package in the locked set comes to the front, it adds a full-screen overlay
 * that asks for either a four-digit code or a pattern. The actions sent to onStartCommand drive
 * the lifecycle: a full start rebuilds all state and starts polling, start timer restarts polling,
 * and stop timer halts it and can relock every package. The monitor thread calls back into
 * onActivityStarting, which runs the close and open handling. Per-package unlock state lives in
 * mLockedPackages, and pending relock timers are posted on mHandler. Window changes are always
 * posted to the main looper.
 */
package com.melrarel.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.google.android.gms.ads.AdView;
import com.melrarel.applock.MainActivity;
import com.melrarel.applock.PrefUtils;
import com.melrarel.applock.R;
import com.melrarel.patternlock.PatternView;
import com.melrarel.util.AppSettings;
import com.melrarel.util.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Serves as its own listener in four roles: the monitor thread's package callback, click handling
 * for the keypad buttons, key handling for BACK on the overlay root, and pattern events from the
 * PatternView.
 */
@SuppressLint("NewApi")
public class DetectorService extends Service implements
		ActivityStartingListener, View.OnClickListener, View.OnKeyListener,
		PatternView.OnPatternListener {

	/**
	 * Boolean extra read only with ACTION_STOP_TIMER; true asks for every known package to be
	 * marked locked again.
	 */
	public static final String LOCK_ALL = "com.action.full.start_lock_all";
	/**
	 * Actions handled by onStartCommand; a null intent or any other action does nothing beyond
	 * returning START_STICKY.
	 */
	public static final String ACTION_FULL_START = "com.action.full.start_lock_service";
	public static final String ACTION_START_TIMER = "com.action.full.start_timer";
	public static final String ACTION_STOP_TIMER = "com.action.full.stop_timer";
	public static final String ACTION_START_NOTIFICATION = "com.action.start_notification";

	/**
	 * Delay passed to clearPattern after a correct pattern, or after a wrong one when the pattern
	 * is not visible.
	 */
	private static final long PATTERN_DELAY = 600L;
	/**
	 * notify and cancel share this id, so there is at most one status notification, and each
	 * startNotification replaces it.
	 */
	private static final int NOTIFICATION_ID = 11259186;

	/**
	 * Shared flag checked by the monitor loop before each poll; it is written from onStartCommand
	 * and from ScreenReceiver, and false ends the loop at its next check.
	 */
	public static boolean isThreadRun = false;
	/**
	 * Static so that each new start can interrupt whichever monitor thread is currently running.
	 */
	private static Thread mThread;

	private Handler mHandler;
	private ActivityManager mActivityManager;
	/**
	 * Foreground package seen on the previous change; the overlay always unlocks this package, and
	 * null makes the next detected app count as a change.
	 */
	private String mLastPackageName;
	/**
	 * Keys are the locked apps loaded from preferences; true means the overlay shows when the app
	 * opens, false means it is unlocked for now. Packages that are not keys are never locked.
	 */
	private Map<String, Boolean> mLockedPackages;
	private PatternView mLockPatternView;
	private TextView mViewTitle, mViewMessage;
	private ImageView mAppIcon;
	/**
	 * Pending RelockRunnable per package, kept so that removeRelockTimer can cancel the runnable
	 * if the app returns before its delay ends.
	 */
	private Map<String, Runnable> mUnlockMap;
	private boolean mRelockScreenOff;
	/**
	 * Relock delay in milliseconds, derived in init from getShortExitTime.
	 */
	private long mShortExitMillis;
	private View mRootView;
	private WindowManager.LayoutParams mLayoutParams;
	private WindowManager mWindowManager;

	private Button[] mButtons;
	/**
	 * Digits typed so far on the keypad; btnClicked keeps its length between 0 and 4.
	 */
	private StringBuffer sb;
	private AQuery aq;
	/**
	 * Theme index read in init; setBg and fillEllepse use it to choose the background and dot
	 * images.
	 */
	private int bgIndex;

	private LinearLayout linear;

	/**
	 * Bound clients get a binder whose getInstance returns this service object directly.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder();
	}

	public class LocalBinder extends Binder {

		public DetectorService getInstance() {

			return DetectorService.this;
		}
	}

	/**
	 * BACK sends the user to the home screen and removes the overlay. Returning true consumes
	 * every key, not only BACK.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish(false);
			break;
		}
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		try {

			if (intent != null
					&& intent.getAction().equals(ACTION_FULL_START)) {
				Log.d("On Full Start",
						"#################### Full Start Timer");
				// Cancels the notification and interrupts any running monitor before init rebuilds
				// the maps and the views.
				stopTimer();

				init();
				// Must be true before the thread starts, or its loop would exit without polling.
				isThreadRun = true;

				// When the app is disabled, the state is rebuilt but nothing polls.
				if (AppSettings.isAppEnable(getApplicationContext())) {
					startMonitorThread();
				}

			} else if (intent != null
					&& intent.getAction().equals(ACTION_START_TIMER)) {
				Log.d("On Start", "#################### Start Timer");
				isThreadRun = true;
				if (AppSettings.isAppEnable(getApplicationContext())) {
					startMonitorThread();
				}

			} else if (intent != null
					&& intent.getAction().equals(ACTION_STOP_TIMER)) {
				Log.d("On Stop", "#################### Stop Timer");
				isThreadRun = false;
				stopTimer();

				boolean extra = intent.getBooleanExtra(LOCK_ALL, false);
				if (extra) {
					// Screen off sets every known package back to locked, but only when relock
					// after screen off is on. The app in front is forgotten, so once the screen is
					// on it is seen opening again and its lock shows.
					if (mRelockScreenOff) {
						lockAll();
						mLastPackageName = null;
					}
				}

			} else if (intent != null
					&& intent.getAction().equals(ACTION_START_NOTIFICATION)) {
				Log.d("On Start", "#################### Notification");
				startNotification();

			}

		} catch (Exception e) {
		}

		// When the system recreates the service, it may pass a null intent; in that case no branch
		// runs, and polling waits for a later start action.
		return START_STICKY;
	}

	/**
	 * Only the values change to true; no package is added or removed.
	 */
	private void lockAll() {
		for (Map.Entry<String, Boolean> entry : mLockedPackages.entrySet()) {
			entry.setValue(true);
		}
	}

	/**
	 * Drops any pending delayed clear from the last attempt and resets the display from Wrong, so
	 * a new drawing starts clean.
	 */
	@Override
	public void onPatternStart() {

		mLockPatternView.cancelClearDelay();
		mLockPatternView.setDisplayMode(PatternView.DisplayMode.Correct);
	}

	@Override
	public void onPatternCleared() {
	}

	@Override
	public void onPatternCellAdded() {
	}

	@Override
	public void onPatternDetected() {

		/* compare value */
		doComparePattern();
	}

	/**
	 * Compares the drawn pattern string with the stored one. On a match it unlocks
	 * mLastPackageName and removes the overlay without going home. On a mismatch, the
	 * visible-pattern setting chooses between a toast with an immediate clear and the Wrong
	 * display with a delayed clear.
	 */
	private void doComparePattern() {

		// get old patter
		String oldPattern = new PrefUtils(this)
				.getString(R.string.pref_key_pattern);

		// get pattern
		String currentPattern = mLockPatternView.getPatternString();

		// comapre is correct
		if (currentPattern.equals(oldPattern)) {

			unlockApp(mLastPackageName);
			mLockPatternView.clearPattern(PATTERN_DELAY);
			finish(true);

		} else {

			if (AppSettings.isPatternVisble(getApplicationContext())) {
				Toast.makeText(this, R.string.locker_invalid_pattern,
						Toast.LENGTH_SHORT).show();
				mLockPatternView.clearPattern();
			} else {
				mLockPatternView.setDisplayMode(PatternView.DisplayMode.Wrong);
				mLockPatternView.clearPattern(PATTERN_DELAY);
			}
		}
	}

	/**
	 * Builds the keypad overlay. It sets mWindowManager, points aq at this view and starts a fresh
	 * digit buffer. It also wires the twelve buttons whose array positions onClick relies on: 0 to
	 * 9 are digits, 10 is clear and 11 is OK.
	 */
	private View inflateRootView() {

		mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		LayoutInflater inflater = LayoutInflater.from(this);
		View mainView = inflater.inflate(R.layout.app_lock_screen, null);

		// Find Linear Layout
		linear = (LinearLayout) mainView.findViewById(R.id.adview);

		// Initiate nad Show Ad
		AdView mAdView = new AdView(getApplicationContext());
		Util.showBannerAd(mAdView, linear, getApplicationContext());
		setBg(mainView);

		aq = new AQuery(this);
		// recycle rebinds aq to this inflated view, so the id lookups in setBtnBg and fillEllepse
		// find the views here.
		aq = aq.recycle(mainView);

		sb = new StringBuffer();

		// PWD & Buttons
		mButtons = new Button[] {
				(Button) mainView.findViewById(R.id.numlock_b0),
				(Button) mainView.findViewById(R.id.numlock_b1),
				(Button) mainView.findViewById(R.id.numlock_b2),
				(Button) mainView.findViewById(R.id.numlock_b3),
				(Button) mainView.findViewById(R.id.numlock_b4),
				(Button) mainView.findViewById(R.id.numlock_b5),
				(Button) mainView.findViewById(R.id.numlock_b6),
				(Button) mainView.findViewById(R.id.numlock_b7),
				(Button) mainView.findViewById(R.id.numlock_b8),
				(Button) mainView.findViewById(R.id.numlock_b9),
				(Button) mainView.findViewById(R.id.btnClear),

				(Button) mainView.findViewById(R.id.numlock_OK) };

		for (Button b : mButtons) {
			b.setOnClickListener(this);
		}

		// key press
		mainView.setOnKeyListener(this);
		// The root must be focusable for onKey to receive BACK.
		mainView.setFocusable(true);
		mainView.setFocusableInTouchMode(true);

		// Reads the theme preference again rather than using bgIndex; both come from
		// AppSettings.getBgIndex.
		setBtnBg(AppSettings.getBgIndex(getApplicationContext()));

		return mainView;
	}

	/**
	 * Index 2 and index 3 pick the third and fourth button sets. Any other value, including 0 and
	 * 1, uses the default set with white title text. The method ends by redrawing the dots for the
	 * current entry.
	 */
	private void setBtnBg(int bgIndex) {

		switch (bgIndex) {

		case 2:

			aq.id(R.id.txtSetPass).textColor(Color
					.parseColor("#2B92BB"));
			aq.id(R.id.numlock_b0).background(R.drawable.btn3_0);
			aq.id(R.id.numlock_b1).background(R.drawable.btn3_1);
			aq.id(R.id.numlock_b2).background(R.drawable.btn3_2);
			aq.id(R.id.numlock_b3).background(R.drawable.btn3_3);
			aq.id(R.id.numlock_b4).background(R.drawable.btn3_4);
			aq.id(R.id.numlock_b5).background(R.drawable.btn3_5);
			aq.id(R.id.numlock_b6).background(R.drawable.btn3_6);
			aq.id(R.id.numlock_b7).background(R.drawable.btn3_7);
			aq.id(R.id.numlock_b8).background(R.drawable.btn3_8);
			aq.id(R.id.numlock_b9).background(R.drawable.btn3_9);
			aq.id(R.id.btnClear).background(R.drawable.btn3_clear);
			aq.id(R.id.numlock_OK).background(R.drawable.btn3_ok);

			break;

		case 3:

			aq.id(R.id.txtSetPass).textColor(Color
					.parseColor("#AC6FAA"));
			aq.id(R.id.numlock_b0).background(R.drawable.btn4_0);
			aq.id(R.id.numlock_b1).background(R.drawable.btn4_1);
			aq.id(R.id.numlock_b2).background(R.drawable.btn4_2);
			aq.id(R.id.numlock_b3).background(R.drawable.btn4_3);
			aq.id(R.id.numlock_b4).background(R.drawable.btn4_4);
			aq.id(R.id.numlock_b5).background(R.drawable.btn4_5);
			aq.id(R.id.numlock_b6).background(R.drawable.btn4_6);
			aq.id(R.id.numlock_b7).background(R.drawable.btn4_7);
			aq.id(R.id.numlock_b8).background(R.drawable.btn4_8);
			aq.id(R.id.numlock_b9).background(R.drawable.btn4_9);
			aq.id(R.id.btnClear).background(R.drawable.btn4_clear);
			aq.id(R.id.numlock_OK).background(R.drawable.btn4_ok);

			break;

		default:

			aq.id(R.id.txtSetPass).textColor(Color
					.parseColor("#FFFFFF"));
			aq.id(R.id.numlock_b0).background(R.drawable.btn0);
			aq.id(R.id.numlock_b1).background(R.drawable.btn1);
			aq.id(R.id.numlock_b2).background(R.drawable.btn2);
			aq.id(R.id.numlock_b3).background(R.drawable.btn3);
			aq.id(R.id.numlock_b4).background(R.drawable.btn4);
			aq.id(R.id.numlock_b5).background(R.drawable.btn5);
			aq.id(R.id.numlock_b6).background(R.drawable.btn6);
			aq.id(R.id.numlock_b7).background(R.drawable.btn7);
			aq.id(R.id.numlock_b8).background(R.drawable.btn8);
			aq.id(R.id.numlock_b9).background(R.drawable.btn9);
			aq.id(R.id.btnClear).background(R.drawable.btnclear);
			aq.id(R.id.numlock_OK).background(R.drawable.btnok);

			break;

		}

		fillEllepse();

	}

	/**
	 * Chooses the empty and filled dot images by bgIndex: 0 and 1 share small1, 2 uses small3 and
	 * anything else uses small4. It then fills as many of the four dots as sb has digits. For
	 * example, with sb holding "73" (length 2), pwd0 and pwd1 are filled and pwd2 and pwd3 are
	 * empty.
	 */
	private void fillEllepse() {

		int emptyImage;

		if (bgIndex == 0) {
			emptyImage = R.drawable.small1_elips;
		} else if (bgIndex == 1) {
			emptyImage = R.drawable.small1_elips;
		} else if (bgIndex == 2) {
			emptyImage = R.drawable.small3_elips;
		} else {
			emptyImage = R.drawable.small4_elips;
		}

		int fillImage;

		if (bgIndex == 0) {
			fillImage = R.drawable.small1_elip_fill;
		} else if (bgIndex == 1) {
			fillImage = R.drawable.small1_elip_fill;
		} else if (bgIndex == 2) {
			fillImage = R.drawable.small3_elip_fill;
		} else {
			fillImage = R.drawable.small4_elip_fill;
		}

		if (sb.length() == 0) {
			aq.id(R.id.pwd0).background(emptyImage);
			aq.id(R.id.pwd1).background(emptyImage);
			aq.id(R.id.pwd2).background(emptyImage);
			aq.id(R.id.pwd3).background(emptyImage);
		} else if (sb.length() == 1) {
			aq.id(R.id.pwd0).background(fillImage);
			aq.id(R.id.pwd1).background(emptyImage);
			aq.id(R.id.pwd2).background(emptyImage);
			aq.id(R.id.pwd3).background(emptyImage);
		} else if (sb.length() == 2) {
			aq.id(R.id.pwd0).background(fillImage);
			aq.id(R.id.pwd1).background(fillImage);
			aq.id(R.id.pwd2).background(emptyImage);
			aq.id(R.id.pwd3).background(emptyImage);
		} else if (sb.length() == 3) {
			aq.id(R.id.pwd0).background(fillImage);
			aq.id(R.id.pwd1).background(fillImage);
			aq.id(R.id.pwd2).background(fillImage);
			aq.id(R.id.pwd3).background(emptyImage);
		} else if (sb.length() == 4) {
			aq.id(R.id.pwd0).background(fillImage);
			aq.id(R.id.pwd1).background(fillImage);
			aq.id(R.id.pwd2).background(fillImage);
			aq.id(R.id.pwd3).background(fillImage);
		}

	}

	/**
	 * Indexes 0 to 3 choose bg1 to bg4; any other value keeps the layout's own background.
	 */
	private void setBg(View mainView) {

		switch (bgIndex) {
		case 0:
			mainView.setBackgroundResource(R.drawable.bg1);
			break;

		case 1:
			mainView.setBackgroundResource(R.drawable.bg2);
			break;

		case 2:
			mainView.setBackgroundResource(R.drawable.bg3);
			break;

		case 3:
			mainView.setBackgroundResource(R.drawable.bg4);
			break;

		default:
			break;
		}

	}

	/**
	 * Stop Timer
	 */
	private void stopTimer() {

		try {
			stopNotification();
			Log.d("stopTimer", "#################### Stop Timer");
			if (mThread != null) {
				mThread.interrupt();
				Log.d("StopTimer", "#################### Stop Thread Intrupted");
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Initiate Service
	 */
	private void init() {

		Log.d("init", "#####################  init");

		bgIndex = AppSettings.getBgIndex(getApplicationContext());

		// get service
		mHandler = new Handler();
		mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

		mUnlockMap = new HashMap<String, Runnable>();
		mLockedPackages = new HashMap<String, Boolean>();

		// relock screen off
		mRelockScreenOff = AppSettings
				.isRelockAfterScreenOff(getApplication());

		// get locked apps
		Set<String> apps = PrefUtils.getLockedApps(this);
		// Every locked app starts as locked, so after a full start each one asks for the code
		// again.
		for (String s : apps) {
			mLockedPackages.put(s, true);
		}

		// window layout params
		beforeInflate();

		// set notification
		startNotification();

		// For example, relock index 2 gives 20 s, which becomes 20000 ms; an unmatched index gives
		// 0, so a relock fires on the next handler turn.
		mShortExitMillis = (getShortExitTime() * 1000);

		// A lock still on screen (a full start after screen on) stays, so the right code, the
		// right pattern or BACK can still remove it.
		if (mRootView != null && mRootView.getParent() != null) {
			return;
		}

		// A set number lock selects the keypad overlay; otherwise the pattern overlay is used.
		boolean numberLockSet = AppSettings
				.isNumberLockSet(getApplicationContext());
		if (numberLockSet) {

			mRootView = inflateRootView();

		} else {

			mRootView = getPatternView();
		}
	}

	/**
	 * Builds the pattern overlay. It also sets mLockPatternView, mViewTitle, mViewMessage and
	 * mAppIcon, which showIcon writes to; inflateRootView does not set these, and
	 * checkPackageChanged catches any exception that showIcon throws.
	 */
	private View getPatternView() {

		mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		LayoutInflater inflater = LayoutInflater.from(this);
		View mainView = inflater.inflate(R.layout.activity_locker, null);

		// ads
		linear = (LinearLayout) mainView.findViewById(R.id.lock_ad_container);

		// Initiate nad Show Ad
		AdView mAdView = new AdView(getApplicationContext());
		Util.showBannerAd(mAdView, linear, getApplicationContext());

		mainView.setOnKeyListener(this);
		mainView.setFocusable(true);
		mainView.setFocusableInTouchMode(true);

		setBg(mainView);

		aq = new AQuery(this);

		// pattern view
		mLockPatternView = (PatternView) mainView
				.findViewById(R.id.patternView);
		mLockPatternView.setSize(3);
		mLockPatternView.setTactileFeedbackEnabled(true);
		// The same visible-pattern setting chooses the mismatch behaviour in doComparePattern.
		mLockPatternView.setInStealthMode(AppSettings
				.isPatternVisble(getApplicationContext()));
		mLockPatternView.setInErrorStealthMode(false);
		mLockPatternView.setOnPatternListener(this);
		mLockPatternView.onShow();

		// text
		mViewTitle = (TextView) mainView.findViewById(R.id.lock_tv_title);
		mViewMessage = (TextView) mainView.findViewById(R.id.lock_tv_footer);
		mAppIcon = (ImageView) mainView.findViewById(R.id.lock_iv_app_icon);

		mLockPatternView.setVisibility(View.VISIBLE);
		mViewMessage.setText(R.string.locker_footer_default);

		return mainView;

	}

	/**
	 * Get short locking time from preference
	 * 
	 * @return short locking time
	 */
	private int getShortExitTime() {

		int i = AppSettings.getRelockIndex(getApplicationContext());

		int time = 0;

		switch (i) {

		case 0:

			time = 10;

			break;

		case 1:

			time = 15;

			break;
		case 2:

			time = 20;

			break;
		case 3:

			time = 25;

			break;
		case 4:

			time = 30;

			break;
		case 5:

			time = 35;

			break;
		case 6:

			time = 40;

			break;
		case 7:

			time = 45;

			break;
		case 8:

			time = 50;

			break;
		case 9:

			time = 55;

			break;
		case 10:

			time = 60;

			break;
		case 11:

			time = 120;

			break;

		default:
			break;
		}

		return time;
	}

	/**
	 * Creating Notification Icon
	 */
	private void startNotification() {

		if (!AppSettings
				.isShowNofificationIcon(getApplicationContext())) {

			stopNotification();

		} else {

			NotificationManager mNM = (NotificationManager) this
					.getSystemService(Service.NOTIFICATION_SERVICE);

			Intent i = new Intent(this, MainActivity.class);
			PendingIntent pi = PendingIntent.getActivity(this, 0, i, 0);

			String title = getString(R.string.notification_title);
			String content = getString(R.string.notification_state_locked);

			if (!AppSettings
					.isAppEnable(getApplicationContext())) {

				title = getString(R.string.notification_title2);
				content = getString(R.string.notification_state_unlocked);
			}

			NotificationCompat.Builder nb = new NotificationCompat.Builder(
					this);

			nb.setSmallIcon(net.cylabex.R.drawable.icon);
			nb.setContentTitle(title);
			nb.setContentText(content);
			nb.setWhen(System.currentTimeMillis());
			nb.setContentIntent(pi);

			nb.setOngoing(true);

			nb.setPriority(NotificationCompat.PRIORITY_DEFAULT);

			mNM.notify(NOTIFICATION_ID, nb.build());

		}
	}

	/**
	 * hide notification icon from notification bar
	 */
	private void stopNotification() {

		try {
			NotificationManager nm = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
			nm.cancel(NOTIFICATION_ID);
		} catch (Exception e) {
		}

	}

	/**
	 * setting layout params
	 */
	private boolean beforeInflate() {

		mLayoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
						| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
						| WindowManager.LayoutParams.FLAG_FULLSCREEN
						| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				PixelFormat.TRANSLUCENT);
		mLayoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		return true;
	}

	/**
	 * finishing lock view
	 * 
	 * @param unlocked
	 *            false to send the user to the home screen first
	 */
	private void finish(boolean unlocked) {

		if (!unlocked) {
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_HOME);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		}

		hideView();
	}

	/**
	 * hiding view
	 */
	private void hideView() {

		Handler h = new Handler(Looper.getMainLooper());
		h.post(new Runnable() {
			@Override
			public void run() {

				try {
					mWindowManager.removeView(mRootView);
				} catch (Exception e) {
					Log.d("Hide View", "################################### Hide View ");
				}

			}
		});
	}

	/**
	 * Maps the clicked button to a string: "0" to "9" for digits, "10" for clear and "11" for OK.
	 */
	@Override
	public void onClick(View v) {

		if (v.getId() == mButtons[0].getId()) {
			btnClicked("0");
		} else if (v.getId() == mButtons[1].getId()) {
			btnClicked("1");
		} else if (v.getId() == mButtons[2].getId()) {
			btnClicked("2");
		} else if (v.getId() == mButtons[3].getId()) {
			btnClicked("3");
		} else if (v.getId() == mButtons[4].getId()) {
			btnClicked("4");
		} else if (v.getId() == mButtons[5].getId()) {
			btnClicked("5");
		} else if (v.getId() == mButtons[6].getId()) {
			btnClicked("6");
		} else if (v.getId() == mButtons[7].getId()) {
			btnClicked("7");
		} else if (v.getId() == mButtons[8].getId()) {
			btnClicked("8");
		} else if (v.getId() == mButtons[9].getId()) {
			btnClicked("9");
		} else if (v.getId() == mButtons[10].getId()) {
			btnClicked("10");
		} else if (v.getId() == mButtons[11].getId()) {
			btnClicked("11");
		}
	}

	/**
	 * A digit is appended only while fewer than four are held, and the fourth digit triggers
	 * checkPwd. Once four digits are held, further digits match neither branch and are ignored.
	 * Clear and OK work at any length. For example, with the stored code "5555", typing 1, 2, 3
	 * and 4 fills all dots silently; OK then shows the wrong-code toast and empties them.
	 */
	private void btnClicked(String string) {

		if (sb.length() != 4
				&& (!string.equals("10") && !string.equals("11"))) {

			sb.append(string);
			fillEllepse();
			if (sb.length() == 4) {
				checkPwd();
			}

		} else {

			if (string.equals("10")) {
				press_cancel();
			} else if (string.equals("11")) {
				verifyPwd();
			}

		}

	}

	/**
	 * On a match it unlocks the current package, empties the entry and removes the overlay. On a
	 * mismatch it empties the entry and shows a centered toast.
	 */
	private void verifyPwd() {

		if (AppSettings.getPassword(getApplicationContext()).equals(
				sb.toString())) {

			unlockApp(mLastPackageName);

			sb.setLength(0);
			fillEllepse();

			finish(true);

		} else {
			// wrong pwd

			sb.setLength(0);

			Toast toast = Toast.makeText(getApplicationContext(), getResources()
					.getString(R.string.enter_password_wrong), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			fillEllepse();
		}

	}

	/**
	 * Only existing keys change, so a null or unlisted package is a no-op. The overlay paths call
	 * this with mLastPackageName.
	 */
	public void unlockApp(String packageName) {
		Log.d("UnlockApp", "unlocking app (packageName=" + packageName + ")");
		if (mLockedPackages.containsKey(packageName)) {
			mLockedPackages.put(packageName, false);
		}
	}

	/**
	 * Silent on a mismatch, unlike verifyPwd, which clears the entry and shows a toast.
	 */
	private void checkPwd() {

		if (AppSettings.getPassword(getApplicationContext()).equals(
				sb.toString())) {

			unlockApp(mLastPackageName);

			sb.setLength(0);
			fillEllepse();

			finish(true);

		}

	}

	/**
	 * Empties the entry and redraws all four dots as empty.
	 */
	private void press_cancel() {

		sb.setLength(0);
		fillEllepse();

	}

	/**
	 * Interrupts the monitor so that its loop ends at the next sleep.
	 */
	public void onDestroy() {
		try {
			Log.d("OnDistroye", "#################### OnDestroy");
			if (mThread != null) {
				mThread.interrupt();
				Log.d("OnDistroye", "#################### OnDestroy Thread Intrupted");
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Calls the listener with the current top package every 100 ms until it is stopped. The
	 * callback runs on this thread, so the map updates in checkPackageChanged happen off the main
	 * thread.
	 */
	private class MonitorlogThread extends Thread {

		ActivityStartingListener mListener;

		public MonitorlogThread(ActivityStartingListener listener) {

			mListener = listener;
			Log.d("Monitor Log Thread", "##############################  Monitor Log Thread");
		}

		@Override
		public void run() {

			try {

				synchronized (this) {

					// The loop ends when isThreadRun turns false, or at the next sleep after an
					// interrupt (a new monitor starting, stopTimer or onDestroy).
					while (isThreadRun) {

						try {

							// The sleep comes first, so an interrupt lands here and breaks the
							// loop instead of triggering one more poll.
							sleep(100L);
							String topPackageName = getTopPackageName();
							mListener.onActivityStarting(topPackageName);

						} catch (InterruptedException e) {
							break;
						} catch (Exception e) {
							Log.d("Run Exception", "##############################  Run Exception " + e);
						}
					}

				}

			} catch (Exception e) {
				Log.d("isInterrupted", "##############################  isInterrupted " + e);
			}
		}
	}

	/**
	 * Refreshes the notification, retires any earlier monitor, and always starts a new thread,
	 * even if the cleanup step throws.
	 */
	private void startMonitorThread() {

		Log.d("Start Timer", "###################################### Start Timer");
		try {
			startNotification();

			// The old thread is interrupted before the new one starts, and ends at its next
			// sleep.
			if (mThread != null) {
				mThread.interrupt();
				mThread = null;
			}

		} catch (Exception e) {
			Log.d("Start Timer Exception", "##############################  Start Timer Exception");
		}

		mThread = new MonitorlogThread(this);
		mThread.start();
	}

	@Override
	public void onActivityStarting(String packageName) {

		checkPackageChanged();
	}

	private void checkPackageChanged() {

		final String packageName = getTopPackageName();
		// The listener argument is ignored and the top package is queried again. Close runs before
		// open, so a relock timer set for the app being left is cancelled by removeRelockTimer if
		// that same app comes back. null means no app moved to the front: nothing changes.
		if (packageName != null && !packageName.equals(mLastPackageName)) {
			// Clears the overlay on every change, so a lock shown for the previous app does not
			// cover the next one. The main thread runs the posts in order: removal first, then the
			// icon update, then any showView posted from onAppOpen.
			removeView();
			Log.d("changePackage", "########################## Package change" + packageName);
			// The lock views are changed on the main thread, after the removal posted above.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					try {
						showIcon(packageName);
					} catch (Exception e) {
					}
				}
			});
			onAppClose(mLastPackageName, packageName);
			onAppOpen(packageName, mLastPackageName);
			// Assigned only after both handlers have run, so onAppClose and onAppOpen still see
			// the previous package. For example, leaving unlocked app A for unlisted app B with a
			// 10 s delay posts a relock for A and removes the overlay. Returning to A within 10 s
			// cancels that relock, so no lock shows.
			mLastPackageName = packageName;
		}
	}

	private void onAppOpen(String open, String close) {

		// lock only if contain key
		if (mLockedPackages.containsKey(open)) {
			onLockedAppOpen(open);
		}
	}

	/**
	 * The key is known to exist, so the lookup is non-null. The relock timer is cancelled whether
	 * or not the overlay shows.
	 */
	private void onLockedAppOpen(String open) {

		boolean locked = false;
		try {
			locked = mLockedPackages.get(open);
		} catch (Exception e) {
		}

		if (locked) {
			Log.d("Show View", "########################show view For " + open);
			showView();
		}
		removeRelockTimer(open);
	}

	/**
	 * Uses the immediate form; when no view is attached, the exception is caught and only logged.
	 */
	private void removeView() {

		Handler h = new Handler(Looper.getMainLooper());
		h.post(new Runnable() {
			@Override
			public void run() {
				try {
					mWindowManager.removeViewImmediate(mRootView);
				} catch (Exception e) {
					Log.d("Hide View", "################################### Hide View ");
				}

			}
		});
	}

	/**
	 * show view
	 */
	private void showView() {

		Handler h = new Handler(Looper.getMainLooper());
		h.post(new Runnable() {
			@Override
			public void run() {
				Log.d("Post Delay", "################### Post Delay");
				try {
					mWindowManager.removeViewImmediate(mRootView);
				} catch (Exception e) {
					Log.d("removeViewImmediate", "################# Exception: " + e);
				}
				try {
					mWindowManager.addView(mRootView, mLayoutParams);
				} catch (Exception e) {
					Log.d("showView", "################# Exception: " + e);
				}
			}
		});

	}

	/**
	 * Cancels the pending relock for the package, if there is one, and forgets it; a package with
	 * no entry is left unchanged.
	 */
	private void removeRelockTimer(String packageName) {

		if (mUnlockMap.containsKey(packageName)) {
			mHandler.removeCallbacks(mUnlockMap.get(packageName));
			mUnlockMap.remove(packageName);
		}
	}

	private void onAppClose(String close, String open) {

		if (mLockedPackages.containsKey(close)) {
			onLockedAppClose(close, open);
		}
	}

	/**
	 * Always schedules or applies the relock for the app being left. It removes the overlay only
	 * when neither app is this app itself and the app being opened is not locked. When the opened
	 * app is locked, onAppOpen decides instead.
	 */
	private void onLockedAppClose(String close, String open) {

		setRelockTimer(close);

		if (!this.getPackageName().equals(close)) {

			if (!this.getPackageName().equals(open)) {

				if (!mLockedPackages.containsKey(open)) {

					finish(true);
				}

			}
		}
	}

	/**
	 * Acts only on apps that are currently unlocked, because a locked app needs nothing. With
	 * relock enabled, it posts a delayed relock and records it for cancellation; with relock
	 * disabled, it locks the app at once.
	 */
	private void setRelockTimer(String packageName) {

		boolean locked = mLockedPackages.get(packageName);
		if (!locked) {
			if (AppSettings.isRelockEnable(getApplicationContext())) {
				Runnable r = new RelockRunnable(packageName);
				mHandler.postDelayed(r, mShortExitMillis);
				mUnlockMap.put(packageName, r);
			} else {
				lockApp(packageName);
			}
		}
	}

	/**
	 * Like unlockApp, this changes only packages that are already keys; RelockRunnable calls it
	 * when its delay ends.
	 */
	void lockApp(String packageName) {

		if (mLockedPackages.containsKey(packageName)) {
			mLockedPackages.put(packageName, true);
		}
	}

	/**
	 * Shows the app's icon and label, and puts the label in place of "%s" in the footer text. If
	 * no application info is found, it hides the icon and leaves the title and footer unchanged.
	 */
	private void showIcon(String packageName) {

		ApplicationInfo ai = Util
				.getaApplicationInfo(packageName, this);
		if (ai != null) {
			String label = ai.loadLabel(getPackageManager()).toString();
			Drawable icon = ai.loadIcon(getPackageManager());
			Util.setBackgroundDrawable(mAppIcon, icon);
			mViewTitle.setText(label);
			mViewMessage.setVisibility(View.VISIBLE);
			mViewMessage.setText(getString(R.string.locker_footer_default)
					.replace("%s", label));
		} else {
			mAppIcon.setVisibility(View.GONE);
		}
	}

	/**
	 * Sends a full start so that the maps, overlay and monitor are rebuilt after the task is
	 * removed.
	 */
	@Override
	public void onTaskRemoved(Intent rootIntent) {

		// restart the service when its task is removed
		try {
			Intent detectorIntent = new Intent(getApplicationContext(),
					DetectorService.class);
			detectorIntent.setAction(ACTION_FULL_START);
			startService(detectorIntent);
		} catch (Exception e) {
		}

		super.onTaskRemoved(rootIntent);
	}

	@SuppressLint("NewApi")
	private String getTopPackageName() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
			if (usageStatsManager != null) {
				// Looks only at the last 10 seconds of usage events. Without usage access granted
				// to the app, no events come back, and the result is null.
				UsageEvents queryEvents = usageStatsManager.queryEvents(
						System.currentTimeMillis() - 10000,
						System.currentTimeMillis());
				UsageEvents.Event event = new UsageEvents.Event();
				if (queryEvents != null) {
					while (queryEvents.hasNextEvent()) {
						UsageEvents.Event eventAux = new UsageEvents.Event();
						queryEvents.getNextEvent(eventAux);
						// The loop keeps the last such event, so the result is the app most
						// recently brought to the front.
						if (eventAux.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
							event = eventAux;
						}
					}
					// If nothing moved to the foreground in the last 10 seconds, event is still
					// the empty Event and its package name, null, is returned.
					return event.getPackageName();
				}
			}
		}

		// Below Lollipop, or when the usage stats service is missing or returns no events, the top
		// package is unknown.
		return null;
	}

	/**
	 * On screen off, it stops polling at once through isThreadRun and asks the service to stop
	 * with LOCK_ALL. On screen on, it sends a full start, but only when the app is enabled and a
	 * password is set. Otherwise polling stays off.
	 */
	class ScreenReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {

				if (AppSettings.isAppEnable(context)) {

					isThreadRun = false;

					Log.d("Screen_off", "######################### Screen Off ###################");

					Intent detectorIntent = new Intent(getApplicationContext(),
							DetectorService.class);
					detectorIntent.setAction(ACTION_STOP_TIMER);
					detectorIntent.putExtra(LOCK_ALL, true);
					startService(detectorIntent);

				}

			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {

				if (AppSettings.isAppEnable(context)) {

					if (AppSettings.isPaswordSet(context)) {

						Log.d("Screen_on", "######################### Screen On ###################");
						isThreadRun = true;
						Intent detectorIntent = new Intent(getApplicationContext(),
								DetectorService.class);
						detectorIntent.setAction(ACTION_FULL_START);
						startService(detectorIntent);

					}
				}
			}
		}

	}

	/**
	 * Posted on mHandler for mShortExitMillis. When it runs, it marks the package locked, so the
	 * overlay shows the next time the app is opened.
	 */
	private class RelockRunnable implements Runnable {

		private final String mPackageName;

		public RelockRunnable(String packageName) {
			mPackageName = packageName;
		}

		@Override
		public void run() {
			lockApp(mPackageName);
		}
	}

}
