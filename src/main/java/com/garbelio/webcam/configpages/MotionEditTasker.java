/*
 * Configuration screen that lets the user choose which event an external plugin host reacts to.
 * onCreate builds a table tying each radio button to a label string and an event mode, and
 * preselects the radio for the mode passed in the incoming bundle. finish turns the checked radio
 * into a result intent carrying a blurb and a bundle with the mode, plus the typed event name for
 * the custom mode.
 */
package com.garbelio.webcam.configpages;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import com.garbelio.webcam.R;
import com.garbelio.webcam.utils.ActivityHelper;

import options.Column;
import options.OptionTable;

public class MotionEditTasker extends Activity {
	/**
	 * The three columns of the bindings table: radio button view id, label string id and event
	 * mode number.
	 */
	public static final Column<Integer> radioIds = new Column<Integer>(Integer.class);
	public static final Column<Integer> labelIds = new Column<Integer>(Integer.class);
	public static final Column<Integer> modeValues = new Column<Integer>(Integer.class);
	
	public OptionTable bindings;
	public EditText customEventInput;

	@Override
	public final void finish() {
		// The result starts as RESULT_CANCELED and changes to RESULT_OK only when a checked radio
		// is found, so finishing with nothing selected reports a cancel.
		setResult(0);

		for (int i = 0; i < bindings.size(); ++i) {

			RadioButton rb = (RadioButton) findViewById((Integer) bindings.get(i, radioIds));
			if (rb.isChecked()) {
				// build the result bundle
				Intent resultIntent = new Intent();
				Bundle resultBundle = new Bundle();
				
				int mode = (Integer) bindings.get(i, modeValues);
				resultBundle.putInt("tasker_event_mode", mode);
				// mode 3 is a custom event named by the user
				if (mode == 3) {
					resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", getString(R.string.event_is) + " " + customEventInput.getText());					
					resultBundle.putString("tasker_custom_event_id", customEventInput.getText().toString());	
				} else {
					resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", getString((Integer) bindings.get(i, labelIds)));
				}
				resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", resultBundle);

				setResult(-1, resultIntent);
				break;
			}
		}

		super.finish();
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Each row holds a radio id, a label id and a mode. The custom row has a null label
		// because its blurb is built from the typed name instead.
		bindings = OptionTable.create(this, new Object[] { 
			R.id.rbActivated, R.string.camera_active_idle, 0,
			R.id.rbMotionDetected, R.string.modet_radio, 2,
			R.id.rbSoundDetected, R.string.adet_radio, 4,
			R.id.rbCustom ,null ,3
		}, new Column[] { radioIds, labelIds, modeValues });
		
		ActivityHelper.applyTitle(this, R.string.motion_detected);
		setContentView(R.layout.tasker_config);

		Button okBtn = (Button) findViewById(R.id.ok_btn);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MotionEditTasker.this.finish();
			}
		});
		
		Bundle extras = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
		customEventInput = (EditText) findViewById(R.id.eventName);
		
		if (extras != null) {
			int mode = extras.getInt("tasker_event_mode", -1);
			// A bundle without the mode key yields -1, which is not in the table, so no radio is
			// preselected.
			int i = bindings.indexOf(mode, modeValues);
			if (i >= 0) {
				((RadioButton) findViewById((Integer)  bindings.get(i, radioIds))).setChecked(true);
				
				if (mode == 3) {
					String eventid = extras.getString("tasker_custom_event_id");
					if (eventid == null)
						eventid = "";
					customEventInput.setText(eventid);
				}
			}
		}
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		// Menu items also go through finish, so the chosen event is returned either way.
		finish();
		return true;
	}
	
}
