/*
 * Response fields for the cashier; getResponse returns the inherited case-insensitive field map
 * itself.
 */
package com.evvinia.aipmis.allinapy.model;

import com.evvinia.aipmis.manager.model.FieldData;

import java.util.Map;

/**
 * 返回收银程序的应答数据
 */
public class ResponseData extends FieldData {

	private static final long serialVersionUID = 1L;

	public Map<String, String> getResponse() {
		return getFields();
	}
}
