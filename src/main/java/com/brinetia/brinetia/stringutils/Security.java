/*
 * Signs outgoing request parameters and checks usernames and passwords. Both signers add an "hts"
 * timestamp and join the key-sorted parameters as key=value& pairs. They append a secret, turn
 * every non-ASCII character into '0', and store the digest back into the same params.
 */
package com.brinetia.brinetia.stringutils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brinetia.common.stringutils.SecurityUtils;
import com.brinetia.brinetia.R;
import com.brinetia.brinetia.io.BrinetiaParams;
import com.brinetia.brinetia.user.User;
import com.brinetia.brinetia.user.UserManager;

import java.util.TreeMap;

public class Security {
	private static final String ORDINARY_REGULAR_SECRET = "ORDINARY_REGULAR_SECRET_PLACEHOLDER";
	private static final String SUPER_SECRET = "SUPER_SECRET_PLACEHOLDER";

	@NonNull
	public static String getObfuscatedPackage() {
		return "qca/awghdzom.awghdzom";
	}

	@NonNull
	public static String getObfuscatedSignatureHash() {
		return "kduHMwnqc5kMmjqUIYzgccf39Fu=\n";
	}

	/**
	 * Skips hid, uid and did. For params a=1 and b=2, it hashes "a=1&b=2&hts=<time>&" plus the
	 * secret with SHA-1 and stores the result as "hid".
	 */
	public static void hashRequest(@NonNull BrinetiaParams httpParams) {
		// Put before sorting, so the timestamp is part of the signed text.
		httpParams.put("hts", System.currentTimeMillis());
		StringBuilder valueBuilder = new StringBuilder();

		TreeMap<String, String> sortedValues = httpParams.getSortedParams();

		for (String key : sortedValues.keySet()) {
			if (key.equals("hid") || key.equals("uid") || key.equals("did")) {
				continue;
			}

			valueBuilder.append(key);
			valueBuilder.append("=");
			valueBuilder.append(sortedValues.get(key));
			valueBuilder.append("&");
		}

		valueBuilder.append(SUPER_SECRET);

		// Replace every non-ASCII character with '0' (ascii 48)
		String values = valueBuilder.toString();
		// A single-char replacement keeps the length, so indexes into values and valueBuilder stay
		// aligned; "é" becomes "0".
		for (int i = 0; i < values.length(); i++) {
			String thisChar = "" + values.charAt(i);
			// If the string is ascii, all is fine
			if (StringHelper.isAscii(thisChar)) {
				continue;
			}
			// Replace the non-ascii char with '0'
			valueBuilder.replace(i, i+1, "0");
		}

		httpParams.add("hid", SecurityUtils.encryptSha1(valueBuilder.toString()));
	}

	/**
	 * Starts with token& and also signs method, route and uid. A missing uid is filled from the
	 * local user when one exists. The SHA-256 digest goes under "hash".
	 */
	public static void hashRequestWithToken(@NonNull String method, @NonNull String route, @NonNull BrinetiaParams httpParams, @NonNull String token) {
		httpParams.put("hts", System.currentTimeMillis());
		StringBuilder valueBuilder = new StringBuilder();

		valueBuilder.append(token);
		valueBuilder.append("&");

		TreeMap<String, String> sortedValues = httpParams.getSortedParams();

		sortedValues.put("method", method);
		sortedValues.put("route", route);

		if (!httpParams.has("uid")) {
			User user = UserManager.INSTANCE.localUser();
			if (user != null) {
				sortedValues.put("uid", user.uid);
			}
		}

		for (String key : sortedValues.keySet()) {
			valueBuilder.append(key);
			valueBuilder.append("=");
			valueBuilder.append(sortedValues.get(key));
			valueBuilder.append("&");
		}

		valueBuilder.append(ORDINARY_REGULAR_SECRET);

		// Replace every non-ASCII character with '0' (ascii 48)
		String values = valueBuilder.toString();
		for (int i = 0; i < values.length(); i++) {
			String thisChar = "" + values.charAt(i);
			// If the string is ascii, all is fine
			if (StringHelper.isAscii(thisChar)) {
				continue;
			}
			// Replace the non-ascii char with '0'
			valueBuilder.replace(i, i+1, "0");
		}

		httpParams.put("hash", SecurityUtils.encryptSha256(valueBuilder.toString()));
	}

	/**
	 * Appends the same secret as hashRequest and returns the SHA-1 digest.
	 */
	@NonNull
	public static String hashString(@NonNull String argument) {
		return SecurityUtils.encryptSha1(argument + SUPER_SECRET);
	}

	/**
	 * Returns null when valid (5 to 50 characters), otherwise a localized error. For example,
	 * "abcd" has length 4 and gets password_too_short.
	 */
	@Nullable
	public static String validPassword(@NonNull Context context, @Nullable String password) {
		int errorMessage;
		if (password == null) {
			errorMessage = R.string.error_invalid_password;
		} else if (password.length() <= 4) {
			errorMessage = R.string.password_too_short;
		} else if (password.length() <= 50) {
			return null;
		} else {
			errorMessage = R.string.password_too_long;
		}
		return context.getString(errorMessage);
	}

	@Nullable
	public static String validUsername(@NonNull Context context, @Nullable String username) {
		int errorMessage;
		// The pattern matches any character outside letters, digits and underscore. An empty
		// string passes it and is then reported as too short; valid names are 5 to 20 characters.
		if (username == null || username.matches("(.*)[^0-9a-zA-Z_](.*)")) {
			errorMessage = R.string.error_invalid_username;
		} else if (username.length() < 5) {
			errorMessage = R.string.username_too_short;
		} else if (username.length() <= 20) {
			return null;
		} else {
			errorMessage = R.string.username_too_long;
		}
		return context.getString(errorMessage);
	}
}
