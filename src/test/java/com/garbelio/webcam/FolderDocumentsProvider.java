package com.garbelio.webcam;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/** A document tree for the SD card uploader's tests: the folder {@link #root}, documents by file name. */
public class FolderDocumentsProvider extends DocumentsProvider {
    /**
     * Set by the tests before use; every document lives directly in this folder, whatever its
     * parent id.
     */
    static File root;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        return new MatrixCursor(new String[0]);
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) {
        MatrixCursor c = new MatrixCursor(new String[] {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME});
        c.addRow(new Object[] {documentId, documentId});
        return c;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
        return new MatrixCursor(new String[0]);
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        // A child id is the parent id plus "/", as createDocument builds it: parent "tree" holds
        // "tree/a.mp4".
        return documentId.startsWith(parentDocumentId + "/");
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
        try {
            // An existing file is left as it is; the IOException becomes a FileNotFoundException
            // because that is all this override may throw.
            new File(root, displayName).createNewFile();
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return parentDocumentId + "/" + displayName;
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
        // Everything up to the first "/" is dropped, so "tree/a.mp4" opens root/a.mp4; an id with
        // no "/" is used whole.
        return ParcelFileDescriptor.open(new File(root, documentId.substring(documentId.indexOf('/') + 1)),
                ParcelFileDescriptor.parseMode(mode));
    }
}
