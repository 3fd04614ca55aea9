/*
 * Decides, per user, whether to create suggestion posts through the data API. Each public suggest
 * method returns a lazy Single that does nothing until subscribed; then it runs one or more named
 * queries, checks the results and, if its conditions hold, creates a post of a fixed type. Every
 * data API call inside is waited on with toBlocking().value(), so queries, post creation and
 * follow-up updates run one after another on the subscribing thread, and the Single succeeds with
 * null only after all of them. The one-year-ago and album suggestions then flag the offered files
 * or collections as "suggested" with one update per item, and the logging wrappers forward to a
 * single LoggerOperations instance.
 */
package com.landabex.bezeq.cloud.restapi.auth;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.landabex.bezeq.cloud.base.operations.LoggerOperations;
import com.landabex.bezeq.cloud.entities.collection.Collection;
import com.landabex.bezeq.cloud.entities.dataapi.ObjectQuery;
import com.landabex.bezeq.cloud.entities.dataapi.ObjectUpdate;
import com.landabex.bezeq.cloud.entities.dataapi.info.FileInfo;
import com.landabex.bezeq.cloud.entities.share.Share;
import com.landabex.bezeq.cloud.library.commons.platform.Platform;
import com.landabex.bezeq.cloud.library.dataapi.DataAPI;
import com.landabex.bezeq.cloud.library.dataapi.representations.post.PostRequest;
import com.landabex.bezeq.cloud.library.dataapi.representations.post.PostResponse;
import com.landabex.bezeq.cloud.library.dataapi.representations.user.UserResponse;
import com.landabex.bezeq.cloud.restapi.auth.entities.FileOrAlbum;
import com.landabex.bezeq.cloud.restapi.auth.entities.InviteUsersInfo;

import java.util.List;
import java.util.Map;

import rx.Single;

public class SuggectionOperations {

	/**
	 * Source of every query, post creation and update made here; each call is turned into a
	 * blocking wait.
	 */
	private DataAPI dataApi;
	/**
	 * Read only for the graph name passed to the children query.
	 */
	private Platform platform;
	protected LoggerOperations logger;

	public SuggectionOperations(DataAPI dataApi, Platform platform) {
		this.dataApi = dataApi;
		this.platform = platform;
		// The logger is named after this class, so all messages from the wrappers below share that
		// name.
		logger = new LoggerOperations(SuggectionOperations.class.getName());
	}
	
	
	/**
	 * Runs only for users whose type is OWNER; all other users complete with null at once. A post
	 * is created only when the owner has fewer than 4 children and the query reports no last post.
	 * For example, 3 children and a null last post give one INVITE-USER post with count 3, while 4
	 * children give no post.
	 */
	public Single<Void> suggestNewMemeber(UserResponse user) {
		return Single.create(subscriber -> {

			entry("suggestNewMemeber");
			if (user.getType().equals("OWNER")) {
				ObjectQuery query = new ObjectQuery();
				query.setQuery("get-user-children.query");
				query.addParam("cloudKey", user.getCloudKey());
				query.addParam("graphName",	platform.getDbConf().getGraphname());
				// removeLimit clears any row limit on the query before it runs.
				query.removeLimit();
				
			
				List<InviteUsersInfo> result = dataApi.getObjectsByQuery(query, InviteUsersInfo.class).toBlocking().value();
				
				// Only the first row is read; it carries both the children list and the last
				// invite post checked below.
				InviteUsersInfo cloudStatus = result.get(0);

				debug("suggestNewMemeber: encode = ", cloudStatus);

				logger.debug("suggestNewMemeber: user has " + result + " children.");

				// The threshold is strict: 3 children still get a suggestion, 4 or more do not.
				if (cloudStatus.getChildren().size() < 4) {
					// A non-null last post means the query found an earlier invite post, so no new
					// one is made.
					if (cloudStatus.getLastPost() == null) {
						PostRequest postRequest = new PostRequest();
						postRequest.setOwnerKey(user.getKey());
						postRequest.setMessage("Invite a family member");
						postRequest.setType("INVITE-USER");
						// The count records how many children the owner had when the post was
						// made, e.g. 2.
						postRequest.setCount(cloudStatus.getChildren().size());
						debug("createInviteSuggestion: postRequest = ", postRequest);

						dataApi.createPost(postRequest).toBlocking().value();

						logger.debug("suggestNewMemeber: User invitation post was created.");
						subscriber.onSuccess(null);
					} else {
						subscriber.onSuccess(null);
						logger.debug("suggestNewMemeber: User has a post less then a month on this subject.");
					}
				} else {
					subscriber.onSuccess(null);
					logger.debug("suggestNewMemeber: User has invite all his users.");
				}
			} else {
				subscriber.onSuccess(null);
				logger.debug("suggestNewMemeber: We deal with cloud owner user.");
			}
		});

	}
	

