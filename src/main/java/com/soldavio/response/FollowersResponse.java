/*
 * Follower list response that reuses FollowingsResponse.Follow for each entry.
 */
package com.soldavio.response;

public class FollowersResponse extends BaseResponse {

	public FollowingsResponse.Follow[] followers;

}
