/*
 * Sends a form-encoded HTTPS request to the server configured in PrefStore and reads back a JSON
 * reply. addQueryParam builds the parameter string. openConnection opens the URL, sends the
 * parameters as the body for POST or appends them otherwise, and follows redirects by hand.
 * execute reads the body and fills success, statusCode, errorCode and response from the JSON.
 * Callers set path and method before execute; local failures are reported through statusCode
 * values 666 to 669 with a text errorCode.
 */
package com.garbelio.webcam.utils;

import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import streams.StreamUtils;

public final class ZentarixRequest {
	/**
	 * Empty until the first parameter is added; from then on it starts with "?".
	 */
	public String query = "";
	public String path;
	public String method = "POST";

	public String errorCode = "";
	public boolean success;
	public HttpsURLConnection connection;
	public int statusCode = 0;
	public JSONObject response;

	/**
	 * Assembles a fixed product prefix and the VM version, then the Android release (or "1.0" if
	 * empty), the model only on release builds where CODENAME is "REL", and the build ID when not
	 * empty.
	 */
	public static String buildUserAgent() {
		StringBuilder ua = new StringBuilder(64);
		ua.append("IPWebcam/");
		ua.append(8914);
		ua.append("(Apache 4.5.13)");
		ua.append(" Dalvik/");
		ua.append(System.getProperty("java.vm.version"));
		ua.append(" (Linux; U; Android ");
		String androidVersion;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			androidVersion = Build.VERSION.RELEASE_OR_CODENAME;
		} else {
			androidVersion = Build.VERSION.RELEASE;
		}

		if (androidVersion.length() <= 0) androidVersion = "1.0";
		ua.append(androidVersion);

		if ("REL".equals(Build.VERSION.CODENAME)) {
			String model = Build.MODEL;
			if (model.length() > 0) {
				ua.append("; ");
				ua.append(model);
			}
		}

		String id = Build.ID; // Build ID.
		if (id.length() > 0) {
			ua.append(" Build/");
			ua.append(id);
		}
		ua.append(")");

		return ua.toString();
	}

	/**
	 * Example: addQueryParam("a", "x y") then addQueryParam("b", "1") gives "?a=x+y&b=1". Only
	 * values are URL-encoded, not names. Returns this for chaining.
	 */
	public ZentarixRequest addQueryParam(String param, String value) {
		if ("".equals(query)) query += "?";
		else query += "&";

		try {
			query += param + "=" + URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException uee) {
			Log.wtf("IPWebcam", "Also never happens");
		}
		return this;
	}

	public HttpsURLConnection openConnection() throws IOException {
		URL url;
		boolean methodPost = "POST".equals(method);

		// For POST the parameters go in the body, so the URL carries only server and path.
		if (methodPost) url = new URL(PrefStore.getString(PrefStore.StringKey.ZentarixServer) + path);
		else url = new URL(PrefStore.getString(PrefStore.StringKey.ZentarixServer) + path + query);

		// Up to six attempts; each 3xx reply reopens at its location header, and a POST body is
		// sent again on every attempt.
		for (int i = 0; i < 6; i++) {
			try {
				connection = (HttpsURLConnection) url.openConnection();
				connection.setInstanceFollowRedirects(true);
				connection.setRequestProperty("User-Agent", ZentarixRequest.buildUserAgent());
				connection.setRequestMethod(method);

				if (methodPost) {
					String data = "";
					// Drops the leading "?", so "?a=1&b=2" is sent as "a=1&b=2".
					if (query.length() != 0) data = query.substring(1);
					byte[] bytes = data.getBytes();

					// Android's connection takes a body without it; the JDK's wants it set.
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					connection.setRequestProperty("Content-Length", String.valueOf(bytes.length));

					OutputStream os = connection.getOutputStream();
					os.write(bytes);
					os.flush();
					os.close();
				}
			} catch (MalformedURLException mfe) {
				Log.e("IPWebcam", "Bad URL", mfe);
				break;
			}


			if (connection.getResponseCode() / 100 == 3) {
				// A sixth response that is still a redirect is reported as REDIRECT_LOOP.
				if (i == 5) {
					errorCode = "REDIRECT_LOOP";
					statusCode = 669;
					return null;
				}
				String newLocation = connection.getHeaderField("location");
				// A malformed location throws MalformedURLException, an IOException, out of this
				// method; execute reports it as CONN_ERROR.
				url = new URL(newLocation);
			} else {
				break;
			}
		}

		return connection;
	}

	/**
	 * Returns the success field, which is false after any local failure.
	 */
	public boolean execute() {
		String respStr;
		try {
			HttpsURLConnection connection = this.openConnection();
			if (connection == null) return false;
			// HttpURLConnection throws IOException from getInputStream for 4xx and 5xx replies, so
			// those end as CONN_ERROR rather than being parsed.
			InputStream stream = connection.getInputStream();


			respStr = StreamUtils.readString(stream, Charset.defaultCharset());
			stream.close();
			connection.disconnect();
		} catch (IOException ioe) {
			statusCode = 667;
			errorCode = "CONN_ERROR";
			return false;
		}

		// Reset first so that a failed parse leaves success false.
		success = false;
		try {
			Object obj = new JSONTokener(respStr).nextValue();
			// A top-level array or other non-object value is reported as BAD_DATA.
			if (!JSONObject.class.isAssignableFrom(obj.getClass())) {
				statusCode = 668;
				errorCode = "BAD_DATA";
				return false;
			}

			JSONObject object = (JSONObject) obj;
			// A missing or non-boolean "success" throws JSONException, which becomes BAD_JSON.
			success = object.getBoolean("success");

			if (object.has("response")) {
				response = object.getJSONObject("response");
				// Example: {"code":403,"code_alias":"DENIED"} sets statusCode 403 and errorCode
				// "DENIED"; without the alias errorCode would be "403".
				if (response.has("code")) {
					statusCode = response.getInt("code");
					errorCode = Integer.toString(statusCode);
				}
				if (response.has("code_alias")) errorCode = response.getString("code_alias");
			}
		} catch (JSONException jse) {
			errorCode = "BAD_JSON";
			statusCode = 666;
		}

		return success;
	}
}
