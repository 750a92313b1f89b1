/*
 * Checks that the module's printing follows the configured POSTYPE: SOFTPOS writes its own
 * formatted sale and settlement slips PAPERS times and marks reprints, SOFTPOS_SYB writes a title
 * plus the terminal's m_PrintContent, and COMPOS writes nothing. A sign-on under SOFTPOS is also
 * checked for the terminal settings it returns. Each test drives the module through TestEnv.run
 * with key=value fields and then reads the print file. The environment is started once for the
 * class, while each test resets POSTYPE and PAPERS and deletes the print file, so every check sees
 * only its own output.
 */
package com.evvinia.aipmis.bankcard;

import static com.evvinia.aipmis.TestEnv.config;
import static com.evvinia.aipmis.TestEnv.print;
import static com.evvinia.aipmis.TestEnv.read;
import static com.evvinia.aipmis.TestEnv.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evvinia.aipmis.TestEnv;
import com.evvinia.aipmis.allinapy.model.ResponseData;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Slips and terminal information by POSTYPE. */
public class SlipTest {

	@BeforeClass
	public static void setUp() throws Exception {
		TestEnv.setUp();
		TestEnv.startStandIns();
	}

	@AfterClass
	public static void tearDown() {
		TestEnv.tearDown();
	}

	@Before
	public void softPos() {
		config("POSTYPE", "SOFTPOS");
		config("PAPERS", "2");
		print.delete();
	}

	/**
	 * The limit of -1 keeps trailing empty strings, so a match at the very end is still counted,
	 * and Pattern.quote makes the part literal; for example, "aXbX" split on "X" gives ["a", "b",
	 * ""], which counts 2, and an empty text gives [""], which counts 0.
	 */
	private static int count(String text, String part) {
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	public void saleSlipIsPrintedPapersTimesAndReprintIsMarked() throws Exception {
		ResponseData res = new ResponseData();
		assertEquals(0, run(res, "TransType=2", "CardType=01", "Amount=12.34"));
		String slip = read(print);
		assertEquals(2, count(slip, "POS签购单"));
		for (String line : new String[] { "商户编号:" + res.GetValue("MerchantNumber"),
				"终端编号:" + res.GetValue("TerminalNumber"), "卡号:" + res.GetValue("CardNumber"),
				"流水号:" + res.GetValue("PosTraceNumber"), "授权码:" + res.GetValue("AuthNumber"),
				"日期时间:" + res.GetValue("TransDate") + " " + res.GetValue("TransTime"), "金额:RMB 12.34" }) {
			// The appended CRLF requires each label and value to end its own line with CRLF
			// endings; the count of 2 matches PAPERS set in softPos.
			assertEquals(line, 2, count(slip, line + "\r\n"));
		}
		assertFalse(slip.contains("重打印"));

		assertEquals(0, run(new ResponseData(), "TransType=16", "CardType=01"));
		assertEquals(2, count(read(print), "重打印"));
	}

	@Test
	public void settlementSlipHoldsTheBatchAndReprintIsMarked() throws Exception {
		// This first settlement clears whatever batch earlier tests left in the shared
		// environment, so the checked settlement covers only the two sales: a count of 2 and a
		// total of 1.50 + 2.25 = 3.75.
		run(new ResponseData(), "TransType=14", "CardType=01");
		run(new ResponseData(), "TransType=2", "CardType=01", "Amount=1.50");
		run(new ResponseData(), "TransType=2", "CardType=01", "Amount=2.25");
		assertEquals(0, run(new ResponseData(), "TransType=14", "CardType=01"));
		String slip = read(print);
		// ":2\r\n" is the transaction-count line of the settlement slip.
		assertTrue(slip, slip.contains("结算单") && slip.contains(":2\r\n") && slip.contains("RMB 3.75"));
		assertFalse(slip.contains("重打印"));
		assertEquals(0, run(new ResponseData(), "TransType=19", "CardType=01"));
		assertTrue(read(print).contains("RMB 3.75") && read(print).contains("重打印"));
	}

	@Test
	public void sybPrintsTheTitleAndTheTerminalsText() throws Exception {
		config("POSTYPE", "SOFTPOS_SYB");
		ResponseData res = new ResponseData();
		assertEquals(0, run(res, "TransType=2", "CardType=01", "Amount=5.00"));
		assertTrue(res.GetValue("m_PrintContent").contains("金额:5.00"));
		// Even with PAPERS at 2, the whole file must be exactly one copy of the title line, the
		// terminal's text and a CRLF.
		assertEquals("POS签购单\r\n" + res.GetValue("m_PrintContent") + "\r\n", read(print));
		assertEquals(0, run(res, "TransType=14", "CardType=01"));
		assertTrue(read(print).startsWith("结算单\r\n批次号:"));
	}

	@Test
	public void composPrintsNothing() throws Exception {
		config("POSTYPE", "COMPOS");
		assertEquals(0, run(new ResponseData(), "TransType=2", "CardType=01", "Amount=5.00"));
		// The print file was deleted in softPos, so its absence proves that nothing was written.
		assertFalse(print.exists());
	}

	@Test
	public void signOnOnSoftPosGivesTheTerminalSettings() throws Exception {
		ResponseData res = new ResponseData();
		assertEquals(0, run(res, "TransType=1", "CardType=01"));
		assertEquals("MISPOS", res.GetValue("APPNAME"));
		assertEquals("SOFTPOS", res.GetValue("POSTYPE"));
		// COMPORT must echo the configured value, while COMMRATE is expected to be 9600.
		assertEquals(TestEnv.configValue("COMPORT"), res.GetValue("COMPORT"));
		assertEquals("9600", res.GetValue("COMMRATE"));
	}
}
