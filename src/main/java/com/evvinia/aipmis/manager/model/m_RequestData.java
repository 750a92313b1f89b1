/*
 * Card module request fields; getRequest returns the inherited case-insensitive map itself.
 */
package com.evvinia.aipmis.manager.model;

import java.util.Map;

/**
 * 卡模块的请求数据
 */
public class m_RequestData extends FieldData {

	private static final long serialVersionUID = 1L;

	public Map<String, String> getRequest() {
		return getFields();
	}
}
