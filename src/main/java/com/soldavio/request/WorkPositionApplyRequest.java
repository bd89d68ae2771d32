/*
 * Posts the applicant's user_id and the position_id to /position/apply; the reply carries only a
 * status, which BaseListener checks.
 */
package com.soldavio.request;

import com.soldavio.response.BaseResponse;

import java.util.HashMap;

/**
 * Applies for a position.
 */
public class WorkPositionApplyRequest extends BaseRequest<BaseResponse> {

	/**
	 * Lists of applications (extra "type" of WorkPositionApplyListActivity).
	 */
	public enum Type {
		myPosition
	}

	public WorkPositionApplyRequest(String userId, String positionId) {
		super(BaseResponse.class);
		HashMap<String, String> param = new HashMap<String, String>();
		// Same two fields as PositionFavRequest; only the path differs.
		param.put("user_id", userId);
		param.put("position_id", positionId);
		setParam(param);
	}

	@Override
	public String getUrl() {
		return "/position/apply";
	}
}
