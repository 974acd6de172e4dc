package com.melrarel.patternlock;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.melrarel.applock.MainActivity;
import com.melrarel.applock.PrefUtils;
import com.melrarel.applock.R;
import com.melrarel.util.AppSettings;
import com.melrarel.util.Util;

/**
 * Pattern screen. With ACTION_CREATE a new pattern is drawn twice and saved; with ACTION_COMPARE
 * the drawing is checked against the saved pattern and opens MainActivity on a match.
 */
public class AskPatternScr extends AppCompatActivity implements
		PatternView.OnPatternListener {

	public static final String ACTION_CREATE = "com.melrarel.patternlock.action.create_pattern";
	public static final String ACTION_COMPARE = "com.melrarel.patternlock.action.compare_pattern";

	private static final long PATTERN_DELAY = 600L;

	private PatternView mPatternView;
	private TextView mViewTitle;
	private boolean mCreate;
	/** The first drawing in create mode, or null while it is still to be drawn. */
	private String mFirstPattern;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_locker);

		mCreate = ACTION_CREATE.equals(getIntent().getAction());

		setBg(((ViewGroup) findViewById(android.R.id.content)).getChildAt(0));

		AdView mAdView = new AdView(getApplicationContext());
		Util.showBannerAd(mAdView,
				(LinearLayout) findViewById(R.id.lock_ad_container), this);

		mViewTitle = (TextView) findViewById(R.id.lock_tv_title);

		mPatternView = (PatternView) findViewById(R.id.patternView);
		mPatternView.setSize(3);
		mPatternView.setTactileFeedbackEnabled(true);
		if (!mCreate) {
			mPatternView.setInStealthMode(AppSettings
					.isPatternVisble(getApplicationContext()));
		}
		mPatternView.setOnPatternListener(this);
		mPatternView.onShow();

		mViewTitle.setText(R.string.pattern_draw);
	}

	/**
	 * Sets the theme background on the layout root. An index outside 0–3 keeps the layout's own.
	 */
	private void setBg(View mainView) {

		switch (AppSettings.getBgIndex(getApplicationContext())) {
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

	@Override
	public void onPatternStart() {
		// A pending clear from a wrong attempt must not wipe the new stroke.
		mPatternView.cancelClearDelay();
		mPatternView.setDisplayMode(PatternView.DisplayMode.Correct);
	}

	@Override
	public void onPatternCleared() {
	}

	@Override
	public void onPatternCellAdded() {
	}

	@Override
	public void onPatternDetected() {
		if (mCreate) {
			doCreatePattern();
		} else {
			doComparePattern();
		}
	}

	/**
	 * The first drawing is kept and asked for again; a matching second drawing is saved and
	 * returns RESULT_OK, a different one starts over.
	 */
	private void doCreatePattern() {

		String pattern = mPatternView.getPatternString();

		if (mFirstPattern == null) {
			mFirstPattern = pattern;
			mPatternView.clearPattern();
			mViewTitle.setText(R.string.pattern_confirm);

		} else if (mFirstPattern.equals(pattern)) {
			new PrefUtils(this).put(R.string.pref_key_pattern, pattern);
			AppSettings.setPatternLock(getApplicationContext(), true);
			AppSettings.setNumberOrPattern(getApplicationContext(), false);
			setResult(RESULT_OK);
			finish();

		} else {
			Toast.makeText(this, R.string.pattern_mismatch, Toast.LENGTH_SHORT)
					.show();
			mFirstPattern = null;
			mPatternView.clearPattern();
			mViewTitle.setText(R.string.pattern_draw);
		}
	}

	/**
	 * A match with the saved pattern opens MainActivity; anything else shows the drawing as wrong
	 * for PATTERN_DELAY ms.
	 */
	private void doComparePattern() {

		String savedPattern = new PrefUtils(this)
				.getString(R.string.pref_key_pattern);
		String currentPattern = mPatternView.getPatternString();

		if (currentPattern.equals(savedPattern)) {
			startActivity(new Intent(getApplicationContext(), MainActivity.class));
			overridePendingTransition(0, 0);
			finish();

		} else {
			mPatternView.setDisplayMode(PatternView.DisplayMode.Wrong);
			mPatternView.clearPattern(PATTERN_DELAY);
			Toast.makeText(this, R.string.locker_invalid_pattern,
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onBackPressed() {
		if (mCreate) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		// Back goes to the home screen rather than to whatever activity lies beneath.
		Intent i = new Intent();
		i.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		overridePendingTransition(0, 0);
		finish();
	}
}
