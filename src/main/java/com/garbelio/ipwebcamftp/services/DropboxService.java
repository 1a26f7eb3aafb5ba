package com.garbelio.ipwebcamftp.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import fileworks.ZipArchive;
import fileworks.ZipFolder;
import options.DropboxOptions;
import options.OptionTable;

/**
 * Bound service that uploads each file, when it is closed, through Dropbox's HTTP upload call
 * (POST {url}/2/files/upload) with the stored access key.
 */
public class DropboxService extends Service {

    /**
     * Each file is held in memory until close and then sent in one request.
     */
    static final class DropboxFolder extends UploadFolder {
        final OptionTable params;

        DropboxFolder(OptionTable params) {
            this.params = params;
        }

        @Override
        public OutputStream openFile(final String path) {
            return new ByteArrayOutputStream() {
                @Override
                public void close() throws IOException {
                    // An empty BASE_DIR gives "/" + path; otherwise "cam" and "a.jpg" give
                    // "/cam/a.jpg".
                    String dir = params.get(0, DropboxOptions.BASE_DIR);
                    HttpURLConnection http = (HttpURLConnection) new URL(params.get(0, DropboxOptions.URL) + "/2/files/upload").openConnection();
                    http.setRequestMethod("POST");
                    http.setDoOutput(true);
                    http.setRequestProperty("Authorization", "Bearer " + params.get(0, DropboxOptions.accessKey));
                    http.setRequestProperty("Content-Type", "application/octet-stream");
                    try {
                        http.setRequestProperty("Dropbox-API-Arg", new JSONObject()
                                .put("path", (dir.isEmpty() ? "" : "/" + dir) + "/" + path).put("mode", "overwrite").toString());
                    } catch (JSONException e) {
                        throw new IOException(e);
                    }
                    // The body stream is closed before the response code is read, which completes
                    // the request.
                    try (OutputStream body = http.getOutputStream()) {
                        writeTo(body);
                    }
                    // getResponseCode waits for the server's reply. Any status except 200 becomes
                    // an IOException after the disconnect.
                    int code = http.getResponseCode();
                    http.disconnect();
                    if (code != 200) throw new IOException("Dropbox upload: HTTP " + code);
                }
            };
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ZipArchive.Stub() {
            @Override
            public ZipFolder connect(String token) {
                OptionTable params = UploadFolder.decode(token, DropboxOptions.schema, DropboxOptions.TYPE, "dropbox");
                // A token that does not decode gives null instead of a folder.
                return params == null ? null : new DropboxFolder(params);
            }
        };
    }
}
