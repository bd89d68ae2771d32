/*
 * Response carrying one position in full: the shared Position model extended with its company
 * record and project record. Each nested class ignores unknown JSON keys, so extra server fields
 * don't stop binding.
 */
package com.soldavio.response;

import com.soldavio.model.BaseModule;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

public class PositionDetailResponse extends BaseResponse {

	public Position position;

	/**
	 * Adds the com and project objects to the base Position fields.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Position extends com.soldavio.model.Position {
		
		public Com com;
		public Project project;
		
		/**
		 * Company profile sent with the position: name, logo, registration, contacts, contract
		 * copies, introduction, industry and type.
		 */
		@JsonIgnoreProperties(ignoreUnknown = true)
		public static class Com extends BaseModule{
			
			public String company_name;
			public String company_logo;
			public String company_status;
			public String company_scale;
			public String company_register_no;
			public String company_location;
			public String company_address;
			public String company_site;
			public String company_telphone;
			public String company_contact;
			public String company_email;
			public String company_contract1;
			public String company_contract2;
			public String company_register_copy;
			public String company_intro;
			public String company_industry;
			public String company_type;
		}
		
		/**
		 * Project profile with its contacts, plus match rules, judges, awards, area and
		 * arrangement, all as plain text.
		 */
		@JsonIgnoreProperties(ignoreUnknown = true)
		public static class Project extends BaseModule{
			public String project_name;
			public String project_site;
			/**
			 * String array bound from a JSON array.
			 */
			public String[] fields;
			public String company;
			public String project_location;
			public String project_intro;
			public String project_contact;
			public String project_telphone;
			public String project_email;
			public String project_match_rule;
			public String project_match_judger;
			public String project_match_award;
			public String project_match_area;
			public String project_match_arrange;
			
		}
		
	}
}
