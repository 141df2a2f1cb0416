/*
 * Keypad screen that sets a new passcode in two passes, first in Set mode and then in Confirm
 * mode. The mode comes from saved state, else the intent extra, else "Enter". Digit buttons add up
 * to PASSCODE_LENGTH digits, and the back button deletes the last one. When the field is full, the
 * login button either stores the first entry and switches to Confirm, or compares the entry with
 * that stored one. A match returns it as the "Passcode" extra with RESULT_OK, and a mismatch goes
 * back to Set and shows an error.
 */
package com.obbemex.easymoney;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

public class NewPasscodeEntry extends Activity {

	private ImageButton[] mButtons = new ImageButton[10];
	private EditText mPasscodeText;
	private TextView mTitleText;
	/**
	 * Changes at run time, from Set to Confirm after the first entry and back to Set after a
	 * mismatch, and it selects what the login button does.
	 */
	private String mMode = "";
	/**
	 * Holds the entry from the Set pass, and the Confirm pass compares against it.
	 */
	private String mNewPassword = "";
	private String mConfirmPassword = "";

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
			// finish() only schedules the close, so the rest of the setup below still runs in this
			// case.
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
			// A final copy of the loop index, so each listener keeps its own digit.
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
				// Entries shorter than PASSCODE_LENGTH (4) are ignored, so the button does nothing
				// until the field is full.
				if (passcode.length() == Passcode.PASSCODE_LENGTH) {
					// Example: entering 1234 in Set stores "1234" and clears the field for
					// Confirm; entering 1234 again returns it, while entering 1235 resets to Set
					// and shows the error.
					if (mMode.equals("Set")) {
						mNewPassword = passcode;
						mMode = "Confirm";
						clearScreen();
					} else {
						// Every mode other than Set takes this branch, comparing the entry with
						// the code stored by the Set pass.
						if (mNewPassword.equals(passcode)) {
							Intent i = new Intent();
							i.putExtra("Passcode", passcode);
							setResult(RESULT_OK, i);
							finish();
						} else {
							mMode = "Set";
							clearScreen();
							showErrorMsg();
						}
					}
				}
			}
		});

		final ImageButton backButton = (ImageButton) findViewById(R.id.back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String passcode = mPasscodeText.getText().toString().trim();
				// On an empty field nothing happens; otherwise one digit is removed and the icon
				// turns red, since the field is no longer full.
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
		// The length check before appending caps the entry at PASSCODE_LENGTH digits, so extra
		// presses are ignored.
		if (mPasscodeText.getText().toString().trim().length() < Passcode.PASSCODE_LENGTH) {
			mPasscodeText.getText().append(number);
		}
		// Checked after appending, so the press that adds the fourth digit is the one that turns
		// the login icon green.
		if (mPasscodeText.getText().toString().trim().length() == Passcode.PASSCODE_LENGTH) {
			ImageButton loginButton = (ImageButton) findViewById(R.id.login);
			loginButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_power_green));
		}
	}
	
	/**
	 * Clear screen
	 */
	protected void clearScreen() {
		// Sets the title to match the mode already assigned by the caller, so mMode must be
		// changed before this is called.
		if (mMode.equals("Set")) {
			mTitleText.setText(getString(R.string.set_passcode));
		} else if (mMode.equals("Confirm")) {
			mTitleText.setText(getString(R.string.confirm_passcode));
		}
		
		mPasscodeText.setText("");
	}
	
	/**
	 * Error message for passcode confirmation
	 */
	protected void showErrorMsg() {
		Messages.showMsg(this, getString(R.string.passcode_confirmation_error_message));
	}
}
