package com.obbemex.easymoney;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

/**
 * Edits the sound effects switch, the one setting no other screen edits. Stored only when the save
 * button runs saveState.
 */
public class OtherSettingsEdit extends MyActivity {

	private DbAdapter mDbHelper;
	private UserSettings mSettings;
	private Spinner mSoundFxEnableDisable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mDbHelper = new DbAdapter(this);
		// Opened for loading only; onResume reopens it for saveState.
		mDbHelper.open();

		setContentView(R.layout.other_settings);

		mSettings = new UserSettings();
		mSettings.load(mDbHelper);

		mSoundFxEnableDisable = (Spinner) findViewById(R.id.sound_fx_enable_disable);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.enable_disable, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSoundFxEnableDisable.setAdapter(adapter);

		populateFields();

		Button confirmButton = (Button) findViewById(R.id.save);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				saveState();
				setResult(RESULT_OK);
				finish();
			}
		});

		Button cancelButton = (Button) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		mDbHelper.close();
	}

	private void populateFields() {
		// Position 0 of enable_disable is Enable.
		if (mSettings.isSoundFxEnabled())
			mSoundFxEnableDisable.setSelection(0);
		else
			mSoundFxEnableDisable.setSelection(1);
	}

	private void saveState() {
		mSettings.setSoundFxEnabled(mSoundFxEnableDisable.getSelectedItemPosition() == 0);

		if (mSettings.save(mDbHelper)) {
			// Common keeps a copy of the settings, so it is set up again after a save.
			Common.init(mDbHelper);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mDbHelper.close();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mDbHelper.open();
	}
}
