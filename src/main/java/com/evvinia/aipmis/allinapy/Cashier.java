/*
 * Builds a request from command-line name=value arguments and runs one TransProcess call with it.
 * It then prints the returned code and every response field as a name=value line.
 */
package com.evvinia.aipmis.allinapy;

import com.evvinia.aipmis.allinapy.model.RequestData;
import com.evvinia.aipmis.allinapy.model.ResponseData;
import com.evvinia.aipmis.allinapy.service.MisPos;

import java.util.Map;

/**
 * 收银程序一方的示例：以 name=value 参数组成请求，调用一次 TransProcess，打印返回码及应答字段。
 * 如 TransType=2 CardType=01 Amount=12.34
 */
public class Cashier {

	public static void main(String[] args) {
		RequestData req = new RequestData();
		for (String arg : args) {
			// The limit of 2 keeps any later '=' inside the value, so "Memo=a=b" gives the value
			// "a=b". An argument with no '=' becomes a field with an empty value.
			String[] pair = arg.split("=", 2);
			req.PutValue(pair[0], pair.length > 1 ? pair[1] : "");
		}
		ResponseData res = new ResponseData();
		long result = new MisPos().TransProcess(req, res);
		System.out.println("result=" + result);
		for (Map.Entry<String, String> field : res.getResponse().entrySet()) {
			System.out.println(field.getKey() + "=" + field.getValue());
		}
		// 对话框的界面线程不会自行结束
		System.exit(0);
	}
}
