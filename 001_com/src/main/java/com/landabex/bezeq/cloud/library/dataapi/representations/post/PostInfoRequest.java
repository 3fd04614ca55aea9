/*
 * Names one post by key for a data API request; postKey stays null until setPostKey is called.
 */
package com.landabex.bezeq.cloud.library.dataapi.representations.post;

import com.landabex.bezeq.cloud.entities.dataapi.ObjectRequest;

public class PostInfoRequest extends ObjectRequest
{
	private String postKey;

	public String getPostKey()
	{
		return postKey;
	}

	public void setPostKey(String postKey)
	{
		this.postKey = postKey;
	}
}
