/*
 * Runs one upload for each incoming plug-in intent. onHandleIntent copies the configured string
 * extras into a TaskerRequest, binds the service named by the "package" and "klass" extras, and
 * blocks its worker thread on the connection's latch. When the binding arrives, a TaskerUploadTask
 * connects with the token, uploads the local file to targetName, writes any non-empty message and
 * subject texts, disconnects and counts the latch down. The latch is also released if the remote
 * process goes away, after which the handler unbinds.
 */
package com.garbelio.ipwebcamftp.services;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import fileworks.ZipArchive;
import fileworks.ZipEntryStream;
import fileworks.ZipFolder;

import settings.TaskerKeys;

/**
 * Handles Tasker/Locale plug-in intents: binds the configured remote service
 * and uploads a file and e-mail text through it.
 */
public class TaskerService extends IntentService {

    public TaskerService() {
        super("TaskerService");
    }

    public final class TaskerServiceConnection implements ServiceConnection {

        /** Counted down once the upload is over, or the remote side is gone. */
        public final CountDownLatch lock = new CountDownLatch(1);

        public final TaskerRequest request;

        public TaskerServiceConnection(final TaskerRequest request) {
            this.request = request;
        }

        /**
         * On interruption this restores the interrupt flag and returns early, so the caller may
         * unbind while the upload task is still running.
         */
        public final void waitForLock() {
            try {
                lock.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder) {
            // get a proxy to the remote side
            request.remote = ZipArchive.Stub.asInterface(binder);
            // ServiceConnection callbacks arrive on the main thread, so the blocking binder calls
            // run in an AsyncTask instead of here.
            new TaskerUploadTask().execute(request);
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Without this release, the intent handler would wait forever if the remote process
            // died in the middle of an upload.
            lock.countDown();
        }

    }

    public static final int NO_FLAGS = 0;

    /**
     * Carries one intent's data between the handler thread, the connection callback and the upload
     * task. remote is filled in only once the binding is established.
     */
    public final class TaskerRequest {
        public TaskerService owner;
        public HashMap<String, String> extras;
        public ZipArchive remote;
        public TaskerServiceConnection connection;
    }

    public final class TaskerUploadTask extends AsyncTask<TaskerRequest, Void, Boolean> {

        /**
         * Opens a stream with an empty path and write mode 2, and setName supplies the entry name.
         * The result is false only when the folder gives no stream. String.getBytes() uses the
         * platform default charset, which is UTF-8 on Android.
         */
        public final boolean writeContent(
            final ZipFolder folder, 
            final String name, 
            String content) throws RemoteException {
            final ZipEntryStream stream = folder.open(new String[] {}, 2);
            if (stream == null) return false;
            stream.setName(name);
            byte[] text = content.getBytes();
            stream.write(text, 0, text.length);
            stream.close();
            return true;
        }

        @Override
        public final Boolean doInBackground(final TaskerRequest... params) {
            // Only the first request is used, and result stays false unless the whole sequence
            // runs without a RemoteException.
            final TaskerRequest request = params[0];
            Boolean result = Boolean.FALSE;
            try {
                final ZipFolder folder = request.remote.connect(request.extras.get("token"));
                // A null folder, from a rejected token, a non-SFTP type or a failed remote
                // connection, ends the task; the finally block still releases the latch.
                if (folder == null) return Boolean.FALSE;
                boolean uploaded = true;
                // An empty "file" extra means there is no file to upload, so uploaded stays true.
                if (!"".equals(request.extras.get("file"))) {
                    // targetName is split on "/" into path components; a leading or doubled slash
                    // leaves an empty component, which the SFTP resolver rejects.
                    final String[] path = request.extras.get("targetName").split("/");
                    // write, replacing an existing file
                    final int mode = 6;
                    final ZipEntryStream data = folder.open(path, mode);
                    uploaded = data != null;
                    if (data != null) {
                        try (final FileInputStream fis = new FileInputStream(request.extras.get("file"))) {
                            final byte[] buffer = new byte[8192];
                            int read;
                            // Copies in 8 KB chunks. A write that returns anything other than the
                            // chunk size, including -1, stops the copy and marks the upload
                            // failed.
                            while ( (read = fis.read(buffer)) > 0) {
                                if (data.write(buffer, 0, read) != read) {
                                    uploaded = false;
                                    break;
                                }
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            uploaded = false;
                        } catch (IOException e) {
                            e.printStackTrace();
                            uploaded = false;
                        }
                        // The remote stream is closed even after a failed copy, and a failed close
                        // shows up later through disconnect().
                        data.close();
                    }
                }
                final String emailMessage = request.extras.get("emailMessage");
                final String emailSubj = request.extras.get("emailSubj");
                if (!"".equals(emailMessage)) {
                    // &= keeps uploaded false once any step has failed, while the remaining writes
                    // are still attempted.
                    uploaded &= writeContent(folder, "message", emailMessage);
                }
                if (!"".equals(emailSubj)) {
                    uploaded &= writeContent(folder, "subject", emailSubj);
                }
                // The non-short-circuit & still calls disconnect when uploaded is already false,
                // so the connection is closed and its failure flag cleared.
                result = uploaded & folder.disconnect();
            } catch (RemoteException e) {
                e.printStackTrace();
            } finally {
                // Releasing the latch in finally frees the waiting intent handler on every exit
                // path, including a RemoteException.
                request.connection.lock.countDown();
            }
            return result;
        }

    }

    @Override
    public final void onHandleIntent(final Intent intent) {
        final Bundle bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        // Intents without the plug-in bundle are ignored.
        if (bundle == null) {
            return;
        }
        final HashMap<String, String> extrasMap = new HashMap<String, String>();
        final String[] keys = TaskerKeys.KEYS;
        // Every known key is copied, and keys missing from the bundle map to null.
        for (int i = 0; i < keys.length; i++) {
            final String key = keys[i];
            extrasMap.put(key, bundle.getString(key));
        }
        final TaskerRequest request = new TaskerRequest();
        request.connection = new TaskerServiceConnection(request);
        request.extras = extrasMap;
        request.owner = this;
        final String name = request.extras.get("package");
        final String className = request.extras.get("klass");
        final Intent connIntent = new Intent().setClassName(name, className);
        // BIND_AUTO_CREATE starts the target service if it is not running, and the binder later
        // arrives through the connection callback.
        final boolean bound = this.bindService(
            connIntent, 
            request.connection, 
            Context.BIND_AUTO_CREATE);
        if (!bound) {
            Log.e("TaskerReceiver", "Cannot bind "+name+"/"+className);
        } else {
            // the service stops once this returns: it stays bound until the upload is over
            request.connection.waitForLock();
        }
        // Unbinding once the wait ends lets the remote service go after the upload.
        this.unbindService(request.connection);
    }

}
