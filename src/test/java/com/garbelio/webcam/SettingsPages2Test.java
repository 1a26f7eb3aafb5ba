package com.garbelio.webcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import com.garbelio.webcam.configpages.CloudStreamingConfiguration;
import com.garbelio.webcam.configpages.NightVisionConfiguration;
import com.garbelio.webcam.configpages.OverlayConfiguration;
import com.garbelio.webcam.configpages.RecorderConfiguration;
import com.garbelio.webcam.utils.PrefStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import android.view.ViewGroup;
import android.widget.ListView;

import java.util.Arrays;

import settings.ColorPicker;

import app.settings.listeners.VideoBitrateChange;

@RunWith(RobolectricTestRunner.class)
public class SettingsPages2Test {
    /** Opens a page through its entry on the main screen. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T open(int entryTitle) {
        ConfigurationMain main = ConfigurationTest.openMain();
        ConfigurationTest.entry(main, entryTitle).performClick();
        // Navigation is posted to the main looper; without idling, the old page would still be the
        // primary fragment.
        shadowOf(Looper.getMainLooper()).idle();
        return (T) main.getParentFragmentManager().getPrimaryNavigationFragment();
    }

    static Preference find(PreferenceGroup group, String title) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            if (title.contentEquals(p.getTitle())) return p;
            // Depth-first, the first match in page order wins, so a title repeated in a later
            // category is never returned here.
            if (p instanceof PreferenceGroup && find((PreferenceGroup) p, title) != null) return find((PreferenceGroup) p, title);
        }
        return null;
    }

    static Preference find(settings.SettingsScreen page, int title) {
        return find(page.getPreferenceScreen(), page.getString(title));
    }

    /** Taps the entry and returns the screen that it starts for a result. */
    static Intent start(settings.SettingsScreen page, int title) {
        find(page, title).performClick();
        // getNextStartedActivityForResult removes the record it returns, so each call sees the
        // screen started by this tap and not an earlier one.
        return shadowOf(page.requireActivity()).getNextStartedActivityForResult().intent;
    }

    @Test
    public void nightVisionStepsAndGainAreStored() {
        NightVisionConfiguration page = open(R.string.night_vision_configuration);
        // "0" is stored as 1: the step count is raised to at least one.
        SettingsPagesTest.enter(find(page, R.string.night_vision_average), "0");
        assertEquals(1, PrefStore.getInt(PrefStore.IntKey.ExposureSteps));
        EditTextPreference gain = (EditTextPreference) find(page, R.string.night_vision_gain);
        SettingsPagesTest.enter(gain, "2.5");
        assertEquals("2.5", PrefStore.getString(PrefStore.StringKey.ExposureGain));
        CharSequence summary = gain.getSummary();
        // Text that is no number is refused: the stored gain and the summary keep their previous
        // values.
        SettingsPagesTest.enter(gain, "bright");
        assertEquals("2.5", PrefStore.getString(PrefStore.StringKey.ExposureGain));
        assertEquals(summary, gain.getSummary());
    }

    @Test
    public void recorderChunkLengthIsStored() {
        RecorderConfiguration page = open(R.string.recorder_configuration);
        SettingsPagesTest.enter(find(page, R.string.chunk_size), "15");
        assertEquals(15, PrefStore.getInt(PrefStore.IntKey.VideoChunkLen));
        ListPreference bitrate = (ListPreference) find(page, R.string.video_bitrate);
        // With nothing chosen on this page, the bitrate list shows the entry at index 3.
        assertEquals(3, bitrate.findIndexOfValue(bitrate.getValue()));
    }

