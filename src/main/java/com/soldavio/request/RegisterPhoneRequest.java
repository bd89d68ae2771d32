package com.soldavio.request;

import com.soldavio.response.RegisterPhoneResponse;

import java.util.HashMap;

/**
 * Asks the server to text a verification code to the mobile; the reply carries the code.
 */
public class RegisterPhoneRequest extends BaseRequest<RegisterPhoneResponse> {

	public RegisterPhoneRequest(String mobile) {
		super(RegisterPhoneResponse.class);
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("mobile", mobile);
		setParam(param);
	}

	@Override
	public String getUrl() {
		return "/sys/verify_code";
	}
}
