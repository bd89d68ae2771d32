/*
 * Response listing conversations. Each holds its partner, the last message and an unread count,
 * and the file also defines the message shape used inside them.
 */
package com.soldavio.response;

import android.text.TextUtils;

import com.ll.model.FriendUser;
import com.soldavio.model.BaseModule;

public class MessageListResponse extends BaseResponse {

	public Conversation[] conversations;

	public static class Conversation extends BaseModule {
		public FriendUser user;
		public String last;
		public Message last_message;
		public int unread;
	}

	public static class Message extends BaseModule {
		public String to;
		public String to_name;
		public String to_photo;
		public String from;
		public String from_name;
		public String from_photo;
		public String title;
		public String content;
		public String created;
		public int is_read;
		
		
		/**
		 * Any nonzero is_read counts as read.
		 */
		public boolean isRead() {
			return is_read != 0;
		}
		
		
		
		/**
		 * Falls back to from_name when title is null or empty, so a row still gets a heading when
		 * the sender's name is set.
		 */
		public String readTitle() {
				return TextUtils.isEmpty(title) ? from_name : title;
			}

	}

}