	/**
	 * OPERATOR users complete at once. For everyone else, exactly one SHARED-ALBUM-SUGGESTION post
	 * is created when the shares query returns an empty list; any returned share means no post.
	 */
	public Single<Void> suggestShareAlbum(UserResponse user) {
		return Single.create(subscriber -> {
			entry("suggestShareAlbum");
			if (user.getType().equals("OPERATOR")) {
				subscriber.onSuccess(null);
			} else {

				ObjectQuery query = new ObjectQuery();
				query.setQuery("get-user-files-and-share-albums.query");
				query.addParam("userKey",user.getKey());
				
				// Rows are mapped to Share objects; only emptiness of the list is used.
				List<Share> shares = dataApi.getFileTemplate(query, Share.class).toBlocking().value();
				
				
				if (shares.isEmpty()) {
					PostRequest postRequest = new PostRequest();
					postRequest.setOwnerKey(user.getKey());
					postRequest.setMessage("Create share folder");
					postRequest.setType("SHARED-ALBUM-SUGGESTION");
					debug("suggestShareAlbum: postRequest = ", postRequest);
					dataApi.createPost(postRequest).toBlocking().value();

					logger.debug("suggestShareAlbum: User share suggestion post was created.");
					subscriber.onSuccess(null);
				} else {
					logger.debug("suggestShareAlbum: user has shared albums.");
					subscriber.onSuccess(null);
				}
			}
		});
	}
	

	/**
	 * Needs two conditions in order: the user must have at least one music file, and the playlists
	 * query must then return nothing. The playlists query is skipped entirely when there is no
	 * music.
	 */
	public Single<Void> suggestPlaylist(UserResponse user) {
		return Single.create(subscriber -> {
			entry("suggestPlaylist");
			if (user.getType().equals("OPERATOR")) {
				subscriber.onSuccess(null);
			} else {

				ObjectQuery musicQuery = new ObjectQuery();
				musicQuery.setQuery("get-user-music.query");
				musicQuery.addParam("userKey", user.getKey());
				
				List<FileInfo> music = dataApi.getFileTemplate(musicQuery, FileInfo.class).toBlocking().value();
				
				if (music.isEmpty()) {
					
					subscriber.onSuccess(null);
					
				} else {
					
					ObjectQuery playlistsQuery = new ObjectQuery();
					playlistsQuery.setQuery("get-user-playlists.query");
					playlistsQuery.addParam("userKey", user.getKey());
					
					// Only emptiness matters; any number of playlists stops the suggestion.
					List<Collection> playlists = dataApi.getFileTemplate(playlistsQuery, Collection.class).toBlocking().value();
					
					if (playlists.isEmpty()) {
					
						PostRequest postRequest = new PostRequest();
						postRequest.setOwnerKey(user.getKey());
						postRequest.setMessage("Create a playlist");
						postRequest.setType("PLAYLIST-SUGGESTION");
						debug("suggestPlaylist: postRequest = ", postRequest);
						dataApi.createPost(postRequest).toBlocking().value();
		
						logger.debug("suggestShareAlbum: playlist suggestion post was created.");
						subscriber.onSuccess(null);
					} else {
						subscriber.onSuccess(null);
					}
				}
			}
		});
	}


