package com.garbelio.webcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.garbelio.webcam.configpages.ScriptListConfiguration;
import com.garbelio.webcam.utils.PrefStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import app.settings.listeners.AppUtils;
import settings.SettingsScreen;

/**
 * Tests of the launcher screen and the pages its entries open.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {
    /**
     * Builds the Configuration activity and idles it so the nav host attaches its start page. The
     * cast fails if that page is not ConfigurationMain.
     */
    static ConfigurationMain openMain() {
        Configuration activity = Robolectric.buildActivity(Configuration.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host);
        return (ConfigurationMain) host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /**
     * Searches only the top level of the screen. Returns null when no entry has that title.
     */
    static Preference entry(ConfigurationMain main, int title) {
        PreferenceScreen screen = main.getPreferenceScreen();
        String text = main.getString(title);
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            if (text.contentEquals(screen.getPreference(i).getTitle())) return screen.getPreference(i);
        }
        return null;
    }

    @Test
    public void launcherShowsTheMainEntries() {
        ConfigurationMain main = openMain();
        for (int title : new int[] { R.string.start_server, R.string.video_preferences, R.string.audio_mode,
                R.string.scripts, R.string.get_pro, R.string.help }) {
            assertNotNull(main.getString(title), entry(main, title));
        }
    }

    @Test
    public void cameraEntryAsksForTheCameraAndOpensTheCameraPage() {
        ConfigurationMain main = openMain();
        // With the permission granted before the click, the entry navigates instead of asking for
        // the camera.
        shadowOf(main.requireActivity().getApplication()).grantPermissions(Manifest.permission.CAMERA);
        NavController nav = Navigation.findNavController(main.requireView());
        entry(main, R.string.video_preferences).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.cameraConfiguration, nav.getCurrentDestination().getId());
        // the camera page: the cameras, video and photo sizes are the device's own
        Fragment host = main.requireActivity().getSupportFragmentManager().findFragmentById(R.id.nav_host);
        SettingsScreen page = (SettingsScreen) host.getChildFragmentManager().getPrimaryNavigationFragment();
        ListPreference second = (ListPreference) page.getPreferenceScreen().getPreference(1);
        // The secondary camera starts as "ffc". Entry 0 stores "primary".
        assertEquals("ffc", PrefStore.getString(PrefStore.StringKey.SecondaryCamera));
        SettingsPagesTest.choose(second, 0);
        assertEquals("primary", PrefStore.getString(PrefStore.StringKey.SecondaryCamera));
        ListPreference sizes = (ListPreference) page.getPreferenceScreen().getPreference(2);
        // The last video size is picked. The stored resolution's text must equal that entry's
        // text.
        SettingsPagesTest.choose(sizes, sizes.getEntries().length - 1);
        assertEquals(sizes.getEntries()[sizes.getEntries().length - 1].toString(),
                PrefStore.getResolution(PrefStore.CameraMode.Video).toString());
        ListPreference photos = (ListPreference) page.getPreferenceScreen().getPreference(3);
        SettingsPagesTest.choose(photos, 0);
        assertEquals(photos.getEntries()[0].toString(), PrefStore.getResolution(PrefStore.CameraMode.Photo).toString());
    }

    @Test
    public void scriptsEntryOpensTheScriptList() throws IOException {
        ConfigurationMain main = openMain();
        // Granted before the click so the entry starts the script list directly.
        shadowOf(main.requireActivity().getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        entry(main, R.string.scripts).performClick();
        Intent started = shadowOf(main.requireActivity()).getNextStartedActivity();
        assertEquals(ScriptListConfiguration.class.getName(), started.getComponent().getClassName());
        // the list shows the script by its description's name and enables the script that is checked
        File dir = new File(AppUtils.getScriptsDirectory(), "hello");
        // A script is a directory holding plugin.js, config.html and description.json. The list
        // shows the "en" name from the description.
        dir.mkdirs();
        for (String[] file : new String[][] {{"plugin.js", ""}, {"config.html", ""},
                {"description.json", "{\"name\": {\"en\": \"Hello script\"}, \"version\": 1}"}}) {
            try (FileWriter out = new FileWriter(new File(dir, file[0]))) {
                out.write(file[1]);
            }
        }
        ScriptListConfiguration list = Robolectric.buildActivity(ScriptListConfiguration.class, started).setup().get();
        assertEquals("Hello script", list.getListAdapter().getItem(0));
        shadowOf(list.getListView()).performItemClick(0);
        // Tapping the row enables the script, stored by its directory name.
        assertEquals("hello", PrefStore.getString(PrefStore.StringKey.EnabledScripts));
    }

    @Test
    public void proEntryOffersThePurchaseWhichAnswersUnpaid() {
        ConfigurationMain main = openMain();
        entry(main, R.string.get_pro).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The purchase cannot complete here, so the app stays unpaid and shows the
        // purchase_unavailable toast.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PrefStore.isPro());
        assertEquals(main.getString(R.string.purchase_unavailable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ownAdIsShownOnResumeAfterTheBannerWentAtPause() {
        // Built step by step rather than with setup(), so the activity can be paused before its
        // banner answers.
        ActivityController<Configuration> screen = Robolectric.buildActivity(Configuration.class).create().start().resume();
        Configuration activity = screen.get();
        // paused before the banner answered; back as pro, the app's own ad takes its place
        screen.pause();
        billing.Billing.setOwnedForTest(true);
        try {
            screen.resume();
            assertEquals(activity.adHost, activity.adView.getParent());
        } finally {
            // Reset in finally so later tests do not start as pro.
            billing.Billing.setOwnedForTest(false);
        }
    }

    @Test
    public void audioModeIsChosenInTheEntrysDialog() {
        ConfigurationMain main = openMain();
        ListPreference audio = (ListPreference) entry(main, R.string.audio_mode);
        // Entry 2 stores the int 2, and the summary becomes the audio-only label.
        SettingsPagesTest.choose(audio, 2);
        assertEquals(2, PrefStore.getInt(PrefStore.IntKey.AudioMode));
        assertEquals(main.getString(R.string.audio_mode_audio_only), audio.getSummary().toString());
    }
}
