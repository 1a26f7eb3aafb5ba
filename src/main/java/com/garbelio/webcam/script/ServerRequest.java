/*
 * Takes a snapshot of a native HTTP request when it is constructed: its id, method, path, query,
 * remote address and all headers. The values are copied into Java strings, so they stay readable
 * after close().
 */
package com.garbelio.webcam.script;

import com.garbelio.webcam.Interop;

import java.util.HashMap;

public class ServerRequest {
	public long requestPtr;
	public long requestId;
	final public HashMap<String, String> headers;
	final public String requestMethod, requestPath, requestQuery, requestRemoteAddress;

	public ServerRequest(long reqPtr) {
		requestPtr = reqPtr;
		requestId = Interop.getRequestId(reqPtr);
		// Both buffers are reused for every field; each value is read up to its first NUL byte.
		byte[] buf = new byte[256], buf2 = new byte[256];
		
		Interop.requestGetMethod(reqPtr, buf, buf.length);
		requestMethod = Interop.readStringToNull(buf);

		Interop.requestGetPath(reqPtr, buf, buf.length);
		requestPath = Interop.readStringToNull(buf);

		Interop.requestGetQuery(reqPtr, buf, buf.length);
		requestQuery = Interop.readStringToNull(buf);

		Interop.requestGetRemoteAddr(reqPtr, buf, buf.length);
		requestRemoteAddress = Interop.readStringToNull(buf);

		headers = new HashMap<String, String>();
		// Fetches header i until the accessor stops returning 1. A repeated name keeps its last
		// value.
		for (int i = 0;
		     Interop.requestHeaderAccessIndex(reqPtr, i, buf, buf.length, buf2, buf2.length) == 1;
		     ++i)
			headers.put(Interop.readStringToNull(buf), Interop.readStringToNull(buf2));
	}

	public long getRequestId() {
		return requestId;
	}

	public void setRequestId(long newId) {
		requestId = newId;
		// Once closed, only the Java field changes, because the native request is no longer
		// reachable.
		if (requestPtr != 0)
			Interop.changeRequestId(requestPtr, requestId);
	}

	public void close() {
		requestPtr = 0;
	}

	public HashMap<String, String> getHeaders() {
		return (headers);
	}
}
