/*
 * Named text fields held in one map that subclasses expose through getFields. Changes made through
 * the returned map and through PutValue act on the same state.
 */
package com.evvinia.aipmis.manager.model;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

/**
 * 以文本保存的字段数据，字段名不区分大小写：写入 TransType 后可按 transtype 读取
 */
public class FieldData implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The comparator makes names that differ only in case a single key. Putting TransType and then
	 * transType leaves one entry holding the later value.
	 */
	private final Map<String, String> fields = new TreeMap<String, String>(
			String.CASE_INSENSITIVE_ORDER);

	/**
	 * 字段表本身
	 */
	public Map<String, String> getFields() {
		return fields;
	}

	/**
	 * 未写入的字段返回 ""
	 */
	public String GetValue(String name) {
		String value = fields.get(name);
		return value == null ? "" : value;
	}

	public void PutValue(String name, String value) {
		fields.put(name, value);
	}
}
