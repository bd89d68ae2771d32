/*
 * Response body that carries a single Resume object.
 */
package com.ll.response;

import com.ll.model.Resume;
import com.soldavio.response.BaseResponse;

public class ResumeResponse extends BaseResponse {
	public Resume 			resume;
}
