/*
 * Finds the script plugins installed under the scripts folder of the first external files
 * directory and installs bundled plugin zips from the app assets when they are newer. It also
 * builds interface widgets from type names and backslash-escapes spec text. installBundledPlugins
 * starts from listInstalledScripts and rescans the disk after each install, so the returned list
 * always holds the objects on disk. The class also serves as an initialization listener whose
 * callback does nothing.
 */
package app.settings.listeners;

import android.content.Context;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.ironsource.mediationsdk.sdk.InitializationListener;
import com.garbelio.uied.VerticalSeekBar;
import com.garbelio.webcam.AppContextHolder;
import com.garbelio.webcam.configpages.ScriptInstaller;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

import scripts.ScriptPlugin;
import widgets.ButtonWidget;
import widgets.RoundWidget;
import widgets.SeekBarWidget;
import widgets.TextWidget;

/**
 * The program's own helpers: the installed scripts (ScriptPlugin), the custom interface's widgets
 * by type name and its spec escaping; and the ad SDK's init listener (ConfigCanvas). The library
 * members that were merged into this class stand in AppUtilsLibraryParts.java, left out of the build.
 */
public class AppUtils implements InitializationListener {

    /**
     * Only the first entry of getExternalFilesDirs is used. The folder is not created here, so
     * callers must cope with it being absent.
     */
    public static File getScriptsDirectory() {
        File[] dirs = ContextCompat.getExternalFilesDirs(AppContextHolder.context, null);
        return new File(dirs[0], "scripts");
    }

    /**
     * Each subdirectory of the scripts folder becomes one ScriptPlugin when it passes the checks
     * below. Plain files are skipped, and the order is whatever listFiles gives.
     */
    public static List listInstalledScripts(Context context) {
        List result = new ArrayList();
        File scriptsDir = getScriptsDirectory();
        File[] files = scriptsDir.listFiles();
        // listFiles gives null when the folder is missing or unreadable, and then the result is an
        // empty list.
        if (files == null) return result;
        for (File dir : files) {
            boolean isValidScript = false;
            if (dir.isDirectory()) {
                File[] configZips = dir.listFiles(new ScriptPlugin.FileNameFilter("config.zip"));
                File[] configPages = dir.listFiles(new ScriptPlugin.FileNameFilter("config.html"));
                File[] pluginScripts = dir.listFiles(new ScriptPlugin.FileNameFilter("plugin.js"));
                File[] descriptions = dir.listFiles(new ScriptPlugin.FileNameFilter("description.json"));
                // A script needs a config page (zip or html), a plugin.js and a readable description
                isValidScript =
                    (ScriptPlugin.isNonEmpty(configZips) || ScriptPlugin.isNonEmpty(configPages)) &&
                    ScriptPlugin.isNonEmpty(pluginScripts) &&
                    ScriptPlugin.isNonEmpty(descriptions);
                if (isValidScript) {
                    // Only the first matching description file is read. A null JSON or a null
                    // parse result rejects the directory.
                    JSONObject desc = ScriptPlugin.readJson(descriptions[0]);
                    isValidScript = desc != null && ScriptPlugin.parseDescription(context, desc) != null;
                }
            }
            if (isValidScript) {
                result.add(new ScriptPlugin(context, dir));
            }
        }
        return result;
    }

    /**
     * An IOException while listing or opening assets stops the loop but still returns the list
     * built so far.
     */
    public static List installBundledPlugins(Context context) {
        List result = listInstalledScripts(context);
        try {
            String[] assets = context.getAssets().list("");
            for (String name : assets) {
                // Bundled plugin assets are named plugin_<name>=<version>.zip
                if (name.startsWith("plugin_") && name.endsWith(".zip")) {
                    // For example, "plugin_cam=3.zip" splits into "plugin_cam" and "3.zip". Names
                    // with no '=' or with more than one '=' are skipped.
                    String[] parts = name.split("=");
                    if (parts.length == 2) {
                        // "3.zip" becomes version 3, and "plugin_cam" becomes the plugin name
                        // "cam".
                        int assetVersion = Integer.parseInt(parts[1].replace(".zip", ""));
                        String pluginName = parts[0].replace("plugin_", "");
                        ScriptPlugin script = findScriptByName(result, pluginName);
                        // The installed copy is kept when its version is at least the asset's.
                        // With an installed 3 and an asset 3 it is kept; with an installed 2 and
                        // an asset 3 it becomes null and the asset is installed.
                        script = (script != null && script.version >= assetVersion) ? script : null;
                        if (script == null) {
                            InputStream bundle = context.getAssets().open(name);
                            ScriptInstaller.install(new ZipInputStream(bundle), pluginName);
                            // The rescan picks up the new ScriptPlugin object. If the installed
                            // folder fails validation, script stays null and nothing is marked.
                            result = listInstalledScripts(context);
                            script = findScriptByName(result, pluginName);
                        }
                        // Both freshly installed and already up-to-date plugins are flagged as
                        // bundled.
                        if (script != null) {
                            script.setBundled(true);
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Linear search that returns the first exact, case-sensitive name match, or null. Every
     * element must be a ScriptPlugin, or the cast throws.
     */
    public static ScriptPlugin findScriptByName(List list, String name) {
        for (Object obj : list) {
            ScriptPlugin script = (ScriptPlugin) obj;
            if (script.name.equals(name)) {
                return script;
            }
        }
        return null;
    }

    /**
     * Returns null for an unknown type name; active makes a seekbar active rather than passive.
     */
    public static View createWidgetForType(Context context, String type, boolean active) {
        // type must be non-null, and it is matched exactly and case-sensitively.
        if (type.equals("text")) {
            return new TextWidget(context);
        }
        if (type.equals("button")) {
            return new ButtonWidget(context);
        }
        if (type.equals("seekbar")) {
            VerticalSeekBar seekBar = new SeekBarWidget(context);
            seekBar.setPassive(!active);
            return seekBar;
        } else
            if (type.equals("round")) {
                return new RoundWidget(context);
            }
        return null;
    }

    /**
     * Prefixes each backslash, parenthesis and comma with a backslash and copies everything else.
     * For example, a,b(c) becomes a\,b\(c\), and a single backslash becomes two. An empty string
     * gives an empty string.
     */
    public static String escapeSpecialChars(String str) {
        StringBuilder stringBuilder = new StringBuilder();
        int length = str.length();
        for (int i = 0; i < length; i++) {
            char c = str.charAt(i);
            if (c == '\\' || c == '(' || c == ')' || c == ',') {
                stringBuilder.append('\\');
            }
            stringBuilder.append(c);
        }
        return stringBuilder.toString();
    }

    @Override
    public void onInitializationComplete() {
    }
}
