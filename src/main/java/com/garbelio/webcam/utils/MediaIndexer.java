/*
 * Keeps the system media index in step with the files under root. syncMediaIndex bumps a
 * generation counter and walks the tree with collectFiles, which stamps every file still present
 * and gathers new or newer ones. It then drops map entries whose stamp is stale, asks
 * MediaScannerConnection to scan the gathered paths, and deletes rows for the dropped paths from
 * the external video table. The entries map carries modification times and stamps across calls, so
 * changes are found by comparing against the previous sync.
 */
package com.garbelio.webcam.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.garbelio.webcam.AppContextHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public final class MediaIndexer {
	public String tag;
	public File root;

	/**
	 * Keyed by absolute file path.
	 */
	public HashMap<String, FileEntry> entries = new HashMap<>();
	public ReentrantLock lock = new ReentrantLock();
	public Object monitor = new Object();
	public boolean active = false;

	/**
	 * Number of the current sync pass; it wraps before reaching Integer.MAX_VALUE.
	 */
	public int generation = 0;

	public interface ScanCallback {
		void onComplete();
	}

	/**
	 * Scans paths one at a time. Connecting starts the first scan, each completion callback starts
	 * the next, and after the last path the connection is disconnected.
	 */
	public static final class MediaScanClient implements MediaScannerConnection.MediaScannerConnectionClient {
		public MediaScannerConnection connection;

		public final String[] paths;
		public final String[] mimeTypes;
		public final ScanCallback onDone;
		public int index;

		/**
		 * With this constructor mimeTypes and onDone are null, so every scan passes a null mime
		 * type and no completion callback runs.
		 */
		public MediaScanClient(String[] paths) {
			this.paths = paths;
			this.mimeTypes = null;
			this.onDone = null;
		}

		/**
		 * index counts the paths already handed to the scanner.
		 */
		public void scanNext() {
			if (index >= paths.length) {
				connection.disconnect();
				return;
			}

			String mimeType = null;
			if (mimeTypes != null) mimeType = mimeTypes[index];
			connection.scanFile(paths[index], mimeType);
			++index;
		}

		@Override
		public void onMediaScannerConnected() {
			scanNext();
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			if (onDone != null) onDone.onComplete();
			scanNext();
		}
	}

	public final class FileEntry {
		public long lastModified;
		public int generation;

		public FileEntry(long modTime, int gen) {
			lastModified = modTime;
			generation = gen;
		}
	}

	/**
	 * Every file seen in this pass is stamped with gen; entries left with an older stamp are no
	 * longer on disk. A directory that cannot be listed is skipped, so the files known under it
	 * count as gone.
	 */
	public void collectFiles(File dir, List<String> dst, int gen) {
		File[] files = dir.listFiles();
		if (files == null) return;
		for (File file : files) {
			if (file.isDirectory()) {
				collectFiles(file, dst, gen);
				continue;
			}

			String path = file.getAbsolutePath();
			FileEntry priorInfo = entries.get(path);

			// A path is queued for scanning only when it is new or its modification time has
			// grown. Example: an entry at 1000 with the file now at 2000 is queued and updated to
			// 2000.
			if (priorInfo == null || file.lastModified() > priorInfo.lastModified) {
				dst.add(path);

				if (priorInfo == null) entries.put(path, new FileEntry(file.lastModified(), gen));
				else priorInfo.lastModified = file.lastModified();
			}

			// New entries were stamped in their constructor; existing ones are restamped here
			// whether they changed or not.
			if (priorInfo != null) priorInfo.generation = gen;
		}
	}

	public void syncMediaIndex() {
		if (!root.exists() || !root.isDirectory()) return;

		// Remove all files that no longer exist in the file tree
		// and call the media scanner on new files
		List<String> scanList = new ArrayList<>();
		// Example: a generation of Integer.MAX_VALUE - 16 becomes 0 instead of overflowing.
		generation = (generation + 1) % (Integer.MAX_VALUE - 15);
		collectFiles(root, scanList, generation);

		List<String> removeList = new ArrayList<>();
		Iterator<Map.Entry<String, FileEntry>> iter = entries.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, FileEntry> entry = iter.next();
			// An entry not restamped during this pass belongs to a file no longer found under
			// root.
			if (entry.getValue().generation != generation) {
				removeList.add(entry.getKey());
				iter.remove();
			}
		}

		Context ctx = AppContextHolder.context;

		if (scanList.size() != 0) {
			MediaScanClient scanner = new MediaScanClient(scanList.toArray(new String[0]));
			// The client needs its connection before connect, because scanning begins in
			// onMediaScannerConnected.
			scanner.connection = new MediaScannerConnection(ctx, scanner);
			scanner.connection.connect();
			Log.i("IPWebcam", "Requested indexing of " + scanList.size() + " existing files");
		}

		if (removeList.size() != 0) {
			ContentResolver cr = ctx.getContentResolver();
			// One placeholder per removed path, so three paths give "_data IN (?,?,?)", bound in
			// order to removeList.
			StringBuilder qs = new StringBuilder().append("_data IN (?");
			for (int i = 0; i < removeList.size() - 1; ++i) qs.append(",?");
			qs.append(")");
			int removedRows = cr.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, qs.toString(),
					removeList.toArray(new String[0]));
			Log.i("IPWebcam", "Requested removal of " + removedRows + " missing files");
		}
	}
}
