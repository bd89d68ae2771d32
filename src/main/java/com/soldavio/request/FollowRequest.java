/*
 * Posts user_id and follow_id to one of two paths; the flag only picks the path, and the form is
 * the same either way.
 */
package com.soldavio.request;

import com.soldavio.response.SimpleResponse;

import java.util.HashMap;

/**
 * Follows, or with unfollow true stops following, another user.
 */
public class FollowRequest extends BaseRequest<SimpleResponse> {

	private final boolean unfollow;

	public FollowRequest(String userId, String targetUserId, boolean unfollow) {
		super(SimpleResponse.class);
		this.unfollow = unfollow;
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("user_id", userId);
		param.put("follow_id", targetUserId);
		setParam(param);
	}

	@Override
	public String getUrl() {
		// Example: with unfollow true the same two fields go to /friendship/unfollow.
		return unfollow ? "/friendship/unfollow" : "/friendship/follow";
	}
}
