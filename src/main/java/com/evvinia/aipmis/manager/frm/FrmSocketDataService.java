/*
 * Sends one request to a host over TCP and waits, with a per-second countdown, for a reply that
 * starts with a two-byte length. showMe starts SocketThread to connect and write the request,
 * schedules TimerTask to run about once a second, and then blocks on countDownLatch. Each tick
 * counts the timeout down and, once the socket is connected, reads the length header and the body
 * into backSocketBuf. The latch is released on a complete reply (result 0), on timeout (-114) or
 * on a connection failure (-115). showMe then stops the timer, closes the streams, hides the
 * dialog and returns result.
 */
package com.evvinia.aipmis.manager.frm;

import com.evvinia.aipmis.manager.model.CommData;
import com.evvinia.aipmis.manager.util.BaseUtil;
import com.evvinia.aipmis.manager.util.Manager_ArrayUtil;
import com.evvinia.aipmis.manager.util.Manager_FuncUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/*******************************************************************************
 * 
 * 
 * 通过Socket与主机交互数据
 * 
 ******************************************************************************/
public class FrmSocketDataService extends JDialog {

	private static final long serialVersionUID = -5472352789997308938L;
	
	private final JPanel contentPanel = new JPanel();
	private JLabel lblTitle;
	private JLabel lblTimeOut;

	/**
	 * Together with the two fields below, this is filled only by the CommData constructor; showMe
	 * needs timeout set.
	 */
	private String ipAddress;// IP地址
	private Integer portNum;// 端口号
	/**
	 * Counted in seconds, because it drops by one on each 1000 ms tick.
	 */
	private Integer timeout;// 交易超时

	private Socket socket;
	private OutputStream outputStream;// 输出流
	private InputStream inputStream;// 输入流

	/**
	 * The request is written to the socket as is, with no framing added here.
	 */
	private byte[] sendSocketBuf = new byte[0];// 发送报文缓冲
	/**
	 * Accumulates the two length bytes followed by the body, so the caller receives the header
	 * too.
	 */
	private byte[] backSocketBuf = new byte[0];// 接收报文缓冲
	private byte[] readbuf;// 接收报文缓冲
	
	private Integer back_len;// 返回报文总长度

	/**
	 * Outcome codes: -113 means nothing was recorded, 0 success, -114 timeout and -115 connection
	 * failure.
	 */
	private long result;

	// 定时器
	ScheduledExecutorService  service = Executors.newSingleThreadScheduledExecutor();
	// 多线程同步技术   
	CountDownLatch countDownLatch = new CountDownLatch(1); 
	
