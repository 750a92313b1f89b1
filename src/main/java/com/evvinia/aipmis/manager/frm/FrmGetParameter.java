/*
 * Shows a borderless, modal, always-on-top settings dialog that edits one properties file of
 * connection and printing settings across three tabs. The two-argument constructor first builds
 * every widget in initialize, then derives the file path and calls initParameter, which copies the
 * file's values into the widgets and attaches the button listeners. Confirm gathers the widget
 * values into new properties, writes them to the same path and passes that path to
 * Manager_Util.init; Cancel only hides the dialog. The terminal-type combo decides whether the
 * print-copy and print-path fields are shown.
 */
package com.evvinia.aipmis.manager.frm;

import com.evvinia.aipmis.manager.util.BaseUtil;
import com.evvinia.aipmis.manager.util.Manager_PropertiesUtil;
import com.evvinia.aipmis.manager.util.Manager_Util;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;

/**
 * Modal, so a caller's setVisible(true) blocks until Confirm or Cancel hides the dialog.
 */
public class FrmGetParameter extends JDialog {
	private static final long serialVersionUID = 1L;
	private JPanel contentPane;
	// 声明变量
	private JTextField textAppName;
	private JTextField textPrintNum;
	/**
	 * Public, unlike the other fields, so code outside the class can read or set the print path
	 * directly; its text is saved under PRINTPATH on Confirm.
	 */
	public JTextField textPrintPath;
	private JTextField textCommNo;
	private JComboBox cboPosType;
	private JComboBox cboCommRate;
	private JTextField textCommTimeOut;
	private JButton btnSubmit;
	private JButton btncancle;
	/**
	 * The print labels are kept as fields rather than locals because the terminal-type listener
	 * shows and hides them together with their text fields.
	 */
	private JLabel lblPrintNum;
	private JLabel lblPrintPath;
	private JLabel lblCardType;
	private JComboBox cboCardType;
	private JLabel lblIsSettle;
	private JComboBox cboIsSettle;

	/**
	 * Path of the properties file that is both loaded and saved; only the two-argument constructor
	 * sets it, so it stays null after the no-argument one.
	 */
	private String filepath;
	

	/**
	 * 主函数
	 */
	public static void main(String[] args) {
		// Builds the dialog on the Swing event thread with the no-argument constructor, so no file
		// is loaded and the buttons get no listeners; closing the window ends the whole JVM.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {

					FrmGetParameter frame = new FrmGetParameter();
					frame.addWindowListener(new WindowAdapter() {
						@Override
						public void windowClosing(WindowEvent e) {
							System.exit(0);
						}
					});
					frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * reqCardType picks the card-type combo entry; cardClzPath is the prefix of the config file
	 * name.
	 */
	public FrmGetParameter(String reqCardType, String cardClzPath) {
		setUndecorated(true);
		setModal(true);
		setAlwaysOnTop(true);
		// initialize must run first, because initParameter writes into the widgets it creates and
		// adds listeners to its buttons, and those fields are null until then.
		initialize();
		
		// For example, a cardClzPath of "pos" gives "pos-config.properties", which BaseUtil turns
		// into the path that is read now and written on Confirm.
		filepath = BaseUtil.getRelativeFilePath(cardClzPath+"-config.properties");
		
		initParameter(reqCardType);
	}
	
	/**
	 * Builds only the layout: filepath stays null, and neither button has a listener unless
	 * initParameter is called later.
	 */
	public FrmGetParameter() {
		setUndecorated(true);
		setModal(true);
		setAlwaysOnTop(true);
		initialize();
	}

	/**
	 * 初始化参数
	 */
	public void initParameter(String cardtype) {
		// A read failure is only printed; the listeners below are still attached, so the dialog
		// stays usable with whatever values were set before the failure.
		try {
			//读取内容
			Properties properties = Manager_PropertiesUtil.readProp(filepath);
			// A key missing from the file yields null, which leaves that text field empty.
			textAppName.setText(properties.getProperty("APPNAME"));
			textCommNo.setText(properties.getProperty("COMPORT"));
			textCommTimeOut.setText(properties.getProperty("TIMEOUT"));
			// For the combos, a value that is not one of their listed items leaves the current
			// selection unchanged. Setting POSTYPE here also fires the terminal-type listener
			// added in initialize, so a stored SOFTPOS makes the print fields visible.
			cboPosType.setSelectedItem(properties.getProperty("POSTYPE"));
			cboCommRate.setSelectedItem(properties.getProperty("COMMRATE"));
			cboIsSettle.setSelectedItem(properties.getProperty("ISSETTLE"));
			textPrintNum.setText(properties.getProperty("PAPERS"));
			textPrintPath.setText(properties.getProperty("PRINTPATH"));
			cboCardType.setSelectedItem(cardtype);

		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// Cancel only hides the dialog, which releases a caller blocked in setVisible(true);
		// nothing is written.
		btncancle.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		btnSubmit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// A fresh Properties, so it holds only the eight keys set below.
					Properties properties = new Properties();
					properties.setProperty("APPNAME", textAppName.getText());
					properties.setProperty("TIMEOUT", textCommTimeOut.getText());
					properties.setProperty("COMPORT", textCommNo.getText());
					properties.setProperty("POSTYPE", cboPosType.getSelectedItem().toString());
					properties.setProperty("COMMRATE", cboCommRate.getSelectedItem().toString());
					
					properties.setProperty("ISSETTLE", cboIsSettle.getSelectedItem().toString());
					properties.setProperty("PAPERS", textPrintNum.getText());
					properties.setProperty("PRINTPATH", textPrintPath.getText());
					// Written before Manager_Util.init so that init is handed the path of the file
					// just saved. If either step throws, the error is printed and the dialog stays
					// open.
					Manager_PropertiesUtil.writeProp(properties, filepath);
					Manager_Util.init(getClass(),filepath);
					setVisible(false);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		});
	}

