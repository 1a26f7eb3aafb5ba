package scripts;

import android.content.Context;

import com.garbelio.webcam.utils.PrefStore;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import streams.StreamUtils;

/**
 * An installed script: a folder under the scripts directory (AppUtils.getScriptsDirectory)
 * holding plugin.js, description.json and config.html or config.zip. The folder's name is the
 * script's name; description.json gives the name shown to the user ("name": a text, or texts by
 * language code) and the "version". A script is enabled when its name is in the EnabledScripts
 * setting (names separated by commas).
 */
public final class ScriptPlugin {
    public final String name;
    public final File dir;
    /** The name from description.json. */
    public final String title;
    public final int version;
    public boolean bundled;

    public ScriptPlugin(Context context, File dir) {
        this.dir = dir;
        // The folder name is also what the EnabledScripts setting lists.
        this.name = dir.getName();
        JSONObject desc = readJson(new File(dir, "description.json"));
        String shown = desc == null ? null : parseDescription(context, desc);
        // Without a readable description or a name in it, the folder name is shown.
        this.title = shown == null ? name : shown;
        // A missing or unreadable description gives version 0.
        this.version = desc == null ? 0 : desc.optInt("version", 0);
    }

    public void setBundled(boolean bundled) {
        this.bundled = bundled;
    }

    public boolean isEnabled() {
        String enabled = PrefStore.getString(PrefStore.StringKey.EnabledScripts);
        // Each comma-separated entry must equal the name exactly; spaces are not trimmed, so "a,
        // b" does not enable "b".
        return enabled != null && Arrays.asList(enabled.split(",")).contains(name);
    }

    /** The shown name in the description, in the context's language where it has one; null if none. */
    public static String parseDescription(Context context, JSONObject desc) {
        JSONObject names = desc.optJSONObject("name");
        // A plain text name is used as it stands; null when the key is missing.
        if (names == null) return desc.optString("name", null);
        // The first locale's language code, e.g. "de"; when there is no entry for it, "en" is
        // used, then null.
        String lang = context.getResources().getConfiguration().getLocales().get(0).getLanguage();
        return names.optString(lang, names.optString("en", null));
    }

    /** The file's JSON object, or null when it can't be read or parsed. */
    public static JSONObject readJson(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            return new JSONObject(StreamUtils.readString(in, StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            return null;
        } finally {
            StreamUtils.closeQuietly(in);
        }
    }

    public static boolean isNonEmpty(File[] files) {
        // A null array, as File.listFiles gives for a non-directory, counts as empty.
        return files != null && files.length > 0;
    }

    /** Accepts the files of one name. */
    public static final class FileNameFilter implements FilenameFilter {
        public final String fileName;

        public FileNameFilter(String fileName) {
            this.fileName = fileName;
        }

        @Override
        public boolean accept(File dir, String name) {
            // Exact, case-sensitive match; the folder is not looked at.
            return fileName.equals(name);
        }
    }
}
