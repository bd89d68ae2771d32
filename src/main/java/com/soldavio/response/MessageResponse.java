/*
 * Response listing messages whose sender and recipient are nested Msg objects.
 */
package com.soldavio.response;

import android.text.TextUtils;

import com.soldavio.model.BaseModule;

public class MessageResponse extends BaseResponse {

	public Message[] messages;

	public static class Message extends BaseModule {
		public Msg from;
		public Msg to;
		public String created;
		public int unread;
		public String content;
		public String title;

		/**
		 * Here the field is an unread flag, so zero means read.
		 */
		public boolean isRead() {
			return unread == 0;
		}

		public String readTitle() {
			// Uses the sender's fullname when title is null or empty, so from must be non-null in
			// that case.
			return TextUtils.isEmpty(title) ? from.fullname : title;
		}
	}

	public static class Msg {
		public String user_id;
		public String username;
		public String fullname;
		public String photo;
	}

}
