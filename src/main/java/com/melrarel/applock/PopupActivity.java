/*
 * Asks, in a non-cancelable dialog, whether the app named in the launching intent should be
 * locked, and on confirmation records its package name as locked and starts the detector service.
 * The package name and display name arrive as the "packageName" and "APP_NAME" extras and go
 * straight into askForLock. The dialog is the activity's only UI, and either button finishes the
 * activity.
 */
package com.melrarel.applock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;

import com.melrarel.service.DetectorService;

import java.util.Set;

public class PopupActivity extends Activity implements Constants{
    
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before any content is attached to the window; no layout is ever set here, so
		// the dialog alone is shown.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Intent intent = getIntent();
		String pakageName = intent.getStringExtra("packageName");
		String appName = intent.getStringExtra("APP_NAME");
		
		// If either extra is absent the value is null; the display name would then show as "null"
		// in the question text.
		askForLock(pakageName, appName);
	}
	
    
    /**
     * Builds and shows the dialog; the final parameters are captured by the button listeners that
     * run later.
     */
    private void askForLock(final String packgName, final String appName) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setIcon(R.drawable.icon);
        // Non-cancelable, so back or an outside tap cannot dismiss it; only the two buttons end
        // the activity.
        b.setCancelable(false);
        b.setTitle(getString(R.string.app_name));
        b.setMessage(getString(R.string.do_you_want_lock) + " '" + appName + "'?");
        b.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Set<String> lockedApps = PrefUtils.getLockedApps(getApplicationContext());
                        // A package already in the locked set is skipped: nothing is written and
                        // the service is not restarted, but the dialog still closes.
                        if (!lockedApps.contains(packgName)) {
                            lockedApps.add(packgName);
                            SharedPreferences.Editor mEditor = PrefUtils.appsPrefs(getApplicationContext()).edit();
                            // The package name itself is the preference key and true marks it
                            // locked.
                            mEditor.putBoolean(packgName, true);

                            PrefUtils.apply(mEditor);
                            // ACTION_FULL_START is sent after the preference is applied, so the
                            // service starts with the new entry stored.
                            Intent intent = new Intent(getApplicationContext(), DetectorService.class);
                            intent.setAction(DetectorService.ACTION_FULL_START);
                            
                            startService(intent);
                        }

                        // Dismissing before finish() keeps the dialog from outliving its activity
                        // window.
                        dialog.dismiss();
                        finish();
                    }
                }
        );
        b.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                }
        );
        b.create().show();
    }
}
