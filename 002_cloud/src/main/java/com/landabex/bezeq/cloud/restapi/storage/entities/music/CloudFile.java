/*
 * A File entity that can also hold the file's raw content in a Vert.x buffer.
 */
package com.landabex.bezeq.cloud.restapi.storage.entities.music;

import com.arangodb.velocypack.annotations.Expose;
import com.landabex.bezeq.cloud.entities.file.File;

import io.vertx.core.json.JsonObject;
import io.vertx.rxjava.core.buffer.Buffer;

public class CloudFile extends File{
	
	/**
	 * Both serialize and deserialize are off, so VelocyPack leaves the buffer out of stored
	 * documents.
	 */
	@Expose(serialize = false, deserialize = false)
	private Buffer buffer;
	
	public CloudFile() {
	}
	
	public CloudFile( JsonObject jsonObject ){
		super( jsonObject );
	}

	public Buffer getBuffer() {
		return buffer;
	}

	public void setBuffer(Buffer buffer) {
		this.buffer = buffer;
	}
}
