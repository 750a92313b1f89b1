/*
 * Terminal message fields, plus binary content held as uppercase hex text in ContentTo;
 * setContentTo encodes it and getContentTo decodes it.
 */
package com.evvinia.aipmis.manager.model;

import com.evvinia.aipmis.manager.util.Manager_ArrayUtil;

/**
 * 终端的一条报文：字段及一段二进制内容（发往主机的数据或主机的应答），内容以十六进制存于 ContentTo 字段
 */
public class CommData extends FieldData {

	private static final long serialVersionUID = 1L;

	public byte[] getContentTo() {
		String hex = GetValue("ContentTo");
		// Each pair of hex digits gives one byte, so "012C" yields {0x01, 0x2C}. An absent field
		// reads as "" and gives an empty array.
		byte[] content = new byte[hex.length() / 2];
		for (int i = 0; i < content.length; i++) {
			content[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return content;
	}

	public void setContentTo(byte[] content) {
		PutValue("ContentTo", Manager_ArrayUtil.toHexString(content, content.length));
	}
}
