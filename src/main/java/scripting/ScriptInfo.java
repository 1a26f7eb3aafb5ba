package scripting;

import com.garbelio.webcam.utils.PrefStore;

import java.io.File;
import java.util.Arrays;

/**
 * An installed script: a folder under "scripts" holding plugin.js. It is enabled when its name is
 * in the EnabledScripts setting (names separated by commas).
 */
public final class ScriptInfo {
    public final String name;
    public final File dir;

    public ScriptInfo(File dir) {
        this.dir = dir;
        this.name = dir.getName();
    }

    public boolean isEnabled() {
        String enabled = PrefStore.getString(PrefStore.StringKey.EnabledScripts);
        return enabled != null && Arrays.asList(enabled.split(",")).contains(name);
    }
}
