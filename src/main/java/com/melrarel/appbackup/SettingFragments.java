/*
 * Shows and edits the lock app's settings screen. Rows read their current values from AppSettings
 * when the view is built; on a tap they flip or edit a value, write it back and, where needed,
 * send an action to DetectorService. AQuery binds row taps to the public handler methods by method
 * name, so each handler must stay public, take one View and keep its exact name. Screens that
 * return a result (directory picker, pattern creation, security question and device-admin
 * activation) come back through onActivityResult, keyed by the request codes declared at the top.
 * Switching between number and pattern lock changes which change-password rows are visible, both
 * in the click handlers and in the result handling.
 */
package com.melrarel.appbackup;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.google.android.gms.ads.AdView;
import com.melrarel.applock.Constants;
import com.melrarel.applock.R;
import com.melrarel.applock.SetPasswordScr;
import com.melrarel.applock.Set_Security_Question;
import com.melrarel.patternlock.AskPatternScr;
import com.melrarel.service.DetectorService;
import com.melrarel.util.AppSettings;
import com.melrarel.util.Policy;
import com.melrarel.util.Util;

import java.util.Locale;

import net.cylabex.DirectoryPicker;

/**
 * Also listens to the relock-time spinner and stores the chosen position as the relock index.
 */
public class SettingFragments extends Fragment implements AdapterView.OnItemSelectedListener {

