/*
 * String constants naming notification types, reachable without an instance because interface
 * fields are static. Each value repeats the constant's name with hyphens in place of underscores,
 * e.g. ADDED_PHOTOS_TO_SHARED_ALBUM_SUGGESTION holds "ADDED-PHOTOS-TO-SHARED-ALBUM-SUGGESTION", so
 * follow that pattern when adding a type.
 */
package com.landabex.bezeq.cloud.entities.notifications;

public interface NotificationType
{
    String INVITE_USER = "INVITE-USER";
    String ALBUM_UPDATE = "ALBUM-UPDATE";
    String ALBUM_SUGGESTION = "ALBUM-SUGGESTION";
    String BACKUP_MUSIC_SUGGESTION = "BACKUP-MUSIC-SUGGESTION";
    String PLAYLIST_SUGGESTION = "PLAYLIST-SUGGESTION";
    String FAVORITES_SUGGESTION = "FAVORITES-SUGGESTION";
    String TAG_FACES_SUGGESTION = "TAG-FACES-SUGGESTION";
    String GOODIES_SUGGESTION = "GOODIES-SUGGESTION";
    String SHARED_ALBUM_SUGGESTION = "SHARED-ALBUM-SUGGESTION";
    String ALBUM_SUGGESTION_BY_PLACE = "ALBUM-SUGGESTION-BY-PLACE";
    String ONE_YEAR_AGO_SUGGESTION = "ONE-YEAR-AGO-SUGGESTION";
    String ALBUM_SUGGESTION_BY_FACE = "ALBUM-SUGGESTION-BY-FACE";
    String ADDED_PHOTOS_TO_SHARED_ALBUM_SUGGESTION = "ADDED-PHOTOS-TO-SHARED-ALBUM-SUGGESTION";
    String COLLAGE_SUGGESTION = "COLLAGE-SUGGESTION";
    String ANNOUNCEMENT = "ANNOUNCEMENT";
    String MEMORY = "MEMORY";

}
