/*
 * Response holding a list of comments. Each comment is tied to an activity and carries its
 * author's id, name and photo.
 */
package com.soldavio.response;

import com.soldavio.model.BaseModule;

public class CommentsResponse extends BaseResponse {

	public Comments[] comments;

	public static class Comments extends BaseModule {

		public String activity_id;
		public String user_id;
		public String	user_photo;
		/**
		 * Kept as a number, not as text.
		 */
		public long created;
		public String	content;
		public String	username;
	}
}
