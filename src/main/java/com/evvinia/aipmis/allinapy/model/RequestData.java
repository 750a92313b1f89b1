/*
 * Request fields from the cashier; getRequest returns the inherited case-insensitive field map
 * itself.
 */
package com.evvinia.aipmis.allinapy.model;

import com.evvinia.aipmis.manager.model.FieldData;

import java.util.Map;

/**
 * 收银程序的请求数据
 */
public class RequestData extends FieldData {

	private static final long serialVersionUID = 1L;

	public Map<String, String> getRequest() {
		return getFields();
	}
}
