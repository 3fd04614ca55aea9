/*
 * Stored user entity in the "users" collection, built empty or from a JSON document. It holds
 * profile data, role and state, push and JWT tokens, lists of hidden posts, blocked users and
 * installed clients, and two customer identifiers. defaults() presets type, role, state and lists,
 * while the JSON constructor reads the same fields with its own fallbacks. Principal.create copies
 * identity fields from a user and uses CHANNEL_PREFIX from here to name its channel.
 */
package com.landabex.bezeq.cloud.entities.user;

import com.arangodb.velocypack.annotations.Expose;
import com.google.common.collect.Lists;
import com.landabex.bezeq.cloud.entities.Entity;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.List;

public class User extends Entity
{
	public final static String COLLECTION = "users";
	
	/**
	 * Principal.create appends a random UUID to this prefix to build a channel name.
	 */
	public static final String CHANNEL_PREFIX = "bcloud-channel-";

	private String name;
	private String email;
	private String type;
	private String role;
	private List<String> hiddenPosts;
	private List<String> blockedUsers;
	private String password;
	private String ppToken; // Push Provider token
	private String pnToken; // Push Notification token
	@Expose
	private String jwtToken;

	private String state;
	private String picture;

	private String phone;
	
	private boolean isNew;
	
	private boolean isAutoBackup;
	private List<String> installedClients;
	
	private String bezeqCustomerId;
	
	private String bezeqIdNumber;

	@Expose
	private String iat;
	
	@Expose
	private List<String> permissions;
	
	public User(){
		super();
	}

	public User(JsonObject json) {
		super(json);
		this.name = json.getString("name",json.getString("email"));
		this.email = json.getString("email");
		this.type = json.getString("type",this.type);
		this.hiddenPosts = extractList(json.getJsonArray("hiddenPosts",new JsonArray()), String.class);
		this.blockedUsers = extractList(json.getJsonArray("blockedUsers",new JsonArray()), String.class);
		this.role = json.getString("role",this.role);
		this.phone = json.getString("phone");
		this.password = json.getString("password");
		this.ppToken = json.getString("ppToken");
		this.pnToken = json.getString("pnToken");
		this.jwtToken = json.getString("jwtToken");
		this.state = json.getString("state",this.state);
		this.picture = json.getString("picture");
		this.bezeqCustomerId = json.getString("bezeqCustomerId");
		this.bezeqIdNumber = json.getString("bezeqIdNumber");
		this.isNew = json.getBoolean("isNew",false);
		this.isAutoBackup = json.getBoolean("isAutoBackup",false);
		this.installedClients = extractList(json.getJsonArray("installedClients",new JsonArray()), String.class);
	}

	/**
	 * A new user starts as a CHILD with the USER role, ENABLED, not new, without auto-backup and
	 * with empty lists; name, email, tokens and identifiers are not set here.
	 */
	@Override
	protected void defaults() {
		this.type = UserType.CHILD;
		this.hiddenPosts = Lists.newArrayList();
		this.blockedUsers = Lists.newArrayList();
		this.role = UserRole.USER;
		this.state = UserState.ENABLED;
		this.isNew = false;
		this.isAutoBackup = false;
		installedClients = Lists.newArrayList();
	}

	@Override
	public String collection()
	{
		return COLLECTION;
	}

	/**
	 * Replaces the password with hashString of its current value. Calling it twice applies
	 * hashString to its own output, so call it once, on the plain password.
	 */
	public void hashPassword() {
		setPassword(hashString(getPassword()));
	}

	public boolean isAutoBackup()
	{
		return isAutoBackup;
	}

	public void setAutoBackup(boolean autoBackup)
	{
		isAutoBackup = autoBackup;
	}

	public List<String> getInstalledClients()
	{
		return installedClients;
	}

	public void setInstalledClients(List<String> installedClients)
	{
		this.installedClients = installedClients;
	}

	public String getName() {
		return name;
	}

	/**
	 * Most setters return this for chaining; setAutoBackup, setInstalledClients, setPpToken,
	 * setPermissions, setNew and the two customer-id setters return nothing.
	 */
	public User setName(String name) {
		this.name = name;
		return this;
	}

	public String getEmail() {
		return email;
	}

	public User setEmail(String email) {
		this.email = email;
		return this;
	}

	public String getType() {
		return type;
	}

	public User setType(String type) {
		this.type = type;
		return this;
	}

	public List<String> getHiddenPosts()
	{
		return hiddenPosts;
	}

	public User setHiddenPosts(List<String> hiddenPosts)
	{
		this.hiddenPosts = hiddenPosts;
		return this;
	}

	public String getPhone() {
		return phone;
	}

	public User setPhone(String phone) {
		this.phone = phone;
		return this;
	}

	public List<String> getBlockedUsers()
	{
		return blockedUsers;
	}
	
	public User setBlockedUsers(List<String> blockedUsers){
		this.blockedUsers=blockedUsers;
		return this;
	}

	public String getRole() {
		return role;
	}

	public User setRole(String role) {
		this.role = role;
		return this;
	}

	public String getPassword() {
		return password;
	}

	public User setPassword(String password) {
		this.password = password;
		return this;
	}

	public String getPpToken() {
		return ppToken;
	}

	public void setPpToken(String ppToken) {
		this.ppToken = ppToken;
	}

	public String getPnToken()
	{
		return pnToken;
	}

	public User setPnToken(String pnToken)
	{
		this.pnToken = pnToken;
		return this;
	}

	public String getJwtToken() {
		return jwtToken;
	}

	public User setJwtToken(String jwtToken) {
		this.jwtToken = jwtToken;
		return this;
	}

	public String getState() {
		return state;
	}

	public User setState(String state) {
		this.state = state;
		return this;
	}

	public String getPicture()
	{
		return picture;
	}

	public User setPicture(String picture)
	{
		this.picture = picture;
		return this;
	}

	public String getIat() {
		return iat;
	}

	public User setIat(String iat) {
		this.iat = iat;
		return this;
	}

	public List<String> getPermissions()
	{
		return permissions;
	}

	public void setPermissions(List<String> permissions)
	{
		this.permissions = permissions;
	}

	/**
	 * Compares the inherited key with userKey using String.equals, so the match is exact and
	 * case-sensitive.
	 */
	public boolean isMe(String userKey){
		return getKey().equals(userKey);
	}

	public String getBezeqCustomerId()
	{
		return bezeqCustomerId;
	}

	public void setBezeqCustomerId(String bezeqCustomerId)
	{
		this.bezeqCustomerId = bezeqCustomerId;
	}

	public String getBezeqIdNumber()
	{
		return bezeqIdNumber;
	}

	public void setBezeqIdNumber(String bezeqIdNumber)
	{
		this.bezeqIdNumber = bezeqIdNumber;
	}

	public boolean isNew()
	{
		return isNew;
	}

	public void setNew(boolean aNew)
	{
		isNew = aNew;
	}

}
