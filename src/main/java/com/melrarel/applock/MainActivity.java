/*
 * Shows the app's five parts as ViewPager pages, each with a tab title. PartsAdapter builds one
 * fragment per position, takes each title from TITLES and records the fragment on screen whenever
 * the pager sets its primary item. onBackPressed reads that record, so BACK reaches
 * AppBackupFragment only while its page is shown.
 */
package com.melrarel.applock;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.melrarel.appbackup.AppBackupFragment;
import com.melrarel.appbackup.SettingFragments;
import com.melrarel.photo_vault.PhotoVaultFragment;
import com.melrarel.video_vault.VideoVaultFragment;

/**
 * The hub opened after unlocking: App Backup, Photo Vault, Video Vault, Themes and Settings as the
 * pages of a ViewPager with a tab strip.
 */
public class MainActivity extends AppCompatActivity {

	/**
	 * Order must match the cases in getItem: entry i titles the page whose fragment comes from
	 * case i, and the length sets the page count.
	 */
	private static final int[] TITLES = { R.string.app_backup, R.string.photo_vault, R.string.video_vault,
			R.string.themes, R.string.settings };

	private ViewPager mPager;
	private PartsAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mPager = (ViewPager) findViewById(R.id.pager);
		mAdapter = new PartsAdapter(getSupportFragmentManager());
		mPager.setAdapter(mAdapter);
	}

	@Override
	public void onBackPressed() {
		// App Backup first gets BACK to collapse its search field.
		Fragment current = mAdapter.getCurrent();
		// A false result means the fragment used BACK itself, so the activity stays; before any
		// page has been made primary, mCurrent is null and the default BACK runs.
		if (current instanceof AppBackupFragment && !((AppBackupFragment) current).onBackPressed()) {
			return;
		}
		super.onBackPressed();
	}

	class PartsAdapter extends FragmentPagerAdapter {
		/**
		 * The page the pager last made primary, or null until it first does so.
		 */
		private Fragment mCurrent;

		PartsAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// With five titles the positions run 0 to 4, so position 4 reaches default and gets
			// SettingFragments.
			switch (position) {
			case 0:
				return new AppBackupFragment();
			case 1:
				return new PhotoVaultFragment();
			case 2:
				return new VideoVaultFragment();
			case 3:
				return new BG_SelectorFragment();
			default:
				return new SettingFragments();
			}
		}

		@Override
		public int getCount() {
			return TITLES.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return getString(TITLES[position]);
		}

		@Override
		public void setPrimaryItem(android.view.ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
			// The pager calls this each time the shown page changes, keeping mCurrent in step with
			// the visible fragment.
			mCurrent = (Fragment) object;
		}

		Fragment getCurrent() {
			return mCurrent;
		}
	}
}
