/*
 * Runs one POS card transaction for a caller that passes request and response objects, and returns
 * 0 or a negative or terminal status code. MC_Tran first lets CommDataService rewrite QR requests,
 * then loads the card's properties file. It opens dialogs for missing amount, payment code or old
 * trace number. Once a day it sends a sign-in transaction before the real one, and repeats each
 * send while the terminal asks for redialing. The reply then goes into the response, and soft-POS
 * setups print a slip or settlement file.
 */
package com.evvinia.aipmis.bankcard.service;

import com.evvinia.aipmis.manager.frm.FrmGetParameter;
import com.evvinia.aipmis.manager.frm.FrmGetTransData;
import com.evvinia.aipmis.manager.frm.FrmSocketDataService;
import com.evvinia.aipmis.manager.model.m_RequestData;
import com.evvinia.aipmis.manager.model.m_ResponseData;
import com.evvinia.aipmis.manager.util.BaseUtil;
import com.evvinia.aipmis.manager.util.Manager_FuncUtil;
import com.evvinia.aipmis.manager.util.Manager_PropertiesUtil;
import com.evvinia.aipmis.manager.util.Manager_Util;

import java.io.Serializable;
import java.util.Calendar;
import java.util.List;

public class ComPos implements Serializable{

	private static final long serialVersionUID = 1L;
	/**
	 * One instance per ComPos; getCommData() returns the reply of this object's latest
	 * sendAndReceive, which the code below reads after every send.
	 */
	private CommDataService commService;
	/**
	 * Replaced with a new dialog on each redial iteration and set to null afterwards; it holds no
	 * state between calls.
	 */
	private FrmSocketDataService frmSocketDataService;
	/**
	 * Used only as the timeout of the daily sign-in send; every other send uses the timeout read
	 * from the config file, and the port probe uses 3.
	 */
	private int TIME_OUT = 60;
	
	public ComPos(){
		commService = new CommDataService();
	}
	
