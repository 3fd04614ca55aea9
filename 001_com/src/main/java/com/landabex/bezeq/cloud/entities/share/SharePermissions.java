/*
 * String constants for share permissions; unlike notification types, these values keep
 * underscores, e.g. PUBLIC_VIEW.
 */
package com.landabex.bezeq.cloud.entities.share;

public interface SharePermissions
{
    String PUBLIC_VIEW = "PUBLIC_VIEW";
    String PUBLIC_EDIT = "PUBLIC_EDIT";
    String PRIVATE = "PRIVATE";
    String FAMILY_VIEW = "FAMILY_VIEW";
    String FAMILY_EDIT = "FAMILY_EDIT";

}
