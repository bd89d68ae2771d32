/*
 * Holds the talent categories as constants; both arrays must keep the same length and order.
 */
package com.soldavio.storage;

/**
 * 才艺类别: 名称与取值一一对应 (City3Storage.findValue(TALENT_NAMES, TALENT_VALUES, value) 由取值查名称)
 */
public class DetailConstants {

	public static final String[] TALENT_NAMES = {
			"唱歌", "舞蹈", "乐器", "表演", "主持", "模特", "运动", "绘画", "书法", "摄影", "其他"
	};

	/**
	 * Example: value "3" sits at index 2, so the name shown is TALENT_NAMES[2].
	 */
	public static final String[] TALENT_VALUES = {
			"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11"
	};
}
