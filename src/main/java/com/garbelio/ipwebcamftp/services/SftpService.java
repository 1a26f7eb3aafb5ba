/*
 * Serves SFTP access through a bound-service interface: onBind returns an SftpConnectionFactory,
 * which builds one SftpSession per token. A session holds a JSch session and one SFTP channel that
 * has changed into the configured base directory, and each path it receives passes through
 * PathResolver. list fills an SftpEntryIterator with a complete directory listing, and its items
 * can open or remove themselves. Both open and the items' open hand out SftpFileStream objects
 * over the shared channel. A failed output close sets the session's failed flag, which the next
 * disconnect reports and clears, and open reconnects from the stored options after a disconnect.
 */
package com.garbelio.ipwebcamftp.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Base64;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.Stack;

import common.PathUtils;
import options.OptionTable;

import fileworks.ZipEntryIterator;
import fileworks.ZipEntryStream;
import fileworks.ZipFolder;
import fileworks.ZipItem;

import settings.Options;

import support.SshKeys;

/**
 * Bound service that hands out SFTP connections described by option tokens.
 */
public class SftpService extends Service {

    public static final class PathResolver {
        /**
         * Joins the first count components, or returns null for a null array or for any component
         * that is null, empty, "." or "..", or that contains "/", so each component names exactly
         * one directory level. An empty array maps to ".", the channel's current directory. Every
         * caller passes path.length as count.
         */
        public final String resolvePath(String[] path, int count) {
            if (path == null) return null;
            if (path.length == 0) {
                return ".";
            }
            for (int i = 0; i < count; i++) {
                String component = path[i];
                if (".".equals(component)) {
                    return null;
                }
                if ("..".equals(component)) {
                    return null;
                }
                // The null test has to come before contains, which would throw on null; the equals
                // tests above are null-safe because the literal is the receiver.
                if (component == null) {
                    return null;
                }
                if (component.contains("/")) {
                    return null;
                }
                if ("".equals(component)) {
                    return null;
                }
            }
            return PathUtils.join(path, count);
        }
    }

    public static final class SftpSession extends ZipFolder.Stub {

        public PathResolver pathResolver;
        public JSch jsch;
        /**
         * open() replaces jsch, session and channel after a disconnect; every stream, iterator and
         * item created from this session uses whichever channel is current.
         */
        public Session session;
        public ChannelSftp channel;
        public OptionTable params;
        /** Set when a file could not be closed; the next disconnect answers false. */
        public boolean failed;

        /**
         * Loads the stored key pair, Base64 without line wrapping, as an identity named by the
         * user option, then connects to the host and port from row 0 and opens an SFTP channel. If
         * the channel or the base-directory change fails, the already connected session is
         * disconnected before the exception is rethrown, so a failed construction leaves no
         * session connected.
         */
        public SftpSession(final OptionTable params) throws JSchException, SftpException {
            this.params = params;
            pathResolver = new PathResolver();
            jsch = null;
            session = null;
            channel = null;
            jsch = new JSch();
            // Clearing the identities first means the stored key is the only one this JSch
            // instance offers.
            jsch.removeAllIdentity();
            jsch.addIdentity(
                params.get(0, Options.USER), 
                Base64.decode(SshKeys.privateKey.get(), Base64.NO_WRAP), 
                Base64.decode(SshKeys.publicKey.get(), Base64.NO_WRAP), null);
            session = jsch.getSession(
                params.get(0, Options.USER),
                params.get(0, Options.HOST),
                params.get(0, Options.PORT));
            final Properties config = new Properties();
            config.put("StrictHostKeyChecking", "no");
            session.setConfig(config);
            // The key added above is tried first, then password authentication.
            session.setConfig("PreferredAuthentications", "publickey,password");
            session.connect();
            try {
                channel = (ChannelSftp)session.openChannel("sftp");
                // A connect timeout of 0 makes the channel wait without a time limit.
                channel.connect(0);
                final String base = params.get(0, Options.BASE_DIR);
                // An empty base directory leaves the channel in the server's login directory.
                if (!"".equals(base)) {
                    channel.cd(base);
                }
            } catch (JSchException | SftpException e) {
                session.disconnect();
                throw e;
            }
        }

