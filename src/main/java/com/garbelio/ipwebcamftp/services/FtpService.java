package com.garbelio.ipwebcamftp.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import fileworks.ZipArchive;
import fileworks.ZipFolder;
import options.FtpOptions;
import options.OptionTable;

/** Bound service that uploads files to an FTP server (Apache Commons Net), as its token says. */
public class FtpService extends Service {

    /**
     * One FTP connection per connect call. The constructor logs in right away, so a refused login
     * makes connect answer null instead of handing out a folder that cannot upload.
     */
    static final class FtpFolder extends UploadFolder {
        final OptionTable params;
        final FTPClient ftp = new FTPClient();

        FtpFolder(OptionTable params) throws IOException {
            this.params = params;
            login();
        }

        void login() throws IOException {
            ftp.connect(params.get(0, FtpOptions.HOST), params.get(0, FtpOptions.PORT));
            if (!ftp.login(params.get(0, FtpOptions.USER), params.get(0, FtpOptions.PASSWORD))) {
                // Closes the socket that connect opened before the refusal is thrown.
                ftp.disconnect();
                throw new IOException("FTP login refused: " + ftp.getReplyString());
            }
            // Both settings come after login and stay on the client for every later transfer.
            // Binary type keeps the bytes unchanged, with no line-ending conversion.
            ftp.enterLocalPassiveMode();
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            String dir = params.get(0, FtpOptions.BASE_DIR);
            // An empty base folder keeps the folder the server starts the login in.
            if (!dir.isEmpty() && !ftp.changeWorkingDirectory(dir)) throw new IOException("No folder " + dir);
        }

        @Override
        public OutputStream openFile(String path) throws IOException {
            // finish() disconnects, so the first file after a finish logs in again.
            if (!ftp.isConnected()) login();
            // Null means the server refused to open the transfer.
            OutputStream out = ftp.storeFileStream(path);
            if (out == null) throw new IOException(ftp.getReplyString());
            return new FilterOutputStream(out) {
                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    out.write(b, off, len);
                }

                @Override
                public void close() throws IOException {
                    // The data stream must be closed before completePendingCommand, which waits
                    // for the server's reply to the finished transfer. A throw here makes
                    // UploadFolder mark the upload failed.
                    super.close();
                    if (!ftp.completePendingCommand()) throw new IOException(ftp.getReplyString());
                }
            };
        }

        /** Logs out; a later file logs in again. */
        @Override
        public boolean finish() throws IOException {
            if (ftp.isConnected()) {
                ftp.logout();
                ftp.disconnect();
            }
            return true;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ZipArchive.Stub() {
            @Override
            public ZipFolder connect(String token) {
                // Null for a token that is not of type "ftp", and also when the login fails.
                OptionTable params = UploadFolder.decode(token, FtpOptions.schema, FtpOptions.TYPE, "ftp");
                try {
                    return params == null ? null : new FtpFolder(params);
                } catch (IOException e) {
                    return null;
                }
            }
        };
    }
}
