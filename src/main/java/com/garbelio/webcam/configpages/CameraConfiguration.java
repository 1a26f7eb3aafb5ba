package com.garbelio.webcam.configpages;

import android.content.Context;
import android.content.Intent;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import app.settings.listeners.ConfigPageBase;

import com.garbelio.uied.UiEditor;
import com.garbelio.webcam.ProDialogPreferenceListener;
import com.garbelio.webcam.R;
import com.garbelio.webcam.utils.CameraController;
import com.garbelio.webcam.utils.CameraFactory;
import com.garbelio.webcam.utils.Dimensions;
import com.garbelio.webcam.utils.PrefStore;
import com.garbelio.webcam.utils.PrefStore.IntKey;
import com.garbelio.webcam.utils.PrefStore.StringKey;

import java.util.List;

import options.OptionTable;

import settings.SettingsScreen;

/**
 * Settings page for the camera: the values the camera and encoders read.
 */
public class CameraConfiguration extends ConfigPageBase {

    /** Stores an entered number in the key's unit and shows it as the summary. */
    public static final class IntChange implements SettingsScreen.PreferenceChangeListener {
        /**
         * The stored value is the entered number times key.unit, clamped first to min to max.
         */
        public final IntKey key;
        public final int min;
        public final int max;

        public IntChange(IntKey key, int min, int max) {
            this.key = key;
            this.min = min;
            this.max = max;
        }

        @Override
        public void onValueChange(Preference pref, Object newValue, int index, String displayValue, boolean firstRun) {
            // On the first run the screen is only being built, so the summary is shown and nothing
            // is stored. For example, with a unit of 1000 and a range of 1 to 120, entering 150
            // stores 120000 and shows 120.
            if (!firstRun) PrefStore.setInt(key, key.unit * Math.max(min, Math.min(max, (Integer) newValue)));
            // Read back from the store, so the summary shows the clamped value rather than the one
            // typed.
            pref.setSummary(String.valueOf(PrefStore.getInt(key) / key.unit));
        }
    }

    /** Stores the chosen camera id and shows its name. */
    public static final class CameraChange implements SettingsScreen.PreferenceChangeListener {
        public final PrefStore.StringKey key;

        public CameraChange(PrefStore.StringKey key) {
            this.key = key;
        }

        @Override
        public void onValueChange(Preference pref, Object newValue, int index, String displayValue, boolean firstRun) {
            // displayValue is the camera's label, not its id.
            if (!firstRun) PrefStore.setString(key, (String) newValue);
            pref.setSummary(displayValue);
        }
    }

    /** Stores the chosen video or photo size. */
    public static final class SizeChange implements SettingsScreen.PreferenceChangeListener {
        public final PrefStore.CameraMode mode;

        public SizeChange(PrefStore.CameraMode mode) {
            this.mode = mode;
        }

        @Override
        public void onValueChange(Preference pref, Object newValue, int index, String displayValue, boolean firstRun) {
            // The list's values are Dimensions, so newValue must be one.
            Dimensions size = (Dimensions) newValue;
            if (!firstRun) PrefStore.setResolution(mode, size.width, size.height);
            pref.setSummary(displayValue);
        }
    }

    @Override
    public final void buildScreen() {
        Context context = requireActivityContext();
        PreferenceScreen ps = ScreenFactory.createScreen(context);
        CameraFactory factory = new CameraFactory(context);
        OptionTable cameras = factory.buildCameraList();
        // The ids are taken in row order, so each id lines up with its label.
        Object[] ids = new Object[cameras.size()];
        for (int i = 0; i < ids.length; i++) ids[i] = cameras.get(i, CameraFactory.cameraIdKey);
        // Both lists offer the same cameras; each stores its choice under its own key.
        ps.addPreference(listPref(R.string.primary_camera_setting, -1, PrefStore.getString(StringKey.PrimaryCamera), -1,
                ids, cameras.getTextArray(CameraFactory.labelKey), new CameraChange(StringKey.PrimaryCamera)));
        ps.addPreference(listPref(R.string.secondary_camera_setting, -1, PrefStore.getString(StringKey.SecondaryCamera), -1,
                ids, cameras.getTextArray(CameraFactory.labelKey), new CameraChange(StringKey.SecondaryCamera)));
        // The sizes are the camera's own, so the list is added once the camera has opened.
        factory.callback = new CameraFactory.CameraCallback() {
            @Override
            public void onError(Exception e) {
            }

            @Override
            public void onCameraOpened(CameraController camera) {
                // Both lists are read before the camera is released, so the page does not hold the
                // camera while it is shown.
                List<Dimensions> sizes = camera.getParameters().getSupportedSizes();
                List<Dimensions> photoSizes = camera.getParameters().getSupportedPhotoSizes();
                camera.release();
                // The page may have been left while the camera was opening. In that case nothing
                // is added.
                if (!isAdded()) return;
                addSizes(ps, R.string.video_resolution, PrefStore.CameraMode.Video, sizes);
                // The photo list is added only when the camera reports photo sizes.
                if (!photoSizes.isEmpty()) addSizes(ps, R.string.photo_resolution, PrefStore.CameraMode.Photo, photoSizes);
            }
        };
        // Only the primary camera's sizes are listed. Choosing another primary camera shows its
        // sizes only when the page is built again.
        factory.openCamera(PrefStore.getString(StringKey.PrimaryCamera));
        // Fps is kept within 1 to 120 and quality within 1 to 100, each in its key's unit.
        ps.addPreference(editTextPref(R.string.fps_limit, R.string.fps_limit_enter, IntKey.Fps,
                new IntChange(IntKey.Fps, 1, 120)));
        ps.addPreference(editTextPref(R.string.quality, R.string.quality_enter, IntKey.Quality,
                new IntChange(IntKey.Quality, 1, 100)));
        // The custom interface is pro: without it both entries offer the pro version instead.
        ProDialogPreferenceListener pro = PrefStore.isPro() ? null : new ProDialogPreferenceListener(context);
        ps.addPreference(pro == null ? checkBox(PrefStore.BoolKey.UseCustomInterface, false, R.string.use_custom_interface,
                R.string.use_custom_interface_desc) : clickPref(R.string.use_custom_interface, R.string.use_custom_interface_desc, pro));
        // Without pro, this entry leads to the pro offer instead of the editor.
        ps.addPreference(clickPref(R.string.custom_interface_editor, -1, pro != null ? pro : p -> {
            startActivity(new Intent(context, UiEditor.class));
            return true;
        }));
        attachScreen(ps);
    }

    void addSizes(PreferenceScreen ps, int title, PrefStore.CameraMode mode, List<Dimensions> sizes) {
        String[] labels = new String[sizes.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = sizes.get(i).toString();
        // The stored resolution is the current choice, and each label is the size's toString.
        ps.addPreference(listPref(title, -1, PrefStore.getResolution(mode), -1, sizes.toArray(), labels, new SizeChange(mode)));
    }
}
