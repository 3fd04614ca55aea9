package com.landabex.bezeq.cloud.entities.dataapi.info;

import com.arangodb.entity.DocumentField;
import com.arangodb.entity.DocumentField.Type;

/**
 * Query result row of a user's storage use, by user key.
 */
public class UserStorageInfo {

    @DocumentField(Type.KEY)
    private String key;
    private long sizeInUse;
}
