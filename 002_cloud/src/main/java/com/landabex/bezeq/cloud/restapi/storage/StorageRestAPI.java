/*
 * Serves the storage REST endpoints of a Vert.x verticle. defineRoutes binds each path to a
 * private handler, and every handler builds a RestAPIResponse, reads the caller's Principal, calls
 * dataApi for records and ddnClient or oldDdnClient for stored bytes, then answers through
 * sendHttpResponse or by writing raw bytes. The three clients are fields created in
 * serviceDidExpose and shared by all requests; a record's isLegacy() flag selects oldDdnClient.
 * Uploads run processor, transcoder, object-store save, local cleanup, then record creation, in
 * that order. Downloads return one raw file, or build a zip in the uploads folder, read it into
 * memory and delete it.
 */
package com.landabex.bezeq.cloud.restapi.storage;

import com.beust.jcommander.internal.Lists;
import com.google.common.collect.Maps;
import com.landabex.bezeq.cloud.base.utilities.JsonUtil;
import com.landabex.bezeq.cloud.entities.PrintableJsonObject;
import com.landabex.bezeq.cloud.entities.dataapi.ObjectMove;
import com.landabex.bezeq.cloud.entities.dataapi.ObjectQuery;
import com.landabex.bezeq.cloud.entities.dataapi.ObjectUpdate;
import com.landabex.bezeq.cloud.entities.file.File;
import com.landabex.bezeq.cloud.entities.user.Principal;
import com.landabex.bezeq.cloud.library.commons.protocol.RestAPIRequest;
import com.landabex.bezeq.cloud.library.commons.protocol.RestAPIResponse;
import com.landabex.bezeq.cloud.library.dataapi.DataAPI;
import com.landabex.bezeq.cloud.library.dataapi.representations.collection.CollectionContent;
import com.landabex.bezeq.cloud.library.dataapi.representations.collection.CollectionInfoRequest;
import com.landabex.bezeq.cloud.library.dataapi.representations.collection.CollectionItemsRequest;
import com.landabex.bezeq.cloud.library.dataapi.representations.collection.CollectionRequest;
import com.landabex.bezeq.cloud.library.dataapi.representations.collection.CollectionResponse;
import com.landabex.bezeq.cloud.library.dataapi.representations.file.FileInfoRequest;
import com.landabex.bezeq.cloud.library.dataapi.representations.file.FileRequest;
import com.landabex.bezeq.cloud.library.dataapi.representations.file.FileResponse;
import com.landabex.bezeq.cloud.library.dataapi.representations.notification.NotificationRequest;
import com.landabex.bezeq.cloud.library.dataapi.representations.share.ShareRequest;
import com.landabex.bezeq.cloud.library.dataapi.representations.share.ShareResponse;
import com.landabex.bezeq.cloud.library.dataapi.representations.storage.StorageInfoRequest;
import com.landabex.bezeq.cloud.library.dataapi.representations.storage.StorageResponse;
import com.landabex.bezeq.cloud.library.ddnrestclient.DDNRxRestClient;
import com.landabex.bezeq.cloud.library.fileprocessors.FileProcessorException;
import com.landabex.bezeq.cloud.library.fileprocessors.FileRxProcessor;
import com.landabex.bezeq.cloud.library.fileprocessors.FileRxProcessors;
import com.landabex.bezeq.cloud.library.transcoder.Transcoder;
import com.landabex.bezeq.cloud.restapi.storage.configuration.StorageConfiguration;
import com.landabex.bezeq.cloud.restapi.storage.entities.AlbumShares;
import com.landabex.bezeq.cloud.restapi.storage.entities.DeletedSelection;
import com.landabex.bezeq.cloud.restapi.storage.entities.Family;
import com.landabex.bezeq.cloud.restapi.storage.entities.Favorites;
import com.landabex.bezeq.cloud.restapi.storage.entities.Folder;
import com.landabex.bezeq.cloud.restapi.storage.entities.Shares;
import com.landabex.bezeq.cloud.restapi.storage.entities.music.Album;
import com.landabex.bezeq.cloud.restapi.storage.entities.music.Artist;
import com.landabex.bezeq.cloud.restapi.storage.entities.music.CloudFile;
import com.landabex.bezeq.cloud.restapi.storage.entities.music.Playlist;
import com.landabex.bezeq.cloud.restapi.storage.entities.music.Song;
import com.landabex.bezeq.cloud.restapi.storage.operations.DocumentsOperations;
import com.landabex.bezeq.cloud.web.base.BaseRxRestAPI;

import io.vertx.codegen.annotations.Nullable;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Future;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.client.WebClientOptions;
import io.vertx.rxjava.core.Vertx;
import io.vertx.rxjava.core.buffer.Buffer;
import io.vertx.rxjava.ext.web.FileUpload;
import io.vertx.rxjava.ext.web.Router;
import io.vertx.rxjava.ext.web.RoutingContext;
import io.vertx.rxjava.ext.web.client.HttpResponse;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jcodec.api.JCodecException;
import org.jetbrains.annotations.NotNull;

import rx.Observable;
import rx.Single;
import rx.SingleSubscriber;
import rx.schedulers.Schedulers;

/**
 * Handlers are private methods bound by method reference, so they share this instance's fields and
 * its monitor. addFileToZip synchronizes on that monitor, so zip writes from concurrent fetches,
 * and from concurrent requests, take turns.
 */
public class StorageRestAPI extends BaseRxRestAPI<StorageConfiguration> {

    /**
     * Database access for every handler. It is built in serviceDidExpose from platform.db() and
     * the database configuration, and stays null until that method runs.
     */
    private DataAPI         dataApi;
    /**
     * Object-store client for the host and port from restConf, with keep-alive, compression and a
     * connect timeout of 3600000 ms (3600000 / 1000 / 60 = 60 minutes). It is used whenever a
     * record's isLegacy() is false. It is also the only client used for store deletes in
     * deleteCollection and deleteCollectionsObservable.
     */
    private DDNRxRestClient ddnClient;
    /**
     * Second object-store client for the old host and port, built with default WebClientOptions.
     * Reads and deletes use it only when the record's isLegacy() returns true.
     */
    private DDNRxRestClient oldDdnClient;

    /**
     * Runs the base start-up, then registers this service under the /api root. The same future is
     * passed on, so the registration step decides how start-up ends.
     */
    @Override
    protected void begin(Future<Void> future) throws Exception {
        entry("begin");
        super.begin(future);
        registerService("bezeq-cloud-storage-service", "/api", future);
        exit("begin");
    }

    /**
     * Creates the three shared clients once the service is exposed. Handlers dereference these
     * fields directly, so they have to be set before requests are served.
     */
    @Override
    protected void serviceDidExpose(Future<Void> future) {
        dataApi = new DataAPI(platform.db(), platform.getDbConf().toJsonObj());
        ddnClient = new DDNRxRestClient(vertx, restConf.getDdnPort(), restConf.getDdnHost(),
                new WebClientOptions().setKeepAlive(true).setTryUseCompression(true).setConnectTimeout(3600000));
        oldDdnClient = new DDNRxRestClient(vertx, restConf.getOldDdnPort(), restConf.getOldDdnHost());
    }

    @Override
    protected void serviceWillExpose() {
    }

    /**
     * Prints the cause and fails the future, so whoever waits on exposure sees the error instead
     * of a silent stop.
     */
    @Override
    protected void serviceExposureError(Future<Void> future, Throwable error) {
        error.printStackTrace();
        future.fail(error);
    }

    @Override
    protected void serviceWillBegin() {
    }

    /**
     * Nothing remains to do after begin, so the future completes at once.
     */
    @Override
    protected void serviceDidBegin(Future<Void> future) {
        future.complete();
    }

    /**
     * Same reporting as serviceExposureError, for failures during begin.
     */
    @Override
    protected void serviceBeginError(Future<Void> future, Throwable error) {
        error.printStackTrace();
        future.fail(error);
    }

    /**
     * No shutdown work is needed here, so the future completes immediately.
     */
    @Override
    protected void serviceDidEnd(Future<Void> future) {
        future.complete();
    }

    @Override
    protected void serviceWillEnd() {
    }

    /**
     * Same reporting as the other error hooks, for failures while ending.
     */
    @Override
    protected void serviceEndError(Future<Void> future, Throwable error) {
        error.printStackTrace();
        future.fail(error);
    }

    @Override
    public String className() {
        return StorageRestAPI.class.getName();
    }

    /**
     * Asks the platform for the configuration object typed as StorageConfiguration, which is the
     * type parameter given to BaseRxRestAPI.
     */
    @Override
    protected StorageConfiguration loadRestConfiguration() {
        return platform.getServiceConfiguration(StorageConfiguration.class);
    }

    @Override
    protected String serviceName() {
        return "Storage";
    }

    @Override
    protected String servicePath() {
        return "/storage";
    }

    /**
     * Registers the four route groups through the router field, then four storage routes through
     * the router argument. Routes bound with blockingHandler run on a Vert.x worker thread: the
     * upload, and the photo, song, playlist and documents downloads. Their handlers block on file
     * writes, zip streams or synchronous object-store reads. The other routes run on the event
     * loop.
     */
    @Override
    protected void defineRoutes(Router router) {
        entry("defineRoutes: router = ", router);
        handleGeneralRoutes();
        handleGalleryRoutes();
        handleDocumentsRoutes();
        handleMusicRoutes();
        // objectId is an object-store id, not a record key: downloadFile looks the record up by
        // ddnId.
        router.get("/api/storage/download/:objectId").handler(this::downloadFile);
        // Zip of any mix of files and folders listed in the JSON body. It shares downloadZip with
        // the documents bulk download.
        router.post("/api/storage/download/zip").handler(this::downloadMulti);
        router.get("/api/storage").produces("application/json").handler(this::getStorage);
        router.get("/api/storage/photos").produces("application/json").handler(this::getGalleryPhotos);
        exit("defineRoutes");
    }

    /**
     * Routes shared by all sections. /share/upload and /share/:shareKey sit outside the /api
     * prefix, and their handlers never call getPrincipal. What they return or accept depends on
     * the share's permission value.
     */
    private void handleGeneralRoutes() {
        // Bound with blockingHandler, so uploadFile itself starts on a worker thread. Its per-file
        // pipeline then moves onto the Rx io scheduler.
        router.post("/api/storage/upload").produces("application/json").blockingHandler(this::uploadFile);
        router.get("/api/storage/favorites/:sortBy").produces("application/json").handler(this::getUserFavorites);
        router.get("/api/storage/family/:sortBy").produces("application/json").handler(this::getUserFamily);
        router.get("/api/storage/shares/:sortBy").produces("application/json").handler(this::getUserShares);
        // The :type segment selects a named database query in search. :q is used only by the name,
        // people and place types.
        router.get("/api/storage/search/:type/:q").produces("application/json").handler(this::search);
        router.post("/api/storage/share").produces("application/json").handler(this::createShare);
        router.post("/share/upload").produces("application/json").handler(this::uploadShare);
        router.post("/api/storage/unshare").produces("application/json").handler(this::unshare);
        router.post("/api/storage/reshare").produces("application/json").handler(this::reshare);
        // The three routes keyed by :shareKey differ by verb. PUT updates and DELETE removes only
        // when the caller owns the share. GET returns the share whenever it exists.
        router.put("/api/storage/share/:shareKey").produces("application/json").handler(this::updateShare);
        router.get("/api/storage/share/:shareKey").produces("application/json").handler(this::getShare);
        router.delete("/api/storage/share/:shareKey").produces("application/json").handler(this::deleteShare);
        router.get("/share/:shareKey").produces("text/html").handler(this::shareLinks);
        // updateCollection is also bound to the gallery album and documents folder PUT routes. All
        // three supply the key as :collectionKey.
        router.put("/api/storage/collection/:collectionKey").produces("application/json")
                .handler(this::updateCollection);
    }

    /**
     * Gallery routes. deletePhoto and downloadFile take an object-store id, while the photo GET
     * and PUT routes take a record key named :fileKey.
     */
    private void handleGalleryRoutes() {
        router.get("/api/storage/gallery/album/:collectionKey").produces("application/json")
                .handler(this::getGalleryAlbum);
        router.delete("/api/storage/gallery/album/:collectionKey").produces("application/json")
                .handler(this::deleteGalleryAlbum);
        router.get("/api/storage/albums").produces("application/json").handler(this::getGalleryAlbums);
        router.get("/api/storage/albums/shared").produces("application/json").handler(this::getGallerySharedAlbums);
        router.post("/api/storage/gallery/albums").produces("application/json").handler(this::createGalleryAlbum);
        // The single-photo delete lives under /api/photos rather than /api/storage. The POST below
        // deletes several photos listed in the body.
        router.delete("/api/photos/:objectId").handler(this::deletePhoto);
        router.post("/api/storage/gallery/photos").handler(this::deletePhotos);
        router.get("/api/storage/gallery/photo/:fileKey").produces("application/json").handler(this::getGalleryPhoto);
        router.put("/api/storage/gallery/photo/:fileKey").produces("application/json").handler(this::updateFile);
        router.put("/api/storage/gallery/album/:collectionKey").produces("application/json")
                .handler(this::updateCollection);
        // Adds existing photos to an album given by record key. The album must already exist;
        // createGalleryAlbum creates a new one and adds photos itself.
        router.put("/api/storage/gallery/albums/:albumKey/photos/add").produces("application/json")
                .handler(this::addPhotosToAlbum);
        router.get("/api/storage/gallery/places").produces("application/json").handler(this::getGalleryAlbumsPlaces);
        router.get("/api/storage/gallery/people").produces("application/json").handler(this::getGalleryAlbumsPeople);
        router.get("/api/storage/gallery/shares/:sortBy").produces("application/json")
                .handler(this::getGalleryAlbumsShares);
        // Bound to a worker thread because both the single-file path and the zip path block on
        // object-store reads.
        router.post("/api/storage/gallery/photos/download").blockingHandler(this::downloadPhotos);
    }

    /**
     * Documents routes. Bulk operations read arrays of file and collection keys from the body,
     * while single-item routes carry the key in the path.
     */
    private void handleDocumentsRoutes() {
        new DocumentsOperations(logger, dataApi, ddnClient, restConf);

        router.get("/api/storage/documents/:sortBy").produces("application/json").handler(this::getDocuments);

        router.post("/api/storage/documents/folder").produces("application/json").handler(this::createDocumentsFolder);
        // The bulk download streams into a zip file on disk, so it runs on a worker thread.
        router.post("/api/storage/documents/download").produces("application/json").blockingHandler(this::downloadBulk);
        router.put("/api/storage/documents/update").produces("application/json").handler(this::updateBulk);
        router.put("/api/storage/documents/move").produces("application/json").handler(this::moveDocumentsBulk);
        router.post("/api/storage/documents/delete").produces("application/json").handler(this::deleteBulk);

        router.put("/api/storage/documents/folder/:collectionKey").produces("application/json")
                .handler(this::updateCollection);
        router.put("/api/storage/documents/file/:fileKey").produces("application/json").handler(this::updateFile);

        // Both move routes carry the source and destination keys in the path; the body is not
        // read.
        router.put("/api/storage/documents/move/folder/:collectionKey/:toCollectionKey").produces("application/json")
                .handler(this::moveCollection);
        router.put("/api/storage/documents/move/file/:fileKey/:toCollectionKey").produces("application/json")
                .handler(this::moveFile);

        router.delete("/api/storage/documents/folder/:collectionKey").produces("application/json")
                .handler(this::deleteCollection);
        router.delete("/api/storage/documents/file/:fileKey").produces("application/json").handler(this::deleteFile);

        // Lists one folder's content for the signed-in user, sorted by :sortBy.
        router.get("/api/storage/documents/folder/:folderKey/:sortBy").produces("application/json")
                .handler(this::getDocumentsFolder);
    }

    /**
     * Music routes. Artists and albums are addressed by name in request bodies; songs and
     * playlists are addressed by key.
     */
    private void handleMusicRoutes() {
        router.get("/api/storage/music/songs").produces("application/json").handler(this::getMusicSongs);
        router.get("/api/storage/music/artists").produces("application/json").handler(this::getMusicArtists);
        router.get("/api/storage/music/albums").produces("application/json").handler(this::getMusicAlbums);
        router.get("/api/storage/music/playlists").produces("application/json").handler(this::getMusicPlaylists);
        router.post("/api/storage/music/playlists").produces("application/json").handler(this::createPlaylist);
        router.get("/api/storage/music/playlist/:playlistKey").produces("application/json")
                .handler(this::getMusicPlaylist);
        router.put("/api/storage/music/playlist/:playlistKey").produces("application/json")
                .handler(this::updateMusicPlaylist);
        router.delete("/api/storage/music/playlist/:playlistKey").produces("application/json")
                .handler(this::deleteMusicPlaylist);
        // This PUT deletes every playlist listed in the body's playlistKeys. The DELETE route
        // above removes one playlist by its path key.
        router.put("/api/storage/music/playlists").produces("application/json").handler(this::deleteMusicPlaylists);
        router.put("/api/storage/music/playlist/:playlistKey/songs/add").produces("application/json")
                .handler(this::addSongsToPlaylist);
        // Removal counterpart of the add route: the body's songs array names the songs to take off
        // the playlist.
        router.put("/api/storage/music/playlist/:playlistKey/songs/remove").produces("application/json")
                .handler(this::removeSongsToPlaylist);
        router.put("/api/storage/music/artist/rename").produces("application/json").handler(this::renameArtist);
        router.put("/api/storage/music/album/rename").produces("application/json").handler(this::renameAlbum);
        router.put("/api/storage/music/song/rename").produces("application/json").handler(this::renameSong);
        // Song deletion is a PUT with songKeys in the body. For each song, its record and its
        // original stored object are removed.
        router.put("/api/storage/music/songs/delete").produces("application/json").handler(this::deleteSongs);
        // Both music downloads build either a zip or a single file and block on store reads, which
        // is why they run on worker threads.
        router.post("/api/storage/music/songs/download").blockingHandler(this::downloadSongs);
        router.post("/api/storage/music/playlists/download").blockingHandler(this::downloadPlaylists);
    }

    /**
     * Applies the body's params object to the playlist record named by :playlistKey, through
     * dataApi.updateCollection, and replies with an empty success. A body without data.params
     * throws a NullPointerException at params.getMap(). The outer catch turns that into a 500
     * reply, so the caller still gets an answer on that path.
     */
    private void updateMusicPlaylist(RoutingContext ctx) {
        entry("updateMusicPlaylist");

        // first get the response object.
        RestAPIResponse response = new RestAPIResponse();

        try {

            Principal principal = getPrincipal(ctx);
            String reqUserKey = principal.getKey();
            debug("updateMusicPlaylist: reqUserKey = ", reqUserKey);

            String playlistKey = ctx.pathParam("playlistKey");
            debug("updateMusicPlaylist: playlistKey = ", playlistKey);

            RestAPIRequest request = new RestAPIRequest(ctx.getBodyAsJson());
            response.applyRequest(request);
            debug("updateMusicPlaylist: request = ", request);

            JsonObject params = request.getData().getJsonObject("params");
            debug("updateShare: params = ", params);

            // ObjectUpdate carries the raw params map and the target key. The same shape is used
            // for shares, files and collections elsewhere in this class.
            ObjectUpdate update = new ObjectUpdate();
            update.setParams(params.getMap());
            update.setKey(playlistKey);

            // The updated record is not added to the reply; the client only learns that the update
            // finished.
            dataApi.updateCollection(update).subscribe(result -> {
                sendHttpResponse(response, ctx);
            }, error -> {
                error.printStackTrace();
                response.fail(500, error.getMessage(), error);
                sendHttpResponse(response, ctx);
            });

        } catch (Throwable e) {
            exception("updateMusicPlaylist::Exception:", e);
            response.fail(500, "Unable to process the request", e);
            sendHttpResponse(response, ctx);
        }

        exit("updateMusicPlaylist");
    }

    /**
     * Deletes one playlist through deleteCollection with collectionOnly set, the same request
     * shape used for gallery albums. Unlike deleteCollection, this handler sends no object-store
     * deletes.
     */
    private void deleteMusicPlaylist(RoutingContext ctx) {
        entry("deleteMusicPlaylist");

        // first get the response object.
        RestAPIResponse response = new RestAPIResponse();

        try {

            Principal principal = getPrincipal(ctx);
            String reqUserKey = principal.getKey();
            debug("deleteMusicPlaylist: reqUserKey = ", reqUserKey);

            String playlistKey = ctx.pathParam("playlistKey");
            debug("deleteMusicPlaylist: playlistKey = ", playlistKey);

            CollectionInfoRequest infoRequest = new CollectionInfoRequest();
            infoRequest.setCollectionKey(playlistKey);
            infoRequest.setUserKey(reqUserKey);
            infoRequest.setCollectionOnly(true);

            dataApi.deleteCollection(infoRequest).subscribe(result -> {

                sendHttpResponse(response, ctx);

            }, error -> {
                error.printStackTrace();
                response.fail(500, error.getMessage(), error);
                sendHttpResponse(response, ctx);
            });

        } catch (Throwable e) {
            exception("deleteMusicPlaylist::Exception:", e);
            response.fail(500, "Unable to process the request", e);
            sendHttpResponse(response, ctx);
        }

        exit("deleteMusicPlaylist");
    }

