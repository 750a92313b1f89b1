/*
 * Runs one payment transaction by forwarding the caller's request to a card-brand-specific ComPos
 * class, which configuration and reflection select. TransProcess logs its start, answers with
 * canned data in demo mode, and opens the selection dialog for transaction type 99. It then
 * resolves the brand path, copies the request into an m_RequestData, invokes MC_Tran and copies
 * the m_ResponseData back. Finally it fills the card name and the reply explanation from
 * properties. The long it returns is 0, the brand's code, or a negative common code.
 */
package com.evvinia.aipmis.allinapy.service;

import com.evvinia.aipmis.allinapy.frm.FrmFunction;
import com.evvinia.aipmis.allinapy.model.RequestData;
import com.evvinia.aipmis.allinapy.model.ResponseData;
import com.evvinia.aipmis.manager.model.m_RequestData;
import com.evvinia.aipmis.manager.model.m_ResponseData;
import com.evvinia.aipmis.manager.util.BaseUtil;
import com.evvinia.aipmis.manager.util.Manager_FuncUtil;
import com.evvinia.aipmis.manager.util.Manager_PropertiesUtil;
import com.evvinia.aipmis.manager.util.MapStringUtil;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.Set;

public class MisPos implements Serializable {
	private static final long serialVersionUID = -8649460129308768149L;

