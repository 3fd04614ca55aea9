/*
 * Exposes database operations for users, clouds, storages, collections, files, shares, posts,
 * activities and notifications as RxJava Single and Observable values. The constructor builds one
 * Platform from the JSON config and hands it, together with the shared ArangoDB driver, to eight
 * operation objects, then starts a repeating background connection check. Each single-item method
 * wraps one blocking operation call in Single.create, passes the result to onSuccess, logs and
 * forwards ArangoDBException to onError, and delivers the outcome on the io scheduler. The list
 * methods fan a list of requests out over the single-item methods with flatMapSingle. Nothing
 * touches the database until a caller subscribes, and each subscription repeats the call.
 */
package com.landabex.bezeq.cloud.library.dataapi;

import com.arangodb.ArangoDBException;
import com.arangodb.entity.DatabaseEntity;
import com.landabex.bezeq.arangodb.driver.ArangoDBDriver;
import com.landabex.bezeq.cloud.base.BaseLibrary;
import com.landabex.bezeq.cloud.entities.dataapi.ObjectMove;
import com.landabex.bezeq.cloud.entities.dataapi.ObjectQuery;
import com.landabex.bezeq.cloud.entities.dataapi.ObjectUpdate;
import com.landabex.bezeq.cloud.entities.dataapi.info.UserStorageInfo;
import com.landabex.bezeq.cloud.library.commons.platform.Platform;
import com.landabex.bezeq.cloud.library.dataapi.operations.ActivityOperations;
import com.landabex.bezeq.cloud.library.dataapi.operations.CloudOperations;
import com.landabex.bezeq.cloud.library.dataapi.operations.CollectionOperations;
import com.landabex.bezeq.cloud.library.dataapi.operations.FileOperations;
import com.landabex.bezeq.cloud.library.dataapi.operations.NotificationOperations;
import com.landabex.bezeq.cloud.library.dataapi.operations.PostOperations;
import com.landabex.bezeq.cloud.library.dataapi.operations.StorageOperations;
import com.landabex.bezeq.cloud.library.dataapi.operations.UserOperations;
import com.landabex.bezeq.cloud.library.dataapi.representations.activity.ActivityRequest;
import com.landabex.bezeq.cloud.library.dataapi.representations.activity.ActivityResponse;
import com.landabex.bezeq.cloud.library.dataapi.representations.cloud.CloudInfoRequest;
import com.landabex.bezeq.cloud.library.dataapi.representations.cloud.CloudResponse;
import com.landabex.bezeq.cloud.library.dataapi.representations.collection.CollectionContent;
import com.landabex.bezeq.cloud.library.dataapi.representations.collection.CollectionInfoRequest;
import com.landabex.bezeq.cloud.library.dataapi.representations.collection.CollectionItemsRequest;
import com.landabex.bezeq.cloud.library.dataapi.representations.collection.CollectionRequest;
import com.landabex.bezeq.cloud.library.dataapi.representations.collection.CollectionResponse;
import com.landabex.bezeq.cloud.library.dataapi.representations.file.FileInfoRequest;
import com.landabex.bezeq.cloud.library.dataapi.representations.file.FileRequest;
import com.landabex.bezeq.cloud.library.dataapi.representations.file.FileResponse;
import com.landabex.bezeq.cloud.library.dataapi.representations.notification.NotificationRequest;
import com.landabex.bezeq.cloud.library.dataapi.representations.notification.NotificationResponse;
import com.landabex.bezeq.cloud.library.dataapi.representations.post.PostInfoRequest;
import com.landabex.bezeq.cloud.library.dataapi.representations.post.PostRequest;
import com.landabex.bezeq.cloud.library.dataapi.representations.post.PostResponse;
import com.landabex.bezeq.cloud.library.dataapi.representations.share.ShareRequest;
import com.landabex.bezeq.cloud.library.dataapi.representations.share.ShareResponse;
import com.landabex.bezeq.cloud.library.dataapi.representations.storage.StorageInfoRequest;
import com.landabex.bezeq.cloud.library.dataapi.representations.storage.StorageResponse;
import com.landabex.bezeq.cloud.library.dataapi.representations.user.LoginRequest;
import com.landabex.bezeq.cloud.library.dataapi.representations.user.UserRequest;
import com.landabex.bezeq.cloud.library.dataapi.representations.user.UserResponse;

import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Emitter;
import rx.Observable;
import rx.Single;
import rx.schedulers.Schedulers;

/**
 * Extends BaseLibrary, whose entry, exit, debug and exception helpers do all the logging here;
 * every field is assigned only in the constructor.
 */
