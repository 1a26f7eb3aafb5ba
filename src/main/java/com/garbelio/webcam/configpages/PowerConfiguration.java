/*
 * Builds the power settings page in three categories. Inactivity holds a timeout entry plus
 * checkboxes to stop the camera or turn off the display; sleep behavior holds keep-active and
 * shallow sleep; miscellaneous holds notification and autostart. Whether the autostart checkbox
 * can be used depends on the draw-overlay permission, read through
 * PermissionsConfiguration.isDrawOverlayAllowed when the page is built.
 */
package com.garbelio.webcam.configpages;

import android.content.Context;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;

import app.settings.listeners.ConfigPageBase;
import app.settings.listeners.NoOpChange;
import app.settings.listeners.StandbyTimeoutChange;
import app.settings.listeners.StreamBootWarnChange;

import com.garbelio.webcam.R;
import com.garbelio.webcam.utils.PrefStore.BoolKey;
import com.garbelio.webcam.utils.PrefStore.IntKey;

public class PowerConfiguration extends ConfigPageBase {

    @Override
    public final void buildScreen() {
        BoolKey startOnBoot = BoolKey.RunOnBootup;

        Context context = requireActivityContext();
        PreferenceScreen ps = ScreenFactory.createScreen(context);

        PreferenceCategory cat = new PreferenceCategory(context, null);
        cat.setTitle(R.string.inactivity);
        ps.addPreference(cat);
        cat.addPreference(editTextPref(
                R.string.inactivity_timeout,
                R.string.inactivity_timeout_enter, IntKey.InactivityTimeout, new StandbyTimeoutChange(this)));
        cat.addPreference(checkBox(BoolKey.InactivityDisableCamera,
                false, R.string.stop_camera, R.string.stop_camera_desc));
        cat.addPreference(checkBox(BoolKey.InactivityDisableScreen,
                false, R.string.deact_display, R.string.deact_display_desc));
        // cat is reused for each new category, and each category is added to the screen before its
        // children.
        cat = new PreferenceCategory(context, null);
        cat.setTitle(R.string.sleep_behavior);
        ps.addPreference(cat);
        cat.addPreference(checkBox(BoolKey.Awake,
                false, R.string.keep_active, R.string.keep_active_desc));
        cat.addPreference(checkBox(
                BoolKey.ShallowSleep,
                false, R.string.shallow_sleep, R.string.shallow_sleep_desc));

        cat = new PreferenceCategory(context, null);
        cat.setTitle(R.string.misc);
        ps.addPreference(cat);
        // The notification checkbox is the only one on this page that passes true as its default.
        cat.addPreference(checkBox(BoolKey.Notification,
                true, R.string.disable_notification,
                R.string.don_t_show_app_running_in_background));
        // With overlay permission, the autostart checkbox stays enabled and uses
        // StreamBootWarnChange. Without it, the checkbox is disabled, carries a summary saying the
        // permission is required, and gets a NoOpChange listener.
        if (PermissionsConfiguration.isDrawOverlayAllowed(context)) {
            cat.addPreference(checkBoxWithListener(startOnBoot,
                    false, R.string.autostart, R.string.autostart_desc,
                    new StreamBootWarnChange(context)));
        } else {

            CheckBoxPreference bootPref = checkBoxWithListener(startOnBoot,
                    false,
                    R.string.autostart,
                    R.string.autostart_requires_permission,
                    new NoOpChange());
            bootPref.setEnabled(false);
            cat.addPreference(bootPref);
        }
        attachScreen(ps);
    }

}
