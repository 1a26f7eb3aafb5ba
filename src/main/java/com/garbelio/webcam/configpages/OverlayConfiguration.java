/*
 * Builds the overlay settings page and stores the colors returned from the color pickers. A
 * night-vision entry sits at the top level, and an overlay category holds the text toggle, the
 * text format editor, text position, macropixel size and the two color pickers. Color picks come
 * back through onActivityResult, where request code 1 writes the text color and request code 2
 * writes the text background color.
 */
package com.garbelio.webcam.configpages;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;

import settings.ColorPickClick;
import app.settings.listeners.ConfigPageBase;
import app.settings.listeners.MacroPixelSizeChange;
import settings.NightVisionClick;
import app.settings.listeners.OverlayTextPositionPreferenceListener;
import app.settings.listeners.TextFormatChangeListener;
import settings.TextFormatInputType;

import com.garbelio.webcam.R;
import com.garbelio.webcam.utils.PrefStore;
import com.garbelio.webcam.utils.PrefStore.BoolKey;
import com.garbelio.webcam.utils.PrefStore.IntKey;

public class OverlayConfiguration extends ConfigPageBase {
    public static final int DEFAULT_VALUE = 0;

    @Override
    public final void buildScreen() {
        Context context = requireActivityContext();
        PreferenceScreen ps = ScreenFactory.createScreen(context);
    
        // The category is attached to the screen before any child is added, which is the order
        // androidx preference groups need so that children get a preference manager.
        PreferenceCategory cat = new PreferenceCategory(context, null);
        ps.addPreference(clickPref(R.string.night_vision,
                R.string.enable_night_vision_desc, new NightVisionClick(this)));
        cat.setTitle(R.string.overlay_title);
        ps.addPreference(cat);
        cat.addPreference(checkBox(BoolKey.RenderText,
                false, R.string.text_overlay, R.string.overlay_desc));
        EditTextPreference textFormat = new EditTextPreference(context, null);
        preparePreference(textFormat);
        textFormat.setText(String.valueOf(PrefStore.getString(PrefStore.StringKey.TextFormat)));
        textFormat.setOnBindEditTextListener(new TextFormatInputType());
        textFormat.setTitle(R.string.text_format);
        // getString returns the raw resource without formatting, so escaped percent signs are
        // collapsed by hand; "%%H" in the help text is shown as "%H".
        textFormat.setDialogMessage(getString(R.string.text_format_help).replaceAll("%%", "%"));
        textFormat.setSummary(R.string.text_format_desc);
        textFormat.setOnPreferenceChangeListener(new TextFormatChangeListener());
        cat.addPreference(textFormat);
        cat.addPreference(clickPref(R.string.text_position, -1, new OverlayTextPositionPreferenceListener(this, context)));
        // Offers macropixel sizes 2, 4 and 8, with the current value read from the store.
        cat.addPreference(listPref(R.string.macropixel_size,
                R.string.macropixel_size_desc, PrefStore.getInt(IntKey.MacroPixelSize), -1,
                new Integer[]{2, 4, 8}, new String[]{"2", "4", "8"}, new MacroPixelSizeChange()));
        cat.addPreference(clickPref(R.string.text_color, -1, new ColorPickClick(this, PrefStore.StringKey.TextColor, R.string.text_color)));
        cat.addPreference(clickPref(R.string.text_bg_color, -1, new ColorPickClick(this, PrefStore.StringKey.TextBgColor, R.string.text_bg_color)));
    
        attachScreen(ps);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Ignores results that have no intent, that lack a true "result" extra, or that come from
        // any request other than the two color pickers.
        if (data == null) return;
        if (!data.getBooleanExtra("result", false)) return;
        if(requestCode != 1 && requestCode != 2) return;

        int color = data.getIntExtra("color", Color.BLACK);
        // A zero alpha byte marks the color as transparent, and the three RGB bytes are split out.
        // For example, 0x00FF8000 gives {255, 128, 0, 1} and 0xFF102030 gives {16, 32, 48, 0}. A
        // missing color extra falls back to opaque black, which gives {0, 0, 0, 0}.
        boolean transparent = (color & 0xff000000) == 0;
        int r = (color >> 16) & 0xff;
        int g = (color >> 8)  & 0xff;
        int b = (color)       & 0xff;
        int[] rgb = {r, g, b, transparent?1:0};
        PrefStore.setIntArray(requestCode == 1 ? PrefStore.StringKey.TextColor : PrefStore.StringKey.TextBgColor, rgb);
    }
}
