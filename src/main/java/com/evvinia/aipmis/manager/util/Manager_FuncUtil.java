/*
 * Shared card module helpers for listing serial ports, logging packets as hex, copying terminal
 * settings into a response, and producing slips. A slip is a classpath template whose {name}
 * placeholders are filled from the response, optionally repeated. It is written as UTF-8 to the
 * configured print path and replaces what was there. Port, rate and print path come from
 * Manager_Util, so its init must have run first.
 */
package com.evvinia.aipmis.manager.util;

import com.evvinia.aipmis.manager.model.FieldData;
import com.evvinia.aipmis.manager.model.m_ResponseData;
import com.fazecast.jSerialComm.SerialPort;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 卡模块公用功能：串口列表、报文日志、小票打印
 */
public class Manager_FuncUtil {

	/**
	 * 将 value 的文本写入数据对象的 field 字段
	 */
	public static void setFieldData(FieldData data, String field, Object value) {
		data.PutValue(field, String.valueOf(value));
	}

	/**
	 * 系统中的串口，如 /dev/ttyS0、COM1
	 */
	public static List<String> getComList() {
		List<String> list = new ArrayList<String>();
		for (SerialPort port : SerialPort.getCommPorts()) {
			list.add(port.getSystemPortPath());
		}
		return list;
	}

	/**
	 * 日志中记录 tag 及前 len 个字节的十六进制
	 */
	public static void writePacket(String tag, byte[] buf, int len) {
		BaseUtil.writePacket(tag + ": " + Manager_ArrayUtil.toHexString(buf, len));
	}

	/**
	 * 按模板打印签购单 papers 联；reprint 为重打印
	 */
	public static void printTransFileByTemplate(String papers, boolean reprint,
			m_ResponseData response) throws IOException {
		String slip = fillTemplate("/TransTemplate.txt", reprint, response);
		StringBuilder text = new StringBuilder();
		// papers is parsed again on each loop test. "2" writes two copies of the same filled slip
		// into one file.
		for (int i = 0; i < Integer.parseInt(papers); i++) {
			text.append(slip);
		}
		writePrintFile(text.toString());
	}

	/**
	 * 按模板打印结算单；reprint 为重打印
	 */
	public static void printSettleFile(boolean reprint, m_ResponseData response)
			throws IOException {
		writePrintFile(fillTemplate("/SettleTemplate.txt", reprint, response));
	}

	/**
	 * 打印标题及终端给出的打印内容
	 */
	public static void printTransFileForSYB(String content, String title)
			throws IOException {
		// A CR LF pair follows both the title and the content.
		writePrintFile(title + "\r\n" + content + "\r\n");
	}

	/**
	 * 应答中加入终端参数
	 */
	public static void buildTerminalInfo(m_ResponseData response) {
		response.PutValue("APPNAME", Manager_Util.getAppName());
		response.PutValue("POSTYPE", Manager_Util.getPosType());
		response.PutValue("COMPORT", Manager_Util.getComm());
		response.PutValue("COMMRATE", Manager_Util.getCommRate());
	}

	/**
	 * 模板中的 {字段名} 换为应答中该字段的值，{Reprint} 换为重打印标记
	 */
	private static String fillTemplate(String name, boolean reprint,
			m_ResponseData response) throws IOException {
		InputStream is = Manager_FuncUtil.class.getResourceAsStream(name);
		ByteArrayOutputStream template = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		// The whole template is gathered in memory before decoding, so a multi-byte UTF-8
		// character that falls across two 1 KB chunks stays intact.
		for (int len; (len = is.read(buf)) > 0;) {
			template.write(buf, 0, len);
		}
		is.close();
		// Only word characters inside braces form a placeholder. {Reprint} is handled apart; any
		// other name missing from the response becomes empty, because GetValue gives "".
		Matcher matcher = Pattern.compile("\\{(\\w+)\\}").matcher(
				template.toString("UTF-8"));
		StringBuffer slip = new StringBuffer();
		while (matcher.find()) {
			String value = matcher.group(1).equals("Reprint") ? (reprint ? "***重打印***"
					: "") : response.GetValue(matcher.group(1));
			// quoteReplacement keeps a $ or \ in a field value from being read as a group
			// reference.
			matcher.appendReplacement(slip, Matcher.quoteReplacement(value));
		}
		// appendTail adds the text after the last placeholder; a template with no placeholders
		// comes back unchanged.
		return matcher.appendTail(slip).toString();
	}

	/**
	 * 写入打印文件或打印端口
	 */
	private static void writePrintFile(String text) throws IOException {
		// FileOutputStream truncates the target, so each print replaces what the previous one
		// wrote.
		OutputStream os = new FileOutputStream(Manager_Util.getPrintPath());
		os.write(text.getBytes("UTF-8"));
		os.close();
	}
}
