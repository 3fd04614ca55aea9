package com.landabex.bezeq.cloud.library.dataapi.representations.collection;

import com.landabex.bezeq.cloud.entities.collection.Collection;
import com.landabex.bezeq.cloud.entities.dataapi.ObjectResponse;
import com.landabex.bezeq.cloud.library.dataapi.representations.file.FileResponse;

import io.vertx.core.json.JsonObject;

import java.util.List;

/**
 * A collection as the data API returns it. ddnObjs lists the object store ids of the files a
 * delete removed; files holds the files a query put in the collection view.
 */
public class CollectionResponse extends ObjectResponse<Collection> {

	private String name;
	private String ownerKey;
	private String type;
	private String subType;
	private boolean isLock;
	private String permission;
	private String shareKey;
	private boolean suggested;
	private List<FileResponse> files;
	private List<String> ddnObjs;
	private List<String> location;

	public CollectionResponse() {
	}

	/**
	 * Reads the same names, with the same fallbacks, as Collection(JsonObject).
	 */
	public CollectionResponse(JsonObject json) {
		super(json);
		copy(new Collection(json));
	}

	@Override
	public void copy(Collection obj) {
		super.copy(obj);
		this.name = obj.getName();
		this.ownerKey = obj.getOwnerKey();
		this.type = obj.getType();
		this.subType = obj.getSubType();
		this.isLock = obj.isLock();
		this.permission = obj.getPermission();
		this.shareKey = obj.getShareKey();
		this.suggested = obj.isSuggested();
		this.location = obj.getLocation();
	}

	public String getName() {
		return name;
	}
	public String getOwnerKey() {
		return ownerKey;
	}
	public String getType() {
		return type;
	}
	public String getSubType() {
		return subType;
	}
	public boolean isLock() {
		return isLock;
	}
	public String getPermission() {
		return permission;
	}
	public String getShareKey() {
		return shareKey;
	}
	public boolean isSuggested() {
		return suggested;
	}
	public List<FileResponse> getFiles() {
		return files;
	}
	public List<String> getLocation() {
		return location;
	}
	public List<String> getDdnObjs() {
		return ddnObjs;
	}
	public void setDdnObjs(List<String> ddnObjs) {
		this.ddnObjs = ddnObjs;
	}
}
