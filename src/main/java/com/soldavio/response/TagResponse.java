/*
 * Response listing tags, each with a keyword, an image link and a title.
 */
package com.soldavio.response;

public class TagResponse extends BaseResponse {

	public InnerTag[] tags;

	public static class InnerTag {

		public String keyword;
		public String image;
		public String title;
	}

}
