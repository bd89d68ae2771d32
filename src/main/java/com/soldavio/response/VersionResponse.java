/*
 * Update check response: whether an update exists and is forced, the new version, a download url,
 * notes and a period. isNewerThan compares dotted versions part by part, padding each pair to
 * equal width with fillToLength.
 */
package com.soldavio.response;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public class VersionResponse extends BaseResponse {

	public boolean	update;
	public boolean	force;
	public String	version;
	public String	url;
	public String	updates;
	public int		period;

	/**
	 * Compares this response's version field against the caller's version.
	 */
	public boolean isNewerThan(String currentVersion) {
		return isNewerThan(version, currentVersion);
	}

	/**
	 * A null current version counts as older; otherwise a null newer version counts as not newer.
	 * Empty parts are dropped by split, a missing part counts as "0", and equal versions return
	 * false. For example, "1.10" against "1.9" compares "10" with "09" and returns true.
	 */
	public static boolean isNewerThan(String newerVersion, String currentVersion) {
		if (currentVersion == null) {
			return true;
		}
		if (newerVersion == null) {
			return false;
		}
		String value = currentVersion.trim();
		String newValue = newerVersion.trim();

		String[] split = StringUtils.split(value, '.');
		String[] newSplit = StringUtils.split(newValue, '.');

		int maxDepth = Math.max(split.length, newSplit.length);
		for (int i = 0; i < maxDepth; i++) {
			String part = getStringAtIndex(split, i);
			String newPart = getStringAtIndex(newSplit, i);

			// pad both parts with leading zeros so they compare numerically as strings
			int compareLength = Math.max(part.length(), newPart.length());
			part = fillToLength(part, compareLength);
			newPart = fillToLength(newPart, compareLength);

			if (newPart.compareTo(part) > 0) {
				return true;
			} else if (newPart.compareTo(part) < 0) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Right-aligns string in length characters padded with '0', so ("7", 3) gives "007". length
	 * must be at least the string's length, or the first write lands at a negative index.
	 */
	public static String fillToLength(String string, int length) {
		int index = 0;
		char[] array = new char[length];
		int startAt = length - string.length();
		Arrays.fill(array, '0');
		for (char c : string.toCharArray()) {
			array[index + startAt] = c;
			index++;
		}
		return new String(array);
	}

	private static String trimLeadingZeros(String string) {
		int index = 0;
		int start = 0;

		index = string.indexOf('0', start);
		while (index != -1) {
			start++;
			if (start >= string.length()) {
				break;
			} else {
				index = string.indexOf('0', start);
			}
		}
		string = string.substring(start);
		return string;
	}

	private static String getStringAtIndex(String[] split, int i) {
		String value;
		if (i >= split.length) {
			value = "0";
		} else {
			value = split[i];
		}
		return value;
	}
}
