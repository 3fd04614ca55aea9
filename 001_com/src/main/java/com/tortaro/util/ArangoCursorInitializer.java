package com.tortaro.util;

import com.arangodb.ArangoCursor;
import com.arangodb.entity.CursorEntity;
import com.arangodb.internal.ArangoCursorExecute;
import com.arangodb.internal.InternalArangoDatabase;

/**
 * Factory for creating ArangoCursor instances.
 */
public interface ArangoCursorInitializer {

	<T> ArangoCursor<T> createInstance(InternalArangoDatabase<?, ?, ?, ?> db, ArangoCursorExecute executor,
			final Class<T> type, final CursorEntity result);

}