	/**
	 * Suggests a backup only when the user has no music files and no earlier backup post is found.
	 * When music exists, the backup-post query is never run and the Single succeeds with null.
	 */
	public Single<Void> suggestMusicBackup(UserResponse user) {
		return Single.create(subscriber -> {
			entry("suggestMusicBackup");
			if (user.getType().equals("OPERATOR")) {
				subscriber.onSuccess(null);
			} else {

				ObjectQuery musicQuery = new ObjectQuery();
				musicQuery.setQuery("get-user-music.query");
				musicQuery.addParam("userKey", user.getKey());
				
				List<FileInfo> music = dataApi.getFileTemplate(musicQuery, FileInfo.class).toBlocking().value();
				
				if (music.isEmpty()) {
				
					ObjectQuery backupPostQuery = new ObjectQuery();
					backupPostQuery.setQuery("get-user-last-music-backup-post.query");
					backupPostQuery.addParam("userKey", user.getKey());
					
					// Posts are fetched through getPostByQuery rather than getFileTemplate, so the
					// result is a list of PostResponse.
					List<PostResponse> backupPosts = dataApi.getPostByQuery(backupPostQuery).toBlocking().value();
					debug("suggestMusicBackup: p = ", backupPosts);
					
					if (backupPosts.isEmpty()) {
		
						PostRequest postRequest = new PostRequest();
						postRequest.setOwnerKey(user.getKey());
						postRequest.setMessage("Backup music");
						postRequest.setType("BACKUP-MUSIC-SUGGESTION");
						debug("suggestMusicBackup: postRequest = ", postRequest);
						dataApi.createPost(postRequest).toBlocking().value();
		
						logger.debug("suggestShareAlbum: music suggestion post was created.");
						subscriber.onSuccess(null);
					} else {
						subscriber.onSuccess(null);
					}
				}else{
					subscriber.onSuccess(null);
				}
			}
		});
	}
	

