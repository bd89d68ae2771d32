/*
 * Response listing discover activities. Each carries an optional banner, carousel items, vote,
 * comment and view counters, and descriptive text.
 */
package com.soldavio.response;

import com.ll.model.Carousel;
import com.soldavio.model.BaseModule;

public class DiscoverResponse extends BaseResponse {

	public InnerActivity[]	activities;

	public static class InnerActivity extends BaseModule {

		public Banner		banner;
		public Carousel[]	carousel;
		public int vote_count;
		public int comment_count;
		public int view_count;
		public String title;
		public String description;
		public String alias;

		/**
		 * Banner image link with a visibility flag and an ordering number.
		 */
		public static class Banner {

			public String	url;
			public boolean show;
			public int order;
		}
	}

}
