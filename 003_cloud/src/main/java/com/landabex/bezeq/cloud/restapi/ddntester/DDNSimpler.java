/*
 * Declares an empty public class in the ddntester package, with no members.
 */
package com.landabex.bezeq.cloud.restapi.ddntester;

public class DDNSimpler {

}
