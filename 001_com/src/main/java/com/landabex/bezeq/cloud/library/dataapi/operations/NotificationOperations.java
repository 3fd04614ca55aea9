/*
 * Provides create, read, query, update and delete for documents in the "notifications" collection,
 * each through a single driver call, with no edges created. Create inserts through the graph API
 * and copies the assigned key into the response. Get and delete address the document by key, and
 * update returns the document as stored after the change.
 */
package com.landabex.bezeq.cloud.library.dataapi.operations;

import com.arangodb.ArangoDBException;
import com.arangodb.entity.DocumentDeleteEntity;
import com.arangodb.entity.DocumentUpdateEntity;
import com.arangodb.entity.VertexEntity;
import com.landabex.bezeq.arangodb.driver.ArangoDBDriver;
import com.landabex.bezeq.cloud.entities.dataapi.ObjectQuery;
import com.landabex.bezeq.cloud.entities.dataapi.ObjectUpdate;
import com.landabex.bezeq.cloud.entities.notifications.Notification;
import com.landabex.bezeq.cloud.library.commons.platform.Platform;
import com.landabex.bezeq.cloud.library.dataapi.representations.notification.NotificationRequest;
import com.landabex.bezeq.cloud.library.dataapi.representations.notification.NotificationResponse;

import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.Map;

public class NotificationOperations extends BaseDBOprtations {

    public NotificationOperations(
        ArangoDBDriver driver,
        Platform platform) {

        super(driver, platform);

    }

    /**
     * The database assigns the key, so it is set on the entity before copy builds the response
     * from it.
     */
    public NotificationResponse createNotification(
        NotificationRequest notifIn) throws ArangoDBException {
        NotificationResponse notifOut = null;
        // Create notification
        Notification notification = new Notification(notifIn.toJsonObj());
        debug("createNotification: notification = ", notification);
        VertexEntity newNotificationDoc = driver.graphInsertVertex("notifications", notification);
        String newObjKey = newNotificationDoc.getKey();
        notification.setKey(newObjKey);
        // Response
        notifOut = new NotificationResponse ();
        notifOut.copy(notification);
        return notifOut;
    }

    /**
     * Fetches by key with no query file, mapping the stored document straight onto the response
     * type.
     */
    public NotificationResponse getNotification(String notificationKey) throws ArangoDBException {
        debug("getNotification: notificationKey = ", notificationKey);
        NotificationResponse notificationResponse = null;
        notificationResponse = driver.get("notifications", notificationKey, NotificationResponse.class);
        return notificationResponse;
    }

    /**
     * The caller supplies both the query text and its bind parameters; rows are mapped to
     * NotificationResponse.
     */
    public List<NotificationResponse> getNotifications(ObjectQuery query) throws ArangoDBException {
        List<NotificationResponse> list = exetureQueryList(query.getQuery(), query.getParams(), NotificationResponse.class);
        return list;
    }

    /**
     * Partial update with the caller's fields; the response is built from the new document the
     * driver returns.
     */
    public NotificationResponse updateNotification(ObjectUpdate update) throws ArangoDBException {
        NotificationResponse notificationOut = null;
        DocumentUpdateEntity<Map<String, Object>> documentUpdateEntity = driver.update("notifications", update.getKey(), update.getParams());
        JsonObject jsonObject = new JsonObject(documentUpdateEntity.getNew());
        debug("updateNotification: jsonObject = ", jsonObject);
        notificationOut = new NotificationResponse(jsonObject);
        return notificationOut;
    }

    /**
     * The response is the old-document value carried by the driver's delete result.
     */
    public NotificationResponse deleteNotification(String notificationKey) throws ArangoDBException {
        debug("deleteNotification: postKey = ", notificationKey);
        NotificationResponse notificationResponse = null;
        DocumentDeleteEntity<NotificationResponse> documentDeleteEntity =
                driver.delete("notifications", notificationKey, NotificationResponse.class);
        notificationResponse = documentDeleteEntity.getOld();
        return notificationResponse;
    }

}