    /**
     * Deletes several playlists in one dataApi call. Each array element goes through toString(),
     * so a numeric element such as 42 becomes the key "42". deleteCollections yields an
     * Observable, and toList() waits for all its emissions, so the reply goes out once, after the
     * last deletion. A body without playlistKeys fails at keys.stream() and gets a 500 from the
     * outer catch.
     */
    private void deleteMusicPlaylists(RoutingContext ctx) {
        entry("deleteMusicPlaylists");

        // first get the response object.
        RestAPIResponse response = new RestAPIResponse();

        try {

            Principal principal = getPrincipal(ctx);
            String reqUserKey = principal.getKey();
            debug("deleteMusicPlaylists: reqUserKey = ", reqUserKey);

            RestAPIRequest request = new RestAPIRequest(ctx.getBodyAsJson());
            response.applyRequest(request);
            debug("deleteMusicPlaylists: request = ", request);

            JsonArray keys = request.getData().getJsonArray("playlistKeys");
            List<CollectionInfoRequest> list = keys.stream().map(key -> {
                CollectionInfoRequest infoRequest = new CollectionInfoRequest();
                infoRequest.setCollectionKey(key.toString());
                infoRequest.setUserKey(reqUserKey);
                infoRequest.setCollectionOnly(true);
                return infoRequest;
            }).collect(Collectors.toList());

            dataApi.deleteCollections(list).toList().subscribe(result -> {

                sendHttpResponse(response, ctx);

            }, error -> {
                error.printStackTrace();
                response.fail(500, error.getMessage(), error);
                sendHttpResponse(response, ctx);
            });

        } catch (Throwable e) {
            exception("deleteMusicPlaylists::Exception:", e);
            response.fail(500, "Unable to process the request", e);
            sendHttpResponse(response, ctx);
        }

        exit("deleteMusicPlaylists");
    }

    /**
     * Removes a share only for its owner. The share is fetched first. If the caller's key equals
     * its owner key, the delete runs; otherwise a null result marks the refusal and becomes a 403.
     * A null share makes share.getOwnerKey() throw inside flatMap, which reaches the error branch
     * as a 500.
     */
    private void deleteShare(RoutingContext ctx) {
        entry("deleteShare");

        // first get the response object.
        RestAPIResponse response = new RestAPIResponse();

        try {

            Principal principal = getPrincipal(ctx);
            String reqUserKey = principal.getKey();
            debug("deleteShare: reqUserKey = ", reqUserKey);

            String shareKey = ctx.pathParam("shareKey");
            debug("deleteShare: shareKey = ", shareKey);

            ShareRequest shareRequest = new ShareRequest();
            shareRequest.setKey(shareKey);

            // RxJava 1 accepts a null item from Single.just. That null is the refusal marker
            // tested in the subscriber below.
            dataApi.getShare(shareRequest).flatMap(share -> reqUserKey.equals(share.getOwnerKey())
                    ? dataApi.deleteShare(shareRequest) : Single.<ShareResponse>just(null)).subscribe(result -> {
                if (result == null) {
                    response.fail(403, "You are not allowed to change the share.");
                } else {
                    response.addItem("share", result);
                }
                sendHttpResponse(response, ctx);
            }, error -> {
                error.printStackTrace();
                response.fail(500, error.getMessage(), error);
                sendHttpResponse(response, ctx);
            });

        } catch (Throwable e) {
            exception("deleteShare::Exception:", e);
            response.fail(500, "Unable to process the request", e);
            sendHttpResponse(response, ctx);
        }

        exit("deleteShare");
    }

    /**
     * Public share page; no principal is read. A share that does not exist, or whose permission is
     * FAMILY_VIEW, FAMILY_EDIT or PRIVATE, gets 401. Any other permission value, for example
     * PUBLIC_EDIT, returns the full share record.
     */
    private void shareLinks(RoutingContext ctx) {
        entry("shareLinks");

        debug("shareLinks: ", ctx.request().formAttributes());

        // first get the response object.
        RestAPIResponse response = new RestAPIResponse();

        try {

            String shareKey = ctx.pathParam("shareKey");
            debug("shareLinks: shareKey = ", shareKey);

            ShareRequest shareRequest = new ShareRequest();
            shareRequest.setKey(shareKey);

            dataApi.getShare(shareRequest).subscribe(result -> {

                // The null test comes first, so the permission comparisons run only on a real
                // share.
                if (result == null || result.getPermission().equals("FAMILY_VIEW")
                        || result.getPermission().equals("FAMILY_EDIT") || result.getPermission().equals("PRIVATE")) {
                    response.fail(401, "You are not allowed to see the link.");
                    sendHttpResponse(response, ctx);
                } else {
                    debug("shareLinks: result = ", result);
                    response.addItem("share", result);
                    sendHttpResponse(response, ctx);
                }
            }, error -> {
                error.printStackTrace();
                response.fail(500, error.getMessage(), error);
                sendHttpResponse(response, ctx);
            });

        } catch (Throwable e) {
            exception("shareLinks::Exception:", e);
            response.fail(500, "Unable to process the request", e);
            sendHttpResponse(response, ctx);
        }

        exit("shareLinks");
    }

    /**
     * Returns the share record for :shareKey, or 404 when getShare yields null.
     */
    private void getShare(RoutingContext ctx) {
        entry("getShare");

        // first get the response object.
        RestAPIResponse response = new RestAPIResponse();

        try {
            Principal principal = getPrincipal(ctx);
            String reqUserKey = principal.getKey();
            debug("getShare: reqUserKey = ", reqUserKey);

            String shareKey = ctx.pathParam("shareKey");
            debug("getShare: shareKey = ", shareKey);

            ShareRequest shareRequest = new ShareRequest();
            shareRequest.setKey(shareKey);

            dataApi.getShare(shareRequest).subscribe(result -> {
                if (result == null) {
                    response.fail(404, "Share does not exist.");
                } else {
                    response.addItem("share", result);
                }
                sendHttpResponse(response, ctx);
            }, error -> {

                error.printStackTrace();
                response.fail(500, error.getMessage(), error);
                sendHttpResponse(response, ctx);
            });

        } catch (Throwable e) {
            exception("getShare::Exception:", e);
            response.fail(500, "Unable to process the request", e);
            sendHttpResponse(response, ctx);
        }

        exit("getShare");
    }

    /**
     * Applies the body's params to a share only if the caller owns it. The owner check fetches the
     * share first: a mismatch yields null and a 403, while a match runs updateShare and returns
     * the updated share.
     */
    private void updateShare(RoutingContext ctx) {
        entry("updateShare");

        // first get the response object.
        RestAPIResponse response = new RestAPIResponse();

        try {

            Principal principal = getPrincipal(ctx);
            String reqUserKey = principal.getKey();
            debug("updateShare: reqUserKey = ", reqUserKey);

            RestAPIRequest request = new RestAPIRequest(ctx.getBodyAsJson());
            response.applyRequest(request);
            debug("updateShare: request = ", request);

            String shareKey = ctx.pathParam("shareKey");
            debug("updateShare: shareKey = ", shareKey);

            JsonObject params = request.getData().getJsonObject("params");
            debug("updateShare: params = ", params);

            ObjectUpdate update = new ObjectUpdate();
            update.setParams(params.getMap());
            update.setKey(shareKey);

            ShareRequest shareRequest = new ShareRequest();
            shareRequest.setKey(shareKey);

            dataApi.getShare(shareRequest).flatMap(share -> reqUserKey.equals(share.getOwnerKey())
                    ? dataApi.updateShare(update) : Single.<ShareResponse>just(null)).subscribe(result -> {
                debug("updateShare: result = ", result);
                if (result == null) {
                    response.fail(403, "You are not allowed to change the share.");
                } else {
                    response.addItem("share", result);
                }
                sendHttpResponse(response, ctx);
            }, error -> {

                error.printStackTrace();
                response.fail(500, error.getMessage(), error);
                sendHttpResponse(response, ctx);
            });

        } catch (Throwable e) {
            exception("updateShare::Exception:", e);
            response.fail(500, "Unable to process the request", e);
            sendHttpResponse(response, ctx);
        }

        exit("updateShare");
    }

    /**
     * Creates a share from the body's share object. The owner key and email are overwritten from
     * the principal after construction, so any values sent in the body for them are replaced.
     */
    private void createShare(RoutingContext ctx) {
        entry("createShare");

        // first get the response object.
        RestAPIResponse response = new RestAPIResponse();

        try {

            Principal principal = getPrincipal(ctx);
            String reqUserKey = principal.getKey();
            debug("createShare: reqUserKey = ", reqUserKey);

            RestAPIRequest request = new RestAPIRequest(ctx.getBodyAsJson());
            response.applyRequest(request);
            debug("share: request = ", request);

            JsonObject jsonObject = request.getData().getJsonObject("share");
            ShareRequest shareRequest = new ShareRequest(jsonObject);
            shareRequest.setOwnerKey(reqUserKey);
            shareRequest.setOwnerEmail(principal.getEmail());

            debug("createShare: shareRequest = ", shareRequest);

            dataApi.createShare(shareRequest).subscribe(result -> {
                debug("createShare: result = ", result);
                response.addItem("share", result);
                sendHttpResponse(response, ctx);
            }, error -> {

                error.printStackTrace();
                response.fail(500, error.getMessage(), error);
                sendHttpResponse(response, ctx);
            });

        } catch (Throwable e) {
            exception("createShare::Exception:", e);
            response.fail(500, "Unable to process the request", e);
            sendHttpResponse(response, ctx);
        }

        exit("createShare");
    }

    /**
     * Lets anyone holding a share key upload into one collection of that share. The upload is
     * accepted only when the share exists, its permission is exactly PUBLIC_EDIT, and one of its
     * collections has the key given in the collectionKey form field; otherwise the reply is 401.
     * Accepted files are owned by the share's owner rather than the uploader, go through the same
     * stages as uploadFile, and the reply lists every created record.
     */
    private void uploadShare(RoutingContext ctx) {
        entry("uploadShare");

        // Chunked transfer lets Vert.x write the reply without requiring a Content-Length header
        // up front.
        ctx.response().setChunked(true);

        // first get the response object.
        RestAPIResponse response = new RestAPIResponse();

        try {

            // Uploads and form fields are all read here, before any asynchronous step. The lambdas
            // below capture them as effectively final locals.
            @Nullable
            Set<FileUpload> uploads = ctx.fileUploads();

            @Nullable
            String fileSource = ctx.request().getFormAttribute("source");
            debug("uploadFile: fileSource = ", fileSource);

            String filePath = ctx.request().getFormAttribute("filePath");
            debug("uploadFile: filePath = ", filePath);

            @Nullable
            String shareKey = ctx.request().getFormAttribute("shareKey");
            debug("uploadFile: shareKey = ", shareKey);

            String uploadedBy = ctx.request().getFormAttribute("uploadedBy");
            debug("uploadFile: uploadedBy = ", uploadedBy);

            String collectionKey = ctx.request().getFormAttribute("collectionKey");
            debug("uploadFile: collectionKey = ", collectionKey);
            
            debug("uploadFile: uploads = ", uploads.size());

            ShareRequest shareRequest = new ShareRequest();
            shareRequest.setKey(shareKey);

            dataApi.getShare(shareRequest).subscribe(shareResponse -> {

                // Each test guards the next one: a null share stops before getPermission() is
                // called. noneMatch is true on an empty stream, so a share with no collections is
                // always refused.
                if (shareResponse == null || !"PUBLIC_EDIT".equals(shareResponse.getPermission()) || shareResponse
                        .getCollections().stream().noneMatch(c -> c.getCollection().getKey().equals(collectionKey))) {
                    response.fail(401, "You are not allowed to upload to the share.");
                    sendHttpResponse(response, ctx);
                    return;
                }

                // The share owner's key is set as owner on every file uploaded through this share.
                String userKey = shareResponse.getOwnerKey();
                debug("uploadShare: userKey = ", userKey);

                // A plain ArrayList is enough here, because Rx delivers onNext calls to one
                // subscriber one at a time.
                List<FileResponse> files = Lists.newArrayList();
                // Each upload is processed on the io scheduler. map turns the upload into a File
                // with local paths for the original and any derived images. The flatMap stages
                // must keep their order: every save reads a local path, cleanup deletes those
                // paths only after all saves, and the record is created last so it carries every
                // stored id.
                Observable.from(uploads).subscribeOn(Schedulers.io()).map(uploadedFile -> {
                    debug("uploadFile: uploadedFile = ", uploadedFile.fileName());
                    String uploadedFileNameAndPath = uploadedFile.uploadedFileName();
                    debug("uploadFile: uploadedFileNameAndPath = ", uploadedFileNameAndPath);

                    File file = null;
                    try {
                        // The processor is chosen from the upload itself. filePath falls back to
                        // an empty string when the form field is missing.
                        FileRxProcessor processor = FileRxProcessors.getProcessor(uploadedFile);
                        debug("uploadFile: processor = ", processor);
                        processor.process(uploadedFile, (filePath != null) ? filePath : "");
                        file = processor.getFile();
                        file.setOwnerKey(userKey);
                        file.setSource(fileSource);
                        // An upload without an uploadedBy field is labelled ANONYMOUS, so the
                        // record always has an uploader value.
                        if (uploadedBy == null) {
                            file.setUploadedBy("ANONYMOUS");
                        } else {
                            file.setUploadedBy(uploadedBy);
                        }
                        debug("uploadFile: file = ", file);
                        Transcoder transcoder = new Transcoder();

                        // original starts as the uploaded temp path, and transcoding may replace
                        // it and fill the derived paths. A derived path left null tells the
                        // matching save and cleanup stages to skip that variant.
                        String original = uploadedFileNameAndPath;
                        String thumbnail = null;
                        String preview = null;
                        String display = null;

                        // IMAGE yields original, thumbnail and display; VIDEO also yields preview;
                        // any other type keeps only the uploaded file. The assignments happen only
                        // after the transcoder returns. So if it throws, the error is logged,
                        // original still points at the upload, and the derived paths stay null.
                        if (file.getType().equals("IMAGE")) {
                            try {
                                JsonObject transcodeImage = transcoder.transcodeImage(uploadedFileNameAndPath);
                                debug("uploadFile: transcodeImage = ", transcodeImage);
                                original = transcodeImage.getString("original");
                                thumbnail = transcodeImage.getString("thumbnail");
                                display = transcodeImage.getString("display");
                            } catch (IOException e1) {
                                exception("uploadFile::IOException:", e1);
                            }
                        } else if (file.getType().equals("VIDEO")) {
                            try {
                                JsonObject transcodeVideo = transcoder.transcodeVideo(uploadedFileNameAndPath);
                                debug("uploadFile: transcodeVideo = ", transcodeVideo);
                                original = transcodeVideo.getString("original");
                                thumbnail = transcodeVideo.getString("thumbnail");
                                display = transcodeVideo.getString("display");
                                preview = transcodeVideo.getString("preview");
                            } catch (IOException e1) {
                                exception("uploadFile::IOException:", e1);
                            } catch (JCodecException e1) {
                                exception("uploadFile::JCodecException:", e1);
                            }
                        } else {
                            original = uploadedFileNameAndPath;
                        }

                        file.setOriginalLocalPath(original);
                        file.setThumbnailLocalPath(thumbnail);
                        file.setPreviewLocalPath(preview);
                        file.setDisplayLocalPath(display);

                        // pass to the next stage.
                    } catch (FileProcessorException e1) {
                        // A processor failure is rethrown unchecked. Rx turns it into onError,
                        // which fails the whole request with 500, even if other uploads in it
                        // succeeded.
                        exception("uploadFile::FileProcessorException:", e1);
                        throw new RuntimeException(e1);
                    }
                    return file;
                }).flatMap(file -> {
                    return saveOriginalToDDN(file, ddnClient);
                }).flatMap(file -> {
                    return saveThumbnailToDDN(file, ddnClient);
                }).flatMap(file -> {
                    return saveDisplayToDDN(file, ddnClient);
                }).flatMap(file -> {
                    return savePreviewToDDN(file, ddnClient);
                }).flatMap(file -> {
                    return cleanupOriginalLocalFile(file);
                }).flatMap(file -> {
                    return cleanupDisplayLocalFile(file);
                }).flatMap(file -> {
                    return cleanupThumbnailLocalFile(file);
                }).flatMap(file -> {
                    return cleanupPreviewLocalFile(file);
                }).flatMap(file -> {
                    return cleanupLeftoverLocalFile(file);
                }).flatMap(file -> {
                    // The record is created under the form's collectionKey, which the share check
                    // above matched against the share's collections.
                    debug("uploadFile: saving to the database");
                    FileRequest request = new FileRequest(file);
                    request.setParentKey(collectionKey);
                    debug("uploadFile: request = ", request);
                    return dataApi.createFile(request).toObservable();
                }).subscribe(nextFile -> {
                    debug("uploadFile: Done process nextFile = ", nextFile);
                    files.add(nextFile);
                }, error -> {
                    // An error in any stage of any upload ends the stream and replies 500. Records
                    // and stored objects already created for other uploads in the request are
                    // kept.
                    error.printStackTrace();
                    exception("uploadFile::zip:", error);
                    response.fail(500, "Unable to upload file", error);
                    sendHttpResponse(response, ctx);
                }, () -> {
                    // Completion fires only after every upload has finished its database step, so
                    // files holds every created record.
                    response.addItem("files", files);
                    sendHttpResponse(response, ctx);
                });
            }, error -> {
                error.printStackTrace();
                response.fail(500, error.getMessage(), error);
                sendHttpResponse(response, ctx);
            });

        } catch (Throwable e) {
            exception("uploadShare::Exception:", e);
            response.fail(500, "Unable to upload to share area.", e);
            sendHttpResponse(response, ctx);
        }

        exit("uploadShare");
    }

    /**
     * Passes the body's share object to dataApi.unshare, with the owner key forced to the caller,
     * and echoes the result.
     */
    private void unshare(RoutingContext ctx) {
        entry("unshare");

        // first get the response object.
        RestAPIResponse response = new RestAPIResponse();

        try {

            Principal principal = getPrincipal(ctx);
            String reqUserKey = principal.getKey();
            debug("unshare: reqUserKey = ", reqUserKey);

            RestAPIRequest request = new RestAPIRequest(ctx.getBodyAsJson());
            response.applyRequest(request);
            debug("unshare: request = ", request);

            JsonObject jsonObject = request.getData().getJsonObject("share");
            ShareRequest shareRequest = new ShareRequest(jsonObject);
            shareRequest.setOwnerKey(reqUserKey);

            debug("unshare: shareRequest = ", shareRequest);

            dataApi.unshare(shareRequest).subscribe(result -> {
                debug("unhare: result = ", result);
                response.addItem("share", result);
                sendHttpResponse(response, ctx);
            }, error -> {

                error.printStackTrace();
                response.fail(500, error.getMessage(), error);
                sendHttpResponse(response, ctx);
            });

        } catch (Throwable e) {
            exception("unshare::Exception:", e);
            response.fail(500, "Unable to process the request", e);
            sendHttpResponse(response, ctx);
        }

        exit("unshare");
    }

    /**
     * Same shape as unshare, but calls dataApi.reshare.
     */
    private void reshare(RoutingContext ctx) {
        entry("reshare");

        // first get the response object.
        RestAPIResponse response = new RestAPIResponse();

        try {

            Principal principal = getPrincipal(ctx);
            String reqUserKey = principal.getKey();
            debug("reshare: reqUserKey = ", reqUserKey);

            RestAPIRequest request = new RestAPIRequest(ctx.getBodyAsJson());
            response.applyRequest(request);
            debug("reshare: request = ", request);

            JsonObject jsonObject = request.getData().getJsonObject("share");
            ShareRequest shareRequest = new ShareRequest(jsonObject);
            shareRequest.setOwnerKey(reqUserKey);

            debug("reshare: shareRequest = ", shareRequest);

            dataApi.reshare(shareRequest).subscribe(result -> {
                debug("rehare: result = ", result);
                response.addItem("share", result);
                sendHttpResponse(response, ctx);
            }, error -> {

                error.printStackTrace();
                response.fail(500, error.getMessage(), error);
                sendHttpResponse(response, ctx);
            });

        } catch (Throwable e) {
            exception("reshare::Exception:", e);
            response.fail(500, "Unable to process the request", e);
            sendHttpResponse(response, ctx);
        }

        exit("reshare");
    }

    /**
     * Chooses a named database query from :type and runs it for the caller. Only name, people and
     * place use :q, wrapped in % wildcards, so q = "beach" becomes "%beach%". The other types
     * ignore q. An unrecognised type keeps the by-name query set at the start but adds no name
     * parameter. Results are mapped to FileResponse objects.
     */
    private void search(RoutingContext ctx) {
        entry("search");

        // first get the response object.
        RestAPIResponse response = new RestAPIResponse();

        try {

            Principal principal = getPrincipal(ctx);
            String reqUserKey = principal.getKey();
            debug("search: reqUserKey = ", reqUserKey);

            String type = ctx.pathParam("type");
            debug("search: type = ", type);

            String q = ctx.pathParam("q");
            debug("search: q = ", q);

            ObjectQuery query = new ObjectQuery();
            query.setQuery("search-item-by-name.query");
            query.addParam("userKey", reqUserKey);

            if (type.equals("name")) {
                query.setQuery("search-item-by-name.query");
                query.addParam("name", "%" + q + "%");
            } else if (type.equals("files")) {
                query.setQuery("search-item-by-type-files.query");
            } else if (type.equals("videos")) {
                query.setQuery("search-item-by-type-videos.query");
            } else if (type.equals("photos")) {
                query.setQuery("search-item-by-type-photos.query");
            } else if (type.equals("music")) {
                query.setQuery("search-item-by-type-music.query");
            } else if (type.equals("word")) {
                query.setQuery("search-item-by-type-word.query");
            } else if (type.equals("pdf")) {
                query.setQuery("search-item-by-type-pdf.query");
            } else if (type.equals("excel")) {
                query.setQuery("search-item-by-type-excel.query");
            } else if (type.equals("powerpoint")) {
                query.setQuery("search-item-by-type-powerpoint.query");
            } else if (type.equals("people")) {
                query.setQuery("search-people.query");
                query.addParam("name", "%" + q + "%");
            } else if (type.equals("place")) {
                query.setQuery("search-place.query");
                query.addParam("name", "%" + q + "%");
            }

            dataApi.getObjectsByQuery(query, FileResponse.class).subscribe(files -> {
                response.addItem("files", files);
                sendHttpResponse(response, ctx);
            }, error -> {

                error.printStackTrace();
                response.fail(500, error.getMessage(), error);
                sendHttpResponse(response, ctx);
            });

        } catch (Throwable e) {
            exception("search::Exception:", e);
            response.fail(500, "Unable to process the request", e);
            sendHttpResponse(response, ctx);
        }

        exit("search");
    }