	/**
	 * Creates a FAVORITES-SUGGESTION post only when the user has at least one file and the
	 * favorites query returns none. With no files, the favorites query is skipped.
	 */
	public Single<Void> suggestAddToFavorites(UserResponse user) {
		return Single.create(subscriber -> {
			entry("suggestAddToFavorites");
			if (user.getType().equals("OPERATOR")) {
				subscriber.onSuccess(null);
			} else {

				ObjectQuery filesQuery = new ObjectQuery();
				filesQuery.setQuery("get-user-files.query");
				filesQuery.addParam("userKey", user.getKey());
				
				List<FileInfo> files = dataApi.getFileTemplate(filesQuery, FileInfo.class).toBlocking().value();
				if (!files.isEmpty()) {
				
					ObjectQuery favoritesQuery = new ObjectQuery();
					favoritesQuery.setQuery("get-user-favorites.query");
					favoritesQuery.addParam("userKey", user.getKey());
					
					List<FileInfo> favorites = dataApi.getFileTemplate(favoritesQuery, FileInfo.class).toBlocking().value();
					if (favorites.isEmpty()) {
					
						
						PostRequest postRequest = new PostRequest();
						postRequest.setOwnerKey(user.getKey());
						postRequest.setMessage("Add to favorites");
						postRequest.setType("FAVORITES-SUGGESTION");
						debug("suggestAddToFavorites: postRequest = ", postRequest);
		
						dataApi.createPost(postRequest).toBlocking().value();
		
						logger.debug("suggestAddToFavorites: favorites suggestion post was created.");
						subscriber.onSuccess(null);
					} else {
						subscriber.onSuccess(null);
					}
				}else{
					subscriber.onSuccess(null);
				}
			}
		});
	}
	
	
	/**
	 * Runs only when no earlier one-year-ago post is found. It can then create up to two posts of
	 * the same type: one listing file keys as content and one listing album keys as collections.
	 * For example, 2 files and 0 albums give one post and two file updates, while 0 files and 0
	 * albums give no post but still succeed.
	 */
	public Single<Void> suggestOneYearAgo(UserResponse user) {
		return Single.create(subscriber -> {
			entry("suggestOneYearAgo");
			if (user.getType().equals("OPERATOR")) {
				subscriber.onSuccess(null);
			} else {
				
				ObjectQuery postQuery = new ObjectQuery();
				postQuery.setQuery("get-user-last-one-year-ago-post.query");
				postQuery.addParam("userKey", user.getKey());
				
				List<PostResponse> posts = dataApi.getPostByQuery(postQuery).toBlocking().value();
				
				debug("suggestOneYearAgo: p = ", posts);

				if (posts.isEmpty()) {

					ObjectQuery fileQuery = new ObjectQuery();
					fileQuery.setQuery("get-user-files-or-album-one-year-ago.query");
					fileQuery.addParam("userKey", user.getKey());
					
					List<FileOrAlbum> contents = dataApi.getFileTemplate(fileQuery, FileOrAlbum.class).toBlocking().value();
					// The first row holds both the file list and the album list.
					FileOrAlbum cont = contents.get(0);
					List<FileInfo> files = cont.getFiles();
					List<Collection> albums = cont.getAlbums();

					if (!files.isEmpty()) {
						PostRequest postRequest = new PostRequest();
						postRequest.setOwnerKey(user.getKey());
						postRequest.setMessage("Photo one year ago");
						postRequest.setType("ONE-YEAR-AGO-SUGGESTION");
						
						List<String> filesKeys = getFilesKeys(files);
						// File keys go into content, whereas album keys below go into collections.
						postRequest.setContent(filesKeys);
						debug("createOneYearAgoPost: postRequest = ", postRequest);
		
						dataApi.createPost(postRequest).toBlocking().value();
						
						logger.debug("suggestOneYearAgo: photo one year ago suggestion post was created.");
						// Marking comes after the post is created, so an exception from the
						// blocking createPost call leaves the files unmarked.
						markAsSuggestedFiles(files);
					}

					if (!albums.isEmpty()) {
						PostRequest postRequest = new PostRequest();
						postRequest.setOwnerKey(user.getKey());
						postRequest.setMessage("Album one year ago");
						postRequest.setType("ONE-YEAR-AGO-SUGGESTION");

						List<String> albumsKeys = getCollectionsKeys(albums);
						// No debug line is written for the album post, unlike the file post.
						postRequest.setCollections(albumsKeys);
						
						dataApi.createPost(postRequest).toBlocking().value();
						
						logger.debug("suggestOneYearAgo: album one year ago suggestion post was created.");
						// The albums are flagged through collection updates, not file updates.
						markAsSuggestedCollections(albums);
					}
					
					// Success is signalled only after both optional posts and their marking have
					// finished.
					subscriber.onSuccess(null);
				} else {
					subscriber.onSuccess(null);
				}
			}
		});
	}
	
	/**
	 * Copies the keys in list order; an empty list gives an empty list.
	 */
	private List<String> getCollectionsKeys(List<Collection> albums) {
		List<String> albumsKeys = Lists.newArrayList();
		for (Collection c: albums) {
			albumsKeys.add(c.getKey());
		}
		return albumsKeys;
	}
	
