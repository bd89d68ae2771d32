/*
 * Takes the company user id and the company from UserStorage when the request is built, not when
 * it runs, and posts them with the new mobile and password.
 */
package com.soldavio.request;

import com.ll.model.Company;
import com.soldavio.response.BaseResponse;
import com.soldavio.storage.UserStorage;

import java.util.HashMap;

/**
 * Changes the login mobile of the stored company account; the current password confirms it.
 */
public class ModifyAccountRequest extends BaseRequest<BaseResponse> {

	public ModifyAccountRequest(String mobile, String password) {
		super(BaseResponse.class);
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("user_id", UserStorage.get().getBussinessUserId());
		Company company = UserStorage.get().getCompany();
		// With no stored company the id is null, and BaseRequest.toForm then leaves company_id out
		// of the form.
		param.put("company_id", company == null ? null : company._id);
		param.put("mobile", mobile);
		param.put("password", password);
		setParam(param);
	}

	@Override
	public String getUrl() {
		return "/company/modify_account";
	}
}
