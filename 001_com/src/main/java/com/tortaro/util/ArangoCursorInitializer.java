package com.tortaro.util;

import com.tortaro.ArangoCursor;
import com.tortaro.entity.CursorEntity;
import com.tortaro.internal.ArangoCursorExecute;
import com.tortaro.internal.InternalArangoDatabase;

/**
 * Factory for creating ArangoCursor instances.
 */
public interface ArangoCursorInitializer {

	<T> ArangoCursor<T> createInstance(InternalArangoDatabase<?, ?, ?, ?> db, ArangoCursorExecute executor,
			final Class<T> type, final CursorEntity result);

}