public class DataAPI extends BaseLibrary {
	/**
	 * Built once from the config; the same instance goes to every operation object, and the
	 * connection check reads its database settings for the reconnect pool size.
	 */
	private Platform platform;
	private CloudOperations cloudOperations;
	private StorageOperations storageOperations;
	private CollectionOperations collectionOperations;
	private FileOperations fileOperations;
	private UserOperations userOperations;
	private PostOperations postOperations;
	private ActivityOperations activityOperations;
	private NotificationOperations notificationOperations;
	/**
	 * The same driver instance given to all eight operation objects; the connection check probes
	 * it and calls connect on it.
	 */
	private ArangoDBDriver driver;

	/**
	 * Step order matters: platform must exist before the operation objects that take it, and
	 * driver and platform must both be set before isConnected is subscribed, because the first
	 * check reads them at once.
	 */
	public DataAPI(final ArangoDBDriver driver, final JsonObject config) {
		entry("DataAPI: driver = " + driver + ", config = " + config);
		this.driver = driver;
		this.platform = new Platform(config);
		debug("DataAPI: platform = ", platform);
		// Each operation object gets the same driver and platform, so they share one connection
		// setup and one configuration.
		this.cloudOperations = new CloudOperations(driver, platform);
		this.storageOperations = new StorageOperations(driver, platform);
		this.collectionOperations = new CollectionOperations(driver, platform);
		this.fileOperations = new FileOperations(driver, platform);
		this.userOperations = new UserOperations(driver, platform);
		this.postOperations = new PostOperations(driver, platform);
		this.activityOperations = new ActivityOperations(driver, platform);
		this.notificationOperations = new NotificationOperations(driver, platform);
		// Subscribing runs the first check synchronously on the constructing thread, so the
		// constructor blocks for one getDBInfo call and maybe a reconnect. The returned
		// subscription is not stored, and nothing in this class cancels the repeating check.
		isConnected().subscribe();
		exit("DataAPI");
	}

	// Checks the database connection every 10 minutes and reconnects when the host is unreachable.
	private Observable<Object>  isConnected() {
		// Pipeline rules. retry(10) resubscribes right away when a round errors, up to ten more
		// times, because delay holds back completion but not errors. delay(10, MINUTES) postpones
		// each completion by ten minutes. repeat resubscribes on every completion, which gives one
		// check per ten minutes. A failure that lasts through all retries is logged and ends the
		// round as a completion, so the periodic check goes on.
		return Observable.<Object>create(subscriber -> {
			try {
				// getDBInfo serves only as a probe; its result is logged and otherwise unused.
				final DatabaseEntity dbInfo = driver.getDBInfo();
				debug("exetureQueryList: Database is connected, dbInfo = ", dbInfo);
			} catch (ArangoDBException e) {
				final String error = e.getMessage();
				// Only an exception whose message contains this exact text triggers a reconnect;
				// any other ArangoDBException is swallowed without logging, and the round ends as
				// a normal completion.
				if(error.contains("Was not able to connect to any host")) {
					debug("exetureQueryList: Database is disconnected, try to reconnect.");
					try {
						// Reconnects with the pool size from the platform's database
						// configuration.
						driver.connect(platform.getDbConf().getPoolsize());
					} catch (final ArangoDBException e1) {
						subscriber.onError(e1);
					}
				}
			}
			// Reached after a successful probe, after a swallowed exception and after a reconnect
			// attempt, so each round that does not error ends here and feeds the delay-and-repeat
			// cycle.
			subscriber.onCompleted();
		}, Emitter.BackpressureMode.BUFFER).observeOn(Schedulers.io()).retry(10).onErrorResumeNext(e -> {
			// Logs the error that outlasted the retries; returning empty turns it into a
			// completion, so the outer repeat keeps scheduling checks.
			exception("isConnected::Exception:", e);
			return Observable.empty();
		}).delay(10, TimeUnit.MINUTES).repeat();
	}

	/**
	 * Cold Single: createUser runs once per subscription, so subscribing twice asks userOperations
	 * to create the user twice.
	 */
	public Single<UserResponse> createUser(final UserRequest user)  {
		return Single.<UserResponse> create(subscriber -> {
			try {
				// The blocking call runs on the subscribing thread at subscribe time;
				// observeOn(io) only moves the delivery of onSuccess or onError onto an io thread.
				final UserResponse userResponse = userOperations.createUser(user);
				subscriber.onSuccess(userResponse);
			} catch (final ArangoDBException  e) {
				exception("::ArangoDBException:", e);		
				subscriber.onError(e);
			}
		}).observeOn(Schedulers.io());
	}

	public Single<UserResponse> loginUser(final LoginRequest loginRequest) {
		return Single.<UserResponse> create(subscriber -> {
			try {
				// Email and password are read from the request inside the lambda, so a null
				// loginRequest fails only when the Single is subscribed, not when loginUser is
				// called.
				final UserResponse userResponse = userOperations.loginUser(loginRequest.getEmail(), loginRequest.getPassword());
				subscriber.onSuccess(userResponse);
			} catch (final ArangoDBException e) {
				exception("::ArangoDBException:", e);		
				subscriber.onError(e);
			}
		}).observeOn(Schedulers.io());
	}

