/*
 * Builds the menu panel used by the function dialog and loads its data from the classpath resource
 * /function.txt. initCardInfo parses the card entries into cardMap and lblCards, and each card's
 * transactions into cardTransMap. showCardType lays out the card list followed by an exit line.
 * showTransType later clears the panel and lays out one card's transactions, loading them into
 * transMap and lblTransTypes through initTransInfo.
 */
package com.evvinia.aipmis.allinapy.frm;

import java.awt.Font;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * @describe : 辅助功能面板
 */
class FunctionPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private JLabel lblTitle = new JLabel("辅助功能");
	private JLabel lblExit = new JLabel("0.退  出");

	private List<JLabel> lblCards = new ArrayList<JLabel>(); // 保存所有卡品牌信息，如:1.银联标准卡
	private List<JLabel> lblTransTypes = new ArrayList<JLabel>(); // 保存交易信息
	private TreeMap<String, String> cardMap = new TreeMap<String, String>(); // 保存所有卡类型相关信息
	private TreeMap<String, String> transMap = new TreeMap<String, String>(); // 保存全部交易类型相关信息
	private TreeMap<String, TreeMap<String, String>> cardTransMap = new TreeMap<String, TreeMap<String, String>>(); // 保存所有卡类型中所有交易信息

	private Font font = new Font("黑体", Font.BOLD, 24);

	// ------------------------------------------------------------------------
	public FunctionPanel() {
		super();
		// With a null layout, each label is placed only by its own setBounds call.
		this.setLayout(null); // 取消默认的居中放置

		this.add(lblTitle);
		lblTitle.setFont(font);
		lblTitle.setBounds(100, 30, 200, 30);

		// Data must be loaded first, since showCardType only lays out the labels already in
		// lblCards.
		initCardInfo();
		showCardType();
	}

	public TreeMap<String, String> getCardMap() {
		return cardMap;
	}

	public TreeMap<String, TreeMap<String, String>> getCardTransMap() {
		return cardTransMap;
	}

	public List<JLabel> getLblCards() {
		return lblCards;
	}

	public List<JLabel> getLblTransTypes() {
		return lblTransTypes;
	}

	public TreeMap<String, String> getTransMap() {
		return transMap;
	}

	// ------------------------------------------------------------------------
	/**
	 * 读取卡类型信息及各卡类型对应的交易类型信息
	 */
	public void initCardInfo() {
		InputStream is = null;
		BufferedReader br = null;

		try {
			is = getClass().getResourceAsStream(
					"/function.txt");
			br = new BufferedReader(new InputStreamReader(is));

			String s = "";
			String cardType = "";
			String cardName = "";

			String transType = "";
			String transName = "";

			boolean cardFlag = false;
			int num = 1;

			// Lines before the first line containing '-' are card entries of the form 'type=name'.
			// After that line, a line '[type]' naming a known card type starts that card's
			// transaction list.
			while ((s = br.readLine()) != null) {
				if (s.contains("-")) { // 交易标识
					cardFlag = true;
				}

				if (!s.contains("-")) { // 卡信息
					if (!cardFlag) {
						// A line without '=' makes ary[1] throw; the catch below prints it and
						// parsing stops, keeping whatever was read so far.
						String[] ary = s.split("=");
						cardType = ary[0];
						cardName = ary[1];

						// 获取全部卡种类型
						lblCards.add(new JLabel(num + "." + cardName));
						// 获取所有卡类型及交易信息
						cardMap.put(cardType, cardName);
						// Card labels are numbered 1, 2, … in file order, so the first entry
						// becomes '1.' plus its name.
						num++;
					}

					// 获取所有交易类型
					Set<String> cardSet = cardMap.keySet();
					for (String key : cardSet) {
						if (s.equals("[" + key + "]")) {
							TreeMap<String, String> transMap = new TreeMap<String, String>();

							// Reads 'code=name' lines until a line containing '-', which is
							// consumed here. The list is stored in cardTransMap only when such a
							// line ends it.
							while ((s = br.readLine()) != null) {
								if (s.contains("-")) { // 开始读取下一类交易信息
									cardTransMap.put(key, transMap);
									break;
								}

								// 获取全部交易类型
								String[] ary = s.split("=");
								transType = ary[0];
								transName = ary[1];

								transMap.put(transType, transName);
							}
						}
					}
				}
			}

			br.close();
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void initTransInfo(String cardType) {
		// A card type with no stored section yields null here, and keySet then throws a
		// NullPointerException.
		transMap = cardTransMap.get(cardType); // 获取所选类型全部交易数据
		Set<String> keySet = transMap.keySet();

		int num = 1;
		// Numbering follows the TreeMap's sorted string keys, so a key '10' is numbered before a
		// key '2'.
		for (String key : keySet) {
			String transName = transMap.get(key);
			lblTransTypes.add(new JLabel(num + "." + transName));
			num++;
		}
	}

	public void setCardMap(TreeMap<String, String> cardMap) {
		this.cardMap = cardMap;
	}

	public void setCardTransMap(
			TreeMap<String, TreeMap<String, String>> cardTransMap) {
		this.cardTransMap = cardTransMap;
	}

	public void setLblCards(List<JLabel> lblCards) {
		this.lblCards = lblCards;
	}

	public void setLblTransTypes(List<JLabel> lblTransTypes) {
		this.lblTransTypes = lblTransTypes;
	}

	public void setTransMap(TreeMap<String, String> transMap) {
		this.transMap = transMap;
	}

	public void showCardType() {
		int i = 0;
		for (; i < lblCards.size(); i++) {
			this.add(lblCards.get(i));

			lblCards.get(i).setFont(font);
			// Rows are 30 pixels apart starting at y = 60. The exit label takes the next row, so
			// with three cards it sits at (3 + 1) * 30 + 30 = 150.
			lblCards.get(i).setBounds(50, (i + 1) * 30 + 30, 200, 30);
		}

		this.add(lblExit);
		lblExit.setFont(font);
		lblExit.setBounds(50, (i + 1) * 30 + 30, 200, 30);
	}

	public void showTransType(String cardType) {
		// Drops the card labels; the title and the exit label are added back around the
		// transaction rows.
		this.removeAll();
		this.setLayout(null); // 取消默认的居中放置

		this.add(lblTitle);
		lblTitle.setFont(font);
		lblTitle.setBounds(100, 30, 200, 30);

		initTransInfo(cardType);

		int i = 0;
		for (; i < lblTransTypes.size(); i++) {
			this.add(lblTransTypes.get(i));
			lblTransTypes.get(i).setFont(font);
			lblTransTypes.get(i).setBounds(50, (i + 1) * 30 + 30, 200, 30);
		}

		this.add(lblExit);
		lblExit.setFont(font);
		lblExit.setBounds(50, (i + 1) * 30 + 30, 200, 30);
	}
}
