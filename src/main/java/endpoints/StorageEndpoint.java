package endpoints;

import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import com.garbelio.webcam.utils.PrefStore;
import com.garbelio.webcam.utils.StorageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import documents.DocumentEntry;
import kinds.EndpointKind;

/**
 * The recordings folder: free space, the file list (path relative to the root, "" for files in the
 * root itself), deletion, and the thumbnails under .thumbs with their bookkeeping table "thumbs".
 */
public class StorageEndpoint extends Endpoint {
    /** The free space to keep, in MB (the VideoFreeSpace setting). */
    public static final class Setting {
        public final PrefStore.IntKey key;

        public Setting(PrefStore.IntKey key) {
            this.key = key;
        }

        /**
         * Read from PrefStore on each call, so a changed setting applies at once.
         */
        public long value() {
            return PrefStore.getInt(key);
        }
    }

    /**
     * A file below the root opened for its descriptor fd (IpWebcam.upload, StorageUtils.readFileInto);
     * isOpen is false when it could not be opened.
     */
    public static final class StorageFileHandle {
        public final ParcelFileDescriptor file;
        public final int fd;

        StorageFileHandle(ParcelFileDescriptor file) {
            this.file = file;
            // -1 when nothing is open.
            this.fd = file != null ? file.getFd() : -1;
        }

        public boolean isOpen() {
            return file != null;
        }

        public void close() {
            // A failing close is ignored.
            if (file != null) try {
                file.close();
            } catch (IOException e) {
            }
        }
    }

    public final File root;
    public final Setting reserveMb = new Setting(PrefStore.IntKey.VideoFreeSpace);
    public boolean useFobStrategy;
    public long fobBudget;
    public long lastFreeSpace = -1;

    public StorageEndpoint(File root) {
        super(EndpointKind.Storage.ordinal());
        this.root = root;
        // The result is ignored; root may still be missing if it can't be created.
        root.mkdirs();
    }

    /**
     * The folder picked as VideoTargetSaf while its grant holds (a tree "primary:path" of the
     * external storage), else the folder set in VideoTargetDir, else the app's external files folder.
     */
    public static File defaultRoot(Context context) {
        String tree = PrefStore.getString(PrefStore.StringKey.VideoTargetSaf);
        if (!tree.isEmpty() && StorageUtils.hasSafPermission()) {
            String id = DocumentsContract.getTreeDocumentId(Uri.parse(tree));
            // Drops the volume part of the tree id, e.g. "primary:DCIM/cam" gives
            // externalRoot/DCIM/cam. An id without ':' is used whole, because indexOf gives -1 + 1
            // = 0.
            return new File(StorageUtils.externalRoot, id.substring(id.indexOf(':') + 1));
        }
        String dir = PrefStore.getString(PrefStore.StringKey.VideoTargetDir);
        if (dir != null && !dir.isEmpty()) return new File(dir);
        File ext = context.getExternalFilesDir(null);
        // getExternalFilesDir is null when shared storage is unavailable; internal storage is used
        // then.
        return ext != null ? ext : context.getFilesDir();
    }

    public long getFreeSpace() {
        // In bytes.
        return root.getUsableSpace();
    }

    /** Every file below the root: path, name, mtime (seconds) and size, as strings. */
    public JSONArray listFiles() {
        JSONArray out = new JSONArray();
        collect(root, "", out);
        return out;
    }

