/*
 * Checks MisPos and the properties helper on paths that need no serial port. These cover demo
 * mode, unknown card types and their log lines, main's printout of a text and its bytes, and
 * writes that must keep an unreadable file and release file handles. A last test checks
 * case-insensitive field names. setUp only builds the temporary home and starts no processes.
 */
package com.evvinia.aipmis.allinapy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.evvinia.aipmis.TestEnv;
import com.evvinia.aipmis.allinapy.model.ResponseData;
import com.evvinia.aipmis.allinapy.service.MisPos;
import com.evvinia.aipmis.manager.model.m_RequestData;
import com.evvinia.aipmis.manager.util.Manager_PropertiesUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

public class MisPosTest {

	@BeforeClass
	public static void setUp() throws Exception {
		TestEnv.setUp();
	}

	@Test
	public void demoModeGivesTheSampleReplyWithTheRequestsFields() {
		String system = new File(TestEnv.evvinia, "evvinia-system.properties").getPath();
		// DemoMode is switched on in the shared system file and back off in finally, so later
		// tests run in normal mode.
		Manager_PropertiesUtil.writeValue("DemoMode", "true", system);
		try {
			ResponseData res = new ResponseData();
			assertEquals(0, TestEnv.run(res, "TransType=2", "CardType=01", "Amount=8.80", "PersonNumber=007",
					"PosNumber=P01"));
			// The sample reply must echo PersonNumber, PosNumber and TransType from the request,
			// and report its Amount as TransAmount.
			assertEquals("007", res.GetValue("PersonNumber"));
			assertEquals("P01", res.GetValue("PosNumber"));
			assertEquals("8.80", res.GetValue("TransAmount"));
			assertEquals("2", res.GetValue("TransType"));
		} finally {
			Manager_PropertiesUtil.writeValue("DemoMode", "false", system);
		}
	}

	@Test
	public void cardTypeWithoutModuleGives202OrWithoutItsClass201AndIsLogged() throws Exception {
		ResponseData res = new ResponseData();
		// CardType 77 has no module entry and gives -202. Here the explanation is read from
		// RejCodeExpl, not RejCodeExplain.
		assertEquals(-202, TestEnv.run(res, "TransType=2", "CardType=77"));
		assertEquals("未配置该卡类型", res.GetValue("RejCodeExpl"));
		// Mapping CardType 78 to a class that does not exist makes the call give -201 instead.
		Manager_PropertiesUtil.writeValue("CardType_78", "nosuch",
				new File(TestEnv.evvinia, "evvinia-system.properties").getPath());
		res = new ResponseData();
		assertEquals(-201, TestEnv.run(res, "TransType=2", "CardType=78"));
		assertEquals("交易处理异常", res.GetValue("RejCodeExpl"));
		// The day's log is BankCard, then the date as yyyy-MM-dd, then LOG.txt, in the evvinia
		// directory.
		String log = TestEnv.read(new File(TestEnv.evvinia, "BankCard"
				+ new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "LOG.txt"));
		assertTrue(log, log.contains("Start TransProcess!"));
	}

	@Test
	public void mainPrintsTheTextAndItsElevenBytes() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped for a UTF-8 buffer and put back in finally, so output from later
		// tests still reaches the console.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			MisPos.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// Expected output is the text on one line, followed by eleven lines with one byte each;
		// only the first and last byte lines are checked.
		String[] lines = printed.toString("UTF-8").split("\\R");
		assertEquals("GR01测试:", lines[0]);
		assertEquals(12, lines.length);
		assertEquals("71", lines[1]);
		assertEquals("58", lines[11]);
	}

	@Test
	public void settingsWritesKeepAFileTheyCantReadAndLeaveNoFileOpen() throws Exception {
		File config = new File(TestEnv.evvinia, "broken.properties");
		Files.write(config.toPath(), "APPNAME=MISPOS\nPRINTPATH=C:\\users\\print.txt\nPAPERS=2\n".getBytes());
		Manager_PropertiesUtil.writeValue("SETTLETIME", "16", config.getPath());
		assertEquals("APPNAME=MISPOS\nPRINTPATH=C:\\users\\print.txt\nPAPERS=2\n", TestEnv.read(config));

		String system = new File(TestEnv.evvinia, "evvinia-system.properties").getPath();
		Manager_PropertiesUtil.readValue("DemoMode", system);
		Manager_PropertiesUtil.writeValue("DemoMode", "false", system);
		Manager_PropertiesUtil.writeProp(Manager_PropertiesUtil.readProp(system), system);
		// Lists this process's open descriptors through /proc/self/fd, which exists on Linux. None
		// may still point at the system file after the reads and writes.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				assertNotEquals(system, Files.readSymbolicLink(fd.toPath()).toString());
			} catch (NoSuchFileException closed) {
				// the descriptor of the listing itself
			}
		}
	}

	@Test
	public void fieldNamesMatchWhateverTheirCase() {
		m_RequestData req = new m_RequestData();
		// Names that differ only in case are one field: the second put replaces the value, and the
		// map keeps one entry. An unset field reads as empty text.
		req.PutValue("TransType", "2");
		req.PutValue("transType", "99");
		assertEquals("99", req.GetValue("TRANSTYPE"));
		assertEquals(1, req.getRequest().size());
		assertEquals("", req.GetValue("Amount"));
	}
}
