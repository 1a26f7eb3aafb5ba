package scriptstore;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import scripting.ScriptInfo;

/**
 * The installed scripts: each folder under "scripts" in the app's external files folder that
 * holds a plugin.js. (The app bundles no plug-in archives to install, so what is installed is
 * listed.)
 */
public final class ScriptStore {
    private ScriptStore() {
    }

    public static File scriptsDirectory(Context context) {
        File ext = context.getExternalFilesDir(null);
        return new File(ext != null ? ext : context.getFilesDir(), "scripts");
    }

    public static List<ScriptInfo> installBundledPlugins(Context context) {
        List<ScriptInfo> out = new ArrayList<>();
        File[] dirs = scriptsDirectory(context).listFiles();
        if (dirs == null) return out;
        for (File dir : dirs) {
            if (new File(dir, "plugin.js").isFile()) out.add(new ScriptInfo(dir));
        }
        return out;
    }
}
