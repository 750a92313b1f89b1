/*
 * Collects a numeric value typed on the keyboard in a borderless, modal, always-on-top dialog,
 * driven entirely by key-release events. Digit keys append to the raw digit string, Backspace
 * removes one, Escape cancels and Enter confirms. The label shows either the raw digits or, in
 * amount mode, those digits read as cents with two decimals and grouping. Callers apply the
 * setters before making the dialog visible, because a modal setVisible(true) blocks until Enter or
 * Escape hides it, and then read getDataBack.
 */
package com.evvinia.aipmis.manager.frm;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/*******************************************************************************
 * 
 * 输入交易数据窗体，可设置最小与最大输入位数（默认最大12位）
 * 
 ******************************************************************************/
public class FrmGetTransData extends JDialog
{

	private static final long serialVersionUID = 3047820975739544369L;

	/**
	 * Shows the dialog with default settings: no title or label text, plain digits, and between 1
	 * and 12 digits.
	 */
	public static void main(String[] args)
	{
		try
		{
			FrmGetTransData dialog = new FrmGetTransData();
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			dialog.setVisible(true);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private final JPanel contentPanel = new JPanel();
	private final JLabel lblData;
	private final JLabel lblNotice;
	private final JLabel lblTitle;
	private final JLabel lblType;

	/**
	 * Raw digits typed so far, never formatted; the label is rebuilt from it after each edit.
	 */
	private String data = "";
	/**
	 * Stays empty until Enter is accepted or Escape is pressed, so a caller can tell those
	 * outcomes apart.
	 */
	private String DataBack = "";// 独立的返回值

	private String Title = "请输入交易参数";
	private String lbl = "参数";
	private Boolean IsFloat = false;

	/**
	 * Counts raw digits, not formatted characters, so in amount mode 12 digits show as at most
	 * 9,999,999,999.99.
	 */
	private long maxLen = 12;// 最大输入长度
	private long minLen = 1;// 最小输入长度

	/**
	 * 构造函数
	 */
	public FrmGetTransData()
	{
		setUndecorated(true);// 去边框
		setModal(true);// 模式窗体
		setAlwaysOnTop(true);// 总在最前
		setBounds(100, 100, 453, 110);
		getContentPane().setLayout(new BorderLayout());

		// 键盘事件
		addKeyListener(new KeyAdapter()
		{
			public void keyReleased(KeyEvent e)
			{

				// Top-row and numpad digits both qualify, and the appended text is the key's
				// character rather than its key code.
				if ((e.getKeyCode() >= KeyEvent.VK_0 && e.getKeyCode() <= KeyEvent.VK_9)
						|| (e.getKeyCode() >= KeyEvent.VK_NUMPAD0 && e.getKeyCode() <= KeyEvent.VK_NUMPAD9))// 数字键，增加len长度
				{
					// Digits past maxLen are ignored without any notice.
					if (data.length() < maxLen)
					{
						data = data + e.getKeyChar();
						// In amount mode the digits "12345" show as "123.45".
						lblData.setText(IsFloat ? formatToAmount(data) : data);
					}
				}
				else
				{
					switch (e.getKeyCode())// 非数字键
					{
						case KeyEvent.VK_ESCAPE:
							data = "";
							// A fixed marker string, not a typed value, is what a caller sees
							// after a cancel.
							DataBack = "UESR_CANCEL";
							setVisible(false);
							break;
						case KeyEvent.VK_BACK_SPACE:// 退格键，减少len长度
							// Removing the only digit, or pressing Backspace with nothing typed,
							// goes to the else branch and resets the display.
							if (data != "" & data.length() != 1)
							{
								data = data.substring(0, data.length() - 1);
								lblData.setText(IsFloat ? formatToAmount(data) : data);
							}
							else
							{
								data = "";
								// Amount mode shows 0.00 instead of an empty label, matching
								// setIsFloat.
								lblData.setText(IsFloat ? "0.00" : "");
							}
							break;
						case KeyEvent.VK_ENTER:// 回车键
							// The confirmed value is read from the label, not from the raw digits.
							// In amount mode it is the formatted amount, so minLen counts the dot
							// too. The raw digits stay, so typing goes on after a refused value.
							// "1,234.56" becomes "1234.56".
							DataBack = lblData.getText().replace(",", "");// 替换特殊字符
							// With minLen 1 in amount mode, "0.00" is refused by the second check
							// while "0.05" (length 4) is accepted.
							if (DataBack.length() >= minLen && !"0.00".equals(DataBack))// 非空
							{
								setVisible(false);
							}
							else
							{
								// The dialog stays open, so the user can edit and press Enter
								// again.
								lblNotice.setText("输入格式有误，请确认后继续");
							}
							break;
					}// end switch
				}
			}
		});

		contentPanel.setBackground(Color.LIGHT_GRAY);
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(null);

		// 标题
		lblTitle = new JLabel("");
		lblTitle.setBounds(0, 0, 453, 27);
		lblTitle.setOpaque(true);
		lblTitle.setBackground(Color.ORANGE);
		lblTitle.setFont(new Font("微软雅黑", Font.BOLD, 16));
		contentPanel.add(lblTitle);

		// 文字
		lblType = new JLabel("");
		lblType.setBounds(0, 28, 167, 45);
		lblType.setHorizontalAlignment(SwingConstants.RIGHT);
		lblType.setFont(new Font("微软雅黑", Font.BOLD, 32));
		contentPanel.add(lblType);

		// ESC退出事件
		JLabel lblEsc = new JLabel("ESC=退出");
		lblEsc.setFont(new Font("微软雅黑", Font.PLAIN, 12));
		lblEsc.setHorizontalAlignment(SwingConstants.LEFT);
		lblEsc.setBounds(10, 83, 83, 15);
		contentPanel.add(lblEsc);

		// ENTER键事件
		JLabel lblEnter = new JLabel("ENTER=确认");
		lblEnter.setFont(new Font("微软雅黑", Font.PLAIN, 12));
		lblEnter.setHorizontalAlignment(SwingConstants.RIGHT);
		lblEnter.setBounds(341, 83, 102, 15);
		contentPanel.add(lblEnter);

		// 数字标签
		lblData = new JLabel("");
		lblData.setForeground(Color.WHITE);
		lblData.setHorizontalAlignment(SwingConstants.RIGHT);
		lblData.setFont(new Font("微软雅黑", Font.BOLD, 32));
		lblData.setBounds(161, 28, 282, 45);
		contentPanel.add(lblData);

		// 提示标签
		lblNotice = new JLabel("");
		lblNotice.setForeground(Color.RED);
		lblNotice.setHorizontalAlignment(SwingConstants.CENTER);
		lblNotice.setFont(new Font("微软雅黑", Font.PLAIN, 12));
		lblNotice.setBounds(103, 83, 235, 15);
		contentPanel.add(lblNotice);
	}

	/**
	 * 获取最终的交易数据
	 * 
	 * @return
	 */
	public String getDataBack()
	{
		return DataBack;
	}

	/**
	 * 设置是否为浮点数
	 * 
	 * @param isFloat
	 */
	public void setIsFloat(Boolean isFloat)
	{
		this.IsFloat = isFloat;
		// Only the label is reset; digits already typed in data are kept.
		lblData.setText(IsFloat ? "0.00" : "");
	}

	/**
	 * 设置文字标签
	 * 
	 * @param lbl
	 */
	public void setLbl(String lbl)
	{
		this.lbl = lbl;
		// A label such as "Amount" is shown as "Amount:"; the empty literal leaves the displayed
		// label unchanged.
		if (this.lbl != "")
		{
			this.lbl = this.lbl + ":";
			lblType.setText(this.lbl);
		}
	}

	/**
	 * 设置最大输入长度
	 * 
	 * @param maxLen
	 */
	public void setMaxLen(long maxLen)
	{
		this.maxLen = maxLen;
	}

	/**
	 * 设置最小输入长度
	 * 
	 * @param minLen
	 */
	public void setMinLen(long minLen)
	{
		this.minLen = minLen;
	}

	/**
	 * 设置标题
	 * 
	 * @param title
	 */
	public void setTitle(String title)
	{
		this.Title = title;
		if (this.Title != "")
		{
			// Two leading spaces pad the text away from the left edge, e.g. "Pay" shows as "
			// Pay:".
			this.Title = "  " + this.Title + ":";
			lblTitle.setText(this.Title);
		}
	}

	/**
	 * 格式化金额
	 * 
	 * @param str
	 * @return
	 */
	private String formatToAmount(String str)
	{
		// Called only with at least one digit present, so parseDouble always gets a number;
		// "123456" becomes 1234.56 and is shown as "1,234.56".
		return String.format("%1$,03.2f", Double.parseDouble(str) / 100);// 输入值除以100，保留两位小数
	}

}
