/*
 * Response body that carries an array of favourite WorkPositionApplies entries.
 */
package com.ll.response;

import com.ll.model.WorkPositionApplies;
import com.soldavio.response.BaseResponse;

public class FavPositionsResponse extends BaseResponse {
	public WorkPositionApplies[] positions;
}
