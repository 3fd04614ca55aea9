package com.landabex.bezeq.cloud.restapi.storage.entities;

import com.landabex.bezeq.cloud.entities.PrintableJsonObject;
import com.landabex.bezeq.cloud.library.dataapi.representations.user.UserResponse;

import java.util.List;

/**
 * The members of the user's cloud, as the single row of get-family.
 */
public class Family extends PrintableJsonObject {
	
	private List<UserResponse> members;
	
	public List<UserResponse> getMembers() {
		return members;
	}
}
