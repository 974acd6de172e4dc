/*
 * Reports and drops the app's device-admin status through DevicePolicyManager. The admin's
 * ComponentName is built once in the constructor, and the status check, the removal and
 * getPolicyAdmin all use that same name.
 */
package com.melrarel.util;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

/**
 * The app's device-admin state, through its admin receiver PolicyAdmin.
 */
public class Policy {
	private final DevicePolicyManager mDPM;
	private final ComponentName mPolicyAdmin;

	public Policy(Context context) {
		mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		mPolicyAdmin = new ComponentName(context, PolicyAdmin.class);
	}

	public boolean isAdminActive() {
		return mDPM.isAdminActive(mPolicyAdmin);
	}

	public ComponentName getPolicyAdmin() {
		return mPolicyAdmin;
	}

	/**
	 * Removing the admin means later isAdminActive calls report false, once the system has
	 * processed the removal.
	 */
	public void removeFromDeviecAdmin() {
		mDPM.removeActiveAdmin(mPolicyAdmin);
	}

	/** The device-admin receiver declared in the manifest. */
	public static class PolicyAdmin extends DeviceAdminReceiver {
	}
}
