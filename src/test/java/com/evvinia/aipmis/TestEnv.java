/*
 * Builds the environment the test classes share. setUp makes a fresh temporary home, copies the
 * evvinia/ files into it and writes the print path and timeout. startStandIns then starts the bank
 * host program, a socat pty pair, and the terminal program on the pair's other end; tearDown
 * destroys every started process. The order matters: config needs evvinia, and the terminal
 * program needs the host port. run and runAsync make the cashier's TransProcess call, while
 * waitDialog, press and find let a test drive the dialogs that call opens.
 */
package com.evvinia.aipmis;

import static org.junit.Assert.fail;

import com.evvinia.aipmis.allinapy.model.RequestData;
import com.evvinia.aipmis.allinapy.model.ResponseData;
import com.evvinia.aipmis.allinapy.service.MisPos;
import com.evvinia.aipmis.manager.util.Manager_PropertiesUtil;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * A home of its own holding the shipped evvinia/ files, socat's pty pair with the stand-ins of stubs/ on it, and
 * the cashier's call as the example makes it.
 */
public class TestEnv {

	/**
	 * Static and shared by every test in the JVM. Each setUp call replaces home with a new
	 * temporary directory.
	 */
	public static File home, evvinia, print;
	/**
	 * Every process started here, kept so that tearDown can destroy them together.
	 */
	private static final List<Process> processes = new ArrayList<Process>();
	private static Process host;
	private static int hostPort;

	public static void setUp() throws Exception {
		home = Files.createTempDirectory("evvinia").toFile();
		// Pointing user.home at the temporary directory keeps later lookups through that property
		// inside it.
		System.setProperty("user.home", home.getPath());
		evvinia = new File(home, "evvinia");
		evvinia.mkdir();
		// Files come from the evvinia directory under the working directory.
		for (File file : new File("evvinia").listFiles()) {
			Files.copy(file.toPath(), new File(evvinia, file.getName()).toPath());
		}
		print = new File(home, "print.txt");
		config("PRINTPATH", print.getPath());
		config("TIMEOUT", "20");
	}

	/** The pty pair at COMPORT, the terminal stand-in on its other end, the bank host on a free port. */
	public static void startStandIns() throws Exception {
		// Binding port 0 lets the system choose a free port. The socket is closed at once so the
		// host program can bind that number itself.
		ServerSocket socket = new ServerSocket(0);
		hostPort = socket.getLocalPort();
		socket.close();
		startHost();
		config("COMPORT", ptyPair("tty"));
		// The terminal program gets the ttyPOS end and the host port, while COMPORT names the
		// ttyMIS end.
		start("terminal.log", "stubs/PosTerminal.java", home + "/ttyPOS", "" + hostPort);
	}

	public static void startHost() throws Exception {
		host = start("host.log", "stubs/BankHost.java", "" + hostPort);
	}

	public static void stopHost() throws Exception {
		// waitFor returns only after the process has ended, so the next call finds the host gone.
		host.destroy();
		host.waitFor();
	}

	/** A pty pair; gives the module's end. */
	public static String ptyPair(String name) throws Exception {
		String end = home + "/" + name + "MIS";
		// raw,echo=0 passes bytes unchanged and without echo. Each link gives one end a fixed name
		// under home.
		processes.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + end, "pty,raw,echo=0,link=" + home + "/"
				+ name + "POS").start());
		// Waits up to about 10 seconds for socat to create the link, then returns the path whether
		// or not it exists.
		for (int i = 0; i < 100 && !new File(end).exists(); i++) {
			Thread.sleep(100);
		}
		return end;
	}

	private static Process start(String log, String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + "/bin/java");
		for (String arg : args) {
			command.add(arg);
		}
		File out = new File(home, log);
		// The old log is deleted so the "ready" check cannot match output from an earlier start.
		out.delete();
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
		processes.add(process);
		// Polls the log for "ready" for up to about 30 seconds; the process is returned even if
		// the text never appears.
		for (int i = 0; i < 300 && !read(out).contains("ready"); i++) {
			Thread.sleep(100);
		}
		return process;
	}

	public static void tearDown() {
		for (Process process : processes) {
			process.destroy();
		}
		processes.clear();
	}

	public static String read(File file) throws Exception {
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
	}

	public static void config(String key, String value) {
		Manager_PropertiesUtil.writeValue(key, value, new File(evvinia, "bankcard-config.properties").getPath());
	}

	public static String configValue(String key) {
		return Manager_PropertiesUtil.readValue(key, new File(evvinia, "bankcard-config.properties").getPath());
	}

	/** The cashier's call: a request of name=value pairs, one TransProcess. */
	public static long run(ResponseData res, String... args) {
		RequestData req = new RequestData();
		for (String arg : args) {
			String[] pair = arg.split("=", 2);
			// Every argument must contain '=', because pair[1] is read unconditionally.
			req.PutValue(pair[0], pair[1]);
		}
		return new MisPos().TransProcess(req, res);
	}

	/** The same call on its own thread, while a test answers its dialogs. */
	public static Future<Long> runAsync(final ResponseData res, final String... args) {
		// Each call gets its own single-thread executor, so the test thread stays free to answer
		// dialogs while TransProcess blocks.
		return Executors.newSingleThreadExecutor().submit(new Callable<Long>() {
			public Long call() {
				return run(res, args);
			}
		});
	}

	public static <T extends Window> T waitDialog(Class<T> type) throws Exception {
		for (int i = 0; i < 300; i++) {
			for (Window window : Window.getWindows()) {
				// Scans all windows for up to about 30 seconds. After a match it pauses 300 ms
				// before returning the dialog.
				if (type.isInstance(window) && window.isShowing()) {
					Thread.sleep(300);
					return type.cast(window);
				}
			}
			Thread.sleep(100);
		}
		// fail throws, so the null return is never reached.
		fail("no " + type.getSimpleName() + " shown");
		return null;
	}

	/** Each character pressed and released: digits, '\n' for Enter, '\u001b' for Esc (their key codes). */
	public static void press(final Component target, String keys) throws Exception {
		for (final char key : keys.toCharArray()) {
			for (final int id : new int[] { KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED }) {
				// invokeAndWait dispatches on the event thread and returns only once the event has
				// been handled, which keeps the key order.
				EventQueue.invokeAndWait(new Runnable() {
					public void run() {
						target.dispatchEvent(new KeyEvent(target, id, System.currentTimeMillis(), 0, key, key));
					}
				});
			}
		}
	}

	/** The components of a type below a container, in order. */
	public static <T> List<T> find(Container container, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) {
				found.add(type.cast(component));
			}
			// Recursion goes depth first, so a matching container is listed before its own
			// children and the list follows the component tree.
			if (component instanceof Container) {
				found.addAll(find((Container) component, type));
			}
		}
		return found;
	}
}
