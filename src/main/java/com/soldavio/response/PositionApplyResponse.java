/*
 * Response carrying one position application. It holds the applicant's contact details, an
 * attached file link and type, and the review status and reason.
 */
package com.soldavio.response;

import com.soldavio.model.BaseModule;

public class PositionApplyResponse extends BaseResponse {

	public Apply apply;

	public static class Apply extends BaseModule {
		public String user_id;
		public String position_id;
		public String fullname;
		public String gender;
		public String experts;
		public String location;
		public String mobile;
		public String email;
		public String link;
		public String file_url;
		public String file_type;
		public String status;
		public int is_read;
		public String confirmed;
		public String reason;
		/**
		 * Untyped array, so entries keep whatever JSON values arrive.
		 */
		public Object[] note;
		
	}

}
