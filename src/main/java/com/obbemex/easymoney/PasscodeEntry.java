/*
 * Keypad screen that collects a passcode of PASSCODE_LENGTH digits and returns it as the
 * "Passcode" extra with RESULT_OK; it does not check the code itself. The mode comes from saved
 * state, else the intent extra, else "Enter". The mode only picks the title, and in Login mode it
 * cancels the screen when Common.started is false. Digit buttons add digits up to the limit and
 * turn the login icon green when the field is full, and the back button removes the last digit and
 * turns it red again.
 */
package com.obbemex.easymoney;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * Passcode entry
 */
public class PasscodeEntry extends Activity {

	private ImageButton[] mButtons = new ImageButton[10];
	private EditText mPasscodeText;
	private TextView mTitleText;
	private String mMode = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.passcode_dialog);

		mTitleText = (TextView) findViewById(R.id.title);

		mMode = (savedInstanceState != null) ? savedInstanceState.getString(Common.getIntentName("PasscodeEntry", "mode")) : null;
		if (mMode == null) {
			Bundle extras = getIntent().getExtras();
			mMode = (extras != null) ? extras.getString(Common.getIntentName("PasscodeEntry", "mode")) : "Enter";
		}
		if (mMode.equals("Login")) {
			// finish() only schedules the close, so the remaining setup in this method still runs
			// after RESULT_CANCELED is set.
			if (!Common.started) {
				setResult(RESULT_CANCELED);
				finish();
			}
		
			mTitleText.setText(getString(R.string.enter_passcode));
		} else if (mMode.equals("Set")) {
			mTitleText.setText(getString(R.string.set_passcode));
		} else if (mMode.equals("Confirm")) {
			mTitleText.setText(getString(R.string.confirm_passcode));
		}

		mPasscodeText = (EditText) findViewById(R.id.passcode);
		mPasscodeText.setText("");

		mButtons[0] = (ImageButton) findViewById(R.id.number_0);
		mButtons[1] = (ImageButton) findViewById(R.id.number_1);
		mButtons[2] = (ImageButton) findViewById(R.id.number_2);
		mButtons[3] = (ImageButton) findViewById(R.id.number_3);
		mButtons[4] = (ImageButton) findViewById(R.id.number_4);
		mButtons[5] = (ImageButton) findViewById(R.id.number_5);
		mButtons[6] = (ImageButton) findViewById(R.id.number_6);
		mButtons[7] = (ImageButton) findViewById(R.id.number_7);
		mButtons[8] = (ImageButton) findViewById(R.id.number_8);
		mButtons[9] = (ImageButton) findViewById(R.id.number_9);

		for (int i = 0; i < mButtons.length; i++) {
			// Each listener captures its own final copy of the index as the digit it adds.
			final int j = i;
			mButtons[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleLogin(String.valueOf(j));
				}
			});
		}

		final ImageButton loginButton = (ImageButton) findViewById(R.id.login);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String passcode = mPasscodeText.getText().toString().trim();
				// A partial entry is ignored; only a full PASSCODE_LENGTH entry is returned to the
				// caller, which decides whether it is correct.
				if (passcode.length() == Passcode.PASSCODE_LENGTH) {
					Intent i = new Intent();
					i.putExtra("Passcode", passcode);
					setResult(RESULT_OK, i);
					finish();
				}
			}
		});

		final ImageButton backButton = (ImageButton) findViewById(R.id.back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String passcode = mPasscodeText.getText().toString().trim();
				// Pressing back on an empty field does nothing; otherwise the icon turns red
				// because the field is now short of full length.
				if (!passcode.equals("")) {
					mPasscodeText.setText(passcode.substring(0,passcode.length()-1));
					loginButton.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_power_red));
				}
			}
		});
	}

	/**
	 * Handle passcode input
	 * @param number
	 */
	protected void handleLogin(String number) {
		// The check comes before the append, so once four digits are entered further presses are
		// dropped.
		if (mPasscodeText.getText().toString().trim().length() < Passcode.PASSCODE_LENGTH) {
			mPasscodeText.getText().append(number);
		}
		// Checked again after the append, so the press that fills the field is the one that turns
		// the login icon green.
		if (mPasscodeText.getText().toString().trim().length() == Passcode.PASSCODE_LENGTH) {
			ImageButton loginButton = (ImageButton) findViewById(R.id.login);
			loginButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_power_green));
		}
	}


}
