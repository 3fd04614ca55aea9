package com.landabex.bezeq.tests;

import com.landabex.bezeq.stubs.database.DatabaseServer;
import org.junit.rules.ExternalResource;

/**
 * The database stand-in, started in-process on a free port around a test class:
 * {@code @ClassRule public static DatabaseStandIn db = new DatabaseStandIn();}
 */
public class DatabaseStandIn extends ExternalResource {

    public final DatabaseServer server = new DatabaseServer();
    public int port;

    @Override
    protected void before() throws Throwable {
        port = server.start(0);
    }

    @Override
    protected void after() {
        try {
            server.stop();
        } catch (Exception ignored) {
        }
    }
}
