/*
 * Wraps the path of a recorded file, giving its name and extension and a discard that deletes it
 * through the storage endpoint.
 */
package com.garbelio.webcam.script;

import endpoints.StorageEndpoint;

import com.garbelio.webcam.Interop;

import java.io.File;
import java.io.FileNotFoundException;

import kinds.EndpointKind;

public class RecordedFile {
	private final static String TAG = "RecordedFile";
	public String filename;
	
	public RecordedFile(String filename) {
		this.filename = filename;
	}
	
	public void discard() {
		StorageEndpoint storage = StorageEndpoint.class.cast(Interop.getEndpoint(EndpointKind.Storage));
		// A file that is already gone is ignored, and its thumbnail is still removed.
		try { storage.delete(filename); } catch (FileNotFoundException e) { }
		storage.removeThumbnail(filename);
	}
	
	public String getFileExt() {
		String filename = getFilename();
		// Uses the name part only, so dots in directory names are ignored. "clip.mp4" gives
		// ".mp4", while ".hidden" gives "" because pos must be above 0.
		int pos = filename.lastIndexOf('.');
		if (pos > 0)
			return (filename.substring(pos));
		return ("");
	}

	public File getFile() {
		return new File(filename);
	}

	public String getFilename() {
		File f = getFile();
		return f.getName();
	}

	public String getFilePath() {
		return filename;
	}
}
