/*
 * Strings naming who uploaded a file; File falls back to USER.
 */
package com.landabex.bezeq.cloud.entities.file;

public interface UploadedBy {

    String USER = "USER";
    String FAMILY_MEMBER = "FAMILY_MEMBER";
    String ADMIN = "ADMIN";
    String ANONYMOUS = "ANONYMOUS";

}
