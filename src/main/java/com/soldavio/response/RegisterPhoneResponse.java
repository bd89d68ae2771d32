/*
 * Response returning a single verify_code string with the shared status fields.
 */
package com.soldavio.response;

public class RegisterPhoneResponse extends BaseResponse {

	public String	verify_code;
}
