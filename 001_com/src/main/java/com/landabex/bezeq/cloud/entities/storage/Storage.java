/*
 * Stored entity for a storage in the "storages" collection, holding a name, description, plan,
 * owner key and a size in use. Both construction paths fall back to the UNLIMITED plan and a size
 * of zero.
 */
package com.landabex.bezeq.cloud.entities.storage;

import com.landabex.bezeq.cloud.entities.Entity;

import io.vertx.core.json.JsonObject;

public class Storage extends Entity
{
    public final static String COLLECTION = "storages";

    private String name;
    private String description;

    private String plan;

    private String ownerKey;

    private long sizeInUse;

    public Storage()
    {
        super();
    }

    public Storage(JsonObject json)
    {
        // plan and sizeInUse get the same fallbacks as in defaults(), so for those two fields a
        // JSON document that lacks them ends up matching a default instance. name, description and
        // ownerKey stay null when absent.
        super(json);
        this.name = json.getString("name");
        this.description = json.getString("description");
        this.plan = json.getString("plan",StoragePlan.UNLIMITED);
        this.ownerKey = json.getString("ownerKey");
        this.sizeInUse = json.getLong("sizeInUse",0L);
    }

    @Override
    protected void defaults()
    {
        this.plan = StoragePlan.UNLIMITED;
        this.sizeInUse = 0L;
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

    /**
     * Only setName, setDescription and setPlan return this for chaining.
     */
    public Storage setName(String name)
    {
        this.name = name;
        return this;
    }

    public String getDescription()
    {
        return description;
    }

    public Storage setDescription(String description)
    {
        this.description = description;
        return this;
    }

    public long getSizeInUse()
    {
        return sizeInUse;
    }

    public void setSizeInUse(long sizeInUse)
    {
        this.sizeInUse = sizeInUse;
    }

    public String getPlan()
    {
        return plan;
    }

    public Storage setPlan(String plan)
    {
        this.plan = plan;
        return this;
    }

    public String getOwnerKey()
    {
        return ownerKey;
    }

    public void setOwnerKey(String ownerKey)
    {
        this.ownerKey = ownerKey;
    }
}