	public Single<UserResponse> getUserOperatorByKey(final String userKey)  {
		return Single.<UserResponse> create(subscriber -> {
			try {
				// Uses getOperatorUser, a separate lookup from the getUser call behind
				// getUserByKey, although both take a single user key.
				final UserResponse userResponse = userOperations.getOperatorUser(userKey);
				subscriber.onSuccess(userResponse);
			} catch (final ArangoDBException  e) {
				exception("::ArangoDBException:", e);		
				subscriber.onError(e);
			}
		}).observeOn(Schedulers.io());
	}

	public Single<UserResponse> searchUser(final String q)  {
		return Single.<UserResponse> create(subscriber -> {
			try {
				// Appends a percent sign to the query, so the operation receives a pattern. For
				// example q = "dan" becomes "dan%", and a null q becomes "null%" by Java string
				// concatenation.
				final UserResponse userResponse = userOperations.searchUser(q + "%");
				subscriber.onSuccess(userResponse);
			} catch (final ArangoDBException  e) {
				exception("::ArangoDBException:", e);		
				subscriber.onError(e);
			}
		}).observeOn(Schedulers.io());
	}

	public Single<UserResponse> getUserByKey(final String userKey)  {
		return Single.<UserResponse> create(subscriber -> {
			try {
				final UserResponse userResponse = userOperations.getUser(userKey);
				subscriber.onSuccess(userResponse);
			} catch (final ArangoDBException  e) {
				exception("::ArangoDBException:", e);		
				subscriber.onError(e);
			}
		}).observeOn(Schedulers.io());
	}

	public Single<List<UserResponse>> getUserByQuery(final ObjectQuery request)  {
		return Single.<List<UserResponse>> create(subscriber -> {
			try {
				// The whole list is emitted as one onSuccess value, not item by item.
				final List<UserResponse> userResponse = userOperations.getUsers(request);
				subscriber.onSuccess(userResponse);
			} catch (final ArangoDBException  e) {
				exception("::ArangoDBException:", e);		
				subscriber.onError(e);
			}
		}).observeOn(Schedulers.io());
	}

	public Single<List<UserStorageInfo>> getUsersStorageByQuery(final ObjectQuery request)  {
		return Single.<List<UserStorageInfo>> create(subscriber -> {
			try {
				// Per-user storage figures come from userOperations, not storageOperations, and
				// are typed as UserStorageInfo rather than a response object.
				final List<UserStorageInfo> userResponse = userOperations.getUsersStorageInfo(request);
				subscriber.onSuccess(userResponse);
			} catch (final ArangoDBException  e) {
				exception("::ArangoDBException:", e);		
				subscriber.onError(e);
			}
		}).observeOn(Schedulers.io());
	}

	public Single<UserResponse> updateUser(final ObjectUpdate objectUpdate) {
		return Single.<UserResponse> create(subscriber -> {
			try {
				// updateUser and updateOperatorUser take the same ObjectUpdate type but call
				// different operations.
				final UserResponse response = userOperations.updateUser(objectUpdate);
				subscriber.onSuccess(response);
			} catch (final ArangoDBException e) {
				exception("::ArangoDBException:", e);		
				subscriber.onError(e);
			}
		}).observeOn(Schedulers.io());
	}

	public Single<UserResponse> updateOperatorUser(final ObjectUpdate objectUpdate) {
		return Single.<UserResponse> create(subscriber -> {
			try {
				final UserResponse response = userOperations.updateOperatorUser(objectUpdate);
				subscriber.onSuccess(response);
			} catch (final ArangoDBException e) {
				exception("::ArangoDBException:", e);		
				subscriber.onError(e);
			}
		}).observeOn(Schedulers.io());
	}

	public Single<UserResponse> deleteUser(final String userKey) {
		return Single.<UserResponse> create(subscriber -> {
			try {
				// Also the per-item step of deleteUsers, so each key in a batch delete goes
				// through this same Single.
				final UserResponse response = userOperations.deleteUser(userKey);
				subscriber.onSuccess(response);
			} catch (final ArangoDBException e) {
				exception("deleteUser::ArangoDBException:", e);		
				subscriber.onError(e);
			}
		}).observeOn(Schedulers.io());
	}

	public Observable<UserResponse> deleteUsers(final List<String> userKeys)  {
		// flatMapSingle subscribes to one deleteUser Single per key and merges the results.
		// Because each result is delivered on an io thread, emission order may differ from the key
		// order. The first error ends the stream and later results are dropped. An empty list
		// completes with no items.
		return Observable.from(userKeys).flatMapSingle(this::deleteUser);
	}

