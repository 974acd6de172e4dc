package com.melrarel.applock;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.google.android.gms.ads.AdView;
import com.melrarel.util.AppSettings;
import com.melrarel.util.Util;

/**
 * Activity for writhing the answer for the selected question
 * in socurity quesion
 */
public class Ask_Security_Answer extends AppCompatActivity {

	/** DECLARATION FOR ACTIONBAR AND EVERY VARIABLES */
	private EditText edtAnswer;
	private AQuery aq;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_answer);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_action_back));
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#3c4fca")));
		// AQuery wires btnOk to btnClick by method name, so renaming btnClick breaks the button.
		aq = new AQuery(this);
		edtAnswer = (EditText) findViewById(R.id.edtAnswer);
		// The saved question index must lie within this array, or the lookup throws.
		String[] strArr = getResources().getStringArray(R.array.security_question);

		// Set the question taken from saved settings
		aq.id(R.id.txtQuestion).text(strArr[AppSettings.getQuestionIndex(getApplicationContext())]);

		// Set the button click listener
		aq.id(R.id.btnOk).clicked(this, "btnClick");

		LinearLayout mLayout = (LinearLayout) findViewById(R.id.adViewLayout);

		AdView mAdView = new AdView(getApplicationContext());
		/** AD DESIGN */
		Util.showBannerAd(mAdView, mLayout, getApplicationContext());
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// home intent  for in Intent Class
			Intent i = new Intent();
			// Up behaves like back: it goes to the home screen, not the previous screen.
			i.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			overridePendingTransition(0, 0);
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	
	@Override
	public void onBackPressed() {
		// home intent  for in Intent Class
		Intent i = new Intent();
		i.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		overridePendingTransition(0, 0);
		finish();
	}
	
	
	/**
	 * Button click method
	 * 
	 * @param view
	 */
	public void btnClick(View view) {
		// The input is trimmed, so whitespace alone counts as empty. The later comparison also
		// ignores case, so "Blue" matches a stored "blue".
		String answer = edtAnswer.getText().toString().trim();
		// check for validation
		if (answer == null || answer.equals("")) {
			Toast mToast = Toast.makeText(getApplicationContext(),
					R.string.enter_answer, Toast.LENGTH_LONG);
			mToast.setGravity(Gravity.CENTER, 0, 0);
			mToast.show();
			return;
		}

		// get answer from Settings
		String ansStr = AppSettings.getAnswer(getApplicationContext());
		// Check for answer validity
		if (ansStr.equalsIgnoreCase(answer.trim())) {
			startActivity(new Intent(getApplicationContext(),
					SetPasswordScr.class));
			finish();
		} else {

			Toast mToast = Toast.makeText(getApplicationContext(),R.string.wrong_answer, Toast.LENGTH_SHORT);
			mToast.setGravity(Gravity.CENTER, 0, 0);
			mToast.show();
			// A wrong answer keeps this screen open for another try.
			return;
		}
		finish();
	}

}
