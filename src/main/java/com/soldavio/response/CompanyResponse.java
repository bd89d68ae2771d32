/*
 * Response pairing a business user with a company record.
 */
package com.soldavio.response;

import com.ll.model.BusinessUser;
import com.ll.model.Company;

public class CompanyResponse extends BaseResponse {

	public BusinessUser user;
	public Company company;

	/**
	 * Empty hook that does nothing.
	 */
	public void onFinish() {
	}
}
