/*
 * Holds a list of FileInfo entries in the private field images.
 */
package com.landabex.bezeq.cloud.library.dataapi.representations.file;

import com.landabex.bezeq.cloud.entities.dataapi.info.FileInfo;

import java.util.List;

public class GalleryResponse
{
	private List<FileInfo> images;
}
