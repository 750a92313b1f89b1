/*
 * Card module response fields; getResponse returns the inherited case-insensitive map itself.
 */
package com.evvinia.aipmis.manager.model;

import java.util.Map;

/**
 * 卡模块的应答数据
 */
public class m_ResponseData extends FieldData {

	private static final long serialVersionUID = 1L;

	public Map<String, String> getResponse() {
		return getFields();
	}
}