	// Cloud API :
	public Single<CloudResponse> getCloudInfo(final CloudInfoRequest cloudInfoRequest)  {
		return Single.<CloudResponse> create(subscriber -> {
			try {
				// Both the cloud key and the requesting user's key are passed on, so the operation
				// receives the user as well as the target.
				final CloudResponse response = cloudOperations.getCloud(cloudInfoRequest.getCloudKey(), cloudInfoRequest.getUserKey());
				subscriber.onSuccess(response);
			} catch (final ArangoDBException e) {
				exception("getCloudInfo::ArangoDBException:", e);		
				subscriber.onError(e);
			}
		}).observeOn(Schedulers.io());
	}

	public Single<List<CloudResponse>> getCloudByQuery(final ObjectQuery query)  {
		return Single.<List<CloudResponse>> create(subscriber -> {
			try {
				// Returns whatever list getClouds builds for the query, as a single value.
				final List<CloudResponse> response = cloudOperations.getClouds(query);
				subscriber.onSuccess(response);
			} catch (final ArangoDBException e) {
				exception("getCloudInfo::ArangoDBException:", e);		
				subscriber.onError(e);
			}
		}).observeOn(Schedulers.io());
	}

	public Single<CloudResponse> updateCloud(final ObjectUpdate objectUpdate) {
		return Single.<CloudResponse> create(subscriber -> {
			try {
				// The CloudResponse emitted is whatever updateCloud returns for the applied
				// update.
				final CloudResponse response = cloudOperations.updateCloud(objectUpdate);
				subscriber.onSuccess(response);
			} catch (final ArangoDBException e) {
				exception("getCloudInfo::ArangoDBException:", e);		
				subscriber.onError(e);
			}
		}).observeOn(Schedulers.io());
	}

	// Storage API :
	public Single<StorageResponse> getStorageInfo(final StorageInfoRequest strInfoReq)  {
		return Single.<StorageResponse> create(subscriber -> {
			try {
				// Mirrors getCloudInfo: the storage key plus the requesting user's key are
				// forwarded to storageOperations.
				final StorageResponse response = storageOperations.getStorage(strInfoReq.getStorageKey(), strInfoReq.getUserKey());
				subscriber.onSuccess(response);
			} catch (final ArangoDBException e) {
				exception("getCloudInfo::ArangoDBException:", e);		
				subscriber.onError(e);
			}
		}).observeOn(Schedulers.io());
	}

	public Single<List<StorageResponse>> getStorageByQuery(final ObjectQuery query)  {
		return Single.<List<StorageResponse>> create(subscriber -> {
			try {
				// Query results arrive as one list in one onSuccess call.
				final List<StorageResponse> response = storageOperations.getStorages(query);
				subscriber.onSuccess(response);
			} catch (final ArangoDBException e) {
				exception("getCloudInfo::ArangoDBException:", e);		
				subscriber.onError(e);
			}
		}).observeOn(Schedulers.io());
	}

	public Single<StorageResponse> updateStorage(final ObjectUpdate objectUpdate) {
		return Single.<StorageResponse> create(subscriber -> {
			try {
				// Same ObjectUpdate type as the user, cloud and file updates; which collection it
				// targets depends only on the operation object called.
				final StorageResponse response = storageOperations.updateStorage(objectUpdate);
				subscriber.onSuccess(response);
			} catch (final ArangoDBException e) {
				exception("getCloudInfo::ArangoDBException:", e);		
				subscriber.onError(e);
			}
		}).observeOn(Schedulers.io());
	}

	// Collection API :
	public Single<CollectionResponse> createCollection(final CollectionRequest request) {
		return Single.<CollectionResponse> create(subscriber -> {
			try {
				// Per-item step of createCollections; each request becomes its own database call
				// on subscription.
				final CollectionResponse response = collectionOperations.createCollection(request);
				subscriber.onSuccess(response);
			} catch (final ArangoDBException e) {
				exception("getCloudInfo::ArangoDBException:", e);		
				subscriber.onError(e);
			}
		}).observeOn(Schedulers.io());
	}

	public Observable<CollectionResponse> createCollections(final List<CollectionRequest> requests)  {
		// Creates one collection per request through flatMapSingle, with results merged in
		// completion order; a failed creation ends the stream, and creations already subscribed
		// are not undone here.
		return Observable.from(requests).flatMapSingle(this::createCollection);
	}

	public Single<CollectionResponse> addRemoveCollectionFiles(final CollectionItemsRequest request) {
		return Single.<CollectionResponse> create(subscriber -> {
			try {
				// One request carries both additions and removals of files; they are passed as a
				// whole to a single operation call.
				final CollectionResponse response = collectionOperations.addRemoveCollectionFiles(request);
				subscriber.onSuccess(response);
			} catch (final ArangoDBException e) {
				exception("getCloudInfo::ArangoDBException:", e);		
				subscriber.onError(e);
			}
		}).observeOn(Schedulers.io());
	}

