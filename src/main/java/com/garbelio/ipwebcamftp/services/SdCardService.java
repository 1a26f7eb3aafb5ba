package com.garbelio.ipwebcamftp.services;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.provider.DocumentsContract;

import com.garbelio.ipwebcamftp.activities.SdCardFileworksAuth;

import java.io.IOException;
import java.io.OutputStream;

import fileworks.ZipArchive;
import fileworks.ZipFolder;
import options.OptionTable;

/** Bound service that writes files into the document tree (a folder) picked on its setup screen. */
public class SdCardService extends Service {

    /** Whether the app can write into the tree; it keeps the permission across restarts. */
    public static boolean hasAccess(ContentResolver resolver, Uri tree) {
        // A null tree, as from an empty pick, never has access.
        if (tree == null) return false;
        try {
            // Throws SecurityException when no grant for this tree is held. On success the grant
            // is kept across restarts.
            resolver.takePersistableUriPermission(tree,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            return true;
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * An inner class because it needs the service's content resolver.
     */
    final class TreeFolder extends UploadFolder {
        final Uri tree;

        TreeFolder(Uri tree) {
            this.tree = tree;
        }

        /** A new document in the tree, named by the path's last name. */
        @Override
        public OutputStream openFile(String path) throws IOException {
            ContentResolver resolver = getContentResolver();
            // Every file is created in the tree's top folder under its last name only. For
            // example, "2024/a/clip.mp4" becomes "clip.mp4", and the folders in the path are not
            // made.
            Uri doc = DocumentsContract.createDocument(resolver,
                    DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree)),
                    "application/octet-stream", path.substring(path.lastIndexOf('/') + 1));
            // createDocument answers null when the document cannot be made.
            if (doc == null) throw new IOException("Cannot create " + path);
            return resolver.openOutputStream(doc);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ZipArchive.Stub() {
            @Override
            public ZipFolder connect(String token) {
                OptionTable params = UploadFolder.decode(token, SdCardFileworksAuth.stateSchema, SdCardFileworksAuth.typeKey, "doc");
                // The tree URI is stored in the token as text under uriKey.
                return params == null ? null : new TreeFolder(Uri.parse(params.get(0, SdCardFileworksAuth.uriKey)));
            }
        };
    }
}
