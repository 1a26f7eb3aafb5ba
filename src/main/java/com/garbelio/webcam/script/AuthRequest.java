/*
 * Holds one login attempt from the web server in one of two forms, chosen by the constructor: a
 * plain user and password, or the fields of an HTTP Digest reply. checkAgainst compares the first
 * form directly and recomputes the Digest hash for the second. hasAccess is a flag that callers
 * set and read afterwards.
 */
package com.garbelio.webcam.script;

import com.garbelio.webcam.utils.ActivityHelper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AuthRequest extends ServerRequest {
	public String user;
	public String uri, nonce, nc, cnonce, qop;
	public String password;
	public String method, response;
	public MessageDigest md5;
	private boolean hasAccess;

	/**
	 * Returns the MD5 of the string's default-charset bytes as 32 hex characters, or null if MD5
	 * is unavailable. The digest object is created once and reused, and digest() resets it after
	 * each call.
	 */
	private String strMd5(String str) {
		if (md5 == null) {
			try {
				md5 = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				return null;
			}
		}
		byte[] digest = md5.digest(str.getBytes());
		// Hex-encode the digest, two characters per byte
		char[] hex = new char[digest.length * 2];
		for (int i = 0; i < digest.length; i++) {
			int v = digest[i] & 0xff;
			hex[i * 2] = ActivityHelper.hexDigits[v >>> 4];
			hex[i * 2 + 1] = ActivityHelper.hexDigits[v & 0xf];
		}
		return new String(hex);
	}

	/**
	 * Only the user/password constructor sets password, so a Digest request always takes the hash
	 * path. The hash follows RFC 2617 with qop: A1 covers user, the fixed realm "IP Webcam" and
	 * the password, and A2 covers method and uri.
	 */
	public boolean checkAgainst(String user, String password) {
		if (this.password != null && this.user != null) {
			if (this.user.equals(user) && this.password.equals(password))
				return (true);
			return (false);
		}
		// A hex MD5 is always 32 characters, so a response of any other length cannot match.
		if (response.length() != 32)
			return (false);
		String A1 = strMd5(user + ":" + "IP Webcam" + ":" + password);
		String A2 = strMd5(method + ":" + uri);
		String resp = strMd5(A1 + ":" + nonce + ":" + nc + ":" + cnonce + ":"
				+ qop + ":" + A2);
		if (resp != null && resp.equals(response))
			return (true);
		return (false);
	}

	public boolean getHasAccess() {
		return hasAccess;
	}

	public void setHasAccess(boolean b) {
		hasAccess = b;
	}

	public AuthRequest(long reqPtr, String method, String uri, String nonce,
			String nc, String cnonce, String qop, String response, String user) {
		super(reqPtr);
		this.method = method;
		this.uri = uri;
		this.nonce = nonce;
		this.nc = nc;
		this.cnonce = cnonce;
		this.qop = qop;
		this.response = response;
		this.user = user;
	}

	public AuthRequest(long reqPtr, String user, String password) {
		super(reqPtr);
		this.user = user;
		this.password = password;
	}

	public String getUri() {
		return uri;
	}

	public String getNonce() {
		return nonce;
	}

	public String getNc() {
		return nc;
	}

	public String getCnonce() {
		return cnonce;
	}

	public String getQop() {
		return qop;
	}

	public String getMethod() {
		return method;
	}

	public String getResponse() {
		return response;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}
}
