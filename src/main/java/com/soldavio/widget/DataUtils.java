package com.soldavio.widget;

public class DataUtils {

	// very crude, not to be used in generic contexts
	public static long mapStringIdtoLong(String value) {
		if (value == null)
			return -1;

		int valueLength = value.length();
		String first = value.substring(0, valueLength / 2);
		String second = value.substring(valueLength / 2, valueLength);
		return ((long) first.hashCode() << 32) + second.hashCode();
	}
}
