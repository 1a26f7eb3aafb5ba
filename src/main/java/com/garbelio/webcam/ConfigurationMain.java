package com.garbelio.webcam;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.ActivityCompat;
import androidx.navigation.AppLog;
import androidx.preference.PreferenceScreen;

import com.garbelio.webcam.utils.PermissionRequester;
import com.garbelio.webcam.utils.PrefStore;

import options.Column;
import prefs.ScreenNavigationClick;
import options.OptionTable;
import settings.SettingsScreen;

/**
 * The main settings page: starts the server screen and leads to the settings pages.
 */
public class ConfigurationMain extends SettingsScreen implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Permission requests from this page use request code 1.
     */
    public final PermissionRequester permissions = new PermissionRequester(1);
    public final Column<Integer> audioModeKey = AppLog.numberColumn();
    public final Column<Integer> audioModeLabel = AppLog.resourceColumn();
    /**
     * Rows of a label and a stored key: 0 video with audio, 1 video only, 2 audio only.
     */
    public OptionTable audioModes;

    @Override
    public void buildScreen() {
        Context context = requireActivityContext();
        PreferenceScreen ps = ScreenFactory.createScreen(context);
        ps.addPreference(clickPref(R.string.start_server, R.string.start_server_desc, p -> {
            // When the server is already running, the user is asked first. OK goes to
            // ContextDialogListener, and cancel leaves the server as it is.
            if (WebServer.isRunning) {
                new AlertDialog.Builder(context).setMessage(R.string.server_already_running)
                        .setPositiveButton(R.string.ok, new ContextDialogListener(this, context))
                        .setNegativeButton(R.string.cancel, null).show();
            } else applyChanges(context);
            return true;
        }));
        ps.addPreference(clickPref(R.string.video_preferences, R.string.video_preferences_desc,
                new CameraPermissionPreferenceListener(this)));
        // The values come in pairs of label and key, in the order of the column array.
        audioModes = OptionTable.create(context, new Object[] {
                R.string.audio_mode_video_audio, 0,
                R.string.audio_mode_video_only, 1,
                R.string.audio_mode_audio_only, 2,
        }, new Column[] { audioModeLabel, audioModeKey });
        // The shown choice is the row whose key equals the stored AudioMode value.
        ps.addPreference(listPref(R.string.audio_mode, -1, null,
                audioModes.indexOf(PrefStore.getInt(PrefStore.IntKey.AudioMode), audioModeKey), null,
                audioModes.getTextArray(audioModeLabel), new AudioModePreferenceListener(this)));
        ps.addPreference(clickPref(R.string.local_configuration, -1,
                new ScreenNavigationClick(this, R.id.action_configurationMain_to_localConfiguration)));
        ps.addPreference(clickPref(R.string.motion_detection, -1,
                new ScreenNavigationClick(this, R.id.action_configurationMain_to_motionDetection)));
        ps.addPreference(clickPref(R.string.night_vision_configuration, -1,
                new ScreenNavigationClick(this, R.id.action_configurationMain_to_nightVisionConfiguration)));
        ps.addPreference(clickPref(R.string.onvif_configuration, -1,
                new ScreenNavigationClick(this, R.id.action_configurationMain_to_onvifConfiguration)));
        ps.addPreference(clickPref(R.string.overlay_configuration, -1,
                new ScreenNavigationClick(this, R.id.action_configurationMain_to_overlayConfiguration)));
        ps.addPreference(clickPref(R.string.permissions_configuration, -1,
                new ScreenNavigationClick(this, R.id.action_configurationMain_to_permissionsConfiguration)));
        ps.addPreference(clickPref(R.string.power_configuration, -1,
                new ScreenNavigationClick(this, R.id.action_configurationMain_to_powerConfiguration)));
        ps.addPreference(clickPref(R.string.push_configuration, -1,
                new ScreenNavigationClick(this, R.id.action_configurationMain_to_pushConfiguration)));
        ps.addPreference(clickPref(R.string.recorder_configuration, -1,
                new ScreenNavigationClick(this, R.id.action_configurationMain_to_recorderConfiguration)));
        ps.addPreference(clickPref(R.string.sensor_configuration, -1,
                new ScreenNavigationClick(this, R.id.action_configurationMain_to_sensorConfiguration)));
        ps.addPreference(clickPref(R.string.cloud_streaming_configuration, -1,
                new ScreenNavigationClick(this, R.id.action_configurationMain_to_cloudStreamingConfiguration)));
        ps.addPreference(clickPref(R.string.scripts, R.string.scripts_desc,
                new StoragePermissionPreferenceListener(this, context)));
        // The offer to buy is listed only when the app is not already pro.
        if (!PrefStore.isPro()) {
            ps.addPreference(clickPref(R.string.get_pro, R.string.get_pro_desc, new ProDialogPreferenceListener(context)));
        }
        ps.addPreference(clickPref(R.string.help, -1, new ConfigurationOpenPreferenceListener(this)));
        attachScreen(ps);
    }

    /** Opens the server screen, which starts the server with the current settings. */
    public void applyChanges(Context context) {
        // The server screen is started for a result with request code 1.
        startActivityForResult(new Intent(context, Rolling.class), 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] perms, int[] grantResults) {
        // Results are passed on so the requester can run whatever waits for the grant.
        permissions.onRequestPermissionsResult(requestCode, perms, grantResults);
    }
}
