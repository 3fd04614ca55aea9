/*
 * Builds PlatformAsync from the database block of the Services rule's configuration and checks
 * what it keeps in the database. It reads the auth service settings back as AuthConfiguration,
 * checks the production document in Platform.COLLECTION, and checks that the bcloud graph has six
 * edge definitions with platform as its only orphan collection. Its db calls return futures, so
 * each result is unwrapped with get().
 */
package com.landabex.bezeq.cloud.library.commons.platform;

import com.arangodb.entity.BaseDocument;
import com.arangodb.entity.GraphEntity;
import com.landabex.bezeq.cloud.restapi.auth.configuration.AuthConfiguration;
import com.landabex.bezeq.tests.Services;
import org.junit.ClassRule;
import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The platform set-up over the async driver, through the database stand-in, from the shipped database block and settings. */
public class PlatformAsyncTest {

    @ClassRule
    public static Services services = new Services();

    @Test
    public void keepsTheSettingsInTheDatabase() throws Exception {
        PlatformAsync platform = new PlatformAsync(services.config.getJsonObject("database"));
        AuthConfiguration auth = platform.getServiceConfiguration(AuthConfiguration.class);
        // The stored auth port must equal the port that the Services rule assigned to auth.
        assertEquals(services.port("auth"), auth.getPort());
        assertTrue(auth.getJwt().isSupportJwt());
        assertEquals("he", services.section("i18n").get("lang"));
        // get() blocks until the asynchronous lookup of the production document has finished.
        assertNotNull(platform.db().get(Platform.COLLECTION, Platform.PRODUCTION_KEY, BaseDocument.class).get());
        GraphEntity graph = platform.db().getGraph("bcloud").getInfo().get();
        assertEquals(6, graph.getEdgeDefinitions().size());
        // A single-element list: platform must be the only orphan collection.
        assertEquals(Collections.singletonList("platform"), graph.getOrphanCollections());
    }
}
