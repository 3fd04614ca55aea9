package com.landabex.bezeq.cloud.entities.user;

/**
 * An administrator account, stored in "users" like any user (its key is the email).
 */
public class BaseUser extends User {

    public BaseUser() {
        super();
    }
}
