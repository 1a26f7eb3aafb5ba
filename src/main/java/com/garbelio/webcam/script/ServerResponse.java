/*
 * Writes an HTTP response to the native request. The header block goes out at most once, either
 * from an explicit writeHead or automatically as 200 OK on the first body write. close() sends 204
 * No Content if nothing was written.
 */
package com.garbelio.webcam.script;

import com.garbelio.webcam.Interop;

import java.util.Map;

public class ServerResponse extends ServerRequest {
	public boolean wroteHeader = false;
	private boolean didWriteResponse;
	private String contentType = "application/octet-stream";
	
	/**
	 * Returns false once the pointer is cleared by close(). didWriteResponse is set even if the
	 * native write then fails.
	 */
	private boolean writeResponseRaw(final byte[] buff) {
		if (requestPtr == 0) return false;
		didWriteResponse = true;
		return Interop.webWriteHttpResponse(requestPtr, buff, buff.length) == 1;
	}

	@Override
	public void close() {
		if (wroteHeader == false) {
			writeHead(204, "No Content");
		}
		super.close();
	}

	public boolean writeHead(int status, String desc) {
		return writeHead(status, desc, null);
	}

	public boolean writeResponse(final String str) {
		byte[] buff = str.getBytes();
		return writeResponse(buff);
	}

	public boolean writeHead(int status, String desc,
			Map<String, String> moreHdrs) {
		// Any later call is a no-op returning true, so status, headers and content type must be
		// set before the first write.
		if (wroteHeader == true) return true;
		StringBuilder headers = new StringBuilder();
		// For example, writeHead(404, "Not Found") sends the status line, "Connection: close", the
		// Server line, the current Content-Type and a blank line.
		headers.append("HTTP/1.1 " + Integer.toString(status) + " " + desc + "\r\n");
		headers.append("Connection: close\r\n");
		headers.append("Server: IP Webcam Server 0.2\r\n");
		if (moreHdrs != null)
			for (Map.Entry<String, String> entry : moreHdrs.entrySet())
				headers.append(entry.getKey() + ": " + entry.getValue() +
						"\r\n");
		// containsKey is case-sensitive, so a "content-type" key adds a second Content-Type
		// header.
		if (moreHdrs == null || !moreHdrs.containsKey("Content-Type"))
			headers.append("Content-Type: " + contentType  +"\r\n");
		headers.append("\r\n");
		// Set before the write, so a failed write is never retried.
		wroteHeader = true;
		return writeResponseRaw(headers.toString());
	}

	public boolean writeResponse(byte[] buff) {
		if (wroteHeader == false) {
			writeHead(200, "OK");
		}
		return writeResponseRaw(buff);
	}

	public boolean writeResponseRaw(String str) {
		byte[] buff = str.getBytes();
		return writeResponseRaw(buff);
	}

	public boolean hasResponse() {
		return didWriteResponse;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public ServerResponse(long reqPtr) {
		super(reqPtr);
	}
}