        public final class SftpFileStream extends ZipEntryStream.Stub {

            public long bytesTransferred = 0;
            public InputStream input;
            public OutputStream output;

            /**
             * The first matching case wins: bit 8 appends; otherwise bit 2 overwrites, but throws
             * if the file exists and bit 4 is absent; otherwise bit 1 opens for download. For
             * example, mode 6 on an existing file replaces it, mode 2 on an existing file throws,
             * and mode 9 appends and ignores the read bit. A mode with none of bits 1, 2 or 8,
             * such as 4 alone, opens nothing and throws.
             */
            public SftpFileStream(final String[] path, int mode, boolean exists) throws Exception {
                final String fileName = pathResolver.resolvePath(path, path.length);
                if (fileName == null) {
                    throw new Exception("Path is not valid!");
                }
                // mode bits: 1 read, 2 write, 4 rewrite, 8 append
                final boolean overwrite = (mode & 4) != 0;
                final boolean truncate = (mode & 2) != 0;
                final boolean append = (mode & 8) != 0;
                if (append) {
                    output = channel.put(fileName, ChannelSftp.APPEND);
                } else if (truncate) {
                    if (!overwrite && exists) {
                        throw new Exception("File already exists and no REWRITE requested");
                    }
                    output = channel.put(fileName, ChannelSftp.OVERWRITE);
                } else if ((mode & 1) != 0) {
                    input = channel.get(fileName);
                }
                if ((input == null) && (output == null)) {
                    throw new Exception("No file opened");
                }
            }

            @Override
            public final void close() {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        failed = true;
                    }
                }
            }

            @Override
            public final boolean setName(final String name) {
                return false;
            }

            @Override
            public final int getStatus() {
                return -1;
            }

            @Override
            public final int read(byte[] buffer, int offset, int length) {
                if (input == null) {
                    return -1;
                }
                try {
                    int count = input.read(buffer, offset, length);
                    if (count >= 0) {
                        bytesTransferred += count;
                    }
                    return count;
                } catch (IOException e) {
                    return -1;
                }
            }

            @Override
            public final int write(byte[] buffer, int offset, int length) {
                if (output == null) {
                    return -1;
                }
                try {
                    output.write(buffer, offset, length);
                    bytesTransferred += length;
                    return length;
                } catch (IOException e) {
                    return -1;
                }
            }

