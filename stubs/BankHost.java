/*
 * STAND-IN for the bank's host, a server that is not rebuilt here. A TCP server on this machine: it reads one
 * request (a 2-byte big-endian length, then Properties text), answers the request's fields with RejCode 00
 * and an auth number counting up (same framing), and closes the connection.
 *
 *   java stubs/BankHost.java <port>
 */
import java.io.*;
import java.net.*;
import java.util.Properties;

public class BankHost {

	public static void main(String[] args) throws Exception {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("ready");
		for (int auth = 1;; auth++) {
			try (Socket socket = server.accept()) {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				byte[] body = new byte[in.readUnsignedShort()];
				in.readFully(body);
				Properties reply = new Properties();
				reply.load(new ByteArrayInputStream(body));
				System.out.println("RECV " + reply);
				reply.setProperty("RejCode", "00");
				reply.setProperty("AuthNumber", String.format("%06d", auth));
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				reply.store(text, null);
				ByteArrayOutputStream message = new ByteArrayOutputStream();
				new DataOutputStream(message).writeShort(text.size());
				text.writeTo(message);
				socket.getOutputStream().write(message.toByteArray());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
