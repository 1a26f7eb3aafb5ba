package com.garbelio.webcam.configpages;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garbelio.webcam.R;
import com.garbelio.webcam.utils.PrefStore;

import java.util.ArrayList;
import java.util.List;

import app.settings.listeners.AppUtils;
import scripts.ScriptPlugin;

/**
 * Lists the installed scripts by the names their descriptions give; a checked script is enabled and runs with the server.
 */
public class ScriptListConfiguration extends ListActivity {
    public List<ScriptPlugin> scripts;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // List position i is scripts.get(i); the check marks and the stored list both rely on
        // this.
        scripts = AppUtils.installBundledPlugins(this);
        List<String> names = new ArrayList<>();
        for (ScriptPlugin s : scripts) names.add(s.title);
        // With no scripts, one placeholder row is shown; choice mode NONE below keeps it from
        // being checked.
        if (names.isEmpty()) names.add(getString(R.string.no_scripts));
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        getListView().setChoiceMode(scripts.isEmpty() ? ListView.CHOICE_MODE_NONE : ListView.CHOICE_MODE_MULTIPLE);
        // Check marks start from each script's stored enabled state.
        for (int i = 0; i < scripts.size(); i++) getListView().setItemChecked(i, scripts.get(i).isEnabled());
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // The whole list is rebuilt from the check marks on every click, using names rather than
        // titles, e.g. "a,b". With no scripts the loop adds nothing, so clicking the placeholder
        // stores an empty string.
        StringBuilder enabled = new StringBuilder();
        for (int i = 0; i < scripts.size(); i++) {
            if (list.isItemChecked(i)) enabled.append(enabled.length() == 0 ? "" : ",").append(scripts.get(i).name);
        }
        PrefStore.setString(PrefStore.StringKey.EnabledScripts, enabled.toString());
    }
}
