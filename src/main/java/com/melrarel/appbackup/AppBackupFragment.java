/*
 * Lists the launchable installed apps with checkboxes and lets the user back up the checked APK
 * files to the output folder, share copies of them or start their uninstalls. Setup is delayed:
 * init starts LoadApplicationTask, whose background createList fills apksList and whose
 * onPostExecute hands it to fillList to build the adapter. Footer clicks reach the public *Clicked
 * methods by name, and those read the shared isChecked flag kept by row drawing, item clicks and
 * checkIfAllSelected. Backups and shares run as AsyncTasks over the adapter's items, and a
 * "Refresh List" broadcast reloads the list; onDestroy clears the external cache and unregisters
 * both receivers.
 */
package com.melrarel.appbackup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.melrarel.applock.R;
import com.melrarel.util.AppSettings;
import com.melrarel.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppBackupFragment extends Fragment {
	/** The characters a file name may not hold: \ / : * ? " < > | */
	private static final String UNSAFE_NAME_CHARS = "[\\\\/:*?\"<>|]";
	private TextView txtLbl;
	private ListView lstView;
	private ArrayAdapter<PackageInfoImp> adaptor;
	/**
	 * isChecked means "at least one item is checked" and gates backup, share and delete;
	 * isCheckedAll holds the last state set by the footer's check-all action.
	 */
	private boolean isCheckedAll, isChecked;
	private AQuery aq;
	private CheckBox chk;
	private ProgressDialog loading;
	/**
	 * These three views are assigned in backupTask.onPreExecute and are then read by its
	 * background loop and by onProgressUpdate.
	 */
	public TextView txtDone;
	public TextView txtAppName;
	public CircularProgressBar progres;
	/**
	 * Replaced with a new list by each createList run; the adapter built in fillList wraps this
	 * list as its data.
	 */
	private ArrayList<PackageInfoImp> apksList = new ArrayList<PackageInfoImp>();
	private LinearLayout linearLayout;
	/**
	 * Set by the cancel button on the main thread and read between files by the backup loop.
	 */
	private boolean isProgressCancel;
	private Dialog progressDialogPopup;
	private MemoryBroadCast broadCastMemory;
	private BroadCast broadCast;
	private SearchView searchView;
	/**
	 * Keeps the interstitial to once per fragment instance, even though init runs again for each
	 * new view.
	 */
	private boolean isInterstitialShown;
	private View rootView;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// rootView is kept because init, fillList and the memory receiver all look up views in it
		// later.
		rootView = inflater
				.inflate(R.layout.appbacup_fragment, container, false);

		// init runs 200 ms after the view is returned, so every view field, the adapter and the
		// receivers stay null until then; code reached before that point finds them unset. It is
		// skipped once the fragment has left its activity.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isAdded()) {
					init();
				}
			}
		}, 200);

		return rootView;
	}

	private void init() {

		setHasOptionsMenu(true);

		Util.showMemoryBar(rootView, getActivity());

		aq = new AQuery(getActivity());
		// recycle points the shared AQuery at rootView, so the id lookups that follow search this
		// layout.
		aq = aq.recycle(rootView);
		txtLbl = aq.id(R.id.lblChecked).getTextView();
		lstView = (ListView) rootView.findViewById(R.id.app_list);
		chk = aq.id(R.id.chkFooter).getCheckBox();

		// onPostExecute is posted to the main thread, which is busy running init, so fillList only
		// runs after init returns and linearLayout is set by then.
		new LoadApplicationTask().execute();

		linearLayout = (LinearLayout) rootView
				.findViewById(R.id.progress_layout);

		AdView mAdView = new AdView(getActivity());
		LinearLayout linear = (LinearLayout) rootView
				.findViewById(R.id.adViewLayout);
		Util.showBannerAd(mAdView, linear, getActivity());

		loadFooter();

		// Created here because createList builds every backup path inside this folder.
		String outputFolder = AppSettings.getOutputFolder(getActivity());
		File file = new File(outputFolder);
		if (!file.exists()) {
			file.mkdirs();
		}

		// init runs again for each new view (refresh, paging back), but the receivers are
		// registered once per fragment and released in onDestroy.
		if (broadCast == null) {
			broadCast = new BroadCast();
			getActivity().registerReceiver(broadCast,
					new IntentFilter("Refresh List"));

			broadCastMemory = new MemoryBroadCast();
			getActivity().registerReceiver(broadCastMemory,
					new IntentFilter("MemoryRefreshDownloadList"));
		}

		if (!isInterstitialShown) {
			InterstitialAd interstitialAd = new InterstitialAd(getActivity());
			Util.showInterstitialAd(interstitialAd, getActivity());
			isInterstitialShown = true;
		}
	}

	/**
	 * Binds the footer buttons to their click handlers.
	 */
	private void loadFooter() {
		// AQuery finds each handler by its name through reflection and calls it with the clicked
		// View, so renaming one of these public methods stops its button from doing anything.
		aq.id(R.id.layoutRefresh).clicked(this, "refreshedClicked");
		aq.id(R.id.layoutChecked).clicked(this, "checkedAllClicked");
		aq.id(R.id.layoutDelete).clicked(this, "deleteClicked");
		aq.id(R.id.layoutShare).clicked(this, "shareClicked");
		aq.id(R.id.layoutBackup).clicked(this, "backupClicked");
	}

	/**
	 * Backs up the checked apps to the output folder.
	 * 
	 * @param view
	 */
	public void backupClicked(View view) {
		if (!isChecked) {
			Toast toast = Toast.makeText(getActivity(),
					getString(R.string.select_item), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else {
			// After this flip isChecked is false, so a second tap shows the prompt until a redrawn
			// checked row or an item click raises the flag again.
			isChecked = !isChecked;

			new backupTask().execute();
		}
	}

	/**
	 * age list check nabashad farakhani bashavad & method true & false check
	 * kardan list
	 */
	private void checkIfAllSelected() {

		// Scans only the items the adapter currently shows, which after a search are only the
		// matches. The footer box ends up checked only when every shown item is checked. Example:
		// with 3 items and 1 of them checked, both flags become true, so the box is cleared and
		// the label asks to check all. An empty list falls to the last branch.
		boolean isSelected = false;
		boolean isUnselected = false;

		for (int i = 0; i < adaptor.getCount(); i++) {
			PackageInfoImp item = adaptor.getItem(i);

			boolean checked = item.isChecked();

			if (checked) {
				isSelected = true;

			} else {
				isUnselected = true;

			}
		}
		isChecked = isSelected;

		if (isSelected && isUnselected) {
			chk.setChecked(false);
			txtLbl.setText(R.string.checkedunCheckedAll);

		} else if (isSelected && !isUnselected) {
			chk.setChecked(true);
			txtLbl.setText(R.string.UncheckedunCheckedAll);

		} else if (!isSelected && isUnselected) {
			chk.setChecked(false);
			txtLbl.setText(R.string.checkedunCheckedAll);

		} else {
			chk.setChecked(false);
			txtLbl.setText(R.string.checkedunCheckedAll);
		}

	}

	/**
	 * Checks or unchecks every item of the list.
	 * 
	 * @param view
	 */
	public void checkedAllClicked(View view) {
		// Follows the footer checkbox, which checkIfAllSelected keeps in step with the rows.
		isCheckedAll = !chk.isChecked();
		// Example: with the footer box unchecked, isCheckedAll becomes true, so every shown item
		// is checked and the label turns to "uncheck all".
		txtLbl.setText(isCheckedAll ? R.string.UncheckedunCheckedAll
				: R.string.checkedunCheckedAll);

		for (int i = 0; i < adaptor.getCount(); i++) {
			PackageInfoImp item = adaptor.getItem(i);

			item.setChecked(isCheckedAll);
			chk.setChecked(isCheckedAll);
		}

		isChecked = isCheckedAll;

		// Invalidating makes the ListView redraw every row, so the new checkbox states appear.
		adaptor.notifyDataSetInvalidated();
	}

	/**
	 * refrech mikonad
	 * 
	 * @param view
	 */
	public void refreshedClicked(View view) {
		refreshConfirmation();

	}

	/**
	 * peyqam refrech ra mide ke ayah morede barabr age barname ra refrech konad
	 */
	private void refreshConfirmation() {

		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.action_refresh)
				.setMessage(R.string.refreshMsg)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								// Detaching and then attaching the fragment throws away its view
								// and builds a new one, so onCreateView runs again and init
								// reloads the list 200 ms later. Fields such as the receivers
								// survive this.
								FragmentManager manager = getActivity()
										.getSupportFragmentManager();
								FragmentTransaction ft = manager.beginTransaction();
								ft.detach(AppBackupFragment.this);
								ft.attach(AppBackupFragment.this);
								ft.commit();
							}
						})
				.setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// do nothing
							}
						}).setIcon(android.R.drawable.ic_dialog_alert).show();
	}

	/**
	 * na tamam shode ast
	 * 
	 * @param view
	 */
	public void searchClicked(View view) {

	}

	/**
	 * Asks to uninstall the checked apps.
	 * 
	 * @param view
	 */
	public void deleteClicked(View view) {

		if (!isChecked) {
			Toast toast = Toast.makeText(getActivity(),
					getString(R.string.select_item), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else {
			new AlertDialog.Builder(getActivity())
					.setTitle(R.string.uninstallConfirm)
					.setMessage(R.string.uninstallConfirmMsg)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

									// Each checked app gets its own ACTION_DELETE request to the
									// system; the list itself is not changed here and is reloaded
									// only by a later refresh.
									for (int i = adaptor.getCount() - 1; i >= 0; i--) {
										PackageInfoImp item = adaptor.getItem(i);

										if (item.isChecked()) {
											Uri packageURI = Uri
													.parse("package:"
															+ item.getPackageName());

											Intent uninstallIntent = new Intent(
													Intent.ACTION_DELETE,
													packageURI);
											startActivity(uninstallIntent);
										}
									}

								}
							})
					.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// do nothing
								}
							}).setIcon(android.R.drawable.ic_dialog_alert)
					.show();
		}
	}

	/**
	 * share mikonad
	 * 
	 * @param view
	 */
	public void shareClicked(View view) {

		if (!isChecked) {
			Toast toast = Toast.makeText(getActivity(),
					getString(R.string.select_item), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else {

			new ShareTask().execute();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.main_search, menu);

		// Get the SearchView and set the searchable configuration
		SearchManager searchManager = (SearchManager) getActivity()
				.getSystemService(Context.SEARCH_SERVICE);

		MenuItem mi = menu.findItem(R.id.apps_menu_search);

		// The menu item's action view is the support-library SearchView, and it is searchable
		// through the activity's own component.
		searchView = (SearchView) MenuItemCompat.getActionView(mi);

		searchView.setSearchableInfo(searchManager
				.getSearchableInfo(getActivity().getComponentName()));

		// The text field inside the SearchView gets white text.
		SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) searchView
				.findViewById(R.id.search_src_text);
		searchAutoComplete
				.setTextColor(getResources().getColor(android.R.color.white));

		SearchView.OnQueryTextListener textChangeListener = new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String newText) {

				// Before the first load the adapter is null; the catch swallows the resulting
				// exception, so typing does nothing. ArrayAdapter's filter matches against each
				// item's toString and narrows what getCount and getItem return.
				try {
					// this is your adapter that will be filtered
					adaptor.getFilter().filter(newText);
				} catch (Exception e) {

				}
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				// The adapter is null until the first load finishes, so a search before it is ignored.
				if (adaptor != null) {
					// this is your adapter that will be filtered
					adaptor.getFilter().filter(query);
				}
				return true;
			}
		};
		searchView.setOnQueryTextListener(textChangeListener);

		super.onCreateOptionsMenu(menu, inflater);
	}

	public boolean onBackPressed() {
		// Returns false after it has collapsed an open search field, and true when the search
		// field was already closed.
		boolean isCanflict = true;
		if (!searchView.isIconified()) {
			searchView.onActionViewCollapsed();
			isCanflict = false;
		}
		return isCanflict;
	}

	/**
	 * 
	 * @param resolveInfo
	 * @return check kardan system ya non system
	 */
	private boolean isSystemPackage(ResolveInfo resolveInfo) {
		// Tests the FLAG_SYSTEM bit of the owning application's flags.
		return ((resolveInfo.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
	}

	/**
	 * list ra por mikonad masalan tamam apk ha age system ya non system bashad
	 * ya paryavi k roye sd card hastand
	 */
	private void createList() {
		// A new list is filled, so the adapter on screen keeps its own until onPostExecute hands
		// this one to fillList.
		apksList = new ArrayList<PackageInfoImp>();
		// MAIN plus LAUNCHER matches activities that appear in the launcher, so an app with
		// several launcher activities yields several entries.
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> packs = getActivity().getPackageManager()
				.queryIntentActivities(mainIntent, 0);

		boolean isShowSystemApp = AppSettings.isShowSystemApp(getActivity());

		for (int i = 0; i < packs.size(); i++) {
			ResolveInfo pi = packs.get(i);
			boolean isSystemApp = isSystemPackage(pi);

			// This is the same as isShowSystemApp || !isSystemApp: system apps are kept only when
			// the setting allows them.
			if (isShowSystemApp ? true : !isSystemApp) {
				PackageInfoImp packageInfoImp = new PackageInfoImp();
				packageInfoImp.setSourceDir(pi.activityInfo.applicationInfo.sourceDir);

				File file = new File(pi.activityInfo.applicationInfo.sourceDir);

				try {
					// Apps whose APK cannot be read are skipped, because backup and share both
					// copy from sourceDir.
					if (file.canRead()) {
						packageInfoImp.setLabel(pi.loadLabel(
								getActivity().getPackageManager()).toString());
						packageInfoImp.setIcon(pi.activityInfo
								.loadIcon(getActivity().getPackageManager()));
						packageInfoImp.setPackageName(pi.activityInfo.packageName);

						// If getPackageInfo throws, the catch below drops only this app and the
						// loop goes on.
						PackageInfo packageInfo = getActivity()
								.getPackageManager().getPackageInfo(
										pi.activityInfo.packageName, 0);

						packageInfoImp.setInstalledDate(packageInfo.lastUpdateTime);
						// String concatenation turns a null versionName into "vnull".
						packageInfoImp.setVersionNumber("v"
								+ packageInfo.versionName);

						String fileSize = android.text.format.Formatter
								.formatFileSize(getActivity(), file.length());
						packageInfoImp.setFileSizeStr(fileSize);

						String label = packageInfoImp.getLabel();
						// Example: the label "My App: Pro" becomes "My App Pro" here and then
						// "MyAppPro.apk" after the spaces go. The folder string is joined to that
						// name with no separator added, and two labels that clean to the same name
						// share one backup file.
						label = label.replaceAll(UNSAFE_NAME_CHARS, "");

						packageInfoImp.setSdcardFilePath(AppSettings
								.getOutputFolder(getActivity())
								+ label.replace(" ", "") + ".apk");
						// Marks apps that already have a backup file under that name, which the
						// row shows.
						packageInfoImp.setOnSdcard( new File(packageInfoImp.getSdcardFilePath()).exists());

						apksList.add(packageInfoImp);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}

		// The order comes from PackageInfoImp's compareTo.
		Collections.sort(apksList);
	}

	/**
	 * list ra por mikonad
	 * 
	 * @param result
	 */
	private void fillList(ArrayList<PackageInfoImp> result) {
		if (result != null) {
			// The adapter wraps result directly, so the search filter and the check flags both
			// work on these same PackageInfoImp objects.
			adaptor = new ArrayAdapter<PackageInfoImp>(getActivity()
					.getApplicationContext(), R.layout.back_row, result) {
				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					// A fresh row is inflated for every call; convertView is not reused.
					View view = getActivity().getLayoutInflater().inflate(
							R.layout.back_row, null);
					try {
						PackageInfoImp pkgInfo = getItem(position);
						// The shared aq is pointed at this row, so after drawing it no longer
						// targets rootView.
						aq = aq.recycle(view);
						aq.id(R.id.tvDetail).text(pkgInfo.getLabel());
						aq.id(R.id.tvVersion).text(pkgInfo.getVersionNumber());
						// Example: a 3.2 MB APK shows as "3.2 MB|" followed by its last update
						// time as year-month-day. lastUpdateTime is in milliseconds, which
						// java.sql.Date accepts.
						aq.id(R.id.tvSize).text(
								pkgInfo.getFileSizeStr()
										+ "|"
										+ new SimpleDateFormat("yyyy-MM-dd")
												.format(new Date(pkgInfo
														.getInstalledDate())));
						aq.id(R.id.tvOnSdCard)
								.text(pkgInfo.isOnSdcard() ? getString(R.string.onsdCard)
										: "");
						aq.id(R.id.img_icon).image(pkgInfo.getIcon());
						// Drawing a checked row raises isChecked, which gates backup, share and
						// delete; the flag is never lowered here.
						if (pkgInfo.isChecked()) {
							isChecked = true;
						}
						aq.id(R.id.ckhBox).checked(pkgInfo.isChecked());

					} catch (Exception e) {
					}
					return view;
				}
			};

			aq.id(R.id.app_list)
					.adapter(adaptor)
					.itemClicked(
							new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parentView,
										View itemView, int pos, long id) {

									// pos counts the rows on screen, and getItem uses the same
									// filtered positions, so the clicked row is the item that gets
									// toggled.
									PackageInfoImp item = adaptor.getItem(pos);
									item.setChecked(!item.isChecked());

									// The "any item checked" flag is cleared here and set again
									// by checkIfAllSelected if any item is still checked.
									isChecked = false;

									adaptor.notifyDataSetInvalidated();

									checkIfAllSelected();
								}
							});

			// The adapter is also set straight on lstView; the progress layout is then hidden,
			// since the list is ready.
			lstView.setAdapter(adaptor);
			linearLayout.setVisibility(LinearLayout.GONE);

		}
	}

	/**
	 * paryavi ra dar cache zakhira mikonad
	 * 
	 * @param filePath
	 * @param label
	 * @return path of the copy, or null if copying failed
	 */
	private String writeToCacheDir(String filePath, String label) {
		// Makes a copy of the APK named after the app in the external cache, which deleteCache
		// clears in onDestroy. Util.copyFile reports success as a boolean, which is turned into
		// the path or null.
		File cacheDir = getActivity().getExternalCacheDir();
		// The label is cleaned as for backups, so a "/" in it names no folder.
		String fileName = cacheDir.getAbsolutePath() + "/" + label.replaceAll(UNSAFE_NAME_CHARS, "") + ".apk";
		boolean copyFile = Util.copyFile(filePath, fileName);

		return copyFile ? fileName : null;

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Each step has its own try, so a failure in one still lets the others run.
		// unregisterReceiver throws for a receiver that was never registered, as when the fragment
		// is destroyed before init ran.
		try {
			deleteCache();
		} catch (Exception e) {
		}

		try {
			getActivity().unregisterReceiver(broadCast);

		} catch (Exception ex) {
		}

		try {
			getActivity().unregisterReceiver(broadCastMemory);

		} catch (Exception ex) {
		}

	}

	/**
	 * file haye cache ra pak mikonad
	 */
	private void deleteCache() {
		try {
			File dir = getActivity().getExternalCacheDir();
			if (dir != null && dir.isDirectory()) {
				deleteDir(dir);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 
	 * @param dir
	 * @return folder haye cache ra pak mikonad
	 */
	private boolean deleteDir(File dir) {
		// Deletes depth first: the children go before the folder, and the first failure stops the
		// walk and returns false. Example: cache/a.apk is removed, then the cache folder itself.
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}

	class BroadCast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Reloads the whole list from the package manager, so every row is rebuilt from new
			// objects. It is triggered by the "Refresh List" broadcasts sent after backups.
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					new LoadApplicationTask().execute();
				}
			});
		}
	}

	/**
	 * Updates the memory bar.
	 */
	class MemoryBroadCast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Redraws the memory bar inside rootView when "MemoryRefreshDownloadList" arrives.
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					Util.showMemoryBar(rootView, getActivity());
				}
			});
		}
	}

	class backupTask extends AsyncTask<String, Integer, Long> {

		@Override
		protected Long doInBackground(String... urls) {
			// The task's result stays 0; progress goes only through publishProgress.
			Long result = 0L;
			try {
				int j = 0, max = 0;

				// Counts the checked items first, so the progress subtitle can show "done/total".
				for (int i = 0; i < adaptor.getCount(); i++) {
					PackageInfoImp item = adaptor.getItem(i);
					if (item.isChecked()) {
						max++;
					}
				}

				// Values are (total, files started, percent of the current file), read as indexes
				// 0, 1 and 2 in onProgressUpdate. Example: with 3 checked and the second file half
				// copied, it shows "2/3" and "50%".
				publishProgress(max, j, 0);

				for (int i = adaptor.getCount() - 1; i >= 0; i--) {
					
					// Cancel is checked only between files, so a file already being copied is
					// finished first. The list is still reloaded.
					if (isProgressCancel) {
						Intent in = new Intent("Refresh List");
						getActivity().sendBroadcast(in);
						return result;
					}
					
					final PackageInfoImp item = adaptor.getItem(i);

					if (item.isChecked()) {
						
						FileOutputStream outputStream = null;
						FileInputStream inputStream = null;

						if (txtAppName != null) {

							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									txtAppName.setText(item.getLabel());
								}

							});
						}
						j++;
						try {
							outputStream = new FileOutputStream(
									item.getSdcardFilePath());
							inputStream = new FileInputStream(
									item.getSourceDir());
							// For a FileInputStream that has just been opened, available() gives
							// the bytes left to read, which here stands for the whole APK size.
							long totalFilleSize = inputStream.available();

							byte[] buff = new byte[1024 * 4];

							long size = 0;
							int dataSized = 0;

							while ((dataSized = inputStream.read(buff)) != -1) {
								outputStream.write(buff, 0, dataSized);
								size += dataSized;
								// The multiply is done in long, so large files do not overflow
								// int. Example: after 4,000,000 of 8,000,000 bytes, it reports 50.
								int progressKB = (int) ((size * 100) / totalFilleSize);
								publishProgress(max, j, progressKB);

							}

							item.setOnSdcard(true);

							// Runs notifyDataSetChanged on the main thread, so the row redraws
							// with its "on SD card" mark.
							refreshList(getString(net.cylabex.R.string.app_name)
									+ " " + item.getSdcardFilePath());

							// The media scan makes the new file show up to apps that browse shared
							// storage.
							MediaScannerConnection.scanFile(getActivity(),
									new String[] { item.getSdcardFilePath() },
									null,
									new MediaScannerConnection.OnScanCompletedListener() {

										public void onScanCompleted(
												String path, Uri uri) {
										}

									});

						} catch (Exception e) {
							// A copy that failed partway leaves no file to be taken for a backup.
							new File(item.getSdcardFilePath()).delete();
						} finally {
							try {
								outputStream.close();
							} catch (Exception e) {
							}
							try {
								inputStream.close();
							} catch (Exception e) {
							}

						}
					}
				}

				// Broadcasting makes BroadCast reload the list, so the rows are rebuilt from the
				// package manager after the loop.
				Intent in = new Intent("Refresh List");
				getActivity().sendBroadcast(in);

			} catch (Exception e) {
			}
			return result;
		}

		@Override
		protected void onPreExecute() {

			// onPreExecute runs on the main thread before doInBackground, so the views it stores
			// in the fields are ready when the loop starts using them.
			progressDialogPopup = new Dialog(getActivity());
			progressDialogPopup.setTitle(R.string.backup_in_progress);

			View view = getActivity().getLayoutInflater().inflate(
					R.layout.bakup_progress_dialog, null);
			Button btn = (Button) view.findViewById(R.id.btnCancel);

			txtDone = (TextView) view.findViewById(R.id.txtDone);
			txtAppName = (TextView) view.findViewById(R.id.appName);
			progres = (CircularProgressBar) view
					.findViewById(R.id.circularprogressbar2);

			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Closes the dialog at once, but the background copy only sees the flag at its
					// next file.
					isProgressCancel = true;
					progressDialogPopup.cancel();
				}
			});
			progressDialogPopup.setContentView(view);
			progressDialogPopup.show();

			// The flag is cleared for each new run, so a cancel from an earlier backup does not
			// stop this one.
			isProgressCancel = false;

		}

		@Override
		protected void onProgressUpdate(Integer... progress) {

			if (progres != null) {
				progres.setSubTitle(progress[1] + "/" + progress[0]);
				progres.setTitle(progress[2] + "%");
				progres.setProgress(progress[2]);
			}
		}

		@Override
		protected void onPostExecute(Long result) {

			if (txtDone != null) {
				txtDone.setVisibility(View.VISIBLE);
				txtDone.setText(R.string.done);
			}
			if (progressDialogPopup != null) {
				progressDialogPopup.dismiss();
			}

		}
	}

	private class LoadApplicationTask extends
			AsyncTask<Integer, Integer, Void> {
		@Override
		protected Void doInBackground(Integer... params) {
			// An exception from createList is swallowed, so onPostExecute still shows whatever
			// apksList held when it stopped.
			try {
				createList();
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void res) {
			try {
				// fillList runs here, on the main thread, because it builds and sets the adapter.
				fillList(apksList);
			} catch (Exception e) {
				System.out
						.println("AppBackupFragment.LoadApplicationTask.onPostExecute()");
			}
		}
	}

	class ShareTask extends AsyncTask<String, Void, ArrayList<Uri>> {

		@Override
		protected ArrayList<Uri> doInBackground(String... params) {
			ArrayList<Uri> files = new ArrayList<Uri>();

			for (int i = 0; i < adaptor.getCount(); i++) {
				PackageInfoImp item = adaptor.getItem(i);

				if (item.isChecked()) {
					String filePath = writeToCacheDir(item.getSourceDir(), item.getLabel());
					
					// a failed copy yields no path
					if (filePath == null) {
						continue;
					}

					File file=new File(filePath);
					
					if(file.exists()){
						Uri uri = Uri.fromFile(file);
						files.add(uri);
					}
					
				}
			}
			return files;
		}

		@Override
		protected void onPreExecute() {

			loading = new ProgressDialog(getActivity());
			loading.setMessage(getString(R.string.please_wait));
			loading.show();
			loading.setCancelable(true);

		}

		@Override
		protected void onPostExecute(ArrayList<Uri> path) {

			loading.dismiss();
			// When no copy succeeded, the dialog just closes and nothing is shared.
			if (path.size() > 0) {

				Intent sharingIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
				// The APK MIME type and EXTRA_STREAM carry the list of files. The chooser lets the
				// user pick the receiving app each time.
				sharingIntent.setType("application/vnd.android.package-archive");
				sharingIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, path);
				getActivity().startActivity(Intent.createChooser(sharingIntent, getString(R.string.Share_via)));
			}
		}
	}

	/**
	 * 
	 * @param packageInfoImp
	 *            paryavi ra be sd card backup mikonad
	 */
	public void backUpApk(PackageInfoImp packageInfoImp) {

		// Copies a single APK in the calling thread, unlike backupTask. The row mark, the media
		// scan and the list reload follow only when the copy succeeds.
		boolean copied = Util.copyFile(packageInfoImp.getSourceDir(), packageInfoImp.getSdcardFilePath());

		if (copied) {
			packageInfoImp.setOnSdcard(true);

			refreshList(getString(net.cylabex.R.string.app_name) + " " + packageInfoImp.getSdcardFilePath());

			MediaScannerConnection.scanFile(getActivity(), new String[] { packageInfoImp.getSdcardFilePath() }, null,
			new MediaScannerConnection.OnScanCompletedListener() {
				public void onScanCompleted(String path, Uri uri) {
				}
			});

			Intent in = new Intent("Refresh List");
			getActivity().sendBroadcast(in);
		}

	}

	public void refreshList(String msg) {
		// Backup runs in a background thread, so the adapter is told of changes on the main
		// thread.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				adaptor.notifyDataSetChanged();
			}
		});
	}

	public void refreshed() {
	}
}
