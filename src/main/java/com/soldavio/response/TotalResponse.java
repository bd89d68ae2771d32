/*
 * Response with a single total value, kept as a string rather than a number.
 */
package com.soldavio.response;

public class TotalResponse extends BaseResponse {

	public String total;
}
