/*
 * Runs card transactions through MisPos with POSTYPE COMPOS against the terminal and bank host
 * programs on a pty pair. The checks cover replies, relaying to the host, error codes, the amount
 * and trace-number dialogs, QR type mapping, and the socket relay in FrmSocketDataService. Tests
 * share the processes and the config file. Any test that stops the host or changes COMPORT or
 * TIMEOUT restores it in finally.
 */
package com.evvinia.aipmis.bankcard;

import static com.evvinia.aipmis.TestEnv.press;
import static com.evvinia.aipmis.TestEnv.run;
import static com.evvinia.aipmis.TestEnv.runAsync;
import static com.evvinia.aipmis.TestEnv.waitDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.evvinia.aipmis.TestEnv;
import com.evvinia.aipmis.allinapy.model.ResponseData;
import com.evvinia.aipmis.manager.frm.FrmGetTransData;
import com.evvinia.aipmis.manager.frm.FrmSocketDataService;
import com.evvinia.aipmis.manager.model.CommData;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import javax.swing.JLabel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/** Card transactions through MisPos, against the terminal and bank host stand-ins. */
public class BankCardTest {

	@Rule
	public Timeout timeout = Timeout.seconds(300);

	@BeforeClass
	public static void setUp() throws Exception {
		TestEnv.setUp();
		TestEnv.config("POSTYPE", "COMPOS");
		TestEnv.startStandIns();
	}

	@AfterClass
	public static void tearDown() {
		TestEnv.tearDown();
	}

	private static String terminalLog() throws Exception {
		return TestEnv.read(new File(TestEnv.home, "terminal.log"));
	}

	@Test
	public void saleIsRelayedToTheHostAndLogged() throws Exception {
		ResponseData first = new ResponseData();
		// A sale that comes with an amount must return a masked card number and report the amount
		// as TransAmount.
		assertEquals(0, run(first, "TransType=2", "CardType=01", "Amount=12.34"));
		assertEquals("00", first.GetValue("RejCode"));
		assertEquals("交易成功", first.GetValue("RejCodeExplain"));
		assertEquals("银行卡", first.GetValue("CardName"));
		assertEquals("12.34", first.GetValue("TransAmount"));
		assertEquals("622202******1234", first.GetValue("CardNumber"));
		ResponseData second = new ResponseData();
		assertEquals(0, run(second, "TransType=2", "CardType=01", "Amount=1.00"));
		// Two sales must get different trace and authorisation numbers.
		assertNotEquals(first.GetValue("PosTraceNumber"), second.GetValue("PosTraceNumber"));
		assertNotEquals(first.GetValue("AuthNumber"), second.GetValue("AuthNumber"));
		assertTrue(TestEnv.read(new File(TestEnv.home, "host.log")).contains("Amount=12.34"));
		// The log is located by its LOG.txt suffix. It must hold the request and response maps and
		// hex lines for socket traffic, each starting with 00, the high length byte of a message
		// shorter than 256 bytes.
		String log = TestEnv.read(TestEnv.evvinia.listFiles((d, name) -> name.endsWith("LOG.txt"))[0]);
		for (String line : new String[] { "REQUEST msg: {Amount=12.34", "RESPONSE msg: {AuthNumber=",
				"SOCKET_SEND: 00", "SOCKET_RECEIVE: 00" }) {
			assertTrue(line, log.contains(line));
		}
	}

	@Test
	public void hostNotRunningEndsTheRelayWith115() throws Exception {
		TestEnv.stopHost();
		try {
			ResponseData res = new ResponseData();
			// With the host stopped, the call itself still returns 0; the failure shows only as
			// RejCode -115 in the response.
			assertEquals(0, run(res, "TransType=2", "CardType=01", "Amount=1.00"));
			assertEquals("-115", res.GetValue("RejCode"));
			assertEquals("主机连接失败", res.GetValue("RejCodeExplain"));
		} finally {
			// startHost reuses hostPort, which is the port the terminal program was given when it
			// started.
			TestEnv.startHost();
		}
	}

	@Test
	public void failuresBeforeATerminalReplyGiveTheirCodes() throws Exception {
		ResponseData noType = new ResponseData();
		// A request without TransType fails with -103.
		assertEquals(-103, run(noType, "CardType=01"));
		assertEquals("交易处理异常", noType.GetValue("RejCodeExplain"));

		String comPort = TestEnv.configValue("COMPORT");
		// The pty pair has nothing on its other end, so no reply ever comes, and with TIMEOUT 2
		// the call gives -102, ERR_NO_REPLY.
		TestEnv.config("COMPORT", TestEnv.ptyPair("silent"));
		TestEnv.config("TIMEOUT", "2");
		try {
			ResponseData res = new ResponseData();
			assertEquals(-102, run(res, "TransType=2", "CardType=01", "Amount=1.00"));
			assertEquals("终端无应答", res.GetValue("RejCodeExplain"));
			// A path that does not exist cannot be opened and gives -101, ERR_OPEN_PORT.
			TestEnv.config("COMPORT", new File(TestEnv.home, "ttyNONE").getPath());
			res = new ResponseData();
			assertEquals(-101, run(res, "TransType=2", "CardType=01", "Amount=1.00"));
			assertEquals("串口打开失败", res.GetValue("RejCodeExplain"));
		} finally {
			TestEnv.config("COMPORT", comPort);
			TestEnv.config("TIMEOUT", "20");
		}
	}