    /**
     * Runs the favorites query with the caller's key and :sortBy, with the row limit removed so no
     * favorite is cut off. Only the first element of the result list is returned, as one Favorites
     * object.
     */
    private void getUserFavorites(RoutingContext ctx) {
        entry("getUserFavorites");

        // first get the response object.
        RestAPIResponse response = new RestAPIResponse();

        try {

            Principal principal = getPrincipal(ctx);
            String reqUserKey = principal.getKey();
            debug("getUserFavorites: reqUserKey = ", reqUserKey);

            String sortBy = ctx.pathParam("sortBy");
            debug("getUserFavorites: sortBy = ", sortBy);

            ObjectQuery query = new ObjectQuery();
            query.setQuery("get-favorites.query");
            query.addParam("userKey", reqUserKey);
            query.addParam("sortBy", sortBy);
            query.removeLimit();

            dataApi.getObjectsByQuery(query, Favorites.class).subscribe(fav -> {
                debug("getUserFavorites: fav = ", fav.get(0));
                response.addItem("favorites", fav.get(0));
                sendHttpResponse(response, ctx);
            }, error -> {

                error.printStackTrace();
                response.fail(500, error.getMessage(), error);
                sendHttpResponse(response, ctx);
            });

        } catch (Throwable e) {
            exception("getUserFavorites::Exception:", e);
            response.fail(500, "Unable to process the request", e);
            sendHttpResponse(response, ctx);
        }

        exit("getUserFavorites");
    }

    /**
     * Same pattern as getUserFavorites for shares: an unlimited query whose first element is
     * returned as a Shares object under shares.
     */
    private void getUserShares(RoutingContext ctx) {
        entry("getUserShares");

        // first get the response object.
        RestAPIResponse response = new RestAPIResponse();

        try {

            Principal principal = getPrincipal(ctx);
            String reqUserKey = principal.getKey();
            debug("getUserShares: reqUserKey = ", reqUserKey);

            String sortBy = ctx.pathParam("sortBy");
            debug("getUserShares: sortBy = ", sortBy);

            ObjectQuery query = new ObjectQuery();
            query.setQuery("get-shares.query");
            query.addParam("userKey", reqUserKey);
            query.addParam("sortBy", sortBy);
            query.removeLimit();

            dataApi.getObjectsByQuery(query, Shares.class).subscribe(fav -> {
                debug("getUserShares: fav = ", fav.get(0));
                response.addItem("shares", fav.get(0));
                sendHttpResponse(response, ctx);
            }, error -> {

                error.printStackTrace();
                response.fail(500, error.getMessage(), error);
                sendHttpResponse(response, ctx);
            });

        } catch (Throwable e) {
            exception("getUserShares::Exception:", e);
            response.fail(500, "Unable to process the request", e);
            sendHttpResponse(response, ctx);
        }

        exit("getUserShares");
    }

    /**
     * Same pattern again, for shared albums: the first element of the unlimited query is returned
     * as AlbumShares under shares.
     */
    private void getGalleryAlbumsShares(RoutingContext ctx) {
        entry("getGalleryAlbumsShares");

        // first get the response object.
        RestAPIResponse response = new RestAPIResponse();

        try {

            Principal principal = getPrincipal(ctx);
            String reqUserKey = principal.getKey();
            debug("getGalleryAlbumsShares: reqUserKey = ", reqUserKey);

            String sortBy = ctx.pathParam("sortBy");
            debug("getGalleryAlbumsShares: sortBy = ", sortBy);

            ObjectQuery query = new ObjectQuery();
            query.setQuery("get-shared-albums.query");
            query.addParam("userKey", reqUserKey);
            query.addParam("sortBy", sortBy);
            query.removeLimit();

            dataApi.getObjectsByQuery(query, AlbumShares.class).subscribe(fav -> {
                debug("getGalleryAlbumsShares: fav = ", fav.get(0));
                response.addItem("shares", fav.get(0));
                sendHttpResponse(response, ctx);
            }, error -> {

                error.printStackTrace();
                response.fail(500, error.getMessage(), error);
                sendHttpResponse(response, ctx);
            });

        } catch (Throwable e) {
            exception("getGalleryAlbumsShares::Exception:", e);
            response.fail(500, "Unable to process the request", e);
            sendHttpResponse(response, ctx);
        }

        exit("getGalleryAlbumsShares");
    }

    /**
     * Same pattern for family: the first element of the unlimited query is returned as a Family
     * object under family.
     */
    private void getUserFamily(RoutingContext ctx) {
        entry("getUserFamily");

        // first get the response object.
        RestAPIResponse response = new RestAPIResponse();

        try {

            Principal principal = getPrincipal(ctx);
            String reqUserKey = principal.getKey();
            debug("getUserFamily: reqUserKey = ", reqUserKey);

            String sortBy = ctx.pathParam("sortBy");
            debug("getUserFamily: sortBy = ", sortBy);

            ObjectQuery query = new ObjectQuery();
            query.setQuery("get-family.query");
            query.addParam("userKey", reqUserKey);
            query.addParam("sortBy", sortBy);
            query.removeLimit();

            dataApi.getObjectsByQuery(query, Family.class).subscribe(fav -> {
                debug("getUserFamily: fav = ", fav.get(0));
                response.addItem("family", fav.get(0));
                sendHttpResponse(response, ctx);
            }, error -> {

                error.printStackTrace();
                response.fail(500, error.getMessage(), error);
                sendHttpResponse(response, ctx);
            });

        } catch (Throwable e) {
            exception("getUserFamily::Exception:", e);
            response.fail(500, "Unable to process the request", e);
            sendHttpResponse(response, ctx);
        }

        exit("getUserFamily");
    }

    /**
     * Deletes an album record with collectionOnly set and replies with an empty success. Unlike
     * deleteCollection, it sends no object-store deletes.
     */
    private void deleteGalleryAlbum(RoutingContext ctx) {
        entry("deleteGalleryAlbum");

        // first get the response object.
        RestAPIResponse response = new RestAPIResponse();

        try {

            Principal principal = getPrincipal(ctx);
            String reqUserKey = principal.getKey();
            debug("deleteGalleryAlbum: reqUserKey = ", reqUserKey);

            String collectionKey = ctx.pathParam("collectionKey");
            debug("deleteGalleryAlbum: collectionKey = ", collectionKey);

            CollectionInfoRequest delete = new CollectionInfoRequest();
            delete.setCollectionKey(collectionKey);
            delete.setUserKey(reqUserKey);
            delete.setCollectionOnly(true);

            dataApi.deleteCollection(delete).subscribe(collection -> {
                sendHttpResponse(response, ctx);
            }, error -> {

                response.fail(500, "Unable to process the request", error);
                sendHttpResponse(response, ctx);
            });

        } catch (Throwable e) {
            exception("deleteGalleryAlbum::Exception:", e);
            response.fail(500, "Unable to process the request", e);
            sendHttpResponse(response, ctx);
        }

        exit("deleteGalleryAlbum");
    }

    /**
     * People come back as untyped Map rows and are returned as they are.
     */
    private void getGalleryAlbumsPeople(RoutingContext ctx) {
        entry("getGalleryAlbumsPeople");

        // first get the response object.
        RestAPIResponse response = new RestAPIResponse();

        try {

            Principal principal = getPrincipal(ctx);
            String reqUserKey = principal.getKey();
            debug("getGalleryAlbumsPeople: reqUserKey = ", reqUserKey);

            ObjectQuery query = new ObjectQuery();
            query.setQuery("get-gallery-people.query");
            query.addParam("userKey", reqUserKey);

            dataApi.getObjectsByQuery(query, Map.class).subscribe(people -> {
                response.addItem("people", people);
                sendHttpResponse(response, ctx);
            }, error -> {
                response.fail(500, error.getMessage(), error);
                sendHttpResponse(response, ctx);
            });

        } catch (Throwable e) {
            exception("getGalleryAlbumsPeople::Exception:", e);
            response.fail(500, "Unable to process the request", e);
            sendHttpResponse(response, ctx);
        }

        exit("getGalleryAlbumsPeople");
    }

    private void getGalleryAlbumsPlaces(RoutingContext ctx) {
        entry("getGalleryAlbumsPlaces");

        // first get the response object.
        RestAPIResponse response = new RestAPIResponse();

        try {

            Principal principal = getPrincipal(ctx);
            String reqUserKey = principal.getKey();
            debug("getGalleryAlbumsPlaces: reqUserKey = ", reqUserKey);

            ObjectQuery query = new ObjectQuery();
            query.setQuery("get-gallery-places.query");
            query.addParam("userKey", reqUserKey);

            dataApi.getObjectsByQuery(query, Map.class).subscribe(places -> {
                response.addItem("places", places);
                // The constant check item is added next to places in every successful reply.
                response.addItem("check", "Check");
                sendHttpResponse(response, ctx);
            }, error -> {
                response.fail(500, error.getMessage(), error);
                sendHttpResponse(response, ctx);
            });

        } catch (Throwable e) {
            exception("getGalleryAlbumsPlaces::Exception:", e);
            response.fail(500, "Unable to process the request", e);
            sendHttpResponse(response, ctx);
        }

        exit("getGalleryAlbumsPlaces");
    }

    /**
     * Deletes several photos given by object-store id in photoObjId. flatMapSingle starts all
     * deletions without waiting on one another. The reply is sent on completion, after every one
     * has finished, or on the first error, which unsubscribes the rest; deletions already done
     * stay done.
     */
    private void deletePhotos(RoutingContext ctx) {
        entry("deletePhotos");

        // first get the response object.
        RestAPIResponse response = new RestAPIResponse();

        try {
            Principal principal = getPrincipal(ctx);
            String reqUserKey = principal.getKey();
            debug("deletePhotos: reqUserKey = ", reqUserKey);

            RestAPIRequest request = new RestAPIRequest(ctx.getBodyAsJson());
            response.applyRequest(request);
            debug("deletePhotos: request = ", request);

            JsonArray arrPhotoObjId = request.getData().getJsonArray("photoObjId");
            List<String> photoObjId = convertJsonArrayToList(arrPhotoObjId, String.class);
            debug("deletePhotos: photoObjId = ", photoObjId);

            Observable.from(photoObjId).flatMapSingle(objectId -> executeDeletePhoto(objectId, reqUserKey))
                    .subscribe(next -> {

            }, error -> {
                response.fail(500, "Unable to process the request", error);
                sendHttpResponse(response, ctx);
            }, () -> {
                sendHttpResponse(response, ctx);
            });

        } catch (Throwable e) {
            exception("deletePhotos::Exception:", e);
            response.fail(500, "Unable to process the request", e);
            sendHttpResponse(response, ctx);
        }

        exit("deletePhotos");
    }

    /**
     * Adds the body's song keys to the playlist named in the path. addRemoveCollectionFiles also
     * handles removals when the remove list is set instead.
     */
    private void addSongsToPlaylist(RoutingContext ctx) {
        entry("addSongsToPlaylist");

        // first get the response object.
        RestAPIResponse response = new RestAPIResponse();

        try {

            Principal principal = getPrincipal(ctx);
            String reqUserKey = principal.getKey();
            debug("addSongsToPlaylist: reqUserKey = ", reqUserKey);

            RestAPIRequest request = new RestAPIRequest(ctx.getBodyAsJson());
            response.applyRequest(request);
            debug("addSongsToPlaylist: request = ", request);

            String playlistKey = ctx.pathParam("playlistKey");
            debug("addSongsToPlaylist: playlistKey = ", playlistKey);

            JsonArray arrSongs = request.getData().getJsonArray("songs");
            List<String> songs = convertJsonArrayToList(arrSongs, String.class);
            debug("addSongsToPlaylist: songs = ", songs);

            CollectionItemsRequest collRequest = new CollectionItemsRequest();
            collRequest.setAddItemsIds(songs);
            collRequest.setKey(playlistKey);

            dataApi.addRemoveCollectionFiles(collRequest).subscribe(resp -> {
                sendHttpResponse(response, ctx);
            }, error -> {
                response.fail(500, "Unable to process the request", error);
                sendHttpResponse(response, ctx);
            });

        } catch (Throwable e) {
            exception("addSongsToPlaylist::Exception:", e);
            response.fail(500, "Unable to process the request", e);
            sendHttpResponse(response, ctx);
        }

        exit("addSongsToPlaylist");
    }

    private void removeSongsToPlaylist(RoutingContext ctx) {
        entry("removeSongsToPlaylist");

        // first get the response object.
        RestAPIResponse response = new RestAPIResponse();

        try {

            Principal principal = getPrincipal(ctx);
            String reqUserKey = principal.getKey();
            debug("removeSongsToPlaylist: reqUserKey = ", reqUserKey);

            String playlistKey = ctx.pathParam("playlistKey");
            debug("removeSongsToPlaylist: playlistKey = ", playlistKey);

            RestAPIRequest request = new RestAPIRequest(ctx.getBodyAsJson());
            response.applyRequest(request);
            debug("removeSongsToPlaylist: request = ", request);

            JsonArray arrSongs = request.getData().getJsonArray("songs");
            List<String> songs = convertJsonArrayToList(arrSongs, String.class);
            debug("addSongsToPlaylist: songs = ", songs);

            CollectionItemsRequest collRequest = new CollectionItemsRequest();
            collRequest.setRemoveItemsIds(songs);
            collRequest.setKey(playlistKey);

            // observeOn(io) moves the reply off the thread that delivered the result.
            dataApi.addRemoveCollectionFiles(collRequest).observeOn(Schedulers.io()).subscribe(resp -> {

                sendHttpResponse(response, ctx);
            }, error -> {
                response.fail(500, "Unable to process the request", error);
                sendHttpResponse(response, ctx);
            });

        } catch (Throwable e) {
            exception("removeSongsToPlaylist::Exception:", e);
            response.fail(500, "Unable to process the request", e);
            sendHttpResponse(response, ctx);
        }

        exit("removeSongsToPlaylist");
    }

    /**
     * Creates a PLAYLIST collection owned by the caller, in the caller's storage, seeded with the
     * body's songs. parentKey is passed on as sent, or null if it is absent.
     */
    private void createPlaylist(RoutingContext ctx) {
        entry("createPlaylist");

        // first get the response object.
        RestAPIResponse response = new RestAPIResponse();

        try {

            Principal principal = getPrincipal(ctx);
            String reqUserKey = principal.getKey();
            debug("createPlaylist: reqUserKey = ", reqUserKey);

            RestAPIRequest request = new RestAPIRequest(ctx.getBodyAsJson());
            response.applyRequest(request);
            debug("createPlaylist: request = ", request);

            String playlistName = request.getData().getString("playlistName");
            debug("createPlaylist: playlistName = ", playlistName);

            String parentKey = request.getData().getString("parentKey");
            debug("createPlaylist: parentKey = ", parentKey);

            // The default empty array lets a request without songs create an empty playlist,
            // instead of passing null to convertJsonArrayToList.
            JsonArray arrSongs = request.getData().getJsonArray("songs", new JsonArray());
            debug("createPlaylist: arrSongs = ", arrSongs);

            List<String> songs = convertJsonArrayToList(arrSongs, String.class);
            debug("createPlaylist: songs = ", songs);

            CollectionRequest collRequest = new CollectionRequest();
            collRequest.setName(playlistName);
            collRequest.setOwnerKey(reqUserKey);
            collRequest.setParentKey(parentKey);
            collRequest.setType("PLAYLIST");
            collRequest.setStorageKey(principal.getStorageKey());
            collRequest.setFiles(songs);

            dataApi.createCollection(collRequest).observeOn(Schedulers.io()).subscribe(collection -> {

                response.addItem("playlist", collection);
                sendHttpResponse(response, ctx);
            }, error -> {
                response.fail(500, "Unable to process the request", error);
                sendHttpResponse(response, ctx);
            });

        } catch (Throwable e) {
            exception("createPlaylist::Exception:", e);
            response.fail(500, "Unable to process the request", e);
            sendHttpResponse(response, ctx);
        }

        exit("createPlaylist");

    }

    /**
     * Builds a zip of whole artists for the caller. A fresh folder is named uploads path + "/" +
     * userKey + epoch seconds, e.g. "/data/up" + "/" + "u7" + "1700000000" gives
     * "/data/up/u71700000000". Two calls by one user in the same second compute the same folder.
     * Artists are queried by name and written as artist/album/song folders; the folder is zipped
     * and deleted, and the zip bytes are emitted.
     */
    private Single<Buffer> prepareDownloadArtists(String reqUserKey, List<String> artistNames) {

        return Single.create(subscriber -> {

            String downloadFolder = restConf.getFilesystem().getUploads().getPath() + "/"
                    + reqUserKey + Instant.now().getEpochSecond();

            ObjectQuery query = new ObjectQuery();
            query.setQuery("get-music-artist.query");
            query.addParam("userKey", reqUserKey);
            query.addParam("artistNames", artistNames);

            // The folder must exist before the query result arrives, because createDownloadArtists
            // writes into it at that point.
            vertx.fileSystem().mkdirsBlocking(downloadFolder);

            // observeOn(io) keeps the tree building below off the delivering thread, since it
            // blocks on store reads and disk writes.
            dataApi.getObjectsByQuery(query, Artist.class).observeOn(Schedulers.io()).subscribe(artists -> {

                createDownloadArtists(downloadFolder, artists);

                Buffer buffer = createZip(subscriber, downloadFolder);

                subscriber.onSuccess(buffer);

            }, error -> {
                subscriber.onError(error);
            });

        }).observeOn(Schedulers.io()).cast(Buffer.class);
    }

    /**
     * Makes one sub-folder per artist and fills it with that artist's albums. A name whose
     * normalized path leaves downloadFolder, such as "../x", is skipped rather than created.
     */
    private void createDownloadArtists(String downloadFolder, List<Artist> artists) {
        for (Artist artist : artists) {

            String artistFolder = downloadFolder + "/" + artist.getName();
            if (!isInFolder(downloadFolder, artistFolder)) {
                continue;
            }
            vertx.fileSystem().mkdirsBlocking(artistFolder);
            createDownloadAlbums(artistFolder, artist.getAlbums());

        }
    }

    /**
     * Zips downloadFolder into a sibling file named downloadFolder + ".zip", deletes the folder,
     * reads the zip into one in-memory Buffer, then deletes the zip as well. Archive entries start
     * with the folder's own name, e.g. "u71700000000/Artist/Album/song.mp3". An IOException is
     * passed to the subscriber when one is given and is logged; the delete and read steps below
     * still run afterwards.
     */
    private Buffer createZip(SingleSubscriber<? super Object> subscriber, String downloadFolder) {

        String zipFile = downloadFolder + ".zip";

        FileOutputStream fos;
        try {
            fos = new FileOutputStream(zipFile);
            ZipOutputStream zipOut = new ZipOutputStream(fos);
            java.io.File fileToZip = new java.io.File(downloadFolder);
            zipFile(fileToZip, fileToZip.getName(), zipOut);
            zipOut.close();
            fos.close();
        } catch (IOException e) {
            if (subscriber != null) {
                subscriber.onError(e);
            }

            exception("createZip::IOException:", e);
        }

        vertx.fileSystem().deleteRecursiveBlocking(downloadFolder, true);

        Buffer buffer = vertx.fileSystem().readFileBlocking(zipFile);
        vertx.fileSystem().deleteBlocking(zipFile);

        return buffer;
    }

    /**
     * Same flow as prepareDownloadArtists, but starting from album names, so the zip's top level
     * holds one folder per album.
     */
    private Single<Buffer> prepareDownloadAlbums(String reqUserKey, List<String> albumNames) {

        return Single.create(subscriber -> {

            String downloadFolder = restConf.getFilesystem().getUploads().getPath() + "/"
                    + reqUserKey + Instant.now().getEpochSecond();

            ObjectQuery query = new ObjectQuery();
            query.setQuery("get-music-album.query");
            query.addParam("userKey", reqUserKey);
            query.addParam("albumNames", albumNames);

            vertx.fileSystem().mkdirsBlocking(downloadFolder);

            dataApi.getObjectsByQuery(query, Album.class).observeOn(Schedulers.io()).subscribe(albums -> {

                createDownloadAlbums(downloadFolder, albums);

                Buffer buffer = createZip(subscriber, downloadFolder);

                subscriber.onSuccess(buffer);

            }, error -> {
                subscriber.onError(error);
            });

        }).observeOn(Schedulers.io()).cast(Buffer.class);
    }

    /**
     * Creates one folder per album name and writes the album's songs into it, skipping any name
     * that normalizes outside downloadFolder.
     */
    private void createDownloadAlbums(String downloadFolder, List<Album> albums) {
        for (Album album : albums) {
            String albumFolder = downloadFolder + "/" + album.getName();
            if (!isInFolder(downloadFolder, albumFolder)) {
                continue;
            }
            vertx.fileSystem().mkdirsBlocking(albumFolder);
            createDownloadSongs(albumFolder, album.getSongs());
        }
    }

    /**
     * Zip of individual songs by key, written flat into the temporary folder with no artist or
     * album levels.
     */
    private Single<Buffer> prepareDownloadSongs(String reqUserKey, List<String> songKeys) {

        return Single.create(subscriber -> {

            String downloadFolder = restConf.getFilesystem().getUploads().getPath() + "/"
                    + reqUserKey + Instant.now().getEpochSecond();

            ObjectQuery query = new ObjectQuery();
            query.setQuery("get-music-song.query");
            query.addParam("userKey", reqUserKey);
            query.addParam("songKeys", songKeys);

            vertx.fileSystem().mkdirsBlocking(downloadFolder);

            dataApi.getObjectsByQuery(query, Song.class).observeOn(Schedulers.io()).subscribe(songs -> {

                createDownloadSongs(downloadFolder, songs);

                Buffer buffer = createZip(subscriber, downloadFolder);

                subscriber.onSuccess(buffer);

            }, error -> {
                subscriber.onError(error);
            });

        }).observeOn(Schedulers.io()).cast(Buffer.class);
    }

