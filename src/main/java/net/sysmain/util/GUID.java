/*
 * Each instance fixes one random UUID as 32 uppercase hex digits without dashes, which toString
 * returns.
 */
package net.sysmain.util;

import java.util.UUID;

/**
 * 生成32位十六进制的唯一标识
 */
public class GUID {

	private final String value = UUID.randomUUID().toString().replace("-", "").toUpperCase();

	public String toString() {
		return value;
	}
}