	private AQuery aq;
	private View rootView;
	/**
	 * Holds the language position picked in the open dialog. It is set to the stored index when
	 * the dialog opens and read by the dialog's OK button.
	 */
	private int index;
	private Policy mPolicy;
	/**
	 * Request code for first-time pattern creation. On success onActivityResult fully starts
	 * DetectorService; on cancel it reverts the screen to number lock.
	 */
	public static final int CODE = 2148;
	/**
	 * Request code for the system device-admin activation screen.
	 */
	private static final int REQ_ACTIVATE_DEVICE_ADMIN = 10;
	/**
	 * Request code used when an existing pattern is changed.
	 */
	private static final int CODE_CHANGE = 50;
	private static final int FOR_SECURITY_QUESTION = 107;

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.setting_fragment, container, false);
		aq = new AQuery(getActivity());
		mPolicy = new Policy(getActivity());
        // Makes later aq.id(...) lookups search this fragment's inflated layout rather than the
        // activity's.
        aq.recycle(rootView);
        // init() runs 200 ms after the view is returned, on the main thread. It uses rootView and
        // getActivity(), so it is skipped once the fragment has left its activity.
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

    /**
     * Fills the rows from stored settings and binds the tap handlers. It is called again after a
     * language change so labels reload, and each call rebinds the same handlers and builds a new
     * AdView.
     */
    private void init() {
        Util.showMemoryBar(rootView, getActivity());
        aq.id(R.id.toggleButton1).checked(AppSettings.isAppEnable(getActivity()));
        aq.id(R.id.layout_relockAfterScreen).clicked(this, "relockAfterScreen");
        aq.id(R.id.layout_SystemApps).clicked(this, "showSystemApps");
        aq.id(R.id.layout_changePatternPwd).clicked(this, "changePattern");
        aq.id(R.id.layout_pattern_visble).clicked(this, "patternVisibleChange");
        aq.id(R.id.layout_lockNewApps).clicked(this, "lockNewApps");
        aq.id(R.id.layout_security_question).clicked(this, "setQuestion");
        aq.id(R.id.layout_language).clicked(this, "layout_language_clicked");
        aq.id(R.id.rbNumber).clicked(this, "rbNumberClick");
        aq.id(R.id.rbPattern).clicked(this, "rbPatternClick");
        String answer = AppSettings.getAnswer(getActivity());
        // A non-empty stored answer means a question is already set, so the row label switches to
        // its change wording.
        if (answer != null && !answer.equals("")) {
            aq.id(R.id.security_question1).text(R.string.change_security_question);
        }
        aq.id(R.id.chk_lock_newApps).checked(AppSettings.isLockNewApps(getActivity()));
        // The checkbox shows the inverse of the stored pattern-visible flag.
        aq.id(R.id.chk_pattern).checked(!AppSettings.isPatternVisble(getActivity()));
        boolean lockSet = AppSettings.isNumberLockSet(getActivity());
        // Number lock shows the change-password row and hides both pattern rows; pattern lock does
        // the opposite. rbNumberClick, rbPatternClick and onActivityResult apply the same pairs.
        if (lockSet) {
            aq.id(R.id.rbNumber).checked(true);
            aq.id(R.id.layout_changePwd).visible();
            aq.id(R.id.layout_changePatternPwd).gone();
            aq.id(R.id.layout_pattern_visble).gone();
        } else {
            aq.id(R.id.rbPattern).checked(true);
            aq.id(R.id.layout_changePwd).gone();
            aq.id(R.id.layout_changePatternPwd).visible();
            aq.id(R.id.layout_pattern_visble).visible();
        }


        aq.id(R.id.txtLanguage)
                .text(Constants.languages[AppSettings.getSelectedLanguageIndex(getActivity())]);
        aq.id(R.id.chk_systemApps).checked(AppSettings.isShowSystemApp(getActivity()));
        aq.id(R.id.layout_Notification).clicked(this, "changeNotification");
        aq.id(R.id.chk_relock_afterScreen).checked(AppSettings.isRelockAfterScreenOff(getActivity()));
        // The selection is set before the listener is attached. When the spinner reports its
        // initial selection, onItemSelected writes back the same stored index.
        aq.id(R.id.spiner).setSelection(AppSettings.getRelockIndex(getActivity())).itemSelected(this);
        aq.id(R.id.layout_DeviceAdmin).clicked(this, "adtoDeviceAdmin");
        aq.id(R.id.chk_deviceAdmin).checked(mPolicy.isAdminActive());
        aq.id(R.id.chk_relock_time).checked(AppSettings.isRelockEnable(getActivity()));
        aq.id(R.id.layout_relockTime).clicked(this, "enableDisableRelock");
        aq.id(R.id.chk_Notification).checked(AppSettings.isShowNofificationIcon(getActivity()));
        aq.id(R.id.layout_time).clicked(this, "spinerClick");
        // The relock-time row is shown only while timed relock is on; enableDisableRelock keeps
        // the same rule.
        if (!aq.id(R.id.chk_relock_time).isChecked()) {
            aq.id(R.id.layout_time).gone();
        } else {
            aq.id(R.id.layout_time).visible();
        }
        aq.id(R.id.chk_showMemory_uses).checked(AppSettings.isShowMemoryUses(getActivity()));
        aq.id(R.id.layout_app_status).clicked(this, "layout_enable_disable");
        aq.id(R.id.layout_externalUses).clicked(this, "showMemoryUsesClicked");
        aq.id(R.id.txtOutPutPath).text(AppSettings.getOutputFolder(getActivity()));
        aq.id(R.id.layout_backupPath).clicked(this, "backup_path_clicked");
        aq.id(R.id.layout_changePwd).clicked(this, "changePassword");

        AdView mAdView = new AdView(getActivity());
        Util.showBannerAd(mAdView, (LinearLayout) rootView.findViewById(R.id.adLayout), getActivity());


    }

    @SuppressWarnings("deprecation")
	public void layout_language_clicked(View v) {
		index = AppSettings.getSelectedLanguageIndex(getActivity());
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.choose_language)
				.setSingleChoiceItems(Constants.languages,
						AppSettings.getSelectedLanguageIndex(getActivity()),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								// Pressing OK without touching the list keeps the stored index.
								index = which;
							}
						})
				.setPositiveButton(getString(R.string.Ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								if (which==0) {
									Locale.getDefault().getLanguage();
								} 
								// The index is stored first so that the label below, which reads
								// it back from AppSettings, shows the new choice.
								AppSettings.setSelectedLanguageIndex(
										getActivity(), index);
								aq.id(R.id.txtLanguage)
										.text(Constants.languages[AppSettings
												.getSelectedLanguageIndex(getActivity())]);
								// languages and languageCode are indexed in parallel, so picking
								// position 2 in the list loads languageCode[2].
								String languageToLoad = Constants.languageCode[index];
								Locale locale = new Locale(languageToLoad);
								// Both the default locale and the base context's configuration are
								// changed, so strings loaded after this come from the new locale's
								// resources.
								Locale.setDefault(locale);
								Configuration config = new Configuration();
								config.locale = locale;
								getActivity().getBaseContext().getResources()
										.updateConfiguration(config,
												getActivity().getBaseContext()
														.getResources()
														.getDisplayMetrics());
								// Reapplies the labels in the new language.
								init();
								Intent in = new Intent("Refresh List");
								getActivity().sendBroadcast(in);

							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create().show();
	}

	/**
	 * Flips the master switch and saves it. Whether detection is started or stopped then depends
	 * on the value read back from AppSettings.
	 */
	public void layout_enable_disable(View v) {
		aq.id(R.id.toggleButton1).checked(!aq.id(R.id.toggleButton1).isChecked());
		boolean isAppEnable = aq.id(R.id.toggleButton1).isChecked();
		AppSettings.changeAppStatus(getActivity(), isAppEnable);
		if (AppSettings.isAppEnable(getActivity())) {
			startService();
			Toast toast = Toast.makeText(getActivity(),
					R.string.applock_enable_now, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else {
			stopService();
			Toast toast = Toast.makeText(getActivity(),
					R.string.applock_disable_now, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	/**
	 * Sends the stop-timer action only when the service is running, so a stopped service is not
	 * started just to receive it.
	 */
	private void stopService() {
		if (Util.isDetectorServiceRunning(getActivity())) {
			Intent intent = new Intent(getActivity(), DetectorService.class);
			intent.setAction(DetectorService.ACTION_STOP_TIMER);
			getActivity().startService(intent);
		}
	}

	/**
	 * A stopped service gets the full-start action, while a running one only restarts its timer.
	 */
	private void startService() {
		if (!Util.isDetectorServiceRunning(getActivity())) {
			Intent intent = new Intent(getActivity(), DetectorService.class);
			intent.setAction(DetectorService.ACTION_FULL_START);
			getActivity().startService(intent);
		} else { 
			Intent intent = new Intent(getActivity(), DetectorService.class);
			intent.setAction(DetectorService.ACTION_START_TIMER);
			getActivity().startService(intent); 
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQ_ACTIVATE_DEVICE_ADMIN) {
			// Android's activation screen has answered: the row shows the real admin state.
			boolean active = mPolicy.isAdminActive();
			AppSettings.setAdToDeviceAdmin(getActivity(), active);
			aq.id(R.id.chk_deviceAdmin).checked(active);
		}
		// These result-code branches are independent of the device-admin check above, which runs
		// for any result code.
		if (resultCode == getActivity().RESULT_OK) {
			if (requestCode == 435) {
				// DirectoryPicker returns the folder under the "chosenDir" extra. A null path
				// leaves the stored folder unchanged.
				String path = (String) data.getExtras().get("chosenDir");
				if (path != null) {
					AppSettings.setOutputFolder(getActivity(), path);
					aq.id(R.id.txtOutPutPath).text(AppSettings.getOutputFolder(getActivity()));
				}
			} else if (requestCode == CODE) {
				// A new pattern now exists, so the service is fully restarted and the pattern rows
				// replace the change-password row.
				Intent intent = new Intent(getActivity(), DetectorService.class);
				intent.setAction(DetectorService.ACTION_FULL_START);
				getActivity().startService(intent);
				aq.id(R.id.layout_changePwd).gone();
				aq.id(R.id.layout_changePatternPwd).visible();
				aq.id(R.id.layout_pattern_visble).visible();
			 } else if (requestCode == FOR_SECURITY_QUESTION) {
				aq.id(R.id.security_question1).text(R.string.change_security_question); 
			}

		} else if (resultCode == getActivity().RESULT_CANCELED) {
			// Pattern creation was abandoned, so the radio button and rows fall back to the number
			// lock display.
			if (requestCode == CODE) {
				aq.id(R.id.rbNumber).checked(true);
				aq.id(R.id.layout_changePwd).visible();
				aq.id(R.id.layout_pattern_visble).gone();
				aq.id(R.id.layout_changePatternPwd).gone();
			}
		}
	}

	public void changePassword(View v) {
		// Opens the password screen in change mode; no result is awaited.
		Intent in = new Intent(getActivity(), SetPasswordScr.class);
		in.putExtra("FOR_CHANGE_PWD", true);
		startActivity(in);
		getActivity().overridePendingTransition(0, 0);
	}
	public void backup_path_clicked(View v) {
		Intent i = new Intent(getActivity(), DirectoryPicker.class);
		// 435 is matched in onActivityResult to read the chosen folder.
		startActivityForResult(i, 435);
	}
	 public void showMemoryUsesClicked(final View v)
	    {
	    	// showMemoryUses takes no value; the checkbox is then set from the value read back
	    	// afterwards.
	    	AppSettings.showMemoryUses(getActivity());
	    	aq.id(R.id.chk_showMemory_uses).checked(AppSettings.isShowMemoryUses(getActivity()));
	    	//refresh Download tab list 
	    	Intent in = new Intent("MemoryRefreshDownloadList");
			getActivity().sendBroadcast(in);
			Util.showMemoryBar(rootView,getActivity());
	    }
	 
	 public void spinerClick(View v)
	 {
		 // Forwards a tap on the time row to the spinner.
		 aq.id(R.id.spiner).click();
	 }

	
	    
	public void setQuestion(View v) {
		Intent in = new Intent(getActivity(), Set_Security_Question.class);
		startActivityForResult(in, FOR_SECURITY_QUESTION);
		getActivity().overridePendingTransition(0, 0);
	}

	/**
	 * Uses the same toggle as the other checkbox rows: the new value is the negation of the
	 * current checkbox, so an unchecked box becomes true, is shown checked and is stored.
	 */
	public void lockNewApps(View v) {
		boolean status = false;
		if (!aq.id(R.id.chk_lock_newApps).isChecked()) {
			status = true;
		} else {
			status = false;
		}
		aq.id(R.id.chk_lock_newApps).checked(status);
		AppSettings.setLockNewApps(getActivity(), status);
	}

	public void patternVisibleChange(View v) {
		// The checkbox takes the old pattern-visible value and setStelthMode gets its negation;
		// DetectorService is then fully restarted.
		boolean flag = AppSettings.isPatternVisble(getActivity());
		aq.id(R.id.chk_pattern).checked(flag);
		AppSettings.setStelthMode(getActivity(), !flag);
		Intent intent = new Intent(getActivity(), DetectorService.class);
		intent.setAction(DetectorService.ACTION_FULL_START);
		getActivity().startService(intent);
	}
	/**
	 * Opens pattern creation in change mode under CODE_CHANGE.
	 */
	public void changePattern(View v) {
		Intent intent = new Intent(getActivity(), AskPatternScr.class);
		intent.setAction(AskPatternScr.ACTION_CREATE);
		intent.putExtra("pattern_change", true);
		startActivityForResult(intent, CODE_CHANGE);
	}

	/**
	 * The checkbox is flipped here, but AppSettings.showSystemApp receives no value from this
	 * method.
	 */
	public void showSystemApps(View v) {
		boolean showApps = true;
		if (!aq.id(R.id.chk_systemApps).isChecked()) {
			showApps = true;
		} else {
			showApps = false;
		}
		aq.id(R.id.chk_systemApps).checked(showApps);
		AppSettings.showSystemApp(getActivity());
	}

	/**
	 * The checkbox and the setting take the new state before the system screen answers, and
	 * onActivityResult then replaces both with mPolicy.isAdminActive(). Turning the option off
	 * calls removeFromDeviecAdmin directly, with no screen shown.
	 */
	public void adtoDeviceAdmin(View v) {
		boolean status = false;
		if (!mPolicy.isAdminActive()) {
			status = true;
		} else {
			status = false;
		}
		aq.id(R.id.chk_deviceAdmin).checked(status);
		AppSettings.setAdToDeviceAdmin(getActivity(), status);
		if (status) {
			Intent activateDeviceAdminIntent = new Intent(
					DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
			activateDeviceAdminIntent.putExtra(
					DevicePolicyManager.EXTRA_DEVICE_ADMIN,
					mPolicy.getPolicyAdmin());
			activateDeviceAdminIntent.putExtra(
					DevicePolicyManager.EXTRA_ADD_EXPLANATION, getResources()
							.getString(R.string.device_admin_activation_message));
			startActivityForResult(activateDeviceAdminIntent,
					REQ_ACTIVATE_DEVICE_ADMIN);
		} else {
			mPolicy.removeFromDeviecAdmin();
		}
	}

	/**
	 * After the flag is saved, ACTION_START_NOTIFICATION is sent to DetectorService.
	 */
	public void changeNotification(View v) {
		boolean set = false;
		if (!aq.id(R.id.chk_Notification).isChecked()) {
			set = true;
		} else {
			set = false;
		}
		aq.id(R.id.chk_Notification).checked(set);
		AppSettings.setShowNotifiation(getActivity(), set);
		Intent intent = new Intent(getActivity(), DetectorService.class);
		intent.setAction(DetectorService.ACTION_START_NOTIFICATION);
		getActivity().startService(intent);
	}

	public void relockAfterScreen(View v) {
		boolean status = false;
		if (!aq.id(R.id.chk_relock_afterScreen).isChecked()) {
			status = true;
		} else {
			status = false;
		}
		aq.id(R.id.chk_relock_afterScreen).checked(status);
		AppSettings.setRelockAfterScreenOff(getActivity(), status);
	}

	/**
	 * Also hides or shows the time row to match the new state, as init() does.
	 */
	public void enableDisableRelock(View v) {
		boolean status = false;
		if (!aq.id(R.id.chk_relock_time).isChecked()) {
			status = true;
		} else {
			status = false;
		}
		aq.id(R.id.chk_relock_time).checked(status);
		AppSettings.setRelockEnableDisable(getActivity(), status);
		if (!status) {
			aq.id(R.id.layout_time).gone();
		} else { 
			aq.id(R.id.layout_time).visible();
		}

	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// The spinner position is stored unchanged; it is the same index init() passes to
		// setSelection.
		AppSettings.setRelockIndex(getActivity(), position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * With no password set, this opens SetPasswordScr and stores nothing here. Otherwise it
	 * switches the lock type to number, fully restarts DetectorService and shows the
	 * change-password row.
	 */
	public void rbNumberClick(View v) {

		if (!AppSettings.isPaswordSet(getActivity())) {
			startActivity(new Intent(getActivity(), SetPasswordScr.class));
			getActivity().overridePendingTransition(0, 0);
		} else {
			AppSettings.setNumberOrPattern(getActivity(), true);
			Toast toast = Toast.makeText(getActivity(),
					R.string.numberLock_success, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			Intent intent = new Intent(getActivity(), DetectorService.class);
			intent.setAction(DetectorService.ACTION_FULL_START);
			getActivity().startService(intent);
			aq.id(R.id.layout_changePwd).visible();
			aq.id(R.id.layout_pattern_visble).gone();
			aq.id(R.id.layout_changePatternPwd).gone();
		}
	}

	/**
	 * With no pattern set, creation starts under CODE and onActivityResult updates the rows when
	 * it returns. Otherwise the lock type switches to pattern at once, mirroring rbNumberClick.
	 */
	public void rbPatternClick(View v) {

		if (!AppSettings.isPatternLockSet(getActivity())) {
			Intent intent = new Intent(getActivity(), AskPatternScr.class);
			intent.setAction(AskPatternScr.ACTION_CREATE);
			intent.putExtra("Pattern_creation", true);
			startActivityForResult(intent, CODE);
		} else {
			Toast toast = Toast.makeText(getActivity(),
					R.string.patternLock_success, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			AppSettings.setNumberOrPattern(getActivity(), false);
			Intent intent = new Intent(getActivity(), DetectorService.class);
			intent.setAction(DetectorService.ACTION_FULL_START);
			getActivity().startService(intent);
			aq.id(R.id.layout_changePwd).gone();
			aq.id(R.id.layout_pattern_visble).visible();
			aq.id(R.id.layout_changePatternPwd).visible();
		}
	}
}