    /**
     * Single-song path: no temporary folder and no zip. It uses the same query as the multi-song
     * path. An empty result fails with "No song found"; otherwise the first song gets its bytes
     * attached with setBuffer, so the caller can send name, mime type and content together.
     */
    private Single<Song> prepareDownloadSong(String reqUserKey, List<String> songKeys) {

        return Single.create(subscriber -> {

            ObjectQuery query = new ObjectQuery();
            query.setQuery("get-music-song.query");
            query.addParam("userKey", reqUserKey);
            query.addParam("songKeys", songKeys);

            dataApi.getObjectsByQuery(query, Song.class).observeOn(Schedulers.io()).subscribe(songs -> {
                if (songs.isEmpty()) {
                    subscriber.onError(new Exception("No song found"));
                } else {
                    Song song = songs.get(0);
                    Buffer buffer = createDownloadSong(song);
                    song.setBuffer(buffer);
                    subscriber.onSuccess(song);
                }
            }, error -> {
                subscriber.onError(error);
            });

        }).observeOn(Schedulers.io()).cast(Song.class);
    }

    /**
     * Fetches a song's original bytes, from oldDdnClient for legacy songs and from ddnClient
     * otherwise. toBlocking().value() waits on the current thread, so callers run this on the io
     * scheduler rather than the event loop.
     */
    private Buffer createDownloadSong(Song song) {

        String ddnId = song.getDdn().getOriginalId();
        Buffer buffer = null;

        if (song.isLegacy()) {
            buffer = oldDdnClient.getObject(ddnId).map(HttpResponse::body).toBlocking().value();
        } else {
            buffer = ddnClient.getObject(ddnId).map(HttpResponse::body).toBlocking().value();
        }

        return buffer;
    }

    /**
     * Writes each file's original bytes into downloadFolder under its record name, one blocking
     * fetch at a time. Names that normalize outside the folder are skipped. writeFileBlocking
     * overwrites, so a later file with the same name replaces an earlier one.
     */
    private void createDownloadFiles(String downloadFolder, List<File> files) {
        for (File file : files) {

            String ddnId = file.getDdn().getOriginalId();

            String fileName = file.getName();
            String path = downloadFolder + "/" + fileName;
            if (!isInFolder(downloadFolder, path)) {
                continue;
            }

            Buffer buffer = null;

            if (file.isLegacy()) {
                buffer = oldDdnClient.getObject(ddnId).map(HttpResponse::body).toBlocking().value();
            } else {
                buffer = ddnClient.getObject(ddnId).map(HttpResponse::body).toBlocking().value();
            }

            vertx.fileSystem().writeFileBlocking(path, buffer);
        }
    }

    /**
     * Song counterpart of createDownloadFiles, with the same path check and the same overwrite on
     * duplicate names.
     */
    private void createDownloadSongs(String downloadFolder, List<Song> songs) {
        for (Song song : songs) {

            String ddnId = song.getDdn().getOriginalId();

            String songName = song.getName();
            String path = downloadFolder + "/" + songName;
            if (!isInFolder(downloadFolder, path)) {
                continue;
            }

            Buffer buffer = null;

            if (song.isLegacy()) {
                buffer = oldDdnClient.getObject(ddnId).map(HttpResponse::body).toBlocking().value();
            } else {
                buffer = ddnClient.getObject(ddnId).map(HttpResponse::body).toBlocking().value();
            }

            vertx.fileSystem().writeFileBlocking(path, buffer);
        }
    }

    /**
     * Compares normalized paths element by element, not as strings. With folder "/t/d":
     * "/t/d/a.mp3" is inside; "/t/d/../e" normalizes to "/t/e" and is outside. "/t/dx/a" is also
     * outside, because "dx" and "d" are different elements.
     */
    private boolean isInFolder(String folder, String path) {
        return Paths.get(path).normalize().startsWith(Paths.get(folder).normalize());
    }

    /**
     * Downloads music chosen by artist names, album names or song keys, in that priority; only the
     * first non-empty list is used. Artists and albums always produce a zip. One song key produces
     * the raw file with its own name and mime type, and two or more produce a zip. When all three
     * lists are empty, the reply is an empty success.
     */
    private void downloadSongs(RoutingContext ctx) {
        entry("downloadSongs");

        ctx.response().setChunked(true);

        // first get the response object.
        RestAPIResponse response = new RestAPIResponse();

        try {

            Principal principal = getPrincipal(ctx);
            String reqUserKey = principal.getKey();
            debug("downloadSongs: reqUserKey = ", reqUserKey);

            RestAPIRequest request = new RestAPIRequest(ctx.getBodyAsJson());
            response.applyRequest(request);
            debug("downloadSongs: request = ", request);

            JsonArray arrArtistNames = request.getData().getJsonArray("artistNames", new JsonArray());
            List<String> artistNames = convertJsonArrayToList(arrArtistNames, String.class);
            debug("downloadSongs: artistNames = ", artistNames);

            JsonArray arrAlbumNames = request.getData().getJsonArray("albumNames", new JsonArray());
            List<String> albumNames = convertJsonArrayToList(arrAlbumNames, String.class);
            debug("downloadSongs: albumNames = ", albumNames);

            JsonArray arrSongKeys = request.getData().getJsonArray("songKeys", new JsonArray());
            List<String> songKeys = convertJsonArrayToList(arrSongKeys, String.class);
            debug("downloadSongs: songKeys = ", songKeys);

            if (!artistNames.isEmpty()) {
                prepareDownloadArtists(reqUserKey, artistNames).subscribe(buffer -> {
                    debug("downloadSongs: buffer = ", buffer.length());
                    sendZip(ctx, buffer);
                }, error -> {
                    response.fail(500, error.getMessage(), error);
                    sendHttpResponse(response, ctx);
                });
            } else if (!albumNames.isEmpty()) {
                prepareDownloadAlbums(reqUserKey, albumNames).subscribe(buffer -> {
                    debug("downloadSongs: buffer = ", buffer.length());
                    sendZip(ctx, buffer);
                }, error -> {
                    response.fail(500, error.getMessage(), error);
                    sendHttpResponse(response, ctx);
                });
            } else if (!songKeys.isEmpty()) {

                // Exactly one key skips zipping and sends the song itself, with
                // Content-Disposition, Content-Length and Content-Type set from the record.
                if (songKeys.size() == 1) {
                    prepareDownloadSong(reqUserKey, songKeys).subscribe(song -> {
                        debug("downloadSongs: song = ", song);
                        Buffer buffer = song.getBuffer();
                        debug("downloadSongs: buffer = ", buffer.length());
                        ctx.response().headers().add("Content-Disposition",
                                "attachment; filename=\"" + song.getName() + "\"");
                        ctx.response().headers().add("Content-Length", buffer.length() + "");
                        ctx.response().headers().add("Content-Type", song.getMime());
                        ctx.response().end(buffer);
                    }, error -> {
                        response.fail(500, error.getMessage(), error);
                        sendHttpResponse(response, ctx);
                    });
                } else {
                    prepareDownloadSongs(reqUserKey, songKeys).subscribe(buffer -> {
                        debug("downloadSongs: buffer = ", buffer.length());
                        sendZip(ctx, buffer);
                    }, error -> {
                        response.fail(500, error.getMessage(), error);
                        sendHttpResponse(response, ctx);
                    });
                }

            } else {
                sendHttpResponse(response, ctx);
            }

        } catch (Throwable e) {
            exception("downloadSongs::Exception:", e);
            response.fail(500, "Unable to process the request", e);
            sendHttpResponse(response, ctx);
        }

        exit("downloadSongs");
    }

    /**
     * Streams every requested playlist straight into a zip file in the uploads folder, with no
     * folder tree built first. The zip is named userKey + epoch seconds + ".zip", and its root
     * entry is "Playlists-" + that id + "/". After every playlist is written, the stream is
     * closed, the bytes are read into memory, the file is deleted and the zip is sent. An empty
     * playlistKeys list gets an empty success reply.
     */
    private void downloadPlaylists(RoutingContext ctx) {
        entry("downloadPlaylists");

        ctx.response().setChunked(true);

        // first get the response object.
        RestAPIResponse response = new RestAPIResponse();

        try {

            Principal principal = getPrincipal(ctx);
            String reqUserKey = principal.getKey();
            debug("downloadPlaylists: reqUserKey = ", reqUserKey);

            RestAPIRequest request = new RestAPIRequest(ctx.getBodyAsJson());
            response.applyRequest(request);
            debug("downloadPlaylists: request = ", request);

            JsonArray arrPlaylistKeys = request.getData().getJsonArray("playlistKeys", new JsonArray());
            List<String> playlistKeys = convertJsonArrayToList(arrPlaylistKeys, String.class);
            debug("downloadPlaylists: playlistKeys = ", playlistKeys);

            if (!playlistKeys.isEmpty()) {

                String downloadFolder = restConf.getFilesystem().getUploads().getPath();

                String downloadId = reqUserKey + Instant.now().getEpochSecond();
                String zipFile = downloadId + ".zip";
                String zipPath = downloadFolder + "/" + zipFile;
                String rootPath = "Playlists-" + downloadId + "/";

                FileOutputStream f = new FileOutputStream(zipPath);
                ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(f));
                // The root directory entry is written first, so every playlist folder sits under
                // it.
                zip.putNextEntry(new ZipEntry(rootPath));

                Observable<Playlist> playlistResponseObservable = downloadPlaylistsObservable(reqUserKey, playlistKeys,
                        rootPath, zip);

                // toList().toSingle() waits until every playlist has been emitted, and each is
                // emitted only after its songs were added, so the zip is complete when closed
                // here. Closing the ZipOutputStream writes the archive's central directory, which
                // must happen before the file is read.
                playlistResponseObservable.toList().toSingle().map(s -> {
                    debug("downloadPlaylists: s = ", s);
                    try {
                        zip.close();
                        f.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    Buffer buffer = vertx.fileSystem().readFileBlocking(zipPath);
                    vertx.fileSystem().deleteBlocking(zipPath);
                    return buffer;
                }).subscribe(buffer -> {
                    debug("downloadPlaylists: buffer = ", buffer.length());
                    sendZip(ctx, buffer);
                }, error -> {
                    response.fail(500, error.getMessage(), error);
                    sendHttpResponse(response, ctx);
                });
            } else {
                sendHttpResponse(response, ctx);
            }

        } catch (Throwable e) {
            exception("downloadPlaylists::Exception:", e);
            response.fail(500, "Unable to process the request", e);
            sendHttpResponse(response, ctx);
        }

        exit("downloadPlaylists");
    }

    /**
     * Multi-file zip: the query is limited to the caller, the given keys and the two type names,
     * e.g. IMAGE and VIDEO from downloadPhotos. Files are written flat into a per-request folder,
     * which createZip then packs and removes.
     */
    private Single<Buffer> prepareDownloadFiles(String reqUserKey, List<String> fileKeys, String fileType1,
            String fileType2) {

        return Single.create(subscriber -> {

            String downloadFolder = restConf.getFilesystem().getUploads().getPath() + "/"
                    + reqUserKey + Instant.now().getEpochSecond();

            ObjectQuery query = new ObjectQuery();
            query.setQuery("get-files-for-download.query");
            query.addParam("userKey", reqUserKey);
            query.addParam("fileKeys", fileKeys);
            query.addParam("fileType1", fileType1);
            query.addParam("fileType2", fileType2);

            vertx.fileSystem().mkdirsBlocking(downloadFolder);

            dataApi.getObjectsByQuery(query, File.class).observeOn(Schedulers.io()).subscribe(files -> {

                createDownloadFiles(downloadFolder, files);

                Buffer buffer = createZip(subscriber, downloadFolder);

                subscriber.onSuccess(buffer);

            }, error -> {
                subscriber.onError(error);
            });

        }).observeOn(Schedulers.io()).cast(Buffer.class);
    }

    /**
     * Single-file path of downloadRequestedFile: same query, no zip. An empty result fails with
     * "No file found"; otherwise the first record is returned carrying its bytes.
     */
    private Single<CloudFile> prepareDownloadFile(String reqUserKey, List<String> fileKeys, String fileType1,
            String fileType2) {

        return Single.create(subscriber -> {

            ObjectQuery query = new ObjectQuery();
            query.setQuery("get-files-for-download.query");
            query.addParam("userKey", reqUserKey);
            query.addParam("fileKeys", fileKeys);
            query.addParam("fileType1", fileType1);
            query.addParam("fileType2", fileType2);

            dataApi.getObjectsByQuery(query, CloudFile.class).observeOn(Schedulers.io()).subscribe(files -> {
                if (files.isEmpty()) {
                    subscriber.onError(new Exception("No file found"));
                } else {
                    CloudFile file = files.get(0);
                    Buffer buffer = createDownloadFile(file);
                    file.setBuffer(buffer);
                    subscriber.onSuccess(file);
                }
            }, error -> {
                subscriber.onError(error);
            });

        }).observeOn(Schedulers.io()).cast(CloudFile.class);
    }

    /**
     * Blocking fetch of a file's original bytes, with the client chosen by isLegacy(). Callers run
     * it on the io scheduler.
     */
    private Buffer createDownloadFile(File file) {

        String ddnId = file.getDdn().getOriginalId();
        Buffer buffer = null;

        if (file.isLegacy()) {
            buffer = oldDdnClient.getObject(ddnId).map(HttpResponse::body).toBlocking().value();
        } else {
            buffer = ddnClient.getObject(ddnId).map(HttpResponse::body).toBlocking().value();
        }

        return buffer;
    }

    /**
     * Downloads gallery items by record key, restricting the download query to the IMAGE and VIDEO
     * types.
     */
    private void downloadPhotos(RoutingContext ctx) {
        entry("downloadPhotos");

        ctx.response().setChunked(true);

        // first get the response object.
        RestAPIResponse response = new RestAPIResponse();

        try {

            Principal principal = getPrincipal(ctx);
            String reqUserKey = principal.getKey();
            debug("downloadPhotos: reqUserKey = ", reqUserKey);

            RestAPIRequest request = new RestAPIRequest(ctx.getBodyAsJson());
            response.applyRequest(request);
            debug("downloadPhotos: request = ", request);

            JsonArray arrPhotoKeys = request.getData().getJsonArray("photoKeys", new JsonArray());
            List<String> photoKeys = convertJsonArrayToList(arrPhotoKeys, String.class);
            debug("downloadPhotos: photoKeys = ", photoKeys);

            String albumName = request.getData().getString("albumName");
            debug("downloadPhotos: albumName = ", albumName);

            downloadRequestedFile(ctx, response, reqUserKey, photoKeys, "IMAGE", "VIDEO");

        } catch (Throwable e) {
            exception("downloadPhotos::Exception:", e);
            response.fail(500, "Unable to process the request", e);
            sendHttpResponse(response, ctx);
        }

        exit("downloadPhotos");
    }

    /**
     * Exactly one key sends the raw file. Any other count, including zero, takes the zip path
     * through prepareDownloadFiles.
     */
    private void downloadRequestedFile(RoutingContext ctx, RestAPIResponse response, String reqUserKey,
            List<String> fileKeys, String fileType1, String fileType2) {
        if (fileKeys.size() == 1) {
            prepareDownloadFile(reqUserKey, fileKeys, fileType1, fileType2).subscribe(file -> {
                debug("downloadRequestedFile: file = ", file);
                Buffer buffer = file.getBuffer();
                debug("downloadRequestedFile: buffer = ", buffer.length());
                ctx.response().headers().add("Content-Disposition",
                        "attachment; filename=\"" + file.getName() + "\"");
                ctx.response().headers().add("Content-Length", buffer.length() + "");
                ctx.response().headers().add("Content-Type", file.getMime());
                ctx.response().end(buffer);
            }, error -> {
                response.fail(500, error.getMessage(), error);
                sendHttpResponse(response, ctx);
            });
        } else {
            prepareDownloadFiles(reqUserKey, fileKeys, fileType1, fileType2).subscribe(buffer -> {
                debug("downloadRequestedFile: buffer = ", buffer.length());
                sendZip(ctx, buffer);
            }, error -> {
                response.fail(500, error.getMessage(), error);
                sendHttpResponse(response, ctx);
            });
        }
    }

    /**
     * Every zip is sent with the file name Archive.zip, whatever was requested. Its length is
     * taken from the in-memory buffer.
     */
    private void sendZip(RoutingContext ctx, Buffer buffer) {

        ctx.response().headers().add("Content-Disposition", "attachment; filename=\"" + "Archive.zip" + "\"");
        ctx.response().headers().add("Content-Length", buffer.length() + "");
        ctx.response().headers().add("Content-Type", "application/zip");

        ctx.response().end(buffer);
    }

    /**
     * Adds a file, or every file below a directory, to the zip, with entry names joined by "/".
     * Hidden files and folders are skipped. Directories get no entry of their own, so an empty
     * folder does not appear in the archive. Content is copied in 1024-byte chunks until read
     * returns -1.
     */
    private void zipFile(java.io.File fileToZip, String fileName, ZipOutputStream zipOut) throws IOException {
        if (fileToZip.isHidden()) {
            return;
        }
        if (fileToZip.isDirectory()) {
            java.io.File[] children = fileToZip.listFiles();
            for (java.io.File childFile : children) {
                zipFile(childFile, fileName + "/" + childFile.getName(), zipOut);
            }
            return;
        }
        FileInputStream fis = new FileInputStream(fileToZip);
        ZipEntry zipEntry = new ZipEntry(fileName);
        zipOut.putNextEntry(zipEntry);
        byte[] bytes = new byte[1024];
        int length;
        while ((length = fis.read(bytes)) >= 0) {
            zipOut.write(bytes, 0, length);
        }
        fis.close();
    }

    /**
     * Collects the record's stored-object ids in the fixed order original, thumbnail, preview,
     * display, leaving out nulls. A document with only an original yields a one-element list; a
     * transcoded video yields up to four.
     */
    private List<String> getDDNObjects(FileResponse fileResponse) {

        List<String> ddnObjects = Lists.newArrayList();

        String originalId = fileResponse.getDdn().getOriginalId();
        String thumbnailId = fileResponse.getDdn().getThumbnailId();
        String previewId = fileResponse.getDdn().getPreviewId();
        String displayId = fileResponse.getDdn().getDisplayId();

        if (originalId != null) {
            ddnObjects.add(originalId);
        }

        if (thumbnailId != null) {
            ddnObjects.add(thumbnailId);
        }

        if (previewId != null) {
            ddnObjects.add(previewId);
        }

        if (displayId != null) {
            ddnObjects.add(displayId);
        }

        return ddnObjects;
    }

    /**
     * Applies one params map to every listed file, then to every listed collection. concat
     * subscribes to the collection updates only after all file updates complete. The reply is sent
     * on completion, or on the first error, when the remaining updates are dropped. Missing key
     * arrays default to empty; a missing params object fails at getMap() and reaches the outer
     * catch.
     */
    private void updateBulk(RoutingContext ctx) {
        entry("updateBulk");

        // first get the response object.
        RestAPIResponse response = new RestAPIResponse();

        try {

            Principal principal = getPrincipal(ctx);
            String reqUserKey = principal.getKey();
            debug("updateBulk: reqUserKey = ", reqUserKey);

            RestAPIRequest request = new RestAPIRequest(ctx.getBodyAsJson());
            response.applyRequest(request);
            debug("updateBulk: request = ", request);

            JsonObject params = request.getData().getJsonObject("params");
            debug("updateBulk: params = ", params);

            JsonArray fileKeys = request.getData().getJsonArray("fileKeys", new JsonArray());
            debug("updateBulk: fileKeys = ", fileKeys);

            JsonArray collectionKeys = request.getData().getJsonArray("collectionKeys", new JsonArray());
            debug("updateBulk: collectionKeys = ", collectionKeys);

            Observable<FileResponse> filesObservable = updateFilesObservable(fileKeys, params.getMap());

            Observable<CollectionResponse> collectionsObservable = updateCollectionsObservable(collectionKeys,
                    params.getMap());

            Observable.concat(filesObservable, collectionsObservable)
                    .subscribe(fileResponse -> debug("updateBulk: fileResponse = ", fileResponse), error -> {
                                response.fail(500, error.getMessage(), error);
                                sendHttpResponse(response, ctx);
                            }, () -> {
                                sendHttpResponse(response, ctx);
                            });

        } catch (Throwable e) {
            exception("updateBulk::Exception:", e);
            response.fail(500, "Unable to process the request", e);
            sendHttpResponse(response, ctx);
        }

        exit("updateBulk");
    }

    /**
     * Deletes a file record, then asks the object store to delete each of its stored ids. Those
     * deletes are subscribed without waiting, so the reply carries the deleted record before they
     * finish, and their outcome is not part of the reply.
     */
    private void deleteFile(RoutingContext ctx) {
        entry("deleteFile");

        // first get the response object.
        RestAPIResponse response = new RestAPIResponse();

        try {

            Principal principal = getPrincipal(ctx);
            String reqUserKey = principal.getKey();
            debug("deleteFile: reqUserKey = ", reqUserKey);

            String fileKey = ctx.pathParam("fileKey");
            debug("deleteFile: fileKey = ", fileKey);

            FileInfoRequest request = new FileInfoRequest();
            request.setFileKey(fileKey);
            request.setUserKey(reqUserKey);

            // map runs after dataApi has deleted the record; the FileResponse it receives still
            // holds the stored ids.
            dataApi.deleteFile(request).map(fileResponse -> {

                debug("deleteFile: fileResponse = ", fileResponse);

                List<String> ddnObjects = getDDNObjects(fileResponse);
                debug("deleteFile: ddnObjects = ", ddnObjects);

                for (String ddbObj : ddnObjects) {
                    debug("deleteFile: ddbObj = ", ddbObj);
                    // Legacy records keep their objects on the old store, so the client is chosen
                    // per record.
                    if (fileResponse.isLegacy()) {
                        oldDdnClient.deleteObject(ddbObj).subscribe();
                    } else {
                        ddnClient.deleteObject(ddbObj).subscribe();
                    }
                }

                return fileResponse;
            }).subscribe(fileResponse -> {
                response.addItem("file", fileResponse);
                sendHttpResponse(response, ctx);
            }, error -> {

                response.fail(500, error.getMessage(), error);
                sendHttpResponse(response, ctx);
            });

        } catch (Throwable e) {
            exception("deleteFile::Exception:", e);
            response.fail(500, "Unable to process the request", e);
            sendHttpResponse(response, ctx);
        }

        exit("deleteFile");
    }

