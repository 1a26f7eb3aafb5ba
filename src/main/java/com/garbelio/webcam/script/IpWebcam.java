/*
 * Gives scripts their API over the ScriptRunner they run in. It exposes timers, event and path
 * handlers, settings, sensor and location reads, UI actions and toasts, and flag and id counters.
 * It also covers per-script config storage, video labels, web users and zip uploads. Most calls
 * forward to the activity held by ctx or to native Interop. Calls that touch UI or script state
 * are posted to the matching Handler or thread, so scripts can call them from anywhere.
 */
package com.garbelio.webcam.script;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import androidx.navigation.AppLog;

import endpoints.StorageEndpoint;
import endpoints.WebPluginBuffer;
import endpoints.WebServerEndpoint;

import com.garbelio.webcam.Interop;
import com.garbelio.webcam.Rolling;
import com.garbelio.webcam.RollingRunnable;
import com.garbelio.webcam.CameraControl;
import com.garbelio.webcam.utils.SensorReader;
import com.garbelio.webcam.utils.SettingsIndex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.util.List;

import fileworks.ZipArchive;
import fileworks.ZipEntryStream;
import fileworks.ZipFolder;

import kinds.EndpointKind;

import options.OptionTable;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;

import scripting.ScriptRunner;

import settings.TokenCodec;

import y5.Uploader;
import y5.UploaderServiceConnection;

public class IpWebcam {
	private static final String TAG = "IPWS";
	private final int API_VER_LINK = 11;
	public final ScriptRunner ctx;
	private final File configFile;
	
	public IpWebcam(ScriptRunner context) {
		ctx = context;
		// The config path is derived from the activity and the script name, so each script loads
		// and saves its own file.
		configFile = ScriptRunner.configFileFor(ctx.activity, ctx.script.name);
	}
	
	/**
	 * Builds a recurring event on the script thread's handler; bind() schedules the first run
	 * after interval milliseconds. setTimeout below differs only in being one-shot.
	 */
	public TimedEvent setInterval(final EventHandler handler, final int interval) {
		final TimedEvent e = new TimedEvent(true, interval, ctx.activity.getScriptHandler(), handler);
		e.bind();
		return e;
	}

	public TimedEvent setTimeout(final EventHandler handler, final int timeout) {
		final TimedEvent e = new TimedEvent(false, timeout, ctx.activity.getScriptHandler(), handler);
		e.bind();
		return e;
	}

	public void log(String s) {
		Log.i(TAG, s);
	}

	public int getVersion() {
		return 891;
	}

	public void on(String event, EventHandler handler) {
		ctx.addEventHandler(event, handler);
	}

