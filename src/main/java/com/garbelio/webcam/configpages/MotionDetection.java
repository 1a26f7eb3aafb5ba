/*
 * Builds the motion and sound detection settings screen in three categories: motion sensor
 * options, audio sensor options, and actions on motion such as an inactivity timeout, a sound to
 * play and more actions. The sound entry's summary tracks the ringtone name kept in PrefStore.
 * onActivityResult takes a picked ringtone for ringtoneRequestCode, stores its URI and title in
 * PrefStore and refreshes that summary.
 */
package com.garbelio.webcam.configpages;

import app.settings.listeners.AdetSensitivityChange;
import app.settings.listeners.AdetTimeoutChange;
import app.settings.listeners.ConfigPageBase;
import app.settings.listeners.MoreActionsClick;
import app.settings.listeners.MotionExpirationChange;
import app.settings.listeners.MotionSensitivityChange;
import app.settings.listeners.MotionTimeoutChange;
import app.settings.listeners.RingtonePick;

import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;

import com.garbelio.webcam.R;
import com.garbelio.webcam.utils.PrefStore;
import com.garbelio.webcam.utils.PrefStore.BoolKey;
import com.garbelio.webcam.utils.PrefStore.IntKey;
import com.garbelio.webcam.utils.PrefStore.StringKey;

public class MotionDetection extends ConfigPageBase {
	public static final int DEFAULT_CODE = 0;
	public PreferenceScreen ringtonePref;
	/**
	 * Matched against requestCode in onActivityResult, so the picker must be launched with this
	 * same code for its result to be taken.
	 */
	public int ringtoneRequestCode = 1;

	@Override
	public final void buildScreen() {
		Context context = getContext();
		PreferenceScreen screen = screens.createScreen(context);

		PreferenceCategory category = new PreferenceCategory(context, null);
		category.setTitle(R.string.motion_detection_settings);
		screen.addPreference(category);

		category.addPreference(createCheckBox(BoolKey.MotionDetect, false,
				R.string.enable_motion_detection,
				R.string.enable_motion_detection_desc));

		category.addPreference(createNumericPref(R.string.motion_detection_sensivity,
				R.string.motion_detection_sensivity_input,
				IntKey.MotionAmount, new MotionSensitivityChange(this)));

		category.addPreference(createCheckBox(BoolKey.MotionRecordVideo, false,
				R.string.motion_record_video, R.string.motion_record_video_desc));

		category.addPreference(createNumericPref(R.string.motion_tasker_timeout,
				R.string.motion_timeout_edit, IntKey.MotionTaskerTimeoutSeconds,
				new MotionTimeoutChange(this)));

		// The category variable is reused; each new category is attached to the screen before its
		// preferences are added.
		category = new PreferenceCategory(context, null);
		category.setTitle(R.string.audio_sensor);
		screen.addPreference(category);

		category.addPreference(createCheckBox(BoolKey.AdetDetect, false,
				R.string.enable_sound_sensor, -1));

		category.addPreference(createNumericPref(R.string.audio_tasker_timeout,
				R.string.motion_timeout_edit, IntKey.AdetTaskerTimeoutSeconds,
				new AdetTimeoutChange(this)));

		// The sound sensor reuses the motion sensitivity title and input strings, but it is stored
		// under its own key, AdetAmount, with its own change listener.
		category.addPreference(createNumericPref(R.string.motion_detection_sensivity,
				R.string.motion_detection_sensivity_input,
				IntKey.AdetAmount, new AdetSensitivityChange(this)));

		category.addPreference(createCheckBox(BoolKey.AdetRecordVideo, false, 
				R.string.motion_record_video, R.string.adet_record_video_desc));

		category = new PreferenceCategory(context, null);
		category.setTitle(R.string.motion_detection_actions);
		screen.addPreference(category);

		category.addPreference(createNumericPref(R.string.motion_inactivity,
				R.string.motion_inactivity_edit,
				IntKey.MotionExpirationSeconds,
				new MotionExpirationChange(this)));

		// ringtonePref is assigned before updateRingtoneSummary runs, since that method writes to
		// this field and would fail on null.
		ringtonePref = createActionPref(R.string.play_sound_on_motion, -1,
				new RingtonePick(this));
		updateRingtoneSummary();
		category.addPreference(ringtonePref);

		category.addPreference(createActionPref(R.string.more_actions, -1,
				new MoreActionsClick(this, context)));

		finishScreen(screen);
	}

	/**
	 * A null stored name, as after choosing silence, shows the no_sound string instead.
	 */
	public final void updateRingtoneSummary() {
		String ringtoneName = PrefStore
				.getString(StringKey.MotionRingtoneName);
		if (ringtoneName == null)
			ringtoneName = getString(R.string.no_sound);
		ringtonePref.setSummary(ringtoneName);
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A resultCode equal to DEFAULT_CODE (0) is ignored, as is any other request code, so a
		// cancelled picker changes nothing.
		if (requestCode == ringtoneRequestCode && resultCode != DEFAULT_CODE) {
			Uri uri = data
					.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			String name;
			// The picker returns a null URI when silence is chosen. Both the URI and the name are
			// cleared, so the summary falls back to no_sound.
			if (uri == null) {
				// silence
				name = null;
				ringtonePref.setSummary(R.string.no_sound);
				PrefStore.putString(StringKey.MotionRingtone, null);
				PrefStore.putString(StringKey.MotionRingtoneName, null);
			} else {
				Context context = getContext();
				Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
				name = ringtone.getTitle(context);
				ringtonePref.setSummary(name);
				PrefStore.putString(StringKey.MotionRingtone, uri.toString());
				PrefStore.putString(StringKey.MotionRingtoneName, name);
			}

			// Re-reading the stored name makes the summary match what PrefStore now holds,
			// whichever branch ran.
			updateRingtoneSummary();
		}
	}
}