    /**
     * Deletes several songs. Each key becomes a FileInfoRequest, and the records are deleted
     * concurrently. For each record, only the original stored object is removed, and that delete
     * is awaited before the song counts as done. Completion replies with success; the first error
     * replies 500 and stops the rest.
     */
    private void deleteSongs(RoutingContext ctx) {
        entry("deleteSongs");

        // first get the response object.
        RestAPIResponse response = new RestAPIResponse();

        try {

            Principal principal = getPrincipal(ctx);
            String reqUserKey = principal.getKey();
            debug("deleteSongs: reqUserKey = ", reqUserKey);

            RestAPIRequest request = new RestAPIRequest(ctx.getBodyAsJson());
            response.applyRequest(request);
            debug("deleteSongs: request = ", request);

            JsonArray arrSongKeys = request.getData().getJsonArray("songKeys");
            List<String> songKeys = convertJsonArrayToList(arrSongKeys, String.class);

            Observable.from(songKeys).subscribeOn(Schedulers.io()).map(songKey -> {
                FileInfoRequest infoRequest = new FileInfoRequest();
                infoRequest.setFileKey(songKey);
                infoRequest.setUserKey(reqUserKey);
                return infoRequest;
            }).flatMapSingle(fileInfo -> dataApi.deleteFile(fileInfo).flatMap(fileResponse -> {
                    if (fileResponse.isLegacy()) {
                        return oldDdnClient.deleteObject(fileResponse.getDdn().getOriginalId());
                    } else {
                        return ddnClient.deleteObject(fileResponse.getDdn().getOriginalId());
                    }
                })).subscribe(fileResponse -> {

            }, error -> {
                response.fail(500, error.getMessage(), error);
                sendHttpResponse(response, ctx);
            }, () -> {
                sendHttpResponse(response, ctx);
            });

        } catch (Throwable e) {
            exception("deleteSongs::Exception:", e);
            response.fail(500, "Unable to process the request", e);
            sendHttpResponse(response, ctx);
        }

        exit("deleteSongs");
    }

    /**
     * Renames one song through a named update query run by driver with songKey and songName. The
     * reply is sent as soon as driver.execute returns; its return value is not used.
     */
    private void renameSong(RoutingContext ctx) {
        entry("renameSong");

        // first get the response object.
        RestAPIResponse response = new RestAPIResponse();

        try {

            Principal principal = getPrincipal(ctx);
            String userKey = principal.getKey();
            debug("renameSong: userKey = ", userKey);

            RestAPIRequest request = new RestAPIRequest(ctx.getBodyAsJson());
            response.applyRequest(request);
            debug("renameSong: request = ", request);

            String songKey = request.getData().getString("songKey");
            debug("renameSong: songKey = ", songKey);

            String songName = request.getData().getString("songName");
            debug("renameSong: songName = ", songName);

            Map<String, Object> params = Maps.newHashMap();
            params.put("songKey", songKey);
            params.put("songName", songName);

            driver.execute("update-music-song-name.query", params, Song.class);

            sendHttpResponse(response, ctx);

        } catch (Throwable e) {
            exception("renameSong::Exception:", e);
            response.fail(500, "Unable to perform operation.", e);
            sendHttpResponse(response, ctx);
        }

        exit("renameSong");
    }

    /**
     * Applies albumName to every song in songKeys through one named update query. The reply
     * follows as soon as driver.execute returns.
     */
    private void renameAlbum(RoutingContext ctx) {
        entry("renameAlbum");

        // first get the response object.
        RestAPIResponse response = new RestAPIResponse();

        try {

            Principal principal = getPrincipal(ctx);
            String userKey = principal.getKey();
            debug("renameAlbum: userKey = ", userKey);

            RestAPIRequest request = new RestAPIRequest(ctx.getBodyAsJson());
            response.applyRequest(request);
            debug("renameAlbum: request = ", request);

            String albumName = request.getData().getString("albumName");

            JsonArray arrSongKeys = request.getData().getJsonArray("songKeys");
            List<String> songKeys = convertJsonArrayToList(arrSongKeys, String.class);
            debug("renameAlbum: songKeys = ", songKeys);

            Map<String, Object> params = Maps.newHashMap();
            params.put("songKeys", songKeys);
            params.put("albumName", albumName);

            driver.execute("update-music-album-name.query", params, Song.class);

            sendHttpResponse(response, ctx);

        } catch (Throwable e) {
            exception("renameAlbum::Exception:", e);
            response.fail(500, "Unable to perform operation.", e);
            sendHttpResponse(response, ctx);
        }

        exit("renameAlbum");
    }

    /**
     * Same as renameAlbum, writing artistName onto every listed song.
     */
    private void renameArtist(RoutingContext ctx) {
        entry("renameArtist");

        // first get the response object.
        RestAPIResponse response = new RestAPIResponse();

        try {

            Principal principal = getPrincipal(ctx);
            String userKey = principal.getKey();
            debug("renameArtist: userKey = ", userKey);

            RestAPIRequest request = new RestAPIRequest(ctx.getBodyAsJson());
            response.applyRequest(request);
            debug("renameArtist: request = ", request);

            String artistName = request.getData().getString("artistName");

            JsonArray arrSongKeys = request.getData().getJsonArray("songKeys");
            List<String> songKeys = convertJsonArrayToList(arrSongKeys, String.class);
            debug("renameArtist: songKeys = ", songKeys);

            Map<String, Object> params = Maps.newHashMap();
            params.put("songKeys", songKeys);
            params.put("artistName", artistName);

            driver.execute("update-music-artist-name.query", params, Song.class);

            sendHttpResponse(response, ctx);

        } catch (Throwable e) {
            exception("renameArtist::Exception:", e);
            response.fail(500, "Unable to get user's documents.", e);
            sendHttpResponse(response, ctx);
        }

        exit("renameArtist");
    }

    /**
     * Runs the albums query for the caller, with the sortBy path value, and returns every album
     * row.
     */
    private void getMusicAlbums(RoutingContext ctx) {
        entry("getMusicAlbums");

        // first get the response object.
        RestAPIResponse response = new RestAPIResponse();

        try {

            Principal principal = getPrincipal(ctx);
            String userKey = principal.getKey();
            debug("getMusicAlbums: userKey = ", userKey);

            String sortBy = ctx.pathParam("sortBy");
            debug("getMusicAlbums: sortBy = ", sortBy);

            ObjectQuery query = new ObjectQuery();
            query.setQuery("get-music-albums.query");
            query.addParam("userKey", userKey);
            query.addParam("sortBy", sortBy);

            dataApi.getObjectsByQuery(query, Album.class).observeOn(Schedulers.io()).subscribe(albums -> {

                debug("getMusicAlbums: albums = ", albums);
                response.addItem("albums", albums);
                sendHttpResponse(response, ctx);

            }, error -> {
                response.fail(500, error.getMessage(), error);
                sendHttpResponse(response, ctx);
            });

        } catch (Throwable e) {
            exception("getMusicAlbums::Exception:", e);
            response.fail(500, "Unable to get user's music.", e);
            sendHttpResponse(response, ctx);
        }

        exit("getMusicAlbums");
    }

    /**
     * The playlist queries need the graph name from the database configuration as a parameter, in
     * addition to the user key.
     */
    private void getMusicPlaylists(RoutingContext ctx) {
        entry("getMusicPlaylists");

        // first get the response object.
        RestAPIResponse response = new RestAPIResponse();

        try {

            Principal principal = getPrincipal(ctx);
            String userKey = principal.getKey();
            debug("getMusicPlaylists: userKey = ", userKey);

            ObjectQuery query = new ObjectQuery();
            query.setQuery("get-music-playlists.query");
            query.addParam("userKey", userKey);
            query.addParam("graphName", platform.getDbConf().getGraphname());

            dataApi.getObjectsByQuery(query, Playlist.class).observeOn(Schedulers.io()).subscribe(playlists -> {

                debug("getMusicPlaylists: playlists = ", playlists);
                response.addItem("playlists", playlists);
                sendHttpResponse(response, ctx);

            }, error -> {
                response.fail(500, error.getMessage(), error);
                sendHttpResponse(response, ctx);
            });

        } catch (Throwable e) {
            exception("getMusicPlaylists::Exception:", e);
            response.fail(500, "Unable to get user's music.", e);
            sendHttpResponse(response, ctx);
        }

        exit("getMusicPlaylists");
    }

    /**
     * Returns the first matching playlist. When none matches, the reply is a success without a
     * playlist item rather than an error.
     */
    private void getMusicPlaylist(RoutingContext ctx) {
        entry("getMusicPlaylist");

        // first get the response object.
        RestAPIResponse response = new RestAPIResponse();

        try {

            Principal principal = getPrincipal(ctx);
            String userKey = principal.getKey();
            debug("getMusicPlaylist: userKey = ", userKey);

            String playlistKey = ctx.pathParam("playlistKey");
            debug("getMusicPlaylist: playlistKey = ", playlistKey);

            ObjectQuery query = new ObjectQuery();
            query.setQuery("get-music-playlist.query");
            query.addParam("userKey", userKey);
            query.addParam("playlistKey", playlistKey);
            query.addParam("graphName", platform.getDbConf().getGraphname());

            dataApi.getObjectsByQuery(query, Playlist.class).observeOn(Schedulers.io()).subscribe(playlists -> {

                debug("getMusicPlaylist: playlists = ", playlists);
                if (!playlists.isEmpty()) {
                    response.addItem("playlist", playlists.get(0));
                }
                sendHttpResponse(response, ctx);

            }, error -> {
                response.fail(500, error.getMessage(), error);
                sendHttpResponse(response, ctx);
            });

        } catch (Throwable e) {
            exception("getMusicPlaylist::Exception:", e);
            response.fail(500, "Unable to get user's music.", e);
            sendHttpResponse(response, ctx);
        }

        exit("getMusicPlaylist");
    }

    /**
     * Returns every artist row the artists query yields for the caller.
     */
    private void getMusicArtists(RoutingContext ctx) {
        entry("getMusicArtists");

        // first get the response object.
        RestAPIResponse response = new RestAPIResponse();

        try {

            Principal principal = getPrincipal(ctx);
            String userKey = principal.getKey();
            debug("getMusicArtists: userKey = ", userKey);

            String sortBy = ctx.pathParam("sortBy");
            debug("getMusicArtists: sortBy = ", sortBy);

            ObjectQuery query = new ObjectQuery();
            query.setQuery("get-music-artists.query");
            query.addParam("userKey", userKey);

            dataApi.getObjectsByQuery(query, Artist.class).observeOn(Schedulers.io()).subscribe(artists -> {
                debug("getMusicArtists: artists = ", artists);
                response.addItem("artists", artists);
                sendHttpResponse(response, ctx);
            }, error -> {
                response.fail(500, error.getMessage(), error);
                sendHttpResponse(response, ctx);
            });

        } catch (Throwable e) {
            exception("getMusicArtists::Exception:", e);
            response.fail(500, "Unable to get user's music.", e);
            sendHttpResponse(response, ctx);
        }

        exit("getMusicArtists");
    }

    /**
     * Lists the caller's songs through the songs query, passing on the sortBy path value.
     */
    private void getMusicSongs(RoutingContext ctx) {
        entry("getMusicSongs");

        // first get the response object.
        RestAPIResponse response = new RestAPIResponse();

        try {

            Principal principal = getPrincipal(ctx);
            String userKey = principal.getKey();
            debug("getMusicSongs: userKey = ", userKey);

            String sortBy = ctx.pathParam("sortBy");
            debug("getMusicSongs: sortBy = ", sortBy);

            ObjectQuery query = new ObjectQuery();
            query.setQuery("get-music-songs.query");
            query.addParam("userKey", userKey);
            query.addParam("sortBy", sortBy);

            dataApi.getObjectsByQuery(query, Song.class).observeOn(Schedulers.io()).subscribe(songs -> {
                debug("getMusicSongs: songs = ", songs);
                response.addItem("songs", songs);
                sendHttpResponse(response, ctx);
            }, error -> {
                response.fail(500, error.getMessage(), error);
                sendHttpResponse(response, ctx);
            });

        } catch (Throwable e) {
            exception("getMusicSongs::Exception:", e);
            response.fail(500, "Unable to get user's music.", e);
            sendHttpResponse(response, ctx);
        }

        exit("getMusicSongs");
    }

    /**
     * Adds the body's photo keys to the album named in the path; the reply carries no data.
     */
    private void addPhotosToAlbum(RoutingContext ctx) {
        entry("addPhotosToAlbum");

        // first get the response object.
        RestAPIResponse response = new RestAPIResponse();

        try {

            Principal principal = getPrincipal(ctx);
            String reqUserKey = principal.getKey();
            debug("addPhotosToAlbum: reqUserKey = ", reqUserKey);

            RestAPIRequest request = new RestAPIRequest(ctx.getBodyAsJson());
            response.applyRequest(request);
            debug("addPhotosToAlbum: request = ", request);

            String albumKey = ctx.pathParam("albumKey");
            debug("addPhotosToAlbum: albumKey = ", albumKey);

            JsonArray arrPhotos = request.getData().getJsonArray("photos");
            List<String> photos = convertJsonArrayToList(arrPhotos, String.class);
            debug("addPhotosToAlbum: photos = ", photos);

            CollectionItemsRequest collRequest = new CollectionItemsRequest();
            collRequest.setAddItemsIds(photos);
            collRequest.setKey(albumKey);

            dataApi.addRemoveCollectionFiles(collRequest).subscribe(resp -> {
                sendHttpResponse(response, ctx);
            }, error -> {
                response.fail(500, "Unable to process the request", error);
                sendHttpResponse(response, ctx);
            });

        } catch (Throwable e) {
            exception("addPhotosToAlbum::Exception:", e);
            response.fail(500, "Unable to process the request", e);
            sendHttpResponse(response, ctx);
        }

        exit("addPhotosToAlbum");
    }

    /**
     * Zip download of any mix of files and folders, from the body's files and folders arrays,
     * handed to downloadZip in that order.
     */
    private void downloadMulti(RoutingContext ctx) {
        entry("downloadMulti");

        // first get the response object.
        RestAPIResponse response = new RestAPIResponse();

        try {

            Principal principal = getPrincipal(ctx);
            String reqUserKey = principal.getKey();
            debug("downloadMulti: reqUserKey = ", reqUserKey);

            RestAPIRequest request = new RestAPIRequest(ctx.getBodyAsJson());
            response.applyRequest(request);
            debug("downloadMulti: request = ", request);

            JsonArray folders = request.getData().getJsonArray("folders");
            debug("downloadMulti: folders = ", folders);

            JsonArray files = request.getData().getJsonArray("files");
            debug("downloadMulti: files = ", files);

            downloadZip(ctx, response, reqUserKey, convertJsonArrayToList(files, String.class),
                    convertJsonArrayToList(folders, String.class));

        } catch (Throwable e) {
            exception("downloadMulti::Exception:", e);
            response.fail(500, "Unable to process the request", e);
            sendHttpResponse(response, ctx);
        }

        exit("downloadMulti");
    }

    /**
     * Moves one file record under another collection, with both keys taken from the path, and
     * replies with an empty success.
     */
    private void moveFile(RoutingContext ctx) {
        entry("moveFile");

        // first get the response object.
        RestAPIResponse response = new RestAPIResponse();

        try {

            Principal principal = getPrincipal(ctx);
            String userKey = principal.getKey();
            debug("moveFile: userKey = ", userKey);

            String fileKey = ctx.pathParam("fileKey");
            debug("moveFile: fileKey = ", fileKey);

            String toCollectionKey = ctx.pathParam("toCollectionKey");
            debug("moveFile: toCollectionKey = ", toCollectionKey);

            ObjectMove request = new ObjectMove();
            request.setSourceKey(fileKey);
            request.setUserKey(userKey);
            request.setDestinationKey(toCollectionKey);

            dataApi.moveFile(request).subscribe(file -> {
                debug("moveFile: file = ", file);
                sendHttpResponse(response, ctx);
            }, error -> {
                response.fail(500, error.getMessage(), error);
                sendHttpResponse(response, ctx);
            });

        } catch (Throwable e) {
            exception("moveFile::Exception:", e);
            response.fail(500, "Unable to perform action.", e);
            sendHttpResponse(response, ctx);
        }

        exit("moveFile");
    }

    /**
     * Moves one collection under another and returns the moved collection.
     */
    private void moveCollection(RoutingContext ctx) {
        entry("moveCollection");

        // first get the response object.
        RestAPIResponse response = new RestAPIResponse();

        try {

            Principal principal = getPrincipal(ctx);
            String userKey = principal.getKey();
            debug("moveCollection: userKey = ", userKey);

            String collectionKey = ctx.pathParam("collectionKey");
            debug("moveCollection: collectionKey = ", collectionKey);

            String toCollectionKey = ctx.pathParam("toCollectionKey");
            debug("moveCollection: toCollectionKey = ", toCollectionKey);

            ObjectMove request = new ObjectMove();
            request.setSourceKey(collectionKey);
            request.setUserKey(userKey);
            request.setDestinationKey(toCollectionKey);

            dataApi.moveCollection(request).subscribe(collection -> {
                debug("moveCollection: collection = ", collection);

                response.addItem("collection", collection);
                sendHttpResponse(response, ctx);
            }, error -> {
                response.fail(500, error.getMessage(), error);
                sendHttpResponse(response, ctx);
            });

        } catch (Throwable e) {
            exception("moveCollection::Exception:", e);
            response.fail(500, "Unable to perform action.", e);
            sendHttpResponse(response, ctx);
        }

        exit("moveCollection");
    }

    /**
     * Folder variant of moveCollection: reads folderKey and toFolderKey and returns the result
     * under document.
     */
    private void moveDocumentsFolder(RoutingContext ctx) {
        entry("moveDocumentsFolder");

        // first get the response object.
        RestAPIResponse response = new RestAPIResponse();

        try {

            Principal principal = getPrincipal(ctx);
            String userKey = principal.getKey();
            debug("moveDocumentsFolder: userKey = ", userKey);

            String folderKey = ctx.pathParam("folderKey");
            debug("moveDocumentsFolder: folderKey = ", folderKey);

            String toFolderKey = ctx.pathParam("toFolderKey");
            debug("moveDocumentsFolder: toFolderKey = ", toFolderKey);

            ObjectMove request = new ObjectMove();
            request.setSourceKey(folderKey);
            request.setUserKey(userKey);
            request.setDestinationKey(toFolderKey);

            dataApi.moveCollection(request).observeOn(Schedulers.io()).subscribe(document -> {
                debug("moveDocumentsFolder: document = ", document);

                response.addItem("document", document);
                sendHttpResponse(response, ctx);
            }, error -> {
                response.fail(500, error.getMessage(), error);
                sendHttpResponse(response, ctx);
            });

        } catch (Throwable e) {
            exception("moveDocumentsFolder::Exception:", e);
            response.fail(500, "Unable to get user's documents.", e);
            sendHttpResponse(response, ctx);
        }

        exit("moveDocumentsFolder");
    }

    /**
     * Lists one folder through the folder query. The first row is the folder with its content. An
     * empty result is replaced by a new empty Folder, so a successful reply always has a documents
     * item.
     */
    private void getDocumentsFolder(RoutingContext ctx) {
        entry("getDocumentsFolder");

        // first get the response object.
        RestAPIResponse response = new RestAPIResponse();

        try {

            Principal principal = getPrincipal(ctx);
            String userKey = principal.getKey();
            debug("getDocumentsFolder: userKey = ", userKey);

            String folderKey = ctx.pathParam("folderKey");
            debug("getDocumentsFolder: folderKey = ", folderKey);

            String sortBy = ctx.pathParam("sortBy");
            debug("getStorageDocuments: sortBy = ", sortBy);

            ObjectQuery query = new ObjectQuery();
            query.setQuery("get-folder.query");
            query.addParam("userKey", userKey);
            query.addParam("collKey", folderKey);
            query.addParam("sortBy", sortBy);
            query.addParam("graphName", platform.getDbConf().getGraphname());

            dataApi.getObjectsByQuery(query, Folder.class).observeOn(Schedulers.io()).subscribe(documents -> {
                debug("getStorageDocuments: documents = ", documents);

                Folder docs = new Folder();

                if (!documents.isEmpty()) {
                    docs = documents.get(0);
                    debug("getStorageDocuments: docs = ", docs);
                }

                response.addItem("documents", docs);
                sendHttpResponse(response, ctx);
            }, error -> {
                response.fail(500, error.getMessage(), error);
                sendHttpResponse(response, ctx);
            });

        } catch (Throwable e) {
            exception("getStorageDocuments::Exception:", e);
            response.fail(500, "Unable to get user's documents.", e);
            sendHttpResponse(response, ctx);
        }

        exit("getStorageDocuments");
    }

    /**
     * subscribeOn(io) starts the file lookups and fetches off the calling thread.
     */
    private Observable<FileResponse> downloadFilesObservable(String reqUserKey, List<String> fileKeys,
            String downloadFolder, ZipOutputStream zip) {

        return handleFilesDownload(reqUserKey, fileKeys, downloadFolder, zip).subscribeOn(Schedulers.io());
    }

