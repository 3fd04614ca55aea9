/*
 * Identity record copied from a User through create() or read back from JSON, and written out as
 * pretty-printed JSON. The two create() overloads copy the same user fields and differ only in
 * whether cloudKey and storageKey are set. Both give the principal a fresh random channel name.
 * Permissions and roles are never copied from the User; they come only from JSON or their setters.
 */
package com.landabex.bezeq.cloud.entities.user;

import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.UUID;

public class Principal {

    private String id;

    private String key;

    private String email;

    private String name;

    private String type;
    private String role;

    private String cloudKey;
    private String storageKey;

    private List<String> permissions;
    private List<String> roles;

    private String channel;

    public Principal(){
    }

    /**
     * Each field is read by its own name. Missing string keys leave null, while a missing
     * permissions or roles array becomes an empty list because of the new JsonArray fallback.
     */
    public Principal(JsonObject json)
    {
        setEmail(json.getString("email"));
        setName(json.getString("name"));
        setId(json.getString("id"));
        setKey(json.getString("key"));
        setType(json.getString("type"));
        setRole(json.getString("role"));
        setCloudKey(json.getString("cloudKey"));
        setStorageKey(json.getString("storageKey"));
        setChannel(json.getString("channel"));
        JsonArray permissions = json.getJsonArray("permissions",new JsonArray());
        if(permissions!=null)
        {
            setPermissions(permissions.getList());
        }
        JsonArray roles = json.getJsonArray("roles",new JsonArray());
        if(roles!=null)
        {
            setRoles(roles.getList());
        }
    }

    /**
     * Copies email, name, id, key, type and role, then sets the two given keys. The channel is
     * User.CHANNEL_PREFIX plus a random UUID, e.g. "bcloud-channel-" followed by a 36-character
     * UUID string, so two calls for the same user give different channels.
     */
    public static Principal create(User user, String cloudKey, String storageKey)
    {
        Principal principel = new Principal();
        principel.setEmail(user.getEmail());
        principel.setName(user.getName());
        principel.setId(user.getId());
        principel.setKey(user.getKey());
        principel.setType(user.getType());
        principel.setRole(user.getRole());
        principel.setCloudKey(cloudKey);
        principel.setStorageKey(storageKey);
        String uid = UUID.randomUUID().toString();
        principel.setChannel(User.CHANNEL_PREFIX+uid);
        return principel;
    }

    /**
     * Same as the three-argument form, but cloudKey and storageKey stay null.
     */
    public static Principal create(User user)
    {
        Principal principel = new Principal();
        principel.setEmail(user.getEmail());
        principel.setName(user.getName());
        principel.setId(user.getId());
        principel.setKey(user.getKey());
        principel.setType(user.getType());
        principel.setRole(user.getRole());
        String uid = UUID.randomUUID().toString();
        principel.setChannel(User.CHANNEL_PREFIX+uid);
        return principel;
    }

    public String getCloudKey()
    {
        return cloudKey;
    }

    public void setCloudKey(String cloudKey)
    {
        this.cloudKey = cloudKey;
    }

    public String getStorageKey()
    {
        return storageKey;
    }

    public void setStorageKey(String storageKey)
    {
        this.storageKey = storageKey;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getKey()
    {
        return key;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    public String getEmail()
    {
        return email;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getRole()
    {
        return role;
    }

    public void setRole(String role)
    {
        this.role = role;
    }

    /**
     * Serializes the public getters through Vert.x Json, pretty-printed; toString and toJsonObj
     * both go through this.
     */
    public String toJson(){
        return Json.encodePrettily(this);
    }

    public JsonObject toJsonObj()
    {
        // Round-trips through the JSON text, so the result is a new object holding the values the
        // getters had at call time.
        return new JsonObject(toJson());
    }

    /**
     * Generic helper not tied to Principal: it encodes the given JSON and decodes it into clz
     * through Vert.x Json, and decoding throws when the JSON does not fit that class.
     */
    public static <T> T toObject(JsonObject json, Class<T> clz)
    {
        return Json.decodeValue(json.encode(), clz);
    }

    public List<String> getPermissions()
    {
        return permissions;
    }

    public void setPermissions(List<String> permissions)
    {
        this.permissions = permissions;
    }

    public List<String> getRoles()
    {
        return roles;
    }

    public void setRoles(List<String> roles)
    {
        this.roles = roles;
    }

    public String getChannel()
    {
        return channel;
    }

    public void setChannel(String channel)
    {
        this.channel = channel;
    }

    @Override
    public String toString()
    {
        return toJson();
    }
}
