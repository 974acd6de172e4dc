/*
 * Routes the app launch to the right screen and finishes itself in every branch, so it does not
 * stay behind the next screen. With a saved password it opens AskPasswordScr for a number lock, or
 * AskPatternScr with ACTION_COMPARE otherwise; with no password it opens SetPasswordScr.
 */
package com.melrarel.applock;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.melrarel.patternlock.AskPatternScr;
import com.melrarel.util.AppSettings;

public class FirstScrren  extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// No layout is set: this activity only decides which screen comes next.
		checkForPasswordScreen();
	}
	
	
	/**
	 * Method Call for respect option selected first screen or pattern screen
	 */
	private void checkForPasswordScreen()
	{
		if (AppSettings.isPaswordSet(getApplicationContext()))
		{
			boolean isNumLock = AppSettings.isNumberLockSet(getApplicationContext());
			if (isNumLock) 
			{
				startActivity(new Intent(getApplicationContext(),AskPasswordScr.class));
				overridePendingTransition(0, 0);
				finish();
			}
			else
			{
				Intent passIntent = new Intent(getApplicationContext(),AskPatternScr.class);
				passIntent.setAction(AskPatternScr.ACTION_COMPARE);
				startActivity(passIntent);
				overridePendingTransition(0, 0);
				finish();
			}
		}
		else
		{
			// Set the password
			startActivity(new Intent(getApplicationContext(),SetPasswordScr.class));
			// Each branch turns off the transition animation before finishing.
			overridePendingTransition(0, 0);
			finish();
		}
	}
	
	
}
