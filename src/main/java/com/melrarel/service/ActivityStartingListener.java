/*
 * Single-method callback that receives the package name of an activity that is starting.
 */
package com.melrarel.service;

public interface ActivityStartingListener {
	public void onActivityStarting(String packageName);
}
