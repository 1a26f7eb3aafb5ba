package com.garbelio.webcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.navigation.fragment.NavHostFragment;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import org.robolectric.RuntimeEnvironment;

import com.garbelio.webcam.configpages.BewareDialog;
import com.garbelio.webcam.configpages.LocalConfiguration;
import com.garbelio.webcam.configpages.MotionDetection;
import com.garbelio.webcam.configpages.MotionEditTasker;
import com.garbelio.webcam.configpages.OnvifConfiguration;
import com.garbelio.webcam.configpages.PermissionsConfiguration;
import com.garbelio.webcam.configpages.PowerConfiguration;
import com.garbelio.webcam.configpages.PushConfiguration;
import com.garbelio.webcam.configpages.RtmpConfiguration;
import com.garbelio.webcam.configpages.SensorConfiguration;
import com.garbelio.webcam.configpages.SrtConfiguration;
import com.garbelio.webcam.utils.AlertDialogPreference;
import com.garbelio.webcam.utils.PrefStore;
import com.garbelio.webcam.utils.PrefStore.BoolKey;
import com.garbelio.webcam.utils.PrefStore.IntKey;
import com.garbelio.webcam.utils.PrefStore.StringKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SettingsPagesTest {
    /**
     * Runs the tasks posted to the main looper, such as navigation and dialogs being shown, before
     * the test inspects the result.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a page from its entry on the main screen, as a user does. */
    @SuppressWarnings("unchecked")
    static <T extends PreferenceFragmentCompat> T open(int title) {
        ConfigurationMain main = ConfigurationTest.openMain();
        ConfigurationTest.entry(main, title).performClick();
        idle();
        // Navigation is posted, so the page becomes the primary navigation fragment only after the
        // idle above.
        return (T) main.getParentFragmentManager().getPrimaryNavigationFragment();
    }

    /** The preference of the page with this title, searched through the categories. */
    @SuppressWarnings("unchecked")
    static <T extends Preference> T pref(PreferenceFragmentCompat page, int title) {
        return (T) find(page.getPreferenceScreen(), page.getString(title));
    }

    /**
     * Depth-first: the first title match in page order wins, and each nested group is searched
     * once.
     */
    static Preference find(PreferenceGroup group, String title) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            if (title.contentEquals(p.getTitle())) return p;
            if (p instanceof PreferenceGroup) {
                Preference inner = find((PreferenceGroup) p, title);
                if (inner != null) return inner;
            }
        }
        return null;
    }

    /** PrefStore reads through AppContextHolder: point it at this test's application first. */
    static void useThisApp() {
        new AppContextHolder().setContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void localLoginIsLoadedAndSaved() {
        // Point PrefStore at this application before writing, so the page reads the value stored
        // here.
        useThisApp();
        PrefStore.putString(StringKey.Login, "old");
        LocalConfiguration page = open(R.string.local_configuration);
        AlertDialogPreference login = pref(page, R.string.login_password);
        login.performClick();
        // The dialog is built by the click and is pre-filled with the stored login.
        EditText user = login.dialog.findViewById(R.id.username_edit);
        assertEquals("old", user.getText().toString());
        user.setText("admin");
        ((EditText) login.dialog.findViewById(R.id.password_edit)).setText("secret");
        login.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button saves both fields; idling lets its posted work finish before the
        // store is read.
        idle();
        assertEquals("admin", PrefStore.getString(StringKey.Login));
        assertEquals("secret", PrefStore.getString(StringKey.Password));
    }

    @Test
    public void portRefusesTextThatIsNoNumber() {
        LocalConfiguration page = open(R.string.local_configuration);
        EditTextPreference port = pref(page, R.string.port);
        CharSequence summary = port.getSummary();
        enter(port, "80a");
        // "80a" is refused: the port stays at 8080 and the summary is unchanged.
        assertEquals(8080, PrefStore.getInt(IntKey.Port));
        assertEquals(summary, port.getSummary());
        enter(port, "8081");
        assertEquals(8081, PrefStore.getInt(IntKey.Port));
        // A valid number is stored and shown as the summary.
        assertEquals("8081", port.getSummary().toString());
    }

    @Test
    public void featureDialogsWriteTheirOwnColumn() {
        useThisApp();
        PrefStore.setBool(BoolKey.DisableAudio, true);
        LocalConfiguration page = open(R.string.local_configuration);
        AlertDialogPreference login = pref(page, R.string.login_password);
        login.performClick();
        // Both feature dialogs share one item array, so the same row index addresses audio in
        // each.
        int audio = WebFeatures.entries.indexOf(BoolKey.AuthAudio, WebFeatures.loginColumn);

        // enabled features: a box is the inverse of the disabled flag
        login.dialog.findViewById(R.id.enabledfeatures_btn).performClick();
        idle();
        AlertDialog enabled = ShadowAlertDialog.getLatestAlertDialog();
        // DisableAudio is true, so the enabled-features box for audio starts unchecked.
        assertFalse(enabled.getListView().isItemChecked(audio));
        shadowOf(enabled).clickOnItem(audio);
        // Ticking the box clears the disabled flag.
        assertFalse(PrefStore.getBool(BoolKey.DisableAudio));
        enabled.dismiss();

        // password features: the shared array is reloaded from the password flags
        login.dialog.findViewById(R.id.pwdfeatures_btn).performClick();
        idle();
        AlertDialog pwd = ShadowAlertDialog.getLatestAlertDialog();
        // Reopened as password features, the array is reloaded from AuthAudio and shows the audio
        // row checked.
        assertTrue(pwd.getListView().isItemChecked(audio));
        shadowOf(pwd).clickOnItem(audio);
        assertFalse(PrefStore.getBool(BoolKey.AuthAudio));
        // Unticking changes only AuthAudio: DisableAudio keeps the value set above, and AuthVideo
        // is untouched.
        assertFalse(PrefStore.getBool(BoolKey.DisableAudio));
        assertTrue(PrefStore.getBool(BoolKey.AuthVideo));
    }

    @Test
    public void motionSensitivityIsClampedAndStored() {
        MotionDetection page = open(R.string.motion_detection);
        EditTextPreference amount = pref(page, R.string.motion_detection_sensivity);
        enter(amount, "25000");
        // 25000 is clamped to the upper bound of 10000, and the summary shows the clamped value.
        assertEquals(10000, PrefStore.getInt(IntKey.MotionAmount));
        assertEquals("Amount: 10000", amount.getSummary().toString());
    }

    @Test
    public void soundSensitivityOfTheSameTitleOpensItsOwnDialog() {
        MotionDetection page = open(R.string.motion_detection);
        enter(pref(page, R.string.motion_detection_sensivity), "300");
        PreferenceGroup sound = pref(page, R.string.audio_sensor);
        // The audio sensor has an entry of the same title; pref() would return the motion one
        // first, so search inside the sound group.
        EditTextPreference amount = (EditTextPreference) find(sound, page.getString(R.string.motion_detection_sensivity));
        enter(amount, "77");
        assertEquals(77, PrefStore.getInt(IntKey.AdetAmount));
        // Setting the sound amount leaves the motion amount at 300.
        assertEquals(300, PrefStore.getInt(IntKey.MotionAmount));
        assertEquals("Amount: 77", amount.getSummary().toString());
    }

    @Test
    public void pickedRingtoneIsStored() {
        MotionDetection page = open(R.string.motion_detection);
        Preference sound = pref(page, R.string.play_sound_on_motion);
        assertEquals(page.getString(R.string.no_sound), sound.getSummary().toString());
        sound.performClick();
        ShadowActivity activity = shadowOf(page.requireActivity());
        Intent picker = activity.peekNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri uri = Uri.parse("content://media/internal/audio/media/7");
        // Gives the picked URI media info in the shadow media player before the result arrives.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(page.requireContext(), uri),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        activity.receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, uri));
        assertEquals(uri.toString(), PrefStore.getString(StringKey.MotionRingtone));
        String name = PrefStore.getString(StringKey.MotionRingtoneName);
        assertNotNull(name);
        assertEquals(name, sound.getSummary().toString());

        // silence clears both
        sound.performClick();
        // A result without a picked URI means silence: the URI key becomes null and the summary
        // returns to "no sound".
        activity.receiveResult(activity.peekNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertNull(PrefStore.getString(StringKey.MotionRingtone));
        assertEquals(page.getString(R.string.no_sound), sound.getSummary().toString());
    }

    /** Taps a text entry, types the text into its dialog and presses OK. */
    static void enter(Preference pref, String text) {
        pref.performClick();
        idle();
        // Text entries open an appcompat dialog; after idling, the latest dialog is the one this
        // click opened.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps a list entry and picks the item at this position in its dialog. */
    static void choose(Preference pref, int item) {
        pref.performClick();
        idle();
        shadowOf(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(item);
        // Idling lets what the pick posts run before the caller checks the store.
        idle();
    }

    @Test
    public void powerTimeoutIsEnteredInTheEntrysDialogAndRaisedToTenSeconds() {
        PowerConfiguration page = open(R.string.power_configuration);
        EditTextPreference timeout = pref(page, R.string.inactivity_timeout);
        enter(timeout, "3");
        // 3 is raised to the minimum of 10 seconds, in the store and in the summary.
        assertEquals(10, PrefStore.getInt(IntKey.InactivityTimeout));
        assertEquals("10 seconds", timeout.getSummary().toString());
    }

    @Test
    public void sensorRetentionIsRaisedToFiveSecondsAndStored() {
        SensorConfiguration page = open(R.string.sensor_configuration);
        EditTextPreference retention = pref(page, R.string.sensor_retention);
        enter(retention, "2");
        // 2 is raised to the minimum of 5 seconds.
        assertEquals(5, PrefStore.getInt(IntKey.SensorRetention));
        assertEquals("5 seconds", retention.getSummary().toString());
    }

    @Test
    public void autostartNeedsTheOverlayPermissionAndWarns() {
        ShadowSettings.setCanDrawOverlays(false);
        PowerConfiguration page = open(R.string.power_configuration);
        // Without the overlay permission, the autostart entry is disabled.
        assertFalse(pref(page, R.string.autostart).isEnabled());

        ShadowSettings.setCanDrawOverlays(true);
        // Opened again so the page is built with the permission granted.
        page = open(R.string.power_configuration);
        Preference boot = pref(page, R.string.autostart);
        boot.performClick();
        assertTrue(PrefStore.getBool(BoolKey.RunOnBootup));
        assertEquals(page.getString(R.string.stream_boot_warn),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void gpsIsToggledOnceAllowed() {
        PermissionsConfiguration page = open(R.string.permissions_configuration);
        Preference gps = pref(page, R.string.allow_gps);
        gps.performClick();
        // Without the permission, the first click only requests location access and DisableGps
        // stays false.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(page.requireActivity()).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(PrefStore.getBool(BoolKey.DisableGps));

        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Once the permission is granted, the click toggles the flag and the summary reads
        // "disabled".
        gps.performClick();
        assertTrue(PrefStore.getBool(BoolKey.DisableGps));
        assertEquals(page.getString(R.string.disabled), gps.getSummary().toString());
    }

    @Test
    public void onvifSwitchIsStored() {
        OnvifConfiguration page = open(R.string.onvif_configuration);
        pref(page, R.string.enable_onvif).performClick();
        assertTrue(PrefStore.getBool(BoolKey.OnvifEnabled));
    }

    @Test
    public void pushPagesSwitchRtmpAndSrt() {
        PushConfiguration push = open(R.string.push_configuration);
        NavHostFragment host = (NavHostFragment) push.getParentFragment();
        int[][] pages = { { R.string.rtmp_configuration, R.string.enable_rtmp_push },
                { R.string.srt_configuration, R.string.enable_srt_push } };
        for (int[] p : pages) {
            pref(push, p[0]).performClick();
            idle();
            PreferenceFragmentCompat page =
                    (PreferenceFragmentCompat) host.getChildFragmentManager().getPrimaryNavigationFragment();
            assertTrue(page instanceof RtmpConfiguration || page instanceof SrtConfiguration);
            pref(page, p[1]).performClick();
            host.getNavController().popBackStack();
            idle();
            // Returning from the sub-page gives a push page instance that may differ from the
            // first, so fetch it again before reading its summary.
            push = (PushConfiguration) host.getChildFragmentManager().getPrimaryNavigationFragment();
            // The push entry's summary reflects the switch just turned on in its sub-page.
            assertEquals(push.getString(R.string.enabled), pref(push, p[0]).getSummary().toString());
        }
        assertTrue(PrefStore.getBool(BoolKey.RtmpPushEnabled));
        assertTrue(PrefStore.getBool(BoolKey.SrtPushEnabled));
    }

    @Test
    public void taskerEditorReturnsTheCustomEvent() {
        Bundle old = new Bundle();
        // Mode 3 makes the editor select the custom-event button.
        old.putInt("tasker_event_mode", 3);
        old.putString("tasker_custom_event_id", "door");
        Intent edit = new Intent("net.dinglisch.android.tasker.ACTION_EDIT_EVENT")
                .putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", old);
        MotionEditTasker editor = Robolectric.buildActivity(MotionEditTasker.class, edit).setup().get();
        assertTrue(((RadioButton) editor.findViewById(R.id.rbCustom)).isChecked());
        ((EditText) editor.findViewById(R.id.eventName)).setText("gate");
        editor.findViewById(R.id.ok_btn).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Intent result = shadowOf(editor).getResultIntent();
        Bundle bundle = result.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        assertEquals(3, bundle.getInt("tasker_event_mode"));
        assertEquals("gate", bundle.getString("tasker_custom_event_id"));
        // The blurb is "Event: " followed by the custom event name.
        assertEquals("Event: gate", result.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"));
    }

    @Test
    public void bewareCanBeHiddenForGood() {
        BewareDialog dialog = Robolectric.buildActivity(BewareDialog.class).setup().get();
        // Ticking the box alone clears ShowBeware, with no further button press.
        dialog.findViewById(R.id.dontShowAgain).performClick();
        assertFalse(PrefStore.getBool(BoolKey.ShowBeware));
    }
}
