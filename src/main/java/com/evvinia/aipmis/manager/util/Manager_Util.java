/*
 * Holds the card module's settings as static strings, which stay empty until init reads them from
 * a properties file. A key missing from the file leaves its setting empty. Every getter returns
 * the last loaded value. setComm changes the port in memory only, and the next init overwrites it
 * with the file's value.
 */
package com.evvinia.aipmis.manager.util;

import java.util.Properties;

/**
 * 卡模块的参数，由 init 从模块的配置文件（如 bankcard-config.properties）读入
 */
public class Manager_Util {

	private static String appName = "";// 应用名称
	private static String comm = "";// 串口
	private static String commRate = "";// 串口速率
	private static String timeOut = "";// 串口超时（秒）
	private static String posType = "";// 终端类型：SOFTPOS_SYB、SOFTPOS、COMPOS
	private static String isSettle = "";// 是否隔日自动签到：TRUE、FALSE
	private static String isScan = "";// 是否支持扫码：TRUE、FALSE
	/**
	 * Kept as text; the print helpers parse it with Integer.parseInt.
	 */
	private static String papers = "";// 打印联数
	private static String printPath = "";// 打印文件或打印端口

	public static void init(Class<?> cls, String filePath) {
		// Keys are looked up in upper case. Every field is reassigned on each call, so a reload
		// drops any earlier setComm.
		Properties properties = Manager_PropertiesUtil.readProp(filePath);
		appName = properties.getProperty("APPNAME", "");
		comm = properties.getProperty("COMPORT", "");
		commRate = properties.getProperty("COMMRATE", "");
		timeOut = properties.getProperty("TIMEOUT", "");
		posType = properties.getProperty("POSTYPE", "");
		isSettle = properties.getProperty("ISSETTLE", "");
		isScan = properties.getProperty("ISSCAN", "");
		papers = properties.getProperty("PAPERS", "");
		printPath = properties.getProperty("PRINTPATH", "");
	}

	public static String getAppName() {
		return appName;
	}

	public static String getComm() {
		return comm;
	}

	public static void setComm(String comm) {
		Manager_Util.comm = comm;
	}

	public static String getCommRate() {
		return commRate;
	}

	public static String getTimeOut() {
		return timeOut;
	}

	public static String getPosType() {
		return posType;
	}

	public static boolean getIsSettle() {
		// Only the exact text TRUE counts; "true" or an empty value gives false, and getIsScan
		// follows the same rule.
		return "TRUE".equals(isSettle);
	}

	public static boolean getIsScan() {
		return "TRUE".equals(isScan);
	}

	public static String getPapers() {
		return papers;
	}

	public static String getPrintPath() {
		return printPath;
	}
}
