package it.drasalor.androidapp.apprtc.util;

import it.drasalor.androidapp.controller.service.BackendService;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Adds a security token to requests to the app's backend.
 */
public class SecurityUtil {

	private static final String TOKEN_PARAMETER = "securityToken";

	/**
	 * URLs under BackendService.getRootURL() get "securityToken=<hex SHA-1 of the URL>" appended,
	 * with "&" when the URL already has a query and "?" otherwise. Any other URL is returned
	 * unchanged, which callers treat as unsecured.
	 */
	public static String getURLwithSecurityToken(String url) {
		if (!url.startsWith(BackendService.getRootURL())) {
			return url;
		}
		String separator = url.indexOf('?') >= 0 ? "&" : "?";
		return url + separator + TOKEN_PARAMETER + "=" + sha1Hex(url);
	}

	private static String sha1Hex(String text) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder(hash.length * 2);
			for (byte b : hash) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// SHA-1 and UTF-8 are always present on the platform.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
