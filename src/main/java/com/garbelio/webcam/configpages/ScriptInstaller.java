package com.garbelio.webcam.configpages;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.settings.listeners.AppUtils;

/**
 * Installs a script from a zip archive into its folder under the scripts directory; files of an
 * earlier version are overwritten.
 */
public final class ScriptInstaller {
    private ScriptInstaller() {
    }

    /**
     * Entries are written in archive order; the stream is always closed, even when an entry fails.
     */
    public static void install(ZipInputStream zip, String name) throws IOException {
        File dir = new File(AppUtils.getScriptsDirectory(), name);
        // One 8 KB copy buffer serves every entry.
        byte[] buffer = new byte[8192];
        try {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File file = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // An archive may list a file before its folder, so each file's parent folder is
                // made here.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    // zip.read returns only the current entry's bytes and -1 at its end, so each
                    // file gets just its own data.
                    for (int n; (n = zip.read(buffer)) > 0; ) out.write(buffer, 0, n);
                }
            }
        } finally {
            zip.close();
        }
    }
}
