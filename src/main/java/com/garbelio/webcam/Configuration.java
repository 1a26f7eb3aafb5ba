package com.garbelio.webcam;

import android.app.AlertDialog;
import android.os.Bundle;

import com.garbelio.webcam.configpages.ConfigCanvas;

/**
 * The launcher: the main settings screen, whose pages are shown by the navigation host in the
 * ad canvas layout.
 */
public class Configuration extends ConfigCanvas {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, because WebFeatures builds its table from
        // AppContextHolder.context when the class is first loaded.
        new AppContextHolder().setContext(getApplicationContext());
        super.onCreate(savedInstanceState);
    }

    public void openHelp() {
        new AlertDialog.Builder(this).setTitle(R.string.help).setMessage(R.string.help_text)
                .setPositiveButton(R.string.ok, null).show();
    }
}
