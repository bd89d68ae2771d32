/*
 * Response whose result is an untyped map from JSON keys to values.
 */
package com.soldavio.response;

import java.util.Map;

public class SimpleResponse extends BaseResponse {

	public Map<String, Object> result;

}