	/**
	 * 创建界面
	 */
	public void initialize() {
		// The content pane uses absolute positions: the 40-pixel title band at y 0, the tabs from
		// y 40 to 208, and the button strip from 208 to 241, inside the 251-pixel-high dialog.
		setBounds(300, 300, 350, 251);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		contentPane = new JPanel();
		// The 7-pixel border draws a frame around the undecorated dialog.
		contentPane.setBorder(new LineBorder(SystemColor.activeCaption, 7));
		setContentPane(contentPane);
		contentPane.setLayout(null);

		JTabbedPane TabbedPane = new JTabbedPane(JTabbedPane.TOP);
		TabbedPane.setBounds(10, 40, 330, 168);
		// With a null layout on the content pane, the bounds set above decide the size, not this
		// preferred size.
		TabbedPane.setPreferredSize(new Dimension(300, 300));

		// Created here but added as the last tab, so the tab order is MIS, print, then POS.
		JPanel PosParameter = new JPanel();
		JPanel MisParameter = new JPanel();
		MisParameter.setToolTipText("MIS参数");
		MisParameter.setBorder(null);
		TabbedPane.add("MIS参数", MisParameter);
		GridBagLayout gbl_MisParameter = new GridBagLayout();
		// Column 0 and row 0 hold no component; their widths of 45 and 30 pixels only indent the
		// fields. The trailing 0 size and Double.MIN_VALUE weight add an empty last column and row
		// that take up any extra space.
		gbl_MisParameter.columnWidths = new int[] { 45, 60, 66, 0 };
		gbl_MisParameter.rowHeights = new int[] { 30, 21, 21, 21, 0 };
		gbl_MisParameter.columnWeights = new double[] { 0.0, 0.0, 0.0, Double.MIN_VALUE };
		gbl_MisParameter.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE };
		MisParameter.setLayout(gbl_MisParameter);

		JLabel lblCommNo = new JLabel("串口号：");
		GridBagConstraints gbc_lblCommNo = new GridBagConstraints();
		gbc_lblCommNo.anchor = GridBagConstraints.EAST;
		gbc_lblCommNo.insets = new Insets(0, 0, 5, 5);
		gbc_lblCommNo.gridx = 1;
		gbc_lblCommNo.gridy = 1;
		MisParameter.add(lblCommNo, gbc_lblCommNo);

		textCommNo = new JTextField();
		textCommNo.setColumns(10);
		GridBagConstraints gbc_textCommNo = new GridBagConstraints();
		gbc_textCommNo.anchor = GridBagConstraints.NORTHWEST;
		gbc_textCommNo.insets = new Insets(0, 0, 5, 0);
		gbc_textCommNo.gridx = 2;
		gbc_textCommNo.gridy = 1;
		MisParameter.add(textCommNo, gbc_textCommNo);