	public Single<CollectionResponse> getCollectionInfo(final CollectionInfoRequest cInfoReq)  {
		return Single.<CollectionResponse> create(subscriber -> {
			try {
				// Forwards the collection key and the user key from the request; the
				// isCollectionOnly flag on the same request type is used only by deleteCollection.
				final CollectionResponse response = collectionOperations.getCollection(cInfoReq.getCollectionKey(), cInfoReq.getUserKey());
				subscriber.onSuccess(response);
			} catch (final ArangoDBException e) {
				exception("getCloudInfo::ArangoDBException:", e);		
				subscriber.onError(e);
			}
		}).observeOn(Schedulers.io());
	}

	public Single<List<CollectionResponse>> getCollectionByQuery(final ObjectQuery query)  {
		return Single.<List<CollectionResponse>> create(subscriber -> {
			try {
				// Emits the complete query result as one list.
				final List<CollectionResponse> response = collectionOperations.getCollections(query);
				subscriber.onSuccess(response);
			} catch (final ArangoDBException e) {
				exception("getCloudInfo::ArangoDBException:", e);		
				subscriber.onError(e);
			}
		}).observeOn(Schedulers.io());
	}

	/**
	 * clz is passed on to the operation, so the element type is
	 * whatever getObjects actually returns.
	 */
	public <T> Single<List<T>> getObjectsByQuery(final ObjectQuery query, final Class<T> clz)  {
		return Single.<List<T>> create(subscriber -> {
			try {
				// Runs through collectionOperations even though the element type is chosen by the
				// caller.
				final List<T> response = collectionOperations.getObjects(query, clz);
				subscriber.onSuccess(response);
			} catch (final ArangoDBException e) {
				exception("getCloudInfo::ArangoDBException:", e);		
				subscriber.onError(e);
			}
		}).observeOn(Schedulers.io());
	}


	public Single<CollectionResponse> moveCollection(final ObjectMove request) {
		return Single.<CollectionResponse> create(subscriber -> {
			try {
				// Per-item step of moveCollections; one ObjectMove describes one move.
				final CollectionResponse response = collectionOperations.moveCollection(request);
				subscriber.onSuccess(response);
			} catch (final ArangoDBException e) {
				exception("getCloudInfo::ArangoDBException:", e);		
				subscriber.onError(e);
			}
		}).observeOn(Schedulers.io());
	}

	public Observable<CollectionResponse> moveCollections(final List<ObjectMove> requests)  {
		// Moves run as separate Singles merged by flatMapSingle; an error in one move ends the
		// stream, while moves already subscribed may still complete.
		return Observable.from(requests).flatMapSingle(this::moveCollection);
	}

	// File API :
	public Single<FileResponse> moveFile(final ObjectMove request) {
		return Single.<FileResponse> create(subscriber -> {
			try {
				// Handled by fileOperations, unlike moveCollection, though both take the same
				// ObjectMove type.
				final FileResponse response = fileOperations.moveFile(request);
				subscriber.onSuccess(response);
			} catch (final ArangoDBException e) {
				exception("moveFile::ArangoDBException:", e);		
				subscriber.onError(e);
			}
		}).observeOn(Schedulers.io());
	}

	public Observable<FileResponse> moveFiles(final List<ObjectMove> requests)  {
		// Merges one moveFile Single per request; output order is not tied to input order.
		return Observable.from(requests).flatMapSingle(this::moveFile);
	}

	public Single<CollectionContent> getCollectionContent(final String collectionKey) {
		return Single.<CollectionContent> create(subscriber -> {
			try {
				// Takes a bare collection key with no user key, unlike getCollectionInfo, which
				// also forwards the requesting user.
				final CollectionContent response = collectionOperations.getCollectionContent(collectionKey);
				subscriber.onSuccess(response);
			} catch (final ArangoDBException e) {
				exception("getCollectionContent::ArangoDBException:", e);		
				subscriber.onError(e);
			}
		}).observeOn(Schedulers.io());
	}

	public Single<CollectionResponse> updateCollection(final ObjectUpdate objectUpdate) {
		return Single.<CollectionResponse> create(subscriber -> {
			try {
				// Applies the update through collectionOperations and emits the updated
				// collection.
				final CollectionResponse response = collectionOperations.updateCollection(objectUpdate);
				subscriber.onSuccess(response);
			} catch (final ArangoDBException e) {
				exception("updateCollection::ArangoDBException:", e);		
				subscriber.onError(e);
			}
		}).observeOn(Schedulers.io());
	}

	public Single<CollectionResponse> deleteCollection(final CollectionInfoRequest cInfoReq) {
		return Single.<CollectionResponse> create(subscriber -> {
			try {
				// Passes the collection key, the user key and the isCollectionOnly flag, so one
				// request type controls both the target and the scope of the delete.
				final CollectionResponse response = collectionOperations.deleteCollection(cInfoReq.getCollectionKey(), cInfoReq.getUserKey(), cInfoReq.isCollectionOnly());
				subscriber.onSuccess(response);
			} catch (final ArangoDBException e) {
				exception("deleteCollection::ArangoDBException:", e);		
				subscriber.onError(e);
			}
		}).observeOn(Schedulers.io());
	}

