/*
 * Stored entity holding only a name, tied to the "places" collection through collection().
 */
package com.landabex.bezeq.cloud.entities.places;

import com.landabex.bezeq.cloud.entities.Entity;

import io.vertx.core.json.JsonObject;

public class Place extends Entity
{
    public final static String COLLECTION = "places";

    private String name;

    public Place()
    {
        super();
    }

    public Place(JsonObject json)
    {
        // The superclass reads its own fields first; a missing "name" key leaves name null.
        super(json);
        this.name = json.getString("name");
    }

    /**
     * There is nothing to preset here, so name stays null until it is set or read from JSON.
     */
    @Override
    protected void defaults()
    {
    }

    @Override
    public String collection()
    {
        return COLLECTION;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

}
