/*
 * Holds two request/response pairs, one for a file (FileInfoRequest with FileResponse) and one for
 * a collection (CollectionInfoRequest with CollectionResponse). It has no logic: each field is set
 * and read only through its own getter and setter. Until its setter is called, each field stays
 * null, so a reader must check which pair was filled.
 */
package com.landabex.bezeq.cloud.restapi.storage.entities;

import com.landabex.bezeq.cloud.library.dataapi.representations.collection.CollectionInfoRequest;
import com.landabex.bezeq.cloud.library.dataapi.representations.collection.CollectionResponse;
import com.landabex.bezeq.cloud.library.dataapi.representations.file.FileInfoRequest;
import com.landabex.bezeq.cloud.library.dataapi.representations.file.FileResponse;

public class DeletedSelection {
	
	private FileInfoRequest fileInfoRequest;
	private FileResponse fileResponse;
	
	private CollectionInfoRequest collectionInfoRequest;
	private CollectionResponse collectionResponse;
	
	public FileInfoRequest getFileInfoRequest() {
		return fileInfoRequest;
	}
	
	public void setFileInfoRequest(FileInfoRequest fileInfoRequest) {
		this.fileInfoRequest = fileInfoRequest;
	}
	
	public FileResponse getFileResponse() {
		return fileResponse;
	}
	
	public void setFileResponse(FileResponse fileResponse) {
		this.fileResponse = fileResponse;
	}
	
	public CollectionInfoRequest getCollectionInfoRequest() {
		return collectionInfoRequest;
	}
	
	public void setCollectionInfoRequest(CollectionInfoRequest collectionInfoRequest) {
		this.collectionInfoRequest = collectionInfoRequest;
	}
	
	public CollectionResponse getCollectionResponse() {
		return collectionResponse;
	}
	
	public void setCollectionResponse(CollectionResponse collectionResponse) {
		this.collectionResponse = collectionResponse;
	}
	
}
