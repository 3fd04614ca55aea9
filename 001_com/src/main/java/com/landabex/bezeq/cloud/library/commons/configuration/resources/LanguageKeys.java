/*
 * Names the resource keys under which LanguageConfiguration stores its default strings and by
 * which getResource looks them up.
 */
package com.landabex.bezeq.cloud.library.commons.configuration.resources;

public interface LanguageKeys {

    public static final String DEFAULT_CLOUD_NAME = "defaultCloudName";
    public static final String DEFAULT_STORAGE_NAME = "defaultStorageName";
    public static final String MUSIC_FOLDER_NAME = "musicFolderName";
    public static final String GALLERY_FOLDER_NAME = "galleryFolderName";
    public static final String DOCUMENTS_FOLDER_NAME = "documentsFolderName";

}
