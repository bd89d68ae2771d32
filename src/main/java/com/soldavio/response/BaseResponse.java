/*
 * Shared base of the response types. It holds the server's status and error text, and unknown JSON
 * keys are ignored while binding.
 */
package com.soldavio.response;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseResponse {

	public static final String STATUS_SUCCESS = "success";
	public static final String STATUS_FAILED = "failed";

	public String	status;
	public String	errorMsg;

	/**
	 * True only for an exact "success" status, so a null or any other value counts as failure.
	 */
	public boolean isSuccess() {
		return STATUS_SUCCESS.equals(status);
	}

	public String getErrorMessage() {
		return errorMsg;
	}

}
