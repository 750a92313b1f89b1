/*
 * Exercises the auxiliary functions through TransProcess with POSTYPE SOFTPOS against the started
 * processes. The functions covered are the function menu, the parameter dialog, port search, daily
 * sign-on and the dialog launchers, plus BaseUtil's relative file lookup. The tests share one
 * config file and one set of processes. Tests that point COMPORT elsewhere or change ISSETTLE or
 * user.dir restore them in finally.
 */
package com.evvinia.aipmis.allinapy;

import static com.evvinia.aipmis.TestEnv.config;
import static com.evvinia.aipmis.TestEnv.configValue;
import static com.evvinia.aipmis.TestEnv.find;
import static com.evvinia.aipmis.TestEnv.press;
import static com.evvinia.aipmis.TestEnv.run;
import static com.evvinia.aipmis.TestEnv.runAsync;
import static com.evvinia.aipmis.TestEnv.waitDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evvinia.aipmis.TestEnv;
import com.evvinia.aipmis.allinapy.frm.FrmFunction;
import com.evvinia.aipmis.allinapy.model.ResponseData;
import com.evvinia.aipmis.manager.frm.FrmGetParameter;
import com.evvinia.aipmis.manager.frm.FrmGetTransData;
import com.evvinia.aipmis.manager.frm.FrmSocketDataService;
import com.evvinia.aipmis.manager.util.BaseUtil;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Future;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/** The auxiliary functions: menu, parameters, port search, daily sign-on, launchers. */
public class FunctionTest {

	/**
	 * Each test is stopped after 300 seconds, so a dialog nobody answers fails that test instead
	 * of hanging the run.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(300);

	@BeforeClass
	public static void setUp() throws Exception {
		TestEnv.setUp();
		config("POSTYPE", "SOFTPOS");
		TestEnv.startStandIns();
	}

	@AfterClass
	public static void tearDown() {
		TestEnv.tearDown();
	}

	@Test
	public void menuRunsTheChosenTransactionAndZeroCancels() throws Exception {
		ResponseData res = new ResponseData();
		Future<Long> result = runAsync(res, "TransType=99");
		FrmFunction menu = waitDialog(FrmFunction.class);
		// Every label must end within its parent's height, meaning no menu text is cut off at the
		// bottom.
		for (JLabel label : find(menu.getContentPane(), JLabel.class)) {
			assertTrue(label.getText(), label.getY() + label.getHeight() <= label.getParent().getHeight());
		}
		// After the two presses of 1, the call must end with TransType 1 and RejCode 00 in the
		// response.
		press(menu, "1");
		press(menu, "1");
		assertEquals(0, (long) result.get());
		assertEquals("1", res.GetValue("TransType"));
		assertEquals("00", res.GetValue("RejCode"));
		assertEquals("银行卡", res.GetValue("CardName"));

		res = new ResponseData();
		result = runAsync(res, "TransType=99");
		// Pressing 0 cancels. The call still returns 0, and the response carries RejCode X0 with
		// its explanation.
		press(waitDialog(FrmFunction.class), "0");
		assertEquals(0, (long) result.get());
		assertEquals("X0", res.GetValue("RejCode"));
		assertEquals("交易取消", res.GetValue("RejCodeExplain"));
	}

	/**
	 * Clicks every button whose text matches, on the event thread, and waits for each click's
	 * handling to finish.
	 */
	private static void click(FrmGetParameter dialog, final String text) throws Exception {
		for (final AbstractButton button : find(dialog.getContentPane(), AbstractButton.class)) {
			if (text.equals(button.getText())) {
				EventQueue.invokeAndWait(button::doClick);
			}
		}
	}

	@Test
	public void parameterDialogWritesOnConfirmAndLeavesTheFileOnCancel() throws Exception {
		ResponseData res = new ResponseData();
		// TransType 21 opens the parameter dialog.
		Future<Long> result = runAsync(res, "TransType=21", "CardType=01");
		FrmGetParameter dialog = waitDialog(FrmGetParameter.class);
		// 串口号 on the first tab, 应用名称 on the third
		List<JTextField> fields = find(dialog.getContentPane(), JTextField.class);
		// The dialog must show the file's values: the first field holds COMPORT and the fourth
		// holds the shipped MISPOS.
		assertEquals(configValue("COMPORT"), fields.get(0).getText());
		assertEquals("MISPOS", fields.get(3).getText());
		fields.get(3).setText("CASHIER2");
		click(dialog, "确认");
		assertEquals(0, (long) result.get());
		assertEquals("00", res.GetValue("RejCode"));
		// Confirm must save the new name to the file, and the next transaction must report it as
		// APPNAME.
		assertEquals("CASHIER2", configValue("APPNAME"));
		res = new ResponseData();
		assertEquals(0, run(res, "TransType=1", "CardType=01"));
		assertEquals("CASHIER2", res.GetValue("APPNAME"));

		// The file text is taken before the dialog opens, so the test can check that Cancel leaves
		// it unchanged byte for byte.
		String before = TestEnv.read(new File(TestEnv.evvinia, "bankcard-config.properties"));
		result = runAsync(new ResponseData(), "TransType=21", "CardType=01");
		dialog = waitDialog(FrmGetParameter.class);
		// The port field is edited before cancelling, so a write on Cancel would show up as
		// /dev/null in COMPORT.
		find(dialog.getContentPane(), JTextField.class).get(0).setText("/dev/null");
		click(dialog, "取消");
		assertEquals(0, (long) result.get());
		assertEquals(before, TestEnv.read(new File(TestEnv.evvinia, "bankcard-config.properties")));
	}