		JLabel lblCommRate = new JLabel("串口速率：");
		GridBagConstraints gbc_lblCommRate = new GridBagConstraints();
		gbc_lblCommRate.anchor = GridBagConstraints.EAST;
		gbc_lblCommRate.insets = new Insets(0, 0, 5, 5);
		gbc_lblCommRate.gridx = 1;
		gbc_lblCommRate.gridy = 2;
		MisParameter.add(lblCommRate, gbc_lblCommRate);

		// Only these two rates can be chosen; a COMMRATE in the file outside them leaves 9600, the
		// first item added, selected.
		cboCommRate = new JComboBox();
		cboCommRate.addItem("9600");
		cboCommRate.addItem("115200");
		GridBagConstraints gbc_cboCommRate = new GridBagConstraints();
		gbc_cboCommRate.insets = new Insets(0, 0, 5, 0);
		gbc_cboCommRate.anchor = GridBagConstraints.NORTH;
		gbc_cboCommRate.fill = GridBagConstraints.HORIZONTAL;
		gbc_cboCommRate.gridx = 2;
		gbc_cboCommRate.gridy = 2;
		MisParameter.add(cboCommRate, gbc_cboCommRate);
		
		lblIsSettle = new JLabel("是否自动结算：");
		GridBagConstraints gbc_lblIsSettle = new GridBagConstraints();
		gbc_lblIsSettle.anchor = GridBagConstraints.EAST;
		gbc_lblIsSettle.insets = new Insets(0, 0, 0, 5);
		gbc_lblIsSettle.gridx = 1;
		gbc_lblIsSettle.gridy = 3;
		MisParameter.add(lblIsSettle, gbc_lblIsSettle);
		
		// Its string TRUE or FALSE is saved as-is under ISSETTLE.
		cboIsSettle = new JComboBox();
		cboIsSettle.addItem("TRUE");
		cboIsSettle.addItem("FALSE");
		GridBagConstraints gbc_cboIsSettle = new GridBagConstraints();
		gbc_cboIsSettle.fill = GridBagConstraints.HORIZONTAL;
		gbc_cboIsSettle.gridx = 2;
		gbc_cboIsSettle.gridy = 3;
		MisParameter.add(cboIsSettle, gbc_cboIsSettle);
		