    private void collect(File dir, String path, JSONArray out) {
        File[] files = dir.listFiles();
        // listFiles is null for an unreadable folder, which is then skipped.
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) {
                // Subfolder paths start with "/", e.g. "/a/b"; root files have "". Hidden folders
                // such as .thumbs are listed too.
                collect(f, path + "/" + f.getName(), out);
                continue;
            }
            try {
                // Sizes and seconds are given as strings, not numbers.
                out.put(new JSONObject().put("path", path).put("name", f.getName())
                        .put("mtime", Long.toString(f.lastModified() / 1000L))
                        .put("size", Long.toString(f.length())));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** target is relative to the root, e.g. "/2024-05-01/rec.mp4". */
    public void delete(String target) throws FileNotFoundException {
        File f = new File(root, target);
        // A folder throws like a missing file, so only files are removed.
        if (!f.isFile()) throw new FileNotFoundException(target);
        f.delete();
    }

    /** target is relative to the root; mode as ParcelFileDescriptor.parseMode takes it ("r", "rw"...). */
    public StorageFileHandle openFile(String target, String mode) {
        try {
            return new StorageFileHandle(ParcelFileDescriptor.open(new File(root, target), ParcelFileDescriptor.parseMode(mode)));
        } catch (FileNotFoundException e) {
            // A failed open gives a handle with isOpen false instead of throwing.
            return new StorageFileHandle(null);
        }
    }

    public String thumbKey(String target) {
        // Gives one key with a leading slash, so "a.mp4" and "/a.mp4" share one row and one file.
        return target.startsWith("/") ? target : "/" + target;
    }

    /** The thumbnail's file under .thumbs. */
    File thumbFile(String target) {
        // E.g. "/d/rec.mp4" is stored as root/.thumbs/d/rec.mp4.jpg.
        return new File(new File(root, ".thumbs"), thumbKey(target) + ".jpg");
    }

    public void removeThumbnail(String target) {
        // The file is removed even when the database can't be opened.
        thumbFile(target).delete();
        SQLiteDatabase db = openThumbDb(true);
        if (db == null) return;
        try {
            db.execSQL("DELETE FROM thumbs WHERE path = ?;", new Object[] { thumbKey(target) });
        } finally {
            db.close();
        }
    }

    /** The recordings folder as a Uri (a file Uri: this endpoint keeps its files below root). */
    public Uri getFolderUri(ContentResolver resolver) {
        // The resolver is not used.
        return Uri.fromFile(root);
    }

    /**
     * The file or folder at a file uri, when it can be used in mode ("r" read, "w" or "rw" write);
     * else null. A file entry carries all its columns (name, kind), whatever is asked.
     */
    public DocumentEntry openDocument(Context context, Uri uri, String[] columns, String mode) {
        if (!"file".equals(uri.getScheme()) || uri.getPath() == null) return null;
        File f = new File(uri.getPath());
        // Any mode containing "w" also needs write access.
        if (!f.exists() || !f.canRead() || (mode.contains("w") && !f.canWrite())) return null;
        return new DocumentEntry(f);
    }

    /**
     * Stores the JPEG thumbnail of target (relative to the root) under .thumbs and marks it seen today
     * in the thumbs table, through db or, when db is null, a database opened and closed here.
     */
    public void writeThumbnail(SQLiteDatabase db, String target, byte[] jpeg) {
        File file = thumbFile(target);
        // The key may contain subfolders, which must exist before writing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg);
        } catch (IOException e) {
            android.util.Log.e("StorageIf", "thumbnail " + target, e);
            // On a failed write no row is added.
            return;
        }
        // A database passed in belongs to the caller and is not closed here.
        SQLiteDatabase database = db != null ? db : openThumbDb(true);
        if (database == null) return;
        try {
            // Replacing by path clears first_missing, so a thumbnail written again counts as
            // present.
            database.execSQL("INSERT OR REPLACE INTO thumbs (path, last_seen, first_missing) "
                    + "VALUES (?, DATE('now', 'start of day'), NULL);", new Object[] { thumbKey(target) });
        } finally {
            if (db == null) database.close();
        }
    }

    /** Null when the database can't be opened. */
    public SQLiteDatabase openThumbDb(boolean writable) {
        File dir = new File(root, ".thumbs");
        // The folder must exist for CREATE_IF_NECESSARY to create the file.
        dir.mkdirs();
        try {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(dir, "thumbs.db").getPath(), null,
                    writable ? SQLiteDatabase.CREATE_IF_NECESSARY : SQLiteDatabase.OPEN_READONLY);
            // Only writable opens create the table. A read-only open of a missing file throws and
            // yields null.
            if (writable) db.execSQL("CREATE TABLE IF NOT EXISTS thumbs (path TEXT PRIMARY KEY, "
                    + "last_seen TEXT, first_missing TEXT);");
            return db;
        } catch (RuntimeException e) {
            android.util.Log.e("StorageIf", "thumbs db", e);
            return null;
        }
    }
}
