package com.landabex.bezeq.cloud.entities.dataapi;

import com.landabex.bezeq.cloud.entities.collection.Collection;
import com.landabex.bezeq.cloud.entities.edges.ContainsA;
import com.landabex.bezeq.cloud.entities.file.File;

/**
 * Query result: a collection or a file with the containsA edge that holds it. The attribute names
 * are the field names: "collection", "file" and "containsa".
 */
public class ObjectParent {

    private Collection collection;
    private File file;
    private ContainsA containsa;

    public Collection getCollection() {
        return collection;
    }

    public File getFile() {
        return file;
    }

    public ContainsA getContainsa() {
        return containsa;
    }
}