    @Test
    public void recorderFolderPickIsStored() {
        RecorderConfiguration page = open(R.string.recorder_configuration);
        Intent started = start(page, R.string.saved_video_location);
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADCIM");
        shadowOf(page.requireActivity()).receiveResult(started, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals(tree.toString(), PrefStore.getString(PrefStore.StringKey.VideoTargetSaf));
        // The summary shows the tree's document id decoded: "primary%3ADCIM" becomes
        // "primary:DCIM".
        assertEquals("primary:DCIM", find(page, R.string.saved_video_location).getSummary());
    }

    @Test
    public void overlayPixelSizeIsStored() {
        OverlayConfiguration page = open(R.string.overlay_configuration);
        SettingsPagesTest.choose(find(page, R.string.macropixel_size), 2);
        // The item at position 2 stores a size of 8.
        assertEquals(8, PrefStore.getInt(PrefStore.IntKey.MacroPixelSize));
    }

    @Test
    public void pickedColoursLandInTheirKeys() {
        OverlayConfiguration page = open(R.string.overlay_configuration);
        Intent pick = start(page, R.string.text_bg_color);
        ColorPicker picker = Robolectric.buildActivity(ColorPicker.class, pick).setup().get();
        ListView colours = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        // The colour at position 9 of the picker's list is what TextBgColor must hold at the end.
        colours.performItemClick(null, 9, 9);
        shadowOf(page.requireActivity()).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        pick = start(page, R.string.text_color);
        assertEquals(ColorPicker.class.getName(), pick.getComponent().getClassName());
        // A result with "result" true and a colour is stored under the key of the entry that
        // started this pick.
        shadowOf(page.requireActivity()).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("result", true).putExtra("color", 0x80FF0000));
        // Request code 3 with colour 0 must leave both stored colours as asserted below.
        page.onActivityResult(3, Activity.RESULT_OK, new Intent().putExtra("result", true).putExtra("color", 0));
        // A cancelled pick with "result" false changes neither colour.
        shadowOf(page.requireActivity()).receiveResult(start(page, R.string.text_color), Activity.RESULT_CANCELED, new Intent().putExtra("result", false));
        assertEquals("255,0,0,0", PrefStore.getString(PrefStore.StringKey.TextColor));
        assertEquals("0,0,0,1", PrefStore.getString(PrefStore.StringKey.TextBgColor));
    }

    @Test
    public void unknownBitrateShowsItsNumber() {
        RecorderConfiguration page = open(R.string.recorder_configuration);
        ListPreference bitrate = (ListPreference) find(page, R.string.video_bitrate);
        // 1234 is not among the listed values, so the summary falls back to the raw number, and
        // the value is still stored.
        new VideoBitrateChange(Arrays.asList(400000), Arrays.asList("400 kbit/s")).onValueChange(bitrate, 1234, -1, null, false);
        assertEquals("1234", bitrate.getSummary());
        assertEquals(1234, PrefStore.getInt(PrefStore.IntKey.VideoBitrate));
    }

    @Test
    public void mp4RefusedByTheDeviceFallsBackToTheFirstFormat() {
        // PrefStore must read this test's application, or the stored format below would not reach
        // the page.
        SettingsPagesTest.useThisApp();
        // a stored format that the page does not list
        PrefStore.setInt(PrefStore.IntKey.VideoFormat, 1);
        RecorderConfiguration page = open(R.string.recorder_configuration);
        ListPreference format = (ListPreference) find(page, R.string.video_format);
        // no MP4 encoder here: the choice is refused
        SettingsPagesTest.choose(format, 1);
        // The refused choice leaves the first entry selected, while the store holds format 4.
        assertEquals("0", format.getValue());
        assertEquals(format.getEntries()[0], format.getSummary());
        assertEquals(4, PrefStore.getInt(PrefStore.IntKey.VideoFormat));
    }

    @Test
    public void cloudStreamingIsEnabledForAnAccount() {
        CloudStreamingConfiguration page = open(R.string.cloud_streaming_configuration);
        // The account must be valid before the click; enabling then forces video format 4 and
        // audio mode 0.
        PrefStore.setBool(PrefStore.BoolKey.ZentarixValid, true);
        PrefStore.setInt(PrefStore.IntKey.AudioMode, 2);
        CheckBoxPreference enabled = (CheckBoxPreference) find(page, R.string.cloud_streaming_active);
        enabled.performClick();
        assertTrue(PrefStore.getBool(PrefStore.BoolKey.ZentarixEnabled));
        assertEquals(4, PrefStore.getInt(PrefStore.IntKey.VideoFormat));
        assertEquals(0, PrefStore.getInt(PrefStore.IntKey.AudioMode));
    }

    @Test
    public void cloudStreamingWithoutAccountOpensTheAccountMenu() {
        CloudStreamingConfiguration page = open(R.string.cloud_streaming_configuration);
        CheckBoxPreference enabled = (CheckBoxPreference) find(page, R.string.cloud_streaming_active);
        enabled.performClick();
        // Without a valid account the click is undone, nothing is stored, and the account dialog
        // opens instead.
        assertFalse(enabled.isChecked());
        assertFalse(PrefStore.getBool(PrefStore.BoolKey.ZentarixEnabled));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
