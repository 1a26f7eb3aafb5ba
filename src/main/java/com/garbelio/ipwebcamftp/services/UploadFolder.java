package com.garbelio.ipwebcamftp.services;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import common.PathUtils;
import fileworks.ZipEntryIterator;
import fileworks.ZipEntryStream;
import fileworks.ZipFolder;
import options.Column;
import options.OptionTable;
import settings.TokenCodec;
import util.TokenEncoder;

/**
 * A write-only folder of an upload service: a file (open with a path) goes to {@link #openFile};
 * a named text value (open with an empty path, then setName) to {@link #value}. An upload that
 * fails, also on close, makes the next {@link #disconnect} answer false.
 */
public abstract class UploadFolder extends ZipFolder.Stub {
    /**
     * Set by any failed open, write or close. disconnect reports it and clears it.
     */
    public boolean failed;

    /** The one row of settings a token holds, or null when it is no token of this type. */
    public static OptionTable decode(String token, OptionTable schema, Column<String> type, String name) {
        // A null token never matches.
        if (token == null) return null;
        OptionTable params = OptionTable.create(null, null, TokenCodec.columns(schema));
        TokenCodec.decode(TokenEncoder.decode(token), params, schema);
        // Only exactly one row whose type column equals name is accepted. Anything else, including
        // a token meant for another service, gives null.
        return params.size() == 1 && name.equals(params.get(0, type)) ? params : null;
    }

    public abstract OutputStream openFile(String path) throws IOException;

    public void value(String name, String text) {
    }

    @Override
    public ZipEntryStream open(final String[] path, int mode) {
        // Without bit 2 of mode (write) the open is refused, because this folder cannot be read.
        if ((mode & 2) == 0) return null;
        final OutputStream out;
        try {
            // An empty path collects a named value in memory. Any other path opens a real file at
            // the joined path.
            out = path.length == 0 ? new ByteArrayOutputStream() : openFile(PathUtils.join(path, path.length));
        } catch (IOException e) {
            // Recorded so the next disconnect answers false.
            failed = true;
            return null;
        }
        return new ZipEntryStream.Stub() {
            String name;
            long count;

            @Override
            public void close() {
                try {
                    out.close();
                    // The value is delivered only on close, and only if setName was called. The
                    // buffer is read as UTF-8.
                    if (path.length == 0 && name != null) value(name, ((ByteArrayOutputStream) out).toString(StandardCharsets.UTF_8.name()));
                } catch (IOException e) {
                    failed = true;
                }
            }

            @Override
            public boolean setName(String name) {
                this.name = name;
                return true;
            }

            @Override
            public int getStatus() {
                // There is no status, and read always reports end of stream.
                return -1;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) {
                return -1;
            }

            @Override
            public int write(byte[] buffer, int offset, int length) {
                try {
                    out.write(buffer, offset, length);
                    // Counts only bytes the stream accepted; getBytesTransferred reports this
                    // count.
                    count += length;
                    return length;
                } catch (IOException e) {
                    failed = true;
                    return -1;
                }
            }

            @Override
            public long getBytesTransferred() {
                return count;
            }
        };
    }

    /** Ends what was written since the last call; true unless an upload failed. */
    public boolean finish() throws IOException {
        return true;
    }

    @Override
    public boolean disconnect() {
        boolean ok;
        try {
            // finish() runs first, so the connection is ended even when an upload has already
            // failed.
            ok = finish() && !failed;
        } catch (IOException e) {
            ok = false;
        }
        // Cleared in every case, so a failure is reported to one disconnect only.
        failed = false;
        return ok;
    }

    @Override
    public boolean makeFolder(String[] path) {
        // Folders are never made here; a file's path is handled by openFile alone.
        return false;
    }

    @Override
    public ZipEntryIterator list(String[] path) {
        return null;
    }

    @Override
    public String[] getTraits() {
        return new String[] {"com.garbelio.fileworks.TRAIT_WRITE"};
    }
}
