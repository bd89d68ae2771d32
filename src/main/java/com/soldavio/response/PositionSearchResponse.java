/*
 * Response listing Position records returned by a search.
 */
package com.soldavio.response;

import com.soldavio.model.Position;

public class PositionSearchResponse extends BaseResponse{

	public Position[] positions;
}
