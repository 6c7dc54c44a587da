/*
 * Static helpers for blank checks, null defaults, repetition, integer checks, and parsing date
 * text into SQL dates and timestamps.
 */
package net.sysmain.util;

import java.sql.Date;
import java.sql.Timestamp;

/**
 * 字符串处理工具类
 */
public class StringTools {

	/**
	 * 字符串为null或只含空白时返回true
	 * 
	 * @param s
	 * @return boolean
	 */
	public static boolean isBlankStr(String s) {
		return s == null || s.trim().length() == 0;
	}

	/**
	 * null转换为空串
	 * 
	 * @param s
	 * @return String
	 */
	public static String ifNull(String s) {
		return s == null ? "" : s;
	}

	/**
	 * 将字符串重复n次
	 * 
	 * @param s
	 * @param n
	 * @return String
	 */
	public static String repeatString(String s, int n) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < n; i++) {
			sb.append(s);
		}
		return sb.toString();
	}

	/**
	 * 是否为整数
	 * 
	 * @param s
	 * @return boolean
	 */
	public static boolean isInteger(String s) {
		// Accepts an optional sign followed by digits after trimming, with no length limit, so a
		// true result can still overflow Integer.parseInt.
		return s != null && s.trim().matches("[-+]?\\d+");
	}

	/**
	 * 将yyyy-MM-dd[ HH:mm[:ss]]格式的字符串转换为日期
	 * 
	 * @param s
	 * @return Date
	 */
	public static Date stringToDate(String s) {
		return new Date(stringToTimestamp(s).getTime());
	}

	/**
	 * 将yyyy-MM-dd[ HH:mm[:ss]]格式的字符串转换为时间
	 * 
	 * @param s
	 * @return Timestamp
	 */
	public static Timestamp stringToTimestamp(String s) {
		// Pads the text to yyyy-MM-dd HH:mm:ss before Timestamp.valueOf. Up to 10 characters
		// counts as a bare date and gets midnight; up to 16 gets zero seconds. A null argument
		// throws NullPointerException.
		String value = s.trim();
		if (value.length() <= 10) {
			value += " 00:00:00";
		} else if (value.length() <= 16) {
			value += ":00";
		}
		return Timestamp.valueOf(value);
	}
}
