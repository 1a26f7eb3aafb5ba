package documents;

import android.net.Uri;

import java.io.File;

/**
 * A file or folder of the recordings folder, as StorageEndpoint.openDocument hands it out: its name,
 * kind, Uri and, for a folder, what is in it.
 */
public final class DocumentEntry {
    public final File file;

    public DocumentEntry(File file) {
        this.file = file;
    }

    public String getName() {
        return file.getName();
    }

    public boolean isDirectory() {
        // For a path that doesn't exist, isDirectory and isFile are both false.
        return file.isDirectory();
    }

    public boolean isFile() {
        return file.isFile();
    }

    public Uri getUri() {
        return Uri.fromFile(file);
    }

    /** What a folder holds; empty for a file or a folder that can't be read. */
    public DocumentEntry[] listFiles() {
        File[] files = file.listFiles();
        if (files == null) return new DocumentEntry[0];
        DocumentEntry[] out = new DocumentEntry[files.length];
        // Entries keep the order File.listFiles gives; they are not sorted.
        for (int i = 0; i < files.length; i++) out[i] = new DocumentEntry(files[i]);
        return out;
    }
}
