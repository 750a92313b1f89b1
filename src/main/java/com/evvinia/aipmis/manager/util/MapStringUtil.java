/*
 * Renders a field map as one log line, escaping CR and LF so that a multi-line value cannot split
 * the log entry.
 */
package com.evvinia.aipmis.manager.util;

import java.util.Map;

/**
 * 将字段表转为一行文本，用于日志
 */
public class MapStringUtil {

	/**
	 * 如 {Amount=12.34, TransType=2}；值中的换行写作 \n
	 */
	public String getMapToString(Map<String, String> map) {
		return String.valueOf(map).replace("\r", "\\r").replace("\n", "\\n");
	}
}