	public Observable<CollectionResponse> deleteCollections(final List<CollectionInfoRequest> cInfoReq) {
		// One deleteCollection Single per request, merged; the first failure ends the stream and
		// later results are dropped.
		return Observable.from(cInfoReq).flatMapSingle(this::deleteCollection);
	}

	// File API :
	public Single<FileResponse> createFile(final FileRequest request) {
		return Single.<FileResponse> create(subscriber -> {
			try {
				// Per-item step of createFiles.
				final FileResponse response = fileOperations.createFile(request);
				subscriber.onSuccess(response);
			} catch (final ArangoDBException e) {
				exception("createFile::ArangoDBException:", e);		
				subscriber.onError(e);
			}
		}).observeOn(Schedulers.io());
	}

	public Observable<FileResponse> createFiles(final List<FileRequest> requests)  {
		// An empty request list yields an Observable that completes with no items and no database
		// calls.
		return Observable.from(requests).flatMapSingle(this::createFile);
	}

	public Single<FileResponse> getFileInfo(final FileInfoRequest fInfoReq) {
		return Single.<FileResponse> create(subscriber -> {
			try {
				// Looks up by file key and user key taken from the request.
				final FileResponse response = fileOperations.getFile(fInfoReq.getFileKey(), fInfoReq.getUserKey());
				subscriber.onSuccess(response);
			} catch (final ArangoDBException e) {
				exception("getFileInfo::ArangoDBException:", e);		
				subscriber.onError(e);
			}
		}).observeOn(Schedulers.io());
	}

	public Single<List<FileResponse>> getFileByQuery(final ObjectQuery query) {
		return Single.<List<FileResponse>> create(subscriber -> {
			try {
				// Query results are emitted as one list.
				final List<FileResponse> response = fileOperations.getFiles(query);
				subscriber.onSuccess(response);
			} catch (final ArangoDBException e) {
				exception("getFileByQuery::ArangoDBException:", e);		
				subscriber.onError(e);
			}
		}).observeOn(Schedulers.io());
	}

	public <T> Single<List<T>> getFileTemplate(final ObjectQuery query, final Class<T> cls)  {
		return Single.<List<T>> create(subscriber -> {
			try {
				// cls is passed on to the operation, so the
				// element type is whatever getFilesTemplate actually returns.
				final List<T> response = fileOperations.getFilesTemplate(query, cls);
				subscriber.onSuccess(response);
			} catch (final ArangoDBException e) {
				exception("getFileTemplate::ArangoDBException:", e);		
				subscriber.onError(e);
			}
		}).observeOn(Schedulers.io());
	}

	public Single<FileResponse> updateFile(final ObjectUpdate objectUpdate) {
		return Single.<FileResponse> create(subscriber -> {
			try {
				// Emits the updated file as returned by fileOperations.updateFile.
				final FileResponse response = fileOperations.updateFile(objectUpdate);
				subscriber.onSuccess(response);
			} catch (final ArangoDBException e) {
				exception("updateFile::ArangoDBException:", e);		
				subscriber.onError(e);
			}
		}).observeOn(Schedulers.io());
	}

	public Single<PostResponse> updatePost(final ObjectUpdate objectUpdate) {
		return Single.<PostResponse> create(subscriber -> {
			try {
				// Routed to postOperations even though it sits among the file methods.
				final PostResponse response = postOperations.updatePost(objectUpdate);
				subscriber.onSuccess(response);
			} catch (final ArangoDBException e) {
				exception("updatePost::ArangoDBException:", e);		
				subscriber.onError(e);
			}
		}).observeOn(Schedulers.io());
	}

	public Single<FileResponse> deleteFile(final FileInfoRequest fInfoReq) {
		return Single.<FileResponse> create(subscriber -> {
			try {
				// Forwards the file key and user key; deleteFiles reuses this method for each
				// request.
				final FileResponse response = fileOperations.deleteFile(fInfoReq.getFileKey(), fInfoReq.getUserKey());
				subscriber.onSuccess(response);
			} catch (final ArangoDBException e) {
				exception("deleteFile::ArangoDBException:", e);		
				subscriber.onError(e);
			}
		}).observeOn(Schedulers.io());
	}

	public Observable<FileResponse> deleteFiles(final List<FileInfoRequest> fInfoReq) {
		// Merges one deleteFile Single per request; the first error terminates the whole stream.
		return Observable.from(fInfoReq).flatMapSingle(this::deleteFile);
	}

	public Observable<ShareResponse> createShares(final List<ShareRequest> request) {
		// The method reference to createShare works even though createShare is declared further
		// down; each request becomes one createShare Single, merged by flatMapSingle.
		return Observable.from(request).flatMapSingle(this::createShare);
	}