	public static void main(String[] args) {
		try {
			// Prints the text decoded back from UTF-8 and then each byte; Java bytes are signed,
			// so the bytes of non-ASCII characters print as negatives.
			byte[] buffer = "GR01测试:".getBytes("utf-8");
			String dataValue = new String(buffer, "UTF-8");
			System.out.println(dataValue);
			for (int i = 0; i < buffer.length; i++) {
				System.out.println(buffer[i]);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * This field is shared by every call on this instance; TransProcess sets it under its lock and
	 * returns it at the end.
	 */
	private long result = 0;

	/**
	 * 检查入口数据是否正确。当前始终返回 0
	 */
	public long checkRequestData() {
		long result = 0;

		return result;
	}

	public long copyDataToRequest(RequestData source, m_RequestData target) {
		try {
			Set<String> keySet = source.getRequest().keySet();
			for (String key : keySet) {
				// Copies each request key; an exception stops the copying and is only printed, and
				// 0 is returned either way.
				target.PutValue(key, source.GetValue(key));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	public void copyDataToResponse(m_ResponseData source, ResponseData target) {
		try {
			Set<String> keySet = source.getResponse().keySet();
			for (String key : keySet) {
				// Each value is turned into a string with toString, so a null value throws, ends
				// the copy at that key and is only printed.
				target.PutValue(key, source.GetValue(key).toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills a fixed sample reply; only PersonNumber, PosNumber, Amount and TransType are taken
	 * from the request.
	 */
	private void debugToResponse(RequestData req, ResponseData res) {
		res.PutValue("AuthNumber", "123456");
		res.PutValue("BalanceAmount", "1.00");
		res.PutValue("TransAmount", "0.01");
		res.PutValue("BatchNumber", "888888");
		res.PutValue("CardName", "测试卡");
		res.PutValue("CardNumber", "61122334455667788");
		res.PutValue("ExpireDate", "0000");
		res.PutValue("HostSerialNumber", "123456789012");
		res.PutValue("IssName", "测试发卡");
		res.PutValue("IssNumber", "1111");
		res.PutValue("Memo", "asdfsadf");
		res.PutValue("MerchantName", "测试商户");
		res.PutValue("MerchantNumber", "909310012345678");
		res.PutValue("TerminalNumber", "90000001");
		res.PutValue("OldTraceNumber", "000001");
		res.PutValue("PersonNumber", req.GetValue("PersonNumber"));
		res.PutValue("PosNumber", req.GetValue("PosNumber"));
		res.PutValue("PosTraceNumber", "000001");
		res.PutValue("RejCode", "00");
		res.PutValue("RejCodeExpl", "交易成功");
		res.PutValue("TransAmount", req.GetValue("Amount"));
		res.PutValue("TransDate", "20101231");
		res.PutValue("TransTime", "123030");
		res.PutValue("TransType", req.GetValue("TransType"));
	}

	/**
	 * 流程
	 */
	public long TransProcess(RequestData req, ResponseData res) {
		// Locks on this instance, so concurrent calls on one MisPos run one after another and
		// share the result field.
		synchronized (this) {
			try {
				System.out.println("Start TransProcess!");
				BaseUtil.writePacket("Start TransProcess!");

				String DemoMode = Manager_PropertiesUtil.readSystemValue(
						"DemoMode", this.getClass());
				if (DemoMode.equals("true")) { // 如果是测试模式，跳过真实交易发送
					try {
						// Demo mode waits through 60 one-second sleeps, about a minute, before
						// answering.
						for (int i = 0; i < 60; i++) {
							Thread.sleep(1000);
							System.out.println("Run Time:" + i);
							BaseUtil.writePacket("Run Time:" + i);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					debugToResponse(req, res);

					return 0;
				}

				if ("99".equals(req.GetValue("TransType"))) {
					// The dialog is modal, so this call blocks until the operator picks a
					// transaction or leaves with '0'.
					FrmFunction dialog = new FrmFunction();
					dialog.setVisible(true);

					// 选择失败
					if (dialog.getTransType() == 9999L
							|| dialog.getCardType().equals("")) {
						// Leaving before a transaction is chosen keeps transType at 9999. The
						// request's own values and code X0 are echoed back, and 0 is returned.
						res.PutValue("CardType", req.GetValue("CardType"));
						res.PutValue("TransType", req.GetValue("TransType"));
						res.PutValue("RejCode", "X0");
						res.PutValue("rejcodeexplain", "交易取消");

						return 0;
					} else {
						Manager_FuncUtil.setFieldData(req, "transType",
								dialog.getTransType());
						Manager_FuncUtil.setFieldData(req, "cardType",
								dialog.getCardType());
					}
				}

				// 1. 根据配置文件中的内容, 选择调用具体的卡品牌接口
				String cardClzPath = Manager_PropertiesUtil.readSystemValue(
						"CardType_" + req.GetValue("CardType"), this.getClass());
				// The property CardType_<CardType> gives the brand's package segment; a value of
				// abc would load com.evvinia.aipmis.abc.service.ComPos.
				if (cardClzPath == null || cardClzPath.trim().length() == 0) {
					res.PutValue("RejCodeExpl", Manager_PropertiesUtil
							.readRejcodeValue("common(-202)", this.getClass()));

					return -202;
				} else {
					// 将卡类型所在路径放入请求数据，用于后续调用
					req.PutValue("cardClzPath", cardClzPath);
				}

				// 2. 创建目标类
				Class<?> clzComPos = Class.forName("com.evvinia.aipmis."
						+ cardClzPath + ".service.ComPos");
				// newInstance needs an accessible no-argument constructor; a missing class or
				// constructor ends in the catch below.
				Object objComPos = clzComPos.newInstance();

				// 3. 构造出入口数据对象
				m_RequestData objRequest = new m_RequestData();
				m_ResponseData objResponse = new m_ResponseData();

				// 4. 请求数据复制二次封装
				 result = copyDataToRequest(req, objRequest);

				BaseUtil.writePacket("REQUEST msg: " + (new MapStringUtil()).getMapToString(req.getRequest()));

				// 5. 反向调用
				Method mc_trans = clzComPos.getMethod("MC_Tran", Object.class,
						Object.class);
				// MC_Tran must take two Object parameters and return a Long. Its code replaces the
				// 0 that copyDataToRequest always returns.
				result = (Long) mc_trans.invoke(objComPos, objRequest,
						objResponse);

				// 设定错误码
				if (result != 0) {
					// A nonzero brand result is written into the brand response before copying, so
					// it reaches the caller's response.
					objResponse.PutValue("rejcode", String.valueOf(result));
				}

				// 6. 请求数据二次封装
				copyDataToResponse(objResponse, res);

				// 8. 调整返回参数
				res.PutValue("CardName", Manager_PropertiesUtil
						.readSystemValue("CardName_"
								+ req.GetValue("CardType"), this.getClass()));

				// 9. 与错误码相对应的应答信息
				if (!res.GetValue("RejCode").equals("")
						&& res.GetValue("RejCodeExplain").isEmpty()) {
					// Looked up under the brand path plus the code, e.g. abc.05, and only when the
					// brand supplied no explanation itself.
					res.PutValue("RejCodeExplain", Manager_PropertiesUtil
							.readRejcodeValue(
									cardClzPath + "." + res.GetValue("RejCode"),
									this.getClass()));
				}

				BaseUtil.writePacket("RESPONSE msg: " + (new MapStringUtil()).getMapToString(res.getResponse()));
			} catch (Exception e) {
				// An exception ends the call with -201, never with 0 or an earlier call's result. The
				// method still writes its end log.
				e.printStackTrace();
				result = -201;
				res.PutValue("RejCodeExpl", Manager_PropertiesUtil
						.readRejcodeValue("common(-201)", this.getClass()));
			}

			System.out.println("TransProcess End!");
			BaseUtil.writePacket("TransProcess End!");

			return result;
		}
	}
}
