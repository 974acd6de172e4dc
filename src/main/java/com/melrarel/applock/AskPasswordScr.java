/*
 * Shows a four-digit keypad lock and opens MainActivity when the typed code matches
 * AppSettings.getPassword. Digits collect in the shared buffer sb: btnClicked appends them, and
 * fillEllepse shows how many are held as filled or empty dots. checkPwd runs by itself at the
 * fourth digit, while the OK key runs verifyPwd on any length. Each failed check raises
 * wroung_count and calls checkForForgot, which after five failures offers a snackbar leading to
 * Ask_Security_Answer if a security answer is saved. The theme index read in onCreate picks the
 * key, dot, status-bar and background drawables.
 */
package com.melrarel.applock;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.gc.materialdesign.widgets.SnackBar;
import com.google.android.gms.ads.AdView;
import com.melrarel.util.AppSettings;
import com.melrarel.util.Util;

public class AskPasswordScr extends AppCompatActivity implements OnClickListener
{
	/** DECLARATION OF ALL VARIABLES */
	private AQuery aq;
	/**
	 * Holds the digits typed so far, from zero to four. btnClicked refuses a fifth, so fillEllepse
	 * only has to handle lengths 0 through 4.
	 */
	private StringBuffer sb;
	/**
	 * Indices 0 to 9 are the digit keys, 10 is the clear key and 11 is the OK key; onClick turns
	 * the index into the string it passes to btnClicked.
	 */
	private Button[] mButtons;
	private int bgIndex;
	private LinearLayout linear;
	private SnackBar snackbar;
	/**
	 * Counts failed attempts since the last forgot prompt. It lives only in this instance, so a
	 * new instance of the screen starts again at 0.
	 */
	private int wroung_count;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_lock_screen);

		RelativeLayout mMainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
		
		// aq and sb must exist before setBtnBg runs, because setBtnBg styles views through aq and
		// ends in fillEllepse, which reads sb.length().
		aq = new AQuery(this);
		sb = new StringBuffer();

		/**
		 * INITIALISE THE BUTTONS
		 */
		mButtons = new Button[12];
		mButtons[0] = (Button) findViewById(R.id.numlock_b0);
		mButtons[1] = (Button) findViewById(R.id.numlock_b1);
		mButtons[2] = (Button) findViewById(R.id.numlock_b2);
		mButtons[3] = (Button) findViewById(R.id.numlock_b3);
		mButtons[4] = (Button) findViewById(R.id.numlock_b4);
		mButtons[5] = (Button) findViewById(R.id.numlock_b5);
		mButtons[6] = (Button) findViewById(R.id.numlock_b6);
		mButtons[7] = (Button) findViewById(R.id.numlock_b7);
		mButtons[8] = (Button) findViewById(R.id.numlock_b8);
		mButtons[9] = (Button) findViewById(R.id.numlock_b9);
		mButtons[10] = (Button) findViewById(R.id.btnClear);
		mButtons[11] = (Button) findViewById(R.id.numlock_OK);

		for (Button button : mButtons) {
			button.setOnClickListener(this);
		}
		// The field must be set before setBtnBg, because fillEllepse reads this field rather than
		// the argument passed to setBtnBg.
		bgIndex = AppSettings.getBgIndex(getApplicationContext());
		setBtnBg(bgIndex);
		initNotificationColor(bgIndex);
		// An index outside 0 to 3 matches no case, so the background stays as the layout file sets
		// it.
		switch (bgIndex) {
		case 0:
			mMainLayout.setBackgroundResource(R.drawable.bg1);
			break;
		case 1:
			mMainLayout.setBackgroundResource(R.drawable.bg2);
			break;
		case 2:
			mMainLayout.setBackgroundResource(R.drawable.bg3);
			break;
		case 3:
			mMainLayout.setBackgroundResource(R.drawable.bg4);
			break;
		}
		// The ad container is kept in a field so checkForForgot can hide it while the snackbar is
		// shown.
		linear = (LinearLayout) findViewById(R.id.adview);	
		AdView mAdView = new AdView(getApplicationContext());
		Util.showBannerAd(mAdView, linear, this);	
	}
	
	private void initNotificationColor(int bgIndex)
	{
		try{
			// Status-bar colouring needs API 21. On older systems, or if any step throws, the bar
			// keeps its default colour.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	    		 // bgcolor1 stays in place for an index outside 0 to 3.
	    		 int coloe=R.color.bgcolor1;
	      if(bgIndex==0){
	    	  coloe=R.color.bgcolor1;
	      }else if(bgIndex==1){
	    	  coloe=R.color.bgcolor2;
	      }else if(bgIndex==2){
	    	  coloe=R.color.bgcolor3;
	      }else if(bgIndex==3){
	    	  coloe=R.color.bgcolor4;
	      }    
	    	    Window window = getWindow();
	    		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
	    		window.setStatusBarColor(getResources().getColor(coloe));
	    	}
		}catch (Exception e) {
		}
    }

	/**
	 * Set background to all the buttons
	 * 
	 * @param bgindex
	 */
	private void setBtnBg(int bgindex) {
		// Index 0, index 1 and any unknown value take the default key set with white title text;
		// only indices 2 and 3 have their own sets.
		switch (bgindex) {
		default:
			aq.id(R.id.txtSetPass).textColor(Color.parseColor("#FFFFFF"));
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

		case 2:
			aq.id(R.id.txtSetPass).textColor(Color.parseColor("#2B92BB"));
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
			aq.id(R.id.txtSetPass).textColor(Color.parseColor("#AC6FAA"));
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
		}
		// Redraws the dots with the themed drawables; in onCreate sb is still empty, so all four
		// dots show empty.
		fillEllepse();
	}

	private void fillEllepse()
	{
		int ellips = 0;
		int fillellps = 0;

		// Indices 0 and 1 share the same dot drawable, and any index other than 0 to 2 falls
		// through to the small4 set. The second chain below makes the same choice for the filled
		// dot.
		if (bgIndex == 0) {
			ellips = R.drawable.small1_elips;
		} else if (bgIndex == 1) {
			ellips = R.drawable.small1_elips;
		} else if (bgIndex == 2) {
			ellips = R.drawable.small3_elips;
		} else {
			ellips = R.drawable.small4_elips;
		}

		if (bgIndex == 0) {
			fillellps = R.drawable.small1_elip_fill;
		} else if (bgIndex == 1) {
			fillellps = R.drawable.small1_elip_fill;
		} else if (bgIndex == 2) {
			fillellps = R.drawable.small3_elip_fill;
		} else {
			fillellps = R.drawable.small4_elip_fill;
		}

		// The first sb.length() dots are filled and the rest are empty. For example, after "7" and
		// "3", pwd0 and pwd1 are filled while pwd2 and pwd3 stay empty.
		if (sb.length() == 0)
		{
			aq.id(R.id.pwd0).background(ellips);
			aq.id(R.id.pwd1).background(ellips);
			aq.id(R.id.pwd2).background(ellips);
			aq.id(R.id.pwd3).background(ellips);

		} 
		else if (sb.length() == 1) 
		{
			aq.id(R.id.pwd0).background(fillellps);
			aq.id(R.id.pwd1).background(ellips);
			aq.id(R.id.pwd2).background(ellips);
			aq.id(R.id.pwd3).background(ellips);

		} 
		else if (sb.length() == 2) 
		{
			aq.id(R.id.pwd0).background(fillellps);
			aq.id(R.id.pwd1).background(fillellps);
			aq.id(R.id.pwd2).background(ellips);
			aq.id(R.id.pwd3).background(ellips);

		} 
		else if (sb.length() == 3) 
		{
			aq.id(R.id.pwd0).background(fillellps);
			aq.id(R.id.pwd1).background(fillellps);
			aq.id(R.id.pwd2).background(fillellps);
			aq.id(R.id.pwd3).background(ellips);

		} 
		else if (sb.length() == 4) 
		{
			aq.id(R.id.pwd0).background(fillellps);
			aq.id(R.id.pwd1).background(fillellps);
			aq.id(R.id.pwd2).background(fillellps);
			aq.id(R.id.pwd3).background(fillellps);
		}
	}

	/**
	 * Runs by itself once the fourth digit arrives. A match opens MainActivity and finishes this
	 * screen. A miss leaves the digits in sb, so all dots stay filled and further digit presses
	 * are ignored until the user presses clear or OK.
	 */
	private void checkPwd()
	{
		String tempPwd = AppSettings.getPassword(getApplicationContext());
		if (tempPwd.equals(sb.toString())) {
			startActivity(new Intent(getApplicationContext(), MainActivity.class));
			overridePendingTransition(0, 0);
			finish();
			return;
		}
		// Each miss is counted once here; the fifth miss, with a saved answer, brings up the
		// forgot prompt.
		wroung_count++;
		checkForForgot();
	}

	@Override
	public void onBackPressed()
	{
		// home intent  for in Intent Class
		Intent i = new Intent();
		// Back does not return to whatever was behind the lock: it sends the user to the home
		// screen and closes this one.
		i.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		overridePendingTransition(0, 0);
		finish();
	}
	
	@Override
	public void onClick(View v)
	{
		// Keys are matched by view id; a view that is not in mButtons is ignored.
		if (v.getId() == mButtons[0].getId())
		{
			btnClicked("0");
		} 
		else if (v.getId() == mButtons[1].getId())
		{
			btnClicked("1");
		} 
		else if (v.getId() == mButtons[2].getId()) 
		{
			btnClicked("2");
		} 
		else if (v.getId() == mButtons[3].getId()) 
		{
			btnClicked("3");
		} 
		else if (v.getId() == mButtons[4].getId())
		{
			btnClicked("4");
		} 
		else if (v.getId() == mButtons[5].getId()) 
		{
			btnClicked("5");
		} 
		else if (v.getId() == mButtons[6].getId()) 
		{
			btnClicked("6");
		} 
		else if (v.getId() == mButtons[7].getId()) 
		{
			btnClicked("7");
		} 
		else if (v.getId() == mButtons[8].getId()) 
		{
			btnClicked("8");
		} 
		else if (v.getId() == mButtons[9].getId()) 
		{
			btnClicked("9");
		} 
		else if (v.getId() == mButtons[10].getId()) 
		{
			// Clear and OK are sent as "10" and "11", which btnClicked treats as commands rather
			// than digits.
			btnClicked("10");
		} 
		else if (v.getId() == mButtons[11].getId()) 
		{
			btnClicked("11");
		}
	}

	private void btnClicked(String btnNo)
	{
		// When four digits are already held, a digit key falls into this branch and does nothing,
		// while clear and OK still work.
		if (sb.length() == 4 || btnNo.equals("10") || btnNo.equals("11"))//here 10 is the no of cancel button
		{     //11 no for check button 
			if (btnNo.equals("10"))
			{
				press_cancel();
			}
			else if (btnNo.equals("11"))
			{//0-9 for buttons value and 10 for cancel button
			 //11 for complete button
				verifyPwd(); // check password hear
			}
		} 
		else 
		{
			// For example, sb "12" plus "5" becomes "125" and three dots fill; no check runs until
			// a fourth digit arrives.
			sb.append(btnNo);
			fillEllepse();// hear is the function for change the color of the small circle 
							//according to the passwords
			
			if (sb.length() == 4)// hear check the password entered
			{
				checkPwd();
			}
		}

	}

	private void press_cancel()
	{
		// Empties the buffer without touching wroung_count, so clearing never counts as an
		// attempt.
		sb.setLength(0);
		fillEllepse();
	}

	/**
	 * Handles the OK key. A match opens MainActivity; otherwise it shows a centred toast, clears
	 * the buffer and empties the dots.
	 */
	private void verifyPwd()
	{
		String tempPwd = AppSettings.getPassword(getApplicationContext());
		if (tempPwd.equals(sb.toString()))
		{
			startActivity(new Intent(getApplicationContext(), MainActivity.class));
			overridePendingTransition(0, 0);
			finish();
		}
		else
		{
			// Four digits were already counted as a wrong attempt when the fourth was entered.
			boolean counted = sb.length() == 4;
			Toast mToast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.enter_password_wrong), Toast.LENGTH_SHORT);
			sb.setLength(0);
			mToast.setGravity(Gravity.CENTER, 0, 0);
			mToast.show();
			fillEllepse();
			// For fewer than four digits, checkPwd is called with the now-empty buffer. When that
			// does not match, it adds to wroung_count and calls checkForForgot, so the short
			// attempt is counted once.
			if (!counted) {
				checkPwd();
			}
		}
	}

	
	/**
	 * When the wrong count is 5 or more then we will check for the forgot
	 * question
	 */
	private void checkForForgot() {

		// get answer from Settings
		String ansStr = AppSettings.getAnswer(getApplicationContext());

		// The prompt needs at least five misses and a saved, non-empty answer. With no answer
		// saved, the count keeps rising and no prompt appears.
		if ((wroung_count >= 5 && !ansStr.equals(""))) {
			// After the reset, the next prompt comes only after five more misses, so the prompts
			// fall at misses 5 and 10.
			wroung_count = 0; // we need to reset wrong count
			// The ad strip is hidden while the snackbar is shown; nothing here makes it visible
			// again.
			linear.setVisibility(View.INVISIBLE);
			snackbar = new SnackBar(this, getString(R.string.did_forgot_pwd),
					getString(R.string.yes), new OnClickListener() {

						@Override
						public void onClick(View v) {
							// The action replaces this lock screen with Ask_Security_Answer, where
							// a correct answer leads on to SetPasswordScr.
							startActivity(new Intent(getApplicationContext(),
									Ask_Security_Answer.class));
							overridePendingTransition(0, 0);
							finish();
						}
					});
			if (!snackbar.isShowing()) {
				snackbar.show();
			}
		}
	}
	
}
