/*
 * Converts between VelocyPack slices, Vert.x JsonObject, JSON text and plain Java objects. Each
 * VPack is built per call with serializeNullValues(true), while toJsonObject and toJsonString(T)
 * use JsonObject.mapFrom instead.
 */
package com.landabex.bezeq.cloud.base.utilities;

import com.arangodb.velocypack.VPack;
import com.arangodb.velocypack.VPackBuilder;
import com.arangodb.velocypack.VPackParser;
import com.arangodb.velocypack.VPackSlice;
import com.arangodb.velocypack.ValueType;

import io.vertx.core.json.JsonObject;

import java.util.Map;

public class JsonUtil {

	public static VPackSlice createEmpty() {

		final VPackBuilder builder = new VPackBuilder();
		builder.add(ValueType.OBJECT);
		builder.close();
		VPackSlice slice = builder.slice();

		return slice;
	}

	public static <T> T toObject(VPackSlice obj, Class<T> clz) {
		final VPack vpack = new VPack.Builder().serializeNullValues(true).build();
		T entity = vpack.deserialize(obj, clz);

		return entity;
	}

	/**
	 * Goes from JsonObject to map to slice, so the target class is filled by VelocyPack rather
	 * than by JsonObject mapping.
	 */
	public static <T> T toObject(JsonObject obj, Class<T> clz) {
		VPackSlice vPackSlice = toVPackSlice(obj);

		return toObject(vPackSlice, clz);
	}

	public static <T> T toObject(String obj, Class<T> clz) {
		final VPackParser parser = new VPackParser.Builder().build();
		final VPackSlice slice = parser.fromJson(obj);

		return toObject(slice, clz);
	}

	public static <T> JsonObject toJsonObject(T obj) {
		return JsonObject.mapFrom(obj);
	}

	public static <T> String toJsonString(T obj) {
		return JsonObject.mapFrom(obj).encode();
	}

	/**
	 * Being more specific, this overload wins over the generic one for a JsonObject argument; its
	 * backing map is serialized with nulls kept.
	 */
	public static VPackSlice toVPackSlice(JsonObject json) {

		final Map<String, Object> map = json.getMap();
		final VPack vpack = new VPack.Builder().serializeNullValues(true).build();
		final VPackSlice slice = vpack.serialize(map);

		return slice;
	}

	public static <T> VPackSlice toVPackSlice(T obj) {
		final VPack vpack = new VPack.Builder().serializeNullValues(true).build();
		final VPackSlice slice = vpack.serialize(obj);

		return slice;
	}

	/**
	 * A VPackSlice argument selects this overload over toJsonString(T), so the parser renders it.
	 */
	public static String toJsonString(final VPackSlice obj) {
		final VPackParser parser = new VPackParser.Builder().build();
		final String json = parser.toJson(obj);
		return json;
	}

	public static <T> String toString(T obj) {
		VPackSlice vPackSlice = toVPackSlice(obj);
		return toJsonString(vPackSlice);
	}
}