	@Test
	public void amountDialogRefusesZeroSendsTheTypedAmountAndCancelsOnEsc() throws Exception {
		ResponseData res = new ResponseData();
		Future<Long> result = runAsync(res, "TransType=2", "CardType=01");
		FrmGetTransData dialog = waitDialog(FrmGetTransData.class);
		// Enter with no amount typed must keep the dialog open and show the format error; 1234
		// then Enter must arrive as 12.34.
		press(dialog, "\n");
		assertTrue(dialog.isShowing());
		assertTrue(TestEnv.find(dialog.getContentPane(), JLabel.class).stream()
				.anyMatch(label -> label.getText().equals("输入格式有误，请确认后继续")));
		press(dialog, "1234\n");
		assertEquals(0, (long) result.get());
		assertEquals("12.34", res.GetValue("TransAmount"));

		// res is reused here. Esc cancels the dialog, and the call must give -104.
		result = runAsync(res, "TransType=2", "CardType=01");
		press(waitDialog(FrmGetTransData.class), "\u001b");
		assertEquals(-104, (long) result.get());
	}

	@Test
	public void voidAsksForTheOldTraceNumber() throws Exception {
		ResponseData res = new ResponseData();
		Future<Long> result = runAsync(res, "TransType=3", "CardType=01", "Amount=1.00");
		FrmGetTransData dialog = waitDialog(FrmGetTransData.class);
		// A void sent without OldTraceNumber asks for it, and the typed value must reach the
		// terminal.
		assertTrue(TestEnv.find(dialog.getContentPane(), JLabel.class).get(0).getText().contains("原交易流水号"));
		press(dialog, "000001\n");
		assertEquals(0, (long) result.get());
		assertTrue(terminalLog().contains("OldTraceNumber=000001"));
	}

	@Test
	public void qrPaymentGoesToTheTerminalAs101WithTheScannedCode() throws Exception {
		ResponseData res = new ResponseData();
		Future<Long> result = runAsync(res, "TransType=2", "CardType=02", "Amount=3.00");
		// The typed code goes out as ScanCode with TransType 101, which is 2 plus 99. The response
		// gets TransType 2 back through qrTransType.
		press(waitDialog(FrmGetTransData.class), "2851\n");
		assertEquals(0, (long) result.get());
		assertTrue(terminalLog().contains("ScanCode=2851, TransType=101"));
		assertEquals("2", res.GetValue("TransType"));
		assertEquals("00", res.GetValue("RejCode"));
	}

	/**
	 * Has FrmSocketDataService send content 000107 to a local port with a 2-second timeout, and
	 * returns the code it reports.
	 */
	private static long relay(int port) throws Exception {
		CommData data = new CommData();
		data.PutValue("IpAddress", "127.0.0.1");
		data.PutValue("PortNumber", String.valueOf(port));
		data.PutValue("TimeOut", "2");
		data.setContentTo(new byte[] { 0, 1, 7 });
		return new FrmSocketDataService(data).showMe();
	}

	@Test
	public void relayTimesOutOnAShortOrStalledReplyAndSendsNothingAfterTheTimeout() throws Exception {
		// A backlog of 1 on loopback lets the accept queue fill quickly for the connect-timeout
		// case below.
		try (ServerSocket host = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			for (final boolean stall : new boolean[] { false, true }) {
				new Thread(() -> {
					try (Socket socket = host.accept()) {
						// After reading the three bytes, the server sends a header announcing 100
						// bytes but only 3 follow. With stall it keeps the socket open, so the
						// relay must time out rather than see end of stream.
						socket.getInputStream().read(new byte[3]);
						socket.getOutputStream().write(new byte[] { 0, 100, 'R', 'e', 'j' });
						if (stall) {// until the relay closes
							socket.getInputStream().read();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}).start();
				// The short reply and the stalled one must both end as -114 within the 2-second
				// timeout.
				assertEquals(-114, relay(host.getLocalPort()));
			}
			// a full accept queue holds the relay's connect past its timeout
			List<Socket> queued = new ArrayList<Socket>();
			// Connections are opened until one fails to connect within 500 ms, which shows the
			// accept queue is full.
			try {
				while (true) {
					Socket socket = new Socket();
					queued.add(socket);
					socket.connect(host.getLocalSocketAddress(), 500);
				}
			} catch (SocketTimeoutException full) {
				assertEquals(-114, relay(host.getLocalPort()));
			}
			// The accepts drain the connections that did connect. The next connection accepted
			// arrives after the relay's timeout and must hold no bytes and already be closed, so
			// read gives -1.
			host.setSoTimeout(10000);
			for (int i = 1; i < queued.size(); i++) {
				host.accept().close();
			}
			try (Socket late = host.accept()) {
				late.setSoTimeout(10000);
				assertEquals(-1, late.getInputStream().read());
			}
		}
	}
}
