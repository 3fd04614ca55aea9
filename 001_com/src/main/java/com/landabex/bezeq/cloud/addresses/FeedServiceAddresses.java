/*
 * Constant address strings for the feed service: fetching the feed, and creating or deleting
 * either one post or many. Each value is the feed service prefix followed by a hyphenated action
 * name.
 */
package com.landabex.bezeq.cloud.addresses;

public interface FeedServiceAddresses {
	
    public static final String GET_FEED  = "com.bezeq.cloud.services.feed.get-feed";
    public static final String CREATE_POST	= "com.bezeq.cloud.services.feed.create-post";
    public static final String CREATE_POSTS	= "com.bezeq.cloud.services.feed.create-posts";
    public static final String DELETE_POST	= "com.bezeq.cloud.services.feed.delete-post";
    public static final String DELETE_POSTS	= "com.bezeq.cloud.services.feed.delete-posts";
    
}