	public byte[] getBackSocketBuf() {
		return backSocketBuf;
	}

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		try {
			FrmSocketDataService dialog = new FrmSocketDataService();
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			dialog.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Leaves the address, port and timeout null, so showMe cannot run on a dialog built this way.
	 */
	public FrmSocketDataService() {
		InitFrm();
	}

	/**
	 * Create the dialog.
	 * 
	 * @param commData
	 */
	public FrmSocketDataService(CommData commData) {
		InitFrm();
		// A port or timeout value that is not a decimal integer makes Integer.valueOf throw, so
		// the dialog is never built.
		ipAddress = commData.GetValue("IpAddress");
		portNum = Integer.valueOf(commData.GetValue("PortNumber"));
		sendSocketBuf = commData.getContentTo();

		timeout = Integer.valueOf(commData.GetValue("TimeOut"));

	}

	private void InitFrm() {

		setUndecorated(true);// 去边框
		setModal(true);// 模式窗体
		setAlwaysOnTop(true);// 总在最前
		setBounds(100, 100, 402, 80);
		getContentPane().setLayout(new BorderLayout());

		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(null);

		lblTitle = new JLabel("");
		lblTitle.setFont(new Font("宋体", Font.PLAIN, 18));
		lblTitle.setBounds(25, 10, 353, 31);
		contentPanel.add(lblTitle);

		lblTimeOut = new JLabel("");
		lblTimeOut.setHorizontalTextPosition(SwingConstants.CENTER);
		lblTimeOut.setHorizontalAlignment(SwingConstants.CENTER);
		lblTimeOut.setForeground(Color.RED);
		lblTimeOut.setFont(new Font("宋体", Font.PLAIN, 18));
		lblTimeOut.setBounds(0, 39, 402, 41);
		contentPanel.add(lblTimeOut);

	}

	// 显示窗口

	public long showMe() {

		System.out.println("FrmSocketDataService showMe!");
		BaseUtil.writePacket("FrmSocketDataService showMe!");
		// This value survives only when no outcome is recorded, for example if the wait is
		// interrupted.
		result = -113;
		lblTitle.setText("正在连接主机，请稍后……");
		lblTimeOut.setText(Integer.toString(timeout));
		// 连接控制，超时控制
		SocketThread st = new SocketThread();
		st.start();
		
		// 计时操作
		ScheduledFuture<?> future = service.scheduleWithFixedDelay(new TimerTask(),50,1000,TimeUnit.MILLISECONDS);
		try {
			// Blocks the calling thread until TimerTask records an outcome.
			countDownLatch.await();
			future.cancel(true);
			// After shutdown the scheduler rejects new tasks, so each instance can run showMe only
			// once.
			service.shutdown();
			System.out.println("线程结束,关闭串口连接");
			hideMe();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return result;
	}
	

	/**
	 * 隐藏窗体
	 */
	public void hideMe() {
		System.out.println("FrmSocketDataService hideMe!");
		BaseUtil.writePacket("FrmSocketDataService hideMe!");
		try {
			// Both streams are assigned together right after connecting, so a non-null input
			// stream means the output stream exists too; closing a socket's stream also closes the
			// socket.
			if (inputStream != null) {
				inputStream.close();
				outputStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		setVisible(false);
	}

	// 1秒钟动作
	ActionListener AL_socket = new ActionListener() {
		// Runs the same per-second logic as TimerTask, but ends by calling hideMe directly instead
		// of releasing the latch.
		public void actionPerformed(ActionEvent e) {
			System.out.println(timeout);// 打印剩余超时数值
			timeout = timeout - 1;
			lblTimeOut.setText(Integer.toString(timeout));// 减一秒
			try {
				// 若socket为null或者没有连接上
				if (socket == null || !socket.isConnected()) {
					lblTitle.setText("正在与主机建立连接，请稍候……");
					return;
				} else {// 连接上以后，读取返回数据
					lblTitle.setText("正在向主机发送数据，等待主机返回数据……");

					// 读取返回数据
					if (inputStream != null & inputStream.available() > 2) {// 开始接收数据

						byte[] data_len = new byte[2];//读取数据长度
						inputStream.read(data_len, 0, 2);

						// Big-endian length: bytes 0x01 0x2C give 1*256+44 = 300 body bytes.
						back_len = (data_len[0] & 0xff) * 256 + (data_len[1] & 0xff);
						backSocketBuf = Manager_ArrayUtil.join(backSocketBuf, data_len);

						readbuf = new byte[back_len];
						
						int nIdx = 0;
						int nReadLen = 0;
						while (nIdx < back_len) {
							nReadLen = inputStream.read(readbuf, nIdx, back_len - nIdx);
							if (nReadLen <= 0) {
								break;
							}
							nIdx += nReadLen;
						}
						
						backSocketBuf = Manager_ArrayUtil.join(backSocketBuf, readbuf);

						if (nIdx >= back_len) {
							Manager_FuncUtil.writePacket("SOCKET_RECEIVE", backSocketBuf, backSocketBuf.length);
							result = 0L;
							hideMe();
						}
					}
				}
			} catch (Exception x) {
				x.printStackTrace();
			} finally {
				if (timeout == 0) {// 计时到0,超时
					result = -114;// 交易超时
					hideMe();
				}
				if (result == -115) {
					hideMe();// 连接失败
				}
			}
		}
	};
	
	/**
	 * Socket线程，处理socket连接以及数据发送
	 */
	class SocketThread extends Thread {
		public void run() {
			try {
				// The connect has no timeout of its own and blocks this thread while the countdown
				// keeps ticking.
				socket = new Socket(ipAddress, portNum);
				outputStream = socket.getOutputStream();
				inputStream = socket.getInputStream();
				// 等待已结束（超时）后才连上：关闭连接，不再发送
				if (countDownLatch.getCount() == 0) {
					socket.close();
					return;
				}
				// 发送数据
				Manager_FuncUtil.writePacket("SOCKET_SEND", sendSocketBuf, sendSocketBuf.length);// 记录发送报文
				outputStream.write(sendSocketBuf);
				outputStream.flush();
			} catch (ConnectException conExc) {
				System.out.println("连接超时");
				// This code is not acted on here; the next TimerTask tick sees it and releases the
				// latch.
				result = -115;// 连接失败
				conExc.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * 计时器线程类
	 */
	private class TimerTask implements Runnable {
		@Override
		public void run() {
			System.out.println(timeout);// 打印剩余超时数值
			// The value is decremented before any check, so a timeout of N ends after about N
			// ticks.
			timeout = timeout - 1;
			lblTimeOut.setText(Integer.toString(timeout));// 减一秒
			try {
				// 若socket为null或者没有连接上
				if (socket == null || !socket.isConnected()) {
					lblTitle.setText("正在与主机建立连接，请稍候……");
					// Even after this early return the finally block still checks for timeout and
					// connection failure on each tick.
					return;
				} else {// 连接上以后，读取返回数据
					lblTitle.setText("正在向主机发送数据，等待主机返回数据……");

					// 读取返回数据
					if (inputStream != null & inputStream.available() > 2) {// 开始接收数据

						byte[] data_len = new byte[2];//读取数据长度
						inputStream.read(data_len, 0, 2);

						// The same big-endian decoding as in AL_socket: high byte times 256 plus
						// low byte.
						back_len = (data_len[0] & 0xff) * 256 + (data_len[1] & 0xff);
						backSocketBuf = Manager_ArrayUtil.join(backSocketBuf, data_len);

						readbuf = new byte[back_len];
						
						int nIdx = 0;
						int nReadLen = 0;
						// Reads until back_len bytes arrive or the stream ends. Each read blocks
						// this timer thread, at most for the seconds left.
						socket.setSoTimeout(Math.max(timeout, 1) * 1000);
						while (nIdx < back_len) {
							nReadLen = inputStream.read(readbuf, nIdx, back_len - nIdx);
							if (nReadLen <= 0) {
								break;
							}
							nIdx += nReadLen;
						}
						
						backSocketBuf = Manager_ArrayUtil.join(backSocketBuf, readbuf);

						// Success only when the whole declared body came in. A host that closes early
						// leaves a short reply, and the wait ends by timeout.
						if (nIdx >= back_len) {
							Manager_FuncUtil.writePacket("SOCKET_RECEIVE", backSocketBuf, backSocketBuf.length);
							result = 0L;
							countDownLatch.countDown();
						}
					}
				}
			} catch (SocketTimeoutException x) {// 主机停止发送，按超时结束
				// Setting the counter to zero makes the finally block report -114 as an ordinary
				// timeout.
				timeout = 0;
			} catch (Exception x) {
				x.printStackTrace();
			} finally {
				if (timeout == 0) {// 计时到0,超时
					result = -114;// 交易超时
					countDownLatch.countDown();
				}
				if (result == -115) {
					countDownLatch.countDown();
				}
			}
		}
	}
	
}
