/*
 * Runs the two-step four-digit passcode setup: digits typed on a twelve-key pad build an entry, OK
 * stores the first entry, and a second matching entry saves it. On success it saves the passcode,
 * marks number mode, sets DetectorService.isThreadRun, starts the detector service and opens
 * MainActivity. The saved background index picks the layout background, key images, prompt colour
 * and the dot images that show how many digits are entered. onClick turns a key into a string,
 * btnClicked routes it, and verifyPwd handles OK; fillEllepse must be called after every change to
 * sb so the dots match.
 */
package com.melrarel.applock;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.melrarel.service.DetectorService;
import com.melrarel.util.AppSettings;

public class SetPasswordScr extends AppCompatActivity implements
		View.OnClickListener {
	/**
	 * Digits of the current entry; btnClicked caps it at four characters.
	 */
	private StringBuffer sb;
	/**
	 * Empty while the first entry is awaited; holds the first four digits once accepted, switching
	 * verifyPwd into confirmation mode.
	 */
	private String prevPassword = "";
	private Button[] mButtons;
	private int bgIndex;
	private AQuery aq;
	/**
	 * True when started with FOR_CHANGE_PWD; it changes back-button behaviour and adds a success
	 * toast.
	 */
	private boolean isForPasswordChange;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_lock_screen);

		isForPasswordChange = getIntent().getBooleanExtra("FOR_CHANGE_PWD",
				false);
		aq = new AQuery(this);
		sb = new StringBuffer();

		aq.id(R.id.txtSetPass).text(R.string.set_passcode);

		// Order matters: onClick treats indexes 0 to 9 as digits, 10 as clear and 11 as OK.
		mButtons = new Button[] { (Button) findViewById(R.id.numlock_b0),
				(Button) findViewById(R.id.numlock_b1),
				(Button) findViewById(R.id.numlock_b2),
				(Button) findViewById(R.id.numlock_b3),
				(Button) findViewById(R.id.numlock_b4),
				(Button) findViewById(R.id.numlock_b5),
				(Button) findViewById(R.id.numlock_b6),
				(Button) findViewById(R.id.numlock_b7),
				(Button) findViewById(R.id.numlock_b8),
				(Button) findViewById(R.id.numlock_b9),
				(Button) findViewById(R.id.btnClear),
				(Button) findViewById(R.id.numlock_OK) };

		for (Button b : mButtons) {
			b.setOnClickListener(this);
		}
		bgIndex = AppSettings.getBgIndex(getApplicationContext());
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.mainLayout);

		// Only indexes 0 to 3 set a background; any other value leaves the layout's own.
		switch (bgIndex) {
		case 0:
			layout.setBackgroundResource(R.drawable.bg1);
			break;
		case 1:
			layout.setBackgroundResource(R.drawable.bg2);
			break;
		case 2:
			layout.setBackgroundResource(R.drawable.bg3);
			break;
		case 3:
			layout.setBackgroundResource(R.drawable.bg4);
			break;
		}

		setBtnBg(bgIndex);

		fillEllepse();

	}

	/**
	 * Case 0 has no break and falls into default, so index 0, 1 and any value except 2 or 3 get
	 * the white prompt and the plain key set.
	 */
	private void setBtnBg(int bgIndex) {
		switch (bgIndex) {
		case 0:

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

		// Redraws the dots with images matching the theme just applied.
		fillEllepse();
	}

	/**
	 * Shows one filled dot per entered digit and empty dots for the rest, e.g. with "73" entered,
	 * pwd0 and pwd1 are filled and pwd2 and pwd3 empty. Indexes 0 and 1 share one image pair, 2
	 * uses its own, and every other index uses the fourth pair.
	 */
	private void fillEllepse() {
		int emptyImage, fillImage;

		if (bgIndex == 0) {
			emptyImage = R.drawable.small1_elips;
		} else if (bgIndex == 1) {
			emptyImage = R.drawable.small1_elips;
		} else if (bgIndex == 2) {
			emptyImage = R.drawable.small3_elips;
		} else {
			emptyImage = R.drawable.small4_elips;
		}

		if (bgIndex == 0) {
			fillImage = R.drawable.small1_elip_fill;
		} else if (bgIndex == 1) {
			fillImage = R.drawable.small1_elip_fill;
		} else if (bgIndex == 2) {
			fillImage = R.drawable.small3_elip_fill;
		} else {
			fillImage = R.drawable.small4_elip_fill;
		}

		// No branch handles lengths above four; btnClicked never lets sb exceed four.
		if (sb.length() == 0) {
			aq.id(R.id.pwd0).background(emptyImage);
			aq.id(R.id.pwd1).background(emptyImage);
			aq.id(R.id.pwd2).background(emptyImage);
			aq.id(R.id.pwd3).background(emptyImage);

		} else if (sb.length() == 1) {
			aq.id(R.id.pwd0).background(fillImage);
			aq.id(R.id.pwd1).background(emptyImage);
			aq.id(R.id.pwd2).background(emptyImage);
			aq.id(R.id.pwd3).background(emptyImage);
		} else if (sb.length() == 2) {
			aq.id(R.id.pwd0).background(fillImage);
			aq.id(R.id.pwd1).background(fillImage);
			aq.id(R.id.pwd2).background(emptyImage);
			aq.id(R.id.pwd3).background(emptyImage);
		} else if (sb.length() == 3) {
			aq.id(R.id.pwd0).background(fillImage);
			aq.id(R.id.pwd1).background(fillImage);
			aq.id(R.id.pwd2).background(fillImage);
			aq.id(R.id.pwd3).background(emptyImage);
		} else if (sb.length() == 4) {
			aq.id(R.id.pwd0).background(fillImage);
			aq.id(R.id.pwd1).background(fillImage);
			aq.id(R.id.pwd2).background(fillImage);
			aq.id(R.id.pwd3).background(fillImage);
		}

	}

	/**
	 * Called only by the OK key. With no first entry yet it needs four digits and stores them;
	 * otherwise it needs four digits equal to the stored entry. Example: 1234 then OK stores
	 * "1234" and prompts for confirmation; 1243 then OK shows a mismatch toast and clears only the
	 * confirmation digits; 1234 then OK saves.
	 */
	private void verifyPwd() {

		if (prevPassword.equals("")) {
			if (sb.length() != 4) {
				Toast toast = Toast.makeText(this, R.string.please_enter_pwd,
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			} else {
				prevPassword = sb.toString();
				aq.id(R.id.txtSetPass).text(R.string.confirm_passcode);
				// Clearing here makes the confirmation start from zero digits.
				sb.setLength(0);
				fillEllepse();

			}
		} else {

			if (sb.length() != 4) {
				Toast toast = Toast.makeText(this,
						R.string.please_enter_confirm_pwd, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			} else if (!prevPassword.equals(sb.toString())) {
				Toast toast = Toast.makeText(this,
						R.string.confirm_pwd_not_match, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				// prevPassword is kept, so after a mismatch the user must retype the first entry,
				// not choose a new one.
				sb.setLength(0);
				fillEllepse();

			} else {
				// The first entry is saved; it equals sb at this point.
				AppSettings.setPassword(getApplicationContext(), prevPassword);
				AppSettings.setNumberOrPattern(getApplicationContext(), true);
				// Set before the service start so the service sees it as soon as it runs.
				DetectorService.isThreadRun = true;
				Intent intent = new Intent(getApplicationContext(),
						DetectorService.class);

				intent.setAction(DetectorService.ACTION_FULL_START);
				startService(intent);
				startActivity(new Intent(getApplicationContext(),
						MainActivity.class));
				// Zero animations make the switch to MainActivity immediate.
				overridePendingTransition(0, 0);
				if (isForPasswordChange) {
					Toast toast = Toast.makeText(getApplicationContext(),
							R.string.pwd_change_success, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				finish();
			}
		}
	}

	/**
	 * While changing an existing passcode, back returns normally; during first setup it opens the
	 * home screen and finishes, so back never returns to the screen that launched setup.
	 */
	@Override
	public void onBackPressed() {

		if (isForPasswordChange) {
			super.onBackPressed();
		} else {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_MAIN).addCategory(
					Intent.CATEGORY_HOME).addFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(0, 0);

			finish();
		}
	}

	@Override
	public void onClick(View v) {
		// Matches the clicked view by comparing IDs with each array entry in order, and forwards
		// its index as a string.
		if (v.getId() == mButtons[0].getId()) {
			btnClicked("0");
		} else if (v.getId() == mButtons[1].getId()) {
			btnClicked("1");
		} else if (v.getId() == mButtons[2].getId()) {
			btnClicked("2");
		} else if (v.getId() == mButtons[3].getId()) {
			btnClicked("3");
		} else if (v.getId() == mButtons[4].getId()) {
			btnClicked("4");
		} else if (v.getId() == mButtons[5].getId()) {
			btnClicked("5");
		} else if (v.getId() == mButtons[6].getId()) {
			btnClicked("6");
		} else if (v.getId() == mButtons[7].getId()) {
			btnClicked("7");
		} else if (v.getId() == mButtons[8].getId()) {
			btnClicked("8");
		} else if (v.getId() == mButtons[9].getId()) {
			btnClicked("9");
		} else if (v.getId() == mButtons[10].getId()) {
			// "10" and "11" are key codes for clear and OK, not digits to append.
			btnClicked("10");
		} else if (v.getId() == mButtons[11].getId()) {
			btnClicked("11");
		}

	}

	/**
	 * A digit is appended only while fewer than four are entered; a fifth digit falls through
	 * every branch and is ignored. "10" clears and "11" submits regardless of length.
	 */
	private void btnClicked(String number) {
		if (sb.length() != 4 && !number.equals("10") && !number.equals("11")) {
			sb.append(number);
			fillEllepse();
		} else if (number.equals("10")) {
			press_cancel();
		} else if (number.equals("11")) {
			verifyPwd();
		}
	}

	/**
	 * Empties the current entry only; a stored first entry survives, so clearing during
	 * confirmation stays in confirmation mode.
	 */
	private void press_cancel() {
		sb.setLength(0);
		fillEllepse();
	}
}
