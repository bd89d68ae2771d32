/*
 * Response body that carries an array of Apply records.
 */
package com.ll.response;

import com.ll.model.Apply;
import com.soldavio.response.BaseResponse;

public class ApplyResponse extends BaseResponse {
	public Apply[] applies;
}