	/**
	 * Appends "{url}" to the shared plugin stream under its lock, then rebuilds the buffer from
	 * the whole stream. For example, calls with "a" then "b" leave the buffer holding "{a}{b}". An
	 * I/O error is printed, and the buffer is still rebuilt.
	 */
	public void addWebPlugin(String url) {
		synchronized (WebPluginBuffer.lock) {
			try {
				WebPluginBuffer.stream.write("{".getBytes());
				WebPluginBuffer.stream.write(url.getBytes());
				WebPluginBuffer.stream.write("}".getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}
			WebPluginBuffer.buffer = ByteBuffer.wrap(WebPluginBuffer.stream.toByteArray());
		}
	}

	public void handlePath(String path, EventHandler handler) {
		Interop.activateScriptFlag(1);
		ctx.pathHandlers.put(path, handler);
	}

	/** Binds the uploader service that the token names; done gets its archive (for upload). */
	public void create_uploader(String str, EventHandler done) {
		// Decodes the token into a table built with the uploader columns; exactly one row must
		// result, or the call logs, toasts and returns without binding.
		OptionTable token = OptionTable.create(null, null, TokenCodec.columns(Uploader.UPLOADER_TOKEN));
		TokenCodec.decode(str, token, Uploader.UPLOADER_TOKEN);
		if (token.size() != 1) {
			Log.e(TAG, "Cannot create uploader from token: " + str);
			toast("Could not create uploader");
			return;
		}
		final String name = (String) token.get(0, Uploader.UPLOADER_NAME);
		// The listener only logs completions and errors; the done handler is passed to the service
		// connection instead.
		Uploader.ConnectionListener cb = new Uploader.ConnectionListener() {
			@Override public void connected() {
			}

			@Override public void disconnected() {
			}

			@Override public void completed(String filename) {
				log("Completed onto " + name + ": " + filename);
			}

			@Override public void error(String filename, String errstr) {
				Log.e(TAG, "Error onto " + name + ": " + filename + ": " + errstr);
			}
		};
		// The service component comes from the package and class columns of the decoded row, and
		// BIND_AUTO_CREATE starts the service if it is not running.
		ctx.activity.bindService(new Intent()
				.setClassName(
						(String) token.get(0, Uploader.UPLOADER_PACKAGE),
						(String) token.get(0, Uploader.UPLOADER_CLASS)),
				new UploaderServiceConnection(ctx, cb, done), Context.BIND_AUTO_CREATE);
	}

	/**
	 * Reads the default set with options 0; the no-argument overload further down also passes null
	 * queries.
	 */
	public String readSensors(List<String> queries) {
		return readSensors(queries, 0);
	}
	
	public String readSensors(List<String> queries, long options) {
		return SensorReader.read(options, queries);
	}

	public String getLocationDataJSON() {
		WebServerEndpoint server = (WebServerEndpoint) Interop.getEndpoint(EndpointKind.Webserver);
		// Returns an empty JSON object when no web server endpoint is registered.
		if (server == null) return "{}";
		return server.getLocationData();
	}

	public void setConfigurationParameter(String key, String value) {
		// Resolves in two steps, key to id and id to parameter; a miss at either step only logs a
		// warning.
		Integer keyInt = SettingsIndex.idsByKey.get(key);
		CameraControl.Mode param = keyInt == null ? null : SettingsIndex.paramsById.get(keyInt);
		if (param != null)
			ctx.activity.server.setSetting(param, value);
		else
			Log.w(TAG, "Cannot find setting: " + key);
	}
	
	public Activity getContext() {
		return ctx.activity;
	}
	
	public void getConfigurationDesc(final EventHandler handler) {
		// When called off the script thread, re-posts itself there, so handler always runs on the
		// script thread. The description is wrapped in braces to form one JSON object.
		if (Thread.currentThread() != ctx.activity.scriptThread) {
			ctx.runOnScriptThread(new Runnable() {
				@Override public void run() {
					getConfigurationDesc(handler);
				}
			});
			return;
		}
		handler.run("{" + ctx.activity.server.describeConfiguration(1) + "}");
	}
	
	public boolean uiAction(final String action) {
		// Looks the name up in the activity's action list; the true result means the action was
		// posted to the UI thread, not that it has run.
		int idx = ctx.activity.actionList.indexOf(action,
				Rolling.actionNameKeyHolder);
		if (idx == -1) return false;
		final int actionId = (Integer) ctx.activity.actionList.get(idx,
				Rolling.actionCodeKeyHolder);
		ctx.activity.uiHandler.post(new RollingRunnable(ctx.activity, actionId));
		return true;
	}
	
	public void toast(final String s) {
		// Posted to the UI handler because a Toast must be shown from the UI thread.
		ctx.activity.uiHandler.post(new Runnable() {
			@Override public void run() {
				Toast.makeText(ctx.activity, s, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Each call hands out the next bit.
	 */
	public long newFlag() {
		// getAndAdd returns the count before incrementing; for example, with the counter at 3 this
		// returns 8 and leaves the counter at 4.
		return 1L << ctx.activity.flagCounter.getAndAdd(1);
	}

	public int newId() {
		// Increments first, so the returned id is the new counter value.
		return ctx.activity.idCounter.addAndGet(1);
	}

	public Object load_config() {
		// Returns null when the file is missing, cannot be opened or fails to read. Otherwise the
		// bytes are decoded with the platform default charset.
		if (configFile.exists() == false) return null;
		FileInputStream fp;
		try {
			fp = new FileInputStream(configFile);
		} catch (FileNotFoundException e) {
			return null;
		}
		try {
			String s = new String(AppLog.readAll(fp));
			fp.close();
			return s;
		} catch (IOException e) {
			e.printStackTrace();
			try { fp.close(); } catch (IOException e2) { }
		}
		return null;
	}

	/**
	 * Overwrites the whole file; open errors are silently dropped, and a write error is printed
	 * and the file closed.
	 */
	public void save_config(String contents) {
		FileOutputStream out;
		try {
			out = new FileOutputStream(configFile, false);
		} catch (FileNotFoundException e) {
			return;
		}
		OutputStreamWriter wrtr = new OutputStreamWriter(out);
		try {
			wrtr.write(contents);
			// Closing the writer flushes its buffered characters into out; closing out alone would
			// lose them.
			wrtr.close();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			try { out.close(); } catch (IOException e2) { }
		}
	}
	
	public void set_label(int dx, int dy, int size, long color, long bg, int angle, String text) {
		byte[] b = text.getBytes();
		// The casts keep the low 32 bits of each colour, and the text goes across as
		// default-charset bytes with an explicit length.
		Interop.setLabel(dx, dy, size, (int)color, (int)bg, angle, b, b.length);
	}
	
	public void webSecurityAdd(String realm, String user, String password) {
		// Adds nothing now; the credentials are registered each time the "webSecurityInitializing"
		// event fires.
		ctx.addEventHandler("webSecurityInitializing", new WebAddUserPasswordHandler(user, password, realm));
	}

	public String readSensors() {
		return readSensors(null, 0);
	}

	public void upload(ZipArchive archive, Object tag, NativeArray files,
			EventHandler ok, EventHandler err) throws RemoteException {
		// Returns without calling ok or err when the archive, the tag or the zip folder is
		// missing.
		if (archive == null) return;
		if (tag == null) return;
		ZipFolder zip = archive.connect(tag.toString());
		if (zip == null) return;
		boolean status = true;
		for (int i = 0; i < files.getLength(); ++i) {
			ScriptableObject obj = (NativeObject) files.get(i);
			Object file = obj.get("file");
			if (file == null) continue;
			// A RecordedFile contributes its stored path; any other value is stringified. Entries
			// whose file is null are skipped.
			String sfile = RecordedFile.class.isAssignableFrom(file.getClass()) ?
					((RecordedFile)file).getFilePath() : file.toString();
			String sstarget = obj.get("target").toString();
			NativeObject meta = (NativeObject) obj.get("metadata");
			// The target is split on "/" into path parts for the entry.
			ZipEntryStream zipOut = zip.open(sstarget.split("/"), 6);
			// A failed entry marks the whole upload failed, and the loop moves on to the next
			// file.
			if (zipOut == null) { status = false; continue; }
			
			try {
				StorageEndpoint.StorageFileHandle handle = StorageEndpoint.class.cast(Interop.getEndpoint(EndpointKind.Storage)).openFile(sfile, "rw");
				if (!handle.isOpen())
					throw new IOException("Cannot open the file for uploading");
				byte[] mode = "r+".getBytes();
				long fp = Interop.fdOpen(handle.fd, mode, mode.length);
				if (fp == 0) {
					handle.close();
					throw new IOException("Cannot fdopen the file for uploading");
				}
				// Copies through the native file in 8 KB chunks until a read returns 0 or less. A
				// short zip write fails the upload and stops this file's copy.
				byte[] buf = new byte[8192];
				while (true) {
					int read = Interop.readBytesFromFile(fp, buf, buf.length);
					if (read <= 0) break;
					if (zipOut.write(buf, 0, read) != read) { status = false; break; }
				}
				Interop.fdClose(fp);
				handle.close();
			} catch (IOException e) {
				e.printStackTrace();
				status = false;
			}
			zipOut.close();
			if (meta != null)
				for (Object k : meta.keySet()) {
					if (k == null) continue;
					Object v = meta.get(k);
					if (v == null) continue;
					ZipEntryStream s = zip.open(new String[0], 2);
					if (s == null) continue;
					s.setName(k.toString());
					byte[] b = v.toString().getBytes();
					s.write(b, 0, b.length);
					s.close();
				}
			status &= zip.disconnect();
		}
		// Runs exactly one of the callbacks, if given: ok when every step succeeded, err
		// otherwise.
		if (status == true && ok != null) ok.run(null);
		if (status == false && err != null) err.run(null);
	}
}