    /**
     * Turns each file key into a zip entry. Records are read with permanent set; then each
     * original object is fetched and written at downloadFolder + name, e.g.
     * "Documents-u71700000000/" + "report.pdf". Lookups and fetches for different keys run
     * concurrently through flatMapSingle, which is why addFileToZip is synchronized. Each record
     * is emitted once its bytes are in the zip.
     */
    @NotNull
    private Observable<FileResponse> handleFilesDownload(String reqUserKey, List<String> fileKeys,
            String downloadFolder, ZipOutputStream zip) {
        return Observable.from(fileKeys).map(fileKey -> {
            debug("handleFilesDownload: fileKey = ", fileKey);
            FileInfoRequest infoRequest = new FileInfoRequest();
            infoRequest.setFileKey(fileKey);
            infoRequest.setUserKey(reqUserKey);
            infoRequest.setPermanent(true);
            debug("handleFilesDownload: infoRequest = ", infoRequest);
            return infoRequest;
        }).flatMapSingle(infoRequest -> {
            return dataApi.getFileInfo(infoRequest);
        }).flatMapSingle(fileInfo -> {
            debug("handleFilesDownload: fileInfo = ", fileInfo);

            String path = downloadFolder + fileInfo.getName();
            debug("handleFilesDownload: path = ", path);

            String ddnId = fileInfo.getDdn().getOriginalId();
            debug("handleFilesDownload: ddnId = ", ddnId);

            if (fileInfo.isLegacy()) {
                return oldDdnClient.getObject(ddnId).map(HttpResponse::body).map(buffer -> {
                    addFileToZip(zip, path, buffer);
                    return fileInfo;
                });
            } else {
                return ddnClient.getObject(ddnId).map(httpResp -> {
                    debug("handleFilesDownload: httpResp = ", httpResp);

                    debug("handleFilesDownload: headers = ", httpResp.headers().names());
                    debug("handleFilesDownload: code = ", httpResp.statusCode());
                    debug("handleFilesDownload: message = ", httpResp.statusMessage());

                    // A missing body becomes an empty buffer, so the entry is still written, as a
                    // zero-length file.
                    Buffer body = httpResp.body();
                    if (body == null) {
                        body = Buffer.buffer();
                    }

                    return body;
                }).map(buffer -> {
                    debug("handleFilesDownload: buffer = ", buffer.length());

                    addFileToZip(zip, path, buffer);
                    return fileInfo;
                });
            }
        });
    }

