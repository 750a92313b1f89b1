/*
 * STAND-IN for the POS terminal, a device that is not rebuilt here. It serves its end of a pty pair made by
 * socat, speaking the module's serial message: a 2-byte big-endian length, then the fields as Properties text.
 *
 *   java stubs/PosTerminal.java <terminal end of the pty pair> <bank host port> [bank host address, 127.0.0.1]
 *
 * A transaction that needs the bank is answered with TransType 17 (the host's address, port, TimeOut and, in
 * ContentTo, a 2-byte length and the host request); the final reply follows when the relayed host reply comes
 * back. 14 settles the batch, 16 and 19 give the last transaction's and the last settlement's reply again, any
 * other type gets RejCode 00. Each message received is printed.
 */
import java.io.*;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.*;

public class PosTerminal {

	static final List<String> BANK_TYPES = Arrays.asList("2", "3", "4", "23", "33", "36", "37", "101", "102",
			"103", "105");
	static final String MERCHANT = "898310048990001", TERMINAL = "10000001";

	static String hostPort, hostAddress;
	static Map<String, String> pending;// the transaction waiting for the bank
	static Properties lastReply, lastSettle;
	static int trace = 0, batch = 1, count = 0;
	static BigDecimal total = BigDecimal.ZERO;

	public static void main(String[] args) throws Exception {
		hostPort = args[1];
		hostAddress = args.length > 2 ? args[2] : "127.0.0.1";
		DataInputStream in = new DataInputStream(new FileInputStream(args[0]));
		OutputStream out = new FileOutputStream(args[0]);
		System.out.println("ready");
		while (true) {
			byte[] body = new byte[in.readUnsignedShort()];
			in.readFully(body);
			Map<String, String> req = read(body);
			System.out.println("RECV " + req);
			byte[] reply = write(answer(req));
			out.write(reply);
			out.flush();
		}
	}

	static Properties answer(Map<String, String> req) throws IOException {
		String type = req.getOrDefault("TransType", "");
		Properties reply = new Properties();
		if (type.equals("17") && pending != null) {
			// RejCode 00: ContentTo holds the host's reply; else RejCode is why the relay failed
			String code = req.get("RejCode"), auth = "";
			if ("00".equals(code)) {
				byte[] content = hex(req.get("ContentTo"));
				Map<String, String> host = read(Arrays.copyOfRange(content, 2, content.length));
				code = host.get("RejCode");
				auth = host.get("AuthNumber");
			}
			reply = finalReply(pending, code, auth);
			pending = null;
		} else if (type.equals("14")) {
			reply = stamp(type);
			reply.setProperty("SettleCount", String.valueOf(count));
			reply.setProperty("SettleAmount", total.toString());
			reply.setProperty("m_PrintContent", "批次号:" + reply.getProperty("BatchNumber") + "\n交易笔数:" + count
					+ "\n交易总额:" + total);
			lastSettle = reply;
			batch++;
			count = 0;
			total = BigDecimal.ZERO;
		} else if (type.equals("16") && lastReply != null) {
			reply = lastReply;
		} else if (type.equals("19") && lastSettle != null) {
			reply = lastSettle;
		} else if (BANK_TYPES.contains(type)) {
			pending = req;
			Properties host = new Properties();
			host.setProperty("TransType", type);
			host.setProperty("Amount", req.getOrDefault("Amount", ""));
			host.setProperty("PosTraceNumber", String.format("%06d", ++trace));
			host.setProperty("MerchantNumber", MERCHANT);
			host.setProperty("TerminalNumber", TERMINAL);
			reply.setProperty("TransType", "17");
			reply.setProperty("IpAddress", hostAddress);
			reply.setProperty("PortNumber", hostPort);
			reply.setProperty("TimeOut", "30");
			StringBuilder content = new StringBuilder();
			for (byte b : write(host)) {
				content.append(String.format("%02X", b));
			}
			reply.setProperty("ContentTo", content.toString());
		} else {
			reply.setProperty("TransType", type);
			reply.setProperty("RejCode", "00");
		}
		return reply;
	}

	static Properties finalReply(Map<String, String> req, String code, String auth) {
		Properties reply = stamp(req.get("TransType"));
		reply.setProperty("RejCode", code);
		reply.setProperty("TransAmount", req.getOrDefault("Amount", ""));
		reply.setProperty("CardNumber", req.getOrDefault("ScanCode", "").isEmpty() ? "622202******1234"
				: req.get("ScanCode"));
		reply.setProperty("PosTraceNumber", String.format("%06d", trace));
		reply.setProperty("AuthNumber", auth);
		reply.setProperty("m_PrintContent", "商户编号:" + MERCHANT + "\n终端编号:" + TERMINAL + "\n卡号:"
				+ reply.getProperty("CardNumber") + "\n流水号:" + reply.getProperty("PosTraceNumber") + "\n授权码:"
				+ auth + "\n金额:" + reply.getProperty("TransAmount"));
		if ("00".equals(code)) {
			count++;
			total = total.add(new BigDecimal(reply.getProperty("TransAmount")));
			lastReply = reply;
		}
		return reply;
	}

	/** A reply with the terminal's own fields: type, approval, batch, merchant, terminal, date and time. */
	static Properties stamp(String type) {
		Properties reply = new Properties();
		Date now = new Date();
		reply.setProperty("TransType", type);
		reply.setProperty("RejCode", "00");
		reply.setProperty("BatchNumber", String.format("%06d", batch));
		reply.setProperty("MerchantNumber", MERCHANT);
		reply.setProperty("TerminalNumber", TERMINAL);
		reply.setProperty("TransDate", new SimpleDateFormat("yyyyMMdd").format(now));
		reply.setProperty("TransTime", new SimpleDateFormat("HHmmss").format(now));
		return reply;
	}

	/** Fields whose names match whatever their case, as the module writes them. */
	static Map<String, String> read(byte[] body) throws IOException {
		Properties prop = new Properties();
		prop.load(new ByteArrayInputStream(body));
		Map<String, String> fields = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (String key : prop.stringPropertyNames()) {
			fields.put(key, prop.getProperty(key));
		}
		return fields;
	}

	/** A 2-byte length, then the fields. */
	static byte[] write(Properties fields) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		fields.store(body, null);
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		new DataOutputStream(message).writeShort(body.size());
		body.writeTo(message);
		return message.toByteArray();
	}

	static byte[] hex(String text) {
		byte[] bytes = new byte[text.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
