/*
 * Sends one message to the terminal over the configured serial port and waits for one reply. The
 * reply's fields are kept in commData, where copyDataToResponse reads them afterwards. Both
 * directions use the same framing: a two-byte big-endian body length, then the fields in
 * Properties text form. Switch_QR_Trans and Switch_QR_TransBack share qrTransType, so they must
 * run on the same instance. Switch_QR_Trans goes before sending and Switch_QR_TransBack after the
 * reply is copied; in the other order the copy would overwrite the restored TransType.
 */
package com.evvinia.aipmis.bankcard.service;

import com.evvinia.aipmis.manager.model.CommData;
import com.evvinia.aipmis.manager.model.m_RequestData;
import com.evvinia.aipmis.manager.model.m_ResponseData;
import com.evvinia.aipmis.manager.util.Manager_Util;
import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Map;
import java.util.Properties;

/**
 * 与 POS 终端的串口通信。一条报文：2 字节长度（高位在前），其后为 Properties 文本格式的字段
 */
public class CommDataService implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final int ERR_OPEN_PORT = -101;// 串口打开失败
	public static final int ERR_NO_REPLY = -102;// 超时未收到完整应答

	private CommData commData = new CommData();// 终端最后的应答
	private String qrTransType = "";// 扫码交易转换前的交易类型

	public CommData getCommData() {
		return commData;
	}

	/**
	 * 发送 data（为 null 时发送请求的全部字段），在 timeOut 秒内等待一条完整应答
	 * 
	 * @return 0 成功，ERR_OPEN_PORT 或 ERR_NO_REPLY
	 */
	public int sendAndReceive(m_RequestData req, m_ResponseData res,
			int timeOut, CommData data) throws IOException {
		Properties message = new Properties();
		// When data is given, its fields are sent instead of the request's. Either way every value
		// is turned into text for the Properties.
		Map<String, String> fields = data == null ? req.getRequest() : data
				.getFields();
		for (String key : fields.keySet()) {
			message.setProperty(key, String.valueOf(fields.get(key)));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Two zero bytes reserve room for the length header, because the length is only known once
		// the fields are stored.
		out.write(new byte[2]);
		message.store(out, null);
		byte[] buf = out.toByteArray();
		// The header counts the body without its own two bytes, high byte first. A 300-byte body
		// gives 0x01 0x2C.
		buf[0] = (byte) ((buf.length - 2) >> 8);
		buf[1] = (byte) (buf.length - 2);

		// The previous reply is dropped before the port is touched, so any failure below leaves
		// commData empty.
		commData = new CommData();
		SerialPort port;
		try {
			port = SerialPort.getCommPort(Manager_Util.getComm());
		} catch (SerialPortInvalidPortException e) {// 串口名不对应任何设备
			return ERR_OPEN_PORT;
		}
		port.setBaudRate(Integer.parseInt(Manager_Util.getCommRate()));
		if (!port.openPort()) {
			return ERR_OPEN_PORT;
		}
		try {
			port.writeBytes(buf, buf.length);
			// A single deadline covers both reads, so timeOut bounds the whole reply rather than
			// each read.
			long end = System.currentTimeMillis() + timeOut * 1000L;
			byte[] len = new byte[2];
			if (!readFully(port, len, end)) {
				return ERR_NO_REPLY;
			}
			// Each byte is masked to 0..255 before combining. A header of 0x00 0x80 gives 128;
			// without the mask 0x80 would count as -128.
			byte[] body = new byte[(len[0] & 0xff) * 256 + (len[1] & 0xff)];
			if (!readFully(port, body, end)) {
				return ERR_NO_REPLY;
			}
			message = new Properties();
			message.load(new ByteArrayInputStream(body));
			for (String key : message.stringPropertyNames()) {
				commData.PutValue(key, message.getProperty(key));
			}
			return 0;
		} finally {
			// Once the port has opened, it is closed on every path, including the ERR_NO_REPLY
			// returns and an exception from load.
			port.closePort();
		}
	}

	/**
	 * 在 end 时刻之前读满 buf
	 */
	private boolean readFully(SerialPort port, byte[] buf, long end) {
		// Each read gets only the time left until end, so the second read has less time by
		// whatever the first one used.
		long wait = end - System.currentTimeMillis();
		if (wait <= 0) {
			return false;
		}
		port.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, (int) wait, 0);
		// A read that returns fewer bytes than buf holds counts as no reply.
		return port.readBytes(buf, buf.length) == buf.length;
	}

	/**
	 * 终端应答的字段复制到应答数据
	 */
	public void copyDataToResponse(m_ResponseData res) {
		// Both maps ignore case, so a terminal field overwrites a response field whose name
		// differs from it only in case.
		res.getResponse().putAll(commData.getFields());
	}

	/**
	 * 扫码支付（卡类型 02）的消费、撤销、退货（2、3、4）转为终端的 101、102、103
	 */
	public int Switch_QR_Trans(m_RequestData req) {
		String transType = req.GetValue("TransType");
		// qrTransType is cleared on every call, so a non-QR request after a QR one restores
		// nothing afterwards.
		qrTransType = "";
		if (req.GetValue("CardType").equals("02")
				&& (transType.equals("2") || transType.equals("3") || transType
						.equals("4"))) {
			qrTransType = transType;
			req.PutValue("TransType", String.valueOf(Integer.parseInt(transType) + 99));
		}
		return 0;
	}

	/**
	 * 扫码交易的应答恢复调用方的交易类型
	 */
	public int Switch_QR_TransBack(m_ResponseData res) {
		// An empty qrTransType means the last Switch_QR_Trans changed nothing, so the response
		// keeps the TransType it already has.
		if (!qrTransType.equals("")) {
			res.PutValue("TransType", qrTransType);
		}
		return 0;
	}
}
