/*
 * Adds to a recorded file the recording's start and stop times, a native handle and a
 * circular-recording flag.
 */
package com.garbelio.webcam.script;

import java.util.Date;

public class VideoRecord extends RecordedFile {
	private final static String TAG = "VideoRecord";
	public long recordingStartedAt;
	private long recordingStoppedAt;
	private final long handle;
	private boolean circularRecording;
	
	public VideoRecord(long at, String filename,
			boolean isCircular, long handle) {
		super(filename);
		// A stop time of 0 means not stopped yet, and getVideoStoppedAt then returns null. Times
		// are epoch milliseconds turned into Date.
		recordingStoppedAt = 0;
		circularRecording = isCircular;
		recordingStartedAt = at;
		this.handle = handle;
	}
	
	public Date getVideoStoppedAt() {
		if (recordingStoppedAt == 0)
			return null;
		return new Date(recordingStoppedAt);
	}
	
	public long getHandle() {
		return handle;
	}
	
	public Date getVideoStartedAt() {
		return new Date(recordingStartedAt);
	}
	
	public boolean isCircular() {
		return circularRecording;
	}

	public void setRecordingStoppedAt(long at) {
		recordingStoppedAt = at;
	}
}