            @Override
            public final long getBytesTransferred() {
                return bytesTransferred;
            }

        }

        /**
         * list() passes selector to channel.ls, which pushes every entry onto stack before the
         * iterator is returned. next() then pops the entries, so they come out in reverse listing
         * order, and the listing is a snapshot taken at list time.
         */
        public final class SftpEntryIterator extends ZipEntryIterator.Stub {

            public Stack<ChannelSftp.LsEntry> stack = new Stack<ChannelSftp.LsEntry>();
            public ChannelSftp.LsEntrySelector selector = new ChannelSftp.LsEntrySelector() {
                public final int select(ChannelSftp.LsEntry entry) {
                    stack.add(entry);
                    // continue listing
                    return 0;
                }
            };

            /**
             * The listed directory's components, which are prefixed to each entry name to build
             * item paths.
             */
            public final String[] pathParts;

            public SftpEntryIterator(final String[] path) {
                this.pathParts = path;
            }

            @Override
            public final ZipItem next() {
                while (!stack.empty()) {
                    final ChannelSftp.LsEntry entry = stack.pop();
                    final String name = entry.getFilename();
                    final SftpATTRS attrs = entry.getAttrs();
                    if ("..".equals(name)) continue;
                    if (".".equals(name)) continue;
                    if (attrs.isFifo()) {
                        // we don't support pipes
                        continue;
                    }
                    if (attrs.isSock()) {
                        // we don't support sockets
                        continue;
                    }
                    if (attrs.isChr()) {
                        // we don't support character devices
                        continue;
                    }
                    return new ZipItem.Stub() {

                        // SFTP modification times are in seconds. Multiplying by 1000L widens to
                        // long first and gives milliseconds; for example, 1000 s becomes 1,000,000
                        // ms.
                        final long time = entry.getAttrs().getMTime() * 1000L;
                        final boolean isFolder = entry.getAttrs().isDir();
                        final String[] path = Arrays.copyOf(pathParts, pathParts.length+1);

                        {
                            // This block runs after the field initializers above, so path already
                            // has its extra last slot. For example, {"cam"} and "a.jpg" give
                            // {"cam", "a.jpg"}.
                            path[pathParts.length] = entry.getFilename();
                        }

                        @Override
                        public final void release() {
                        }

                        @Override
                        public final String[] getPath() {
                            return path;
                        }

                        @Override
                        public final boolean isFolder() {
                            return isFolder;
                        }

                        @Override
                        public final long lastModified() {
                            return time;
                        }

                        @Override
                        public final ZipEntryStream open(int what) {
                            try {
                                return new SftpFileStream(path, what, true);
                            } catch (Exception e) {
                                return null;
                            }
                        }

                        @Override
                        public final void refresh() {
                        }

                        @Override
                        public final boolean remove() {
                            String name = pathResolver.resolvePath(getPath(), getPath().length);
                            if (name == null) {
                                return false;
                            }
                            try {
                                if (entry.getAttrs().isDir()) {
                                    channel.rmdir(name);
                                } else {
                                    channel.rm(name);
                                }
                                return true;
                            } catch (SftpException e) {
                                return false;
                            }
                        }
                    };
                }
                return null;
            }


            @Override
            public final void close() {
            }
        }

        @Override
        public final boolean makeFolder(final String[] path) {
            try {
                final String name = pathResolver.resolvePath(path, path.length);
                if (name == null) {
                    return false;
                }
                channel.mkdir(name);
            } catch (SftpException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        public final ZipEntryIterator list(final String[] path) {
            String currentPath = pathResolver.resolvePath(path, path.length);
            if (currentPath == null) {
                return null;
            }
            final SftpEntryIterator iterator = new SftpEntryIterator(path);
            try {
                // stat runs first so that a path naming a file returns null instead of being
                // passed to ls.
                final SftpATTRS attrs = channel.stat(currentPath);
                if (!attrs.isDir()) return null;
                channel.ls(currentPath, iterator.selector);
            } catch (SftpException e) {
                return null;
            }
            return iterator;
        }

        @Override
        public final boolean disconnect() {
            if (channel != null) {
                channel.disconnect();
            }
            if (session != null) {
                session.disconnect();
            }
            final boolean ok = !failed;
            failed = false;
            return ok;
        }

        @Override
        public final ZipEntryStream open(final String[] path, final int mode) {
            // An empty path is refused here, even though the resolver would map it to ".".
            if (path.length == 0) {
                return null;
            }
            if (!session.isConnected()) {
                // disconnect() delivered the earlier files: connect again for this one
                try {
                    // A whole new session is built from the stored options, and its jsch, session
                    // and channel are taken over while the temporary object itself is dropped.
                    final SftpSession again = new SftpSession(params);
                    jsch = again.jsch;
                    session = again.session;
                    channel = again.channel;
                } catch (JSchException | SftpException e) {
                    return null;
                }
            }
            String fileName = pathResolver.resolvePath(path, path.length);
            if (fileName == null) {
                return null;
            }
            boolean exists;
            // lstat counts a symbolic link as existing even when its target is missing. Any stat
            // error, not only a missing file, counts as not existing.
            try {
                channel.lstat(fileName);
                exists = true;
            } catch (SftpException e) {
                exists = false;
            }
            try {
                return new SftpFileStream(path, mode, exists);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public final String[] getTraits() {
            return new String[] { 
                    "com.garbelio.fileworks.TRAIT_WRITE",
                    "com.garbelio.fileworks.TRAIT_READ",
                    "com.garbelio.fileworks.TRAIT_LIST",
                    "com.garbelio.fileworks.TRAIT_NESTING",
                    "com.garbelio.fileworks.TRAIT_APPEND",
                    "com.garbelio.fileworks.TRAIT_REMOVE" };
        }

    }

    @Override
    public final IBinder onBind(Intent intent) {
        return new SftpConnectionFactory(this);
    }

}
