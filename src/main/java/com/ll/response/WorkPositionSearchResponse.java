/*
 * Search response carrying both WorkPositionApplies entries and WorkPosition entries in separate
 * arrays.
 */
package com.ll.response;

import com.ll.model.WorkPosition;
import com.ll.model.WorkPositionApplies;
import com.soldavio.response.BaseResponse;

public class WorkPositionSearchResponse extends BaseResponse {
	public  WorkPositionApplies[]  applies;
	public WorkPosition[]  positions;
}