	/**
	 * suggest new album
	 * from the user's recent photos.
	 */
	public Single<Void> suggestNewAlbum(UserResponse user) {
		// At most one ALBUM-SUGGESTION post is created per subscription, and only when the
		// recent-post query finds nothing and the photos query returns more than two files.
		return Single.create(subscriber -> {
			
			entry("suggestNewAlbum");
			
			if (user.getType().equals("OPERATOR")) {
				
				subscriber.onSuccess(null);
				
			} else {
				
				ObjectQuery query = new ObjectQuery();
				query.setQuery("get-album-suggestion-posts-last-5-hours.query");
				query.addParam("userKey", user.getKey());
				
				// A non-empty result here blocks a new album suggestion, whatever the photos would
				// show.
				List<PostResponse> posts = dataApi.getPostByQuery(query).toBlocking().value();
				
				debug("suggestNewAlbum: posts = ", posts);
				
				if (posts.isEmpty()) {
					ObjectQuery photosQuery = new ObjectQuery();
					photosQuery.setQuery("get-photos-last-5-hours.query");
					photosQuery.addParam("userKey", user.getKey());
					
					List<FileInfo> list = dataApi.getFileTemplate(photosQuery, FileInfo.class).toBlocking().value();
					
					debug("suggestNewAlbum: list = ", list);
					
					// Keys are gathered before the size check, so they are computed even when no
					// post follows.
					List<String> filesKeys = getFilesKeys(list);
	
					// More than two means at least three: 3 photos produce a post with 3 keys,
					// while 2 photos produce none.
					if (list.size() > 2) {
						
						PostRequest postRequest = new PostRequest();
						postRequest.setOwnerKey(user.getKey());
						postRequest.setMessage("Album suggestion");
						postRequest.setType("ALBUM-SUGGESTION");
						
						postRequest.setContent(filesKeys);
	
						debug("suggestNewAlbum: postRequest = ", postRequest);
	
						dataApi.createPost(postRequest).toBlocking().value();
						
						logger.debug("suggestNewAlbum: User album suggestion post was created.");
						
						// The same photo list used for the post keys is flagged, one update per
						// photo.
						markAsSuggestedFiles(list);
						
						subscriber.onSuccess(null);
					} else {
						logger.debug("suggestNewAlbum: User has no photos from the last 5 days.");
						subscriber.onSuccess(null);
					}
				} else {
					logger.debug("suggestNewAlbum: User has a post on this subject.");
					subscriber.onSuccess(null);
				}
			}
		});
		
	}
	
	/**
	 * Sends one updateFile call per item with suggested set to true, waiting for each before
	 * starting the next. An empty list sends nothing.
	 */
	private void markAsSuggestedFiles(List<FileInfo> list) {
		
		list.iterator().forEachRemaining(item -> {
			ObjectUpdate update = new ObjectUpdate();
			update.setKey(item.getKey());
			
			// A fresh map is built for each item, so every ObjectUpdate holds its own parameters.
			Map<String, Object> params = Maps.newHashMap(); 			
			params.put("suggested", true);
			update.setParams(params);
			
			dataApi.updateFile(update).toBlocking().value();
		});
		
	}
	
	/**
	 * Same as the file marking, but each item goes through updateCollection.
	 */
	private void markAsSuggestedCollections(List<Collection> list) {
		
		list.iterator().forEachRemaining(item -> {
			ObjectUpdate update = new ObjectUpdate();
			update.setKey(item.getKey());
			
			Map<String, Object> params = Maps.newHashMap(); 			
			params.put("suggested", true);
			update.setParams(params);
			
			dataApi.updateCollection(update).toBlocking().value();
		});
		
	}
	
	/**
	 * Returns the file keys in list order; used both for post content and before marking.
	 */
	private List<String> getFilesKeys(List<FileInfo> list) {
		List<String> filesKeys = Lists.newArrayList();
		for (FileInfo i: list) {
			filesKeys.add(i.getKey());
		}
		return filesKeys;
	}



	/**
	 * These public wrappers pass their arguments unchanged to the shared logger.
	 */
	public void entry(String msg) {
		logger.entry(msg);
	}

	public void entry(String msg, Object data) {
		logger.entry(msg, data);
	}

	public void debug(String msg) {
		logger.debug(msg);
	}

	public void debug(String title, Object data) {
		logger.debug(title, data);
	}
	
	public void exit(String msg) {
		logger.exit(msg);
	}

	public void exit(String msg, Object data) {
		logger.exit(msg, data);
	}

	public void error(String msg) {
		logger.error(msg);
	}

	public void exception(String msg, Throwable e) {
		logger.exception(msg, e);
	}

	public void announcement(String msg) {
		logger.announcement(msg);
	}

}
