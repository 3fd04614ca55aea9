/*
 * JSON-printable holder that pairs a list of user responses, stored as children, with one post
 * response, stored as the last post. Its setters store the given references as they are, with no
 * checks.
 */
package com.landabex.bezeq.cloud.restapi.auth.entities;

import com.landabex.bezeq.cloud.entities.PrintableJsonObject;
import com.landabex.bezeq.cloud.library.dataapi.representations.post.PostResponse;
import com.landabex.bezeq.cloud.library.dataapi.representations.user.UserResponse;

import java.util.List;

public class InviteUsersInfo extends PrintableJsonObject {

	private List<UserResponse> children;
	private PostResponse lastPost;

	public List<UserResponse> getChildren() {
		return children;
	}

	public void setChildren(List<UserResponse> children) {
		this.children = children;
	}

	public PostResponse getLastPost() {
		return lastPost;
	}

	public void setLastPost(PostResponse lastPost) {
		this.lastPost = lastPost;
	}

}
