/*
 * Posts username and password to /company/login and reads the reply as a BusinessUserResponse.
 */
package com.soldavio.request;

import com.soldavio.response.BusinessUserResponse;

import java.util.HashMap;

/**
 * Company login; the mobile number is the account's username.
 */
public class BusinessLoginRequest extends BaseRequest<BusinessUserResponse> {

	public BusinessLoginRequest(String mobile, String password) {
		super(BusinessUserResponse.class);
		HashMap<String, String> param = new HashMap<String, String>();
		// The server's field is named username, so the mobile is sent under that name.
		param.put("username", mobile);
		param.put("password", password);
		setParam(param);
	}

	@Override
	public String getUrl() {
		return "/company/login";
	}
}
