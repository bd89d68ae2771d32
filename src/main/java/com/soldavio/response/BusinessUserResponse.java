/*
 * Response pairing a company record with its business user.
 */
package com.soldavio.response;

import com.ll.model.BusinessUser;
import com.ll.model.Company;

public class BusinessUserResponse extends BaseResponse {

	public Company	company;
	public BusinessUser user;
}
