/*
 * Response body that carries an array of FriendUser entries.
 */
package com.ll.response;

import com.ll.model.FriendUser;
import com.soldavio.response.BaseResponse;

public class FriendResponse extends BaseResponse {
	public FriendUser[] users;
}
