/*
 * Posts mobile and password to /user/login and reads the reply as a UserResponse.
 */
package com.soldavio.request;

import com.soldavio.response.UserResponse;

import java.util.HashMap;

/**
 * Personal login with mobile and password.
 */
public class LoginRequest extends BaseRequest<UserResponse> {

	public LoginRequest(String mobile, String password) {
		super(UserResponse.class);
		// A null mobile or password is left out of the form by BaseRequest.toForm.
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("mobile", mobile);
		param.put("password", password);
		setParam(param);
	}

	@Override
	public String getUrl() {
		return "/user/login";
	}
}
