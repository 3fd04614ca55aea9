package com.landabex.bezeq.cloud.restapi.storage.entities.music;

/**
 * A music file as the song queries return it.
 */
public class Song extends CloudFile {
}
