/*
 * Posts user_id and position_id to /favorite/position/add; the reply is read only as a
 * BaseResponse status.
 */
package com.soldavio.request;

import com.soldavio.response.BaseResponse;

import java.util.HashMap;

/**
 * Adds a position to the user's favorites.
 */
public class PositionFavRequest extends BaseRequest<BaseResponse> {

	public PositionFavRequest(String userId, String positionId) {
		super(BaseResponse.class);
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("user_id", userId);
		param.put("position_id", positionId);
		setParam(param);
	}

	@Override
	public String getUrl() {
		return "/favorite/position/add";
	}
}