		JPanel PrintParameter = new JPanel();
		TabbedPane.add("打印参数", PrintParameter);
		GridBagLayout gbl_PrintParameter = new GridBagLayout();
		gbl_PrintParameter.columnWidths = new int[] { 110, 66, 0 };
		gbl_PrintParameter.rowHeights = new int[] { 20, 21, 21, 21, 0 };
		gbl_PrintParameter.columnWeights = new double[] { 0.0, 0.0, Double.MIN_VALUE };
		gbl_PrintParameter.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE };
		PrintParameter.setLayout(gbl_PrintParameter);

		JLabel lblPosType = new JLabel("终端类型：");
		GridBagConstraints gbc_lblPosType = new GridBagConstraints();
		gbc_lblPosType.anchor = GridBagConstraints.EAST;
		gbc_lblPosType.insets = new Insets(0, 0, 5, 5);
		gbc_lblPosType.gridx = 0;
		gbc_lblPosType.gridy = 1;
		PrintParameter.add(lblPosType, gbc_lblPosType);

		// Adding the first item selects SOFTPOS_SYB before any listener exists.
		cboPosType = new JComboBox();
		cboPosType.addItem("SOFTPOS_SYB");
		cboPosType.addItem("SOFTPOS");
		cboPosType.addItem("COMPOS");
		GridBagConstraints gbc_cboPosType = new GridBagConstraints();
		gbc_cboPosType.anchor = GridBagConstraints.NORTH;
		gbc_cboPosType.fill = GridBagConstraints.HORIZONTAL;
		gbc_cboPosType.insets = new Insets(0, 0, 5, 0);
		gbc_cboPosType.gridx = 1;
		gbc_cboPosType.gridy = 1;
		PrintParameter.add(cboPosType, gbc_cboPosType);

		lblPrintNum = new JLabel("打印联数：");
		GridBagConstraints gbc_lblPrintNum = new GridBagConstraints();
		gbc_lblPrintNum.anchor = GridBagConstraints.EAST;
		gbc_lblPrintNum.insets = new Insets(0, 0, 5, 5);
		gbc_lblPrintNum.gridx = 0;
		gbc_lblPrintNum.gridy = 2;
		PrintParameter.add(lblPrintNum, gbc_lblPrintNum);

		textPrintNum = new JTextField();
		textPrintNum.setColumns(10);
		GridBagConstraints gbc_textPrintNum = new GridBagConstraints();
		gbc_textPrintNum.anchor = GridBagConstraints.NORTHWEST;
		gbc_textPrintNum.insets = new Insets(0, 0, 5, 0);
		gbc_textPrintNum.gridx = 1;
		gbc_textPrintNum.gridy = 2;
		PrintParameter.add(textPrintNum, gbc_textPrintNum);

		lblPrintPath = new JLabel("打印文件/打印端口：");
		GridBagConstraints gbc_lblPrintPath = new GridBagConstraints();
		gbc_lblPrintPath.anchor = GridBagConstraints.EAST;
		gbc_lblPrintPath.insets = new Insets(0, 0, 0, 5);
		gbc_lblPrintPath.gridx = 0;
		gbc_lblPrintPath.gridy = 3;
		PrintParameter.add(lblPrintPath, gbc_lblPrintPath);

		textPrintPath = new JTextField();
		GridBagConstraints gbc_textPrintPath = new GridBagConstraints();
		gbc_textPrintPath.anchor = GridBagConstraints.NORTHWEST;
		gbc_textPrintPath.gridx = 1;
		gbc_textPrintPath.gridy = 3;
		PrintParameter.add(textPrintPath, gbc_textPrintPath);
		textPrintPath.setColumns(10);
		
		TabbedPane.add("POS参数", PosParameter);
		GridBagLayout gbl_PosParameter = new GridBagLayout();
		gbl_PosParameter.columnWidths = new int[] { 110, 66, 0 };
		gbl_PosParameter.rowHeights = new int[] { 20, 21, 21, 0, 0 };
		gbl_PosParameter.columnWeights = new double[] { 0.0, 0.0, Double.MIN_VALUE };
		gbl_PosParameter.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE };
		PosParameter.setLayout(gbl_PosParameter);
		
		JLabel lblAppName = new JLabel("应用名称：");
		GridBagConstraints gbc_lblAppName = new GridBagConstraints();
		gbc_lblAppName.anchor = GridBagConstraints.EAST;
		gbc_lblAppName.insets = new Insets(0, 0, 5, 5);
		gbc_lblAppName.gridx = 0;
		gbc_lblAppName.gridy = 1;
		PosParameter.add(lblAppName, gbc_lblAppName);

		textAppName = new JTextField();
		GridBagConstraints gbc_textAppName = new GridBagConstraints();
		gbc_textAppName.anchor = GridBagConstraints.NORTHWEST;
		gbc_textAppName.insets = new Insets(0, 0, 5, 0);
		gbc_textAppName.gridx = 1;
		gbc_textAppName.gridy = 1;
		PosParameter.add(textAppName, gbc_textAppName);
		textAppName.setColumns(10);
	
		JLabel lblCommTimeOut = new JLabel("串口超时：");
		GridBagConstraints gbc_lblCommTimeOut = new GridBagConstraints();
		gbc_lblCommTimeOut.anchor = GridBagConstraints.EAST;
		gbc_lblCommTimeOut.insets = new Insets(0, 0, 5, 5);
		gbc_lblCommTimeOut.gridx = 0;
		gbc_lblCommTimeOut.gridy = 2;
		PosParameter.add(lblCommTimeOut, gbc_lblCommTimeOut);

		textCommTimeOut = new JTextField();
		GridBagConstraints gbc_textCommTimeOut = new GridBagConstraints();
		gbc_textCommTimeOut.insets = new Insets(0, 0, 5, 0);
		gbc_textCommTimeOut.fill = GridBagConstraints.HORIZONTAL;
		gbc_textCommTimeOut.gridx = 1;
		gbc_textCommTimeOut.gridy = 2;
		PosParameter.add(textCommTimeOut, gbc_textCommTimeOut);
		textCommTimeOut.setColumns(10);

		lblCardType = new JLabel("卡类型：");
		GridBagConstraints gbc_lblCardType = new GridBagConstraints();
		gbc_lblCardType.anchor = GridBagConstraints.EAST;
		gbc_lblCardType.insets = new Insets(0, 0, 0, 5);
		gbc_lblCardType.gridx = 0;
		gbc_lblCardType.gridy = 3;
		PosParameter.add(lblCardType, gbc_lblCardType);

		// The choices 01, 02 and 99 are the only card types a caller's reqCardType can select.
		cboCardType = new JComboBox();
		cboCardType.addItem("01");
		cboCardType.addItem("02");
		cboCardType.addItem("99");
		GridBagConstraints gbc_cboCardType = new GridBagConstraints();
		gbc_cboCardType.fill = GridBagConstraints.HORIZONTAL;
		gbc_cboCardType.gridx = 1;
		gbc_cboCardType.gridy = 3;
		PosParameter.add(cboCardType, gbc_cboCardType);
		// The tabbed pane is placed on the content pane only after all three tabs are filled.
		getContentPane().add(TabbedPane);

		JPanel SubmitAndCancle = new JPanel();
		SubmitAndCancle.setBackground(SystemColor.control);
		SubmitAndCancle.setBounds(8, 208, 332, 33);
		contentPane.add(SubmitAndCancle);
		GridBagLayout gbl_SubmitAndCancle = new GridBagLayout();
		gbl_SubmitAndCancle.columnWidths = new int[] { 71, 57, 70, 0, 0, 0 };
		gbl_SubmitAndCancle.rowHeights = new int[] { 33, 0 };
		gbl_SubmitAndCancle.columnWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE };
		gbl_SubmitAndCancle.rowWeights = new double[] { 0.0, Double.MIN_VALUE };
		SubmitAndCancle.setLayout(gbl_SubmitAndCancle);

		// The Confirm and Cancel actions are attached in initParameter, not here.
		btnSubmit = new JButton("确认");
		GridBagConstraints gbc_btnSubmit = new GridBagConstraints();
		gbc_btnSubmit.anchor = GridBagConstraints.WEST;
		gbc_btnSubmit.insets = new Insets(0, 0, 0, 5);
		gbc_btnSubmit.gridx = 1;
		gbc_btnSubmit.gridy = 0;
		SubmitAndCancle.add(btnSubmit, gbc_btnSubmit);

		btncancle = new JButton("取消");
		GridBagConstraints gbc_btncancle = new GridBagConstraints();
		gbc_btncancle.fill = GridBagConstraints.HORIZONTAL;
		gbc_btncancle.insets = new Insets(0, 0, 0, 5);
		gbc_btncancle.gridx = 3;
		gbc_btncancle.gridy = 0;
		SubmitAndCancle.add(btncancle, gbc_btncancle);

		JPanel Title = new JPanel();
		Title.setBackground(SystemColor.activeCaption);
		Title.setBounds(2, 0, 348, 40);
		contentPane.add(Title);
		Title.setLayout(null);

		// A plain label in a coloured panel serves as the title, since the dialog has no window
		// title bar.
		JLabel lblTitle = new JLabel("参数设置");
		lblTitle.setFont(new Font("宋体", Font.BOLD, 19));
		lblTitle.setBackground(SystemColor.activeCaption);
		lblTitle.setBounds(10, 8, 82, 26);
		Title.add(lblTitle);
		//根据终端选择显示参数
		cboPosType.addItemListener(new ItemListener() {
			// An ItemListener runs for both the deselected and selected events of one change, and
			// each run computes the same flag. Only the exact string SOFTPOS shows the print
			// fields, so SOFTPOS_SYB and COMPOS hide them; for example, switching from SOFTPOS to
			// COMPOS hides all four.
			public void itemStateChanged(ItemEvent e) {
				boolean isSoftPos = cboPosType.getSelectedItem().equals("SOFTPOS");
				lblPrintNum.setVisible(isSoftPos);
				lblPrintPath.setVisible(isSoftPos);
				textPrintNum.setVisible(isSoftPos);
				textPrintPath.setVisible(isSoftPos);
			}
		});
		// SOFTPOS_SYB is already selected, so no event fires for it: the print fields start hidden.
		lblPrintNum.setVisible(false);
		lblPrintPath.setVisible(false);
		textPrintNum.setVisible(false);
		textPrintPath.setVisible(false);

	}
}
