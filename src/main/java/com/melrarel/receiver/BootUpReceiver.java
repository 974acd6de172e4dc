/*
 * Starts the app's background services and offers to lock newly installed apps, depending on which
 * broadcast arrives. On user-present or boot-completed it starts ScreenStateService, unless Util
 * reports that it is already running. On boot-completed only, it also starts DetectorService when
 * the app is enabled, a password is set and the detector is not running. On a fresh package
 * install it opens PopupActivity for that package. All conditions are read from AppSettings; the
 * receiver keeps no state of its own.
 */
package com.melrarel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.melrarel.applock.PopupActivity;
import com.melrarel.service.DetectorService;
import com.melrarel.service.ScreenStateService;
import com.melrarel.util.AppSettings;
import com.melrarel.util.Util;

public class BootUpReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The null check comes first because a broadcast may carry no action. Both user-present
        // and boot-completed lead to the same idempotent start of ScreenStateService.
        if(intent.getAction()!=null && (intent.getAction().equals(Intent.ACTION_USER_PRESENT) || intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))){
            if(!Util.isScreenStateServiceRunning(context)){
                Log.d("ScreenStateService", "###################### ScreenStateService is Started");
                Intent screenStateService = new Intent(context, ScreenStateService.class);
                context.startService(screenStateService);
            }else {
                Log.d("ScreenStateService", "###################### ScreenStateService is Already Running");
            }
        }


		/* Start service on boot up */
        if(intent.getAction()!=null && intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)){
            if(AppSettings.isAppEnable(context)){
                Log.d("BootCompleteReceiver", "#####################   Bootup Complete");
                Intent startIntent;
                // The detector is started only when a non-empty password exists. Without one,
                // nothing is started here, and ScreenStateService applies the same password check
                // before it starts the detector.
                if(!Util.isDetectorServiceRunning(context)){
                    if(AppSettings.isPaswordSet(context)){
                        startIntent = new Intent(context,DetectorService.class);
                        context.startService(startIntent);
                    }
                }
            }

        }

        /* Offer to lock an app that was just installed */
        if(Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)
                && AppSettings.isLockNewApps(context) && AppSettings.isPaswordSet(context)){
            // For a package broadcast the data URI has the form "package:com.example.app", so the
            // scheme-specific part is the bare package name "com.example.app".
            String packageName = intent.getData().getSchemeSpecificPart();
            Intent popup = new Intent(context, PopupActivity.class);
            // Starting an activity from a receiver's non-activity context requires
            // FLAG_ACTIVITY_NEW_TASK.
            popup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            popup.putExtra("packageName", packageName);
            // The popup receives both the package name and its user-visible label, loaded through
            // the package manager.
            popup.putExtra("APP_NAME", Util.getaApplicationInfo(packageName, context).loadLabel(context.getPackageManager()).toString());
            context.startActivity(popup);
        }
    }
}
