/*
 * Response that can carry a user list, a single user and a new-user flag; unknown keys are
 * ignored.
 */
package com.soldavio.response;

import com.soldavio.model.User;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserResponse extends BaseResponse {

	public User[]	users;

	public String isNewUser;
	
	public User user;
	
	/**
	 * True only when isNewUser is exactly "1". The method is excluded from JSON binding.
	 */
	@JsonIgnore
	public boolean needShowWizard() {
		return "1".equals(isNewUser);
	}

}