	public Single<ShareResponse> getShare(final ShareRequest request) {
		return Single.<ShareResponse> create(subscriber -> {
			try {
				// Only the share key is used for the lookup; other request fields are ignored
				// here.
				final ShareResponse response = fileOperations.getShare(request.getKey());
				subscriber.onSuccess(response);
			} catch (final ArangoDBException e) {
				exception("getShare::ArangoDBException:", e);		
				subscriber.onError(e);
			}
		}).observeOn(Schedulers.io());
	}

	public Single<ShareResponse> updateShare(final ObjectUpdate objectUpdate) {
		return Single.<ShareResponse> create(subscriber -> {
			try {
				// Share updates go through fileOperations using the common ObjectUpdate type.
				final ShareResponse response = fileOperations.updateShare(objectUpdate);
				subscriber.onSuccess(response);
			} catch (final ArangoDBException e) {
				exception("updateShare::ArangoDBException:", e);		
				subscriber.onError(e);
			}
		}).observeOn(Schedulers.io());
	}

	public Single<ShareResponse> deleteShare(final ShareRequest request) {
		return Single.<ShareResponse> create(subscriber -> {
			try {
				// Unlike getShare, delete also forwards the owner key from the request along with
				// the share key.
				final ShareResponse response = fileOperations.deleteShare(request.getKey(), request.getOwnerKey());
				subscriber.onSuccess(response);
			} catch (final ArangoDBException e) {
				exception("deleteShare::ArangoDBException:", e);		
				subscriber.onError(e);
			}
		}).observeOn(Schedulers.io());
	}

	public Single<ShareResponse> createShare(final ShareRequest request) {
		return Single.<ShareResponse> create(subscriber -> {
			try {
				// The whole ShareRequest goes to fileOperations, which builds the share from it.
				final ShareResponse response = fileOperations.createShare(request);
				subscriber.onSuccess(response);
			} catch (final ArangoDBException e) {
				exception("createShare::ArangoDBException:", e);		
				subscriber.onError(e);
			}
		}).observeOn(Schedulers.io());
	}

	public Single<ShareResponse> unshare(final ShareRequest request) {
		return Single.<ShareResponse> create(subscriber -> {
			try {
				// Passes the full request on, with no field extraction at this level.
				final ShareResponse response = fileOperations.unshare(request);
				subscriber.onSuccess(response);
			} catch (final ArangoDBException e) {
				exception("unshare::ArangoDBException:", e);		
				subscriber.onError(e);
			}
		}).observeOn(Schedulers.io());
	}

	public Single<ShareResponse> reshare(final ShareRequest request) {
		return Single.<ShareResponse> create(subscriber -> {
			try {
				// Same shape as unshare: the full request goes to fileOperations.reshare.
				final ShareResponse response = fileOperations.reshare(request);
				subscriber.onSuccess(response);
			} catch (final ArangoDBException e) {
				exception("reshare::ArangoDBException:", e);		
				subscriber.onError(e);
			}
		}).observeOn(Schedulers.io());
	}

	// Social API
	// Post API :
	public Single<PostResponse> createPost(final PostRequest request) {
		return Single.<PostResponse> create(subscriber -> {
			try {
				// Cold like every Single here: each subscription creates a new post.
				final PostResponse response = postOperations.createPost(request);
				subscriber.onSuccess(response);
			} catch (final ArangoDBException e) {
				exception("createPost::ArangoDBException:", e);		
				subscriber.onError(e);
			}
		}).observeOn(Schedulers.io());
	}

	public Single<PostResponse> getPostByKey(final String postKey)  {
		return Single.<PostResponse> create(subscriber -> {
			try {
				// Looks up one post by its key.
				final PostResponse response = postOperations.getPost(postKey);
				subscriber.onSuccess(response);
			} catch (final ArangoDBException e) {
				exception("getPostByKey::ArangoDBException:", e);		
				subscriber.onError(e);
			}
		}).observeOn(Schedulers.io());
	}

	public Single<List<PostResponse>> getPostByQuery(final ObjectQuery request)  {
		return Single.<List<PostResponse>> create(subscriber -> {
			try {
				// The post query result arrives as one list value.
				final List<PostResponse> response = postOperations.getPosts(request);
				subscriber.onSuccess(response);
			} catch (final ArangoDBException e) {
				exception("getPostByQuery::ArangoDBException:", e);		
				subscriber.onError(e);
			}
		}).observeOn(Schedulers.io());
	}

	public Single<PostResponse> deletePost(final String postKey) {
		return Single.<PostResponse> create(subscriber -> {
			try {
				// Same call as the PostInfoRequest overload; Java picks the overload from the
				// argument's static type, and a literal null argument does not compile because
				// neither overload is more specific.
				final PostResponse response = postOperations.deletePost(postKey);
				subscriber.onSuccess(response);
			} catch (final ArangoDBException e) {
				exception("deletePost::ArangoDBException:", e);		
				subscriber.onError(e);
			}
		}).observeOn(Schedulers.io());
	}