    /**
     * Writes one complete entry: open it, write every byte, close it. It is synchronized because
     * concurrent fetches share one ZipOutputStream, and interleaved entries would break the
     * archive. IOExceptions are printed and skipped. For a duplicate path, putNextEntry throws
     * ZipException and the byte writes then fail too, so that entry's content is not stored. Each
     * byte is a separate write call.
     */
    private synchronized void addFileToZip(ZipOutputStream zip, String path, Buffer buffer) {
        try {
            zip.putNextEntry(new ZipEntry(path));
        } catch (IOException e) {
            e.printStackTrace();
        }
        for (int i = 0; i < buffer.length(); i++) {
            try {
                zip.write(buffer.getByte(i));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            zip.closeEntry();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins a parent path and a folder name with "/". A null or empty parent yields the name
     * alone, e.g. ("Documents-x", "Trips") gives "Documents-x/Trips" and ("", "Trips") gives
     * "Trips".
     */
    private String getFolderPath(String path, String folderName) {
        String folderPath = folderName;
        if (path != null && !path.equals("")) {
            folderPath = path + "/" + folderName;
        }
        return folderPath;
    }

    /**
     * Writes one collection into the zip and walks into its children. A directory entry ending in
     * "/" is added first, so even an empty collection appears. Files are fetched one at a time
     * with blocking reads; only status 200 bodies are written, and other statuses are logged and
     * skipped. toList waits until this level's files are written, and only then does callRecursive
     * descend.
     */
    private Observable<CollectionContent> walkOnCollection(CollectionContent collectionContent, String path,
            String reqUserKey, ZipOutputStream zip) {
        debug("walkOnCollection: collectionContent = ", collectionContent);

        CollectionResponse collectionResponse = collectionContent.getCollection();

        String folderName = getFolderPath(path, collectionResponse.getName());
        debug("walkOnCollection: folderName = ", folderName);

        addFileToZip(zip, folderName + "/", Buffer.buffer());

        // A collection with neither files nor sub-collections ends the walk here with a single
        // emission.
        if (collectionContent.getChildren().getCollections().isEmpty()
                && collectionContent.getChildren().getFiles().isEmpty()) {
            return Observable.just(collectionContent);
        } else {

            if (!collectionContent.getChildren().getFiles().isEmpty()) {
                debug("walkOnCollection: has files.");
                return Observable.from(collectionContent.getChildren().getFiles()).map(file -> {

                    debug("walkOnCollection: file = ", file);
                    String filePath = folderName + "/" + file.getName();
                    String ddnId = file.getDdn().getOriginalId();

                    HttpResponse<Buffer> response = null;

                    if (file.isLegacy()) {
                        response = oldDdnClient.getObject(ddnId).toBlocking().value();
                    } else {
                        response = ddnClient.getObject(ddnId).toBlocking().value();
                    }

                    if (response.statusCode() == 200) {
                        Buffer buffer = response.body();
                        addFileToZip(zip, filePath, buffer);
                    } else {
                        debug("walkOnCollection: error = ", response.statusMessage());
                    }

                    return file;
                }).toList().flatMap(list -> callRecursive(collectionContent, reqUserKey, folderName, zip));
            } else {
                debug("walkOnCollection: has NO files.");
                return callRecursive(collectionContent, reqUserKey, folderName, zip);
            }
        }
    }

    /**
     * Emits this collection, merged with the results of walking each child collection. Each
     * child's content is fetched by key and walked with folderName as its parent path, so a child
     * Trips under "Docs-x" lands at "Docs-x/Trips/". merge lets sibling sub-trees run
     * concurrently.
     */
    private Observable<CollectionContent> callRecursive(CollectionContent collectionContent, String reqUserKey,
            String folderName, ZipOutputStream zip) {

        return Observable.merge(Observable.just(collectionContent),
                Observable.from(collectionContent.getChildren().getCollections())
                        .flatMap(collection -> dataApi.getCollectionContent(collection.getKey()).toObservable())
                        .flatMap(cc -> walkOnCollection(cc, folderName, reqUserKey, zip)));
    }

    /**
     * Fetches the content of each top-level collection and walks it with downloadFolder as the
     * parent path. The collections are handled concurrently through flatMap.
     */
    private Observable<CollectionContent> downloadCollectionsObservable(String reqUserKey, List<String> collectionKeys,
            String downloadFolder, ZipOutputStream zip) {

        return Observable.from(collectionKeys).flatMap(collectionKey -> {
            debug("downloadCollectionsObservable: collectionKey = ", collectionKey);
            return dataApi.getCollectionContent(collectionKey).toObservable();
        }).flatMap(collectionContent -> {
            debug("downloadCollectionsObservable: collectionContent = ", collectionContent);
            return walkOnCollection(collectionContent, downloadFolder, reqUserKey, zip);
        });
    }

    /**
     * Writes the requested playlists into the zip as folders. One query returns every playlist
     * with its songs. Each playlist gets a directory entry downloadFolder + name + "/", e.g.
     * "Playlists-u71700000000/Road/", and each song is fetched with a blocking read and added
     * under it. A playlist is emitted only after toList has seen all its songs.
     */
    private Observable<Playlist> downloadPlaylistsObservable(String reqUserKey, List<String> playlistKeys,
            String downloadFolder, ZipOutputStream zip) {

        ObjectQuery query = new ObjectQuery();
        query.setQuery("get-music-playlist-for-download.query");
        query.addParam("userKey", reqUserKey);
        query.addParam("playlistKeys", playlistKeys);
        query.addParam("graphName", platform.getDbConf().getGraphname());

        return dataApi.getObjectsByQuery(query, Playlist.class)
                .flatMapObservable(Observable::from)
                .flatMap(playlist -> {

                    String playlistFile = downloadFolder + playlist.getName() + "/";
                   try {
                            zip.putNextEntry(new ZipEntry(playlistFile));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                   return Observable.from(playlist.getSongs()).map(song -> {
                                String ddnId = song.getDdn().getOriginalId();

                                Buffer buffer = null;

                                if (song.isLegacy()) {
                                    buffer = oldDdnClient.getObject(ddnId).map(HttpResponse::body).toBlocking().value();
                                } else {
                                    buffer = ddnClient.getObject(ddnId).map(HttpResponse::body).toBlocking().value();
                                }

                                String filePath = playlistFile + song.getName();

                                addFileToZip(zip, filePath, buffer);

                                return song;
                            }).toList()
                                .flatMap(list -> Observable.just(playlist));
                });
    }

    /**
     * Bulk documents download: reads the fileKeys and collectionKeys arrays from the body and
     * hands them to downloadZip.
     */
    private void downloadBulk(RoutingContext ctx) {
        entry("downloadBulk");

        // first get the response object.
        RestAPIResponse response = new RestAPIResponse();

        try {

            Principal principal = getPrincipal(ctx);
            String reqUserKey = principal.getKey();
            debug("downloadBulk: reqUserKey = ", reqUserKey);

            RestAPIRequest request = new RestAPIRequest(ctx.getBodyAsJson());
            response.applyRequest(request);
            debug("downloadBulk: request = ", request);

            String folderName = request.getData().getString("folderName", "Documents");
            debug("downloadBulk: folderName = ", folderName);

            JsonArray arrFileKeys = request.getData().getJsonArray("fileKeys");
            debug("downloadBulk: arrFileKeys = ", arrFileKeys);
            List<String> fileKeys = convertJsonArrayToList(arrFileKeys, String.class);
            debug("downloadBulk: fileKeys = ", fileKeys);

            JsonArray arrCollectionKeys = request.getData().getJsonArray("collectionKeys");
            debug("downloadBulk: arrCollectionKeys = ", arrCollectionKeys);
            List<String> collectionKeys = convertJsonArrayToList(arrCollectionKeys, String.class);
            debug("downloadBulk: collectionKeys = ", collectionKeys);

            downloadZip(ctx, response, reqUserKey, fileKeys, collectionKeys);

        } catch (Throwable e) {
            exception("downloadBulk::Exception:", e);
            response.fail(500, "Unable to process the request", e);
            sendHttpResponse(response, ctx);
        }

        exit("downloadBulk");
    }

    /**
     * Builds one zip in the uploads folder, named userKey + epoch seconds + ".zip", under the root
     * entry "Documents-" + id + "/". Files are added at the root. Folders are passed the root
     * without its slash, because getFolderPath inserts one. concat starts the folder walk only
     * after all files are written. An error before the zip is finished replies 500.
     */
    private void downloadZip(RoutingContext ctx, RestAPIResponse response, String reqUserKey, List<String> fileKeys,
            List<String> collectionKeys) throws IOException {
        String downloadFolder = restConf.getFilesystem().getUploads().getPath();

        String downloadId = reqUserKey + Instant.now().getEpochSecond();
        String zipFile = downloadId + ".zip";
        String zipPath = downloadFolder + "/" + zipFile;
        String rootPath = "Documents-" + downloadId + "/";

        FileOutputStream f = new FileOutputStream(zipPath);
        ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(f));
        zip.putNextEntry(new ZipEntry(rootPath));

        Observable<FileResponse> fileResponseObservable = downloadFilesObservable(reqUserKey, fileKeys, rootPath,
                zip);
        Observable<CollectionContent> collectionResponseObservable = downloadCollectionsObservable(reqUserKey,
                collectionKeys, "Documents-" + downloadId, zip);

        Observable
                .concat(fileResponseObservable, collectionResponseObservable)
                .toList()
                .toSingle()
                .map(s -> {
                    debug("downloadBulk: s = ", s);
                    // Closing the ZipOutputStream writes the archive's central directory, so it
                    // has to happen before the file is read back and sent.
                    try {
                        zip.close();
                        f.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    Buffer buffer = vertx.fileSystem().readFileBlocking(zipPath);
                    vertx.fileSystem().deleteBlocking(zipPath);
                    return buffer;
                })
                .subscribe(buffer -> {
                    debug("downloadBulk: buffer = ", buffer.length());
                    sendZip(ctx, buffer);
                }, error -> {
                    response.fail(500, error.getMessage(), error);
                    sendHttpResponse(response, ctx);
                });
    }

    /**
     * Deletes the listed files, then the listed collections. concat keeps that order, and the
     * reply waits for both, or goes out on the first error.
     */
    private void deleteBulk(RoutingContext ctx) {
        entry("deleteBulk");

        // first get the response object.
        RestAPIResponse response = new RestAPIResponse();

        try {

            Principal principal = getPrincipal(ctx);
            String reqUserKey = principal.getKey();
            debug("deleteBulk: reqUserKey = ", reqUserKey);

            RestAPIRequest request = new RestAPIRequest(ctx.getBodyAsJson());
            response.applyRequest(request);
            debug("deleteBulk: request = ", request);

            JsonArray fileKeys = request.getData().getJsonArray("fileKeys");
            debug("deleteBulk: fileKeys = ", fileKeys);

            JsonArray collectionKeys = request.getData().getJsonArray("collectionKeys");
            debug("deleteBulk: collectionKeys = ", collectionKeys);

            Observable<FileResponse> filesObservable = deleteFilesObservable(reqUserKey, fileKeys);

            Observable<CollectionResponse> collectionsObservable = deleteCollectionsObservable(reqUserKey,
                    collectionKeys);

            Observable.concat(filesObservable, collectionsObservable)
                    .subscribe(fileResponse -> debug("deleteBulk: fileResponse = ", fileResponse), error -> {
                                response.fail(500, error.getMessage(), error);
                                sendHttpResponse(response, ctx);
                            }, () -> {
                                sendHttpResponse(response, ctx);
                            });

        } catch (Throwable e) {
            exception("deleteBulk::Exception:", e);
            response.fail(500, "Unable to process the request", e);
            sendHttpResponse(response, ctx);
        }

        exit("deleteBulk");
    }

    /**
     * Builds one ObjectUpdate per file key, all sharing the same params map. A non-string element
     * in fileKeys fails the cast and ends the stream with an error.
     */
    private Observable<FileResponse> updateFilesObservable(JsonArray fileKeys, Map<String, Object> params) {
        return Observable.from(fileKeys).cast(String.class).map(fileKey -> {
            debug("updateFilesObservable: fileKey = ", fileKey);
            ObjectUpdate objectUpdate = new ObjectUpdate();
            objectUpdate.setKey(fileKey);
            objectUpdate.setParams(params);
            return objectUpdate;
        }).flatMapSingle(objectUpdate -> {
            return dataApi.updateFile(objectUpdate);
        });
    }

    /**
     * Collection counterpart of updateFilesObservable, with the same shared params map and the
     * same cast rule.
     */
    private Observable<CollectionResponse> updateCollectionsObservable(JsonArray collectionKeys,
            Map<String, Object> params) {
        return Observable.from(collectionKeys).cast(String.class).map(collectionKey -> {
            debug("updateCollectionsObservable: collectionKey = ", collectionKey);
            ObjectUpdate objectUpdate = new ObjectUpdate();
            objectUpdate.setKey(collectionKey);
            objectUpdate.setParams(params);
            return objectUpdate;
        }).flatMapSingle(objectUpdate -> {
            return dataApi.updateCollection(objectUpdate);
        });
    }

    /**
     * Deletes each file and its stored objects, and returns what the record looked like before
     * deletion. getFileInfo, with permanent set, is read first and kept in a DeletedSelection.
     * Then the record is deleted, and every stored id from getDDNObjects is deleted on the
     * matching client with a blocking wait. The emitted value is the pre-delete FileResponse.
     */
    private Observable<FileResponse> deleteFilesObservable(String reqUserKey, JsonArray fileKeys) {
        return Observable.from(fileKeys).cast(String.class).map(fileKey -> {
            debug("deleteFilesObservable: fileKey = ", fileKey);
            FileInfoRequest infoRequest = new FileInfoRequest();
            infoRequest.setFileKey(fileKey);
            infoRequest.setUserKey(reqUserKey);
            infoRequest.setPermanent(true);
            return infoRequest;
        }).flatMapSingle(infoRequest -> {
            // Reading before deleting is what keeps the pre-delete record available for the reply.
            return dataApi.getFileInfo(infoRequest).map(fileResponse -> {
                DeletedSelection selection = new DeletedSelection();
                selection.setFileInfoRequest(infoRequest);
                selection.setFileResponse(fileResponse);
                return selection;
            });
        }).flatMapSingle(selectedFile -> {
            debug("deleteFilesObservable: selectedFile = ", selectedFile);
            return dataApi.deleteFile(selectedFile.getFileInfoRequest()).map(file -> {

                List<String> ddnObjects = getDDNObjects(file);
                debug("deleteFilesObservable: ddnObjects = ", ddnObjects);

                for (String ddbObj : ddnObjects) {
                    debug("deleteFilesObservable: ddbObj = ", ddbObj);
                    if (file.isLegacy()) {
                        oldDdnClient.deleteObject(ddbObj).toBlocking().value();
                    } else {
                        ddnClient.deleteObject(ddbObj).toBlocking().value();
                    }
                }

                return selectedFile.getFileResponse();
            });
        });
    }

    /**
     * Collects all keys into one list and makes a single deleteCollections call. For each
     * collection emitted, every id in getDdnObjs is deleted on ddnClient, and toList waits for
     * those deletes before the collection is emitted. An empty key array still makes the call,
     * with an empty list.
     */
    private Observable<CollectionResponse> deleteCollectionsObservable(String reqUserKey, JsonArray collectionKeys) {
        return Observable.from(collectionKeys).cast(String.class).map(collectionKey -> {
            debug("deleteFilesObservable: collectionKey = ", collectionKey);
            CollectionInfoRequest infoRequest = new CollectionInfoRequest();
            infoRequest.setCollectionKey(collectionKey);
            infoRequest.setUserKey(reqUserKey);
            return infoRequest;
        }).toList().flatMap(dataApi::deleteCollections).flatMap(collection -> Observable
                .from(collection.getDdnObjs()).flatMapSingle(ddnClient::deleteObject).toList().map(deleted -> collection));
    }

    /**
     * Deletes one collection record, then sends a delete to ddnClient for every stored id it
     * reports, without waiting for them. The reply carries the deleted collection.
     */
    private void deleteCollection(RoutingContext ctx) {
        entry("deleteCollection");

        // first get the response object.
        RestAPIResponse response = new RestAPIResponse();

        try {

            Principal principal = getPrincipal(ctx);
            String reqUserKey = principal.getKey();
            debug("deleteCollection: reqUserKey = ", reqUserKey);

            String collectionKey = ctx.pathParam("collectionKey");
            debug("deleteCollection: collectionKey = ", collectionKey);

            CollectionInfoRequest request = new CollectionInfoRequest();
            request.setCollectionKey(collectionKey);
            request.setUserKey(reqUserKey);

            dataApi.deleteCollection(request).map(collectionResponse -> {
                List<String> ddnObjects = collectionResponse.getDdnObjs();
                debug("deleteCollection: ddnObjects = ", ddnObjects);

                for (String ddbObj : ddnObjects) {
                    debug("deleteCollection: ddbObj = ", ddbObj);
                    ddnClient.deleteObject(ddbObj).subscribe();
                }

                return collectionResponse;
            }).subscribe(collectionResponse -> {
                response.addItem("collection", collectionResponse);
                sendHttpResponse(response, ctx);
            }, error -> {

                response.fail(500, error.getMessage(), error);
                sendHttpResponse(response, ctx);
            });

        } catch (Throwable e) {
            exception("deleteCollection::Exception:", e);
            response.fail(500, "Unable to process the request", e);
            sendHttpResponse(response, ctx);
        }

        exit("deleteCollection");
    }

    /**
     * Deletes the collection named by folderKey, without object-store deletes, and returns it
     * under document.
     */
    private void deleteDocumentsFolder(RoutingContext ctx) {
        entry("deleteDocumentsFolder");

        // first get the response object.
        RestAPIResponse response = new RestAPIResponse();

        try {

            Principal principal = getPrincipal(ctx);
            String userKey = principal.getKey();
            debug("deleteDocumentsFolder: userKey = ", userKey);

            String folderKey = ctx.pathParam("folderKey");
            debug("deleteDocumentsFolder: folderKey = ", folderKey);

            CollectionInfoRequest request = new CollectionInfoRequest();
            request.setCollectionKey(folderKey);
            request.setUserKey(userKey);

            dataApi.deleteCollection(request).observeOn(Schedulers.io()).subscribe(document -> {
                debug("deleteDocumentsFolder: document = ", document);

                response.addItem("document", document);
                sendHttpResponse(response, ctx);
            }, error -> {
                response.fail(500, error.getMessage(), error);
                sendHttpResponse(response, ctx);
            });

        } catch (Throwable e) {
            exception("deleteDocumentsFolder::Exception:", e);
            response.fail(500, "Unable to delete user's documents.", e);
            sendHttpResponse(response, ctx);
        }

        exit("deleteDocumentsFolder");
    }

    /**
     * Reads folderKey and params from the body rather than the path, and hands them to
     * updateFolder, which sends the reply.
     */
    private void updateDocumentsFolder(RoutingContext ctx) {
        entry("updateDocumentsFolder");

        // first get the response object.
        RestAPIResponse response = new RestAPIResponse();

        try {
            Principal principal = getPrincipal(ctx);
            String userKey = principal.getKey();
            debug("updateDocumentsFolder: userKey = ", userKey);

            RestAPIRequest request = new RestAPIRequest(ctx.getBodyAsJson());
            debug("updateDocumentsFolder: request = ", request);
            response.applyRequest(request);

            String folderKey = request.getData().getString("folderKey");
            JsonObject params = request.getData().getJsonObject("params");

            updateFolder(ctx, response, folderKey, params);

        } catch (Exception e) {
            exception("updateDocumentsFolder::Exception:", e);
            response.fail(500, "Unable to update a user", e);
            sendHttpResponse(response, ctx);
        }

        exit("updateDocumentsFolder");
    }

    /**
     * Applies params to the collection with key folderKey. On success it replies with the updated
     * folder, converted to JSON, under folder.
     */
    private void updateFolder(RoutingContext ctx, RestAPIResponse response, String folderKey, JsonObject params) {

        ObjectUpdate update = new ObjectUpdate();
        update.setKey(folderKey);
        update.setParams(params.getMap());

        dataApi.updateCollection(update).observeOn(Schedulers.io())
                .subscribe(new SingleSubscriber<CollectionResponse>() {
                    @Override
                    public void onSuccess(CollectionResponse folder) {
                        response.addItem("folder", folder.toJsonObj());
                        sendHttpResponse(response, ctx);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        throw new RuntimeException(e);
                    }
                });
    }

    /**
     * Moves selected files, then selected collections, under moveToKey. The work runs inside
     * Single.create on the io scheduler and uses toBlocking, so the file move finishes before the
     * collection move starts, and the reply comes only after both. Each group goes to dataApi as
     * one list, and empty selections are skipped.
     */
    private void moveDocumentsBulk(RoutingContext ctx) {
        entry("moveDocumentsBulk");

        // first get the response object.
        RestAPIResponse response = new RestAPIResponse();

        try {

            Principal principal = getPrincipal(ctx);
            String reqUserKey = principal.getKey();
            debug("moveDocumentsBulk: reqUserKey = ", reqUserKey);

            RestAPIRequest request = new RestAPIRequest(ctx.getBodyAsJson());
            debug("moveDocumentsBulk: request = ", request);
            response.applyRequest(request);

            String moveToKey = request.getData().getString("moveToKey");
            debug("moveDocumentsBulk: moveToKey = ", moveToKey);

            JsonArray selectedFiles = request.getData().getJsonArray("selectedFiles", new JsonArray());
            debug("moveDocumentsBulk: selectedFiles = ", selectedFiles);

            JsonArray selectedCollections = request.getData().getJsonArray("selectedCollections", new JsonArray());
            debug("moveDocumentsBulk: selectedCollections = ", selectedCollections);

            Single.create(subscriber -> {

                if (!selectedFiles.isEmpty()) {
                    Observable.from(selectedFiles).cast(String.class).map(fileKey -> {
                        debug("createDocumentsFolder: fileKey = ", fileKey);

                        ObjectMove move = new ObjectMove();
                        move.setSourceKey(fileKey);
                        move.setDestinationKey(moveToKey);
                        move.setUserKey(reqUserKey);
                        return move;
                    }).toList().flatMap(list -> {
                        debug("createDocumentsFolder: list = ", list);
                        return dataApi.moveFiles(list);
                    })

                            .toBlocking().forEach(adding -> {
                                debug("createDocumentsFolder: adding file key = ", adding.getKey());
                            });
                }

                if (!selectedCollections.isEmpty()) {
                    Observable.from(selectedCollections).cast(String.class).flatMapSingle(collectionKey -> {
                        ObjectMove move = new ObjectMove();
                        move.setSourceKey(collectionKey);
                        move.setDestinationKey(moveToKey);
                        move.setUserKey(reqUserKey);
                        return Single.just(move);
                    }).toList().flatMap(list -> dataApi.moveCollections(list))
                            .toBlocking().forEach(adding -> {
                                debug("createDocumentsFolder: adding collection key = ", adding.getKey());
                            });
                }

                // Reached only after both blocking moves have returned. moveToKey is emitted, but
                // the reply does not include it.
                subscriber.onSuccess(moveToKey);

            }).subscribeOn(Schedulers.io()).subscribe(moveKey -> {
                sendHttpResponse(response, ctx);
            }, error -> {
                response.fail(500, error.getMessage(), error);
                sendHttpResponse(response, ctx);
            });

        } catch (Throwable e) {
            exception("createDocumentsFolder::Exception:", e);
            response.fail(500, "Unable to process the request", e);
            sendHttpResponse(response, ctx);
        }

        exit("createDocumentsFolder");
    }

    /**
     * Creates a FOLDER collection under parentKey, then moves the selected files and collections
     * into it. The new folder is added to the reply before the moves, and each move group blocks
     * until it finishes. A failure while moving marks the response failed but does not stop the
     * other group. One reply is sent after both, and the folder itself stays created.
     */
    private void createDocumentsFolder(RoutingContext ctx) {
        entry("createDocumentsFolder");

        // first get the response object.
        RestAPIResponse response = new RestAPIResponse();

        try {

            Principal principal = getPrincipal(ctx);
            String reqUserKey = principal.getKey();
            debug("createDocumentsFolder: reqUserKey = ", reqUserKey);

            RestAPIRequest request = new RestAPIRequest(ctx.getBodyAsJson());
            debug("createDocumentsFolder: request = ", request);
            response.applyRequest(request);

            String folderName = request.getData().getString("folderName");
            debug("createDocumentsFolder: folderName = ", folderName);

            String parentKey = request.getData().getString("parentKey");
            debug("createDocumentsFolder: parentKey = ", parentKey);

            JsonArray selectedFiles = request.getData().getJsonArray("selectedFiles", new JsonArray());
            debug("createDocumentsFolder: selectedFiles = ", selectedFiles);

            JsonArray selectedCollections = request.getData().getJsonArray("selectedCollections", new JsonArray());
            debug("createDocumentsFolder: selectedCollections = ", selectedCollections);

            CollectionRequest folderRequest = new CollectionRequest();
            folderRequest.setName(folderName);
            folderRequest.setOwnerKey(reqUserKey);
            folderRequest.setStorageKey(principal.getStorageKey());
            folderRequest.setParentKey(parentKey);
            folderRequest.setType("FOLDER");

            debug("createDocumentsFolder: folderRequest = ", folderRequest);

            // observeOn(io) keeps the blocking moves in the subscriber off the thread that
            // delivered the new folder.
            dataApi.createCollection(folderRequest).observeOn(Schedulers.io()).map(collectionResponse -> {
                debug("createDocumentsFolder: collectionResponse1  = ", collectionResponse);
                response.addItem("folder", collectionResponse);
                return collectionResponse;
            }).subscribe(collectionResponse -> {

                debug("createDocumentsFolder: collectionResponse2 = ", collectionResponse);

                if (!selectedFiles.isEmpty()) {
                    Observable.from(selectedFiles).cast(String.class).map(fileKey -> {
                        debug("createDocumentsFolder: fileKey = ", fileKey);

                        ObjectMove move = new ObjectMove();
                        move.setSourceKey(fileKey);
                        move.setDestinationKey(collectionResponse.getKey());
                        move.setUserKey(reqUserKey);
                        return move;
                    }).toList().flatMap(list -> {
                        debug("createDocumentsFolder: list = ", list);
                        return dataApi.moveFiles(list);
                    })

                            .toBlocking().subscribe(adding -> {
                                debug("createDocumentsFolder: adding file key = ", adding.getKey());
                            }, error -> response.fail(500, error.getMessage(), error), () -> {

                            });
                }

                if (!selectedCollections.isEmpty()) {
                    Observable.from(selectedCollections).cast(String.class).flatMapSingle(collectionKey -> {
                        ObjectMove move = new ObjectMove();
                        move.setSourceKey(collectionKey);
                        move.setDestinationKey(collectionResponse.getKey());
                        move.setUserKey(reqUserKey);
                        return Single.just(move);
                    }).toList().flatMap(dataApi::moveCollections)
                            .toBlocking().subscribe(adding -> {
                                debug("createDocumentsFolder: adding collection key = ", adding.getKey());
                            }, error -> {
                                error.printStackTrace();
                                response.fail(500, error.getMessage(), error);
                            }, () -> {

                            });
                }

                sendHttpResponse(response, ctx);
            }, error -> {
                error.printStackTrace();
                response.fail(500, error.getMessage(), error);
                sendHttpResponse(response, ctx);
            });

        } catch (Throwable e) {
            exception("createDocumentsFolder::Exception:", e);
            response.fail(500, "Unable to process the request", e);
            sendHttpResponse(response, ctx);
        }

        exit("createDocumentsFolder");
    }

    /**
     * Lists the top level of the caller's documents. An empty result is replaced by an empty
     * Folder, so a successful reply always carries documents.
     */
    private void getDocuments(RoutingContext ctx) {
        entry("getDocuments");

        // first get the response object.
        RestAPIResponse response = new RestAPIResponse();

        try {

            Principal principal = getPrincipal(ctx);
            String userKey = principal.getKey();
            debug("getDocuments: userKey = ", userKey);

            String sortBy = ctx.pathParam("sortBy");
            debug("getDocuments: sortBy = ", sortBy);

            ObjectQuery query = new ObjectQuery();
            query.setQuery("get-documents.query");
            query.addParam("userKey", userKey);
            query.addParam("sortBy", sortBy);
            query.addParam("graphName", platform.getDbConf().getGraphname());

            dataApi.getObjectsByQuery(query, Folder.class).subscribe(documents -> {

                debug("getDocuments: documents = ", documents);

                Folder docs = new Folder();

                if (!documents.isEmpty()) {
                    docs = documents.get(0);
                    debug("getDocuments: docs = ", docs);
                }

                response.addItem("documents", docs);
                sendHttpResponse(response, ctx);
            }, error -> {
                response.fail(500, error.getMessage(), error);
                sendHttpResponse(response, ctx);
            });

        } catch (Throwable e) {
            exception("getDocuments::Exception:", e);
            response.fail(500, "Unable to get user's documents.", e);
            sendHttpResponse(response, ctx);
        }

        exit("getDocuments");
    }

    /**
     * Creates an ALBUM owned by the caller with the given photo locations, adds the selected
     * photos, then reads the album's full content, which becomes the reply. The steps run in
     * sequence because the add needs the new album's key. If the add or the read fails, the reply
     * is 500, but the album from the first step is kept.
     */
    private void createGalleryAlbum(RoutingContext ctx) {
        entry("createGalleryAlbum");

        // first get the response object.
        RestAPIResponse response = new RestAPIResponse();

        try {

            Principal principal = getPrincipal(ctx);
            String reqUserKey = principal.getKey();
            debug("createGalleryAlbum: reqUserKey = ", reqUserKey);

            RestAPIRequest request = new RestAPIRequest(ctx.getBodyAsJson());
            debug("createGalleryAlbum: request = ", request);
            response.applyRequest(request);

            String albumName = request.getData().getString("albumName");
            debug("createGalleryAlbum: albumName = ", albumName);

            JsonArray selectedPhotos = request.getData().getJsonArray("selectedPhotos");
            debug("createGalleryAlbum: selectedPhotos = ", selectedPhotos);

            JsonArray photosLocations = request.getData().getJsonArray("photosLocations");
            debug("createGalleryAlbum: photosLocations = ", photosLocations);

            CollectionRequest albumRequest = new CollectionRequest();
            albumRequest.setName(albumName);
            albumRequest.setOwnerKey(reqUserKey);
            albumRequest.setStorageKey(principal.getStorageKey());
            albumRequest.setType("ALBUM");
            albumRequest.setLocation(convertJsonArrayToList(photosLocations, String.class));

            debug("createGalleryAlbum: albumRequest = ", albumRequest);

            dataApi.createCollection(albumRequest).map(collectionResponse -> {
                debug("createGalleryAlbum: collectionResponse1  = ", collectionResponse);
                return collectionResponse;
            }).subscribe(collectionResponse -> {

                debug("createGalleryAlbum: collectionResponse2 = ", collectionResponse);

                CollectionItemsRequest collectionFilesRequest = new CollectionItemsRequest();
                collectionFilesRequest.setKey(collectionResponse.getKey());
                collectionFilesRequest.setAddItemsIds(convertJsonArrayToList(selectedPhotos, String.class));

                debug("createGalleryAlbum: collectionFilesRequest = ", collectionFilesRequest);

                dataApi.addRemoveCollectionFiles(collectionFilesRequest).observeOn(Schedulers.io())
                        .flatMap(files -> {

                            return dataApi.getCollectionContent(collectionResponse.getKey());
                        }).subscribe(album -> {
                            response.addItem("album", album);
                            sendHttpResponse(response, ctx);
                        }, err -> {
                            err.printStackTrace();
                            response.fail(500, err.getMessage(), err);
                            sendHttpResponse(response, ctx);
                        });
            }, error -> {
                error.printStackTrace();
                response.fail(500, error.getMessage(), error);
                sendHttpResponse(response, ctx);
            });

        } catch (Throwable e) {
            exception("createGalleryAlbum::Exception:", e);
            response.fail(500, "Unable to process the request", e);
            sendHttpResponse(response, ctx);
        }

        exit("createGalleryAlbum");
    }

    /**
     * Streams one stored object by object-store id, after the gallery photo query finds a record
     * for this id and caller. The first record's mime type and name are kept in mapFile, because
     * the later stage only sees the HTTP response. The record's isLegacy() selects the client. An
     * empty query result makes results.get(0) throw, which reaches the error branch as 500.
     */
    private void downloadFile(RoutingContext ctx) {
        entry("downloadFile");

        ctx.response().setChunked(true);

        // first get the response object.
        RestAPIResponse response = new RestAPIResponse();

        try {

            Principal principal = getPrincipal(ctx);
            String reqUserKey = principal.getKey();
            debug("downloadFile: reqUserKey = ", reqUserKey);

            String objectId = ctx.pathParam("objectId");
            debug("downloadFile: objectId = ", objectId);

            ObjectQuery query = new ObjectQuery();
            query.setQuery("get-gallery-photo.query");
            query.addParam("ddnId", objectId);
            query.addParam("userKey", reqUserKey);

            Map<String, String> mapFile = Maps.newHashMap();

            dataApi.getFileByQuery(query).observeOn(Schedulers.io()).map(results -> {
                FileResponse fileResponse = results.get(0);
                debug("downloadFile: fileResponse  = ", fileResponse);
                mapFile.put("mime", fileResponse.getMime());
                mapFile.put("name", fileResponse.getName());
                return fileResponse;
            }).flatMap(file -> {
                debug("downloadFile: file = ", file);

                if (file.isLegacy()) {
                    return oldDdnClient.getObject(objectId);
                } else {
                    return ddnClient.getObject(objectId);
                }
            }).subscribe(httpResp -> {
                Buffer buffer = httpResp.body();
                int size = buffer.length();

                debug("downloadFile: buffer size = ", size);

                String mime = mapFile.get("mime");
                String name = mapFile.get("name");

                ctx.response().headers().add("Content-Disposition", "attachment; filename=\"" + name + "\"");
                ctx.response().headers().add("Content-Length", size + "");
                ctx.response().headers().add("Content-Type", mime);

                ctx.response().end(buffer);

                debug("downloadFile: done sending response.");

            }, error -> {
                response.fail(500, error.getMessage(), error);
                sendHttpResponse(response, ctx);
            });

        } catch (Throwable e) {
            exception("downloadFile::Exception:", e);
            response.fail(500, "Unable to process the request", e);
            sendHttpResponse(response, ctx);
        }

        exit("downloadFile");

    }

    /**
     * Deletes a photo found by object-store id. The record lookup is limited to the caller; the
     * record is then deleted using its own key and owner key. Afterwards the stored objects are
     * deleted one after another: original and thumbnail on the old store for legacy records, or
     * original, thumbnail, display and preview otherwise. The Single emits the last delete's HTTP
     * response.
     */
    private Single<HttpResponse<Buffer>> executeDeletePhoto(String objectId, String userKey) {
        ObjectQuery query = new ObjectQuery();
        query.setQuery("get-gallery-photo.query");
        query.addParam("ddnId", objectId);
        query.addParam("userKey", userKey);

        List<String> ids = Lists.newArrayList();

        return dataApi.getFileByQuery(query).map(results -> {
            FileResponse fileResponse = results.get(0);
            debug("deletePhoto: fileResponse  = ", fileResponse);
            ids.add(fileResponse.getDdn().getOriginalId());
            ids.add(fileResponse.getDdn().getThumbnailId());
            return fileResponse;
        }).flatMap(file -> {

            debug("deletePhoto: file = ", file);

            FileInfoRequest info = new FileInfoRequest();
            info.setFileKey(file.getKey());
            info.setUserKey(file.getOwnerKey());
            return dataApi.deleteFile(info);

        }).flatMap(old -> {

            debug("deletePhoto: delete original");

            if (old.isLegacy()) {
                return oldDdnClient.deleteObject(old.getDdn().getOriginalId())
                        .flatMap(f -> oldDdnClient.deleteObject(old.getDdn().getThumbnailId()));
            } else {
                return ddnClient.deleteObject(old.getDdn().getOriginalId())
                        .flatMap(f -> ddnClient.deleteObject(old.getDdn().getThumbnailId()))
                        .flatMap(f -> ddnClient.deleteObject(old.getDdn().getDisplayId()))
                        .flatMap(f -> ddnClient.deleteObject(old.getDdn().getPreviewId()));
            }
        });
    }

    /**
     * Single-photo delete by object-store id; the reply carries no data.
     */
    private void deletePhoto(RoutingContext ctx) {
        entry("deletePhoto");

        // first get the response object.
        RestAPIResponse response = new RestAPIResponse();

        try {

            Principal principal = getPrincipal(ctx);
            String reqUserKey = principal.getKey();
            debug("deletePhoto: reqUserKey = ", reqUserKey);

            String objectId = ctx.pathParam("objectId");
            debug("deletePhoto: objectId = ", objectId);

            executeDeletePhoto(objectId, reqUserKey).subscribe(httpResp -> {
                sendHttpResponse(response, ctx);
            }, error -> {
                response.fail(500, error.getMessage(), error);
                sendHttpResponse(response, ctx);
            });

        } catch (Throwable e) {
            exception("deletePhoto::Exception:", e);
            response.fail(500, "Unable to process the request", e);
            sendHttpResponse(response, ctx);
        }

        exit("deletePhoto");
    }

    /**
     * Returns one record, read with the caller's key and the :fileKey path value.
     */
    private void getGalleryPhoto(RoutingContext ctx) {
        entry("getGalleryPhoto");

        // first get the response object.
        RestAPIResponse response = new RestAPIResponse();

        try {

            Principal principal = getPrincipal(ctx);
            String reqUserKey = principal.getKey();
            debug("getGalleryPhoto: reqUserKey = ", reqUserKey);

            String photoKey = ctx.pathParam("fileKey");
            debug("getGalleryPhoto: photoKey = ", photoKey);

            FileInfoRequest info = new FileInfoRequest();
            info.setUserKey(reqUserKey);
            info.setFileKey(photoKey);

            dataApi.getFileInfo(info).subscribe(photo -> {

                response.addItem("photo", photo);
                sendHttpResponse(response, ctx);
            }, error -> {
                response.fail(500, error.getMessage(), error);
                sendHttpResponse(response, ctx);
            });

        } catch (Throwable e) {
            exception("getGalleryPhoto::Exception:", e);
            response.fail(500, "Unable to process the request", e);
            sendHttpResponse(response, ctx);
        }

        exit("getGalleryPhoto");
    }

    /**
     * Returns all of the caller's gallery photos from one query.
     */
    private void getGalleryPhotos(RoutingContext ctx) {
        entry("getGalleryPhotos");

        // first get the response object.
        RestAPIResponse response = new RestAPIResponse();

        try {

            Principal principal = getPrincipal(ctx);
            String userKey = principal.getKey();
            debug("getGalleryPhotos: userKey = ", userKey);

            ObjectQuery query = new ObjectQuery();
            query.setQuery("get-gallery-photos.query");
            query.addParam("userKey", userKey);

            dataApi.getFileByQuery(query).map(photos -> {
                return photos;
            }).subscribe(photos -> {

                debug("getGalleryPhotos: photos = ", photos);
                response.addItem("photos", photos);
                sendHttpResponse(response, ctx);
            }, error -> {
                response.fail(500, error.getMessage(), error);
                sendHttpResponse(response, ctx);
            });

        } catch (Throwable e) {
            exception("getGalleryPhotos::Exception:", e);
            response.fail(500, "Unable to get user's photos.", e);
            sendHttpResponse(response, ctx);
        }

        exit("getGalleryPhotos");
    }

    /**
     * Applies the body's params to the file named by :fileKey and returns the updated record.
     */
    private void updateFile(RoutingContext ctx) {
        entry("updateFile");

        // first get the response object.
        RestAPIResponse response = new RestAPIResponse();

        try {

            Principal principal = getPrincipal(ctx);
            String userKey = principal.getKey();
            debug("updateFile: userKey = ", userKey);

            String fileKey = ctx.pathParam("fileKey");
            debug("updateFile: fileKey = ", fileKey);

            RestAPIRequest request = new RestAPIRequest(ctx.getBodyAsJson());
            debug("updateFile: request = ", request);
            response.applyRequest(request);

            JsonObject params = request.getData().getJsonObject("params");
            debug("updateFile: params = ", params);

            ObjectUpdate update = new ObjectUpdate();
            update.setParams(params.getMap());
            update.setKey(fileKey);

            dataApi.updateFile(update).subscribe(file -> {

                response.addItem("file", file);
                sendHttpResponse(response, ctx);
            }, error -> {

                response.fail(500, error.getMessage(), error);
                sendHttpResponse(response, ctx);
            });

        } catch (Throwable e) {
            exception("updateFile::Exception:", e);
            response.fail(500, "Unable to update user's file.", e);
            sendHttpResponse(response, ctx);
        }

        exit("updateFile");
    }

    /**
     * Shared by three PUT routes. Applies the body's params to the collection :collectionKey and
     * returns the updated collection.
     */
    private void updateCollection(RoutingContext ctx) {
        entry("updateCollection");

        // first get the response object.
        RestAPIResponse response = new RestAPIResponse();

        try {

            Principal principal = getPrincipal(ctx);
            String userKey = principal.getKey();
            debug("updateCollection: userKey = ", userKey);

            String collectionKey = ctx.pathParam("collectionKey");
            debug("updateCollection: collectionKey = ", collectionKey);

            RestAPIRequest request = new RestAPIRequest(ctx.getBodyAsJson());
            debug("updateCollection: request = ", request);
            response.applyRequest(request);

            JsonObject params = request.getData().getJsonObject("params");
            debug("updateCollection: params = ", params);

            ObjectUpdate update = new ObjectUpdate();
            update.setParams(params.getMap());
            update.setKey(collectionKey);

            dataApi.updateCollection(update).subscribe(collection -> {

                response.addItem("collection", collection);
                sendHttpResponse(response, ctx);
            }, error -> {

                response.fail(500, error.getMessage(), error);
                sendHttpResponse(response, ctx);
            });

        } catch (Throwable e) {
            exception("updateFile::Exception:", e);
            response.fail(500, "Unable to update user's file.", e);
            sendHttpResponse(response, ctx);
        }

        exit("updateFile");
    }

    /**
     * Returns the caller's albums as collections.
     */
    private void getGalleryAlbums(RoutingContext ctx) {
        entry("getGalleryAlbums");

        // first get the response object.
        RestAPIResponse response = new RestAPIResponse();

        try {

            Principal principal = getPrincipal(ctx);
            String userKey = principal.getKey();
            debug("getGalleryAlbums: userKey = ", userKey);

            ObjectQuery query = new ObjectQuery();
            query.setQuery("get-gallery-albums.query");
            query.addParam("userKey", userKey);

            dataApi.getCollectionByQuery(query).map(albums -> {
                return albums;
            }).subscribe(albums -> {

                debug("getGalleryAlbums: albums = ", albums);
                response.addItem("albums", albums);
                sendHttpResponse(response, ctx);
            }, error -> {
                response.fail(500, error.getMessage(), error);
                sendHttpResponse(response, ctx);
            });

        } catch (Throwable e) {
            exception("getGalleryAlbums::Exception:", e);
            response.fail(500, "Unable to get user's albums.", e);
            sendHttpResponse(response, ctx);
        }

        exit("getGalleryAlbums");
    }

    /**
     * Returns the albums that the shared-albums query yields for the caller.
     */
    private void getGallerySharedAlbums(RoutingContext ctx) {
        entry("getGallerySharedAlbums");

        // first get the response object.
        RestAPIResponse response = new RestAPIResponse();

        try {

            Principal principal = getPrincipal(ctx);
            String userKey = principal.getKey();
            debug("getGallerySharedAlbums: userKey = ", userKey);

            ObjectQuery query = new ObjectQuery();
            query.setQuery("get-gallery-shared-albums.query");
            query.addParam("userKey", userKey);

            dataApi.getCollectionByQuery(query).map(albums -> {
                return albums;
            }).subscribe(albums -> {
                debug("getGallerySharedAlbums: albums = ", albums);
                response.addItem("albums", albums);
                sendHttpResponse(response, ctx);
            }, error -> {
                response.fail(500, error.getMessage(), error);
                sendHttpResponse(response, ctx);
            });

        } catch (Throwable e) {
            exception("getGallerySharedAlbums::Exception:", e);
            response.fail(500, "Unable to get user's albums.", e);
            sendHttpResponse(response, ctx);
        }

        exit("getGallerySharedAlbums");
    }

    /**
     * Returns the first matching album, or a success without an album item when none match.
     */
    private void getGalleryAlbum(RoutingContext ctx) {
        entry("getGalleryAlbum");

        // first get the response object.
        RestAPIResponse response = new RestAPIResponse();

        try {

            Principal principal = getPrincipal(ctx);
            String userKey = principal.getKey();
            debug("getGalleryAlbum: userKey = ", userKey);

            String collectionKey = ctx.pathParam("collectionKey");
            debug("getGalleryAlbum: collectionKey = ", collectionKey);

            ObjectQuery query = new ObjectQuery();
            query.setQuery("get-gallery-album.query");
            query.addParam("userKey", userKey);
            query.addParam("collectionKey", collectionKey);

            dataApi.getCollectionByQuery(query).subscribe(album -> {
                debug("getGalleryAlbum: album = ", album);
                if (!album.isEmpty()) {
                    response.addItem("album", album.get(0));
                }
                sendHttpResponse(response, ctx);
            }, error -> {
                response.fail(500, error.getMessage(), error);
                sendHttpResponse(response, ctx);
            });

        } catch (Throwable e) {
            exception("getGalleryAlbum::Exception:", e);
            response.fail(500, "Unable to get user's album.", e);
            sendHttpResponse(response, ctx);
        }

        exit("getGalleryAlbum");
    }

    /**
     * Returns the storage record for the caller's user key and storage key, both taken from the
     * principal.
     */
    private void getStorage(RoutingContext ctx) {
        entry("getStorage");
        // first get the response object.
        RestAPIResponse response = new RestAPIResponse();

        try {
            Principal principal = getPrincipal(ctx);
            String userKey = principal.getKey();
            debug("getStorage: userKey = ", userKey);
            String storageKey = principal.getStorageKey();
            debug("getStorage: storageKey = ", storageKey);

            StorageInfoRequest request = new StorageInfoRequest(userKey, storageKey);

            dataApi.getStorageInfo(request).observeOn(Schedulers.io())
                    .subscribe(new SingleSubscriber<StorageResponse>() {
                        @Override
                        public void onSuccess(StorageResponse t) {
                            response.addItem("storage", t);
                            sendHttpResponse(response, ctx);
                        }

                        @Override
                        public void onError(Throwable error) {
                            response.fail(500, error.getMessage(), error);
                            sendHttpResponse(response, ctx);
                        }
                    });

        } catch (Throwable e) {
            exception("uploadFile::Exception:", e);
            response.fail(500, "Unable to get a share", e);
            sendHttpResponse(response, ctx);
        }

        exit("getStorage");
    }

    /**
     * Uploads files for the signed-in user, using the same per-file stages as uploadShare, with
     * the caller as owner and no uploader field. After each record is created, a notification of
     * type ADDED-PHOTOS-TO-SHARED-ALBUM-SUGGESTION is created for the caller. The reply is an
     * empty success once every upload has completed, or 500 on the first error; anything already
     * stored is kept.
     */
    private void uploadFile(RoutingContext ctx) {
        entry("uploadFile");

        ctx.response().setChunked(true);

        // first get the response object.
        RestAPIResponse response = new RestAPIResponse();

        try {

            @Nullable
            Principal principal = getPrincipal(ctx);
            String userKey = principal.getKey();
            debug("uploadFile: userKey = ", userKey);

            Set<FileUpload> uploads = ctx.fileUploads();

            String fileSource = ctx.request().getFormAttribute("source");
            debug("uploadFile: fileSource = ", fileSource);

            String filePath = ctx.request().getFormAttribute("filePath");
            debug("uploadFile: filePath = ", filePath);
            
            String collectionKey = ctx.request().getFormAttribute("collectionKey");
            debug("uploadFile: collectionKey = ", collectionKey);
            debug("uploadFile: uploads = ", uploads.size());

            // Each upload goes through processing, optional transcoding, store saves, local
            // cleanup, record creation and notification. Each stage depends on the one before it,
            // as in uploadShare.
            Observable.from(uploads).subscribeOn(Schedulers.io()).map(uploadedFile -> {
                debug("uploadFile: uploadedFile = ", uploadedFile.fileName());
                String uploadedFileNameAndPath = uploadedFile.uploadedFileName();
                debug("uploadFile: uploadedFileNameAndPath = ", uploadedFileNameAndPath);

                File file = null;
                try {
                    FileRxProcessor processor = FileRxProcessors.getProcessor(uploadedFile);
                    debug("uploadFile: processor = ", processor);
                    processor.process(uploadedFile, (filePath != null) ? filePath : "");
                    file = processor.getFile();
                    file.setOwnerKey(userKey);
                    file.setSource(fileSource);
                    debug("uploadFile: file = ", file);

                    Transcoder transcoder = new Transcoder();

                    String original = uploadedFileNameAndPath;
                    String thumbnail = null;
                    String preview = null;
                    String display = null;

                    if (file.getType().equals("IMAGE")) {
                        try {
                            JsonObject transcodeImage = transcoder.transcodeImage(uploadedFileNameAndPath);
                            debug("uploadFile: transcodeImage = ", transcodeImage);
                            original = transcodeImage.getString("original");
                            thumbnail = transcodeImage.getString("thumbnail");
                            display = transcodeImage.getString("display");
                        } catch (IOException e1) {
                            exception("uploadFile::IOException:", e1);
                        }
                    } else if (file.getType().equals("VIDEO")) {
                        try {
                            JsonObject transcodeVideo = transcoder.transcodeVideo(uploadedFileNameAndPath);
                            debug("uploadFile: transcodeVideo = ", transcodeVideo);
                            original = transcodeVideo.getString("original");
                            thumbnail = transcodeVideo.getString("thumbnail");
                            display = transcodeVideo.getString("display");
                            preview = transcodeVideo.getString("preview");
                        } catch (IOException e1) {
                            exception("uploadFile::IOException:", e1);
                        } catch (JCodecException e1) {
                            exception("uploadFile::JCodecException:", e1);
                        }
                    } else {
                        original = uploadedFileNameAndPath;
                    }

                    file.setOriginalLocalPath(original);
                    file.setThumbnailLocalPath(thumbnail);
                    file.setPreviewLocalPath(preview);
                    file.setDisplayLocalPath(display);

                    // pass to the next stage.
                } catch (FileProcessorException e1) {
                    exception("uploadFile::FileProcessorException:", e1);
                    throw new RuntimeException(e1);
                }
                return file;
            }).flatMap(file -> {
                return saveOriginalToDDN(file, ddnClient);
            }).flatMap(file -> {
                return saveThumbnailToDDN(file, ddnClient);
            }).flatMap(file -> {
                return saveDisplayToDDN(file, ddnClient);
            }).flatMap(file -> {
                return savePreviewToDDN(file, ddnClient);
            }).flatMap(file -> {
                return cleanupOriginalLocalFile(file);
            }).flatMap(file -> {
                return cleanupDisplayLocalFile(file);
            }).flatMap(file -> {
                return cleanupThumbnailLocalFile(file);
            }).flatMap(file -> {
                return cleanupPreviewLocalFile(file);
            }).flatMap(file -> {
                return cleanupLeftoverLocalFile(file);
            }).flatMap(file -> {
                debug("uploadFile: saving to the database");
                FileRequest request = new FileRequest(file);
                request.setParentKey(collectionKey);

                debug("uploadFile: request = ", request);
                return dataApi.createFile(request).toObservable();
            })
            .flatMap(file -> {
                    NotificationRequest request = new NotificationRequest();
                    request.setOwnerKey(userKey);
                    request.setType("ADDED-PHOTOS-TO-SHARED-ALBUM-SUGGESTION");
                    return dataApi.createNotification(request).toObservable();
            })
            .subscribe(nextFile -> {
                debug("uploadFile: Done process nextFile = ", nextFile);
            }, error -> {
                error.printStackTrace();
                exception("uploadFile::zip:", error);
                response.fail(500, "Unable to upload file", error);
                sendHttpResponse(response, ctx);
            }, () -> {

                sendHttpResponse(response, ctx);
            });

        } catch (Throwable e) {
            exception("uploadFile::Exception:", e);
            response.fail(500, "Unable to update a share", e);
            sendHttpResponse(response, ctx);
        }

        exit("uploadFile");
    }

    /**
     * Deletes the local original once it has been stored; a null path passes the file through. A
     * failed delete becomes an error of the whole upload.
     */
    private Observable<File> cleanupOriginalLocalFile(File file) {
        entry("cleanupOriginalLocalFile: file = ", file);
        String originalPath = file.getOriginalLocalPath();

        if (originalPath == null) {
            return Observable.just(file);
        }

        return vertx.fileSystem().rxDelete(originalPath).subscribeOn(Schedulers.io()).toObservable().map(nothing -> {
            debug("cleanupOriginalLocalFile: delete original local file.");
            return file;
        });
    }

    /**
     * Thumbnail counterpart of cleanupOriginalLocalFile: a null path passes through, and a failed
     * delete fails the upload.
     */
    private Observable<File> cleanupThumbnailLocalFile(File file) {
        entry("cleanupThumbnailLocalFile: file = ", file);
        String thumbnailPath = file.getThumbnailLocalPath();

        if (thumbnailPath == null) {
            return Observable.just(file);
        }

        return vertx.fileSystem().rxDelete(thumbnailPath).subscribeOn(Schedulers.io()).toObservable().map(nothing -> {
            debug("cleanupThumbnailLocalFile: delete thumbnail local file.");
            return file;
        });
    }

    /**
     * Display counterpart of cleanupOriginalLocalFile, with the same null pass-through.
     */
    private Observable<File> cleanupDisplayLocalFile(File file) {
        entry("cleanupDisplayLocalFile: file = ", file);
        String displayPath = file.getDisplayLocalPath();

        if (displayPath == null) {
            return Observable.just(file);
        }

        return vertx.fileSystem().rxDelete(displayPath).subscribeOn(Schedulers.io()).toObservable().map(nothing -> {
            debug("cleanupDisplayLocalFile: delete display local file.");
            return file;
        });
    }

    /**
     * Removes a stray file named after the original path with ".jpg" appended, e.g. "/up/abc.mp4"
     * gives "/up/abc.mp4.jpg", if that file exists. The File is emitted either way. Only the path
     * string is needed, so this can run after the original itself was deleted.
     */
    private Observable<File> cleanupLeftoverLocalFile(File file) {
        entry("cleanupPreviewLocalFile: file = ", file);
        String previewLeftover = file.getOriginalLocalPath() + ".jpg";
        debug("cleanupPreviewLocalFile: previewLeftover = ", previewLeftover);

        // Existence is tested first, because deleting a missing file would fail and end the
        // upload.
        return vertx.fileSystem().rxExists(previewLeftover).subscribeOn(Schedulers.io()).flatMap(isExist -> {
            if (isExist) {
                return vertx.fileSystem().rxDelete(previewLeftover);
            } else {
                return Single.just(file);
            }
        }).toObservable().map(nothing -> {
            debug("cleanupPreviewLocalFile: delete preview local file.");
            return file;
        });
    }

    /**
     * Deletes the local preview when there is one; a null path passes through. The ".jpg" file
     * next to the original is removed by cleanupLeftoverLocalFile, which runs next.
     */
    private Observable<File> cleanupPreviewLocalFile(File file) {
        entry("cleanupPreviewLocalFile: file = ", file);
        String previewPath = file.getPreviewLocalPath();
        String previewLeftover = file.getOriginalLocalPath() + ".jpg";
        debug("cleanupPreviewLocalFile: previewLeftover = ", previewLeftover);

        if (previewPath == null) {
            return Observable.just(file);
        }

        return vertx.fileSystem().rxDelete(previewPath).subscribeOn(Schedulers.io())
                .map(nothing -> vertx.fileSystem().rxDelete(previewLeftover)).toObservable().map(nothing -> {
                    debug("cleanupPreviewLocalFile: delete preview local file.");
                    return file;
                });
    }

    /**
     * Stores the original bytes in the object store and records the returned id. The whole file is
     * read into memory and sent with the configured policy. On status 200, the x-ddn-oid response
     * header becomes the file's originalId; any other status throws and fails the upload. Each
     * call builds a new client with the same options as ddnClient. A null path passes the file
     * through unchanged.
     */
    private Observable<File> saveOriginalToDDN(File file, DDNRxRestClient ddnClient) {
        entry("saveOriginalToDDN: file = ", file);

        String originalPath = file.getOriginalLocalPath();
        debug("saveOriginalToDDN: originalPath = ", originalPath);

        if (originalPath == null) {
            return Observable.just(file);
        }

        DDNRxRestClient client = new DDNRxRestClient(vertx, restConf.getDdnPort(), restConf.getDdnHost(),
                new WebClientOptions().setKeepAlive(true).setTryUseCompression(true).setConnectTimeout(3600000));

        return vertx.fileSystem().rxReadFile(originalPath).subscribeOn(Schedulers.io()).flatMap(buffer -> {
            debug("saveOriginalToDDN: getting original file buffer = ", buffer.length());
            return client.createObject(restConf.getDdnPolicy(), buffer);
        }).toObservable().map(httpResp -> {
            debug("saveOriginalToDDN: getting original ddn oid.");
            debug("saveOriginalToDDN: status code = ", httpResp.statusCode());
            debug("saveOriginalToDDN: status message = ", httpResp.statusMessage());
            if (httpResp.statusCode() == 200) {
                return httpResp.getHeader("x-ddn-oid");
            } else {
                throw new RuntimeException(httpResp.statusMessage());
            }
        }).map(objId -> {
            debug("saveOriginalToDDN: update original objId in file.");
            file.getDdn().setOriginalId(objId);
            return file;
        });
    }

    /**
     * Thumbnail counterpart of saveOriginalToDDN, using the passed client and the same status-200
     * test.
     */
    private Observable<File> saveThumbnailToDDN(File file, DDNRxRestClient ddnClient) {
        entry("saveThumbnailToDDN: file = ", file);
        String thumbnailPath = file.getThumbnailLocalPath();

        if (thumbnailPath == null) {
            return Observable.just(file);
        }

        return vertx.fileSystem().rxReadFile(thumbnailPath).subscribeOn(Schedulers.io()).flatMap(buffer -> {
            debug("saveThumbnailToDDN: getting thumbnail file buffer.");
            return ddnClient.createObject(restConf.getDdnPolicy(), buffer);
        }).toObservable().map(httpResp -> {
            debug("saveThumbnailToDDN: getting thumbnail ddn oid.");
            debug("saveThumbnailToDDN: status code = ", httpResp.statusCode());
            debug("saveThumbnailToDDN: status message = ", httpResp.statusMessage());
            if (httpResp.statusCode() == 200) {
                return httpResp.getHeader("x-ddn-oid");
            } else {
                throw new RuntimeException(httpResp.statusMessage());
            }
        }).map(objId -> {
            debug("saveThumbnailToDDN: update thumbnail objId in file.");
            file.getDdn().setThumbnailId(objId);
            return file;
        });
    }

    /**
     * Stores the preview through a fresh client with default options. The id is whatever x-ddn-oid
     * header the response carries, or null when the header is missing.
     */
    private Observable<File> savePreviewToDDN(File file, DDNRxRestClient ddnClient) {
        entry("savePreviewToDDN: file = ", file);

        DDNRxRestClient previewClient = new DDNRxRestClient(vertx, restConf.getDdnPort(), restConf.getDdnHost());

        String previewPath = file.getPreviewLocalPath();

        if (previewPath == null) {
            return Observable.just(file);
        }

        return vertx.fileSystem().rxReadFile(previewPath).subscribeOn(Schedulers.io()).flatMap(buffer -> {
            debug("savePreviewToDDN: getting preview file buffer.");
            return previewClient.createObject(restConf.getDdnPolicy(), buffer);
        }).toObservable().map(httpResp -> {
            debug("savePreviewToDDN: getting preview ddn oid.");
            return httpResp.getHeader("x-ddn-oid");
        }).map(objId -> {
            debug("savePreviewToDDN: update preview objId in file.");
            file.getDdn().setPreviewId(objId);
            return file;
        });
    }

    /**
     * Display counterpart of savePreviewToDDN, with its own default-options client and the same
     * header read.
     */
    private Observable<File> saveDisplayToDDN(File file, DDNRxRestClient ddnClient) {
        entry("saveDisplayToDDN: file = ", file);

        DDNRxRestClient displayClient = new DDNRxRestClient(vertx, restConf.getDdnPort(), restConf.getDdnHost());

        String displayPath = file.getDisplayLocalPath();

        if (displayPath == null) {
            return Observable.just(file);
        }

        return vertx.fileSystem().rxReadFile(displayPath).subscribeOn(Schedulers.io()).flatMap(buffer -> {
            debug("saveDisplayToDDN: getting display file buffer.");
            return displayClient.createObject(restConf.getDdnPolicy(), buffer);
        }).toObservable().map(httpResp -> {
            debug("saveDisplayToDDN: getting display ddn oid.");
            return httpResp.getHeader("x-ddn-oid");
        }).map(objId -> {
            debug("saveDisplayToDDN: update display objId in file.");
            file.getDdn().setDisplayId(objId);
            return file;
        });
    }

    /**
     * Logs around the base shutdown, which receives the future.
     */
    @Override
    protected void end(Future<Void> future) throws Exception {
        entry("end");
        super.end(future);
        exit("end");

    }

    /**
     * Standalone launcher: builds deployment options from the bundled config-development.json and
     * deploys this verticle on a new Vert.x instance.
     */
    public static void main(String[] args) {
        DeploymentOptions options = loadConfiguration();
        Vertx.vertx().deployVerticle(StorageRestAPI.class.getName(), options);
    }

    /**
     * Reads the configuration and passes its config.database object to JsonUtil.toVPackSlice. Then
     * it wraps the whole object in DeploymentOptions, whose config key becomes the verticle's
     * configuration.
     */
    private static DeploymentOptions loadConfiguration() {
        JsonObject conf = null;
        try {
            conf = getConfiguration("config-development.json");
        } catch (IOException e) {
            e.printStackTrace();
        }

        JsonObject dbJson = conf.getJsonObject("config").getJsonObject("database");
        
        JsonUtil.toVPackSlice(dbJson);
        

        return new DeploymentOptions(conf);
    }

    /**
     * Reads a classpath resource line by line, joining the lines with a space so multi-line JSON
     * parses as one string. It returns the parsed object under the key config, e.g. a file holding
     * {"a":1} yields {"config":{"a":1}}. Read errors are rethrown unchanged.
     */
    protected static JsonObject getConfiguration(String fileName) throws IOException {

        StringBuffer sb = new StringBuffer();

        try (InputStream in = getResourceAsStream(fileName);) {

            try (BufferedReader br = new BufferedReader(new InputStreamReader(in));) {
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line + " ");
                }
            } catch (IOException e) {
                throw e;
            }
        } catch (IOException e) {
            throw e;
        }

        return new JsonObject().put("config", new JsonObject(sb.toString()));
    }

    /**
     * Tries the thread's context class loader first, then this class's own lookup. The class
     * lookup resolves a name without a leading slash relative to the class's package.
     */
    private static InputStream getResourceAsStream(String resource) {
        final InputStream in = getContextClassLoader().getResourceAsStream(resource);
        return in == null ? StorageRestAPI.class.getResourceAsStream(resource) : in;
    }

    private static ClassLoader getContextClassLoader() {
        return Thread.currentThread().getContextClassLoader();
    }
}
