/*
 * Lets the user choose a security question from a spinner and type an answer, storing both through
 * AppSettings. The OK button is bound to btnClick, which rejects a blank answer and otherwise
 * saves the spinner position and the trimmed answer, returns RESULT_OK to the caller and closes.
 * The toolbar's home arrow closes without saving, and a banner ad is loaded into its layout slot.
 */
package com.melrarel.applock;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.google.android.gms.ads.AdView;
import com.melrarel.util.AppSettings;
import com.melrarel.util.Util;

public class Set_Security_Question extends AppCompatActivity {

	private Spinner spinner;
	private EditText edtAnswer;
	private AQuery aq;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question);
		// The toolbar setup is wrapped in a try block so that a failure there skips only the title
		// and up arrow, not the rest of onCreate.
		try {
			Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
			setSupportActionBar(mToolbar);
			ActionBar actionBar = getSupportActionBar();
			actionBar.setTitle(R.string.security__question);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		} catch (Exception e) {
			// toolbar setup failures are ignored
		}

		aq = new AQuery(this);
		spinner = aq.id(R.id.spiner).getSpinner();
		edtAnswer = aq.id(R.id.edtPwd).getEditText();
		// The handler is bound by its method name, so renaming btnClick or changing its View
		// parameter would leave the button doing nothing.
		aq.id(R.id.btnOk).clicked(this, "btnClick");

		// load banner
		LinearLayout linear = (LinearLayout) findViewById(R.id.adViewLayout);
		// The ad view is created in code and handed to Util with the layout that hosts it.
		AdView mAdView = new AdView(getApplicationContext());
		Util.showBannerAd(mAdView, linear, getApplicationContext());

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = true;
		switch (item.getItemId()) {
		// The up arrow finishes without saving and without setting a result.
		case android.R.id.home:
			finish();
			break;
		default:
			retval = super.onOptionsItemSelected(item);
			break;
		}
		return retval;
	}

	public void btnClick(View view) {
		// Trimming means an answer of only spaces counts as empty.
		String answer = edtAnswer.getText().toString().trim();

		if (answer.equals("") || answer == null) {
			Toast toast = Toast.makeText(getApplicationContext(),
					R.string.enter_answer, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else {
			// The question is stored as its spinner position, so reordering the spinner's items
			// changes which question a saved index refers to.
			AppSettings.setQuestionIndex(getApplicationContext(),
					spinner.getSelectedItemPosition());
			AppSettings.setAnswer(getApplicationContext(), answer);
			Toast toast = Toast.makeText(getApplicationContext(),
					R.string.question_set_success, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			Intent intent = getIntent();
			// The launching intent is returned unchanged as the result data; only RESULT_OK tells
			// the caller a question was saved.
			setResult(RESULT_OK, intent);
			finish();

		}

	}

}
