/*
 * Response listing work-position applications as WorkPositionApplies records. The nested Applies
 * describes an application with applicant details, review fields, the embedded position and five
 * untyped maps.
 */
package com.soldavio.response;

import com.ll.model.WorkPosition;
import com.ll.model.WorkPositionApplies;
import com.soldavio.model.BaseModule;

import java.util.Map;

public class WorkPositionApplyResponse extends BaseResponse {

	public WorkPositionApplies[] applies;

	public static class Applies extends BaseModule {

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

		public String created;

		/**
		 * Untyped array of JSON values.
		 */
		public Object note[];

		public WorkPosition position;

		public String status_text;

		/**
		 * These five maps keep nested JSON objects as raw key-value pairs rather than typed
		 * classes.
		 */
		public Map<String, Object> checkin;
		public Map<String, Object> refuse;
		public Map<String, Object> download;
		public Map<String, Object> interview;
		public Map<String, Object> offer;

	}

}
