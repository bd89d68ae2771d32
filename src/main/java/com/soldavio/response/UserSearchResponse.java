/*
 * Response listing users found by search. Each SearchUser extends User with extra profile text and
 * three arrays of untyped file or media maps.
 */
package com.soldavio.response;

import com.soldavio.model.User;

import java.util.Map;

public class UserSearchResponse extends BaseResponse {

	public SearchUser[] users;

	public static class SearchUser extends User {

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