	@Test
	public void portSearchWithNoAnsweringPortGives124AndKeepsComport() {
		String comPort = configValue("COMPORT");
		ResponseData res = new ResponseData();
		// TransType 127 searches for an answering port. When none answers, the call must give -124
		// and leave COMPORT as it was.
		assertEquals(-124, run(res, "TransType=127", "CardType=01"));
		assertEquals("未找到可用串口", res.GetValue("RejCodeExplain"));
		assertEquals(comPort, configValue("COMPORT"));
	}

	@Test
	public void signOnRunsOncePerDayBeforeTheTransaction() throws Exception {
		// SETTLETIME 0 never equals a day of the month, which runs from 1 to 31, so the next
		// transaction must sign on first.
		config("ISSETTLE", "TRUE");
		config("SETTLETIME", "0");
		String comPort = configValue("COMPORT");
		try {
			config("COMPORT", new File(TestEnv.home, "ttyNONE").getPath());
			// With an unopenable port the call gives -101, and SETTLETIME must stay 0 so that the
			// sign-on is tried again.
			assertEquals(-101, run(new ResponseData(), "TransType=1", "CardType=01"));
			assertEquals("0", configValue("SETTLETIME"));
			config("COMPORT", comPort);
			File log = new File(TestEnv.home, "terminal.log");
			// Only log text written after this offset is matched, which ignores lines from earlier
			// tests.
			int start = TestEnv.read(log).length();
			assertEquals(0, run(new ResponseData(), "TransType=1", "CardType=01"));
			// The terminal must receive exactly two requests: TransType 14 first, then TransType
			// 1.
			assertTrue(TestEnv.read(log).substring(start).matches("(?s)RECV \\{[^\\n]*TransType=14\\}\\s+RECV \\{[^\\n]*TransType=1\\}\\s+"));
			// A successful sign-on stores today's day of the month, for example 16 on the 16th.
			assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)), configValue("SETTLETIME"));
			start = TestEnv.read(log).length();
			assertEquals(0, run(new ResponseData(), "TransType=1", "CardType=01"));
			// A second transaction on the same day must send only TransType 1, with no sign-on.
			assertTrue(TestEnv.read(log).substring(start).matches("(?s)RECV \\{[^\\n]*TransType=1\\}\\s+"));
		} finally {
			config("COMPORT", comPort);
			config("ISSETTLE", "FALSE");
		}
	}

	@Test
	public void launchersOpenTheirDialogs() throws Exception {
		// Each class's main runs on a new thread so the loop can wait for that dialog and then
		// hide it before moving on.
		for (final Class<? extends Window> type : new Class[] { FrmFunction.class, FrmGetParameter.class,
				FrmGetTransData.class, FrmSocketDataService.class }) {
			new Thread(() -> {
				try {
					type.getMethod("main", String[].class).invoke(null, (Object) new String[0]);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}).start();
			final Window dialog = waitDialog(type);
			EventQueue.invokeAndWait(() -> dialog.setVisible(false));
		}
	}

	@Test
	public void relativeFilePathIsFoundBelowTheParentOfTheWorkingDirectory() throws Exception {
		// user.dir is replaced and then restored in finally, because the rest of the JVM reads it.
		String userDir = System.getProperty("user.dir");
		// The file sits in a sibling tree of the work directory, not under it, so the lookup has
		// to search below the working directory's parent.
		File found = new File(TestEnv.home, "other/deeper/terminal.ini");
		found.getParentFile().mkdirs();
		found.createNewFile();
		new File(TestEnv.home, "work").mkdir();
		System.setProperty("user.dir", TestEnv.home + "/work");
		try {
			assertEquals(found.getPath(), BaseUtil.findFileInParentDir("terminal.ini"));
			// When the working directory's parent does not exist, the lookup must give null.
			System.setProperty("user.dir", TestEnv.home + "/gone/work");
			assertNull(BaseUtil.findFileInParentDir("terminal.ini"));
		} finally {
			System.setProperty("user.dir", userDir);
		}
	}
}
