package com.garbelio.webcam.configpages;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.garbelio.webcam.R;

import java.io.File;

/**
 * Lists the installed scripts: the folders under scripts/ in the app's storage.
 */
public class ScriptListConfiguration extends ListActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] names = new File(getExternalFilesDir(null), "scripts").list();
        if (names == null || names.length == 0) names = new String[] { getString(R.string.no_scripts) };
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }
}