	// Activity API :
	public Single<ActivityResponse> createActivity(final ActivityRequest request) {
		return Single.<ActivityResponse> create(subscriber -> {
			try {
				// Each subscription creates one activity through activityOperations.
				final ActivityResponse response = activityOperations.createActivity(request);
				subscriber.onSuccess(response);
			} catch (final ArangoDBException e) {
				exception("createActivity::ArangoDBException:", e);		
				subscriber.onError(e);
			}
		}).observeOn(Schedulers.io());
	}

	public Single<ActivityResponse> getActivityByKey(final String actitvyKey)  {
		return Single.<ActivityResponse> create(subscriber -> {
			try {
				// The key parameter is passed unchanged to getActivity.
				final ActivityResponse response = activityOperations.getActivity(actitvyKey);
				subscriber.onSuccess(response);
			} catch (final ArangoDBException e) {
				exception("getActivityByKey::ArangoDBException:", e);		
				subscriber.onError(e);
			}
		}).observeOn(Schedulers.io());
	}

	public Single<List<ActivityResponse>> getActivityByQuery(final ObjectQuery request)  {
		return Single.<List<ActivityResponse>> create(subscriber -> {
			try {
				// Emits every activity matching the query as one list.
				final List<ActivityResponse> response = activityOperations.getActivities(request);
				subscriber.onSuccess(response);
			} catch (final ArangoDBException e) {
				exception("getActivityByQuery::ArangoDBException:", e);		
				subscriber.onError(e);
			}
		}).observeOn(Schedulers.io());
	}

	public Single<ActivityResponse> deleteActivity(final String actitvyKey) {
		return Single.<ActivityResponse> create(subscriber -> {
			try {
				// Deletes by key and emits the ActivityResponse returned by the operation.
				final ActivityResponse response = activityOperations.deleteActivity(actitvyKey);
				subscriber.onSuccess(response);
			} catch (final ArangoDBException e) {
				exception("deleteActivity::ArangoDBException:", e);		
				subscriber.onError(e);
			}
		}).observeOn(Schedulers.io());
	}

	public Single<PostResponse> deletePost(final PostInfoRequest pInfoReq) {
		return Single.<PostResponse> create(subscriber -> {
			try {
				// Unwraps only the post key, then performs the same postOperations.deletePost call
				// as the String overload.
				final PostResponse response = postOperations.deletePost(pInfoReq.getPostKey());
				subscriber.onSuccess(response);
			} catch (final ArangoDBException e) {
				exception("deletePost::ArangoDBException:", e);		
				subscriber.onError(e);
			}
		}).observeOn(Schedulers.io());
	}

	// Notification API :
	public Single<NotificationResponse> createNotification(final NotificationRequest request) {
		return Single.<NotificationResponse> create(subscriber -> {
			try {
				// Each subscription creates one notification through notificationOperations.
				final NotificationResponse response = notificationOperations.createNotification(request);
				subscriber.onSuccess(response);
			} catch (final ArangoDBException e) {
				exception("createNotification::ArangoDBException:", e);		
				subscriber.onError(e);
			}
		}).observeOn(Schedulers.io());
	}

	public Single<NotificationResponse> getNotificationByKey(final String notificationKey)  {
		return Single.<NotificationResponse> create(subscriber -> {
			try {
				// Looks up one notification by its key.
				final NotificationResponse response = notificationOperations.getNotification(notificationKey);
				subscriber.onSuccess(response);
			} catch (final ArangoDBException e) {
				exception("getNotificationByKey::ArangoDBException:", e);		
				subscriber.onError(e);
			}
		}).observeOn(Schedulers.io());
	}

	public Single<List<NotificationResponse>> getNotificationByQuery(final ObjectQuery request)  {
		return Single.<List<NotificationResponse>> create(subscriber -> {
			try {
				// The notification query result arrives as one list in one onSuccess call.
				final List<NotificationResponse> response = notificationOperations.getNotifications(request);
				subscriber.onSuccess(response);
			} catch (final ArangoDBException e) {
				exception("getNotificationByQuery::ArangoDBException:", e);		
				subscriber.onError(e);
			}
		}).observeOn(Schedulers.io());
	}

	public Single<NotificationResponse> deleteNotification(final String notificationKey) {
		return Single.<NotificationResponse> create(subscriber -> {
			try {
				// Deletes by key; an ArangoDBException is logged under this method's name and
				// forwarded as onError.
				final NotificationResponse response = notificationOperations.deleteNotification(notificationKey);
				subscriber.onSuccess(response);
			} catch (final ArangoDBException e) {
				exception("deleteNotification::ArangoDBException:", e);		
				subscriber.onError(e);
			}
		}).observeOn(Schedulers.io());
	}

}
