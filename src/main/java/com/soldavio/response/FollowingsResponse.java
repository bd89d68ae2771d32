/*
 * Response listing followed users. Each Follow entry pairs a user with a status string that marks
 * whether the following is mutual.
 */
package com.soldavio.response;

import com.ll.model.FriendUser;
import com.soldavio.model.BaseModule;
import com.soldavio.model.User;

import java.util.Map;

public class FollowingsResponse extends BaseResponse {

	public Follow[] followings;

	public static class Follow extends BaseModule {

		public FriendUser	user;
		public String follower_id;
		public String status;

		/**
		 * Mutual only when status is exactly "1"; a null or any other value gives false.
		 */
		public boolean isEachFollowed() {
			return "1".equals(status);
		}

		/**
		 * Picks one of two fixed labels according to isEachFollowed.
		 */
		public String statusToString() {
			return isEachFollowed() ? "已相互关注" : "未相互关注";
		}

		public static class InnerUser extends User {

			public String english_name;
			public String ext_sign;
			public String ext_intro;
			public String ext_tv;
			public String ext_pro;
			public Map<String, Object>[] file;
			public Map<String, Object>[] pro_1_files;
			public Map<String, Object>[] medias;

		}

	}

	/**
	 * Only following overrides toString, with a fixed label; followed and both print their
	 * constant names.
	 */
	public enum UserStatus {

		following() {
			@Override
			public String toString() {
				return "确认";
			}
		},
		followed(), both;

	}

}
