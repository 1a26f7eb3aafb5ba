/*
 * Storage helpers. readFileInto copies a native file handle's contents into a byte stream.
 * hasSafPermission reports and renews the persisted document-tree grant for the configured video
 * target. collectMediaUris walks a document tree and maps relative media paths to URIs. safGranted
 * caches the grant check under lock and is recomputed when PrefStore's modification counter passes
 * the target setting's version.
 */
package com.garbelio.webcam.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.garbelio.webcam.AppContextHolder;
import com.garbelio.webcam.Interop;

import endpoints.StorageEndpoint;
import documents.DocumentEntry;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;

public final class StorageUtils {
	public static String externalRoot = Environment.getExternalStorageDirectory().getPath();
	public static PrefStore.StringSetting safTarget = new PrefStore.StringSetting(PrefStore.StringKey.VideoTargetSaf);
	public static final Object lock = new Object();
	public static Boolean safGranted;

	/**
	 * Reads 8192 bytes at a time until a read returns 0, and reports true only on that clean end.
	 * A zero descriptor returns false. A negative or oversized count stops with false, leaving any
	 * bytes already copied in dst.
	 */
	public static boolean readFileInto(StorageEndpoint.StorageFileHandle node, ByteArrayOutputStream dst) {
		long descriptor = Interop.fdOpen(node.fd, "rb".getBytes(), 2);
		boolean ok = false;
		if (descriptor != 0) {
			byte[] data = new byte[8192];
			int bytesRead;

			while (true) {
				bytesRead = Interop.readBytesFromFile(descriptor, data, 8192);
				if (bytesRead < 0 || bytesRead > data.length) {
					break;
				}

				if (bytesRead == 0) {
					ok = true;
					break;
				}

				dst.write(data, 0, bytesRead);
			}

			Interop.fdClose(descriptor);
		}

		return ok;
	}

	public static boolean hasSafPermission() {
		// Before API 29 no grant is required, so the result is true.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			return true;
		}

		synchronized (lock) {
			Context ctx = AppContextHolder.context;
			if (ctx == null) {
				return false;
			}

			// Re-read the persisted grants only when the settings changed since the last check
			if (safGranted == null || PrefStore.modificationCount > safTarget.version) {
				ContentResolver cr = ctx.getContentResolver();
				List<UriPermission> grants = cr.getPersistedUriPermissions();
				safGranted = Boolean.FALSE;

				for (UriPermission grant : grants) {
					Uri grantUri = grant.getUri();

					// Grants are matched by exact string comparison with the stored target; a
					// matching grant is taken again with read and write.
					if (grantUri.toString().equals(safTarget.get())) {
						int mode = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
						cr.takePersistableUriPermission(grantUri, mode);
						safGranted = Boolean.TRUE;
					}
				}
			}
			// Unboxes the cached result.
			return safGranted;
		}
	}

	/**
	 * Keys join names with "/": called with path "root", a file "clip.mp4" in folder "sub" maps to
	 * "root/sub/clip.mp4". Directories named .thumbs or scripts and entries with null names are
	 * skipped. The suffix match is case-sensitive, so ".MP4" files are left out.
	 */
	public static void collectMediaUris(HashMap<String, Uri> target, DocumentEntry tree, String path) {
		for (DocumentEntry child : tree.listFiles()) {
			String name = child.getName();
			if (name == null) continue;
			if (child.isDirectory()) {
				if (!name.equals(".thumbs") && !name.equals("scripts")) {
					collectMediaUris(target, child, new StringBuilder().
							append(path).
							append("/").
							append(name).toString());
				}
			} else if (child.isFile() && (name.endsWith(".mp4") ||
					name.endsWith(".jpg") || name.endsWith(".mkv"))) {
				target.put(path + "/" + name, child.getUri());
			}
		}
	}
}
