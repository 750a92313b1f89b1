/*
 * Shows a borderless modal dialog in which the operator types digits to pick a card type and then
 * a transaction type. Key presses are handled by the dialog itself. They are matched against the
 * labels and maps of a FunctionPanel, which switches its view from cards to transactions. A caller
 * reads getCardType and getTransType after setVisible(true) returns, and a transType still at 9999
 * means no transaction was chosen.
 */
package com.evvinia.aipmis.allinapy.frm;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.WindowConstants;

public class FrmFunction extends JDialog implements KeyListener {

	private static final long serialVersionUID = 1L;

	// ------------------------------------------------------------------------
	public static void main(String[] args) {
		FrmFunction dialog = new FrmFunction();
		dialog.setVisible(true);
	}

	private String cardType = ""; // 储存所选卡类型
	private long transType = 9999L; // 储存交易类型，9999 表示未选择
	private boolean isCard = true; // 卡信息展示标识

	private FunctionPanel panel = new FunctionPanel();

	// ------------------------------------------------------------------------
	public FrmFunction() {
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setUndecorated(true);// 不显示边框
		// Modal, so setVisible(true) in a caller blocks until keyPressed hides the dialog.
		setModal(true);

		getContentPane().add(panel, BorderLayout.CENTER);

		this.setSize(300, 500);
		this.addKeyListener(this);

		// 居中显示
		Dimension dimension = this.getSize();
		// Centres the dialog on screen: on a 1920-pixel-wide screen, x = (1920 - 300) / 2 = 810.
		int w = (Toolkit.getDefaultToolkit().getScreenSize().width - dimension.width) / 2;
		int h = (Toolkit.getDefaultToolkit().getScreenSize().height - dimension.height) / 2;
		this.setLocation(w, h);
	}

	public String getCardType() {
		return cardType;
	}

	// ------------------------------------------------------------------------
	public long getTransType() {
		return transType;
	}

	// ------------------------------------------------------------------------
	public void keyPressed(KeyEvent e) {
		System.out.println(e.getKeyChar());
		if (e.getKeyChar() == '0') { // 退出
			this.setVisible(false);
		} else {
			String pressKey = String.valueOf(e.getKeyChar());
			String lblValue = "";

			if (isCard) {
				// 获取当前条目信息
				for (JLabel lbl : panel.getLblCards()) {
					// Takes the first label whose text contains the typed character, so '2'
					// matches '2.<name>'; an unmatched key leaves lblValue empty and nothing
					// changes.
					if (lbl.getText().contains(pressKey)) {
						lblValue = lbl.getText();
						break;
					}
				}

				// 存在对应交易时
				if (!lblValue.equals("")) {
					// 获取当前卡信息
					TreeMap<String, String> cardMap = panel.getCardMap();
					Set<String> keySet = cardMap.keySet();

					for (String key : keySet) {
						String value = cardMap.get(key);

						// The label is tied back to its map key through the name it contains,
						// because labels are numbered in file order while cardMap iterates in
						// sorted key order.
						if (lblValue.contains(value)) {
							cardType = key;
							// From here on, key presses go to the transaction branch; isCard is
							// never set back to true.
							isCard = false;
							// 进入交易信息选择
							panel.showTransType(cardType);
							break;
						}
					}
				}
			} else {
				// 获取当前条目信息
				for (JLabel lbl : panel.getLblTransTypes()) {
					if (lbl.getText().contains(pressKey)) {
						lblValue = lbl.getText();
						break;
					}
				}

				// 存在对应交易时
				if (!lblValue.equals("")) {
					// 获取当前交易信息
					TreeMap<String, String> transMap = panel.getTransMap();
					Set<String> keySet = transMap.keySet();

					for (String key : keySet) {
						String value = transMap.get(key);

						if (lblValue.contains(value)) { // 有对应交易
							// Transaction keys must be numeric text, otherwise Long.valueOf throws
							// out of this handler.
							transType = Long.valueOf(key);
							break;
						}
					}
				}
			}
		}

		// The dialog hides only once a transaction is set, which releases the modal caller;
		// choosing a card alone keeps it open.
		if (transType != 9999L) { // 窗口关闭
			this.setVisible(false);
		}
	}

	public void keyReleased(KeyEvent e) {
	}

	public void keyTyped(KeyEvent e) {
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}

	public void setTransType(long transType) {
		this.transType = transType;
	}
}