	/**
	 * POS终端交易通信接口
	 * 
	 * @param req
	 *            请求数据
	 * @param res
	 *            应答数据
	 * @return 通信结果
	 * 
	 */
	public long MC_Tran(Object req, Object res) {
		
		System.out.println("MC_Tran Start!");
		BaseUtil.writePacket("MC_Tran Start!");
		m_RequestData request = (m_RequestData) req;
		m_ResponseData response = (m_ResponseData) res;
		
		// A nonzero code from the QR rewrite ends the call at once, before the config is loaded or
		// the response is touched.
		int nReturn = commService.Switch_QR_Trans(request);
		if (nReturn != 0) {
			return nReturn;
		}
		String reqCardType = request.GetValue("cardtype");
		String reqTransType = request.GetValue("TransType");
		String cardClzPath = request.GetValue("cardClzPath");
		// The config file name comes from the request's cardClzPath, so each card class keeps its
		// own COMPORT and SETTLETIME values; init must run before any Manager_Util getter below.
		String filePath = BaseUtil.getRelativeFilePath(cardClzPath + "-config.properties");
		Calendar cal = Calendar.getInstance();
		// Unpadded day of month, e.g. "5", compared as text against the stored SETTLETIME.
		String day = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
		long result = 0;
		try {
			Manager_Util.init(this.getClass(), filePath);
		
			// Copied first so the response carries the card and transaction type even when a
			// dialog below ends the call early.
			response.PutValue("cardtype", request.GetValue("cardtype"));
			response.PutValue("TransType", request.GetValue("TransType"));

			// Type 21 only opens the parameter window and reports success without contacting the
			// terminal.
			if (Long.parseLong(request.GetValue("transtype")) == 21) {
				FrmGetParameter frmGetParameter = new FrmGetParameter(
						reqCardType, cardClzPath);
				frmGetParameter.setVisible(true);
				response.PutValue("RejCode", "00");

				return 0;
			}
			// 输入交易金额
			if ((Long.parseLong(request.GetValue("transtype")) == 2
					|| Long.parseLong(request.GetValue("transtype")) == 3
					|| Long.parseLong(request.GetValue("transtype")) == 4
					|| Long.parseLong(request.GetValue("transtype")) == 23
					|| Long.parseLong(request.GetValue("transtype")) == 101
					|| Long.parseLong(request.GetValue("transtype")) == 102
					|| Long.parseLong(request.GetValue("transtype")) == 103
					|| Long.parseLong(request.GetValue("transtype")) == 105
					|| Long.parseLong(request.GetValue("transtype")) == 33
					|| Long.parseLong(request.GetValue("transtype")) == 36 
					|| Long.parseLong(request.GetValue("transtype")) == 37
				)
					&& request.GetValue("Amount").equals("")) {
				FrmGetTransData frmGetAmount = new FrmGetTransData();
				frmGetAmount.setTitle("请输入交易金额");
				frmGetAmount.setLbl("金额");
				frmGetAmount.setMaxLen(12);
				frmGetAmount.setIsFloat(true);
				frmGetAmount.setVisible(true);
				String GetAmount = frmGetAmount.getDataBack();
				if (GetAmount == "UESR_CANCEL") {
					return -104;
				}
				// The typed value is stored in the request so the later sendAndReceive sends it.
				request.PutValue("Amount", GetAmount);
				frmGetAmount = null;
			}
			// 支持扫码
			if ((Long.parseLong(request.GetValue("transtype")) == 101 || Long
					.parseLong(request.GetValue("transtype")) == 101)
					&& Manager_Util.getIsScan()
					&& request.GetValue("ScanCode").equals("")) {
				FrmGetTransData frmGetScan = new FrmGetTransData();
				frmGetScan.setTitle("请扫描付款码");
				frmGetScan.setLbl("付款码");
				frmGetScan.setMaxLen(30);
				frmGetScan.setIsFloat(false);
				frmGetScan.setVisible(true);
				String GetScan = frmGetScan.getDataBack();
				if (GetScan == "UESR_CANCEL") {
					return -104;
				}
				request.PutValue("ScanCode", GetScan);
				frmGetScan = null;
			}
			// 输入原交易流水号
			if (Long.parseLong(request.GetValue("transtype")) == 3
					&& request.GetValue("OldTraceNumber").equals("")) {

				FrmGetTransData frmGetOldTraceNumber = new FrmGetTransData();
				frmGetOldTraceNumber.setTitle("请输入原交易流水号");
				frmGetOldTraceNumber.setLbl("流水号");
				frmGetOldTraceNumber.setMaxLen(6);
				frmGetOldTraceNumber.setIsFloat(false);
				frmGetOldTraceNumber.setVisible(true);
				String GetOldTraceNumber = frmGetOldTraceNumber
						.getDataBack();
				if (GetOldTraceNumber == "UESR_CANCEL") {
					return -104;
				}
				request.PutValue("OldTraceNumber", GetOldTraceNumber);
				frmGetOldTraceNumber = null;
			}
			// 依次尝试各串口，找到可用串口后保存
			if (Long.parseLong(request.GetValue("transtype")) == 127) {
				m_RequestData comRequest = new m_RequestData();
				comRequest.PutValue("appname", "MANAGER");
				comRequest.PutValue("Transtype", Long.toString(7));
				List<String> list = Manager_FuncUtil.getComList();
				for (String comPort : list) {

					Manager_Util.setComm(comPort);
					result = commService.sendAndReceive(comRequest, response,
							3, null);
					if (result == 0) {
						if (commService.getCommData().GetValue("rejcode")
								.equals("00")) {

							Manager_PropertiesUtil.writeValue("COMPORT",
									Manager_Util.getComm(), filePath);

							response.PutValue("rejcode", "00");
							comRequest = null;
							return result;
						}
					} else {
						continue;
					}
				}
				comRequest = null;
				return -124;
			}
			// 签到交易 到时试一次
			
			int timeOut = Integer.parseInt(Manager_Util.getTimeOut());
			
			// 是否 隔日需自动签到
			if (Manager_Util.getIsSettle()) {
				// 隔日进行签到设置
				if (!day.equals(Manager_PropertiesUtil.readValue(
						"SETTLETIME", filePath))) {
					// 签到交易
					request.PutValue("TransType", Long.toString(14));
					// The request's TransType is temporarily set to 14 for this send and restored
					// only after the sign-in and its redial loop succeed.
					result = commService.sendAndReceive(request, response,
							TIME_OUT, null);
					// 签到失败则结束，不记录签到日期，下一笔交易再签到
					if (result != 0) {
						return result;
					}
					// While the terminal's reply has TransType 17, a socket dialog runs with that
					// reply. The dialog's buffer and a RejCode of 00 or its result code are
					// written back into the comm data, and the request is resent with that data.
					// Any failed resend ends the call with its code.
					while (commService.getCommData().GetValue("TransType")
							.equals(String.valueOf(17))) {
						// 重拨号初始化
						frmSocketDataService = new FrmSocketDataService(
								commService.getCommData());
						result = frmSocketDataService.showMe();
						if (result == 0) {
							commService.getCommData().setContentTo(
									frmSocketDataService.getBackSocketBuf());
							commService.getCommData().PutValue("RejCode", "00");
						} else {
							commService.getCommData().setContentTo(
									frmSocketDataService.getBackSocketBuf());
							commService.getCommData().PutValue("RejCode",
									Long.toString(result));

						}
						result = commService.sendAndReceive(request, response,
								timeOut, commService.getCommData());
						if (result != 0) {
							return result;
						}
						frmSocketDataService = null;
					}
					request.PutValue("TransType", reqTransType);
					// 记录签到时间
					Manager_PropertiesUtil.writeValue("SETTLETIME",
							day, filePath);
					// 八秒后进行下一步操作
					Thread.sleep(8000);
				}
			}

			result = commService.sendAndReceive(request, response, timeOut,
					null);
			// This is the same redial loop as for sign-in, applied to the main transaction.
			while (commService.getCommData().GetValue("TransType").equals(
					String.valueOf(17))) {
				// 重拨号初始化
				frmSocketDataService = new FrmSocketDataService(
						commService.getCommData());
				result = frmSocketDataService.showMe();
				if (result == 0) {
					commService.getCommData().PutValue("RejCode", "00");

				} else {
					commService.getCommData().PutValue("RejCode",
							Long.toString(result));
				}
				commService.getCommData().setContentTo(
						frmSocketDataService.getBackSocketBuf());
				result = commService.sendAndReceive(request, response,
						timeOut, commService.getCommData());
				if (result != 0) {
					return result;
				}
				frmSocketDataService = null;
			}
			// On success the terminal's data fills the response; an empty IssNumber becomes
			// "000000", and the QR back-conversion may still replace the result with its own
			// nonzero code.
			if (result == 0) {
				commService.copyDataToResponse(response);
				if (response.GetValue("IssNumber") == "") {
					response.PutValue("IssNumber", "000000");
				}
				nReturn = commService.Switch_QR_TransBack(response);
				if (nReturn != 0) {
					return nReturn;
				}

			}
			// For soft-POS types, a type 1 request also gets terminal information added to the
			// response.
			if ((Manager_Util.getPosType().equals("SOFTPOS") || Manager_Util
					.getPosType().equals("SOFTPOS_SYB"))
					&& Long.parseLong(request.GetValue("TransType")) == 1) {
				Manager_FuncUtil.buildTerminalInfo(response);
			}

			// 电子小票
			if ((Manager_Util.getPosType().equals("SOFTPOS") || Manager_Util.getPosType().equals("SOFTPOS_SYB"))
					&& response.GetValue("RejCode").equals("00")) {
				// Sale-like types print a slip; this test checks the response TransType for some
				// values and the request transtype for others.
				if (Long.parseLong(response.GetValue("TransType")) == 2
						|| Long.parseLong(response.GetValue("TransType")) == 3
						|| Long.parseLong(response.GetValue("TransType")) == 4
						|| Long.parseLong(response.GetValue("TransType")) == 101
						|| Long.parseLong(response.GetValue("TransType")) == 102
						|| Long.parseLong(response.GetValue("TransType")) == 103
						|| Long.parseLong(request.GetValue("transtype")) == 33
						|| Long.parseLong(request.GetValue("transtype")) == 36
						|| Long.parseLong(request.GetValue("transtype")) == 37
						|| Long.parseLong(request.GetValue("transtype")) == 23
						|| Long.parseLong(request.GetValue("transtype")) == 55 
						|| Long.parseLong(request.GetValue("transtype")) == 105
						|| Long.parseLong(request.GetValue("transtype")) == 112
						) {
					if (Manager_Util.getPosType().equals("SOFTPOS_SYB")) {
						Manager_FuncUtil.printTransFileForSYB(
								response.GetValue("m_PrintContent"), "POS签购单");
					} else {
						
						// The template printer's flag is true only when the request was type 16.
						if (Long.parseLong(request.GetValue("TransType")) == 16) {
							Manager_FuncUtil.printTransFileByTemplate(
									Manager_Util.getPapers(),
									true, response);
						} else {
							Manager_FuncUtil.printTransFileByTemplate(
									Manager_Util.getPapers(),
									false, response);
						}
					}
				} else if (Long.parseLong(response.GetValue("TransType")) == 14
						&& response.GetValue("RejCode").equals("00")) {
					if (Manager_Util.getPosType().equals("SOFTPOS_SYB")) {
						Manager_FuncUtil.printTransFileForSYB(
								response.GetValue("m_PrintContent"), "结算单");
					} else {
						if (Long.parseLong(request.GetValue("TransType")) == 19) {
							Manager_FuncUtil.printSettleFile(true, response);
						} else{
							Manager_FuncUtil.printSettleFile(false, response);
						}
					}
					
				} 
				
			}
		} catch (Exception e) {
			// Any exception, including a parseLong failure on an empty or non-numeric transtype,
			// is printed. Before the terminal's reply is in the response it ends the call with -103;
			// after it (a slip that fails to print) the terminal's result stands.
			e.printStackTrace();
			if (result == 0 && response.GetValue("RejCode").equals("")) {
				result = -103;
			}
		}
		
		// Reached only at the normal end or after the catch; the early returns above skip this log
		// line.
		System.out.println("MC_Tran End!");
		BaseUtil.writePacket("MC_Tran End!");
		return result;
	}
	
}
