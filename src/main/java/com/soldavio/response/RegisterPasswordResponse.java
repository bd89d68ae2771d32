/*
 * Response returning a single User record with the shared status fields.
 */
package com.soldavio.response;

import com.soldavio.model.User;

public class RegisterPasswordResponse extends BaseResponse {

	public User user;

}
